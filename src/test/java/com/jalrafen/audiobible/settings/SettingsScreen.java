/*
 * Helpers that drive the settings screen the way a user does. open empties the main activity's
 * queue of started intents, opens the side drawer, clicks the Settings entry and builds
 * GeneralSettingsActivity from the intent that click started. tap and row find a setting's row in
 * the preference list by its key, and tap also clicks it. fragment returns the framework
 * PreferenceFragment that owns that list, and bibleText finds the Bible tab's text view. The
 * lookups lay the activity out before reading list children, so the rows exist as views.
 */
package com.jalrafen.audiobible.settings;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.ListView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.TestApp;
import com.jalrafen.audiobible.activity.GeneralSettingsActivity;
import com.jalrafen.audiobible.activity.MainActivity;
import com.jalrafen.audiobible.fragment.PlayerFragment;
import com.jalrafen.audiobible.view.StyleableWebView;

import org.robolectric.Robolectric;

/** Opens the settings as a user does (side menu, "Settings") and taps its rows. */
final class SettingsScreen {
    private SettingsScreen() {
    }

    static GeneralSettingsActivity open(MainActivity main) {
        // Discards every intent the main activity has started so far, so the next one taken is the
        // one the Settings click starts.
        while (shadowOf(main).getNextStartedActivity() != null) {
            // the permission requests of the start
        }
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        // The drawer is opened without animation and then laid out, so its menu rows become real
        // child views.
        TestApp.layout(main);
        ListView menu = main.findViewById(R.id.player_menu_list_view);
        // Only visible rows are children. The adapter position is the first visible position plus
        // the child index; for example, child 2 with position 3 first visible clicks adapter item
        // 5.
        for (int i = 0; i < menu.getChildCount(); i++) {
            if (TestApp.visibleTexts(menu.getChildAt(i)).contains(main.getString(R.string.settings))) {
                int position = menu.getFirstVisiblePosition() + i;
                menu.performItemClick(menu.getChildAt(i), position, menu.getItemIdAtPosition(position));
            }
        }
        // After the drain, the next started intent is the settings screen's, which is built and
        // laid out before it is returned.
        Intent intent = shadowOf(main).getNextStartedActivity();
        GeneralSettingsActivity settings = Robolectric.buildActivity(GeneralSettingsActivity.class, intent).setup().get();
        TestApp.layout(settings);
        return settings;
    }

    /** Taps the row of the setting with this key; returns the row's view. */
    static View tap(GeneralSettingsActivity settings, String key) {
        // The row must be on screen. The child index is the adapter position minus the first
        // visible position, and a row scrolled out of view has no child view.
        ListView list = fragment(settings).getView().findViewById(android.R.id.list);
        TestApp.layout(settings);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                View row = list.getChildAt(i - list.getFirstVisiblePosition());
                list.performItemClick(row, i, list.getAdapter().getItemId(i));
                return row;
            }
        }
        // A key that is not in the adapter fails the test here, whereas row returns null.
        throw new AssertionError("no row " + key);
    }

    /**
     * The same lookup as tap, without the click; returns null when no preference has this key.
     */
    static View row(GeneralSettingsActivity settings, String key) {
        TestApp.layout(settings);
        ListView list = fragment(settings).getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                return list.getChildAt(i - list.getFirstVisiblePosition());
            }
        }
        return null;
    }

    /** The Bible tab's text view. */
    static StyleableWebView bibleText(MainActivity main) {
        // Returns the StyleableWebView inside the first PlayerFragment among the activity's
        // support fragments, or null if there is none.
        for (Fragment tab : main.getSupportFragmentManager().getFragments()) {
            if (tab instanceof PlayerFragment) {
                return TestApp.find(tab.getView(), StyleableWebView.class);
            }
        }
        return null;
    }

    /**
     * PreferenceFragment is an android.app fragment, so it is found through the framework fragment
     * manager rather than the support one.
     */
    static PreferenceFragment fragment(GeneralSettingsActivity settings) {
        return (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.settings_fragment_container);
    }
}
