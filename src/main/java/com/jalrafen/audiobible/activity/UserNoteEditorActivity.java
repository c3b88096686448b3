/*
 * Edits the note for the BiblePosition passed in the intent extra POSITION: it loads the stored
 * note, or starts a new one at a copy of that position, shows the verse title and plain text above
 * an editable field, and hands the note to the base editor so its tags can be edited too. The base
 * editor asks hasContentChanges and calls saveContentChanges when saving; both compare against
 * _originalText, which is updated after each successful save.
 */
package com.jalrafen.audiobible.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.data.bible.Bible;
import com.jalrafen.audiobible.data.bible.BiblePosition;
import com.jalrafen.audiobible.data.bible.Library;
import com.jalrafen.audiobible.data.usercontent.UserContentManager;
import com.jalrafen.audiobible.data.usercontent.UserNote;
import com.jalrafen.audiobible.manager.Managers;

/**
 * Edits the user's note for the verse position given in the intent.
 */
public class UserNoteEditorActivity extends UserContentEditorActivity
{
    public static final String POSITION = "position";

    private UserNote _userNote;
    /**
     * The text as last stored; "" for a note not stored yet.
     */
    private String _originalText;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Layout and content are only set up for an activity that is not already finishing, the
        // same check the base class makes in onPostCreate.
        if (!isFinishing())
        {
            setContentView(R.layout.activity_user_note_editor);
            setTitle(R.string.user_note_editor_activity_title);

            // setup runs first because the base class shows the Tags item only once setUserContent
            // has given it content.
            setup(getIntent());
            setTagsEnabled(true);
        }
    }

    private String getUpdatedText()
    {
        EditText editText = findViewById(R.id.user_note_editor_edit_text);
        // A missing field reads as "", which matches the "" original of a new note, so it counts
        // as unchanged.
        return editText != null ? editText.getText().toString() : "";
    }

    @Override
    protected boolean hasContentChanges()
    {
        // For a new note the original is "", so typing "Amen" counts as a change; with no position
        // in the intent _userNote stays null and Back simply leaves.
        return _userNote != null && !getUpdatedText().equals(_originalText);
    }

    @Override
    protected boolean saveContentChanges()
    {
        _userNote.text = getUpdatedText();

        if (Managers.get(UserContentManager.class).setUserNote(_userNote, false))
        {
            // The stored text becomes the new original, so a later check sees no unsaved change.
            _originalText = _userNote.text;
            return true;
        }

        return false;
    }

    private void setup(Intent intent)
    {
        // Without this extra nothing is loaded or shown, and _userNote stays null.
        BiblePosition position = intent.getParcelableExtra(POSITION);
        if (position != null)
        {
            Bible bible = Managers.get(Library.class).getCurrentBible();

            _userNote = Managers.get(UserContentManager.class).getUserNote(position);
            if (_userNote == null)
            {
                _userNote = new UserNote();
                // The note gets its own copy of the position instead of sharing the object read
                // from the intent.
                _userNote.position = position.copy();
            }
            // A stored note with null text is treated as empty text.
            _originalText = (_userNote.text != null ? _userNote.text : "");
            setUserContent(_userNote);

            TextView positionTextView = findViewById(R.id.user_note_editor_verse_position_text_view);
            positionTextView.setText(bible.getPositionTitle(position, Bible.PositionTitleFormat.FULL));

            TextView verseTextView = findViewById(R.id.user_note_editor_verse_text_view);
            verseTextView.setText(bible.getVerse(position).getPlainText());

            EditText editText = findViewById(R.id.user_note_editor_edit_text);
            editText.setText(_originalText);
        }
    }
}
