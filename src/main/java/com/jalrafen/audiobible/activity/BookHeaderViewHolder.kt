/*
 * Holds a book section header's title, download progress bar, download button and remove button,
 * each looked up once by id when the holder is created.
 */
package com.jalrafen.audiobible.activity

import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.jalrafen.audiobible.R

/**
 * The layout must contain all four ids, since a missing view fails the non-null property when the
 * holder is built.
 */
class BookHeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val titleTextView: TextView = view.findViewById(R.id.bible_content_header_title_text_view)
    val downloadProgressBar: ProgressBar = view.findViewById(R.id.bible_content_header_progress_bar)
    val downloadButton: Button = view.findViewById(R.id.bible_content_header_download_button)
    val removeButton: Button = view.findViewById(R.id.bible_content_header_remove_button)
}
