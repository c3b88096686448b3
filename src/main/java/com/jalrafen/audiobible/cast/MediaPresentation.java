/*
 * Plays one media item, video or audio, on a Cast secondary display with ExoPlayer and reports its
 * progress through MediaCastCallbacks. setMedia stores its arguments and, once onCreate has run,
 * inflates the matching layout and starts playback. startPlayback resolves redirects and m3u
 * entries on an IO thread, then preparePlayer builds the player, the media source and an optional
 * WebVTT subtitle source on the main thread. Player callbacks drive the loading indicator, the
 * _playbackStarted flag and caption-track lookup. onPlayerError chooses between a placeholder
 * page, a retry or a reported error, and releasePlayer resets the player and caption state.
 */
package com.jalrafen.audiobible.cast;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.data.parser.item.MediaItem;
import com.jalrafen.audiobible.util.FileUtils;
import com.jalrafen.audiobible.view.FixedWebView;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.mediacodec.MediaCodecRenderer;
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
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.SubtitleView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.VideoSize;
import com.google.android.gms.cast.CastPresentation;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MediaPresentation
    extends CastPresentation
    implements Player.Listener, TextOutput
{
    private final Logger _logger = LoggerFactory.getLogger(MediaPresentation.class);
    /**
     * Holds the URL-resolution subscription; it is cleared when the item changes and disposed in
     * dismiss, so a late result cannot call preparePlayer afterwards.
     */
    private final CompositeDisposable _compositeDisposable = new CompositeDisposable();

    /**
     * Set by onCreate; until then setMedia only records its arguments, because no layout can be
     * inflated yet.
     */
    private boolean _isReady;
    private MediaItem _media;
    private long _startTime;
    private String _placeHolderUrl;
    private MediaCastCallbacks _callbacks;
    /**
     * Only changes the audio layout: it swaps the background image and hides or shows the
     * description block.
     */
    private boolean _isLive;

    private ProgressBar _loadingIndicator;
    private FixedWebView _placeholderView;

    /**
     * Set on the first STATE_READY after a prepare and cleared by onMediaFinished and
     * releasePlayer; it gates playMedia, pauseMedia, setPosition and the error branches.
     */
    private boolean _playbackStarted;
    private SurfaceView _surfaceView;
    private ExoPlayer _player;
    private AspectRatioFrameLayout _surfaceFrame;

    private SubtitleView _subtitleView;
    /**
     * A renderer index, not a track group index: it is passed as the renderer index to the track
     * selector; releasePlayer sets it to -1, meaning no text renderer was found.
     */
    private int _subtitlesTrackGroupIndex;
    private boolean _isShowingSubtitles;
    private DefaultTrackSelector _trackSelector;

    /**
     * Never reset, not even by releasePlayer, so the decoder-init retry in onPlayerError happens
     * at most once for each presentation instance.
     */
    private boolean _sawDecodeInitException;

    public MediaPresentation(Context context, Display display) {
        super(context, display);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        _isReady = true;

        // Replays an item handed over before creation; that earlier setMedia call could only store
        // it.
        if (_media != null) {
            setMedia(_media, _startTime, _placeHolderUrl, _callbacks);
        }
    }

    @Override
    public void dismiss() {
        // The player is released before the disposable is disposed, and disposing also stops a
        // pending URL resolution from building a new player after dismissal.
        releasePlayer();
        _compositeDisposable.dispose();

        super.dismiss();
    }

    /* Player.Listener */

    @Override
    public void onLoadingChanged(boolean isLoading) {
    }

    @Override
    public void onPositionDiscontinuity(int reason) {
    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
    }

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
        // Unused. (Single item playlist.)
    }

    @Override
    public void onRenderedFirstFrame() {
        // TODO: Implement if needed? This is called when something is visually rendered
        // vs state when a buffer is loaded but the rendered surface has not been updated.
    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {
        // Unused.
    }

    public void onSeekProcessed() {
        // Unused.
    }

    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
        // Unused.
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        String playerState = "unknown";

        switch (playbackState) {
            case Player.STATE_IDLE:
                playerState = "idle";
                break;
            case Player.STATE_BUFFERING:
                // Both layouts bind _loadingIndicator, so this works for video and audio alike.
                _loadingIndicator.setVisibility(View.VISIBLE);
                playerState = "buffering";
                break;
            case Player.STATE_READY:
                _loadingIndicator.setVisibility(View.GONE);
                playerState = "ready";
                // Marks the start only once per prepare; this also looks up the caption renderer,
                // which needs the mapped track info available by now. Later READY events only
                // report playing or paused.
                if (!_playbackStarted) {
                    onMediaPlaybackStarted();
                }
                if (playWhenReady) {
                    onMediaPlaying();
                }
                else {
                    onMediaPaused();
                }
                break;
            case Player.STATE_ENDED:
                // Clears _playbackStarted, so playMedia, pauseMedia and setPosition do nothing
                // until the player is READY again.
                onMediaFinished();
                playerState = "ended";
                break;
            default:
                playerState = "unknown";
                // Unknown state.
                break;
        }

        _logger.info("Player onStateChanged: " + playerState);
    }

    @Override
    public void onPlayerError(PlaybackException error) {
        // The branches below are tried in order; each early return passes false to onMediaError,
        // so callbacks hear only about the final unrecoverable case.
        _logger.error("Media error: " + error.getErrorCodeName() + " : " + error.getMessage());

        // Try showing the placeholder if playback never started.
        if (!_playbackStarted && showVideoPlaceholder()) {
            // Close player with non-user-facing error.
            onMediaError(error, false);
            _logger.warn("Assuming stream not broadcasting.");
            return;
        }

        // Retry the playback when behind the live window.
        if (_playbackStarted && error.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
            // Close player with non-user-facing error
            // as we re-try the playback.
            onMediaError(error, false);
            _logger.warn("Attempting to resume playback");
            // With a player present, preparePlayer(true) keeps it, sets a fresh source, prepares
            // again and seeks back to _startTime.
            preparePlayer(true);
            return;
        }

        // Retry the playback with a new player to get around the first attempt when playback
        // can fail with a decoder initialization error and then succeed on a subsequent attempt if
        // initialized again.
        if (error instanceof ExoPlaybackException) {
            ExoPlaybackException expException = (ExoPlaybackException) error;
            // Only renderer failures before the first READY qualify, for example a codec that
            // fails to start on the first prepare.
            if (expException.type == ExoPlaybackException.TYPE_RENDERER && !_playbackStarted) {
                Exception e = expException.getRendererException();
                if (e instanceof MediaCodecRenderer.DecoderInitializationException && !_sawDecodeInitException) {
                    _sawDecodeInitException = true;
                    // Close player with non-user-facing error
                    // as we re-try the playback.
                    onMediaError(error, false);
                    _logger.warn("First decoder init failure. Attempting playback again.");
                    // preparePlayer(false) releases the failed player and builds a new one; since
                    // _sawDecodeInitException is now true, a second failure falls through to the
                    // unrecoverable case.
                    preparePlayer();
                    return;
                }
            }
        }

        // Unrecoverable error.
        onMediaError(error, true);
    }

    @Override
    public void onVideoSizeChanged(VideoSize videoSize) {
        // The ratio is display width over height: width times the pixel aspect, over height. For
        // example, 1440x1080 with a pixel ratio of 1.333 gives 1920/1080, about 1.78. A zero
        // height yields 1, avoiding a division by zero.
        _surfaceFrame.setAspectRatio(videoSize.height == 0 ? 1 : (videoSize.width * videoSize.pixelWidthHeightRatio) / videoSize.height);
    }

    /* TextOutput */

    /** ExoPlayer 2.19 hands cues over as a CueGroup. */
    @Override
    public void onCues(CueGroup cueGroup) {
        // Unwraps the group and reuses the list overload, so both callback styles reach the
        // subtitle view the same way.
        onCues(cueGroup.cues);
    }

    @Override
    public void onCues(List<Cue> cues) {
        // _subtitleView is bound only by the video layout.
        _subtitleView.setCues(cues);
    }

    /* Public */

    public void setMedia(MediaItem media, long startTime, String placeHolderUrl, MediaCastCallbacks callbacks) {
        // Identity comparison: passing the same MediaItem object again keeps the current player,
        // and startPlayback then does nothing if playback has already started. A different object
        // cancels the pending URL resolution and releases the player first.
        if (_isReady && _media != null && media != _media) {
            _compositeDisposable.clear();
            releasePlayer();
        }
        _media = media;
        _startTime = startTime;
        _placeHolderUrl = placeHolderUrl;
        _callbacks = callbacks;

        // Before onCreate the stored values are replayed later; once ready, each call inflates a
        // new layout and rebinds the views.
        if (_isReady) {
            if (_media.getType() == MediaItem.MediaType.VIDEO) {
                prepareVideoPlayback();
            }
            else if (_media.getType() == MediaItem.MediaType.AUDIO) {
                prepareAudioPlayback();
            }
            else {
                // Unknown state.
                return;
            }

            startPlayback();
        }
    }

    public void setMediaIsLive(boolean isLive) {
        _isLive = isLive;

        // Force an update.
        updateLayout();
    }

    public void playMedia() {
        // Ignored before the first READY; the player is built with playWhenReady true, so it
        // starts on its own anyway.
        if (_playbackStarted && !_player.getPlayWhenReady()) {
            _player.setPlayWhenReady(true);
        }
    }

    public void pauseMedia() {
        if (_playbackStarted && _player.getPlayWhenReady()) {
            _player.setPlayWhenReady(false);
        }
    }

    public long getDuration() {
        // ExoPlayer reports C.TIME_UNSET while the duration is unknown; 0 is returned only when no
        // player exists.
        return _player != null
            ? _player.getDuration()
            : 0;
    }

    public long getCurrentPosition() {
        return _player != null
            ? _player.getCurrentPosition()
            : 0;
    }

    public void setPosition(long millis) {
        // Seeks requested before playback has started are dropped, not queued.
        if (_player != null && _playbackStarted) {
            _player.seekTo(millis);
        }
    }


    public boolean hasClosedCaption() {
        // True only after findClosedCaptionsTrack has found a text renderer, or while the index
        // still has its initial value before any releasePlayer call.
        return _subtitlesTrackGroupIndex != -1;
    }

    public boolean isClosedCaptionEnabled() {
        return _isShowingSubtitles;
    }

    public void setClosedCaptionEnabled(boolean enabled) {
        if (_player != null) {
            if (enabled) {
                // Enabling needs mapped track info; if it is null, nothing changes and
                // _isShowingSubtitles stays false.
                MappingTrackSelector.MappedTrackInfo trackInfo = _trackSelector.getCurrentMappedTrackInfo();
                if (trackInfo != null) {
                    TrackGroupArray groups = trackInfo.getTrackGroups(_subtitlesTrackGroupIndex);
                    // Selects the first track of the first track group on the text renderer, i.e.
                    // the merged WebVTT file when one was added.
                    DefaultTrackSelector.SelectionOverride override = new DefaultTrackSelector.SelectionOverride(0, 0);

                    DefaultTrackSelector.Parameters.Builder parameters =
                        _trackSelector.buildUponParameters()
                                      .setRendererDisabled(_subtitlesTrackGroupIndex, false)
                                      .setSelectionOverride(_subtitlesTrackGroupIndex, groups, override);

                    _trackSelector.setParameters(parameters);

                    _isShowingSubtitles = true;
                }
            }
            else {
                // Disabling turns the renderer off and drops the override, so a later enable
                // rebuilds it from scratch.
                DefaultTrackSelector.Parameters.Builder parameters =
                    _trackSelector.buildUponParameters()
                                  .setRendererDisabled(_subtitlesTrackGroupIndex, true)
                                  .clearSelectionOverrides(_subtitlesTrackGroupIndex);

                _trackSelector.setParameters(parameters);

                _isShowingSubtitles = false;
            }
        }
    }

    /* Private */

    private void findClosedCaptionsTrack() {
        // Scans renderers in order and keeps the first text renderer that has at least one track
        // group; when there is none, the index stays -1. It is called on the first READY, when the
        // mapped track info is populated.
        if (_trackSelector != null) {
            MappingTrackSelector.MappedTrackInfo mappedTrackInfo = _trackSelector.getCurrentMappedTrackInfo();

            if (mappedTrackInfo != null) {
                for (int i = 0; i < mappedTrackInfo.getRendererCount(); i++) {
                    if (mappedTrackInfo.getTrackGroups(i).length > 0) {
                        int trackType = _player.getRendererType(i);
                        if (trackType == C.TRACK_TYPE_TEXT) {
                            _subtitlesTrackGroupIndex = i;
                            return;
                        }
                    }
                }
            }
        }
    }

    private void prepareVideoPlayback() {
        // The video layout binds the surface, subtitle and placeholder views; the surface is
        // attached to the player later in preparePlayer.
        setContentView(R.layout.presentation_media_video);

        _placeholderView = findViewById(R.id.presentation_media_placeholder);
        _loadingIndicator = findViewById(R.id.presentation_media_loading_indicator);
        _surfaceFrame = findViewById(R.id.presentation_media_surface_frame);
        _surfaceView = findViewById(R.id.presentation_media_surface);
        _subtitleView = findViewById(R.id.presentation_media_subtitle_layout);
    }

    private void prepareAudioPlayback() {
        setContentView(R.layout.presentation_media_audio);

        _loadingIndicator = findViewById(R.id.presentation_media_loading_indicator);

        // TODO: Update this to be localized for different languages.
        String desc = _media.getSummary();
        if (TextUtils.isEmpty(desc)) {
            desc = "\n\n\n\n"; // Display at least 5 lines of text.
        }
        TextView description = findViewById(R.id.presentation_media_description);
        description.setText(desc);

        TextView title = findViewById(R.id.presentation_media_description_title);
        title.setText(_media.getName());

        // Applies the current live flag to the freshly inflated audio views.
        updateLayout();
    }

    private void updateLayout() {
        // Only the audio layout has the description block and background image.
        if (_media == null || _media.getType() != MediaItem.MediaType.AUDIO) {
            return;
        }

        View presentationMediaDescriptionBlock = findViewById(R.id.presentation_media_description_block);
        ImageView presentationMediaBackground = findViewById(R.id.presentation_media_background);

        // Either view can be missing when setMediaIsLive runs before the audio layout has been
        // inflated.
        if (presentationMediaDescriptionBlock == null || presentationMediaBackground == null) {
            return;
        }

        // Update presentation based on if it's a live stream.
        if (_isLive) {
            presentationMediaDescriptionBlock.setVisibility(View.INVISIBLE);
            presentationMediaBackground.setImageResource(R.drawable.mp_live_audio_placeholder);
        }
        else {
            presentationMediaDescriptionBlock.setVisibility(View.VISIBLE);
            presentationMediaBackground.setImageResource(R.drawable.mp_audio_on_demand_placeholder);
        }
    }

    private void startPlayback() {
        // A presentation that is already playing is not restarted; setMedia relies on this when
        // the same item is passed again.
        if (!_playbackStarted) {
            // Resolve the URL off the main thread to avoid blocking on network requests.
            _compositeDisposable.add(
                Single.fromCallable(() -> {
                    // Load redirect URL.
                    _media.setURL(getRealURL(_media.getURL()));
                    return true;
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(media ->
                    // Start playback.
                    preparePlayer()
                )
            );
        }
    }

    private void preparePlayer() {
        preparePlayer(false);
    }

    private void preparePlayer(boolean resumeIfStarted) {
        // A new player is built unless a resume is requested and a player already exists; the
        // resume path keeps the player and only resets its source.
        if (_player == null || !resumeIfStarted) {
            // Destroy previous playback.
            releasePlayer();

            // Create a player instance.
            DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(getContext());
            // Assigned before the builder uses it, and kept in a field because
            // findClosedCaptionsTrack and setClosedCaptionEnabled query and change it.
            _trackSelector = new DefaultTrackSelector(getContext(), new AdaptiveTrackSelection.Factory());
            _player =
                new ExoPlayer.Builder(getContext(), renderersFactory)
                    .setTrackSelector(_trackSelector)
                    .build();

            _player.addListener(this);
            // Playback begins as soon as the player reaches READY, without waiting for playMedia.
            _player.setPlayWhenReady(true);

            // Add the media player.
            if (_surfaceView != null) {
                // Set only when a video layout bound a surface; audio playback renders without
                // one.
                _player.setVideoSurfaceView(_surfaceView);
            }
        }

        Uri uri = Uri.parse(_media.getURL());

        // Prepare the player with the source.
        MediaSource mediaSource = buildMediaSource(uri);

        // Add the subtitle stream.
        if (!TextUtils.isEmpty(_media.getSubtitleFileUrl())) {
            Uri subtitleUri = Uri.parse(_media.getSubtitleFileUrl());

            // The subtitle file is loaded as one WebVTT sample marked as the default selection,
            // with an unknown duration.
            MediaSource subtitle =
                new SingleSampleMediaSource
                    .Factory(buildDataSourceFactory(false))
                    .createMediaSource(
                        new com.google.android.exoplayer2.MediaItem.SubtitleConfiguration.Builder(subtitleUri)
                            .setMimeType(MimeTypes.TEXT_VTT)
                            .setSelectionFlags(C.SELECTION_FLAG_DEFAULT)
                            .setLanguage("en")        // TODO: Parse from available data.
                            .build(),
                        C.TIME_UNSET);

            // Merging exposes the subtitle track next to the main tracks, so the text renderer can
            // select it.
            mediaSource = new MergingMediaSource(mediaSource, subtitle);
        }

        _player.setMediaSource(mediaSource);
        _player.prepare();

        // Start at the requested position.
        _player.seekTo(_startTime);
    }

    private void releasePlayer() {
        if (_player != null) {
            _player.release();
            _player = null;
        }

        // The flag is reset even when no player existed, so the next READY runs
        // onMediaPlaybackStarted again.
        _playbackStarted = false;

        // Clear closed captions indices.
        _subtitlesTrackGroupIndex = -1;
        _isShowingSubtitles = false;
        // With no selector, findClosedCaptionsTrack does nothing until a new player has been
        // built.
        _trackSelector = null;
    }

    private MediaSource buildMediaSource(Uri uri) {
        // Any type other than the four below throws from the main-thread subscriber that calls
        // preparePlayer.
        int type = inferContentType(uri);

        switch (type) {
            case C.CONTENT_TYPE_DASH:
                // For DASH and SmoothStreaming, chunk loads go through a bandwidth-metered factory
                // and manifest loads through a plain one; HLS and progressive use the plain one
                // only.
                return new DashMediaSource.Factory(
                    new DefaultDashChunkSource.Factory(buildDataSourceFactory(true)), buildDataSourceFactory(false))
                    .createMediaSource(com.google.android.exoplayer2.MediaItem.fromUri(uri));

            case C.CONTENT_TYPE_SS:
                return new SsMediaSource.Factory(
                    new DefaultSsChunkSource.Factory(buildDataSourceFactory(true)), buildDataSourceFactory(false))
                    .createMediaSource(com.google.android.exoplayer2.MediaItem.fromUri(uri));

            case C.CONTENT_TYPE_HLS:
                return new HlsMediaSource.Factory(buildDataSourceFactory(false))
                    .createMediaSource(com.google.android.exoplayer2.MediaItem.fromUri(uri));

            case C.CONTENT_TYPE_OTHER:
                return new ProgressiveMediaSource.Factory(buildDataSourceFactory(false), new DefaultExtractorsFactory())
                    .createMediaSource(com.google.android.exoplayer2.MediaItem.fromUri(uri));

            default:
                throw new IllegalStateException("Unsupported type: " + type);
        }
    }

    private DataSource.Factory buildDataSourceFactory(boolean useBandwidthMeterFlag) {
        // Without the flag no transfer listener is attached, so those loads do not feed bandwidth
        // estimates.
        DefaultBandwidthMeter bandwidthMeter = useBandwidthMeterFlag
            ? new DefaultBandwidthMeter.Builder(getContext()).build()
            : null;

        DefaultHttpDataSource.Factory dataSourceFactory = new DefaultHttpDataSource.Factory()
            .setUserAgent(Util.getUserAgent(getContext(), "AudioBible"))
            .setConnectTimeoutMs(DefaultHttpDataSource.DEFAULT_CONNECT_TIMEOUT_MILLIS)
            .setReadTimeoutMs(DefaultHttpDataSource.DEFAULT_READ_TIMEOUT_MILLIS)
            .setAllowCrossProtocolRedirects(true)
            .setTransferListener(bandwidthMeter);

        // DefaultDataSource wraps the HTTP factory so that local file, asset and content URIs are
        // handled too, and HTTP(S) goes to the configured factory.
        return new DefaultDataSource.Factory(getContext(), dataSourceFactory);
    }

    private int inferContentType(Uri uri) {
        // The type is inferred from the last path segment's extension: ".../live/index.m3u8" is
        // HLS directly, while ".../radio/playlist.m3u" is not recognised and falls to the check
        // below, which treats any URL containing "m3u" in any letter case as HLS.
        int retval = Util.inferContentType(uri.getLastPathSegment());
        if (retval == C.TYPE_OTHER && uri.toString().toLowerCase().contains("m3u")) {
            // Detect M3U playlists.
            retval = C.TYPE_HLS;
        }
        return retval;
    }

    private void onMediaPlaybackStarted() {
        // The flag and caption index are set before the callback, so a listener can already call
        // hasClosedCaption or setPosition.
        _playbackStarted = true;
        findClosedCaptionsTrack();
        if (_callbacks != null) {
            _callbacks.onMediaPlaybackStarted();
        }
    }

    private void onMediaPlaying() {
        if (_callbacks != null) {
            _callbacks.onMediaPlaying();
        }
    }

    private void onMediaPaused() {
        if (_callbacks != null) {
            _callbacks.onMediaPaused();
        }
    }

    private void onMediaFinished() {
        _playbackStarted = false;

        if (_callbacks != null) {
            _callbacks.onMediaFinished();
        }
    }

    private void onMediaError(Exception error, boolean stopPlayback) {
        // Logs in every case; only stopPlayback decides whether listeners are told.
        if (error != null) {
            _logger.error("Playback error.", error);
        }
        else {
            _logger.error("Playback error: (UNKNOWN).");
        }

        if (stopPlayback && _callbacks != null) {
            _callbacks.onMediaError(error);
        }
    }

    private boolean showVideoPlaceholder() {
        // Applies only to video items with a bound placeholder view and a URL; the player is left
        // as it is, with the page shown in place of the hidden surface.
        if (_media.getType() == MediaItem.MediaType.VIDEO && _placeholderView != null && _placeHolderUrl != null) {
            _placeholderView.setVisibility(View.VISIBLE);
            _placeholderView.loadUrl(_placeHolderUrl);

            _loadingIndicator.setVisibility(View.GONE);
            _surfaceFrame.setVisibility(View.GONE);

            // A true result makes onPlayerError treat the failure as a stream that is not
            // broadcasting.
            return true;
        }

        return false;
    }

    /**
     * Opens the URL and, on HTTP 200, takes the connection's final URL after redirects. If that
     * ends with ".m3u", the playlist is downloaded and its first line that is neither blank nor
     * starting with "#" is used, so "#EXTM3U" lines and empty lines are skipped. Non-HTTP URLs and
     * other status codes return the input unchanged.
     */
    private String getRealURL(String urlString) {
        String retval = urlString;
        try {
            URL url = new URL(retval);
            // URLs can redirect URLs. Return updated URL.
            // Note: This may block forever for some feed requests without timeouts set (connect / read).
            URLConnection urlConnection = url.openConnection();
            if (urlConnection instanceof HttpURLConnection) {
                HttpURLConnection conn = (HttpURLConnection) urlConnection;
                if (conn.getResponseCode() == 200) {
                    retval = conn.getURL().toString();
                    // If still points to an m3u, use its first entry.
                    if (retval.endsWith(".m3u")) {
                        url = new URL(retval);
                        String content = FileUtils.read(url.openStream());
                        // The first line of a .m3u file that is neither blank nor a comment is
                        // used, trimmed.
                        String[] urls = content.split("\n");
                        for (String line : urls) {
                            line = line.trim();
                            if (!line.isEmpty() && !line.startsWith("#")) {
                                retval = line;
                                break;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure keeps whatever retval held at that moment: the input, or the redirected
            // URL if the playlist read failed.
            e.printStackTrace();
        }

        return retval;
    }
}
