/*
 * Keeps reading trackers in a local tracker database and turns them back into Tracker objects for
 * the app. On the write path, a Tracker is split into one TrackerInfo row plus one TrackerBookInfo
 * row per book, and a sync flag is set when stored values differ from incoming ones. On the read
 * path, rows are rebuilt into Trackers with list positions and per-book chapter flags, either once
 * or as flows that re-emit on each database update. Most writes run in coroutines launched on this
 * object's own IO scope, so callers return before the data is saved.
 */
package com.jalrafen.audiobible.data.tracker

import com.jalrafen.audiobible.app.BibleApplication
import com.jalrafen.audiobible.data.bible.Bible
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import org.slf4j.LoggerFactory
import kotlin.coroutines.CoroutineContext

object TrackerDatabaseHelper : CoroutineScope {

    private val log = LoggerFactory.getLogger(this.javaClass)

    /**
     * The getter builds a new Job on every access, so each launch here runs under its own
     * unrelated Job on the IO dispatcher, and cancelling one does not cancel the others.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.IO + Job()

    /**
     * Opened once, when the object is first touched, using the application context; every method
     * below shares this instance.
     */
    private val database: TrackerDatabase = TrackerDatabase.getTrackerDatabase(BibleApplication.getContext())

    /**
     * Only logs the version, but calling it forces the object and its database to initialize
     * early.
     */
    fun initialize() {
        log?.info("Tracker DB version = ${database.version}")
    }

    val version: String
        get() = database.version

    fun shutdown() {
    }

    /**
     * A tracker with no local id, or whose id matches no row, gets a fresh row inserted right
     * away. The ID returned by that insert is what book rows link to, and the row is saved again
     * with full fields at the end of storeTracker.
     */
    private fun getOrCreateDBTrackerInfo(tracker: Tracker): TrackerInfo {
        var tri = tracker.id?.let { id -> database.trackerInfoDao().fetchTrackerInfo(id) }
        if (tri == null) {
            tri = createTrackerInfo(tracker.name, tracker.translation, tracker.bookCount)
            tri.ID = database.trackerInfoDao().saveTrackerInfoItem(tri)
        }
        return tri
    }

    /**
     * A default book record is built when the tracker has no id or no row exists for that book;
     * storeTracker treats a record whose localTrackerID is 0 as new.
     */
    private fun getOrCreateDBTrackerBookInfo(trackerBookStatus: TrackerBookStatus): TrackerBookInfo {
        return trackerBookStatus.trackerId?.let { id ->
            database.trackerBookInfoDao().fetchTrackerBookInfoItem(id, trackerBookStatus.bookNumber)
        } ?: createTrackerBookInfo(
            trackerBookStatus.bookNumber, trackerBookStatus.chapterCount, 0
        )
    }

    fun storeTracker(tracker: Tracker, requiresSync: Boolean) {

        // A tracker never synced to the server skips the field-by-field comparison, so its sync
        // flag comes only from the requiresSync argument.
        val isNewTracker = tracker.serverID == null

        // Everything below runs asynchronously; two quick calls for the same tracker have no
        // ordering guarantee between them.
        launch {

            // Fetch the db entry for the tracker.
            val tri = getOrCreateDBTrackerInfo(tracker)

            // Check if the tracker has data updates relative to the previous server state.
            tri.requiresSync = requiresSync || (!isNewTracker && // Check if we have changed so a server sync is required.
                (tri.name != tracker.name || tri.isActive != tracker.isActive || tri.translation != tracker.translation ||
                        tri.bookCount != tracker.bookCount || tri.completed != tracker.completed || tri.template != tracker.template))

            // These copies must stay after the comparison above, which reads the old stored
            // values; copying first would make every difference vanish. Position is copied but not
            // compared, so a reorder alone never flags a sync.
            tri.name = tracker.name
            tri.position = tracker.position
            tri.template = tracker.template
            tri.translation = tracker.translation
            tri.bookCount = tracker.bookCount
            // Null flags on the incoming tracker are stored as false.
            tri.isActive = tracker.isActive ?: false
            tri.isGone = tracker.isDeleted ?: false
            tri.autoCreated = tracker.autoCreated ?: false
            tri.completed = tracker.completed ?: false
            tri.serverID = tracker.serverID
            tri.timestamp = tracker.serverTimestamp

            // Insert or update each book associated with the tracker.
            tracker.bookStatus?.forEach { bookStatus ->
                val trackerBookInfo = getOrCreateDBTrackerBookInfo(bookStatus)
                trackerBookInfo?.let { trackerBookInfo ->
                    val isNewBookInfo = trackerBookInfo.localTrackerID == 0L
                    val bookSync = bookStatus.requiresSync ?: false
                    // Chapter flag characters are stored as one string, e.g. ['1','0','1'] becomes
                    // "101", which is also the form compared against the stored value.
                    val chapterFlags = bookStatus.chapterFlags.joinToString("")
                    trackerBookInfo.requiresSync = bookSync || (!isNewBookInfo && (
                            trackerBookInfo.chapterCount != bookStatus.chapterCount ||
                                    trackerBookInfo.completed != bookStatus.completed ||
                                    trackerBookInfo.chapterFlags != chapterFlags))
                    trackerBookInfo.completed = bookStatus.completed
                    trackerBookInfo.chapterCount = bookStatus.chapterCount
                    trackerBookInfo.chapterFlags = chapterFlags
                    trackerBookInfo.serverID = tracker.serverID
                    trackerBookInfo.timestamp = bookStatus.trackerTimestamp
                    // Links the book row to the tracker's local row ID, which for a brand-new
                    // tracker is the ID from the insert in getOrCreateDBTrackerInfo.
                    trackerBookInfo.localTrackerID = tri.ID
                    trackerBookInfo.book = bookStatus.bookNumber
                    // Book rows are written before the tracker row itself.
                    saveBookInfo(trackerBookInfo)
                }
            }

            // Store the tracker data.
            saveTrackerInfo(tri)
        }
    }

    private fun saveBookInfo(bookInfo: TrackerBookInfo) {
        database.trackerBookInfoDao().saveBookInfo(bookInfo)
    }

    /**
     * Returns the row ID produced by the DAO save.
     */
    private fun saveTrackerInfo(trackerInfo: TrackerInfo): Long {
        return database.trackerInfoDao().saveTrackerInfoItem(trackerInfo)
    }

    /**
     * Tracker properties are a separate string key/value store, read directly on the calling
     * thread.
     */
    fun getProperty(property: String): TrackerProperty? {
        return database.trackerPropertiesDao().getProperty(property)
    }

    fun setProperty(property: String, value: String) {
        database.trackerPropertiesDao().setProperty(property, value)
    }

    /**
     * Runs on the caller's thread and returns null when the DAO gives no list. Positions come from
     * list order, e.g. three rows get 0, 1 and 2, replacing whatever position fromTrackerInfo set.
     */
    fun getTrackersBlocking(skipDeleted: Boolean): List<Tracker>?  {
        var trackers: MutableList<Tracker>? = null
        database.trackerInfoDao().fetchTrackers(skipDeleted)?.let { trackerInfoList ->
            // Build a tracker, with its position and book status, for each stored tracker record.
            trackers = mutableListOf<Tracker>().apply {
                var position = 0
                for (trackerInfo in trackerInfoList) {
                    val tracker = Tracker.fromTrackerInfo(trackerInfo)
                    tracker.position = position++
                    tracker.bookStatus = loadBookStatusForTracker(trackerInfo.ID)
                    add(tracker)
                }
            }
        }

        return trackers
    }

    /**
     * Each database emission rebuilds the whole list, reloading every tracker's books, and the
     * list is sent from the main dispatcher. The flow keeps running as long as the DAO flow does.
     */
    fun getTrackers(skipDeleted: Boolean): Flow<List<Tracker>> = channelFlow {

        withContext(Dispatchers.IO) {
            database.trackerInfoDao().fetchTrackersForDynamicUpdate(skipDeleted).collect { trackerInfoList ->
                withContext(Dispatchers.IO) {
                    // Rebuild the tracker list each time the DB emits an update.
                    val trackers = mutableListOf<Tracker>().apply {
                        var position = 0
                        for (trackerInfo in trackerInfoList) {
                            val tracker = Tracker.fromTrackerInfo(trackerInfo)
                            tracker.position = position++
                            tracker.bookStatus = loadBookStatusForTracker(trackerInfo.ID)
                            add(tracker)
                        }
                    }

                    withContext(Dispatchers.Main) {
                        send(trackers)
                    }
                }
            }
        }
    }

    /**
     * Returns null if the DAO returns null; missing book number or chapter count become 0 and
     * missing completed becomes false.
     */
    private fun loadBookStatusForTracker(trackerId: Long): MutableList<TrackerBookStatus>? {
        var bookStatusList: MutableList<TrackerBookStatus>? = null

        val trackerBookInfos = database.trackerBookInfoDao().fetchRequiredTrackerBookInfoList(
            trackerId
        )
        trackerBookInfos?.let {
            bookStatusList = mutableListOf<TrackerBookStatus>().apply {
                for (trackerBookInfo in trackerBookInfos) {
                    val trackerBookStatus = TrackerBookStatus(
                        trackerBookInfo.book ?: 0, trackerBookInfo.chapterCount ?: 0,
                        trackerBookInfo.completed ?: false
                    )
                    trackerBookStatus.trackerId = trackerId
                    trackerBookStatus.trackerServerID = trackerBookInfo.serverID
                    trackerBookStatus.trackerTimestamp = trackerBookInfo.timestamp
                    trackerBookStatus.requiresSync = trackerBookInfo.requiresSync
                    // Uses the already defaulted completed and chapterCount, so a completed book's
                    // flags never depend on the stored string.
                    trackerBookStatus.chapterFlags = chapterFlagsFromDBField(trackerBookStatus.completed, trackerBookStatus.chapterCount, trackerBookInfo.chapterFlags)

                    add(trackerBookStatus)
                }
            }
        }

        return bookStatusList
    }

    /**
     * For a completed book, the stored string is ignored and chapterCount '1' flags are built,
     * e.g. 3 gives ['1','1','1'] and 0 gives an empty list. Otherwise the stored string is split
     * into characters, and null gives an empty list.
     */
    private fun chapterFlagsFromDBField(bookCompleted: Boolean, chapterCount: Int, chapterFlagsDBField: String?): MutableList<Char> {
        return if (bookCompleted) {
            val chapterFlags = ArrayList<Char>(chapterCount)
            for (index in 0 until chapterCount) chapterFlags.add('1')
            chapterFlags
        } else {
            chapterFlagsDBField?.toMutableList() ?: mutableListOf()
        }
    }

    /**
     * Null emissions, such as after the row is removed, are skipped. Unlike the list flows, no
     * position is assigned here.
     */
    fun getTracker(trackerId: Long): Flow<Tracker> = channelFlow {

        withContext(Dispatchers.IO) {
            database.trackerInfoDao().fetchTrackerInfoItemForDynamicUpdate(trackerId).collect { trackerInfo ->
                if (trackerInfo == null) return@collect
                withContext(Dispatchers.IO) {
                    val tracker = Tracker.fromTrackerInfo(trackerInfo)
                    tracker.bookStatus = loadBookStatusForTracker(trackerId)

                    withContext(Dispatchers.Main) {
                        send(tracker)
                    }
                }
            }

        }
    }

    /**
     * Runs synchronously on the caller's thread; an id with no row does nothing.
     */
    fun deleteTracker(trackerId: Long) {

        database.trackerInfoDao().fetchTrackerInfoItem(trackerId)?.let { trackerInfo ->
            database.trackerInfoDao().deleteTracker(trackerInfo)
        }
    }

    /**
     * A tracker with no local id is ignored. The Tracker rebuilt from the stored row shadows the
     * parameter, so any unsaved edits on the passed object are not kept.
     */
    fun markOrDeleteTracker(tracker: Tracker) {

        tracker.id?.let { idToDelete ->
            launch {
                val tri = database.trackerInfoDao().fetchTrackerInfoItem(idToDelete)
                tri?.let { trackerInfo ->

                    // If the server ID is null then have never synched to server and can remove.
                    val tracker = Tracker.fromTrackerInfo(trackerInfo)
                    tracker.isDeleted = true
                    tracker.requiresSync = true
                    // Never-synced trackers are removed outright. Synced ones are stored with
                    // isDeleted, which becomes isGone, and with a forced sync flag; that store
                    // launches another coroutine.
                    if (tracker.serverID == null) {
                        deleteTracker(idToDelete)
                    } else {
                        // Otherwise mark the tracker as deleted to be deleted during the next tracker server sync.
                        storeTracker(tracker, true)
                    }
                }
            }
        }

    }

    /**
     * Positions follow indexes in the incoming list. An incoming tracker with no matching row
     * still uses up an index, e.g. [A, X, B] with X unknown gives A=0 and B=2. Stored trackers
     * missing from the list keep their old position. Every fetched row is saved, changed or not.
     */
    fun reorderTrackers(trackerList: List<Tracker>?) {

        trackerList?.let {

            launch {
                // Fetch tracker db records for the tracker positions need ordering.
                database.trackerInfoDao().fetchTrackers(true)?.let { trackerInfoList ->
                    // Iterate each incoming tracker setting its new position.
                    var position = 0
                    for (tracker in trackerList) {
                        // Find this trackerInfo in dbTrackerInfoList.
                        val matchTrackerInfo = trackerInfoList.firstOrNull { tracker.id == it.ID }
                        matchTrackerInfo?.let {
                            it.position = position
                        }
                        ++position
                    }

                    // Save updated tracker db records.
                    trackerInfoList.forEach {
                        saveTrackerInfo(it)
                    }
                }
            }
        }
    }

    /**
     * Only active trackers whose translation equals the Bible's are touched. A chapter already
     * complete, or a book the tracker lacks, leads to no write.
     */
    fun markChapterReadWithBible(bible: Bible, book: Int, chapter: Int) {

        launch {
            withContext(Dispatchers.IO) {

                getTrackersBlocking(true)?.filter { tracker ->
                    // Active && current translation.
                    tracker.isActive == true && tracker.translation == bible.translation
                }?.forEach { tracker ->

                    // See if the book is included in this tracker..
                    // If not then nothing to do.
                    val bookPair = tracker.getBook(book)
                    if (bookPair != null && !bookPair.first.isChapterComplete(chapter)) {
                        bookPair.first.markChapter(chapter, true)
                        // Forces a sync flag; the save runs in a further launched coroutine, so
                        // this loop finishes before the writes do.
                        storeTracker(tracker, true)
                    }
                }
            }
        }
    }
}
