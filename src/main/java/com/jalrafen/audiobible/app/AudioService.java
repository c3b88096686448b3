/*
 * Plays one audio track at a time for the app from a bound Android service that owns a single
 * MediaPlayer, a MediaSessionCompat and the playback notification. Callers bind through
 * AudioServiceBinder, call load with an asset or file path and the track's identity, then play,
 * pause or stop, while the service keeps the notification and session state in step. Media keys
 * arrive through the session callback or the MediaButtonReceiver listener and go to
 * onHandleMediaKey. It either acts directly or reports the key as a local broadcast with the
 * current track identity and position, depending on the flag given to load. While playing, a
 * one-minute handler loop sends a "playing" analytics event for each minute of playback.
 */
package com.jalrafen.audiobible.app;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.session.PlaybackState;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationCompat.Action;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.media.app.NotificationCompat.MediaStyle;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.activity.MainActivity;
import com.jalrafen.audiobible.activity.TvMainActivity;
import com.jalrafen.audiobible.data.settings.UserSettings;
import com.jalrafen.audiobible.util.AnalyticsTracker;
import com.jalrafen.audiobible.util.DeviceUtils;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AudioService extends Service implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaButtonReceiver.MediaKeyPressedListener {
    private static final int NOTIFICATION_ID = 20020508;
    private static final String CHANNEL_ID = "media_playback_channel";

    /**
     * States the service reports, sent in the ACTION_AUDIO_COMMAND extra of a local broadcast.
     */
    public static final String ACTION_AUDIO_PLAYING = "audioPlaying";
    public static final String ACTION_AUDIO_FINISHED = "audioFinished";
    public static final String ACTION_AUDIO_LOADED = "audioLoaded";
    public static final String ACTION_AUDIO_STOPPED = "audioStop";
    public static final String ACTION_AUDIO_PAUSED = "audioPaused";

    /**
     * Requests passed on to listeners when the service does not handle a media key itself, plus
     * the play/pause toggle, which is always passed on.
     */
    public static final String ACTION_AUDIO_PLAY = "audioPlay";
    public static final String ACTION_AUDIO_STOPPING = "audioStopping";
    public static final String ACTION_AUDIO_PAUSE = "audioPause";
    public static final String ACTION_AUDIO_FF = "audioFF";
    public static final String ACTION_AUDIO_RW = "audioRW";
    public static final String ACTION_AUDIO_PREVIOUS = "audioPrevious";
    public static final String ACTION_AUDIO_NEXT = "audioNext";
    public static final String ACTION_AUDIO_PLAY_TOGGLED = "audioPlayToggled";

    /**
     * ACTION_AUDIO_NOTIFICATION is the action of every broadcast from sendBroadcast; the names
     * below it are the extra keys that broadcast carries.
     */
    public static final String ACTION_AUDIO_NOTIFICATION = "audioNotification";
    public static final String ACTION_AUDIO_CURRENT_TYPE = "audioActionAudioType";
    public static final String ACTION_AUDIO_CURRENT_TRACK = "audioActionAudioTrack";
    public static final String ACTION_AUDIO_CURRENT_ID = "audioActionAudioID";
    public static final String ACTION_AUDIO_CURRENT_TAG = "audioCurrentTag";
    public static final String ACTION_AUDIO_LAST_POSITION = "audioActionAudioLastPosition";

    public static final String ACTION_AUDIO_COMMAND = "audioActionCommand";

    private final Logger _logger = LoggerFactory.getLogger(AudioService.class);

    private AudioTelephonyHelper _telephonyHelper;

    private AudioServiceBinder _binder;
    private MediaPlayer _mediaPlayer;

    private MediaSessionCompat _mediaSession;
    /**
     * Only stored and returned here; nothing in this class reads it to decide playback.
     */
    private boolean _resumePlayback;
    /**
     * Set by load and cleared by unload or a failed load. When true, play, pause and stop keys act
     * on the player directly instead of being broadcast.
     */
    private boolean _autoHandleNotificationEvents;

    /**
     * Remembered speed, 1 being normal, reapplied on each play because setPlaybackRate can only
     * change a running player.
     */
    private float _playbackRate = 1;

    /**
     * Identity of the loaded track, empty until load succeeds and reset to empty by unload or a
     * failed load; each broadcast copies these values.
     */
    private String _currentAudioType = "";
    private String _currentTrack = "";
    private String _currentAudioID = "";
    private String _currentAudioTag = "";
    private String _currentAudioFile = "";

    public String getCurrentTrack() {
        return _currentTrack;
    }

    public boolean isResumePlayback() {
        return _resumePlayback;
    }

    public void setResumePlayback(boolean resume) {
        _resumePlayback = resume;
    }

    @Override
    public void onCreate() {
        _binder = new AudioServiceBinder(this);
        _mediaPlayer = new MediaPlayer();
        _playingTimeHandler = new Handler();

        // Handing the receiver component and its broadcast to the session sends hardware media
        // buttons to MediaButtonReceiver.
        ComponentName mbr = new ComponentName(getPackageName(), MediaButtonReceiver.class.getName());
        PendingIntent mbrIntent = PendingIntent.getBroadcast(this, 9876, new Intent(Intent.ACTION_MEDIA_BUTTON), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        _mediaSession = new MediaSessionCompat(this, "audioService", mbr, mbrIntent);
        _mediaSession.setCallback(new MediaSessionCallback());
        _mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

        PendingIntent contentIntent;
        // Tapping the notification or session opens the TV or phone main activity, depending on
        // the device.
        if (DeviceUtils.isTv()) {
            Intent i = new Intent(this, TvMainActivity.class);
            contentIntent = PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            Intent i = new Intent(this, MainActivity.class);
            contentIntent = PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        }
        _mediaSession.setSessionActivity(contentIntent);

        // Registers itself for when the media buttons are pressed
        MediaButtonReceiver.setListener(this);

        _telephonyHelper = new AudioTelephonyHelper(this);
        _telephonyHelper.registerPhoneStateListener();
    }

    private void createChannel() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Leaving an existing channel alone keeps any changes the user made to it.
        if (notificationManager == null || notificationManager.getNotificationChannel(CHANNEL_ID) != null) {
            return; // No manager, or channel already exists: nothing to do.
        }
        // Low importance shows the playback notification without a sound.
        int importance = NotificationManager.IMPORTANCE_LOW;
        NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, "Media playback", importance);
        notificationChannel.setDescription("Media playback controls");
        notificationChannel.setShowBadge(false);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        notificationManager.createNotificationChannel(notificationChannel);
    }

    private String _analyticsCategory;
    private String _analyticsLabel;
    private Bundle _analyticsExtraParams;
    private Handler _playingTimeHandler;
    private boolean _trackTime;
    protected long _playingTime;
    private Runnable _analyticsRunnable;

    /**
     * Analytics values are read and written under the service lock, so the minute loop reads a
     * consistent set even when play sets them from another thread.
     */
    synchronized void setAnalyticsCategory(String category) {
        _analyticsCategory = category;
    }

    synchronized String getAnalyticsCategory() {
        return _analyticsCategory;
    }

    synchronized void setAnalyticsLabel(String label) { _analyticsLabel = label; }

    synchronized void setAnalyticsExtra(Bundle params) {
        _analyticsExtraParams = params;
    }

    synchronized String getAnalyticsLabel() {
        return _analyticsLabel;
    }

    synchronized Bundle getAnalyticsExtra() {
        return _analyticsExtraParams;
    }

    /**
     * Resets the minute count on each call, but builds and posts the runnable only once. Later
     * calls just turn counting back on for the same loop.
     */
    protected void startAnalyticsTimer() {
        _trackTime = true;
        _playingTime = 0;

        if (_analyticsRunnable == null) {
            _analyticsRunnable = new Runnable() {
                public void run() {
                    // Reposting before the check keeps the loop running while paused or stopped;
                    // only onDestroy removes it.
                    _playingTimeHandler.postDelayed(this, 60000);
                    // Counts a minute only when tracking is on and the player is running. For
                    // example, three full minutes of play give _playingTime 3 and three events,
                    // each with value 1.
                    if (_trackTime && isPlaying()) {
                        _playingTime++;
                        AnalyticsTracker.Tracker().sendEventWithCategory(getAnalyticsCategory(), "playing", getAnalyticsLabel(), 1L, getAnalyticsExtra());
                    }
                }
            };

            // Post the handler now to kick off the loop. Repost occurs within the Runnable itself.
            _playingTimeHandler.postDelayed(_analyticsRunnable, 60000);
        }
    }

    /**
     * Only turns off counting; the minute loop keeps firing until onDestroy removes it.
     */
    protected void stopAnalyticsTimer() {
        _trackTime = false;
    }

    @Override
    public void onDestroy() {
        _telephonyHelper.unregisterPhoneStateListener();

        // Clearing the listener stops the receiver from calling into this service after it is
        // destroyed.
        MediaButtonReceiver.setListener(null);
        stopForeground();
        _mediaPlayer.release();

        if (_playingTimeHandler != null && _analyticsRunnable != null) {
            _playingTimeHandler.removeCallbacks(_analyticsRunnable);
        }

        stopAnalyticsTimer();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return _binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // The session is released when the last client unbinds, not in onDestroy.
        _mediaSession.release();
        return super.onUnbind(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        sendBroadcast(ACTION_AUDIO_LOADED);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        sendBroadcast(ACTION_AUDIO_FINISHED);
    }

    /**
     * Every event goes out as an app-local broadcast with the same action, so one receiver can
     * handle them all by reading the command extra. The player position is read when the broadcast
     * is sent.
     */
    private void sendBroadcast(String command) {
        Intent i = new Intent(ACTION_AUDIO_NOTIFICATION);
        i.putExtra(ACTION_AUDIO_CURRENT_TYPE, _currentAudioType);
        i.putExtra(ACTION_AUDIO_CURRENT_TRACK, _currentTrack);
        i.putExtra(ACTION_AUDIO_CURRENT_ID, _currentAudioID);
        i.putExtra(ACTION_AUDIO_CURRENT_TAG, _currentAudioTag);
        i.putExtra(ACTION_AUDIO_LAST_POSITION, getCurrentPosition());
        i.putExtra(ACTION_AUDIO_COMMAND, command);

        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(i);
    }

    /**
     * Gives bound clients in the same process a direct reference to the service.
     */
    public static class AudioServiceBinder extends Binder {
        private final AudioService _service;

        public AudioServiceBinder(AudioService service) {
            this._service = service;
        }

        public AudioService getService() {
            return _service;
        }
    }

    /**
     * The "showPlayerNotifications" setting chooses between the notification with previous,
     * play/pause and next buttons and the plain one.
     */
    private Notification getNotification() {
        if (UserSettings.getBoolean("showPlayerNotifications")) {
            return getNotificationWithControls();
        } else {
            return getNotificationWithoutControls();
        }
    }


    //get generic notification
    private Notification getNotificationWithoutControls() {
        // Channels exist only from Android O onward; earlier versions ignore the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannel();
        }
        // Session metadata gives lock screens and other controllers the title and duration.
        MediaMetadataCompat.Builder metadataBuilder = new MediaMetadataCompat.Builder();
        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, _currentTrack);
        metadataBuilder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, _mediaPlayer.getDuration());
        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, getString(R.string.app_name_full));
        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, _currentTrack);
        _mediaSession.setMetadata(metadataBuilder.build());

        PendingIntent contentIntent;
        if (DeviceUtils.isTv()) {
            Intent i = new Intent(getApplicationContext(), TvMainActivity.class);
            contentIntent = PendingIntent.getActivity(getApplicationContext(), 11110, i, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            Intent i = new Intent(getApplicationContext(), MainActivity.class);
            contentIntent = PendingIntent.getActivity(getApplicationContext(), 11110, i, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID);
        builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_app))
                .setSmallIcon(R.drawable.ic_media_play)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentTitle(getString(R.string.app_name_full))
                .setContentText(_currentTrack)
                .setContentIntent(contentIntent);

        // Links the notification to the media session but adds no buttons or cancel button, and
        // does not set a playback state.
        MediaStyle style = new MediaStyle();
        style.setMediaSession(_mediaSession.getSessionToken());
        style.setShowCancelButton(false);
        builder.setStyle(style);

        return builder.build();
    }

    //get customized notification
    private Notification getNotificationWithControls() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannel();
        }
        MediaMetadataCompat.Builder metadataBuilder = new MediaMetadataCompat.Builder();
        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, _currentTrack);
        metadataBuilder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, _mediaPlayer.getDuration());
        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, getString(R.string.app_name_full));
        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, _currentTrack);
        _mediaSession.setMetadata(metadataBuilder.build());

        PendingIntent contentIntent;
        if (DeviceUtils.isTv()) {
            Intent i = new Intent(getApplicationContext(), TvMainActivity.class);
            contentIntent = PendingIntent.getActivity(getApplicationContext(), 11110, i, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            Intent i = new Intent(getApplicationContext(), MainActivity.class);
            contentIntent = PendingIntent.getActivity(getApplicationContext(), 11110, i, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        }
        // Reports which transport actions the session supports, and whether it is playing or
        // paused, to outside controllers.
        PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder();
        stateBuilder.setActions(
                PlaybackStateCompat.ACTION_PLAY |
                        PlaybackStateCompat.ACTION_PAUSE |
                        PlaybackStateCompat.ACTION_STOP |
                        PlaybackStateCompat.ACTION_SKIP_TO_NEXT |
                        PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID);
        // Each button posts a media key broadcast to MediaButtonReceiver with its own request
        // code. PendingIntents that differ only in extras match each other, so a shared code would
        // make FLAG_UPDATE_CURRENT overwrite the key event and turn previous (100) into next
        // (120).
        builder.addAction(R.drawable.ic_media_step_back, getString(R.string.previous_track), createPendingAction(KeyEvent.KEYCODE_MEDIA_PREVIOUS, 100));
        Action playPauseAction;
        // Chosen from the live player state, so calling updateControls after pause or play flips
        // the button between pause (130) and play (140).
        if (_mediaPlayer.isPlaying()) {
            playPauseAction = new Action(R.drawable.ic_media_pause, getString(R.string.pause_track), createPendingAction(KeyEvent.KEYCODE_MEDIA_PAUSE, 130));
            stateBuilder.setState(PlaybackState.STATE_PLAYING, PlaybackState.PLAYBACK_POSITION_UNKNOWN, 1);
        } else {
            playPauseAction = new Action(R.drawable.ic_media_play, getString(R.string.play_track), createPendingAction(KeyEvent.KEYCODE_MEDIA_PLAY, 140));
            stateBuilder.setState(PlaybackState.STATE_PAUSED, PlaybackState.PLAYBACK_POSITION_UNKNOWN, 1);
        }
        builder.addAction(playPauseAction);
        builder.addAction(R.drawable.ic_media_step_forward, getString(R.string.next_track), createPendingAction(KeyEvent.KEYCODE_MEDIA_NEXT, 120));
        builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_app))
                .setSmallIcon(R.drawable.ic_media_play)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentTitle(getString(R.string.app_name_full))
                .setContentText(_currentTrack)
                .setContentIntent(contentIntent);

        _mediaSession.setPlaybackState(stateBuilder.build());

        // Swiping the notification away sends a stop key.
        PendingIntent swipeIntent = (createPendingAction(KeyEvent.KEYCODE_MEDIA_STOP, 150));
        builder.setDeleteIntent(swipeIntent);

        MediaStyle style = new MediaStyle();
        style.setMediaSession(_mediaSession.getSessionToken());
        // Indices follow the order of the actions added above: previous, play/pause, next.
        style.setShowActionsInCompactView(0, 1, 2);
        style.setShowCancelButton(true);
        style.setCancelButtonIntent(createPendingAction(KeyEvent.KEYCODE_MEDIA_STOP, 160));

        builder.setStyle(style);
        return builder.build();
    }

    /**
     * Builds a broadcast for MediaButtonReceiver that carries a key-down event for the given key
     * code. The tag becomes the request code that keeps each button's PendingIntent separate.
     */
    private PendingIntent createPendingAction(int mediaKeycode, int tag) {
        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        intent.setClass(this, MediaButtonReceiver.class);
        intent.setComponent(new ComponentName(getPackageName(), MediaButtonReceiver.class.getName()));
        intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, mediaKeycode));
        return PendingIntent.getBroadcast(this, tag, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Changes the shown title and rebuilds the notification with it.
     */
    public void updateTrack(String friendlyName) {
        _currentTrack = friendlyName;
        updateControls();
    }

    @TargetApi(18)
    class MediaSessionCallback extends MediaSessionCompat.Callback {
        @Override
        public boolean onMediaButtonEvent(Intent mediaButtonIntent) {
            KeyEvent event = (KeyEvent) mediaButtonIntent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            if (event != null && event.getAction() == KeyEvent.ACTION_DOWN) {
                onHandleMediaKey(event.getKeyCode());
                return true;
            }
            return false;
        }

        @Override
        public void onPlay() {
        }

        @Override
        public void onSkipToNext() {
        }

        @Override
        public void onSkipToPrevious() {
        }

        @Override
        public void onFastForward() {
        }

        @Override
        public void onRewind() {
        }

        @Override
        public void onStop() {
        }

        @Override
        public void onPause() {
        }

        @Override
        public void onCommand(String command, Bundle extras, ResultReceiver cb) {
        }
    }

    /**
     * Besides leaving the foreground, cancels the id directly, because pause and updateTrack can
     * post the same id with notify.
     */
    private void stopForeground() {
        stopForeground(true);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NOTIFICATION_ID);
    }

    private void startForeground() {
        startForeground(NOTIFICATION_ID, getNotification());
    }

    /**
     * Reposts the notification under the shared id, showing the current title and play state.
     * Failures are logged and swallowed so that pause and updateTrack still finish.
     */
    public void updateControls() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        try {
            notificationManager.notify(NOTIFICATION_ID, getNotification());
        } catch (Exception e) {
            _logger.error("Error updating player notification", e);
        }
    }

    /**
     * Sets the playback rate (audio speed) of the current track playing.
     *
     * @param rate Playback rate. Use floating point numbers in base 1. Example: .5 = 1/2 the normal playback speed
     */
    @TargetApi(23)
    public void setPlaybackRate(float rate) {
        // Stored even when not playing, so play applies it later. For example, setting 1.25 while
        // paused changes nothing until the next play. Below API 23 the value is only stored.
        _playbackRate = rate;
        if (isPlaying()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                _mediaPlayer.setPlaybackParams(_mediaPlayer.getPlaybackParams().setSpeed(rate));
            }
        }
    }

    /**
     * Resumes from wherever the player currently is.
     */
    public void play(String friendlyName, String analyticsCategory, String analyticsLabel, Bundle analyticsExtraParams) {
        play(_mediaPlayer.getCurrentPosition(), friendlyName, analyticsCategory, analyticsLabel, analyticsExtraParams);
    }

    public void play(int startPosition, String friendlyName, String analyticsCategory, String analyticsLabel, Bundle analyticsExtraParams) {
        // Registered here as well as in onCreate, because stop unregisters it.
        _telephonyHelper.registerPhoneStateListener();

        // Seeking and starting happen only when idle. Calling play again while playing just
        // updates the title, analytics values and notification.
        if (!isPlaying()) {
            _mediaPlayer.seekTo(startPosition);
            _mediaPlayer.start();
        }

        // Set the playback speed
        setPlaybackRate(_playbackRate);

        setAnalyticsCategory(analyticsCategory);
        setAnalyticsLabel(analyticsLabel);
        setAnalyticsExtra(analyticsExtraParams);

        // Posts the notification first; startForeground below then takes over the same id.
        updateTrack(friendlyName);
        try {
            _mediaSession.setActive(true);
        } catch (Exception e) {
            _logger.error("Error setting media session active", e);
        }
        // Starts a new minute count for this play.
        startAnalyticsTimer();
        startForeground();

        sendBroadcast(ACTION_AUDIO_PLAYING);
    }

    public void setTime(int position) {
        _mediaPlayer.seekTo(position);
    }

    public int getTime() {
        return _mediaPlayer.getCurrentPosition();
    }

    public boolean isPlaying() {
        return _mediaPlayer.isPlaying();
    }

    /**
     * Does nothing unless playing. Pass false to update the notification to the play button
     * without broadcasting ACTION_AUDIO_PAUSED.
     */
    public void pause(boolean sendNotification) {
        if (isPlaying()) {
            _mediaPlayer.pause();
            updateControls();
            if (sendNotification) {
                sendBroadcast(ACTION_AUDIO_PAUSED);
            }
        }
    }

    /**
     * Pauses instead of calling MediaPlayer.stop, so the player stays prepared and a later play
     * can seek and start without loading again.
     */
    public void stop() {
        if (isPlaying()) {
            _mediaPlayer.pause();
        }
        try {
            _mediaSession.setActive(false);
        } catch (Exception e) {
            _logger.error("Error setting media session in-active", e);
        }
        // Drops the notification and foreground status before reporting the stop.
        stopForeground();
        sendBroadcast(ACTION_AUDIO_STOPPED);
        _telephonyHelper.unregisterPhoneStateListener();
    }

    public String getAudioType() {
        return _currentAudioType;
    }

    public String getAudioID() {
        return _currentAudioID;
    }

    public String getAudioTag() {
        return _currentAudioTag;
    }

    public String getAudioFile() {
        return _currentAudioFile;
    }

    public int getDuration() {
        return _mediaPlayer.getDuration();
    }

    public int getCurrentPosition() {
        return _mediaPlayer.getCurrentPosition();
    }

    public void setCurrentPosition(int position) {
        _mediaPlayer.seekTo(position);
    }

    /**
     * Replaces whatever was loaded: records the identity, resets the player, sets the source and
     * prepares it synchronously. On any failure the identity and auto-handle flag are cleared and
     * the exception is rethrown, so the caller sees it and the service holds no half-loaded track.
     */
    public void load(String file, String audioType, String audioID, String audioTag, boolean autoHandleNotificationEvents) throws IOException {
        String fileName = file;
        _currentAudioType = audioType;
        _currentAudioID = audioID;
        _currentAudioTag = audioTag;
        _currentAudioFile = file;
        _autoHandleNotificationEvents = autoHandleNotificationEvents;

        _mediaPlayer.reset();

        FileInputStream fis = null;
        // Stays -1 in the error log if opening failed before the size was known.
        long fileSize = -1;
        try {
            if (file.startsWith("/android_asset/")) {
                // Asset paths are made relative for AssetManager; for example
                // "/android_asset/audio/a.mp3" becomes "audio/a.mp3".
                fileName = file.replace("/android_asset/", "");
                AssetFileDescriptor afd = getAssets().openFd(fileName);
                fileSize = afd.getLength();
                _mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // The asset descriptor is closed as soon as the source is set.
                afd.close();
            } else {
                File f = new File(file);
                fis = new FileInputStream(f);
                FileDescriptor io = fis.getFD();
                _mediaPlayer.setDataSource(io);
                fileSize = f.length();
            }
            // Marks the audio as spoken media on the music stream.
            AudioAttributes attrs = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .setLegacyStreamType(AudioManager.STREAM_MUSIC)
                    .build();
            _mediaPlayer.setAudioAttributes(attrs);
            // Listeners are set before prepare, so load and completion events for this source
            // reach the service as broadcasts.
            _mediaPlayer.setOnPreparedListener(this);
            _mediaPlayer.setOnCompletionListener(this);
            _mediaPlayer.prepare();
            _logger.info("Loaded " + fileName + ".");
        } catch (Exception ex) {
            _logger.error(String.format(Locale.US, "Unable to play %s (size = %d)", fileName, fileSize), ex);
            _currentAudioType = "";
            _currentAudioID = "";
            _currentAudioTag = "";
            _currentAudioFile = "";
            _autoHandleNotificationEvents = false;
            throw ex;
        } finally {
            // The file stream is closed whether loading succeeded or failed; an error while
            // closing is only logged.
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception ex) {
                    _logger.error(String.format("Error closing file stream %s", fileName), ex);
                }
            }
        }
    }

    /**
     * Empties the player and clears the identity, so later broadcasts carry empty strings.
     */
    public void unload() {
        _mediaPlayer.reset();
        _currentAudioType = "";
        _currentAudioID = "";
        _currentAudioTag = "";
        _currentAudioFile = "";
        _autoHandleNotificationEvents = false;
    }

    @Override
    public boolean onHandleMediaKey(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                if (_autoHandleNotificationEvents) {
                    // Resumes at the current position with the title and analytics values already
                    // in place.
                    play(_currentTrack, getAnalyticsCategory(), getAnalyticsLabel(), getAnalyticsExtra());
                } else {
                    sendBroadcast(ACTION_AUDIO_PLAY);
                }
                return true;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                if (_autoHandleNotificationEvents) {
                    // Passing true also broadcasts ACTION_AUDIO_PAUSED.
                    pause(true);
                } else {
                    sendBroadcast(ACTION_AUDIO_PAUSE);
                }
                return true;
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                // The service does not toggle play itself, even with auto-handling on; a listener
                // decides.
                sendBroadcast(ACTION_AUDIO_PLAY_TOGGLED);
                return true;
            case KeyEvent.KEYCODE_MEDIA_STOP:
                if (_autoHandleNotificationEvents) {
                    stop();
                } else {
                    // Without auto-handling, the service does not stop itself; it broadcasts
                    // ACTION_AUDIO_STOPPING so the listener can decide.
                    sendBroadcast(ACTION_AUDIO_STOPPING);
                }
                return true;
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                sendBroadcast(ACTION_AUDIO_FF);
                return true;
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                sendBroadcast(ACTION_AUDIO_RW);
                return true;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                sendBroadcast(ACTION_AUDIO_PREVIOUS);
                return true;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                sendBroadcast(ACTION_AUDIO_NEXT);
                return true;
        }
        return false;
    }

    @Override
    public void onHandleAudioBecomingNoisy() {
        _logger.info("Headphones unplugged.");
        sendBroadcast(ACTION_AUDIO_PAUSE);
    }
}
