/*
 * Describes one episode as a billable Product with video, thumbnail, source and caption URLs; -1
 * marks unset ids.
 */
package com.jalrafen.audiobible.data.ondemand

import com.jalrafen.billing.Product
import java.net.URL

class OnDemandEpisode: Product() {
    var episodeId = -1
    var videoId: String? = null
    var thumbnailUrl: URL? = null
    var source: URL? = null
    var sourceId = -1
    var captionsUrl: URL? = null
    var parentSeriesId = -1
}
