/*
 * Loads schedule categories from a remote feed into a three-column leanback grid and opens
 * TvScheduleActivity for the category the user picks. Loading starts in onCreateView. The parser's
 * completion callback builds the adapter and registers the click listener, and does nothing once
 * the fragment is detached. Upward focus searches leaving the grid are sent to the view given
 * through setHeaderFocusView.
 */
package com.jalrafen.audiobible.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.leanback.app.VerticalGridSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.BrowseFrameLayout
import androidx.leanback.widget.OnItemViewClickedListener
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.Row
import androidx.leanback.widget.RowPresenter
import androidx.leanback.widget.VerticalGridPresenter
import com.jalrafen.audiobible.R
import com.jalrafen.audiobible.activity.TvScheduleActivity
import com.jalrafen.audiobible.data.parser.FeedType
import com.jalrafen.audiobible.data.parser.Parser
import com.jalrafen.audiobible.data.parser.ParserFactory
import com.jalrafen.audiobible.data.parser.item.FeedItem
import com.jalrafen.audiobible.widget.TvItemPresenter

class TVSchedulesFragment : VerticalGridSupportFragment(), OnItemViewClickedListener {
    private var headerFocusView: View? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The grid presenter and the feed request are set up before super.onCreateView creates the
        // grid view.
        gridPresenter = VerticalGridPresenter(3, false)
        gridPresenter.numberOfColumns = 3

        loadSchedules()
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onStart() {
        super.onStart()
        // The focus listener is set again on each start, on the grid frame inside the view created
        // above.
        view?.let {
            (it.findViewById<View>(R.id.grid_frame) as BrowseFrameLayout).onFocusSearchListener =
                BrowseFrameLayout.OnFocusSearchListener { focused, direction ->
                    if (direction == View.FOCUS_UP) headerFocusView
                    else null
                }
        }
    }

    /**
     * Returns the fragment so the call can be chained when it is created.
     */
    fun setHeaderFocusView(focusView: View?): Fragment {
        headerFocusView = focusView
        return this
    }

    override fun onItemClicked(itemViewHolder: Presenter.ViewHolder?, item: Any?, rowViewHolder: RowPresenter.ViewHolder?, row: Row?) {
        val intent = Intent(activity, TvScheduleActivity::class.java)
        // An item that is not a FeedItem puts a null extra into the intent.
        intent.putExtra("scheduleCategory", item as? FeedItem)
        startActivity(intent)
    }

    private fun loadSchedules() {
        parseFeed("https://www.broadcaster.example/live/externalapps/schedule.xml")
    }

    private fun parseFeed(feed: String) {
        ParserFactory.create(FeedType.SCHEDULE_CATEGORY)
                     .parse(feed, object : Parser.ParserListener {
                         override fun onCompletion(parser: Parser?, items: ArrayList<FeedItem>?, cached: Boolean) {
                             // The callback can arrive after the fragment is detached. Stopping
                             // here avoids the resources lookup in buildAdapter.
                             if (!isAdded) return
                             // Throws if the parser reports completion with a null list.
                             buildAdapter(items!!)
                         }

                         // Errors are ignored, so the grid stays empty.
                         override fun onError(parser: Parser?, error: String?) {}
                     })
    }

    private fun buildAdapter(items: ArrayList<FeedItem>) {
        val presenter = TvItemPresenter(3, false)

        presenter.setScheduleBackgroundColor(resources.getColor(R.color.lb_guidedactions_background_dark))

        val adapter = ArrayObjectAdapter(presenter)

        for (item in items) {
            adapter.add(item)
        }

        setAdapter(adapter)
        // The click listener is attached only once the items exist.
        onItemViewClickedListener = this
    }
}
