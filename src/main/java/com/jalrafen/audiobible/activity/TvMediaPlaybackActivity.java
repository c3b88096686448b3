/*
 * Base activity for TV media playback that handles the lifecycle work around a player supplied by
 * a subclass. On create it broadcasts a pause request for the app's Bible audio. On start it
 * requests audio focus, and on resume it keeps the screen on and routes remote media-button events
 * here; pause and stop undo these steps. Subclasses turn a URI into an ExoPlayer source with
 * buildMediaSource, which picks DASH, SmoothStreaming, HLS or progressive by the inferred type,
 * and they can resolve HTTP redirects first with getRealURL. A saved resume position is kept per
 * intent-supplied key, and analytics events for start, preroll, each playing minute and finish
 * share the start flag and minute counter.
 */
package com.jalrafen.audiobible.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalrafen.audiobible.app.BibleApplication;
import com.jalrafen.audiobible.app.TvRemoteEventReceiver;
import com.jalrafen.audiobible.data.settings.UserSettings;
import com.jalrafen.audiobible.util.AnalyticsTracker;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.DefaultSsChunkSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.google.android.exoplayer2.util.Util;

import java.net.HttpURLConnection;
import java.net.URL;

public abstract class TvMediaPlaybackActivity extends TvActivity implements AudioManager.OnAudioFocusChangeListener
{
    /**
     * Intent extra whose non-empty string value keys the saved playback position; loadStartTime
     * reads it.
     */
    public static final String START_TIME_KEY = "startTimeKey";

    /**
     * loadStartTime only reads a saved position while both _startTime and _endTime are zero or
     * negative.
     */
    protected long  _mediaLength;
    protected long  _startTime;
    protected long  _endTime;

    /**
     * Holds the wrapped settings key once loadStartTime finds the extra; while it is null or
     * empty, saveStartTime does nothing.
     */
    protected String _startTimeKey;

    /**
     * Makes "start" go out once, and lets onDestroy send "finished" only if "start" was sent.
     */
    private boolean _bStartEventSent = false;
    /**
     * Read by every minute tick; stopping the timer clears this flag instead of removing the
     * callback, so ticks keep firing but stop counting.
     */
    private boolean _trackTime = false;
    private Handler _playingTimeHandler;
    private Runnable _analyticsRunnable;
    protected String _analyticsTitle;
    /**
     * Number of counted minute ticks, sent as the value of the "finished" event.
     */
    protected long _playingTime;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.w(getClass().toString(), "*******  onCreate");
        // Pauses the app's own Bible audio before this player produces sound.
        stopBibleAudio();

        _playingTimeHandler = new Handler();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        Log.w(getClass().toString(), "*******   onStart");
        requestAudioFocus();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        Log.w(getClass().toString(), "*******   onResume");
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        AudioManager audioService = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        audioService.registerMediaButtonEventReceiver(new ComponentName(this, TvRemoteEventReceiver.class.getName()));
        // Static target that receives remote key events; onStop clears it, so events only reach an
        // activity that has resumed and not yet stopped.
        TvRemoteEventReceiver.setTargetActivity(this);
    }

    protected void requestAudioFocus()
    {
        Log.w(getClass().toString(), "*******   requestAudioFocus");
        AudioManager audioService = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int result;
        // API 26 and later need an AudioFocusRequest carrying the attributes and listener; older
        // releases take the listener and stream directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            AudioAttributes audioAttrs = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();
            AudioFocusRequest audioFocusRequest =
                    new AudioFocusRequest
                            .Builder(AudioManager.AUDIOFOCUS_GAIN)
                            .setAudioAttributes(audioAttrs)
                            .setOnAudioFocusChangeListener(this)
                            .build();
            result = audioService.requestAudioFocus(audioFocusRequest);
        }
        else
        {
            result = audioService.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }

        // Any result other than granted, such as failed or delayed, is treated as a loss, so each
        // request ends in exactly one of the two hooks.
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
        {
            onAudioFocusGained();
        }
        else
        {
            onAudioFocusLost();
        }
    }

    /**
     * Subclasses report the player's current position here.
     */
    protected abstract long getCurrentPosition();

    protected MediaSource buildMediaSource(Uri uri)
    {
        int type = inferContentType(uri);
        switch (type)
        {
            // DASH and SmoothStreaming fetch chunks through a bandwidth-metered factory and the
            // manifest through an unmetered one; HLS and progressive use a single metered factory.
            case C.TYPE_DASH:
                return new DashMediaSource.Factory(
                        new DefaultDashChunkSource.Factory(buildDataSourceFactory(true)),
                        buildDataSourceFactory(false))
                        .createMediaSource(new MediaItem.Builder().setUri(uri).build());
            case C.TYPE_SS:
                return new SsMediaSource.Factory(
                        new DefaultSsChunkSource.Factory(buildDataSourceFactory(true)),
                        buildDataSourceFactory(false))
                        .createMediaSource(new MediaItem.Builder().setUri(uri).build());
            case C.TYPE_HLS:
                return new HlsMediaSource.Factory(
                        buildDataSourceFactory(true))
                        .createMediaSource(new MediaItem.Builder().setUri(uri).build());
            case C.TYPE_OTHER:
                return new ProgressiveMediaSource.Factory(
                        buildDataSourceFactory(true),
                        new DefaultExtractorsFactory())
                        .createMediaSource(new MediaItem.Builder().setUri(uri).build());
            // Any type not handled above throws instead of returning a source.
            default:
            {
                throw new IllegalStateException("Unsupported type: " + type);
            }
        }
    }

    protected DataSource.Factory buildDataSourceFactory(boolean bUseBandwidthMeter)
    {
        // Each call with true builds a new bandwidth meter, attached as the HTTP transfer
        // listener; false attaches no listener.
        TransferListener bandwidthMeter = bUseBandwidthMeter ? new DefaultBandwidthMeter.Builder(this).build() : null;
        // DefaultDataSource serves local and content URIs itself and hands http(s) to this HTTP
        // factory: 8-second connect and read timeouts, with redirects allowed to switch protocol,
        // e.g. http to https.
        return new DefaultDataSource.Factory(this,
                new DefaultHttpDataSource.Factory()
                        .setUserAgent(Util.getUserAgent(this, "AudioBible"))
                        .setConnectTimeoutMs(8 * 1000)
                        .setReadTimeoutMs(8 * 1000)
                        .setAllowCrossProtocolRedirects(true)
                        .setTransferListener(bandwidthMeter));
    }

    // Paths without a known extension that mention m3u are treated as HLS
    protected int inferContentType(Uri uri)
    {
        // Only the last path segment is checked, so ".../playlist.m3u8" gives HLS, while
        // ".../stream?fmt=m3u8" has segment "stream", gives OTHER, and falls through to the check
        // on the whole URI below.
        int ct = Util.inferContentType(uri.getLastPathSegment());
        if (ct == C.TYPE_OTHER)
        {
            // Despite its name, this holds the whole URI in lower case, query included.
            String scheme = uri.toString().toLowerCase();
            if (scheme.contains("m3u"))
            {
                ct = C.TYPE_HLS;
            }
        }
        return ct;
    }

    protected String getRealURL(String strURL)
    {
        String currentURL = strURL;
        try
        {
            // Follows only 301 and 302 responses by hand, one request per hop; any other code,
            // 303, 307 and 308 included, ends the loop with the URL reached. This does network I/O
            // on the calling thread.
            while (true)
            {
                URL url = new URL(currentURL);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                connection.setInstanceFollowRedirects(false);
                connection.setRequestProperty("User-Agent", "Mozilla/5.0...");
                int responseCode = connection.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_MOVED_PERM || responseCode == HttpURLConnection.HTTP_MOVED_TEMP)
                {
                    String location = connection.getHeaderField("Location");
                    // Resolves the Location header against the current URL, so "/a/b.mp3" becomes
                    // an absolute URL on the same host.
                    URL next = new URL(url, location);  // Deal with relative URLs
                    currentURL = next.toExternalForm();
                    continue;
                }
                break;
            }
            return currentURL;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // On any exception the last URL reached is returned, which is the input if the first
        // request failed.
        return currentURL;
    }

    protected void loadStartTime()
    {
        if (_startTime <= 0 && _endTime <= 0)
        {
            _startTimeKey = getIntent().getStringExtra(START_TIME_KEY);
            if (!TextUtils.isEmpty(_startTimeKey))
            {
                // For example the extra "gen1" becomes the key "__MPMediaKey:gen1__", and a key
                // with no stored value gives 0.
                _startTimeKey = String.format("__MPMediaKey:%s__", _startTimeKey);
                _startTime = UserSettings.getLong(_startTimeKey, 0L);
            }
        }
    }

    protected void saveStartTime(long currentPosition)
    {
        if (!TextUtils.isEmpty(_startTimeKey))
        {
            UserSettings.setLong(_startTimeKey, currentPosition);
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        Log.w(getClass().toString(), "*******  onPause");
        // Pairs with the flag added in onResume.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        Log.w(getClass().toString(), "*******  onStop");
        AudioManager audioService = ((AudioManager) getSystemService(Context.AUDIO_SERVICE));
        audioService.abandonAudioFocus(this);
        // Calls the loss hook directly after abandoning focus, so subclasses pause just as they
        // would on a real loss.
        onAudioFocusLost();
        audioService.unregisterMediaButtonEventReceiver(new ComponentName(this, TvRemoteEventReceiver.class.getName()));
        TvRemoteEventReceiver.setTargetActivity(null);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        Log.w(getClass().toString(), "*******  onDestroy");
        // The value sent is the number of counted minutes, e.g. 3 after three ticks counted while
        // tracking.
        if(_bStartEventSent)
        {
            AnalyticsTracker.Tracker().sendEventWithCategory("media player", "finished", _analyticsTitle, _playingTime);
        }
        stopAnalyticsTimer();
        // Drops the pending tick; the runnable reschedules itself, so without this it would keep
        // firing every minute.
        _playingTimeHandler.removeCallbacks(_analyticsRunnable);
    }

    /**
     * The runnable is created and first posted only once, so the minute grid runs from the first
     * call. Later calls just resume counting: start at 0 s, stop at 90 s, start at 100 s, and the
     * ticks at 60 s and 120 s both count.
     */
    protected void startAnalyticsTimer()
    {
        _trackTime = true;
        if (_analyticsRunnable == null)
        {
            _analyticsRunnable = new Runnable()
            {
                @Override
                public void run()
                {
                    // Rescheduling comes before the flag check, so ticks continue while counting
                    // is stopped, until onDestroy removes them.
                    _playingTimeHandler.postDelayed(this, 60000);
                    if (_trackTime)
                    {
                        _playingTime++;
                        AnalyticsTracker.Tracker().sendEventWithCategory("media player", "playing", _analyticsTitle, 1);
                    }
                }
            };
            _playingTimeHandler.postDelayed(_analyticsRunnable, 60000);
        }
    }

    protected void stopAnalyticsTimer()
    {
        _trackTime = false;
    }

    @Override
    public void onAudioFocusChange(int focusChange)
    {
        Log.w(getClass().toString(), "*******  onAudioFocusChange: " + focusChange);
        switch (focusChange)
        {
            // Both gain kinds map to the gained hook. All three loss kinds, ducking included, map
            // to the lost hook, so subclasses pause rather than lower volume. Other codes are
            // ignored.
            case AudioManager.AUDIOFOCUS_GAIN:
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
                onAudioFocusGained();
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                onAudioFocusLost();
                break;
        }
    }

    /**
     * Only logs here; subclasses override this and onAudioFocusGained to pause and resume the
     * player.
     */
    protected void onAudioFocusLost()
    {
        Log.w(getClass().toString(), "*******  onAudioFocusLost");
    }

    protected void onAudioFocusGained()
    {
        Log.w(getClass().toString(), "*******  onAudioFocusGained");
    }

    /**
     * Preroll events carry value 0 and have no send-once guard.
     */
    protected void sendPrerollStartEvent()
    {
        AnalyticsTracker.Tracker().sendEventWithCategory("media player", "preroll_start", _analyticsTitle, 0);
    }

    protected void sendPrerollFinishedEvent()
    {
        AnalyticsTracker.Tracker().sendEventWithCategory("media player", "preroll_finished", _analyticsTitle, 0);
    }

    protected void sendStartEvent()
    {
        // Repeat calls send nothing, so "start" is counted once per activity instance.
        if(!_bStartEventSent)
        {
            _bStartEventSent = true;
            AnalyticsTracker.Tracker().sendEventWithCategory("media player", "start", _analyticsTitle, 0);
        }
    }

    @SuppressWarnings( "deprecation" )
    private void stopBibleAudio()
    {
        // Broadcast through LocalBroadcastManager on the application context; it is sent and not
        // awaited.
        Intent intent = new Intent("pauseBibleAudioRequestedEvent");
        LocalBroadcastManager.getInstance(BibleApplication.getContext()).sendBroadcast(intent);
    }
}
