/*
 * Holds an optional image URL and link URL for an advertisement.
 */
package com.jalrafen.audiobible.data.ondemand

import java.net.URL

class OnDemandAd {
    var imageUrl: URL? = null
    var linkUrl: URL? = null
}
