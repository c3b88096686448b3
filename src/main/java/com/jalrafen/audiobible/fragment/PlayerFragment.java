/*
 * Ties the Bible text view to audio playback and the saved reading position. Each load
 * (loadChapter, loadRange, loadPlaylistSection) fills _positions with the shown verses in display
 * numbering and ends in showText, which selects a verse and saves the position; _currentIndex
 * indexes that list throughout. play() loads the selected chapter's audio and timing marks. When
 * the service reports audioPlaying, scheduleVerseEnd posts onVerseEnded on a main-thread handler
 * at the verse's end mark, which either moves the selection along the running audio or restarts
 * play. Downloads, sleep timer, settings and user-content changes arrive as local broadcasts.
 */
package com.jalrafen.audiobible.fragment;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.activity.BaseMediaActivity;
import com.jalrafen.audiobible.activity.BookmarkEditorActivity;
import com.jalrafen.audiobible.activity.ContentsActivity;
import com.jalrafen.audiobible.activity.HighlightPickerActivity;
import com.jalrafen.audiobible.activity.MainActivity;
import com.jalrafen.audiobible.activity.MediaPlayerActivity;
import com.jalrafen.audiobible.activity.PurchaseActivity;
import com.jalrafen.audiobible.activity.UserNoteEditorActivity;
import com.jalrafen.audiobible.app.AudioServiceHelper;
import com.jalrafen.audiobible.app.DownloadService;
import com.jalrafen.audiobible.app.ServiceConnection;
import com.jalrafen.audiobible.app.SleepTimerService;
import com.jalrafen.audiobible.cast.CastManager;
import com.jalrafen.audiobible.data.bible.Bible;
import com.jalrafen.audiobible.data.bible.BiblePosition;
import com.jalrafen.audiobible.data.bible.Chapter;
import com.jalrafen.audiobible.data.bible.Library;
import com.jalrafen.audiobible.data.bible.Verse;
import com.jalrafen.audiobible.data.billing.BillingManager;
import com.jalrafen.audiobible.data.history.HistoryEntry;
import com.jalrafen.audiobible.data.history.HistoryManager;
import com.jalrafen.audiobible.data.settings.AppSettings;
import com.jalrafen.audiobible.data.settings.AppearanceStyle;
import com.jalrafen.audiobible.data.settings.UserSettings;
import com.jalrafen.audiobible.data.tracker.TrackerManager;
import com.jalrafen.audiobible.data.usercontent.Bookmark;
import com.jalrafen.audiobible.data.usercontent.Highlight;
import com.jalrafen.audiobible.data.usercontent.Playlist;
import com.jalrafen.audiobible.data.usercontent.PlaylistSection;
import com.jalrafen.audiobible.data.usercontent.UserContentManager;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.util.AnalyticsTracker;
import com.jalrafen.audiobible.util.FileUtils;
import com.jalrafen.audiobible.util.NetworkUtils;
import com.jalrafen.audiobible.util.TimingMarkUtils;
import com.jalrafen.audiobible.view.BookView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Bible tab: shows the current Bible's text (a chapter, a range of verses or a playlist
 * section) in a BookView and plays its audio through the AudioService, moving the selected verse
 * along as the timing marks pass. The reading position is kept in the user settings
 * (currentPlaybackState 0 = chapter, 1 = playlist, 2 = range).
 */
public class PlayerFragment extends Fragment implements BookView.BookViewClient, AudioServiceHelper.IAudioServiceHelper, TabFragment {

    /**
     * Audio type given to the AudioServiceHelper. Service commands carrying another type mean
     * other audio took over the player.
     */
    public static final String AUDIO_TYPE = "bibleAudio";

    /**
     * These values are stored as currentPlaybackState, so they must keep matching the numbers
     * restoreState reads back.
     */
    private static final int MODE_NORMAL = 0;
    private static final int MODE_PLAYLIST = 1;
    private static final int MODE_RANGE = 2;

    /**
     * The user settings that change how the text looks.
     */
    private static final List<String> TEXT_SETTINGS = java.util.Arrays.asList("font", "fontSize", "textColor", "textBackgroundColor",
            "currentVerseTextColor", "currentVerseIndicatorColor", "currentVerseIndicatorStyle", "multicolumn", "appearance");

    private final Logger _logger = LoggerFactory.getLogger(PlayerFragment.class);

    private BookView _bookView;
    private ViewGroup _customViewContainer;
    private View _multiSelectBar;
    private TextView _positionTextView;
    private ProgressBar _downloadProgressBar;
    private ImageButton _playButton;

    private AudioServiceHelper _audioServiceHelper;
    private DownloadService _downloadService;
    private ServiceConnection _downloadServiceConnection;
    private SleepTimerService _sleepTimerService;
    private ServiceConnection _sleepTimerServiceConnection;
    /**
     * Remaining time from the latest sleep-timer tick; reset to 0 when the timer stops.
     */
    private long _sleepTimeLeft;
    private BroadcastReceiver _localBroadcastReceiver;

    /**
     * Bound to the main looper so onVerseEnded runs on the UI thread, where it updates the
     * BookView.
     */
    private final Handler _playbackHandler = new Handler(Looper.getMainLooper());
    /**
     * One stored instance, so removeCallbacks can cancel the pending verse end; a fresh method
     * reference would be a different object and could not be removed.
     */
    private final Runnable _verseEndRunnable = this::onVerseEnded;

    private int _mode = MODE_NORMAL;
    /**
     * Display-numbered positions of every shown verse, in text order. A BookView verse index is an
     * index into this list.
     */
    private List<BiblePosition> _positions = new ArrayList<>();
    /**
     * Only selectVerse changes it, and only to an index within _positions at that moment.
     */
    private int _currentIndex;

    private Playlist _playlist;
    private int _sectionIndex;
    /**
     * Indexes in _positions where playback stops before that verse; empty outside playlist mode.
     */
    private List<Integer> _pauseIndexes = new ArrayList<>();

    /**
     * Range bounds, kept only so savePosition can store them in range mode.
     */
    private BiblePosition _rangeStart;
    private BiblePosition _rangeEnd;

    /**
     * Chapter whose timing marks are in _timingMarks. play() reloads the marks when the chapter
     * differs, and showText clears both.
     */
    private Chapter _audioChapter;
    /**
     * Start mark of each file-numbered verse of _audioChapter, indexed by file verse; null when
     * nothing is loaded or loading failed.
     */
    private int[] _timingMarks;
    /**
     * Audio file whose finished download should start playback. stopBibleAudio clears it, and so
     * does the end of that download.
     */
    private String _pendingPlayFile;
    private Runnable _pendingJump;

    //region Lifecycle

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_player, container, false);

        _bookView = view.findViewById(R.id.player_book_view);
        _bookView.setBookClient(this);
        _customViewContainer = view.findViewById(R.id.player_custom_view_container);
        _multiSelectBar = view.findViewById(R.id.player_multi_select_bar);
        _positionTextView = view.findViewById(R.id.player_position_text_view);
        // The position opens the Bible's contents, whose header changes the Bible.
        _positionTextView.setOnClickListener(v -> startActivity(new Intent(requireActivity(), ContentsActivity.class)));
        _downloadProgressBar = view.findViewById(R.id.player_download_progress_bar);
        _playButton = view.findViewById(R.id.player_play_button);

        _playButton.setOnClickListener(v -> togglePlay());
        view.findViewById(R.id.player_previous_chapter_button).setOnClickListener(v -> goToPreviousSection());
        view.findViewById(R.id.player_rewind_button).setOnClickListener(v -> goToPreviousVerse());
        view.findViewById(R.id.player_fast_forward_button).setOnClickListener(v -> goToNextVerse());
        view.findViewById(R.id.player_next_chapter_button).setOnClickListener(v -> goToNextSection());

        // The menu button opens the side drawer of hosts that have no toolbar toggle for it.
        View menuButton = view.findViewById(R.id.player_menu_button);
        menuButton.setVisibility(requireActivity() instanceof MainActivity ? View.GONE : View.VISIBLE);
        menuButton.setOnClickListener(v -> openMenu());

        // These buttons pass the selected verse, but while multi-select is on, onHighlightRequest
        // and onShareVerseRequest use the multi-selected verses instead.
        view.findViewById(R.id.player_multi_select_highlight_button).setOnClickListener(v -> onHighlightRequest(_currentIndex));
        view.findViewById(R.id.player_multi_select_share_button).setOnClickListener(v -> onShareVerseRequest(_currentIndex));
        view.findViewById(R.id.player_multi_select_done_button).setOnClickListener(v -> {
            _bookView.setMultiSelectModeEnabled(false);
            onMultiSelectDisabled();
        });

        // Needs _bookView set above, since every setting is applied to it.
        applyTextSettings();

        _audioServiceHelper = new AudioServiceHelper(this, AUDIO_TYPE);
        _audioServiceHelper.Connect(requireActivity(), this);
        bindDownloadService();
        bindSleepTimerService();
        // Receivers are registered before restoreState, so a download started by the restored
        // chapter's autoDownload reports its progress to this view.
        registerReceivers();

        restoreState();

        // A jump asked for before the view existed (MainActivity handles its start intent in onCreate).
        if (_pendingJump != null) {
            _pendingJump.run();
            _pendingJump = null;
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Cancels a pending verse end, so onVerseEnded does not run after the view is gone.
        _playbackHandler.removeCallbacks(_verseEndRunnable);

        LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(_localBroadcastReceiver);

        _audioServiceHelper.Disconnect(requireActivity());
        // Each view binds both services in onCreateView and unbinds them here, so binds and
        // unbinds stay paired when the view is recreated.
        requireActivity().unbindService(_downloadServiceConnection);
        _downloadService = null;
        requireActivity().unbindService(_sleepTimerServiceConnection);
        _sleepTimerService = null;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        // The title and screen name are refreshed only when the tab becomes visible; hiding
        // changes nothing.
        if (!hidden) {
            updateTitle();
            AnalyticsTracker.Tracker().setScreenName("Bible Player");
        }
    }

    //endregion
    //region Public interface

    /**
     * Shows a chapter (end == null; highlightVerse is the verse of the chapter to select) or the
     * range of verses from start to end (highlightVerse is the index in the range to select).
     */
    public void jumpToPosition(BiblePosition start, BiblePosition end, int highlightVerse) {
        // A null start is ignored rather than queued.
        if (start == null) {
            return;
        }
        if (_bookView == null) {
            // The lambda captures the arguments, and a later request replaces an earlier one that
            // is still pending.
            _pendingJump = () -> jumpToPosition(start, end, highlightVerse);
            return;
        }

        // Pauses Bible audio and drops any pending download-then-play of the old text before new
        // text loads.
        stopBibleAudio();

        // An end equal to start counts as a single chapter; a negative highlightVerse becomes 0.
        if (end == null || end.equals(start)) {
            loadChapter(start, Math.max(highlightVerse, 0), true);
        } else {
            loadRange(start, end, Math.max(highlightVerse, 0), true);
        }
    }

    public void jumpToPlaylist(String uuid, int section, int sectionItem) {
        if (_bookView == null) {
            _pendingJump = () -> jumpToPlaylist(uuid, section, sectionItem);
            return;
        }
        // A null uuid skips the lookup and is reported the same way as a playlist that is not
        // found.
        Playlist playlist = uuid != null ? Managers.get(UserContentManager.class).getPlaylist(uuid) : null;

        if (playlist == null) {
            Toast.makeText(requireActivity(), R.string.player_playlist_not_found, Toast.LENGTH_SHORT).show();
            return;
        }

        stopBibleAudio();
        loadPlaylistSection(playlist, section, sectionItem, true);
    }

    /**
     * Leaves the playlist and goes back to the last chapter read outside it.
     */
    public void exitPlaylist() {
        stopBibleAudio();

        _playlist = null;
        // Returns to the chapter position saved in chapter mode, or to chapter 0 of the
        // defaultBook app setting when none was saved.
        BiblePosition position = UserSettings.getObject("currentBiblePosition", BiblePosition.class);
        if (position == null) {
            position = new BiblePosition(AppSettings.getInt("defaultBook", 0), 0, 0);
        }
        // A negative saved verse is clamped to 0 here, and loadChapter clamps a large one to the
        // chapter's last verse.
        loadChapter(position, Math.max(position.verse, 0), true);
    }

    @Override
    public boolean onBackPressed() {
        // Back closes, in this order, a full-screen custom view, the BookView popups and
        // multi-select mode. It returns false when none was open, so the host handles back.
        if (_customViewContainer != null && _customViewContainer.getVisibility() == View.VISIBLE) {
            onHideCustomView();
            return true;
        }

        if (_bookView != null && _bookView.arePopupsShowing()) {
            _bookView.dismissPopups();
            return true;
        }

        if (_bookView != null && _bookView.getMultiSelectModeEnabled()) {
            _bookView.setMultiSelectModeEnabled(false);
            onMultiSelectDisabled();
            return true;
        }

        return false;
    }

    //endregion
    //region Loading

    /**
     * Loads the state saved by the last session (or by cloud sync).
     */
    private void restoreState() {
        // Example: currentPlaybackState 1 with a stored playlist uuid restores that playlist's
        // saved section and item. If the playlist is gone, or a saved range does not hold two
        // positions, it falls through to the saved chapter.
        int mode = UserSettings.getInt("currentPlaybackState", MODE_NORMAL);

        if (mode == MODE_PLAYLIST) {
            String uuid = UserSettings.getString("currentPlaylist");
            Playlist playlist = uuid != null ? Managers.get(UserContentManager.class).getPlaylist(uuid) : null;
            if (playlist != null) {
                // Section and item are stored per playlist under uuid_section and uuid_item, so
                // each playlist keeps its own place.
                loadPlaylistSection(playlist, UserSettings.getInt(uuid + "_section", 0), UserSettings.getInt(uuid + "_item", 0), false);
                return;
            }
        } else if (mode == MODE_RANGE) {
            BiblePosition[] range = UserSettings.getObject("currentRange", BiblePosition[].class);
            if (range != null && range.length == 2) {
                loadRange(range[0], range[1], Math.max(UserSettings.getInt("currentRangeIndex", 0), 0), false);
                return;
            }
        }

        BiblePosition position = UserSettings.getObject("currentBiblePosition", BiblePosition.class);
        if (position == null) {
            position = new BiblePosition(AppSettings.getInt("defaultBook", 0), 0, 0);
        }
        loadChapter(position, Math.max(position.verse, 0), false);
    }

    private Bible getBible() {
        Library library = Managers.get(Library.class);
        // Null when Managers has no Library.
        return library != null ? library.getCurrentBible() : null;
    }

    /**
     * Text gates: the Bible's licence and the text purchase. Returns false after telling the user.
     */
    private boolean canShowText(Bible bible, BiblePosition position) {
        // Boolean.TRUE.equals counts a null flag as false. A null requiresLicense lets the text
        // show; a null hasLicense blocks it when a licence is required.
        if (Boolean.TRUE.equals(bible.requiresLicense()) && !Boolean.TRUE.equals(bible.hasLicense())) {
            new AlertDialog.Builder(requireActivity())
                    .setMessage(R.string.player_license_required)
                    .setPositiveButton(R.string.ok, null)
                    .show();
            return false;
        }

        // A position the billing manager blocks gets a dialog that offers the purchase screen for
        // this position.
        if (!Managers.get(BillingManager.class).canJumpToBiblePosition(position)) {
            String textID = bible.getTextId();
            // A Bible without its own text ID uses the text ID of the testament holding the book
            // at this position as the SKU.
            if (textID == null || textID.isEmpty()) {
                textID = bible.getBook(position).getTestament().getTextId();
            }
            // Copied into a final local so the dialog lambda can capture it.
            final String sku = textID;
            new AlertDialog.Builder(requireActivity())
                    .setMessage(R.string.player_purchase_required_to_view_text)
                    .setNegativeButton(R.string.cancel, null)
                    .setPositiveButton(R.string.view_price_string, (dialog, which) -> {
                        Intent intent = new Intent(requireActivity(), PurchaseActivity.class);
                        intent.putExtra("SKU", sku);
                        intent.putExtra("biblePosition", position);
                        startActivity(intent);
                    })
                    .show();
            return false;
        }

        return true;
    }

    /**
     * @param position a position in display numbering; its chapter is shown
     * @param verse    the verse of the chapter to select
     */
    private void loadChapter(BiblePosition position, int verse, boolean addHistory) {
        Bible bible = getBible();
        if (bible == null || _bookView == null) {
            return;
        }

        // Validation and the purchase gate see verse 0 of the chapter, so both decide per chapter,
        // not per verse.
        BiblePosition chapterPosition = new BiblePosition(position.book, position.chapter, 0);
        if (!bible.validate(chapterPosition, Bible.ValidationDepth.CHAPTER) || !canShowText(bible, chapterPosition)) {
            return;
        }

        // Shown and saved positions use display numbering, while chapters are fetched by file
        // numbering; hence the DISPLAY_TO_FILE map.
        Chapter chapter = bible.getChapter(bible.map(chapterPosition, Bible.MapDirection.DISPLAY_TO_FILE));
        List<BiblePosition> positions = chapter.getVerseBiblePositions(true);

        // Chapter mode drops the playlist and pause points left from any earlier mode.
        _mode = MODE_NORMAL;
        _playlist = null;
        _pauseIndexes = new ArrayList<>();
        // new ArrayList makes a separate list, so changes to _positions never reach the chapter's
        // own list.
        _positions = positions != null ? new ArrayList<>(positions) : new ArrayList<>();

        _bookView.setHTMLPath(bible.getHtmlPath());
        _bookView.setStyleSheets(bible.getStyleSheets());
        _bookView.setHTML(chapter.getHTML(), false, bible.isRTL());

        // Example: verse 40 in a 31-verse chapter selects index 30. An empty chapter gives 0,
        // which selectVerse then ignores.
        showText(Math.min(verse, Math.max(_positions.size() - 1, 0)), addHistory);
        // Runs after the text is shown and may start a background download of this chapter's
        // audio.
        autoDownload(chapter);
    }

    private void loadRange(BiblePosition start, BiblePosition end, int index, boolean addHistory) {
        Bible bible = getBible();
        if (bible == null || _bookView == null) {
            return;
        }

        // A backwards, invalid or blocked range falls back to the start's chapter with the start
        // verse selected. canShowText checks only the start position.
        if (end.before(start) || !bible.validate(start) || !bible.validate(end) || !canShowText(bible, start)) {
            loadChapter(start, Math.max(start.verse, 0), addHistory);
            return;
        }

        // Collect every verse from start to end, chapter by chapter, with a heading per chapter.
        ArrayList<BiblePosition> positions = new ArrayList<>();
        StringBuilder html = new StringBuilder();
        // Walks from the start chapter to the end chapter with getNextChapter. Chapters are
        // compared by identity, and the walk also stops if getNextChapter returns null.
        Chapter chapter = bible.getChapter(bible.map(new BiblePosition(start.book, start.chapter, 0), Bible.MapDirection.DISPLAY_TO_FILE));
        Chapter lastChapter = bible.getChapter(bible.map(new BiblePosition(end.book, end.chapter, 0), Bible.MapDirection.DISPLAY_TO_FILE));

        while (chapter != null) {
            List<BiblePosition> chapterPositions = chapter.getVerseBiblePositions(true);
            boolean headingAdded = false;

            if (chapterPositions != null) {
                for (BiblePosition position : chapterPositions) {
                    // Example: with start at verse index 4 of one chapter and end at verse index 1
                    // of the next, the first chapter keeps indexes 4 onward and the second keeps 0
                    // and 1.
                    if (position.before(start) || position.after(end)) {
                        continue;
                    }

                    Verse verse = bible.getVerse(bible.map(position, Bible.MapDirection.DISPLAY_TO_FILE));
                    // A verse the Bible does not return is left out of both the HTML and the
                    // positions, so view indexes stay in step with _positions.
                    if (verse == null) {
                        continue;
                    }

                    if (!headingAdded) {
                        // The heading goes before the first kept verse of each chapter with a
                        // 1-based chapter number, so chapter index 2 shows as 3. A chapter with no
                        // kept verse gets no heading.
                        html.append("<b>").append(chapter.getBook().getName()).append(" ").append(position.chapter + 1).append("</b><br/>");
                        headingAdded = true;
                    }
                    html.append(verse.getHTML());
                    positions.add(position);
                }
            }

            if (chapter == lastChapter) {
                break;
            }
            chapter = bible.getNextChapter(chapter);
        }

        _mode = MODE_RANGE;
        _playlist = null;
        _pauseIndexes = new ArrayList<>();
        _rangeStart = start.copy();
        _rangeEnd = end.copy();
        _positions = positions;

        _bookView.setHTMLPath(bible.getHtmlPath());
        _bookView.setStyleSheets(bible.getStyleSheets());
        _bookView.setHTML(html.toString(), false, bible.isRTL());

        showText(Math.min(index, Math.max(_positions.size() - 1, 0)), addHistory);
    }

    private void loadPlaylistSection(Playlist playlist, int sectionIndex, int item, boolean addHistory) {
        Bible bible = getBible();
        // An unknown section index falls back to section 0, item 0. A playlist with no section 0
        // loads nothing.
        PlaylistSection section = playlist.getSection(sectionIndex);
        if (bible == null || _bookView == null) {
            return;
        }
        if (section == null) {
            sectionIndex = 0;
            item = 0;
            section = playlist.getSection(0);
            if (section == null) {
                return;
            }
        }

        // Playlist mode keeps the playlist so savePosition, navigation and the title can reach it.
        _mode = MODE_PLAYLIST;
        _playlist = playlist;
        _sectionIndex = sectionIndex;
        _positions = section.getBiblePositions();
        _pauseIndexes = section.getPauseIndexes();

        _bookView.setHTMLPath(bible.getHtmlPath());
        _bookView.setStyleSheets(bible.getStyleSheets());
        _bookView.setHTML(section.getHTML(), true, bible.isRTL());

        // Clamped on both sides, so a stale saved item selects a verse that exists. Example: item
        // 12 in a 5-verse section selects index 4.
        showText(Math.max(Math.min(item, _positions.size() - 1), 0), addHistory);
    }

    /**
     * Common tail of every load: the cast display's HTML path and style sheets, indicators,
     * selection, saved position and history.
     */
    private void showText(int index, boolean addHistory) {
        // Clearing the marks makes the next play() load them for the new text.
        _audioChapter = null;
        _timingMarks = null;
        // The cast display gets the same HTML path and style sheets as the BookView.
        Managers.get(CastManager.class).setHtmlPath(getBible().getHtmlPath());
        Managers.get(CastManager.class).setStyleSheets(getBible().getStyleSheets());

        updateUserContentIndicators();
        selectVerse(index, true);
        savePosition(true);

        // The history entry holds the selected verse; a playlist entry also records the section
        // and the verse index within it.
        if (addHistory && !_positions.isEmpty()) {
            HistoryEntry entry = new HistoryEntry();
            entry.position = _positions.get(_currentIndex).copy();
            if (_mode == MODE_PLAYLIST) {
                entry.playlist = _playlist.getUUID();
                entry.playlistSection = _sectionIndex;
                entry.playlistVerse = _currentIndex;
            }
            HistoryManager historyManager = Managers.get(HistoryManager.class);
            if (historyManager != null) {
                historyManager.addEntry(entry);
            }
        }
    }

    private void updateUserContentIndicators() {
        UserContentManager manager = Managers.get(UserContentManager.class);
        if (manager == null || _bookView == null) {
            return;
        }

        ArrayList<Boolean> bookmarks = new ArrayList<>();
        ArrayList<Boolean> notes = new ArrayList<>();
        ArrayList<Integer> highlights = new ArrayList<>();

        // Builds three lists parallel to _positions, one entry per shown verse, which the BookView
        // takes by verse index.
        for (BiblePosition position : _positions) {
            Bookmark bookmark = manager.getBookmark(position);
            bookmarks.add(bookmark != null);
            notes.add(manager.getUserNote(position) != null);

            Highlight highlight = manager.getHighlight(position);
            // A verse with no highlight, or with COLOR_NONE, gets the colour value 0.
            highlights.add(highlight != null && highlight.color != Highlight.COLOR_NONE
                    ? ContextCompat.getColor(requireActivity(), Highlight.getHighlightColorResID(highlight.color))
                    : 0);
        }

        _bookView.setBookmarkIndicatorVisibilities(bookmarks);
        _bookView.setUserNoteIndicatorVisibilities(notes);
        _bookView.setHighlights(highlights);
    }

    private void applyTextSettings() {
        // LIGHT and DARK use the view's presets. Any other style, including none saved, applies
        // the five stored colour settings.
        AppearanceStyle style = UserSettings.getObject("appearance", AppearanceStyle.class);

        _bookView.setFont(UserSettings.getString("font"), UserSettings.getInt("fontSize"));
        if (style == AppearanceStyle.LIGHT) {
            _bookView.applyLightMode();
        } else if (style == AppearanceStyle.DARK) {
            _bookView.applyDarkMode();
        } else {
            _bookView.setTextColor(UserSettings.getInt("textColor"));
            _bookView.setBackgroundColor(UserSettings.getInt("textBackgroundColor"));
            _bookView.setSelectedVerseTextColor(UserSettings.getInt("currentVerseTextColor"));
            _bookView.setSelectedVerseIndicatorColor(UserSettings.getInt("currentVerseIndicatorColor"));
            _bookView.setSelectedVerseIndicatorStyle(UserSettings.getInt("currentVerseIndicatorStyle"));
        }
        _bookView.setMultiColumn(UserSettings.getBoolean("multicolumn"));
    }

    //endregion
    //region Selection and position

    private void selectVerse(int index, boolean scroll) {
        // Out-of-range indexes are ignored, so _currentIndex keeps its old value and the title and
        // cast text are not updated.
        if (index < 0 || index >= _positions.size()) {
            return;
        }

        _currentIndex = index;
        _bookView.setSelectedVerse(index, scroll ? BookView.ScrollPosition.VISIBLE : BookView.ScrollPosition.NONE, scroll, false);
        updateTitle();
        // Every selection change is pushed to the cast display.
        castText();
    }

    /**
     * Hands the selected verse to the cast display, placed by "secondScreenTextPosition".
     */
    private void castText() {
        Bible bible = getBible();
        // Needs a current Bible and a non-empty _positions. A verse the Bible does not return
        // sends null text.
        Verse verse = bible.getVerse(bible.map(_positions.get(_currentIndex), Bible.MapDirection.DISPLAY_TO_FILE));
        Managers.get(CastManager.class).setText(getPositionTitle(), verse != null ? verse.getHTML() : null, UserSettings.getString("secondScreenTextPosition"));
    }

    private String getPositionTitle() {
        Bible bible = getBible();
        if (bible == null || _positions.isEmpty()) {
            return "";
        }

        String title = bible.getPositionTitle(_positions.get(_currentIndex), Bible.PositionTitleFormat.FULL);
        if (_mode == MODE_PLAYLIST && _playlist != null) {
            // Example: in a playlist named Morning, a verse titled X becomes "Morning - X".
            title = _playlist.getName() + " - " + title;
        }
        return title;
    }

    private void updateTitle() {
        String title = getPositionTitle();
        if (_positionTextView != null) {
            _positionTextView.setText(title);
        }
        // The activity title changes only while this tab is added, not hidden and hosted by
        // MainActivity.
        if (isAdded() && !isHidden() && getActivity() instanceof MainActivity) {
            getActivity().setTitle(title);
        }
    }

    /**
     * Stores the reading position; notify also tells the menus and cloud sync
     * ("playerPositionUpdated"), which is skipped while verses advance during playback.
     */
    private void savePosition(boolean notify) {
        if (_positions.isEmpty()) {
            return;
        }

        BiblePosition position = _positions.get(_currentIndex);
        // Written in every mode, next to the mode's own keys.
        UserSettings.setObject("currentlySelectedBibleVerse", position);

        // Only the current mode's keys are written. restoreState reads playlist and range keys
        // only in their mode. currentBiblePosition is saved only in chapter mode and is both
        // restoreState's fallback and where exitPlaylist returns.
        switch (_mode) {
            case MODE_PLAYLIST:
                String uuid = _playlist.getUUID();
                UserSettings.setString("currentPlaylist", uuid);
                UserSettings.setInt(uuid + "_section", _sectionIndex);
                UserSettings.setInt(uuid + "_item", _currentIndex);
                break;
            case MODE_RANGE:
                UserSettings.setObject("currentRange", new BiblePosition[] { _rangeStart, _rangeEnd });
                UserSettings.setInt("currentRangeIndex", _currentIndex);
                break;
            default:
                UserSettings.setObject("currentBiblePosition", position);
                break;
        }
        UserSettings.setInt("currentPlaybackState", _mode);

        if (notify) {
            LocalBroadcastManager.getInstance(requireActivity()).sendBroadcast(new Intent("playerPositionUpdated"));
        }
    }

    //endregion
    //region Navigation

    private void goToNextVerse() {
        // At the last verse, forward moves on to the next chapter or section.
        if (_currentIndex < _positions.size() - 1) {
            jumpToIndex(_currentIndex + 1);
        } else {
            goToNextSection();
        }
    }

    private void goToPreviousVerse() {
        if (_currentIndex > 0) {
            jumpToIndex(_currentIndex - 1);
        } else {
            goToPreviousSection();
        }
    }

    /**
     * Selects another verse of the shown text; playing audio continues from that verse.
     */
    private void jumpToIndex(int index) {
        // pauseBibleAudio(false) sets the play button itself. play() then starts the audio again
        // at the new verse's start mark.
        boolean wasPlaying = isBibleAudioPlaying();
        if (wasPlaying) {
            pauseBibleAudio(false);
        }

        selectVerse(index, true);
        savePosition(true);

        if (wasPlaying) {
            play();
        }
    }

    /**
     * The next chapter, or the next playlist section.
     */
    private void goToNextSection() {
        // Read before stopBibleAudio pauses, so playback can resume in the new chapter or section.
        boolean wasPlaying = isBibleAudioPlaying();

        if (_mode == MODE_PLAYLIST) {
            // With no next section nothing changes and playback keeps going.
            if (_playlist.getSection(_sectionIndex + 1) == null) {
                return;
            }
            stopBibleAudio();
            loadPlaylistSection(_playlist, _sectionIndex + 1, 0, true);
        } else {
            // The next chapter is found in file numbering and mapped back to display numbering
            // before loading. When getNextChapter gives null, nothing changes.
            Chapter next = getCurrentChapter() != null ? getBible().getNextChapter(getCurrentChapter()) : null;
            if (next == null) {
                return;
            }
            stopBibleAudio();
            BiblePosition start = getBible().map(getBible().getPosition(next), Bible.MapDirection.FILE_TO_DISPLAY);
            loadChapter(start, 0, true);
        }

        if (wasPlaying) {
            play();
        }
    }

    private void goToPreviousSection() {
        boolean wasPlaying = isBibleAudioPlaying();

        if (_mode == MODE_PLAYLIST) {
            // At section 0 nothing changes.
            if (_sectionIndex == 0) {
                return;
            }
            stopBibleAudio();
            loadPlaylistSection(_playlist, _sectionIndex - 1, 0, true);
        } else {
            Chapter previous = getCurrentChapter() != null ? getBible().getPreviousChapter(getCurrentChapter()) : null;
            if (previous == null) {
                return;
            }
            stopBibleAudio();
            BiblePosition start = getBible().map(getBible().getPosition(previous), Bible.MapDirection.FILE_TO_DISPLAY);
            loadChapter(start, 0, true);
        }

        if (wasPlaying) {
            play();
        }
    }

    /**
     * The chapter (in file numbering) of the selected verse.
     */
    private Chapter getCurrentChapter() {
        Bible bible = getBible();
        if (bible == null || _positions.isEmpty()) {
            return null;
        }
        return bible.getChapter(bible.map(_positions.get(_currentIndex), Bible.MapDirection.DISPLAY_TO_FILE));
    }

    //endregion
    //region Playback

    private boolean isBibleAudioPlaying() {
        // True only when the helper reports audio of this fragment's type as both loaded and
        // playing.
        return _audioServiceHelper != null && _audioServiceHelper.isMyAudioTypeLoaded() && _audioServiceHelper.isPlaying();
    }

    private void togglePlay() {
        if (isBibleAudioPlaying()) {
            pauseBibleAudio(true);
        } else {
            play();
        }
    }

    private void pauseBibleAudio(boolean notify) {
        // Any scheduled verse advance is cancelled first, so the selection stops moving while
        // paused.
        _playbackHandler.removeCallbacks(_verseEndRunnable);
        if (_audioServiceHelper != null && _audioServiceHelper.isMyAudioTypeLoaded()) {
            _audioServiceHelper.pause(notify);
        }
        // With notify false, the play button is set to paused here.
        if (!notify) {
            setPlayButtonPlaying(false);
        }
    }

    private void stopBibleAudio() {
        // Clears the pending download-then-play first, so a download that finishes later does not
        // start the old chapter.
        _pendingPlayFile = null;
        if (isBibleAudioPlaying()) {
            pauseBibleAudio(true);
        }
    }

    /**
     * Plays from the selected verse: checks the audio gate, downloads missing audio first (play
     * resumes when the download finishes), loads the chapter's audio and timing marks.
     */
    private void play() {
        Bible bible = getBible();
        Chapter chapter = getCurrentChapter();
        if (bible == null || chapter == null || _audioServiceHelper == null) {
            return;
        }

        // Both the testament and the chapter must have audio; otherwise a toast explains and
        // nothing plays.
        if (!chapter.getBook().getTestament().hasAudio() || !chapter.hasAudio()) {
            Toast.makeText(requireActivity(), R.string.player_no_audio, Toast.LENGTH_SHORT).show();
            return;
        }

        BillingManager billingManager = Managers.get(BillingManager.class);
        String audioID = chapter.getBook().getTestament().getAudioID();
        // Free chapters skip the ownership check. For the others, a false result from
        // checkAudioOwned ends play here.
        if (!billingManager.isFree(chapter) && !billingManager.checkAudioOwned(requireActivity(), audioID)) {
            return;
        }

        String audioFile = chapter.getAudioFile();
        // A missing file is downloaded first. _pendingPlayFile then makes the downloadFinished
        // broadcast call play() again.
        if (!FileUtils.exists(audioFile)) {
            downloadAudio(chapter, true);
            return;
        }

        // Marks are loaded once per chapter. A failed load is logged and leaves them null, so
        // audio still starts at 0 but verses do not advance by mark; the next play() tries to load
        // them again.
        if (_audioChapter != chapter || _timingMarks == null) {
            try {
                _timingMarks = TimingMarkUtils.load(chapter.getTMFile());
            } catch (IOException | RuntimeException e) {
                _logger.error("Unable to load timing marks " + chapter.getTMFile(), e);
                _timingMarks = null;
            }
            _audioChapter = chapter;
        }

        BiblePosition position = _positions.get(_currentIndex);
        String title = bible.getPositionTitle(position, Bible.PositionTitleFormat.FULL);

        // The file goes into the service only if it is not already loaded, so moving within the
        // current chapter keeps the loaded audio.
        if (!_audioServiceHelper.isMyAudioLoaded(audioFile)) {
            Bundle metaData = new Bundle();
            metaData.putString("bible_id", bible.getIdentifier());
            metaData.putString("bible_translation", bible.getTranslation());
            metaData.putString("bible_language", bible.getLanguage());
            metaData.putString("bible_name", bible.getName());

            String label = bible.getPositionTitle(chapter, Bible.PositionTitleFormat.FULL_STANDARD);
            // The track label names the whole chapter, while play() below passes the selected
            // verse's title.
            if (!_audioServiceHelper.load(audioFile, audioFile, audioID, "bible player", label, metaData, true)) {
                Toast.makeText(requireActivity(), R.string.player_unable_to_play_audio, Toast.LENGTH_SHORT).show();
                return;
            }
        }

        // Starts at the selected verse's mark. Once the service reports audioPlaying,
        // scheduleVerseEnd takes over.
        _audioServiceHelper.play(getVerseStartTime(_currentIndex), title);
    }

    /**
     * File-numbered verse index of a shown verse, used with the timing marks.
     */
    private int getFileVerse(int index) {
        // Timing marks are indexed by file verse numbering, which can differ from the display
        // numbering in _positions.
        return getBible().map(_positions.get(index), Bible.MapDirection.DISPLAY_TO_FILE).verse;
    }

    private int getVerseStartTime(int index) {
        int verse = getFileVerse(index);
        // No marks, or a file verse outside them, starts at 0. Example: marks [0, 4200, 9100] give
        // file verse 1 the start 4200.
        if (_timingMarks == null || verse < 0 || verse >= _timingMarks.length) {
            return 0;
        }
        // With chapter extras on, the first verse starts at the very beginning (the intro).
        if (verse == 0 && UserSettings.getBoolean("playChapterExtras")) {
            return 0;
        }
        return _timingMarks[verse];
    }

    private int getVerseEndTime(int index) {
        int verse = getFileVerse(index);
        // A verse ends at the next verse's start mark; the last marked verse ends at the audio's
        // duration. Example: marks [0, 4200, 9100] give verse 1 the end 9100 and verse 2 the
        // duration.
        if (_timingMarks != null && verse + 1 >= 0 && verse + 1 < _timingMarks.length) {
            return _timingMarks[verse + 1];
        }
        return _audioServiceHelper.getDuration();
    }

    /**
     * Schedules the move to the next verse at the end mark of the selected one. In chapter mode
     * the last verse plays on to the end of the file ("audioFinished").
     */
    private void scheduleVerseEnd() {
        _playbackHandler.removeCallbacks(_verseEndRunnable);

        // Without marks nothing is scheduled, and the audio plays on until audioFinished.
        if (_positions.isEmpty() || _timingMarks == null) {
            return;
        }
        if (_mode == MODE_NORMAL && _currentIndex >= _positions.size() - 1) {
            return;
        }

        // Example: an end mark of 9100 at play position 8000 posts after 1100. A mark already
        // passed gives a negative delay, which runs at once.
        int delay = getVerseEndTime(_currentIndex) - _audioServiceHelper.getCurrentPosition();
        _playbackHandler.postDelayed(_verseEndRunnable, Math.max(delay, 0));
    }

    private void onVerseEnded() {
        // Ignores a callback that fires when Bible audio is no longer playing.
        if (!isBibleAudioPlaying()) {
            return;
        }

        int next = _currentIndex + 1;
        if (next >= _positions.size()) {
            onEndOfText();
            return;
        }

        // A playlist entry marked "pause after play" stops here.
        if (_pauseIndexes.contains(next)) {
            // At a pause point the audio is paused and the selection moves on, so the next play()
            // starts from that verse.
            pauseBibleAudio(true);
            selectVerse(next, true);
            savePosition(true);
            return;
        }

        Bible bible = getBible();
        BiblePosition current = bible.map(_positions.get(_currentIndex), Bible.MapDirection.DISPLAY_TO_FILE);
        BiblePosition following = bible.map(_positions.get(next), Bible.MapDirection.DISPLAY_TO_FILE);

        // Same chapter and the next file verse means the running audio already covers it. Example:
        // file verses 4 then 5 continue; 4 then 7, as in a playlist, take the else branch and seek
        // to verse 7's mark.
        if (current.inSameChapter(following) && following.verse == current.verse + 1) {
            // The running audio goes straight on into the next verse.
            selectVerse(next, true);
            savePosition(false);
            // Hands the new verse's title to the service for the running track.
            _audioServiceHelper.updateTrack(bible.getPositionTitle(_positions.get(next), Bible.PositionTitleFormat.FULL));
            // Chains the next advance from this verse's end mark.
            scheduleVerseEnd();
        } else {
            // The next verse needs a new start point, so the audio is paused, the verse selected,
            // and play() seeks to its mark, loading another chapter's file if needed.
            pauseBibleAudio(false);
            selectVerse(next, true);
            savePosition(false);
            play();
        }
    }

    /**
     * The last verse of the shown text has been played.
     */
    private void onEndOfText() {
        // Chapter mode marks the chapter read and moves on with goToNextSection, which restarts
        // play only if audio is still playing.
        if (_mode == MODE_NORMAL) {
            markChapterRead();
            goToNextSection();
            return;
        }

        pauseBibleAudio(true);

        if (_mode == MODE_PLAYLIST) {
            PlaylistSection section = _playlist.getSection(_sectionIndex);
            if (section != null) {
                // The finished section is marked completed and the playlist is stored again.
                section.setCompleted(true);
                Managers.get(UserContentManager.class).addPlaylist(_playlist, true, false);
            }

            int nextSection = _sectionIndex + 1;
            if (_playlist.getSection(nextSection) == null) {
                // After the last section, playback stops unless repeatPlaylists is on, in which
                // case it starts over at section 0.
                if (!UserSettings.getBoolean("repeatPlaylists")) {
                    return;
                }
                nextSection = 0;
            }

            loadPlaylistSection(_playlist, nextSection, 0, true);
            // The next section plays at once, from its first verse.
            play();
        }
    }

    private void setPlayButtonPlaying(boolean playing) {
        if (_playButton != null) {
            _playButton.setImageResource(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
        }
    }

    //endregion
    //region Downloads

    private void bindDownloadService() {
        _downloadServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // The binder yields the running service. Until then, downloadAudio does nothing.
                _downloadService = ((DownloadService.DownloadServiceBinder) service).getService();
            }
        };
        requireActivity().bindService(new Intent(requireActivity(), DownloadService.class), _downloadServiceConnection, Context.BIND_AUTO_CREATE);
    }

    private void bindSleepTimerService() {
        _sleepTimerServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                _sleepTimerService = ((SleepTimerService.SleepTimerServiceBinder) service).getService();
            }
        };
        requireActivity().bindService(new Intent(requireActivity(), SleepTimerService.class), _sleepTimerServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Queues the chapter's audio; with playWhenDone, play() runs again once it has arrived.
     */
    private void downloadAudio(Chapter chapter, boolean playWhenDone) {
        // Downloads asked for before the service is connected are dropped.
        if (_downloadService == null) {
            return;
        }

        if (!NetworkUtils.isConnected()) {
            // Only a download asked for by play tells the user about the missing network;
            // auto-downloads return silently.
            if (playWhenDone) {
                NetworkUtils.displayNetworkNotAvailableDialog(requireActivity(), getString(R.string.unable_to_download_audio));
            }
            return;
        }

        Bible bible = getBible();
        String audioFile = chapter.getAudioFile();
        if (playWhenDone) {
            _pendingPlayFile = audioFile;
        }
        // The bar starts at the service's current progress for this file, so a download already
        // under way shows its progress at once.
        _downloadProgressBar.setProgress(_downloadService.getDownloadProgress(audioFile));
        _downloadProgressBar.setVisibility(View.VISIBLE);
        _downloadService.download(chapter.getBook().getTestament().getAudioID(), audioFile,
                bible.getPositionTitle(chapter, Bible.PositionTitleFormat.FULL_STANDARD),
                bible.getPositionTitle(chapter, Bible.PositionTitleFormat.FULL), bible);
    }

    /**
     * With the "autoDownload" setting on, a shown chapter's missing audio is fetched at once when
     * the user may have it.
     */
    private void autoDownload(Chapter chapter) {
        if (!UserSettings.getBoolean("autoDownload") || !chapter.hasAudio() || FileUtils.exists(chapter.getAudioFile())) {
            return;
        }

        BillingManager billingManager = Managers.get(BillingManager.class);
        // Uses isOwned here, where play() uses checkAudioOwned.
        if (billingManager.isFree(chapter) || billingManager.isOwned(chapter.getBook().getTestament().getAudioID())) {
            downloadAudio(chapter, false);
        }
    }

    private boolean isShownChapterFile(String file) {
        Chapter chapter = getCurrentChapter();
        // Download broadcasts are matched to the selected verse's chapter by audio file path.
        return file != null && chapter != null && file.equals(chapter.getAudioFile());
    }

    //endregion
    //region Broadcasts

    private void registerReceivers() {
        _localBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onLocalBroadcast(intent);
            }
        };

        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(requireActivity());
        // One receiver handles every action. onLocalBroadcast switches on the action, and
        // onDestroyView removes all the filters with one unregister.
        manager.registerReceiver(_localBroadcastReceiver, new IntentFilter("downloadProgress"));
        manager.registerReceiver(_localBroadcastReceiver, new IntentFilter("downloadFinished"));
        manager.registerReceiver(_localBroadcastReceiver, new IntentFilter("downloadFailed"));
        manager.registerReceiver(_localBroadcastReceiver, new IntentFilter("bibleChanged"));
        manager.registerReceiver(_localBroadcastReceiver, new IntentFilter("userSettingsChanged"));
        manager.registerReceiver(_localBroadcastReceiver, new IntentFilter(SleepTimerService.ACTION_SLEEP_TIMER_TICKED));
        manager.registerReceiver(_localBroadcastReceiver, new IntentFilter(SleepTimerService.ACTION_SLEEP_TIMER_STOPPED));
        manager.registerReceiver(_localBroadcastReceiver, new IntentFilter(UserContentManager.ACTION_BOOKMARKS_UPDATED));
        manager.registerReceiver(_localBroadcastReceiver, new IntentFilter(UserContentManager.ACTION_HIGHLIGHTS_UPDATED));
        manager.registerReceiver(_localBroadcastReceiver, new IntentFilter(UserContentManager.ACTION_USER_NOTES_UPDATED));
    }

    private void onLocalBroadcast(Intent intent) {
        String action = intent.getAction();
        // Broadcasts that arrive while there is no BookView are dropped.
        if (action == null || _bookView == null) {
            return;
        }

        // Read for every action but used only by the download cases.
        String file = intent.getStringExtra("downloadingFile");
        switch (action) {
            case "downloadProgress":
                if (isShownChapterFile(file)) {
                    _downloadProgressBar.setVisibility(View.VISIBLE);
                    _downloadProgressBar.setProgress(intent.getIntExtra("downloadProgressValue", 0));
                }
                break;
            case "downloadFinished":
                if (isShownChapterFile(file)) {
                    _downloadProgressBar.setVisibility(View.GONE);
                }
                // Playback resumes only if this is the file play() was waiting for and its chapter
                // is still shown.
                if (file != null && file.equals(_pendingPlayFile)) {
                    _pendingPlayFile = null;
                    if (isShownChapterFile(file)) {
                        play();
                    }
                }
                break;
            case "downloadFailed":
                if (isShownChapterFile(file)) {
                    _downloadProgressBar.setVisibility(View.GONE);
                }
                if (file != null && file.equals(_pendingPlayFile)) {
                    _pendingPlayFile = null;
                    Toast.makeText(requireActivity(), R.string.unable_to_download_audio, Toast.LENGTH_SHORT).show();
                }
                break;
            case "bibleChanged":
                // A Bible change reloads the saved position into the new Bible.
                stopBibleAudio();
                restoreState();
                break;
            case SleepTimerService.ACTION_SLEEP_TIMER_TICKED:
                // Remaining time is read from the bound service on each tick, and is 0 while the
                // service is not yet bound.
                _sleepTimeLeft = _sleepTimerService != null ? _sleepTimerService.getRemainingDuration() : 0;
                break;
            case SleepTimerService.ACTION_SLEEP_TIMER_STOPPED:
                // The timer stops after its last second (time is up) or when the user cancels it;
                // only the first ends the playback.
                if (_sleepTimeLeft == 1) {
                    _audioServiceHelper.pausePlaying();
                }
                _sleepTimeLeft = 0;
                break;
            case "userSettingsChanged":
                // Example: a change to fontSize applies all the text settings again, while a
                // change to secondScreenTextPosition only sends the verse to the cast display
                // again.
                if (TEXT_SETTINGS.contains(intent.getStringExtra("userSettingsChangedSettings"))) {
                    applyTextSettings();
                } else if ("secondScreenTextPosition".equals(intent.getStringExtra("userSettingsChangedSettings")) && !_positions.isEmpty()) {
                    castText();
                }
                break;
            default:
                // The remaining registered actions (bookmarks, highlights or notes updated)
                // refresh the verse indicators.
                updateUserContentIndicators();
                break;
        }
    }

    //endregion
    //region AudioServiceHelper.IAudioServiceHelper

    @Override
    public void onAudioServiceConnected() {
        // The play button shows whether Bible audio is already playing when the service connects.
        setPlayButtonPlaying(isBibleAudioPlaying());
    }

    @Override
    public void onAudioServiceDisconnected() {
        _playbackHandler.removeCallbacks(_verseEndRunnable);
        setPlayButtonPlaying(false);
    }

    @Override
    public void onAudioServiceCommand(String command, String audioType, String trackName, String audioID, String audioTag, int lastPosition) {
        if (command == null || _bookView == null) {
            return;
        }

        // Audio of another kind took over the player.
        if (!AUDIO_TYPE.equals(audioType)) {
            if ("audioPlaying".equals(command) || "audioLoaded".equals(command)) {
                _playbackHandler.removeCallbacks(_verseEndRunnable);
                setPlayButtonPlaying(false);
            }
            return;
        }

        switch (command) {
            case "audioPlaying":
                setPlayButtonPlaying(true);
                // This audio is playing, so the first verse end is scheduled from the current play
                // position.
                scheduleVerseEnd();
                break;
            case "audioPaused":
            case "audioStop":
                _playbackHandler.removeCallbacks(_verseEndRunnable);
                setPlayButtonPlaying(false);
                // A pause or stop saves the position with notification.
                savePosition(true);
                break;
            case "audioPlay":
                play();
                break;
            case "audioPause":
                pauseBibleAudio(true);
                break;
            case "audioPlayToggled":
                togglePlay();
                break;
            case "audioFinished":
                _playbackHandler.removeCallbacks(_verseEndRunnable);
                setPlayButtonPlaying(false);
                // In chapter mode, the end of the file ends the chapter: it is marked read, and
                // the next chapter is loaded and played. Other modes go on to the next shown
                // verse.
                if (_mode == MODE_NORMAL) {
                    markChapterRead();
                    goToNextSectionAndPlay();
                } else {
                    onVerseEndedAfterFinish();
                }
                break;
            // Next, previous, fast-forward and rewind commands from the service map to section and
            // verse navigation.
            case "audioNext":
                goToNextSection();
                break;
            case "audioPrevious":
                goToPreviousSection();
                break;
            case "audioFF":
                goToNextVerse();
                break;
            case "audioRW":
                goToPreviousVerse();
                break;
        }
    }

    /** The chapter was heard to its end: reading-plan trackers (books and chapters from 1) count it as read. */
    private void markChapterRead() {
        BiblePosition position = _positions.get(_currentIndex);
        // Positions are 0-based, so book index 0, chapter index 2 is reported as book 1, chapter
        // 3.
        TrackerManager.INSTANCE.markChapterReadWithBible(getBible(), position.book + 1, position.chapter + 1);
    }

    private void goToNextSectionAndPlay() {
        Chapter next = getCurrentChapter() != null ? getBible().getNextChapter(getCurrentChapter()) : null;
        // Unlike goToNextSection, this calls play() without checking the earlier play state.
        if (next != null) {
            loadChapter(getBible().map(getBible().getPosition(next), Bible.MapDirection.FILE_TO_DISPLAY), 0, true);
            play();
        }
    }

    /**
     * The audio file ended on a verse of a range or playlist: carry on with the next verse.
     */
    private void onVerseEndedAfterFinish() {
        int next = _currentIndex + 1;
        if (next >= _positions.size()) {
            onEndOfText();
        } else if (!_pauseIndexes.contains(next)) {
            selectVerse(next, true);
            savePosition(false);
            play();
        } else {
            selectVerse(next, true);
            savePosition(true);
        }
    }

    //endregion
    //region BookView.BookViewClient

    @Override
    public void onVerseSelected(int verseId) {
        // Taps on the already selected verse, or outside _positions, are ignored.
        if (verseId >= 0 && verseId < _positions.size() && verseId != _currentIndex) {
            jumpToIndex(verseId);
        }
    }

    @Override
    public void onScroll(int x, int y, int oldX, int oldY) {
        // Scrolling moves the host UI only in MainActivity with autoHideUI on, whereas a swipe
        // down shows it even with autoHideUI off.
        if (getActivity() instanceof MainActivity && UserSettings.getBoolean("autoHideUI")) {
            ((MainActivity) getActivity()).offsetUI(y - oldY);
        }
    }

    @Override
    public void onScrollFinished() {
        if (getActivity() instanceof MainActivity && UserSettings.getBoolean("autoHideUI")) {
            ((MainActivity) getActivity()).adjustUI();
        }
    }

    @Override
    public void onSwipeUp() {
        if (getActivity() instanceof MainActivity && UserSettings.getBoolean("autoHideUI")) {
            ((MainActivity) getActivity()).hideUI();
        }
    }

    @Override
    public void onSwipeDown() {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).showUI();
        }
    }

    @Override
    public void onJumpToPosition(BiblePosition position) {
        // A position link in the text opens its chapter with that verse selected.
        jumpToPosition(position, null, position.verse);
    }

    @Override
    public void onShowCustomView(View view) {
        // The custom view fills the container. The BookView is made INVISIBLE, not GONE, so it
        // keeps its layout space.
        _customViewContainer.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        _customViewContainer.setVisibility(View.VISIBLE);
        _bookView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onHideCustomView() {
        _customViewContainer.removeAllViews();
        _customViewContainer.setVisibility(View.GONE);
        _bookView.setVisibility(View.VISIBLE);
        _bookView.onCustomViewHidden();
    }

    @Override
    public void onBookmarkRequest(int verseId) {
        BiblePosition position = getBiblePositionForVerseIndex(verseId);
        if (position != null) {
            Intent intent = new Intent(requireActivity(), BookmarkEditorActivity.class);
            intent.putExtra(BookmarkEditorActivity.POSITION, position);
            startActivity(intent);
        }
    }

    /**
     * Highlights the verse, or every verse chosen in multi-select mode.
     */
    @Override
    public void onHighlightRequest(int verseId) {
        ArrayList<BiblePosition> positions = getRequestPositions(verseId);
        if (!positions.isEmpty()) {
            Intent intent = new Intent(requireActivity(), HighlightPickerActivity.class);
            intent.putParcelableArrayListExtra(HighlightPickerActivity.POSITIONS, positions);
            startActivity(intent);
        }
    }

    @Override
    public void onShareVerseRequest(int verseId) {
        Bible bible = getBible();
        ArrayList<BiblePosition> positions = getRequestPositions(verseId);
        if (bible == null || positions.isEmpty()) {
            return;
        }

        StringBuilder text = new StringBuilder();
        for (BiblePosition position : positions) {
            Verse verse = bible.getVerse(bible.map(position, Bible.MapDirection.DISPLAY_TO_FILE));
            if (verse != null) {
                text.append(verse.getPlainText()).append("\n");
            }
        }
        // The share text is the verse texts one per line, then the first position's title and, for
        // several verses, a dash and the last verse number. Example: verse indexes 2 to 4 end with
        // the first title and "-5".
        text.append(bible.getPositionTitle(positions.get(0), Bible.PositionTitleFormat.FULL));
        if (positions.size() > 1) {
            BiblePosition last = positions.get(positions.size() - 1);
            text.append("-").append(last.verse + 1);
        }
        // The Bible's share footer is added on its own line when it is not empty.
        String footer = bible.getVerseShareFooter();
        if (footer != null && !footer.isEmpty()) {
            text.append("\n").append(footer);
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text.toString());
        startActivity(Intent.createChooser(intent, getString(R.string.player_share_verse_chooser)));
    }

    @Override
    public void onUserNoteRequest(int verseId) {
        BiblePosition position = getBiblePositionForVerseIndex(verseId);
        if (position != null) {
            Intent intent = new Intent(requireActivity(), UserNoteEditorActivity.class);
            intent.putExtra("position", position);
            startActivity(intent);
        }
    }

    @Override
    public void onPlayVideo(String url, int milliSecondsFrom, int milliSecondsTo) {
        pauseBibleAudio(true);

        Intent intent = new Intent(requireActivity(), MediaPlayerActivity.class);
        intent.putExtra(BaseMediaActivity.VIDEO_URL, url);
        // Times arrive in milliseconds and are passed on as whole seconds; for example, 90500
        // becomes 90.
        intent.putExtra(BaseMediaActivity.START_TIME, milliSecondsFrom / 1000);
        intent.putExtra(BaseMediaActivity.END_TIME, milliSecondsTo / 1000);
        startActivity(intent);
    }

    @Override
    public void onMultiSelectEnabled() {
        _multiSelectBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onMultiSelectDisabled() {
        _multiSelectBar.setVisibility(View.GONE);
    }

    @Override
    public BiblePosition getBiblePositionForVerseIndex(int verseId) {
        // Null for an index outside _positions.
        return verseId >= 0 && verseId < _positions.size() ? _positions.get(verseId).copy() : null;
    }

    @Override
    public String getVerseTitle(int verseId) {
        Bible bible = getBible();
        BiblePosition position = getBiblePositionForVerseIndex(verseId);
        return bible != null && position != null ? bible.getPositionTitle(position, Bible.PositionTitleFormat.FULL) : null;
    }

    //endregion
    //region Helpers

    /**
     * The verses selected in multi-select mode, else the one verse asked for.
     */
    private ArrayList<BiblePosition> getRequestPositions(int verseId) {
        ArrayList<BiblePosition> positions = new ArrayList<>();

        // In multi-select mode verseId is ignored and the BookView's selected verses are used
        // instead; indexes outside _positions are skipped.
        List<Integer> indexes = _bookView.getMultiSelectModeEnabled() ? _bookView.getSelectedVerses() : Collections.singletonList(verseId);
        for (int index : indexes) {
            BiblePosition position = getBiblePositionForVerseIndex(index);
            if (position != null) {
                positions.add(position);
            }
        }

        return positions;
    }

    private void openMenu() {
        View drawer = requireActivity().findViewById(R.id.drawer_layout);
        // A host whose drawer_layout view is not a DrawerLayout ignores the menu button.
        if (drawer instanceof DrawerLayout) {
            ((DrawerLayout) drawer).openDrawer(GravityCompat.START);
        }
    }

    //endregion
}
