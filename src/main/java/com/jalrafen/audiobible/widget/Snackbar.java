/*
 * Wraps the Material Snackbar in static state that tracks one current snackbar and its listener.
 * The listener is told of dismissal once: with true when the action is tapped, with false when a
 * timer posted on the main looper fires, or with false when a newer show call replaces it.
 * notifyDismiss cancels pending timers and clears the state, so later triggers find no listener.
 */
package com.jalrafen.audiobible.widget;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

public class Snackbar
{
///////////////////////////////////////////////////////////////////////
///  Nested Types
///////////////////////////////////////////////////////////////////////

    public interface OnSnackbarDismissedListener
    {
        void onSnackbarDismissed( boolean wasActionSelected );
    }

///////////////////////////////////////////////////////////////////////
///  Data Members
///////////////////////////////////////////////////////////////////////

    private final static Handler _handler = new Handler( Looper.getMainLooper() );

    /**
     * Null when no notification is pending; notifyDismiss resets it.
     */
    private static OnSnackbarDismissedListener _currentListener;
    private static com.google.android.material.snackbar.Snackbar _currentSnackbar;

///////////////////////////////////////////////////////////////////////
///  Public Methods
///////////////////////////////////////////////////////////////////////

    public static void show( View parentView, String message, String actionText, OnSnackbarDismissedListener listener )
    {
        // The previous listener is told "no action" before it is replaced, so it hears exactly one
        // outcome.
        if( ( _currentSnackbar != null ) && ( _currentListener != null ) )
        {
            notifyDismiss( false );
        }

        _currentListener = listener;
        _currentSnackbar = com.google.android.material.snackbar.Snackbar.make( parentView, message, com.google.android.material.snackbar.Snackbar.LENGTH_LONG );

        // The action button is added only when there is a listener to report it to.
        if( !TextUtils.isEmpty( actionText ) && ( _currentListener != null ) )
        {
            View.OnClickListener actionListener = view -> notifyDismiss( true );

            _currentSnackbar.setAction( actionText, actionListener );
        }

        _currentSnackbar.show();

        if( _currentListener != null )
        {
            // Reports dismissal 2750 ms after showing unless the action or another show call comes
            // first; those paths remove this callback. This code does not hide the Material
            // snackbar itself.
            _handler.postDelayed( () -> notifyDismiss( false ), 2750 );
        }
    }

///////////////////////////////////////////////////////////////////////
///  Private Methods
///////////////////////////////////////////////////////////////////////

    private Snackbar() {}

    private static void notifyDismiss( final boolean wasActionSelected )
    {
        // Clears every pending callback on this handler, including the timer, which is the only
        // thing posted to it.
        _handler.removeCallbacksAndMessages( null );

        if( _currentListener != null )
        {
            _currentListener.onSnackbarDismissed( wasActionSelected );
        }

        _currentListener = null;
        _currentSnackbar = null;
    }
}
