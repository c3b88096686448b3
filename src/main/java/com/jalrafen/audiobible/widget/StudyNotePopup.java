/*
 * A popup that shows an HTML study note as styled black text in a padded TextView.
 */
package com.jalrafen.audiobible.widget;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.widget.TextView;

import com.jalrafen.audiobible.util.PixelUtils;

public class StudyNotePopup extends AutoPositioningPopup {

    private final TextView _textView;

    public StudyNotePopup(Context context) {
        super(context);

        int padding = PixelUtils.fromDip(8);

        _textView = new TextView(context);
        _textView.setTextColor(Color.BLACK);
        _textView.setPadding(padding, padding, padding, padding);

        setContentView(_textView);
    }

    public void setNote(String note) {

        // Drops the first back-to-text link, if any, before rendering; a null note throws
        // NullPointerException here.
        note = note.replaceFirst("<a .*class=\"backtotextlink\".*?</a>", "");
        _textView.setText(Html.fromHtml(note));
    }
}
