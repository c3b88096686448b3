package com.jalrafen.audiobible.activity

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.IBinder
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.jalrafen.audiobible.R
import com.jalrafen.audiobible.app.DownloadService
import com.jalrafen.audiobible.app.ServiceConnection
import com.jalrafen.audiobible.data.bible.Bible
import com.jalrafen.audiobible.data.bible.Library
import com.jalrafen.audiobible.data.billing.BillingManager
import com.jalrafen.audiobible.data.settings.UserSettings
import com.jalrafen.audiobible.util.FileUtils
import com.jalrafen.audiobible.util.NetworkUtils

/**
 * Activity that is responsible for downloading all audio for the current Bible.
 */

class DownloadAllActivity : BaseActivity() {
    // UI Elements

    private lateinit var stepDownload: View
    private lateinit var stepDownloading: View
    private lateinit var progressIndicator: ProgressBar

    // Download States

    private var totalCount = 0
    /**
     * Counts chapters whose audio file already exists, plus one for every finished or failed
     * download broadcast received afterwards.
     */
    private var downloadCount = 0

    // Services

    private lateinit var downloadServiceConnection: ServiceConnection
    /**
     * Assigned only once the service binding connects; downloadAudio relies on it being set before
     * the download button is used.
     */
    private lateinit var downloadService: DownloadService

    // Broadcast Receiver

    private var localBroadcastReceiver = LocalBroadcastReceiver()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_download_all)

        stepDownload = findViewById(R.id.download_all_container_step_download)
        stepDownloading = findViewById(R.id.download_all_container_step_downloading)
        // The downloading step stays hidden until a download starts or an earlier bulk download is
        // found to be running.
        stepDownloading.visibility = View.GONE

        progressIndicator = findViewById(R.id.download_all_progress_indicator)

        // Display a warning if we appear to be on a mobile connection

        if (NetworkUtils.isNetworkMobile) {
            findViewById<TextView>(R.id.download_all_message_text_view).setText(R.string.bulk_download_message_wifi)
        }

        // Check if download is already under way

        if (UserSettings.getBoolean("bulkDownloadInitiated")) {
            // The flag persists across launches, so reopening this screen during a bulk download
            // goes straight to the progress view instead of offering to start again.
            prepareForDownload()
            showDownloadingStep()
        }
    }

    override fun onStart() {
        super.onStart()

        // Open a connection to the download service

        if (!::downloadService.isInitialized) {
            // The binder is only kept on connect; a disconnect leaves the last service reference
            // in place.
            downloadServiceConnection = object : ServiceConnection() {
                override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
                    // The cast throws if the bound service returns any binder other than
                    // DownloadServiceBinder.
                    downloadService = (service as DownloadService.DownloadServiceBinder).service
                }
            }

            val intent = Intent(this, DownloadService::class.java)
            bindService(intent, downloadServiceConnection, Context.BIND_AUTO_CREATE)
        }
    }

    override fun onResume() {
        super.onResume()

        // Start listening for download status messages

        val localBroadcastManager = LocalBroadcastManager.getInstance(this)
        // One receiver handles all three actions, so the single unregisterReceiver call in onPause
        // removes every registration.
        localBroadcastManager.registerReceiver(localBroadcastReceiver, IntentFilter("downloadFinished"))
        localBroadcastManager.registerReceiver(localBroadcastReceiver, IntentFilter("downloadFailed"))
        localBroadcastManager.registerReceiver(localBroadcastReceiver, IntentFilter("downloadQueueEmptied"))
    }

    override fun onPause() {
        super.onPause()

        // Stop listening for download status messages

        val localBroadcastManager = LocalBroadcastManager.getInstance(this)
        // Broadcasts sent while the activity is paused are not delivered here, so progress only
        // advances while it is in the foreground.
        localBroadcastManager.unregisterReceiver(localBroadcastReceiver)
    }

    //region User Interface Events

    /**
     * User clicked on the download button
     */
    fun onStartDownloadClick(view: View) {
        showDownloadingStep()
        downloadAudio()
    }

    /**
     * User clicked on the cancel button.
     */
    fun onCancelClick(view: View) {
        finish()
    }

    /**
     * The user clicked on the hide button
     */
    fun onHideClick(view: View) {
        finish()
    }

    //endregion

    //region User Interface Logic

    private fun showDownloadingStep() {
        stepDownload.visibility = View.GONE
        stepDownloading.visibility = View.VISIBLE
    }

    //endregion

    //region Download Logic

    private fun downloadAudio() {
        // Initialize the display

        prepareForDownload()

        // Queues one download per chapter that has audio but no local file; chapters already on
        // disk are skipped.
        var queued = false
        loop@ for (testament in Library.manager().currentBible.testaments) {
            if (testament.hasAudio()) {
                for (book in testament.books) {
                    for (chapter in book.chapters) {
                        if (chapter.hasAudio() && !FileUtils.exists(chapter.audioFile)) {
                            // Connectivity is checked before each chapter is queued.
                            if (NetworkUtils.isConnected) {
                                downloadService.download(testament.audioID, chapter.audioFile, Library.manager().currentBible.getPositionTitle(chapter, Bible.PositionTitleFormat.FULL_STANDARD), Library.manager().currentBible.getPositionTitle(chapter, Bible.PositionTitleFormat.FULL), Library.manager().currentBible)
                                queued = true
                            } else {
                                NetworkUtils.displayNetworkNotAvailableDialog(this, getString(R.string.unable_to_download_audio))
                                break@loop
                            }
                        }
                    }
                }
            }
        }

        // Set only after the loop and only when something was queued, so the flag marks the whole
        // queue as submitted.
        if (queued) {
            UserSettings.setBoolean("bulkDownloadInitiated", true)
        }
    }

    /**
     * Example: 1189 chapters with audio, 200 already on disk, gives max 1189 and progress 200.
     */
    private fun prepareForDownload() {
        // Count the chapters with audio and how many of them are already downloaded

        for (testament in Library.manager().currentBible.testaments) {
            if (testament.hasAudio()) {
                for (book in testament.books) {
                    for (chapter in book.chapters) {
                        if (chapter.hasAudio()) {
                            totalCount++
                            if (FileUtils.exists(chapter.audioFile)) {
                                downloadCount++
                            }
                        }
                    }
                }
            }
        }

        updateProgress()
    }

    private fun updateProgress() {
        // The max is set before the progress so the new count is not clamped to an older, smaller
        // max.
        progressIndicator.max = totalCount
        progressIndicator.progress = downloadCount
    }

    //endregion

    //region Local Broadcast Receiver

    /**
     * Methods used when a broadcast signal is received from the local broadcast manager
     * Enables communication between this object and classes such as the download service
     * which do not have a direct interface to this object.
     */
    private inner class LocalBroadcastReceiver: BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {

            when (intent?.action) {
                "downloadFinished" -> {
                    // Each completed chapter moves the bar one step toward totalCount.
                    downloadCount += 1
                    updateProgress()
                }

                // We count failed downloads towards the success count so that
                // the total will eventually complete and close this activity.

                "downloadFailed" -> {
                    downloadCount += 1
                    updateProgress()
                }

                "downloadQueueEmptied" -> {
                    // We are done, this activity is no longer needed

                    UserSettings.setBoolean("bulkDownloadInitiated", false)
                    // Clearing the flag makes the next visit show the start step rather than the
                    // progress view.
                    finish()
                }
            }
        }
    }

    //endregion

    companion object {
        /**
         * canBulkDownload
         *
         * Checks whether bulk downloading is allowed.  Only if we have audio
         * for at least one testament AND if the audio files are owned can
         * we download all audio for the current Bible.
         *
         * @return true = current Bible is eligible for bulk download, false = Bible is not eligible
         */
        @JvmStatic
        fun canBulkDownload(): Boolean {
            // Safe calls make a missing library manager or current Bible produce null, which
            // returns false below.
            val oldTestament = Library.manager()?.currentBible?.oldTestament
            val newTestament = Library.manager()?.currentBible?.newTestament

            val billingManager = BillingManager.manager()

            // Example: Old Testament has no audio and New Testament audio is owned gives true; any
            // testament with audio that is not owned gives false, and two testaments without audio
            // give false.
            return (
                oldTestament != null && newTestament != null &&
                (oldTestament.hasAudio() || newTestament.hasAudio()) &&
                (!oldTestament.hasAudio() || billingManager.isOwned(oldTestament.audioID)) &&
                (!newTestament.hasAudio() || billingManager.isOwned(newTestament.audioID))
            )
        }

        @JvmStatic
        fun audioNeedsDownloading(): Boolean {
            // Returns true at the first chapter with audio whose file is missing; with no current
            // Bible the result is false.
            Library.manager().currentBible?.let {
                for (testament in it.testaments) {
                    if (testament.hasAudio()) {
                        for (book in testament.books) {
                            for (chapter in book.chapters) {
                                if (chapter.hasAudio() && !FileUtils.exists(chapter.audioFile)) {
                                    return true
                                }
                            }
                        }
                    }
                }
            }

            return false
        }
    }
}
