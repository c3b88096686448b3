/*
 * Groups series under one id and title; filterFree and filterPaid return new categories with the
 * same id, title and itemSize but only the matching series, leaving this one unchanged.
 */
package com.jalrafen.audiobible.data.ondemand

class OnDemandCategory {
    var itemSize: String? = null
    var id = -1
    var title: String? = null
    var series = listOf<OnDemandSeries>()
        set(value) { field = value }
        get() = field

    val seriesAvailable: List<OnDemandSeries>
        get() = series

    /**
     * Keeps a series with a purchase or rental SKU, or any episode with a purchase or rental
     * price; null and empty count as absent.
     */
    fun getSeriesForPurchase(): List<OnDemandSeries> {
        return series.filter { s ->
            !s.purchaseSku.isNullOrEmpty() ||
            !s.rentalSku.isNullOrEmpty() ||
            s.episodes.any { e ->
                !e.purchasePrice.isNullOrEmpty() ||
                !e.rentalPrice.isNullOrEmpty()
            }
        }
    }

    /**
     * A series matches if it is flagged free itself or has any one free episode.
     */
    fun getSeriesForFree(): List<OnDemandSeries> {
        return series.filter { s ->
            s.isFree || s.episodes.any { e ->
                e.isFree
            }
        }
    }

    fun filterFree(): OnDemandCategory {
        val category = OnDemandCategory().also {
            it.id = id
            it.title = title
            it.itemSize = itemSize
        }
        category.series = getSeriesForFree()
        return category
    }

    fun filterPaid(): OnDemandCategory {
        val category = OnDemandCategory().also {
            it.id = id
            it.title = title
            it.itemSize = itemSize
        }
        category.series = getSeriesForPurchase()
        return category
    }
}
