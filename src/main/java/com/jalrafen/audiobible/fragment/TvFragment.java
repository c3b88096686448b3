/*
 * Base fragment for TV screens that inflates the browse layout and manages a wait overlay drawn
 * over it. showWaitIndicator and hideWaitIndicator switch the overlay and keep _waitShowing in
 * step with it. onKeyDown reads that flag so that Back first dismisses the overlay. Both indicator
 * methods do nothing until loadContentView has found the overlay views.
 */
package com.jalrafen.audiobible.fragment;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.jalrafen.audiobible.R;

public class TvFragment extends Fragment {
    private View _waitOverlay;
    private TextView _waitTextView;
    /**
     * True between showWaitIndicator and hideWaitIndicator. onKeyDown uses it to decide whether
     * Back is consumed.
     */
    private boolean _waitShowing;

    protected View loadContentView(int layoutResId, @NonNull LayoutInflater inflater,
                                   ViewGroup container) {
        View view = inflater.inflate(R.layout.activity_tv_browse, container, false);
        _waitOverlay = view.findViewById(R.id.tv_browse_wait_overlay);
        _waitTextView = view.findViewById(R.id.tv_browser_wait_text_view);
        return view;
    }

    protected void showWaitIndicator(String message, boolean isBackgroundTranslucent) {
        // Before loadContentView has run there is no overlay to show, so the call is ignored.
        if (_waitOverlay == null || _waitTextView == null) {
            return;
        }
        _waitTextView.setText(message);
        // A null or empty message hides the text and leaves only the overlay.
        _waitTextView.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);
        _waitOverlay.setBackgroundColor(isBackgroundTranslucent
                ? getResources().getColor(R.color.tv_overlay_translucent_color)
                : Color.TRANSPARENT);
        _waitOverlay.setVisibility(View.VISIBLE);
        _waitShowing = true;
    }

    protected void hideWaitIndicator() {
        if (_waitOverlay != null) {
            _waitOverlay.setVisibility(View.GONE);
            _waitShowing = false;
        }
    }

    /**
     * Back is consumed only while the overlay is showing, and it hides the overlay. Every other
     * key, and Back with no overlay, returns false.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (_waitShowing && keyCode == KeyEvent.KEYCODE_BACK) {
            hideWaitIndicator();
            return true;
        }
        return false;
    }
}
