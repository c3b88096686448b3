/*
 * Plays one audio item on a TV screen with ExoPlayer, optionally preceded by a preroll clip, and
 * shows the item's details and leanback playback controls. onCreate reads the item from the intent
 * and picks preroll or main content. preparePlayer resolves the URL on a background thread and
 * then hands the source to the player on the UI thread. Player callbacks drive everything after
 * that: the first READY state of each prepared item builds the details and controls rows and
 * starts playback, and ENDED either moves from the preroll to the main content or closes the
 * activity. The flags _playbackStarted, _playingPreroll and _audioFocusLost are shared by key
 * handling, seeking, play/pause and audio-focus handling.
 */
package com.jalrafen.audiobible.activity;

import android.graphics.drawable.Drawable;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.leanback.app.DetailsSupportFragment;
import androidx.leanback.app.PlaybackSupportFragment;
import androidx.leanback.widget.AbstractDetailsDescriptionPresenter;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.BrowseFrameLayout;
import androidx.leanback.widget.ControlButtonPresenterSelector;
import androidx.leanback.widget.DetailsOverviewRow;
import androidx.leanback.widget.FullWidthDetailsOverviewRowPresenter;
import androidx.leanback.widget.PlaybackControlsRow;
import androidx.leanback.widget.PlaybackControlsRowPresenter;
import androidx.leanback.widget.RowPresenter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.data.parser.item.MediaItem;
import com.jalrafen.audiobible.data.tvmediasession.TvMediaSessionManager;
import com.jalrafen.audiobible.manager.Managers;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;

public class TvAudioPlaybackActivity extends TvMediaPlaybackActivity implements Player.Listener {

	/**
	 * Seek step in milliseconds, because it is added to ExoPlayer positions: fast-forward from
	 * 30000 goes to 40000, ten seconds on.
	 */
	private static final int SEEK_AMOUNT = 10000;
	/**
	 * Intent extra key for the parcelable MediaItem read in onCreate; if it is absent the activity
	 * finishes at once.
	 */
	public static final String MEDIA_ITEM = "mediaItem";

    private MediaItem _mediaItem;
	private ExoPlayer _player;
	private DetailsSupportFragment _detailsFragment;
	private PlaybackSupportFragment _playbackControlsFragment;
	private PlaybackControlsRow _playbackControlsRow;
	private ArrayObjectAdapter _controlsRowAdapter;
	private PlaybackControlsRow.PlayPauseAction _playPauseAction;
	private PlaybackControlsRow.RewindAction _rewindAction;
	private PlaybackControlsRow.FastForwardAction _fastForwardAction;
	private Handler _timeHandler;
	private ProgressBar _loadingIndicator;

	/**
	 * While true, playPause returns without touching the player, so neither keys nor the session
	 * can start audio without focus.
	 */
	private boolean _audioFocusLost;
	/**
	 * Set only when a focus loss paused audio that was playing, so regaining focus resumes it once
	 * and never starts audio the user had paused.
	 */
	private boolean _shouldResumeAudio;
	/**
	 * True from the first READY of a prepared item until releasePlayer runs or the preroll ends;
	 * canSeek, the toggle keys and focus-loss handling all require it.
	 */
	private boolean _playbackStarted;
	/**
	 * True while the preroll plays; it turns off the fast-forward and rewind keys, the analytics
	 * timer and saving the position on destroy.
	 */
	private boolean _playingPreroll;

	// MediaSession Callback
	private final MediaSession.Callback sessionCallback = new MediaSession.Callback() {

		@Override
		public void onPlay() { }

		// The session's pause request goes through playPause, so it toggles playWhenReady and also
		// honours the lost-focus guard.
		@Override
		public void onPause() {
			playPause();
		}
	};

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_tv_audio_playback);

		_mediaItem = getIntent().getParcelableExtra(MEDIA_ITEM);
		if (_mediaItem == null) {
			//Media item wasn't received
			finish();
			return;
		}

		// Created on the main thread, so the position-update runnables posted to it run there and
		// may touch views.
		_timeHandler = new Handler();

		setGAScreenName("TV Audio Player");

		setupViews();	//Initialize the fragments, views, etc.

		// A non-null preroll URL is played first; onMediaFinished then starts the main content.
		if (_mediaItem.getPrerollURL() != null) {
			preparePreroll();
		} else {
			prepareMainContent();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		//Initialize the MediaSession
		TvMediaSessionManager tvMediaSessionManager = Managers.get(TvMediaSessionManager.class);
		// Done on every start, so this activity becomes the session's callback target again after
		// coming back from the background.
		tvMediaSessionManager.setActive(true);
		tvMediaSessionManager.setCallback(sessionCallback);
		tvMediaSessionManager.setMediaSessionActivity(TvAudioPlaybackActivity.class);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Releases only when the activity is really closing, so a stop without finishing keeps the
		// player and its position.
		if (isFinishing()) {
			releasePlayer();

			//Release the MediaSession
			Managers.get(TvMediaSessionManager.class).setActive(false);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Position is kept only for the main content; getCurrentPosition gives 0 once playback has
		// ended, so a finished item saves 0.
		if (!_playingPreroll) {
			saveStartTime(getCurrentPosition());
		}

		releasePlayer();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		int keyCode = event.getKeyCode();
		int action = event.getAction();
		// Back and Escape are consumed on both down and up, and finish runs only on up, so one
		// press closes the activity once.
		if ((keyCode == KeyEvent.KEYCODE_BACK) || (keyCode == KeyEvent.KEYCODE_ESCAPE)) {
			if (action == KeyEvent.ACTION_UP) {
				finish();
			}
			return true;
		}

		return super.dispatchKeyEvent(event);
	}

	@Override
	protected long getCurrentPosition() {
		// Example: a player in STATE_ENDED at 180000 ms reports 0, so the next visit starts from
		// the beginning.
		return ((_player != null) && (_player.getPlaybackState() != ExoPlayer.STATE_ENDED))
			? _player.getCurrentPosition()
			: 0;
	}

	@Override
	protected void onAudioFocusGained() {
		super.onAudioFocusGained();
		_audioFocusLost = false;
		// Resumes only what the focus loss paused, then clears the flag.
		if (_shouldResumeAudio) {
			playPause();
		}
		_shouldResumeAudio = false;
	}

	@Override
	public void onAudioFocusLost() {
		super.onAudioFocusLost();
		// playPause runs before _audioFocusLost is set, so the lost-focus guard does not block
		// this pause.
		if (_playbackStarted && _player.getPlayWhenReady()) {
			playPause();
			_shouldResumeAudio = true;
		}
		_audioFocusLost = true;
	}

	@Override
	public void onPlaybackStateChanged(int state) {
		switch (state) {
			case ExoPlayer.STATE_BUFFERING:
				//Show the loading indicator
				_loadingIndicator.setVisibility(View.VISIBLE);
				break;

			case ExoPlayer.STATE_READY:
				//Hide the loading indicator
				_loadingIndicator.setVisibility(View.GONE);
				// _playbackStarted gates this block, so the one-time setup runs once per prepared
				// item; releasePlayer or the end of the preroll clears the flag again.
				if (!_playbackStarted) {
					// Seeks to the stored start, builds the rows and reports the start before
					// playWhenReady turns true.
					onMediaPlaybackStarted();
					//Start playing once the first media is ready
					_player.setPlayWhenReady(true);
				}
				break;

			case ExoPlayer.STATE_ENDED:
				// Preroll end starts the main content; main content end closes the activity.
				onMediaFinished();
				break;
		}
	}
	@Override
	public void onRepeatModeChanged(int repeatMode) { }

	@Override
	public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) { }

	@Override
	public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
		// Fires for user toggles and focus changes alike, so the button, timers and session state
		// follow the player.
		if (playWhenReady) {
			onMediaPlaying();
		} else {
			onMediaPaused();
		}
	}

	@Override
	public void onPlayerError(@NonNull PlaybackException e) {
		// Only a behind-live-window error after playback has started re-prepares the same media;
		// preparePlayer with reset true keeps the existing player. Any other error shows the error
		// message.
		if (_playbackStarted && (e.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW)) {
			//Prepare the current media again
			if (_playingPreroll) {
				preparePreroll();
			} else {
				prepareMainContent();
			}
		} else {
			onMediaError(e);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
		// Starts as true, so DPAD_UP falls through the switch consumed.
		boolean natural = true;
		switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_UP:
				//Consume up presses
				break;

			default:
				// Before playback starts isPlaybackToggleKey is false, so media keys fall through
				// to the superclass.
				if (isPlaybackToggleKey(keyCode)) {
					playPause();
				} else if ((keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) && !_playingPreroll) {
					fastForward();
				} else if ((keyCode == KeyEvent.KEYCODE_MEDIA_REWIND) && !_playingPreroll) {
					rewind();
				} else {
					natural = super.onKeyDown(keyCode, event);
				}
				break;
		}

		return natural;
	}

	@Override
	public boolean onKeyUp(int keyCode, @NonNull KeyEvent event) {
		// Consumes the key-ups of every key onKeyDown acts on, and also the fast-forward and
		// rewind key-ups during the preroll, which onKeyDown passes on.
		return (isPlaybackToggleKey(keyCode)
			|| (keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD)
			|| (keyCode == KeyEvent.KEYCODE_MEDIA_REWIND)
			|| super.onKeyUp(keyCode, event));
	}

	private boolean isPlaybackToggleKey(int keyCode) {
		// PLAY counts only while paused, PAUSE only while playing, and PLAY_PAUSE always; a PLAY
		// press while playing returns false and reaches the superclass.
		return _playbackStarted && (((keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) && !_player.getPlayWhenReady())
			|| ((keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) && _player.getPlayWhenReady())
			|| (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
	}

	private void preparePreroll() {
		_playingPreroll = true;

		// The preroll is reported to analytics under its URL.
		_analyticsTitle = _mediaItem.getPrerollURL();

		preparePlayer(_mediaItem.getPrerollURL(), true);
	}

	private void prepareMainContent() {
		_playingPreroll = false;

		// Uses the item name when it is non-empty, otherwise falls back to the content URL.
		_analyticsTitle = ((_mediaItem.getName() != null) && !_mediaItem.getName().isEmpty())
			? _mediaItem.getName()
			: _mediaItem.getURL();

		// Must come before preparePlayer, whose UI-thread block and later READY handling seek to
		// _startTime.
		loadStartTime();
		preparePlayer(_mediaItem.getURL(), true);
	}

	private void preparePlayer(final String url, boolean reset) {
		// Every call in this file passes reset true, so a player is built once and then reused for
		// the main content and for re-preparing.
		if ((_player == null) || !reset) {
			releasePlayer();

			DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(this);
			DefaultTrackSelector trackSelector = new DefaultTrackSelector(this, new AdaptiveTrackSelection.Factory());
			_player = new ExoPlayer.Builder(this, renderersFactory)
				.setTrackSelector(trackSelector)
				.build();

			_player.addListener(this);
			// Starts paused so that the first READY runs the setup in onMediaPlaybackStarted
			// before audio begins.
			_player.setPlayWhenReady(false);
		}

		//Resolve the URL and build the media source off the main thread,
		//then hand it to the player on the main thread
		new Thread(() -> {
			Uri mediaUri = Uri.parse(getRealURL(url));
			final MediaSource mediaSource = buildMediaSource(mediaUri);
			runOnUiThread(() -> {
				_player.seekTo(_startTime);
				_player.setMediaSource(mediaSource);
				// prepare leads to BUFFERING and then READY callbacks in onPlaybackStateChanged.
				_player.prepare();
			});
		}).start();
	}

	/**
	 * Clearing _playbackStarted makes the next READY run the setup again, and removing the
	 * Handler's callbacks stops the 100 ms loop from polling a released player.
	 */
	private void releasePlayer() {
		if (_player != null) {
			_player.release();
			_playbackStarted = false;

			//Remove all timed actions on the Handler
			_timeHandler.removeCallbacksAndMessages(null);
		}
	}

	private void onMediaPlaybackStarted() {
		// Set before canSeek is called below and in addControls, because canSeek returns false
		// while this flag is false.
		_playbackStarted = true;

		_loadingIndicator.setVisibility(View.GONE);

		seekTo(_startTime);

		addDetails();

		addControls();

		if (canSeek()) {
			// Duration is known only once the player is ready, which is why the seek bar is sized
			// here.
			_playbackControlsRow.setDuration((int) _player.getDuration());
		}

		if (_playbackControlsFragment.getView() != null) {
			// Moves focus to the controls so the D-pad reaches the buttons.
			_playbackControlsFragment.getView().requestFocus();
		}

		//Report the start of playback once the player is ready
		if (_playingPreroll) {
			sendPrerollStartEvent();
		} else {
			sendStartEvent();
		}

		//Handle the playback state
		Managers.get(TvMediaSessionManager.class).setPlaybackState(PlaybackState.STATE_PLAYING, 0, PlaybackState.ACTION_PAUSE);
	}

	private void onMediaPlaying() {
		if (!_playingPreroll) {
			// Analytics time is counted only for the main content, per playing stretch.
			startAnalyticsTimer();	//Start analytics timer for this play segment
		}
		_playPauseAction.setIndex(PlaybackControlsRow.PlayPauseAction.PAUSE);

		//Start sending playback position
		startPlaybackTimer();
	}

	/**
	 * Mirrors onMediaPlaying: stops analytics, shows the play icon, stops position updates and
	 * reports a paused session.
	 */
	private void onMediaPaused() {
		if (!_playingPreroll) {
			stopAnalyticsTimer();
		}
		_playPauseAction.setIndex(PlaybackControlsRow.PlayPauseAction.PLAY);

		//Stop sending playback position
		_timeHandler.removeCallbacksAndMessages(null);

		Managers.get(TvMediaSessionManager.class).setPlaybackState(PlaybackState.STATE_PAUSED, 0, PlaybackState.ACTION_PLAY);
	}

	private void onMediaFinished() {
		if (_playingPreroll) {
			//Report the preroll finished
			sendPrerollFinishedEvent();

			//Play the main content; the reused player starts it as a new one would, so the
			//start-up setup runs again
			_playbackStarted = false;
			// Clearing playWhenReady lets the READY branch start the main content only after its
			// setup, as it does for a freshly built player.
			_player.setPlayWhenReady(false);
			prepareMainContent();
		} else {
			finish();
		}
	}

	private void onMediaError(@SuppressWarnings("unused") Exception e) {
		// The exception is not inspected; the message's action closes the activity.
		showErrorMsg(getString(R.string.playback_error), view -> finish());
	}

	/**
	 * Each run updates the row position and posts itself again 100 ms later; onMediaPaused and
	 * releasePlayer end the loop by clearing the Handler.
	 */
	public void startPlaybackTimer() {
		//Start sending playback position
		if (canSeek()) {
			_timeHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					_playbackControlsRow.setCurrentPosition((int) _player.getCurrentPosition());
					_timeHandler.postDelayed(this, 100);
				}
			}, 100);
		}
	}

	private void setupViews() {
		_detailsFragment = (DetailsSupportFragment) getSupportFragmentManager().findFragmentById(R.id.tv_audio_playback_details_fragment);
		// Strips the details frame's focus and key listeners and disables its view, leaving it for
		// display beside the controls fragment.
		if ((_detailsFragment != null) && (_detailsFragment.getView() != null)) {
			((BrowseFrameLayout) _detailsFragment.getView()).setOnChildFocusListener(null);
			((BrowseFrameLayout) _detailsFragment.getView()).setOnFocusSearchListener(null);
			((BrowseFrameLayout) _detailsFragment.getView()).setOnDispatchKeyListener(null);
			_detailsFragment.getView().setEnabled(false);
		}

		_playbackControlsFragment = (PlaybackSupportFragment) getSupportFragmentManager().findFragmentById(R.id.tv_audio_playback_controls_fragment);
		if (_playbackControlsFragment != null) {
			// Keeps the controls overlay always shown, with no background behind it.
			_playbackControlsFragment.setControlsOverlayAutoHideEnabled(false);
			_playbackControlsFragment.setBackgroundType(PlaybackSupportFragment.BG_NONE);
		}

		_loadingIndicator = findViewById(R.id.tv_audio_playback_loading_indicator);
	}

	private void addDetails() {
		FullWidthDetailsOverviewRowPresenter detailsPresenter = new FullWidthDetailsOverviewRowPresenter(new MediaDetailsDescriptionPresenter());
		ArrayObjectAdapter rowAdapter = new ArrayObjectAdapter(detailsPresenter);
		final DetailsOverviewRow detailsRow = new DetailsOverviewRow(_mediaItem);
		final Drawable defaultImageDrawable = ContextCompat.getDrawable(this, R.drawable.ic_tv_audio_playback_thumbnail_placeholder);
		// The placeholder shows at once; the Glide target swaps in the loaded image when it
		// arrives.
		detailsRow.setImageDrawable(defaultImageDrawable);
		if (_mediaItem.getImageURL() != null) {
            final int imageWidth = getResources().getDimensionPixelSize(R.dimen.tv_audio_playback_image_width);
            final int imageHeight = getResources().getDimensionPixelSize(R.dimen.tv_audio_playback_image_height);
            Glide.with(this)
				.load(_mediaItem.getImageURL())
				.centerCrop()
				.diskCacheStrategy(DiskCacheStrategy.RESOURCE)
				.into(new CustomTarget<Drawable>(imageWidth, imageHeight) {

					@Override
					public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
						detailsRow.setImageDrawable(resource);
						// Tells the adapter its row changed so the presenter rebinds and shows the
						// new drawable.
						rowAdapter.notifyArrayItemRangeChanged(0, rowAdapter.size());
					}

					@Override
					public void onLoadCleared(@Nullable Drawable placeholder) {
						// When Glide clears the load, the row falls back to the drawable Glide
						// passes in.
						detailsRow.setImageDrawable(placeholder);
						rowAdapter.notifyArrayItemRangeChanged(0, rowAdapter.size());
					}

				});
		}

		rowAdapter.add(detailsRow);
		_detailsFragment.setAdapter(rowAdapter);

		// Pushes the item name to the media session once details are on screen.
		updateMediaSession();
	}

	private void addControls() {
		PlaybackControlsRowPresenter playbackControlsRowPresenter = new PlaybackControlsRowPresenter() {

			@Override
			protected void onRowViewAttachedToWindow(@NonNull RowPresenter.ViewHolder vh) {
				super.onRowViewAttachedToWindow(vh);
				// Without a known duration the time text is hidden; it is looked up by id in the
				// activity's view tree.
				if (!canSeek()) {
					//Hide the time view
					findViewById(R.id.current_time).setVisibility(View.INVISIBLE);
				}
			}

		};
		// Actions are matched by id; the rewind and fast-forward actions stay null when the item
		// cannot seek, hence the null checks.
		playbackControlsRowPresenter.setOnActionClickedListener(clickedAction -> {
			if (clickedAction.getId() == _playPauseAction.getId()) {
				playPause();
			} else {
				if ((_fastForwardAction != null) && (clickedAction.getId() == _fastForwardAction.getId())) {
					fastForward();
				} else {
					if ((_rewindAction != null) && (clickedAction.getId() == _rewindAction.getId())) {
						rewind();
					}
				}
			}
		});
		ArrayObjectAdapter rowAdapter = new ArrayObjectAdapter(playbackControlsRowPresenter);
		_playbackControlsRow = new PlaybackControlsRow();
		_controlsRowAdapter = new ArrayObjectAdapter(new ControlButtonPresenterSelector());
		// Seekable items get rewind, play/pause and fast-forward in that order; others get
		// play/pause alone.
		if (canSeek()) {
			_rewindAction = new PlaybackControlsRow.RewindAction(this);
			_controlsRowAdapter.add(_rewindAction);
		}

		_playPauseAction = new PlaybackControlsRow.PlayPauseAction(this);
		_controlsRowAdapter.add(_playPauseAction);

		if (canSeek()) {
			_fastForwardAction = new PlaybackControlsRow.FastForwardAction(this);
			_controlsRowAdapter.add(_fastForwardAction);
		}

		_playbackControlsRow.setPrimaryActionsAdapter(_controlsRowAdapter);
		rowAdapter.add(_playbackControlsRow);
		_playbackControlsFragment.setAdapter(rowAdapter);
	}

	private void playPause() {
		//Prevent playback while audio focus is lost
		if (_audioFocusLost) {
			return;
		}
		if (!_player.getPlayWhenReady()) {
			_player.setPlayWhenReady(true);
			// Restarts the position loop that onMediaPaused stopped.
			startPlaybackTimer();
		} else {
			_player.setPlayWhenReady(false);
		}

		//Update the button immediately
		int i = _controlsRowAdapter.indexOf(_playPauseAction);
		_controlsRowAdapter.notifyArrayItemRangeChanged(i, 1);
	}

	private void fastForward() {
		if (canSeek()) {
			// Example: at 30000 ms this asks for 40000; nothing happens for live items or items of
			// unknown duration.
			seekTo((int) (_player.getCurrentPosition() + SEEK_AMOUNT));
		}
	}

	private void rewind() {
		if (canSeek()) {
			seekTo((int) (_player.getCurrentPosition() - SEEK_AMOUNT));
		}
	}

	private void seekTo(long position) {
		_player.seekTo(position);
	}

	private boolean canSeek() {
		// Unknown durations come back from ExoPlayer as a negative value, so the check on a
		// positive duration also excludes them.
		return _playbackStarted && !_player.isCurrentMediaItemLive() && (_player.getDuration() > 0);
	}

	private void updateMediaSession() {
		// Only the title is sent; the second argument stays null.
		Managers.get(TvMediaSessionManager.class).updateMetadata(_mediaItem.getName(), null);
	}

	/**
	 * Fills the details row with the item's name and summary for MediaItem rows and ignores any
	 * other item type.
	 */
	private static class MediaDetailsDescriptionPresenter extends AbstractDetailsDescriptionPresenter {

		@Override
		protected void onBindDescription(ViewHolder vh, Object item) {
			if (item instanceof MediaItem) {
				MediaItem mediaItem = (MediaItem) item;

				//Set title & body, but intentionally leave subtitle empty
				vh.getTitle().setText(mediaItem.getName());
				vh.getBody().setText(mediaItem.getSummary());

				//Check the parents for the action buttons, and hide them
				View v = ((ViewGroup) vh.view.getParent().getParent()).findViewById(R.id.details_overview_actions);
				if (v != null) {
					v.setVisibility(View.GONE);
				}
			}
		}
	}
}
