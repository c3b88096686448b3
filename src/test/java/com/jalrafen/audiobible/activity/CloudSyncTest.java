/*
 * Drives one signed-in device through a bookmark with two new tags, a note and a player move, and
 * sends them by broadcasting the background event. It then wipes the local data and settings,
 * starts the app again and logs in to the same account to check that all three come back. leaveApp
 * and freshDevice each wait until SyncManager reports no sync running before they act, so neither
 * triggers a sync nor deletes data while one is still in flight. The test server is queried per
 * account and item type through items(email, type).
 */
package com.jalrafen.audiobible.activity;

import static com.jalrafen.audiobible.activity.BookmarksTest.menu;
import static com.jalrafen.audiobible.activity.BookmarksTest.open;
import static com.jalrafen.audiobible.activity.BookmarksTest.pageLoaded;
import static com.jalrafen.audiobible.activity.TagsTest.button;
import static com.jalrafen.audiobible.login.Accounts.until;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.TestApp;
import com.jalrafen.audiobible.data.bible.BiblePosition;
import com.jalrafen.audiobible.data.settings.AppSettings;
import com.jalrafen.audiobible.data.settings.UserSettings;
import com.jalrafen.audiobible.data.sync.SyncItemDatabase;
import com.jalrafen.audiobible.data.sync.SyncManager;
import com.jalrafen.audiobible.data.usercontent.UserContentManager;
import com.jalrafen.audiobible.fragment.PlayerFragment;
import com.jalrafen.audiobible.login.Accounts;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.standin.UserContentStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/**
 * Signed in, a user bookmarks a verse (with two tags), writes a note and moves the player; leaving the app
 * sends them to the server, and a second device (fresh local data, same account) receives them when
 * it signs in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BookmarksTest.PageScripts.class)
public class CloudSyncTest {
    @Test
    public void contentAndPositionReachSecondDevice() throws Exception {
        // Started before the app, so the sign-in and every sync below reach it.
        UserContentStandIn server = UserContentStandIn.start();
        MainActivity main = TestApp.startMain();
        UserSettings.setBoolean("contentSyncReadingPosition", true); // ticked in Sync settings (off by default)
        Accounts.signIn("ruth@example.org", "gleaning", "Ruth", "Moab");

        main.findViewById(R.id.main_tab_bible).performClick();
        PlayerFragment player = main.getBibleTabFragment();
        // The indexes used below select the verse: 0 for the bookmark, 1 for the note and 2 for
        // the position, which the second device must end up showing as verse 2.
        pageLoaded(player);
        player.onBookmarkRequest(0);
        BookmarkEditorActivity bookmark = open(main, BookmarkEditorActivity.class);
        ((EditText) bookmark.findViewById(R.id.bookmark_editor_edit_text)).setText("Creation");
        menu(bookmark, "Tags"); // two new tags, both chosen
        // Each pass opens the new-tag dialog with the neutral button, names the tag and confirms
        // it; the positive button after the loop closes the tag list with both tags chosen.
        for (String tag : new String[] {"Heavens", "Earth"}) {
            button(DialogInterface.BUTTON_NEUTRAL);
            ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edit_text)).setText(tag);
            button(DialogInterface.BUTTON_POSITIVE);
        }
        button(DialogInterface.BUTTON_POSITIVE);
        menu(bookmark, "Save");
        player.onUserNoteRequest(1);
        UserNoteEditorActivity note = open(main, UserNoteEditorActivity.class);
        ((EditText) note.findViewById(R.id.user_note_editor_edit_text)).setText("Without form");
        menu(note, "Save");
        player.onVerseSelected(2);

        // The background broadcast is what starts the upload; nothing is sent before it.
        leaveApp();
        // The position travels as a setting item keyed playerposition, and only because
        // contentSyncReadingPosition was set above.
        until("the server holds the bookmark, the note and the position", () ->
                server.items("ruth@example.org", "bookmark").size() == 1 && server.items("ruth@example.org", "note").size() == 1
                        && server.items("ruth@example.org", "setting").containsKey("playerposition"));
        // Tags were entered as Heavens then Earth, yet the server's array is expected in the order
        // ["Earth","Heavens"].
        until("the sync has ended", () -> !SyncManager.INSTANCE.isSyncing());
        assertEquals("[\"Earth\",\"Heavens\"]",
                server.items("ruth@example.org", "bookmark").values().iterator().next().getJSONArray("tags").toString());

        freshDevice();
        TestApp.startMain();
        // freshDevice erased this setting with all the others, so it must be set again before
        // logging in for the position to be pulled.
        UserSettings.setBoolean("contentSyncReadingPosition", true);
        // logIn takes only email and password, for the account the first signIn created on the
        // server.
        Accounts.logIn("ruth@example.org", "gleaning");
        // The sync pulls the notes before the settings, so it must have ended before the position is looked at.
        until("the second device has them", () -> UserContentManager.manager().getUserNotes().size() == 1 && !SyncManager.INSTANCE.isSyncing());
        // get(0) is enough because the first device sent exactly one bookmark.
        assertEquals("Creation", UserContentManager.manager().getBookmarks().get(0).text);
        assertEquals("Without form", UserContentManager.manager().getUserNotes().get(0).text);
        // The verse comes from onVerseSelected(2) on the first device, read back from the synced
        // currentBiblePosition.
        assertEquals(2, UserSettings.getObject("currentBiblePosition", BiblePosition.class).verse);
    }

    /** The app goes to the background, as when the user leaves it. */
    static void leaveApp() throws InterruptedException {
        // Waiting first means the sync that the broadcast triggers begins after any earlier sync
        // has finished, so it sees every change made since.
        until("no sync running", () -> !SyncManager.INSTANCE.isSyncing());
        // The same enteredBackground broadcast is what TrackersTest uses to make the trackers
        // sync.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(new Intent("enteredBackground"));
    }

    /** Another device: the app's local data and settings are gone, as on a new install. */
    private static void freshDevice() throws InterruptedException {
        // Managers are shut down and the sync database closed before it is destroyed, so no open
        // handle points at a deleted database.
        until("no sync running", () -> !SyncManager.INSTANCE.isSyncing());
        Managers.shutdownManagers();
        SyncItemDatabase.Companion.getINSTANCE().close();
        SyncItemDatabase.Companion.destroyDatabase();
        Application app = RuntimeEnvironment.getApplication();
        // listFiles gives null when the folder does not exist; that case is treated as no files.
        File[] prefs = new File(app.getDataDir(), "shared_prefs").listFiles();
        for (File file : prefs == null ? new File[0] : prefs) {
            // Keys are removed through an editor and committed synchronously, instead of deleting
            // the XML files, so preference objects already cached in the process also read as
            // empty; mode 0 is MODE_PRIVATE.
            android.content.SharedPreferences settings = app.getSharedPreferences(file.getName().replace(".xml", ""), 0);
            android.content.SharedPreferences.Editor editor = settings.edit();
            settings.getAll().keySet().forEach(editor::remove);
            editor.commit();
        }
        delete(app.getFilesDir());
        // getDatabasePath("x") only serves to locate the databases folder; its parent is deleted,
        // and the name itself is never used.
        delete(app.getDatabasePath("x").getParentFile());
        // Drains the record of activities the first device started, so later waitForStart calls
        // see only the new device's screens.
        while (org.robolectric.Shadows.shadowOf(app).getNextStartedActivity() != null) {
            // screens the first device opened are not the new device's
        }
        // Settings are read again from the now-empty store, so the next startMain sees a new
        // install's defaults.
        AppSettings.initialize();
        UserSettings.initialize();
    }

    /**
     * Deletes depth-first, because File.delete fails on a folder that still has children; for a
     * plain file, listFiles is null and only the file itself is deleted.
     */
    private static void delete(File file) {
        File[] children = file.listFiles();
        for (File child : children == null ? new File[0] : children) {
            delete(child);
        }
        file.delete();
    }
}
