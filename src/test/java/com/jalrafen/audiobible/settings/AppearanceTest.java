/*
 * Picks the dark appearance through the settings and checks its effects. On the settings screen,
 * the appearance row changes from the system choice to dark and the text colour row becomes
 * disabled. The Bible tab then shows white text on the dark-mode background colour. The picker is
 * built from the intent the settings screen started, and it is torn down before the settings rows
 * are read again.
 */
package com.jalrafen.audiobible.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.TestApp;
import com.jalrafen.audiobible.activity.AppearancePickerActivity;
import com.jalrafen.audiobible.activity.GeneralSettingsActivity;
import com.jalrafen.audiobible.activity.MainActivity;
import com.jalrafen.audiobible.view.StyleableWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The dark appearance picked in the settings darkens the Bible text and locks the colour settings. */
@RunWith(RobolectricTestRunner.class)
public class AppearanceTest {
    @Test
    public void darkAppearanceShowsOnTheBibleText() throws Exception {
        MainActivity main = TestApp.startMain();
        GeneralSettingsActivity settings = SettingsScreen.open(main);
        // Before anything is picked, the appearance row shows the system setting and the text
        // colour row can still be used.
        assertTrue(TestApp.visibleTexts(SettingsScreen.row(settings, "appearance")).contains(settings.getString(R.string.appearance_system)));
        assertTrue(SettingsScreen.row(settings, "textColor").isEnabled());

        SettingsScreen.tap(settings, "appearance");
        ActivityController<AppearancePickerActivity> picker = Robolectric.buildActivity(AppearancePickerActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup();
        picker.get().findViewById(R.id.appearance_picker_dark_button).performClick();
        // the picker asked to be recreated in the dark theme; the host does it
        picker.recreate();
        // The recreated picker is finished and fully torn down before the settings rows are read
        // again.
        picker.get().finish();
        picker.pause().stop().destroy();

        assertTrue(TestApp.visibleTexts(SettingsScreen.row(settings, "appearance")).contains(settings.getString(R.string.appearance_dark)));
        assertFalse(SettingsScreen.row(settings, "textColor").isEnabled());

        // Selecting the Bible tab and laying out the main screen comes before its text view is
        // read.
        main.findViewById(R.id.main_tab_bible).performClick();
        TestApp.layout(main);
        StyleableWebView text = SettingsScreen.bibleText(main);
        assertEquals(Color.WHITE, text.getTextColor());
        // The background is read from the web view's parent, and the test expects it to be a plain
        // ColorDrawable.
        View book = (View) text.getParent();
        assertEquals(ContextCompat.getColor(main, R.color.bible_dark_mode_background), ((ColorDrawable) book.getBackground()).getColor());
    }
}
