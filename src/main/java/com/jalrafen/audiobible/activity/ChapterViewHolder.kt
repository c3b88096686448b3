/*
 * Holds the title, short title, description and download progress views of a chapter card, looked
 * up once when the holder is created, so binding code can set them without searching the layout
 * again.
 */
package com.jalrafen.audiobible.activity

import android.view.View
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.jalrafen.audiobible.R

internal class ChapterViewHolder(view: View) : RecyclerView.ViewHolder(view) {

  //region Fields
  val titleTextView: TextView = view.findViewById(R.id.bible_content_card_title_text_view)
  val shortTitleTextView: TextView = view.findViewById(R.id.bible_content_card_title_short_text_view)
  val descriptionTextView: TextView = view.findViewById(R.id.bible_content_card_description_text_view)
  val downloadProgressBar: ProgressBar = view.findViewById(R.id.bible_content_card_download_progress)
  //endregion
}
