/*
 * Shows a tracker's reading progress: an overall percentage, then book and chapter counts and
 * progress bars for each testament. The base activity hands the tracker over through onNewTracker
 * and onTrackerUpdated, and both simply rerun load, so the screen is rebuilt from the latest
 * tracker each time. load splits the template's testaments into old and new, then asks the tracker
 * for completion counts over book-number ranges that are offset by the old testament's book count.
 * onBooksClick opens a per-book status screen for the current tracker.
 */
package com.jalrafen.audiobible.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView

import com.jalrafen.audiobible.R
import com.jalrafen.audiobible.data.tracker.Tracker
import com.jalrafen.audiobible.data.tracker.TrackerTemplate
import com.jalrafen.audiobible.widget.PercentageIndicatorView

import kotlin.math.roundToInt

class TrackerDetailsActivity : TrackerBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_tracker_details)
        displayHomeAsUpEnabled = true
        // The title is blanked here until load replaces it with the tracker's name.
        setTitle("")
        setLoadingIndicatorId(R.id.tracker_loading_indicator)
    }

    override fun onNewTracker(tracker: Tracker) {
        load(tracker)
    }

    override fun onTrackerUpdated(tracker: Tracker) {
        load(tracker)
    }

    fun load(tracker: Tracker) {
        title = tracker.name

        val totalProgress = findViewById<PercentageIndicatorView>(R.id.tracker_details_total_progress)
        totalProgress?.setPercentage(tracker.percentageComplete().toFloat())

        val testament = tracker.trackerTemplate?.bible
        var oldTestament: TrackerTemplate.Testament? = null
        var newTestament: TrackerTemplate.Testament? = null
        // Only a template with exactly two testaments gets an old testament, taken from index 0
        // with the new one at index 1. Any other count leaves oldTestament null and treats the
        // first testament, if there is one, as the new testament, so its books are numbered from
        // 1.
        if (testament?.testaments?.size == 2) {
            oldTestament = testament.testaments?.get(0)
        }
        if (testament?.testaments?.size == 2) {
            newTestament = testament.testaments?.get(1)
        } else {
            newTestament = testament?.testaments?.firstOrNull()
        }
        if (oldTestament != null) {
            findViewById<TextView>(R.id.tracker_details_book_ot_label)?.text = oldTestament.name
            findViewById<TextView>(R.id.tracker_details_chapter_ot_label)?.text = oldTestament.name
        }
        if (newTestament != null) {
            findViewById<TextView>(R.id.tracker_details_book_nt_label)?.text = newTestament.name
            findViewById<TextView>(R.id.tracker_details_chapter_nt_label)?.text = newTestament.name
        }

        // Old Testament books are numbered from 1 to its book count, for example 1..39 for 39
        // books; with no old testament the count is 0.
        val oldTestamentBookCompletedTotal =
            oldTestament?.books?.let { books ->
                tracker.booksCompletedInRange(1..books.size)
            } ?: 0
        // The fallback divisor of 1 makes the percent 0 when there is no old testament. For
        // example, 10 of 39 books gives about 25.6, which the progress bar shows as 26 after
        // rounding.
        val oldTestamentBookPercent =
            (oldTestamentBookCompletedTotal.toFloat() / (oldTestament?.books?.size?.toFloat() ?: 1.0f)) * 100.0

        findViewById<ProgressBar>(R.id.tracker_old_testament_progress)?.progress = oldTestamentBookPercent.roundToInt()
        findViewById<TextView>(R.id.percent_of_old_testament)?.text = getString(R.string.tracker_percent_of_old_testament_complete, oldTestamentBookPercent)

        // Book numbers run across the whole Bible, so New Testament books follow the Old Testament ones
        val newTestamentBooksTotal =
            newTestament?.let {
                val oldBooksSize = oldTestament?.books?.size ?: 0
                // For example, with 39 old books and 27 new ones, the range is 40..66.
                tracker.booksCompletedInRange((oldBooksSize + 1)..(oldBooksSize + it.books.size))
            } ?: 0
        val newTestamentBooksPercent =
            (newTestamentBooksTotal.toFloat() / (newTestament?.books?.size?.toFloat() ?: 1.0f)) * 100.0f

        findViewById<ProgressBar>(R.id.tracker_new_testament_progress)?.progress = newTestamentBooksPercent.roundToInt()
        findViewById<TextView>(R.id.percent_of_new_testament)?.text = getString(R.string.tracker_percent_of_new_testament_complete, newTestamentBooksPercent)

        findViewById<TextView>(R.id.bible_books_complete)?.text = tracker.getBooksCompleted().toString()
        findViewById<TextView>(R.id.bible_books_total)?.text = tracker.bookCount.toString()

        // The completed count is written only when the testament exists; otherwise the view keeps
        // whatever text the layout gives it.
        findViewById<TextView>(R.id.old_testament_books_complete)?.let {
            if (oldTestament != null) {
                it.text = oldTestamentBookCompletedTotal.toString()
            }
        }
        findViewById<TextView>(R.id.old_testament_books)?.text =
            if (oldTestament == null || oldTestament.books == null) {
                "0"
            } else {
                oldTestament.books?.size?.toString()
            }
        findViewById<TextView>(R.id.new_testament_books_complete)?.let {
            if (newTestament != null) {
                it.text = newTestamentBooksTotal.toString()
            }
        }
        findViewById<TextView>(R.id.new_testament_books)?.text =
            if (newTestament == null || newTestament.books == null) {
                "0"
            } else {
                newTestament.books?.size?.toString()
            }

        // Chapters are counted over every book number from 1 to the tracker's book count.
        findViewById<TextView>(R.id.bible_chapters_complete)?.text = tracker.chaptersCompletedInRange(1..tracker.bookCount).toString()
        // The chapter total comes from the tracker's own book status entries rather than the
        // template, and shows "0" when that list is null.
        findViewById<TextView>(R.id.bible_chapters_total)?.text = tracker.bookStatus?.sumOf { it.chapterCount }?.toString() ?: "0"

        findViewById<TextView>(R.id.old_testament_chapters_complete)?.text =
            if (oldTestament == null) {
                "0"
            } else {
                // This reuses the 1..size book range used for the old testament's book count
                // above.
                tracker.chaptersCompletedInRange(1..oldTestament.books.size).toString()
            }
        findViewById<TextView>(R.id.old_testament_chapters)?.text =
            if (oldTestament == null || oldTestament.books == null) {
                "0"
            } else {
                oldTestament.books?.sumOf { it.chapters }?.toString()
            }
        findViewById<TextView>(R.id.new_testament_chapters_complete)?.text =
            if (newTestament == null) {
                "0"
            } else {
                // This is the same offset range as the new testament's book count, so chapter and
                // book figures cover the same books.
                tracker.chaptersCompletedInRange(((oldTestament?.books?.size ?: 0) + 1)..((oldTestament?.books?.size ?: 0) + newTestament.books.size)).toString()
            }
        findViewById<TextView>(R.id.new_testament_chapters)?.text = newTestament?.books?.sumOf { it.chapters }?.toString() ?: "0"
    }

    /**
     * This does nothing when no tracker is loaded. Otherwise it passes the tracker id under the
     * "trackerID" extra.
     */
    fun onBooksClick(v: View) {
        val id = tracker?.id
        id?.let {
            val intent = Intent(this, TrackerDetailsBooksStatusActivity::class.java)
            intent.putExtra("trackerID", it)
            startActivity(intent)
        }
    }
}
