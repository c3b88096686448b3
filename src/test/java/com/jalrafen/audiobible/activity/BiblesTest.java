/*
 * Installs a one-chapter Bible, built as a zip at test time, and checks it can be picked through
 * BiblesActivity and BibleDetailsActivity to become the library's current Bible. The static
 * helpers are shared with other tests in the package. bibleZip writes such a zip to the cache
 * folder, and listen records local broadcast actions. click, row and rowWith walk the window's
 * views to tap the list row showing a text. Steps that post work idle the main looper, because
 * broadcasts and started activities only appear after it runs.
 */
package com.jalrafen.audiobible.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.view.ViewGroup;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.TestApp;
import com.jalrafen.audiobible.data.bible.Library;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.storage.StorageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** A downloaded Bible is installed beside the bundled one and chosen on the Bibles screen. */
@RunWith(RobolectricTestRunner.class)
public class BiblesTest {
    @Test
    public void installedBibleCanBeChosenOnTheBiblesScreen() throws Exception {
        TestApp.startMain();
        Library library = Library.manager();
        assertEquals("en_kjv", library.getCurrentBible().getIdentifier()); // the bundled Bible
        // Listening starts before the install so its broadcasts are caught; the returned list only
        // grows as the receiver runs on the main looper.
        List<String> broadcasts = listen(Library.ACTION_BIBLES_LOADED, Library.ACTION_BIBLE_CHANGED);

        // a finished download hands its zip to the library, as BibleDetailsActivity does
        File zip = bibleZip("web.en_web.1.zip", "en_web", "World English Bible", 1);
        assertTrue(library.installBible(zip.getPath()));
        // Runs what the install posted to the main looper, including delivery of local broadcasts,
        // before the checks below.
        ShadowLooper.idleMainLooper();
        assertFalse(zip.exists());
        assertTrue(broadcasts.contains(Library.ACTION_BIBLES_LOADED));

        // setup() takes the activity through create, start and resume so its list is bound and can
        // be laid out.
        BiblesActivity bibles = Robolectric.buildActivity(BiblesActivity.class).setup().get();
        List<String> texts = TestApp.visibleTexts(TestApp.layout(bibles));
        assertTrue(texts.toString(), texts.contains("King James Version") && texts.contains("World English Bible"));
        click(bibles, "World English Bible");
        // Tapping the row only records the details screen's intent; the test builds that screen
        // from it itself.
        Intent showDetails = shadowOf(bibles).getNextStartedActivity();
        BibleDetailsActivity details = Robolectric.buildActivity(BibleDetailsActivity.class, showDetails).setup().get();
        details.findViewById(R.id.bible_details_select_button).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals("en_web", library.getCurrentBible().getIdentifier());
        assertTrue(broadcasts.contains(Library.ACTION_BIBLE_CHANGED));
        assertEquals(BibleDetailsActivity.RESULT_BIBLE_SELECTED_OK, shadowOf(details).getResultCode());
    }

    /** A one-chapter Bible zip as the content server hands it out, named translation.identifier.version.zip. */
    static File bibleZip(String fileName, String id, String name, int version) throws Exception {
        // The translation is the text before the first dot, so "web.en_web.1.zip" gives "web" and
        // "kjv.zip" gives "kjv"; a name without a dot makes substring throw.
        String translation = fileName.substring(0, fileName.indexOf('.'));
        // FileOutputStream truncates, so making the same file name twice replaces the earlier zip.
        File zip = new File(Managers.get(StorageManager.class).getCachePath(), fileName);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // info.def carries the version the library compares on install, plus the translation
            // and its upper-cased abbreviation, "WEB" for "web".
            put(out, "info.def", "{\"version\": " + version + ", \"id\": \"" + id + "\", \"name\": \"" + name
                    + "\", \"translation\": \"" + translation + "\", \"audio_translation\": \"" + translation
                    + "\", \"translation_display_abbrv\": \"" + translation.toUpperCase() + "\", \"language\": \"English\", \"free_books\": [\"0\"]}");
            // One testament, one book, one chapter of one verse, with its text file and an audio
            // path under the translation's folder.
            put(out, "bible.def", "{\"testaments\": [{\"name\": \"Old Testament\", \"audio\": true, \"books\": [{\"name\": \"Genesis\","
                    + " \"short\": \"Gen\", \"standardname\": \"Genesis\", \"color\": \"200,120,80\", \"chapters\": [{\"index\": 1,"
                    + " \"versecount\": 1, \"textfile\": \"GEN_1.html\", \"audiofile\": \"" + translation + "/GEN_1.mp3\"}]}]}]}");
            put(out, "text/GEN_1.html", "<verse id=\"01001001\"><verse_number>1</verse_number> <verse_body>In the beginning.</verse_body></verse>");
        }
        // The stream is closed by try-with-resources before returning, which writes the zip's
        // central directory; without that the file would not read as a zip.
        return zip;
    }

    private static void put(ZipOutputStream out, String name, String text) throws Exception {
        out.putNextEntry(new ZipEntry(name));
        out.write(text.getBytes(StandardCharsets.UTF_8));
        out.closeEntry();
    }

    static List<String> listen(String... actions) {
        List<String> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // Only broadcasts sent through the application's LocalBroadcastManager reach this
        // receiver, and it delivers them from the main looper.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent.getAction());
            }
        }, filter);
        return received;
    }

    /** Clicks the list row that shows the text, as the user taps it. */
    static void click(Activity activity, String text) {
        row(activity, text).performClick();
        // Idles so any activity start the click posted has been recorded when this returns.
        ShadowLooper.idleMainLooper();
    }

    static View row(Activity activity, String text) {
        View row = rowWith(activity.getWindow().getDecorView(), text);
        assertNotNull("no row shows " + text, row);
        return row;
    }

    private static View rowWith(View view, String text) {
        // A RecyclerView's direct children are its rows; the first whose visible texts include the
        // text is returned whole, so the tap lands on the row.
        if (view instanceof RecyclerView) {
            RecyclerView list = (RecyclerView) view;
            for (int i = 0; i < list.getChildCount(); i++) {
                if (TestApp.visibleTexts(list.getChildAt(i)).contains(text)) {
                    return list.getChildAt(i);
                }
            }
        }
        // Other groups, and a RecyclerView with no matching row, are searched depth first; groups
        // not shown are skipped, so hidden screens never match.
        if (view instanceof ViewGroup && view.isShown()) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = rowWith(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
