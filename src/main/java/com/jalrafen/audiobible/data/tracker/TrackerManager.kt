/*
 * Singleton manager for trackers. It runs the app manager lifecycle by starting and stopping
 * TrackerDatabaseHelper and TrackerSyncer, and it forwards add, update, delete, reorder and
 * chapter-read calls to TrackerDatabaseHelper. postInitialize must follow initialize: only then
 * does it send the TRACKER_READY local broadcast and start a normal sync. getTrackersFlow caches
 * the latest non-deleted list in trackers while the flow is collected.
 */
package com.jalrafen.audiobible.data.tracker

import android.content.Intent

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.jalrafen.audiobible.app.BibleApplication
import com.jalrafen.audiobible.data.bible.Bible
import com.jalrafen.audiobible.manager.IManager

import kotlin.coroutines.CoroutineContext
import kotlin.jvm.JvmStatic

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.onEach

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * class to manage the BookTrackers
 */
object TrackerManager : IManager, CoroutineScope {

    /**
     * Action of the local broadcast sent from postInitialize once the manager is initialized;
     * receivers listen for it to learn that trackers can be read.
     */
    const val TRACKER_READY = "TrackerReadyNotification"

    private var job: Job? = null

    override val coroutineContext: CoroutineContext
        get() = Dispatchers.IO + Job()

    /**
     * Last list emitted by a getTrackersFlow collected with skipDeleted true; it stays null until
     * such a flow emits, and only this object can set it.
     */
    var trackers: List<Tracker>? = null
        private set

    private var bInitialized: Boolean = false
    private var systemInitialized: Boolean = false

    private val log: Logger? = LoggerFactory.getLogger(this.javaClass)

    // region IManager functions
    override fun isInitialized(): Boolean
        = bInitialized

    override fun initialize()
    {
        systemInitialized = false

        // Repeat calls do nothing until shutdown clears bInitialized.
        if (isInitialized()) return

        log?.info("Tracker initialized.")
        TrackerDatabaseHelper.initialize()
        TrackerSyncer.initialize()

        bInitialized = true
    }

    override fun postInitialize() {
        systemInitialized = true

        // If initialize has not run, no broadcast is sent and no sync starts.
        if (!isInitialized()) return

        log?.info("Tracker post-initialize.")
        notifyTrackerReady()

        TrackerSyncer.synchronize(TrackerSyncer.SyncType.Normal)
    }

    override fun doUpdate() {
    }

    override fun shutdown() {
        if (!isInitialized()) return
        log?.info("Tracker shutting down.")

        job?.cancel()
        job = null

        TrackerDatabaseHelper.shutdown()

        TrackerSyncer.shutdown()

        // Cleared last, so a later initialize starts the database helper and the syncer again.
        bInitialized = false
    }

    private fun notifyTrackerReady() {
        val broadcast = Intent(TRACKER_READY)
        LocalBroadcastManager.getInstance(BibleApplication.getContext()).sendBroadcast(broadcast)
    }
    // endregion

    // region Tracker functions
    @JvmStatic
    fun installDefaultTracker(bible: Bible?) {
        // TODO: install a default tracker
    }

    fun reorderTrackers(trackerList: List<Tracker>?) {
        TrackerDatabaseHelper.reorderTrackers(trackerList)
    }

    fun addTracker(tracker: Tracker) {
        TrackerDatabaseHelper.storeTracker(tracker, true)
    }

    fun deleteTracker(tracker: Tracker) {
        TrackerDatabaseHelper.markOrDeleteTracker(tracker)
    }

    fun getTrackersFlow(skipDeleted: Boolean = true): Flow<List<Tracker>>? {
        // onEach runs only as the flow is collected, so trackers changes on each emission; a list
        // that includes deleted trackers never replaces it.
        return TrackerDatabaseHelper.getTrackers(skipDeleted).onEach { if (skipDeleted) trackers = it }
    }

    fun getTrackerFlow(id: Long): Flow<Tracker>? {
        return TrackerDatabaseHelper.getTracker(id)
    }

    fun updateTracker(tracker: Tracker) {
        // Passes the tracker's own requiresSync flag, whereas addTracker always passes true.
        TrackerDatabaseHelper.storeTracker(tracker, tracker.requiresSync)
    }

    fun markChapterReadWithBible(bible: Bible?, book: Int, chapter: Int) {
        // A null bible is ignored and nothing is marked.
        bible?.let { TrackerDatabaseHelper.markChapterReadWithBible(it, book, chapter) }
    }
    // endregion

}
