/*
 * Shows one Bible's details and lets the user select it, remove it, open its books, or download
 * it. The Bible is either an installed one looked up in the library by identifier or a remote
 * content item passed in the launching intent. onCreate reads those extras and fills one shared
 * set of views through loadBible or loadRemoteBible. Removal and installation run on an io thread
 * through RxJava Singles held in _compositeDisposable, and their results come back on the main
 * thread. After a download installs, onBibleDownloaded reloads the screen as an installed Bible.
 */
package com.jalrafen.audiobible.activity

import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.jalrafen.audiobible.R
import com.jalrafen.audiobible.data.bible.Bible
import com.jalrafen.audiobible.data.bible.Library
import com.jalrafen.audiobible.data.tracker.Tracker
import com.jalrafen.audiobible.data.tracker.TrackerManager
import com.jalrafen.audiobible.login.AppContent.BibleAppContentItem
import com.jalrafen.audiobible.login.LoginManager
import com.jalrafen.audiobible.manager.ManagerHelper
import com.jalrafen.audiobible.manager.Managers
import com.jalrafen.audiobible.util.AnalyticsTracker
import com.jalrafen.audiobible.util.LanguageUtils
import com.jalrafen.audiobible.widget.FSImageView

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.schedulers.Schedulers

import java.util.Locale

class BibleDetailsActivity : BaseActivity() {
    /**
     * Holds the background removal and install subscriptions so onDestroy can cancel them
     * together.
     */
    internal val _compositeDisposable = CompositeDisposable()

    /**
     * The installed Bible on screen, or null until it is resolved from BIBLE_IDENTIFIER or after a
     * download; loadBible finishes the activity while it is null.
     */
    private var _bible: Bible? = null
    private var _remoteBible: BibleAppContentItem? = null
    /**
     * True when the remote item is an update to an installed Bible, which keeps the download
     * button visible in loadBible.
     */
    private var _remoteIsUpdate: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bible_details)
        setDisplayHomeAsUpEnabled(true)
        val bibleIdentifier: String? = intent.getStringExtra(BIBLE_IDENTIFIER)
        if (bibleIdentifier != null) {
            // If the lookup yields null, loadBible closes the screen.
            _bible = Library.manager()!!.getBible(bibleIdentifier)
            loadBible()
        }

        val remoteBible: BibleAppContentItem? = intent.getParcelableExtra(REMOTE_BIBLE)
        if (remoteBible != null) {
            _remoteBible = remoteBible
            // Read only when a remote item is present; it defaults to false.
            _remoteIsUpdate = intent.getBooleanExtra(REMOTE_IS_UPDATE, false)
            // Runs after loadBible, so when both extras are supplied the remote item's image, text
            // and button states replace the installed ones.
            loadRemoteBible()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposing stops pending Single callbacks from dismissing dialogs or finishing the
        // activity after it is destroyed.
        _compositeDisposable.dispose()
    }

    fun onSelectClick(view: View) {
        // Makes this Bible current and reports RESULT_BIBLE_SELECTED_OK to the caller before
        // closing.
        Library.manager()!!.setCurrentBible(_bible)
        setResult(RESULT_BIBLE_SELECTED_OK)
        finish()
    }

    fun onRemoveClick(view: View) {
        removeBible()
    }

    fun onManageClick(view: View) {
        val books = Intent(this, BooksActivity::class.java)
        startActivity(books)
    }

    fun onDownloadClick(view: View) {
        downloadBible()
    }

    fun onPurchaseClick(view: View) {
    }

    private fun shouldHidePurchaseButton(): Boolean {
        return true
    }

    /**
     * Fills the views from the installed Bible; the button states depend on whether it is the
     * library's current Bible.
     */
    private fun loadBible() {
        if (_bible != null) {
            val imageView: FSImageView = findViewById(R.id.bible_details_image_view)
            val titleTextView: TextView = findViewById(R.id.bible_details_title_text_view)
            val translationTextView: TextView =
                findViewById(R.id.bible_details_translation_text_view)
            val languageTextView: TextView = findViewById(R.id.bible_details_language_text_view)
            val descriptionTextView: TextView =
                findViewById(R.id.bible_details_description_text_view)
            val selectButton: Button = findViewById(R.id.bible_details_select_button)
            val removeButton: Button = findViewById(R.id.bible_details_remove_button)
            val manageButton: Button = findViewById(R.id.bible_details_manage_button)
            val downloadButton: Button = findViewById(R.id.bible_details_download_button)
            val purchaseButton: Button = findViewById(R.id.bible_details_purchase_button)
            setTitle(_bible!!.getName())
            // Uses the banner file path when there is one and falls back to the logo when the
            // banner is null.
            imageView.setImageDrawable(BitmapDrawable.createFromPath(_bible!!.getBanner() ?: _bible!!.getLogo()))
            titleTextView.setText(_bible!!.getName())
            translationTextView.setText(_bible!!.getTranslationDisplayAbbreviation())
            descriptionTextView.setText(_bible!!.getDescription())
            // Select and manage take opposite states: when this Bible is already current, select
            // is hidden and manage is shown.
            selectButton.setVisibility(if (Library.manager()!!
                    .getCurrentBible()!!.getIdentifier() == _bible!!.getIdentifier()
            ) View.GONE else View.VISIBLE)
            // Remove is hidden when the library holds exactly one Bible, so the last remaining one
            // cannot be removed from this screen.
            removeButton.setVisibility(if (Library.manager()!!.bibles.size == 1) View.GONE else View.VISIBLE)
            manageButton.setVisibility(if (Library.manager()!!
                    .getCurrentBible()!!.getIdentifier() == _bible!!.getIdentifier()
            ) View.VISIBLE else View.GONE)
            // Visible only when the screen was opened for an update; onBibleDownloaded clears the
            // flag, which hides the button after install.
            downloadButton.setVisibility(if (_remoteIsUpdate) View.VISIBLE else View.GONE)
            purchaseButton.setVisibility(if (shouldHidePurchaseButton()) View.GONE else View.VISIBLE)
            // Shows the language name in that same language, so "fr" gives "français", which is
            // capitalized to "Français"; if anything throws, including a null language hitting !!,
            // the raw language value is shown instead.
            try {
                val locale: Locale =
                    Locale.forLanguageTag((_bible!!.getLanguage()!!))
                val languageStr: String = locale.getDisplayName(locale)
                languageTextView.setText(LanguageUtils.capitalize(languageStr, locale))
            } catch (e: Exception) {
                languageTextView.setText(_bible!!.getLanguage())
            }
        } else {
            finish()
        }
    }

    /**
     * Remote items are not installed, so download is the only visible button.
     */
    private fun loadRemoteBible() {
        if (_remoteBible != null) {
            val imageView: FSImageView = findViewById(R.id.bible_details_image_view)
            val titleTextView: TextView = findViewById(R.id.bible_details_title_text_view)
            val translationTextView: TextView =
                findViewById(R.id.bible_details_translation_text_view)
            val languageTextView: TextView = findViewById(R.id.bible_details_language_text_view)
            val descriptionTextView: TextView =
                findViewById(R.id.bible_details_description_text_view)
            val selectButton: Button = findViewById(R.id.bible_details_select_button)
            val removeButton: Button = findViewById(R.id.bible_details_remove_button)
            val manageButton: Button = findViewById(R.id.bible_details_manage_button)
            val downloadButton: Button = findViewById(R.id.bible_details_download_button)
            val purchaseButton: Button = findViewById(R.id.bible_details_purchase_button)
            setTitle(_remoteBible!!.getName())
            // Loads the image by URL, preferring the banner URL over the large image.
            imageView.setImageURL(_remoteBible!!.getBannerUrl() ?: _remoteBible!!.largeImageUrl)
            titleTextView.setText(_remoteBible!!.getName())
            translationTextView.setText(_remoteBible!!.translation)
            try {
                val locale: Locale = Locale.forLanguageTag((_remoteBible!!.language!!))
                val languageStr: String = locale.getDisplayName(locale)
                languageTextView.setText(LanguageUtils.capitalize(languageStr, locale))
            } catch (e: Exception) {
                languageTextView.setText((_remoteBible!!.language))
            }
            descriptionTextView.setText((_remoteBible!!.description))
            selectButton.setVisibility(View.GONE)
            removeButton.setVisibility(View.GONE)
            manageButton.setVisibility(View.GONE)
            downloadButton.setVisibility(View.VISIBLE)
            purchaseButton.setVisibility(View.GONE)
        } else {
            finish()
        }
    }

    /**
     * When TrackerManager.trackers is non-null, asks whether to delete matching trackers along
     * with the Bible: positive deletes them, negative keeps them, and neutral cancels without
     * removing anything.
     */
    private fun removeBible() {
        val dialog: AlertDialog? = if (TrackerManager.trackers != null) {
            AlertDialog.Builder(this)
                .setTitle(getString(R.string.tracker_delete_with_bible_title))
                .setMessage(getString(R.string.tracker_delete_with_bible_msg))
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(
                    getString(R.string.tracker_delete_with_bible_option),
                    DialogInterface.OnClickListener { _, _ -> removeBible(true) })
                .setNegativeButton(
                    getString(R.string.tracker_dont_delete_with_bible_option),
                    DialogInterface.OnClickListener { _, _ -> removeBible(false) })
                .setNeutralButton(R.string.cancel, null)
                .show()
        } else {
            null
        }

        // A non-null dialog leaves the choice to its buttons, so only the no-trackers path removes
        // the Bible immediately, keeping trackers.
        if (dialog == null) removeBible(false)
    }

    /**
     * Shows a spinner that cannot be cancelled, deletes trackers and the Bible on an io thread,
     * then dismisses the spinner and closes the screen on the main thread.
     */
    private fun removeBible(removeAssociatedTrackers: Boolean) {
        val dlgProgress = ProgressDialog(this)
        dlgProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER)
        dlgProgress.setMessage(getString(R.string.removing_bible_message_format, _bible!!.getName()))
        dlgProgress.setIndeterminate(true)
        dlgProgress.setCancelable(false)
        dlgProgress.show()

        _compositeDisposable.add(Single.fromCallable {
            if (removeAssociatedTrackers) {
                // Matches go into a separate list first, so no tracker is deleted while the
                // trackers collection is still being looped over.
                TrackerManager.trackers?.let { trackers ->
                    val removeTrackers: MutableCollection<Tracker> = mutableListOf()
                    for (trackerItem: Tracker in trackers) {
                        // A tracker belongs to this Bible when its translation equals this Bible's
                        // translation.
                        if (trackerItem.translation == _bible?.getTranslation()) {
                            removeTrackers.add(trackerItem)
                        }
                    }
                    removeTrackers.forEach{
                        tracker -> TrackerManager.deleteTracker(tracker)
                    }
                }
            }
            Managers.get(Library::class.java).removeBible(_bible)
            // The value itself is unused; Single.fromCallable only needs a non-null result.
            true
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { _: Boolean? ->
                // Remove bible is done in background thread.  This section is to bring back a
                // result on the UI thread.
                dlgProgress.dismiss()
                this@BibleDetailsActivity.finish()
            })
    }

    /**
     * Downloads the remote item through LoginManager while a 0 to 100 progress bar is shown, then
     * installs the downloaded file on an io thread.
     */
    private fun downloadBible() {
        val remoteBibleId: String? = _remoteBible!!.getId()
        val remoteBibleName: String? = _remoteBible!!.getName()
        val dlgProgress = ProgressDialog(this)
        dlgProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
        dlgProgress.setMessage(getString(R.string.preparing_to_download_bible_msg))
        dlgProgress.setIndeterminate(false)
        dlgProgress.setCancelable(false)
        // onProgress truncates the float to an int, so 42.7 shows as 42 of 100.
        dlgProgress.setMax(100)
        dlgProgress.show()
        Managers.get<LoginManager>(LoginManager::class.java)
            .getAppContentItemAsync(
                remoteBibleId,
                object :
                    ManagerHelper.CallbackUIWithProgressAndResult<BibleAppContentItem> {
                    // Called when the download begins; swaps the preparing message for one naming
                    // the Bible.
                    override fun onStart(appContentItem: BibleAppContentItem) {
                        dlgProgress.setMessage(
                            getString(
                                R.string.downloading_bible_message_format, remoteBibleName
                            )
                        )
                    }

                    override fun onProgress(
                        appContentItem: BibleAppContentItem,
                        progress: Float,
                    ) {
                        dlgProgress.setProgress(progress.toInt())
                    }

                    // Download finished: the bar is pinned at 100 and switched to a spinner,
                    // because installing reports no progress.
                    override fun onSuccess(result: BibleAppContentItem?) {
                        dlgProgress.setMessage(
                            getString(
                                R.string.installing_new_bible_format, result!!.name
                            )
                        )
                        dlgProgress.setProgress(100)
                        dlgProgress.setIndeterminate(true)
                        dlgProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER)
                        _compositeDisposable.add(Single.fromCallable {
                            // The analytics event is sent on the io thread, before the install.
                            val tracker: AnalyticsTracker = AnalyticsTracker.Tracker()
                            tracker.sendEventWithCategory(
                                "available bibles",
                                "download", result!!.name, 0
                            )
                            Managers.get<Library>(Library::class.java)
                                .installBible(result.localFile)
                            true
                        }
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe({ _: Boolean ->
                                // Install bible is done in background thread.
                                // This section is to bring back a result on the UI thread.
                                dlgProgress.dismiss()
                                // Passes the remote id, which is then used to look up the newly
                                // installed Bible.
                                this@BibleDetailsActivity.onBibleDownloaded(remoteBibleId)
                            }, { e: Throwable ->
                                dlgProgress.dismiss()
                                AlertDialog.Builder(this@BibleDetailsActivity)
                                    .setTitle(getString(R.string.error_downloading_bible))
                                    .setMessage(e.message)
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .setPositiveButton(
                                        getString(R.string.ok),
                                        null,
                                    ).show()
                            }))
                    }

                    // Download failure: closes the progress dialog and shows the error text; no
                    // install is attempted.
                    override fun onError(errorCode: Int, errorMessage: String) {
                        dlgProgress.dismiss()
                        AlertDialog.Builder(this@BibleDetailsActivity)
                            .setTitle(getString(R.string.error_downloading_bible))
                            .setMessage(errorMessage)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setPositiveButton(
                                getString(R.string.ok),
                                null,
                            ).show()
                    }
                })
    }

    /**
     * Looks up the installed Bible by the remote id and clears the update flag so download hides,
     * then redraws the screen in installed mode.
     */
    internal fun onBibleDownloaded(id: String?) {
        _bible = Library.manager()!!.getBible(id)
        _remoteIsUpdate = false
        loadBible()
        // Only remote items that require a license have it stored with the library, keyed by the
        // same id.
        if (_remoteBible != null && _remoteBible!!.requiresLicense == true) {
            Library.manager()!!.setBibleLicense(id, _remoteBible)
        }
    }

    /**
     * Intent extra keys read in onCreate, plus the result code returned by onSelectClick.
     */
    companion object {
        const val RESULT_BIBLE_SELECTED_OK: Int = 5000 // Should not conflict with RESULT_OK
        const val BIBLE_IDENTIFIER: String = "bibleIdentifier"
        const val REMOTE_BIBLE: String = "remoteBible"
        const val REMOTE_IS_UPDATE: String = "remoteIsUpdate"
    }
}
