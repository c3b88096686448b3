/*
 * Exercises the Bibles screen against AppContentStandIn, which lists two Bibles, one with a zip
 * and one without a file. Each screen is built by hand from the intent its predecessor queued.
 * Because the list and the downloads arrive later, waitFor polls while running the main looper.
 * The failing entry must leave no Bible in Library. The working one must end as the current Bible,
 * and its Genesis 1 is then opened through a fresh ContentsActivity and delivered to MainActivity
 * as a new intent.
 */
package com.jalrafen.audiobible.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import androidx.test.platform.app.InstrumentationRegistry;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.TestApp;
import com.jalrafen.audiobible.data.bible.Library;
import com.jalrafen.standin.AppContentStandIn;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

/** A Bible the content server offers is listed on the Bibles screen, downloaded, chosen and read. */
@RunWith(RobolectricTestRunner.class)
public class BibleDownloadTest {
    @Test
    public void availableBibleIsDownloadedAndItsChapterOpens() throws Exception {
        AppContentStandIn content = AppContentStandIn.start();
        ShadowStatFs.registerStats("/", 100000, 50000, 50000); // the device has room for the download
        MainActivity main = TestApp.startMain();
        // The zip is built on disk; its bytes are handed to the server entry, and the temporary
        // file is removed afterwards.
        File zip = BiblesTest.bibleZip("web.en_web.1.zip", "en_web", "World English Bible", 1);
        content.add(item("en_web", "World English Bible", "web", 1), Files.readAllBytes(zip.toPath()));
        zip.delete();
        // The cast chooses the byte[] overload of add for the null, which would otherwise be
        // ambiguous.
        content.add(item("en_asv", "American Standard Version", "asv", 1), (byte[]) null); // listed, its file is not there

        // Bible tab, its position, the contents' header: the Bibles screen lists the server's Bibles
        main.findViewById(R.id.main_tab_bible).performClick();
        TestApp.layout(main);
        main.findViewById(R.id.player_position_text_view).performClick();
        ContentsActivity contents = Robolectric.buildActivity(ContentsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        TestApp.layout(contents);
        ((View) contents.findViewById(R.id.contents_current_bible_image_view).getParent()).performClick();
        BiblesActivity bibles = Robolectric.buildActivity(BiblesActivity.class, shadowOf(contents).getNextStartedActivity()).setup().get();
        // Polls for one entry, then checks the other in the same shown list without waiting again.
        waitFor(() -> TestApp.visibleTexts(TestApp.layout(bibles)).contains("American Standard Version"));
        assertTrue(TestApp.visibleTexts(bibles.getWindow().getDecorView()).contains("World English Bible"));

        // the one whose file the server lacks: the download fails with a message
        BibleDetailsActivity details = openDetails(bibles, "American Standard Version");
        details.findViewById(R.id.bible_details_download_button).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && texts(ShadowDialog.getLatestDialog()).contains("Error downloading bible"));
        // getBible gives null for en_asv, so the failed download installed nothing.
        assertEquals(null, Library.manager().getBible("en_asv"));

        // the other is downloaded, installed, chosen
        details = openDetails(bibles, "World English Bible");
        details.findViewById(R.id.bible_details_download_button).performClick();
        // A separate variable for the lambdas, since details is reassigned and so is not
        // effectively final.
        BibleDetailsActivity shown = details;
        // The select button is shown once the download and install are done.
        waitFor(() -> shown.findViewById(R.id.bible_details_select_button).isShown());
        // Only en_web is counted: the request for en_asv, whose file was missing, is not among the
        // downloads.
        assertEquals(List.of("en_web"), content.downloaded());
        shown.findViewById(R.id.bible_details_select_button).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("en_web", Library.manager().getCurrentBible().getIdentifier());

        // its Genesis 1 opens on the Bible tab
        main.findViewById(R.id.player_position_text_view).performClick();
        contents = Robolectric.buildActivity(ContentsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        TestApp.layout(contents);
        // The contents header now names the Bible just chosen.
        assertTrue(TestApp.visibleTexts(contents.getWindow().getDecorView()).contains("World English Bible"));
        BiblesTest.click(contents, "Old Testament");
        TestApp.layout(contents);
        BiblesTest.click(contents, "Genesis");
        TestApp.layout(contents);
        BiblesTest.click(contents, "Chapter 1");
        Intent open = shadowOf(contents).getNextStartedActivity();
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(main, open);
        List<String> texts = TestApp.visibleTexts(TestApp.layout(main));
        assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.startsWith("Genesis 1")));
    }

    /** An entry of the content list as the server describes it; the file it sends is named translation.id.version.zip. */
    private static JSONObject item(String id, String name, String translation, int version) throws Exception {
        // The version goes in as a string and the translation as categories. For example,
        // item("en_web", ..., "web", 1) gets the filename web.en_web.1.zip, the name the zip above
        // was built with.
        return new JSONObject().put("id", id).put("type", "application/fs.bible").put("name", name)
                .put("version", String.valueOf(version)).put("categories", translation).put("language", "en")
                .put("filename", translation + "." + id + "." + version + ".zip");
    }

    /**
     * Clicks a Bible by its shown name and builds BibleDetailsActivity from the intent
     * BiblesActivity queued.
     */
    static BibleDetailsActivity openDetails(BiblesActivity bibles, String name) {
        BiblesTest.click(bibles, name);
        return Robolectric.buildActivity(BibleDetailsActivity.class, shadowOf(bibles).getNextStartedActivity()).setup().get();
    }

    /**
     * A dialog has its own window, so its texts are not in the activity's decor view.
     */
    private static List<String> texts(Dialog dialog) {
        return TestApp.visibleTexts(dialog.getWindow().getDecorView());
    }

    /**
     * Checks the condition before each wait, for up to 200 waits of 50 ms with the looper idled
     * between them. It then asserts the condition once more, so a condition that never holds fails
     * after about 10 s.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(condition.getAsBoolean());
    }
}
