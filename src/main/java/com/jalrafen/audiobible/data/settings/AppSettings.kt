/*
 * Serves app configuration through string keys that are resolved in two steps: a fixed set of
 * computed values (build numbers, version, update and review state) and, for everything else, an
 * Android resource id looked up in a map. Each typed getter checks the computed value first, then
 * reads the mapped resource, and returns a default instead of throwing when the key is unmapped or
 * the resource type does not match. initialize() fills the map and records build, first-run and
 * run-count data in the "user_settings" SharedPreferences. It needs to run first: before it, map
 * lookups only yield defaults and reading CURRENT_VERSION throws. The review-prompt logic later
 * reads those stored counters.
 */
package com.jalrafen.audiobible.data.settings

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.TypedArray
import android.os.Build
import com.jalrafen.audiobible.R
import com.jalrafen.audiobible.app.BibleApplication
import java.util.Date
import java.util.concurrent.TimeUnit

/**
 * The private constructor allows no instances, so every access goes through the companion's static
 * members.
 */
class AppSettings private constructor() {
    companion object {
        const val APP_ID = "appID"
        const val PUBLIC_KEY = "publicKey"
        const val STORE_CLASS = "storeClass"
        const val EXTERNAL_RESOURCE_PROVIDER_CLASS = "externalResourceProviderClass"
        const val MESSAGING_PROVIDER_CLASS = "messaging_provider_class"
        const val STORE_NAME = "storeName"
        const val BIBLE_TYPE = "bibleType"
        const val USER_AGENT = "userAgent"
        const val SKU_PREFIX = "sku_prefix"
        const val FREE_BOOKS = "freeBooks"
        const val DEFAULT_BOOK = "defaultBook"
        const val DEFAULT_BIBLE = "defaultBible"
        const val HAS_HIGH_QUALITY_AUDIO = "hasHighQualityAudio"
        const val HAS_DAILY_READINGS = "hasDailyReadings"
        const val WEB_SERVICE_APP_NAME = "webServiceAppName"
        const val WEB_SERVICE_AUDIO_METHOD = "webServiceAudioMethod"
        const val WEB_SERVICE_ENDPOINT = "webServiceEndpoint"
        const val WEB_SERVICE_HOST = "webServiceHost"
        const val CURRENT_VERSION = "currentVersion"
        const val CURRENT_BUILD = "currentBuild"
        const val PREVIOUS_BUILD = "previousBuild"
        const val APP_UPDATED = "appUpdated"
        const val ABOUT_ITEMS = "aboutItems"
        const val PLAYLIST_EXTERNAL_LINK = "playlistExternalLink"
        const val LIVE_STREAM_TIMEOUT = "liveStreamTimeout"
        const val SHOW_BIBLE_EXTENSIONS_IN_PLAYER_MENU = "showrelatedbibleextensionsinmenu"
        const val SHOW_SERMONS_IN_PLAYER_MENU = "showsermonsinplayermenu"
        const val DISPLAY_DYNAMIC_MENU_ACTIVITY_FIRST = "displaydynamicmenuactivityfirst"
        /**
         * Not in the resource map; getSpecialCase answers this key with a constant false.
         */
        const val LOGIN_REQUIRE_TO_USE_APP = "loginrequiretouseapp"
        const val ALLOW_TEXT_IF_LOGGED_IN = "allowTextIfLoggedIn"
        const val FEATURED_ITEMS_ARRAY = "featuredItemsArray"
        const val MEDIA_CONTENT_API_URL = "mediaContentApiUrl"
        const val MEDIA_CONTENT_API_APP_ID = "mediaContentApiAppId"
        const val ON_DEMAND_API_URL = "onDemandApiUrl"
        const val USE_ON_DEMAND_CATALOG = "useOnDemandCatalog"
        const val RESOURCE_STORE_CATEGORIES_ONLY = "resourceStoreCategorieOnly"
        const val SKIP_ADDING_BIBLE_ACTIVITY_ON_INIT = "skipaddingbibleactivityoninit"
        const val CAN_ASK_FOR_REVIEW = "canAskForReview"
        /**
         * Kept private, so outside callers can only set this flag through markAsReviewed();
         * getSpecialCase still resolves it when asked.
         */
        private const val HAS_ASKED_FOR_REVIEW = "hasAskedForReview"
        const val SERMONS_ARE_PLAYLISTS = "sermonsArePlaylists"
        const val USE_CHINESE_BACKGROUND_COLORS = "useChineseBackgroundColors"
        const val SHOW_TIMER_REPEAT_BUTTONS = "showTimerRepeatButtons"
        const val GUIDE_USES_IMAGE_BUTTONS = "guideUsesImageButtons;"
        const val MARK_PLAYLIST_COMPLETE_EARLY = "markPlaylistCompleteEarly"

        /**
         * Values are resource ids of different kinds (string, bool, integer, array). A getter that
         * does not match the resource kind makes the resource call throw, and that getter then
         * returns its default.
         */
        private lateinit var key_map: HashMap<String, Int>
        private const val APP_RUN_COUNT: String = "appRunCount"
        private const val APP_FIRST_RUN_DATE: String = "appFirstRun"
        private lateinit var currentVersion: String
        /**
         * Read from the installed package; previousBuild holds the value stored by the prior
         * launch, read before it is overwritten.
         */
        private var currentBuild: Int = 0
        private var previousBuild: Int = 0

        /**
         * Rebuilds the map from scratch, then records build info, first-run date and run count.
         * Each call adds one to the stored run count, which the review check treats as one more
         * launch.
         */
        @JvmStatic
        fun initialize() {
            key_map = HashMap()
            key_map[APP_ID] = R.string.app_id
            key_map[PUBLIC_KEY] = R.string.publicKey
            key_map[STORE_CLASS] = R.string.store_class
            key_map[EXTERNAL_RESOURCE_PROVIDER_CLASS] = R.string.external_resource_provider_class
            key_map[MESSAGING_PROVIDER_CLASS] = R.string.messaging_provider_class
            key_map[STORE_NAME] = R.string.store_name
            key_map[BIBLE_TYPE] = R.string.bible_type
            key_map[SKU_PREFIX] = R.string.sku_prefix
            key_map[FREE_BOOKS] = R.array.free_books
            key_map[DEFAULT_BOOK] = R.integer.default_book
            key_map[DEFAULT_BIBLE] = R.string.default_bible
            key_map[HAS_HIGH_QUALITY_AUDIO] = R.bool.has_high_quality_audio
            key_map[HAS_DAILY_READINGS] = R.bool.has_daily_readings
            key_map[WEB_SERVICE_APP_NAME] = R.string.web_service_app_name
            key_map[WEB_SERVICE_AUDIO_METHOD] = R.string.web_service_audio_method
            key_map[WEB_SERVICE_ENDPOINT] = R.string.web_service_endpoint
            key_map[WEB_SERVICE_HOST] = R.string.web_service_host
            key_map[USER_AGENT] = R.string.user_agent
            key_map[ABOUT_ITEMS] = R.array.about_items
            key_map[PLAYLIST_EXTERNAL_LINK] = R.string.playlistExternalLink
            key_map[ALLOW_TEXT_IF_LOGGED_IN] = R.bool.allow_text_if_loggedIn
            key_map[FEATURED_ITEMS_ARRAY] = R.array.default_featured_items
            key_map[LIVE_STREAM_TIMEOUT] = R.integer.live_stream_timeout
            key_map[SHOW_BIBLE_EXTENSIONS_IN_PLAYER_MENU] = R.bool.show_bible_ext_in_player_menu
            key_map[SHOW_SERMONS_IN_PLAYER_MENU] = R.bool.show_sermons_in_player_menu
            key_map[DISPLAY_DYNAMIC_MENU_ACTIVITY_FIRST] = R.bool.display_dynamic_menu_activity_first
            key_map[RESOURCE_STORE_CATEGORIES_ONLY] = R.bool.resource_store_show_categories_only
            key_map[SKIP_ADDING_BIBLE_ACTIVITY_ON_INIT] = R.bool.skip_adding_bible_activity_on_init
            key_map[SERMONS_ARE_PLAYLISTS] = R.bool.sermons_are_playlists
            key_map[MARK_PLAYLIST_COMPLETE_EARLY] = R.bool.mark_playlist_section_complete_early
            key_map[USE_ON_DEMAND_CATALOG] = R.bool.use_on_demand_catalog
            key_map[ON_DEMAND_API_URL] = R.string.on_demand_catalog_api_url
            key_map[MEDIA_CONTENT_API_URL] = R.string.media_content_server_url
            key_map[MEDIA_CONTENT_API_APP_ID] = R.string.media_content_server_app_id
            key_map[USE_CHINESE_BACKGROUND_COLORS] = R.bool.use_chinese_background_colors
            key_map[SHOW_TIMER_REPEAT_BUTTONS] = R.bool.show_timer_repeat_buttons
            key_map[GUIDE_USES_IMAGE_BUTTONS] = R.bool.guide_uses_image_buttons

            //initialize build info
            setBuildInfo()
            //initialize first run date
            setFirstRunDate()
            //initialize run count
            setRunCount()
        }
        /**
         * Reads the bool resource directly, bypassing key_map and getSpecialCase.
         */
        @JvmStatic
        fun showPurchaseFlow(): Boolean {
            return BibleApplication.getContext().resources.getBoolean(R.bool.show_purchase_flow)
        }
        /**
         * Reads the same show_purchase_flow resource as showPurchaseFlow(), so both methods always
         * return the same value.
         */
        @JvmStatic
        fun hasPurchasableContent(): Boolean  {
            return BibleApplication.getContext().resources.getBoolean(R.bool.show_purchase_flow)
        }
        /**
         * A computed value wins only if it is an Int. For example, getInt(CURRENT_BUILD) returns
         * the field without touching resources. getInt(APP_UPDATED) gets a Boolean back, finds no
         * map entry, and the !! failure is caught, so defaultValue is returned.
         */
        @JvmStatic
        fun getInt(key: String, defaultValue: Int = 0): Int {
            val o = getSpecialCase(key)
            if (o is Int) {
                return o
            }
            try {
                return BibleApplication.getContext().resources.getInteger(key_map[key]!!)
            } catch (e: Exception) {
                return defaultValue
            }
        }
        /**
         * Falls back to false for unmapped keys or non-bool resources. LOGIN_REQUIRE_TO_USE_APP is
         * always false because its computed case answers before any resource is read.
         */
        @JvmStatic
        fun getBoolean(key: String): Boolean {
            val o = getSpecialCase(key)
            if (o is Boolean) {
                return o
            }
            try {
                return BibleApplication.getContext().resources.getBoolean(key_map[key]!!)
            } catch (e: Exception) {
                return false
            }
        }
        /**
         * CURRENT_VERSION yields the package versionName, or "Unknown" if the package lookup
         * failed. Any other failure yields an empty string.
         */
        @JvmStatic
        fun getString(key: String): String {
            val s = getSpecialCase(key)
            if (s is String) {
                return s
            }

            try {
                return BibleApplication.getContext().resources.getString(key_map[key]!!)
            } catch (e: Exception) {
                return ""
            }

        }


        /**
         * obtainTypedArray returns a new TypedArray that callers are expected to recycle() after
         * use. The method returns null rather than an empty array on failure.
         */
        @JvmStatic
        fun getArray(key: String): TypedArray? {
            val o = getSpecialCase(key)
            if (o is TypedArray) {
                return o
            }
            try {
                return BibleApplication.getContext().resources.obtainTypedArray(key_map[key]!!)
            } catch (e: Exception) {
                return null
            }

        }
        /**
         * Falls back to an empty array, so callers cannot tell a missing key apart from an empty
         * resource.
         */
        @JvmStatic
        fun getStringArray(key: String): Array<String> {
            val o = getSpecialCase(key)
            if (o is Array<*> && o.isArrayOf<String>()) {
                @Suppress("UNCHECKED_CAST")
                return o as Array<String>
            }
            try {
                return BibleApplication.getContext().resources.getStringArray(key_map[key]!!)
            } catch (e: Exception) {
                return arrayOf()
            }

        }
        /**
         * Like getStringArray, failures give an empty IntArray rather than null.
         */
        @JvmStatic
        fun getIntArray(key: String): IntArray {
            val o = getSpecialCase(key)
            if (o is IntArray) {
                return o
            }
            try {
                return BibleApplication.getContext().resources.getIntArray(key_map[key]!!)
            } catch (e: Exception) {
                return intArrayOf()
            }

        }

        /**
         * Returning null for every other key is what sends the getters on to key_map. Values come
         * back as String (version), Int (builds) or Boolean (the rest).
         */
        @JvmStatic
        private fun getSpecialCase(key: String): Any? {
            when(key) {
                CURRENT_VERSION -> return currentVersion
                CURRENT_BUILD -> return currentBuild
                PREVIOUS_BUILD -> return previousBuild
                // Example: stored build 41 and installed build 42 gives true. On a first install
                // previousBuild is 0, so any positive build also counts as updated.
                APP_UPDATED -> return currentBuild > previousBuild
                CAN_ASK_FOR_REVIEW -> return canAskForReview()
                HAS_ASKED_FOR_REVIEW -> return hasAskedForReview()
                LOGIN_REQUIRE_TO_USE_APP -> return false
            }
            return null
        }

        /**
         * The stored build has to be read before the new one is written. Reversing the order would
         * make previousBuild equal currentBuild, and APP_UPDATED would always be false.
         */
        @JvmStatic
        private fun setBuildInfo() {
            val preferences: SharedPreferences =
                BibleApplication.getApplication().getSharedPreferences("user_settings", Context.MODE_PRIVATE)
            previousBuild = preferences.getInt(CURRENT_BUILD, 0)
            try {
                val pInfo = BibleApplication.getContext().packageManager
                    .getPackageInfo(BibleApplication.getContext().packageName, 0)
                currentVersion = pInfo.versionName
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    // longVersionCode exists from API 28 (P). It is narrowed to Int, which keeps
                    // the value unchanged as long as it fits in 32 bits.
                    currentBuild = pInfo.longVersionCode.toInt()
                } else {
                    currentBuild = pInfo.versionCode
                }
                // Persisted so that the next launch reads this build as previousBuild.
                preferences.edit().putInt(CURRENT_BUILD, currentBuild).apply()
            }
            catch (e: PackageManager.NameNotFoundException) {
                // When the package is not found, nothing is written, so the stored build from the
                // earlier launch stays in place for next time.
                currentVersion = "Unknown"
                currentBuild = 0
            }
        }
        /**
         * Zero marks "not yet recorded", so the timestamp (epoch milliseconds) is written only on
         * the first initialize and never moves afterwards.
         */
        private fun setFirstRunDate() {
            val preferences: SharedPreferences =
                BibleApplication.getApplication().getSharedPreferences("user_settings", Context.MODE_PRIVATE)
            val firstRun = preferences.getLong(APP_FIRST_RUN_DATE, 0L)
            if (firstRun == 0L) preferences.edit().putLong(APP_FIRST_RUN_DATE, Date().time).apply()
        }
        /**
         * apply() writes asynchronously, so the incremented count is visible in memory at once but
         * may reach disk later.
         */
        private fun setRunCount() {
            val preferences: SharedPreferences =
                BibleApplication.getApplication().getSharedPreferences("user_settings", Context.MODE_PRIVATE)
            val runCount = preferences.getInt(APP_RUN_COUNT, 0)
            preferences.edit().putInt(APP_RUN_COUNT, runCount + 1).apply()
        }

        /**
         * Once this flag is true, canAskForReview() returns false on every later call.
         */
        fun markAsReviewed() {
            val preferences: SharedPreferences =
                BibleApplication.getApplication().getSharedPreferences("user_settings", Context.MODE_PRIVATE)
            preferences.edit().putBoolean(HAS_ASKED_FOR_REVIEW, true).apply()
        }
        private fun hasAskedForReview(): Boolean {
            val preferences: SharedPreferences =
                BibleApplication.getApplication().getSharedPreferences("user_settings", Context.MODE_PRIVATE)
            return preferences.getBoolean(HAS_ASKED_FOR_REVIEW, false)
        }
        /**
         * Allows a prompt only when the user has not been asked yet, there have been at least 3
         * runs, and the computed day count is at least 3. The day count is the number of whole
         * days since the first run, truncated, plus one. Example: a first run 2.5 days ago
         * converts to 2, plus 1 gives 3, so the result is true. After 1.9 days the count is 1 + 1
         * = 2, so the result is false.
         */
        private fun canAskForReview(): Boolean {
            val preferences: SharedPreferences =
                BibleApplication.getApplication().getSharedPreferences("user_settings", Context.MODE_PRIVATE)
            val hasAsked = preferences.getBoolean(HAS_ASKED_FOR_REVIEW, false)
            if (!hasAsked) {
                val runCount = preferences.getInt(APP_RUN_COUNT, 0)
                if (runCount >= 3) {
                    // Defaulting to the current time makes the elapsed time 0, so the day count is
                    // 1 and the method returns false when no first-run date was stored.
                    val firstRun = preferences.getLong(APP_FIRST_RUN_DATE, Date().time)
                    val days = TimeUnit.DAYS.convert(Date().time-firstRun, TimeUnit.MILLISECONDS) + 1
                    return days >= 3
                }
            }
            return false
        }
    }
}
