/*
 * Creates a tag from the bookmark editor's tag dialog and saves a tagged bookmark on verse index 0
 * and an untagged one on index 1. It then edits the first bookmark's text and checks the tag's
 * card on the Tags screen: its count, the bookmark list it opens, and its deletion. button clicks
 * a button on the latest dialog and runs the main looper, so the dialog it opens exists before the
 * next step; CloudSyncTest uses it too.
 */
package com.jalrafen.audiobible.activity;

import static com.jalrafen.audiobible.activity.BookmarksTest.clickCard;
import static com.jalrafen.audiobible.activity.BookmarksTest.find;
import static com.jalrafen.audiobible.activity.BookmarksTest.menu;
import static com.jalrafen.audiobible.activity.BookmarksTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.TestApp;
import com.jalrafen.audiobible.data.usercontent.UserContentManager;
import com.jalrafen.audiobible.fragment.PlayerFragment;
import com.jalrafen.audiobible.fragment.UserContentFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Tags: a new tag given to a bookmark in its editor; the tag listed with its count, its
 * bookmarks opened from it (only the tagged one), the tag kept when the bookmark is edited, then deleted.
 */
@RunWith(RobolectricTestRunner.class)
public class TagsTest {
    @Test
    public void tagBookmarkListByTagDelete() throws Exception {
        MainActivity main = TestApp.startMain();
        main.findViewById(R.id.main_tab_bible).performClick();
        PlayerFragment player = main.getBibleTabFragment();

        // Index 0 becomes Genesis 1:1 in the list checked below, and index 1 becomes Genesis 1:2.
        player.onBookmarkRequest(0);
        BookmarkEditorActivity editor = open(main, BookmarkEditorActivity.class);
        menu(editor, "Tags");
        button(DialogInterface.BUTTON_NEUTRAL); // New tag
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edit_text)).setText("Creation");
        button(DialogInterface.BUTTON_POSITIVE);
        button(DialogInterface.BUTTON_POSITIVE); // the tag list again, the new tag chosen
        menu(editor, "Save");
        player.onBookmarkRequest(1);
        // This bookmark is saved without a tag, so it must not appear under the tag.
        menu(open(main, BookmarkEditorActivity.class), "Save");

        player.onBookmarkRequest(0); // edited again: the tag stays with the bookmark
        editor = open(main, BookmarkEditorActivity.class);
        ((EditText) editor.findViewById(R.id.bookmark_editor_edit_text)).setText("The beginning");
        menu(editor, "Save");

        main.findViewById(R.id.main_tab_user_content).performClick();
        TestApp.layout(main);
        clickCard(find(main, UserContentFragment.class), "Tags", 0);
        TagsActivity tags = open(main, TagsActivity.class);
        View screen = TestApp.layout(tags);
        clickCard(screen, "Creation", R.id.tag_card_expand_button);
        TestApp.layout(tags);
        // The count is 1, not 2: only the first bookmark has the tag, and editing its text kept
        // it.
        assertEquals("1", ((TextView) screen.findViewById(R.id.tag_card_bookmarks_count_text_view)).getText().toString());

        clickCard(screen, "Creation", R.id.tag_card_bookmarks_button);
        BookmarksActivity bookmarks = open(tags, BookmarksActivity.class);
        List<String> texts = TestApp.visibleTexts(TestApp.layout(bookmarks));
        // The tagged bookmark is listed with both its verse and its edited text.
        assertTrue(texts.contains("Genesis 1:1") && texts.contains("The beginning"));
        assertFalse(texts.contains("Genesis 1:2"));

        // screen is still the Tags screen's decor view, so its card can be used while the bookmark
        // list is open.
        clickCard(screen, "Creation", R.id.tag_card_delete_button);
        // Advances the main looper's clock by three seconds, so any work the delete posts with a
        // delay up to that has run before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(UserContentManager.manager().getTags().isEmpty());
        // Deleting the tag leaves both bookmarks in place.
        assertEquals(2, UserContentManager.manager().getBookmarks().size());
    }

    static void button(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        // Runs what the click posted, so a dialog it opens is already the latest one for the next
        // call.
        ShadowLooper.idleMainLooper();
    }
}
