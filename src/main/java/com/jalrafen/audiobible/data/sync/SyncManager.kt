/*
 * Keeps the user's bookmarks, highlights, notes, playlists and player position in step with a
 * server, using a local sync database as the meeting point. Local edits come in through the public
 * add and remove calls and through player broadcasts, which write records flagged as needing sync.
 * synchronize then pulls each content type from the server page by page, applies changed records
 * to UserContentManager and UserSettings, and afterwards pushes every flagged record. Database
 * work runs on a dispatcher limited to one thread. initialize must run before postInitialize, and
 * a sync only starts once both have run, the user is logged in and the other managers are ready.
 */
package com.jalrafen.audiobible.data.sync

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.jalrafen.audiobible.app.BibleApplication
import com.jalrafen.audiobible.data.bible.BiblePosition
import com.jalrafen.audiobible.data.bible.Library
import com.jalrafen.audiobible.data.settings.UserSettings
import com.jalrafen.audiobible.data.usercontent.Bookmark
import com.jalrafen.audiobible.data.usercontent.Highlight
import com.jalrafen.audiobible.data.usercontent.Playlist
import com.jalrafen.audiobible.data.usercontent.Tag
import com.jalrafen.audiobible.data.usercontent.UserContent
import com.jalrafen.audiobible.data.usercontent.UserContentManager
import com.jalrafen.audiobible.data.usercontent.UserNote
import com.jalrafen.audiobible.login.LoginManager
import com.jalrafen.audiobible.login.UserContentItem
import com.jalrafen.audiobible.manager.IManager
import com.jalrafen.audiobible.manager.Managers
import com.jalrafen.audiobible.storage.StorageManager
import com.jalrafen.audiobible.util.FileUtils
import com.jalrafen.audiobible.util.TimeUtils

import java.io.File
import java.util.zip.ZipException

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.slf4j.LoggerFactory

/**
 * Coordinates both server content and local content to the sync database.
 * Synchronizes user content with the remote server.
 */
object SyncManager : IManager, CoroutineScope {

    /**
     * Normal trusts the stored last sync time. LookForExistingChanges also copies local items into
     * the sync database first. ForceExistingToUpdate does that too, and makes processServerContent
     * overwrite every pulled record even when its timestamp has not changed.
     */
    enum class SyncType {
        Normal, LookForExistingChanges, ForceExistingToUpdate
    }

    /**
     * Action of the local broadcast sent when a sync coroutine is about to start.
     */
    const val CONTENT_SYNC_STARTED: String = "ContentSyncStartedNotification"
    /**
     * Action of the local broadcast sent on the main thread when a sync completes; it carries the
     * two boolean extras below.
     */
    const val CONTENT_SYNC_FINISHED: String = "ContentSyncFinishedNotification"
    /**
     * Extra that is true when any content type, playlists included, pulled at least one record.
     */
    const val CONTENT_SYNC_UPDATED_FIELD: String = "ContentSyncUpdatedField"
    /**
     * Extra that is true only when the playlist pull returned at least one record.
     */
    const val CONTENT_SYNC_UPDATED_PLAYLISTS_FIELD: String = "ContentSyncPlaylistsUpdatedField"
    private val log = LoggerFactory.getLogger(SyncManager::class.java)
    /**
     * Shown as the time of the last completed sync; it is loaded from the database or set at the
     * end of a sync, and never set from outside.
     */
    var lastSyncTime : String = "Never"
        private set
    /**
     * Set on the caller's thread before the sync coroutine launches, so a second request made
     * meanwhile is refused by getReadyToSync; it is cleared on the main thread at the end or by
     * the exception handler.
     */
    var isSyncing = false
        set(value) {
            log?.info("isSyncing = $value")
            field = value
        }
    /**
     * Written at the start of each sync coroutine and read by processServerContent during the
     * pull; it is reset to Normal when the sync finishes.
     */
    private lateinit var currentSyncType: SyncType

    /**
     * Stays null until initialize runs, so every access uses safe calls and silently does nothing
     * before then.
     */
    private var database: SyncItemDatabase? = null

    /**
     * Item types, shared by the server and the sync database; each type's last server timestamp is
     * stored as a property named type + "_timestamp".
     */
    private const val kSettings = "setting"
    private const val kBookmark = "bookmark"
    private const val kHighlight = "highlight"
    private const val kPlaylistType = "playlist"
    private const val kNote = "note"

    /**
     * Record names used under the settings type for the player state that is synced.
     */
    private const val kPlayerPosition = "playerposition"
    private const val kCurrentPlaylist = "currentplaylist"
    private const val kCurrentPlaylistPosition = "currentplaylistposition"
    private const val kPlayerMode = "playermode"
    /**
     * bInitialized tracks initialize and shutdown; systemInitialized becomes true only in
     * postInitialize.
     */
    private var bInitialized = false
    private var systemInitialized = false

    /**
     * Master switch: when it is off, broadcasts are ignored and getReadyToSync refuses every
     * request.
     */
    private fun isEnabled(): Boolean {
        return UserSettings.getBoolean("contentSyncEnabled")
    }

    // One thread at a time: each record update fetches then saves, so two at once could insert the same item twice.
    private val serialIO = Dispatchers.IO.limitedParallelism(1)

    /**
     * Every launch in this object runs on serialIO, so database reads and writes from syncs and
     * from local edits never overlap.
     */
    override val coroutineContext: CoroutineContext
        get() = serialIO + Job()

    override fun isInitialized(): Boolean {
        return bInitialized
    }

    /**
     * Unregisters the receiver and clears the flag so that a later initialize registers it again
     * instead of skipping.
     */
    override fun shutdown() {
        if (isInitialized()) {
            LocalBroadcastManager.getInstance(BibleApplication.getContext()).unregisterReceiver(LocalBroadcastReceiver)
            bInitialized = false
        }
    }

    /**
     * Marks the system ready and runs the first sync; a sync requested before this point is
     * skipped by getRequiredManagersReady.
     */
    override fun postInitialize() {
        systemInitialized = true
        if (isInitialized()) {
            synchronize(SyncType.Normal)
        }
    }

    /**
     * Clears systemInitialized so that syncs wait for postInitialize; the database and receiver
     * are set up only once until shutdown.
     */
    override fun initialize() {
        systemInitialized = false
        if (!isInitialized()) {
            bInitialized = true
            database = SyncItemDatabase.getSyncItemDatabase(BibleApplication.getContext())
            LocalBroadcastManager.getInstance(BibleApplication.getContext()).apply {
                registerReceiver(LocalBroadcastReceiver, IntentFilter("playerPositionUpdated"))
                registerReceiver(LocalBroadcastReceiver, IntentFilter("enteredBackground"))
                registerReceiver(LocalBroadcastReceiver, IntentFilter("enteredForeground"))
                registerReceiver(LocalBroadcastReceiver, IntentFilter("UserloggedInNotification"))
                registerReceiver(LocalBroadcastReceiver, IntentFilter("UserloggedOutNotification"))
            }
        }

    }

    /**
     * Routes app events to sync work: player position changes record the new position locally,
     * while moving to background or foreground and logging in each request a Normal sync. Logging
     * out is only logged.
     */
    object LocalBroadcastReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (isEnabled()) {
                when (intent.action) {
                    "playerPositionUpdated" -> {
                        // Repeats the check made inside updatePlayerSettings, so either guard
                        // alone is enough to stop position records.
                        if (isSyncEnabledFor("contentSyncReadingPosition")) {
                            updatePlayerSettings()
                        }
                    }

                    "enteredBackground" -> {
                        intent.action?.let { log?.info(it) }
                        synchronize(SyncType.Normal)
                    }

                    "enteredForeground" -> {
                        intent.action?.let { log?.info(it) }
                        synchronize(SyncType.Normal)
                    }

                    "UserloggedInNotification" -> {
                        log?.info("User logon.")
                        synchronize(SyncType.Normal)
                    }

                    "UserloggedOutNotification" -> {
                        log?.info("User logout.")
                    }
                }
            }
        }
    }

    /**
     * Requires both of this manager's own flags as well as the library, login, storage and user
     * content managers, since a sync reads and writes through all of them.
     */
    private fun getRequiredManagersReady(): Boolean {
        return isInitialized() &&
                systemInitialized &&
                Managers.isInitialized(Library::class.java) &&
                Managers.isInitialized(LoginManager::class.java) &&
                Managers.isInitialized(StorageManager::class.java) &&
                Managers.isInitialized(UserContentManager::class.java)
    }

    private fun isSyncEnabledFor(option: String): Boolean {
        return UserSettings.getBoolean(option)
    }

    /**
     * Sent before the coroutine launches, on the thread that called synchronize.
     */
    private fun notifyContentSyncStarted() {
        val intent = Intent(CONTENT_SYNC_STARTED)
        LocalBroadcastManager.getInstance(BibleApplication.getContext()).sendBroadcast(intent)
    }

    private fun notifyContentSyncFinished(bContentUpdated: Boolean, bPlaylistsUpdated: Boolean) {
        val intent = Intent(CONTENT_SYNC_FINISHED)
        intent.putExtra(CONTENT_SYNC_UPDATED_FIELD, bContentUpdated)
        intent.putExtra(CONTENT_SYNC_UPDATED_PLAYLISTS_FIELD, bPlaylistsUpdated)
        LocalBroadcastManager.getInstance(BibleApplication.getContext()).sendBroadcast(intent)
    }

    /**
     * Setting each timestamp to "" gives updateByType the same value as a missing property, so the
     * next sync asks the server for each type from its first page again.
     */
    fun resetLastSyncTimestamps() {

        launch {
            database?.syncPropertyDao()?.setProperty(kBookmark + "_timestamp", "")
            database?.syncPropertyDao()?.setProperty(kHighlight + "_timestamp", "")
            database?.syncPropertyDao()?.setProperty(kNote + "_timestamp", "")
            database?.syncPropertyDao()?.setProperty(kSettings + "_timestamp", "")
            database?.syncPropertyDao()?.setProperty(kPlaylistType + "_timestamp", "")
        }
    }

    /**
     * Logs each condition separately so that a skipped sync shows which one failed; all five must
     * hold to sync.
     */
    private fun getReadyToSync(): Boolean {
        log?.info("Sync requested: sync manager is " + (if (isInitialized()) "enabled" else "not enabled"))
        log?.info("Sync is " + (if (isEnabled()) "enabled" else "not enabled"))
        log?.info("Sync is currently " + (if (isSyncing) "running" else "not running"))
        log?.info("User is " + (if (LoginManager.manager().isLoggedIn) "logged into server" else "is not logged in"))
        log?.info("Required managers are " + (if (getRequiredManagersReady()) "ready" else "not ready"))
        return isInitialized() && isEnabled() && !isSyncing && getRequiredManagersReady() && LoginManager.manager().isLoggedIn
    }

    /**
     * Pull runs before push, so server changes are applied locally before local flagged records
     * are sent. Example: pull counts playlists 2, bookmarks 0, highlights 1, notes 0, settings 0
     * give a total of 3, so the finish broadcast has updated true and playlists-updated true.
     */
    fun synchronize(syncType: SyncType) {
        if (getReadyToSync()) {
            isSyncing = true
            notifyContentSyncStarted()
            // A sync that throws ends here, so that later requests are not skipped as if it still ran.
            launch(CoroutineExceptionHandler { _, e -> log?.error("Sync failed: " + e.message); isSyncing = false }) {
                // Stored in the shared field because processServerContent reads the sync type
                // without receiving it as a parameter.
                currentSyncType = syncType
                val startTime = System.currentTimeMillis()

                log?.info("Starting sync:  Database version = ${database?.getVersion()}")

                // A missing lastSyncTime property marks the first sync on this device, which, like
                // the two non-Normal types, copies existing local content into the sync database.
                val lastSync = database?.syncPropertyDao()?.getProperty("lastSyncTime")
                if (lastSync == null || syncType == SyncType.LookForExistingChanges || syncType == SyncType.ForceExistingToUpdate) {
                    if (lastSync == null) {
                        log?.info("This is the first sync.")
                    }
                    // copy any existing local content into the sync database
                    File("${BibleApplication.getContext().filesDir?.parent}/shared_prefs/userContentTracker.xml").delete()

                    // Runs before any pull so that local items already have records;
                    // updateLocalContentRecord never overwrites a record that already exists.
                    updateSyncDBWithLocalItems()
                } else {
                    log?.info("Last sync time $lastSync")
                    lastSyncTime = lastSync.value
                }
                // Playlists are pulled first and counted apart so the finish broadcast can report
                // playlist changes on their own.
                val playlistPullCount = updateByType(kPlaylistType, "contentSyncPlaylists")
                val playlistsModified = (playlistPullCount > 0)
                val counts = mutableListOf<Int>()
                counts.add(playlistPullCount)
                counts.add(updateByType(kBookmark, "contentSyncBookmarks"))
                counts.add(updateByType(kHighlight, "contentSyncHighlights"))
                counts.add(updateByType(kNote, "contentSyncNotes"))
                counts.add(updateByType(kSettings, "contentSyncReadingPosition"))
                // True when the sum of all five pull counts, playlists included, is above zero.
                val preferencesModified = (counts.reduce { acc, i -> acc + i } > 0)

                log?.info(counts.reduce { acc, i -> acc + i }.toString() + " items retrieved during sync with server.")

                // now push any new / modified content to the server
                counts.clear()
                counts.add(pushChangesByType(kBookmark, "contentSyncBookmarks"))
                counts.add(pushChangesByType(kPlaylistType, "contentSyncPlaylists"))
                counts.add(pushChangesByType(kHighlight, "contentSyncHighlights"))
                counts.add(pushChangesByType(kNote, "contentSyncNotes"))
                counts.add(pushChangesByType(kSettings, "contentSyncReadingPosition"))
                log?.info(counts.reduce { acc, i -> acc + i }
                    .toString() + " item changes sent to the server during sync.")

                // add date / time of sync
                val currentTime = TimeUtils.millisToDateString(System.currentTimeMillis())

                // Written only when the whole sync ran without throwing; a failed sync leaves the
                // previous time, or none, in place.
                database?.syncPropertyDao()?.setProperty("lastSyncTime", currentTime)
                lastSyncTime = currentTime

                log?.info("Sync finished $currentTime local device time.")
                log?.info(
                    "Time to process sync = "
                            + TimeUtils.millisToDurationString(
                        System.currentTimeMillis() - startTime, false
                    )
                )

                // The flags and the finish broadcast are set on the main thread, after all pull
                // and push work is done.
                withContext(Dispatchers.Main) {
                    isSyncing = false
                    currentSyncType = SyncType.Normal
                    notifyContentSyncFinished(preferencesModified, playlistsModified)
                }
            }
        } else {
            log?.info("Skipping sync request.")
        }
    }

    /**
     * Sends every record of this type that is flagged for sync and returns how many the server
     * accepted. A null reply leaves the record flagged, so it is sent again on the next sync; an
     * exception is logged per record so the rest still go out.
     */
    private fun pushChangesByType(type: String, setting: String): Int {
        var count = 0
        if (isSyncEnabledFor(setting)) {
            val outgoing = database?.syncItemDao()?.fetchRequiredSyncItemListForType(type) ?: emptyList()
            if (outgoing.isNotEmpty()) {
                log?.info("Pushing " + outgoing.size + " " + type + " changes")

                for (syncRecord in outgoing) {
                    try {
                        val item = UserContentItem()
                        item.itemID = syncRecord.itemID
                        item.itemType = syncRecord.itemType
                        item.name = syncRecord.name
                        // The nullable database columns default to a live, non-file item.
                        item.isDeleted = syncRecord.isGone ?: false
                        item.data = syncRecord.data
                        item.isFile = syncRecord.file ?: false
                        // The playlists path is prefixed for every type, not only for playlists.
                        item.localFilename =
                            UserContentManager.manager().playlistsPath + "/" + syncRecord.localFilename
                        // Tags are stored as one ';'-joined string; processServerContent replaces
                        // ';' inside each tag with ':' before joining, so this split gives back
                        // one entry per tag.
                        item.tags = syncRecord.tags?.split(';')

                        val updatedRecord = LoginManager.manager().updateUserContent(item)
                        if (updatedRecord != null) {
                            // Keeps the server's timestamp and item ID so the next pull sees no
                            // change for this record, and clears the flag so it is not pushed
                            // again.
                            syncRecord.timestamp = updatedRecord.timestamp
                            syncRecord.requiresSync = false
                            syncRecord.itemID = updatedRecord.itemID
                            count += 1
                            database?.syncItemDao()?.saveSyncItem(syncRecord)
                        }
                    } catch (e: Exception) {
                        log?.error("Error pushing sync content to server: " + e.message)
                    }
                }
            } else {
                log?.info("No outgoing $type changes.")
            }
        } else {
            log?.info("$type content syncing not enabled.  Not pushing changes to server for this type.")
        }
        return count
    }

    // initialize sync database with existing local record id
    private fun updateSyncDBWithLocalItems() {
        log?.info("Updating sync db with local items")

        var itemCount = 0

        UserContentManager.manager().bookmarks?.forEach {
            val position = it.position.toDotString()
            val value = it.text

            val success = updateLocalContentRecord(kBookmark, position, value)
            if (success) {
                itemCount += 1
            }
        }
        log?.info("Added " + itemCount + " local bookmarks to the sync database.")
        itemCount = 0

        UserContentManager.manager().highlights?.forEach {
            val position = it.position.toDotString()
            // Highlights are stored as their color number in text; processServerHighlight reads it
            // back with toInt.
            val value = it.color.toString()

            val success = updateLocalContentRecord(kHighlight, position, value)
            if (success) {
                itemCount += 1
            }
        }
        log?.info("Added " + itemCount + " local highlights to the sync database.")
        itemCount = 0

        UserContentManager.manager().userNotes?.forEach {
            val position = it.position.toDotString()
            val value = it.text

            val success = updateLocalContentRecord(kNote, position, value)
            if (success) {
                itemCount += 1
            }
        }
        log?.info("Added " + itemCount + " local notes to the sync database.")
        itemCount = 0


        UserContentManager.manager().allPlaylists?.forEach {
            val uuid = it.uuid
            val value = it.name
            val filename = it.filename

            // Playlists pass their file name, so their records are marked as file items.
            val success = updateLocalContentRecord(kPlaylistType, uuid, value, filename)
            if (success) {
                itemCount += 1
            }
        }
        log?.info("Added " + itemCount + " local playlists to the sync database.")
    }

    /**
     * Returns true only when it saved a new record. A record that already exists (ID above 0) is
     * returned unchanged and not saved. When there is no database, the created item is never saved
     * because bSuccess stays false.
     */
    private fun updateLocalContentRecord(type: String, name: String, text: String, localFilename: String = ""): Boolean {

        // Don't overwrite existing sync records, they may have a timestamp and updated values

        var bSuccess = false
        // An item without a record gets a new one (ID 0), which is filled and saved below.
        val syncRecord: SyncItem? = if (database != null) {
            database?.syncItemDao()?.fetchSyncItem(type, name) ?: createSyncItem(type, name)
        } else null

        val item = if (database != null && syncRecord != null) {
            // records already stored in the database are left alone
            if (syncRecord.ID > 0) {
                bSuccess = false
                syncRecord
            } else {
                syncRecord.requiresSync = true
                syncRecord.data = text
                syncRecord.isGone = false
                syncRecord.localFilename = localFilename
                // Only a non-empty file name marks the record as a file; bSuccess is true for
                // every new record either way.
                if (localFilename.isNotEmpty()) {
                    syncRecord.file = true
                    bSuccess = true
                }
                bSuccess = true
                syncRecord
            }
        } else {
            createSyncItem(type, name)
        }
        if (bSuccess) {
            database?.syncItemDao()?.saveSyncItem(item)
        }
        return bSuccess
    }

    /**
     * Pulls one type from the server in pages, starting after the stored timestamp, and returns
     * the total number of records received. The timestamp is saved after each non-empty page, so a
     * sync that stops midway resumes from the last applied page. The loop runs while the server
     * reports more to fetch.
     */
    private fun updateByType(type: String, option: String): Int {
        val timestampProp = "_timestamp"
        var localTimestamp: String
        var bMoreToQuery: Boolean
        var count = 0

        if (isSyncEnabledFor(option)) {
            // A missing property gives "", the same value that resetLastSyncTimestamps stores.
            localTimestamp = database?.syncPropertyDao()?.getProperty(type + timestampProp)?.value ?: ""

            log?.info("Processing sync content: $type with last server timestamp $localTimestamp")

            do {
                val result = LoginManager.manager().getUserContentByType(type, localTimestamp)
                val items = result.first
                val lastTimestamp = result.second
                bMoreToQuery = result.third

                if (items.size > 0) {
                    processServerContent(type, items)

                    count += items.size

                    // Advances the cursor to the last timestamp of this page, so the next request
                    // in the loop asks for the following page.
                    localTimestamp = lastTimestamp
                    database?.syncPropertyDao()?.setProperty(type + timestampProp, localTimestamp)
                } else {
                    log?.info("No new $type items.")
                }
            } while (bMoreToQuery)

            log?.info("Retrieved $count $type records from the server.")
        } else {
            log?.info("Not syncing " + type + ", option disabled.")
        }

        return count
    }

    /**
     * Applies each server record of the expected type to its sync record and to local content.
     * Records of another type or with an empty name are logged and skipped. A record is applied
     * when it is new locally (ID 0), has no server item ID, has a timestamp that differs from the
     * server's, or when the sync is ForceExistingToUpdate.
     */
    private fun processServerContent(type: String, items: List<UserContentItem>) {
        log?.info("Processing " + items.size + " " + type + " records from the server.")

        for (serverRecord in items) {
            if (serverRecord.itemType == type) {
                if (serverRecord.name.isNotEmpty()) {
                    val existingRecord = database?.syncItemDao()?.fetchSyncItem(type, serverRecord.name) ?: createSyncItem(type, serverRecord.name)
                    // Read before the record is overwritten, so a deletion already applied locally
                    // is not removed again.
                    val alreadyDeleted = existingRecord.isGone ?: false

                    // only pull if content has changed;
                    if (existingRecord.ID == 0L || (existingRecord.itemID.isNullOrEmpty()
                                || existingRecord.timestamp != serverRecord.timestamp) || ( currentSyncType == SyncType.ForceExistingToUpdate)
                    ) {
                        existingRecord.requiresSync = false
                        existingRecord.itemID = serverRecord.itemID
                        existingRecord.timestamp = serverRecord.timestamp
                        existingRecord.data = serverRecord.data
                        existingRecord.isGone = serverRecord.isDeleted
                        existingRecord.file = serverRecord.isFile
                        val tagList = serverRecord.tags
                        // Example: server tags ["a;b", "c"] are stored as "a:b;c".
                        val tags = tagList.joinToString(";") { tag ->
                            tag.replace(';', ':')
                        }
                        existingRecord.tags = tags

                        // Local content is changed before the sync record is saved, so an
                        // exception thrown here leaves the record unsaved for this pass.
                        processServerItem(existingRecord, alreadyDeleted, tagList, serverRecord)

                        database?.syncItemDao()?.saveSyncItem(existingRecord)
                    }
                } else {
                    log?.error("Error processing server content: type =" + type + " : missing name.")
                }
            } else {
                log?.error("Error processing server content: type mismatch - $type != ${serverRecord.itemType}")
            }
        }
    }

    /**
     * Dispatches on the sync record's item type. Settings use only the record; playlists also need
     * the server record to download their file.
     */
    private fun processServerItem(
        rec: SyncItem,
        alreadyDeleted: Boolean,
        tags: List<String>,
        serverRecord: UserContentItem
    ) {
        when (rec.itemType) {
            kBookmark -> processServerBookmark(rec, alreadyDeleted, tags)
            kHighlight -> processServerHighlight(rec, alreadyDeleted, tags)
            kNote -> processServerNote(rec, alreadyDeleted, tags)
            kSettings -> processServerSettings(rec)
            kPlaylistType -> processServerPlaylist(rec, alreadyDeleted, tags, serverRecord)
            else -> log?.error("Error processing server content: id = " + rec.itemID
                    + " : type = " + rec.itemType
                    + " : timestamp = " + rec.timestamp)
        }
    }

    /**
     * Each tag name has ';' replaced by ':', is looked up by that name, and is created and stored
     * when missing; the resulting tags are then set on the content with true as the last argument.
     */
    private fun setUserContentTags(tags: List<String>, userContent: UserContent) {
        val manager = UserContentManager.manager()
        val tagStrings = tags.map { tag ->
            tag.replace(';', ':')
        }

        val contentTags = tagStrings.map { string ->
            var tag = manager.getTag(string)
            if (tag == null) {
                tag = Tag().apply {
                    name = string
                }
                manager.setTag(tag)
            }
            tag
        }
        manager.setUserContentTags(contentTags, userContent, true);
    }

    /**
     * The record name is the position's dot string. A name that parses to an empty position is
     * ignored, and a deleted record removes the local bookmark only if the sync record was not
     * already marked deleted.
     */
    private fun processServerBookmark(rec: SyncItem, alreadyDeleted: Boolean, tags: List<String>) {
        val position = BiblePosition.fromDotString(rec.name)
        if (!position.isEmpty) {
            if (rec.isGone == true) {
                if (!alreadyDeleted) {
                    UserContentManager.manager().removeBookmark(position, true)
                }
            } else {
                val bookmark = Bookmark()
                bookmark.position = position
                bookmark.text = rec.data

                UserContentManager.manager().setBookmark(bookmark, true)
                // synchronously set the tags when the item has been retrieved
                setUserContentTags(tags, bookmark)
            }
        }
    }

    /**
     * Same flow as bookmarks; the color comes from the record data, 0 when the data is null, and
     * non-numeric data throws out of this method.
     */
    private fun processServerHighlight(rec: SyncItem, alreadyDeleted: Boolean, tags: List<String>) {
        val position = BiblePosition.fromDotString(rec.name)
        if (!position.isEmpty) {
            if (rec.isGone == true) {
                if (!alreadyDeleted) {
                    UserContentManager.manager().removeHighlight(position, true)
                }
            } else {
                val highlight = Highlight()
                highlight.position = position
                highlight.color = rec.data?.toInt() ?: 0
                UserContentManager.manager().setHighlight(highlight, true)
                setUserContentTags(tags, highlight)
            }
        }
    }

    /**
     * Same flow as bookmarks, with the note text taken from the record data.
     */
    private fun processServerNote(rec: SyncItem, alreadyDeleted: Boolean, tags: List<String>) {
        val position = BiblePosition.fromDotString(rec.name)
        if (!position.isEmpty) {
            if (rec.isGone == true) {
                if (!alreadyDeleted) {
                    UserContentManager.manager().removeUserNote(position, true)
                }
            } else {
                val note = UserNote()
                note.position = position
                note.text = rec.data

                UserContentManager.manager().setUserNote(note, true)
                setUserContentTags(tags, note)
            }
        }
    }

    /**
     * Each known name writes its setting and returns, so the warning below is reached only for
     * names not listed.
     */
    private fun processServerSettings(rec: SyncItem) {
        when (rec.name) {
            kPlayerPosition -> {
                setPlayerPosition(rec.data ?: "")
                return
            }

            kCurrentPlaylist -> {
                UserSettings.setString("currentPlaylist", rec.data)
                return
            }

            kCurrentPlaylistPosition -> {
                setCurrentPlaylistPosition(rec.data ?: "")
                return

            }

            kPlayerMode -> {
                // The mode stored here is the value that updatePlayerSettings later switches on.
                UserSettings.setInt("currentPlaybackState", rec.data?.toInt() ?: 0)
                return
            }
        }
        log?.warn("Unknown server setting: " + rec.name + " for id " + rec.itemID)
    }

    /**
     * Expects "name;section;item"; example "P;2;5" sets currentPlaylist to P, P_section to 2 and
     * P_item to 5. Any other number of parts is logged and ignored, and non-numeric section or
     * item parts throw.
     */
    private fun setCurrentPlaylistPosition(data: String) {
        val parts = data.split(';')
        if (parts.size == 3) {
            val name = parts[0]
            val section = parts[1].toInt()
            val item = parts[2].toInt()

            UserSettings.setString("currentPlaylist", name)
            UserSettings.setInt(name + "_section", section)
            UserSettings.setInt(name + "_item", item)
        } else {
            log?.error("Invalid playlist position received during sync: $data")
        }
    }

    /**
     * One part is a single dot-string position, stored only if it is not empty. Three parts are
     * start, finish and an index into that range; example "a;b;3" stores the range [a, b] and
     * index 3. Any other count is logged.
     */
    private fun setPlayerPosition(data: String) {
        val parts = data.split(';')
        if (parts.size == 1) {
            val position = BiblePosition.fromDotString(parts[0])
            if (!position.isEmpty) {
                UserSettings.setObject("currentBiblePosition", position)
            }
        } else if (parts.size == 3) {
            val start = BiblePosition.fromDotString(parts[0])
            val finish = BiblePosition.fromDotString(parts[1])
            val index = parts[2].toInt()

            UserSettings.setObject("currentRange", arrayOf(start, finish))
            UserSettings.setInt("currentRangeIndex", index)
        } else {
            log?.error("Invalid player position received during sync: $data")
        }
    }

    /**
     * A deleted record removes the local playlist looked up by the record name, unless it was
     * already marked deleted. Otherwise the file is downloaded, extracted to a .tmp file beside
     * the target, parsed and added locally; both the temporary file and the downloaded file are
     * deleted afterwards.
     */
    private fun processServerPlaylist(
        rec: SyncItem,
        alreadyDeleted: Boolean,
        tags: List<String>,
        serverRecord: UserContentItem
    ) {
        if (rec.isGone == true) {
            if (!alreadyDeleted) {
                val existingPlaylist = UserContentManager.manager().getPlaylist(rec.name)
                if (existingPlaylist != null) {
                    UserContentManager.manager().removePlaylist(existingPlaylist, true)
                }
            }
        } else {
            // download the playlist file in a background thread
            try {
                // The content manager is used here as the storage manager for both lookup and file
                // paths.
                val storageManager = UserContentManager.manager() ?: return
                var localFilename: String? = null
                val path = LoginManager.manager().getUserFile(serverRecord)

                // download and open the file
                if (path != null) {
                    val downloadedFile = File(path)
                    if (downloadedFile.exists()) {

                        // look up an existing playlist with this name
                        val existingPlaylist = storageManager.getPlaylist(rec.name)

                        // An existing playlist keeps its current file name, so the download
                        // replaces it in place; otherwise a file name is generated from the
                        // playlist name held in the record data.
                        if (existingPlaylist != null) {
                            log?.info("Updating existing playlist: " + existingPlaylist.getName())
                            localFilename = FileUtils.combine(
                                storageManager.playlistsPath,
                                existingPlaylist.filename
                            )
                        }

                        if (localFilename == null) {
                            log?.info("Adding new playlist")
                            localFilename = FileUtils.combine(
                                storageManager.playlistsPath,
                                storageManager.generatePlaylistFilename(rec.data)
                            )
                        }

                        try {
                            val tmpFile = "$localFilename.tmp"

                            // A zip error is only logged; the missing .tmp file is then reported
                            // as an invalid download below.
                            try {
                                FileUtils.extractFile(0, path, tmpFile)
                            } catch (e: ZipException) {
                                log?.warn(
                                    "Zip exception with downloaded playlist: " + e.message + " : " + rec.name + " : " + rec.data
                                            + " : " + path + " : " + tmpFile
                                )
                            }

                            if (File(tmpFile).exists()) {
                                val newContent = FileUtils.read(tmpFile)
                                var playlist = Playlist(newContent)

                                // check whether a local playlist with the same uuid already exists
                                val existingPlaylist2 = storageManager.getPlaylist(playlist.uuid)
                                if (existingPlaylist2 != null) {
                                    // Progress from the local read-only copy is kept only when
                                    // that copy was created after the downloaded playlist.
                                    if (existingPlaylist2.isReadOnly && existingPlaylist2.getDateCreated().after(
                                            playlist.getDateCreated()
                                        )
                                    ) {
                                        // playlist uuids can match, we want to retain any playlist position updates in the user media
                                        playlist =
                                            storageManager.copyPlaylistProgressFrom(playlist, existingPlaylist2)
                                    }
                                }

                                playlist.filename = localFilename
                                // Adding the playlist and its tags runs on the main thread in a
                                // separate coroutine that this method does not wait for.
                                launch {
                                    withContext(Dispatchers.Main) {
                                        storageManager.addPlaylist(playlist, true, true)
                                        setUserContentTags(tags, playlist)
                                    }
                                }
                            } else {
                                log?.warn("Invalid playlist downloaded during sync: " + rec.name + " : " + rec.data)
                            }

                            try {
                                File(tmpFile).delete()
                            } catch (ex: Exception) {
                                log?.error("Sync Error: Error deleting tmp playlist file: " + ex.message)
                            }
                        } catch (ex: Exception) {
                            log?.error("Sync Error: Playlist error: " + ex.message)
                        }

                        // delete the file from cache
                        downloadedFile.delete()
                    }
                } else {
                    log?.error("Unable to download playlist file from server: " + rec.name)
                }
            } catch (ex: Exception) {
                log?.error("Sync Error: Playlist download error: " + ex.message)
            }
        }
    }

    /**
     * Playback state 0 records the Bible position, 1 the playlist position and 2 the verse range;
     * any other value records nothing. Each path also records the matching mode.
     */
    private fun updatePlayerSettings() {
        if (isSyncEnabledFor("contentSyncReadingPosition")) {
            launch {
                when (UserSettings.getInt("currentPlaybackState", 0)) {
                    0 -> updatePlayerPosition()
                    1 -> updatePlaylistPosition()
                    2 -> updatePlayerRange()
                }
            }
        }
    }

    /**
     * Needs a stored two-element range and an index of 0 or more; the record data is
     * "start;finish;index", the shape setPlayerPosition reads back as three parts.
     */
    private fun updatePlayerRange() {
        val range: Array<BiblePosition>? = UserSettings.getObject("currentRange", Array<BiblePosition>::class.java)
        range?.let { currentRange ->
            val index = UserSettings.getInt("currentRangeIndex")
            if (index > -1 && currentRange.size == 2) {
                if (database?.syncItemDao() != null) {
                    var syncItem = database?.syncItemDao()?.fetchSyncItem("setting", kPlayerPosition)
                    if (syncItem == null) {
                        syncItem = createSyncItem("setting", kPlayerPosition)
                    }
                    syncItem.data = currentRange[0].toString() + ";" + currentRange[1].toString() + ";" + index
                    syncItem.requiresSync = true
                    database?.syncItemDao()?.saveSyncItem(syncItem)
                }
                setPlayerMode(2)
            }
        }
    }

    /**
     * Writes two records, the playlist name and "name;section;item", so setCurrentPlaylistPosition
     * on another device gets all three parts; both section and item must be 0 or more.
     */
    private fun updatePlaylistPosition() {
        val currentPlaylist = UserSettings.getString("currentPlaylist")
        currentPlaylist?.let {
            val section = UserSettings.getInt(currentPlaylist + "_section")
            val item = UserSettings.getInt(currentPlaylist + "_item")

            if (section > -1 && item > -1) {
                if (database?.syncItemDao() != null) {
                    var syncItem = database?.syncItemDao()?.fetchSyncItem("setting", kCurrentPlaylist)
                    if (syncItem == null) {
                        syncItem = createSyncItem("setting", kCurrentPlaylist)
                    }
                    syncItem.data = currentPlaylist
                    syncItem.requiresSync = true
                    database?.syncItemDao()?.saveSyncItem(syncItem)
                }

                if (database?.syncItemDao() != null) {
                    var syncItem = database?.syncItemDao()?.fetchSyncItem("setting", kCurrentPlaylistPosition)
                    if (syncItem == null) {
                        syncItem = createSyncItem("setting", kCurrentPlaylistPosition)
                    }
                    syncItem.data = currentPlaylist + ";" + section + ";" + item
                    syncItem.requiresSync = true
                    database?.syncItemDao()?.saveSyncItem(syncItem)
                }

                setPlayerMode(1)
            }
        }
    }

    /**
     * Stores the position's dot string, the one-part shape setPlayerPosition accepts.
     */
    private fun updatePlayerPosition() {
        val biblePosition: BiblePosition? = UserSettings.getObject("currentBiblePosition", BiblePosition::class.java)
        biblePosition?.let {
            if (database?.syncItemDao() != null) {
                var syncItem = database?.syncItemDao()?.fetchSyncItem("setting", kPlayerPosition)
                if (syncItem == null) {
                    syncItem = createSyncItem("setting", kPlayerPosition)
                }
                syncItem.data = biblePosition.toDotString()
                syncItem.requiresSync = true
                database?.syncItemDao()?.saveSyncItem(syncItem)
            }
            setPlayerMode(0)
        }
    }

    /**
     * Saves the playback mode as a flagged settings record, so it is pushed with the position
     * records.
     */
    private fun setPlayerMode(mode: Int) {
        if (database?.syncItemDao() != null) {
            var syncItem = database?.syncItemDao()?.fetchSyncItem("setting", kPlayerMode)
            if (syncItem == null) {
                syncItem = createSyncItem("setting", kPlayerMode)
            }
            syncItem.data = mode.toString()
            syncItem.requiresSync = true
            database?.syncItemDao()?.saveSyncItem(syncItem)
        }
    }

    /**
     * Upserts the playlist's record keyed by uuid, flagged for sync and marked as a file; a
     * removal keeps the record with isGone set so that the deletion is pushed.
     */
    private fun updateContentRecordPlaylist(localFile: String, uuid: String, name: String, isDeleted: Boolean, tags: String) {
        launch {
            if (database?.syncItemDao() != null) {
                var syncItem: SyncItem? = database?.syncItemDao()?.fetchSyncItem(kPlaylistType, uuid)

                if (syncItem == null) {
                    syncItem = createSyncItem(kPlaylistType, uuid)
                }

                syncItem.isGone = isDeleted
                syncItem.file = true
                syncItem.requiresSync = true
                syncItem.data = name
                syncItem.localFilename = localFile
                syncItem.tags = tags
                database?.syncItemDao()?.saveSyncItem(syncItem)
            }
        }
    }

    /**
     * Flags the playlist's record for the next push with the given ';'-joined tags.
     */
    fun addPlaylist(playlist: Playlist, tags: String) {
        updateContentRecordPlaylist(playlist.filename, playlist.uuid, playlist.name, false, tags)
    }

    /**
     * Marks the record deleted and clears its tags; the next push sends the deletion.
     */
    fun removePlaylist(playlist: Playlist) {
        updateContentRecordPlaylist(playlist.filename, playlist.uuid, playlist.name, true, "")
    }

    /**
     * Upserts a record keyed by type and position dot string and flags it for the next push;
     * deletions set isGone rather than removing the record.
     */
    private fun updateContentRecord(
        syncType: String,
        bp: BiblePosition,
        text: String,
        isDeleted: Boolean,
        tags: String
    ) {
        launch {
            if (database?.syncItemDao() != null) {
                var syncItem: SyncItem = database?.syncItemDao()?.fetchSyncItem(syncType, bp.toDotString())
                    ?: createSyncItem(syncType, bp.toDotString())

                syncItem?.isGone = isDeleted
                syncItem?.requiresSync = true
                syncItem?.data = text
                syncItem?.tags = tags

                database?.syncItemDao()?.saveSyncItem(syncItem)
            }
        }
    }

    fun addBookmark(content: Bookmark, tags: String) {
        updateContentRecord(kBookmark, content.position, content.text, false, tags)
    }

    fun removeBookmark(content: Bookmark) {
        updateContentRecord(kBookmark, content.position, content.text, true, "")
    }

    /**
     * The color is sent as text, matching the value read back with toInt on pull.
     */
    fun addHighlight(content: Highlight, tags: String) {
        updateContentRecord(kHighlight, content.position, content.color.toString(), false, tags)
    }

    fun removeHighlight(content: Highlight) {
        updateContentRecord(kHighlight, content.position, content.color.toString(), true, "")
    }

    /**
     * Note text is stored as record data and restored as the note text on pull.
     */
    fun addNote(content: UserNote, tags: String) {
        updateContentRecord(kNote, content.position, content.text, false, tags)
    }

    fun removeNote(content: UserNote) {
        updateContentRecord(kNote, content.position, content.text, true, "")
    }

    /**
     * Required by IManager; nothing is done here.
     */
    override fun doUpdate() {
        // Unused
    }
}
