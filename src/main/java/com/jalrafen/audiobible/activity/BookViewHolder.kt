/*
 * Holds a book card's title, short title, description and download progress bar, each looked up
 * once by id when the holder is created.
 */
package com.jalrafen.audiobible.activity

import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.jalrafen.audiobible.R

/**
 * Every id must exist in the inflated layout, since a missing view fails the non-null property.
 */
class BookViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val titleTextView: TextView = view.findViewById(R.id.bible_content_card_title_text_view)
    val shortTitleTextView: TextView = view.findViewById(R.id.bible_content_card_title_short_text_view)
    val descriptionTextView: TextView = view.findViewById(R.id.bible_content_card_description_text_view)
    val downloadProgressBar: ProgressBar = view.findViewById(R.id.bible_content_card_download_progress)
}
