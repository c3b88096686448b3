/*
 * Wraps a single Android MediaSession for the app within the IManager lifecycle. initialize
 * creates the session once, with media-button and transport-control handling. The other methods
 * push a callback, a launch activity, a playback state and metadata into it. shutdown deactivates
 * and releases it, then clears the field so a later initialize can build a new one.
 * setMediaSessionActivity, setPlaybackState and updateMetadata use the session without a null
 * check, so they must run after initialize and not after shutdown. setActive and setCallback do
 * nothing while there is no session.
 */
package com.jalrafen.audiobible.data.tvmediasession;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Handler;
import android.os.Looper;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.manager.IManager;

public class TvMediaSessionManager implements IManager {

    private MediaSession mediaSession;
    private final Context context;

    public TvMediaSessionManager(Context context) {
        this.context = context;
    }

    @Override
    public void initialize() {
        // The guard makes repeated initialize calls keep the existing session instead of creating
        // a second one.
        if (mediaSession == null) {
            mediaSession = new MediaSession(context, "AudioBible");
            mediaSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
        }
    }

    @Override
    public void shutdown() {
        // Deactivating first means setActive also publishes STATE_NONE before the session is
        // released.
        setActive(false);
        mediaSession.release();
        mediaSession = null;
    }

    @Override
    public void postInitialize() { }

    @Override
    public void doUpdate() { }

    @Override
    public boolean isInitialized() {
        return true;
    }

    public void setActive(boolean active) {
        if (mediaSession != null) {
            mediaSession.setActive(active);
            // The state is read back from the session rather than taken from the argument. After
            // any deactivation the published state becomes STATE_NONE at position 0 with no
            // actions (0L).
            if (!mediaSession.isActive()) {
                setPlaybackState(PlaybackState.STATE_NONE, 0, 0L);
            }
        }
    }

    public void setCallback(MediaSession.Callback callback) {
        if (mediaSession != null) {
            // Callbacks are delivered through a Handler on the main looper, so the callback code
            // runs on the main thread.
            mediaSession.setCallback(callback, new Handler(Looper.getMainLooper()));
        }
    }

    public void setMediaSessionActivity(Class<?> activity) {
        final Intent intent = new Intent(context, activity);
        // Request code 99 with FLAG_UPDATE_CURRENT makes calls for the same activity share one
        // PendingIntent. FLAG_IMMUTABLE stops other apps from filling in its intent.
        final PendingIntent pendingIntent = PendingIntent.getActivity(context, 99, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        mediaSession.setSessionActivity(pendingIntent);
    }

    public void setPlaybackState(int state, int position, long actions) {
         // Playback speed is fixed at 1.0. The int position is widened to the long millisecond
         // value PlaybackState expects.
         PlaybackState.Builder stateBuilder = new PlaybackState.Builder()
                .setActions(actions)
                .setState(state, position, 1.0f);
        mediaSession.setPlaybackState(stateBuilder.build());
    }

    public void updateMetadata(String title, String subtitle) {
        final MediaMetadata.Builder metadataBuilder = new MediaMetadata.Builder();
        // Title and subtitle are each stored under both a display key and a plain title or artist
        // key, so readers of either key see the same text.
        metadataBuilder.putString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE, title);
        metadataBuilder.putString(MediaMetadata.METADATA_KEY_TITLE, title);
        metadataBuilder.putString(MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE, subtitle);
        metadataBuilder.putString(MediaMetadata.METADATA_KEY_ARTIST, subtitle);
        // The app icon resource is decoded again on every call and attached as the display icon.
        final Bitmap notificationBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_app);
        metadataBuilder.putBitmap(MediaMetadata.METADATA_KEY_DISPLAY_ICON, notificationBitmap);
        mediaSession.setMetadata(metadataBuilder.build());
    }

    private static class TvMediaSessionCallback extends android.media.session.MediaSession.Callback { }

}
