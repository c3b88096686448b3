/*
 * Extends WebView to detect swipes and to report when a user-driven scroll starts and ends,
 * through four empty protected hooks that subclasses override. Touch events set a touching flag.
 * While the finger is down, onScrollChanged writes scroll positions into a three-slot ring buffer
 * and flags a scroll once the samples differ. When the finger lifts, a main-thread runnable keeps
 * sampling getScrollY until three samples match, then clears the flag. Flings count as swipes only
 * when no such scroll is in progress.
 */
package com.jalrafen.audiobible.view;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.webkit.WebView;

import androidx.core.view.GestureDetectorCompat;

import java.util.Arrays;

public class FixedWebView extends WebView {
    private GestureDetectorCompat _gestureDetector;

    /**
     * Ring buffer of the last three vertical offsets, written at _scrollPositionIndex, which wraps
     * to 0 after slot 2. The touch-time sampling in onScrollChanged and the post-lift sampling in
     * startScrollMonitor both write to it.
     */
    private int[] _previousScrollPositions = new int[3];
    private int _scrollPositionIndex = 0;
    private boolean _isUserTouching = false;
    /**
     * Set once the samples differ during a touch, and cleared only by the post-lift monitor. While
     * it is set, flings are not reported as swipes.
     */
    private boolean _isUserScrolling = false;

    public FixedWebView(Context context) {
        // Every constructor passes the context through getFixedContext before WebView receives it,
        // then builds the gesture detector.
        super(getFixedContext(context));

        initializeSwipeDetector();
    }

    public FixedWebView(Context context, AttributeSet attrs) {
        super(getFixedContext(context), attrs);

        initializeSwipeDetector();
    }

    public FixedWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(getFixedContext(context), attrs, defStyleAttr);

        initializeSwipeDetector();
    }

    public FixedWebView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(getFixedContext(context), attrs, defStyleAttr, defStyleRes);

        initializeSwipeDetector();
    }

    protected void onSwipeUp() {
    }

    protected void onSwipeDown() {
    }

    protected void onUserScrollStarted() {
    }

    protected void onUserScrollFinished() {
    }

    private void initializeSwipeDetector() {
        _gestureDetector = new GestureDetectorCompat(getContext(), new GestureDetector.SimpleOnGestureListener() {
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (!_isUserScrolling) {
                    // Compares the start and end Y. A finger moving down the screen (e1 at 100, e2
                    // at 400) reports onSwipeDown; equal or upward movement reports onSwipeUp.
                    // Returning false leaves the fling unconsumed.
                    if (e1.getY() < e2.getY()) onSwipeDown();
                    else onSwipeUp();
                }
                return false;
            }
        });
    }

    @SuppressWarnings("deprecation")
    private static Context getFixedContext(Context context)
    {
        // Below API 25 the view gets a configuration context built from an empty Configuration
        // instead of the caller's context. On 25 and above the context passes through unchanged.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.N_MR1) {
            return context.createConfigurationContext(new Configuration());
        }

        return context;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN){
            _isUserTouching = true;
        }
        else if (event.getAction() == MotionEvent.ACTION_UP) {
            _isUserTouching = false;
            // Only a lift that ends a detected scroll starts the monitor; a lift after a tap or a
            // plain fling starts nothing.
            if (_isUserScrolling) startScrollMonitor();
        }
        // The detector sees every event first. super.onTouchEvent runs whenever the detector
        // returns false, so normal WebView scrolling still receives the events.
        return _gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }

    @Override
    protected void onScrollChanged(int left, int top, int oldLeft, int oldTop) {
        super.onScrollChanged(left, top, oldLeft, oldTop);

        // Positions are sampled only while a finger is down and no scroll is flagged yet. A scroll
        // with no touch leaves the buffer unchanged.
        if (_isUserTouching) {
            if (!_isUserScrolling) {
                _previousScrollPositions[_scrollPositionIndex++] = top;
                if (_scrollPositionIndex == _previousScrollPositions.length) _scrollPositionIndex = 0;

                // Example: the buffer holds [0,0,0] and the first sample is top=40, giving
                // [40,0,0]. That is two distinct values, so the scroll is flagged at once; if top
                // stays 0, nothing happens.
                if (isUserScrollStarted()) {
                    _isUserScrolling = true;
                    onUserScrollStarted();
                }
            }
        }
    }

    private void startScrollMonitor() {
        final Handler handler = new Handler(Looper.getMainLooper());
        // Reposts itself on the main looper after each sample until isUserScrollFinished holds,
        // that is, until three consecutive getScrollY samples are equal, such as [520,520,520]
        // once the content settles.
        handler.post(new Runnable() {
            @Override
            public void run() {
                updateScrollHistory();
                if (isUserScrollFinished()) {
                    _isUserScrolling = false;
                    onUserScrollFinished();
                }
                else handler.post(this);
            }
        });
    }

    private void updateScrollHistory() {
        _previousScrollPositions[_scrollPositionIndex++] = getScrollY();
        if (_scrollPositionIndex == _previousScrollPositions.length) _scrollPositionIndex = 0;
    }

    private boolean isUserScrollStarted() {
        return _isUserTouching && Arrays.stream(_previousScrollPositions).distinct().count() != 1;
    }

    private boolean isUserScrollFinished() {
        // Also requires the finger to be up, so a new touch during monitoring keeps the runnable
        // polling.
        return !_isUserTouching && Arrays.stream(_previousScrollPositions).distinct().count() == 1;
    }
}
