/*
 * Shows one study note, taken by StudyNoteUtils from the content file argument, in a StudyTreeView
 * with its controls hidden and set up with the current Bible's HTML path and style sheets. Font
 * and colors follow the user's appearance settings. NoteClient intercepts links tapped in the
 * note: a link that parses to a Bible position opens MainActivity there, and any other link is
 * pushed as related material onto a hosting RelatedMaterialActivity.
 */
package com.jalrafen.audiobible.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.activity.MainActivity;
import com.jalrafen.audiobible.activity.RelatedMaterialActivity;
import com.jalrafen.audiobible.data.bible.Bible;
import com.jalrafen.audiobible.data.bible.BiblePosition;
import com.jalrafen.audiobible.data.bible.Library;
import com.jalrafen.audiobible.data.settings.AppSettings;
import com.jalrafen.audiobible.data.settings.AppearanceStyle;
import com.jalrafen.audiobible.data.settings.UserSettings;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.util.StudyNoteUtils;
import com.jalrafen.audiobible.view.StudyTreeView;

/**
 * This fragment is used to display a study note from related material
 *
 */
public class RelatedMaterialNoteFragment extends RelatedMaterialFragment {

    /*
     * Data
     */

    StudyTreeView _studyView;

    /*
     * Fragment Overrides
     */

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The view is created even without arguments; in that case it is returned unconfigured and
        // with no note loaded.
        _studyView = new StudyTreeView(getActivity());

        Bundle args = getArguments();

        if (args != null) {
            Bible bible = Managers.get(Library.class).getCurrentBible();

            _studyView.setStudyTreeClient(new NoteClient());
            _studyView.setControlsHidden(true);
            _studyView.setHTMLPath(bible.getHtmlPath());
            _studyView.setStyleSheets(bible.getStyleSheets());

            // Colors are applied before the note is loaded.
            applyColors();

            _studyView.loadNote(StudyNoteUtils.extract(args.getString(ARGS_CONTENT_FILE)));
        }

        return _studyView;
    }

    /*
     * Private Methods
     */

    private void applyColors() {
        if (_studyView != null) {
            // Font name and size come from the user settings.
            _studyView.setFont(UserSettings.getString("font"), UserSettings.getInt("fontSize"));

            AppearanceStyle appearance = UserSettings.getObject("appearance", AppearanceStyle.class);

            // The appearance setting decides which of the three color schemes below is used.
            switch (appearance) {
                case DARK:
                    /*
                     * Dark mode does not use custom colors.
                     */

                    _studyView.setTextColor(getResources().getColor(R.color.white_color));
                    _studyView.setBackgroundColor(getResources().getColor(R.color.bible_dark_mode_background));

                    break;
                case LIGHT:
                    /*
                     * Light mode uses fixed colors, with a cream background when Chinese background colors are enabled.
                     */

                    _studyView.setTextColor(getResources().getColor(R.color.black_color));

                    boolean useChineseBackgroundColors = AppSettings.getBoolean("useChineseBackgroundColors");
                    _studyView.setBackgroundColor(useChineseBackgroundColors ? getResources().getColor(R.color.cn_cream_color) : Color.WHITE);

                    break;
                default:
                    /*
                     * Other styles use the saved custom text and background colors.
                     */

                    _studyView.setTextColor(UserSettings.getInt("textColor"));
                    // Custom text and background colors are read as stored integer colors.
                    _studyView.setBackgroundColor(UserSettings.getInt("textBackgroundColor"));
                    break;
            }
        }
    }

    /**
     * Opens MainActivity with the "newPosition" action and the position as its start.
     */
    private void jump(BiblePosition position) {
       /*
        * Open the position in the main activity.
        */
       
       Intent intent = new Intent(getActivity(), MainActivity.class);
       intent.setAction("newPosition");
       intent.putExtra("positionStart", position);
       startActivity(intent);
    }

    /**
     * Links are only followed when the host is a RelatedMaterialActivity; elsewhere they do
     * nothing. No title is passed.
     */
    private void show(String file) {
        if (getActivity() instanceof RelatedMaterialActivity) {
            ((RelatedMaterialActivity)getActivity()).push(file, null);
        }
    }

    /*
     * Inner Types
     */

    private class NoteClient extends StudyTreeView.StudyTreeViewClient {

        @Override
        public boolean shouldHandleURL(String url) {

            /*
             * Links to a Bible position jump to it; other links are shown as related material.
             */
            
            BiblePosition position = StudyNoteUtils.position(url);
            
            if (position != null) {
                jump(position);
            } else {
                show(url.replace("file://", ""));
            }
            
            /*
             * The URL is always handled here.
             */

            return true;
        }
    }
}
