/*
 * Checks the Search tab of a Bible that carries a search index. The test first confirms the tab is
 * hidden, then installs a generated study Bible from a zip and makes it current, which makes the
 * tab visible. Searching "light" must find two verses, "whale" must show the no-results message,
 * and choosing a result must select that verse on the Bible tab. writeBible builds the zip, whose
 * SQLite index holds the same verses as the chapter's HTML. waitForSearch polls in real time for
 * the search to settle, then lays the screen out so result rows exist.
 */
package com.jalrafen.audiobible.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.TestApp;
import com.jalrafen.audiobible.activity.MainActivity;
import com.jalrafen.audiobible.data.bible.BiblePosition;
import com.jalrafen.audiobible.data.bible.Library;
import com.jalrafen.audiobible.data.settings.UserSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/** The Search tab of a Bible with a search index finds verses and opens the one chosen on the Bible tab. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    @Test
    public void searchFindsVersesAndOpensTheChosenOne() throws Exception {
        MainActivity main = TestApp.startMain();
        View search = main.findViewById(R.id.main_tab_search);
        assertEquals(View.GONE, search.getVisibility()); // the bundled KJV has no index

        // installBible takes the zip's path and reports success.
        assertTrue(Library.manager().installBible(writeBible()));
        Library.manager().setCurrentBible("en_web");
        // Lets the tab bar react to the newly current Bible before its visibility is checked.
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, search.getVisibility());
        search.performClick();
        View screen = TestApp.layout(main);

        EditText query = screen.findViewById(R.id.search_input_edit_text);
        query.setText("light");
        RecyclerView results = waitForSearch(screen);
        // Of the five verses, only the third and fourth contain "light", so exactly two results
        // come back.
        assertEquals(2, results.getAdapter().getItemCount());
        List<String> texts = TestApp.visibleTexts(results);
        // The index stores verse 2 zero-based, and it is shown as Genesis 1:3.
        assertTrue(texts.toString(), texts.contains("Genesis 1:3"));

        query.setText("whale");
        waitForSearch(screen);
        assertTrue(TestApp.visibleTexts(screen).toString(),
                TestApp.visibleTexts(screen).contains(main.getString(R.string.search_no_results_message, "whale")));

        query.setText("light");
        results = waitForSearch(screen);
        // Clicks the second result, which the expected position below shows is the match stored as
        // verse 3 ("And God saw the light").
        results.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        // The result row starts MainActivity with this custom action rather than switching tabs
        // directly.
        assertEquals("newPosition", open.getAction());
        // MainActivity is singleTask: the running one gets the intent
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(main, open);
        ShadowLooper.idleMainLooper();
        assertTrue(main.findViewById(R.id.main_tab_bible).isActivated());
        // Zero-based book 0, chapter 0, verse 3, the result clicked above.
        assertEquals(new BiblePosition(0, 0, 3), UserSettings.getObject("currentlySelectedBibleVerse", BiblePosition.class));
    }

    /**
     * Polls up to 200 times 20 ms, about 4 s, and returns without failing if neither condition is
     * met.
     */
    private static RecyclerView waitForSearch(View screen) throws InterruptedException {
        RecyclerView results = screen.findViewById(R.id.search_recycler_view);
        View none = screen.findViewById(R.id.search_no_results_text_container);
        for (int i = 0; i < 200; i++) {
            // Real sleeps give time to work done off the main looper, and each idle delivers
            // whatever it posted back.
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
            if (none.getVisibility() == View.VISIBLE || (results.getAdapter() != null && results.getAdapter().getItemCount() > 0)) {
                break;
            }
        }
        // A short extra settle after the first sign of results, so late updates also reach the
        // views.
        Thread.sleep(100);
        ShadowLooper.idleMainLooper();
        // A fixed 1080 by 1920 layout makes the RecyclerView create view holders, which
        // visibleTexts and findViewHolderForAdapterPosition need.
        screen.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 1080, 1920);
        return results;
    }

    /**
     * A one-chapter study Bible: a search index of the chapter's five verses, a list of study notes behind the
     * study SKU, a picture for the book, a book introduction and an about page.
     */
    static String writeBible() throws Exception {
        // Five verses of Genesis 1 in English, installed as en_web.
        return writeBible("en", new String[]{"In the beginning God created the heaven and the earth.",
                "And the earth was without form, and void.", "And God said, Let there be light: and there was light.",
                "And God saw the light, that it was good.", "And the evening and the morning were the first day."});
    }

    /** The Bible "web" in the given language, with identifier language_web. */
    public static String writeBible(String language, String[] verses) throws Exception {
        // A fresh temporary directory each call, so repeated builds do not share files.
        File dir = Files.createTempDirectory("web").toFile();
        File index = new File(dir, "search.db");
        try (SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(index, null)) {
            // An fts4 full-text table holds the index; contents_ios holds the same rows as a plain
            // table.
            db.execSQL("CREATE VIRTUAL TABLE contents USING fts4(book, chapter, verse, text)");
            db.execSQL("CREATE TABLE contents_ios (book INTEGER, chapter INTEGER, verse INTEGER, text TEXT)");
            for (int v = 0; v < verses.length; v++) {
                // book 0, chapter 0 and the verse index are zero-based, so the first verse is
                // stored as 0.
                Object[] row = {0, 0, v, verses[v]};
                db.execSQL("INSERT INTO contents (book, chapter, verse, text) VALUES (?, ?, ?, ?)", row);
                db.execSQL("INSERT INTO contents_ios (book, chapter, verse, text) VALUES (?, ?, ?, ?)", row);
            }
        }
        StringBuilder html = new StringBuilder();
        for (int v = 0; v < verses.length; v++) {
            // HTML verse numbers are one-based, v + 1, while the index rows stay zero-based.
            html.append(String.format("<verse id=\"0100100%d\"><verse_number>%d</verse_number> <verse_body>%s</verse_body></verse>\n", v + 1, v + 1, verses[v]));
        }
        // The id is the language plus "_web", e.g. "en_web", the identifier the test later passes
        // to setCurrentBible.
        String info = "{\"version\": 1, \"id\": \"" + language + "_web\", \"name\": \"Web Study Bible\", \"bible_type\": \"audio\","
                + " \"translation\": \"web\", \"language\": \"English\", \"language-iso-639-1\": \"" + language + "\", \"study\": true,"
                + " \"description\": \"Genesis 1 with notes.\", \"copyright\": [\"Public domain\"], \"free_books\": [\"0\"],"
                + " \"audio_formats\": [\".mp3\"]}";
        String def = "{\"text_id\": \"en_web_text\", \"related_material_id\": \"en_web_study\", \"searchIndex\": \"search.db\","
                + " \"cssFiles\": [\"study.css\"], \"relatedMaterial\": [{\"name\": \"STUDY NOTES\", \"file\": \"notes.list\"}],"
                + " \"aboutItems\": [{\"name\": \"About this edition\", \"file\": \"about.html\"}],"
                + " \"testaments\": [{\"name\": \"Old Testament\", \"audio\": true, \"books\": [{\"name\": \"Genesis\","
                + " \"short\": \"Gen\", \"standardname\": \"Genesis\", \"color\": \"200,120,80\", \"book_intro_file\": \"GEN_intro.html\","
                + " \"relatedMaterial\": [{\"name\": \"Eden\", \"file\": \"eden.png\"}],"
                + " \"chapters\": [{\"index\": 1, \"versecount\": 5, \"textfile\": \"GEN_1.html\","
                + " \"tmfile\": \"GEN_1.tm\", \"audiofile\": \"web/GEN_1.mp3\"}]}]}]}";
        // A 4 by 4 PNG encoded in memory serves as the book's picture, eden.png.
        BufferedImage image = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        // For "en" the archive is named web.en_web.1.zip.
        File zip = new File(dir, "web." + language + "_web.1.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            put(out, "info.def", info);
            put(out, "bible.def", def);
            put(out, "text/GEN_1.html", html.toString());
            put(out, "text/study.css", "note { font-style: italic; }");
            put(out, "text/notes.list", "{\"type\": \"text_list\", \"items\": [{\"name\": \"Creation\", \"file\": \"creation.html\"}]}");
            put(out, "text/creation.html", "<note id=\"n1\">God made light on the first day.</note>");
            put(out, "text/about.html", "<p>This edition gives Genesis 1 with study notes.</p>");
            put(out, "text/GEN_intro.html", "<p>Genesis tells of the beginning.</p>");
            put(out, "text/eden.png", png.toByteArray());
            // Five marks, one per verse, matching versecount 5.
            put(out, "tm/GEN_1.tm", "0.0\n4.2\n12.8\n16.1\n21.5\n");
            // The database is copied in only after the try block above has closed it, so the file
            // is complete.
            put(out, "search.db", Files.readAllBytes(index.toPath()));
        }
        // Returns the zip's path, the argument installBible takes.
        return zip.getPath();
    }

    private static void put(ZipOutputStream out, String name, String text) throws Exception {
        put(out, name, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void put(ZipOutputStream out, String name, byte[] data) throws Exception {
        // Each entry is opened, written and closed before the next, as ZipOutputStream requires.
        out.putNextEntry(new ZipEntry(name));
        out.write(data);
        out.closeEntry();
    }
}
