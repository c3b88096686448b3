/*
 * Sets four text settings through their pickers: font Serif, size one key step up from 16 points,
 * blue text colour and the underline indicator. Each picker is built from the intent the settings
 * screen started and is torn down after use. The test then checks the settings rows' summaries and
 * the colour swatch. Finally, the Bible tab's StyleableWebView must report the same font, size and
 * colour.
 */
package com.jalrafen.audiobible.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.GradientDrawable;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.TestApp;
import com.jalrafen.audiobible.activity.ColorPickerActivity;
import com.jalrafen.audiobible.activity.FontPickerActivity;
import com.jalrafen.audiobible.activity.GeneralSettingsActivity;
import com.jalrafen.audiobible.activity.IndicatorStylePickerActivity;
import com.jalrafen.audiobible.activity.MainActivity;
import com.jalrafen.audiobible.view.StyleableWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Font, size, text colour and verse indicator style picked in the settings reach the Bible tab's text. */
@RunWith(RobolectricTestRunner.class)
public class TextSettingsTest {
    @Test
    public void pickedFontSizeColourAndIndicatorShowOnTheBibleText() throws Exception {
        MainActivity main = TestApp.startMain();
        GeneralSettingsActivity settings = SettingsScreen.open(main);

        SettingsScreen.tap(settings, "font");
        ActivityController<FontPickerActivity> font = Robolectric.buildActivity(FontPickerActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup();
        // Laid out first so the font list has child views to click.
        TestApp.layout(font.get());
        ListView fonts = font.get().findViewById(R.id.font_picker_list_view);
        fonts.performItemClick(fonts.getChildAt(1), 1, 1); // Serif
        SeekBar size = font.get().findViewById(R.id.font_picker_size_seek_bar);
        // A right-arrow key press moves the seek bar up by its key progress increment.
        size.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        // The test expects that single step to add the increment to 16 points. With an increment
        // of 2, for example, the label must read "Size: 18 pt" and the font row "18pt, Serif".
        int points = 16 + size.getKeyProgressIncrement();
        assertEquals("Size: " + points + " pt", ((TextView) font.get().findViewById(R.id.font_picker_size_text_view)).getText().toString());
        // Each picker is finished and torn down before the next settings row is tapped.
        font.get().finish();
        font.pause().stop().destroy();

        SettingsScreen.tap(settings, "textColor");
        ActivityController<ColorPickerActivity> colour = Robolectric.buildActivity(ColorPickerActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup();
        colour.get().findViewById(R.id.color_picker_color_button_blue).performClick();
        colour.get().finish();
        colour.pause().stop().destroy();

        SettingsScreen.tap(settings, "currentVerseIndicatorStyle");
        ActivityController<IndicatorStylePickerActivity> style = Robolectric.buildActivity(IndicatorStylePickerActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup();
        style.get().findViewById(R.id.indicator_style_picker_underline_button).performClick();
        style.get().finish();
        style.pause().stop().destroy();

        // The blue button's colour is read from the same resource that the row and text assertions
        // compare against.
        int blue = ContextCompat.getColor(settings, R.color.blue_color);
        // The font row's summary has no space before "pt", unlike the picker's size label.
        assertTrue(TestApp.visibleTexts(SettingsScreen.row(settings, "font")).contains(points + "pt, Serif"));
        assertTrue(TestApp.visibleTexts(SettingsScreen.row(settings, "currentVerseIndicatorStyle")).contains(settings.getString(R.string.underline)));
        // The colour row shows its colour as the background of a GradientDrawable swatch, and the
        // default colour of that drawable's colour list must be blue.
        GradientDrawable swatch = (GradientDrawable) SettingsScreen.row(settings, "textColor")
                .findViewById(R.id.color_preference_swatch).getBackground();
        assertEquals(blue, swatch.getColor().getDefaultColor());

        // The Bible tab is selected and laid out before its text view's font, size and colour are
        // read.
        main.findViewById(R.id.main_tab_bible).performClick();
        TestApp.layout(main);
        StyleableWebView text = SettingsScreen.bibleText(main);
        assertEquals("Serif", text.getFont());
        assertEquals(points, text.getFontSize());
        assertEquals(blue, text.getTextColor());
    }
}
