/*
 * Base activity for media playback screens that keeps a partial wake lock and a Wi-Fi lock while
 * it lives and reports playback analytics. Subclasses call sendStartEvent when playback begins,
 * startAnalyticsTimer and stopAnalyticsTimer to switch the per-minute "playing" events on and off,
 * and the preroll methods around a preroll. onDestroy sends a "finished" event with the minutes
 * counted, stops the timer and releases both locks. Every event method reads _mediaItem, so a
 * subclass must set it before calling any of them. The string constants are shared intent extra
 * keys for passing media details between activities.
 */
package com.jalrafen.audiobible.activity;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;

import com.jalrafen.audiobible.data.parser.item.MediaItem;
import com.jalrafen.audiobible.util.AnalyticsTracker;
import com.jalrafen.audiobible.util.NetworkUtils;

public class BaseMediaActivity extends BaseActivity
{
    public static final String FEED_DESCRIPTION = "feedDescription";

    public static final String MEDIA_TITLE = "mediaTitle";
    public static final String AUDIO_URL = "audioURL";
    public static final String VIDEO_URL = "videoURL";

    public static final String PLACE_HOLDER_URL = "placeHolderURL";
    public static final String PLACE_HOLDER_IMAGE_URL = "placeHolderImageURL";
    public static final String CAPTIONS_FILE_URL = "captionsFileURL";

    public static final String RENTAL_ID = "rentalId";

    public static final String START_TIME_KEY = "startTimeKey";

    public static final String MEDIA_ITEM = "mediaItem";
    public static final String START_TIME = "startTime";
    public static final String END_TIME = "endTime";

    public static final String LIVE_FEED = "liveFeed";

    public static final String MEDIA_LENGTH_SECONDS = "mediaLengthSeconds";

    /**
     * Obtained from NetworkUtils in onResume and passed back to NetworkUtils.releaseWifiLock in
     * onDestroy; null outside that span.
     */
    private WifiManager.WifiLock _wifiLock = null;
    private PowerManager.WakeLock _wakeLock = null;

    /**
     * Lets sendStartEvent report "start" at most once per instance, and tells onDestroy whether a
     * matching "finished" event is due.
     */
    private boolean _bStartEventSent = false;

    protected MediaItem _mediaItem;

    /**
     * Number of minute ticks counted while tracking was on; e.g. five ticks make the "finished"
     * event carry 5.
     */
    protected long _playingTime;
    private Handler _playingTimeHandler;

    /**
     * Decides only whether a tick counts; the runnable keeps rescheduling while this is false, so
     * a later start reuses it without posting a second one.
     */
    private boolean _trackTime = false;
    private Runnable _analyticsRunnable;

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The no-argument Handler binds to the looper of the thread running onCreate, so analytics
        // ticks run on that thread.
        _playingTimeHandler = new Handler();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Build a wake lock if we don't have one
        if (_wakeLock == null)
        {
            PowerManager powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
            _wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    "ab:MediaPlayerActivityWakeLock");

            _wakeLock.acquire();
        }

        if (_wifiLock == null)
        {
            _wifiLock = NetworkUtils.getWifiLock(this);
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // "finished" is sent only when "start" was sent, with the minute count as its value.
        if (_bStartEventSent==true)
        {
            AnalyticsTracker.Tracker().sendEventWithCategory("media player","finished",(_mediaItem.getName() != null)?_mediaItem.getName():_mediaItem.getURL(), _playingTime);
        }

        // Removes the pending tick; otherwise it would keep reposting itself after destruction and
        // keep reading _mediaItem.
        if( _playingTimeHandler != null && _analyticsRunnable != null )
            _playingTimeHandler.removeCallbacks(_analyticsRunnable);

        stopAnalyticsTimer();

        // Release the wifi lock if we have one
        NetworkUtils.releaseWifiLock(_wifiLock);
        _wifiLock = null;

        // Release the wake lock if we have one
        if (_wakeLock != null)
        {
            _wakeLock.release();
            _wakeLock = null;
        }
    }

    protected void sendPrerollStartEvent()
    {
        AnalyticsTracker.Tracker().sendEventWithCategory("media player","preroll_start",_mediaItem.getPrerollURL(),0);
    }

    protected void sendPrerollFinishedEvent()
    {
        AnalyticsTracker.Tracker().sendEventWithCategory("media player","preroll_finished",_mediaItem.getPrerollURL(),0);
    }

    protected void sendStartEvent()
    {
        if( _bStartEventSent == false )
        {
            _bStartEventSent = true;

            AnalyticsTracker.Tracker().sendEventWithCategory("media player","start",(_mediaItem.getName() != null)?_mediaItem.getName():_mediaItem.getURL(),0);
        }
    }

    protected void startAnalyticsTimer()
    {
        _trackTime = true;

        if( _analyticsRunnable == null )
        {
            // Reports one minute of playing time per tick while tracking is on
            _analyticsRunnable = new Runnable()
            {
                @Override
                public void run()
                {
                    // Rescheduling comes first, so the loop runs every 60 seconds whatever
                    // _trackTime is; only removeCallbacks in onDestroy ends it.
                    _playingTimeHandler.postDelayed(this, 60000);

                    if (_trackTime == true)
                    {
                        _playingTime++;
                        // Each "playing" event carries the value 1, meaning one minute.
                        AnalyticsTracker.Tracker().sendEventWithCategory("media player","playing",(_mediaItem.getName() != null)?_mediaItem.getName():_mediaItem.getURL(),1);
                    }
                }
            };

            // The first tick fires 60 seconds after the first call; later calls only set
            // _trackTime because the runnable already exists.
            _playingTimeHandler.postDelayed(_analyticsRunnable, 60000);
        }
    }

    protected void stopAnalyticsTimer()
    {
        // Clears only the flag; the posted runnable stays queued and counts again once
        // startAnalyticsTimer sets the flag back.
        _trackTime = false;
    }
}
