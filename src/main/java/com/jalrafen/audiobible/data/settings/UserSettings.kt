/*
 * Keeps the app's user preferences in one private SharedPreferences file and exposes typed static
 * get/set helpers over it, including doubles stored as long bits and objects stored as Gson JSON
 * strings. initialize() must run before any other call, because every accessor reads the lateinit
 * preferences field that loadPreferences() assigns. On load, missing keys are filled with
 * defaults, and then a change listener is registered that rebroadcasts each changed key through
 * LocalBroadcastManager. The preferred and previous app locales are kept as language tags, and a
 * language switch sends its own broadcast and clears two per-language flags.
 */
package com.jalrafen.audiobible.data.settings

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.SharedPreferences.OnSharedPreferenceChangeListener

import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.jalrafen.audiobible.R
import com.jalrafen.audiobible.app.BibleApplication
import com.jalrafen.audiobible.data.bible.BiblePosition
import com.jalrafen.audiobible.util.DeviceUtils
import com.google.gson.Gson

import java.util.Locale

/**
 * The private constructor means callers only ever use the companion's static members, so all state
 * lives in one process-wide preferences instance.
 */
class UserSettings private constructor() {
    companion object {

        /**
         * Set true only after loadPreferences() has finished assigning the preferences and
         * registering the listener, so callers can check it before using the accessors.
         */
        @JvmStatic
        var loaded = false

        /**
         * Accessing this before initialize() throws UninitializedPropertyAccessException, which
         * applies to every getter and setter below.
         */
        private lateinit var _preferences: SharedPreferences
        /**
         * Kept in a field because SharedPreferences holds its listeners only weakly, and an
         * unreferenced lambda could be collected and silently stop the broadcasts.
         */
        private lateinit var _changeListener: OnSharedPreferenceChangeListener

        const val USER_SETTINGS_PREFERENCES_NAME = "user_settings"

        const val AUTO_CHECK_FOR_NEW_BIBLE_CONTENT = "autoCheckForNewBibleContent"
        const val AUTO_DOWNLOAD_AUDIO_ENABLED = "autoDownload"
        const val APPEARANCE = "appearance"
        const val AUDIO_FORMAT = "audioFormat"
        const val HIGH_QUALITY_AUDIO_ENABLED = "useHighQualityAudio"
        const val SHOW_DOWNLOAD_STATUS_NOTIFICATIONS = "showDownloadStatusNotifications"
        const val PLAY_CHAPTER_INTRO_ENABLED = "playChapterExtras"
        const val SHOW_PLAYER_NOTIFICATIONS  = "showPlayerNotifications"
        const val HIDE_UI_ENABLED = "autoHideUI"
        const val KEEP_SCREEN_ON_ENABLED  = "disableAutoScreenLock"
        const val USE_VIDEO_COMPAT_PLAYBACK = "useCompatVideoPlayback"
        const val MULTI_COLUMN_ENABLED = "multicolumn"
        const val PLAYLIST_END_REPEAT_ENABLED = "repeatPlaylists"
        const val PLAYLIST_SECTION_END_PROMPT_ENABLED = "promptBetweenPlaylistSections"
        const val CONTENT_SYNC_ENABLED = "contentSyncEnabled"
        const val CONTENT_SYNC_PLAYLISTS = "contentSyncPlaylists"
        const val CONTENT_SYNC_BOOKMARKS = "contentSyncBookmarks"
        const val CONTENT_SYNC_TRACKERS = "contentSyncTrackers"
        const val CONTENT_SYNC_READING_POSITION = "contentSyncReadingPosition"
        const val CONTENT_SYNC_HIGHLIGHTS = "contentSyncHighlights"
        const val CONTENT_SYNC_NOTES = "contentSyncNotes"
        const val CONTENT_SYNC_TAGS = "contentSyncTags"

        const val TEXT_FONT = "font"
        const val TEXT_FONT_SIZE = "fontSize"
        const val TEXT_COLOR = "textColor"
        const val TEXT_BACKGROUND_COLOR = "textBackgroundColor"
        const val CURRENT_VERSE_TEXT_COLOR = "currentVerseTextColor"
        const val CURRENT_VERSE_INDICATOR_COLOR = "currentVerseIndicatorColor"
        const val CURRENT_VERSE_INDICATOR_STYLE = "currentVerseIndicatorStyle"

        // Current (saved) position of Bible Text reader
        const val CURRENT_BIBLE         = "currentBible"
        const val CURRENT_POSITION      = "currentBiblePosition"
        const val CURRENT_RANGE = "currentRange"
        const val CURRENT_RANGE_INDEX   = "currentRangeIndex"

        // Current (saved) position of Bible audio player in playlist
        const val CURRENT_PLAYLIST  = "currentPlaylist"

        // Current (saved) playback mode setting
        const val PLAYER_MODE = "currentPlaybackState"

        // Currently selected verse
        const val CURRENTLY_SELECTED_BIBLE_VERSE    = "currentlySelectedBibleVerse"

        // Bible Text Reader - Text Selection Popup
        const val SECOND_SCREEN_TEXT_POSITION = "secondScreenTextPosition"

        const val FAST_PICKER_DISPLAY_MODE = "fastPickerDisplayMode"

        const val CONTENT_LAST_SYNC_TIME = "lastSyncTime"

        const val USER_CONTENT_DATABASE_VERSION = "userContentDatabaseVersion"

        const val BULK_DOWNLOAD_INITIATED = "bulkDownloadInitiated"

        // Alert Actions
        const val USER_SETTINGS_CHANGED_SETTING = "userSettingsChangedSettings"
        /**
         * ACTION_USER_SETTINGS_CHANGED is the broadcast action, and USER_SETTINGS_CHANGED_SETTING
         * is the extra that carries the changed key.
         */
        const val APP_UPDATE_STARTED = "AppUpdateStarted"
        const val ACTION_USER_SETTINGS_CHANGED = "userSettingsChanged"

        /**
         * Both language keys hold BCP 47 tags produced by Locale.toLanguageTag(), not Locale
         * objects.
         */
        const val PREFERRED_LANGUAGE = "preferredLanguage"
        const val PREVIOUS_LANGUAGE = "previousLanguage"
        const val APP_LANGUAGE_CHANGED = "app_language_changed"
        const val NEW_APP_LANGUAGE = "new_app_language"

        /**
         * The order matters: defaults are written before the listener is registered, so the
         * first-run writes do not produce change broadcasts.
         */
        @JvmStatic
        fun initialize() {
            loadPreferences()
            loaded = true
        }

        @JvmStatic
        fun getInt(key: String) : Int {
            // A missing key reads as -1, so callers cannot tell a stored -1 from an absent value.
            return getInt(key, -1)
        }

        @JvmStatic
        fun getInt(key: String, defaultValue: Int) : Int {
            return _preferences.getInt(key, defaultValue)
        }

        @JvmStatic
        fun setInt(key: String, value: Int): Boolean {
            // commit() writes synchronously and returns whether the write reached storage, and
            // every typed setter here passes that result back.
            return _preferences.edit().putInt(key, value).commit()
        }

        @JvmStatic
        fun getLong(key: String) : Long {
            // Like getInt, a missing key reads as -1.
            return _preferences.getLong(key, -1)
        }

        @JvmStatic
        fun getLong(key: String, defaultValue : Long) : Long {
            return _preferences.getLong(key, defaultValue)
        }

        @JvmStatic
        fun setLong(key: String, value: Long): Boolean {
            return _preferences.edit().putLong(key, value).commit()
        }

        // Doubles are stored as their raw long bits
        @JvmStatic
        fun getDouble(key: String) : Double {
            // A missing key gives long bits 0, which decodes to 0.0.
            return java.lang.Double.longBitsToDouble(_preferences.getLong(key, 0))
        }

        @JvmStatic
        fun getDouble(key: String, defaultValue : Double) : Double {
            // The default is converted to bits before lookup, so an absent key round-trips back to
            // exactly defaultValue.
            return java.lang.Double.longBitsToDouble(_preferences.getLong(key, java.lang.Double.doubleToLongBits(defaultValue)))
        }

        @JvmStatic
        fun setDouble(key: String, value: Double): Boolean {
            // Storing raw bits keeps full double precision, which a float preference would lose.
            return _preferences.edit().putLong(key, java.lang.Double.doubleToLongBits(value)).commit()
        }

        @JvmStatic
        fun getBoolean(key: String) : Boolean {
            return getBoolean(key, false)
        }

        @JvmStatic
        fun getBoolean(key: String, defaultValue: Boolean) : Boolean {
            return _preferences.getBoolean(key, defaultValue)
        }

        @JvmStatic
        fun setBoolean(key: String, value: Boolean): Boolean {
            return _preferences.edit().putBoolean(key, value).commit()
        }

        @JvmStatic
        fun getString(key: String) : String? {
            // A missing key returns null, not an empty string.
            return getString(key, null)
        }

        @JvmStatic
        fun getString(key: String, defaultValue: String?) : String? {
            return _preferences.getString(key, defaultValue)
        }

        @JvmStatic
        fun setString(key: String, value: String?): Boolean {
            return _preferences.edit().putString(key, value).commit()
        }

        @JvmStatic
        fun <T> getObject(key: String, type: Class<T>) : T? {
            return getObject(key, type, null)
        }

        @JvmStatic
        fun <T> getObject(key: String, type: Class<T>, defaultValue: T?) : T? {
            // Only presence is checked here; a stored string that is not valid JSON for the given
            // type makes Gson throw instead of returning the default.
            val storageString = getString(key)

            return if(storageString != null) {
                val gson = Gson()
                gson.fromJson(storageString, type)
            } else {
                defaultValue
            }
        }

        @JvmStatic
        fun setObject(key: String, obj: Any): Boolean {
            // The object is serialized with default Gson settings, and getObject reads it back the
            // same way, so both sides must use the same class shape.
            val storageString: String = Gson().toJson(obj)
            return setString(key, storageString)
        }

        @JvmStatic
        fun resetTextSettings() {
            // Passing true overwrites all seven text keys and the appearance, whatever they
            // currently hold.
            setTextDefaults(true)
        }

        private fun loadPreferences() {
            // MODE_PRIVATE restricts the file to this app, and the application context is used so
            // no activity is retained.
            _preferences = BibleApplication.getContext().getSharedPreferences(
                USER_SETTINGS_PREFERENCES_NAME,
                Context.MODE_PRIVATE
            )

            setDefaults()

            // Each change forwards the key name to notifyChange, which turns it into a local
            // broadcast.
            _changeListener = OnSharedPreferenceChangeListener { _, key -> notifyChange(key) }
            _preferences.registerOnSharedPreferenceChangeListener(_changeListener)
        }

        private fun setDefaults() {
            // Every block below writes a value only when the key is absent, so user choices
            // survive restarts; AUDIO_FORMAT is the one exception.
            if (!_preferences.contains(AUTO_CHECK_FOR_NEW_BIBLE_CONTENT)) {
                setBoolean(AUTO_CHECK_FOR_NEW_BIBLE_CONTENT, true)
            }

            if (!_preferences.contains(AUTO_DOWNLOAD_AUDIO_ENABLED)) {
                setBoolean(AUTO_DOWNLOAD_AUDIO_ENABLED, false)
            }

            // Always overwritten with a fixed value.
            setString(AUDIO_FORMAT, "mp3")

            if (!_preferences.contains(HIGH_QUALITY_AUDIO_ENABLED)) {
                setBoolean(HIGH_QUALITY_AUDIO_ENABLED, true)
            }
            if (!_preferences.contains(HIDE_UI_ENABLED)) {
                setBoolean(HIDE_UI_ENABLED, true)
            }
            if (!_preferences.contains(PLAY_CHAPTER_INTRO_ENABLED)) {
                setBoolean(PLAY_CHAPTER_INTRO_ENABLED, true)
            }
            if (!_preferences.contains(MULTI_COLUMN_ENABLED)) {
                // The default depends on the device form factor: tablets start with multi-column
                // on, and other devices start with it off.
                setBoolean(MULTI_COLUMN_ENABLED, DeviceUtils.isTablet())
            }
            if (!_preferences.contains(KEEP_SCREEN_ON_ENABLED)) {
                setBoolean(KEEP_SCREEN_ON_ENABLED, false)
            }
            if (!_preferences.contains(PLAYLIST_SECTION_END_PROMPT_ENABLED)) {
                setBoolean(PLAYLIST_SECTION_END_PROMPT_ENABLED, false)
            }
            if (!_preferences.contains(PLAYLIST_END_REPEAT_ENABLED)) {
                setBoolean(PLAYLIST_END_REPEAT_ENABLED, false)
            }
            if (!_preferences.contains(CONTENT_SYNC_ENABLED)) {
                setBoolean(CONTENT_SYNC_ENABLED, true)
            }
            if (!_preferences.contains(CONTENT_SYNC_PLAYLISTS)) {
                setBoolean(CONTENT_SYNC_PLAYLISTS, true)
            }
            if (!_preferences.contains(CONTENT_SYNC_BOOKMARKS)) {
                setBoolean(CONTENT_SYNC_BOOKMARKS, true)
            }
            if (!_preferences.contains(CONTENT_SYNC_TRACKERS)) {
                setBoolean(CONTENT_SYNC_TRACKERS, true)
            }
            if (!_preferences.contains(CONTENT_SYNC_READING_POSITION)) {
                setBoolean(CONTENT_SYNC_READING_POSITION, false)
            }
            if (!_preferences.contains(CONTENT_SYNC_HIGHLIGHTS)) {
                setBoolean(CONTENT_SYNC_HIGHLIGHTS, true)
            }
            if (!_preferences.contains(CONTENT_SYNC_NOTES)) {
                setBoolean(CONTENT_SYNC_NOTES, true)
            }
            if (!_preferences.contains(CONTENT_SYNC_TAGS)) {
                setBoolean(CONTENT_SYNC_TAGS, true)
            }
            if (!_preferences.contains(SHOW_PLAYER_NOTIFICATIONS)) {
                setBoolean(SHOW_PLAYER_NOTIFICATIONS, true)
            }
            if (!_preferences.contains(SHOW_DOWNLOAD_STATUS_NOTIFICATIONS)) {
                setBoolean(SHOW_DOWNLOAD_STATUS_NOTIFICATIONS, true)
            }
            // The selected verse is seeded from the saved reader position when one decodes;
            // otherwise it uses the default book from AppSettings with chapter and verse 0.
            if (!_preferences.contains(CURRENTLY_SELECTED_BIBLE_VERSE)) {
                var currentPosition = getObject(CURRENT_POSITION, BiblePosition::class.java)
                if (currentPosition == null) {
                    val defaultBook = AppSettings.getInt("defaultBook")
                    currentPosition = BiblePosition(defaultBook, 0, 0)
                }

                setObject(CURRENTLY_SELECTED_BIBLE_VERSE, currentPosition)
            }
            if (!_preferences.contains(SECOND_SCREEN_TEXT_POSITION)) {
                setString(SECOND_SCREEN_TEXT_POSITION, "middle")
            }

            if(!_preferences.contains(USE_VIDEO_COMPAT_PLAYBACK)) {
                // Compat playback is on by default exactly when DeviceUtils reports no ExoPlayer
                // support.
                setBoolean(USE_VIDEO_COMPAT_PLAYBACK, !DeviceUtils.supportsExoPlayer())
            }

            if(!_preferences.contains(APPEARANCE)) {
                setDefaultAppearance()
            }

            // Called with false, so only the missing text keys are filled and existing values are
            // left alone.
            setTextDefaults(false)
        }

        private fun setDefaultAppearance() {
            setObject(APPEARANCE, AppearanceStyle.SYSTEM)
        }

        /**
         * Each line applies the same rule: when force is false the value is written only if the
         * key is absent, and when force is true it is always written, using the same default
         * either way.
         */
        private fun setTextDefaults(force: Boolean) {
            val context = BibleApplication.getContext()
            if(!force) { if(!_preferences.contains(TEXT_FONT)) { setString(TEXT_FONT, "Sans-Serif") }} else { setString(TEXT_FONT, "Sans-Serif") }
            // For example, the size is 22 on a tablet and 16 otherwise.
            if(!force) { if(!_preferences.contains(TEXT_FONT_SIZE)) { setInt(TEXT_FONT_SIZE, if(DeviceUtils.isTablet()) 22 else 16) }} else { setInt(TEXT_FONT_SIZE, if(DeviceUtils.isTablet()) 22 else 16) }
            if(!force) { if(!_preferences.contains(TEXT_COLOR)) { setInt(TEXT_COLOR, ContextCompat.getColor(context, R.color.default_verse_text_color)) }} else { setInt(TEXT_COLOR, ContextCompat.getColor(context, R.color.default_verse_text_color)) }
            // The background is the cream color when the AppSettings flag is true and white
            // otherwise, so a forced reset follows whatever that flag holds at that moment.
            if(!force) { if(!_preferences.contains(TEXT_BACKGROUND_COLOR)) { setInt(TEXT_BACKGROUND_COLOR, if(AppSettings.getBoolean("useChineseBackgroundColors")) ContextCompat.getColor(context, R.color.cn_cream_color) else ContextCompat.getColor(context, R.color.white_color)) }} else { setInt(TEXT_BACKGROUND_COLOR, if(AppSettings.getBoolean("useChineseBackgroundColors")) ContextCompat.getColor(context, R.color.cn_cream_color) else ContextCompat.getColor(context, R.color.white_color)) }
            if(!force) { if(!_preferences.contains(CURRENT_VERSE_TEXT_COLOR)) { setInt(CURRENT_VERSE_TEXT_COLOR, ContextCompat.getColor(context, R.color.black_color)) }} else { setInt(CURRENT_VERSE_TEXT_COLOR, ContextCompat.getColor(context, R.color.black_color)) }
            if(!force) { if(!_preferences.contains(CURRENT_VERSE_INDICATOR_COLOR)) { setInt(CURRENT_VERSE_INDICATOR_COLOR, ContextCompat.getColor(context, R.color.gray_color)) }} else { setInt(CURRENT_VERSE_INDICATOR_COLOR, ContextCompat.getColor(context, R.color.gray_color)) }
            // The style stored is 3 when the boolean resource is true and 1 otherwise.
            if(!force) { if(!_preferences.contains(CURRENT_VERSE_INDICATOR_STYLE)) { setInt(CURRENT_VERSE_INDICATOR_STYLE, if(context.resources.getBoolean(R.bool.default_current_verse_text_bold)) 3 else 1) }} else { setInt(CURRENT_VERSE_INDICATOR_STYLE, if(context.resources.getBoolean(R.bool.default_current_verse_text_bold)) 3 else 1) }

            // Appearance is reset only on a forced reset, because setDefaults already handles a
            // missing APPEARANCE itself.
            if(force) {
                setDefaultAppearance()
            }
        }

        /**
         * Runs a full forced text reset, then sets the appearance and turns on both auto-download
         * and high-quality audio, overwriting any earlier user choice for these keys.
         */
        @JvmStatic
        fun forceKoreaSettings() {
            // Reset text settings
            resetTextSettings()

            // resetTextSettings has already stored SYSTEM, so this repeats the same value.
            setObject(APPEARANCE, AppearanceStyle.SYSTEM)

            // Set auto-download audio on
            setBoolean(AUTO_DOWNLOAD_AUDIO_ENABLED, true)

            // Set high quality audio on
            setBoolean(HIGH_QUALITY_AUDIO_ENABLED, true)
        }

        /**
         * Expects exactly three comma-separated integers and returns null for any other count; a
         * non-numeric part makes toInt() throw NumberFormatException.
         */
        private fun convertPositionSetting(setting: String) : BiblePosition? {
            val settingComponents = setting.split(",")

            // The parts are passed to BiblePosition in the order parsed, and the values are
            // assigned as the local names show.
            return if(settingComponents.size == 3) {
                val book = settingComponents[0].toInt()
                val verse = settingComponents[1].toInt()
                val chapter = settingComponents[2].toInt()

                BiblePosition(book, verse, chapter)
            } else {
                null
            }

        }

        private fun notifyChange(settingChanged: String) {
            // Every key change goes out under the one action, and receivers read the extra to
            // decide whether the change concerns them.
            val intent = Intent(ACTION_USER_SETTINGS_CHANGED)
            intent.putExtra(USER_SETTINGS_CHANGED_SETTING, settingChanged)

            // LocalBroadcastManager delivers only within this process, so receivers must register
            // with the same manager.
            LocalBroadcastManager.getInstance(BibleApplication.getContext()).sendBroadcast(intent)
        }

        @JvmStatic
        fun removeSetting(settingKey: String) {
            _preferences.edit().remove(settingKey).apply()
        }

        @JvmStatic
        var preferredLocale: Locale
            get() {
                // A missing or empty tag falls back to the device default locale, so this getter
                // never returns null.
                val languageTag = getString(PREFERRED_LANGUAGE, null)
                return if(languageTag.isNullOrEmpty()) {
                    Locale.getDefault()
                } else {
                    Locale.forLanguageTag(languageTag)
                }
            }
            set(locale) {
                // Save previous and new locale to settings
                _preferences.edit().putString(PREVIOUS_LANGUAGE, preferredLocale.toLanguageTag()).apply()
                // apply() updates the in-memory values at once, so the reads below already see the
                // new previous and preferred tags.
                _preferences.edit().putString(PREFERRED_LANGUAGE, locale.toLanguageTag()).apply()

                // Trace: with "en" stored and "ko" set, previous becomes "en" and preferred "ko",
                // so they differ and the broadcast fires; setting the current locale again makes
                // them equal and nothing is sent.
                if(preferredLocale != previousLocale) {
                    val intent = Intent(APP_LANGUAGE_CHANGED)
                    intent.putExtra(NEW_APP_LANGUAGE, preferredLocale.toLanguageTag())

                    LocalBroadcastManager.getInstance(BibleApplication.getContext()).sendBroadcast(intent)

                    // These run after the new tag is stored, so they clear the per-language flags
                    // under the new language's keys, not the old one's.
                    recommendedBibleSetForAppLanguage = ""
                    askedToInstallBibleForAppLanguage = ""
                }
            }

        @JvmStatic
        val previousLocale: Locale
            get() {
                // If no previous tag has been stored yet, this falls back to the preferred locale,
                // so both compare equal.
                val languageTag = getString(PREVIOUS_LANGUAGE, null)
                return if(languageTag.isNullOrEmpty()) {
                    preferredLocale
                } else {
                Locale.forLanguageTag(languageTag)
            }
        }

        /**
         * The key is built from the current preferred tag, so each app language keeps its own
         * value, and changing the language switches which key is read.
         */
        @JvmStatic
        var recommendedBibleSetForAppLanguage: String?
            get() = getString("alreadySetRecommendedBible_" + preferredLocale.toLanguageTag())
            set(bibleId) {
                setString("alreadySetRecommendedBible_" + preferredLocale.toLanguageTag(), bibleId)
            }

        /**
         * This is scoped per language in the same way, and the preferredLocale setter clears it
         * for the newly chosen language.
         */
        @JvmStatic
        var askedToInstallBibleForAppLanguage: String?
            get() = getString("alreadyAskedToInstallBible_" + preferredLocale.toLanguageTag())
            set(bibleId) {
                setString("alreadyAskedToInstallBible_" + preferredLocale.toLanguageTag(), bibleId)
            }

    }
}
