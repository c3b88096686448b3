/*
 * Checks the life of a note on a verse. A note saved empty is not kept, and a note with text marks
 * its verse on the page. The note is then listed on the Notes screen, edited there, opened at its
 * verse on the Bible tab and deleted. The page's script calls are recorded by the BookmarksTest
 * shadow and read to check the marks.
 */
package com.jalrafen.audiobible.activity;

import static com.jalrafen.audiobible.activity.BookmarksTest.clickCard;
import static com.jalrafen.audiobible.activity.BookmarksTest.find;
import static com.jalrafen.audiobible.activity.BookmarksTest.menu;
import static com.jalrafen.audiobible.activity.BookmarksTest.open;
import static com.jalrafen.audiobible.activity.BookmarksTest.pageLoaded;
import static com.jalrafen.audiobible.activity.BookmarksTest.scripts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.TestApp;
import com.jalrafen.audiobible.data.bible.BiblePosition;
import com.jalrafen.audiobible.data.settings.UserSettings;
import com.jalrafen.audiobible.data.usercontent.UserContentManager;
import com.jalrafen.audiobible.fragment.PlayerFragment;
import com.jalrafen.audiobible.fragment.UserContentFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.List;

/** Notes: an empty note is not kept; a note written on a verse is marked, listed, edited, opened, deleted. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BookmarksTest.PageScripts.class)
public class UserNotesTest {
    @Test
    public void noteAddListEditOpenDelete() throws Exception {
        MainActivity main = TestApp.startMain();
        main.findViewById(R.id.main_tab_bible).performClick();
        PlayerFragment player = main.getBibleTabFragment();
        pageLoaded(player);

        // Index 3 is the fourth verse, listed below as Genesis 1:4; saving with no text must leave
        // no note.
        player.onUserNoteRequest(3);
        menu(open(main, UserNoteEditorActivity.class), "Save");
        assertTrue(UserContentManager.manager().getUserNotes().isEmpty());

        // Clears the recorded page scripts, so the indicator calls read below come only from the
        // next save.
        BookmarksTest.PageScripts.scripts.clear();
        player.onUserNoteRequest(3);
        UserNoteEditorActivity editor = open(main, UserNoteEditorActivity.class);
        ((EditText) editor.findViewById(R.id.user_note_editor_edit_text)).setText("Light divided from darkness");
        menu(editor, "Save");
        List<String> indicators = scripts("setElementNotesIndiciatorVisible(");
        // Each indicator call ends with its visibility: the fourth call must turn the mark on and
        // the third must leave it off.
        assertTrue(indicators.get(3).endsWith("true)") && indicators.get(2).endsWith("false)"));

        main.findViewById(R.id.main_tab_user_content).performClick();
        TestApp.layout(main);
        // Position 0 clicks the card itself rather than a button on it.
        clickCard(find(main, UserContentFragment.class), "Notes", 0);
        UserNotesActivity list = open(main, UserNotesActivity.class);
        View screen = TestApp.layout(list);
        assertTrue(TestApp.visibleTexts(screen).containsAll(List.of("Genesis 1:4", "Light divided from darkness")));

        // The card is expanded before its edit button is clicked.
        clickCard(screen, "Genesis 1:4", R.id.user_note_card_expand_button);
        clickCard(screen, "Genesis 1:4", R.id.user_note_card_edit_button);
        // The list starts the editor for a result, so the test builds the editor from that intent
        // and then hands the editor's result code back to the list.
        Intent edit = shadowOf(list).getNextStartedActivityForResult().intent;
        editor = Robolectric.buildActivity(UserNoteEditorActivity.class, edit).setup().get();
        ((EditText) editor.findViewById(R.id.user_note_editor_edit_text)).setText("God saw the light");
        menu(editor, "Save");
        shadowOf(list).receiveResult(edit, shadowOf(editor).getResultCode(), null);
        assertTrue(TestApp.visibleTexts(TestApp.layout(list)).contains("God saw the light"));

        // Clicking the card starts an intent that is handed to the main screen, which must select
        // the note's verse, index 3.
        clickCard(screen, "Genesis 1:4", 0);
        main.onNewIntent(shadowOf(list).getNextStartedActivity());
        ShadowLooper.idleMainLooper();
        assertEquals(player.getBiblePositionForVerseIndex(3), UserSettings.getObject("currentlySelectedBibleVerse", BiblePosition.class));

        clickCard(screen, "Genesis 1:4", R.id.user_note_card_delete_button);
        // Advances the main looper three seconds after the delete, so its delayed work has run
        // before the notes are checked empty.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(UserContentManager.manager().getUserNotes().isEmpty());
    }
}
