/*
 * Follows chapter audio downloads through DownloadService by the order of its broadcasts rather
 * than by timing. MainActivity is started first so that the library and its current Bible exist.
 * ContentsActivity and DownloadAllActivity then trigger the downloads. After each step, waitFor
 * polls until the broadcast list reaches the expected length and compares it whole, so each
 * expected list repeats all earlier broadcasts. The target is Genesis 1's audio file of the
 * current Bible, checked byte for byte against the bytes given to the service, whose sent() lists
 * the paths it served.
 */
package com.jalrafen.audiobible.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.TestApp;
import com.jalrafen.audiobible.app.DownloadService;
import com.jalrafen.audiobible.data.bible.Library;
import com.jalrafen.standin.AudioStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/**
 * Chapter audio from the audio service: a book's audio from the contents screen (over mobile data,
 * after the warning) fails while the service lacks the file; once it has it, a chapter's audio and then
 * the whole Bible's (DownloadAllActivity) are downloaded.
 */
@RunWith(RobolectricTestRunner.class)
public class BibleAudioDownloadTest {
    /**
     * Short names for the service's broadcast actions, so the expected sequences below read as
     * broadcast order.
     */
    private static final String QUEUED = DownloadService.ACTION_DOWNLOAD_QUEUED;
    private static final String FINISHED = DownloadService.ACTION_DOWNLOAD_FINISHED;
    private static final String FAILED = DownloadService.ACTION_DOWNLOAD_FAILED;
    private static final String EMPTIED = DownloadService.ACTION_DOWNLOAD_QUEUE_EMPTIED;

    @Test
    public void bookChapterAndBibleAudioDownloadFromTheAudioService() throws Exception {
        AudioStandIn service = AudioStandIn.start();
        TestApp.startMain();
        // Listening begins only after startMain, so anything broadcast during the app's start is
        // not in the list.
        List<String> broadcasts = BiblesTest.listen(QUEUED, FINISHED, FAILED, EMPTIED);
        // The first chapter of the first book, Genesis 1, matching the kjv/GEN_1.mp3 path the
        // service later serves.
        File audioFile = new File(Library.manager().getCurrentBible().getBooks().get(0).getChapters().get(0).getAudioFile());
        byte[] mp3 = "ID3 Genesis 1".getBytes(StandardCharsets.UTF_8);

        ContentsActivity contents = Robolectric.buildActivity(ContentsActivity.class).setup().get();
        TestApp.layout(contents);
        BiblesTest.click(contents, "Old Testament");
        TestApp.layout(contents);
        // the book's audio, over mobile data after the warning; the service has no such file
        View book = BiblesTest.row(contents, "Genesis");
        book.findViewById(R.id.bible_content_card_download_button).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A failed book download still ends with an emptied queue: QUEUED, FAILED, EMPTIED.
        waitFor(broadcasts, QUEUED, FAILED, EMPTIED);
        assertFalse(audioFile.exists());

        // the chapter's audio, once the service has it
        service.add("kjv/GEN_1.mp3", mp3);
        // Clicking the book row shows its chapters in the same screen, so the Chapter 1 card can
        // be found below.
        book.performClick();
        ShadowLooper.idleMainLooper();
        TestApp.layout(contents);
        assertTrue(TestApp.visibleTexts(BiblesTest.row(contents, "Chapter 1")).contains("Audio not downloaded"));
        BiblesTest.row(contents, "Chapter 1").findViewById(R.id.bible_content_card_download_button).performClick();
        // The list is cumulative: the first three entries come from the failed book download and
        // the last three from this chapter.
        waitFor(broadcasts, QUEUED, FAILED, EMPTIED, QUEUED, FINISHED, EMPTIED);
        assertArrayEquals(mp3, Files.readAllBytes(audioFile.toPath()));
        TestApp.layout(contents);
        assertFalse(TestApp.visibleTexts(BiblesTest.row(contents, "Chapter 1")).contains("Audio not downloaded"));

        // removed again from the chapter's card, then the whole Bible's audio, with the mobile-data warning
        BiblesTest.row(contents, "Chapter 1").findViewById(R.id.bible_content_card_delete_button).performClick();
        assertFalse(audioFile.exists());
        DownloadAllActivity all = Robolectric.buildActivity(DownloadAllActivity.class).setup().get();
        List<String> texts = TestApp.visibleTexts(TestApp.layout(all));
        assertTrue(texts.toString(), texts.contains("You appear to be on a mobile data connection. Downloading the audio of the whole Bible uses a lot of data; a Wi-Fi connection is recommended."));
        // As the final checks show, the whole-Bible download serves only kjv/GEN_1.mp3. This adds
        // one more QUEUED, FINISHED, EMPTIED and leaves the progress bar at 1.
        button(all.getWindow().getDecorView(), "Download").performClick();
        waitFor(broadcasts, QUEUED, FAILED, EMPTIED, QUEUED, FINISHED, EMPTIED, QUEUED, FINISHED, EMPTIED);
        ProgressBar progress = all.findViewById(R.id.download_all_progress_indicator);
        assertEquals(1, progress.getProgress());
        assertTrue(all.isFinishing());
        assertArrayEquals(mp3, Files.readAllBytes(audioFile.toPath()));
        // Two sends, one for the chapter and one for the whole Bible; the failed book request is
        // not among them.
        assertEquals(Arrays.asList("kjv/GEN_1.mp3", "kjv/GEN_1.mp3"), service.sent());
    }

    /**
     * Polls up to 200 times at 50 ms, about 10 s, idling the main looper so broadcast receivers
     * run. It stops as soon as the list has as many entries as expected, then compares order and
     * content, so broadcasts arriving after that length is reached are not waited for.
     */
    private static void waitFor(List<String> broadcasts, String... expected) throws InterruptedException {
        for (int i = 0; i < 200 && broadcasts.size() < expected.length; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(Arrays.asList(expected), broadcasts);
    }

    /**
     * Depth-first search for the first Button whose text equals the given text exactly. It returns
     * null if there is none, and the caller's performClick then throws.
     */
    private static Button button(View view, String text) {
        if (view instanceof Button && text.contentEquals(((Button) view).getText())) {
            return (Button) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                Button found = button(((android.view.ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
