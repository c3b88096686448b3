/*
 * Loads the on-demand catalog from a remote API on a background thread and answers UI queries
 * about it. The catalog data lives in thread-safe lists and maps that load() rebuilds. The load
 * clears them, parses ads, categories, series and episodes, and then resolves the popular and
 * recent episode ids. Progress is announced through local broadcasts. The getters build filtered
 * free or paid views from that state, and search() and exchangeUrl() make their own requests and
 * deliver results through callbacks posted to the main thread.
 */
package com.jalrafen.audiobible.data.ondemand

import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.jalrafen.audiobible.app.BibleApplication
import com.jalrafen.audiobible.data.billing.BillingManager
import com.jalrafen.audiobible.data.settings.AppSettings
import com.jalrafen.audiobible.login.NetworkHelper
import com.jalrafen.audiobible.util.FileUtils
import com.jalrafen.audiobible.util.NetworkUtils
import java.io.DataOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.slf4j.LoggerFactory

object OnDemandCatalog {
    /**
     * Local broadcast action sent when fetchCatalog starts; the loaded action below is sent only
     * after a successful parse.
     */
    const val ON_DEMAND_CATALOG_LOADING = "ondemandCatalogLoading"
    const val ON_DEMAND_CATALOG_LOADED = "ondemandCatalogLoaded"
    /**
     * Volatile because it is written on the worker thread and read from callers such as the UI.
     */
    @Volatile
    var isLoading = false
        private set
    /**
     * Display order for the catalog screen: category objects mixed with OnDemandAd entries, with
     * the featured category at index 0 when present.
     */
    private val items: MutableList<Any> = CopyOnWriteArrayList()
    private val categoriesAll: MutableList<OnDemandCategory> = CopyOnWriteArrayList()
    private val seriesAll: MutableList<OnDemandSeries> = CopyOnWriteArrayList()
    /**
     * Keyed by the server's program id. It is used during parsing to reuse one series object when
     * a program appears in several categories.
     */
    private val seriesIdMap: MutableMap<Int, OnDemandSeries> = ConcurrentHashMap()
    /**
     * Keyed by episode id; fetchCatalog uses it to turn the id lists in "popular" and "recent"
     * into episode objects.
     */
    private val episodeIdMap: MutableMap<Int, OnDemandEpisode> = ConcurrentHashMap()
    private val popularAll: MutableList<OnDemandEpisode> = CopyOnWriteArrayList()
    private val recentAll: MutableList<OnDemandEpisode> = CopyOnWriteArrayList()
    private val logger = LoggerFactory.getLogger(OnDemandCatalog::class.java)
    /**
     * The cast is reached only for non-ads, and fetchCatalog puts only ads and categories into
     * items. Categories with an empty seriesAvailable list are left out.
     */
    fun getCatalog(): List<Any> {
        val catalog = ArrayList<Any>()
        for (item in items) {
            if (item is OnDemandAd || (item as OnDemandCategory).seriesAvailable.size > 0) catalog.add(
                item
            )
        }
        return catalog
    }

    /**
     * Ads are always kept. The "Recent" and "Popular" categories are skipped because their free
     * views come from getFreeRecentSeries and getFreePopularSeries. Other categories are replaced
     * by their filterFree() result and kept only if that result still has series.
     */
    fun getFreeCatalog(): List<Any> {
        val freeCatalog: MutableList<Any> = ArrayList()
        for (item in items) {
            if (item is OnDemandAd) {
                freeCatalog.add(item)
            } else if (item is OnDemandCategory) {
                if (item.title == "Recent" || item.title == "Popular") continue
                val freeCategory = item.filterFree()
                if (freeCategory.series.size > 0) freeCatalog.add(freeCategory)
            }
        }
        return freeCatalog
    }

    /**
     * Uses the first series in the "Popular" category whose source is "ondemand". It assigns the
     * free episodes of popularAll to that stored series object, so the object kept in the catalog
     * is changed, not a copy.
     */
    fun getFreePopularSeries(): OnDemandSeries? {
        val series = findPopularSeries(true) ?: return null
        val freeEpisodes: MutableList<OnDemandEpisode> = ArrayList()
        for (episode in popularAll) {
            if (episode.isFree) freeEpisodes.add(episode)
        }
        series.episodes = freeEpisodes
        return series
    }

    fun getFreeRecentSeries(): OnDemandSeries? {
        val series = findRecentSeries(true) ?: return null
        val freeEpisodes: MutableList<OnDemandEpisode> = ArrayList()
        for (episode in recentAll) {
            if (episode.isFree) freeEpisodes.add(episode)
        }
        series.episodes = freeEpisodes
        return series
    }

    /**
     * Unlike getFreeCatalog, ads are dropped here; only categories whose filterPaid() result still
     * holds series are returned.
     */
    fun getPaidCatalog(): List<Any> {
        val paidCatalog: MutableList<Any> = ArrayList()
        for (item in items) {
            if (item is OnDemandCategory) {
                if (item.title == "Recent" || item.title == "Popular") continue
                val paidCategory = item.filterPaid()
                if (paidCategory.series.size > 0) paidCatalog.add(paidCategory)
            }
        }
        return paidCatalog
    }

    /**
     * Uses the first "catalog"-sourced series of the "Popular" category, fills it with the
     * non-free popular episodes that pass the price test, and writes that list back into the
     * stored series.
     */
    fun getPaidPopularSeries(): OnDemandSeries? {
        val series = findPopularSeries(false) ?: return null
        val paidEpisodes: MutableList<OnDemandEpisode> = ArrayList()
        for (episode in popularAll) {
            if (!episode.isFree && (!episode.rentalPrice.isNullOrEmpty() || episode.purchasePrice.isNullOrEmpty())) paidEpisodes.add(
                episode
            )
        }
        series.episodes = paidEpisodes
        return series
    }

    fun getPaidRecentSeries(): OnDemandSeries? {
        val series = findRecentSeries(false) ?: return null
        val paidEpisodes: MutableList<OnDemandEpisode> = ArrayList()
        for (episode in recentAll) {
            if (!episode.isFree && (!episode.rentalPrice.isNullOrEmpty() || episode.purchasePrice.isNullOrEmpty())) paidEpisodes.add(
                episode
            )
        }
        series.episodes = paidEpisodes
        return series
    }

    /**
     * Returns the live backing list, so callers see it being cleared and refilled while a load
     * runs.
     */
    fun getCategories(): MutableList<OnDemandCategory> {
        return categoriesAll
    }

    fun getSeries(): MutableList<OnDemandSeries> {
        return seriesAll
    }

    fun getSeries(seriesId: Int): OnDemandSeries? {
        return seriesIdMap[seriesId]
    }

    /**
     * The series flag wins; otherwise the first episode's flag decides, and a series with no
     * episodes counts as not owned.
     */
    fun isOwned(series: OnDemandSeries): Boolean {
        return if (series.isOwned) true else series.episodes.firstOrNull()?.isOwned ?: return false
    }

    fun isRented(series: OnDemandSeries): Boolean {
        return if (series.isRented) true else series.episodes.firstOrNull()?.isRented ?: return false
    }

    /**
     * Purchasable when the series or its first episode has a non-empty purchase price; a series
     * with no episodes and no price gives false.
     */
    fun canPurchase(series: OnDemandSeries): Boolean {
        return if (!series.purchasePrice.isNullOrEmpty()) true else !(series.episodes.firstOrNull()?.purchasePrice.isNullOrEmpty()
            ?: return false)
    }

    fun canRent(series: OnDemandSeries): Boolean {
        return if (!series.rentalPrice.isNullOrEmpty()) true else !(series.episodes.firstOrNull()?.rentalPrice.isNullOrEmpty()
            ?: return false)
    }

    /**
     * Runs the request on a new thread. Only hits whose id is already in the loaded catalog, and
     * that are free, purchasable or rentable, are returned. On an HTTP error or exception the
     * failure is only logged and completion is never called.
     */
    fun search(query: String, completion: (String, List<OnDemandSeries>) -> Unit) {
        thread {
            val url = createApiUrl("search", "query", query)
            try {
                val connection = url.openConnection() as HttpURLConnection

                if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                    val data = FileUtils.read(connection.inputStream)
                    val results = JSONArray(data)
                    val search: MutableList<OnDemandSeries> = ArrayList()
                    val length = results.length()
                    for (i in 0 until length) {
                        val sresult = results.getJSONObject(i)
                        val seriesId = sresult.getInt("id")
                        val series = getSeries(seriesId)
                        if (series != null && (series.isFree || canPurchase(series) || canRent(
                                series
                            ))
                        ) {
                            search.add(series)
                        }
                    }
                    // The completion is posted to the main looper so callers can touch views; the
                    // query is passed back so stale responses can be told apart.
                    Handler(Looper.getMainLooper()).post {
                        completion.invoke(
                            query,
                            search
                        )
                    }
                } else {
                    logger.error("failed to get ondemand search results: " + connection.responseCode + " - " + connection.responseMessage)
                }
            } catch (e: JSONException) {
                logger.error("ondemand serach json error", e)
            } catch (e1: Exception) {
                logger.error("error fetching ondemand search results", e1)
            }
        }
    }

    /**
     * A negative sourceId means the stored source can be played as is. In that case completion
     * runs at once on the caller's thread. Otherwise the source, receipt and download token are
     * posted to the media content API, and the returned URL is delivered on the main thread.
     */
    fun exchangeUrl(episode: OnDemandEpisode, completion: (URL) -> Unit) {
        if (episode.sourceId < 0) {
            completion.invoke(episode.source!!)
        } else {
            thread {
                try {
                    val payload = JSONObject()
                    payload.put("url", episode.source.toString())
                    // Missing receipt or token are sent as empty strings rather than omitted, so
                    // the payload always has all three keys.
                    payload.put("receipt", episode.receipt ?: "")
                    payload.put("downloadToken", episode.downloadToken ?: "")
                    val urlString =
                        "${AppSettings.getString("mediaContentApiUrl")}/${AppSettings.getString("mediaContentApiAppId")}/${episode.sourceId}"
                    val connection =
                        NetworkUtils.createUrlConnection(urlString, NetworkHelper.getUserAgent())
                    connection.requestMethod = "POST"

                    connection.doInput = true
                    connection.doOutput = true
                    connection.setRequestProperty("Accept", "application/json")
                    connection.setRequestProperty("Content-Type", "application/json")
                    connection.setRequestProperty(
                        "Content-Length",
                        payload.toString().length.toString()
                    )
                    connection.useCaches = false
                    connection.connect()

                    // The body must be written after connect() and before responseCode is read,
                    // because reading the response code finishes the request.
                    val wr = DataOutputStream(connection.outputStream)
                    wr.writeBytes(payload.toString())
                    wr.flush()
                    wr.close()

                    if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                        val data = FileUtils.read(connection.inputStream)
                        val response = JSONObject(data)
                        // A 200 reply without a "url" key ends silently: nothing is logged and
                        // completion is not called.
                        if (response.has("url")) {
                            Handler(Looper.getMainLooper()).post {
                                completion.invoke(URL(response.get("url") as String))
                            }
                        }
                    } else {
                        logger.error("failed to exchange url " + episode.source + " : " + connection.responseCode + " - " + connection.responseMessage)
                    }
                } catch (e: Exception) {
                    logger.error("failed to exchange url " + episode.source + " : " + e.localizedMessage)
                }
            }
        }
    }

    @Synchronized
    fun load() {
        // The flag is set here before the worker starts, so a second quick call is ignored.
        if (isLoading) return
        isLoading = true
        thread {
            fetchCatalog()
        }
    }

    /**
     * Clears all shared collections before the network call, so readers see an empty catalog while
     * loading and after a failed load. Any error, including a malformed URL in the data, aborts
     * the whole parse; it is logged, and no loaded broadcast is sent.
     */
    private fun fetchCatalog() {
        isLoading = true
        sendBroadcast(ON_DEMAND_CATALOG_LOADING)

        // Ads are held here and spread between categories later instead of being added to items
        // straight away.
        val pendingAds: MutableList<Any> = ArrayList()
        items.clear()
        categoriesAll.clear()
        seriesAll.clear()
        seriesIdMap.clear()
        episodeIdMap.clear()
        popularAll.clear()
        recentAll.clear()

        val apiUrl = createApiUrl("categories")
        try {
            val connection = NetworkUtils.createUrlConnection(
                apiUrl.toString(),
                NetworkHelper.getUserAgent()
            )
            connection.connect()

            if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                val data = FileUtils.read(connection.inputStream)
                val json = JSONObject(data)

                val ads = json.optJSONArray("ads")
                ads?.let {
                    for (i in 0 until ads.length()) {
                        val ad = ads.getJSONObject(i)

                        val onDemandAd = OnDemandAd()
                        onDemandAd.imageUrl = createUrl(optString(ad, "image"))
                        onDemandAd.linkUrl = createUrl(optString(ad, "link"))

                        pendingAds.add(onDemandAd)
                    }
                }

                var featuredCategory: OnDemandCategory? = null

                val categories = json.optJSONArray("categories")
                categories?.let {
                    var categoryCount = 0
                    for (i in 0 until categories.length()) {
                        val category = categories.getJSONObject(i)

                        val onDemandCategory = OnDemandCategory()
                        // A missing id becomes -1.
                        onDemandCategory.id = category.optInt("id", -1)
                        onDemandCategory.title = optString(category, "title")
                        // itemSize is lowercased. A category without itemSize is dropped further
                        // down even if it has series.
                        onDemandCategory.itemSize = optString(category, "itemSize")?.lowercase(Locale.ROOT)

                        val programs = category.optJSONArray("programs")
                        programs?.let {
                            val series = mutableListOf<OnDemandSeries>()
                            onDemandCategory.series = series

                            for (j in 0 until programs.length()) {
                                val program = programs.getJSONObject(j)

                                val onDemandSeries = OnDemandSeries()
                                onDemandSeries.seriesId = program.optInt("id", -1)
                                onDemandSeries.purchaseSku = optString(program, "buySku")?.lowercase(Locale.ROOT)
                                onDemandSeries.rentalSku = optString(program, "rentSku")?.lowercase(Locale.ROOT)
                                onDemandSeries.rentalPeriodDays = program.optInt("rentPeriod", 0)
                                onDemandSeries.rentalWatchPeriodHours = program.optInt("rentWatchPeriod", 0)
                                onDemandSeries.name = optString(program, "title")
                                onDemandSeries.description = optString(program, "description")
                                onDemandSeries.audioOnly = program.optBoolean("audioOnly")
                                onDemandSeries.isLive = program.optBoolean("isLive")

                                onDemandSeries.standardImageUrl = createUrl(optString(program, "standardImage"))
                                onDemandSeries.narrowImageUrl = createUrl(optString(program, "narrowImage"))
                                onDemandSeries.wideImageUrl = createUrl(optString(program, "wideImage"))
                                onDemandSeries.liveImageUrl = createUrl(optString(program, "liveImage"))
                                onDemandSeries.featuredImageUrl = createUrl(optString(program, "featuredImage"))
                                onDemandSeries.bannerImageUrl = createUrl(optString(program, "bannerImage"))
                                onDemandSeries.tvImageUrl = createUrl(optString(program, "tvImage"))
                                onDemandSeries.source = optString(program, "source")

                                // The product id prefers the rental SKU, and only the "_buy"
                                // suffix is removed. For example, buySku "psalms_buy" with no
                                // rentSku gives id "psalms", while rentSku "psalms_rent" stays
                                // "psalms_rent".
                                val productId = onDemandSeries.rentalSku ?: onDemandSeries.purchaseSku
                                onDemandSeries.id = productId?.replace("_buy", "")

                                // A product id with source "catalog" makes the series paid, and
                                // rentable only if it has a rentSku. Any other source with or
                                // without a product id makes it free. A "catalog" series with no
                                // SKU is neither free nor rentable.
                                if (onDemandSeries.id != null) {
                                    if (onDemandSeries.source == "catalog") {
                                        onDemandSeries.isRentable = onDemandSeries.rentalSku != null
                                    } else {
                                        onDemandSeries.isFree = true
                                    }
                                } else if (onDemandSeries.source != "catalog") {
                                    onDemandSeries.isFree = true
                                }

                                // A program already seen in an earlier category reuses that first
                                // object; its episodes in this later occurrence are not parsed or
                                // indexed again.
                                val match = seriesIdMap[onDemandSeries.seriesId]
                                if (match != null) {
                                    series.add(match)
                                } else {
                                    series.add(onDemandSeries)
                                    seriesAll.add(onDemandSeries)
                                    seriesIdMap[onDemandSeries.seriesId] = onDemandSeries

                                    // Only items with a product id are marked external and
                                    // registered with the billing manager, which later prices them
                                    // through refreshPrices.
                                    onDemandSeries.id?.let {
                                        onDemandSeries.setIsExternalResource(true)
                                        BillingManager.manager().registerProduct(onDemandSeries)
                                    }

                                    val episodes = program.optJSONArray("episodes")
                                    episodes?.let {
                                        val list = mutableListOf<OnDemandEpisode>()
                                        onDemandSeries.episodes = list
                                        for (j2 in 0 until episodes.length()) {
                                            val episode = episodes.getJSONObject(j2)
                                            val onDemandEpisode = OnDemandEpisode()
                                            onDemandEpisode.episodeId = episode.optInt("id", -1)
                                            onDemandEpisode.purchaseSku = optString(episode, "buySku")?.lowercase(Locale.ROOT)
                                            onDemandEpisode.rentalSku = optString(episode, "rentSku")?.lowercase(Locale.ROOT)
                                            onDemandEpisode.rentalPeriodDays = episode.optInt("rentPeriod", 0)
                                            onDemandEpisode.rentalWatchPeriodHours = episode.optInt("rentWatchPeriod", 0)
                                            onDemandEpisode.name = optString(episode, "title")
                                            onDemandEpisode.description = optString(episode, "description")
                                            onDemandEpisode.thumbnailUrl = createUrl(optString(episode, "thumbnail"))
                                            onDemandEpisode.captionsUrl = createUrl(optString(episode, "captions"))
                                            onDemandEpisode.source = createUrl(optString(episode, "source"))
                                            onDemandEpisode.sourceId = episode.optInt("sourceId", -1)
                                            onDemandEpisode.videoId = optString(episode, "videoId")
                                            onDemandEpisode.parentSeriesId = onDemandSeries.seriesId
                                            // Episodes inherit the free flag from their series;
                                            // they have no free flag of their own in the data.
                                            onDemandEpisode.isFree = onDemandSeries.isFree

                                            val episodeProductId = onDemandEpisode.rentalSku ?: onDemandEpisode.purchaseSku
                                            onDemandEpisode.id = episodeProductId?.replace("_buy", "")
                                            onDemandEpisode.id?.let {
                                                onDemandEpisode.setIsExternalResource(true)
                                                BillingManager.manager().registerProduct(onDemandEpisode)
                                            }
                                            list.add(onDemandEpisode)
                                            // A repeated episode id overwrites the earlier entry,
                                            // so popular and recent lookups get the last episode
                                            // parsed with that id.
                                            episodeIdMap[onDemandEpisode.episodeId] = onDemandEpisode
                                        }
                                    }
                                }
                            }
                        }

                        val hasContent = (onDemandCategory.series.size > 0)
                        // Categories with no series or no itemSize are skipped entirely and do not
                        // count towards ad placement.
                        if (hasContent && onDemandCategory.itemSize != null) {
                            // The featured category is held back and not counted, so it neither
                            // triggers an ad nor appears in categoriesAll.
                            if (onDemandCategory.title == "Featured") {
                                featuredCategory = onDemandCategory
                                continue
                            }
                            items.add(onDemandCategory)
                            categoriesAll.add(onDemandCategory)

                            categoryCount++

                            // insert one pending ad after every third category
                            if (categoryCount % 3 == 0 && pendingAds.size > 0) {
                                items.add(pendingAds.removeAt(0))
                            }
                        }
                    }
                }

                // Popular and recent are lists of episode ids, resolved after all categories so
                // every episode is already indexed. Ids missing or unknown are skipped, and the
                // server's order is kept.
                val popular = json.optJSONArray("popular")
                popular?.let {
                    for (i in 0 until popular.length()) {
                        val idSet = popular.getJSONObject(i)
                        val id = idSet.optInt("id", -1)
                        if (id != -1) {
                            episodeIdMap[id]?.let {
                                popularAll.add(it)
                            }
                        }
                    }
                }

                val recent = json.optJSONArray("recent")
                recent?.let {
                    for (i in 0 until recent.length()) {
                        val idSet = recent.getJSONObject(i)
                        val id = idSet.optInt("id", -1)
                        if (id != -1) {
                            episodeIdMap[id]?.let {
                                recentAll.add(it)
                            }
                        }
                    }
                }

                featuredCategory?.let {
                    // Inserted at the front only after all other items and ads are placed, so it
                    // does not shift the every-third-category counting.
                    items.add(0, it)
                }

                if (pendingAds.size > 0) {
                    items.addAll(pendingAds)
                }

                // Cleared before the loaded broadcast so receivers that check isLoading see the
                // finished state.
                isLoading = false
                BillingManager.manager().refreshPrices(true)
                sendBroadcast(ON_DEMAND_CATALOG_LOADED)
            } else {
                logger.error("failed to get ondemand catalog: " + connection.responseCode + " - " + connection.responseMessage)
            }
        } catch (e: JSONException) {
            logger.error("ondemand catalog json error", e)
        } catch (e: Exception) {
            logger.error("error fetching ondemand catalog", e)
        }
        // Reached on every path, including HTTP errors and exceptions, so a later load() call is
        // not blocked.
        isLoading = false
    }

    /**
     * The value is URL-encoded, but action and param are used as given. For example, a search for
     * "love one" adds "&query=love+one". The language comes from the device default locale at call
     * time.
     */
    private fun createApiUrl(action: String, param: String? = null, value: String? = null): URL {
        val urlString = AppSettings.getString("onDemandApiUrl") + "/" + action +
                "?key=ONDEMAND_API_KEY_PLACEHOLDER" +
                "&language=" + Locale.getDefault().language

        return createUrl(if (param != null && value != null) urlString + "&$param=" + URLEncoder.encode(
            value,
            "utf-8"
        ) else urlString)!!
    }

    private fun createUrl(url: String?): URL? {
        return if (url != null) URL(url) else null
    }

    /**
     * Returns null for a missing key or an explicit JSON null. Without this, org.json's optString
     * would give text that createUrl would try to parse.
     */
    private fun optString(json: JSONObject, key: String): String? {
        if (json.isNull(key)) return null
        return json.optString(key)
    }

    /**
     * Uses the application context, so broadcasts work from the worker thread without an activity.
     */
    private fun sendBroadcast(action: String) {
        val intent = Intent(action)
        val manager = LocalBroadcastManager.getInstance(BibleApplication.getContext())
        manager.sendBroadcast(intent)
    }

    /**
     * The free flag picks the series by source: "ondemand" for free, "catalog" for paid. Null is
     * returned when the "Popular" category or a matching series is absent.
     */
    private fun findPopularSeries(isFree: Boolean): OnDemandSeries? {
        val popularCategory = categoriesAll.firstOrNull { it.title == "Popular" } ?: return null
        return popularCategory.series
            ?.firstOrNull { it.source == if (isFree) "ondemand" else "catalog" }
    }

    /**
     * Same lookup as findPopularSeries, but in the category titled "Recent".
     */
    private fun findRecentSeries(isFree: Boolean): OnDemandSeries? {
        val popularCategory = categoriesAll.firstOrNull { it.title == "Recent" } ?: return null
        return popularCategory.series
            ?.firstOrNull { it.source == if (isFree) "ondemand" else "catalog" }
    }
}
