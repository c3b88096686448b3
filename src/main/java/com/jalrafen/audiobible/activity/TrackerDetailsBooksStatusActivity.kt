/*
 * Shows per-book reading progress for the tracker that TrackerBaseActivity hands over through
 * onNewTracker and onTrackerUpdated. Both callbacks call load, which sets the tracker name as
 * subtitle and replaces the adapter with one row for each book getBook returns, pairing the book
 * status with its template book. Each row shows the book name, a completed-of-total chapter text
 * and a progress bar scaled to the book's chapter count.
 */
package com.jalrafen.audiobible.activity

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.jalrafen.audiobible.R
import com.jalrafen.audiobible.data.tracker.Tracker

/**
 * Lists every book of a tracker (extra "trackerID") with how many of its chapters are read.
 */
class TrackerDetailsBooksStatusActivity : TrackerBaseActivity() {

    /**
     * Nullable because the layout lookup may find no view; every later use goes through a safe
     * call.
     */
    private var recyclerView: RecyclerView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (isFinishing) return

        setContentView(R.layout.activity_tracker_details_books_status)
        displayHomeAsUpEnabled = true
        setTitle(R.string.tracker_books_status_activity_title)
        setLoadingIndicatorId(R.id.tracker_books_status_loading_indicator)

        recyclerView = findViewById<RecyclerView>(R.id.tracker_books_status_recycler_view)?.also {
            it.layoutManager = LinearLayoutManager(this)
        }
    }

    override fun onNewTracker(tracker: Tracker) {
        load(tracker)
    }

    override fun onTrackerUpdated(tracker: Tracker) {
        load(tracker)
    }

    private fun load(tracker: Tracker) {
        setSubTitle(tracker.name)
        // Book numbers are 1-based; books missing from the status or the template are left out.
        val rows = (1..tracker.bookCount).mapNotNull { tracker.getBook(it) }
        // For a bookCount of 3 where getBook(2) is null there are two rows, for books 1 and 3.
        // Each load builds a new adapter, so an update redraws every row.
        recyclerView?.adapter = BooksAdapter(rows)
    }

    private class BooksAdapter(
        private val rows: List<Pair<com.jalrafen.audiobible.data.tracker.TrackerBookStatus, com.jalrafen.audiobible.data.tracker.TrackerTemplate.Book>>
    ) : RecyclerView.Adapter<BookViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BookViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.tracker_book_status_item, parent, false)
            return BookViewHolder(view)
        }

        override fun onBindViewHolder(holder: BookViewHolder, position: Int) {
            val (status, book) = rows[position]
            // A book marked completed counts all of its chapters, whatever getCompletedChapters
            // says; otherwise that count is used. For example a completed book of 50 chapters
            // shows 50 of 50.
            val completed = if (status.completed) status.chapterCount else status.getCompletedChapters()

            holder.nameTextView.text = book.name
            holder.chaptersTextView.text = holder.itemView.context.getString(
                R.string.tracker_books_status_chapters_format, completed, status.chapterCount)
            // Max is set before progress, so progress is clamped against this book's chapter count
            // rather than the count left over from the holder's previous row.
            holder.progressBar.max = status.chapterCount
            holder.progressBar.progress = completed
        }

        override fun getItemCount(): Int = rows.size
    }

    /**
     * Looks up the three row views once per inflated row.
     */
    private class BookViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val nameTextView: TextView = itemView.findViewById(R.id.tracker_book_status_name_text_view)
        val chaptersTextView: TextView = itemView.findViewById(R.id.tracker_book_status_chapters_text_view)
        val progressBar: ProgressBar = itemView.findViewById(R.id.tracker_book_status_progress_bar)
    }
}
