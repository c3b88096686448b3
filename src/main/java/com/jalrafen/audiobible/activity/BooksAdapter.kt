/*
 * Turns a list of testaments into one flat list of rows, each testament header followed by its
 * books, and binds each row from the files on disk and the download service's queue. Header rows
 * show combined download progress plus download and remove buttons. Book rows show either a
 * downloading state with progress or the share of chapters already present. Clicks go to the
 * listener set through setOnClickListener, so they do nothing before one is set. Progress is
 * recomputed from the files on every bind, so callers refresh the rows with notifyDataSetChanged.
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
import com.jalrafen.audiobible.data.bible.Testament
import com.jalrafen.audiobible.util.FileUtils

import kotlin.math.roundToInt

internal class BooksAdapter (context: Context, downloadService: DownloadService, testaments: List<Testament>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

  //region Fields
  private var _listener: OnClickListener? = null
  private val _context: Context = context
  private val _downloadService: DownloadService = downloadService
  /**
   * Example: testament A with books a1 and a2, and testament B with b1, give [A, a1, a2, B, b1],
   * so positions 0 and 3 are headers; the list is built once and never changes.
   */
  private val _list: List<Any> = mutableListOf<Any>().also {

    for (testament in testaments) {
      it.add(testament)
      it.addAll(testament.books)
    }
  }
  //endregion

  //region OnClickListener
  interface OnClickListener {

    fun onDownloadTestamentClick(testament: Testament)

    fun onDeleteTestamentClick(testament: Testament)

    fun onBookClick(book: Book)
  }
  //endregion

  //region Public
  fun setOnClickListener(listener: OnClickListener) {

    _listener = listener
  }
  //endregion

  //region RecyclerView
  override fun getItemCount(): Int = _list.size

  /**
   * The row type comes from the runtime type of the item, which follows the order built in _list.
   */
  override fun getItemViewType(position: Int): Int = if (_list[position] is Testament) TYPE_TESTAMENT else TYPE_BOOK

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

    val layoutInflater = _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    val viewHolder: RecyclerView.ViewHolder

    if (viewType == TYPE_TESTAMENT) {

      val view = layoutInflater.inflate(R.layout.bible_content_header, parent, false)
      viewHolder = TestamentHeaderViewHolder(view)

    } else {

      val view = layoutInflater.inflate(R.layout.card_bible_content, parent, false)
      viewHolder = BookViewHolder(view)
    }

    return viewHolder
  }

  override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

    val item = _list[position]
    // Each branch checks both the item type and the holder type, so a mismatched pair is left
    // unbound.
    if (item is Testament && holder is TestamentHeaderViewHolder) {

      bindTestamentViewHolder(holder, item)

    } else if (item is Book && holder is BookViewHolder) {

      bindBookViewHolder(holder, item)
    }
  }
  //endregion

  //region Private
  private fun bindTestamentViewHolder(holder: TestamentHeaderViewHolder, testament: Testament) {

    holder.titleTextView.text = testament.name

    if (testament.hasAudio()) {

      val downloadCount = downloadCountForTestament(testament)
      val downloadNeeded = downloadNeededForTestament(testament)
      val progress = (progressForTestament(testament) * 100).roundToInt()
      // Progress is rounded to a whole percent, so a fraction of 0.996 becomes 100 and hides the
      // bar.
      if (progress == 100) {

        holder.downloadProgressBar.visibility = View.GONE

      } else {

        holder.downloadProgressBar.visibility = View.VISIBLE
        holder.downloadProgressBar.progress = progress
      }

      // Download shows while any chapter is neither on disk, downloading nor queued; remove shows
      // while any chapter file exists, so both buttons can show at once.
      holder.downloadButton.visibility = if (downloadNeeded > 0) View.VISIBLE else View.GONE
      holder.removeButton.visibility = if (downloadCount > 0) View.VISIBLE else View.GONE

      // Listeners are set on every bind because holders are reused for other testaments.
      holder.downloadButton.setOnClickListener { _listener?.onDownloadTestamentClick(testament) }
      holder.removeButton.setOnClickListener { _listener?.onDeleteTestamentClick(testament) }

    } else {

      holder.downloadProgressBar.visibility = View.GONE
      holder.downloadButton.visibility = View.GONE
      holder.removeButton.visibility = View.GONE
    }
  }

  private fun bindBookViewHolder(holder: BookViewHolder, book: Book) {

    holder.shortTitleTextView.text = book.shortName
    holder.shortTitleTextView.setBackgroundColor(book.color)
    holder.titleTextView.text = book.name

    // Made visible first because a recycled holder may have hidden it; the branches below hide it
    // again when no download is under way.
    holder.downloadProgressBar.visibility = View.VISIBLE

    if (book.testament.hasAudio()) {

      val progress = (progressForBook(book) * 100).roundToInt()
      val downloadCount = queuedDownloadCountForBook(book)
      // While any chapter is queued or downloading, the bar shows progress: with 2 of 3 chapters
      // present the fraction is 0.667, which rounds to 67.
      if (downloadCount > 0) {

        holder.descriptionTextView.text = _context.getString(R.string.downloading)
        holder.downloadProgressBar.progress = progress

      } else {

        holder.downloadProgressBar.visibility = View.GONE
        holder.descriptionTextView.text = _context.getString(R.string.audio_downloaded_percentage_format, progress)
      }

    } else {

      holder.downloadProgressBar.visibility = View.GONE
      holder.descriptionTextView.text = _context.getString(R.string.audio_not_available)
    }

    holder.itemView.setOnClickListener({ _listener?.onBookClick(book) })
  }

  private fun progressForTestament(testament: Testament): Double {

    var progress = 0.0

    if (testament.hasAudio()) {

      // Each book counts equally, whatever its chapter count: with two books, one complete and one
      // empty, the result is 0.5. With no books the loop never runs and 0.0 is returned.
      val percentage = 1.0 / testament.books.size
      for (book in testament.books) {

        progress += progressForBook(book) * percentage
      }
    }

    return progress
  }

  private fun downloadCountForTestament(testament: Testament): Int {

    var count = 0
    if (testament.hasAudio()) {

      for (book in testament.books) {

        for (chapter in book.chapters) {

          if (FileUtils.exists(chapter.audioFile)) { count++ }
        }
      }
    }

    return count
  }

  private fun downloadNeededForTestament(testament: Testament): Int {

    var count = 0
    if (testament.hasAudio()) {

      for (book in testament.books) {

        for (chapter in book.chapters) {

          val needsDownload =
              !FileUtils.exists(chapter.audioFile) &&
              !_downloadService.isDownloading(chapter.audioFile) &&
              !_downloadService.isQueued(chapter.audioFile)
          if (needsDownload) { count++ }
        }
      }
    }

    return count
  }

  private fun progressForBook(book: Book): Double {

    // With no chapters the loop never runs, so the result is 0.0.
    val percentage = 1.0 / book.chapters.size

    var progress = 0.0
    book.chapters.forEach {

      if (FileUtils.exists(it.audioFile)) { progress += percentage }
    }

    return progress
  }

  private fun queuedDownloadCountForBook(book: Book): Int {

    var downloadCount = 0
    book.chapters.forEach {

      if (_downloadService.isQueued(it.audioFile) || _downloadService.isDownloading(it.audioFile)) {

        downloadCount++
      }
    }

    return downloadCount
  }
  //endregion

  //region Companion
  companion object {

    const val TYPE_TESTAMENT = 0
    const val TYPE_BOOK = 1
  }
  //endregion
}
