/*
 * Receives a string from page JavaScript through setResult and hands it once to the registered
 * listener on the main thread. The listener is cleared before it runs, so later results are
 * dropped until another is set; the text "undefined" becomes null.
 */
package com.jalrafen.audiobible.util;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

public class JSResult {

    private OnResultListener _listener;

    @JavascriptInterface
    public void setResult( String result ) {
        if ( _listener != null ) {
            String finalResult = result != null && result.equalsIgnoreCase( "undefined" ) ? null : result;
            new Handler( Looper.getMainLooper() ).post( () -> {
                OnResultListener listener = _listener;
                _listener = null;
                if ( listener!= null )
                    listener.onResult( finalResult );
            });
        }

    }

    public void setOneShotOnResultListener(OnResultListener listener ) {

        _listener = listener;

    }

    public interface OnResultListener {
        void onResult( String result );
    }

}
