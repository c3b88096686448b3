package com.jalrafen.audiobible.activity

import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.jalrafen.audiobible.R

/**
 * View holder for the testament header layout.
 *
 * @param view the layout view
 */
internal class TestamentHeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    /** The view displaying the testament title. */
    val titleTextView: TextView = view.findViewById(R.id.bible_content_header_title_text_view)

    /** The progress bar indicating testament download progress. */
    val downloadProgressBar: ProgressBar = view.findViewById(R.id.bible_content_header_progress_bar)

    /** The button to trigger testament download. */
    val downloadButton: Button = view.findViewById(R.id.bible_content_header_download_button)

    /** The button to trigger testament removal. */
    val removeButton: Button = view.findViewById(R.id.bible_content_header_remove_button)

}
