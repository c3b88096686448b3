/*
 * Shows the installed Bibles together with Bibles offered by the remote content list, and opens a
 * details screen for the one tapped. loadAvailable fills three lists: installed Bibles other than
 * the current one, remote items that are newer versions of installed Bibles, and remote items not
 * installed at all. updateUI runs once with local data right away and again when the remote call
 * succeeds, each time building a fresh BiblesAdapter from those lists. A local "bibleChanged"
 * broadcast repeats the whole reload; the receiver is registered in onCreate and removed in
 * onDestroy.
 */
package com.jalrafen.audiobible.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.jalrafen.audiobible.R
import com.jalrafen.audiobible.data.bible.Bible
import com.jalrafen.audiobible.data.bible.Library
import com.jalrafen.audiobible.login.AppContent.BibleAppContentItem
import com.jalrafen.audiobible.login.LoginManager
import com.jalrafen.audiobible.manager.ManagerHelper

class BiblesActivity : CardListActivity() {

    /**
     * Set in onCreate; onDestroy checks isInitialized before unregistering.
     */
    private lateinit var _localBroadcastReceiver: BroadcastReceiver

    /**
     * Installed Bibles except the current one, which the adapter shows on its own row.
     */
    private val _biblesAvailable: MutableList<Bible>  = mutableListOf()
    /**
     * Remote items whose id matches an installed Bible with a lower version; the adapter marks
     * those Bibles as updated.
     */
    private val _updatesAvailable: MutableList<BibleAppContentItem> = mutableListOf()
    /**
     * Remote items with no installed Bible of the same id.
     */
    private val _remoteBiblesAvailable: MutableList<BibleAppContentItem> = mutableListOf()

    /**
     * Registered in a property initializer so it exists before the activity starts, as the
     * activity result API requires.
     */
    private val startActivityForResult: ActivityResultLauncher<Intent> = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        // Result code 5000 from the details screen closes this list as well
        if (result.resultCode == 5000) {
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        setDisplayHomeAsUpEnabled(true)
        setTitle(R.string.bibles_activity_title)
        setLayoutManager(LinearLayoutManager(this, RecyclerView.VERTICAL, false))

        _localBroadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                loadAvailable()
            }
        }

        // Any local broadcast with this action makes the screen rebuild its lists and adapter.
        LocalBroadcastManager.getInstance(this).registerReceiver(_localBroadcastReceiver, IntentFilter("bibleChanged"))

        loadAvailable()
    }

    override fun onDestroy() {
        super.onDestroy()

        if (::_localBroadcastReceiver.isInitialized) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(_localBroadcastReceiver)
        }
    }

    /**
     * Clearing first keeps repeated reloads from adding duplicates; the two remote lists stay
     * empty until the callback fills them.
     */
    private fun loadAvailable() {

        _biblesAvailable.clear()
        _updatesAvailable.clear()
        _remoteBiblesAvailable.clear()

        _biblesAvailable.addAll(Library.manager().getBibles())
        // Removal uses equals, so the current Bible is dropped only if getBibles returns an object
        // equal to it.
        _biblesAvailable.remove(Library.manager().getCurrentBible())
        updateUI()

        // onError is empty, so a failed request leaves the screen with only the local list from
        // the first updateUI.
        LoginManager.manager().getAppContentList("application/fs.bible", null, object : ManagerHelper.CallbackUIWithResult<List<BibleAppContentItem>> {
            override fun onSuccess(result: List<BibleAppContentItem>?) {
                if (null != result) {
                    processAvailableList(result)
                    updateUI()
                }
            }
            override fun onError(nErrorCode: Int, errorStr: String?) {}
        })
    }

    private fun processAvailableList(list: List<BibleAppContentItem>) {

        // Compares against every installed Bible, including the current one, so the current Bible
        // can also get an update entry.
        val installed = Library.manager().getBibles()

        for(b in list) {

            val localMatch = installed.firstOrNull { b.id == it.identifier }

            if (null != localMatch) {
                // Example: installed version 2 and remote versionNumber 3 adds an update;
                // versionNumber 2 or lower adds nothing.
                if (localMatch.version < b.versionNumber) {
                    _updatesAvailable.add(b)
                }
            } else {
                _remoteBiblesAvailable.add(b)

            }
        }
    }

    private fun updateUI() {

        // A new adapter is built on each call, so the lists must already be complete when this
        // runs.
        val adapter = BiblesAdapter(this, Library.manager().getCurrentBible(), _biblesAvailable, _remoteBiblesAvailable, _updatesAvailable)

        // The plural title is used only when other installed Bibles exist; remote items do not
        // affect it.
        if (_biblesAvailable.size > 0) {
            setTitle(R.string.bibles_activity_title)
        } else {
            setTitle(R.string.bible)
        }

        adapter.setOnClickListener(object : BiblesAdapter.OnClickListener {
            override fun onBibleClick(bible: Bible, updateInfo: BibleAppContentItem?) {
                showBible(bible, updateInfo)
            }
            override fun onRemoteBibleClick(bible: BibleAppContentItem)  {
                showRemoteBible(bible)
            }
        })

        setAdapter(adapter)
    }

    private fun showBible(bible: Bible, updateInfo: BibleAppContentItem?) {
        val i = Intent(this@BiblesActivity, BibleDetailsActivity::class.java)
        i.putExtra("bibleIdentifier", bible.identifier)

        // remoteIsUpdate tells the details screen that the remote item replaces the installed
        // Bible named by bibleIdentifier.
        if (null != updateInfo) {
            i.putExtra("remoteBible", updateInfo)
            i.putExtra("remoteIsUpdate", true)
        }

        startActivityForResult.launch(i)
    }

    /**
     * Only the remote item is passed because no installed Bible matches it.
     */
    private fun showRemoteBible(bible: BibleAppContentItem) {
        val i = Intent(this@BiblesActivity, BibleDetailsActivity::class.java)
        i.putExtra("remoteBible", bible)
        startActivityForResult.launch(i)
    }
}
