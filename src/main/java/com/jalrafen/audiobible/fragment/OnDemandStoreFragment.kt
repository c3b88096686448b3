/*
 * Shows the on-demand store as a vertical list whose rows are either ads or categories, and each
 * category holds a horizontal row of series cards. loadCatalog reads OnDemandCatalog and replaces
 * the adapter; it runs when the view is created and on the catalog's loading and loaded
 * broadcasts. showOnDemandSeries opens a series for all the on-demand screens.
 * OnDemandSeriesCardAdapter is the card list shared by store rows, user content and search
 * results, sized by a row's item size.
 */
package com.jalrafen.audiobible.fragment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.jalrafen.audiobible.R
import com.jalrafen.audiobible.activity.OnDemandSeriesActivity
import com.jalrafen.audiobible.data.ondemand.OnDemandAd
import com.jalrafen.audiobible.data.ondemand.OnDemandCatalog
import com.jalrafen.audiobible.data.ondemand.OnDemandCategory
import com.jalrafen.audiobible.data.ondemand.OnDemandSeries
import com.jalrafen.audiobible.widget.FSImageView
import com.jalrafen.audiobible.widget.ItemSpacingDecoration

import java.net.URL

/**
 * The on-demand store: the catalog's categories, each a row of series cards, with the catalog's
 * ads between them. A card opens the series screen. The list is rebuilt whenever the catalog
 * finishes loading.
 */
class OnDemandStoreFragment : Fragment() {

	private lateinit var localBroadcastManager: LocalBroadcastManager

	override fun onCreateView(
		inflater: LayoutInflater,
		container: ViewGroup?,
		savedInstanceState: Bundle?
	): View {
		return inflater.inflate(R.layout.fragment_on_demand_store, container, false)
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)

		view.findViewById<RecyclerView>(R.id.recycler_view).let { recyclerView ->
			recyclerView.layoutManager = LinearLayoutManager(requireContext())
			// Spacing between rows and after the last row comes from the same dimension resources
			// the horizontal category rows use.
			recyclerView.addItemDecoration(
				ItemSpacingDecoration(
					RecyclerView.VERTICAL,
					resources.getDimensionPixelSize(R.dimen.on_demand_item_spacing),
					resources.getDimensionPixelSize(R.dimen.on_demand_item_end_spacing)
				)
			)
		}

		localBroadcastManager = LocalBroadcastManager.getInstance(requireContext())
		// Both actions call loadCatalog: loading shows the progress bar and loaded fills the list.
		localBroadcastManager.registerReceiver(localBroadcastReceiver, IntentFilter(OnDemandCatalog.ON_DEMAND_CATALOG_LOADING))
		localBroadcastManager.registerReceiver(localBroadcastReceiver, IntentFilter(OnDemandCatalog.ON_DEMAND_CATALOG_LOADED))

		loadCatalog()
	}

	override fun onDestroyView() {
		super.onDestroyView()
		localBroadcastManager.unregisterReceiver(localBroadcastReceiver)
	}

	private val localBroadcastReceiver = object : BroadcastReceiver() {
		override fun onReceive(context: Context, intent: Intent) {
			loadCatalog()
		}
	}

	private fun loadCatalog() {
		val view = view ?: return
		// getCatalog gives a mixed list of ads and categories, which CatalogAdapter tells apart by
		// instance type. While loading it is replaced by an empty list.
		val catalog = if (OnDemandCatalog.isLoading) emptyList() else OnDemandCatalog.getCatalog()

		view.findViewById<View>(R.id.progress_bar).visibility =
			if (OnDemandCatalog.isLoading) View.VISIBLE else View.GONE
		view.findViewById<TextView>(R.id.empty_text_view).visibility =
			if (!OnDemandCatalog.isLoading && catalog.isEmpty()) View.VISIBLE else View.GONE

		// A new adapter on each load drops every row view, and category rows build their card
		// adapters again when bound.
		view.findViewById<RecyclerView>(R.id.recycler_view).adapter = CatalogAdapter(requireContext(), catalog)
	}

	/**
	 * Rows of the store: an OnDemandAd shows its image and opens its link; an OnDemandCategory
	 * shows its title over a horizontal row of its series.
	 */
	private class CatalogAdapter(
		private val context: Context,
		private val items: List<Any>
	) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

		/**
		 * View type codes returned by getItemViewType. Any item that is not an OnDemandAd is
		 * treated as a category.
		 */
		companion object {
			const val TYPE_CATEGORY = 0
			const val TYPE_AD = 1
		}

		private val inflater: LayoutInflater = LayoutInflater.from(context)

		override fun getItemViewType(position: Int): Int {
			// Example: a list of category, ad, category gives types 0, 1, 0, so onCreateViewHolder
			// inflates the category layout for positions 0 and 2.
			return if (items[position] is OnDemandAd) TYPE_AD else TYPE_CATEGORY
		}

		override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
			return if (viewType == TYPE_AD) {
				AdViewHolder(inflater.inflate(R.layout.on_demand_ad_item, parent, false))
			} else {
				CategoryViewHolder(inflater.inflate(R.layout.on_demand_category_item, parent, false))
			}
		}

		override fun getItemCount() = items.size

		override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
			// The casts follow the holder class, which was chosen from getItemViewType for the
			// same position.
			when (holder) {
				is AdViewHolder -> {
					val ad = items[position] as OnDemandAd
					// The image URL goes in as a string or null, with the episode placeholder
					// drawable given alongside it.
					holder.imageView.setImageURL(ad.imageUrl?.toString(), R.drawable.on_demand_episode_placeholder)
					holder.itemView.setOnClickListener {
						// An ad without a link does nothing when tapped.
						ad.linkUrl?.let { link ->
							context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link.toString())))
						}
					}
				}
				is CategoryViewHolder -> {
					val category = items[position] as OnDemandCategory
					holder.titleView.text = category.title
					// Each bind gives the category's row a new card adapter; itemSize picks both
					// the card width and the image variant.
					holder.recyclerView.adapter = OnDemandSeriesCardAdapter(
						context,
						category.seriesAvailable,
						category.itemSize
					) { series -> showOnDemandSeries(context, series) }
				}
			}
		}
	}

	private class AdViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
		val imageView: FSImageView = itemView.findViewById(R.id.image_view)
	}

	private class CategoryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
		val titleView: TextView = itemView.findViewById(R.id.title_text_view)
		val recyclerView: RecyclerView = itemView.findViewById(R.id.recycler_view)

		/**
		 * The layout manager and spacing are set once per holder, not per bind, so recycled
		 * holders do not pile up decorations.
		 */
		init {
			recyclerView.layoutManager = LinearLayoutManager(itemView.context, RecyclerView.HORIZONTAL, false)
			recyclerView.addItemDecoration(
				ItemSpacingDecoration(
					RecyclerView.HORIZONTAL,
					itemView.resources.getDimensionPixelSize(R.dimen.on_demand_item_spacing),
					itemView.resources.getDimensionPixelSize(R.dimen.on_demand_item_end_spacing)
				)
			)
		}
	}
}

/**
 * Opens the series screen for a series of the loaded catalog.
 */
internal fun showOnDemandSeries(context: Context, series: OnDemandSeries, hidePrices: Boolean = false) {
	// Only the series ID and the price flag travel in the intent, not the series object.
	val intent = Intent(context, OnDemandSeriesActivity::class.java)
	intent.putExtra(OnDemandSeriesActivity.ON_DEMAND_SERIES_ID, series.seriesId)
	// hidePrices defaults to false; the user-content screen passes true.
	intent.putExtra(OnDemandSeriesActivity.HIDE_PRICES, hidePrices)
	context.startActivity(intent)
}

/**
 * Cards of series (image and title), used by the store rows, the user's content and the search
 * results. The image comes from the size the catalog gives the row ("standard", "narrow", "wide",
 * "featured"), falling back to the standard image.
 */
internal class OnDemandSeriesCardAdapter(
	context: Context,
	private val series: List<OnDemandSeries>,
	private val itemSize: String?,
	private val onClick: (OnDemandSeries) -> Unit
) : RecyclerView.Adapter<OnDemandSeriesCardAdapter.CardViewHolder>() {

	private val inflater: LayoutInflater = LayoutInflater.from(context)

	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CardViewHolder {
		val itemView = inflater.inflate(R.layout.on_demand_series_card_item, parent, false)
		// Card width follows itemSize. "narrow", "wide" and "featured" each have their own
		// dimension; anything else, including null, uses the standard width.
		val width = parent.resources.getDimensionPixelSize(
			when (itemSize) {
				"narrow" -> R.dimen.on_demand_card_width_narrow
				"wide" -> R.dimen.on_demand_card_width_wide
				"featured" -> R.dimen.on_demand_card_width_featured
				else -> R.dimen.on_demand_card_width_standard
			}
		)
		// Inflating with the parent gives the view layout params of the parent's type; only their
		// width is replaced.
		itemView.layoutParams = itemView.layoutParams.also { it.width = width }
		return CardViewHolder(itemView)
	}

	override fun getItemCount() = series.size

	override fun onBindViewHolder(holder: CardViewHolder, position: Int) {
		val item = series[position]

		// Example: a "wide" row whose series has no wideImageUrl falls through the elvis to
		// standardImageUrl. Standard or unknown sizes give null from the when, so they go straight
		// to the standard image.
		val imageUrl: URL? = when (itemSize) {
			"narrow" -> item.narrowImageUrl
			"wide" -> item.wideImageUrl
			"featured" -> item.featuredImageUrl
			else -> null
		} ?: item.standardImageUrl

		holder.imageView.setImageURL(imageUrl?.toString(), R.drawable.on_demand_episode_placeholder)
		holder.titleView.text = item.name
		// The listener is replaced on each bind, so a recycled card opens the series now at its
		// position.
		holder.itemView.setOnClickListener { onClick(item) }
	}

	class CardViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
		val imageView: FSImageView = itemView.findViewById(R.id.image_view)
		val titleView: TextView = itemView.findViewById(R.id.title_text_view)
	}
}
