/*
 * Exercises the on-device playlist editor: two sections are added, verses are picked into them
 * through the fast picker, the second section is renamed, and a verse is dragged above another. It
 * then checks that a save without a name is refused, saves under a name, and plays the result on
 * the Bible tab from its first verse into its second section before leaving it. Editor rows are
 * addressed by ListView child index, so each step relies on the rows the earlier steps created.
 * Intents and activity results are passed along by hand because Robolectric only records started
 * activities.
 */
package com.jalrafen.audiobible.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.TestApp;
import com.jalrafen.audiobible.fragment.OnDevicePlaylistsFragment;
import com.jalrafen.audiobible.fragment.PlaylistsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

/**
 * Create, edit and play: on the Playlists tab the user makes a playlist of two sections over
 * the bundled Bible (verses picked in the fast picker), renames the second section, drags a verse
 * up, is refused a save without a name, saves, plays it on the Bible tab on to its second section
 * and leaves it.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistEditTest {
    @Test
    public void createEditPlayAndExitPlaylist() throws Exception {
        MainActivity main = TestApp.startMain();
        main.findViewById(R.id.main_tab_playlists).performClick();
        TestApp.layout(main);
        onDevice(main).requireView().findViewById(R.id.card_list_fab).performClick();
        Intent editorIntent = shadowOf(main).getNextStartedActivity();
        // Activities the app starts first come before the editor's intent, so they are skipped
        // until the editor shows up.
        while (!PlaylistEditorActivity.class.getName().equals(editorIntent.getComponent().getClassName())) {
            editorIntent = shadowOf(main).getNextStartedActivity(); // the permission requests of the start
        }

        PlaylistEditorActivity editor = Robolectric.buildActivity(PlaylistEditorActivity.class, editorIntent).setup().get();
        editor.findViewById(R.id.playlist_editor_add_section_button).performClick();
        editor.findViewById(R.id.playlist_editor_add_section_button).performClick();
        // After two picks into the header at row 0, its two verses push the second section's
        // header to row 3, which the third pick and the rename both use.
        pickVerse(editor, 0, 1);
        pickVerse(editor, 0, 2);
        pickVerse(editor, 3, 3);
        ListView list = editor.findViewById(R.id.playlist_editor_list_view);
        list.getChildAt(3).findViewById(R.id.playlist_editor_section_header_rename_button).performClick();
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.edit_text)).setText("Evening");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Row 2 holds Genesis 1:2 and row 1 Genesis 1:1, so the drag swaps the first section's
        // verses.
        drag(editor, list, 2, 1);
        List<String> rows = TestApp.visibleTexts(list);
        // These indexes count visible texts across every row, not rows, so they shift if any row
        // shows more or fewer texts.
        assertEquals(List.of("Genesis 1:2", "Genesis 1:1", "Evening", "Genesis 1:3"),
                List.of(rows.get(4), rows.get(5), rows.get(6), rows.get(10)));

        shadowOf(editor).clickMenuItem(2); // Save
        // The idle lets the error dialog appear; the editor must still be open after the refused
        // save.
        ShadowLooper.idleMainLooper();
        assertEquals(editor.getString(R.string.playlist_editor_error_no_name),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        assertFalse(editor.isFinishing());
        ((EditText) editor.findViewById(R.id.playlist_editor_title_edit_text)).setText("Morning and evening");
        shadowOf(editor).clickMenuItem(2);
        ShadowLooper.idleMainLooper();
        assertTrue(editor.isFinishing());

        TestApp.layout(main);
        View card = TestApp.find(onDevice(main).requireView(), RecyclerView.class).findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Morning and evening", ((TextView) card.findViewById(R.id.playlist_card_title_text_view)).getText().toString());
        card.performClick();
        main.onNewIntent(shadowOf(main).getNextStartedActivity());
        // Play starts at Genesis 1:2, which shows that the dragged order was saved.
        assertEquals("Morning and evening - Genesis 1:2", playerTitle(main));
        // The next-chapter button moves on to the second section's verse.
        main.getBibleTabFragment().requireView().findViewById(R.id.player_next_chapter_button).performClick();
        assertEquals("Morning and evening - Genesis 1:3", playerTitle(main));
        main.onNewIntent(new Intent(main, MainActivity.class).setAction(MainActivity.ACTION_EXIT_PLAYLIST));
        // Leaving the playlist returns the player to the Bible's own position.
        assertEquals("Genesis 1:1", playerTitle(main));
    }

    /** Adds a verse of Genesis 1 to the section whose header is the given row, through the fast picker. */
    private static void pickVerse(PlaylistEditorActivity editor, int sectionRow, int verse) {
        ListView list = editor.findViewById(R.id.playlist_editor_list_view);
        TestApp.layout(editor);
        list.getChildAt(sectionRow).findViewById(R.id.playlist_editor_section_header_add_button).performClick();
        // The picker is started for a result, so the intent is taken from the result queue and its
        // result is passed back to the editor below.
        Intent pick = shadowOf(editor).getNextStartedActivityForResult().intent;
        FastPickerActivity picker = Robolectric.buildActivity(FastPickerActivity.class, pick).setup().get();
        for (int level = 0; level < 3; level++) {
            TestApp.layout(picker);
            List<Fragment> levels = picker.getSupportFragmentManager().getFragments();
            // The newest fragment is the current level of the picker.
            RecyclerView grid = TestApp.find(levels.get(levels.size() - 1).requireView(), RecyclerView.class);
            // after each level's header: Genesis, chapter 1, then the verse
            grid.findViewHolderForAdapterPosition(level == 2 ? verse : 1).itemView.performClick();
            ShadowLooper.idleMainLooper();
        }
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // Robolectric does not carry a finished activity's result back, so it is delivered to the
        // editor here.
        shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        TestApp.layout(editor);
    }

    /** Long-presses a row and drags it up onto another row, as a finger would, the screen redrawn between. */
    private static void drag(Activity activity, ListView list, int from, int to) {
        View row = list.getChildAt(from);
        // Ten pixels in from the right edge.
        float x = row.getWidth() - 10; // on the row's text, away from its delete button
        float y = row.getTop() + row.getHeight() / 2f;
        // The finger goes up by the gap between the two rows' tops plus one pixel; with rows 100
        // high and tops at 200 and 100, y is 250 and toY is 149, just above the target row's
        // middle.
        float toY = y - (row.getTop() - list.getChildAt(to).getTop()) - 1;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // the long press as the list hands it on (its timed check wants window focus, which the host never gives)
        list.getOnItemLongClickListener().onItemLongClick(list, row, from, list.getItemIdAtPosition(from));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, x, toY, 0));
        // Laying out between move and up lets the list redraw with the row in its new place before
        // the drop.
        TestApp.layout(activity);
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, x, toY, 0));
        TestApp.layout(activity);
    }

    private static String playerTitle(MainActivity main) {
        // A layout first so the title text is current.
        TestApp.layout(main);
        return ((TextView) main.getBibleTabFragment().requireView().findViewById(R.id.player_position_text_view)).getText().toString();
    }

    /**
     * Searches the Playlists tab's child fragments for the on-device page; HistoryTest uses it
     * too, and it fails the test if the page is not there.
     */
    static OnDevicePlaylistsFragment onDevice(MainActivity main) {
        for (Fragment tab : main.getSupportFragmentManager().getFragments()) {
            if (tab instanceof PlaylistsFragment) {
                for (Fragment page : tab.getChildFragmentManager().getFragments()) {
                    if (page instanceof OnDevicePlaylistsFragment) {
                        return (OnDevicePlaylistsFragment) page;
                    }
                }
            }
        }
        throw new AssertionError("no on-device playlists page");
    }
}
