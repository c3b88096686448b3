/*
 * Plays one audio or video item through an ExoPlayer held by a bound MediaPlayerService, and draws
 * its control panel, subtitles, placeholders and cast button. onCreate reads the launch extras, or
 * builds the item from URL extras, picks a layout and binds the service. onServiceConnected then
 * calls preparePlaylist, whose background thread resolves redirects and expands .m3u files into
 * entries; back on the UI thread, startPlayback feeds the current entry to preparePlayer.
 * Player.Listener callbacks drive the rest: the first READY finds subtitle tracks and sends start
 * events, ENDED moves to the next entry or finishes, and errors choose between a placeholder, a
 * retry and a dialog. A handler tied to this activity refreshes the seek bar every 250 ms and
 * hides the panel after timeouts, and choosing a cast route hands the same intent to
 * MediaCastControllerActivity.
 */
package com.jalrafen.audiobible.activity;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.view.GestureDetectorCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.mediarouter.app.MediaRouteButton;
import androidx.mediarouter.media.MediaControlIntent;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.app.BibleApplication;
import com.jalrafen.audiobible.app.MediaPlayerService;
import com.jalrafen.audiobible.app.MediaPlayerTelephonyHelper;
import com.jalrafen.audiobible.cast.CastManager;
import com.jalrafen.audiobible.data.parser.item.MediaItem;
import com.jalrafen.audiobible.data.settings.UserSettings;
import com.jalrafen.audiobible.login.LoginManager;
import com.jalrafen.audiobible.manager.ManagerHelper;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.util.FileUtils;
import com.jalrafen.audiobible.util.TimeUtils;
import com.jalrafen.audiobible.util.WeakHandler;
import com.jalrafen.audiobible.view.FixedWebView;
import com.jalrafen.audiobible.widget.FSImageView;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MergingMediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.SingleSampleMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.DefaultSsChunkSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.text.CueGroup;
import com.google.android.exoplayer2.text.TextOutput;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.SubtitleView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.VideoSize;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.framework.CastButtonFactory;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MediaPlayerActivity extends BaseMediaActivity implements
        Player.Listener, SeekBar.OnSeekBarChangeListener, TextOutput {

    /**
     * Message codes for _handler. UPDATE_CONTROL_PANEL drives the 250 ms refresh loop and
     * HIDE_CONTROL_PANEL hides the panel after a delay; both are removed whenever playback state
     * is reset or the user starts dragging the seek bar.
     */
    private static final int UPDATE_CONTROL_PANEL = 0;
    private static final int HIDE_CONTROL_PANEL = 1;

    private final Logger _logger = LoggerFactory.getLogger(MediaPlayerActivity.class);
    private final CastManager _castManager = Managers.get(CastManager.class);

    /**
     * Filled from the "rentalId" extra. _updateRentalStart is true only for a non-empty id, and it
     * stays true until a rentalStarted call is sent on READY.
     */
    private String _rentalId;
    private boolean _updateRentalStart;
    /**
     * _hideAfterSeek is set when a drag starts on a playing video, so the panel hides 5 s after
     * release. _userSeeking stops updateControlPanel from moving the thumb during the drag.
     */
    private boolean _hideAfterSeek;
    private boolean _userSeeking;
    /**
     * True from the first READY of the current entry until releasePlayer or ENDED. It gates the
     * play button, the single-tap toggle and startPlayback.
     */
    private boolean _playbackStarted;
    private boolean _isShowingSubtitles;
    /**
     * Together these keep preparePlaylist from starting a second background thread while one is
     * running. They also let a later service connection reuse a playlist that is already built.
     */
    private boolean _playlistIsPreparing;
    private boolean _playlistPrepared;
    private String _placeHolderUrl;
    private String _placeHolderImageUrl;
    /**
     * Both values are milliseconds. An _endTime of -1 means no end limit, and onCreate turns any
     * end at or before the start into -1.
     */
    private long _startTime;
    private long _endTime;
    /**
     * UserSettings key for the saved resume position. It is set only when neither an explicit
     * start nor an explicit end was given.
     */
    private String _startTimeKey;
    private boolean _liveFeed;
    private long _mediaLength;
    /**
     * Position in _playlist of the entry now loaded; onMediaFinished advances it.
     */
    private int _playlistIndex;
    /**
     * Renderer index and track group index of the subtitle track found in onMediaPlaybackStarted.
     * releasePlayer sets both to -1, meaning none.
     */
    private int _subtitlesRendererIndex;
    private int _subtitlesTrackGroupIndex;
    /**
     * Null until onServiceConnected and again after disconnection or onDestroy, which is why
     * almost every use checks it first.
     */
    private MediaPlayerService.VideoServiceBinder _service = null;

    private MediaPlayerTelephonyHelper _telephonyHelper = null;
    /**
     * Null until the background thread in preparePlaylist hands its list over on the UI thread.
     * Entries are in play order, with an optional preroll first.
     */
    private ArrayList<MediaPlaylistEntry> _playlist;
    private ProgressBar _loadingIndicator;
    private View _controlPanel;
    private FixedWebView _mediaPlayerPlaceholder;
    private FSImageView _audioIcon;
    private ImageButton _playButton;
    private ImageButton _subtitlesButton;
    private SeekBar _seekBar;
    private TextView _currentTimeTextView;
    private TextView _totalTimeTextView;
    private AspectRatioFrameLayout _surfaceFrame;
    private SurfaceView _surfaceView;
    private SubtitleView _subtitleView;
    private GestureDetectorCompat _gestureDetector;

    /**
     * Set only when casting is supported. Otherwise they stay null, and onPause and onResume skip
     * registering the route callback.
     */
    private MediaRouter _mediaRouter;
    private MediaRouteSelector _mediaRouteSelector;
    private MediaRouter.Callback _mediaRouteCallback;

    /**
     * Links binding to playback: a connection stores the binder, sets the track title and starts
     * playlist preparation. A lost connection clears _service so the guards skip player calls.
     */
    private ServiceConnection _serviceConnection = new ServiceConnection() {
        // Called when the connection is made.
        @Override
        public void onServiceConnected(ComponentName name, IBinder serviceBinder) {

            _service = (MediaPlayerService.VideoServiceBinder) serviceBinder;
            _service.setCurrentTrackTitle(_mediaItem.getName());

            // On a repeat connection with the playlist already built, this goes straight to
            // preparePlayer instead of rebuilding the list.
            preparePlaylist();
        }

        // Called when the connection is lost.
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            _service = null;
        }

        @Override
        public void onBindingDied(ComponentName name) {

        }

        @Override
        public void onNullBinding(ComponentName name) {

        }
    };

    private final Handler _handler = new VideoPlayerHandler(this);

    /**
     * Routes delayed messages back to the activity. A message is dropped when getOwner() returns
     * null.
     */
    private static class VideoPlayerHandler extends WeakHandler<MediaPlayerActivity> {

        public VideoPlayerHandler(MediaPlayerActivity target) {
            super(target);
        }

        @Override
        public void onHandleMessage(Message msg) {

            if (getOwner() == null) {
                return;
            }

            switch (msg.what) {
                case UPDATE_CONTROL_PANEL:
                    getOwner().updateControlPanel();
                    break;
                case HIDE_CONTROL_PANEL:
                    getOwner().hideControlPanel();
                    break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Broadcasts a pause request so other in-app Bible audio stops before this player starts.
        stopBibleAudio();

        // When a cast session is already active, the whole intent goes to the cast controller.
        // This activity then finishes without a layout or a service binding.
        if (Managers.get(CastManager.class).isCasting()) {
            startMediaCastController();
            return;
        }

        setGAScreenName("Media Player");

        Intent intent = getIntent();
        _placeHolderUrl = intent.getStringExtra("placeHolderURL");
        _placeHolderImageUrl = intent.getStringExtra("placeHolderImageURL");
        _liveFeed = intent.getBooleanExtra("liveFeed", false);

        _rentalId = intent.getStringExtra("rentalId");
        // The rental start is reported only for a non-empty id, so "" or a missing extra gives
        // false.
        _updateRentalStart = _rentalId != null && _rentalId.length() > 0;

        // A parcelable item is preferred; otherwise one is built from the URL extras. If neither
        // exists, the activity finishes.
        _mediaItem = getIntent().getParcelableExtra("mediaItem");
        if (_mediaItem == null) {
            _mediaItem = createMediaItem();
            if (_mediaItem == null) {
                finish();
                return;
            }
        }

        if (_mediaLength == 0) {
            _mediaLength = intent.getIntExtra("mediaLengthSeconds", 0) * 1000L;
        }
        if (_startTime == 0) {
            _startTime = Math.max(intent.getIntExtra("startTime", 0) * 1000, 0);
        }
        if (_endTime == 0) {
            _endTime = intent.getIntExtra("endTime", 0) * 1000L;
        }

        // With no "endTime" extra and a start of 0, the end of 0 is not after the start, so it
        // becomes -1. A start of 30000 with an end of 20000 also gives -1; only an end later than
        // the start is kept.
        if ((_endTime >= 0) && (_endTime <= _startTime)) {
            _endTime = -1;
            _logger.warn("end time < start time, setting to -1.");
        }

        if (_mediaItem.getType() == MediaItem.MediaType.VIDEO) {
            // A parcelable item's video URL is parsed here too, so its prefix can overwrite the
            // times read above. A URL that was already rewritten no longer starts with "video", so
            // it passes through unchanged.
            _mediaItem.setURL(parseVideoUrl(_mediaItem.getURL()));
            layoutForVideo();
        } else {
            layoutForAudio();
        }

        // The saved position is used only when no explicit start or end was given. For example,
        // key "abc" becomes "__MPMediaKey:abc__", and the stored milliseconds (default 0) become
        // _startTime; onDestroy writes back under the same key.
        if ((_startTime <= 0) && (_endTime <= 0)) {
            _startTimeKey = intent.getStringExtra("startTimeKey");
            if (!TextUtils.isEmpty(_startTimeKey)) {
                _startTimeKey = String.format("__MPMediaKey:%s__", _startTimeKey);
                _startTime = UserSettings.getLong(_startTimeKey, 0);
            }
        }

        // A URL that YouTubeActivity recognises is handed over to that activity along with the
        // start time, and this activity finishes.
        if (YouTubeActivity.isYouTubeVideo(_mediaItem.getURL())) {
            Intent youTubeIntent = new Intent(this, YouTubeActivity.class);
            youTubeIntent.putExtra("url", _mediaItem.getURL());
            youTubeIntent.putExtra("video_start", _startTime);
            youTubeIntent.putExtra("video_end", _endTime);
            youTubeIntent.putExtra("video_end", !TextUtils.isEmpty(_startTimeKey) ? _startTimeKey : _mediaItem.getURL());
            startActivity(youTubeIntent);
            finish();
        }

        _loadingIndicator = (ProgressBar) findViewById(R.id.media_player_loading_indicator);

        _controlPanel = findViewById(R.id.media_player_control_panel);
        // The panel starts hidden; showControlPanel reveals it once playback events arrive.
        _controlPanel.setVisibility(View.GONE);

        TextView title = (TextView) findViewById(R.id.media_player_title_text_view);
        title.setText(_mediaItem.getName());

        _seekBar = (SeekBar) findViewById(R.id.media_player_seek_bar);
        _seekBar.setOnSeekBarChangeListener(this);

        _currentTimeTextView = (TextView) findViewById(R.id.media_player_current_time_text_view);
        _totalTimeTextView = (TextView) findViewById(R.id.media_player_total_time_text_view);

        _playButton = (ImageButton) findViewById(R.id.media_player_play_button);
        _playButton.setOnClickListener((v) -> {

            // Taps are ignored until the first READY of the current entry, so pressing play during
            // loading does nothing.
            if ((_service != null) && _playbackStarted) {
                if (_service.getExoPlayerInstance() != null) {
                    _service.getExoPlayerInstance().setPlayWhenReady(!_service.getExoPlayerInstance().getPlayWhenReady());
                }
            }
        });

        _subtitlesButton = (ImageButton) findViewById(R.id.media_player_subtitles_button);
        _subtitlesButton.setOnClickListener((v) -> toggleSubtitles());

        MediaRouteButton mediaRouteButton = (MediaRouteButton) findViewById(R.id.media_player_cast_button);
        CastButtonFactory.setUpMediaRouteButton(getApplicationContext(), mediaRouteButton);

        // When casting is supported, the selector covers the Cast receiver category for the id
        // given plus live audio routes. Otherwise the cast button is hidden.
        if (_castManager.isCastingSupported()) {
            _mediaRouter = MediaRouter.getInstance(getApplicationContext());

            _mediaRouteSelector = new MediaRouteSelector.Builder()
                    .addControlCategory(CastMediaControlIntent.categoryForCast("CC1AD845"))
                    .addControlCategory(MediaControlIntent.CATEGORY_LIVE_AUDIO)
                    .build();

            _mediaRouteCallback = new MediaRouterCallback();

            mediaRouteButton.setRouteSelector(_mediaRouteSelector);
        } else {
            mediaRouteButton.setVisibility(View.GONE);
        }

        // Registered here and unregistered in onDestroy.
        _telephonyHelper = new MediaPlayerTelephonyHelper(this);
        _telephonyHelper.registerPhoneStateListener();

        // BIND_AUTO_CREATE starts the service if needed. Nothing plays until onServiceConnected
        // runs.
        bindService(new Intent(this, MediaPlayerService.class), _serviceConnection, Context.BIND_AUTO_CREATE);
    }

    private void stopBibleAudio() {
        Intent intent = new Intent("pauseBibleAudioRequestedEvent");
        LocalBroadcastManager.getInstance(BibleApplication.getContext()).sendBroadcast(intent);
    }

    @Override
    protected void onPause() {

        // Route discovery added in onResume is stopped while the activity is in the background.
        if (_mediaRouter != null) {
            _mediaRouter.removeCallback(_mediaRouteCallback);
        }

        super.onPause();

        // Video pauses when the activity leaves the foreground, but audio keeps playing in the
        // service. Either way the refresh loop stops until onResume restarts it.
        if (_service != null && _service.getExoPlayerInstance() != null) {
            if (_mediaItem.getType() != MediaItem.MediaType.AUDIO) {
                if (_service.getExoPlayerInstance().getPlayWhenReady()) {
                    _service.getExoPlayerInstance().setPlayWhenReady(false);
                }
            }

            _handler.removeMessages(UPDATE_CONTROL_PANEL);
        }
    }

    @Override
    protected void onResume() {

        super.onResume();

        if (_mediaRouter != null) {
            _mediaRouter.addCallback(_mediaRouteSelector, _mediaRouteCallback, MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY);
        }

        // For audio this only restarts the 250 ms refresh loop. For video, startPlayback prepares
        // only when no entry has started and the playlist is ready; a video paused by onPause
        // keeps _playbackStarted true and stays paused.
        if (_service != null) {
            if (_mediaItem.getType() == MediaItem.MediaType.AUDIO) {
                updateControlPanel();
            } else {
                startPlayback();
            }
        }
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

        // The resume position is saved before the service releases its player. It is the current
        // position, or 0 once playback ended so the next open starts from the beginning.
        if (_service != null && _service.getExoPlayerInstance() != null) {
            if (!TextUtils.isEmpty(_startTimeKey)) {
                long startTime = _service.getExoPlayerInstance().getPlaybackState() != Player.STATE_ENDED ? _service.getExoPlayerInstance().getCurrentPosition() : 0;
                UserSettings.setLong(_startTimeKey, startTime);
            }
        }

        // The service's player is released and the service unbound. The connection and binder are
        // cleared even if unbinding throws, so later callbacks see no service.
        try {
            if (_service != null) {
                _service.releasePlayer();
                unbindService(_serviceConnection);
            }
        } catch (Exception ex) {
            _logger.error("Error closing service connection.", ex);
        } finally {
            _serviceConnection = null;
            _service = null;
        }

        // Resets only this activity's flags and queued messages.
        releasePlayer();

        if (_telephonyHelper != null) {
            _telephonyHelper.unregisterPhoneStateListener();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // The detector exists only in the video layout, where it handles the single tap that
        // toggles the panel.
        if (_gestureDetector != null) {
            _gestureDetector.onTouchEvent(event);
        }

        return super.onTouchEvent(event);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        // Runs for every progress change, whether from the user or from setProgress. During a
        // drag, updateControlPanel only updates the current-time label from the thumb.
        if (_service != null) {
            updateControlPanel();
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

        if ((_service != null) && (_service.getExoPlayerInstance() != null)) {
            _userSeeking = true;
            _hideAfterSeek = _mediaItem.getType() == MediaItem.MediaType.VIDEO && _service.getExoPlayerInstance().getPlayWhenReady();
            // Removing queued updates and hides stops the loop from moving the thumb or hiding the
            // panel mid-drag.
            _handler.removeMessages(UPDATE_CONTROL_PANEL);
            _handler.removeMessages(HIDE_CONTROL_PANEL);
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

        _userSeeking = false;

        if ((_service != null) && (_service.getExoPlayerInstance() != null)) {
            // Seeks to the thumb position in milliseconds, since the seek bar's max is the
            // duration. Preroll entries are not scrubbed.
            if (!_playlist.get(_playlistIndex).isPreroll) {
                _service.getExoPlayerInstance().seekTo(_seekBar.getProgress());
            }
        }

        // The panel hides 5 s after release only if a playing video was being dragged; otherwise
        // it stays up.
        showControlPanel(_hideAfterSeek ? 5 : 0);
        _hideAfterSeek = false;
    }

    // region - Player.Listener methods

    @Override
    public void onPlaybackStateChanged(int state) {

        // Buffering shows the spinner, ended moves along the playlist, and ready hides the
        // spinner, reports a rental start once, runs first-start setup and syncs the play/pause
        // state. The label is only used for the log line.
        String playbackStateText;
        switch (state) {
            case Player.STATE_BUFFERING:
                playbackStateText = "buffering";
                _loadingIndicator.setVisibility(View.VISIBLE);
                break;
            case Player.STATE_ENDED:
                playbackStateText = "ended";
                onMediaFinished();
                break;
            case Player.STATE_IDLE:
                playbackStateText = "idle";
                break;
            case Player.STATE_READY:
                playbackStateText = "ready";
                _loadingIndicator.setVisibility(View.GONE);

                if (_updateRentalStart) {
                    // If rental api call fails then try again
                    _updateRentalStart = false;
                    LoginManager.manager().rentalStarted(_rentalId, new ManagerHelper.CallbackUIWithResult<Long>() {
                        @Override
                        public void onError(int nErrorCode, String strErrorMessage) {
                            _updateRentalStart = true;
                        }

                        @Override
                        public void onSuccess(Long result) {
                            // Not used
                        }
                    });
                }

                // Only the first READY of each entry runs the one-time setup; later READY events
                // after buffering just sync play/pause.
                if (!_playbackStarted) {
                    onMediaPlaybackStarted();
                }

                // A READY with playWhenReady false, for example after a pause during loading,
                // shows the paused state.
                if (_service.getExoPlayerInstance().getPlayWhenReady()) {
                    onMediaPlaying();
                } else {
                    onMediaPaused();
                }

                break;
            default:
                playbackStateText = "unknown";
                break;
        }

        _logger.info("Player onStateChanged: " + playbackStateText);
    }

    @Override
    public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {

        // Mirrors each play/pause change into the button icon, the panel timeout and the analytics
        // timer.
        if (playWhenReady) {
            onMediaPlaying();
        } else {
            onMediaPaused();
        }
    }

    @Override
    public void onPlayerError(PlaybackException playbackException) {

        _logger.error("Media error: " + _mediaItem.getName() + " : " + _mediaItem.getURL());
        _logger.error("Media error: " + playbackException.getErrorCodeName() + " : " + playbackException.getMessage());

        // Before any READY, a video with a placeholder page or image shows it instead of an error
        // dialog, and the error is only logged.
        if (!_playbackStarted && showVideoPlaceholder()) {
            // Probably not broadcasting...
            onMediaError(playbackException, false);
            _logger.warn("Assuming stream not broadcasting.");
        } else if (_playbackStarted && (playbackException.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW)) {
            onMediaError(playbackException, false);
            _logger.warn("Attempting to resume playback");
            preparePlayer(true);
        } else if ((playbackException instanceof ExoPlaybackException) && ((ExoPlaybackException) playbackException).getSourceException() instanceof HttpDataSource.InvalidResponseCodeException &&
                ((((HttpDataSource.InvalidResponseCodeException) ((ExoPlaybackException) playbackException).getSourceException()).responseCode == 404) ||
                        (((HttpDataSource.InvalidResponseCodeException) ((ExoPlaybackException) playbackException).getSourceException()).responseCode == 410))) {
            // A source failure with HTTP 404 or 410 re-prepares the existing player with its
            // current media source instead of showing an error.
            _logger.warn("Attempting to retry playback");
            if (_service != null && _service.getExoPlayerInstance() != null) {
                _service.getExoPlayerInstance().prepare();
            }
        } else {
            // Any other error shows a non-cancelable dialog whose OK button finishes the activity.
            onMediaError(playbackException, true);
        }
    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {
    }

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
    }

    @Override
    public void onRenderedFirstFrame() {
    }

    // endregion

    // region - VideoListener methods

    @Override
    public void onVideoSizeChanged(VideoSize videoSize) {

        // For example, 1920x1080 with a pixel ratio of 1 gives about 1.78. A zero height yields 1,
        // so there is never a zero divisor.
        _surfaceFrame.setAspectRatio(videoSize.height == 0 ? 1 : (videoSize.width * videoSize.pixelWidthHeightRatio) / videoSize.height);
    }

    @Override
    public void onSurfaceSizeChanged(int width, int height) {
    }

    // endregion

    // region - TextOutput methods

    /** ExoPlayer 2.19 hands cues over as a CueGroup. */
    @Override
    public void onCues(CueGroup cueGroup) {
        // Forwards to the list overload so both callback forms reach the same SubtitleView.
        onCues(cueGroup.cues);
    }

    @Override
    public void onCues(List<Cue> cues) {

        // Only the video layout sets _subtitleView, so audio playback draws no cues.
        if (_subtitleView != null) {
            _subtitleView.setCues(cues);
        }
    }

    // endregion

    // region - Private methods

    private void startMediaCastController() {

        Intent intent = getIntent();
        // Reuses the launch intent so every extra reaches the cast controller. When playing,
        // "startTime" is replaced with the current position in whole seconds, the unit onCreate
        // reads; for example 95400 ms becomes 95.
        intent.setClass(this, MediaCastControllerActivity.class);

        if ((_service != null) && _playbackStarted && (_service.getExoPlayerInstance() != null)) {
            intent.putExtra("startTime", (int) (_service.getExoPlayerInstance().getCurrentPosition() / 1000));
        }

        startActivity(intent);
        finish();
    }

    private MediaItem createMediaItem() {

        // videoURL wins over audioURL when both are present. If neither is present the method
        // returns null, and onCreate then finishes. The title and subtitle URL may be null.
        Intent intent = getIntent();
        String title = intent.getStringExtra("mediaTitle");
        String subtitleUrl = intent.getStringExtra("captionsFileURL");

        MediaItem.MediaType mediaType;
        String mediaUrl;

        if (intent.hasExtra("videoURL")) {
            mediaUrl = parseVideoUrl(intent.getStringExtra("videoURL"));
            mediaType = MediaItem.MediaType.VIDEO;
        } else if (intent.hasExtra("audioURL")) {
            mediaUrl = intent.getStringExtra("audioURL");
            mediaType = MediaItem.MediaType.AUDIO;
        } else {
            return null;
        }

        MediaItem item = new MediaItem();
        item.setType(mediaType);
        item.setURL(mediaUrl);
        item.setName(title);
        item.setSubtitleFileUrl(subtitleUrl);

        return item;
    }

    private String parseVideoUrl(String videoUrl) {

        String newVideoUrl = videoUrl;

        if (videoUrl.startsWith("video")) {
            String protocol;

            if (videoUrl.startsWith("videos://")) {
                newVideoUrl = videoUrl.replace("videos://", "");
                protocol = "https://";
            } else {
                newVideoUrl = videoUrl.replace("video://", "");
                protocol = "http://";
            }

            try {
                String startTime;
                String endTime;
                String urlTemp = newVideoUrl.substring(0, newVideoUrl.indexOf("/"));

                // See if a length comes in from this URL
                int colIx = urlTemp.indexOf(":");
                if (colIx > -1) {
                    _mediaLength = Long.parseLong(urlTemp.substring(colIx + 1)) * 1000L;
                    urlTemp = urlTemp.substring(0, colIx);
                }

                String[] splitUrl = urlTemp.split(",");
                // A single value sets only the start, for example "45" gives 45000, and the end
                // keeps its earlier value. With more than two comma-separated values, only the
                // first is read.
                if (splitUrl.length == 2) {
                    startTime = splitUrl[0];
                    endTime = splitUrl[1];

                    _startTime = Long.parseLong(startTime) * 1000L;
                    _endTime = Long.parseLong(endTime) * 1000L;
                } else {
                    startTime = splitUrl[0];

                    _startTime = Long.parseLong(startTime) * 1000L;
                }

                newVideoUrl = protocol + newVideoUrl.substring(newVideoUrl.indexOf("/") + 1);
            } catch (Exception e) {
                newVideoUrl = protocol + newVideoUrl;
            }
        }

        return newVideoUrl;
    }

    private void layoutForVideo() {

        // Only this layout creates the surface, the subtitle view and the gesture detector. A tap
        // toggles the panel only after playback has begun.
        setContentView(R.layout.activity_media_player_video);

        _gestureDetector = new GestureDetectorCompat(this, new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onSingleTapUp(MotionEvent e) {

                if (_playbackStarted) {
                    toggleControlPanelVisibility();
                }

                return true;
            }
        });

        _mediaPlayerPlaceholder = (FixedWebView) findViewById(R.id.media_player_placeholder);
        _mediaPlayerPlaceholder.getSettings().setJavaScriptEnabled(true);

        _surfaceFrame = (AspectRatioFrameLayout) findViewById(R.id.video_player_surface_frame);
        _surfaceView = (SurfaceView) findViewById(R.id.video_player_surface);
        _surfaceView.setKeepScreenOn(true);
        _subtitleView = (SubtitleView) findViewById(R.id.video_player_subtitle_layout);

        // When the navigation bar reappears, for instance after a swipe following
        // hideControlPanel, the panel is shown. It auto-hides after 5 s if the media is playing.
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener((visibility) -> {

            // If the UI has become visible...
            if (((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) && (MediaPlayerActivity.this._service != null)) {
                showControlPanel((MediaPlayerActivity.this._service.getExoPlayerInstance() != null) && MediaPlayerActivity.this._service.getExoPlayerInstance().getPlayWhenReady() ? 5 : 0);
            }
        });
    }

    private void layoutForAudio() {

        // Exactly one background is chosen, in this order: the placeholder web page, the
        // placeholder image, the live-feed image, or else the description text (the extra, then
        // the item summary) with the title over the on-demand image.
        setContentView(R.layout.activity_media_player_audio);

        View audioDescriptionBlock = findViewById(R.id.audio_description_block);

        FSImageView background = (FSImageView) findViewById(R.id.player_background);

        _mediaPlayerPlaceholder = (FixedWebView) findViewById(R.id.media_player_placeholder);
        _mediaPlayerPlaceholder.getSettings().setJavaScriptEnabled(true);

        // Apply background text and image
        if (!TextUtils.isEmpty(_placeHolderUrl)) {
            audioDescriptionBlock.setVisibility(View.INVISIBLE);
            _mediaPlayerPlaceholder.setVisibility(View.VISIBLE);
            _mediaPlayerPlaceholder.loadUrl(_placeHolderUrl);
        } else if (!TextUtils.isEmpty(_placeHolderImageUrl)) {
            audioDescriptionBlock.setVisibility(View.INVISIBLE);
            background.setImageURL(_placeHolderImageUrl);
        } else {
            _mediaPlayerPlaceholder.setVisibility(View.INVISIBLE);

            if (_liveFeed) {
                audioDescriptionBlock.setVisibility(View.INVISIBLE);
                background.setImageResource(R.drawable.mp_live_audio_placeholder);
            } else {
                String feedDescription = getIntent().getStringExtra("feedDescription");
                if (TextUtils.isEmpty(feedDescription)) {
                    feedDescription = _mediaItem.getSummary();
                }

                if (TextUtils.isEmpty(feedDescription)) {
                    feedDescription = "\n\n\n\n";
                }

                TextView audioDescription = (TextView) findViewById(R.id.audio_description);
                audioDescription.setText(feedDescription);

                TextView audioDescriptionTitle = (TextView) findViewById(R.id.audio_description_title);
                audioDescriptionTitle.setText(_mediaItem.getName());

                background.setImageResource(R.drawable.mp_audio_on_demand_placeholder);
            }
        }
    }

    private boolean showVideoPlaceholder() {

        // Applies only to video with a placeholder, preferring the page URL over the image URL,
        // both loaded in the web view. The result tells onPlayerError whether to skip the error
        // dialog.
        if (_mediaItem.getType() == MediaItem.MediaType.VIDEO && ((_placeHolderUrl != null) || (_placeHolderImageUrl != null))) {
            _mediaPlayerPlaceholder.setVisibility(View.VISIBLE);
            _mediaPlayerPlaceholder.loadUrl((_placeHolderUrl != null) ? _placeHolderUrl : _placeHolderImageUrl);
            _loadingIndicator.setVisibility(View.GONE);
            _surfaceFrame.setVisibility(View.GONE);
            _controlPanel.setVisibility(View.GONE);
            return true;
        }

        return false;
    }

    private void startPlayback() {

        // Acts only when no entry has started and the playlist is built. An empty list, meaning no
        // URL resolved or an .m3u with no entries and no preroll, finishes the activity.
        if (!_playbackStarted && _playlistPrepared) {
            if (_playlist.size() > 0) {
                preparePlayer();
            } else {
                finish();
            }
        }
    }

    private void toggleSubtitles() {

        // Turning captions off disables the text renderer and clears its overrides. Turning them
        // on re-enables it and forces track 0 of the group found by onMediaPlaybackStarted.
        // Without mapped track info, captions stay off and the icon is unchanged.
        if ((_service != null) && (_service.getExoTrackSelector() != null)) {
            if (_isShowingSubtitles) {
                DefaultTrackSelector.Parameters.Builder parametersBuilder = _service.getExoTrackSelector().buildUponParameters()
                        .setRendererDisabled(_subtitlesRendererIndex, true)
                        .clearSelectionOverrides(_subtitlesRendererIndex);

                _service.getExoTrackSelector().setParameters(parametersBuilder);
                _subtitlesButton.setImageResource(R.drawable.ic_closed_caption_off);
                _isShowingSubtitles = false;
            } else {
                MappingTrackSelector.MappedTrackInfo mappedTrackInfo = _service.getExoTrackSelector().getCurrentMappedTrackInfo();
                if (mappedTrackInfo != null) {
                    TrackGroupArray trackGroupArray = mappedTrackInfo.getTrackGroups(_subtitlesRendererIndex);
                    DefaultTrackSelector.SelectionOverride selectionOverride = new DefaultTrackSelector.SelectionOverride(_subtitlesTrackGroupIndex, 0);
                    DefaultTrackSelector.Parameters.Builder parametersBuilder = _service.getExoTrackSelector().buildUponParameters()
                            .setRendererDisabled(_subtitlesRendererIndex, false)
                            .setSelectionOverride(_subtitlesRendererIndex, trackGroupArray, selectionOverride);

                    _service.getExoTrackSelector().setParameters(parametersBuilder);
                    _subtitlesButton.setImageResource(R.drawable.ic_closed_caption);
                    _isShowingSubtitles = true;
                }
            }
        }
    }

    private void preparePlayer() {

        // Shorthand used by startPlayback and preparePlaylist.
        preparePlayer(false);
    }

    private void preparePlayer(boolean startAtPositionZero) {

        // Clears activity-side state and asks the service for a fresh player, then attaches this
        // listener, the debug listener and the surface. Only after that is the entry at
        // _playlistIndex set as the media source and prepared, so _playlist must already be built.
        if (_service != null) {
            releasePlayer();
            _service.resetExoPlayer();

            if (_service.getExoPlayerInstance() != null) {
                _service.getExoPlayerInstance().addListener(this);
                _service.getExoPlayerInstance().setPlayWhenReady(true);

                setupDebugListeners();

                if (_surfaceView != null) {
                    _service.getExoPlayerInstance().setVideoSurfaceView(_surfaceView);
                }
            }

            MediaPlaylistEntry playlistEntry = _playlist.get(_playlistIndex);

            Uri mediaUri = Uri.parse(playlistEntry.url);

            _logger.info("Preparing player for " + _mediaItem.getName());
            _logger.info("Media Url: " + mediaUri);

            MediaSource mediaSource = buildMediaSource(mediaUri);

            // An entry with a subtitle URL gets a WebVTT side track merged with its main source,
            // marked default and English. onMediaPlaybackStarted's renderer scan then finds that
            // text track.
            if (!TextUtils.isEmpty(playlistEntry.subtitleUrl)) {
                Uri subtitleUri = Uri.parse(playlistEntry.subtitleUrl);
                _logger.info("Subtitle Url: " + subtitleUri);

                MediaSource subtitleSource = new SingleSampleMediaSource
                        .Factory(buildDataSourceFactory(false))
                        .createMediaSource(new com.google.android.exoplayer2.MediaItem.SubtitleConfiguration.Builder(subtitleUri)
                                .setMimeType(MimeTypes.TEXT_VTT)
                                .setSelectionFlags(C.SELECTION_FLAG_DEFAULT)
                                .setLanguage("en")
                                .build(),
                                C.TIME_UNSET);

                mediaSource = new MergingMediaSource(mediaSource, subtitleSource);
            }

            _service.getExoPlayerInstance().setMediaSource(mediaSource);
            _service.getExoPlayerInstance().prepare();

            // Start playback
            _service.getExoPlayerInstance().setPlayWhenReady(true);

            // Preroll entries play from their beginning, while the main entry seeks to _startTime,
            // which is 0 when none was set.
            if (!playlistEntry.isPreroll) {
                _service.getExoPlayerInstance().seekTo(_startTime);
            }
        }
    }

    private void setupDebugListeners() {

        // Logs decoder, underrun, dropped-frame and size events at debug level. Any track type
        // other than audio is labelled VIDEO, and a new listener is added each time preparePlayer
        // runs.
        if ((_service != null) && (_service.getExoPlayerInstance() != null)) {
            _service.getExoPlayerInstance().addAnalyticsListener(new AnalyticsListener() {

                @Override
                public void onEvents(com.google.android.exoplayer2.Player player, Events events) {
                }

                public void onDecoderEnabled(EventTime eventTime, int trackType, DecoderCounters decoderCounters) {

                    _logger.debug("Decoder enabled, type: " + (trackType == C.TRACK_TYPE_AUDIO ? "AUDIO" : "VIDEO"));
                }

                public void onDecoderDisabled(EventTime eventTime, int trackType, DecoderCounters decoderCounters) {

                    _logger.debug("Decoder disabled, type: " + (trackType == C.TRACK_TYPE_AUDIO ? "AUDIO" : "VIDEO"));
                }

                public void onDecoderInitialized(EventTime eventTime, int trackType, String decoderName, long initializationDurationMs) {

                    _logger.debug("Decoder initialized: " + decoderName + ", type: " + (trackType == C.TRACK_TYPE_AUDIO ? "AUDIO" : "VIDEO"));
                }

                public void onDecoderInputFormatChanged(EventTime eventTime, int trackType, Format format) {

                    _logger.debug("Input format changed: " + format + ", type: " + (trackType == C.TRACK_TYPE_AUDIO ? "AUDIO" : "VIDEO"));
                }

                @Override
                public void onAudioUnderrun(EventTime eventTime, int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs) {

                    _logger.debug("Audio sink under run.  buffer size: " + bufferSize + ", buffer size ms" + bufferSizeMs + "ms, elapsed ms since last feed " + elapsedSinceLastFeedMs + "ms");
                }

                @Override
                public void onDroppedVideoFrames(EventTime eventTime, int droppedFrames, long elapsedMs) {

                    _logger.debug("Video frame drop count: " + droppedFrames + ", elapsed time: " + elapsedMs + "ms");
                }

                @Override
                public void onVideoSizeChanged(EventTime eventTime, int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {

                    _logger.debug("Video size changed: " + width + " x " + height);
                }
            });
        }
    }

    private void releasePlayer() {

        // Touches only this activity's flags, subtitle indices and queued messages. The player
        // itself is handled by the service calls around it.
        _playbackStarted = false;
        _subtitlesRendererIndex = -1;
        _subtitlesTrackGroupIndex = -1;
        _isShowingSubtitles = false;

        _handler.removeMessages(UPDATE_CONTROL_PANEL);
        _handler.removeMessages(HIDE_CONTROL_PANEL);
    }

    private void onMediaPlaybackStarted() {

        // Each text renderer that has track groups overwrites the indices, so the last such
        // renderer wins. Within it, the first group whose first format carries a language is
        // chosen, for example the merged English VTT track.
        _playbackStarted = true;

        if ((_service.getExoTrackSelector() != null) && (_service.getExoPlayerInstance() != null)) {
            MappingTrackSelector.MappedTrackInfo mappedTrackInfo = _service.getExoTrackSelector().getCurrentMappedTrackInfo();

            if (mappedTrackInfo != null) {
                for (int rendererIndex = 0; rendererIndex < mappedTrackInfo.getRendererCount(); ++rendererIndex) {
                    TrackGroupArray trackGroupArray = mappedTrackInfo.getTrackGroups(rendererIndex);

                    if ((trackGroupArray.length > 0) && (_service.getExoPlayerInstance().getRendererType(rendererIndex) == C.TRACK_TYPE_TEXT)) {
                        _subtitlesRendererIndex = rendererIndex;
                        _subtitlesTrackGroupIndex = -1;

                        for (int groupIndex = 0; groupIndex < trackGroupArray.length; ++groupIndex) {
                            String groupLanguage = trackGroupArray.get(groupIndex).getFormat(0).language;

                            if (groupLanguage != null) {
                                _subtitlesTrackGroupIndex = groupIndex;
                                break;
                            }
                        }
                    }
                }
            }
        }

        // Marking captions as showing and then toggling actually turns them off. Each entry
        // therefore starts with captions disabled, the off icon shown and the button visible.
        if (_subtitlesRendererIndex >= 0 && _subtitlesTrackGroupIndex >= 0) {
            _subtitlesButton.setVisibility(View.VISIBLE);
            _isShowingSubtitles = true;
            toggleSubtitles();
        } else {
            _subtitlesButton.setVisibility(View.GONE);
        }

        updateControlPanel();

        // A preroll sends only its preroll start event. Main content starts the analytics timer
        // and sends the start event.
        if (_playlist.get(_playlistIndex).isPreroll) {
            sendPrerollStartEvent();
        } else {
            startAnalyticsTimer();
            sendStartEvent();
        }
    }

    private void onMediaPlaying() {

        _playButton.setImageResource(R.drawable.ic_media_pause);

        // A playing video's panel auto-hides after 5 s, while the audio panel stays visible. The
        // analytics timer runs only for main content.
        if (_mediaItem.getType() == MediaItem.MediaType.VIDEO) {
            showControlPanel(5);
        } else {
            if (_audioIcon != null) {
                _audioIcon.setVisibility(View.VISIBLE);
            }
            showControlPanel(0);
        }

        if (!_playlist.get(_playlistIndex).isPreroll) {
            startAnalyticsTimer();
        }
    }

    private void onMediaPaused() {

        _playButton.setImageResource(R.drawable.ic_media_play);
        // A timeout of 0 cancels any pending hide, so the panel stays up while paused.
        showControlPanel(0);

        if (!_playlist.get(_playlistIndex).isPreroll) {
            stopAnalyticsTimer();
        }
    }

    private void onMediaFinished() {

        // With [preroll, main], the end of the preroll sends its finished event, moves to index 1
        // and calls startPlayback, which prepares the main entry because _playbackStarted was just
        // cleared. The end of the last entry finishes the activity.
        _playbackStarted = false;

        if (_playlist.get(_playlistIndex).isPreroll) {
            sendPrerollFinishedEvent();
        } else {
            stopAnalyticsTimer();
        }

        if (_playlistIndex < (_playlist.size() - 1)) {
            ++_playlistIndex;
            startPlayback();
        } else {
            finish();
        }
    }

    private void onMediaError(Exception e, boolean finishAfterDialog) {

        // A null exception is logged as unknown. With finishAfterDialog false the error is only
        // logged and no dialog is shown.
        if (e != null) {
            _logger.error("Playback error.", e);
        } else {
            _logger.error("Playback error: (UNKNOWN).");
        }

        if (finishAfterDialog) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.playback_error)
                    .setMessage(R.string.video_playback_error_message)
                    .setPositiveButton(R.string.ok, (dialog, which) -> finish())
                    .setCancelable(false)
                    .show();
        }
    }

    private MediaSource buildMediaSource(Uri uri) {

        // DASH and SmoothStreaming use a bandwidth-metered factory for chunks and a plain factory
        // for the manifest, while HLS and progressive use the plain one. Any other inferred type
        // throws IllegalStateException.
        @C.ContentType int type = inferContentType(uri);
        com.google.android.exoplayer2.MediaItem mediaItem = new com.google.android.exoplayer2.MediaItem.Builder()
                .setUri(uri)
                .build();

        switch (type) {
            case C.TYPE_DASH:
                return new DashMediaSource.Factory(
                        new DefaultDashChunkSource.Factory(buildDataSourceFactory(true)),
                        buildDataSourceFactory(false))
                        .createMediaSource(mediaItem);
            case C.TYPE_SS:
                return new SsMediaSource.Factory(
                        new DefaultSsChunkSource.Factory(buildDataSourceFactory(true)),
                        buildDataSourceFactory(false))
                        .createMediaSource(mediaItem);
            case C.TYPE_HLS:
                return new HlsMediaSource.Factory(buildDataSourceFactory(false))
                        .createMediaSource(mediaItem);
            case C.TYPE_OTHER:
                return new ProgressiveMediaSource.Factory(
                        buildDataSourceFactory(false),
                        new DefaultExtractorsFactory())
                        .createMediaSource(mediaItem);
            default:
                throw new IllegalStateException("Unsupported type: " + type);
        }
    }

    private DataSource.Factory buildDataSourceFactory(boolean useBandwidthMeter) {

        // Each call builds a new factory, and a new bandwidth meter when one is requested. Connect
        // and read time out after 8 s, and redirects between http and https are followed.
        DefaultBandwidthMeter bandwidthMeter = useBandwidthMeter ? new DefaultBandwidthMeter.Builder(this).build() : null;
        return new DefaultDataSource.Factory(this, new DefaultHttpDataSource.Factory().setUserAgent(Util.getUserAgent(this, "AudioBible"))
                            .setConnectTimeoutMs(8000)
                            .setReadTimeoutMs(8000)
                            .setAllowCrossProtocolRedirects(true)
                            .setTransferListener(bandwidthMeter));
    }

    @C.ContentType private int inferContentType(Uri uri) {

        // The extension of the last path segment decides the type. When that gives OTHER but "m3u"
        // appears anywhere in the URL, ignoring case, HLS is used; for example a last segment of
        // "stream" with a "?type=m3u8" query plays as HLS.
        String fileName = uri.getLastPathSegment();
        @C.ContentType int type = Util.inferContentType(fileName);

        if (type == C.TYPE_OTHER && uri.toString().toLowerCase().contains("m3u")) {
            type = C.TYPE_HLS;
        }

        return type;
    }

    private void toggleControlPanelVisibility() {

        // Hides the panel if it is visible. Otherwise it shows it, with a 5 s auto-hide only while
        // playing.
        if (_controlPanel.getVisibility() == View.VISIBLE) {
            hideControlPanel();
        } else if (_service != null) {
            showControlPanel((_service.getExoPlayerInstance() != null) && _service.getExoPlayerInstance().getPlayWhenReady() ? 5 : 0);
        }
    }

    private void showControlPanel(int hideTimeoutSeconds) {

        // Leaves fullscreen, shows the panel and restarts the refresh loop. A timeout of 0 keeps
        // the panel up until something hides it; a positive value replaces any pending hide, for
        // example 5 hides it after 5000 ms.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        _controlPanel.setVisibility(View.VISIBLE);
        _handler.removeMessages(HIDE_CONTROL_PANEL);

        updateControlPanel();

        if (hideTimeoutSeconds > 0) {
            _handler.sendEmptyMessageDelayed(HIDE_CONTROL_PANEL, hideTimeoutSeconds * 1000L);
        }
    }

    private void updateControlPanel() {

        // Reschedules itself every 250 ms while not dragging, and stops when the activity is
        // finishing or there is no player. A live or dynamic item, or an unknown duration,
        // disables the seek bar and leaves the labels as they are.
        _handler.removeMessages(UPDATE_CONTROL_PANEL);

        if (isFinishing() || (_service == null) || (_service.getExoPlayerInstance() == null)) {
            return;
        }

        boolean isDynamic = _service.getExoPlayerInstance().isCurrentMediaItemDynamic();
        long duration = _service.getExoPlayerInstance().getDuration();

        if (!_userSeeking) {
            if (isDynamic || (duration == C.TIME_UNSET)) {
                _seekBar.setEnabled(false);
            } else {
                long position = _service.getExoPlayerInstance().getCurrentPosition();

                _currentTimeTextView.setText(TimeUtils.millisToDurationString(position, true));
                _totalTimeTextView.setText(TimeUtils.millisToDurationString(duration, true));

                // Max and progress are in milliseconds, cast to int.
                _seekBar.setMax((int) duration);
                _seekBar.setProgress((int) position);

                // The end limit is enforced by this poll. With start 30000 and end 90000, the
                // activity finishes on the first tick at which the position reaches 90000.
                if (_endTime > 0 && _endTime > _startTime && position >= _endTime) {
                    finish();
                }
            }

            _handler.sendEmptyMessageDelayed(UPDATE_CONTROL_PANEL, 250L);
        } else {
            // No reschedule happens during a drag; onStopTrackingTouch restarts the loop through
            // showControlPanel.
            _currentTimeTextView.setText(TimeUtils.millisToDurationString(_seekBar.getProgress(), true));
        }
    }

    private void hideControlPanel() {

        // Hides the navigation bar and enters fullscreen. In video, the listener set in
        // layoutForVideo brings the panel back when the bar reappears.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        _controlPanel.setVisibility(View.GONE);
        _handler.removeMessages(HIDE_CONTROL_PANEL);
    }

    private void preparePlaylist() {

        // There are three states: already built (prepare at once), being built (do nothing, since
        // the thread will start playback) and not started (launch the build).
        if (_playlistPrepared) {
            preparePlayer();
        } else if (!_playlistIsPreparing) {
            _playlistIsPreparing = true;

            // Redirect resolution and .m3u downloads run on a plain background thread, since
            // Android forbids network access on the main thread. The list is built locally and
            // handed over only on the UI thread, so _playlist and the flags are only changed
            // there.
            new Thread(() -> {

                ArrayList<MediaPlaylistEntry> tempPlaylist = new ArrayList<MediaPlaylistEntry>();

                // A preroll always goes first and plays before the main media.
                if (_mediaItem.getPrerollURL() != null) {
                    MediaPlaylistEntry playlistEntry = new MediaPlaylistEntry();
                    playlistEntry.url = _mediaItem.getPrerollURL();
                    playlistEntry.isPreroll = true;

                    tempPlaylist.add(playlistEntry);
                }

                String mediaUrl = getRealURL(_mediaItem.getURL());

                if (!_mediaItem.getURL().equals(mediaUrl)) {
                    _logger.info("Media url: " + _mediaItem.getURL() + " exchanged for " + mediaUrl);
                } else {
                    _logger.info("Media url: " + mediaUrl);
                }

                if (mediaUrl != null) {
                    // Only names ending in ".m3u", ignoring case, are expanded here, so ".m3u8"
                    // stays one entry and later plays as HLS. Each non-blank line not starting
                    // with '#' becomes a trimmed entry with no subtitles. A read failure is logged
                    // and leaves only the preroll, if any.
                    if (mediaUrl.toLowerCase().endsWith(".m3u")) {
                        try {
                            URL url = new URL(mediaUrl);

                            String data = FileUtils.read(url.openStream());
                            String[] lines = data.split("\n");

                            for (String line : lines) {
                                if (!line.trim().isEmpty() && !line.startsWith("#")) {
                                    MediaPlaylistEntry playlistEntry = new MediaPlaylistEntry();
                                    playlistEntry.url = line.trim();

                                    tempPlaylist.add(playlistEntry);
                                }
                            }
                        } catch (IOException e) {
                            _logger.error("Error parsing M3U (" + mediaUrl + ")", e);
                        }
                    } else {
                        // The single main entry is the only one that carries the item's subtitle
                        // URL.
                        MediaPlaylistEntry playlistEntry = new MediaPlaylistEntry();
                        playlistEntry.url = mediaUrl;
                        playlistEntry.subtitleUrl = _mediaItem.getSubtitleFileUrl();
                        tempPlaylist.add(playlistEntry);
                    }
                }

                // Hand the playlist back on the UI thread.
                runOnUiThread(() -> {
                    _playlist = tempPlaylist;
                    _playlistIsPreparing = false;
                    _playlistPrepared = true;
                    startPlayback();
                });
            }).start();
        }
    }

    /**
     * Follows 301 and 302 responses by hand, taking each Location value and resolving it against
     * the current URL. On any error it returns the last URL reached, and the original URL if the
     * first request fails.
     */
    private static String getRealURL(String urlString) {

        // Blocking network code, called from preparePlaylist's background thread. Any other
        // status, including other redirect codes, ends the loop.
        String requestUrl = urlString;

        try {
            while (true) {
                URL url = new URL(requestUrl);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();

                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);
                conn.setInstanceFollowRedirects(false); // Make the logic below easier to detect redirections
                conn.setRequestProperty("User-Agent", "Mozilla/5.0...");

                int responseCode = conn.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_MOVED_PERM ||
                        responseCode == HttpURLConnection.HTTP_MOVED_TEMP) {

                    String endpoint = conn.getHeaderField("Location");
                    // A relative Location such as "/b.mp3" is resolved against the URL just
                    // requested, keeping its scheme and host.
                    requestUrl = new URL(url, endpoint).toExternalForm();
                    continue;
                }

                break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return requestUrl;
    }

    // endregion

    // region - Getters / Setters

    public boolean getPlaybackStarted() {
        return _playbackStarted;
    }

    /**
     * Null before the service binds and after onDestroy.
     */
    public MediaPlayerService.VideoServiceBinder getService() {
        return _service;
    }

    // endregion

    private static class MediaPlaylistEntry {

        /**
         * url is the media to play. subtitleUrl is set only on the single non-.m3u entry.
         * isPreroll makes an entry skip seeking and the analytics timer, and send preroll events
         * instead.
         */
        public String url;
        public String subtitleUrl;
        public boolean isPreroll;
    }

    /**
     * Selecting a route that carries a CastDevice starts casting and hands off with the current
     * position. The two-argument unselect stops casting, and the remaining overrides only call
     * super.
     */
    private class MediaRouterCallback extends MediaRouter.Callback {

        @Override
        public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route) {

            super.onRouteSelected(router, route);

            Bundle b = route.getExtras();
            CastDevice device = CastDevice.getFromBundle(b);

            // Routes whose extras hold no CastDevice are ignored, and playback stays local.
            if (device != null) {
                _castManager.startCasting(device, MediaPlayerActivity.this);
                startMediaCastController();
            }
        }

        @Override
        public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo route) {

            super.onRouteUnselected(router, route);

            _castManager.stopCasting();
        }

        @Override
        public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo route, int reason) {

            super.onRouteUnselected(router, route, reason);
        }

        @Override
        public void onRouteChanged(MediaRouter router, MediaRouter.RouteInfo route) {

            super.onRouteChanged(router, route);
        }

        @Override
        public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo route) {

            super.onRouteAdded(router, route);
        }
    }

}
