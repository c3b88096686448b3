/*
 * Lets the user reorder a list by dragging rows, keyed by the adapter's item ids rather than
 * positions. A long press runs startDrag, which copies the row into a bitmap that dispatchDraw
 * paints over the list, and hides the row itself. Each move event shifts that image by the
 * finger's travel and calls handleCellSwitch, which swaps the item with a neighbour in the list
 * given to setItems, notifies the adapter and slides the displaced row into place.
 * handleMobileCellScroll scrolls while the image touches an edge. The scroll listener tracks the
 * scroll state, re-checks neighbours as rows come into view, and finishes a drop that had to wait
 * for scrolling to stop.
 */
package com.jalrafen.audiobible.widget;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.Collections;
import java.util.List;

/**
 * ListView whose rows can be reordered by dragging. A long press lifts the row, which then follows
 * the finger; when it passes the middle of a neighbouring row the two items are swapped in the
 * list given to setItems and the adapter is told that its data changed. Dragging to the top or
 * bottom edge scrolls the list.
 *
 * The adapter must be a BaseAdapter with stable ids, and it must read its items from the same
 * list that is passed to setItems.
 */
public class DynamicListView extends ListView
{
    /**
     * Converted to pixels in init; at a density of 2.0 each edge scroll step is 30 px.
     */
    private static final int SMOOTH_SCROLL_AMOUNT_AT_EDGE_DP = 15;
    /**
     * Length in milliseconds of the animation that slides a swapped row into its new place.
     */
    private static final int MOVE_DURATION = 150;
    /**
     * Sentinel for the three item-id fields, meaning no neighbour or no drag.
     */
    private static final int INVALID_ID = -1;
    private static final int INVALID_POINTER_ID = -1;

    /**
     * Reordered in place by Collections.swap; while it is null, startDrag refuses every drag.
     */
    private List<?> _items;

    /**
     * _downY is where finger travel is measured from and moves to _lastEventY after each swap;
     * _totalOffset holds the travel used up by earlier swaps. With an original top of 200, a swap
     * at 60 px travel and 10 px more travel afterwards, the image top is 200 + 60 + 10 = 270.
     */
    private int _lastEventY = -1;
    private int _downY = -1;
    private int _totalOffset = 0;
    /**
     * Set on ACTION_DOWN; only this pointer moves the image, and lifting it ends the drag.
     */
    private int _activePointerId = INVALID_POINTER_ID;

    /**
     * _cellIsMobile lasts from startDrag to the drop; _isMobileScrolling is true while an edge
     * scroll runs or while a drop waits for scrolling to stop.
     */
    private boolean _cellIsMobile = false;
    private boolean _isMobileScrolling = false;
    private int _smoothScrollAmountAtEdge;
    /**
     * Kept by the scroll listener so touchEventsEnded can tell whether the list is still moving.
     */
    private int _scrollState = OnScrollListener.SCROLL_STATE_IDLE;

    /**
     * Ids, not positions, because positions change with every swap.
     */
    private long _aboveItemId = INVALID_ID;
    private long _mobileItemId = INVALID_ID;
    private long _belowItemId = INVALID_ID;

    /**
     * The original bounds stay at the row's starting place in the list; only the current bounds
     * move.
     */
    private BitmapDrawable _hoverCell;
    private Rect _hoverCellCurrentBounds;
    private Rect _hoverCellOriginalBounds;

    public DynamicListView(Context context)
    {
        super(context);
        init(context);
    }

    public DynamicListView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    public DynamicListView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context)
    {
        // Returning startDrag's result marks the long press as handled only when a drag really
        // began.
        setOnItemLongClickListener((parent, view, position, id) -> startDrag(position));
        setOnScrollListener(_scrollListener);
        // The cast truncates, so fractional pixels are dropped.
        _smoothScrollAmountAtEdge = (int)(SMOOTH_SCROLL_AMOUNT_AT_EDGE_DP * context.getResources().getDisplayMetrics().density);
    }

    /**
     * The list the adapter shows; drags reorder it in place.
     */
    public void setItems(List<?> items)
    {
        _items = items;
    }

    private boolean startDrag(int position)
    {
        if (_items == null)
        {
            return false;
        }

        _totalOffset = 0;
        // Drag travel is measured from the touch-down point, recorded in onTouchEvent before the
        // long press fires.
        _lastEventY = _downY;

        // Children are indexed from the first visible row: adapter position 12 with row 10 first
        // on screen is child 2.
        View selectedView = getChildAt(position - getFirstVisiblePosition());
        if (selectedView == null)
        {
            return false;
        }

        // The id is taken before the row is hidden, and every later lookup goes through it.
        _mobileItemId = getAdapter().getItemId(position);
        _hoverCell = createHoverCell(selectedView);
        // INVISIBLE rather than GONE keeps the row's space, leaving a gap where the item will
        // land.
        selectedView.setVisibility(INVISIBLE);

        _cellIsMobile = true;
        updateNeighborViewsForId(_mobileItemId);

        // Let the row's own touch handling go; the drag is handled here from now on.
        getParent().requestDisallowInterceptTouchEvent(true);
        return true;
    }

    /**
     * An image of the row, drawn over the list where the finger is.
     */
    private BitmapDrawable createHoverCell(View view)
    {
        int width = view.getWidth();
        int height = view.getHeight();
        int top = view.getTop();
        int left = view.getLeft();

        // A full-colour copy of the row as it looks now, the same size as the row.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);

        BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);

        // Placed at the row's own coordinates, so the image first covers the row exactly.
        _hoverCellOriginalBounds = new Rect(left, top, left + width, top + height);
        _hoverCellCurrentBounds = new Rect(_hoverCellOriginalBounds);
        drawable.setBounds(_hoverCellCurrentBounds);

        return drawable;
    }

    /**
     * Remembers the ids of the items just above and below the dragged one.
     */
    private void updateNeighborViewsForId(long itemId)
    {
        int position = getPositionForId(itemId);
        ListAdapter adapter = getAdapter();
        // At either end of the list the missing neighbour becomes INVALID_ID.
        _aboveItemId = position - 1 >= 0 ? adapter.getItemId(position - 1) : INVALID_ID;
        _belowItemId = position + 1 < adapter.getCount() ? adapter.getItemId(position + 1) : INVALID_ID;
    }

    /**
     * Searches only rows on screen and returns null for an item scrolled out of view.
     */
    private View getViewForId(long itemId)
    {
        int firstVisiblePosition = getFirstVisiblePosition();
        ListAdapter adapter = getAdapter();
        for (int i = 0; i < getChildCount(); i++)
        {
            int position = firstVisiblePosition + i;
            if (position < adapter.getCount() && adapter.getItemId(position) == itemId)
            {
                return getChildAt(i);
            }
        }
        return null;
    }

    private int getPositionForId(long itemId)
    {
        View view = getViewForId(itemId);
        // Gives -1 when the item has no row on screen.
        return view == null ? -1 : getPositionForView(view);
    }

    @Override
    protected void dispatchDraw(Canvas canvas)
    {
        // Drawn after the children so the image sits above every row.
        super.dispatchDraw(canvas);
        if (_hoverCell != null)
        {
            _hoverCell.draw(canvas);
        }
    }

    @Override
    protected void layoutChildren()
    {
        super.layoutChildren();

        // Rows are rebound after a swap, so the row showing the dragged item may now be another
        // view: hide exactly that one.
        if (_cellIsMobile)
        {
            ListAdapter adapter = getAdapter();
            int firstVisiblePosition = getFirstVisiblePosition();
            for (int i = 0; i < getChildCount(); i++)
            {
                int position = firstVisiblePosition + i;
                // Rows whose position is past the adapter's count are never treated as the dragged
                // row.
                boolean isMobile = position < adapter.getCount() && adapter.getItemId(position) == _mobileItemId;
                getChildAt(i).setVisibility(isMobile ? INVISIBLE : VISIBLE);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        switch (event.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN:
                // Remembered on every touch-down, since a long press may later turn this gesture
                // into a drag.
                _downY = (int)event.getY();
                _activePointerId = event.getPointerId(0);
                break;

            case MotionEvent.ACTION_MOVE:
                if (_activePointerId == INVALID_POINTER_ID)
                {
                    break;
                }

                int pointerIndex = event.findPointerIndex(_activePointerId);
                if (pointerIndex < 0)
                {
                    break;
                }

                // Read for the tracked pointer, so a second finger does not move the image.
                _lastEventY = (int)event.getY(pointerIndex);
                int deltaY = _lastEventY - _downY;

                if (_cellIsMobile)
                {
                    // Left stays fixed; only the vertical position follows the finger.
                    _hoverCellCurrentBounds.offsetTo(_hoverCellOriginalBounds.left,
                            _hoverCellOriginalBounds.top + deltaY + _totalOffset);
                    _hoverCell.setBounds(_hoverCellCurrentBounds);
                    invalidate();

                    handleCellSwitch();

                    // Cleared first so it reflects only whether this move started an edge scroll.
                    _isMobileScrolling = false;
                    handleMobileCellScroll();

                    // Skipping super.onTouchEvent stops the list from scrolling under the finger
                    // during a drag.
                    return false;
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touchEventsEnded();
                break;

            case MotionEvent.ACTION_POINTER_UP:
                // The drag ends if the finger that started it is lifted.
                int upPointerId = event.getPointerId(event.getActionIndex());
                if (upPointerId == _activePointerId)
                {
                    touchEventsEnded();
                }
                break;

            default:
                break;
        }

        return super.onTouchEvent(event);
    }

    /**
     * Swaps the dragged item with its neighbour once the hover image has passed the neighbour's
     * top edge.
     */
    private void handleCellSwitch()
    {
        final int deltaY = _lastEventY - _downY;
        // This is the image's top edge. With the row below at top 300, an image top of 301
        // triggers a swap.
        int deltaYTotal = _hoverCellOriginalBounds.top + _totalOffset + deltaY;

        View belowView = getViewForId(_belowItemId);
        View mobileView = getViewForId(_mobileItemId);
        View aboveView = getViewForId(_aboveItemId);

        boolean isBelow = (belowView != null) && (deltaYTotal > belowView.getTop());
        boolean isAbove = (aboveView != null) && (deltaYTotal < aboveView.getTop());

        if (isBelow || isAbove)
        {
            final long switchItemId = isBelow ? _belowItemId : _aboveItemId;
            View switchView = isBelow ? belowView : aboveView;

            // When the dragged row is off screen no swap is made; only the neighbour ids are
            // refreshed.
            if (mobileView == null)
            {
                updateNeighborViewsForId(_mobileItemId);
                return;
            }

            // Both positions are taken from the views before the data change rebinds the rows.
            final int originalPosition = getPositionForView(mobileView);
            Collections.swap(_items, originalPosition, getPositionForView(switchView));
            ((BaseAdapter)getAdapter()).notifyDataSetChanged();

            _downY = _lastEventY;

            // Read before the relayout so the animation can start from the row's old place.
            final int switchViewStartTop = switchView.getTop();

            updateNeighborViewsForId(_mobileItemId);

            // After the next layout the swapped row slides from its old place into its new one.
            final ViewTreeObserver observer = getViewTreeObserver();
            // notifyDataSetChanged leads to a relayout, and this listener runs after it and before
            // the next draw.
            observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener()
            {
                @Override
                public boolean onPreDraw()
                {
                    // Removed at once so the animation runs once per swap.
                    observer.removeOnPreDrawListener(this);

                    // The travel measured up to this swap now moves into _totalOffset, because
                    // _downY was reset.
                    _totalOffset += deltaY;

                    View view = getViewForId(switchItemId);
                    if (view != null)
                    {
                        // If the row was at 300 and now sits at 240, it starts shifted 60 px down
                        // and animates to 0.
                        int delta = switchViewStartTop - view.getTop();
                        view.setTranslationY(delta);

                        ObjectAnimator animator = ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, 0);
                        animator.setDuration(MOVE_DURATION);
                        animator.start();
                    }

                    return true;
                }
            });
        }
    }

    /**
     * Drops the dragged row into its current place.
     */
    private void touchEventsEnded()
    {
        // Looked up before the ids are cleared below.
        final View mobileView = getViewForId(_mobileItemId);

        if (_cellIsMobile || _isMobileScrolling)
        {
            _cellIsMobile = false;
            _isMobileScrolling = false;
            _activePointerId = INVALID_POINTER_ID;

            // Still scrolling: the drop happens once the list has settled.
            if (_scrollState != OnScrollListener.SCROLL_STATE_IDLE)
            {
                _isMobileScrolling = true;
                return;
            }

            // The row may be off screen, and then no view is found.
            if (mobileView != null)
            {
                mobileView.setVisibility(VISIBLE);
            }

            _aboveItemId = INVALID_ID;
            _mobileItemId = INVALID_ID;
            _belowItemId = INVALID_ID;
            // Clearing the image ends both dispatchDraw's overlay and the hiding in
            // layoutChildren.
            _hoverCell = null;
            invalidate();
        }
        else
        {
            _activePointerId = INVALID_POINTER_ID;
        }
    }

    /**
     * Scrolls the list while the hover image touches its top or bottom edge.
     */
    private void handleMobileCellScroll()
    {
        _isMobileScrolling = handleMobileCellScroll(_hoverCellCurrentBounds);
    }

    private boolean handleMobileCellScroll(Rect rect)
    {
        int offset = computeVerticalScrollOffset();
        int height = getHeight();
        int extent = computeVerticalScrollExtent();
        int range = computeVerticalScrollRange();
        int hoverViewTop = rect.top;
        int hoverHeight = rect.height();

        // The list scrolls up only when the image reaches the top edge and the list is not already
        // at its top.
        if (hoverViewTop <= 0 && offset > 0)
        {
            smoothScrollBy(-_smoothScrollAmountAtEdge, 0);
            return true;
        }

        // Likewise downward, while offset plus extent shows that content remains below.
        if (hoverViewTop + hoverHeight >= height && (offset + extent) < range)
        {
            smoothScrollBy(_smoothScrollAmountAtEdge, 0);
            return true;
        }

        return false;
    }

    private final OnScrollListener _scrollListener = new OnScrollListener()
    {
        // Starting at -1 makes the first onScroll call count as a change.
        private int _previousFirstVisibleItem = -1;
        private int _previousVisibleItemCount = -1;

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState)
        {
            _scrollState = scrollState;

            if (scrollState == SCROLL_STATE_IDLE)
            {
                // The finger is still down, so scrolling continues as long as the image touches an
                // edge.
                if (_cellIsMobile && _isMobileScrolling)
                {
                    handleMobileCellScroll();
                }
                else if (_isMobileScrolling)
                {
                    // The finger was lifted during the scroll.
                    _isMobileScrolling = false;
                    // Needed so touchEventsEnded takes the drop path, since _isMobileScrolling was
                    // just cleared.
                    _cellIsMobile = true;
                    touchEventsEnded();
                }
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
        {
            // Acts only when the visible range changes, not on every scroll pixel.
            if (firstVisibleItem != _previousFirstVisibleItem || visibleItemCount != _previousVisibleItemCount)
            {
                _previousFirstVisibleItem = firstVisibleItem;
                _previousVisibleItemCount = visibleItemCount;

                // New rows came into view: the dragged item's neighbours may have changed.
                if (_cellIsMobile && _mobileItemId != INVALID_ID)
                {
                    // The neighbours are refreshed first so handleCellSwitch compares against rows
                    // now on screen.
                    updateNeighborViewsForId(_mobileItemId);
                    handleCellSwitch();
                }
            }
        }
    };
}
