/*
 * Serves a sermon package through AppContentStandIn and two sermon playlists through FeedStandIn,
 * then opens SermonsActivity on that package and picks a sermon from its category, Creation. The
 * sermon's playlist comes back to the main screen as a newPlaylist intent. That intent switches to
 * the Bible tab and shows the sermon and its verse on the player. The third sermon has no playlist
 * feed and markup in its description, but it must still be listed by its title.
 */
package com.jalrafen.audiobible.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;
import androidx.test.platform.app.InstrumentationRegistry;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.TestApp;
import com.jalrafen.standin.AppContentStandIn;
import com.jalrafen.standin.FeedStandIn;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import java.util.Arrays;

/** The Home menu's sermons come as a package from the app-content service; a sermon downloads and plays on the Bible tab. */
@RunWith(RobolectricTestRunner.class)
public class SermonsTest {
    @Test
    public void sermonInCategoryPlays() throws Exception {
        AppContentStandIn content = AppContentStandIn.start();
        // The id and version in the JSON entry match the Id and Version in the package's XML body.
        content.add(new JSONObject().put("id", "grace-sermons").put("type", "application/fs.sermons").put("version", "2"),
                "<SermonPackage><Id>grace-sermons</Id><Version>2</Version><Name>Grace sermons</Name>"
                        + sermon("a1", "Light in the dark", "Genesis 1:3") + sermon("a2", "Evening and morning", "Genesis 1:5")
                        + sermon("a3", "Waters divided", "<b>Genesis</b> 1:6") // markup in a description
                        + "</SermonPackage>");
        new FeedStandIn()
                .put("https://feeds.example/sermons/a1.xml", "application/xml", playlist("a1", "Light in the dark", "Genesis 1:3"))
                .put("https://feeds.example/sermons/a2.xml", "application/xml", playlist("a2", "Evening and morning", "Genesis 1:5"));
        // Registers storage stats for the root path: 100000 blocks, 50000 of them free and
        // available, so a free-space check sees room.
        ShadowStatFs.registerStats("/", 100000, 50000, 50000); // the device has room for the download
        MainActivity main = TestApp.startMain();

        // The Home menu's "sermon-playlists" button opens this screen where sermonsArePlaylists is
        // off; this build's config (R.bool.sermons_are_playlists) has it on and shows the playlists.
        SermonsActivity sermons = Robolectric.buildActivity(SermonsActivity.class, new Intent(main, SermonsActivity.class)
                .putExtra(SermonsActivity.PACKAGE_ID, "grace-sermons").putExtra(SermonsActivity.TITLE, "Sermons")).setup().get();
        FeedScreens.until("the package's category", () -> TestApp.visibleTexts(TestApp.layout(sermons)).contains("Creation"));
        // The package was fetched exactly once, by its id.
        assertEquals(Arrays.asList("grace-sermons"), content.downloaded());
        ListView categories = ((ListFragment) sermons.getSupportFragmentManager().getFragments().get(0)).getListView();
        // performItemClick calls the list's item listener as a tap would, here for the row at
        // position 1.
        categories.performItemClick(categories.getChildAt(1), 1, 1);
        FeedScreens.until("the category's sermons", () -> TestApp.visibleTexts(TestApp.layout(sermons)).containsAll(Arrays.asList("Light in the dark", "Evening and morning", "Waters divided")));

        FeedScreens.click(TestApp.layout(sermons), "Evening and morning");
        Intent play = TestApp.waitForStart(sermons);
        while (!"newPlaylist".equals(play.getAction())) { // the app's own permission request may come first
            play = TestApp.waitForStart(sermons);
        }
        assertEquals("newPlaylist", play.getAction());
        // Handing the intent to the running main screen, as the system would for this launch,
        // loads the playlist there.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(main, play);
        ShadowLooper.idleMainLooper();
        assertTrue(main.findViewById(R.id.main_tab_bible).isActivated());
        // The player title joins the sermon's playlist name with its section's verse.
        assertEquals("Evening and morning - Genesis 1:5", ((TextView) main.findViewById(R.id.player_position_text_view)).getText().toString());
    }

    /**
     * Each sermon links to the feed URL built from its uuid and is filed under Creation, the
     * category the screen opens.
     */
    private static String sermon(String uuid, String title, String verse) {
        return "<Sermon><UUID>" + uuid + "</UUID><Title>" + title + "</Title><Description>On " + verse + "</Description><Date>2024-06-02</Date>"
                + "<Link>https://feeds.example/sermons/" + uuid + ".xml</Link><Categories>Creation</Categories></Sermon>";
    }

    /**
     * A one-section playlist whose section takes the sermon title and holds a single verse.
     */
    private static String playlist(String uuid, String title, String verse) {
        return "<playlist><uuid>" + uuid + "</uuid><name>" + title + "</name><section><name>" + title + "</name><v><text>" + verse
                + "</text></v></section></playlist>";
    }
}
