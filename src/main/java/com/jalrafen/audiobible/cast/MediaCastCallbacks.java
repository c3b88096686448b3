/*
 * Listener for cast media playback events, passed through setMedia to the presentation service.
 */
package com.jalrafen.audiobible.cast;

public interface MediaCastCallbacks
{
    void onMediaPlaybackStarted();
    void onMediaPlaying();
    void onMediaPaused();
    void onMediaFinished();
    void onMediaError(Exception ex);
}
