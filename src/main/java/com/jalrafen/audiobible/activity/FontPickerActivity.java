/*
 * Reads the font choices from two parallel resource arrays: setting values and display names. A
 * single-choice list shows the names, and a SeekBar picks the size. Each user change writes
 * straight to UserSettings and then calls updatePreview. updatePreview reads both settings back,
 * so the preview always reflects what is stored, not the widgets' state.
 */
package com.jalrafen.audiobible.activity;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Pair;
import android.util.TypedValue;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.data.settings.UserSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * Picks the Bible text font ("font", a CSS font family) and size ("fontSize", in points), with a
 * preview of the choice. Both settings are stored as soon as they change.
 */
public class FontPickerActivity extends BaseActivity
{
    /**
     * The picker's size range in points, inclusive: 10 to 40.
     */
    private static final int MIN_FONT_SIZE = 10;
    private static final int MAX_FONT_SIZE = 40;

    private TextView _previewTextView;
    private TextView _sizeTextView;

    /**
     * The fonts the text view can use: first the setting values, then their display names, in
     * the same order.
     */
    public static Pair<ArrayList<String>, ArrayList<String>> getAvailableFonts(Context context)
    {
        // The two arrays are matched by index, so an entry in one must sit at the same position as
        // its pair in the other.
        ArrayList<String> values = new ArrayList<>(Arrays.asList(context.getResources().getStringArray(R.array.font_picker_values)));
        ArrayList<String> names = new ArrayList<>(Arrays.asList(context.getResources().getStringArray(R.array.font_picker_names)));
        return new Pair<>(values, names);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (!isFinishing())
        {
            setContentView(R.layout.activity_font_picker);
            setDisplayHomeAsUpEnabled(true);
            setTitle(R.string.font_picker_activity_title);

            _previewTextView = findViewById(R.id.font_picker_preview_text_view);
            _sizeTextView = findViewById(R.id.font_picker_size_text_view);

            final Pair<ArrayList<String>, ArrayList<String>> fonts = getAvailableFonts(this);

            ListView listView = findViewById(R.id.font_picker_list_view);
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, fonts.second));
            // A stored font that is not among the values gives -1, and then no row is checked.
            int selected = fonts.first.indexOf(UserSettings.getString("font"));
            if (selected > -1)
                listView.setItemChecked(selected, true);
            listView.setOnItemClickListener((parent, view, position, id) ->
            {
                UserSettings.setString("font", fonts.first.get(position));
                updatePreview();
            });

            SeekBar sizeSeekBar = findViewById(R.id.font_picker_size_seek_bar);
            // The bar runs from 0 to 30 and is offset by MIN_FONT_SIZE. A stored size of 12 shows
            // as progress 2.
            sizeSeekBar.setMax(MAX_FONT_SIZE - MIN_FONT_SIZE);
            // Only the bar position is clamped: a stored 50 shows at 40 and a stored 5 at 10. The
            // setting itself is unchanged until the user moves the bar.
            int size = Math.max(MIN_FONT_SIZE, Math.min(MAX_FONT_SIZE, UserSettings.getInt("fontSize")));
            sizeSeekBar.setProgress(size - MIN_FONT_SIZE);
            sizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    // Only drags by the user write the setting; progress set from code does not.
                    if (fromUser)
                    {
                        UserSettings.setInt("fontSize", progress + MIN_FONT_SIZE);
                        updatePreview();
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {
                }
            });

            updatePreview();
        }
    }

    private void updatePreview()
    {
        int size = UserSettings.getInt("fontSize");
        _sizeTextView.setText(getString(R.string.font_picker_size_format, size));
        String font = UserSettings.getString("font");
        // The family name is lower-cased with the root locale, e.g. "Serif" becomes "serif", so
        // the device language cannot change the letters. A null font asks Typeface for the default
        // family.
        _previewTextView.setTypeface(Typeface.create(font != null ? font.toLowerCase(Locale.ROOT) : null, Typeface.NORMAL));
        // Points as the web view uses them; on screen that is close to scaled pixels.
        _previewTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
    }
}
