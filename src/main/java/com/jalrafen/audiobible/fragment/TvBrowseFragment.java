/*
 * A leanback browse fragment with its title hidden that sends upward focus movement to a view
 * chosen by its host.
 */
package com.jalrafen.audiobible.fragment;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.leanback.app.BrowseSupportFragment;
import androidx.leanback.widget.BrowseFrameLayout;

import com.jalrafen.audiobible.R;

public class TvBrowseFragment extends BrowseSupportFragment {
    private View _defaultFocusView;

    public void setDefaultFocusView(View defaultFocusView) {
        _defaultFocusView = defaultFocusView;
    }
    
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        showTitle(false);
        // The focus hook is only installed when the fragment has a view.
        if (getView() != null) {
            BrowseFrameLayout browseFrameLayout = getView().findViewById(R.id.browse_frame);
            // Moving focus up returns _defaultFocusView. Other directions return null, and so does
            // up when no view has been set, which leaves the frame's normal focus search in place.
            browseFrameLayout.setOnFocusSearchListener((focused, direction) -> {
                if (direction == View.FOCUS_UP) {
                    return _defaultFocusView;
                }
                return null;
            });
        }
    }
}
