/*
 * Arranges visible children in rows from left to right, starting a new row when the next child
 * would pass the right padding edge. onMeasure walks the children to find the widest row and to
 * total the row heights plus vertical gaps. onLayout repeats the same walk to place each child at
 * its position in its row. The horizontal and vertical gaps come from two styleable dimensions
 * read in setup and can be changed through the setters. Both passes read them, so a change shows
 * at the next measure and layout.
 */
package com.jalrafen.audiobible.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.jalrafen.audiobible.R;

/**
 * A view group that lays out its children left to right, wrapping them onto new lines.
 */
public class HorizontalWrappingLayout extends ViewGroup
{
    /**
     * Horizontal item spacing in pixels
     */
    private int _itemHorizontalSpacing;

    /**
     * Vertical item spacing in pixels
     */
    private int _itemVerticalSpacing;

    public HorizontalWrappingLayout(Context context)
    {
        this(context, null);
    }

    public HorizontalWrappingLayout(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    /**
     * All constructors end here. setup reads the spacing attributes, which default to 0 px when
     * absent.
     */
    public HorizontalWrappingLayout(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        setup(attrs);
    }

    private void setup(AttributeSet attrs) {
        TypedArray a = getContext().getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.HorizontalWrappingLayout,
                0, 0);

        // Any exception while reading is swallowed before either setter runs, so both spacings
        // keep their current values (0 after construction).
        try {
            // Attribute indices 0 and 1 of the HorizontalWrappingLayout styleable
            int minItemHorizontalSpacing = a.getDimensionPixelSize(0, 0);
            int minItemVerticalSpacing = a.getDimensionPixelSize(1, 0);
            setMinItemHorizontalSpacing(minItemHorizontalSpacing);
            setMinItemVerticalSpacing(minItemVerticalSpacing);
        }
        catch (Exception ex) {
            // Intentionally left blank
        }
    }

    /**
     * The value is used as the exact pixel gap between neighbours in a row. No layout pass is
     * requested here.
     */
    public void setMinItemHorizontalSpacing(int minItemHorizontalSpacing)
    {
        _itemHorizontalSpacing = minItemHorizontalSpacing;
    }

    public int getMinItemHorizontalSpacing()
    {
        return _itemHorizontalSpacing;
    }

    /**
     * Pixel gap added between rows, in both measure and layout.
     */
    public void setMinItemVerticalSpacing(int minItemVerticalSpacing)
    {
        _itemVerticalSpacing = minItemVerticalSpacing;
    }

    public int getMinItemVerticalSpacing()
    {
        return _itemVerticalSpacing;
    }

    @Override
    public boolean shouldDelayChildPressedState() {
        return false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int maxWidth = 0;
        int height = 0;

        int paddingLeft = getPaddingLeft();
        int paddingTop = getPaddingTop();
        int paddingRight = getPaddingRight();
        int paddingBottom = getPaddingBottom();

        int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        // Available row width inside the padding. It is ignored when the width mode is
        // UNSPECIFIED, where every child stays on one row.
        int maxRightEdge = MeasureSpec.getSize(widthMeasureSpec) - (paddingLeft + paddingRight);

        int currentLineHeight = 0;
        int currentLineWidth = 0;
        int currentChildLayoutWidth;

        for (int i = 0; i < getChildCount(); i++)
        {
            View child = getChildAt(i);

            if (child.getVisibility() == View.GONE)
                continue;

            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();

            currentChildLayoutWidth = childWidth;
            // The gap depends on the child index, not on visible order, so a child that follows a
            // GONE first child still gets one.
            if (i > 0) {
                currentChildLayoutWidth += _itemHorizontalSpacing;
            }

            // Wrap.
            if ((widthSpecMode != MeasureSpec.UNSPECIFIED) &&
                    ((currentLineWidth + currentChildLayoutWidth) >= maxRightEdge))
            {
                // Wrap to next line.
                maxWidth = Math.max(currentLineWidth, maxWidth);
                // The new row starts with this child's bare width, dropping the gap it was
                // charged: 110 - 10 = 100 in the example.
                currentLineWidth = currentChildLayoutWidth - _itemHorizontalSpacing;
                currentLineHeight = 0;
                // Adds the row gap on a wrap. The new row's height then enters through the block
                // below, because currentLineHeight was reset to 0.
                height += _itemVerticalSpacing;
            }
            else
            {
                // Don't wrap; set current line width and height.
                currentLineWidth += currentChildLayoutWidth;
            }

            // Height grows only by the amount this child is taller than the row so far, so each
            // row adds its tallest child once. With 20 px children and a 5 px row gap, the example
            // gives 20 + 5 + 20 = 45.
            if (childHeight > currentLineHeight) {
                int deltaHeight = childHeight - currentLineHeight;
                height += deltaHeight;
                currentLineHeight = childHeight;
            }
        }

        maxWidth = Math.max(currentLineWidth, maxWidth);
        height += (paddingTop + paddingBottom);

        // resolveSize keeps the totals within the parent's constraint: EXACTLY uses the spec size,
        // and AT_MOST caps the total at it.
        setMeasuredDimension(resolveSize(maxWidth + paddingLeft + paddingRight, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        int paddingLeft = getPaddingLeft();
        int paddingRight = getPaddingRight();
        int paddingTop = getPaddingTop();

        int width = getMeasuredWidth();
        // Right limit in the view's own coordinates. A child wraps only when its right edge would
        // pass this limit strictly.
        int maxRightEdge = width - paddingRight;
        int currentLeft = paddingLeft;
        int childLeft = paddingLeft;
        int childTop = paddingTop;
        int lineHeight = 0;

        for (int i = 0; i < getChildCount(); i++)
        {
            View child = getChildAt(i);

            if (child.getVisibility() == View.GONE)
                continue;

            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();

            if (i > 0) {
                currentLeft += _itemHorizontalSpacing;
            }

            // Example with width 300, no padding, a 10 px gap and three 100 px children: the lefts
            // are 0 and 110, then 220 + 100 = 320 > 300 wraps the third child to left 0.
            if ((currentLeft + childWidth) > maxRightEdge)
            {
                // Wrap to next line.
                childLeft = paddingLeft;
                // The next row starts below the tallest child of the finished row plus the row
                // gap: 0 + 20 + 5 = 25 for 20 px rows.
                childTop = childTop + lineHeight + _itemVerticalSpacing;
                currentLeft = paddingLeft;
                lineHeight = 0;
            }
            else
            {
                // Don't wrap; reset current left.
                childLeft = currentLeft;
            }

            child.layout(childLeft, childTop, childLeft + childWidth, childTop + childHeight);

            lineHeight = Math.max(lineHeight, childHeight);
            // After a wrap the cursor advances from the left padding, so the wrapped child's gap
            // is not applied.
            currentLeft += childWidth;
        }
    }
}
