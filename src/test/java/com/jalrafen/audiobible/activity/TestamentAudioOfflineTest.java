package com.jalrafen.audiobible.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.TestApp;
import com.jalrafen.audiobible.app.DownloadService;
import com.jalrafen.audiobible.data.bible.Library;
import com.jalrafen.audiobible.login.Accounts;
import com.jalrafen.standin.AudioStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * A testament's audio from the Bible's books screen: bought at the download's price prompt, its
 * download while the device has no network says so once and queues nothing. (BibleAudioDownloadTest
 * runs on the bundled Bible, whose testaments' audio is sold under no id, so it can't be bought.)
 */
@RunWith(RobolectricTestRunner.class)
public class TestamentAudioOfflineTest {
    @Test
    public void testamentDownloadWithoutNetworkSaysSoOnce() throws Exception {
        // Genesis 1's audio is served, so a queued download would have a file to fetch; the last
        // assert shows none was written.
        AudioStandIn.start().add("web/GEN_1.mp3", "ID3 Genesis 1".getBytes(StandardCharsets.UTF_8));
        PurchaseGateTest.startWithBible(); // the World English Bible, its Old Testament audio sold as ot_audio
        // Listening starts before any download, so any queue, finish or fail broadcast would be
        // caught; none is expected.
        List<String> broadcasts = BiblesTest.listen(DownloadService.ACTION_DOWNLOAD_QUEUED, DownloadService.ACTION_DOWNLOAD_FINISHED,
                DownloadService.ACTION_DOWNLOAD_FAILED, DownloadService.ACTION_DOWNLOAD_QUEUE_EMPTIED);
        BiblesActivity bibles = Robolectric.buildActivity(BiblesActivity.class).setup().get();
        TestApp.layout(bibles);
        BibleDetailsActivity details = BibleDownloadTest.openDetails(bibles, "World English Bible");
        details.findViewById(R.id.bible_details_manage_button).performClick();
        // The books screen is built from the intent the details screen started.
        BooksActivity books = Robolectric.buildActivity(BooksActivity.class, shadowOf(details).getNextStartedActivity()).setup().get();
        TestApp.layout(books);

        // the Old Testament's download asks for the audio's purchase; the store reports it bought
        books.findViewById(R.id.bible_content_header_download_button).performClick();
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Audio purchase required", shadowOf(prompt).getTitle().toString());
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        PurchaseActivity purchase = Robolectric.buildActivity(PurchaseActivity.class, shadowOf(books).getNextStartedActivity()).setup().get();
        // The store reports the audio bought, which closes the purchase screen.
        PurchaseTest.storeReportsAudioBought(books.getPackageName());
        Accounts.until("the purchase screen closes", purchase::isFinishing);

        // then, with no network, the download again
        shadowOf((ConnectivityManager) books.getSystemService(Context.CONNECTIVITY_SERVICE)).setDefaultNetworkActive(false);
        // The dialog count is noted here so the test can check that exactly one new dialog
        // appears.
        int dialogs = ShadowDialog.getShownDialogs().size();
        TestApp.layout(books);
        books.findViewById(R.id.bible_content_header_download_button).performClick();
        Accounts.until("the no-network message", () -> ShadowDialog.getShownDialogs().size() > dialogs);
        AlertDialog offline = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("No network connection is available.", shadowOf(offline).getTitle().toString());
        assertEquals("The audio could not be downloaded. Please check your network settings.", shadowOf(offline).getMessage().toString());
        assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());
        // No download broadcast at all means nothing was queued.
        assertEquals(List.of(), broadcasts);
        // The first chapter's audio file was never written.
        assertFalse(new File(Library.manager().getCurrentBible().getBooks().get(0).getChapters().get(0).getAudioFile()).exists());
    }
}
