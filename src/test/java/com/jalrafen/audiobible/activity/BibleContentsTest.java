package com.jalrafen.audiobible.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.test.platform.app.InstrumentationRegistry;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.TestApp;

import org.robolectric.Robolectric;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J5: browse the current Bible's books and chapters, and open a chapter from the contents on the Bible tab. */
@RunWith(RobolectricTestRunner.class)
public class BibleContentsTest {
    @Test
    public void chapterChosenInTheContentsOpensOnTheBibleTab() throws Exception {
        MainActivity main = TestApp.startMain();
        assertFalse(main.findViewById(R.id.main_tab_bible).isActivated());

        // the newer screens: the current Bible's details, its books, a book's chapters
        BiblesActivity bibles = Robolectric.buildActivity(BiblesActivity.class).setup().get();
        TestApp.layout(bibles);
        BiblesTest.click(bibles, "King James Version");
        BibleDetailsActivity details = Robolectric.buildActivity(BibleDetailsActivity.class,
                shadowOf(bibles).getNextStartedActivity()).setup().get();
        details.findViewById(R.id.bible_details_manage_button).performClick();
        BooksActivity books = Robolectric.buildActivity(BooksActivity.class, shadowOf(details).getNextStartedActivity()).setup().get();
        List<String> texts = TestApp.visibleTexts(TestApp.layout(books));
        assertTrue(texts.toString(), texts.contains("Old Testament") && texts.contains("Genesis"));
        BiblesTest.click(books, "Genesis");
        ChaptersActivity chapters = Robolectric.buildActivity(ChaptersActivity.class, shadowOf(books).getNextStartedActivity()).setup().get();
        texts = TestApp.visibleTexts(TestApp.layout(chapters));
        assertTrue(texts.toString(), texts.contains("Chapter 1") && texts.contains("Audio not downloaded"));

        // the contents screen: testament, book, chapter; the chapter goes to MainActivity
        ContentsActivity contents = Robolectric.buildActivity(ContentsActivity.class).setup().get();
        TestApp.layout(contents);
        BiblesTest.click(contents, "Old Testament");
        TestApp.layout(contents);
        BiblesTest.click(contents, "Genesis");
        TestApp.layout(contents);
        BiblesTest.click(contents, "Chapter 1");
        Intent open = shadowOf(contents).getNextStartedActivity();
        assertEquals(MainActivity.ACTION_NEW_POSITION, open.getAction());
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(main, open);
        texts = TestApp.visibleTexts(TestApp.layout(main));

        assertTrue(main.findViewById(R.id.main_tab_bible).isActivated());
        assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.startsWith("Genesis 1")));
    }
}
