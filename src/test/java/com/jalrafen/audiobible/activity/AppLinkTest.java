package com.jalrafen.audiobible.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.TestApp;
import com.jalrafen.audiobible.login.Accounts;
import com.jalrafen.standin.PlaylistsStandIn;
import com.jalrafen.standin.ShortLinkStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * App links: a link to a verse opens the app on it; a link to a playlist on the device opens
 * that playlist at the section and verse it names (both 1-based); a link missing a value does nothing;
 * a short link (R.string short_domain) is first unmasked through its server, and a playlist not on the
 * device is fetched from the link's source.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLinkTest {
    @Test
    public void linksOpenTheirVerseOrPlaylist() throws Exception {
        ShortLinkStandIn shortLinks = ShortLinkStandIn.start();
        // This playlist exists only at the returned source, not on the device.
        String source = PlaylistsStandIn.start().file("<playlist><name>Light</name><uuid>5b0c1e2a-0000-4000-8000-000000000005</uuid>"
                + "<playlistSections><section><name>One</name><sectionVerses><v><text>Genesis 1:3</text></v></sectionVerses></section>"
                + "</playlistSections></playlist>");
        File playlists = new File(RuntimeEnvironment.getApplication().getFilesDir(), "playlists");
        playlists.mkdirs();
        // Written to the app's playlists folder before start, so the app finds this playlist on
        // the device.
        Files.write(new File(playlists, "Days.pl2").toPath(), ("<playlist><name>Days</name><uuid>5b0c1e2a-0000-4000-8000-000000000002</uuid>"
                + "<playlistSections><section><name>One</name><sectionVerses><v><text>Genesis 1:1</text></v></sectionVerses></section>"
                + "<section><name>Two</name><sectionVerses><v><text>Genesis 1:4</text></v><v><text>Genesis 1:5</text></v></sectionVerses></section>"
                + "</playlistSections></playlist>").getBytes(StandardCharsets.UTF_8));

        MainActivity main = PlaylistImportTest.startWith(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://link.service.example/read?type=bible&val1=1&val2=1&val3=3")));
        // val1, val2 and val3 give book 1, chapter 1, verse 3.
        assertEquals("Genesis 1:3", playerTitle(main));

        main.onNewIntent(new Intent(Intent.ACTION_VIEW,
                Uri.parse("fs://read?type=playlist&val1=5b0c1e2a-0000-4000-8000-000000000002&val2=2&val3=2")));
        // Section 2 of Days, its verse 2: Genesis 1:5.
        assertEquals("Days - Genesis 1:5", playerTitle(main));

        main.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://link.service.example/read?type=bible&val1=1&val2=1")));
        // val3 is missing, so the link does nothing and the title stays the same.
        assertEquals("Days - Genesis 1:5", playerTitle(main));

        main.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(shortLinks.shorten(
                "https://link.service.example/read?type=playlist&val1=5b0c1e2a-0000-4000-8000-000000000005&val2=1&val3=1&source=" + source))));
        // Unmasking the short link and fetching the playlist happen in the background, so the
        // title is polled instead of checked once.
        Accounts.until("the short link opened", () -> "Light - Genesis 1:3".equals(playerTitle(main)));
    }

    private static String playerTitle(MainActivity main) {
        TestApp.layout(main);
        return ((TextView) main.getBibleTabFragment().requireView().findViewById(R.id.player_position_text_view)).getText().toString();
    }
}
