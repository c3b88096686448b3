/*
 * Builds a Bible on disk whose Old Testament audio is for sale, starts the main screen on it, and
 * follows play on the locked Exodus through the price prompt to PurchaseActivity. PurchaseTest and
 * RestorePurchasesTest reuse startWithBible, openPurchaseScreen, started and pressPlay, so the
 * order of calls matters. writeBible must run before TestApp.startMain. started must clear the
 * start's own launches before openPurchaseScreen reads the next started activity. pressPlay
 * fetches the audio service before it clicks. The test here buys with no billing service to
 * answer, then checks that ownership, the open screen and the started activities are unchanged.
 */
package com.jalrafen.audiobible.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.view.View;

import androidx.test.platform.app.InstrumentationRegistry;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.TestApp;
import com.jalrafen.audiobible.app.AudioService;
import com.jalrafen.audiobible.data.bible.BiblePosition;
import com.jalrafen.audiobible.data.billing.BillingManager;
import com.jalrafen.audiobible.data.settings.UserSettings;
import com.jalrafen.audiobible.fragment.ListenTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/** A book that is not free asks for its audio's purchase; the store can't be reached, so buying it leaves it locked. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseGateTest {
    /**
     * The SKU the purchase intent must carry. It ends in ot_audio, the audio_id that bible.def
     * gives the Old Testament, which is the testament Exodus belongs to.
     */
    static final String AUDIO_SKU = "com.gartevo.truthandlife.ot_audio";

    @Test
    public void lockedBookOpensThePurchaseScreenAndBuyingIsRefused() throws Exception {
        PurchaseActivity purchase = openPurchaseScreen(startWithBible());
        List<String> texts = TestApp.visibleTexts(TestApp.layout(purchase));
        assertTrue(texts.toString(), texts.contains("World English Bible Old Testament"));

        // With no billing service to answer, the purchase cannot complete. So the SKU stays
        // unowned, the screen stays open and no further screen is started.
        BiblesTest.click(purchase, "World English Bible Old Testament"); // buy: the Play billing service is not there
        // Runs the main-thread work the click posted before the checks look at the outcome.
        ShadowLooper.idleMainLooper();
        assertFalse(BillingManager.manager().isOwned(AUDIO_SKU));
        assertFalse(purchase.isFinishing());
        assertNull(shadowOf(purchase).getNextStartedActivity());
    }

    /**
     * writeBible comes first so the app finds the Bible and its current-Bible setting when it
     * starts; started then drops the start's own launches.
     */
    static MainActivity startWithBible() throws Exception {
        writeBible();
        return started(TestApp.startMain());
    }

    /** Genesis (free) and Exodus of a Bible whose Old Testament audio is sold as ot_audio (Matthew's as nt_audio); Exodus 1's audio is downloaded. */
    static void writeBible() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File bible = new File(app.getFilesDir(), "bibles/web");
        // free_books lists book index 0, which is Genesis, so Exodus at index 1 is the book that
        // asks for a purchase.
        write(new File(bible, "info.def"), "{\"version\": 1, \"id\": \"en_web\", \"name\": \"World English Bible\","
                + " \"translation\": \"web\", \"language\": \"English\", \"free_books\": [\"0\"], \"audio_formats\": [\".mp3\"]}");
        write(new File(bible, "bible.def"), "{\"testaments\": [{\"name\": \"Old Testament\", \"audio\": true, \"audio_id\": \"ot_audio\", \"books\": ["
                + "{\"name\": \"Genesis\", \"short\": \"Gen\", \"standardname\": \"Genesis\", \"chapters\": ["
                + "{\"index\": 1, \"versecount\": 1, \"textfile\": \"GEN_1.html\", \"audiofile\": \"web/GEN_1.mp3\"}]},"
                + "{\"name\": \"Exodus\", \"short\": \"Exo\", \"standardname\": \"Exodus\", \"chapters\": ["
                + "{\"index\": 1, \"versecount\": 1, \"textfile\": \"EXO_1.html\", \"audiofile\": \"web/EXO_1.mp3\"}]}]},"
                + "{\"name\": \"New Testament\", \"audio\": true, \"audio_id\": \"nt_audio\", \"books\": [{\"name\": \"Matthew\", \"short\": \"Mat\","
                + " \"standardname\": \"Matthew\", \"chapters\": [{\"index\": 1, \"versecount\": 1, \"textfile\": \"MAT_1.html\"}]}]}]}");
        write(new File(bible, "text/GEN_1.html"), "<verse id=\"01001001\"><verse_number>1</verse_number> <verse_body>In the beginning.</verse_body></verse>");
        write(new File(bible, "text/EXO_1.html"), "<verse id=\"02001001\"><verse_number>1</verse_number> <verse_body>These are the names.</verse_body></verse>");
        // A file at the chapter's audiofile path under audio makes Exodus 1 count as downloaded.
        // Its bytes are not real audio, so the MediaPlayer shadow set next gives every source a
        // 6000 ms duration and no preparation delay.
        write(new File(app.getFilesDir(), "audio/web/EXO_1.mp3"), "mp3");
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(6000, 0));
        // Makes en_web, the id in info.def, the Bible the app opens.
        UserSettings.setString("currentBible", "en_web");
    }

    private static void write(File file, String text) throws Exception {
        // Creates missing folders such as text and audio/web before writing.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** Opens Exodus 1 on the Bible tab, presses play and takes the price prompt to the purchase screen. */
    static PurchaseActivity openPurchaseScreen(MainActivity main) {
        // The intent is delivered as a new intent to the running activity, the route that moves
        // the reader to a position. Book 1 is Exodus, since the free Genesis is book 0.
        Intent open = new Intent(main, MainActivity.class).setAction(MainActivity.ACTION_NEW_POSITION)
                .putExtra("positionStart", new BiblePosition(1, 0, 0));
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(main, open);
        TestApp.layout(main);
        pressPlay(main);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Audio purchase required", shadowOf(prompt).getTitle().toString());
        // Accepting the prompt must start PurchaseActivity with the SKU extra; the next two checks
        // read it from the recorded launch.
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent buy = shadowOf(main).getNextStartedActivity();
        assertEquals(PurchaseActivity.class.getName(), buy.getComponent().getClassName());
        assertEquals(AUDIO_SKU, buy.getStringExtra("SKU"));
        // The recorded intent is handed to the built activity, so it sees the same SKU extra.
        return Robolectric.buildActivity(PurchaseActivity.class, buy).setup().get();
    }

    /** Drops what the start itself opened (its permission request), so the next started screen is the user's. */
    static MainActivity started(MainActivity main) {
        // Each call removes one recorded launch, so the loop ends when the queue is empty. After
        // that, getNextStartedActivity returns only what the test itself caused.
        while (shadowOf(main).getNextStartedActivity() != null) {
            // the start's own requests
        }
        return main;
    }

    static AudioService pressPlay(MainActivity main) {
        // Fetched before the click so the caller can check what the press started.
        AudioService audio = ListenTest.audioService();
        View player = main.getBibleTabFragment().requireView();
        player.findViewById(R.id.player_play_button).performClick();
        // Lets the click's posted work, such as the price prompt or playback, run before
        // returning.
        ShadowLooper.idleMainLooper();
        return audio;
    }
}
