/*
 * A CardView that, when given a positive width-to-height ratio, keeps the width its parent
 * measured and forces its height to width divided by that ratio. Every child is then re-measured
 * at exactly that size. setAspectRatio only stores the value, so it takes effect on the next
 * measure pass.
 */
package com.jalrafen.audiobible.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.cardview.widget.CardView;

public class AspectRatioCardView extends CardView
{
    /**
     * Any value of zero or less leaves the normal CardView measurement unchanged.
     */
    private float _aspectRatio = -1;

    public AspectRatioCardView(Context context)
    {
        super(context);
    }

    public AspectRatioCardView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public AspectRatioCardView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    public void setAspectRatio(float aspectRatio)
    {
        _aspectRatio = aspectRatio;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (_aspectRatio > 0)
        {
            int originalWidth = getMeasuredWidth();
            // For example, a width of 400 and a ratio of 1.6 give a height of 250. The cast
            // truncates fractions.
            int newHeight = (int)(originalWidth / _aspectRatio);

            final int count = getChildCount();
            for (int i = 0; i < count; i++)
            {
                View child = getChildAt(i);

                // Children get EXACTLY specs so each fills the resized card instead of keeping its
                // first measurement.
                int measuredWidth = MeasureSpec.makeMeasureSpec(originalWidth, MeasureSpec.EXACTLY);
                int measuredHeight = MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY);

                child.measure(measuredWidth, measuredHeight);
            }

            setMeasuredDimension(originalWidth, newHeight);
        }
    }
}
