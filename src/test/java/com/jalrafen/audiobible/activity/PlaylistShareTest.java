/*
 * Writes two playlist files into the app's playlists folder before start, one with a sourceUrl and
 * one without, then shares each from its card on the Playlists tab and checks what the chooser
 * would send. The playlist with a source must be sent as text whose last line is a short link
 * redirecting to the app link; the device-made one must be sent as a file-provider stream of its
 * XML. A last part holds the shortener's reply until the main screen has been destroyed, then
 * starts the app again and expects sharing to still give a short link.
 */
package com.jalrafen.audiobible.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.TestApp;
import com.jalrafen.audiobible.data.bible.Library;
import com.jalrafen.audiobible.util.FileUtils;
import com.jalrafen.standin.ShortLinkStandIn;
import com.jalrafen.standin.StandInServer;
import com.sun.net.httpserver.HttpHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Share: on the Playlists tab, a playlist that came from a server is shared as a short link
 * to its app link; one made on the device is shared as its file.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistShareTest {
    @Test
    public void shareSendsLinkOrFile() throws Exception {
        // The files are written before the app starts, so they are present when it loads its
        // playlists.
        File playlists = new File(RuntimeEnvironment.getApplication().getFilesDir(), "playlists");
        playlists.mkdirs();
        // The two files differ only in the sourceUrl element, which is what decides between a link
        // and a file.
        write(new File(playlists, "Served.pl2"), "Served", "5b0c1e2a-0000-4000-8000-000000000003",
                "<sourceUrl>https://content.service.example/playlists/served.pl2</sourceUrl>");
        write(new File(playlists, "Mine.pl2"), "Mine", "5b0c1e2a-0000-4000-8000-000000000004", "");

        // Must be listening before the first share, since sharing Served asks the shortener for a
        // link.
        ShortLinkStandIn.start();
        ActivityController<MainActivity> screen = TestApp.startMainScreen();
        MainActivity main = screen.get();
        main.findViewById(R.id.main_tab_playlists).performClick();
        TestApp.layout(main);

        Intent link = share(main, "Served");
        assertEquals("text/plain", link.getType());
        String text = link.getStringExtra(Intent.EXTRA_TEXT);
        // The short link is the text's last line; with no newline, lastIndexOf gives -1 and the
        // substring starts at 0, taking the whole text.
        HttpURLConnection shortLink = (HttpURLConnection) new URL(text.substring(text.lastIndexOf('\n') + 1)).openConnection();
        // Redirects are not followed, so the 302 and its Location header can be read directly.
        shortLink.setInstanceFollowRedirects(false);
        assertEquals(302, shortLink.getResponseCode());
        // The app link names the playlist type, the playlist's uuid, the current Bible's language
        // and the sourceUrl written above.
        assertEquals("https://link.service.example/read?type=playlist&val1=5b0c1e2a-0000-4000-8000-000000000003&val2=1&val3=1&lang="
                + Library.manager().getCurrentBible().getLanguage() + "&source=https://content.service.example/playlists/served.pl2",
                shortLink.getHeaderField("Location"));

        Intent file = share(main, "Mine");
        assertEquals("application/vnd.fs-playlist2", file.getType());
        // The stream is a content URI under the app's file provider, not a plain file path.
        Uri stream = file.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.jalrafen.audiobible.fileprovider", stream.getAuthority());
        // Read through the content resolver, as a receiving app would read it.
        String sent = FileUtils.readText(main.getContentResolver().openInputStream(stream));
        assertTrue(sent.contains("<name>Mine</name>"));

        // Share tapped, then the app left before the shortener answered: opened again, it shares the link.
        CountDownLatch left = new CountDownLatch(1);
        // Set only after the server's original handler has replied to the held request.
        AtomicBoolean answered = new AtomicBoolean();
        // The handler registered so far is kept, so the wrapper can pass the request on to it
        // after waiting.
        HttpHandler shortener = StandInServer.get().handler(ShortLinkStandIn.SHORTENER);
        StandInServer.get().handle(ShortLinkStandIn.SHORTENER, exchange -> {
            try {
                // Blocks the server thread until the screen is destroyed; the 60-second limit lets
                // the test go on rather than hang if the latch is never released.
                left.await(60, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            shortener.handle(exchange);
            answered.set(true);
        });
        shareButton(main, "Served").performClick();
        // The screen is destroyed while the short-link request is still held by the server.
        screen.pause().stop().destroy();
        // Only now may the shortener answer.
        left.countDown();
        FeedScreens.until("the shortener's answer", answered::get);
        // A new InitActivity and MainActivity are built in the same process, as when the user
        // opens the app again.
        MainActivity again = TestApp.startMain();
        again.findViewById(R.id.main_tab_playlists).performClick();
        TestApp.layout(again);
        text = share(again, "Served").getStringExtra(Intent.EXTRA_TEXT);
        // Only the text's last line is checked; it must be a link under the shortener's root.
        assertTrue(text, text.substring(text.lastIndexOf('\n') + 1).startsWith(ShortLinkStandIn.ROOT + "/"));
    }

    /**
     * The more argument is inserted after dateCreated; an empty string adds nothing.
     */
    static void write(File file, String name, String uuid, String more) throws Exception {
        Files.write(file.toPath(), ("<playlist><name>" + name + "</name><uuid>" + uuid + "</uuid><dateCreated>2024-05-01T08:00:00.000</dateCreated>" + more
                + "<playlistSections><section><name>One</name><sectionVerses><v><text>Genesis 1:1</text></v></sectionVerses>"
                + "</section></playlistSections></playlist>").getBytes(StandardCharsets.UTF_8));
    }

    /** Taps Share on the playlist's card; returns what the share chooser offers to send. */
    private static Intent share(MainActivity main, String name) throws InterruptedException {
        shareButton(main, name).performClick();
        Intent chooser = TestApp.waitForStart(main);
        while (!Intent.ACTION_CHOOSER.equals(chooser.getAction())) {
            // Only the chooser intent counts here; it wraps the intent to send in EXTRA_INTENT.
            chooser = TestApp.waitForStart(main); // the permission requests of the start
        }
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /** The Share button on the playlist's card. */
    private static View shareButton(MainActivity main, String name) {
        // Searches the first RecyclerView found in the fragment's view tree.
        RecyclerView cards = TestApp.find(PlaylistEditTest.onDevice(main).requireView(), RecyclerView.class);
        for (int i = 0; i < cards.getAdapter().getItemCount(); i++) {
            // The RecyclerView creates holders only for cards on screen, so each position is
            // scrolled to and laid out before findViewHolderForAdapterPosition, which would
            // otherwise return null for lower cards.
            cards.scrollToPosition(i);
            TestApp.layout(main);
            View card = cards.findViewHolderForAdapterPosition(i).itemView;
            if (name.equals(((TextView) card.findViewById(R.id.playlist_card_title_text_view)).getText().toString())) {
                return card.findViewById(R.id.playlist_card_share_button);
            }
        }
        // Reached when no card's title equals the name.
        throw new AssertionError("no card " + name);
    }
}
