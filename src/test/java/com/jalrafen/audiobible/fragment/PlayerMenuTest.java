/*
 * Checks that every row of the player's side drawer starts its screen and that the drawer closes
 * afterwards. clickMenuRow opens the drawer without animation and clicks the row by its text. It
 * then steps the closing slide frame by frame in simulated time and returns the intent the click
 * recorded. The test feeds it each row label in turn, reopening the drawer every time, and finally
 * checks that Share opens a chooser.
 */
package com.jalrafen.audiobible.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.TestApp;
import com.jalrafen.audiobible.activity.AboutActivity;
import com.jalrafen.audiobible.activity.FeedbackActivity;
import com.jalrafen.audiobible.activity.GeneralSettingsActivity;
import com.jalrafen.audiobible.activity.GuideActivity;
import com.jalrafen.audiobible.activity.MainActivity;
import com.jalrafen.audiobible.activity.RemoteMessagingOptionsActivity;
import com.jalrafen.audiobible.activity.SleepTimerActivity;
import com.jalrafen.audiobible.activity.WebActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

/** The player's side drawer opens and each of its rows starts its screen, closing the drawer. */
@RunWith(RobolectricTestRunner.class)
public class PlayerMenuTest {
    /** Opens the drawer from the toolbar and clicks the row that shows the text; returns what it started. */
    public static Intent clickMenuRow(MainActivity main, String text) {
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // false skips the animation, so the drawer is open at once.
        drawer.openDrawer(GravityCompat.START, false);
        ListView menu = main.findViewById(R.id.player_menu_list_view);
        // Layout gives the ListView its child rows, which the text search below needs.
        TestApp.layout(main);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        // Clicks the first list item whose text contains the given text.
        shadowOf(menu).clickFirstItemContainingText(text);
        // 40 frames of 16 ms give 640 ms; each computeScroll moves the drawer's settle one step,
        // and without these calls the drawer would still count as open.
        for (int frame = 0; frame < 40; frame++) { // the drawer slides shut, frame by frame
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll();
        }
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        // Returns null when the click started nothing, and the caller then fails on getComponent.
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void eachRowStartsItsScreen() throws Exception {
        MainActivity main = TestApp.startMain();
        // LinkedHashMap keeps the rows in the order they are clicked.
        Map<Integer, Class<?>> rows = new LinkedHashMap<>();
        rows.put(R.string.settings, GeneralSettingsActivity.class);
        rows.put(R.string.sleep_timer_title, SleepTimerActivity.class);
        rows.put(R.string.notifications_title, RemoteMessagingOptionsActivity.class);
        rows.put(R.string.player_menu_help, WebActivity.class);
        rows.put(R.string.player_menu_guide, GuideActivity.class);
        rows.put(R.string.about, AboutActivity.class);
        rows.put(R.string.player_menu_feedback, FeedbackActivity.class);
        for (Map.Entry<Integer, Class<?>> row : rows.entrySet()) {
            Intent started = clickMenuRow(main, main.getString(row.getKey()));
            assertEquals(row.getValue().getName(), started.getComponent().getClassName());
        }
        Intent share = clickMenuRow(main, main.getString(R.string.player_menu_share));
        // Share starts the system chooser, not one of the app's screens.
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
    }
}
