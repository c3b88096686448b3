/*
 * Remote-control screen for media playing on a cast device through CastManager. onCreate takes a
 * MediaItem from the intent or builds one from URL extras, works out the start and end offsets in
 * milliseconds, and hands the item to CastManager with this activity as the MediaCastCallbacks
 * listener. CastManager's callbacks flip the started and playing flags and the button icons. Once
 * playback starts, updateControlPanel polls position and duration every 250 ms through Handler
 * messages. Polling stops while the user drags the seek bar, while the activity is paused, or when
 * the end time is reached. Unselecting the cast route relaunches the same intent in
 * MediaPlayerActivity at the current position.
 */
package com.jalrafen.audiobible.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.mediarouter.app.MediaRouteButton;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.cast.CastManager;
import com.jalrafen.audiobible.cast.MediaCastCallbacks;
import com.jalrafen.audiobible.data.parser.item.MediaItem;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.util.TimeUtils;
import com.jalrafen.audiobible.util.WeakHandler;
import com.google.android.gms.cast.CastMediaControlIntent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MediaCastControllerActivity extends BaseActivity implements MediaCastCallbacks, SeekBar.OnSeekBarChangeListener {
    /**
     * What value of the single Handler message that drives the polling loop.
     */
    private static final int UPDATE_CONTROL_PANEL = 0;

    /**
     * Intent extra keys. START_TIME and END_TIME are read as whole seconds and converted to
     * milliseconds.
     */
    public static final String AUDIO_URL = "audioURL";
    public static final String VIDEO_URL = "videoURL";
    public static final String MEDIA_TITLE = "mediaTitle";
    public static final String END_TIME = "endTime";
    public static final String START_TIME = "startTime";
    public static final String LIVE_FEED = "liveFeed";
    public static final String FEED_DESCRIPTION = "feedDescription";
    public static final String MEDIA_LENGTH_SECONDS = "mediaLengthSeconds";
    public static final String PLACE_HOLDER_URL = "placeHolderURL";
    public static final String PLACE_HOLDER_IMAGE_URL = "placeHolderImageURL";
    public static final String MEDIA_ITEM = "mediaItem";

    private final Logger _logger = LoggerFactory.getLogger(MediaCastControllerActivity.class);

    /**
     * Both values are in milliseconds. An _endTime of -1 or 0 means no end limit, because
     * updateControlPanel only stops early when _endTime > 0.
     */
    private long _startTime, _endTime;
    /**
     * _userSeeking is true while the seek bar thumb is being dragged. It stops polled positions
     * from overwriting the thumb.
     */
    private boolean _mediaPlaying, _playbackStarted, _liveFeed, _userSeeking;
    private ImageButton _playButton, _subtitlesButton;
    private TextView _currentTimeTextView, _totalTimeTextView;
    private SeekBar _seekBar;
    private ProgressBar _loadingIndicator;

    private MediaRouter _mediaRouter;
    private MediaRouteSelector _mediaRouteSelector;
    private MediaRouter.Callback _mediaRouteCallback;

    private final CastManager _castManager = Managers.get(CastManager.class);
    private final Handler _handler = new MediaPlayerHandler(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        String placeHolderURL = intent.getStringExtra(PLACE_HOLDER_URL);
        String placeHolderImageURL = intent.getStringExtra(PLACE_HOLDER_IMAGE_URL);
        // A non-empty PLACE_HOLDER_URL takes precedence over PLACE_HOLDER_IMAGE_URL for the image
        // sent with the media.
        String mediaImageUrl = !TextUtils.isEmpty(placeHolderURL) ? placeHolderURL : placeHolderImageURL;

        _liveFeed = intent.getBooleanExtra(LIVE_FEED, false);

        // A parcelled MediaItem takes priority. Otherwise one is built from the URL extras, and
        // with neither the screen finishes before any layout is set.
        MediaItem mediaItem = getIntent().getParcelableExtra(MEDIA_ITEM);
        if (mediaItem == null) {
            mediaItem = createMediaItem();
            if (mediaItem == null) {
                finish();
                return;
            }
        }

        // createMediaItem may already have set the times from a video URL header through
        // parseVideoUrl, so the extras only fill values that are still zero. A negative start in
        // seconds is clamped to 0.
        if (_startTime == 0) {
            _startTime = Math.max(intent.getIntExtra(START_TIME, 0) * 1000, 0);
        }

        if (_endTime == 0) {
            _endTime = intent.getIntExtra(END_TIME, 0) * 1000L;
        }

        // Example: start 30 s and end 20 s give 30000 and 20000, so _endTime becomes -1 and
        // playback runs to the natural end. An END_TIME of 0 with a start of 0 also ends up as -1.
        if (_endTime >= 0 && _endTime <= _startTime) {
            _endTime = -1;
            _logger.warn("end time < start time, setting to -1.");
        }

        if (mediaItem.getType() == MediaItem.MediaType.VIDEO) {
            layoutForVideo();
        }
        else {
            layoutForAudio();
        }

        _loadingIndicator = (ProgressBar)(findViewById(R.id.media_player_loading_indicator));

        TextView titleTextView = (TextView)(findViewById(R.id.media_player_title_text_view));
        titleTextView.setText(mediaItem.getName());

        _seekBar = (SeekBar)(findViewById(R.id.media_player_seek_bar));
        _seekBar.setOnSeekBarChangeListener(this);

        _currentTimeTextView = (TextView)(findViewById(R.id.media_player_current_time_text_view));
        _totalTimeTextView = (TextView)(findViewById(R.id.media_player_total_time_text_view));

        _playButton = (ImageButton)(findViewById(R.id.media_player_play_button));
        // Clicks are ignored until onMediaPlaybackStarted sets _playbackStarted. The icon only
        // changes when CastManager reports playing or paused through the callbacks.
        _playButton.setOnClickListener(view -> {
            if (_playbackStarted) {
                if (_mediaPlaying) {
                    _castManager.pauseMedia();
                }
                else {
                    _castManager.playMedia();
                }
            }
        });

        _subtitlesButton = (ImageButton)(findViewById(R.id.media_player_subtitles_button));
        _subtitlesButton.setOnClickListener(view -> toggleSubtitles());

        MediaRouteButton castButton = (MediaRouteButton)(findViewById(R.id.media_player_cast_button));

        // ...initialize the media route selector so the user can choose a cast device
        if (_castManager.isCastingSupported()) {
            _mediaRouter = MediaRouter.getInstance(getApplicationContext());
            // The selector limits the cast button and route discovery to routes in this cast
            // control category.
            _mediaRouteSelector = new MediaRouteSelector.Builder().addControlCategory(CastMediaControlIntent.categoryForCast("CC1AD845")).build();
            _mediaRouteCallback = new MediaRouterCallback();

            castButton.setRouteSelector(_mediaRouteSelector);
            castButton.setVisibility(View.VISIBLE);
        }
        else {
            castButton.setVisibility(View.GONE);
        }

        // Passes the start offset in milliseconds and registers this activity for the playback
        // callbacks.
        _castManager.setMedia(mediaItem, _startTime, mediaImageUrl, this);
        _castManager.setMediaIsLive(_liveFeed);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Start the media router callback
        if (_mediaRouter != null) {
            // Route discovery runs only while the activity is in the foreground; onPause removes
            // the callback. Resuming after playback has started re-arms the polling loop.
            _mediaRouter.addCallback(_mediaRouteSelector, _mediaRouteCallback, MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY);
        }

        if (_playbackStarted) {
            updateControlPanel();
        }
    }

    @Override
    protected void onPause() {
        // we don't want to keep scanning when we're not active
        if (_mediaRouter != null) {
            _mediaRouter.removeCallback(_mediaRouteCallback);
        }

        super.onPause();

        // Stops the polling loop while paused; onResume re-arms it once playback has started.
        _handler.removeMessages(UPDATE_CONTROL_PANEL);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stops cast playback whenever this screen is destroyed, including when it finishes to
        // hand over to MediaPlayerActivity.
        _castManager.stopMedia();
    }

    @Override
    public void onMediaPlaybackStarted() {
        _playbackStarted = true;
        _loadingIndicator.setVisibility(View.INVISIBLE);
        // The subtitles button is shown only when CastManager reports closed captions for the
        // media.
        _subtitlesButton.setVisibility(_castManager.hasClosedCaption() ? View.VISIBLE : View.GONE);
        updateControlPanel();
    }

    @Override
    public void onMediaPlaying() {
        _mediaPlaying = true;
        _playButton.setImageResource(R.drawable.ic_media_pause);
    }

    @Override
    public void onMediaPaused() {
        _mediaPlaying = false;
        _playButton.setImageResource(R.drawable.ic_media_play);
    }

    @Override
    public void onMediaFinished() {
        _playbackStarted = false;
        finish();
    }

    @Override
    public void onMediaError(Exception e) {
        // The dialog cannot be cancelled, so OK, which finishes the activity, is the only way out.
        new AlertDialog.Builder(this)
                .setTitle(R.string.playback_error)
                .setMessage(R.string.video_playback_error_message)
                .setPositiveButton(R.string.ok, (dialog, which) -> finish())
                .setCancelable(false)
                .show();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // This fires for user drags and also for setProgress calls made inside updateControlPanel.
        // Re-entering is harmless because updateControlPanel first removes any queued poll, so at
        // most one stays pending.
        updateControlPanel();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Polling is suspended during the drag so cast positions don't fight the thumb.
        _userSeeking = true;
        _handler.removeMessages(UPDATE_CONTROL_PANEL);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        _userSeeking = false;
        // Progress is in milliseconds because updateControlPanel sets the bar's max to the
        // duration in milliseconds.
        _castManager.setMediaPosition(_seekBar.getProgress());
        updateControlPanel();
    }

    private void startDefaultPlayer() {
        // Reuses the original intent's extras. Once playback has started, START_TIME is replaced
        // by the current position in whole seconds, for example progress 95400 becomes 95. Before
        // that, the original START_TIME is kept.
        Intent intent = getIntent().setClass(this, MediaPlayerActivity.class);
        if (_playbackStarted) {
            intent.putExtra(START_TIME, _seekBar.getProgress() / 1000);
        }

        startActivity(intent);
        finish();
    }

    private void layoutForVideo() {
        setContentView(R.layout.activity_media_cast_controller);
    }

    private void layoutForAudio() {
        setContentView(R.layout.activity_media_cast_controller);
    }

    /**
     * VIDEO_URL wins when both URL extras are present. Returns null when neither is present, which
     * makes onCreate finish.
     */
    private MediaItem createMediaItem() {
        MediaItem mediaItem;
        MediaItem.MediaType mediaType;

        Intent intent = getIntent();
        String mediaURL;

        String mediaTitle = intent.getStringExtra(MEDIA_TITLE);

        if (intent.hasExtra(VIDEO_URL)) {
            mediaURL = parseVideoUrl(intent.getStringExtra(VIDEO_URL));
            mediaType = MediaItem.MediaType.VIDEO;
        }
        else if (intent.hasExtra(AUDIO_URL)) {
            mediaURL = intent.getStringExtra(AUDIO_URL);
            mediaType = MediaItem.MediaType.AUDIO;
        }
        else {
            return null;
        }

        mediaItem = new MediaItem();
        mediaItem.setType(mediaType);
        mediaItem.setURL(mediaURL);
        mediaItem.setName(mediaTitle);

        return mediaItem;
    }

    private String parseVideoUrl(String rawVideoString) {
        String cleanedVideoURL = rawVideoString;

        if (rawVideoString.startsWith("video")) {
            String prefix, urlIndicator;
            if (rawVideoString.startsWith("videos://")) {
                urlIndicator = rawVideoString.replace("videos://", "");
                prefix = "https://";
            }
            else {
                urlIndicator = rawVideoString.replace("video://", "");
                prefix = "http://";
            }

            String urlOffsetHeader = urlIndicator.substring(0, urlIndicator.indexOf("/"));

            int colonIndex = urlOffsetHeader.indexOf(":");
            if (colonIndex > -1) {
                // Anything after a colon in the header is dropped, so "30:x" yields just "30".
                urlOffsetHeader = urlOffsetHeader.substring(0, colonIndex);
            }

            String[] urlOffsetTimes = urlOffsetHeader.split(",");
            if (urlOffsetTimes.length == 2) {
                _startTime = Long.parseLong(urlOffsetTimes[0]) * 1000;
                _endTime = Long.parseLong(urlOffsetTimes[1]) * 1000;
            }
            else {
                // A single value sets only the start and leaves _endTime untouched.
                _startTime = Long.parseLong(urlOffsetTimes[0]) * 1000;
            }

            cleanedVideoURL = prefix + urlIndicator.substring(urlIndicator.indexOf("/") + 1);
        }

        return cleanedVideoURL;
    }

    private void updateControlPanel() {
        // Clearing the queued poll first keeps every call from stacking extra messages.
        _handler.removeMessages(UPDATE_CONTROL_PANEL);

        long mediaDuration = _castManager.getMediaDuration();

        if (!_userSeeking) {
            long currentPosition = _castManager.getMediaPosition();
            _currentTimeTextView.setText(TimeUtils.millisToDurationString(currentPosition, true));
            // -9223372036854775807L marks an unknown duration
            if (_liveFeed || mediaDuration == -9223372036854775807L) {
                // For live or unknown-duration media, the total label and the seek bar's max and
                // progress are left as they are.
                _seekBar.setEnabled(false);
            }
            else {
                _totalTimeTextView.setText(TimeUtils.millisToDurationString(mediaDuration, true));
                // The duration and position in milliseconds are narrowed to int for the SeekBar.
                _seekBar.setMax((int)mediaDuration);
                _seekBar.setProgress((int)currentPosition);

                // Example: start 30000, end 90000 and position 90250 close the screen. This check
                // is skipped for live or unknown-duration media.
                if (_endTime > 0 && _endTime > _startTime && currentPosition >= _endTime) {
                    finish();
                }
            }
            // No new poll is queued once the activity is finishing.
            if (!isFinishing()) {
                _handler.sendEmptyMessageDelayed(UPDATE_CONTROL_PANEL, 250);
            }
        }
        else {
            // During a drag, only the time label follows the thumb, and no poll is queued until
            // onStopTrackingTouch.
            _currentTimeTextView.setText(TimeUtils.millisToDurationString(_seekBar.getProgress(), true));
        }
    }

    private void toggleSubtitles() {
        // The toggle reads CastManager's current caption state, and the icon follows the new
        // state.
        if (_castManager.isClosedCaptionEnabled()) {
            _castManager.setClosedCaptionEnabled(false);
            _subtitlesButton.setImageResource(R.drawable.ic_closed_caption_off);
        }
        else {
            _castManager.setClosedCaptionEnabled(true);
            _subtitlesButton.setImageResource(R.drawable.ic_closed_caption);
        }
    }

    private class MediaRouterCallback extends MediaRouter.Callback {
        @Override
        public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo info) {
            super.onRouteSelected(router, info);
        }

        @Override
        public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo info) {
            super.onRouteUnselected(router, info);

            // Losing the cast route hands playback back to the local player at the current
            // position.
            startDefaultPlayer();
        }

        @Override
        public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo info, int reason) {
            // The androidx base implementation forwards to the two-argument overload, so this path
            // also reaches startDefaultPlayer.
            super.onRouteUnselected(router, info, reason);
        }
    }

    /**
     * A static nested class holds no implicit reference to the activity; it reaches the activity
     * through getOwner.
     */
    private static class MediaPlayerHandler extends WeakHandler<MediaCastControllerActivity> {
        public MediaPlayerHandler(MediaCastControllerActivity owner) {
            super(owner);
        }

        @Override
        public void onHandleMessage(Message msg) {
            switch (msg.what) {
                case UPDATE_CONTROL_PANEL:
                    // Only the polling message is handled; any other what value is ignored.
                    getOwner().updateControlPanel();
                    break;
            }
        }
    }
}
