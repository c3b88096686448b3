package com.jalrafen.audiobible.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.data.bible.BiblePosition;
import com.jalrafen.audiobible.data.bible.Library;
import com.jalrafen.audiobible.data.bibleextensions.BibleExtensionManager;
import com.jalrafen.audiobible.data.billing.BillingManager;
import com.jalrafen.audiobible.data.settings.AppSettings;
import com.jalrafen.audiobible.data.usercontent.UserContentManager;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.util.JSResult;
import com.jalrafen.audiobible.util.PixelUtils;
import com.jalrafen.audiobible.util.StudyNoteUtils;
import com.jalrafen.audiobible.widget.StudyMenuPopup;
import com.jalrafen.audiobible.widget.StudyNotePopup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BookView extends RelativeLayout implements StyleableWebView.OnScrollListener {

	//----------------------------------------------------------------------------------------------
	// Constants
	//----------------------------------------------------------------------------------------------

	public final static int INDICATOR_STYLE_NONE      = 0;
	public final static int INDICATOR_STYLE_HIGHLIGHT = 1;
	public final static int INDICATOR_STYLE_UNDERLINE = 2;
	public final static int INDICATOR_STYLE_BOLD = 3;

	//----------------------------------------------------------------------------------------------
	// Public - Enumerations
	//----------------------------------------------------------------------------------------------

	public enum ScrollPosition {

		NONE,
		TOP,
		BOTTOM,
		VISIBLE;

		@Override
		public String toString() {

			switch(this) {

				case NONE:
					return "none";
				case TOP:
					return "top";
				case BOTTOM:
					return "bottom";
				case VISIBLE:
					return "visible";
			}

			return "UNDEFINED";
		}
	}

	//----------------------------------------------------------------------------------------------
	// Public - Interfaces
	//----------------------------------------------------------------------------------------------

	public interface BookViewClient {

		void onVerseSelected(int verseId);
		void onScroll(int x, int y, int oldX, int oldY);
		void onScrollFinished();
		void onSwipeUp();
		void onSwipeDown();
		void onJumpToPosition(BiblePosition position);
		void onShowCustomView(View view);
		void onHideCustomView();
		void onBookmarkRequest(int verseId);
		void onHighlightRequest(int verseId);
		void onShareVerseRequest(int verseId);
		void onUserNoteRequest(int verseId);
		void onPlayVideo(String url, int milliSecondsFrom, int milliSecondsTo);
		void onMultiSelectEnabled();
		void onMultiSelectDisabled();

		/**
		 * Fetch the BiblePosition for this verse
		 *
		 * @param verseId The verse to fetch
		 * @return A BiblePosition, or null if this value can't be fetched
		 */
		BiblePosition getBiblePositionForVerseIndex(int verseId);

		/**
		 * Fetch title for this verse
		 *
		 * @param verseId The verse to fetch
		 * @return The verse's title, or null if no title is used
		 */
		String getVerseTitle(int verseId);
	}

	//----------------------------------------------------------------------------------------------
	// Private - Internal Classes
	//----------------------------------------------------------------------------------------------

	private class BookViewStudyTreeViewClient extends StudyTreeView.StudyTreeViewClient {

		@Override
		public void onClose() {

			setStudyTreeHeight(0, true);
		}

		@Override
		public void onShowCustomView(View view) {

			if(_client != null) {

				_client.onShowCustomView(view);
			}
		}

		@Override
		public void onHideCustomView() {

			if(_client != null) {

				_client.onHideCustomView();
			}
		}

		@Override
		public boolean shouldHandleURL(String URL) {

			if (_client != null) {

				// The rest of the URL after the scheme must be a plain integer, or parseInt
				// throws.
				if (URL.startsWith("bibleext://")) {

					// Handle extension click
					String idStr = URL.replace("bibleext://", "");
					Managers.get(BibleExtensionManager.class).handleExtensionClicked(Integer.parseInt(idStr), getContext());
					return true;
				}
				else if (URL.startsWith("video")) {

					// Play video
					_client.onPlayVideo(URL, 0, 0);
					return true;
				}
				else {

					// Check for link to another Bible location
					BiblePosition position = StudyNoteUtils.position(URL);

					// Only URLs that StudyNoteUtils can read as a Bible position are handled. All
					// others go back to the tree view.
					if (position != null) {

						_client.onJumpToPosition(position);
						return true;
					}
				}
			}

			return false;
		}
	}

	private class BookViewWebInterface {

		@JavascriptInterface
		public void resizeFinished() {

			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(() -> {
			});
		}
	}

	private class BookViewWebClient extends StyleableWebView.StyleableWebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView webView, String url) {

			// While a popup is open, a tap on a link only closes it (see onSingleTapUp) and does
			// not follow the link.
			if(arePopupsShowing()) {

				// Swallow link clicks if popups are showing
				return true;
			}

			// Verse taps are checked before the multi-select guard because they toggle the
			// selection in that mode. All other links are swallowed while it is on.
			if(url.startsWith("ab://verse/")) {

				// Verse selected
				String verseId = url.replace("ab://verse/", "");
				handleVerseClick(verseId);
			}
			else if(_multiSelectModeEnabled) {

				// Swallow remaining link clicks if in multi-select mode
				return true;
			}
			else if(url.startsWith("ab://verse_menu/")) {

				handleVerseMenuClick(fixURL(url));
			}
			else if(url.startsWith("ab://bookmark/")) {

				// Bookmark selected
				String verseId = url.replace("ab://bookmark/", "");
				handleBookmarkClick(verseId);
			}
			else if(url.startsWith("ab://notes/")) {

				// User note selected
				String verseId = url.replace("ab://notes/", "");
				handleUserNoteClick(verseId);
			}
			else if(url.startsWith("file://")) {

				// Study note clicked
				showStudyNote(fixURL(url));
			}
			else if(url.startsWith("video")) {

				if(_client != null) {

					_client.onPlayVideo(url, 0, 0);
				}
			}

			// Every URL is handled here, so the web view never moves away from the chapter page.
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {

			super.onPageFinished(view, url);

			finishTextLoading();
			// The selection was reset to 0 by setHTML, so a new chapter opens scrolled to its
			// first verse.
			setSelectedVerse(_selected, ScrollPosition.TOP);
		}
	}

	//----------------------------------------------------------------------------------------------
	// Private - Members
	//----------------------------------------------------------------------------------------------

	private final Logger _logger = LoggerFactory.getLogger(BookView.class);

	private boolean _bIsPlaylist;
	private boolean _studyTreeShowing;
	private boolean _multiSelectModeEnabled;

	private int _selected;
	private int _defaultStudyTreeHeight;
	private int _selectedVerseIndicatorStyle = INDICATOR_STYLE_HIGHLIGHT;
	private int _selectedVerseTextColor = Color.BLACK;
	private int _selectedVerseIndicatorColor = Color.LTGRAY;

	private StyleableWebView _webView;
	private StudyTreeView _studyTreeView;
	private StudyNotePopup _studyNotePopup;
	private StudyMenuPopup _studyMenuPopup;

	private boolean _studyNotePopupShowing;
	private boolean _studyMenuPopupShowing;

	private boolean _textLoading;
	private boolean _handleDrag;

	private String _html;
	private String _htmlPath;

	private ArrayList<String> _styleSheets;
	private ArrayList<String> _verseIds;
	private ArrayList<Integer> _multiSelectedVerses;

	private GestureDetector _gestureDetector;
	private final GestureDetector.SimpleOnGestureListener _gestureListener = new GestureDetector.SimpleOnGestureListener() {

		@Override
		public boolean onSingleTapUp(MotionEvent e) {

			// Dismiss study note and menu
			if(arePopupsShowing()) {

				dismissPopups();
			}

			return true;
		}

		@Override
		public void onLongPress(MotionEvent e) {

			if(!_multiSelectModeEnabled) {

				// Long-press opens the verse menu only outside multi-select mode, and only for an
				// id that belongs to the loaded chapter.
				getTappedVerseID(verseId -> {

					if(verseId != null) {

						if(_verseIds.contains(verseId)) {

							// Show context menu for the selected verse
							showVerseMenu(verseId);
						}
					}
				});
			}
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

			// _handleDrag is set only when a touch-down lands on the tree's drag handle.
			if(_handleDrag) {

				MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
				e2.getPointerCoords(0, coords);

				// Dragging upward lowers y, which gives a positive delta and a taller tree. For
				// example, moving from y=500 to y=480 adds 20 px.
				int deltaY = (int)(_dragLocation.y - coords.y);

				// Resize the study tree by the drag distance, clamped to this view's height
				int newSize = _studyTreeView.getMeasuredHeight() + deltaY;
				newSize = Math.max(newSize, 0);
				newSize = Math.min(newSize, getMeasuredHeight());

				setStudyTreeHeight(newSize,  false);

				// Deltas are measured from the previous move event, not from the touch-down point.
				_dragLocation = coords;
			}

			return true;
		}
	};

	private MotionEvent.PointerCoords _tapLocation;
	private MotionEvent.PointerCoords _dragLocation;

	private JSResult _jsResult;
	private BookViewClient _client;

	private ArrayList<Integer> _highlights;
	private ArrayList<Boolean> _bookmarkVisibilities;
	private ArrayList<Boolean> _userNoteVisibilities;

	//----------------------------------------------------------------------------------------------
	// Public - Constructors
	//----------------------------------------------------------------------------------------------

	public BookView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);

		setup();
	}

	public BookView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		setup();
	}

	public BookView(Context context) {

		this(context, null);
	}

	public BookView(Context context, AttributeSet attrs) {

		this(context, attrs, 0);
	}

	//----------------------------------------------------------------------------------------------
	// Public - Methods
	//----------------------------------------------------------------------------------------------

	public void applyDarkMode() {

		setTextColor(Color.WHITE);
		setBackgroundColor(getResources().getColor(R.color.bible_dark_mode_background));

		setSelectedVerseTextColor(Color.BLACK);
		setSelectedVerseIndicatorColor(Color.LTGRAY);
		setSelectedVerseIndicatorStyle(INDICATOR_STYLE_HIGHLIGHT);
	}

	public void applyLightMode() {

		setTextColor(Color.BLACK);
		if(AppSettings.getBoolean("useChineseBackgroundColors"))
			setBackgroundColor(getResources().getColor(R.color.cn_cream_color));
		else
			setBackgroundColor(Color.WHITE);

		setSelectedVerseTextColor(Color.BLACK);
		setSelectedVerseIndicatorColor(Color.LTGRAY);
		setSelectedVerseIndicatorStyle(INDICATOR_STYLE_HIGHLIGHT);
	}

	//----------------------------------------------------------------------------------------------
	// Public - Getters / Setters
	//----------------------------------------------------------------------------------------------

	public void setBookClient(BookViewClient client) {

		_client = client;
	}

	public void setMultiSelectModeEnabled(boolean enabled) {

		if(enabled) {

			enableMultiSelectMode(false);
		}
		else {

			disableMultiSelectMode(false);
		}
	}

	public boolean getMultiSelectModeEnabled() {

		return _multiSelectModeEnabled;
	}

	public void setMultiColumn(boolean enabled) {

		// Multi-column is allowed only when the current Bible permits it; otherwise it is forced
		// off.
		if (Library.manager().getCurrentBible() != null && Library.manager().getCurrentBible().getAllowMulticolumn()) {

			_webView.setMulticolumn(enabled);
		} else {

			_webView.setMulticolumn(false);
		}
	}

	public boolean getMultiColumn() {

		return _webView.getMulticolumn();
	}

	@Override
	public void setBackgroundColor(int color) {

		super.setBackgroundColor(color);
		_studyTreeView.setBackgroundColor(color);
	}

	public void setFont(String font, int size) {

		_webView.setFont(font, size);
		_studyTreeView.setFont(font, size);
	}

	public void setTextColor(int color) {

		_webView.setTextColor(color);
		_studyTreeView.setTextColor(color);
	}

	public void setSelectedVerseTextColor(int color) {

		_selectedVerseTextColor = color;

		// Redraw selected verse if different color chosen
		if(_selected != -1) {

			setSelectedVerse(_selected);
		}
	}

	public void setSelectedVerseIndicatorColor(int color) {

		_selectedVerseIndicatorColor = color;

		// Redraw selected verse if different color chosen
		if(_selected != -1) {

			setSelectedVerse(_selected);
		}
	}

	public void setSelectedVerseIndicatorStyle(int style) {

		_selectedVerseIndicatorStyle = style;

		// Redraw selected verse if different style chosen
		if(_selected != -1) {

			setSelectedVerse(_selected);
		}
	}

	public void setBookmarkIndicatorVisibilities(List<Boolean> indicatorVisibilities) {

		// The list is copied, and later index i matches row i. Rows beyond the loaded verses are
		// ignored by the row setters.
		_bookmarkVisibilities = indicatorVisibilities != null ? new ArrayList<>(indicatorVisibilities) : null;

		// Draw indicators if not loading
		if(_bookmarkVisibilities != null && !_textLoading) {

			int i = 0;
			for (boolean showBookmark : _bookmarkVisibilities) {

				setBookmarkIndicatorVisibility(showBookmark, i++);
			}
		}
	}

	public void setUserNoteIndicatorVisibilities(List<Boolean> indicatorVisibilities) {

		_userNoteVisibilities = indicatorVisibilities != null ? new ArrayList<>(indicatorVisibilities) : null;

		// Draw indicators if not loading
		if(_userNoteVisibilities != null && !_textLoading) {

			int i = 0;
			for (boolean showUserNote : _userNoteVisibilities) {

				setUserNoteIndicatorVisibility(showUserNote, i++);
			}
		}
	}

	public void setHighlights(List<Integer> highlights) {

		_highlights = highlights != null ? new ArrayList<>(highlights) : null;

		// Draw highlights if not loading
		if(_highlights != null && !_textLoading) {

			int i = 0;
			for (int color : _highlights) {

				setHighlightColor(color, i);
				// A highlighted verse gets black text so it stays readable on the highlight. A
				// verse without a highlight gets transparent as its text colour.
				setTextColor(color != 0 ? Color.BLACK : Color.TRANSPARENT, i++);
			}
		}
	}

	public List<Integer> getSelectedVerses() {

		ArrayList<Integer> verses;

		if(_multiSelectModeEnabled) {

			verses = new ArrayList<>(_multiSelectedVerses);
		}
		else {

			// Outside multi-select mode, the list holds only _selected, which may be -1 if nothing
			// has been selected yet.
			verses = new ArrayList<>();
			verses.add(_selected);
		}

		Collections.sort(verses);

		return verses;
	}

	public void setSelectedVerse(int position) {

		setSelectedVerse(position, ScrollPosition.NONE);
	}

	public void setSelectedVerse(int position, ScrollPosition scrollPosition) {

		setSelectedVerse(position, scrollPosition, false, false);
	}

	public void setSelectedVerse(int position, ScrollPosition scrollPosition, boolean smoothScroll, boolean allowPlaylistJumpToVerseZero) {

		// Positions outside the loaded chapter are logged and ignored, and the current selection
		// stays.
		if(position >= 0 && position < _verseIds.size()) {

			int oldVerse = _selected;
			_selected = position;

			// Deselect the previous verse
			select(oldVerse, false);

			// Select the new verse
			select(_selected, true);

			// Scroll to the verse
			if(scrollPosition != ScrollPosition.NONE) {

				// Scroll to verse unless:
				// - This is a playlist and we're on verse zero
				//   OR
				// - We're passing in special instruction in this case
				if(allowPlaylistJumpToVerseZero || position != 0 || !_bIsPlaylist) {

					scroll(_selected, scrollPosition, smoothScroll);
				}
			}
		}
		else {

			_logger.warn("Invalid position (" + position + ") passed to setSelected(). Value must be between 0 and " + (_verseIds.size() - 1) + ".");
		}
	}

	public void setStyleSheets(List<String> styleSheets) {

		// _styleSheets is changed in place and shared with the study tree.
		_styleSheets.clear();

		if(styleSheets != null) {

			_styleSheets.addAll(styleSheets);
		}

		// Add style that disables user selection
		_styleSheets.add("/android_asset/html/no_user_selection.css");

		_studyTreeView.setStyleSheets(_styleSheets);
	}

	public void setHTMLPath(String HTMLPath) {

		_htmlPath = HTMLPath;
		_studyTreeView.setHTMLPath(_htmlPath);
	}

	public void setHTML(String html, boolean isPlaylist, boolean isRTL) {

		// Dismiss any popups
		dismissPopups();

		// When loading chapter, reset selection to top verse
		_selected = 0;

		if(html != _html) {

			_html = prepareHtml(html);
		}

		_bIsPlaylist = isPlaylist;
		// While _textLoading is true, indicator and highlight setters only store their lists until
		// onPageFinished.
		_textLoading = true;
		_webView.setHTML(_html, _styleSheets, _htmlPath, isRTL);
	}

	//----------------------------------------------------------------------------------------------
	// Private - Lifecycle Methods
	//----------------------------------------------------------------------------------------------

	private void setup() {

		// In the layout editor no children are created, so every member that uses them stays null.
		if(!isInEditMode()) {

			_styleSheets = new ArrayList<>();
			_verseIds = new ArrayList<>();

			// Create web view
			_webView = new StyleableWebView(getContext());
			_webView.setBackgroundColor(Color.TRANSPARENT);
			_webView.setWebViewClient(new BookViewWebClient());
			// The page script reaches these objects as "Android" and "result".
			_webView.addJavascriptInterface(new BookViewWebInterface(), "Android");
			_webView.setOnScrollListener(this);
			addView(_webView, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

			// Attach JS result interface
			_jsResult = new JSResult();
			_webView.addJavascriptInterface(_jsResult, "result");

			// Create gesture detector
			_gestureDetector = new GestureDetector(null, _gestureListener);
			_tapLocation = new MotionEvent.PointerCoords();

			// Create study tree view
			_studyTreeView = new StudyTreeView(getContext());
			_studyTreeView.setStudyTreeClient(new BookViewStudyTreeViewClient());
			// The tree starts at height 0, which means closed, and is pinned to the bottom.
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0);
			layoutParams.addRule(ALIGN_PARENT_BOTTOM);
			addView(_studyTreeView, layoutParams);

			_multiSelectModeEnabled = false;
			_multiSelectedVerses = new ArrayList<>();

			// Computed when the study tree is first opened
			_defaultStudyTreeHeight = -1;

			// Nothing selected yet
			_selected = -1;
		}
	}

	//----------------------------------------------------------------------------------------------
	// Protected - Lifecycle Methods
	//----------------------------------------------------------------------------------------------

	@Override
	protected void onDetachedFromWindow() {

		super.onDetachedFromWindow();

		// Clean up study tree
		_studyTreeView.clear();
	}

	//----------------------------------------------------------------------------------------------
	// Public - Interface Methods
	//----------------------------------------------------------------------------------------------

	@Override
	public void onScroll(int scrollX, int scrollY, int oldX, int oldY) {

		if(_client != null) {

			_client.onScroll(scrollX, scrollY, oldX, oldY);
		}
	}

	@Override
	public void onScrollFinished() {

		if(_client != null) {

			_client.onScrollFinished();
		}
	}

	@Override
	public void onSwipeDown() {

		if(_client != null) {

			_client.onSwipeDown();
		}
	}

	@Override
	public void onSwipeUp() {

		if(_client != null) {

			_client.onSwipeUp();
		}
	}

	//----------------------------------------------------------------------------------------------
	// Public - Overridden Methods
	//----------------------------------------------------------------------------------------------

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {

		// Get the action that was done on this touch event
		if(ev.getPointerCount() == 1) {

			switch(ev.getAction() & MotionEvent.ACTION_MASK) {

				case MotionEvent.ACTION_DOWN: {

					// Get location so we know if the study tree should be dragged
					ev.getPointerCoords(0, _tapLocation);

					// Handle drag if we're touching the draggable part of the study tree
					if(_studyTreeView.isPointDraggable(_tapLocation)) {

						// Save the drag location so we can compare against it in onScroll
						_dragLocation = _tapLocation;

						// Drag this view with the study tree view
						_handleDrag = true;
						return true;
					} else {

						// This touch is not on the drag handle, so it must not resize the tree
						_handleDrag = false;

						// Forward event to gesture detector
						_gestureDetector.onTouchEvent(ev);
					}

					break;
				}

				default: {

					// Forward event to gesture detector
					_gestureDetector.onTouchEvent(ev);
				}
			}
		}

		// Apart from a drag start, touches are never intercepted, so the web view still gets taps,
		// links and scrolling.
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {

		// A drag that starts on the drag handle is intercepted above, so its moves arrive here
		if(_handleDrag && (ev.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_MOVE) {

			_gestureListener.onScroll(null, ev, 0, 0);
		}

		return _handleDrag || super.onTouchEvent(ev);
	}

	@Override
	public boolean performClick() {

		super.performClick();

		return true;
	}

	//----------------------------------------------------------------------------------------------
	// Public - Override Helper Methods
	//----------------------------------------------------------------------------------------------

	public void onCustomViewHidden() {

		// Pass custom view hidden event to our internal study tree
		_studyTreeView.onCustomViewHidden();
	}

	//----------------------------------------------------------------------------------------------
	// Private - Action Methods
	//----------------------------------------------------------------------------------------------

	private void handleVerseClick(String verseId) {

		// Transform the ID into a row
		int row = _verseIds.indexOf(verseId);

		// -1 means the id is not among the ids taken from the current chapter's HTML.
		if(row != -1) {

			if(_multiSelectModeEnabled) {

				// Select the verse so we can review in multi-select mode.
				updateMultiSelectState(row);
			}
			else {

				if(_client != null) {

					_client.onVerseSelected(row);
				}

				// If the study tree view is showing, populate with cross references
				if(_studyTreeShowing) {

					handleXrefClick(verseId);
				}
			}
		}
		else {

			_logger.warn("Invalid id (" + verseId + ") passed to handleVerseClick().");
		}
	}

	private void handleVerseMenuClick(String url) {

		// Get the ID
		String id = StudyNoteUtils.getXrefVerseId(url);

		// If ID provided, show the study note
		if(id != null && id.length() > 0) {

			showStudyNote(url);
		}
	}

	private void showStudyNote(String theUrl) {

		// Check if the note is in-text
		boolean isVerseMenuNote = theUrl.startsWith("//verse_menu:");
		String verseID = null;

		// In-text menu notes carry the verse id in their URL. Other study notes find their verse
		// by asking the page what was tapped.
		if(isVerseMenuNote) {

			verseID = StudyNoteUtils.getXrefVerseId(theUrl);
			theUrl = StudyNoteUtils.convertXrefToURL(theUrl, _htmlPath);

			// Nothing to show if there is no note URL, no Bible extensions and no user notes
			if(theUrl == null && !hasBibleExtensions(verseID) && !hasUserNotes(verseID)) {

				return;
			}
		}

		// Extract study note from file
		String note = StudyNoteUtils.extract(theUrl);

		StudyNoteUtils.NoteType type = StudyNoteUtils.getType(note);

		if(verseID != null) {

			final String finalTheUrl = theUrl;
			showStudyNote(verseID, finalTheUrl, type, note);
		}
		else {

			final String finalTheUrl = theUrl;
			getTappedVerseID(verseId -> showStudyNote(verseId, finalTheUrl, type, note));
		}
	}

	/**
	 * @param theUrl The URL of the note
	 * @param note The text of the note. Note may be null
	 * @param verseID The ID of the verse the user clicked
	 */
	private void showStudyNote(String verseID, String theUrl, StudyNoteUtils.NoteType type, String note) {

		BiblePosition thePosition = getPositionFromVerseID(verseID);

		// A popup is shown only when billing allows the study content. Otherwise the note falls
		// through to the inline path below.
		if(type == StudyNoteUtils.NoteType.POPUP && Managers.get(BillingManager.class).checkStudyAllowed(getContext(), thePosition, theUrl)) {

			showPopupStudyNote(note);
		}
		else { // Don't show inline notes if there are no study notes and no Bible extensions

			boolean hasExtensions = hasBibleExtensions(verseID) || hasUserNotes(verseID);

			// With no extensions or user notes, the inline tree opens only for an allowed note
			// that has text.
			if(!hasExtensions && Managers.get(BillingManager.class).checkStudyAllowed(getContext(), thePosition, theUrl)) {

				if(note != null) {

					showInlineStudyNote(note, verseID, null);
				}
			}
			else if(hasExtensions) {

				// The trailing true selects the extension form of the check. When that fails, a
				// purchase message is shown in place of the note.
				boolean checkExtensionAllowed = Managers.get(BillingManager.class).checkStudyAllowed(getContext(), thePosition, theUrl, true);

				if(note != null && !checkExtensionAllowed)
					showInlineStudyNote("<br><b><center><h2>**** " + getContext().getString(R.string.purchase_required_to_view_study_notes_string) + " ****</h2></center></b><br><br>", verseID, thePosition);
				else
					showInlineStudyNote(note, verseID, thePosition);
			}
		}
	}

	private BiblePosition getPositionFromVerseID(String verseID) {

		BiblePosition thePosition;

		// Without a client, the position is parsed from the verse id string.
		if(_client != null) {

			int row = _verseIds.indexOf(verseID);
			thePosition = _client.getBiblePositionForVerseIndex(row);
		}
		else {

			// Parse the position manually
			thePosition = StudyNoteUtils.positionFromVerseID(verseID);
		}

		return thePosition;
	}

	private void showPopupStudyNote(String note) {

			// Hide existing popup
			dismissPopups();

			getLastTouchPointRect(rectString -> {

				// Create note
				_studyNotePopup = new StudyNotePopup(getContext());
				_studyNotePopup.setNote(note);
				_studyNotePopup.showAtLocation(BookView.this, rectFromString(rectString));

				_studyNotePopupShowing = true;
			});
	}

	private void showInlineStudyNote(String note, String verseID, BiblePosition position) {

		// Load the note into the study tree view
		int row = _verseIds.indexOf(verseID);

		String title = null;

		if(row != -1 && _client != null) {

			title = _client.getVerseTitle(row);
		}

		// StudyTreeView expects a URL, so the verse ID is passed as the anchor of a dummy link
		_studyTreeView.loadNote(note, title, "dummy://link/#" + verseID, position);

		// If study tree view is closed, open it up
		if(_studyTreeView.getLayoutParams().height == 0) {

			// Default to 40% of this view's height
			if(_defaultStudyTreeHeight == -1) {

				_defaultStudyTreeHeight = (int)(getMeasuredHeight() / 2.5);
			}

			setStudyTreeHeight(_defaultStudyTreeHeight, true);
		}
	}

	/**
	 * Determine if the specified verse has Bible Extensions
	 *
	 * @param verseID The ID of the verse the user clicked
	 */
	private boolean hasBibleExtensions(String verseID) {

		if (_client != null) {

			// indexOf returns -1 for an unknown id. That -1 is passed on to the client, whose
			// contract allows it to return null.
			int row = _verseIds.indexOf(verseID);
			BiblePosition thePosition = _client.getBiblePositionForVerseIndex(row);

			if (thePosition != null && !thePosition.isEmpty()) {

				return Managers.get(BibleExtensionManager.class).isContentAvailableForPosition(thePosition);
			}
		}

		return false;
	}

	/**
	 * Determine if the specified verse has User Notes
	 *
	 * @param verseID The ID of the verse the user clicked
	 */
	private boolean hasUserNotes(String verseID) {

		if (_client != null) {

			int row = _verseIds.indexOf(verseID);
			BiblePosition thePosition = _client.getBiblePositionForVerseIndex(row);

			if (thePosition != null && !thePosition.isEmpty()) {

				return Managers.get(UserContentManager.class).getUserNote(thePosition) != null;
			}
		}

		return false;
	}

	/**
	 * Display menu of actions which can be performed on a specific verse
	 *
	 * @param verseID The ID of the verse the user clicked
	 */
	private void showVerseMenu(String verseID) {

		// Hide existing menu
		dismissPopups();

		// Get the cross reference to check if we should show the study menu option
		getLastTouchPointRect(point -> getXref(verseID, xRef -> {

			// Determine if we should show the xref button
			boolean showXref = !TextUtils.isEmpty(xRef) || hasBibleExtensions(verseID) || hasUserNotes(verseID);

			// Create new menu
			_studyMenuPopup = new StudyMenuPopup(getContext());
			_studyMenuPopup.setXrefButtonVisible(showXref);
			// Popups are dismissed before the action runs, so actions that open a new popup are
			// not closed by it.
			_studyMenuPopup.setOnClickListener((v, id) -> {

				// Once a menu item is selected, hide the menu
				dismissPopups();

				// Handle the selected menu item
				handleMenuClick(verseID, id);
			});
			_studyMenuPopup.showAtLocation(BookView.this, rectFromString(point));

			_studyMenuPopupShowing = true;
		}));
	}

	/**
	 * Handle clicking on a menu item
	 *
	 * @param verseID The ID of the verse the user clicked
	 * @param menuItemId The ID of the menu item which was clicked
	 */
	private void handleMenuClick(String verseID, int menuItemId) {

		if(menuItemId == R.id.study_menu_bookmark_button) {

			handleBookmarkClick(verseID);
		}
		else if(menuItemId == R.id.study_menu_highlight_button) {

			handleHighlightClick(verseID);
		}
		else if(menuItemId == R.id.study_menu_user_note_button) {

			handleUserNoteClick(verseID);
		}
		else if(menuItemId == R.id.study_menu_xref_button) {

			handleXrefClick(verseID);
		}
		else if(menuItemId == R.id.study_menu_share_button) {

			handleVerseShare(verseID);
		}
		else if(menuItemId == R.id.study_menu_multi_select_button) {

			handleMultiSelect();
		}
	}

	/**
	 * Handle clicking on the Share button
	 *
	 * @param verseID The ID of the verse the user clicked
	 */
	private void handleVerseShare(String verseID) {

		if(_client != null) {

			int row = _verseIds.indexOf(verseID);
			_client.onShareVerseRequest(row);
		}
	}

	/**
	 * Handle clicking on the Bookmark button
	 *
	 * @param verseID The ID of the verse the user clicked
	 */
	private void handleBookmarkClick(String verseID) {

		if(_client != null) {

			int row = _verseIds.indexOf(verseID);
			_client.onBookmarkRequest(row);
		}
	}

	private void handleHighlightClick(String verseId) {

		if(_client != null) {

			int row = _verseIds.indexOf(verseId);
			_client.onHighlightRequest(row);
		}
	}

	private void handleUserNoteClick(String verseId) {

		if(_client != null) {

			int row = _verseIds.indexOf(verseId);
			_client.onUserNoteRequest(row);
		}
	}

	private void handleXrefClick(final String verseID) {

		// Get the cross reference
		getXref(verseID, xRef -> showStudyNote("//verse_menu:" + verseID + ":xref:" + xRef));
	}

	public void showTree() {
		if (_selected > -1 && _selected < _verseIds.size()) {
			String verseID = _verseIds.get(_selected);
			handleXrefClick(verseID);
		}
	}

	private void handleMultiSelect() {

		// Enable multi select mode
		enableMultiSelectMode(true);
	}

	/**
	 * Does nothing if multi-select mode is already on. Only requests made from the verse menu tell
	 * the client; the public setter does not.
	 */
	private void enableMultiSelectMode(boolean bNotifyClient) {

		if(!_multiSelectModeEnabled) {

			// Hide the study tree
			setStudyTreeHeight(0, true);

			// Set the enabled flag
			_multiSelectModeEnabled = true;

			// Add the current selection
			_multiSelectedVerses.clear();
			// Starts the multi-selection with the current single selection.
			updateMultiSelectState(_selected);

			if(bNotifyClient && _client != null) {

				_client.onMultiSelectEnabled();
			}
		}
	}

	private void disableMultiSelectMode(boolean bNotifyClient) {

		if(_multiSelectModeEnabled) {

			// Set the enabled flag
			_multiSelectModeEnabled = false;

			// Remove the selection
			while(_multiSelectedVerses.size() > 0) {

				updateMultiSelectState(_multiSelectedVerses.get(0));
			}

			// Restore selected verse styling, which clearing the multi selection removes
			setSelectedVerse(_selected);

			if(bNotifyClient && _client != null) {

				_client.onMultiSelectDisabled();
			}
		}
	}

	/**
	 * Toggles one row in or out of the multi-selection. The underline is always cleared, and the
	 * background is set to the multi-select colour or reset to 0. The argument is a row index, not
	 * a verse id string.
	 */
	private void updateMultiSelectState(int verseId) {

		setUnderlineColor(0, verseId);

		if(_multiSelectedVerses.contains(verseId)) {

			// The cast to Integer removes by value. Without it, remove(int) would remove by index.
			_multiSelectedVerses.remove((Integer)verseId);
			setBackgroundColor(0, verseId);
		}
		else {

			_multiSelectedVerses.add(verseId);
			setBackgroundColor(getContext().getResources().getColor(R.color.book_view_multi_select_verse_bg_color), verseId);
		}
	}

	public boolean arePopupsShowing() {

		return _studyNotePopupShowing || _studyMenuPopupShowing;
	}

	public void dismissPopups() {

		// Hide note popup
		if(_studyNotePopup != null) {

			_studyNotePopup.dismiss();
			_studyNotePopup = null;
		}

		// Hide menu popup
		if(_studyMenuPopup != null) {

			_studyMenuPopup.dismiss();
			_studyMenuPopup = null;
		}

		_studyNotePopupShowing = false;
		_studyMenuPopupShowing = false;
	}

	/**
	 * Resizes the bottom study tree and pushes up the web view's content to match. A height of 0
	 * closes the tree. Nothing happens if the layout height already equals the target.
	 */
	private void setStudyTreeHeight(int height, boolean animate) {

		ViewGroup.MarginLayoutParams treeParams = (ViewGroup.MarginLayoutParams)_studyTreeView.getLayoutParams();
		ViewGroup.MarginLayoutParams webParams = (ViewGroup.MarginLayoutParams)_webView.getLayoutParams();

		// This flag changes right away, before any animation finishes, so a verse click during the
		// collapse no longer loads cross references.
		_studyTreeShowing = (height != 0);

		if(treeParams.height != height) {

			if(animate) {

				// The animation starts from the measured height, not from the layout height. This
				// gives a smooth start even if an earlier animation or drag left the two out of
				// step.
				ValueAnimator animator = ValueAnimator.ofInt(_studyTreeView.getMeasuredHeight(), height);
				animator.setDuration(250).addUpdateListener(valueAnimator -> {

					treeParams.height = (int)valueAnimator.getAnimatedValue();
					// The web view's bottom margin follows the tree height so that the text is
					// never hidden behind the tree.
					webParams.setMargins(0, 0, 0, treeParams.height);

					_studyTreeView.setLayoutParams(treeParams);
					_webView.setLayoutParams(webParams);
				});
				animator.addListener(new AnimatorListenerAdapter() {

					@Override
					public void onAnimationEnd(Animator animation) {

						// Clear the study tree if it's covered up
						if(treeParams.height == 0) {

							_studyTreeView.clear();
						}
					}
				});
				animator.start();
			}
			else {

				treeParams.height = height;
				_studyTreeView.setLayoutParams(treeParams);
				webParams.setMargins(0, 0, 0, height);
				_webView.setLayoutParams(webParams);
			}
		}
	}

	/**
	 * Called from onPageFinished, before the selection is restored.
	 */
	private void finishTextLoading() {

		// Get out of loading state
		_textLoading = false;

		// Bookmarks, User Notes, and highlights may have been set while the text was loading.
		// Bookmarks, User Notes, and highlights can't be set until loading is finished, so if necessary, set them.
		setBookmarkIndicatorVisibilities(_bookmarkVisibilities);
		setUserNoteIndicatorVisibilities(_userNoteVisibilities);
		setHighlights(_highlights);
	}

	//----------------------------------------------------------------------------------------------
	// Private - Helper Methods
	//----------------------------------------------------------------------------------------------

	private String prepareHtml(String bibleText) {

		// appendReplacement and appendTail in this API level take a StringBuffer.
		StringBuffer result = new StringBuffer();

		if(bibleText != null && !bibleText.isEmpty()) {

			// Compile pattern for verse matching
			Pattern versePattern = Pattern.compile("<verse .*?id=\"(.*?)\".*?>.*?</verse>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
			Matcher matcher;
			matcher = versePattern.matcher(bibleText);

			// Empty id list
			_verseIds.clear();

			// Process matches
			while(matcher.find()) {

				// Get id
				String verseId = matcher.group(1);
				_verseIds.add(verseId);

				// Build replacement
				String match = matcher.group();
				// Only the first '>' in the match is replaced, which closes the opening <verse
				// ...> tag. The click handler is added as the tag's last attribute.
				String replacement = match.replaceFirst(">", " onclick=\"verseClick(this.id);\">");

				// Append replacement to buffer
				matcher.appendReplacement(result, replacement);
			}

			// Append the tail of the text to the buffer
			matcher.appendTail(result);
		}
		else {

			_logger.warn("Null or empty string passed to prepareHTML() - Probably not right.");
		}

		return result.toString();
	}

	/**
	 * Applies or clears the selection styling for one row. Only one of background, underline or
	 * bold is set, chosen by _selectedVerseIndicatorStyle; the other two are reset. Deselecting
	 * resets all three and sets the text colour to 0.
	 */
	private void select(final int row, final boolean select) {
		// _highlights is indexed by the same row as _verseIds. A colour of 0 means the verse has
		// no highlight.
		boolean bHasHighlight = _highlights != null && _highlights.get(row) != 0;
		if(select && _selectedVerseIndicatorStyle == INDICATOR_STYLE_HIGHLIGHT) {
			setBackgroundColor(_selectedVerseIndicatorColor, row);
			setUnderlineColor(0, row);
			setBold(false, row);
		} else if(select && _selectedVerseIndicatorStyle == INDICATOR_STYLE_UNDERLINE) {
			setBackgroundColor(0, row);
			setUnderlineColor(_selectedVerseIndicatorColor, row);
			setBold(false, row);
		} else if (select && _selectedVerseIndicatorStyle == INDICATOR_STYLE_BOLD) {
			setBackgroundColor(0, row);
			setUnderlineColor(0, row);
			setBold(true, row);
		} else {
			setBackgroundColor(0, row);
			setUnderlineColor(0, row);
			setBold(false, row);
		}

		if (select) {
			// A verse that already has a highlight colour keeps it as its background. For any
			// style but bold, the selection is shown by an underline in the indicator colour
			// instead, so the highlight is not covered up.
			if (bHasHighlight && _selectedVerseIndicatorStyle != INDICATOR_STYLE_BOLD) {
				setBackgroundColor(0, row);
				setUnderlineColor(_selectedVerseIndicatorColor, row);
			}
			//-----------------------------------------------------------------------
			// Make sure the _selectedVerseColor is not the same color as text color
			//-----------------------------------------------------------------------
			if (_selectedVerseTextColor == _webView.getTextColor()) {

				// The selected text colour is nudged off the page text colour by one step per
				// channel; a zero channel goes up to 1 instead, so no channel goes below zero. For
				// example, black (0,0,0) on black text becomes (1,1,1), and white (255,255,255)
				// becomes (254,254,254). The new value is kept in _selectedVerseTextColor, so
				// later selections reuse it.
				_selectedVerseTextColor = Color.argb(255,
						Color.red(_selectedVerseTextColor) != 0 ? Color.red(_selectedVerseTextColor) - 1 : 1,
						Color.green(_selectedVerseTextColor) != 0 ? Color.green(_selectedVerseTextColor) - 1 : 1,
						Color.blue(_selectedVerseTextColor) != 0 ? Color.blue(_selectedVerseTextColor) - 1 : 1);
			}
			setTextColor(_selectedVerseTextColor, row);

		} else {

			setTextColor(0, row);
		}
	}

	private void scroll(int row, ScrollPosition scrollPosition, boolean smoothScroll) {

		if(row >= 0 && row < _verseIds.size()) {

			_webView.scroll(scrollPosition.toString(), "#" + _verseIds.get(row), smoothScroll);
		}
	}

	private void setBackgroundColor(int color, int row) {

		if(row >= 0 && row < _verseIds.size()) {

			_webView.setBackgroundColor(color, "#" + _verseIds.get(row));
		}
	}

	private void setUnderlineColor(int color, int row) {

		if(row >= 0 && row < _verseIds.size()) {

			_webView.setUnderlineColor(color, "#" + _verseIds.get(row) + " verse_body");
		}
	}

	private void setTextColor(int color, int row) {

		if(row >= 0 && row < _verseIds.size()) {

			_webView.setTextColor(color, "#" + _verseIds.get(row));
		}
	}

	private void setBold(boolean set, int row) {

		if(row >= 0 && row < _verseIds.size()) {

			_webView.setBold(set, "#" + _verseIds.get(row));
		}
	}

	private void setBookmarkIndicatorVisibility(boolean show, int row) {

		if(row >= 0 && row < _verseIds.size()) {

			// Show or hide the display of this verse's bookmark indicator
			_webView.loadUrl("javascript:" + "setElementBookmarkIndicatorVisible(\"#" + _verseIds.get(row) + "\", " + show + ")");
		}
	}

	private void setUserNoteIndicatorVisibility(boolean show, int row) {

		if(row >= 0 && row < _verseIds.size()) {

			// Show or hide the display of this verse's user notes indicator
			_webView.loadUrl("javascript:" + "setElementNotesIndiciatorVisible(\"#" + _verseIds.get(row) + "\", " + show + ")");
		}
	}

	private void setHighlightColor(int color, int row) {

		if(row >= 0 && row < _verseIds.size()) {

			_webView.setBackgroundColor(color, "#" + _verseIds.get(row) + " verse_body");
		}
	}

	private void getTappedVerseID(JSResult.OnResultListener listener) {

		if(listener != null) {

			// The touch point is stored in pixels, but the page script works in dips.
			int x = PixelUtils.toDip((int) _tapLocation.x);
			int y = PixelUtils.toDip((int) _tapLocation.y);

			// Execute JS method. This will return the verse id to a callback
			_jsResult.setOneShotOnResultListener(listener);
			// Runs in the page. The verse id arrives later through the "result" interface, not as
			// a return value of this call.
			_webView.loadUrl("javascript:result.setResult(getVerseIdAtPoint(" + x + "," + y + "))");
		}
	}

	private void getLastTouchPointRect(JSResult.OnResultListener listener) {

		if(listener != null) {

			int x = PixelUtils.toDip((int) _tapLocation.x);
			int y = PixelUtils.toDip((int) _tapLocation.y);

			// Execute JS method. This will return the element's rect to a callback
			_jsResult.setOneShotOnResultListener(listener);
			_webView.loadUrl("javascript:result.setResult(getRectAtPoint(" + x + "," + y + "))");
		}
	}

	private void getXref(String verseID, JSResult.OnResultListener listener) {

		if(listener != null) {

			// Execute JS method. This will return the verse's cross reference link to a callback
			_jsResult.setOneShotOnResultListener(listener);
			// The verse id is used as a CSS id selector inside a quoted JS string.
			_webView.loadUrl("javascript:result.setResult(getXrefLinkForElement(\"#" + verseID + "\"))");
		}
	}

	private Rect rectFromString(String rectString) {

		Rect rect = new Rect();
		// The string must be "x,y,width,height" in dips. The values are converted to pixels, and
		// right and bottom are found by adding the width and height. For example, "10,20,30,40"
		// gives left 10, top 20, right 40 and bottom 60 in dips before scaling. With any other
		// number of parts, an empty Rect is returned.
		String[] rectValues = rectString.split(",");

		if(rectValues.length == 4) {

			rect.left = PixelUtils.fromDip((int) Float.parseFloat(rectValues[0]));
			rect.top = PixelUtils.fromDip((int) Float.parseFloat(rectValues[1]));
			rect.right = rect.left + PixelUtils.fromDip((int) Float.parseFloat(rectValues[2]));
			rect.bottom = rect.top + PixelUtils.fromDip((int) Float.parseFloat(rectValues[3]));
		}

		return rect;
	}

	private String fixURL(String theUrl) {
	    // Convert verse menu links to the "//verse_menu:" form
	    if(theUrl.startsWith("ab://verse_menu/")) {

            theUrl = theUrl.replace("ab://verse_menu/", "//verse_menu:");

            // If URL ends with slash, remove it
            if(theUrl.endsWith("/")) {

                theUrl = theUrl.substring(0, theUrl.length() - 1);
            }
        }

        // Turns the escaped '%23' back into '#' so that anchor fragments in the URL can be read.
        theUrl = theUrl.replaceAll("%23", "#");

	    return theUrl;
    }
}
