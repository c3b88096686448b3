/*
 * Shows the chapters of one book of the current Bible and lets the user download or delete the
 * audio for the whole book. onCreate finds the book from the BOOK_POSITION extra and binds
 * DownloadService. Only once the binder arrives does it build the list, register the broadcast
 * receiver and create the ChaptersAdapter, because all three need the service. Clicks on the
 * header buttons come back through ChaptersAdapter.OnClickListener, and local downloadFinished and
 * downloadFailed broadcasts redraw the list. onDestroy releases whichever of the binding and the
 * receiver was set up.
 */
package com.jalrafen.audiobible.activity

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.IBinder
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.jalrafen.audiobible.R
import com.jalrafen.audiobible.app.DownloadService
import com.jalrafen.audiobible.app.ServiceConnection
import com.jalrafen.audiobible.data.bible.Bible
import com.jalrafen.audiobible.data.bible.BiblePosition
import com.jalrafen.audiobible.data.bible.Book
import com.jalrafen.audiobible.data.bible.Chapter
import com.jalrafen.audiobible.data.bible.Library
import com.jalrafen.audiobible.data.billing.BillingManager
import com.jalrafen.audiobible.manager.Managers
import com.jalrafen.audiobible.util.FileUtils
import com.jalrafen.audiobible.util.NetworkUtils

class ChaptersActivity : BaseActivity() {

    /**
     * Assigned in onCreate only when the extra is present; otherwise the activity finishes, the
     * service is never bound, and nothing reads this field.
     */
    lateinit private var _book: Book

    /**
     * Assigned only in onServiceConnected, just before setup and loadChapters run, so the adapter
     * and the click handlers can use it without a check.
     */
    private lateinit var _downloadService: DownloadService
    /**
     * Null until bindDownloadService runs, so onDestroy unbinds only if a bind was attempted.
     */
    private var _downloadServiceConnection: ServiceConnection? = null
    /**
     * Null until the service connects and setup registers it; onDestroy skips unregistering while
     * it is null.
     */
    private var _localBroadcastReceiver: BroadcastReceiver? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_chapters)
        setDisplayHomeAsUpEnabled(true)

        // let returns Unit, which is not null, so finish runs only when getParcelableExtra returns
        // null.
        intent.getParcelableExtra<BiblePosition>(BOOK_POSITION)?.let { bookPosition ->
            _book = Library.manager().currentBible.getBook(bookPosition)
            title = _book.name

            bindDownloadService()

        } ?: finish()

    }

    override fun onDestroy() {
        super.onDestroy()

        // For an activity that finished because the extra was missing, both fields are still null
        // and neither release happens.
        _downloadServiceConnection?.let {
            unbindService(it)
        }

        _localBroadcastReceiver?.let {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(it)
        }
    }

    private fun bindDownloadService() {
        _downloadServiceConnection = object : ServiceConnection() {
            override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
                // Any other binder type leaves the screen empty, because neither setup nor
                // loadChapters runs.
                if (service is DownloadService.DownloadServiceBinder) {
                    _downloadService = service.service
                    setup()
                    loadChapters()
                }
            }
        }

        val bindIntent = Intent(this, DownloadService::class.java)
        bindService(bindIntent, _downloadServiceConnection!!, Context.BIND_AUTO_CREATE)
    }
    
    private fun setup() {
        val recyclerView = findViewById<RecyclerView>(R.id.recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        recyclerView.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))

        val localBroadcastMan = LocalBroadcastManager.getInstance(this@ChaptersActivity)

        // The receiver ignores the intent's contents and rebinds every row, which recomputes each
        // row's state from the files on disk and the service's queue.
        _localBroadcastReceiver = object: BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                recyclerView.adapter?.notifyDataSetChanged()
            }
        }

        // One receiver instance is registered under both actions, so a finished download and a
        // failed one cause the same full refresh.
        localBroadcastMan.registerReceiver(_localBroadcastReceiver as BroadcastReceiver, IntentFilter("downloadFinished"))
        localBroadcastMan.registerReceiver(_localBroadcastReceiver as BroadcastReceiver, IntentFilter("downloadFailed"))
    }

    private fun loadChapters() {
        val recyclerView = findViewById<RecyclerView>(R.id.recycler_view)
        val adapter = ChaptersAdapter(this@ChaptersActivity, _downloadService, _book)
        adapter.setOnClickListener(object : ChaptersAdapter.OnClickListener {
            override fun onDownloadClick() {
                // Refreshing right after queueing lets the header and rows reflect the new queue
                // state before any broadcast arrives.
                downloadBookAudio()
                recyclerView.adapter?.notifyDataSetChanged()
            }

            override fun onDeleteClick() {
                deleteBookAudio()
                recyclerView.adapter?.notifyDataSetChanged()
            }
        })
        recyclerView.adapter = adapter
    }

    private fun downloadBookAudio() {
        // Nothing is queued unless BillingManager reports the testament's audio as owned. Chapters
        // that are already on disk are skipped, so repeating the action queues only the missing
        // chapters.
        if (Managers.get(BillingManager::class.java).checkAudioOwned(this@ChaptersActivity, _book.testament.audioID)) {
            for (chapter in _book.chapters) {
                if (!FileUtils.exists(chapter.audioFile)) {
                    if (NetworkUtils.isConnected) {
                        // The same chapter gets two titles, one in FULL_STANDARD format and one in
                        // FULL format, and both are passed along with the current Bible.
                        _downloadService.download(
                            _book.testament.audioID,
                            chapter.audioFile,
                            Library.manager().currentBible.getPositionTitle(chapter, Bible.PositionTitleFormat.FULL_STANDARD),
                            Library.manager().currentBible.getPositionTitle(chapter, Bible.PositionTitleFormat.FULL),
                            Library.manager().currentBible
                        )
                    } else {
                        // With no network the dialog is shown once and the remaining chapters are
                        // not queued.
                        NetworkUtils.displayNetworkNotAvailableDialog(this, this.getString(R.string.unable_to_download_audio))
                        return
                    }
                }
            }
        }
    }

    /**
     * Deletes the audio file of every chapter in the book, whether or not it exists.
     */
    private fun deleteBookAudio() {
        for (chapter in _book.chapters) {
            FileUtils.delete(chapter.audioFile)
        }
    }

    companion object {
        /**
         * Intent extra key under which callers put the book's BiblePosition.
         */
        const val BOOK_POSITION = "bookPosition"
    }
}
