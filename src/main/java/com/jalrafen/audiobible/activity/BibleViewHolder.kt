/*
 * Holds the text views and remote indicator of one Bible card, found once when the holder is
 * created so a RecyclerView adapter can fill them on each bind.
 */
package com.jalrafen.audiobible.activity

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.jalrafen.audiobible.R

internal class BibleViewHolder(view: View) :
    RecyclerView.ViewHolder(view) {
    val translationTextView: TextView =
        view.findViewById(R.id.bible_card_translation_text_view)
    val tileTextView: TextView = view.findViewById(R.id.bible_card_title_text_view)
    val languageTextView: TextView = view.findViewById(R.id.bible_card_language_text_view)
    val updatedTextView: TextView = view.findViewById(R.id.bible_card_updated_text_view)
    val remoteIndicator: View = view.findViewById(R.id.bible_card_remote_indicator)
}
