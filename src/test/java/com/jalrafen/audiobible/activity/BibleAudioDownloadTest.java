package com.jalrafen.audiobible.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.TestApp;
import com.jalrafen.audiobible.app.DownloadService;
import com.jalrafen.audiobible.data.bible.Library;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * J6, the app's side of an audio download: a book's and a chapter's audio are queued from the contents
 * screens and handed to the DownloadService, which here finds no audio server and reports the failure.
 */
@RunWith(RobolectricTestRunner.class)
public class BibleAudioDownloadTest {
    @Test
    public void bookAndChapterAudioDownloadsFailWithoutTheServer() throws Exception {
        TestApp.startMain();
        List<String> broadcasts = BiblesTest.listen(DownloadService.ACTION_DOWNLOAD_QUEUED,
                DownloadService.ACTION_DOWNLOAD_FAILED, DownloadService.ACTION_DOWNLOAD_QUEUE_EMPTIED);
        String audioFile = Library.manager().getCurrentBible().getBooks().get(0).getChapters().get(0).getAudioFile();

        ContentsActivity contents = Robolectric.buildActivity(ContentsActivity.class).setup().get();
        TestApp.layout(contents);
        BiblesTest.click(contents, "Old Testament");
        TestApp.layout(contents);
        // the book's audio, over mobile data after the warning
        View book = BiblesTest.row(contents, "Genesis");
        book.findViewById(R.id.bible_content_card_download_button).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(broadcasts, 3);
        assertEquals(Arrays.asList(DownloadService.ACTION_DOWNLOAD_QUEUED, DownloadService.ACTION_DOWNLOAD_FAILED,
                DownloadService.ACTION_DOWNLOAD_QUEUE_EMPTIED), broadcasts);

        // the chapter's audio
        book.performClick();
        ShadowLooper.idleMainLooper();
        TestApp.layout(contents);
        View chapter = BiblesTest.row(contents, "Chapter 1");
        assertTrue(TestApp.visibleTexts(chapter).contains("Audio not downloaded"));
        chapter.findViewById(R.id.bible_content_card_download_button).performClick();
        waitFor(broadcasts, 6);
        assertEquals(DownloadService.ACTION_DOWNLOAD_FAILED, broadcasts.get(4));
        assertFalse(new File(audioFile).exists());
    }

    private static void waitFor(List<String> broadcasts, int count) throws InterruptedException {
        for (int i = 0; i < 200 && broadcasts.size() < count; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(broadcasts.toString(), count, broadcasts.size());
    }
}
