/*
 * Wraps one section header row of a RecyclerView list and keeps its title text view for reuse.
 */
package com.jalrafen.audiobible.activity

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.jalrafen.audiobible.R

/**
 * The title view is looked up once, when the holder is built, so the layout passed in must contain
 * that ID.
 */
internal class HeaderViewHolder(view: View): RecyclerView.ViewHolder(view) {
    // UI Elements

    val titleTextView: TextView = view.findViewById(R.id.list_section_header_text_view)
}
