/*
 * Shows a web page's fullscreen custom view over the activity and removes it again.
 * onShowCustomView wraps the supplied view in a black VideoContainer added to the activity's
 * content root. When the view's focused child is a VideoView, it starts playback and listens for
 * completion and errors. Completion, a playback error or the back key all lead to
 * onHideCustomView, which removes the container, clears the stored views and notifies the web
 * view's callback. Only one custom view is shown at a time.
 */
package com.jalrafen.audiobible.activity;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.jalrafen.audiobible.R;

public class FSWebChromeClient extends android.webkit.WebChromeClient implements
    MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, View.OnKeyListener {

    /**
     * Layout that fills the container and centers the custom view.
     */
    static final FrameLayout.LayoutParams COVER_SCREEN_GRAVITY_CENTER = new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT,
        Gravity.CENTER);
    private final Activity mActivity;
    // Custom view supplied by the web view.
    private View mCustomView;
    // Used to show the video;
    private VideoView mCustomVideoView;
    // Container added to the activity's content view that holds the custom view.
    private FrameLayout mCustomViewContainer;
    // Callback we use to tell the client when we're hiding the custom view.
    private WebChromeClient.CustomViewCallback mCustomViewCallback;
    // Where the normal activity is contained.
    private ViewGroup mContentView;

    public FSWebChromeClient(Activity activity) {
        mActivity = activity;
    }

    /*
        Frame layout that keeps a reference to its key listener.
     */
    public static class VideoContainer extends FrameLayout {

        View.OnKeyListener _keyListener;

        public VideoContainer(Context context) { super(context); }

        @Override
        public void setOnKeyListener(View.OnKeyListener l) {
            super.setOnKeyListener(l);
            _keyListener = l;
        }

        public View.OnKeyListener getOnKeyListener() { return _keyListener; }
    }

    @Override
    public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        // if a view already exists then ignore the new one
        if (mCustomView != null) {
            return;
        }

        mCustomView = view;
        mCustomViewCallback = callback;

        mCustomViewContainer = new VideoContainer(mActivity);
        // The key listener sends the back key to onKey so that it closes the fullscreen view.
        mCustomViewContainer.setOnKeyListener(this);
        mCustomViewContainer.setId(R.id.fullscreenembededvideo);
        mCustomViewContainer.setBackgroundColor(0xFF000000);
        mCustomViewContainer.addView(mCustomView, COVER_SCREEN_GRAVITY_CENTER);

        mContentView =
            (ViewGroup) mActivity.findViewById(android.R.id.content);
        mContentView.addView(mCustomViewContainer);

        if (mCustomView instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) mCustomView;
            View focusedChild = vg.getFocusedChild();

            // Only a VideoView that holds focus inside the custom view gets listeners and is
            // started.
            if (focusedChild instanceof VideoView) {
                mCustomVideoView = (VideoView) focusedChild;
                mCustomVideoView.setOnCompletionListener(this);
                mCustomVideoView.setOnErrorListener(this);
                mCustomVideoView.start();
            }
        }
    }

    @Override
    public void onHideCustomView() {
        // Makes repeated hide calls harmless, for example when both a completion and a back press
        // arrive.
        if (mCustomView == null) {
            return;
        }

        mContentView.removeView(mCustomViewContainer);
        mCustomViewContainer = null;
        mCustomVideoView = null;
        mCustomView = null;
        mContentView = null;
        // The callback runs last, after the fields are cleared, so a new custom view can be
        // accepted from then on.
        mCustomViewCallback.onCustomViewHidden();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        mp.stop();
        onHideCustomView();
    }

    // Error listener for the VideoView
    public boolean onError(MediaPlayer mp, int what, int extra) {

        onHideCustomView();

        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // The key action is not checked, but any repeat call finds mCustomView null and does
        // nothing. Returning true keeps the back key from reaching the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mCustomVideoView != null) {
                mCustomVideoView.stopPlayback();
            }

            onHideCustomView();

            return true;
        }

        return false;
    }
}
