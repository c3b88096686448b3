package com.jalrafen.audiobible.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Floating action button whose icon is set from a drawable resource. setSize takes the material
 * sizes (0 normal, 1 mini).
 */
public class FloatingActionButton extends com.google.android.material.floatingactionbutton.FloatingActionButton
{
    public FloatingActionButton(Context context)
    {
        super(context);
    }

    public FloatingActionButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public FloatingActionButton(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    /**
     * resId must name a drawable resource. Passing 0 leaves the button without an icon.
     */
    public void setIcon(int resId)
    {
        setImageResource(resId);
    }
}
