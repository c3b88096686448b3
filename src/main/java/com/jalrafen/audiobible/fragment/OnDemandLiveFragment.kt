/*
 * Shows the live series of the on-demand catalog as a three-column leanback grid. buildAdapter
 * fills the grid from OnDemandCatalog.getSeries once in onCreateView and again each time the
 * ON_DEMAND_CATALOG_LOADED local broadcast arrives. The receiver stays registered from
 * onCreateView until onDestroyView. Clicks return through onItemClicked, which opens the series
 * screen, and a host can supply a view that takes focus when the user moves up out of the grid.
 */
package com.jalrafen.audiobible.fragment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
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
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.jalrafen.audiobible.R
import com.jalrafen.audiobible.data.ondemand.OnDemandCatalog
import com.jalrafen.audiobible.data.ondemand.OnDemandSeries
import com.jalrafen.audiobible.widget.TvItemPresenter

/**
 * TV page with the catalog's live programs as a grid of cards. A card opens the series screen.
 * The grid is rebuilt whenever the catalog finishes loading.
 */
class OnDemandLiveFragment : VerticalGridSupportFragment(), OnItemViewClickedListener {
    /**
     * Set by the host through setHeaderFocusView. The grid frame's focus listener returns it for
     * FOCUS_UP and returns null for every other direction.
     */
    private var headerFocusView: View? = null
    private lateinit var localBroadcastManager: LocalBroadcastManager

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        gridPresenter = VerticalGridPresenter(3, false)
        gridPresenter.numberOfColumns = 3

        localBroadcastManager = LocalBroadcastManager.getInstance(requireContext())
        // The receiver is registered before the first build, so a catalog load that finishes later
        // still refreshes the grid.
        localBroadcastManager.registerReceiver(localBroadcastReceiver, IntentFilter(OnDemandCatalog.ON_DEMAND_CATALOG_LOADED))

        buildAdapter()
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onStart() {
        super.onStart()
        // The grid frame exists only once a view has been created, so the focus listener is
        // attached here; when view is null this step is skipped.
        view?.let {
            (it.findViewById<View>(R.id.grid_frame) as BrowseFrameLayout).onFocusSearchListener =
                BrowseFrameLayout.OnFocusSearchListener { focused, direction ->
                    if (direction == View.FOCUS_UP) headerFocusView
                    else null
                }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        localBroadcastManager.unregisterReceiver(localBroadcastReceiver)
    }

    fun setHeaderFocusView(focusView: View?): Fragment {
        headerFocusView = focusView
        return this
    }

    private val localBroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            buildAdapter()
        }
    }

    override fun onItemClicked(itemViewHolder: Presenter.ViewHolder?, item: Any?, rowViewHolder: RowPresenter.ViewHolder?, row: Row?) {
        (item as? OnDemandSeries)?.let { series ->
            showOnDemandSeries(requireContext(), series)
        }
    }

    /**
     * Builds a new adapter on each call instead of updating the old one. Series whose isLive is
     * false are left out, so an empty catalog gives an empty grid.
     */
    private fun buildAdapter() {
        val adapter = ArrayObjectAdapter(TvItemPresenter(TvItemPresenter.STYLE_ONDEMAND, false))

        for (series in OnDemandCatalog.getSeries()) {
            if (series.isLive) {
                adapter.add(series)
            }
        }

        setAdapter(adapter)
        // Set again on every rebuild. The listener is this fragment, and its onItemClicked ignores
        // any item that is not an OnDemandSeries.
        onItemViewClickedListener = this
    }
}
