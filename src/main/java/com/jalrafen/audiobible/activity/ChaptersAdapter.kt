/*
 * Feeds a RecyclerView with one header row for a book, followed by one row for each of its
 * chapters. Each row shows whether the chapter's audio is on disk, being downloaded or queued in
 * DownloadService, or not available. Every bind recomputes this state from FileUtils.exists and
 * the service's isDownloading and isQueued, so notifyDataSetChanged from the activity is enough to
 * refresh the rows. Clicks on the header's download and remove buttons go to the listener set
 * through setOnClickListener.
 */
package com.jalrafen.audiobible.activity

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.jalrafen.audiobible.R
import com.jalrafen.audiobible.app.DownloadService
import com.jalrafen.audiobible.data.bible.Book
import com.jalrafen.audiobible.data.bible.Chapter
import com.jalrafen.audiobible.util.FileUtils
import kotlin.math.roundToInt

internal class ChaptersAdapter(private val _context: Context, private val _downloadService: DownloadService, book: Book): RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var _listener: OnClickListener? = null
    /**
     * Index 0 always holds the Book and indices from 1 onwards hold its chapters in order;
     * getItemViewType and the chapter numbering rely on this layout.
     */
    private val _list: List<Any>

    init {

        // Book header first, followed by its chapters
        _list = mutableListOf<Any>().apply {
            add(book)
            addAll(book.chapters)
        }
    }

    fun setOnClickListener(listener: OnClickListener) {
        _listener = listener
    }

    override fun getItemCount(): Int {
        return _list.size
    }

    override fun getItemViewType(position: Int): Int {
        // Only the header at position 0 is a Book, so every other position gets TYPE_CHAPTER.
        return if (_list[position] is Book) { TYPE_BOOK } else TYPE_CHAPTER
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        return if (viewType == TYPE_BOOK) {
            val view = inflater.inflate(R.layout.bible_content_header, parent, false)

            BookHeaderViewHolder(view)

        } else {
            val view = inflater.inflate(R.layout.card_bible_content, parent, false)

            ChapterViewHolder(view)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = _list[position]

        // Both the item and the holder type are checked; if they do not match, the row is left
        // unbound.
        if (item is Book && holder is BookHeaderViewHolder) {
            onBindBookViewHolder(holder, item)

        } else if (item is Chapter && holder is ChapterViewHolder) {
            onBindChapterViewHolder(holder, item, position)
        }
    }

    private fun onBindBookViewHolder(holder: BookHeaderViewHolder, book: Book) {
        holder.titleTextView.text = book.name

        // For a book with no audio, all three download controls are hidden.
        if (book.testament.hasAudio()) {
            val downloaded = downloadCountForBook(book)
            val toDownload = downloadNeededForBook(book)
            // Example: in a 4-chapter book with 3 files on disk, the fraction is 0.75, so progress
            // is 75 and the bar stays visible; it is hidden only once every file exists.
            val progress = (progressForBook(book) * 100).roundToInt()

            if (progress < 100) {
                holder.downloadProgressBar.visibility = View.VISIBLE
                holder.downloadProgressBar.progress = progress
            } else {
                holder.downloadProgressBar.visibility = View.GONE
            }

            // Both buttons can show at once, for example when some chapters are on disk while
            // others are neither on disk, being downloaded nor queued.
            holder.downloadButton.visibility = if (toDownload > 0) View.VISIBLE else View.GONE
            holder.removeButton.visibility = if (downloaded > 0) View.VISIBLE else View.GONE

            // The click handlers are set again on each bind, and a click does nothing if no
            // listener has been set.
            holder.downloadButton.setOnClickListener {
                _listener?.onDownloadClick()
            }

            holder.removeButton.setOnClickListener {
                _listener?.onDeleteClick()
            }
        } else {
            holder.downloadButton.visibility = View.GONE
            holder.removeButton.visibility = View.GONE
            holder.downloadProgressBar.visibility = View.GONE
        }
    }

    private fun onBindChapterViewHolder(holder: ChapterViewHolder, chapter: Chapter, position: Int) {
        // The adapter position is used as the chapter number. Because the header occupies position
        // 0, the first chapter is at position 1 and is shown as chapter 1.
        holder.titleTextView.text = _context.getString(R.string.chapter_number_format_string, position.toString())
        holder.shortTitleTextView.text = chapter.book.shortName + "\n" + position.toString()
        holder.shortTitleTextView.setBackgroundColor(chapter.book.color)

        holder.downloadProgressBar.visibility = View.GONE

        // The checks run in this order: no audio for the testament, then file on disk, then
        // downloading or queued, otherwise not downloaded.
        holder.descriptionTextView.text = when {
            !chapter.book.testament.hasAudio() -> _context.getString(R.string.audio_not_available)
            FileUtils.exists(chapter.audioFile) -> _context.getString(R.string.audio_downloaded)
            isChapterDownloading(chapter) -> _context.getString(R.string.audio_downloading)
            else -> _context.getString(R.string.audio_not_downloaded)
        }
    }

    // Fraction of the book's chapters whose audio file exists
    private fun progressForBook(book: Book): Double {
        // Each existing file adds 1/size to the sum; an empty chapter list maps to nothing and the
        // fold returns 0.0.
        val amount = 1.0 / book.chapters.size
        return book.chapters.map { if (FileUtils.exists(it.audioFile)) amount else 0.0 }.fold(0.0) { acc, fl -> acc + fl }
    }

    private fun downloadNeededForBook(book: Book): Int {
        return if (book.testament.hasAudio()) {
            // Counts only chapters that are missing and neither downloading nor queued. Example: 5
            // chapters with 2 on disk and 1 queued gives 2.
            book.chapters.count { !FileUtils.exists(it.audioFile) && !_downloadService.isDownloading(it.audioFile) && !_downloadService.isQueued(it.audioFile) }
        } else 0
    }

    private fun downloadCountForBook(book: Book): Int {
        return if (book.testament.hasAudio()) {
            book.chapters.count { FileUtils.exists(it.audioFile) }
        } else 0
    }

    private fun isChapterDownloading(chapter: Chapter): Boolean {
        return _downloadService.isDownloading(chapter.audioFile) || _downloadService.isQueued(chapter.audioFile)
    }

    /**
     * Implemented by ChaptersActivity, which performs the download or delete and then refreshes
     * the list.
     */
    interface OnClickListener {
        fun onDeleteClick()

        fun onDownloadClick()
    }

    companion object {
        /**
         * Values returned by getItemViewType and tested in onCreateViewHolder to pick the header
         * or the chapter layout.
         */
        const val TYPE_BOOK = 0
        const val TYPE_CHAPTER = 1
    }
}
