/*
 * Runs a verse text search against a SQLite index file on a background AsyncTask and streams each
 * matching verse back to a listener. search() cancels any running task, packs the index path,
 * query, inclusive book range and current listener into a SearchParam, and starts a new task. The
 * task uses a full-text MATCH query that returns highlighted snippets. For Chinese, Korean and
 * Japanese Bibles it uses a LIKE substring query instead, and reads the verse text from the
 * current Bible. Each row is published as a SearchResult, and the listener finally hears
 * onSearchFinished with true if the task was cancelled or false otherwise.
 */
package com.jalrafen.audiobible.util;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;

import com.jalrafen.audiobible.data.bible.Bible;
import com.jalrafen.audiobible.data.bible.BiblePosition;
import com.jalrafen.audiobible.data.bible.Library;

import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Searcher {
    private OnSearchResultListener _listener;
    private SearchTask _searchTask;

    public interface OnSearchResultListener {
        void onSearchStarted();

        void onSearchResult(Searcher.SearchResult result);

        void onSearchFinished(boolean cancelled);
    }

    public static class SearchResult {
        public BiblePosition position;
        public String text;
    }

    public void setOnSearchResultListener(OnSearchResultListener listener) {
        _listener = listener;
    }

    public void search(String index, String query, int minBook, int maxBook) {
        stop();

        SearchParam param = new SearchParam();
        param.index = index;
        param.query = query;
        param.minBook = minBook;
        param.maxBook = maxBook;
        // The listener is captured now, so a later setOnSearchResultListener call does not
        // redirect a task that is already running.
        param.listener = _listener;

        _searchTask = new SearchTask();
        _searchTask.execute(param);

        if (_listener != null) {
            _listener.onSearchStarted();
        }
    }

    public void stop() {
        if (_searchTask != null) {
            // Passing true interrupts the background thread, and AsyncTask then calls onCancelled
            // instead of onPostExecute. The row loop and onProgressUpdate both check isCancelled,
            // so no further results reach the listener.
            _searchTask.cancel(true);
        }
    }

    private static class SearchTask extends AsyncTask<SearchParam,
            Searcher.SearchResult,
            Void> {
        /**
         * Book bounds are formatted in with %d, while the query is a bound argument. snippet()
         * wraps matched terms in the bold colored markup and gives the fourth column used as
         * result text.
         */
        private static final String SQL = "SELECT book, chapter, verse, snippet(contents, '<b><font color=\"#6496e8\">', '</font></b>') FROM contents WHERE text MATCH ? AND book BETWEEN %d AND %d";
        /**
         * Used for CJK text, where the query becomes a substring pattern; this table yields only
         * book, chapter and verse.
         */
        private static final String SQL_FALLBACK = "SELECT book, chapter, verse FROM contents_ios WHERE text LIKE ? AND book BETWEEN %d AND %d";

        private final Logger _logger = LoggerFactory.getLogger(SearchTask.class);
        private OnSearchResultListener _listener;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Searcher.SearchParam... params) {
            if (params.length == 1) {
                SearchParam param = params[0];
                _listener = param.listener;

                // A null or missing index skips the query, but onPostExecute still reports a
                // normal finish with no results.
                if (param.index != null && FileUtils.exists(param.index)) {
                    try (SQLiteDatabase database = SQLiteDatabase.openDatabase(param.index,
                            null,
                            SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS)) {
                        Cursor cursor = generateCursor(database, param);
                        _logger.info(cursor.getCount() + " matches for '" + param.query + "'.");

                        while (!isCancelled() && cursor.moveToNext()) {
                            int bookIndex = cursor.getInt(0);
                            int chapterIndex = cursor.getInt(1);
                            int verseIndex = cursor.getInt(2);

                            BiblePosition position = new BiblePosition(bookIndex,
                                    chapterIndex,
                                    verseIndex);

                            String text = "";
                            // The fallback query has no fourth column, so the verse's plain text
                            // is loaded from the current Bible instead.
                            if (isCJK()) {
                                Bible bible = Library.manager().getCurrentBible();
                                text = bible.getVerse(position).getPlainText();
                            } else {
                                text = cursor.getString(3);
                            }

                            SearchResult result = new SearchResult();
                            result.position = position;
                            result.text = text;
                            publishProgress(result);
                        }

                        cursor.close();
                    } catch (SQLiteException e) {
                        // A failed open or query is logged and swallowed, so the listener still
                        // sees onSearchFinished(false).
                        _logger.error("", e);
                    }
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Searcher.SearchResult... values) {
            // Results that were queued before a cancel are dropped here.
            if (!isCancelled() && _listener != null) {
                if (values.length == 1) {
                    _listener.onSearchResult(values[0]);
                }
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (_listener != null) {
                _listener.onSearchFinished(false);
            }
        }

        @Override
        protected void onCancelled(Void aVoid) {
            if (_listener != null) {
                _listener.onSearchFinished(true);
            }
        }

        private Cursor generateCursor(SQLiteDatabase database, SearchParam param) {
            if (isCJK()) {
                // For example, a query of love becomes the pattern %love%, which matches the word
                // anywhere in the verse text.
                return database.rawQuery(String.format(Locale.US,
                        SQL_FALLBACK,
                        param.minBook,
                        param.maxBook),
                        new String[]{"%" + param.query + "%"});
            } else {
                return database.rawQuery(String.format(Locale.US,
                        SQL,
                        param.minBook,
                        param.maxBook),
                        new String[]{param.query});
            }
        }

        /**
         * Decides from the current Bible's two-letter ISO 639-1 code; for example, ja selects the
         * LIKE fallback while en keeps the full-text query.
         */
        private boolean isCJK() {
            String iso6391 = Library.manager().getCurrentBible().getLanguageIso6391();
            return iso6391.equals("zh") ||  // Chinese
                    iso6391.equals("ko") ||  // Korean
                    iso6391.equals("ja");    // Japanese
        }
    }

    private static class SearchParam {
        public String index;
        public String query;
        public int minBook;
        public int maxBook;
        public OnSearchResultListener listener;
    }
}
