/*
 * Shows study notes in a StyleableWebView under a navigation bar with title, back, forward and
 * close controls and a drag splitter. loadNote takes the given HTML and appends sections for the
 * Bible extensions and the user's own note at a Bible position. It then pushes the result onto an
 * in-memory back/forward history whose entries also store scroll offsets. Links tapped in the page
 * go to a StudyTreeViewClient first. Any link the client declines becomes a new note through
 * StudyNoteUtils and is pushed onto the same history. The client also receives close requests,
 * title taps and full-screen custom views.
 */
package com.jalrafen.audiobible.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.activity.HistoryActivity;
import com.jalrafen.audiobible.data.bible.BiblePosition;
import com.jalrafen.audiobible.data.bibleextensions.BibleExtension;
import com.jalrafen.audiobible.data.bibleextensions.BibleExtensionManager;
import com.jalrafen.audiobible.data.usercontent.UserContentManager;
import com.jalrafen.audiobible.data.usercontent.UserNote;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.util.FileUtils;
import com.jalrafen.audiobible.util.StudyNoteUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class StudyTreeView extends FrameLayout implements View.OnClickListener {

    /**
     * Optional, and every use checks for null. Without a client, every link is handled internally
     * and close does nothing.
     */
    private StudyTreeViewClient _client;
    private ArrayList<String> _styleSheets;
    /**
     * Base folder passed when rendering pages, and used to rewrite asset links in
     * shouldOverrideUrlLoading.
     */
    private String _htmlPath;

    private View _navBar;
    private TextView _textView;
    private ImageButton _backButton;
    private ImageButton _forwardButton;
    private StyleableWebView _webView;
    private View _splitter;

    /**
     * Position whose extensions and user note are appended; it is carried along to notes opened
     * from links.
     */
    private BiblePosition _biblePositionForExtensions;

    /**
     * Passed to the client when the title is tapped, and kept across link navigation.
     */
    private String _returnURL;

    /**
     * Set only while the client shows a custom view; onCustomViewHidden hands it back to the
     * WebView.
     */
    WebChromeClient.CustomViewCallback _customViewCallback;
    /**
     * Rendered HTML of visited notes. _historyIndex points at the entry shown and is -1 when the
     * history is empty.
     */
    private ArrayList<HistoryEntry> _history;
    private int _historyIndex;

    public static abstract class StudyTreeViewClient {
        /**
         * Returning false by default means the view loads every tapped link itself.
         */
        public boolean shouldHandleURL(String URL) { return false; }
        public void onShowCustomView(View view) { }
        public void onHideCustomView() { }
        public void onClose() { }
    }

    public StudyTreeView(Context context) {
        this(context, null);
    }

    public StudyTreeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StudyTreeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    private void initialize() {
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.study_tree, this, true);

        // In the layout editor only the layout is inflated, and every field below stays null.
        if (!isInEditMode()) {
            // Initialize styleable webview
            _webView = findViewById(R.id.tree_webview);
            _webView.setBackgroundColor(Color.TRANSPARENT);
            _webView.setWebViewClient(new StudyTreeViewWebViewClient());
            _webView.setWebChromeClient(new StudyTreeViewWebChromeClient());

            // Initialize splitter
            _splitter = findViewById(R.id.tree_splitter);
            _splitter.setContentDescription(getContext().getString(R.string.tree_splitter_drag_content_description));

            // Initialize navbar and textview presser action
            _navBar = findViewById(R.id.tree_nav_bar);
            View navbarTitle = findViewById(R.id.tree_nav_title);
            navbarTitle.setOnClickListener(this);
            // Long-pressing the title opens HistoryActivity instead of handing over the return
            // URL.
            navbarTitle.setOnLongClickListener(v -> {
                getContext().startActivity(new Intent(getContext(), HistoryActivity.class));
                return true;
            });
            _textView = findViewById(R.id.tree_nav_title_textview);

            // Initialize buttons
            _backButton = findViewById(R.id.tree_nav_back_button);
            _backButton.setEnabled(false);
            _backButton.setContentDescription(getContext().getString(R.string.tree_back_button_content_description));
            _backButton.setOnClickListener(this);
            _forwardButton = findViewById(R.id.tree_nav_forward_button);
            _forwardButton.setEnabled(false);
            _forwardButton.setContentDescription(getContext().getString(R.string.tree_forward_button_content_description));
            _forwardButton.setOnClickListener(this);
            ImageButton closeButton = findViewById(R.id.tree_nav_close_button);
            closeButton.setOnClickListener(this);
            closeButton.setContentDescription(getContext().getString(R.string.close));

            _styleSheets = new ArrayList<>();

            clearHistory();
        }
    }

    public void setFont(String family, int size) {
        _webView.setFont(family, size);
    }

    public void setTextColor(int color) {
        _webView.setTextColor(color);
    }

    public void setStudyTreeClient(StudyTreeViewClient client) {
        _client = client;
    }

    public void setStyleSheets(List<String> styleSheets) {
        // The list is copied, so later changes to the caller's list do not affect pages rendered
        // afterwards.
        _styleSheets = new ArrayList<>(styleSheets);
    }

    public void setHTMLPath(String htmlPath) {
        _htmlPath = htmlPath;
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();

        if (viewId == R.id.tree_nav_title) {
            // The boolean result is ignored; the tap only hands the return URL to the client.
            if (_client != null) _client.shouldHandleURL(_returnURL);
        }
        else if (viewId == R.id.tree_nav_back_button) {
            moveHistoryBack();
        }
        else if (viewId == R.id.tree_nav_forward_button) {
            moveHistoryForward();
        }
        else if (viewId == R.id.tree_nav_close_button) {
            if (_client != null) _client.onClose();
        }
    }

    public void setControlsHidden(boolean hidden) {
        _navBar.setVisibility(hidden ? GONE : VISIBLE);
        _splitter.setVisibility(hidden ? GONE : VISIBLE);
    }

    public void clear() {
        _webView.loadUrl("about:blank");
        _textView.setText(null);

        _returnURL = null;
        _biblePositionForExtensions = null;

        // Resets the history, so the next loadNote starts again at index 0.
        clearHistory();
    }

    public void loadNote(String HTML) {
        // Keeps the current history and clears the title, return URL and position.
        loadNote(HTML, null, null,false,null);
    }

    public void loadNote(String HTML, String title, String returnURL, BiblePosition bp) {
        // Starts a fresh history, so Back cannot return to notes from an earlier call.
        loadNote(HTML, title, returnURL,true, bp);
    }

    private void loadNote(String HTML, String title, String returnURL, boolean wipeHistory, BiblePosition bp) {
        if (wipeHistory) clearHistory();

        _textView.setText(title);

        _returnURL = returnURL;
        _biblePositionForExtensions = bp;

        Map<String, List<BibleExtension>> grouped = Managers.get(BibleExtensionManager.class).getExtensionsForPositionGroupedBySource(_biblePositionForExtensions);

        if (grouped != null && grouped.size() > 0) {
            if (HTML == null) HTML = "";
            // The separator goes only between existing note text and the first appended section.
            // After a section the HTML ends with </xref_block>, so no separator follows it.
            if (HTML.length() > 0 && !HTML.endsWith("</xref_block>")) HTML += "<br><br>";
            for (List<BibleExtension> group : grouped.values()) {
                // Adds one section per source, titled from the first extension in its group.
                HTML += String.format("<xref_section><xref_section_header><xref_section_title>%s</xref_section_title></xref_section_header>", group.get(0).get_extensionSource());

                for (BibleExtension extension : group) {
                    if (extension.get_type().equalsIgnoreCase("text")) {
                        HTML += String.format("<xref_item>%s<br>%s</xref_item>", extension.get_title(), extension.get_description());
                    }
                    else if (extension.get_type().equalsIgnoreCase("note")) {
                        HTML += String.format("<xref_item>%s</xref_item>", extension.get_description());
                    }
                    else {
                        // Locale.US keeps the ID in ASCII digits whatever the device locale.
                        String url = String.format(Locale.US, "bibleext://%d", extension.get_id());
                        HTML += String.format("<xref_item><img src='%s' style='width:48px;height:48px;' align='center'/>&nbsp;&nbsp;&nbsp;<a href='%s'>%s</a></xref_item>", extension.get_imageUrl(), url, extension.get_title());
                    }
                }

                HTML += "</xref_section></xref_block>";
            }
        }

        // The user's note is appended after the extension sections, so it is the last section
        // shown.
        HTML = getUserNotes(HTML, _biblePositionForExtensions);

        // New entries start at offset 0; onPageFinished scrolls to the stored offset.
        addHistoryEntry(new HistoryEntry(HTML, 0));
        // Saves the current scroll, then moves to the entry just added. From an empty history the
        // index goes from -1 to 0; a link followed from entry 0 moves it to 1.
        moveHistoryForward();
    }

    private String getUserNotes(String HTML, BiblePosition bp) {
        if (HTML == null) HTML = "";
        if (bp != null) {
            UserNote userNote = Managers.get(UserContentManager.class).getUserNote(bp);
            if (userNote != null) {
                // Adds a separator only after bare note text, as in loadNote.
                if (HTML.length() > 0 && !HTML.endsWith("</xref_block>")) HTML += "<br><br>";
                HTML += String.format("<xref_section><xref_section_header><xref_section_title>%s</xref_section_title></xref_section_header>", getContext().getString(R.string.my_notes_tree_title));
                // Newlines in the note become <br> so its line breaks survive in HTML.
                HTML += String.format("<xref_item>%s</xref_item>", userNote.text.replace("\n", "<br>"));
                HTML += "</xref_section></xref_block>";
            }
        }
        return HTML;
    }

    public boolean isPointDraggable(MotionEvent.PointerCoords point) {
        boolean override = false;
        if (_splitter.getVisibility() == VISIBLE) {
            // Bounds add this view's position to the splitter's position and are inclusive on
            // every edge. With the view at x 0 and a 40 px splitter at x 200, the accepted x range
            // is 200 to 240. A hidden splitter accepts no point.
            int x1 = (int)(getX() + _splitter.getX());
            int x2 = x1 + _splitter.getMeasuredWidth();
            int y1 = (int)(getY() + _splitter.getY());
            int y2 = y1 + _splitter.getMeasuredHeight();

            override = point.x >= x1 && point.x <= x2 && point.y >= y1 && point.y <= y2;
        }
        return override;
    }

    public void onCustomViewHidden() {
        if (_customViewCallback != null) {
            _customViewCallback.onCustomViewHidden();
            _customViewCallback = null;
        }
    }

    private class StudyTreeViewWebViewClient extends StyleableWebView.StyleableWebViewClient {
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Asset URLs are rewritten to the same relative path under _htmlPath before the client
            // sees them.
            if (url.startsWith("file:///android_asset/")) {
                String relativePath = url.replace("file:///android_asset/", "");
                url = "file://" + FileUtils.combine(_htmlPath, relativePath);
            }

            // Links the client declines become a note with the current title, return URL and
            // position. The note is added after the current entry without wiping the history.
            if (_client == null || !_client.shouldHandleURL(url)) {
                String note = StudyNoteUtils.extract(url);
                loadNote(note, _textView.getText().toString(), _returnURL, false,_biblePositionForExtensions);
            }

            // Always returns true, so the WebView never navigates on its own; every page change
            // goes through the history.
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Restores the saved scroll of the current entry, so Back returns to where the reader
            // left that note.
            if (_historyIndex >= 0 && _historyIndex < _history.size()) {
                HistoryEntry entry = _history.get(_historyIndex);
                _webView.scrollTo(0, entry.offset);
            }
        }
    }

    public class StudyTreeViewWebChromeClient extends WebChromeClient {
        /**
         * Without a client the callback is not kept and nothing is shown.
         */
        public void onShowCustomView(View view, CustomViewCallback callback) {
            if (_client != null) {
                _customViewCallback = callback;
                _client.onShowCustomView(view);
            }
        }

        public void onHideCustomView() {
            if (_client != null) {
                _client.onHideCustomView();
                _customViewCallback = null;
            }
        }
    }

    private void saveCurrentOffset() {
        // Stores the scroll of the page being left in its entry before the index changes.
        if (_historyIndex != -1) _history.get(_historyIndex).offset = _webView.getScrollY();
    }

    private void moveHistoryBack() {
        if (_historyIndex > 0) {
            saveCurrentOffset();
            // The index moves first, then that entry is loaded.
            loadHistoryEntry(_history.get(--_historyIndex));
            setNavigationStates();
        }
    }

    private void moveHistoryForward() {
        // Expects an entry at index + 1. loadNote adds one just before calling, and the forward
        // button is enabled only when the index is below size - 1.
        if (_historyIndex < _history.size()) {
            saveCurrentOffset();
            loadHistoryEntry(_history.get(++_historyIndex));
            setNavigationStates();
        }
    }

    private void loadHistoryEntry(HistoryEntry entry) {
        // Every history move re-renders the stored HTML with the current stylesheets and base
        // path.
        _webView.setHTML(entry.text, _styleSheets, _htmlPath, false);
        setNavigationStates();
    }

    private void clearHistory() {
        _history = new ArrayList<>();
        _historyIndex = -1;
    }

    private void addHistoryEntry(HistoryEntry entry) {
        // When the reader has gone back, the entries after the current one are dropped before
        // adding. For example, a size-3 history at index 0 keeps only entry 0, and the new entry
        // becomes entry 1.
        if (_historyIndex != _history.size() - 1) {
            _history = new ArrayList<>(_history.subList(0, _historyIndex + 1));
        }

        _history.add(entry);
    }

    private void setNavigationStates() {
        _backButton.setEnabled(_historyIndex > 0);
        _forwardButton.setEnabled(_historyIndex < _history.size() - 1);
    }

    /**
     * text holds the full HTML including the appended sections; offset holds the last saved
     * vertical scroll.
     */
    private static class HistoryEntry {
        public String text;
        public int offset;

        public HistoryEntry(String text, int offset) {
            this.text = text;
            this.offset = offset;
        }
    }
}
