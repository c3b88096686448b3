/*
 * A billable series with artwork URLs, episodes and live or audio-only flags.
 */
package com.jalrafen.audiobible.data.ondemand

import com.jalrafen.billing.Product
import java.net.URL

class OnDemandSeries: Product() {
    var seriesId = -1
    var standardImageUrl: URL? = null
    var wideImageUrl: URL? = null
    var tvImageUrl: URL? = null
    var liveImageUrl: URL? = null
    var narrowImageUrl: URL? = null
    var featuredImageUrl: URL? = null
    var bannerImageUrl: URL? = null
    var episodes = listOf<OnDemandEpisode>()
    var source: String? = null
    var audioOnly: Boolean = false
    var isLive = false

    /**
     * Looks only at the first episode: true if it is owned or rented, false when there are no
     * episodes.
     */
    fun getHasPurchasedEpisodes(): Boolean {
        return episodes.firstOrNull()?.let {
            it.isOwned || it.isRented
        } ?: false
    }
}
