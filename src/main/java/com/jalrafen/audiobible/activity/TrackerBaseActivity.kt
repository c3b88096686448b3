package com.jalrafen.audiobible.activity

import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import com.jalrafen.audiobible.data.tracker.Tracker
import com.jalrafen.audiobible.data.tracker.TrackerManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.cancellable
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.takeWhile

/**
 * Base activity for activities handling app trackers.
 */
abstract class TrackerBaseActivity : BaseActivity() {

    companion object {

        /** The intent key for the tracker book number value. */
        const val TRACKER_BOOK_NUMBER = "tackerBookNumber"

        /** The intent key for the tracker ID value. */
        const val TRACKER_ID = "trackerID"

    }

    // -- Class Members ------------------------------------------------------------------------------------------- //

    /** The job collecting tracker updates. */
    private var job: Job? = null

    /** The current tracker being displayed by the activity. */
    var tracker: Tracker? = null
        /**
         * Only the tracker flow assigns this, so subclasses read it but cannot replace it.
         */
        private set

    /** The progress bar to indicate activity is loading. */
    private var loadingIndicator: ProgressBar? = null

    // -- Overrides ----------------------------------------------------------------------------------------------- //

    /**
     * {@inheritDoc}
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // If a tracker ID is provided, then the activity will be an edit operation on an existing tracker.
        val trackerID: Long = intent.getLongExtra(TRACKER_ID, 0)
        // IDs of zero or below, and a missing extra (default 0), mean add mode: no load is started
        // and the indicator is hidden.
        if (trackerID > 0) {
            requestTrackerLoad(trackerID)
        } else {
            hideLoading()
        }
    }

    /**
     * Requests the tracker be loaded and displays the result in the UI.
     * @param trackerID the tracker ID to load
     */
    private fun requestTrackerLoad(trackerID: Long) {
        // A null flow from TrackerManager leaves job null and the loading indicator visible.
        job = TrackerManager.getTrackerFlow(trackerID)
            ?.cancellable()
            ?.takeWhile { it.id == trackerID }
            ?.onEach {
                // The first emission goes to onNewTracker and every later one to onTrackerUpdated,
                // which matches the contract stated on these hooks.
                val isNewTracker: Boolean = (tracker == null)
                tracker = it
                if (isNewTracker) {
                    onNewTracker(it)
                } else {
                    onTrackerUpdated(it)
                }

                // Hide the loading indicator when the tracker is loaded.
                hideLoading()
            }
            ?.launchIn(CoroutineScope(Dispatchers.Main + Job()))
    }

    /**
     * {@inheritDoc}
     */
    override fun onDestroy() {
        super.onDestroy()
        job?.cancel()
    }

    // -- Functions ----------------------------------------------------------------------------------------------- //

    /**
     * Called once after a tracker is first loaded.
     * @param tracker the new tracker
     */
    abstract fun onNewTracker(tracker: Tracker)

    /**
     * Called after each tracker update subsequent to the original tracker load.
     * @param tracker the updated tracker
     */
    abstract fun onTrackerUpdated(tracker: Tracker)

    /**
     * Sets the loading indicator progress bar to display while tracker data is loaded.
     * @param id the ID of the loading indicator view
     */
    fun setLoadingIndicatorId(id: Int) {
        // Subclasses should call this after setContentView, otherwise findViewById returns null
        // and showing or hiding does nothing.
        loadingIndicator = findViewById(id)
        // The indicator is shown only while an edit-mode tracker load is still pending.
        if (tracker == null && intent.getLongExtra(TRACKER_ID, 0) > 0) {
            showLoading()
        } else {
            hideLoading()
        }
    }

    /**
     * Shows the loading indicator.
     */
    private fun showLoading() {
        loadingIndicator?.visibility = View.VISIBLE
    }

    /**
     * Hides the loading indicator.
     */
    private fun hideLoading() {
        loadingIndicator?.visibility = View.GONE
    }

}
