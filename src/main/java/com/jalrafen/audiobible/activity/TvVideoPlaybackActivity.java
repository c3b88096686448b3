/*
 * Plays one video item full screen with ExoPlayer under a Leanback playback-controls overlay,
 * driven by remote keys, overlay buttons and audio-focus changes. onCreate reads the item and an
 * optional rental id from the intent, and onResume builds a player through preparePlayer.
 * preparePlayer parses the item URL on a worker thread and hands the media source to the player on
 * the UI thread. The first STATE_READY callback runs onMediaPlaybackStarted, which finds a caption
 * track, builds the control buttons and arms the live-stream timeout. The flag _playbackStarted
 * gates key handling, seeking and pause logic, since most of those paths use _player and the
 * control actions, which exist only from that point on.
 */
package com.jalrafen.audiobible.activity;

import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;
import androidx.leanback.app.PlaybackSupportFragment;
import androidx.leanback.widget.AbstractDetailsDescriptionPresenter;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.ControlButtonPresenterSelector;
import androidx.leanback.widget.PlaybackControlsRow;
import androidx.leanback.widget.PlaybackControlsRowPresenter;
import androidx.leanback.widget.RowPresenter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.data.parser.item.MediaItem;
import com.jalrafen.audiobible.data.settings.AppSettings;
import com.jalrafen.audiobible.login.LoginManager;
import com.jalrafen.audiobible.manager.ManagerHelper;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MergingMediaSource;
import com.google.android.exoplayer2.source.SingleSampleMediaSource;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.text.CueGroup;
import com.google.android.exoplayer2.text.TextOutput;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.ui.SubtitleView;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.MimeTypes;

import java.util.List;

public class TvVideoPlaybackActivity extends TvMediaPlaybackActivity implements Player.Listener, TextOutput
{

    /**
     * Intent extra key for the Parcelable MediaItem that is played.
     */
    public static final String MEDIA_ITEM = "mediaItem";
    /**
     * Intent extra key for a rental id; a non-empty value makes the first ready state report a
     * rental start.
     */
    public static final String RENTAL_ID  = "rentalId";

    private ProgressBar _loadingIndicator;
    private ImageView _placeholderImageView;
    private MediaItem _mediaItem;
    private String _rentalId;
    /**
     * Stays true until a rental-start report is sent; the error callback sets it back so the next
     * STATE_READY tries again.
     */
    private boolean _updateRentalStart;
    private PlaybackSupportFragment _playbackOverlayFragment;
    private PlaybackControlsRow _playbackControlsRow;
    private SurfaceView _surfaceView;
    private SubtitleView _subtitleView;
    private PlaybackControlsRow.FastForwardAction _fastForwardAction;
    private PlaybackControlsRow.RewindAction _rewindAction;
    private PlaybackControlsRow.PlayPauseAction _playPauseAction;
    private PlaybackControlsRow.ClosedCaptioningAction _closedCaptionButton;
    private ArrayObjectAdapter _primaryActionsAdapter;
    private ExoPlayer _player;
    private DefaultTrackSelector _trackSelector;

    private Handler _timeHandler; // handler for playback time updates

    private final Handler _timeoutHandler = new Handler(); // handler for timeout check on video watching

    /**
     * Seek step in milliseconds; at 25,000 ms a fast-forward seeks to 35,000 and a rewind to
     * 15,000.
     */
    private static final int SEEK_AMOUNT = 10000;
    /**
     * Set only on the first STATE_READY and cleared by releasePlayer and stop; _player and the
     * control actions exist while it is true.
     */
    private boolean _playbackStarted;
    private boolean _isShowingSubtitles;
    /**
     * Index of the text renderer; -1 until findClosedCaptionsTrack finds one.
     */
    private int _subtitlesRendererGroupIndex;
    /**
     * Index of the caption track group within that renderer, or -1 when none has a language.
     */
    private int _subtitlesTrackGroupIndex;
    /**
     * Set when losing audio focus paused playback, so regaining focus resumes it.
     */
    private boolean _shouldResumeAudio;
    /**
     * While true, playPause returns at once, so toggle keys and the play button do nothing.
     */
    private boolean _audioFocusLost;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.w(getClass().toString(), "*******  onCreate");
        setContentView(R.layout.activity_tv_video_playback);
        _mediaItem = getIntent().getParcelableExtra(MEDIA_ITEM);
        _rentalId = getIntent().getStringExtra(RENTAL_ID);
        // Rental reporting is enabled only for a non-null, non-empty id.
        _updateRentalStart = _rentalId != null && _rentalId.length() > 0;
        _timeHandler = new Handler();
        setGAScreenName("TV Video Player");
        if(_mediaItem != null)
        {
            // The analytics title falls back to the URL when the name is null or empty.
            _analyticsTitle = _mediaItem.getName() != null && !_mediaItem.getName().isEmpty() ?
                    _mediaItem.getName() :
                    _mediaItem.getURL();
        }
        prepareViews();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        Log.w(getClass().toString(), "*******  onResume");
        // A pause after playback started keeps the player, so resuming does not rebuild it; a
        // pause before that released it, so it is rebuilt here.
        if(_player == null)
        {
            loadMedia();
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        Log.w(getClass().toString(), "*******  onPause");
        if(_playbackStarted)
        {
            // Pauses only when playing, because playPause toggles and would otherwise start
            // playback.
            if(_player.getPlayWhenReady())
            {
                playPause();
            }
            // The position is saved only for seekable media that has not ended; live or finished
            // media saves -1.
            int endTime = canSeek() && _player.getPlaybackState() != Player.STATE_ENDED ? (int) _player.getCurrentPosition() : -1;
            saveStartTime(endTime);
        }
        else
        {
            // Before playback starts there is no position to keep, so the player is dropped and
            // onResume builds a new one.
            releasePlayer();
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        Log.w(getClass().toString(), "*******  onStop");
        // Releases only when the activity is finishing; a plain stop keeps the paused player for a
        // later resume.
        if(isFinishing())
        {
            if(_player != null)
            {
                stop();
                releasePlayer();
            }
        }
    }

    protected long getCurrentPosition()
    {
        // Returns 0 when no player exists.
        return _player != null ? _player.getCurrentPosition() : 0;
    }

    protected void onAudioFocusGained()
    {
        super.onAudioFocusGained();
        Log.w(getClass().toString(), "*******  onAudioFocusGained");
        // Cleared before playPause because playPause does nothing while the flag is true.
        _audioFocusLost = false;
        if(_shouldResumeAudio)
        {
            playPause();
        }
        // Cleared in both branches so a later focus gain does not resume playback the user paused.
        _shouldResumeAudio = false;
    }

    public void onAudioFocusLost()
    {
        super.onAudioFocusLost();
        Log.w(getClass().toString(), "*******  onAudioFocusLost");
        // Pauses only if playing; the flag below is set afterwards because playPause returns early
        // once it is true.
        if(_playbackStarted && _player.getPlayWhenReady())
        {
            playPause();
            _shouldResumeAudio = true;
        }
        _audioFocusLost = true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        Log.w(getClass().toString(), "*******  onKeyDown: " + keyCode + " " + event);
        // Handled keys are consumed with true; every other key goes to the superclass.
        if(isPlaybackToggleKey(keyCode))
        {
            playPause();
        }
        else if(keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD)
        {
            fastForward();
        }
        else if(keyCode == KeyEvent.KEYCODE_MEDIA_REWIND)
        {
            rewind();
        }
        else
        {
            return super.onKeyDown(keyCode, event);
        }

        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        Log.w(getClass().toString(), "*******  onKeyUp: " + keyCode + " " + event.toString());
        // Consumes the up events of the keys handled on key down, but isPlaybackToggleKey reads
        // the current state: after MEDIA_PLAY starts playback on key down, its key up no longer
        // matches and falls through to the superclass.
        return isPlaybackToggleKey(keyCode) ||
                keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD ||
                keyCode == KeyEvent.KEYCODE_MEDIA_REWIND ||
                super.onKeyUp(keyCode, event);
    }

    @Override
    public void onPlaybackStateChanged(int playbackState)
    {
        String state;
        switch(playbackState)
        {
        case Player.STATE_IDLE:
            state = "idle";
            break;
        case Player.STATE_BUFFERING:
            // The spinner shows while buffering and hides on ready.
            _loadingIndicator.setVisibility(View.VISIBLE);
            state = "buffering";
            break;
        case Player.STATE_READY:
            _loadingIndicator.setVisibility(View.GONE);
            // Only on the first ready state: onMediaPlaybackStarted must run first, because
            // starting playback triggers onPlayWhenReadyChanged, which uses the play/pause action
            // created there.
            if(!_playbackStarted)
            {
                onMediaPlaybackStarted();
                _player.setPlayWhenReady(true);
            }
            // Cleared before the call so later ready states do not send it again; onError sets it
            // back so the next ready state retries.
            if(_updateRentalStart)
            {
                _updateRentalStart = false;
                LoginManager.manager().rentalStarted(_rentalId, new ManagerHelper.CallbackUIWithResult<Long>()
                {
                    public void onSuccess(Long result)
                    {
                        // Not used
                    }

                    @Override
                    public void onError(int nErrorCode, String error)
                    {
                        _updateRentalStart = true;
                    }
                });
            }
            state = "ready";
            break;
        case Player.STATE_ENDED:
            // Reaching the end closes the activity.
            onMediaFinished();
            state = "ended";
            break;
        default:
            state = "unknown";
            break;
        }
        Log.i(getClass().toString(), "Player onStateChanged: " + state);
    }

    @Override
    public void onPlayWhenReadyChanged(boolean playWhenReady, int reason)
    {
        // Keeps the play/pause button, progress timer and analytics timer in step with playback,
        // whatever the cause of the change.
        if(playWhenReady)
        {
            onMediaPlaying();
        }
        else
        {
            onMediaPaused();
        }
    }

    @Override
    public void onRepeatModeChanged(int repeatMode)
    {

    }

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled)
    {

    }

    @Override
    public void onPlayerError(PlaybackException error)
    {
        Log.e(getClass().toString(), "Media error: " + error.getErrorCodeName() + " : " + error.getMessage());
        // An error before playback while a placeholder image exists shows that image instead of an
        // error message.
        if(!_playbackStarted && showVideoPlaceholder())
        {
            onMediaError(error, false);
            Log.w(getClass().toString(), "Assuming stream not broadcasting.");
        }
        else if(_playbackStarted && error.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW)
        {
            onMediaError(error, false);
            Log.w(getClass().toString(), "Attempting to resume playback");
            preparePlayer(true);
        }
        else if(error instanceof ExoPlaybackException)
        {
            ExoPlaybackException exoError = (ExoPlaybackException) error;
            // An HTTP 404 or 410 from the source re-prepares the same player and returns with no
            // message.
            if(exoError.type == ExoPlaybackException.TYPE_SOURCE &&
                    exoError.getSourceException() instanceof HttpDataSource.InvalidResponseCodeException &&
                    (((HttpDataSource.InvalidResponseCodeException) exoError.getSourceException()).responseCode == 404 ||
                            ((HttpDataSource.InvalidResponseCodeException) exoError.getSourceException()).responseCode == 410))
            {
                Log.w(getClass().toString(), "Attempting to retry playback");
                _player.prepare();
                return;
            }
            // Any other error shows the error message, whose action finishes the activity.
            onMediaError(error, true);
        }
        else
        {
            onMediaError(error, true);
        }
    }

    /** ExoPlayer 2.19 hands cues over as a CueGroup. */
    @Override
    public void onCues(CueGroup cueGroup) {
        // Passes the group's cue list to the list overload, so both callbacks update the subtitle
        // view the same way.
        onCues(cueGroup.cues);
    }

    @Override
    public void onCues(List<Cue> cues)
    {
        // Subtitles
        _subtitleView.setCues(cues);
    }

    private boolean isPlaybackToggleKey(int keyCode)
    {
        Log.w(getClass().toString(), "*******  isPlaybackToggleKey: " + keyCode);

        // Accept the combined play/pause key as well as separate play and pause keys
        return _playbackStarted && (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY && !_player.getPlayWhenReady() ||
                keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE && _player.getPlayWhenReady() ||
                keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
    }

    private void prepareViews()
    {
        _loadingIndicator = findViewById(R.id.tv_video_playback_loading_indicator);
        _placeholderImageView = findViewById(R.id.tv_video_playback_placeholder_image_view);
        // With a placeholder URL the image is loaded and left INVISIBLE rather than GONE, which is
        // what later lets showVideoPlaceholder reveal it; GONE means there is none.
        if(!TextUtils.isEmpty(_mediaItem.getVideoPlaceholderImageURL()))
        {
            RequestBuilder<Drawable> placeholderRequest = Glide.with(this).load(_mediaItem.getVideoPlaceholderImageURL()).diskCacheStrategy(DiskCacheStrategy.RESOURCE).centerCrop();
            // Requests the image at a fixed 1920 x 1080 target size.
            placeholderRequest.into(new CustomTarget<Drawable>(1920, 1080)
            {
                @Override
                public void onResourceReady(final Drawable resource, final Transition<? super Drawable> transition)
                {
                    _placeholderImageView.setImageDrawable(resource);
                }

                @Override
                public void onLoadCleared(Drawable placeholder)
                {
                    _placeholderImageView.setImageDrawable(placeholder);
                }
            });
            _placeholderImageView.setVisibility(View.INVISIBLE);
        }
        else
        {
            _placeholderImageView.setVisibility(View.GONE);
        }
        _surfaceView = findViewById(R.id.tv_video_playback_surface_view);
        _subtitleView = findViewById(R.id.tv_video_playback_subtitle_layout);
        _playbackOverlayFragment = (PlaybackSupportFragment) getSupportFragmentManager().findFragmentById(R.id.tv_video_playback_controls_fragment);
        if(_playbackOverlayFragment != null)
        {
            _playbackOverlayFragment.setBackgroundType(PlaybackSupportFragment.BG_LIGHT);
            // Controls stay on screen until playback starts; onMediaPlaybackStarted turns
            // auto-hide on.
            _playbackOverlayFragment.setControlsOverlayAutoHideEnabled(false);
        }
    }

    private void loadMedia()
    {
        preparePlayer();
    }

    private void preparePlayer()
    {
        preparePlayer(false);
    }

    private void preparePlayer(boolean reset)
    {
        // A reset keeps the existing player and only reloads the media source
        if(_player == null || !reset)
        {
            // A full build releases any old player, then makes a new track selector and player
            // that start paused.
            releasePlayer();
            loadStartTime();
            DefaultRenderersFactory rendersFactory = new DefaultRenderersFactory(this);
            ExoTrackSelection.Factory trackSelectionFactory = new AdaptiveTrackSelection.Factory();
            _trackSelector = new DefaultTrackSelector(this, trackSelectionFactory);
            _player = new ExoPlayer.Builder(this, rendersFactory).setTrackSelector(_trackSelector).build();
            _player.addListener(this);
            // Starts paused; the first STATE_READY turns playback on once the controls exist.
            _player.setPlayWhenReady(false);
            if(_surfaceView != null)
            {
                _player.setVideoSurfaceView(_surfaceView);
            }
        }
        // Build the media sources off the UI thread
        new Thread(() -> {
            // parseUrl runs here on the worker thread and sets _startTime, which the UI-thread
            // block below reads.
            MediaSource basePlayerSource = buildMediaSource(parseUrl(_mediaItem.getURL()));
            // A subtitle file is loaded as WebVTT, flagged default with language "en", and merged
            // with the main source so a text renderer gets a track.
            if(!TextUtils.isEmpty(_mediaItem.getSubtitleFileUrl()))
            {
                Uri url = Uri.parse(_mediaItem.getSubtitleFileUrl());
                com.google.android.exoplayer2.MediaItem.SubtitleConfiguration subtitleConfiguration = new com.google.android.exoplayer2.MediaItem.SubtitleConfiguration.Builder(url).setMimeType(MimeTypes.TEXT_VTT).setSelectionFlags(C.SELECTION_FLAG_DEFAULT).setLanguage("en").build();
                SingleSampleMediaSource subtitleMediaSource = new SingleSampleMediaSource.Factory(buildDataSourceFactory(false)).createMediaSource(subtitleConfiguration, C.TIME_UNSET);
                basePlayerSource = new MergingMediaSource(basePlayerSource, subtitleMediaSource);
            }
            final MediaSource playerSource = basePlayerSource;
            // Hand the source to the player on the UI thread
            runOnUiThread(() -> {
                // The player may have been released while the worker ran, for example by onPause;
                // the source is then dropped.
                if(_player == null)
                {
                    return;
                }
                // The seek is made after the source is set so playback starts at the saved or
                // URL-given start time, in milliseconds.
                _player.setMediaSource(playerSource);
                // _startTime is in milliseconds, as set by parseUrl.
                _player.seekTo(_startTime);
                _player.prepare();
            });
        }).start();
    }

    private void releasePlayer()
    {
        // Works with no player, so it can run at the start of every full build.
        if(_player != null)
        {
            _player.release();
            _player = null;
        }
        _playbackStarted = false;
        // Resets the caption indices and flags so the next player starts from a clean state.
        _subtitlesRendererGroupIndex = -1;
        _subtitlesTrackGroupIndex = -1;
        _isShowingSubtitles = false;
        _trackSelector = null;
    }

    private void onMediaPlaybackStarted()
    {
        // Set first because canSeek and hasClosedCaptions, used below, check it.
        _playbackStarted = true;

        _loadingIndicator.setVisibility(View.GONE);
        _placeholderImageView.setVisibility(View.GONE);
        // Must run before addPlaybackControls, which adds the caption button only when both
        // indices were found.
        findClosedCaptionsTrack();
        registerTimeoutListener();
        addPlaybackControls();
        if(canSeek())
        {
            // The duration in milliseconds, cast to int for the controls row.
            _playbackControlsRow.setDuration((int) _player.getDuration());
        }
        _playbackOverlayFragment.setControlsOverlayAutoHideEnabled(true);
        sendStartEvent();
    }

    private void onMediaPlaying()
    {
        startAnalyticsTimer();
        _playPauseAction.setIndex(PlaybackControlsRow.PlayPauseAction.PAUSE);
        startPlaybackTimer();
    }

    private void onMediaPaused()
    {
        _playPauseAction.setIndex(PlaybackControlsRow.PlayPauseAction.PLAY);
        // Cancels the pending progress-update ticks.
        _timeHandler.removeCallbacksAndMessages(null);
        stopAnalyticsTimer();
    }

    private void onMediaFinished()
    {
        finish();
    }

    private void onMediaError(Exception error, boolean showMsg)
    {
        if(showMsg)
        {
            // With showMsg false nothing is shown; with true the message's action closes the
            // activity.
            showErrorMsg(getString(R.string.playback_error), view -> finish());
        }
    }

    private void startPlaybackTimer()
    {
        // Only seekable media gets progress ticks: every 100 ms the tick updates the row's
        // position and reposts itself, and closes the activity at _endTime when that is set past
        // the start; with start 30 s and end 90 s it finishes at or after 90,000 ms.
        if(canSeek())
        {
            _timeHandler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    long currentTime = _player.getCurrentPosition();

                    _playbackControlsRow.setCurrentPosition((int) currentTime);
                    _timeHandler.postDelayed(this, 100);

                    if(_endTime > 0 && _endTime > _startTime && currentTime >= _endTime)
                    {
                        finish();
                    }
                }
            }, 100);
        }
    }

    private boolean showVideoPlaceholder()
    {
        // Reveals the placeholder only when one was loaded (not GONE), and returns whether it did
        // so that onPlayerError can skip the error message.
        if(_placeholderImageView.getVisibility() != View.GONE)
        {
            _loadingIndicator.setVisibility(View.INVISIBLE);
            _placeholderImageView.setVisibility(View.VISIBLE);
            return true;
        }
        return false;
    }

    private Uri parseUrl(String vbibleUrl)
    {
        if(vbibleUrl.startsWith("video"))
        {
            final String httpPrefix;
            if(vbibleUrl.startsWith("videos://"))
            {
                vbibleUrl = vbibleUrl.replace("videos://", "");
                httpPrefix = "https://";
            }
            else
            {
                vbibleUrl = vbibleUrl.replace("video://", "");
                httpPrefix = "http://";
            }

            // 1. Take the time part before the first slash
            String time = vbibleUrl.substring(0, vbibleUrl.indexOf("/"));

            // 2. Check for media length
            int fileLengthStartIndex = time.indexOf(":");
            if(fileLengthStartIndex > -1)
            {
                // A non-numeric length, start or end makes Long.parseLong throw
                // NumberFormatException; seconds are turned into milliseconds.
                _mediaLength = Long.parseLong(time.substring(fileLengthStartIndex + 1)) * 1000;
                time = time.substring(0, fileLengthStartIndex);
            }

            // 3. Check for start and end times
            String[] times = time.split(",");
            if(times.length == 2)
            {
                _startTime = Long.parseLong(times[0]) * 1000;
                _endTime = Long.parseLong(times[1]) * 1000;
            }
            else
            {
                _startTime = Long.parseLong(times[0]) * 1000;
            }

            // 4. Build file url
            int urlStartIndex = vbibleUrl.indexOf("/");
            String realUrl = vbibleUrl.substring(urlStartIndex + 1);
            realUrl = httpPrefix + realUrl;

            return Uri.parse(realUrl);
        }
        else
        {
            // Any other scheme is resolved through getRealURL.
            return Uri.parse(getRealURL(vbibleUrl));
        }
    }

    private void playPause()
    {
        if(_audioFocusLost)
        {
            return;
        }
        // Playing lets the overlay auto-hide and restarts progress ticks; pausing keeps the
        // overlay visible and cancels them.
        if(!_player.getPlayWhenReady())
        {
            _player.setPlayWhenReady(true);
            _playPauseAction.setIndex(PlaybackControlsRow.PlayPauseAction.PAUSE);
            _playbackOverlayFragment.setControlsOverlayAutoHideEnabled(true);
            startPlaybackTimer();
        }
        else
        {
            _player.setPlayWhenReady(false);
            _playPauseAction.setIndex(PlaybackControlsRow.PlayPauseAction.PLAY);
            _playbackOverlayFragment.setControlsOverlayAutoHideEnabled(false);
            _timeHandler.removeCallbacksAndMessages(null);
        }
        // Notifies the adapter so the button redraws with its new icon.
        int index = _primaryActionsAdapter.indexOf(_playPauseAction);
        _primaryActionsAdapter.notifyArrayItemRangeChanged(index, 1);
    }

    private void stop()
    {
        // Cancels both the progress ticks and the live-stream timeout as well as pausing.
        _player.setPlayWhenReady(false);
        _timeHandler.removeCallbacksAndMessages(null);
        _timeoutHandler.removeCallbacksAndMessages(null);
        _playbackStarted = false;
    }

    private void fastForward()
    {
        if(canSeek())
        {
            // Positions are cast to int before the 10,000 ms step is added.
            int currentTime = (int) _player.getCurrentPosition();
            seekTo(currentTime + SEEK_AMOUNT);
        }
    }

    private void rewind()
    {
        if(canSeek())
        {
            int currentTime = (int) _player.getCurrentPosition();
            seekTo(currentTime - SEEK_AMOUNT);
        }
    }

    private void seekTo(long newTime)
    {
        _player.seekTo(newTime);
    }

    private boolean canSeek()
    {
        // Seekable means playback started, the item is not live and the duration is positive; an
        // unknown duration is negative and fails the check.
        return _playbackStarted && !_player.isCurrentMediaItemLive() && _player.getDuration() > 0;
    }

    private boolean hasClosedCaptions()
    {
        // Both indices must be found for the caption button to be added.
        return _playbackStarted && _subtitlesRendererGroupIndex != -1 && _subtitlesTrackGroupIndex  != -1;
    }

    private void findClosedCaptionsTrack()
    {
        MappingTrackSelector.MappedTrackInfo mappedTrackInfo = _trackSelector.getCurrentMappedTrackInfo();
        if(mappedTrackInfo != null)
        {
            // Takes the first renderer that has track groups and is a text renderer, then stops
            // scanning after it.
            for(int rendererIndex = 0; rendererIndex < mappedTrackInfo.getRendererCount(); rendererIndex++)
            {
                TrackGroupArray trackGroups = mappedTrackInfo.getTrackGroups(rendererIndex);
                // Renderers without track groups are skipped.
                if(trackGroups.length != 0)
                {
                    if(_player.getRendererType(rendererIndex) == C.TRACK_TYPE_TEXT)
                    {
                        _subtitlesRendererGroupIndex = rendererIndex;
                        _subtitlesTrackGroupIndex = -1;
                    }
                    else
                    {
                        continue;
                    }

                    // Find the first track with a language code
                    for(int groupIndex = 0; groupIndex < trackGroups.length; groupIndex++)
                    {
                        TrackGroup trackGroup = trackGroups.get(groupIndex);
                        Format format = trackGroup.getFormat(0);
                        if(format.language != null)
                        {
                            _subtitlesTrackGroupIndex = groupIndex;
                            break;
                        }
                    }
                    break;
                }
            }
        }
    }

    private void addPlaybackControls()
    {
        // The description presenter shows the item name passed to the PlaybackControlsRow as its
        // title.
        PlaybackControlsRowPresenter playbackControlRowPresenter = new PlaybackControlsRowPresenter(new AbstractDetailsDescriptionPresenter()
        {
            @Override
            protected void onBindDescription(ViewHolder vh, Object item)
            {
                vh.getTitle().setText((String) item);
            }
        })
        {
            @Override
            protected void onRowViewAttachedToWindow(RowPresenter.ViewHolder vh)
            {
                super.onRowViewAttachedToWindow(vh);
                // Live or unseekable media hides the current-time view.
                if(!canSeek())
                {
                    // Hide the current time when the media can't be seeked
                    findViewById(R.id.current_time).setVisibility(View.INVISIBLE);
                }
            }
        };
        // Clicks are routed by action id; the seek and caption actions are null-checked because
        // they exist only when created below.
        playbackControlRowPresenter.setOnActionClickedListener(action -> {
            if(action.getId() == _playPauseAction.getId())
            {
                playPause();
            }
            else if(_fastForwardAction != null && action.getId() == _fastForwardAction.getId())
            {
                fastForward();
            }
            else if(_rewindAction != null && action.getId() == _rewindAction.getId())
            {
                rewind();
            }
            else if(_closedCaptionButton != null && action.getId() == _closedCaptionButton.getId())
            {
                toggleClosedCaptions();
            }
        });

        ArrayObjectAdapter rowsAdapter = new ArrayObjectAdapter(playbackControlRowPresenter);

        _playbackControlsRow = new PlaybackControlsRow(_mediaItem.getName());
        _playbackControlsRow.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_tv_video_playback_thumbnail_placeholder));

        ControlButtonPresenterSelector controlButtonPresenterSelector = new ControlButtonPresenterSelector();
        _primaryActionsAdapter = new ArrayObjectAdapter(controlButtonPresenterSelector);

        // Buttons run rewind, play/pause, fast-forward, with the seek buttons only for seekable
        // media.
        if(canSeek())
        {
            _rewindAction = new PlaybackControlsRow.RewindAction(this);
            _primaryActionsAdapter.add(_rewindAction);
        }

        _playPauseAction = new PlaybackControlsRow.PlayPauseAction(this);
        _primaryActionsAdapter.add(_playPauseAction);

        if(canSeek())
        {
            _fastForwardAction = new PlaybackControlsRow.FastForwardAction(this);
            _primaryActionsAdapter.add(_fastForwardAction);
        }

        // The flag is set to true and then toggled, so captions start off with the button showing
        // OFF; the button must exist first because the toggle updates it.
        if(hasClosedCaptions())
        {
            _closedCaptionButton = new PlaybackControlsRow.ClosedCaptioningAction(this);
            _primaryActionsAdapter.add(_closedCaptionButton);
            _isShowingSubtitles = true;
            toggleClosedCaptions();
        }

        _playbackControlsRow.setPrimaryActionsAdapter(_primaryActionsAdapter);

        // The secondary row is left empty.
        ArrayObjectAdapter secondaryActionsAdapter = new ArrayObjectAdapter(controlButtonPresenterSelector);
        _playbackControlsRow.setSecondaryActionsAdapter(secondaryActionsAdapter);
        rowsAdapter.add(_playbackControlsRow);
        _playbackOverlayFragment.setAdapter(rowsAdapter);
    }

    private void toggleClosedCaptions()
    {
        if(_player != null)
        {
            if(_isShowingSubtitles)
            {
                // Off: disables the text renderer and clears its selection override.
                DefaultTrackSelector.Parameters.Builder parameters = _trackSelector.buildUponParameters().setRendererDisabled(_subtitlesRendererGroupIndex, true).clearSelectionOverrides(_subtitlesRendererGroupIndex);
                _trackSelector.setParameters(parameters);
                _closedCaptionButton.setIndex(PlaybackControlsRow.ClosedCaptioningAction.OFF);
                _isShowingSubtitles = false;
            }
            else
            {
                // On: re-enables the renderer and forces track 0 of the found group; nothing
                // changes if no mapped track info is available yet.
                MappingTrackSelector.MappedTrackInfo mappedTrackInfo = _trackSelector.getCurrentMappedTrackInfo();
                if(mappedTrackInfo != null)
                {
                    TrackGroupArray trackGroupArray = mappedTrackInfo.getTrackGroups(_subtitlesRendererGroupIndex);
                    DefaultTrackSelector.SelectionOverride selectionOverride = new DefaultTrackSelector.SelectionOverride(_subtitlesTrackGroupIndex, 0);
                    DefaultTrackSelector.Parameters.Builder parameters = _trackSelector.buildUponParameters().setRendererDisabled(_subtitlesRendererGroupIndex, false).setSelectionOverride(_subtitlesRendererGroupIndex, trackGroupArray, selectionOverride);
                    _trackSelector.setParameters(parameters);
                    _closedCaptionButton.setIndex(PlaybackControlsRow.ClosedCaptioningAction.ON);
                    _isShowingSubtitles = true;
                }
            }
            int index = _primaryActionsAdapter.indexOf(_closedCaptionButton);
            _primaryActionsAdapter.notifyArrayItemRangeChanged(index, 1);
        }
    }

    private void showPlaybackError()
    {
        showErrorMsg(getString(R.string.playback_error), view -> finish());
    }

    private void registerTimeoutListener()
    {
        // Live streams close after the configured number of minutes
        if(_player.getDuration() <= 0)
        {
            int timeout = AppSettings.getInt("liveStreamTimeout", 2);
            if(timeout > 0)
            {
                // The 60L literal makes the minutes-to-milliseconds product a long.
                _timeoutHandler.postDelayed(this::finish, timeout * 60L * 1000);
            }
        }
    }
}
