/*
 * Runs a text search over the current Bible and shows the matches as cards in a grid, narrowed by
 * a row of scope tabs: everything, the old testament, the new testament, or the book at the saved
 * reading position. Typing and tab changes both feed performSearch, which restarts the Searcher
 * with the query and a book range from getMinScope and getMaxScope. The Searcher listener then
 * drives the list: it makes a fresh adapter on start, adds one card per result, and shows either
 * the no-results message or a pending scroll when finished. Local broadcasts re-run the search
 * when the Bible changes and re-read the book scope when user settings change, and tapping a card
 * sends MainActivity to that result's position.
 */
package com.jalrafen.audiobible.fragment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.Html
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.jalrafen.audiobible.R
import com.jalrafen.audiobible.activity.MainActivity
import com.jalrafen.audiobible.data.bible.Bible
import com.jalrafen.audiobible.data.bible.BiblePosition
import com.jalrafen.audiobible.data.bible.Library
import com.jalrafen.audiobible.data.settings.AppSettings
import com.jalrafen.audiobible.data.settings.UserSettings
import com.jalrafen.audiobible.manager.Managers
import com.jalrafen.audiobible.util.AnalyticsTracker
import com.jalrafen.audiobible.util.Searcher
import com.jalrafen.audiobible.widget.AnimatedRecyclerViewAdapter
import com.google.android.material.tabs.TabLayout

import java.util.ArrayList

class SearchFragment : Fragment() {
    private var _recyclerView: RecyclerView? = null
    private var _adapter: SearchResultsAdapter? = null

    private var _noResultsContainer: View? = null
    private var _noResultsTextView: TextView? = null

    private var _localBroadcastReceiver: LocalBroadcastReceiver? = null

    /**
     * Text last typed into the search field; while empty, no search is run and the results are
     * cleared.
     */
    private var _searchQuery: String = ""
    /**
     * Saved reading position whose book labels the fourth tab and bounds its scope; null until
     * updateBookScope has run.
     */
    private var _searchPosition: BiblePosition? = null
    /**
     * Index into _tabs of the selected scope tab: 0 all, 1 old testament, 2 new testament, 3
     * current book.
     */
    private var _tabIndex: Int = 0
    /**
     * Adapter position to scroll to once a search finishes with results; -1 means no scroll is
     * pending, and it is put back to -1 after use.
     */
    private var _offset: Int = -1

    private val _searcher: Searcher = Searcher()
    /**
     * Holds the scope tabs in the order they were added, so a tab's index here is the _tabIndex
     * value read by the scope methods.
     */
    private val _tabs: MutableList<TabLayout.Tab> = ArrayList()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_search, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Search text entry EditText
        val searchEditText = view.findViewById<EditText>(R.id.search_input_edit_text)
        searchEditText.addTextChangedListener(object: TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                // Every edit, including clearing the field, starts a new search; an empty query
                // only clears the results.
                _searchQuery = s.toString()
                performSearch()
            }
        })

        // Search scope tabs
        val searchScopeTabLayout = view.findViewById<TabLayout>(R.id.search_scope_tab_strip)
        _tabs.add(searchScopeTabLayout.newTab().setText(R.string.all))
        _tabs.add(searchScopeTabLayout.newTab().setText(R.string.oldtestament_abbrv))
        _tabs.add(searchScopeTabLayout.newTab().setText(R.string.newtestament_abbrv))
        // The fourth tab must stay at index 3, because updateBookScope relabels _tabs[3] and the
        // scope methods treat index 3 as the book scope.
        _tabs.add(searchScopeTabLayout.newTab()) // Book name will be set later.

        // Add the tabs to the tab strip.
        for (tab in _tabs) {
            searchScopeTabLayout.addTab(tab)
        }

        searchScopeTabLayout.addOnTabSelectedListener(object: TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab) {}

            override fun onTabUnselected(tab: TabLayout.Tab) {}

            override fun onTabSelected(tab: TabLayout.Tab) {
                // indexOf works because _tabs holds the same Tab objects that were added to the
                // strip.
                _tabIndex = _tabs.indexOf(tab)
                performSearch()
            }
        })

        // Search results recycler view.
        _recyclerView = view.findViewById(R.id.search_recycler_view)
        _recyclerView?.layoutManager = GridLayoutManager(requireContext(),
            resources.getInteger(R.integer.card_column_count))

        _noResultsContainer = view.findViewById<View>(R.id.search_no_results_text_container)
        _noResultsTextView = view.findViewById<TextView>(R.id.search_no_results_message_text_view)

        _searcher.setOnSearchResultListener(object : Searcher.OnSearchResultListener {
            override fun onSearchFinished(cancelled: Boolean) {
                // Show the results, or tell the user that nothing matched.
                if (_adapter?.itemCount ?: 0 > 0) {
                    _noResultsContainer?.visibility = View.GONE

                    // Stops here when no scroll is pending or the list has no layout manager yet;
                    // in the second case _offset keeps its value.
                    if (_offset == -1 || _recyclerView?.layoutManager == null) {
                        return
                    }

                    _recyclerView?.layoutManager?.scrollToPosition(_offset)
                    _offset = -1
                } else {
                    _noResultsContainer?.visibility = View.VISIBLE
                    // The message is formatted with the query, so the user sees which text found
                    // nothing.
                    _noResultsTextView?.text = getString(R.string.search_no_results_message, _searchQuery)
                }
            }

            override fun onSearchResult(result: Searcher.SearchResult?) {
                if (result != null) {
                    _adapter?.addItem(result)
                }
            }

            override fun onSearchStarted() {
                // Each search starts with a new, empty adapter, so results from an earlier query
                // are not mixed into the list.
                _adapter = SearchResultsAdapter(requireContext())
                _adapter?.setOnItemClickListener(object: SearchResultsAdapter.OnItemClickListener {
                    override fun onItemClick(id: Int, position: Int, result: Searcher.SearchResult?) {
                        val intent = Intent(requireContext(), MainActivity::class.java)
                        // MainActivity reads this action and the positionStart extra to move to
                        // the tapped result.
                        intent.action = "newPosition"
                        intent.putExtra("positionStart", result?.position)

                        startActivity(intent)
                    }
                })

                _recyclerView?.adapter = _adapter
            }
        })

        // Register to listen for app changes.
        val localBroadcastManager = LocalBroadcastManager.getInstance(requireContext())

        _localBroadcastReceiver = LocalBroadcastReceiver()
        // One receiver is registered for both actions and tells them apart in onReceive; onDestroy
        // unregisters it.
        localBroadcastManager.registerReceiver(_localBroadcastReceiver!!, IntentFilter("bibleChanged"))
        localBroadcastManager.registerReceiver(_localBroadcastReceiver!!, IntentFilter("userSettingsChanged"))

        // Sets the book tab label and scope before the first search; while the query is still
        // empty this only clears the results.
        updateBookScope()
    }

    /**
     * Notifies the fragment when its hidden state is changed.
     *
     * @param hidden True if the fragment is now hidden, false if it is not visible.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)

        if (!hidden) {
            requireActivity().setTitle(R.string.search)

            val tracker = AnalyticsTracker.Tracker()
            tracker.setScreenName("Search")
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // Unregister the local broadcast receiver.
        if (_localBroadcastReceiver != null) {
            val localBroadcastManager = LocalBroadcastManager.getInstance(requireContext())
            localBroadcastManager.unregisterReceiver(_localBroadcastReceiver!!)
        }
    }

    private fun updateBookScope() {
        // With no saved position, the app's default book is used and the other two position values
        // are zero.
        var bp = UserSettings.getObject("currentBiblePosition", BiblePosition::class.java)
        if (bp == null) {
            bp = BiblePosition(AppSettings.getInt("defaultBook"), 0, 0)
        }

        // If the book hasn't changed, we can return.
        if (_searchPosition?.book == bp.book) {
            performSearch()

            return
        }

        _searchPosition = bp
        val currentBible = Library.manager().currentBible
        val book = currentBible.getBook(_searchPosition)
        // Index 3 is the book tab; its label becomes the short name of the book at the new
        // position.
        _tabs[3].text = book.shortName

        // Search with the current position counting as the current book.
        performSearch()
        performSearch()
    }

    private fun performSearch() {
        // If the search query is blank, then clear the results and leave.
        if (TextUtils.isEmpty(_searchQuery)) {
            // Dropping the adapter empties the list; this needs the view to exist, since the
            // no-results container is force-unwrapped.
            _adapter = null
            _recyclerView?.adapter = null
            _noResultsContainer!!.visibility = View.GONE

            return
        }

        val currentBible = Managers.get(Library::class.java).currentBible
        val minScope = getMinScope()
        val maxScope = getMaxScope()

        // Stop any old searches and start a new one.
        _searcher.stop()
        _searcher.search(currentBible.searchIndex, _searchQuery, minScope, maxScope)
    }

    /**
     * Lower book index of the scope. For example, with 39 old testament books, tab 2 (new
     * testament) starts at index 39, and tabs 0 and 1 start at 0.
     */
    private fun getMinScope(): Int {
        return when (_tabIndex) {
            2 -> {
                val currentBible = Managers.get(Library::class.java).currentBible
                currentBible.oldTestament.books.size
            }

            // Book tab: min and max are both the position's book, so only that book is searched;
            // with no position it falls back to the full range.
            3 -> _searchPosition?.book ?: 0
            else -> 0
        }
    }

    /**
     * Upper book index of the scope, inclusive. For example, with 39 old testament books, tab 1
     * ends at index 38, and tabs 0 and 2 run to Int.MAX_VALUE.
     */
    private fun getMaxScope(): Int {
        return when (_tabIndex) {
            1 -> {
                val currentBible = Managers.get(Library::class.java).currentBible
                currentBible.oldTestament.books.size - 1
            }

            3 -> _searchPosition?.book ?: Int.MAX_VALUE
            else -> Int.MAX_VALUE
        }
    }

    private inner class LocalBroadcastReceiver: BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                "bibleChanged" -> performSearch()
                "userSettingsChanged" -> updateBookScope()
            }
        }
    }

    /**
     * Holds the title and description views of one result card; the tag carries the bound result
     * for click handling.
     */
    private class ResultViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        var positionTextView: TextView = itemView.findViewById(R.id.search_result_card_title_text_view)
        var descriptionTextView: TextView = itemView.findViewById(R.id.search_result_card_description_text_view)

        fun setTag(tag: Any?) {
            itemView.tag = tag
        }
    }

    private class SearchResultsAdapter(context: Context):
        AnimatedRecyclerViewAdapter<Searcher.SearchResult, ResultViewHolder>(context),
        View.OnClickListener {

        interface OnItemClickListener {
            fun onItemClick(id: Int, position: Int, result: Searcher.SearchResult?)
        }

        /**
         * The Bible is captured once per adapter, and since each search builds a new adapter,
         * titles follow the Bible current when that search began.
         */
        private val _bible = Managers.get(Library::class.java).currentBible
        private val _inflater = LayoutInflater.from(context)
        private var _listener: OnItemClickListener? = null

        fun setOnItemClickListener(l: OnItemClickListener?) {
            _listener = l
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ResultViewHolder {
            val view = _inflater.inflate(R.layout.card_search_result, parent, false)
            val vh = ResultViewHolder(view)
            // Every card shares the adapter as its click listener; onClick tells cards apart by
            // the result stored in the view tag.
            vh.itemView.setOnClickListener(this)

            return vh
        }

        override fun onBindViewHolder(holder: ResultViewHolder, position: Int) {
            val result = getItem(position)
            // The title is the result's position in full form, and the description is the result
            // text read as HTML.
            holder.positionTextView.text = _bible.getPositionTitle(result!!.position,
                    Bible.PositionTitleFormat.FULL)

            // FROM_HTML_MODE_COMPACT only exists from API 24, so older devices use the
            // single-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                holder.descriptionTextView.text = Html.fromHtml(result.text,
                        Html.FROM_HTML_MODE_COMPACT)
            } else {
                holder.descriptionTextView.text = Html.fromHtml(result.text)
            }

            // The tag is rewritten on every bind, so a recycled card always reports the result it
            // currently shows.
            holder.setTag(result)
        }

        override fun onClick(v: View) {
            val id = v.id
            val tag = v.tag as Searcher.SearchResult
            notifyClick(id, tag)
        }

        private fun notifyClick(id: Int, result: Searcher.SearchResult) {
            // The reported position is the result's current index in the adapter, looked up with
            // indexOf rather than read from the holder.
            _listener?.onItemClick(id, indexOf(result), result)
        }
    }
}
