/*
 * Keeps the user's reading trackers in step with a content server. Each run first pulls trackers
 * changed since a stored timestamp, together with their book changes, and then pushes locally
 * flagged trackers, deletions and book statuses. Local broadcasts for app background, app
 * foreground and login start a run, and each run announces its start and finish with broadcasts of
 * its own. An in-memory flag stops a second run from starting while one is in progress; it is set
 * before the coroutine launches and cleared on the main thread or by the exception handler. All
 * server calls go through helpers that attach login headers, turn JSON replies into nested maps,
 * and return an empty map or null instead of throwing.
 */
package com.jalrafen.audiobible.data.tracker

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.jalrafen.audiobible.app.BibleApplication
import com.jalrafen.audiobible.data.settings.UserSettings
import com.jalrafen.audiobible.login.LoginManager
import com.jalrafen.audiobible.util.NetworkUtils
import com.google.gson.Gson

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.Headers.Companion.toHeaders
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.slf4j.Logger
import org.slf4j.LoggerFactory

object TrackerSyncer : CoroutineScope {
    /**
     * Each read builds a fresh Job combined with the IO dispatcher. Launches from this scope
     * therefore share no parent job, and one failing run does not cancel another.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.IO + Job()

    /**
     * Actions of the local broadcasts sent when a run starts and finishes; listeners register for
     * these exact strings.
     */
    const val TRACKER_SYNC_STARTED = "TrackerSyncStartedNotification"
    const val TRACKER_SYNC_FINISHED = "TrackerSyncFinishedNotification"

    /**
     * Chooses how the pull phase starts. In this code only ForceExistingToUpdate changes
     * behaviour, by clearing the stored pull timestamp so that every tracker is fetched again.
     */
    enum class SyncType {
        Normal,                     // normal sync - pull and push
        LookForExistingChanges,
        ForceExistingToUpdate       // re-fetch all trackers from the server
    }

    private val log: Logger? = LoggerFactory.getLogger(TrackerSyncer::class.java)
    private const val CONTENT_SERVER = "https://content-server.example/usercontent"
    /**
     * Database property holding the newest server timestamp seen in a pull. It is sent as ts so
     * that the server returns only later changes; an empty value means all time.
     */
    private const val TRACKERS_UPDATE_TIMESTAMP_PROPERTY = "trackers_timestamp"

    /**
     * Guards against overlapping runs. It is read by getReadyToSync and written only through
     * setSyncing.
     */
    private var isSyncing = false
    /**
     * Text for the last finished sync. It starts as Never, is loaded from the database at the
     * start of a run, and is replaced with the formatted end time when a run completes.
     */
    var lastSyncTime = "Never"
        private set
    /**
     * Assigned inside each launched run. Because it is lateinit, reading it before any sync has
     * launched throws.
     */
    private lateinit var currentSyncType: SyncType

    /**
     * Registers the single receiver object for four actions, so no automatic sync happens until
     * this is called; shutdown removes it from all four in one call.
     */
    fun initialize() {
        val localBroadcastManager = LocalBroadcastManager.getInstance(BibleApplication.getContext())
        localBroadcastManager.registerReceiver(LocalBroadcastReceiver, IntentFilter("enteredBackground"))
        localBroadcastManager.registerReceiver(LocalBroadcastReceiver, IntentFilter("enteredForeground"))
        localBroadcastManager.registerReceiver(LocalBroadcastReceiver, IntentFilter("UserloggedInNotification"))
        localBroadcastManager.registerReceiver(LocalBroadcastReceiver, IntentFilter("UserloggedOutNotification"))
    }

    fun shutdown() {
        val localBroadcastManager = LocalBroadcastManager.getInstance(BibleApplication.getContext())
        localBroadcastManager.unregisterReceiver(LocalBroadcastReceiver)
    }

    fun isSyncing() : Boolean {
        return isSyncing
    }

    fun setSyncing(bool: Boolean) {
        log?.info("isSyncing = $bool")
        isSyncing = bool
    }

    /**
     * The user's content sync setting. It is checked both by the readiness test and by the
     * receiver before any broadcast is acted on.
     */
    private fun isEnabled(): Boolean {
        return UserSettings.getBoolean("contentSyncEnabled")
    }

    /**
     * A run starts only once the tracker, library, login and storage managers all report
     * initialised.
     */
    private fun getRequiredManagersReady() : Boolean {
        return (com.jalrafen.audiobible.manager.Managers.isInitialized(com.jalrafen.audiobible.data.tracker.TrackerManager::class.java)
                && com.jalrafen.audiobible.manager.Managers.isInitialized(com.jalrafen.audiobible.data.bible.Library::class.java)
                && com.jalrafen.audiobible.manager.Managers.isInitialized(LoginManager::class.java)
                && com.jalrafen.audiobible.manager.Managers.isInitialized(com.jalrafen.audiobible.storage.StorageManager::class.java))
    }

    /**
     * Logs each condition for diagnosis, then requires all five: sync enabled, no run in progress,
     * managers ready, user logged in and network connected. Any false result makes synchronize
     * skip the request.
     */
    private fun getReadyToSync() : Boolean {
        log?.info("Tracker Sync is ${if (isEnabled()) "enabled" else "not enabled"}")
        log?.info("Tracker Sync is currently ${if (isSyncing() == true) "running" else "not running"}")
        log?.info("User is ${if (LoginManager.manager().isLoggedIn()) "logged into server" else "is not logged in"}")
        log?.info("Required managers are ${if (getRequiredManagersReady()) "ready" else "not ready"}")
        log?.info("Network is ${if (NetworkUtils.isConnected) "connected" else "not connected"}")
        return (isEnabled()
                && isSyncing() == false
                && getRequiredManagersReady()
                && LoginManager.manager().isLoggedIn()
                && NetworkUtils.isConnected)
    }


    /**
     * Sent on the caller's thread before the coroutine launches.
     */
    private fun notifyTrackerSyncStarted() {
        val myIntent = Intent(TRACKER_SYNC_STARTED)
        val localBroadcastManager = LocalBroadcastManager.getInstance(BibleApplication.getContext())
        localBroadcastManager.sendBroadcast(myIntent)
    }
    /**
     * Called only from the main-thread block at the end of a completed run, so a run that throws
     * sends no finish broadcast.
     */
    private fun notifyTrackerSyncFinished() {
        val myIntent = Intent(TRACKER_SYNC_FINISHED)
        val localBroadcastManager = LocalBroadcastManager.getInstance(BibleApplication.getContext())
        localBroadcastManager.sendBroadcast(myIntent)
    }

    /**
     * Entry point for every sync. The busy flag is set synchronously before launch, so a call made
     * right after sees isSyncing true and is skipped rather than running alongside. Within a run,
     * the pull comes before the push: server changes are merged first, and then the local flags
     * still set are sent.
     */
    fun synchronize(syncType: SyncType) {
        if (getReadyToSync()) {
            setSyncing(true)
            notifyTrackerSyncStarted()
            // A sync that throws ends here, so that later requests are not skipped as if it still ran.
            launch(CoroutineExceptionHandler { _, e -> log?.error("Tracker sync failed: " + e.message); setSyncing(false) }) {
                currentSyncType = syncType
                val beginTime = System.currentTimeMillis()
                log?.info("Starting tracker sync: " + " Database version = " + com.jalrafen.audiobible.data.tracker.TrackerDatabaseHelper.version)
                // The stored property carries the time string in its value. When present, it
                // refreshes the public lastSyncTime before the run ends.
                val lastSyncTime = com.jalrafen.audiobible.data.tracker.TrackerDatabaseHelper.getProperty("lastSyncTime")
                if (lastSyncTime == null) {
                    log?.info("This is the first tracker sync.")
                }
                else {
                    log?.info("Last tracker sync time " + lastSyncTime)
                    lastSyncTime.let { this@TrackerSyncer.lastSyncTime = it.value }
                }

                // With the stored timestamp cleared, the pull below asks with an empty ts and the
                // server returns every tracker.
                if (currentSyncType == SyncType.ForceExistingToUpdate) {
                    com.jalrafen.audiobible.data.tracker.TrackerDatabaseHelper.setProperty(TRACKERS_UPDATE_TIMESTAMP_PROPERTY, "")
                }

                // One client serves both the pull and the push phases of this run.
                val httpClient = NetworkUtils.createHttpClient()

                val countPulled = getTrackerChangesFromServer(httpClient)
                log?.info("$countPulled processed from the server.")

                val countPushed = pushTrackerChangesToServer(httpClient)
                log?.info("$countPushed pushed to the server.")

                // The end time is stored and exposed only after both phases return; a throw in
                // either phase leaves the previous value in place.
                val syncEndTime = com.jalrafen.audiobible.util.TimeUtils.millisToDateString(System.currentTimeMillis())
                com.jalrafen.audiobible.data.tracker.TrackerDatabaseHelper.setProperty("lastSyncTime", syncEndTime)
                this@TrackerSyncer.lastSyncTime = syncEndTime
                log?.info("Tracker Sync finished $syncEndTime local device time.")
                log?.info("Time to process tracker sync = " + com.jalrafen.audiobible.util.TimeUtils.millisToDurationString(System.currentTimeMillis() - beginTime, false))

                // State is reset and the finish broadcast is sent on the main thread. If anything
                // above throws, this block does not run; the handler above clears the flag.
                withContext(Dispatchers.Main) {
                    setSyncing(false)
                    currentSyncType = SyncType.Normal
                    notifyTrackerSyncFinished()
                }
            }
        } else {
            log?.info("Skipping tracker sync request.")
        }
    }

    /**
     * Walks every local tracker and sends whatever is flagged: deletions, new or changed trackers,
     * then each tracker's flagged book statuses. The count adds one per tracker deleted or stored
     * and one per book status acknowledged. A tracker still without a server ID after the first
     * step has its books skipped until a later run gives it one.
     */
    private fun pushTrackerChangesToServer(httpClient: OkHttpClient): Int {

        val trackers = com.jalrafen.audiobible.data.tracker.TrackerDatabaseHelper.getTrackersBlocking(false)
        var countPushed = 0
        // A null or empty list leaves nothing to push, and the method returns 0.
        if (trackers.isNullOrEmpty()) return countPushed

        for (tracker in trackers) {
            if (tracker.requiresSync) {
                // A deleted tracker with a server ID is removed locally once the server delete
                // succeeds; otherwise it stays marked and the delete is sent again next time.
                if ((tracker.isDeleted == true) && (tracker.serverID != null)) {
                    deleteTrackerFromServer(httpClient, tracker.serverID!!)?.let { deletedTrackerDTO ->
                        countPushed++
                        log?.info("${deletedTrackerDTO.name} has been marked for deletion on the server.")
                        tracker.id?.let { com.jalrafen.audiobible.data.tracker.TrackerDatabaseHelper.deleteTracker(it) }
                    }
                    // Skips the book-status step for a deleted tracker whether or not the server
                    // delete succeeded.
                    continue
                }
                else {

                    val trackerDTO = com.jalrafen.audiobible.data.tracker.TrackerDTO.fromTracker(tracker)
                    val trackerChanges = addNewOrUpdateTrackerWithServer(httpClient, tracker.serverID, trackerDTO.toServerFormat())

                    // The reply must carry a tracker object. An empty map from a failed request
                    // fails this test, so the tracker keeps requiresSync and is pushed again on
                    // the next run.
                    if (trackerChanges["tracker"] is Map<*, *>) {
                        val trackerUpdate = com.jalrafen.audiobible.data.tracker.TrackerDTO.fromServerFormat(trackerChanges["tracker"] as Map<String, Any>)

                        if (trackerUpdate != null) {
                            // Copying the server ID back lets a newly added tracker have its books
                            // pushed later in this same loop pass, and be sent to update on later
                            // runs.
                            tracker.serverID = trackerUpdate.serverID
                            tracker.serverTimestamp = trackerUpdate.serverTimestamp
                            tracker.requiresSync = false
                            countPushed++
                            com.jalrafen.audiobible.data.tracker.TrackerDatabaseHelper.storeTracker(tracker, false)
                        }
                    }
                }

            }

            // sync all book status listed under this tracker
            tracker.bookStatus?.filter{bookStatus -> bookStatus.requiresSync == true}?.let {booksRequiringSync ->
                if (booksRequiringSync.isNotEmpty() && !tracker.serverID.isNullOrEmpty()){
                    // This call also stamps each flagged book status with the tracker's server ID.
                    val bookStatusArray = buildBookStatusArrayForServer(booksRequiringSync, tracker.serverID!!)

                    if (bookStatusArray.isNotEmpty()) {

                        // All flagged books of one tracker go in a single PUT, with the tracker
                        // chosen by the id query parameter.
                        val serverResult = putToServer(httpClient, "api/tracker/changes", "id=${tracker.serverID}", bookStatusArray)

                        if (serverResult.isNotEmpty()) {
                            val trackerID = serverResult["trackerID"] as? String
                            val timestamp = serverResult["timestamp"] as? String
                            // If the reply lacks either value, the books stay flagged and nothing
                            // is stored, so they are sent again on the next run.
                            if (trackerID.isNullOrEmpty()) return@let
                            if (timestamp.isNullOrEmpty()) return@let

                            tracker.serverTimestamp = timestamp

                            // For example, three flagged books acknowledged with timestamp T each
                            // take T and clear their flag, adding 3 to the count.
                            for (bookStatus in booksRequiringSync) {
                                bookStatus.requiresSync = false
                                bookStatus.trackerTimestamp = timestamp
                                countPushed++
                            }

                            com.jalrafen.audiobible.data.tracker.TrackerDatabaseHelper.storeTracker(tracker, false)
                        }
                    }
                }
            }
        }
        return countPushed
    }

    /**
     * A book whose DTO cannot be built is left out of the array but still gets trackerServerID
     * set. If no book remains, the caller sends nothing.
     */
    private fun buildBookStatusArrayForServer(booksRequiringSync: List<com.jalrafen.audiobible.data.tracker.TrackerBookStatus>, serverID: String) : List<Map<String, Any?>> {
        val bookStatusArray = mutableListOf<Map<String, Any?>>()

        for (bookStatus in booksRequiringSync){
            bookStatus.trackerServerID = serverID
            val bookStatusDTO = com.jalrafen.audiobible.data.tracker.BookStatusDTO.fromTrackerBookStatus(bookStatus)

            if (bookStatusDTO != null) {
                bookStatusArray.add(bookStatusDTO.toServerFormat())
            }
        }
        return bookStatusArray
    }

    /**
     * Picks the endpoint by whether the tracker already has a server ID: a non-null ID, even an
     * empty one, goes to update, and null goes to add.
     */
    private fun addNewOrUpdateTrackerWithServer(httpClient: OkHttpClient, serverID: String?, parameters: Map<String, Any?>) : Map<String, Any?> {
        serverID?.let {
            return putToServer(httpClient, "api/tracker/update", null, parameters)
        } ?: run {
            return putToServer(httpClient, "api/tracker/add", null, parameters)
        }
    }

    /**
     * Pull phase. Fetches trackers changed since the stored timestamp, merges each into the local
     * list, fetches its book changes, and advances the stored timestamp to the newest one seen.
     * The returned count is the number of trackers received plus the book changes applied, so it
     * can exceed the list size.
     */
    private fun getTrackerChangesFromServer(httpClient: OkHttpClient): Int {
        // A missing property reads as empty, which asks for all trackers.
        var trackerUpdateTimeStamp = com.jalrafen.audiobible.data.tracker.TrackerDatabaseHelper.getProperty(
            TRACKERS_UPDATE_TIMESTAMP_PROPERTY
        )?.value ?: ""

        log?.info("Getting tracker changes from: " + if (trackerUpdateTimeStamp.isEmpty()) "all time" else trackerUpdateTimeStamp)

        // A failed request yields an empty map, so get returns null and no trackers are processed;
        // list entries that are not maps are dropped.
        val trackersFromServer = (getFromServer(
            httpClient, "api/tracker/trackers",
            "ts=$trackerUpdateTimeStamp"
        ).get("trackers") as? List<*>)?.filterIsInstance<Map<String, Any?>>()

        var countProcessed = trackersFromServer?.size ?: 0
        val localTrackers = com.jalrafen.audiobible.data.tracker.TrackerDatabaseHelper.getTrackersBlocking(false)
        var changesFailed = false

        if (trackersFromServer != null) {
            for (serverTrackerMap in trackersFromServer) {
                com.jalrafen.audiobible.data.tracker.TrackerDTO.fromServerFormat(serverTrackerMap)?.let { serverTracker ->
                    if (trackerUpdateTimeStamp < serverTracker.serverTimestamp) {
                        trackerUpdateTimeStamp = serverTracker.serverTimestamp
                    }

                    // match by serverID first, then an auto-created tracker of the same translation
                    var localTracker : com.jalrafen.audiobible.data.tracker.Tracker? = localTrackers?.firstOrNull { tracker ->
                        tracker.serverID == serverTracker.serverID
                    }
                    // When a server tracker is auto-created, a local auto-created tracker with the
                    // same translation is taken as the same tracker, so the server copy is merged
                    // into it rather than added beside it.
                    if (localTracker == null && serverTracker.autoCreated) {
                        localTracker = localTrackers?.firstOrNull { tracker ->
                            tracker.autoCreated == true && tracker.translation == serverTracker.translation
                        }
                    }
                    val isExistingLocalTracker = localTracker != null

                    if (!isExistingLocalTracker) {
                        // A server deletion of a tracker this device never had needs no action.
                        if (serverTracker.isDeleted) return@let
                        localTracker = com.jalrafen.audiobible.data.tracker.Tracker.fromTrackerDTO(serverTracker)
                        log?.info("Adding new tracker: " + serverTracker.name)
                    }
                    else {
                        if (serverTracker.isDeleted) {
                            // A local tracker deleted on the server is removed here without any
                            // push.
                            localTracker?.id?.let { com.jalrafen.audiobible.data.tracker.TrackerDatabaseHelper.deleteTracker(it) }
                            return@let
                        }

                        // The local tracker is marked for deletion - the server is to be notified before making any changes.
                        if((localTracker?.isDeleted == true) && (localTracker?.requiresSync == true)) {
                            return@let
                        }

                        // Equal timestamps mean the local copy already matches the server. Only
                        // the sync flag is cleared and stored, and no book changes are fetched.
                        if(serverTracker.serverTimestamp == localTracker?.serverTimestamp) {
                            localTracker?.requiresSync = false
                            localTracker?.let { com.jalrafen.audiobible.data.tracker.TrackerDatabaseHelper.storeTracker(it, false) }
                            return@let
                        }
                    }

                    // For a matched tracker, the server copy wins for name, completion, activity
                    // and IDs, and the tracker's own sync flag is cleared.
                    localTracker?.let { tracker ->
                        // A tracker new to this device gets an empty timestamp so that all of its
                        // book changes are fetched; one already here asks for those after the
                        // timestamp it had before this update.
                        val modifiedTrackerTimestamp = if (isExistingLocalTracker) tracker.serverTimestamp else ""

                        tracker.name = serverTracker.name
                        tracker.completed = serverTracker.completed
                        tracker.isActive = serverTracker.isActive
                        tracker.serverID = serverTracker.serverID
                        tracker.serverTimestamp = serverTracker.serverTimestamp
                        tracker.requiresSync = false

                        val bookChanges = updateLocalTrackBookStatusFromServer(httpClient, tracker, modifiedTrackerTimestamp ?: "")
                        // A failed request stores nothing and keeps the update timestamp, so the
                        // next sync asks for this tracker's changes again.
                        if (bookChanges < 0) {
                            changesFailed = true
                            return@let
                        }
                        // Book changes add to the tracker count, so one tracker with four changed
                        // books contributes five.
                        countProcessed += bookChanges


                        // Stored only after the book changes succeed, so the tracker and its
                        // merged book statuses are saved together.
                        com.jalrafen.audiobible.data.tracker.TrackerDatabaseHelper.storeTracker(tracker, false)
                    }
                }
            }
        }

        // Saved even when the request failed and the list is empty, in which case the previous
        // value is written back unchanged; not when a tracker's book changes could not be fetched.
        if (!changesFailed) com.jalrafen.audiobible.data.tracker.TrackerDatabaseHelper.setProperty(
            TRACKERS_UPDATE_TIMESTAMP_PROPERTY, trackerUpdateTimeStamp
        )
        return countProcessed
    }

    /**
     * Merges one tracker's book changes from the server into its in-memory book statuses; the
     * caller stores the tracker afterwards. Returns the number of books or chapter flags applied,
     * 0 when there is no server ID, or -1 when the request fails.
     */
    private fun updateLocalTrackBookStatusFromServer(httpClient: OkHttpClient, localTracker: com.jalrafen.audiobible.data.tracker.Tracker, timestamp: String) : Int {

        // A tracker without a server ID has nothing on the server to ask about. Returning 0 counts
        // as success, so the caller still stores it.
        if (localTracker.serverID.isNullOrEmpty()) return 0

        var countProcessed = 0

        // ts limits the reply to changes after the given timestamp; an empty ts asks for all of
        // them.
        val updatedBookStatusMapsFromServer = (getFromServer(
            httpClient,
            "api/tracker/changes",
            "ts=$timestamp&id=${localTracker.serverID}"
        ).get("changes") as? List<*>)?.filterIsInstance<Map<String, Any?>>()

        if (updatedBookStatusMapsFromServer != null) {

            for (serverBookStatusMap in updatedBookStatusMapsFromServer) {
                com.jalrafen.audiobible.data.tracker.BookStatusDTO.fromServerFormat(serverBookStatusMap)
                    ?.let { serverBookStatus ->
                        var localBookStatus = localTracker.getBook(serverBookStatus.bookNumber)?.first

                        // A book not yet known locally is created from the server's values and
                        // added to the tracker.
                        if (localBookStatus == null) {
                            localBookStatus = com.jalrafen.audiobible.data.tracker.TrackerBookStatus(
                                serverBookStatus.bookNumber,
                                serverBookStatus.chapterCount,
                                serverBookStatus.completed
                            )
                            localBookStatus.setChapterFlags(serverBookStatus.chapterFlags)
                            localBookStatus = localTracker.addBook(localBookStatus, false)
                            countProcessed++
                        } else if ((localBookStatus.requiresSync == true)
                            && (localBookStatus.chapterFlags.size == serverBookStatus.chapterFlags.length)
                        ) {
                            // unsynced local changes: only add the chapters the server marks as read
                            var index = 0

                            // Flags are merged by position, and only when both sides have the same
                            // chapter count. A '1' from the server overwrites the local flag;
                            // anything else keeps the local one. For example, local 1000 and
                            // server 0110 give 1110 and add 2 to the count. The book keeps
                            // requiresSync, so the push later in this run sends the merged flags.
                            for (flag in serverBookStatus.chapterFlags) {
                                if (flag == '1') {
                                    (localBookStatus.chapterFlags)[index] = flag
                                    countProcessed++
                                }
                                index++
                            }
                        } else {
                            // When there are no unsynced local changes, or the chapter counts
                            // differ, the server's flags replace the local ones.
                            localBookStatus.setChapterFlags(serverBookStatus.chapterFlags)
                            countProcessed++
                        }

                        // Stamped with the tracker's timestamp, which the caller has already set
                        // to the server's value.
                        localBookStatus.trackerServerID = localTracker.serverID
                        localBookStatus.trackerTimestamp = localTracker.serverTimestamp
                        // A book is complete when the server says so. Otherwise it is complete
                        // when the tracker's completed value is exactly true, or when every
                        // chapter is read. For example, an uncompleted tracker with 5 of 5
                        // chapters read gives true, and 4 of 5 gives false.
                        localBookStatus.completed = if (serverBookStatus.completed) {
                            true
                        } else {
                            (localTracker.completed?.not() == false || localBookStatus.getCompletedChapters() == localBookStatus.chapterCount)
                        }
                    }
            }
        }
        // -1 tells the caller that the changes could not be fetched.
        return if (updatedBookStatusMapsFromServer != null) countProcessed else -1
    }

    /**
     * Builds the header map used by every request. When no user is logged in, it is empty.
     */
    private fun getLoginCredentials() : Map<String, String> {
        if ((LoginManager.manager() != null) && LoginManager.manager().isLoggedIn) {
            return mapOf<String, String>(
                "UserID" to LoginManager.manager().getUserSession().clientID,
                "AppID" to LoginManager.getAppLoginServerID(),
                "Token" to LoginManager.manager().getUserSession().loginToken,
                "Email" to LoginManager.manager().getUserSession().emailAddress
            )
        }
        return emptyMap<String, String>()
    }

    private fun getFromServer(httpClient: OkHttpClient, path: String, queryParams: String?): Map<String, Any?> {

        // A logged-out user gets an empty map without any request being made, and callers treat
        // that like a failed fetch.
        if (!LoginManager.manager().isLoggedIn) return emptyMap()

        return try {

            // queryParams is appended after the ? exactly as given, without encoding.
            val requestURL = "$CONTENT_SERVER/$path?$queryParams"

            httpClient.newCall(Request.Builder().url(requestURL).get()
                .headers(getLoginCredentials().toHeaders())
                .addHeader("Accept", "application/json")
                .build()
            ).execute().use { response ->
                if (!response.isSuccessful) {
                    // A status outside the success range is logged and thrown, so the catch below
                    // turns it into an empty map.
                    log?.error("getFromServer failed: " + response.message)
                    throw Exception(response.message)
                }
                // A JSON object body becomes nested maps. A body that is not a JSON object throws,
                // which also ends in the empty map.
                response.body?.use { toMap(JSONObject(it.string())) } ?: emptyMap()
            }

        } catch (e: Throwable) {
            log?.error("getFromServer failed: path: $path queryParams: $queryParams error: ${e.message}")
            emptyMap()
        }
    }

    /**
     * Same contract as getFromServer, but for PUT. The parameters, a map or a list of maps in this
     * file, are serialised with Gson as the JSON body, and any failure yields an empty map.
     */
    private fun putToServer(httpClient: OkHttpClient, path: String, queryParams: String?, parameters: Any): Map<String, Any?> {

        if (!LoginManager.manager().isLoggedIn) return emptyMap()

        return try {

            val requestURL = "$CONTENT_SERVER/$path?$queryParams"
            val jsonBody = Gson().toJson(parameters)

            httpClient
                .newCall(
                    Request
                        .Builder()
                        .url(requestURL)
                        .put(RequestBody.create("application/json".toMediaTypeOrNull(), jsonBody))
                        .headers(getLoginCredentials().toHeaders())
                        .addHeader("Accept", "application/json")
                        .build()
                )
                .execute()
                .use { response ->
                    if (!response.isSuccessful) {
                        log?.error("putToServer failed: " + response.message)
                        throw Exception(response.message)
                    }
                    response.body?.use {
                        toMap(JSONObject(it.string()))
                    } ?: emptyMap()
                }

        } catch (e: Throwable) {
            // The log line includes the full request body.
            log?.error("putToServer failed: path: $path queryParams: $queryParams body:$parameters error: ${e.message}")
            emptyMap()
        }

    }

    /**
     * Returns the server's description of the deleted tracker. It returns null when logged out, on
     * an error status, on an empty body, or on a reply that cannot be read. Only a non-null result
     * lets the caller remove the tracker locally.
     */
    private fun deleteTrackerFromServer(httpClient: OkHttpClient, serverId: String): com.jalrafen.audiobible.data.tracker.TrackerDTO? {
        if (!LoginManager.manager().isLoggedIn) return null

        return try {

            val requestURL = "$CONTENT_SERVER/api/tracker/delete?id=$serverId"

            httpClient
                .newCall(
                    Request
                        .Builder()
                        .url(requestURL)
                        .delete()
                        .headers(getLoginCredentials().toHeaders())
                        .addHeader("Accept", "application/json")
                        .build()
                )
                .execute()
                .use { response ->
                    if (!response.isSuccessful) {
                        log?.error("deleteTrackerFromServer failed: " + response.message)
                        throw Exception(response.message)
                    }
                    response.body?.use {
                        TrackerDTO.fromServerFormat(toMap(JSONObject(it.string())))
                    }
                }

        } catch (e: Throwable) {
            log?.error("deleteTrackerFromServer failed: Tracker.serverId:$serverId  error: ${e.message}")
            null
        }
    }

    /**
     * Converts a JSON object to a Kotlin map recursively: arrays become lists, nested objects
     * become maps, and JSON null becomes null. An array is first rebuilt as an object keyed by
     * index strings, and then its values are listed.
     */
    @Throws(JSONException::class)
    private fun toMap(obj: JSONObject): Map<String, Any?> {
        return obj.keys().asSequence().associateWith {
            when (val value = obj.get(it)) {
                is JSONArray -> toMap(JSONObject((0 until value.length()).associate { index -> index.toString() to value.get(index) })).values.toList()
                is JSONObject -> toMap(value)
                JSONObject.NULL -> null
                else -> value
            }
        }
    }

    private inline fun <reified T> tryCast(obj: Any, lambda: (T) -> Unit) {
        if (obj is T) {
            lambda(obj)
        }
    }

    /**
     * Acts only while sync is enabled. Background, foreground and login each request a normal
     * sync, which synchronize may still skip; logout is only logged.
     */
    object LocalBroadcastReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (isEnabled()) {
                when (intent.action) {
                    "enteredBackground", "enteredForeground" -> {
                        log?.info(intent.action)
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
}
