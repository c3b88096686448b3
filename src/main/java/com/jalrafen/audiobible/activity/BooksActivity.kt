/*
 * Shows the current Bible's testaments and books in a list and lets the user download or delete
 * each testament's chapter audio. Setup waits for the download service: onCreate binds it, and
 * only when the binder arrives are the list, a local "downloadFinished" receiver and the adapter
 * created, because the adapter asks the service about queued and active downloads. Download and
 * delete work runs on the io scheduler through RxJava Singles held in one CompositeDisposable.
 * Results come back on the main thread, to show a dialog or refresh the list. Returning to the
 * activity, a finished download and a deletion all refresh the list by rebinding every row.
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
import com.jalrafen.audiobible.data.bible.Book
import com.jalrafen.audiobible.data.bible.Library
import com.jalrafen.audiobible.data.bible.Testament
import com.jalrafen.audiobible.data.billing.BillingManager
import com.jalrafen.audiobible.manager.Managers
import com.jalrafen.audiobible.util.FileUtils
import com.jalrafen.audiobible.util.NetworkUtils

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.schedulers.Schedulers

class BooksActivity : BaseActivity() {

  //region Fields
  private val _compositeDisposable = CompositeDisposable()

  /**
   * Created only in setup, after the service connects, so it may still be unset when the activity
   * is destroyed.
   */
  private lateinit var _localBroadcastReceiver: BroadcastReceiver

  private lateinit var _downloadServiceConnection: ServiceConnection
  /**
   * Set from the binder in onServiceConnected, and every method that reads it runs only after that
   * point.
   */
  private lateinit var _downloadService: DownloadService
  //endregion

  //region Lifecycle
  override fun onCreate(savedInstanceState: Bundle?) {

    super.onCreate(savedInstanceState)

    this.setContentView(R.layout.activity_books)
    setDisplayHomeAsUpEnabled(true)

    bindDownloadService()
  }

  override fun onResume() {

    super.onResume()

    // Redraws rows so that files downloaded or removed while the activity was hidden show up; the
    // adapter is null until the service connects, which the safe calls allow for.
    this.findViewById<RecyclerView>(R.id.recycler_view)?.adapter?.notifyDataSetChanged()
  }

  override fun onDestroy() {

    super.onDestroy()

    // Both fields are lateinit and the receiver exists only once the service has connected, so
    // each is checked before it is released.
    if (this::_downloadServiceConnection.isInitialized) {

      this.unbindService(_downloadServiceConnection)
    }

    if (this::_localBroadcastReceiver.isInitialized) {

      LocalBroadcastManager.getInstance(this).unregisterReceiver(_localBroadcastReceiver)
    }
  }
  //endregion

  //region Download Service
  private fun bindDownloadService() {

    _downloadServiceConnection = object : ServiceConnection() {

      override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
        // A binder of any other type gives null here, and the activity then stays without a list.
        val binder: DownloadService.DownloadServiceBinder? = service as? DownloadService.DownloadServiceBinder

        binder?.let {
          _downloadService = it.service

          // setup runs first so the layout manager is attached before loadBooks gives the list its
          // adapter.
          setup()
          loadBooks()
        }
      }
    }

    val intent = Intent(this, DownloadService::class.java)

    bindService(intent, _downloadServiceConnection, Context.BIND_AUTO_CREATE)
  }
  //endregion

  //region Helpers
  private fun setup() {

    val recyclerView = this.findViewById<RecyclerView>(R.id.recycler_view)
    recyclerView.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
    recyclerView.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))

    _localBroadcastReceiver = object : BroadcastReceiver() {

      override fun onReceive(context: Context?, intent: Intent?) {

        // Rebinds every row, since a chapter in any book could be the one that finished.
        recyclerView.adapter?.notifyDataSetChanged()
      }
    }

    LocalBroadcastManager.getInstance(this).registerReceiver(_localBroadcastReceiver, IntentFilter("downloadFinished"))
  }

  private fun loadBooks() {

    val recyclerView = this.findViewById<RecyclerView>(R.id.recycler_view)

    // The adapter reads the service's queued and downloading state when it binds rows, which is
    // why it is built only here.
    val adapter = BooksAdapter(this, _downloadService, Library.manager().currentBible.testaments)
    adapter.setOnClickListener(object : BooksAdapter.OnClickListener {

      override fun onDownloadTestamentClick(testament: Testament) {

        downloadTestamentAudio(testament)
      }

      override fun onDeleteTestamentClick(testament: Testament) {

        deleteTestamentAudio(testament)
      }

      override fun onBookClick(book: Book) {

        showBook(book)
      }
    })

    recyclerView.adapter = adapter
  }

  private fun downloadTestamentAudio(testament: Testament) {

    val billingManager = Managers.get(BillingManager::class.java)
    // When the testament's audio is not owned, nothing is queued.
    if (!billingManager.checkAudioOwned(this, testament.audioID)) { return }

    _compositeDisposable.add(Single.fromCallable {

      for (book in testament.books) {

        for (chapter in book.chapters) {

          // Chapters already on disk are skipped, so pressing download again only queues the
          // missing files.
          if (FileUtils.exists(chapter.audioFile)) {

            continue
          }

          // Connectivity is checked for each chapter; once it drops, the loop stops, and chapters
          // already handed to the service are not taken back.
          if (NetworkUtils.isConnected) {

            _downloadService.download(
                testament.audioID,
                chapter.audioFile,
                Library.manager().currentBible.getPositionTitle(chapter, Bible.PositionTitleFormat.FULL_STANDARD),
                Library.manager().currentBible.getPositionTitle(chapter, Bible.PositionTitleFormat.FULL),
                Library.manager().currentBible)

          } else {

            // This runs on the io thread from fromCallable, so the dialog is left to the main thread.
            return@fromCallable false
          }
        }
      }

      // The result tells whether the loop finished without losing the connection.
      true
    }
    .subscribeOn(Schedulers.io())
    .observeOn(AndroidSchedulers.mainThread())
    .subscribe { connected ->

      if (!connected) {

        // Runs on the main thread, and only when the callable returned false.
        NetworkUtils.displayNetworkNotAvailableDialog(this, getString(R.string.unable_to_download_audio))
      }
    })
  }

  private fun deleteTestamentAudio(testament: Testament) {

    _compositeDisposable.add(Single.fromCallable {

      for (book in testament.books) {

        for (chapter in book.chapters) {

          // Every chapter of every book in the testament is passed to delete, and the list is
          // refreshed once afterwards on the main thread.
          FileUtils.delete(chapter.audioFile)
        }
      }

      true
    }
    .subscribeOn(Schedulers.io())
    .observeOn(AndroidSchedulers.mainThread())
    .subscribe { _ ->

      this.findViewById<RecyclerView>(R.id.recycler_view)?.adapter?.notifyDataSetChanged()
    })
  }

  private fun showBook(book: Book) {

    val intent = Intent(this, ChaptersActivity::class.java)
    // ChaptersActivity receives the book's position in the current Bible, not the Book object,
    // under the "bookPosition" key.
    intent.putExtra("bookPosition", Library.manager().currentBible.getPosition(book))

    startActivity(intent)
  }
  //endregion
}
