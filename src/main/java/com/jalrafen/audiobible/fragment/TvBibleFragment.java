/*
 * Shows one Bible chapter at a time on a TV screen as a list of verses, highlights the current
 * verse, and plays that chapter's audio through the audio service helper. When audio plays, a
 * Handler-posted runnable moves the highlight forward as each verse's span from the chapter's
 * timing marks runs out. Audio that is missing is downloaded through a bound download service, and
 * local broadcasts report its progress. On first start, onStart binds both services, and whichever
 * connection arrives first restores the saved position once. The navigation, playback and timing
 * code all share verses, positions, currentVerse and timingMarks, and selectVerse is what moves
 * currentVerse.
 */
package com.jalrafen.audiobible.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.activity.TvBiblePurchaseActivity;
import com.jalrafen.audiobible.activity.TvFastPickerActivity;
import com.jalrafen.audiobible.activity.TvMainActivity;
import com.jalrafen.audiobible.app.AudioServiceHelper;
import com.jalrafen.audiobible.app.DownloadService;
import com.jalrafen.audiobible.app.ServiceConnection;
import com.jalrafen.audiobible.data.bible.Bible;
import com.jalrafen.audiobible.data.bible.BiblePosition;
import com.jalrafen.audiobible.data.bible.Book;
import com.jalrafen.audiobible.data.bible.Chapter;
import com.jalrafen.audiobible.data.bible.Library;
import com.jalrafen.audiobible.data.bible.Verse;
import com.jalrafen.audiobible.data.billing.BillingManager;
import com.jalrafen.audiobible.data.menu.DynamicMenu;
import com.jalrafen.audiobible.data.settings.AppSettings;
import com.jalrafen.audiobible.data.settings.OrganizationSettings;
import com.jalrafen.audiobible.data.settings.UserSettings;
import com.jalrafen.audiobible.data.tvmediasession.TvMediaSessionManager;
import com.jalrafen.audiobible.login.AppContent.BibleAppContentItem;
import com.jalrafen.audiobible.login.LoginManager;
import com.jalrafen.audiobible.manager.ManagerHelper;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.util.AnalyticsTracker;
import com.jalrafen.audiobible.util.FileUtils;
import com.jalrafen.audiobible.util.TimingMarkUtils;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class TvBibleFragment extends TvFragment implements AudioServiceHelper.IAudioServiceHelper, AudioManager.OnAudioFocusChangeListener {

	/**
	 * Local broadcast action that LocalBroadcastReceiver turns into pause(); it is registered with
	 * the other actions in onCreateView.
	 */
	public static final String PAUSE_BIBLE_AUDIO_REQUESTED_EVENT = "pauseBibleAudioRequestedEvent";
	/**
	 * Request code that onActivityResult matches to accept a position chosen in the fast picker.
	 */
	private static final int REQUEST_FAST_PICKER = 1000;

	/**
	 * Holds the Bible install subscription so onDestroy can dispose it and its result callback
	 * will not run on a destroyed fragment.
	 */
	private final CompositeDisposable _compositeDisposable = new CompositeDisposable();

	/**
	 * Set while installBible runs, so checkForRecommendedBible does not start a second install; it
	 * is cleared on success, on failure and on a download error.
	 */
	private boolean installingBible;

	private View downloadProgressContainer;
	private ProgressBar downloadProgressBar;
	/**
	 * The handler and runnable that step the highlight during playback are created only when null,
	 * so they survive view recreation.
	 */
	Handler playbackHandler;
	PlaybackRunnable playbackRunnable;
	private RecyclerView recyclerView;
	private ImageButton playButton;
	private Button positionButton;
	AudioServiceHelper audioServiceHelper;
	DownloadService downloadService;
	ServiceConnection downloadServiceConnection;
	LocalBroadcastReceiver localBroadcastReceiver;
	/**
	 * Chapter whose audio download was started here; queued and progress broadcasts for other file
	 * names are ignored. It is cleared when a download finishes or fails.
	 */
	private Chapter downloadingChapter;
	/**
	 * While true, play() returns at once; it is set by a focus loss and cleared by a focus gain or
	 * requestAudioFocus.
	 */
	private boolean lostAudioFocus;
	/**
	 * Set when a focus loss paused Bible audio that was playing, so the next focus gain resumes it
	 * once.
	 */
	private boolean shouldResumeAudio;

	/**
	 * True after the first service connection has called restore(); onStart uses it to choose
	 * between binding services and restoring directly. onDestroy resets it.
	 */
	private boolean activityStarted;

	/**
	 * verses and positions are parallel lists for the loaded chapter, and currentVerse indexes
	 * both; positions hold display positions.
	 */
	private List<Verse> verses;
	private List<BiblePosition> positions;
	private int currentVerse;
	/**
	 * Timing marks of the chapter last passed to play(), indexed by position.verse; the duration
	 * and start-time helpers depend on them.
	 */
	private int[] timingMarks;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.w(getClass().toString(), "*******  onCreateView");

		// Each helper object is created only if missing, so a new view reuses the existing
		// handler, runnable, service helper and receiver.
		if (playbackHandler == null)
			playbackHandler = new Handler();

		if (playbackRunnable == null)
			playbackRunnable = new PlaybackRunnable();

		if (audioServiceHelper == null)
			audioServiceHelper = new AudioServiceHelper(this, "bibleAudio");

		// The receiver is registered once for five actions and stays registered until onDestroy
		// unregisters it.
		if (localBroadcastReceiver == null) {
			localBroadcastReceiver = new LocalBroadcastReceiver();
			LocalBroadcastManager mgr = LocalBroadcastManager.getInstance(getActivity());

			if (mgr != null) {
				mgr.registerReceiver(localBroadcastReceiver, new IntentFilter("downloadQueued"));
				mgr.registerReceiver(localBroadcastReceiver, new IntentFilter("downloadProgress"));
				mgr.registerReceiver(localBroadcastReceiver, new IntentFilter("downloadFinished"));
				mgr.registerReceiver(localBroadcastReceiver, new IntentFilter("downloadFailed"));
				mgr.registerReceiver(localBroadcastReceiver, new IntentFilter(PAUSE_BIBLE_AUDIO_REQUESTED_EVENT));
			}
		}

		View view = inflater.inflate(R.layout.activity_tv_bible, container, false);

		positionButton = view.findViewById(R.id.tv_bible_position_button);
		positionButton.setOnClickListener(this::onFastPickerClick);

		recyclerView = view.findViewById(R.id.tv_bible_recycler_view);

		playButton = view.findViewById(R.id.tv_bible_play_button);

		downloadProgressContainer = view.findViewById(R.id.tv_bible_download_progress_container);
		downloadProgressBar = view.findViewById(R.id.tv_bible_download_progress_bar);

		ImageButton previousChapterButton = view.findViewById(R.id.tv_bible_previous_chapter_button);
		previousChapterButton.setOnClickListener(v -> onPreviousSectionClick());

		ImageButton previousVerseButton = view.findViewById(R.id.tv_bible_previous_verse_button);
		previousVerseButton.setOnClickListener(v -> onRewindClick());

		playButton.setOnClickListener(v -> onPlayClick());

		ImageButton nextVerseButton = view.findViewById(R.id.tv_bible_next_verse_button);
		nextVerseButton.setOnClickListener(v -> onFastForwardClick());

		ImageButton nextChapterButton = view.findViewById(R.id.tv_bible_next_chapter_button);
		nextChapterButton.setOnClickListener(v -> onNextSectionClick());

		// Puts D-pad focus on the play button when the screen opens.
		playButton.requestFocus();

		return view;
	}

	@Override
	public void onStart() {
		super.onStart();

		Log.w(getClass().toString(), "*******  onStart");

		// Requesting focus here also clears lostAudioFocus, so play() is allowed again after a
		// restart.
		requestAudioFocus();
		// Runs once on the stored menu right away, and again from updateMenu after a fresh menu
		// check.
		checkForRecommendedBible();
		updateMenu();

		TvMediaSessionManager manager = Managers.get(TvMediaSessionManager.class);
		manager.initialize();
		manager.setActive(true);
		manager.setCallback(sessionCallback);
		manager.setMediaSessionActivity(TvMainActivity.class);

		// On first start, restore waits for a service connection through checkIfStarted; on later
		// starts the saved position is reloaded at once.
		if (!activityStarted)
			bindServices();
		else
			restore();
	}

	@Override
	public void onStop() {
		super.onStop();

		// Releases audio focus while the screen is not visible; onStart requests it again.
		AudioManager audioManager = (AudioManager)getActivity().getSystemService(Context.AUDIO_SERVICE);
		audioManager.abandonAudioFocus(this);
	}

	@Override
	public void onPause() {
		super.onPause();

		Log.w(getClass().toString(), "*******  onPause");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		Log.w(getClass().toString(), "*******  onDestroy");

		// Drops any pending PlaybackRunnable so the highlight does not advance after the fragment
		// is gone.
		if (playbackHandler != null)
			playbackHandler.removeCallbacksAndMessages(null);

		if (localBroadcastReceiver != null) {
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(localBroadcastReceiver);
			localBroadcastReceiver = null;
		}

		if (audioServiceHelper != null) {
			audioServiceHelper.Disconnect(getActivity());
			audioServiceHelper = null;
		}

		if (downloadServiceConnection != null) {
			getActivity().unbindService(downloadServiceConnection);
			downloadServiceConnection = null;
		}

		// Disposing stops a running install subscription from calling back into this fragment.
		_compositeDisposable.dispose();

		TvMediaSessionManager manager = Managers.get(TvMediaSessionManager.class);
		manager.setActive(false);

		// Makes the next onStart bind the services again instead of only restoring.
		activityStarted = false;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_FAST_PICKER && resultCode == Activity.RESULT_OK) {
			BiblePosition position = data.getParcelableExtra("positionStart");

			// Negative book, chapter or verse values from the picker are clamped to 0 before
			// loading.
			if (position != null) {
				position.book = Math.max(position.book, 0);
				position.chapter = Math.max(position.chapter, 0);
				position.verse = Math.max(position.verse, 0);
			}

			loadText(position);
			AnalyticsTracker.Tracker().sendEventWithCategory("bible", "fast picker", position.toFormalName(), 0L);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.w(getClass().toString(), "*******  onKeyDown: " + keyCode + " " + event.toString());

		// Media keys reuse the on-screen actions; fast forward and rewind move one verse, not one
		// chapter. Other keys return false so the caller can handle them.
		if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
			onPlayClick();
			return true;
		}
		else if (keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) {
			goToNext();
			return true;
		}
		else if (keyCode == KeyEvent.KEYCODE_MEDIA_REWIND) {
			goToPrevious();
			return true;
		}

		return false;
	}

    /**
     * Only pause from the media session has an effect here; onPlay just logs.
     */
    private final MediaSession.Callback sessionCallback = new MediaSession.Callback() {

        @Override
        public void onPlay() {
	        Log.w(getClass().toString(), "*******  onPlay");
        }

        @Override
        public void onPause() {
	        TvBibleFragment.this.pause();

	        Log.w(getClass().toString(), "*******  onPause");
	    }
    };

	/**
	 * Example: a transient loss while Bible audio plays pauses it and sets shouldResumeAudio; the
	 * later gain clears lostAudioFocus first, because play() refuses while it is set, and then
	 * resumes. A loss while nothing plays only blocks play() until focus returns.
	 */
	@Override
	public void onAudioFocusChange(int focusChange) {
		Log.w(getClass().toString(), "*******  onAudioFocusChange: " + focusChange);

		if (focusChange == AudioManager.AUDIOFOCUS_GAIN || focusChange == AudioManager.AUDIOFOCUS_GAIN_TRANSIENT) {
			lostAudioFocus = false;

			if (shouldResumeAudio) {
				play();
				shouldResumeAudio = false;
			}
		}
		else if (focusChange == AudioManager.AUDIOFOCUS_LOSS || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
			if (audioServiceHelper != null && audioServiceHelper.isMyAudioPlaying("bible")) {
				pause();
				shouldResumeAudio = true;
			}

			lostAudioFocus = true;
		}
	}

	/**
	 * Either this callback or the download service connection can trigger the one-time restore,
	 * whichever arrives first.
	 */
	@Override
	public void onAudioServiceConnected() {
		checkIfStarted();
		Log.w(getClass().toString(), "*******  onAudioServiceConnected");
	}

	@Override
	public void onAudioServiceDisconnected() {
		Log.w(getClass().toString(), "*******  onAudioServiceDisconnected");
	}

	@Override
	public void onAudioServiceCommand(String command, String audioType, String audioID, String audioResource, String imgFile, int percentDownloaded) {
		handleAudioCommand(command, audioType, audioID, audioResource);
	}

	/**
	 * Opens the picker at the current verse, so positions must already be loaded; the choice comes
	 * back through onActivityResult.
	 */
	public void onFastPickerClick(View view) {
		BiblePosition position = positions.get(currentVerse);

		Intent intent = new Intent(getActivity(), TvFastPickerActivity.class);
		intent.putExtra("positionStart", position);
		startActivityForResult(intent, REQUEST_FAST_PICKER);
	}

	/*================================
		Initialization
	 *================================*/

	private void updateMenu() {
		// Both the success and error paths re-run the recommended Bible check, so the stored menu
		// is applied even when the update fails.
		LoginManager manager = LoginManager.manager();

		if (manager != null) {
			manager.checkForUpdatedDefaultMenu(new ManagerHelper.CallbackUIWithResult<Boolean>() {
				@Override
				public void onSuccess(Boolean result) {
					checkForRecommendedBible();
				}

				@Override
				public void onError(int nErrorCode, String error) {
					checkForRecommendedBible();
				}
			});
		}
	}

	/**
	 * Switches Bibles only when a recommendation exists and a current Bible has a different
	 * identifier. An installed Bible is selected and restored at once; otherwise it is installed.
	 * A null or empty recommendation does nothing.
	 */
	private void checkForRecommendedBible() {
		if (installingBible)
			return;

		DynamicMenu menu = OrganizationSettings.getDynamicMenu();
		String recommendedBibleId = null;

		if (menu != null)
			recommendedBibleId = menu.getRecommendedBibleId();

		if (!TextUtils.isEmpty(recommendedBibleId)) {
			Bible currentBible = Library.manager().getCurrentBible();

			if (currentBible != null && currentBible.getIdentifier() != null && !currentBible.getIdentifier().equals(recommendedBibleId)) {
				Bible bible = Library.manager().getBible(recommendedBibleId);

				if (bible != null) {
					Library.manager().setCurrentBible(bible);
					restore();
				}
				else {
					installBible(recommendedBibleId);
				}
			}
		}
	}

	/**
	 * Downloads the content item with a progress dialog the user cannot cancel. It then installs
	 * the file on an IO thread, and on the main thread makes it current and reloads the saved
	 * position.
	 */
	private void installBible(final String bibleId) {
		final ProgressDialog _downloadProgressDialog = new ProgressDialog(requireContext());
		_downloadProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		_downloadProgressDialog.setMessage(getString(R.string.preparing_to_download_bible_msg));
		_downloadProgressDialog.setIndeterminate(false);
		_downloadProgressDialog.setCancelable(false);
		_downloadProgressDialog.setMax(100);
		_downloadProgressDialog.show();

		// Set before the async request so a check run by updateMenu meanwhile returns early.
		this.installingBible = true;

		Managers.get(LoginManager.class).getAppContentItemAsync(bibleId, new ManagerHelper.CallbackUIWithProgressAndResult<BibleAppContentItem>() {

			@Override
			public void onStart(BibleAppContentItem object) {
				_downloadProgressDialog.setMessage(getString(R.string.downloading_bible_message_format, object.getName()));
			}

			@Override
			public void onProgress(BibleAppContentItem object, float percentComplete) {
				// percentComplete is truncated to an int for the 0 to 100 dialog scale.
				_downloadProgressDialog.setProgress((int)percentComplete);
			}

			@Override
			public void onSuccess(final BibleAppContentItem result) {
				_downloadProgressDialog.setMessage(getString(R.string.installing_new_bible_format, result.getName()));
				_downloadProgressDialog.setProgress(100);
				// Installing reports no progress, so the dialog switches to an indeterminate
				// spinner.
				_downloadProgressDialog.setIndeterminate(true);
				_downloadProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				_downloadProgressDialog.setCancelable(false);

				// Added to the composite so onDestroy can dispose the install if the fragment goes
				// away first.
				_compositeDisposable.add(
						Single.fromCallable(() -> {
									AnalyticsTracker.Tracker().sendEventWithCategory("available bibles", "download", result.getName(), 0L);
									Managers.get(Library.class).installBible(result.getLocalFile());
									return true;
								}
						).subscribeOn(Schedulers.io())
						.observeOn(AndroidSchedulers.mainThread())
						.subscribe(ignored -> {
											// Runs on the main thread, after the install, so the
											// Bible can now be looked up by id.
											Bible bible = Library.manager().getBible(bibleId);
											Library.manager().setCurrentBible(bible);

											_downloadProgressDialog.dismiss();
											installingBible = false;
											restore();
										}, throwable -> {
											Log.e(getClass().toString(), "installBible failed", throwable);
											_downloadProgressDialog.dismiss();
											installingBible = false;
										})
				);
			}

			@Override
			public void onError(int nErrorCode, String error) {
				// A download error closes the dialog, clears the flag and shows the error text in
				// an alert.
				_downloadProgressDialog.dismiss();
				installingBible = false;

				new AlertDialog.Builder(requireContext())
						.setTitle(getString(R.string.error_downloading_bible))
						.setMessage(error)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setPositiveButton(getString(R.string.ok), null)
						.show();
			}
		});
	}

	/**
	 * API 26 and later use an AudioFocusRequest with attributes; older versions use the
	 * stream-based call. Both register this fragment as the focus listener.
	 */
	@SuppressWarnings("deprecation")
	private void requestAudioFocus() {
		Log.w(getClass().toString(), "*******  requestAudioFocus");

		AudioManager audioManager = (AudioManager)getActivity().getSystemService(Context.AUDIO_SERVICE);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			AudioAttributes attributes = new AudioAttributes.Builder()
					.setUsage(AudioAttributes.USAGE_GAME)
					.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
					.build();

			AudioFocusRequest focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
					.setAudioAttributes(attributes)
					.setOnAudioFocusChangeListener(this)
					.build();

			audioManager.requestAudioFocus(focusRequest);
		}
		else {
			audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		}

		// Clears both flags so play() is allowed and no earlier resume stays pending.
		lostAudioFocus = false;
		shouldResumeAudio = false;
	}

	/*================================
		Button Actions
		Triggered by buttons located on screen or via remote control or device.
	 *================================*/

	private void onPreviousSectionClick() {
		goToPreviousSection(false);
	}

	private void onRewindClick() {
		goToPrevious();
	}

	private void onFastForwardClick() {
		goToNext();
	}

	private void onNextSectionClick() {
		goToNextSection();
	}

	/**
	 * Toggles by whether Bible audio is playing now, so the same button and media key both start
	 * and pause.
	 */
	private void onPlayClick() {
		if (!this.audioServiceHelper.isMyAudioPlaying("bible"))
			play();
		else
			pause();
	}

	/**
	 * Plays the chapter audio from the current verse. Nothing happens without focus, a valid verse
	 * or testament audio. Audio that is not owned opens the purchase screen. A missing file starts
	 * a download, and handleDownloadFinished calls play() again.
	 */
	private void play() {
		if (lostAudioFocus)
			return;

		if (positions == null || currentVerse <= -1 || currentVerse >= positions.size())
			return;

		BiblePosition position = positions.get(currentVerse);
		Library library = Managers.get(Library.class);
		Bible bible = library.getCurrentBible();
		Chapter chapter = bible.getChapter(position);
		Book currentBook = chapter.getBook();
		Bible currentBible = currentBook.getTestament().getBible();

		if (currentBook.getTestament().hasAudio()) {
			if (!isAudioOwned(position))
				showPurchaseOptions("audio");
			else if (FileUtils.exists(chapter.getAudioFile())) {
				// Must be set before getCurrentPositionTime, which reads timingMarks to find the
				// start offset; if the marks fail to load, nothing plays.
				timingMarks = getTimingMarks(chapter);

				if (timingMarks != null) {
					// chapter is zero-based, so chapter index 2 gives the title "<book> 3".
					String currentTitle = String.format(Locale.US, "%s %d", currentBook.getName(), position.chapter + 1);
					Bundle metaData = new Bundle();
					metaData.putString("bible_id", currentBible.getIdentifier());
					metaData.putString("bible_translation", currentBible.getTranslation());
					metaData.putString("bible_language", currentBible.getLanguage());
					metaData.putString("bible_name", currentBible.getName());

					// Starts playing only if load succeeds, seeking to the current verse's start
					// time and showing its full position title.
					if (audioServiceHelper.load(chapter.getAudioFile(), "bible", currentBook.getTestament().getAudioID(), "bible player", currentTitle, metaData, true))
						audioServiceHelper.play(getCurrentPositionTime(), currentBible.getPositionTitle(position, Bible.PositionTitleFormat.FULL));

					Managers.get(TvMediaSessionManager.class).setPlaybackState(PlaybackState.STATE_PLAYING, 0, PlaybackState.ACTION_PAUSE);
				}
			}
			else
				downloadAudio(position);
		}
	}

	/**
	 * Pauses only when the helper exists and has its own audio type loaded, then reports a paused
	 * state to the media session.
	 */
	private void pause() {
		if (audioServiceHelper != null && this.audioServiceHelper.isMyAudioTypeLoaded()){
			this.audioServiceHelper.pause(true);
			Managers.get(TvMediaSessionManager.class).setPlaybackState(PlaybackState.STATE_PAUSED, 0, PlaybackState.ACTION_PLAY);
		}
	}

	/**
	 * Checks ownership and file absence again. downloadingChapter is set before the call so the
	 * queued and progress broadcasts for this file can be matched.
	 */
	private void downloadAudio(BiblePosition position) {
		Library library = Managers.get(Library.class);
		Bible bible = library.getCurrentBible();
		Chapter chapter = bible.getChapter(position);

		if (isAudioOwned(position) && !FileUtils.exists(chapter.getAudioFile())) {
			downloadingChapter = chapter;
			downloadService.download(chapter.getBook().getTestament().getAudioID(), chapter.getAudioFile(), bible.getPositionTitle(chapter, Bible.PositionTitleFormat.FULL_STANDARD), bible.getPositionTitle(chapter, Bible.PositionTitleFormat.FULL), bible);
		}
	}

	/**
	 * Audio counts as owned when billing marks the position free or when the testament's audio id
	 * is owned.
	 */
	private boolean isAudioOwned(BiblePosition position) {
		BillingManager billingManager = Managers.get(BillingManager.class);
		Library library = Managers.get(Library.class);
		String testamentId = library.getCurrentBible().getChapter(position).getBook().getTestament().getAudioID();

		return billingManager.isFree(position) || billingManager.isOwned(testamentId);
	}

	private void showPurchaseOptions(String mode) {
		Intent intent = new Intent(getActivity(), TvBiblePurchaseActivity.class);
		intent.putExtra("mode", mode);
		startActivity(intent);
	}

	/* ================
		Pages
	 ================ */

	private void restore() {
		BiblePosition position = UserSettings.getObject("currentBiblePosition", BiblePosition.class);

		if (position == null)
			position = new BiblePosition(AppSettings.getInt("defaultBook", 0), 0, 0);

		loadText(position);
	}

	/**
	 * Loads the chapter and rebuilds the list, or opens the text purchase screen when billing
	 * forbids this position. Nothing loads before the view exists. The display position is mapped
	 * to file numbering to find the chapter.
	 */
	private void loadText(BiblePosition position) {
		if (Managers.get(BillingManager.class).canJumpToBiblePosition(position)) {
			if (recyclerView != null) {
				Bible bible = Managers.get(Library.class).getCurrentBible();
				Chapter chapter = bible.getChapter(bible.map(position, Bible.MapDirection.DISPLAY_TO_FILE));
				verses = chapter.getVerses();
				positions = chapter.getVerseBiblePositions(true);

				VersesAdapter adapter = new VersesAdapter(getActivity(), verses);
				recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
				recyclerView.setAdapter(adapter);

				// A new adapter starts with row 0 selected; this moves the selection to the
				// requested verse, with negatives clamped to 0. For example, verse 4 highlights
				// the fifth row, labelled "5.".
				selectVerse(Math.max(position.verse, 0), false);
			}
		}
		else
			showPurchaseOptions("text");
	}

	private void loadFirstFreeBook(DialogInterface dialog, int which) {
	    // Loads verse 0 of chapter 0 of the first free book; an empty array loads nothing.
	    int freeBooks[] = AppSettings.getIntArray("freeBooks");

	    if (freeBooks.length > 0)
			loadText(new BiblePosition(freeBooks[0], 0, 0));
	}

	/* ================
		Navigation
	 ================ */

	private void goToNext() {
		if (verses != null && verses.size() > 0) {
			if (currentVerse < verses.size() - 1) {
				currentVerse++;

				if (this.audioServiceHelper.isMyAudioPlaying("bible")) {
					pause();
					selectVerse(currentVerse, true);
					play();
				}
				else
					selectVerse(currentVerse, true);
			}
			else
				goToNextSection();
		}
	}

	/**
	 * Moves one verse back; from the first verse it opens the previous chapter on its last verse.
	 */
	private void goToPrevious() {
		if (verses != null && verses.size() > 0) {
			if (currentVerse > 0 && currentVerse < verses.size()) {
				currentVerse--;

				if (this.audioServiceHelper.isMyAudioPlaying("bible")) {
					pause();
					selectVerse(currentVerse, true);
					play();
				}
				else
					selectVerse(currentVerse, true);
			}
			else
				goToPreviousSection(true);
		}
	}

	/**
	 * Finds the current chapter from its first position, mapping display to file and the next
	 * chapter's start back to display, because loadText maps again. wasPlaying is read before
	 * pausing so playback carries on in the new chapter. At the last chapter nothing happens.
	 */
	private void goToNextSection() {
		if (positions != null && positions.size() != 0) {
			Bible bible = Managers.get(Library.class).getCurrentBible();
			BiblePosition position = positions.get(0);
			position = bible.map(position, Bible.MapDirection.DISPLAY_TO_FILE);
			Chapter chapter = bible.getChapter(position);
			Chapter nextChapter = bible.getNextChapter(chapter);

			if (nextChapter != null) {
				BiblePosition start = bible.getPosition(nextChapter);
				start = bible.map(start, Bible.MapDirection.FILE_TO_DISPLAY);
				boolean wasPlaying = false;

				if (this.audioServiceHelper.isMyAudioPlaying("bible")) {
					wasPlaying = true;
					pause();
				}

				loadText(start);

				if (wasPlaying)
					play();
			}
		}
	}

	/**
	 * Opens the previous chapter on its first verse, or on its last when moveToLastVerse is set.
	 * For example, a 31-verse chapter gives index 30. Playback continues if it was running.
	 */
	private void goToPreviousSection(boolean moveToLastVerse) {
		if (positions != null && positions.size() != 0) {
			Bible bible = Managers.get(Library.class).getCurrentBible();
			Chapter chapter = bible.getChapter(bible.map(positions.get(0), Bible.MapDirection.DISPLAY_TO_FILE));
			Chapter previousChapter = bible.getPreviousChapter(chapter);

			if (previousChapter != null) {
				int position;

				if (moveToLastVerse)
					position = previousChapter.getVerseCount() - 1;
				else
					position = 0;

				BiblePosition start = bible.getPosition(previousChapter);
				start = bible.map(start, Bible.MapDirection.FILE_TO_DISPLAY);
				boolean wasPlaying = false;

				if (this.audioServiceHelper.isMyAudioPlaying("bible")) {
					wasPlaying = true;
					pause();
				}

				loadText(start);
				// Overrides the selection loadText just made, which came from the chapter's start
				// position.
				selectVerse(position, false);

				if (wasPlaying)
					play();
			}
		}
	}

	/**
	 * Updates currentVerse, the adapter highlight, the scroll position and the position button. It
	 * also saves the position so restore() resumes here. The index must be valid in positions.
	 */
	private void selectVerse(int index, boolean animate) {
		currentVerse = index;

		VersesAdapter adapter = (VersesAdapter)recyclerView.getAdapter();
		adapter.selectVerse(currentVerse);

		LinearLayoutManager lm = (LinearLayoutManager)recyclerView.getLayoutManager();

		if (animate)
			lm.smoothScrollToPosition(recyclerView, null, index);
		else
			recyclerView.getLayoutManager().scrollToPosition(currentVerse);

		Bible bible = Managers.get(Library.class).getCurrentBible();
		BiblePosition position = positions.get(currentVerse);
		String positionTitle = bible.getPositionTitle(position, Bible.PositionTitleFormat.FULL);
		// Spaces the separator for TV legibility, for example "John 3:16" becomes "John 3 : 16".
		positionTitle = positionTitle.replace(":", " : ");

		positionButton.setText(positionTitle);
		UserSettings.setObject("currentBiblePosition", position);
	}

	/**
	 * Returns the span between this verse's mark and the next, or 0 without marks or past the
	 * next-to-last mark. With marks {5,20,40,60}, verse 1 gives 40-20=20. Verse 0 with extras
	 * gives 20, which includes the intro. When the chapter has fewer positions than marks-1, the
	 * last verse spans two marks: two positions and verse 1 give 60-20=40. That index stays in
	 * range because size is at most length-2.
	 */
	private int getCurrentPositionDuration() {
		boolean playChapterExtras = UserSettings.getBoolean("playChapterExtras");

		if (currentVerse >= 0 && currentVerse < positions.size()) {
			BiblePosition position = positions.get(currentVerse);

			if (timingMarks != null && position.verse < timingMarks.length - 1) {
				if (positions.size() < timingMarks.length - 1 && position.verse == positions.size() - 1)
					return timingMarks[position.verse + 2] - timingMarks[position.verse];
				else if (position.verse == 0 && playChapterExtras)
					return timingMarks[position.verse + 1];
				else
					return timingMarks[position.verse + 1] - timingMarks[position.verse];
			}
		}

		return 0;
	}

	/**
	 * Start offset for play(): 0 for verse 0 with chapter extras, so the intro plays; otherwise
	 * the verse's own mark. With marks {5,...}, verse 0 without extras starts at 5.
	 */
	private int getCurrentPositionTime() {
		if (positions != null && currentVerse > -1 && currentVerse < positions.size()) {
			BiblePosition position = positions.get(currentVerse);
			boolean playChapterExtras = UserSettings.getBoolean("playChapterExtras");

			if (playChapterExtras && position.verse == 0)
				return 0;
			else
				return timingMarks[position.verse];
		}

		return 0;
	}

	/**
	 * Returns null when the timing file cannot be read; play() then does not start audio.
	 */
	private int[] getTimingMarks(Chapter chapter) {
		int marks[] = null;

		try {
			marks = TimingMarkUtils.load(chapter.getTMFile());
		} catch (IOException e) {
			e.printStackTrace();
		}

		return marks;
	}

	/*================================
		Service Connection
	 *================================*/

	private void bindServices() {
		if (audioServiceHelper != null)
			audioServiceHelper.Connect(getActivity(), this);

		downloadServiceConnection = new ServiceConnection() {

			@Override
			public void onServiceConnected(ComponentName className, IBinder service) {
				DownloadService.DownloadServiceBinder binder = (DownloadService.DownloadServiceBinder) service;
				downloadService = binder.getService();

				if (downloadService != null)
					checkIfStarted();
			}
		};

		Intent downloadServiceIntent = new Intent(getActivity(), DownloadService.class);
		getActivity().bindService(downloadServiceIntent, downloadServiceConnection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Lets only the first service connection run restore().
	 */
	private void checkIfStarted() {
		if (!activityStarted) {
			activityStarted = true;
			restore();
		}
	}

	/*================================
		Message Handling
	 *================================*/

	private void handleAudioCommand(String command, String audioType, String audioID, String audioResource) {
		if (this.audioServiceHelper == null || !audioType.equalsIgnoreCase("bibleAudio")) {
			pause();
			return;
		}

		switch (command) {
			case "audioPlaying":
				handleAudioPlaying();
				break;
			case "audioPaused":
				handleAudioPaused();
				break;
			case "audioPlay":
				play();
				break;
			case "audioPause":
				pause();
				break;
			case "audioStop":
				pause();
				// Pauses this fragment's state and also tells the helper to stop playing.
				this.audioServiceHelper.pausePlaying();
				break;
			case "audioFinished":
				handleAudioFinished();
				break;
			case "audioNext":
				goToNextSection();
				break;
			case "audioFF":
				goToNext();
				break;
			case "audioRW":
				goToPrevious();
				break;
			case "audioPrevious":
				goToPreviousSection(false);
				break;
		}
	}

	/**
	 * Shows the progress bar at 0 only for the file this fragment is downloading.
	 */
	private void handleDownloadQueued(String fileName) {
		if (downloadingChapter != null && downloadingChapter.getAudioFile().equals(fileName)) {
			downloadProgressContainer.setVisibility(View.VISIBLE);
			downloadProgressBar.setProgress(0);
		}
	}

	private void handleDownloadProgress(String fileName, int progress) {
		if (downloadingChapter != null && downloadingChapter.getAudioFile().equals(fileName))
			downloadProgressBar.setProgress(progress);
	}

	/**
	 * Not filtered by file name; play() re-resolves the current verse, so finished audio starts
	 * from the current position.
	 */
	private void handleDownloadFinished(String fileName) {
		downloadProgressContainer.setVisibility(View.INVISIBLE);
		downloadingChapter = null;
		play();
	}

	/**
	 * Hides the progress bar and forgets the chapter, so the pending play request is dropped.
	 */
	private void handleDownloadError(String message) {
		downloadProgressContainer.setVisibility(View.INVISIBLE);
		downloadingChapter = null;
	}

	/**
	 * Switches the button to pause and schedules the highlight to advance when the current verse
	 * ends. Example: a verse that starts at 20 and lasts 20, with audio at 27, gives audioPosition
	 * 7 and a delay of 13. With extras, no advance is scheduled for the verse at marks.length-2.
	 */
	private void handleAudioPlaying() {
		playButton.setImageResource(R.drawable.ic_media_pause);

		if (positions != null && currentVerse > -1 && currentVerse < positions.size()) {
			BiblePosition position = positions.get(currentVerse);
			boolean playChapterExtras = UserSettings.getBoolean("playChapterExtras");

			if (playChapterExtras && position.verse == timingMarks.length - 2)
				return;

			int currentPositionDuration = getCurrentPositionDuration();
			int audioPosition = audioServiceHelper.getCurrentPosition() - getCurrentPositionTime();

			if (audioPosition > 0)
				currentPositionDuration -= audioPosition;

			playbackHandler.postDelayed(playbackRunnable, currentPositionDuration);
			updateMediaSession();
		}
	}

	/**
	 * Stops the scheduled advance so the highlight stays on the paused verse.
	 */
	private void handleAudioPaused() {
		playButton.setImageResource(R.drawable.ic_media_play);
		if (playbackHandler != null && playbackRunnable != null)
			playbackHandler.removeCallbacks(playbackRunnable);
	}

	/**
	 * Moves to the next chapter only when the last verse is current; otherwise only the button
	 * changes.
	 */
	private void handleAudioFinished() {
		playButton.setImageResource(R.drawable.ic_media_play);

		if (positions != null && currentVerse == positions.size() - 1)
			goToNextSection();
	}

	/**
	 * Publishes the current verse title and the Bible name as media session metadata.
	 */
	private void updateMediaSession() {
		TvMediaSessionManager manager = Managers.get(TvMediaSessionManager.class);
		Bible bible = Managers.get(Library.class).getCurrentBible();
		String positionTitle = bible.getPositionTitle(positions.get(currentVerse), Bible.PositionTitleFormat.FULL);
		manager.updateMetadata(positionTitle, bible.getName());
	}

	/*================================
		Inner Classes - Adapter
	 *================================*/

	private static class VersesAdapter extends RecyclerView.Adapter<VerseViewHolder> {

		private final LayoutInflater inflater;
		private final List<Verse> verses;

		private int selectedVerse;

		public VersesAdapter(Context context, List<Verse> verses) {
			this.inflater = LayoutInflater.from(context);
			this.verses = new ArrayList<>(verses);
		}

		@Override
		public VerseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = inflater.inflate(R.layout.tv_bible_text_item, parent, false);
			return new VerseViewHolder(view);
		}

		@Override
		public void onBindViewHolder(VerseViewHolder holder, int position) {
			Verse verse = verses.get(position);

			// Numbers come from the row index plus one, not from the position's verse field.
			holder.numberTextView.setText(position + 1 + ".");
			holder.verseTextView.setText(verse.getPlainText());
			holder.itemView.setSelected(position == selectedVerse);
		}

		@Override
		public int getItemCount() {
			return verses.size();
		}

		public void selectVerse(int index) {
			// Notifies both the old and new rows so the old one loses the highlight and the new
			// one gains it; reselecting the same row notifies it twice.
			int deselectedVerse = selectedVerse;
			selectedVerse = -1;
			this.notifyItemChanged(deselectedVerse);

			selectedVerse = index;
			this.notifyItemChanged(index);
		}
	}

	/**
	 * Caches the number and text views of one verse row.
	 */
	private static class VerseViewHolder extends RecyclerView.ViewHolder {

		public TextView numberTextView;
		public TextView verseTextView;

		public VerseViewHolder(View itemView) {
			super(itemView);

			numberTextView = itemView.findViewById(R.id.tv_bible_verse_number_text_view);
			verseTextView = itemView.findViewById(R.id.tv_bible_verse_text_view);
		}
	}

	/*================================
	  Inner Classes - Runnable
 	*================================*/

	private class PlaybackRunnable implements Runnable  {

		@Override
		public void run() {
			if (currentVerse < verses.size() - 1) {
				currentVerse++;

				Library library = Managers.get(Library.class);
				Bible bible = library.getCurrentBible();
				BiblePosition position = positions.get(currentVerse);
				BiblePosition previousPosition = positions.get(currentVerse - 1);
				Chapter chapter = bible.getChapter(position);
				Chapter previousChapter = bible.getChapter(previousPosition);

				// Consecutive verse in the same chapter: follow the running audio; otherwise restart playback here
				if (chapter == previousChapter && position.verse == previousPosition.verse + 1) {
					selectVerse(currentVerse, true);
					updateMediaSession();
					// Reschedules itself with the new verse's full duration, which keeps the
					// highlight in step with the audio.
					playbackHandler.postDelayed(this, getCurrentPositionDuration());

					// Updates the helper's track title to the new verse while the same audio keeps
					// playing.
					if (audioServiceHelper != null && audioServiceHelper.isMyAudioTypeLoaded())
						audioServiceHelper.updateTrack(bible.getPositionTitle(position, Bible.PositionTitleFormat.FULL));
				}
				else {
					// Pausing and then posting play() reloads the audio and seeks to the new
					// verse's own mark; posting lets the current run finish first.
					pause();
					playbackHandler.post(() -> play());
				}
			}
		}
	}

	/*================================
	  Inner Classes - Broadcast Receiver
 	*================================*/
	private class LocalBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String command = intent.getAction();

			switch (command) {
				case "downloadQueued":
					handleDownloadQueued(intent.getStringExtra("downloadingFile"));
					break;

				case "downloadProgress":
					// A missing progress extra is read as 0.
					handleDownloadProgress(intent.getStringExtra("downloadingFile"), intent.getIntExtra("downloadProgressValue", 0));
					break;

				case "downloadFinished":
					handleDownloadFinished(intent.getStringExtra("downloadingFile"));
					break;

				case "downloadFailed":
					handleDownloadError(intent.getStringExtra("downloadingMessage"));
					break;

				case PAUSE_BIBLE_AUDIO_REQUESTED_EVENT:
					TvBibleFragment.this.pause();
					break;
			}
		}
	}
}
