package com.jalrafen.audiobible.preference;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.data.settings.UserSettings;

/**
 * Preference row that shows the colour stored in UserSettings under its key as a round swatch.
 * The colour itself is picked in ColorPickerActivity (started by the settings screen); call
 * refreshValue once the stored colour has changed.
 */
public class ColorPreference extends Preference
{
    /**
     * The widget layout must hold a view with id color_preference_swatch; without it, or without a
     * key, onBindView draws no swatch.
     */
    public ColorPreference(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        setWidgetLayoutResource(R.layout.color_preference);
    }

    public ColorPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setWidgetLayoutResource(R.layout.color_preference);
    }

    /**
     * Re-reads the stored colour and redraws the swatch.
     */
    public void refreshValue()
    {
        // notifyChanged makes the list rebind this row, and onBindView then reads the colour from
        // UserSettings again.
        notifyChanged();
    }

    @Override
    protected void onBindView(View view)
    {
        super.onBindView(view);

        View swatch = view.findViewById(R.id.color_preference_swatch);
        if (swatch != null && getKey() != null)
        {
            GradientDrawable drawable = new GradientDrawable();
            drawable.setShape(GradientDrawable.OVAL);
            // No colour is kept in this object; every bind reads it fresh under this preference's
            // key.
            drawable.setColor(UserSettings.getInt(getKey()));
            // The outline keeps a swatch visible when its colour matches the row background.
            drawable.setStroke(getContext().getResources().getDimensionPixelSize(R.dimen.color_preference_swatch_stroke),
                    getContext().getResources().getColor(R.color.color_preference_swatch_stroke_color));
            swatch.setBackgroundDrawable(drawable);
        }
    }
}
