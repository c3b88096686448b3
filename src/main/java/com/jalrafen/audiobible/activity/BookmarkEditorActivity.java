/*
 * Edits the title text of a bookmark on one bible verse, given as a BiblePosition intent extra.
 * setup loads the existing bookmark or creates one at a copy of the position, then shows the book
 * color, position title and verse text, and fills the edit field with the bookmark text or, if
 * none, the verse text. The overrides of UserContentEditorActivity report whether the field
 * differs from the stored baseline and save it through UserContentManager, updating that baseline
 * on success.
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
import com.jalrafen.audiobible.data.usercontent.Bookmark;
import com.jalrafen.audiobible.data.usercontent.UserContentManager;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.widget.CircleView;

public class BookmarkEditorActivity extends UserContentEditorActivity
{
    public static final String POSITION = "position";

    private Bookmark _bookmark;
    /**
     * Baseline for change detection; null when the bookmark has no text yet.
     */
    private String _originalTitle;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (!isFinishing())
        {
            setContentView(R.layout.activity_bookmark_editor);

            setTitle(R.string.bookmark_editor_activity_title);

            setup(getIntent());
            setTagsEnabled(true);
        }
    }

    private String getUpdatedBookmarkTitle()
    {
        String bookmarkTitle = "";

        EditText editText = findViewById(R.id.bookmark_editor_edit_text);
        if (editText != null)
        {
            bookmarkTitle = editText.getText().toString();
        }

        return bookmarkTitle;
    }

    @Override
    protected boolean hasContentChanges()
    {
        // A null baseline always counts as a change, so a bookmark without text can be saved even
        // while the field still shows the prefilled verse text.
        return _originalTitle == null || getUpdatedBookmarkTitle().compareTo(_originalTitle) != 0;
    }

    @Override
    protected boolean saveContentChanges()
    {
        _bookmark.text = getUpdatedBookmarkTitle();
        // The baseline moves only on a successful save, so a failed save keeps reporting changes.
        if (Managers.get(UserContentManager.class).setBookmark(_bookmark, false))
        {
            _originalTitle = _bookmark.text;
            return true;
        }

        return false;
    }

    private void loadBookmark(BiblePosition position)
    {
        UserContentManager manager = Managers.get(UserContentManager.class);

        _bookmark = manager.getBookmark(position);

        if (_bookmark == null)
        {
            _bookmark = new Bookmark();
            // The new bookmark holds its own copy of the position instead of the object read from
            // the intent.
            _bookmark.position = position.copy();
        }

        _originalTitle = _bookmark.text;

        setUserContent(_bookmark);
    }

    private void setup(Intent intent)
    {
        BiblePosition position = intent.getParcelableExtra(POSITION);
        // Without a position extra nothing is loaded or shown.
        if (position != null)
        {
            Library library = Managers.get(Library.class);
            Bible bible = library.getCurrentBible();
            String verseText = bible.getVerse(position).getPlainText();

            loadBookmark(position);

            CircleView circleView = findViewById(R.id.bookmark_editor_verse_position_indicator);
            if (circleView != null)
            {
                // Set the default color to that of the selected position
                int defaultColor = bible.getBook(position).getColor();
                circleView.setBackgroundColor(defaultColor);
            }

            TextView textView = findViewById(R.id.bookmark_editor_verse_position_text_view);
            if (textView != null)
            {
                String positionTitle = bible.getPositionTitle(position, Bible.PositionTitleFormat.SHORT);
                // Example: "John 3:16" gives " 3:16", leaving "John", then "JOHN\n 3:16"; the
                // short title needs a space, and the verse part keeps its leading one.
                String verseNumberText = positionTitle.substring( positionTitle.lastIndexOf(' '));
                positionTitle = positionTitle.replace(verseNumberText,"");
                positionTitle = positionTitle.toUpperCase();
                positionTitle += "\n" + verseNumberText;
                textView.setText(positionTitle);
            }

            textView = findViewById(R.id.bookmark_editor_verse_text_view);
            if (textView != null)
            {
                textView.setText(verseText);
            }

            EditText editText = findViewById(R.id.bookmark_editor_edit_text);
            if (editText != null)
            {
                // Saved text takes priority; otherwise the verse text is offered as the starting
                // title.
                if (_bookmark.text != null)
                {
                    editText.setText(_bookmark.text);
                }
                else
                {
                    editText.setText(verseText);
                }
            }
        }
    }
}
