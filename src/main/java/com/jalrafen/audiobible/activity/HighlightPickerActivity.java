/*
 * Lets the user pick one highlight colour for one or more verse positions passed in the intent
 * under POSITIONS. setup shows the first position's title and verse text, makes this activity the
 * listener of the colour button group, then calls loadHighlight. loadHighlight fetches the first
 * position's existing highlight, or makes a new colourless one, and checks the matching button.
 * Each colour change updates the shared _highlight and repaints the verse preview.
 * hasContentChanges compares against the colour captured at load, and saveContentChanges writes
 * that colour to every position; setup looks up views, so it has to run after setContentView.
 */
package com.jalrafen.audiobible.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.IdRes;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.data.bible.Bible;
import com.jalrafen.audiobible.data.bible.BiblePosition;
import com.jalrafen.audiobible.data.bible.Library;
import com.jalrafen.audiobible.data.bible.Verse;
import com.jalrafen.audiobible.data.usercontent.Highlight;
import com.jalrafen.audiobible.data.usercontent.UserContentManager;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.view.SingleCheckedGroup;
import com.jalrafen.audiobible.widget.CircleView;

import java.util.ArrayList;

public class HighlightPickerActivity extends UserContentEditorActivity implements SingleCheckedGroup.OnCheckedChangeListener {

    public static final String POSITIONS = "positions";

    private ArrayList<BiblePosition> _positions;
    private Highlight _highlight;
    /**
     * Colour as loaded or as last saved, so hasContentChanges reports only unsaved edits.
     */
    private int _originalColor;
    private SingleCheckedGroup _highlightGroup;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // When the activity is already finishing after super.onCreate, no layout is set and setup
        // is skipped.
        if (!isFinishing()) {
            setContentView(R.layout.activity_highlight_picker);
            setTitle(R.string.highlight);
            setup(getIntent());
        }
    }

    @Override
    protected boolean hasContentChanges() {
        return _highlight.color != _originalColor;
    }

    @Override
    protected boolean saveContentChanges() {
        // The first position reuses the loaded _highlight object; every other position gets a new
        // Highlight with a copied position and the same colour. Saving stops at the first
        // setHighlight failure and returns false without updating _originalColor, so the editor
        // still sees unsaved changes; positions written before the failure are not rolled back
        // here.
        for (BiblePosition position : _positions) {
            Highlight highlight;
            // Reference comparison, so only the exact object stored at index 0 takes this branch.
            if (position == _positions.get(0)) {
                highlight = _highlight;
            } else {
                highlight = new Highlight();
                highlight.position = position.copy();
                highlight.color = _highlight.color;
            }
            if (!Managers.get(UserContentManager.class).setHighlight(highlight, false)) {
                return false;
            }
        }
        _originalColor = _highlight.color;
        return true;
    }

    @Override
    public void onCheckedChanged(SingleCheckedGroup group, @IdRes int checkedId) {
        // Any id the mapping does not know, including the none button, becomes COLOR_NONE.
        _highlight.color = highlightForButtonID(checkedId);
        updateVerseHighlight();
    }

    private void updateVerseHighlight() {
        TextView tv = (TextView)findViewById(R.id.highlight_picker_verse_text_view);
        if (tv != null) {
            // A new SpannableString built from the plain text drops any earlier span, so only the
            // current colour's background covers the whole verse.
            SpannableString s = new SpannableString(tv.getText().toString());
            int color = getResources().getColor(Highlight.getHighlightColorResID(_highlight.color));
            BackgroundColorSpan span = new BackgroundColorSpan(color);
            s.setSpan(span, 0, s.length(), 0);
            tv.setText(s);
        }
        // Tags are only offered when editing a single verse with an actual colour; several
        // positions or COLOR_NONE disable them.
        setTagsEnabled(_positions.size() == 1 && _highlight.color != Highlight.COLOR_NONE);
    }

    private void loadHighlight(ArrayList<BiblePosition> positions) {
        BiblePosition firstPosition = positions.get(0);
        _positions = positions;
        UserContentManager manager = Managers.get(UserContentManager.class);
        // The first position's existing highlight sets the starting colour for all positions; if
        // there is none, a COLOR_NONE highlight is built so later code always has an object.
        _highlight = manager.getHighlight(firstPosition);
        if (_highlight == null) {
            _highlight = new Highlight();
            _highlight.color = Highlight.COLOR_NONE;
            _highlight.position = firstPosition.copy();
        }
        _originalColor = _highlight.color;
        setUserContent(_highlight);

        // Both steps need _highlight set, and setInitialColor needs the button group already found
        // in setup.
        setInitialColor();
        updateVerseHighlight();
    }

    private void setInitialColor() {
        int buttonID = buttonIDForHighlight(_highlight.color);
        _highlightGroup.check(buttonID);
    }

    private void setup(Intent intent) {

        ArrayList<BiblePosition> positions = intent.getParcelableArrayListExtra(POSITIONS);

        if (positions != null && positions.size() > 0) {
            Bible bible = Managers.get(Library.class).getCurrentBible();
            BiblePosition position = positions.get(0);

            CircleView circle = (CircleView)findViewById(R.id.highlight_picker_verse_position_indicator);
            if (circle != null) {
                circle.setBackgroundColor(bible.getBook(position).getColor());
            }

            TextView verseTextView = (TextView)findViewById(R.id.highlight_picker_verse_position_text_view);
            if (verseTextView != null) {
                String text = bible.getPositionTitle(position, Bible.PositionTitleFormat.SHORT);
                // Splits the short title at its last space into two lines. A title such as "John
                // 3:16" gives line2 " 3:16", keeping its leading space, and the text becomes JOHN,
                // a newline, then " 3:16".
                int startIndex = text.lastIndexOf(' ');
                String line2 = text.substring(startIndex);
                text = text.replace(line2, "").toUpperCase() + "\n" + line2;
                verseTextView.setText(text);
            }

            verseTextView = (TextView)findViewById(R.id.highlight_picker_verse_text_view);
            if (verseTextView != null) {
                Verse verse = bible.getVerse(position);
                if (verse != null) {
                    verseTextView.setText(verse.getPlainText());
                }
            }

            verseTextView = (TextView)findViewById(R.id.highlight_picker_additional_count_text_view);
            if (verseTextView != null) {
                // With several positions, a count of the extra ones is shown; three positions give
                // "+2 more".
                if (positions.size() > 1) {
                    verseTextView.setVisibility(View.VISIBLE);
                    verseTextView.setText("+" + (positions.size() - 1) + " more");
                } else {
                    verseTextView.setVisibility(View.GONE);
                }
            }

            _highlightGroup = (SingleCheckedGroup)findViewById(R.id.highlight_picker_button_group);
            if (_highlightGroup != null) {
                _highlightGroup.setOnCheckedChangeListener(this);
            }

            // Runs last so the views above and the button group are ready before the highlight is
            // applied to them.
            loadHighlight(positions);
        }
    }

    /**
     * Inverse of highlightForButtonID; any colour without its own button, including COLOR_NONE,
     * maps to the none button.
     */
    private int buttonIDForHighlight(int color) {
        int buttonID;

        switch (color) {
            case Highlight.COLOR_YELLOW:
                buttonID = R.id.highlight_color_button_yellow;
                break;

            case Highlight.COLOR_ORANGE:
                buttonID = R.id.highlight_color_button_orange;
                break;

            case Highlight.COLOR_BLUE:
                buttonID = R.id.highlight_color_button_blue;
                break;

            case Highlight.COLOR_GREEN:
                buttonID = R.id.highlight_color_button_green;
                break;

            case Highlight.COLOR_RED:
                buttonID = R.id.highlight_color_button_red;
                break;

            case Highlight.COLOR_PURPLE:
                buttonID = R.id.highlight_color_button_purple;
                break;

            case Highlight.COLOR_PINK:
                buttonID = R.id.highlight_color_button_pink;
                break;

            default:
                buttonID = R.id.highlight_color_button_none;
                break;

        }

        return buttonID;
    }

    private int highlightForButtonID(int buttonID) {
        return buttonID == R.id.highlight_color_button_yellow ? Highlight.COLOR_YELLOW :
                buttonID == R.id.highlight_color_button_orange ? Highlight.COLOR_ORANGE :
                        buttonID == R.id.highlight_color_button_blue ? Highlight.COLOR_BLUE :
                                buttonID == R.id.highlight_color_button_green ? Highlight.COLOR_GREEN :
                                        buttonID == R.id.highlight_color_button_red ? Highlight.COLOR_RED :
                                                buttonID == R.id.highlight_color_button_purple ? Highlight.COLOR_PURPLE :
                                                        buttonID == R.id.highlight_color_button_pink ? Highlight.COLOR_PINK :
                                                                Highlight.COLOR_NONE;
    }
}
