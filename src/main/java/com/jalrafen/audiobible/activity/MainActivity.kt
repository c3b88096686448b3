/*
 * Hosts the main screen: a toolbar with a navigation drawer, and a bottom tab bar whose tabs each
 * show one fragment from a shared container. setupTabs builds the tabs once and tags each tab view
 * with its index into _tabFragments, and onTabSelected shows that fragment while hiding the rest.
 * Incoming intents, deep links and local broadcasts mostly end by telling the player fragment to
 * jump somewhere and then selecting the Bible tab, or by refreshing tab visibility for the current
 * Bible. The toolbar and tab bar slide out of view by changing margins on spacer views. On start
 * the activity may switch to or install the recommended Bible, and _checkingForRecommendedBible
 * stops a second install while one is running.
 */
package com.jalrafen.audiobible.activity

import android.Manifest
import android.animation.ValueAnimator
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup.MarginLayoutParams
import android.view.animation.LinearInterpolator
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.jalrafen.audiobible.R
import com.jalrafen.audiobible.cast.CastManager
import com.jalrafen.audiobible.data.bible.Bible
import com.jalrafen.audiobible.data.bible.BiblePosition
import com.jalrafen.audiobible.data.bible.Library
import com.jalrafen.audiobible.data.settings.AppSettings
import com.jalrafen.audiobible.data.settings.OrganizationSettings
import com.jalrafen.audiobible.data.settings.UserSettings
import com.jalrafen.audiobible.data.usercontent.UserContentManager
import com.jalrafen.audiobible.fragment.DynamicMenuFragment
import com.jalrafen.audiobible.fragment.PlayerFragment
import com.jalrafen.audiobible.fragment.PlayerMenuFragment
import com.jalrafen.audiobible.fragment.PlaylistsFragment
import com.jalrafen.audiobible.fragment.SchedulesFragment
import com.jalrafen.audiobible.fragment.SearchFragment
import com.jalrafen.audiobible.fragment.StudyOptionsContainerFragment
import com.jalrafen.audiobible.fragment.TabFragment
import com.jalrafen.audiobible.fragment.UserContentFragment
import com.jalrafen.audiobible.login.AppContent.BibleAppContentItem
import com.jalrafen.audiobible.login.LoginManager
import com.jalrafen.audiobible.login.NetworkHelper
import com.jalrafen.audiobible.manager.ManagerHelper
import com.jalrafen.audiobible.manager.Managers
import com.jalrafen.audiobible.network.PAAEndpointImporter
import com.jalrafen.audiobible.util.AnalyticsTracker
import com.jalrafen.audiobible.util.FileUtils
import com.jalrafen.audiobible.util.NetworkUtils
import com.google.android.play.core.review.ReviewManagerFactory
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.schedulers.Schedulers
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class MainActivity : BaseActivity() {
    /**
     * Holds the background install subscription created in installBible. onDestroy disposes it, so
     * its main-thread callbacks do not run after the activity is gone.
     */
    val _compositeDisposable = CompositeDisposable()

    private lateinit var _tabBar: View
    /**
     * Stays null until the first onTabSelected. Its tag is the index that onSaveInstanceState
     * stores.
     */
    private var _selectedTab: View? = null
    private var _localBroadcastReceiver: LocalBroadcastReceiver? = null
    private lateinit var _toolbar: Toolbar
    private lateinit var _toolbarMarginSpacer: View
    private lateinit var _tabBarMarginSpacer: View
    private lateinit var _drawerLayout: DrawerLayout
    private lateinit var _drawerToggle: ActionBarDrawerToggle
    /**
     * Index i holds the fragment for the tab whose tag is i, because setupTabs adds the fragments
     * in tag order 0 to 6. getTabFragment and showTabFragment both depend on this ordering.
     */
    private val _tabFragments: MutableList<Fragment> = ArrayList()
    /**
     * Set from the DO_UPDATES extra of each processed intent and consumed by the next onStart.
     */
    private var _doUpdates: Boolean = false
    /**
     * True while an install started by checkForRecommendedBible is running. Every completion path
     * of installBible resets it to false.
     */
    var _checkingForRecommendedBible = false
    val _logger: Logger = LoggerFactory.getLogger(MainActivity::class.java)

    private lateinit var _homeTab: View
    private lateinit var _bibleTab: View
    private lateinit var _schedulesTab: View
    private lateinit var _playlistsTab: View
    private lateinit var _userContentTab: View
    private lateinit var _searchTab: View
    private lateinit var _studyTab: View

    // Register the launcher and result handler
    private val requestMultiplePermissions = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions: Map<String, Boolean> ->
        permissions.entries.forEach { entry ->
            _logger.info("app permission request result: " + entry.key + " = " + entry.value)
        }
    }

    /**
     * Order matters here. setupTabs must run before updateTabsForBible and tabForIndex, because
     * both read the tab views it assigns. hideAllTabs runs before the first onTabSelected, so
     * every fragment, including any restored one, starts out hidden.
     */
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        _toolbar = findViewById(R.id.toolbar)
        _toolbarMarginSpacer = findViewById(R.id.toolbar_margin_spacer)
        _tabBar = findViewById(R.id.bottom_tabs)
        _tabBarMarginSpacer = findViewById(R.id.tabs_margin_spacer)
        _drawerLayout = findViewById(R.id.drawer_layout)

        _drawerToggle = ActionBarDrawerToggle(
            this, _drawerLayout, _toolbar,
            R.string.drawer_open_description, R.string.drawer_close_description
        )
        // When the toggle shows the up arrow instead of the drawer icon, tapping it pops the
        // current tab's inner fragment instead of opening the drawer.
        _drawerToggle.setToolbarNavigationClickListener { popInnerFragment() }
        _drawerLayout.addDrawerListener(_drawerToggle)
        _drawerToggle.syncState()

        setupTabs()
        updateTabsForBible()
        hideAllTabs()
        if (savedInstanceState != null) {
            // If nothing was saved, the default of -1 falls through tabForIndex to the home tab.
            onTabSelected(tabForIndex(savedInstanceState.getInt(SELECTED_TAB_INDEX, -1)))
        } else {
            onTabSelected(tabForIndex(0))
        }

        val localBroadcastManager = LocalBroadcastManager.getInstance(this)
        val localBroadcastReceiver = LocalBroadcastReceiver().also {
            _localBroadcastReceiver = it
        }
        // One receiver handles both actions, and onDestroy unregisters it.
        localBroadcastManager.registerReceiver(localBroadcastReceiver, IntentFilter("UserOrgUpdatedNotification"))
        localBroadcastManager.registerReceiver(localBroadcastReceiver, IntentFilter("bibleChanged"))

        // Handles the launching intent here. Later intents sent to an existing instance arrive
        // through onNewIntent.
        processIntent(intent)

        checkForRequiredPermissions()
    }

    /**
     * Collects only the permissions not yet granted and launches a single system request for them.
     * If every permission is already granted, no dialog appears.
     */
    private fun checkForRequiredPermissions() {
        val permissions = arrayOf(
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
        )

        val permissionsToRequest = arrayListOf<String>()
        permissions.forEach { permission ->
            if (!isPermissionGranted(permission)) {
                permissionsToRequest.add(permission)
            }
        }

        if (permissionsToRequest.isNotEmpty()) {
            requestMultiplePermissions.launch(permissionsToRequest.toTypedArray())
        }
    }

    private fun isPermissionGranted(permission: String): Boolean {
        return ContextCompat.checkSelfPermission(
            this,
            permission
        ) == PackageManager.PERMISSION_GRANTED
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        processIntent(intent)
    }

    /**
     * Routes an intent by its action. Every branch that moves the player ends by selecting the
     * Bible tab, so the jump is visible. An intent with an unknown action only updates _doUpdates.
     */
    private fun processIntent(intent: Intent) {
        // Overwritten on every intent, so a later intent without the extra clears a request that
        // onStart has not consumed yet.
        _doUpdates = intent.getBooleanExtra(DO_UPDATES, false)

        when (intent.action) {
            Intent.ACTION_VIEW -> {
                when (intent.scheme) {
                    "https", "fs" -> jumpIfAppLink(intent)
                    "file", "content" -> {
                        // Returns without doing anything when no UserContentManager is registered.
                        val userContentMgr = Managers.get(UserContentManager::class.java) ?: return
                        if (UserContentManager.manager().isPlaylistImportIntent(intent)) {
                            userContentMgr.importPlaylist(
                                this,
                                intent,
                                object : ManagerHelper.CallbackUIWithResult<String?> {
                                    // Import errors are ignored. On success, the returned string
                                    // is used as the playlist id, and playback jumps to section 0,
                                    // item 0.
                                    override fun onError(nErrorCode: Int, error: String) {}
                                    override fun onSuccess(result: String?) {
                                        getBibleTabFragment().jumpToPlaylist(result, 0, 0)
                                        onTabSelected(_bibleTab)
                                    }
                                }
                            )
                        } else if (PAAEndpointImporter.isPAAEndpointUpdateIntent(intent)) {
                            PAAEndpointImporter.importPAAUpdateFile(this, intent)
                        }
                    }
                }
            }

            ACTION_NEW_PLAYLIST -> {
                // Section and item default to 0 when the extras are absent.
                val uuid = intent.getStringExtra(PLAYLIST_UUID)
                val section = intent.getIntExtra(PLAYLIST_SECTION, 0)
                val item = intent.getIntExtra(PLAYLIST_SECTION_ITEM, 0)
                getBibleTabFragment().jumpToPlaylist(uuid, section, item)
                onTabSelected(_bibleTab)
            }

            ACTION_SHOW_PLAYLISTS -> {
                showPlaylists()
            }

            ACTION_NEW_POSITION -> {
                // POSITION_START must be present when POSITION_END is absent, or the non-null
                // assertion below throws.
                val startPosition = intent.getParcelableExtra<BiblePosition>(POSITION_START)
                val endPosition = intent.getParcelableExtra<BiblePosition>(POSITION_END)

                // A new position will have either a startposition and endpostion (range) or startposition and no endposition (single verse)
                // so if no endposition then use startposition's verse, else 0.
                getBibleTabFragment().jumpToPosition(
                    startPosition,
                    endPosition,
                    if (endPosition == null) startPosition!!.verse else 0
                )
                onTabSelected(_bibleTab)
            }

            ACTION_EXIT_PLAYLIST -> {
                getBibleTabFragment().exitPlaylist()
                onTabSelected(_bibleTab)
            }

            "remoteNotification" -> {
                // The home tab is selected first, then the menu fragment receives the whole
                // intent.
                onTabSelected(_homeTab)
                getMenuTabFragment().processIntent(intent)
            }
        }
    }

    /**
     * Parses a deep link with the query parameters type, val1, val2 and val3, plus an optional
     * source. The numbers are 1-based and become 0-based by subtracting 1. For example,
     * type=bible&val1=43&val2=3&val3=16 jumps to BiblePosition(42, 2, 15) and passes 15 as the
     * verse argument. For type=playlist, val1 is the playlist uuid, and val2 and val3 are the
     * section and item. Any other type does nothing, and a non-numeric value makes toInt throw
     * NumberFormatException.
     */
    fun handleAppLink(uri: Uri) {
        val type = uri.getQueryParameter("type")
        val val1 = uri.getQueryParameter("val1")
        val val2 = uri.getQueryParameter("val2")
        val val3 = uri.getQueryParameter("val3")
        val source = uri.getQueryParameter("source")

        // required parameters
        if (type.isNullOrEmpty() || val1.isNullOrEmpty() || val2.isNullOrEmpty() || val3.isNullOrEmpty()) return

        _logger.info("Responding to app link: $uri")
        if (type == "bible") {
            getBibleTabFragment().jumpToPosition(
                BiblePosition(val1.toInt() - 1, val2.toInt() - 1, val3.toInt() - 1),
                null,
                val3.toInt() - 1
            )
            onTabSelected(_bibleTab)
        } else if (type == "playlist") {
            val playlistUuid = val1
            val playlist = UserContentManager.manager().getPlaylist(playlistUuid)
            if (playlist == null) {
                // attempt to get the playlist from the network using the source url
                if (!source.isNullOrEmpty()) {
                    _logger.info("Specified playlist not on device. Downloading $source")
                    // The download runs on a plain background thread. Only the import and the
                    // navigation are posted back to the main looper, because fragments and tab
                    // views must be touched on the main thread.
                    thread {
                        try {
                            val userAgent: String = NetworkHelper.getUserAgent()
                            val connection = NetworkUtils.createUrlConnection(source, userAgent)
                            connection.connect()

                            // A non-200 response is logged and nothing is imported.
                            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                                _logger.error("failed to get remote playlists: ${connection.responseCode} - ${connection.responseMessage}")
                            } else {
                                val result = FileUtils.read(connection.inputStream)
                                Handler(Looper.getMainLooper()).post {
                                    val userContentMgr = Managers.get(UserContentManager::class.java) ?: return@post
                                    // Imports the downloaded text with no context or callback. The
                                    // jump that follows uses the uuid from the link, not anything
                                    // read from the download.
                                    userContentMgr.importPlaylist(null, result, null)
                                    getBibleTabFragment().jumpToPlaylist(
                                        playlistUuid,
                                        val2.toInt() - 1,
                                        val3.toInt() - 1
                                    )
                                    onTabSelected(_bibleTab)
                                }
                            }
                        } catch (e: Exception) {
                            // Any connection or read failure is only logged, and the user sees no
                            // message.
                            _logger.error("failed to get remote playlist: ${e.message}")
                        }
                    }
                }
            } else {
                getBibleTabFragment().jumpToPlaylist(playlistUuid, val2.toInt() - 1, val3.toInt() - 1)
                onTabSelected(_bibleTab)
            }
        }
    }

    /**
     * Works like the bible branch of handleAppLink but reads named book, chapter and verse
     * parameters. For example, book=1&chapter=1&verse=1 becomes BiblePosition(0, 0, 0). Because
     * run is inline, the return below leaves the whole function.
     */
    fun handleWebBibleAppLink(uri: Uri): Unit =
        uri.run {
            val book = getQueryParameter("book")
            val chapter = getQueryParameter("chapter")
            val verse = getQueryParameter("verse")

            // required parameters
            if (book.isNullOrEmpty() ||
                chapter.isNullOrEmpty() ||
                verse.isNullOrEmpty()
            ) {
                return
            }

            getBibleTabFragment().jumpToPosition(
                BiblePosition(book.toInt() - 1, chapter.toInt() - 1, verse.toInt() - 1),
                null,
                verse.toInt() - 1
            )
            onTabSelected(_bibleTab)
        }

    /**
     * Resolves a short link by requesting it without following redirects and reading the Location
     * header. The target is then dispatched on the main thread: links starting with web_bible_url
     * go to handleWebBibleAppLink, and all others go to handleAppLink.
     */
    private fun handleMaskedAppLink(uri: Uri) {
        thread {
            try {
                // Strips a trailing /a before making the request.
                val url = URL(uri.toString().removeSuffix("/a"))
                val urlConnection = url.openConnection() as HttpURLConnection
                // Redirects are turned off so the redirect target can be read instead of fetched.
                urlConnection.instanceFollowRedirects = false
                val unmaskedUri = Uri.parse(urlConnection.getHeaderField("Location"))
                urlConnection.disconnect()

                Handler(Looper.getMainLooper()).post {
                    val unmaskedLink = unmaskedUri.toString()
                    if (unmaskedLink.startsWith(getString(R.string.web_bible_url))) {
                        handleWebBibleAppLink(unmaskedUri)
                    } else {
                        handleAppLink(unmaskedUri)
                    }
                }
            } catch (ex: Exception) {
                // Failures are logged on the main thread, and no navigation happens.
                Handler(Looper.getMainLooper()).post {
                    _logger.error("Unable to unmask url $uri", ex)
                }
            }
        }
    }

    /**
     * Links whose host equals short_domain are resolved over the network first. All other https
     * and fs links are parsed directly. An intent with no data URI does nothing.
     */
    private fun jumpIfAppLink(intent: Intent) {
        if (intent.action == Intent.ACTION_VIEW) {
            if (intent.scheme == "https" || intent.scheme == "fs") {
                // open up a deep link
                intent.data?.let { uri ->
                    if (uri.host == resources.getString(R.string.short_domain)) {
                        handleMaskedAppLink(uri)
                    } else {
                        handleAppLink(uri)
                    }
                }
            }
        }
    }

    /**
     * The recommended-Bible check runs once per DO_UPDATES intent, because the flag is cleared
     * right after it. The review prompt is attempted on every start, gated by the canAskForReview
     * setting.
     */
    public override fun onStart() {
        super.onStart()
        if (_doUpdates) {
            checkForRecommendedBible()
            _doUpdates = false
        }

        promptReview()
    }

    /**
     * Nothing is saved if no tab has been selected. onCreate then reads the -1 default and opens
     * the home tab.
     */
    public override fun onSaveInstanceState(outBundle: Bundle) {
        super.onSaveInstanceState(outBundle)

        // The selected tab has a tag that has the tab's index, which is the same as the index into the fragment list.
        val index = _selectedTab?.tag as? Int
        index?.let { outBundle.putInt(SELECTED_TAB_INDEX, it) }
    }

    /**
     * Cleanup runs in this order: pending install work is disposed, the local receiver is
     * unregistered, then any cast session is stopped.
     */
    public override fun onDestroy() {
        super.onDestroy()

        _compositeDisposable.dispose()

        _localBroadcastReceiver?.let {
            val localBroadcastManager = LocalBroadcastManager.getInstance(this)
            localBroadcastManager.unregisterReceiver(_localBroadcastReceiver as LocalBroadcastReceiver)
        }

        // If there is a cast session going on, stop it.
        val castMgr = Managers.get(CastManager::class.java)
        if (castMgr.isCasting) {
            castMgr.stopCasting()
        }
    }

    /**
     * Back is handled in this order. First, pop an inner fragment when the up arrow is showing.
     * Next, close an open drawer. Then let the tab fragment consume the press. Otherwise return to
     * the home tab, and exit through the default behavior only when already on home.
     */
    @Suppress("DEPRECATION")
    public override fun onBackPressed() {
        if (getDisplayHomeAsUpEnabled()) {
            popInnerFragment()
        } else if (!hideNavigationDrawer()) {
            // Pass back press to tab fragment.
            val handled = (getTabFragment(_selectedTab!!) as? TabFragment)?.onBackPressed()
            if (handled != true) {
                // Move to menu tab if not already selected, otherwise exit app.
                if (_selectedTab != _homeTab) {
                    onTabSelected(_homeTab)
                } else {
                    super.onBackPressed()
                }
            }
        }
    }

    /**
     * markAsReviewed runs only after the request succeeds and launchReviewFlow has been called,
     * not after the user finishes the flow. A failed request skips markAsReviewed, so a later
     * start makes another request if canAskForReview is still true.
     */
    private fun promptReview() {
        val promptForReview = AppSettings.getBoolean("canAskForReview")
        if (promptForReview) {
            // Create the request for the in-app review.
            val manager = ReviewManagerFactory.create(this)
            val request = manager.requestReviewFlow()

            request.addOnCompleteListener { reviewRequest ->
                if (reviewRequest.isSuccessful) {
                    // The review request was successful, now setup the review flow also.
                    manager.launchReviewFlow(this, reviewRequest.result)
                    AppSettings.markAsReviewed()
                }
            }
        }
    }

    /**
     * Delegates to the selected tab's back handling and ignores whether it was handled. A tab must
     * already have been selected.
     */
    private fun popInnerFragment() {
        (getTabFragment(_selectedTab!!) as? TabFragment)?.onBackPressed()
    }

    /**
     * Turning off the drawer indicator makes the toggle show the up arrow, whose clicks go to
     * popInnerFragment. syncState redraws the icon after the change.
     */
    public override fun setDisplayHomeAsUpEnabled(show: Boolean) {
        _drawerToggle.isDrawerIndicatorEnabled = !show
        super.setDisplayHomeAsUpEnabled(show)
        _drawerToggle.syncState()
    }

    /**
     * Switches the action bar from a custom view back to a plain title, which undoes setTitleView.
     */
    public override fun setTitle(title: CharSequence?) {
        supportActionBar?.setDisplayShowCustomEnabled(false)
        supportActionBar?.setDisplayShowTitleEnabled(true)
        super.setTitle(title)
    }

    /**
     * Replaces the title text with an inflated layout that spans the toolbar's width. setTitle
     * reverses this.
     */
    fun setTitleView(layoutResId: Int) {
        supportActionBar?.setDisplayShowCustomEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)

        // Inflate the custom "titleView" layout.
        val inflater = (getSystemService(LAYOUT_INFLATER_SERVICE) as LayoutInflater)
        // Inflated with a null parent, so the layout params come from the options below rather
        // than from the XML root.
        val titleView = inflater.inflate(layoutResId, null)
        val options =
            androidx.appcompat.widget.Toolbar.LayoutParams(
                ActionBar.LayoutParams.MATCH_PARENT,
                ActionBar.LayoutParams.WRAP_CONTENT
            )
        supportActionBar?.setCustomView(titleView, options)
    }

    /**
     * Returns true when the drawer was open and a close was started, which lets onBackPressed
     * treat the press as consumed.
     */
    fun hideNavigationDrawer(): Boolean {
        return if (_drawerLayout.isDrawerOpen(GravityCompat.START)) {
            _drawerLayout.closeDrawer(GravityCompat.START)
            true
        } else {
            false
        }
    }

    // Offset the ActionBar and tabs by the specified amount.
    fun offsetUI(diff: Int) {
        // diff is relative: it is added to each spacer's current margin and then clamped.
        offsetUI(diff, false)
    }

    // Offset the ActionBar and tabs by the specified amount, or set the absolute offset amount.
    private fun offsetUI(offsetOrOffsetAmount: Int, setOffsetAmount: Boolean) {
        // The toolbar spacer uses its bottom margin, and the tab bar spacer uses its top margin.
        offsetBar(_toolbar, _toolbarMarginSpacer, offsetOrOffsetAmount, setOffsetAmount, false)
        offsetBar(_tabBar, _tabBarMarginSpacer, offsetOrOffsetAmount, setOffsetAmount, true)
    }

    /**
     * Moves one bar by changing a margin on its spacer view rather than on the bar itself. For
     * example, with a bar height of 120 and a current margin of 100, a relative offset of 50 gives
     * 150, which clamps to 120. A relative offset of -130 gives -30, which clamps to 0. When
     * setOffsetAmount is true, the value replaces the margin before clamping.
     */
    private fun offsetBar(
        toolbar: View,
        toolbarMarginSpacer: View,
        offsetOrOffsetAmount: Int,
        setOffsetAmount: Boolean,
        shouldOffsetTopMargin: Boolean
    ) {
        (toolbarMarginSpacer.layoutParams as? MarginLayoutParams)?.run {
            val offsetAmount =
                if (setOffsetAmount) offsetOrOffsetAmount else (offsetOrOffsetAmount + if (shouldOffsetTopMargin) topMargin else bottomMargin)

            // Clamp offset between 0 and toolbar's height.
            val offset = offsetAmount.coerceAtMost(toolbar.height).coerceAtLeast(0)

            if (shouldOffsetTopMargin) {
                topMargin = offset
            } else {
                bottomMargin = offset
            }
            // Reassigning layoutParams requests a new layout, so the margin change takes effect.
            toolbarMarginSpacer.layoutParams = this
        }
    }

    // Slide the ActionBar and tabs in or out of view.
    fun adjustUI(): Int {
        adjustBar(_toolbar, _toolbarMarginSpacer, false)
        return adjustBar(_tabBar, _tabBarMarginSpacer, true)
    }

    private fun adjustBar(
        toolbar: View,
        toolbarMarginSpacer: View,
        adjustTopMargin: Boolean
    ): Int {
        (toolbarMarginSpacer.layoutParams as? MarginLayoutParams)?.run {
            // Slide fully out of view if more than half hidden, otherwise fully back into view.
            val currentMargin = if (adjustTopMargin) topMargin else bottomMargin
            // With a height of 120, a margin of 61 slides to 120 and hides the bar, while a margin
            // of 60 slides back to 0.
            val goalMargin = if (currentMargin > (toolbar.height / 2)) toolbar.height else 0

            // Each frame applies the animated value as an absolute margin through offsetBar,
            // running linearly over 250 ms.
            ValueAnimator.ofInt(currentMargin, goalMargin).apply {
                interpolator = LinearInterpolator()
                duration = 250
                addUpdateListener {
                    offsetBar(
                        toolbar,
                        toolbarMarginSpacer,
                        it.animatedValue as Int,
                        true,
                        adjustTopMargin
                    )
                }
                start()
            }.run {
                // The result is decided as soon as the animation starts, before it finishes.
                return if (goalMargin != 0) View.INVISIBLE else View.VISIBLE
            }
        }
        // When the spacer has no margin params, nothing animates and the bar is reported as
        // visible.
        return View.VISIBLE
    }

    /**
     * Calling this also starts the snap animations in adjustUI, so it is not a read-only query.
     * The answer reflects the tab bar's goal position.
     */
    fun uiHidden(): Boolean {
        // The UI is hidden if the ActionBar is currently out of view.
        return adjustUI() != View.VISIBLE
    }

    fun hideUI() {
        // Hide the toolbar and bottom tabs.
        showBar(_toolbar, _toolbarMarginSpacer, false, false)
        showBar(_tabBar, _tabBarMarginSpacer, true, false)
    }

    fun showUI() {
        // Show the toolbar and bottom tabs.
        showBar(_toolbar, _toolbarMarginSpacer, false, true)
        showBar(_tabBar, _tabBarMarginSpacer, true, true)
    }

    /**
     * Unlike adjustBar, this targets a fixed end state: 0 to show or the bar height to hide,
     * starting from wherever the margin currently is. A bar already at its goal animates between
     * equal values.
     */
    private fun showBar(
        toolbar: View,
        toolbarMarginSpacer: View,
        adjustTopMargin: Boolean,
        show: Boolean
    ) {
        (toolbarMarginSpacer.layoutParams as? MarginLayoutParams)?.run {
            val currentMargin = if (adjustTopMargin) topMargin else bottomMargin
            val goalMargin = if (show) 0 else toolbar.height

            ValueAnimator.ofInt(currentMargin, goalMargin).apply {
                interpolator = LinearInterpolator()
                duration = 250
                addUpdateListener {
                    offsetBar(
                        toolbar,
                        toolbarMarginSpacer,
                        it.animatedValue as Int,
                        true,
                        adjustTopMargin
                    )
                }
                start()
            }
        }


    }

    /**
     * Selecting the tab that is already activated does nothing. Otherwise it clears the up arrow
     * and subtitle, moves the activated state to the new tab, and shows the fragment at index
     * tab.tag. _selectedTab is updated last.
     */
    fun onTabSelected(tab: View) {
        if (tab.isActivated) return
        setDisplayHomeAsUpEnabled(false)
        setSubTitle(null)

        _selectedTab?.isActivated = false
        tab.isActivated = true
        val tag = tab.tag as Int
        showTabFragment(tag)
        _selectedTab = tab
    }

    private fun setupTabs() {
        // Each tag is an index into _tabFragments, so it must match the order of the
        // addTabFragment calls.
        _homeTab = findViewById<View>(R.id.main_tab_home).apply {
            tag = 0
            addTabFragment(DynamicMenuFragment::class.java)
        }

        _bibleTab = findViewById<View>(R.id.main_tab_bible).apply {
            tag = 1
            addTabFragment(PlayerFragment::class.java)
        }

        _schedulesTab = findViewById<View>(R.id.main_tab_schedules).apply {
            tag = 2
            addTabFragment(SchedulesFragment::class.java)
            // The schedules and playlists tabs are shown only when boolean resources enable them.
            // Study and search visibility depend on the current Bible and are refreshed in
            // updateTabsForBible.
            visibility =
                if (resources.getBoolean(R.bool.show_schedules_tab)) View.VISIBLE else View.GONE
        }

        _studyTab = findViewById<View>(R.id.main_tab_study).apply {
            tag = 3
            addTabFragment(StudyOptionsContainerFragment::class.java)
            // When Library.manager() or its current Bible is null, the study tab stays hidden.
            val isStudy = Library.manager()?.currentBible?.isStudy() == true
            visibility = if (isStudy) View.VISIBLE else View.GONE
        }

        _playlistsTab = findViewById<View>(R.id.main_tab_playlists).apply {
            tag = 4
            addTabFragment(PlaylistsFragment::class.java)
            visibility =
                if (resources.getBoolean(R.bool.show_playlist_tab)) View.VISIBLE else View.GONE
        }

        _userContentTab = findViewById<View>(R.id.main_tab_user_content).apply {
            tag = 5
            addTabFragment(UserContentFragment::class.java)
        }

        _searchTab = findViewById<View>(R.id.main_tab_search).apply {
            tag = 6
            addTabFragment(SearchFragment::class.java)
        }
    }

    /**
     * Maps a saved index back to a tab view. Any unmatched value, including the -1 default,
     * resolves to the home tab.
     */
    private fun tabForIndex(index: Int): View =
        when (index) {
            _bibleTab.tag as Int -> _bibleTab
            _studyTab.tag as Int -> _studyTab
            _playlistsTab.tag as Int -> _playlistsTab
            _userContentTab.tag as Int -> _userContentTab
            _searchTab.tag as Int -> _searchTab
            else -> _homeTab
        }

    /**
     * Reuses a fragment of the same class that the fragment manager already holds, such as one
     * restored after recreation, so restoring state does not add a duplicate. Otherwise it creates
     * one with the no-arg constructor, adds it hidden to fragment_container, and commits
     * synchronously so it exists before later lookups. In both cases the fragment is appended to
     * _tabFragments.
     */
    private fun <T> addTabFragment(fragmentClass: Class<T>) where T : Fragment {
        // The tab fragment of the "fragmentClass" class created and added to the view previously?
        val fragment = supportFragmentManager.fragments.firstOrNull {
            it::class.java == fragmentClass
        } ?: fragmentClass.newInstance().apply fragment@{
            // For a never used or cached fragment, create a new object for this fragment and add
            // it to the container view.
            supportFragmentManager.beginTransaction().apply {
                add(R.id.fragment_container, this@fragment).hide(this@fragment).commitNow()
            }

        }
        _tabFragments.add(fragment as Fragment)
    }

    /**
     * Builds one transaction that shows the fragment at tabFragmentIndex and hides all the others.
     * An index of -1 matches none, so every fragment is hidden. It also turns off both the action
     * bar title and the custom view, so neither shows until the new fragment sets one.
     */
    private fun showTabFragment(tabFragmentIndex: Int) {
        supportActionBar?.setDisplayShowCustomEnabled(false)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportFragmentManager.beginTransaction().run {
            for (i in 0 until _tabFragments.size) {
                if (i == tabFragmentIndex) {
                    val tabFragment = _tabFragments[i]
                    show(tabFragment)
                } else if (i >= 0) {
                    val tabFragment = _tabFragments[i]
                    hide(tabFragment)
                }
            }
            // commit is asynchronous, unlike the commitNow in addTabFragment, so the change is
            // applied on a later main-thread pass.
            commit()
        }
    }

    /**
     * Used once at creation to hide every tab fragment before the first tab is selected.
     */
    private fun hideAllTabs() {
        _selectedTab?.isActivated = false
        showTabFragment(-1)
    }

    private fun getTabFragment(view: View): Fragment = getTabFragment(view.tag as Int)

    /**
     * Throws IndexOutOfBoundsException for any index that setupTabs did not add.
     */
    private fun getTabFragment(tabFragmentId: Int) = _tabFragments[tabFragmentId]

    /**
     * The cast relies on setupTabs having placed a PlayerFragment at the Bible tab's index.
     */
    fun getBibleTabFragment(): PlayerFragment {
        return getTabFragment(_bibleTab.tag as Int) as PlayerFragment
    }

    private fun getMenuTabFragment(): DynamicMenuFragment {
        return getTabFragment(_homeTab.tag as Int) as DynamicMenuFragment
    }

    /**
     * Falls back to a separate activity when resources hide the playlists tab.
     */
    private fun showPlaylists() {
        if (_playlistsTab.visibility == View.VISIBLE) {
            onTabSelected(_playlistsTab)
        } else {
            startActivity(Intent(this, PlaylistsActivity::class.java))
        }
    }

    /**
     * Runs at creation and on each bibleChanged broadcast. If the current Bible has no search
     * index, the search tab is hidden. If it was selected, the home tab is selected first, so a
     * hidden tab is never left showing. It requires player_menu_fragment in the layout to be a
     * PlayerMenuFragment.
     */
    private fun updateTabsForBible() {
        val library = Library.manager()
        val searchIndex =
            library?.currentBible?.getSearchIndex()
        if (searchIndex.isNullOrEmpty()) {
            if (_searchTab.isActivated) {
                onTabSelected(_homeTab)
            }
            _searchTab.visibility = View.GONE
        } else {
            _searchTab.visibility = View.VISIBLE
        }

        val isStudy = library?.currentBible?.isStudy() == true
        _studyTab.visibility = if (isStudy) View.VISIBLE else View.GONE
        (supportFragmentManager.findFragmentById(R.id.player_menu_fragment) as PlayerMenuFragment)
            .setBibleRelatedMaterials(library?.currentBible?.relatedMaterials) // the player menu's rows
    }

    /**
     * Decides whether to switch to, or install, the dynamic menu's recommended Bible for the app
     * language. If that Bible is installed, it becomes current when there is no current Bible, or
     * when the locale changed and the id differs from the one last set. If it is not installed and
     * was not the last one set, the attempt is recorded and installBible starts. Otherwise nothing
     * happens, and id comparisons ignore case. For example, with no current Bible, an installed
     * recommended Bible is always made current.
     */
    private fun checkForRecommendedBible() {
        if (!_checkingForRecommendedBible) {
            val dynamicMenu = OrganizationSettings.dynamicMenu
            if (dynamicMenu != null) {
                // Get the bible id of the recommended bible for this locale.
                val currentRecommendedBibleId = UserSettings.recommendedBibleSetForAppLanguage
                val recommendedBibleId = dynamicMenu.recommendedBibleId
                if (!recommendedBibleId.isNullOrEmpty()) {
                    // Current locale's recommended bible already installed?
                    val bible: Bible? = Library.manager().getBible(recommendedBibleId)
                    if (bible != null) {
                        // Set as current bible.
                        if (Library.manager().currentBible == null ||
                            UserSettings.preferredLocale != UserSettings.previousLocale &&
                            !recommendedBibleId.equals(currentRecommendedBibleId, true)
                        ) {
                            // Records the id so that a later call with the same recommendation
                            // does nothing.
                            UserSettings.recommendedBibleSetForAppLanguage = recommendedBibleId
                            Library.manager().setCurrentBible(bible)
                            _checkingForRecommendedBible = false
                        }
                        // else do nothing.
                    } else if (!recommendedBibleId.equals(currentRecommendedBibleId, true)) {
                        // Recommended bible not on this device.
                        UserSettings.askedToInstallBibleForAppLanguage = recommendedBibleId
                        // Set before installBible, so an overlapping call, such as from a
                        // UserOrgUpdatedNotification broadcast, returns immediately.
                        _checkingForRecommendedBible = true
                        installBible(recommendedBibleId)
                    } // else recommendedBible set & we've asked .. so do nothing
                }
            }
        }
    }

    /**
     * Shows a non-cancelable progress dialog and asks LoginManager to download the item. It then
     * installs the item on an io thread and makes it current on the main thread. The dialog is
     * dismissed and the guard flag cleared on install success, install failure and download error
     * alike.
     */
    private fun installBible(bibleId: String) {
        AlertDialog.Builder(this).setCancelable(false)
            .setView(R.layout.loading_dialog).create().run {
                show()
                findViewById<TextView>(R.id.loading_dialog_title).run {
                    text = getString(R.string.please_wait)
                }
                val message = findViewById<TextView>(R.id.loading_dialog_message).apply {
                    text = getString(R.string.preparing_to_download_bible_msg)
                }
                setCanceledOnTouchOutside(false)
                val bar: ProgressBar = findViewById(R.id.loading_dialog_progress_bar)
                // The bar is determinate, from 0 to 100, while downloading, and switches to
                // indeterminate during the install.
                bar.isIndeterminate = false
                bar.max = 100
                val activity = this@MainActivity
                Managers.get(LoginManager::class.java).getAppContentItemAsync(bibleId, object :
                    ManagerHelper.CallbackUIWithProgressAndResult<BibleAppContentItem?> {
                    override fun onStart(bibleItem: BibleAppContentItem?) {
                        message.text =
                            getString(R.string.downloading_bible_message_format, bibleItem?.name)
                    }

                    override fun onProgress(bibleItem: BibleAppContentItem?, progress: Float) {
                        // Progress is truncated to an int, so 42.9 shows as 42.
                        bar.progress = progress.toInt()
                    }

                    override fun onSuccess(bibleItem: BibleAppContentItem?) {
                        message.text = getString(R.string.installing_new_bible_format, bibleItem?.name)
                        bar.progress = 100
                        bar.isIndeterminate = true
                        // The install runs off the main thread. Adding the subscription to
                        // _compositeDisposable lets onDestroy cancel it.
                        activity._compositeDisposable.add(Single.fromCallable {
                            // Send bible download analytics.
                            AnalyticsTracker.Tracker().sendEventWithCategory(
                                "available bibles",
                                "download",
                                bibleItem?.name,
                                0
                            )

                            Managers.get(Library::class.java)
                                .installBible(bibleItem?.localFile)

                            // The boolean result is only a completion signal, and the success
                            // handler ignores it.
                            true
                        }.subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(
                                { _ ->
                                    // Success
                                    val recommendedBible = Library.manager().getBible(bibleId)
                                    if (recommendedBible != null) {
                                        Library.manager().setCurrentBible(recommendedBible)
                                        UserSettings.recommendedBibleSetForAppLanguage = bibleId
                                    }
                                    dismiss()
                                    activity._checkingForRecommendedBible = false
                                },
                                { e ->
                                    activity._logger.error("failed to install bible $bibleId", e)
                                    dismiss()
                                    activity._checkingForRecommendedBible = false
                                }
                            ))
                    }

                    override fun onError(nErrorCode: Int, error: String) {
                        dismiss()
                        // Download errors show the message from LoginManager in a separate alert
                        // after the progress dialog closes.
                        AlertDialog.Builder(activity)
                            .setTitle(getString(R.string.error_downloading_bible)).setMessage(error)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setPositiveButton(getString(R.string.ok), null).show()
                        activity._checkingForRecommendedBible = false
                    }
                })
            }
    }

    private inner class LocalBroadcastReceiver : BroadcastReceiver() {
        /**
         * LocalBroadcastManager delivers on the main thread, so both actions can touch views and
         * fragments directly.
         */
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                "UserOrgUpdatedNotification" -> checkForRecommendedBible()
                "bibleChanged" -> updateTabsForBible()
            }
        }
    }

    /**
     * Holds the intent actions and extra keys read by processIntent. SELECTED_TAB_INDEX is the
     * saved-state key for the selected tab.
     */
    companion object {
        private const val SELECTED_TAB_INDEX = "selectedTabIndex"
        const val ACTION_NEW_PLAYLIST = "newPlaylist"
        const val ACTION_SHOW_PLAYLISTS = "showPlaylists"
        const val ACTION_NEW_POSITION = "newPosition"
        const val ACTION_EXIT_PLAYLIST = "exitPlaylist"
        const val DO_UPDATES = "doUpdates"
        const val POSITION_START = "positionStart"
        const val POSITION_END = "positionEnd"
        const val PLAYLIST_UUID = "playlistUUID"
        const val PLAYLIST_SECTION = "playlistSection"
        const val PLAYLIST_SECTION_ITEM = "playlistSectionItem"
    }
}
