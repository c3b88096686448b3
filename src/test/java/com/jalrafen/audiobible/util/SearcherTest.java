/*
 * Runs Searcher against a Chinese Bible installed through the library. Each search call clears the
 * shared result list, registers a listener that collects results and flags the end, then polls
 * until the search finishes. The three searches cover a match across all books, a book range that
 * excludes the matching text, and a missing index.
 */
package com.jalrafen.audiobible.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalrafen.audiobible.TestApp;
import com.jalrafen.audiobible.data.bible.BiblePosition;
import com.jalrafen.audiobible.data.bible.Library;
import com.jalrafen.audiobible.fragment.SearchTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/**
 * The Searcher's branches: a Chinese, Japanese or Korean Bible is searched by substring (LIKE on contents_ios,
 * as its words are not split by spaces) and shows the Bible's own verse text; a Bible without an index finds nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class SearcherTest {
    /**
     * Filled by the listener of the current search, and cleared at the start of each search call.
     */
    private final List<Searcher.SearchResult> results = new ArrayList<>();
    private boolean finished;

    @Test
    public void cjkBiblesAreSearchedBySubstringAndNoIndexFindsNothing() throws Exception {
        TestApp.startMain();
        // 光 occurs in the last three verses, twice in the third. The search over all books
        // therefore yields three results, one per verse, with the first at verse index 2.
        String[] verses = {"起初，神创造天地。", "地是空虚混沌，渊面黑暗；神的灵运行在水面上。", "神说：要有光，就有了光。",
                "神看光是好的，就把光暗分开了。", "神称光为昼，称暗为夜。"};
        Library.manager().installBible(SearchTest.writeBible("zh", verses));
        Library.manager().setCurrentBible("zh_web");
        String index = Library.manager().getCurrentBible().getSearchIndex();

        search(index, "光", 0, 0);
        assertEquals(3, results.size());
        assertEquals(new BiblePosition(0, 0, 2), results.get(0).position);
        assertTrue(results.get(0).text, results.get(0).text.contains(verses[2]));

        // Books 1 to 65 exclude book 0, where the earlier matches were found.
        search(index, "光", 1, 65); // another book
        assertEquals(0, results.size());
        // With no index, the search still finishes, with no results.
        search(null, "光", 0, 65);
        assertEquals(0, results.size());
    }

    private void search(String index, String query, int minBook, int maxBook) throws InterruptedException {
        results.clear();
        finished = false;
        Searcher searcher = new Searcher();
        searcher.setOnSearchResultListener(new Searcher.OnSearchResultListener() {
            @Override
            public void onSearchStarted() {
            }

            @Override
            public void onSearchResult(Searcher.SearchResult result) {
                results.add(result);
            }

            @Override
            public void onSearchFinished(boolean cancelled) {
                finished = true;
            }
        });
        searcher.search(index, query, minBook, maxBook);
        // Polls up to 200 times, 20 ms apart (about 4 seconds), idling the main looper so
        // callbacks posted to it run. onSearchFinished sets the flag whether or not the search was
        // cancelled.
        for (int i = 0; i < 200 && !finished; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(finished);
    }
}
