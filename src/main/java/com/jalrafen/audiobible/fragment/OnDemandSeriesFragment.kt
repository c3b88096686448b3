/*
 * Shows one on-demand series from OnDemandCatalog, picked by an id in the fragment arguments: a
 * banner, title, description, rental status, buy and rent buttons, and a list of episodes.
 * onViewCreated looks up the series. Only when it is found does it register a local broadcast
 * receiver for two billing notifications and call loadSeries. Each notification calls loadSeries
 * again, so the screen is rebuilt from the series' current purchase state. Tapping an episode does
 * one of three things: it opens the parent series screen, it fetches a playable URL and starts a
 * TV or mobile player, or it sends a buy or rent request to BillingManager.
 */
package com.jalrafen.audiobible.fragment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView

import com.jalrafen.audiobible.R
import com.jalrafen.audiobible.activity.MediaPlayerActivity
import com.jalrafen.audiobible.activity.OnDemandSeriesActivity
import com.jalrafen.audiobible.activity.TvAudioPlaybackActivity
import com.jalrafen.audiobible.activity.TvVideoPlaybackActivity
import com.jalrafen.audiobible.data.billing.BillingManager
import com.jalrafen.audiobible.data.ondemand.OnDemandCatalog
import com.jalrafen.audiobible.data.ondemand.OnDemandEpisode
import com.jalrafen.audiobible.data.ondemand.OnDemandSeries
import com.jalrafen.audiobible.data.parser.item.MediaItem
import com.jalrafen.audiobible.util.DeviceUtils
import com.jalrafen.audiobible.widget.FSImageView
import com.jalrafen.audiobible.widget.ItemSpacingDecoration

import java.net.URL

import splitties.alertdialog.appcompat.message

/**
 * Обрабатывает отображение кинотеатра по запросу серии.
 */
class OnDemandSeriesFragment : Fragment() {

	/**
	 * Argument keys read in onViewCreated. ON_DEMAND_SERIES_ID is also used as the intent extra
	 * when opening a parent series.
	 */
	companion object {
		/**
		 * Ключи для аргументов фрагмента
		 */
		const val ON_DEMAND_SERIES_ID = "ondemandSeriesId"
		const val LINK_EPISODES_TO_PARENT_SERIES = "linkToParentSeries"
		const val HIDE_PRICES = "hidePrices"
	}

	/**
	 * Stays null when there are no arguments or when getSeries gives null for the id; then no
	 * receiver is registered and nothing is filled in.
	 */
	private var series: OnDemandSeries? = null
	/**
	 * When true, the episode rows hide their price text.
	 */
	private var hidePrices: Boolean = false
	/**
	 * When true, tapping an episode opens its parent series instead of playing or buying it.
	 */
	private var linkToParentSeries: Boolean = false
	/**
	 * Управление локальным широковещательным сообщением.
	 */
	private lateinit var localBroadcastManager: LocalBroadcastManager

	override fun onCreateView(
		inflater: LayoutInflater,
		container: ViewGroup?,
		savedInstanceState: Bundle?
	): View {
		// Надування представлення фрагмента
		return inflater.inflate(R.layout.fragment_on_demand_series, container, false)
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)

		arguments?.let { args ->
			args.getInt(ON_DEMAND_SERIES_ID, -1).let {
				// The id defaults to -1 when the argument is missing. Whatever getSeries returns
				// for that id decides whether the rest of the setup runs.
				series = OnDemandCatalog.getSeries(it)
			}

			if (series != null) {
				hidePrices = args.getBoolean(HIDE_PRICES, false)
				linkToParentSeries = args.getBoolean(LINK_EPISODES_TO_PARENT_SERIES, false)

				// The same receiver is registered under two filters.
				// LocalBroadcastManager.unregisterReceiver removes all of its registrations, so
				// the single call in onDestroyView covers both.
				localBroadcastManager = LocalBroadcastManager.getInstance(requireContext())
				localBroadcastManager.registerReceiver(
					localBroadcastReceiver,
					IntentFilter("BillingProductPurchasedNotification")
				)
				localBroadcastManager.registerReceiver(
					localBroadcastReceiver,
					IntentFilter("BillingAllProductsRestoredNotification")
				)

				// The first draw of the screen; the receiver repeats this after each billing
				// notification.
				loadSeries()
			}
		}
	}
	/**
	 * Приёмник широковещательных сообщений.
	 */
	private val localBroadcastReceiver = object : BroadcastReceiver() {

		/**
		 * Вызовается при получении широковещательного сообщения.
		 * @param context Контекст, в котором получаетеся широковещательное сообщение.
		 * @param intent Намерение, сообщающее о широковещательном сообщении.
		 */
		override fun onReceive(context: Context, intent: Intent) {
			// Reloads everything rather than patching views, so buttons, rental text and the
			// adapter all reflect the new ownership state.
			loadSeries()
		}
	}

	override fun onDestroyView() {
		super.onDestroyView()
		// The manager is set only when a series was found, so an unknown id reaches here with it
		// still uninitialized.
		if (::localBroadcastManager.isInitialized) {
			localBroadcastManager.unregisterReceiver(localBroadcastReceiver)
		}
	}

	/**
	 * Загружает данные серии по запросу, чтобы отобразить серию.
	 */
	private fun loadSeries() {
		// Получение ссылок на элементы управления в представлении фрагмента
		series?.let { series ->
			requireView().findViewById<FSImageView>(R.id.image_view).let { imageView ->
				if (series.bannerImageUrl != null) {
					// Without a banner URL the image view is removed from the layout instead of
					// showing an empty area.
					imageView.setImageURL(series.bannerImageUrl.toString())
				} else {
					imageView.visibility = View.GONE
				}
			}

			requireView().findViewById<TextView>(R.id.title_text_view).let { textView ->
				textView.text = series.getName()
			}

			requireView().findViewById<TextView>(R.id.description_text_view).let { textView ->
				val visible = !TextUtils.isEmpty(series.getDescription())
				// A null or empty description hides the text view, and its text is left unset.
				if (!visible) textView.visibility = View.GONE
				if (visible) textView.text = series.getDescription()
			}

			requireView().findViewById<TextView>(R.id.rental_info_text_view).let { textView ->
				val visible = series.isRented() && !series.isRentalExpired()
				// Shown only while the series is rented and the rental has not expired.
				textView.visibility = if (visible) View.VISIBLE else View.GONE
				if (visible) {
					// A start time of 0 means the rental has not begun. The text then gives the
					// watch-by date and the viewing period in hours instead of a finish date.
					val started = series.getRentalStartedMS() > 0
					textView.text = when (started) {
						true -> "Finish watching rental by " + series.getRentalStartedDate()
						else -> "Start rental by " + series.getRentalWatchByDate() + ", finish within " + series.getRentalWatchPeriodHours() + " hours"
					}
				}
			}

			// Series-level buy and rent buttons live in one container, which is hidden as a whole
			// when they do not apply.
			val buttonsContainer = requireView().findViewById<View>(R.id.buttons_container)
			val rentButton = buttonsContainer.findViewById<Button>(R.id.rent_button)
			val buyButton = buttonsContainer.findViewById<Button>(R.id.buy_button)

			// Buttons are offered only when nothing about the series grants access yet: not free,
			// not owned, not rented, and no episode purchased. Each button is hidden separately
			// when its price string is empty.
			if (!series.isFree() && !series.isOwned() && !series.isRented() && !series.getHasPurchasedEpisodes()) {
				if (!TextUtils.isEmpty(series.getPurchasePrice())) {
					buyButton.text = "${getString(R.string.buy_string)} ${series.getPurchasePrice()}"
					buyButton.setOnClickListener { v ->
						purchaseSeries(series)
					}
				} else {
					buyButton.visibility = View.GONE
				}
				if (!TextUtils.isEmpty(series.getRentalPrice())) {
					rentButton.text = "${getString(R.string.rent_string)} ${series.getRentalPrice()}"
					rentButton.setOnClickListener { v ->
						rentSeries(series)
					}
				} else {
					rentButton.visibility = View.GONE
				}
			} else {
				buttonsContainer.visibility = View.GONE
			}

			// A new adapter is set on every load. Its access flag is true when the series is free,
			// owned or rented.
			requireView().findViewById<RecyclerView>(R.id.recycler_view).let { recyclerView ->
				val itemSpacing = resources.getDimensionPixelSize(R.dimen.on_demand_item_spacing)
				val sizeSpacing = resources.getDimensionPixelSize(R.dimen.on_demand_item_end_spacing)
				// loadSeries вызывается повторно при покупке, отступы добавляются только один раз
				if (recyclerView.itemDecorationCount == 0) {
					recyclerView.addItemDecoration(ItemSpacingDecoration(0, itemSpacing, sizeSpacing))
				}
				// Настройка RecyclerView с помощью класса адаптера EpisodesAdapter
				recyclerView.adapter = EpisodesAdapter(
					requireContext(),
					series.isFree() || series.isOwned() || series.isRented(),
					series.episodes,
					hidePrices
				) { episode : OnDemandEpisode ->
					if (linkToParentSeries) {
						// In this mode ownership is ignored and every tap goes to the parent
						// series screen.
						showParentSeries(episode)
					} else {
						// Any one of six flags, three on the series and three on the episode, is
						// enough to play the episode.
						if (series.isFree() || series.isOwned() || series.isRented() || episode.isFree() || episode.isOwned() || episode.isRented()) {
							showEpisode(episode)
						} else if (!TextUtils.isEmpty(episode.getPurchasePrice()) && !TextUtils.isEmpty(episode.getRentalPrice())) {
							// When both prices exist, a list dialog offers the choice. Item index
							// 0 is buy and 1 is rent, matching the array order above.
							context?.let { context ->
								val builder = AlertDialog.Builder(context).apply {
									message = episode.getName()
									setItems(
										arrayOf<CharSequence>(
											"${getString(R.string.buy_string)} ${episode.getPurchasePrice()}",
											"${getString(R.string.rent_string)} ${episode.getRentalPrice()}"
										)
									) { dialog: DialogInterface, item: Int ->
										when (item) {
											0 -> purchaseEpisode(episode)
											1 -> rentEpisode(episode)
										}
									}
								}
								builder.create()?.let { alertDialog ->
									alertDialog.setOnShowListener { dialog ->
									}
									alertDialog.show()
								}
							}
						} else if (!TextUtils.isEmpty(episode.getPurchasePrice())) {
							// With only one price available, its request starts at once without a
							// dialog.
							purchaseEpisode(episode)
						} else if (!TextUtils.isEmpty(episode.getRentalPrice())) {
							rentEpisode(episode)
						}
					}
				}
			}
		}
	}

	/**
	 * Opens the series screen for the episode's parent, using the same argument key that this
	 * fragment reads.
	 */
	private fun showParentSeries(episode: OnDemandEpisode) {
		val intent = Intent(requireContext(), OnDemandSeriesActivity::class.java)
		intent.putExtra(OnDemandSeriesFragment.ON_DEMAND_SERIES_ID, episode.parentSeriesId)
		startActivity(intent)
	}

	private fun showEpisode(episode: OnDemandEpisode) {
		// The playable URL comes through a callback from exchangeUrl. A null result means nothing
		// is started.
		OnDemandCatalog.exchangeUrl(episode) { getUrl ->
			getUrl?.let { url ->
				when (DeviceUtils.isTv()) {
					true -> {
						showEpisodeTV(episode, url)
					}
					else -> {
						showEpisodeMobile(episode, url)
					}
				}
			}
		}
	}

	/**
	 * For audio-only series the player gets an audio URL and a placeholder image: the episode
	 * thumbnail, otherwise the series standard image, and no image extra when both are null. Video
	 * series get a video URL instead. A rental SKU and a captions URL are added when they apply.
	 */
	private fun showEpisodeMobile(episode: OnDemandEpisode, url: URL) {
		// MediaPlayerActivity используется на мобильных устройствах
		val intent = Intent(requireContext(), MediaPlayerActivity::class.java)
		intent.putExtra("mediaTitle", series!!.getName())
		if (series!!.audioOnly) {
			intent.putExtra("audioURL", url.toString())
			var image : URL? = episode.thumbnailUrl
			if (image == null) {
				image = series!!.standardImageUrl
			}
			if (image != null) {
				intent.putExtra("placeHolderImageURL", image.toString())
			}
		} else {
			intent.putExtra("videoURL", url.toString())
		}
		if (series!!.isRented()) {
			intent.putExtra("rentalId", series!!.getRentalSku())
		}
		episode.captionsUrl?.let { captionsURL ->
			intent.putExtra("captionsFileURL", captionsURL.toString())
		}
		startActivity(intent)
	}

	/**
	 * The TV players receive a parcelable MediaItem rather than separate URL extras. The episode
	 * id is passed under startTimeKey, and an audio-only series picks the audio activity instead
	 * of the video one.
	 */
	private fun showEpisodeTV(episode: OnDemandEpisode, url: URL) {
		val item = MediaItem()
		item.setName(episode.getName())
		item.setSummary(episode.getDescription())
		item.setURL(url.toString())
		item.setSubtitleFileUrl(episode?.captionsUrl?.toString())
		val intent = when (series!!.audioOnly) {
			true -> {
				Intent(requireContext(), TvAudioPlaybackActivity::class.java)
			}
			else -> {
				Intent(requireContext(), TvVideoPlaybackActivity::class.java)
			}
		}
		if (series!!.isRented()) {
			intent.putExtra("rentalId", series!!.getRentalSku())
		}
		intent.putExtra("startTimeKey", episode.getId());
		intent.putExtra("mediaItem", item as Parcelable);
		startActivity(intent)
	}

	/**
	 * Each of the four purchase helpers calls the same requestPurchase. They differ only in the
	 * item passed, episode or series, and in whether its purchase SKU or rental SKU is used.
	 */
	private fun purchaseEpisode(episode: OnDemandEpisode) {
		BillingManager.manager().requestPurchase(episode, episode.getPurchaseSku(), requireContext());
	}

	private fun rentEpisode(episode: OnDemandEpisode) {
		BillingManager.manager().requestPurchase(episode, episode.getRentalSku(), requireContext());
	}

	private fun purchaseSeries(series: OnDemandSeries) {
		BillingManager.manager().requestPurchase(series, series.getPurchaseSku(), requireContext());
	}

	private fun rentSeries(series: OnDemandSeries) {
		BillingManager.manager().requestPurchase(series, series.getRentalSku(), requireContext());
	}

	// Адаптер RecyclerView для отображения списка эпизодов в серии на странице серии по требованию.
	private class EpisodesAdapter(
		context: Context,
		private val seriesOwned: Boolean,
		private val episodes: List<OnDemandEpisode>,
		private val hidePrices: Boolean,
		private val onClick: (OnDemandEpisode) -> Unit
	) : RecyclerView.Adapter<EpisodeViewHolder>() {

		/**
		 * Created once from the context given to the constructor and reused for every row
		 * inflation.
		 */
		private val inflater: LayoutInflater = LayoutInflater.from(context)

		override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EpisodeViewHolder {
			inflater.inflate(R.layout.on_demand_series_episode_item, parent, false).let { itemView ->
				return EpisodeViewHolder(itemView)
			}
		}

		override fun getItemCount() = episodes.size

		/**
		 * The price text shows only the purchase price, never the rental price, and is made
		 * visible again on each bind because rows are recycled.
		 */
		override fun onBindViewHolder(holder: EpisodeViewHolder, position: Int) {
			val episode: OnDemandEpisode = episodes[position]

			// The drawable is given alongside the thumbnail URL as the image for this row.
			holder.imageView.setImageURL(
				episode.thumbnailUrl.toString(),
				R.drawable.on_demand_episode_placeholder
			)
			holder.titleView.text = episode.getName()
			holder.descriptionView.text = episode.getDescription()
			if (hidePrices) {
				holder.priceView.visibility = View.GONE
			} else {
				holder.priceView.visibility = View.VISIBLE
				holder.priceView.text = episode.getPurchasePrice()
			}

			// The listener is replaced on every bind, so a recycled row reports the episode at its
			// current position.
			holder.itemView.setOnClickListener {
				onClick(episode)
			}
		}
	}

	/**
	 * Looks up the row's four views once per inflated row so binding does not search the hierarchy
	 * again.
	 */
	private class EpisodeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

		val imageView: FSImageView = itemView.findViewById(R.id.image_view)
		val titleView: TextView = itemView.findViewById(R.id.title_text_view)
		val descriptionView: TextView = itemView.findViewById(R.id.description_text_view)
		val priceView: TextView = itemView.findViewById(R.id.price_text_view)
	}
}
