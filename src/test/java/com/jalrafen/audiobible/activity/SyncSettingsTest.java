/*
 * Checks that turning bookmark sync off on the sync settings screen keeps a new bookmark off the
 * server while a new note still syncs. The test signs in and waits for the sign-in's syncs to end.
 * It turns the bookmark option off by tapping its row, then saves a bookmark and a note on the
 * first verse and presses the sync button. It then checks that the server holds the note and no
 * bookmark, and that the screen shows the sync manager's last sync time. The tap helper clicks the
 * list row that holds a given preference and then drains the main looper.
 */
package com.jalrafen.audiobible.activity;

import static com.jalrafen.audiobible.activity.BookmarksTest.menu;
import static com.jalrafen.audiobible.activity.BookmarksTest.open;
import static com.jalrafen.audiobible.activity.BookmarksTest.pageLoaded;
import static com.jalrafen.audiobible.login.Accounts.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.TestApp;
import com.jalrafen.audiobible.data.settings.UserSettings;
import com.jalrafen.audiobible.data.sync.SyncManager;
import com.jalrafen.audiobible.data.tracker.TrackerSyncer;
import com.jalrafen.audiobible.fragment.PlayerFragment;
import com.jalrafen.audiobible.login.Accounts;
import com.jalrafen.standin.UserContentStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * Sync settings: with bookmark sync turned off on the Sync settings screen, "Sync now" sends the
 * new note but keeps the new bookmark on the device.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BookmarksTest.PageScripts.class)
public class SyncSettingsTest {
    @Test
    public void bookmarkSyncTurnedOff() throws Exception {
        // Server for the user's content; the test later reads its stored items by account and by
        // kind.
        UserContentStandIn server = UserContentStandIn.start();
        MainActivity main = TestApp.startMain();
        Accounts.signIn("orpah@example.org", "kinsman", "Ruth", "Moab");
        // The options stay disabled while the content or the tracker sync of the sign-in runs.
        until("the sign-in syncs end", () -> !SyncManager.INSTANCE.isSyncing() && !TrackerSyncer.INSTANCE.isSyncing());

        // Opened only after the sign-in syncs end, so the option tapped below can take effect.
        SyncSettingsActivity settings = Robolectric.buildActivity(SyncSettingsActivity.class).setup().get();
        TestApp.layout(settings);
        PreferenceFragment options = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.settings_fragment_container);
        // Sync is on after sign-in; the tracker option is not offered, while the Bookmarks row is.
        assertTrue(((ToggleButton) settings.findViewById(R.id.sync_toggle)).isChecked());
        assertNull(options.findPreference("contentSyncTrackers"));
        assertTrue(TestApp.visibleTexts(TestApp.layout(settings)).contains("Bookmarks"));
        // Tapping the row, rather than setting the value, runs the preference's own click
        // handling, which must store false under the same key.
        tap(options, options.findPreference("contentSyncBookmarks"));
        assertFalse(UserSettings.getBoolean("contentSyncBookmarks"));

        main.findViewById(R.id.main_tab_bible).performClick();
        PlayerFragment player = main.getBibleTabFragment();
        pageLoaded(player);
        // Index 0 is the page's first verse; both the bookmark and the note go on it and are saved
        // from their editors' Save menu item.
        player.onBookmarkRequest(0);
        menu(open(main, BookmarkEditorActivity.class), "Save");
        player.onUserNoteRequest(0);
        UserNoteEditorActivity note = open(main, UserNoteEditorActivity.class);
        ((EditText) note.findViewById(R.id.user_note_editor_edit_text)).setText("The beginning");
        menu(note, "Save");

        settings.findViewById(R.id.sync_button).performClick();
        // Polls for the note, then for the sync to end, so the bookmark check runs after the whole
        // sync and not just after the note arrived.
        until("the note reaches the server", () -> server.items("orpah@example.org", "note").size() == 1);
        until("the sync ends", () -> !SyncManager.INSTANCE.isSyncing());
        assertTrue(server.items("orpah@example.org", "bookmark").isEmpty());
        // The shown time must equal the manager's and must not be Never, so a finished sync was
        // recorded.
        assertEquals(SyncManager.INSTANCE.getLastSyncTime(), ((TextView) settings.findViewById(R.id.last_sync_time)).getText().toString());
        assertFalse("Never".equals(SyncManager.INSTANCE.getLastSyncTime()));
    }

    /** Taps the preference's row in the settings list, as a finger does. */
    private static void tap(PreferenceFragment options, Preference preference) {
        // Rows are found through the platform list id, and each adapter item is compared by
        // identity with the preference.
        ListView list = options.getView().findViewById(android.R.id.list);
        // Scans every adapter position; a preference that is not listed fails the test instead of
        // tapping nothing.
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i) == preference) {
                // getChildAt takes an index among the rows on screen, so the position is offset by
                // the first visible one: position 5 with position 2 shown first is child 3.
                list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, list.getItemIdAtPosition(i));
                // Drains the main looper so the click's handlers, such as storing the new value,
                // have run before the caller checks.
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError(preference.getKey() + " not listed");
    }
}
