package com.jalrafen.audiobible.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.jalrafen.audiobible.R;

/**
 * A floating action button that, when tapped, expands a column of smaller buttons above it.
 * Buttons added with addButton stay hidden while the menu is collapsed.
 */
public class FloatingActionsMenu extends LinearLayout
{
    private FloatingActionButton _toggleButton;
    private boolean _expanded;

    public FloatingActionsMenu(Context context)
    {
        this(context, null);
    }

    public FloatingActionsMenu(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        setOrientation(VERTICAL);
        // Children stack from the bottom right, so buttons sit above the toggle.
        setGravity(Gravity.END | Gravity.BOTTOM);

        _toggleButton = new FloatingActionButton(context);
        _toggleButton.setIcon(R.drawable.floating_actions_menu_toggle);
        _toggleButton.setContentDescription(context.getString(R.string.floating_actions_menu_toggle));
        _toggleButton.setOnClickListener(view -> toggle());
        // Buttons declared in XML are inflated after this constructor, so the toggle is moved to
        // the bottom in onFinishInflate.
        addView(_toggleButton);
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();

        // Removing and re-adding puts the toggle last, below the buttons inflated from XML.
        removeView(_toggleButton);
        addView(_toggleButton);

        // Every child except the last one, the toggle, follows the expanded state. The menu starts
        // collapsed, so XML buttons start hidden.
        for (int i = 0; i < getChildCount() - 1; i++)
        {
            getChildAt(i).setVisibility(_expanded ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Adds a button to the top of the menu, above the toggle button.
     */
    public void addButton(FloatingActionButton button)
    {
        int spacing = getResources().getDimensionPixelSize(R.dimen.floating_actions_menu_spacing);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Spaces each button from the one below it.
        params.bottomMargin = spacing;
        params.gravity = Gravity.CENTER_HORIZONTAL;

        button.setVisibility(_expanded ? View.VISIBLE : View.GONE);
        // Index getChildCount() - 1 keeps the toggle as the last child.
        addView(button, getChildCount() - 1, params);
    }

    public void collapse()
    {
        setExpanded(false);
    }

    private void toggle()
    {
        setExpanded(!_expanded);
    }

    private void setExpanded(boolean expanded)
    {
        _expanded = expanded;

        for (int i = 0; i < getChildCount(); i++)
        {
            View child = getChildAt(i);
            if (child != _toggleButton)
            {
                child.setVisibility(expanded ? View.VISIBLE : View.GONE);
            }
        }

        // The toggle turns 45 degrees while the menu is open.
        _toggleButton.animate().rotation(expanded ? 45f : 0f).start();
    }
}
