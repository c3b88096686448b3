/*
 * Lists, as a grid of cards, the catalog series the user has paid for. loadContent reads the
 * OnDemandCatalog state and replaces the whole adapter. It runs once when the view is created and
 * again on each registered local broadcast, which covers catalog loading and the billing
 * notifications. Tapping a card opens the series screen with prices hidden.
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
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.jalrafen.audiobible.R
import com.jalrafen.audiobible.data.ondemand.OnDemandCatalog
import com.jalrafen.audiobible.data.ondemand.OnDemandSeries

/**
 * The user's on-demand content: every series of the catalog that is owned or rented, or of which
 * an episode was bought or rented. Rebuilt when the catalog loads and when purchases change.
 */
class OnDemandMyContentFragment : Fragment() {

	private lateinit var localBroadcastManager: LocalBroadcastManager

	override fun onCreateView(
		inflater: LayoutInflater,
		container: ViewGroup?,
		savedInstanceState: Bundle?
	): View {
		return inflater.inflate(R.layout.fragment_on_demand_my_content, container, false)
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)

		// The column count comes from an integer resource, so it can differ per screen
		// configuration.
		view.findViewById<RecyclerView>(R.id.recycler_view).layoutManager =
			GridLayoutManager(requireContext(), resources.getInteger(R.integer.on_demand_my_content_columns))

		localBroadcastManager = LocalBroadcastManager.getInstance(requireContext())
		// One receiver is registered for all six actions, so the single unregisterReceiver call in
		// onDestroyView removes every filter.
		for (action in arrayOf(
			OnDemandCatalog.ON_DEMAND_CATALOG_LOADING,
			OnDemandCatalog.ON_DEMAND_CATALOG_LOADED,
			"BillingProductPurchasedNotification",
			"BillingProductRestoredNotification",
			"BillingAllProductsRestoredNotification",
			"BillingPurchasesReset"
		)) {
			localBroadcastManager.registerReceiver(localBroadcastReceiver, IntentFilter(action))
		}

		loadContent()
	}

	override fun onDestroyView() {
		super.onDestroyView()
		localBroadcastManager.unregisterReceiver(localBroadcastReceiver)
	}

	private val localBroadcastReceiver = object : BroadcastReceiver() {
		override fun onReceive(context: Context, intent: Intent) {
			loadContent()
		}
	}

	private fun loadContent() {
		// Does nothing when the fragment currently has no view.
		val view = view ?: return
		// While the catalog loads, the list is emptied and the progress bar stands in for it. Once
		// loaded, a series counts if it is owned, rented or has purchased episodes.
		val content: List<OnDemandSeries> = if (OnDemandCatalog.isLoading) emptyList() else
			OnDemandCatalog.getSeries().filter { series ->
				OnDemandCatalog.isOwned(series) || OnDemandCatalog.isRented(series) || series.getHasPurchasedEpisodes()
			}

		view.findViewById<View>(R.id.progress_bar).visibility =
			if (OnDemandCatalog.isLoading) View.VISIBLE else View.GONE
		// The empty text appears only after loading ends, so an empty list during loading is not
		// reported as having no content.
		view.findViewById<TextView>(R.id.empty_text_view).visibility =
			if (!OnDemandCatalog.isLoading && content.isEmpty()) View.VISIBLE else View.GONE

		// Prices are hidden: this content is already paid for.
		view.findViewById<RecyclerView>(R.id.recycler_view).adapter =
			OnDemandSeriesCardAdapter(requireContext(), content, null) { series ->
				showOnDemandSeries(requireContext(), series, true)
			}
	}
}
