/*
 * Runs the Playlists tab's remote page against the PlaylistsStandIn server. Its listing handler is
 * wrapped so the first request gets a 503 and later ones get the real list. After the failure the
 * page shows no adapter until another Bible of the same language is chosen, and switching back
 * must load the list again. Opening the second playlist, downloading it and tapping its on-device
 * card plays its first section. Last, a signed-in member of an organisation whose dynamic menu
 * carries a view-playlist button opens that playlist from the Home tab, and it plays.
 */
package com.jalrafen.audiobible.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.TestApp;
import com.jalrafen.audiobible.data.bible.Library;
import com.jalrafen.audiobible.fragment.PlaylistsFragment;
import com.jalrafen.audiobible.fragment.RemotePlaylistsFragment;
import com.jalrafen.audiobible.login.Accounts;
import com.jalrafen.standin.PlaylistsStandIn;
import com.jalrafen.standin.SignInStandIn;
import com.jalrafen.standin.StandInServer;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Remote and organisation playlists: "Find playlists" on the Playlists tab lists the server's
 * playlists for the Bible's language, once another Bible is chosen if the server failed the first
 * listing; one's details download it onto the device, where it plays.
 * A member of an organisation gets its playlist from the org's Home menu, downloaded and played.
 */
@RunWith(RobolectricTestRunner.class)
public class RemotePlaylistsTest {
    @Test
    public void remoteAndOrganizationPlaylistsDownloadAndPlay() throws Exception {
        PlaylistsStandIn server = PlaylistsStandIn.start();
        SignInStandIn signIn = SignInStandIn.start();
        // The server's own listing handler, kept so the wrapper below can pass every request after
        // the first to it.
        HttpHandler lists = StandInServer.get().handler(PlaylistsStandIn.LISTS);
        AtomicInteger listings = new AtomicInteger();
        StandInServer.get().handle(PlaylistsStandIn.LISTS, exchange -> { // the server fails its first listing
            // The count is read before it is incremented, so only the first request gets the 503,
            // and Accounts.until can wait for the count to reach 1.
            if (listings.get() == 0) {
                StandInServer.reply(exchange, 503, "text/plain", "down for maintenance");
            } else {
                lists.handle(exchange);
            }
            listings.incrementAndGet();
        });
        MainActivity main = TestApp.startMain();

        // Both playlists are added under the current Bible's language, the language the page asks
        // the server to list.
        String language = Library.manager().getCurrentBible().getLanguage();
        server.add(language, "Light", "The first day", playlist("Light", "5b0c1e2a-0000-4000-8000-000000000011", "Genesis 1:3"));
        server.add(language, "Days", "Evening and morning", playlist("Days", "5b0c1e2a-0000-4000-8000-000000000012", "Genesis 1:5", "Genesis 1:8"));
        main.findViewById(R.id.main_tab_playlists).performClick();
        TestApp.layout(main);
        RecyclerView grid = TestApp.find(remote(main).requireView(), RecyclerView.class);
        // By now the page has sent its first request and met the 503, so the grid must still have
        // no adapter.
        Accounts.until("the failed listing", () -> listings.get() == 1);
        TestApp.layout(main);
        assertNull(grid.getAdapter());
        // A second Bible is installed so there is another one to choose. Choosing it makes the
        // page list again, and this time the server answers with both playlists.
        assertTrue(Library.manager().installBible(BiblesTest.bibleZip("web.en_web.1.zip", "en_web", "World English Bible", 1).getPath()));
        chooseBible("World English Bible"); // of the same language
        Accounts.until("the server's playlists", () -> grid.getAdapter() != null && grid.getAdapter().getItemCount() == 2);
        // Kept so the test can tell when the page swaps in a new adapter after the switch back.
        RecyclerView.Adapter<?> listed = grid.getAdapter();
        chooseBible("King James Version"); // and back
        Accounts.until("the list reloaded", () -> grid.getAdapter() != listed);
        assertEquals(2, grid.getAdapter().getItemCount());
        TestApp.layout(main);
        // Position 1 holds Days, the second playlist, as the details check below confirms.
        grid.findViewHolderForAdapterPosition(1).itemView.performClick();

        RemotePlaylistDetailsActivity details = Robolectric.buildActivity(RemotePlaylistDetailsActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        // Days was built from two verses, one section each, hence 2 sections.
        assertEquals(List.of("Days", "2 sections", "Evening and morning", details.getString(R.string.download)),
                TestApp.visibleTexts(details.findViewById(android.R.id.content)));
        details.findViewById(R.id.remote_playlist_details_download_button).performClick();
        // The download does not finish on the click, so the test waits for the dialog that reports
        // the import.
        Accounts.until("the download", () -> ShadowDialog.getLatestDialog() != null);
        AlertDialog imported = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(details.getString(R.string.imported_msg_format, "Days"), shadowOf(imported).getMessage().toString());
        imported.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.layout(main);
        assertTrue(details.isFinishing());
        // The on-device page lists the imported playlist first.
        View card = TestApp.find(PlaylistEditTest.onDevice(main).requireView(), RecyclerView.class).findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Days", ((TextView) card.findViewById(R.id.playlist_card_title_text_view)).getText().toString());
        card.performClick();
        // The card's click records a launch of the main screen, and onNewIntent applies it. The
        // player then shows the playlist name with its first section's verse.
        main.onNewIntent(shadowOf(main).getNextStartedActivity());
        assertEquals("Days - Genesis 1:5", playerTitle(main));

        // Advent is added to no listing. The value server.file returns becomes the menu button's
        // fallback, next to the playlist's uuid.
        String advent = server.file(playlist("Advent", "5b0c1e2a-0000-4000-8000-000000000013", "Genesis 1:4"));
        JSONObject menu = new JSONObject().put("layout", "default").put("sections", new JSONArray().put(new JSONObject()
                .put("title", "Grace playlists").put("buttons", new JSONArray().put(new JSONObject().put("title", "Advent readings")
                        .put("action", "view-playlist").put("value", "5b0c1e2a-0000-4000-8000-000000000013").put("fallback", advent)))));
        // The organisation's dynamicMenu asset is the menu JSON as a string. Signing in below as a
        // member of grace gives the Home tab that menu.
        signIn.addOrganization("grace", "Grace Fellowship", "A church by the river", "2024-05-01",
                new JSONArray().put(new JSONObject().put("type", "dynamicMenu").put("asset", menu.toString())));
        Accounts.signIn("lydia@example.org", "purple-cloth", "Lydia", "Thyatira", "grace");
        main.findViewById(R.id.main_tab_home).performClick();
        Accounts.until("the org's Home menu", () -> TestApp.visibleTexts(TestApp.layout(main)).contains("Advent readings"));
        Accounts.click(TestApp.layout(main), "Advent readings");
        Intent play = TestApp.waitForStart(main);
        // Launches from the start, such as permission requests, may come first, so they are
        // skipped until the new-playlist action arrives.
        while (!MainActivity.ACTION_NEW_PLAYLIST.equals(play.getAction())) {
            play = TestApp.waitForStart(main); // the permission requests of the start
        }
        main.onNewIntent(play);
        assertEquals("Advent - Genesis 1:4", playerTitle(main));
    }

    /**
     * Builds playlist XML in which each section is named after one verse reference and holds that
     * reference as its only verse text.
     */
    private static String playlist(String name, String uuid, String... sections) {
        StringBuilder xml = new StringBuilder("<playlist><name>" + name + "</name><uuid>" + uuid + "</uuid><playlistSections>");
        for (String verse : sections) {
            xml.append("<section><name>").append(verse).append("</name><sectionVerses><v><text>").append(verse).append("</text></v></sectionVerses></section>");
        }
        return xml.append("</playlistSections></playlist>").toString();
    }

    /** Chooses the Bible on the Bibles screen, as the user does from its details. */
    private static void chooseBible(String name) {
        BiblesActivity bibles = Robolectric.buildActivity(BiblesActivity.class).setup().get();
        TestApp.layout(bibles);
        BibleDownloadTest.openDetails(bibles, name).findViewById(R.id.bible_details_select_button).performClick();
        assertEquals(name, Library.manager().getCurrentBible().getName());
    }

    private static RemotePlaylistsFragment remote(MainActivity main) {
        // Walks the top-level fragments to PlaylistsFragment, then its child pages. Not finding
        // the remote page fails the test with an AssertionError rather than returning null.
        for (Fragment tab : main.getSupportFragmentManager().getFragments()) {
            if (tab instanceof PlaylistsFragment) {
                for (Fragment page : tab.getChildFragmentManager().getFragments()) {
                    if (page instanceof RemotePlaylistsFragment) {
                        return (RemotePlaylistsFragment) page;
                    }
                }
            }
        }
        throw new AssertionError("no remote playlists page");
    }

    private static String playerTitle(MainActivity main) {
        // Lays out first so the position text reflects the intent just handled.
        TestApp.layout(main);
        return ((TextView) main.getBibleTabFragment().requireView().findViewById(R.id.player_position_text_view)).getText().toString();
    }
}
