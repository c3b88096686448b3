/*
 * On every global layout of the activity's first content child, it measures the window's visible
 * frame and sets that child's height to it, so a fullscreen layout shrinks above the soft keyboard
 * and grows back when it hides. assistActivity is the only entry point, and the listener
 * registered in the constructor is what keeps the instance in use.
 */
package com.jalrafen.audiobible.util;

import android.app.Activity;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;

import com.jalrafen.audiobible.R;

// Resizes the content view of a fullscreen activity to the visible area when the soft keyboard is shown
public class FullscreenActivityKeyboardHandler {

    public static void assistActivity (Activity activity) {
        new FullscreenActivityKeyboardHandler (activity);
    }

    private final View mChildOfContent;
    private int usableHeightPrevious;
    private final FrameLayout.LayoutParams frameLayoutParams;
    private int statusBarHeight;

    private FullscreenActivityKeyboardHandler( Activity activity ) {
        FrameLayout content = (FrameLayout) activity.findViewById( android.R.id.content );
        mChildOfContent = content.getChildAt( 0 );
        mChildOfContent.getViewTreeObserver().addOnGlobalLayoutListener( this::possiblyResizeChildOfContent );
        frameLayoutParams = (FrameLayout.LayoutParams) mChildOfContent.getLayoutParams();

        TypedValue tv = new TypedValue();
        // When the theme does not define the attribute, the offset stays 0.
        if ( activity.getTheme().resolveAttribute( R.attr.statusBarOverlayHeight, tv, true ) ) {
            statusBarHeight = (int) tv.getDimension( activity.getResources().getDisplayMetrics() );
        }

    }

    private void possiblyResizeChildOfContent() {
        int usableHeightNow = computeUsableHeight();

        // Layout is requested only when the height changed, so the listener's own change does not
        // trigger endless relayouts.
        if (usableHeightNow != usableHeightPrevious) {
            frameLayoutParams.height = usableHeightNow;
            mChildOfContent.requestLayout();
            usableHeightPrevious = usableHeightNow;
        }

    }

    private int computeUsableHeight() {
        Rect r = new Rect();
        mChildOfContent.getWindowVisibleDisplayFrame( r );
        int usableHeight = r.bottom - r.top;

        //Add status bar height or everything gets pushed up
        usableHeight += statusBarHeight;

        return usableHeight;
    }
}
