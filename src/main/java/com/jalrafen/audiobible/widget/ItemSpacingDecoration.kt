/*
 * Sets per-item offsets for a linear RecyclerView: every item gets spacing before it along the
 * orientation axis, and the first item's leading and last item's trailing offsets use endSpacing
 * when given.
 */
package com.jalrafen.audiobible.widget

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * ItemSpacingDecoration
 *
 * RecycleView.ItemDecoration class for decorating bounding rect for View Items.
 */
class ItemSpacingDecoration(private val orientation: Int,
                                private val spacing: Int,
                                private val endSpacing: Int? = null): RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        val itemCount = parent.adapter!!.itemCount
        if (orientation == RecyclerView.HORIZONTAL) {
            // Example: spacing 8 and endSpacing null give 8 before every item and 8 after only the
            // last; a single item uses the end value on both edges.
            outRect.left = if ((position == 0)) (endSpacing ?: spacing) else spacing
            outRect.right = if ((position == itemCount - 1)) (endSpacing ?: spacing) else 0
        } else {
            outRect.top = if ((position == 0)) (endSpacing ?: spacing) else spacing
            outRect.bottom = if ((position == itemCount - 1)) (endSpacing ?: spacing) else 0
        }
    }
}
