/*
 * A popup that shows the study menu layout and reports which of its six buttons was tapped. The
 * constructor inflates the layout and makes the popup the click handler for each button. onClick
 * passes the tapped view's id to the listener set through setOnClickListener, so callers tell the
 * buttons apart by their R.id values.
 */
package com.jalrafen.audiobible.widget;

import android.content.Context;
import android.view.View;

import com.jalrafen.audiobible.R;

public class StudyMenuPopup extends AutoPositioningPopup implements View.OnClickListener {

    private final View _menu;
    /**
     * Null until setOnClickListener is called; clicks are dropped while it is null.
     */
    private StudyMenuPopup.OnStudyMenuClickListener _clickListener;

    public interface OnStudyMenuClickListener {
        void onStudyMenuClickListener(StudyMenuPopup popup, int resId);
    }

    public StudyMenuPopup(Context context) {
        super(context);

        _menu = View.inflate(context, R.layout.study_menu, null);
        _menu.findViewById(R.id.study_menu_bookmark_button).setOnClickListener(this);
        _menu.findViewById(R.id.study_menu_highlight_button).setOnClickListener(this);
        _menu.findViewById(R.id.study_menu_user_note_button).setOnClickListener(this);
        _menu.findViewById(R.id.study_menu_xref_button).setOnClickListener(this);
        _menu.findViewById(R.id.study_menu_share_button).setOnClickListener(this);
        _menu.findViewById(R.id.study_menu_multi_select_button).setOnClickListener(this);
        setContentView(_menu);
    }


    public void setOnClickListener(StudyMenuPopup.OnStudyMenuClickListener listener) {
        _clickListener = listener;
    }


    @Override
    public void onClick(View view) {
        if (_clickListener != null)
            _clickListener.onStudyMenuClickListener(this, view.getId());
    }

    public void setXrefButtonVisible(boolean visible) {
        // GONE also removes the button's space from the menu layout, unlike INVISIBLE.
        _menu.findViewById(R.id.study_menu_xref_button).setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
