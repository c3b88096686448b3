/*
 * Sets per-item offsets for a RecyclerView grid: spacing between items within each span group, in
 * horizontal mode also after every item, and an optional end gap at the first and last span-sized
 * groups of positions.
 */
package com.jalrafen.audiobible.widget

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

class GridItemSpacingDecoration(private val orientation: Int,
                                private val spanCount: Int,
                                private val spacing: Int,
                                private val endSpacing: Int? = null) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {

        val position = parent.getChildAdapterPosition(view)
        val itemCount = parent.adapter!!.itemCount

        if (orientation == RecyclerView.HORIZONTAL) {
            outRect.right = spacing
            if (position >= 0 && position < spanCount) {
                outRect.left = endSpacing ?: 0
            } else if (position >= itemCount - spanCount && position < itemCount) {
                outRect.right = endSpacing ?: 0
            }
            // With spanCount 3, positions 0 and 1 get spacing and 2 gets none, so no gap follows
            // each group's last item.
            outRect.bottom = if ((position + 1) % spanCount != 0) spacing else 0
        } else {
            if (position >= 0 && position < spanCount) {
                outRect.top = endSpacing ?: 0
            } else if (position >= itemCount - spanCount && position < itemCount) {
                outRect.bottom = endSpacing ?: 0
            }

            outRect.right = if ((position + 1) % spanCount != 0) spacing else 0
        }
    }
}
