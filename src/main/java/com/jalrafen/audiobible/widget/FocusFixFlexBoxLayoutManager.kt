package com.jalrafen.audiobible.widget

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.google.android.flexbox.FlexboxLayoutManager
import kotlin.math.max
import kotlin.math.min

/**
 * Flexbox layout manager whose focus handling scrolls a focused child into view with a quarter of
 * extra vertical travel, so the next row is partly revealed.
 */
class FocusFixFlexBoxLayoutManager(context: Context, attrs: AttributeSet, defStyleAttr: Int, defStyleRes: Int):
    FlexboxLayoutManager(context, attrs, defStyleAttr, defStyleRes) {
    /**
     * public void requestChildRectangleOnScreen (RecyclerView parent, View child, Rect rect, boolean immediate, boolean focusedChildVisible)
     *
     * Called when a descendant view of the RecyclerView requests focus.
     * A LayoutManager wishing to keep focused views aligned in a specific
     * portion of the view may implement that behavior in an override of this method.
     * If the LayoutManager executes different behavior that should override the default
     * behavior of scrolling the focused child on screen instead of running alongside it,
     * this method should return true.
     *
     * Parameters:
     * parent - The RecyclerView hosting this LayoutManager
     * child - Direct child View of the RecyclerView requesting focus
     * rect - The rectangle of the focused child that was requested.
     * immediate - True to forbid animated or delayed scrolling,
     * false otherwise (default)
     * focusedChildVisible - Whether the currently focused view must
     * be visible (default is true)
     * Returns:
     * Whether the request was handled or passed to the next level of containing
     * views for handling
     */
    override fun requestChildRectangleOnScreen(
        parent: RecyclerView,
        child: View,
        rect: Rect,
        immediate: Boolean,
        focusedChildVisible: Boolean
    ): Boolean {
        val delta = getChildRectangleOnScreenScrollAmount(child, rect)
        val dx = delta[0]
        val dy = delta[1]

        // Declines the request when the focused child would end up off screen, leaving the default
        // handling to the containing views.
        if (focusedChildVisible && !isFocusedChildVisibleAfterScrolling(parent, rect, dx, dy)) {
            return false
        }
        if (dx != 0 || dy != 0) {
            if (immediate) {
                // Vertical scroll is stretched by a quarter, truncated toward zero: dy = 40
                // scrolls 50, dy = -40 scrolls -50, dy = 3 scrolls 3.
                parent.scrollBy(dx, dy + (0.25 * dy.toDouble()).toInt())
            } else {
                parent.smoothScrollBy(dx, dy + (0.25 * dy.toDouble()).toInt())
            }
            // Returns true only when a scroll was issued; a zero delta falls through to false.
            return true
        }

        return false

    }

    // Computes how far the parent must scroll to bring the child rectangle on screen
    private fun getChildRectangleOnScreenScrollAmount(child: View, rect: Rect): IntArray
    {
        val deltas = IntArray(2)
        val parentLeft = paddingLeft
        val parentTop = paddingTop
        val parentRight = width - paddingRight
        val parentBottom = height - paddingBottom
        val childLeft = child.left + rect.left - child.scrollX
        val childTop = child.top + rect.top - child.scrollY
        val childRight = childLeft + rect.width()
        val childBottom = childTop + rect.height()
        // Overflow past the leading edges is negative or zero, past the trailing edges positive or
        // zero.
        var offScreenLeft = min(0, childLeft - parentLeft)
        var offScreenTop = min(0, childTop - parentTop)
        val offScreenRight = max(0, childRight - parentRight)
        val offScreenBottom = max(0, childBottom - parentBottom)
        // In RTL the right edge takes priority; in LTR the left edge does, and the right overflow
        // is applied only when the left fits, capped so the left edge is not pushed off.
        if (layoutDirection == View.LAYOUT_DIRECTION_RTL) {
            if (offScreenRight != 0) {
                offScreenLeft = offScreenRight
            } else {
                offScreenLeft = max(offScreenLeft, childRight - parentRight)
            }
        } else if (offScreenLeft == 0) {
            offScreenLeft = min(childLeft - parentLeft, offScreenRight)
        }
        // Top overflow wins; otherwise scroll down by the bottom overflow, capped so the top stays
        // on screen.
        offScreenTop = if ((offScreenTop != 0)) offScreenTop else min(childTop - parentTop, offScreenBottom)
        deltas[0] = offScreenLeft
        deltas[1] = offScreenTop
        return deltas
    }
    private fun isFocusedChildVisibleAfterScrolling(parent: RecyclerView, rect: Rect, dx: Int, dy: Int): Boolean
    {
        // Without a focused child nothing can be checked, so the result is not visible.
        val focusedChild = parent.focusedChild ?: return false
        val parentLeft = paddingLeft
        val parentTop = paddingTop
        val parentRight = width - paddingRight
        val parentBottom = height - paddingBottom
        // Overwrites the caller's rect with the focused child's bounds, including decorations and
        // margins.
        getDecoratedBoundsWithMargins(focusedChild, rect)
        return (rect.left - dx < parentRight && rect.right - dx > parentLeft
                && rect.top - dy < parentBottom && rect.bottom - dy > parentTop)
    }
}
