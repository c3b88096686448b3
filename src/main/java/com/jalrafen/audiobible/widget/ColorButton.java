/*
 * Shows a selectable colour swatch. The layout is a vertical column with a bordered circle filled
 * with the colour and a small indicator bar below it that is visible only while checked. A cross
 * image inside the circle appears when the colour is fully transparent. Children added from
 * outside are discarded. A click always toggles the checked state first and only then notifies the
 * listener set through setOnClickListener.
 */
package com.jalrafen.audiobible.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.util.PixelUtils;

public class ColorButton extends LinearLayout implements Checkable {
    private View _checkedView;
    private View.OnClickListener _clickListener;
    private CircleView _circleView;

    private ImageView _noneImageView;
    private int _color;
    private boolean _checked;

    public ColorButton(Context context) {
        this(context, null);
    }

    public ColorButton(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public ColorButton(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        setup(attributeSet);
    }

    /**
     * Dropping every child added from outside, including inflated ones, keeps the layout to the
     * views this class adds itself through super.addView.
     */
    @Override
    public void addView(View view, int index, ViewGroup.LayoutParams layoutParams) {
        /* blank on purpose */
    }

    public void setColor(int color) {
        _color = color;
        _circleView.setBackgroundColor(color);
        // Only alpha zero counts as no colour: 0x00FF0000 shows the cross, while 0x80FF0000 (alpha
        // 128) hides it.
        _noneImageView.setVisibility(Color.alpha(color) == 0 ? VISIBLE : GONE);
    }

    public int getColor() {
        return _color;
    }

    @Override
    public void setOnClickListener(View.OnClickListener listener) {
        // The listener is kept here rather than passed to the view, because the view's own
        // listener, set in setup, must run the toggle first.
        _clickListener = listener;
    }

    /**
     * Change the checked state of the view
     *
     * @param checked The new checked state
     */
    @Override
    public void setChecked(boolean checked) {
        _checked = checked;
        // INVISIBLE keeps the indicator's space in the column, so checking or unchecking never
        // changes the button's height.
        _checkedView.setVisibility(checked ? VISIBLE : INVISIBLE);
    }

    @Override
    public boolean isChecked() {
        return _checked;
    }

    @Override
    public void toggle() {
        setChecked(!_checked);
    }

    private void setup(AttributeSet attributeSet) {
        int color;
        boolean checked;

        // The inner views must exist before setColor and setChecked below touch them.
        createInnerViews();

        // attribute indices: 0 = checked, 1 = color
        TypedArray typedArray = getContext().getTheme().obtainStyledAttributes(attributeSet, R.styleable.ColorButton, 0, 0);
        try {
            // The colour attribute is read as a plain integer, and it defaults to transparent,
            // which shows the cross.
            color = typedArray.getInteger(1, Color.TRANSPARENT);
            checked = typedArray.getBoolean(0, false);
        }
        finally {
            typedArray.recycle();
        }

        setColor(color);
        setChecked(checked);

        setClickable(true);
        // The toggle runs before the stored listener, so a listener calling isChecked sees the new
        // state.
        super.setOnClickListener(view -> {
            toggle();
            if (_clickListener != null) {
                _clickListener.onClick(ColorButton.this);
            }
        });
    }

    public void createInnerViews() {
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);

        // create the divider and circle using the resource sizes
        Resources resources = getResources();
        int circleWidth = resources.getDimensionPixelSize(R.dimen.highlight_button_color_indicator_width);
        int circleHeight = resources.getDimensionPixelSize(R.dimen.highlight_button_color_indicator_height);
        int circleMargin = resources.getDimensionPixelSize(R.dimen.highlight_button_color_indicator_margin);

        _circleView = new CircleView(getContext());
        _circleView.setBorderColor(0xFFCCCCCC);
        // In the layout editor a fixed 2 pixel border is used instead of the one dip conversion.
        _circleView.setBorderSize(isInEditMode() ? 2 : PixelUtils.fromDip(1));
        LayoutParams params = new LayoutParams(circleWidth, circleHeight);
        params.setMargins(0, 0, 0, circleMargin);
        // super.addView is needed because this class's own addView discards every child.
        super.addView(_circleView, -1, params);

        int checkedIndicatorWidth = resources.getDimensionPixelSize(R.dimen.highlight_button_checked_indicator_width);
        int checkedIndicatorHeight = resources.getDimensionPixelSize(R.dimen.highlight_button_checked_indicator_height);
        int indicatorColor = resources.getColor(R.color.color_button_selected_indicator_color);
        _checkedView = new View(getContext());
        _checkedView.setBackgroundColor(indicatorColor);
        params = new LayoutParams(checkedIndicatorWidth, checkedIndicatorHeight);
        super.addView(_checkedView, -1, params);

        _noneImageView = new ImageView(getContext());
        _noneImageView.setImageResource(R.drawable.ic_tree_nav_close);
        _noneImageView.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.default_gray_light)));

        FrameLayout.LayoutParams noneParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER);
        // The cross is centred inside the circle. Since CircleView clips its children to the
        // circle, the cross is drawn within the round swatch.
        _circleView.addView(_noneImageView, -1, noneParams);
    }
}
