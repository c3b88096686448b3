/*
 * Checks the Daily readings screen opened from the Home menu. The readings server's answer for a
 * date window around today is listed by day title and stored as a playlist with one section per
 * day. Tapping a day sends MainActivity an intent that plays that section on the Bible tab.
 */
package com.jalrafen.audiobible.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.TestApp;
import com.jalrafen.audiobible.data.usercontent.Playlist;
import com.jalrafen.audiobible.data.usercontent.UserContentManager;
import com.jalrafen.standin.FeedStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/** Daily readings from the Home menu lists the days the readings server gives; a day plays as a playlist on the Bible tab. */
@RunWith(RobolectricTestRunner.class)
public class DailyReadingsTest {
    @Test
    public void twoDaysPlayAsPlaylist() throws Exception {
        // The app asks for the week before today through the week after it.
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, -7);
        String start = day.format(calendar.getTime());
        // From seven days back, adding 13 puts the end six days after today; on the 15th of a
        // month the URL spans the 8th to the 21st.
        calendar.add(Calendar.DAY_OF_MONTH, 13);
        String readings = "http://www.gartevo.com/api/readings/" + start + "/" + day.format(calendar.getTime()) + ".json";
        // Two days: the first with two readings, the second with one, all in Genesis 1.
        new FeedStandIn().put(readings, "application/json", "["
                + "{\"date\":\"6/3/2024\",\"title\":\"Monday of the Ninth Week\",\"groups\":[{\"readings\":["
                + "{\"kind\":\"First Reading\",\"citations\":[\"Genesis 1:1-2\"]},{\"kind\":\"Gospel\",\"citations\":[\"Genesis 1:3\"]}]}]},"
                + "{\"date\":\"6/4/2024\",\"title\":\"Tuesday of the Ninth Week\",\"groups\":[{\"readings\":["
                + "{\"kind\":\"First Reading\",\"citations\":[\"Genesis 1:4-5\"]}]}]}]");
        MainActivity main = TestApp.startMain();

        FeedScreens.click(TestApp.layout(main), "Daily readings");
        DailyReadingsActivity daily = FeedScreens.opened(main, DailyReadingsActivity.class);
        // The list fills after the fetch, so the test waits for the second day's title before
        // checking the first.
        FeedScreens.until("the two days", () -> TestApp.visibleTexts(TestApp.layout(daily)).contains("Tuesday of the Ninth Week"));
        assertTrue(TestApp.visibleTexts(TestApp.layout(daily)).contains("Monday of the Ninth Week"));
        // The readings are stored under this fixed identifier, one section per day, with the first
        // day's two readings as its two entries.
        Playlist playlist = UserContentManager.manager().getPlaylist("F6C707DF-8E05-4C7E-A391-05D3702C896E");
        assertEquals(2, playlist.getSectionCount());
        assertEquals(2, playlist.getSection(0).getEntries().size());

        FeedScreens.click(TestApp.layout(daily), "Tuesday of the Ninth Week");
        Intent play = shadowOf(daily).getNextStartedActivity();
        assertEquals("newPlaylist", play.getAction());
        // Section 1 is the second day, the one tapped.
        assertEquals(1, play.getIntExtra("playlistSection", -1));
        // MainActivity is already running, so the intent goes through onNewIntent.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(main, play);
        ShadowLooper.idleMainLooper();
        assertTrue(main.findViewById(R.id.main_tab_bible).isActivated());
        // The tapped day's only reading begins at Genesis 1:4, which ends the position text.
        assertEquals("Daily readings - Genesis 1:4", ((TextView) main.findViewById(R.id.player_position_text_view)).getText().toString());
    }
}
