package com.jalrafen.audiobible.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.data.bible.Bible;
import com.jalrafen.audiobible.data.bible.Bible.PositionTitleFormat;
import com.jalrafen.audiobible.data.bible.BiblePosition;
import com.jalrafen.audiobible.data.bible.Library;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.util.FullscreenActivityKeyboardHandler;
import com.jalrafen.audiobible.util.Searcher;
import com.jalrafen.audiobible.util.Searcher.SearchResult;
import com.jalrafen.audiobible.widget.AnimatedRecyclerViewAdapter;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;

/**
 * The query, tab and scroll offset are static so they survive the activity being destroyed and
 * recreated, and reappear the next time search is opened.
 */
public class SearchActivity extends BaseActivity implements
	TabLayout.OnTabSelectedListener,
	TextWatcher,
	Searcher.OnSearchResultListener {
	public static final String SEARCH_POSITION = "searchPosition";
	
	private static String _searchQuery;
	/**
	 * Index into _tabs: 0 all, 1 Old Testament, 2 New Testament, 3 the book of the given position.
	 */
	private static int _tabIndex;
	// This holds the position to scroll to, to be shown when the
	// next search completes. It is saved in onDestroy() and cleared
	// once it has been applied.
	private static int _offset = -1;
	
	private SearchResultsAdapter _adapter;
	private Searcher _searcher;
	
	private TextView _noResultsTextView;
	private View _noResultsContainer;
	private RecyclerView _recyclerView;
	private ArrayList<TabLayout.Tab> _tabs;
	
	// This will have a value if we are being invoked to search
	// for only results within a book.
	private BiblePosition _searchPosition;
	
	/**
	 * Activity startup.
	 *
	 * @param savedInstanceState passed in from the system.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);

		// Show the up button in the action bar.
		//
		setDisplayHomeAsUpEnabled(true);
		setGAScreenName("Search");
		
		// This activity can be invoked with a position that filters the searches
		// to just the book that contains the position. Otherwise a search for
		// all books is performed by default.
		//
		_searchPosition = getIntent().getParcelableExtra(SEARCH_POSITION);
		
		// Configure the search input area.
		//
		EditText input = (EditText)findViewById(R.id.search_input_edit_text);
		// Restoring the text before adding the listener keeps this assignment from starting a
		// search; the explicit search below covers it.
		input.setText(_searchQuery);
		input.addTextChangedListener(this);
		
		// Get the tab bar for showing the different scopes to filter the search.
		//
		TabLayout tabs = (TabLayout)findViewById(R.id.search_scope_tab_strip);
		Bible bible = Managers.get(Library.class).getCurrentBible();
		_tabs = new ArrayList<>();
		_tabs.add(tabs.newTab().setText(R.string.all));
		_tabs.add(tabs.newTab().setText(R.string.oldtestament_abbrv));
		_tabs.add(tabs.newTab().setText(R.string.newtestament_abbrv));
		if (_searchPosition != null) {
			_tabs.add(tabs.newTab().setText(bible.getBook(_searchPosition).getShortName()));
		}
		for (TabLayout.Tab tab : _tabs) {
			tabs.addTab(tab);
		}
		// The remembered tab may be the book tab, which only exists when a position was given.
		if (_tabIndex >= _tabs.size()) {
			_tabIndex = 0;
		}
		// The tab is selected before the listener is attached, so restoring it does not start a
		// search of its own.
		_tabs.get(_tabIndex).select();
		tabs.addOnTabSelectedListener(this);
		
		// Initialize the results area.
		//
		_recyclerView = (RecyclerView)findViewById(R.id.search_recycler_view);
		GridLayoutManager layoutManager = new GridLayoutManager(this, getResources().getInteger(R.integer.card_column_count));
		_recyclerView.setLayoutManager(layoutManager);
		_noResultsContainer = findViewById(R.id.search_no_results_text_container);
		_noResultsTextView = (TextView)findViewById(R.id.search_no_results_message_text_view);
		
		// Initialize the searcher for later use.
		//
		_searcher = new Searcher();
		_searcher.setOnSearchResultListener(this);
		
		// Check if we should perform an initial search.
		//
		if (!TextUtils.isEmpty(_searchQuery)) {
			// With a restored query, results are shown immediately and the keyboard stays hidden
			// so it does not cover them.
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
			performSearch();
		}
	}
	
	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		
		// Adjust for the softkeyboard when resizing mode is set to
		// resize full screen.
		FullscreenActivityKeyboardHandler.assistActivity(this);
	}
	
    @Override
    protected void onDestroy() {
        // Remember the scroll position so it can be restored when the
        // activity is recreated.
        GridLayoutManager layoutManager = ((GridLayoutManager)_recyclerView.getLayoutManager());
        if (layoutManager != null) {
        	// The value is -1 if no item is completely visible, which onSearchFinished treats as
        	// nothing to restore.
        	_offset = layoutManager.findFirstCompletelyVisibleItemPosition();
        }

        super.onDestroy();
    }
	
	/**
	 * Invoked when the search scope tab selection is changed.
	 * 
	 * @param tab				the newly selected tab.
	 */
	@Override
	public void onTabSelected(TabLayout.Tab tab) {
		// Every search is restarted from scratch when the scope changes, so results always match
		// the selected tab.
		_tabIndex = _tabs.indexOf(tab);
		performSearch();
	}
	
	/** {@inheritDoc} */
	@Override
	public void onTabReselected(TabLayout.Tab tab) {
		// Nothing to do here.
	}
	
	/** {@inheritDoc} */
	@Override
	public void onTabUnselected(TabLayout.Tab tab) {
		// Nothing to do here.
	}
	
	/**
	 * Invoked when the search text entered into the search box is changed.
	 * 
	 * @param s				the entered search text.
	 * @param start			start of the modified range.
	 * @param before		original number of characters previously in the range.
	 * @param count			number of new characters of the new text string existing now in the range.
	 */
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Nothing to do here.
	}
	
	/** {@inheritDoc} */
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		// Nothing to do here.
	}
	
	/** {@inheritDoc} */
	@Override
	public void afterTextChanged(Editable s) {
		_searchQuery = s.toString();
		// Each keystroke stops any running search and starts a new one. Clearing the box empties
		// the results instead.
		performSearch();
	}
	
	/** {@inheritDoc} */
	@Override
	public void onSearchStarted() {
		// Initialize and set the adapter.
		_adapter = new SearchResultsAdapter(this);
		// A fresh adapter for each search means results from an earlier query never mix with new
		// ones.
		_adapter.setOnItemClickListener((int viewId, int position, SearchResult result) -> {
            // Move to the selected search result.
            Intent intent = new Intent(SearchActivity.this, MainActivity.class);
            intent.setAction("newPosition");
            intent.putExtra("positionStart", result.position);
            startActivity(intent);
        });
		_recyclerView.setAdapter(_adapter);	
	}

	/** {@inheritDoc} */
	@Override
	public void onSearchResult(SearchResult result) {
		// Results that arrive after the query was cleared find a null adapter and are ignored.
		if (_adapter != null && result != null)
			_adapter.addItem(result);
	}

	/** {@inheritDoc} */
	@Override
	public void onSearchFinished(boolean canceled) {
		// This runs the same way for canceled searches, so a canceled search with no results shows
		// the no results message.
		if (_adapter != null && _adapter.getItemCount() > 0) {
			// If there are results, hide the no results message,		
			// and restore the saved scroll position if there is one.
			_noResultsContainer.setVisibility(View.GONE);
			
			if (_offset != -1 && _recyclerView.getLayoutManager() != null) {
				_recyclerView.getLayoutManager().scrollToPosition(_offset);
				// The offset is applied only once, so later searches start at the top.
				_offset = -1;
			}
		} else {
			// Show the no results message
			_noResultsContainer.setVisibility(View.VISIBLE);
			_noResultsTextView.setText(getString(R.string.search_no_results_message, _searchQuery));
		}
	}

	/**
	 * Checks if the current conditions selected are ready to cause a search, and if so executes
	 * a search to populate the results list.
	 */
	private void performSearch() {
		// Only perform a search if we have a query entered
		if (!TextUtils.isEmpty(_searchQuery)) {
			// Perform the search
			Bible bible = Managers.get(Library.class).getCurrentBible();
			int minScope = getMinScope();
			int maxScope = getMaxScope();
			
			// The previous search is stopped first so its results cannot reach the new adapter.
			_searcher.stop();
			_searcher.search(bible.getSearchIndex(), _searchQuery, minScope, maxScope);
		} else {
			// Empty the list and hide results section.
			_adapter = null;
			_recyclerView.setAdapter(null);
			_noResultsContainer.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Determines the minimum book scope for the search based on the selected tab.
	 * 
	 * @return 			the minimum book scope for the search based on the selected tab.
	 */
	private int getMinScope() {
		// Book indexes run across both testaments, so the New Testament begins at the Old
		// Testament book count. For example, with 39 OT books the range is 39 to MAX_VALUE.
		if (_tabIndex == 2) {
			// NT
			Bible bible = Managers.get(Library.class).getCurrentBible();
			return bible.getOldTestament().getBooks().size();
		} else if (_tabIndex == 3) {
			// This book.
			return _searchPosition.book;
		} else {
			// All
			return 0;
		}
	}
	
	/**
	 * Determines the maximum book scope for the search based on the selected tab.
	 * 
	 * @return 			the maximum book scope for the search based on the selected tab.
	 */
	private int getMaxScope() {
		if (_tabIndex == 1) {
			// OT
			Bible bible = Managers.get(Library.class).getCurrentBible();
			// The maximum is inclusive, so the OT range is 0 to count - 1, for example 0 to 38.
			return bible.getOldTestament().getBooks().size() - 1;
		} else if (_tabIndex == 3) {
			// This book.
			return _searchPosition.book;
		} else {
			// All
			return Integer.MAX_VALUE;
		}
	}
	
	/**
	 * Represents the UI component for displaying an individual result.
	 */
	private static class ResultViewHolder extends RecyclerView.ViewHolder {
		public TextView positionTextView;
		public TextView descriptionTextView;
		
		public ResultViewHolder(View itemView) {
			super(itemView);
			
			positionTextView = (TextView)itemView.findViewById(R.id.search_result_card_title_text_view);
			descriptionTextView = (TextView)itemView.findViewById(R.id.search_result_card_description_text_view);
		}
		
		/**
		 * Sets the tag for the item view.
		 * 			
		 * @param tag
		 * 				the tag for the item view.
		 */
		public void setTag(Object tag) {
			itemView.setTag(tag);	
		}
	}
	
	/**
	 * This class is the adapter class for displaying each item
	 * in a list view.
	 */
	private static class SearchResultsAdapter extends AnimatedRecyclerViewAdapter<SearchResult, ResultViewHolder> implements OnClickListener {
		private final LayoutInflater _inflater;
		private final Bible _bible = Managers.get(Library.class).getCurrentBible();
		private OnItemClickListener _listener;
		
		/**
		 * Constructor.
		 * 
		 * @param context
		 * 				parent activity
		 */
		public SearchResultsAdapter(Context context) {
			super(context);
			_inflater = LayoutInflater.from(context);
		}
		
		/**
		 * Registers a listener with the adapter to be notified when an item is clicked.
		 * 
		 * @param listener
		 * 				the listener
		 */
		public void setOnItemClickListener(OnItemClickListener listener) {
            _listener = listener;
        }
		
		/** {@inheritDoc} */
		@Override
		public ResultViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = _inflater.inflate(R.layout.card_search_result, parent, false);
			ResultViewHolder holder = new ResultViewHolder(view);
			holder.itemView.setOnClickListener(this);
			return holder;
		}
		
		/** {@inheritDoc} */
		@Override
		public void onBindViewHolder(ResultViewHolder holder, int position) {
            SearchResult result = getItem(position);
            String positionTitle = _bible.getPositionTitle(result.position, PositionTitleFormat.FULL);
			holder.positionTextView.setText(positionTitle);
			holder.descriptionTextView.setText(Html.fromHtml(result.text));
            holder.setTag(result);
		}
		
		/** {@inheritDoc} */
		@Override
		public void onClick(View view) {
            // The tag is set in onBindViewHolder, so a recycled view always reports its current
            // result.
            SearchResult result = (SearchResult)view.getTag();
            notifyClick(view.getId(), result);
		}

        /**
         * Notifies the item click listener that an item has been clicked.
         *
         * @param viewId		The view ID of the view that was clicked.
         * @param item        The item that was clicked
         */
        private void notifyClick(int viewId, SearchResult item) {
            if (_listener != null)
                _listener.onItemClick(viewId, indexOf(item), item);
        }

        /**
		 * This interface represents a handler to be notified when an
		 * item is clicked.
		 */
		public interface OnItemClickListener {
			/**
			 * Handler for item click.
			 *
			 * @param viewId			- type of view that was clicked.
			 * @param position			- position of the view in its parent.
			 * @param item				- item associated with the view.
			 */
			void onItemClick(int viewId, int position, SearchResult item);
		}
	}
}
