/*
 * Walks from MainActivity's Bible tab into ContentsActivity and back, then through the Bibles,
 * details, books and chapters screens. Each screen is built from the intent its predecessor queued
 * on its shadow, so the steps must run in this order. The chosen chapter's intent reaches
 * MainActivity as a new intent after a switch to the Home tab. This shows that the intent itself
 * brings the Bible tab back.
 */
package com.jalrafen.audiobible.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.test.platform.app.InstrumentationRegistry;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.TestApp;

import org.robolectric.Robolectric;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Browse the current Bible's books and chapters, and open a chapter from the contents on the Bible tab. */
@RunWith(RobolectricTestRunner.class)
public class BibleContentsTest {
    @Test
    public void chapterChosenInTheContentsOpensOnTheBibleTab() throws Exception {
        MainActivity main = TestApp.startMain();

        // the Bible tab's position opens the contents screen: testament, book, chapter; the chapter goes to MainActivity
        main.findViewById(R.id.main_tab_bible).performClick();
        TestApp.layout(main);
        // Tapping the position text starts ContentsActivity. Robolectric only records that start,
        // so the intent is read off MainActivity's shadow.
        main.findViewById(R.id.player_position_text_view).performClick();
        ContentsActivity contents = Robolectric.buildActivity(ContentsActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        TestApp.layout(contents);
        // Each level is a separate list. Laying out again after each click gives the next level's
        // rows positions before they are clicked.
        BiblesTest.click(contents, "Old Testament");
        TestApp.layout(contents);
        BiblesTest.click(contents, "Genesis");
        TestApp.layout(contents);
        BiblesTest.click(contents, "Chapter 1");
        Intent open = shadowOf(contents).getNextStartedActivity();
        assertEquals(MainActivity.ACTION_NEW_POSITION, open.getAction());
        // Leaving the Bible tab first is what makes the activated check after the new intent
        // meaningful.
        main.findViewById(R.id.main_tab_home).performClick();
        assertFalse(main.findViewById(R.id.main_tab_bible).isActivated());
        // Delivered to the MainActivity already running, rather than by building a new one.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(main, open);
        List<String> texts = TestApp.visibleTexts(TestApp.layout(main));
        assertTrue(main.findViewById(R.id.main_tab_bible).isActivated());
        assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.startsWith("Genesis 1")));

        // the contents' Change bible: the newer screens, the current Bible's details, its books, a book's chapters
        TestApp.layout(contents);
        ((View) contents.findViewById(R.id.contents_current_bible_image_view).getParent()).performClick(); // its header
        // The contents screen is still alive after the chapter was taken, so its header click
        // started BiblesActivity.
        BiblesActivity bibles = Robolectric.buildActivity(BiblesActivity.class,
                shadowOf(contents).getNextStartedActivity()).setup().get();
        TestApp.layout(bibles);
        BiblesTest.click(bibles, "King James Version");
        BibleDetailsActivity details = Robolectric.buildActivity(BibleDetailsActivity.class,
                shadowOf(bibles).getNextStartedActivity()).setup().get();
        details.findViewById(R.id.bible_details_manage_button).performClick();
        BooksActivity books = Robolectric.buildActivity(BooksActivity.class, shadowOf(details).getNextStartedActivity()).setup().get();
        texts = TestApp.visibleTexts(TestApp.layout(books));
        assertTrue(texts.toString(), texts.contains("Old Testament") && texts.contains("Genesis"));
        BiblesTest.click(books, "Genesis");
        ChaptersActivity chapters = Robolectric.buildActivity(ChaptersActivity.class, shadowOf(books).getNextStartedActivity()).setup().get();
        texts = TestApp.visibleTexts(TestApp.layout(chapters));
        // No audio was downloaded in this test, so Chapter 1 carries the not-downloaded label.
        assertTrue(texts.toString(), texts.contains("Chapter 1") && texts.contains("Audio not downloaded"));
    }
}
