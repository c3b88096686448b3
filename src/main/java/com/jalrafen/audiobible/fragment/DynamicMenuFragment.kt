/*
 * Shows an organization-configured home menu as a grid of banners, a resume-playlist row and
 * action buttons, and carries out whatever a tapped button or a remote notification asks for.
 * updateGrid reads OrganizationSettings.dynamicMenu, builds a fresh GridAdapter and
 * GridLayoutManager, and GridAdapter flattens banners, sections and buttons into GridItem rows
 * whose type picks layout, span and alignment. Taps travel from the adapter through
 * OnActionClickListener to performAction, which checks enablement, login and purchase ownership,
 * then resolves the action name and value for the authentication state and dispatches to an
 * activity, dialog or external intent. A local broadcast receiver registered in onViewCreated and
 * removed in onDestroy rebuilds the grid when player, Bible, resource, organization or billing
 * state changes.
 */
package com.jalrafen.audiobible.fragment

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.EditText
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.jalrafen.audiobible.R
import com.jalrafen.audiobible.activity.DailyReadingsActivity
import com.jalrafen.audiobible.activity.FSAccountDetailsActivity
import com.jalrafen.audiobible.activity.FSLoginOrgPickerActivity
import com.jalrafen.audiobible.activity.FeedbackActivity
import com.jalrafen.audiobible.activity.ItemsListActivity
import com.jalrafen.audiobible.activity.LanguageSelectorActivity
import com.jalrafen.audiobible.activity.LoginActivity
import com.jalrafen.audiobible.activity.MainActivity
import com.jalrafen.audiobible.activity.MediaPlayerActivity
import com.jalrafen.audiobible.activity.OnDemandStoreActivity
import com.jalrafen.audiobible.activity.PurchaseActivity
import com.jalrafen.audiobible.activity.ResourceStoreActivity
import com.jalrafen.audiobible.activity.ResourceStoreCategoriesActivity
import com.jalrafen.audiobible.activity.ResourceStoreItemDetailsActivity
import com.jalrafen.audiobible.activity.SermonsActivity
import com.jalrafen.audiobible.activity.WebActivity
import com.jalrafen.audiobible.app.AudioServiceHelper
import com.jalrafen.audiobible.data.bible.BiblePosition
import com.jalrafen.audiobible.data.bible.Library
import com.jalrafen.audiobible.data.billing.BillingManager
import com.jalrafen.audiobible.data.billing.PackageData
import com.jalrafen.audiobible.data.menu.DynamicMenu
import com.jalrafen.audiobible.data.menu.DynamicMenuAction
import com.jalrafen.audiobible.data.menu.DynamicMenuSection
import com.jalrafen.audiobible.data.parser.FeedType
import com.jalrafen.audiobible.data.resources.ResourceManager
import com.jalrafen.audiobible.data.settings.AppSettings
import com.jalrafen.audiobible.data.settings.OrganizationSettings
import com.jalrafen.audiobible.data.settings.UserSettings
import com.jalrafen.audiobible.data.usercontent.UserContentManager
import com.jalrafen.audiobible.login.LoginManager
import com.jalrafen.audiobible.login.UserNotLoggedInException
import com.jalrafen.audiobible.manager.Managers
import com.jalrafen.audiobible.messaging.FSMessageProvider
import com.jalrafen.audiobible.util.AnalyticsTracker
import com.jalrafen.audiobible.util.BitmapUtils
import com.jalrafen.audiobible.util.DeviceUtils
import com.jalrafen.audiobible.util.NetworkUtils
import com.jalrafen.audiobible.util.VerseUtils
import com.jalrafen.audiobible.widget.BannerRotatorView
import com.jalrafen.audiobible.widget.FSImageView
import com.jalrafen.audiobible.widget.PercentageIndicatorView

import java.util.Calendar
import java.util.Date
import java.util.Locale

import kotlin.concurrent.thread

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Most methods here call requireActivity or requireContext, so they must run while the fragment is
 * attached to an activity, or those calls throw.
 */
class DynamicMenuFragment : Fragment() {

    companion object {

        private const val DEFAULT_BANNER_NAME = "default"
    }

    /**
     * Selects which of a menu action's three action/value pairs performAction uses: Authenticated
     * takes the auth-success pair, Failed the auth-fail pair, and None the plain action and value.
     */
    enum class AuthenticationState {
        Authenticated,
        Failed,
        None
    }

    internal val _logger: Logger = LoggerFactory.getLogger(DynamicMenuFragment::class.java)

    /**
     * Audio connection tagged with the resourceAudio type; it is connected in onViewCreated and
     * disconnected in onDestroy, and showNowPlaying opens the now-playing screen only when this
     * type of audio is loaded.
     */
    private val _audioServiceHelper = AudioServiceHelper(null, "resourceAudio")
    /**
     * Kept so onDestroy can unregister the same object registered in onViewCreated; it stays null
     * if the view was created while the activity was already finishing.
     */
    private var _localBroadcastReceiver: LocalBroadcastReceiver? = null

    /**
     * Guards downloadPlaylist so only one playlist download starts at a time; it is set to true
     * before the download thread starts. Internal visibility lets other classes in the module read
     * or reset it.
     */
    internal var _downloadingPlaylist = false

    /**
     * Gives full-width rows to headers, banners and wide buttons by returning the grid's column
     * count as their span; every other row, including the resume-playlist row and compact, odd and
     * even buttons, takes one column. For example, with 3 columns a banner spans all 3 while three
     * compact buttons share one line.
     */
    private class GridSpanLookup(private val _adapter: GridAdapter, var _maxSpan: Int) : GridLayoutManager.SpanSizeLookup() {

        override fun getSpanSize(position: Int): Int {
            val viewType = _adapter.getItemViewType(position)
            return if (viewType == GridItem.TYPE_HEADER || viewType == GridItem.TYPE_BANNER || viewType == GridItem.TYPE_MENU_ITEM_WIDE) {
                _maxSpan
            } else {
                1
            }
        }
    }

    /**
     * One row of the grid: type is one of the TYPE_ constants below and decides the layout, span
     * and binding path; data is the banner list for the banner row, null for the playlist row and
     * a DynamicMenuAction for menu buttons.
     */
    private class GridItem internal constructor(val type: Int, val data: Any?) {

        companion object {

            internal const val TYPE_HEADER = 0
            internal const val TYPE_BANNER = 1
            internal const val TYPE_PLAYLIST = 2
            internal const val TYPE_MENU_ITEM_ODD = 3
            internal const val TYPE_MENU_ITEM_EVEN = 4
            internal const val TYPE_MENU_ITEM_WIDE = 5
            internal const val TYPE_MENU_ITEM_COMPACT = 6
        }
    }

    /**
     * Looks up only the child views that exist in the layout inflated for viewType and leaves the
     * rest null, so onBindViewHolder null-checks every view it touches. Odd, even, wide and
     * compact buttons all share the last branch, so all four button layouts are read through the
     * same four view ids.
     */
    private class GridItemViewHolder internal constructor(view: View, viewType: Int) : RecyclerView.ViewHolder(view) {

        val imageView: FSImageView?
        val titleTextView: TextView?
        val detailTextView: TextView?
        val badgeView: TextView?
        val bannerRotatorView: BannerRotatorView?
        val percentageView: PercentageIndicatorView?

        init {

            when (viewType) {

                GridItem.TYPE_HEADER -> {
                    this.titleTextView = view.findViewById(R.id.dynamic_menu_section_header_text_view)
                    this.imageView = null
                    this.detailTextView = null
                    this.badgeView = null
                    this.bannerRotatorView = null
                    this.percentageView = null
                }
                GridItem.TYPE_BANNER -> {
                    this.bannerRotatorView = view.findViewById(R.id.dynamic_menu_banner_rotator)
                    this.titleTextView = null
                    this.imageView = null
                    this.detailTextView = null
                    this.badgeView = null
                    this.percentageView = null
                }
                GridItem.TYPE_PLAYLIST -> {
                    this.percentageView = view.findViewById(R.id.dynamic_menu_recent_playlist_percentage_view)
                    this.titleTextView = view.findViewById(R.id.dynamic_menu_recent_playlist_title)
                    this.detailTextView = view.findViewById(R.id.dynamic_menu_recent_playlist_section)
                    this.imageView = null
                    this.badgeView = null
                    this.bannerRotatorView = null
                }
                else -> {
                    this.imageView = view.findViewById(R.id.dynamic_menu_item_image_view)
                    this.titleTextView = view.findViewById(R.id.dynamic_menu_item_title_text_view)
                    this.detailTextView = view.findViewById(R.id.dynamic_menu_item_description_text_view)
                    this.badgeView = view.findViewById(R.id.dynamic_menu_item_resource_count_text_view)
                    this.bannerRotatorView = null
                    this.percentageView = null
                }
            }
        }
    }

    /**
     * Adds spacing above each row, but only while the RecyclerView uses a GridLayoutManager.
     * updateGrid passes half of the large item spacing, and because offsets from several
     * decorations add up, old decorations are removed before a new one is added.
     */
    private class GridItemDecoration internal constructor(val spacing: Int) : RecyclerView.ItemDecoration() {

        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            if (parent.layoutManager is GridLayoutManager) {
                outRect.top = this.spacing
            }
        }
    }

    /**
     * Turns the menu's banners, sections and resume flag into a flat _items list and binds each
     * row. setBanners, setSections and showCurrentPlaylist each rebuild the whole list, so the
     * rows reflect everything those three have been given so far. Clicks are traced back to rows
     * through the position stored in each item view's tag and passed on to the listener.
     */
    private class GridAdapter internal constructor(private val _context: Context) : RecyclerView.Adapter<GridItemViewHolder>() {

        /**
         * Callback supplied by the fragment in createAdapter: onActionClick receives the tapped
         * button's or banner's action, and onResumePlaylist fires for the resume-playlist row.
         */
        interface OnActionClickListener {

            fun onActionClick(action: DynamicMenuAction)

            fun onResumePlaylist()
        }

        private val _banners = ArrayList<DynamicMenuAction>()
        private val _sections = ArrayList<DynamicMenuSection>()
        private val _items = ArrayList<GridItem>()
        private var _actionClickListener: OnActionClickListener? = null
        /**
         * Position in the left, centre, right cycle used to align compact buttons; it advances
         * while rows are bound, not while the list is built.
         */
        private var _compactCount = 0
        private var _showCurrentPlaylist = false
        private var _layoutStyle = DynamicMenu.LayoutStyle.DEFAULT

        override fun getItemCount(): Int {
            return _items.size
        }

        /**
         * Empties only the row list; banners, sections and the playlist flag are kept, so the next
         * setter call rebuilds all rows again.
         */
        fun clear() {
            _items.clear()
            notifyDataSetChanged()
        }

        fun getItem(position: Int): Any? {
            return _items[position].data
        }

        override fun getItemViewType(position: Int): Int {
            return _items[position].type
        }

        fun setOnItemClickListener(listener: OnActionClickListener?) {
            this._actionClickListener = listener
        }

        /**
         * A null list clears the banners, and with no banners no banner row is built.
         */
        fun setBanners(banners: List<DynamicMenuAction>?) {

            _banners.clear()

            if (banners != null) {
                _banners.addAll(banners)
            }

            buildGridItems()
        }

        fun showCurrentPlaylist(show: Boolean) {

            _showCurrentPlaylist = show

            buildGridItems()
        }

        /**
         * Replaces all sections and stores the layout style that buildGridItems uses to choose
         * each button's row type.
         */
        fun setSections(sections: List<DynamicMenuSection>, layoutStyle: DynamicMenu.LayoutStyle) {

            _sections.clear()
            _sections.addAll(sections)

            _layoutStyle = layoutStyle

            buildGridItems()
        }

        /**
         * Builds rows in a fixed order: one banner row holding every banner if any exist, then the
         * resume row if enabled, then each section's buttons in order. No change notification is
         * sent here, so updateGrid fills the adapter before attaching it to the recycler.
         */
        private fun buildGridItems() {

            _items.clear()

            if (_banners.isNotEmpty()) {
                _items.add(GridItem(GridItem.TYPE_BANNER, _banners))
            }

            if (_showCurrentPlaylist) {
                _items.add(GridItem(GridItem.TYPE_PLAYLIST, null))
            }

            for (section in _sections) {

                // count restarts at 0 for every section, so each section's first button is EVEN,
                // its second ODD, and so on.
                var count = 0

                for (action in section.buttons) {

                    val type: Int

                    // In WIDE style a compact button becomes a COMPACT row and any other button a
                    // WIDE row; every other style alternates EVEN and ODD. Example in DEFAULT
                    // style: buttons A, B, C become EVEN, ODD, EVEN.
                    if (_layoutStyle == DynamicMenu.LayoutStyle.WIDE && action.compact) {
                        type = GridItem.TYPE_MENU_ITEM_COMPACT
                    } else if (_layoutStyle == DynamicMenu.LayoutStyle.WIDE) {
                        type = GridItem.TYPE_MENU_ITEM_WIDE
                    } else if (count % 2 == 0) {
                        type = GridItem.TYPE_MENU_ITEM_EVEN
                    } else {
                        type = GridItem.TYPE_MENU_ITEM_ODD
                    }

                    _items.add(GridItem(type, action))

                    ++count
                }
            }
        }

        override fun onBindViewHolder(holder: GridItemViewHolder, position: Int) {

            val item = _items[position]

            // Storing the position in the view's tag lets the shared click lambda find the row
            // later without capturing the position.
            holder.itemView.tag = position

            if (item.type == GridItem.TYPE_BANNER) {
                if (holder.bannerRotatorView != null) {

                    // A holder can be reused, so its old banners and old click listener are
                    // cleared before the current banner list is added.
                    holder.bannerRotatorView.removeBanners()
                    holder.bannerRotatorView.setOnBannerClickListener(null)

                    var index = 0

                    for (action in _banners) {

                        // Dark mode picks imageDarkURL; a null or blank URL skips that banner
                        // without adding it to the rotator.
                        val url: String? = if (DeviceUtils.isDarkMode()) action.imageDarkURL else action.imageURL

                        // The id is the banner's index in _banners and advances even for skipped
                        // banners, so the click handler below can map it straight back with
                        // _banners[Integer.valueOf(id)].
                        val id = index.toString()

                        if (!(url.isNullOrBlank())) {
                            // Tablets load two derived images. For images/banner.png, inserting _t
                            // at the last dot gives images/banner_t.png as the landscape image,
                            // then inserting _p two characters further on gives
                            // images/banner_t_p.png as the portrait image. A URL with no dot at
                            // all adds no banner on tablets.
                            if (DeviceUtils.isTablet()) {

                                val pathBuilder = StringBuilder(url)
                                val extensionIndex = pathBuilder.lastIndexOf(".")

                                if (extensionIndex >= 0) {

                                    pathBuilder.insert(extensionIndex, "_t")

                                    val landscapeUrl = pathBuilder.toString()

                                    pathBuilder.insert(extensionIndex + 2, "_p")

                                    val portraitUrl = pathBuilder.toString()

                                    holder.bannerRotatorView.addBanner(portraitUrl, landscapeUrl, id)
                                }

                            } else {
                                // Phones fill only the landscape slot and pass no portrait image.
                                holder.bannerRotatorView.addBanner(null, url, id)
                            }
                        }

                        ++index
                    }

                    holder.bannerRotatorView.setOnBannerClickListener(BannerRotatorView.OnBannerClickListener { banner -> handleAction(_banners[Integer.valueOf(banner.identifier)]) })
                }
            } else if (item.type == GridItem.TYPE_HEADER) {
                if (holder.titleTextView != null) {

                    // A missing or blank header hides the text view instead of showing an empty
                    // line.
                    val header = item.data as? String

                    if (!header.isNullOrBlank()) {
                        holder.titleTextView.text = header
                        holder.titleTextView.visibility = View.VISIBLE
                        holder.titleTextView.contentDescription = header
                    } else {
                        holder.titleTextView.visibility = View.GONE
                    }

                    holder.itemView.setOnClickListener(null)
                }
            } else if (item.type == GridItem.TYPE_PLAYLIST) {

                // Reads the saved current playlist id and its saved section index, the same keys
                // showPlayer uses to resume; the section index is used directly as an index into
                // playlist.sections.
                val uuid = UserSettings.getString("currentPlaylist")
                val section = UserSettings.getInt(uuid + "_section")

                val playlist = Managers.get(UserContentManager::class.java).getPlaylist(uuid)

                if (playlist != null) {

                    holder.titleTextView?.text = playlist.name
                    holder.detailTextView?.text = playlist.sections[section].name
                    holder.percentageView?.percentage = playlist.getProgress()

                    // Only a row whose playlist still exists is clickable; handleClick routes this
                    // row to onResumePlaylist.
                    holder.itemView.setOnClickListener { handleClick(position) }

                } else {
                    holder.itemView.setOnClickListener(null)
                }

            } else {

                // Every remaining row type is a menu button, so data is cast to DynamicMenuAction
                // without a check.
                val action = item.data as DynamicMenuAction

                if (holder.titleTextView != null) {
                    holder.titleTextView.text = action.title
                    holder.titleTextView.contentDescription = action.title
                }

                if (holder.detailTextView != null) {

                    var detail: String? = action.description

                    // For the player button the description is replaced by the current Bible's
                    // name when both the Library and a current Bible exist; otherwise the
                    // configured description stays.
                    if (action.action.equals("player", ignoreCase = true)) {

                        val library = Managers.get(Library::class.java)

                        if (library != null) {
                            val bible = library.currentBible

                            if (bible != null) {
                                detail = bible.name
                            }
                        }
                    }

                    holder.detailTextView.text = detail
                    holder.detailTextView.contentDescription = detail
                }

                if (holder.imageView != null) {

                    val url: String? = if (DeviceUtils.isDarkMode()) action.imageDarkURL else action.imageURL

                    if (url != null) {
                        if (url.startsWith("resource://")) {
                            val bitmap = BitmapUtils.loadBitmapResource(_context.resources, url.replace("resource://", ""))
                            holder.imageView.setImageBitmap(bitmap)
                        } else {
                            holder.imageView.setImageURI(Uri.parse(url), BitmapUtils.createPlaceHolder(_context.resources, if (TextUtils.isEmpty(action.title)) "" else action.title))
                        }
                    }

                    if (action.title != null) {
                        holder.imageView.contentDescription = action.title
                    }

                    // Animated buttons fade the image between full and half opacity over 2000 ms
                    // per pass, reversing direction each pass; isAnimateRepeat makes it loop
                    // forever, otherwise it repeats 3 more times after the first pass.
                    if (action.isAnimate) {

                        val animation = AlphaAnimation(1.0f, 0.5f)

                        animation.duration = 2000
                        animation.interpolator = AccelerateDecelerateInterpolator()
                        if (action.isAnimateRepeat) {
                            animation.repeatCount = Animation.INFINITE
                        } else {
                            animation.repeatCount = 3
                        }
                        animation.repeatMode = Animation.REVERSE

                        holder.imageView.startAnimation(animation)
                    }
                }

                if (action.description != null) {
                    holder.itemView.contentDescription = action.description
                }

                // Disabled buttons are drawn at quarter opacity and lose their click listener, so
                // they cannot reach performAction from the grid.
                if (action.enabled) {
                    holder.itemView.alpha = 1.0f
                    holder.itemView.setOnClickListener { v -> handleClick(v.tag as Int) }
                } else {
                    holder.itemView.alpha = 0.25f
                    holder.itemView.setOnClickListener(null)
                }

                // Only the related_content button shows the count badge, filled by
                // setResourcesCount; every other button hides it.
                if (action.action.equals("related_content", ignoreCase = true)) {
                    setResourcesCount(holder)
                } else if (holder.badgeView != null) {
                    holder.badgeView.visibility = View.GONE
                }

                // ODD rows pin the image to the parent's left edge and EVEN rows to its right
                // edge, by cloning the current constraints, swapping one horizontal connection and
                // applying the result back to the same layout.
                if (item.type == GridItem.TYPE_MENU_ITEM_ODD || item.type == GridItem.TYPE_MENU_ITEM_EVEN) {

                    val constraintLayout = holder.itemView as? ConstraintLayout

                    if (constraintLayout != null) {

                        val set = ConstraintSet()

                        set.clone(constraintLayout)

                        when (item.type) {

                            GridItem.TYPE_MENU_ITEM_ODD -> {
                                set.connect(R.id.dynamic_menu_item_image_view, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT)
                                set.clear(R.id.dynamic_menu_item_image_view, ConstraintSet.RIGHT)
                            }
                            GridItem.TYPE_MENU_ITEM_EVEN -> {
                                set.connect(R.id.dynamic_menu_item_image_view, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT)
                                set.clear(R.id.dynamic_menu_item_image_view, ConstraintSet.LEFT)
                            }
                        }

                        set.applyTo(constraintLayout)
                    }

                } else if (item.type == GridItem.TYPE_MENU_ITEM_COMPACT) {

                    val constraintLayout = holder.itemView as? ConstraintLayout

                    if (constraintLayout != null) {

                        val set = ConstraintSet()

                        set.clone(constraintLayout)

                        // Compact buttons cycle left, centred, right: count 0 pins the image left
                        // and moves to 1, count 1 pins both sides to centre it and moves to 2, any
                        // other count pins it right and resets to 0. Because the counter advances
                        // on each bind, the cycle follows the order in which rows are bound.
                        when (_compactCount) {

                            0 -> {
                                set.connect(R.id.dynamic_menu_item_image_view, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT)
                                set.clear(R.id.dynamic_menu_item_image_view, ConstraintSet.RIGHT)

                                ++_compactCount
                            }
                            1 -> {
                                set.connect(R.id.dynamic_menu_item_image_view, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT)
                                set.connect(R.id.dynamic_menu_item_image_view, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT)

                                ++_compactCount
                            }
                            else -> {
                                set.connect(R.id.dynamic_menu_item_image_view, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT)
                                set.clear(R.id.dynamic_menu_item_image_view, ConstraintSet.LEFT)

                                _compactCount = 0
                            }
                        }

                        set.applyTo(constraintLayout)
                    }

                } else {
                    // Binding a WIDE button restarts the compact cycle, so the next compact button
                    // is pinned left again.
                    _compactCount = 0
                }
            }
        }

        /**
         * Shows how many resources match the saved selected Bible verse and hides the badge when
         * the count is 0; when a position is saved it also replaces the detail text with that
         * verse's formal name. Nothing happens if the layout has no badge view.
         */
        private fun setResourcesCount(holder: GridItemViewHolder) {

            if (holder.badgeView != null) {

                val position = UserSettings.getObject("currentlySelectedBibleVerse", BiblePosition::class.java)
                val count = ResourceManager.manager().getResourceCountPosition(position)

                if (count != 0) {
                    holder.badgeView.visibility = View.VISIBLE
                    holder.badgeView.text = count.toString()
                } else {
                    holder.badgeView.visibility = View.GONE
                }

                if (position != null && holder.detailTextView != null) {
                    holder.detailTextView.text = position.toFormalName()
                }
            }
        }

        /**
         * Header, banner, playlist, wide and compact rows each have their own layout; ODD and EVEN
         * share the large item layout and differ only in the alignment applied while binding.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GridItemViewHolder {

            val inflater = _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

            val layout = when (viewType) {

                GridItem.TYPE_HEADER -> R.layout.dynamic_menu_section_header
                GridItem.TYPE_BANNER -> R.layout.dynamic_menu_banner_header
                GridItem.TYPE_PLAYLIST -> R.layout.dynamic_menu_recent_playlist
                GridItem.TYPE_MENU_ITEM_WIDE -> R.layout.dynamic_menu_section_item_wide
                GridItem.TYPE_MENU_ITEM_COMPACT -> R.layout.dynamic_menu_section_item_compact
                else -> R.layout.dynamic_menu_section_item_large
            }

            val view = inflater.inflate(layout, parent, false)

            return GridItemViewHolder(view, viewType)
        }

        /**
         * Called with the position read back from the view's tag: the playlist row resumes
         * playback, and any row holding a DynamicMenuAction is passed to the listener.
         */
        private fun handleClick(position: Int) {

            val item = _items[position]

            if (item.type == GridItem.TYPE_PLAYLIST) {
                handlePlaylistResume()
            } else {

                if (item.data is DynamicMenuAction) {
                    handleAction(item.data)
                }
            }
        }

        private fun handlePlaylistResume() {

            if (_actionClickListener != null) {
                _actionClickListener?.onResumePlaylist()
            }
        }

        private fun handleAction(action: DynamicMenuAction) {

            if (_actionClickListener != null) {
                _actionClickListener?.onActionClick(action)
            }
        }
    }

    /**
     * Rebuilds the whole grid for any of the listed actions and ignores every other action; as an
     * inner class it calls the fragment's updateMenu directly.
     */
    private inner class LocalBroadcastReceiver : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {

            when (intent.action) {
                "playerPositionUpdated", "bibleChanged", "resourcesLoaded", "UserOrgUpdatedNotification", "BillingPricesUpdated", "BillingProductRestoredNotification" -> updateMenu()
            }
        }
    }

    private fun getUsableSku(testSku: String): String? {

        return BillingManager.manager().getStoreId(testSku)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_dynamic_menu, container, false)
    }

    /**
     * Turns on the options menu and passes the launching activity's intent to processIntent, so a
     * tapped remote notification is acted on when the fragment starts.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        setHasOptionsMenu(true)

        val intent = requireActivity().intent

        processIntent(intent)
    }

    /**
     * Setup is skipped when the activity is already finishing; in that case no receiver is
     * registered and _localBroadcastReceiver stays null.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (!(requireActivity().isFinishing)) {

            // Padding is recomputed on every layout change because, in non-default styles, it
            // depends on the recycler's current width.
            view.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> updateGridPadding() }

            val broadcastManager = LocalBroadcastManager.getInstance(requireContext())

            _localBroadcastReceiver = LocalBroadcastReceiver()

            // The same receiver object is registered once per action name; the single unregister
            // call in onDestroy removes it for all of them.
            broadcastManager.registerReceiver(_localBroadcastReceiver as BroadcastReceiver, IntentFilter("UserOrgUpdatedNotification"))
            broadcastManager.registerReceiver(_localBroadcastReceiver as BroadcastReceiver, IntentFilter("playerPositionUpdated"))
            broadcastManager.registerReceiver(_localBroadcastReceiver as BroadcastReceiver, IntentFilter("resourcesLoaded"))
            broadcastManager.registerReceiver(_localBroadcastReceiver as BroadcastReceiver, IntentFilter("BillingProductPurchasedNotification"))
            broadcastManager.registerReceiver(_localBroadcastReceiver as BroadcastReceiver, IntentFilter("BillingProductRestoredNotification"))
            broadcastManager.registerReceiver(_localBroadcastReceiver as BroadcastReceiver, IntentFilter("bibleChanged"))

            // Builds the first grid; later rebuilds come from the broadcast receiver.
            updateMenu()

            _audioServiceHelper.Connect(requireActivity(), null)
        }
    }

    /**
     * Acts only on intents that FSMessageProvider treats as remote notifications: it clears the
     * intent's action, runs the notification's action and logs an open event. The analytics tag is
     * the tracker-tag entry when non-empty, otherwise the title entry; for example, a message
     * titled News with no tracker-tag is tracked as News.
     */
    fun processIntent(intent: Intent) {

        if (FSMessageProvider.isRemoteNotification(intent)) {

            // handle remote notifications here
            val messageDetails: HashMap<String, String>? = FSMessageProvider.getNotificationData(intent)

            // clear the intent action
            intent.action = null

            if (messageDetails != null) {

                _logger.info(messageDetails.toString())

                // handle the notification action
                processNotificationAction(messageDetails)

                val notificationType: String? = messageDetails["title"]
                val notificationTag: String? = messageDetails["tracker-tag"]
                val tag = if (!(notificationTag.isNullOrEmpty())) notificationTag else notificationType

                AnalyticsTracker.Tracker().sendEventWithCategory("remote notification", "open", tag, 0)

            } else {
                _logger.error("invalid notification data.")
            }
        }
    }

    /**
     * Only a type entry equal to menuaction, in any letter case, runs anything: the whole message
     * map becomes a DynamicMenuAction and goes through the same checks as a tapped button.
     */
    private fun processNotificationAction(messageDetails: HashMap<String, String>) {

        val action = messageDetails["type"]

        if (!(action.isNullOrBlank())) {

            if (action.equals("menuaction", ignoreCase = true)) {
                performAction(DynamicMenuAction(messageDetails))
            }
        }
    }

    override fun onStart() {
        super.onStart()
    }

    /**
     * Each time the fragment is shown again, it sets the activity's title view, records tracking
     * events and asks for organization updates; an exception from any of these steps is logged
     * instead of thrown.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)

        if (!hidden) {
            try {
                (requireActivity() as? MainActivity)?.setTitleView(R.layout.dynamic_menu_header)

                LoginManager.manager()?.track("dynamic_menu_displaying")

                AnalyticsTracker.Tracker()?.setScreenName("Dynamic Menu")

                Managers.get(LoginManager::class.java)?.checkForOrgUpdates()

            } catch (ex: Exception) {
                _logger.error("onHiddenChanged error: " + ex.localizedMessage, ex)
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {

        inflater.inflate(R.menu.dummy, menu)
    }

    /**
     * Clears the banner rotator and recycler found through the activity, unregisters the receiver
     * if one was registered, and disconnects the audio helper that onViewCreated connected.
     */
    override fun onDestroy() {
        super.onDestroy()

        val banner = activity?.findViewById<BannerRotatorView>(R.id.dynamic_menu_banner_rotator)

        banner?.removeBanners()

        val recycler = activity?.findViewById<RecyclerView>(R.id.dynamic_menu_recycler_view)

        recycler?.removeAllViews()

        if (_localBroadcastReceiver != null) {
            LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(_localBroadcastReceiver as BroadcastReceiver)
        }

        _audioServiceHelper.Disconnect(requireContext())
    }

    /**
     * Shared entry point for onViewCreated and the receiver; it only rebuilds the grid.
     */
    private fun updateMenu() {

        updateGrid()
    }

    /**
     * Does nothing when no dynamic menu is configured. Otherwise it picks the column count for the
     * style from integer resources, creates a new adapter and layout manager on every call, fills
     * the adapter with banners, sections and the resume flag, and attaches both to the recycler
     * found in the activity.
     */
    private fun updateGrid() {

        val menu = OrganizationSettings.dynamicMenu

        if (menu != null) {

            val style = menu.layoutStyle

            val columnCount: Int = when (style) {

                DynamicMenu.LayoutStyle.LARGE -> resources.getInteger(R.integer.dynamic_menu_section_item_large_column_count)
                DynamicMenu.LayoutStyle.WIDE -> resources.getInteger(R.integer.dynamic_menu_section_item_wide_column_count)
                else -> resources.getInteger(R.integer.dynamic_menu_section_item_column_count)
            }

            val layoutManager = GridLayoutManager(requireActivity(), columnCount)

            val recycler = requireActivity().findViewById<RecyclerView>(R.id.dynamic_menu_recycler_view)

            val adapter = createAdapter()

            adapter.setBanners(menu.banners)
            adapter.setSections(menu.sections, style)
            // Each setter rebuilds the rows, so after this last call the rows include banners,
            // sections and the resume row together.
            adapter.showCurrentPlaylist(canResumePlaylist())

            // The span lookup gets the same column count as the layout manager, so full-width rows
            // fill exactly one line.
            layoutManager.spanSizeLookup = GridSpanLookup(adapter, columnCount)

            recycler.layoutManager = layoutManager
            recycler.adapter = adapter

            // Old decorations are removed first; otherwise each rebuild would stack another top
            // offset on every row.
            while (recycler.itemDecorationCount > 0) {
                recycler.removeItemDecorationAt(0)
            }

            recycler.addItemDecoration(GridItemDecoration(resources.getDimensionPixelSize(R.dimen.dynamic_menu_section_item_large_spacing) / 2))
        }
    }

    /**
     * DEFAULT style adds only bottom padding of half the large spacing. Other styles also pad left
     * and right equally to centre a block of the configured content size: a 1080 px wide recycler
     * with an 800 px content size gets (1080 - 800) / 2 = 140 px on each side.
     */
    private fun updateGridPadding() {

        val dynamicMenu = OrganizationSettings.dynamicMenu
        val view = view?.findViewById<RecyclerView>(R.id.dynamic_menu_recycler_view)

        if (dynamicMenu != null && view != null) {

            val layoutStyle = dynamicMenu.layoutStyle

            if (layoutStyle == DynamicMenu.LayoutStyle.DEFAULT) {

                view.setPadding(0, 0, 0, resources.getDimensionPixelSize(R.dimen.dynamic_menu_section_item_large_spacing) / 2)

            } else {

                val corporateDim = resources.getDimensionPixelSize(R.dimen.dynamic_menu_grid_content_large_size)
                val padding = (view.width - corporateDim) / 2

                view.setPadding(padding, 0, padding, resources.getDimensionPixelSize(R.dimen.dynamic_menu_section_item_large_spacing) / 2)
            }
        }
    }

    /**
     * Each new adapter gets a listener that sends taps back into this fragment: button and banner
     * taps go to performAction, the resume row goes to resumePlaylist.
     */
    private fun createAdapter(): GridAdapter {

        val adapter = GridAdapter(requireActivity())

        adapter.setOnItemClickListener(object: GridAdapter.OnActionClickListener {

            override fun onActionClick(action: DynamicMenuAction) { performAction(action) }

            override fun onResumePlaylist() { resumePlaylist() }
        })

        return adapter
    }

    /**
     * The resume row appears only when the saved playback state is 1, a current playlist id is
     * saved, the playlist can be found, and it is neither hidden nor invisible to the user.
     */
    private fun canResumePlaylist(): Boolean {

        if (UserSettings.getInt("currentPlaybackState") == 1) {

            val uuid = UserSettings.getString("currentPlaylist")

            if (uuid != null) {
                val playlist = Managers.get(UserContentManager::class.java)?.getPlaylist(uuid)

                if (playlist != null) {
                    return !playlist.isHidden && playlist.isVisibleToUser
                }
            }
        }

        return false
    }

    /**
     * Resuming reuses showPlayer, which reopens the saved playlist while the playback state is
     * still 1.
     */
    private fun resumePlaylist() {

        showPlayer()
    }

    /**
     * First gate for every tap and notification action; a disabled action does nothing. Login is
     * checked before purchase, so a logged-out user is sent to the login screen even for purchase
     * items. An owned SKU runs the action as Authenticated; an unowned one shows a cancelable
     * spinner while ItemOwnedCallback receives the ownership answer; actions needing neither run
     * as None.
     */
    private fun performAction(action: DynamicMenuAction) {

        if (action.enabled) {
            if (action.isRequiresLogin && !LoginManager.manager().isLoggedIn) {

                startActivity(Intent(requireActivity(), LoginActivity::class.java))

            } else if (action.isPurchaseRequired) {

                if (BillingManager.manager().isOwned(action.requiredSku)) {

                    performAction(action, AuthenticationState.Authenticated)

                } else {

                    val dialog = ProgressDialog(requireActivity())

                    dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER)
                    dialog.setMessage(getString(R.string.please_wait_msg))
                    dialog.isIndeterminate = true
                    dialog.setCancelable(true)
                    dialog.show()

                    LoginManager.manager().checkItemOwned(action.requiredSku, ItemOwnedCallback(dialog, this@DynamicMenuFragment, action))
                }

            } else {
                performAction(action, AuthenticationState.None)
            }
        }
    }

    /**
     * Second stage of an action, reached directly or from a callback with the authentication
     * state. Null does nothing, an action not yet active for the user shows its
     * itemActiveAfterDateMsg, and one needing a URL exchange goes to LoginManager.exchangeUrl with
     * ExchangeUrlCallback. Otherwise the action name and value are chosen by authState and matched
     * by exact, case-sensitive name; unmatched names do nothing.
     */
    internal fun performAction(menuAction: DynamicMenuAction?, authState: AuthenticationState) {

        if (menuAction == null) {
            return
        }

        if (!menuAction.isActiveForUser) {

            val builder = AlertDialog.Builder(requireActivity())

            builder.setMessage(menuAction.itemActiveAfterDateMsg)
            builder.setPositiveButton(R.string.ok, null)

            builder.show()

        } else if (menuAction.isUrlExchangeRequired) {

            LoginManager.manager().exchangeUrl(menuAction.urlExchangeType, menuAction.value, "", ExchangeUrlCallback(menuAction, this, authState))

        } else {

            val action = getAction(menuAction, authState)
            val style = menuAction.style
            // A var because display-purchase-ui may replace a package id with its store SKU.
            var value = getActionValue(menuAction, authState)
            val fallback = menuAction.fallback
            val title = menuAction.title
            val readability = menuAction.useReadability

            // LoginManager tracking uses tackerTag when set, else the action name; analytics uses
            // tackerTag when set, else the value. Any exception here is swallowed so tracking
            // cannot stop the action from running.
            try {

                LoginManager.manager().track(if (TextUtils.isEmpty(menuAction.tackerTag)) action else menuAction.tackerTag)
                AnalyticsTracker.Tracker().sendEventWithCategory("menu", if (TextUtils.isEmpty(menuAction.tackerTag)) menuAction.value else menuAction.tackerTag, null, 0)

            } catch (ex: Exception) {

            }

            when (action) {

                "ask_for_code" -> {
                    // Entering a code needs a logged-in user; the action value becomes the title
                    // of the code dialog.
                    if (LoginManager.manager().isLoggedIn) {
                        performAskForCode(value)
                    } else {
                        showLoginRequired(getString(R.string.login_required_to_enter_code))
                    }
                }
                "audio", "audio-live" -> performAudioAction(menuAction)
                "change-language" -> showLanguagePicker()
                "change-org" -> {
                    // Switching organization needs a logged-in user and a non-blank organization
                    // id as the value.
                    if (LoginManager.manager().isLoggedIn && !(value.isNullOrBlank())) {
                        performChangeOrg(value)
                    } else {
                        showLoginRequired(getString(R.string.login_required_to_change_org_title))
                    }
                }
                "change-affiliated-org" -> {

                    // Opens the organization picker with the filter getsubs: plus the value, so
                    // value 42 becomes getsubs:42; the picker is started with request code 100.
                    if (LoginManager.manager().isLoggedIn) {

                        val intent = Intent(requireActivity(), FSLoginOrgPickerActivity::class.java)
                        val orgFilter = String.format("getsubs:%s", value)

                        intent.putExtra("orgFilter", orgFilter)

                        startActivityForResult(intent, 100)

                    } else {
                        showLoginRequired(getString(R.string.login_required_to_change_org_title))
                    }
                }
                "display-purchase-ui" -> {

                    val manager = BillingManager.manager()

                    // The value store opens PurchaseActivity for the hideIfOwnedSku product. Any
                    // other value is treated as a package id and mapped to its store id when
                    // PackageData knows it, else used as a SKU itself; the purchase request is
                    // skipped if that SKU is already owned.
                    if (value.equals("store", ignoreCase = true)) {

                        val intent = Intent(requireActivity(), PurchaseActivity::class.java)

                        intent.putExtra("SKU", menuAction.hideIfOwnedSku)

                        startActivity(intent)

                    } else {

                        val packages = PackageData()

                        packages.load(false)

                        val sku = packages.getStoreIDFromPackageID(value)

                        if (!(sku.isNullOrBlank())) {
                            value = sku
                        }

                        if (!manager.isOwned(value)) {
                            manager.requestPurchase(value, requireActivity())
                        }
                    }

                }
                "daily-readings" -> startActivity(Intent(requireActivity(), DailyReadingsActivity::class.java))
                "facebook" -> if (!(value.isNullOrBlank())) performFacebookAction(value)
                "feed-audio", "feed-news", "feed-video", "feed-audio-category", "feed-news-category", "feed-video-category", "feed-schedule-category", "feed-schedule", "feed-subcategories" -> {
                    if (!(value.isNullOrBlank())) {
                        performFeedAction(value, title, style, getActionFeedType(action), readability)
                    }
                }
                "feedback" -> startActivity(Intent(requireActivity(), FeedbackActivity::class.java))
                "help" -> performWebAction(getString(R.string.help_url), getString(R.string.player_menu_help), false)
                "jump" -> {

                    // Opens the main activity at the Bible position VerseUtils parses from the
                    // value.
                    val intent = Intent(requireActivity(), MainActivity::class.java)

                    intent.action = "newPosition"
                    intent.putExtra("positionStart", VerseUtils.getPosition(value))

                    startActivity(intent)
                }
                "login" -> startActivity(if (LoginManager.manager().isLoggedIn) Intent(requireActivity(), FSAccountDetailsActivity::class.java) else Intent(requireActivity(), LoginActivity::class.java))
                "my_purchases" -> showPurchasedResources()
                "nowPlaying" -> showNowPlaying()
                "player" -> showPlayer()
                "sermon-playlists" -> if (AppSettings.getBoolean("sermonsArePlaylists")) {
                    // With the sermonsArePlaylists app setting the playlists screen opens; without
                    // it a non-blank value is needed as the sermons package id.
                    showPlaylists()
                } else if (!(value.isNullOrBlank())) {
                    showSermons(value, title)
                }
                "view-playlist" -> if (!(value.isNullOrBlank())) {
                    // Passes the action's jump section, timestamp and fallback URL so showPlaylist
                    // can pick a day's section or download a newer copy.
                    showPlaylist(value, menuAction.jumpToSection, menuAction.playlistTimeStamp, fallback)
                }
                "lh_promo", "promo_code" -> if (!value.isNullOrBlank()) handleActionResourceProviderPromoCodeEntry(value)
                "related_content" -> showRelatedResources()
                "related_content_store", "store_catalog" -> if (AppSettings.getBoolean("useOnDemandCatalog")) showOnDemandStore() else showResourcesStore()
                "twitter" -> if (!(value.isNullOrBlank())) performTwitterAction(value)
                "video" -> performVideoAction(menuAction)
                "view-resource" -> if (!(value.isNullOrBlank())) showResource(value)
                "web", "web-external" -> if (!(value.isNullOrBlank())) performWebAction(value, title, action == "web-external")
                "youtube" -> if (!(value.isNullOrBlank())) performYoutubeAction(value)

            }
        }
    }

    /**
     * Started for a result using the language selector's own request code.
     */
    private fun showLanguagePicker() {

        val intent = Intent(requireActivity(), LanguageSelectorActivity::class.java)

        startActivityForResult(intent, LanguageSelectorActivity.LANGUAGE_SELECTOR_RESULT_REQUEST)
    }

    /**
     * Asks the main activity to show playlists through the showPlaylists intent action instead of
     * opening a screen directly.
     */
    private fun showPlaylists() {

        val intent = Intent(requireActivity(), MainActivity::class.java)

        intent.action = "showPlaylists"

        startActivity(intent)
    }

    /**
     * Opens a stored playlist at a chosen section, or downloads it first. A missing playlist is
     * downloaded from fallback with notify false, and nothing happens when both the playlist and
     * fallback are missing.
     */
    internal fun showPlaylist(uuid: String, section: Int, playlistDate: Date?, fallback: String?) {

        val playlist = Managers.get(UserContentManager::class.java).getPlaylist(uuid)
        var sectionIndex = section

        if (playlist != null) {

            // Re-downloads only when the local creation date is strictly before playlistDate; an
            // equal or later date keeps the local copy. The download uses notify true.
            if (playlistDate != null && playlist.getDateCreated() != playlistDate && !playlist.getDateCreated().after(playlistDate)) {

                downloadPlaylist(uuid, section, playlistDate, fallback, true)

            } else {

                // -2 selects the section whose jump tag matches today's month-day with a 1-based
                // month, so 5 March gives 3-5. A negative result, meaning no match, falls back to
                // section 0.
                if (sectionIndex == -2) {

                    val calendar = Calendar.getInstance()

                    sectionIndex = playlist.getSectionIndexFromJumpTag("" + (calendar[Calendar.MONTH] + 1) + "-" + calendar[Calendar.DATE])

                    if (sectionIndex < 0) {
                        sectionIndex = 0
                    }

                } else if (sectionIndex == -1) {

                    // -1 selects by day of year as if every year had 365 days. In a leap year days
                    // after 59 move back one, so 29 February (day 60) and 28 February both map to
                    // index 58, and 1 March maps to 59 as in other years.
                    var day = Calendar.getInstance()[Calendar.DAY_OF_YEAR]

                    if (isLeapYear() && day > 59) {
                        --day
                    }

                    sectionIndex = day - 1
                }

                // Steps back past sections hidden from the user until it reaches a visible one, a
                // missing one or index 0. For example, if sections 9 and 8 are hidden and 7 is
                // visible, a request for 9 opens 7.
                while (true) {

                    val testSection = playlist.getSection(sectionIndex)

                    if (testSection != null && !testSection.isVisibleToUser && sectionIndex > 0) {
                        --sectionIndex
                    } else {
                        break
                    }
                }

                val currentSection = playlist.getSection(sectionIndex)

                // If the chosen section is missing or still hidden, for example when only section
                // 0 is hidden, nothing opens.
                if (currentSection != null && currentSection.isVisibleToUser) {

                    val intent = Intent(requireActivity(), MainActivity::class.java)

                    intent.action = "newPlaylist"
                    intent.putExtra("playlistUUID", uuid)
                    intent.putExtra("playlistSection", sectionIndex)
                    intent.putExtra("playlistSectionItem", 0)

                    startActivity(intent)
                }
            }

        } else if (!fallback.isNullOrEmpty()) {

            downloadPlaylist(uuid, sectionIndex, playlistDate, fallback, false)
        }
    }

    /**
     * Starts at most one download: a null URL, or a download already marked as running, does
     * nothing. The task runs on a new thread that the thread helper starts at once, and it
     * receives this fragment and the notify flag.
     */
    private fun downloadPlaylist(playlistId: String, section: Int, playlistDate: Date?, url: String?, notify: Boolean) {

        if (url != null && !_downloadingPlaylist) {

            _downloadingPlaylist = true

            thread(block = DownloadPlaylistTask(url, this, notify, playlistId, section))
        }
    }

    /**
     * Gregorian rule: divisible by 4 and not by 100 unless by 400, so 2000 is a leap year and 1900
     * is not; years up to 1582 always count as non-leap.
     */
    private fun isLeapYear(): Boolean {

        val year = Calendar.getInstance()[Calendar.YEAR]

        var result = year > 1582

        if (result) {
            result = year % 4 == 0 && (year % 100 != 0 || year % 400 == 0)
        }

        return result
    }

    private fun showSermons(packageId: String, title: String) {

        val intent = Intent(requireActivity(), SermonsActivity::class.java)

        intent.putExtra("PACKAGE_ID", packageId)
        intent.putExtra("TITLE", title)

        startActivity(intent)
    }

    private fun showOnDemandStore() {

        startActivity(Intent(requireActivity(), OnDemandStoreActivity::class.java))
    }

    private fun showResourcesStore() {

        val position = UserSettings.getObject("currentlySelectedBibleVerse", BiblePosition::class.java)

        val intent = Intent(requireActivity(), ResourceStoreActivity::class.java)

        intent.putExtra("biblePosition", position)

        startActivity(intent)
    }

    private fun showPurchasedResources() {

        val intent = Intent(requireActivity(), ResourceStoreCategoriesActivity::class.java)

        startActivity(intent)
    }

    /**
     * The resource id is lowercased with the default locale before it is passed on.
     */
    private fun showResource(resourceID: String) {

        val intent = Intent(requireActivity(), ResourceStoreItemDetailsActivity::class.java)

        intent.putExtra("resourceID", resourceID.lowercase(Locale.getDefault()))

        startActivity(intent)
    }

    /**
     * Does nothing unless the audio helper reports that its resourceAudio type is loaded.
     */
    private fun showNowPlaying() {

        if (_audioServiceHelper.isMyAudioTypeLoaded) {

            val intent = Intent(requireActivity(), ResourceStoreItemDetailsActivity::class.java)
            intent.putExtra("showNowPlaying", true)

            startActivity(intent)
        }
    }

    /**
     * Like showResourcesStore, but the store is limited to content related to the saved selected
     * verse.
     */
    private fun showRelatedResources() {

        val position = UserSettings.getObject("currentlySelectedBibleVerse", BiblePosition::class.java)

        val intent = Intent(requireActivity(), ResourceStoreActivity::class.java)

        intent.putExtra("biblePosition", position)
        intent.putExtra("showRelatedContentOnly", true)

        startActivity(intent)
    }

    /**
     * Playback state 1 reopens the saved playlist at its saved section and item. If that playlist
     * no longer exists, the state is reset to 0 and the method calls itself once, and that second
     * call takes the Bible branch. Otherwise it opens the saved Bible position, or one built from
     * the defaultBook app setting (0 if unset) and two zeros.
     */
    private fun showPlayer() {

        val intent = Intent(requireActivity(), MainActivity::class.java)

        if (UserSettings.getInt("currentPlaybackState") == 1) {

            intent.action = "newPlaylist"

            val uuid = UserSettings.getString("currentPlaylist")
            val playlist = Managers.get(UserContentManager::class.java).getPlaylist(uuid)

            if (playlist == null) {

                UserSettings.setInt("currentPlaybackState", 0)
                showPlayer()

                return
            }

            val section = UserSettings.getInt(uuid + "_section")
            val sectionItem = UserSettings.getInt(uuid + "_item")

            intent.putExtra("playlistUUID", uuid)
            intent.putExtra("playlistSection", section)
            intent.putExtra("playlistSectionItem", sectionItem)

        } else {

            intent.action = "newPosition"

            var position = UserSettings.getObject("currentBiblePosition", BiblePosition::class.java)

            if (position == null) {
                val defaultBook = AppSettings.getInt("defaultBook", 0)
                position = BiblePosition(defaultBook, 0, 0)
            }

            intent.putExtra("positionStart", position)
        }

        startActivity(intent)
    }

    /**
     * Nothing happens when the user is logged out or when the id equals the current organization
     * ignoring case. The spinner is handed to RegisterOrgCallback; if registration throws
     * UserNotLoggedInException, the spinner is dismissed here instead.
     */
    private fun performChangeOrg(orgID: String) {

        val loggedIn = LoginManager.manager().isLoggedIn

        // only switch when the user is logged in and the org id differs from the current one
        if (loggedIn && !orgID.equals(OrganizationSettings.getOrganizationID(), ignoreCase = true)) {

            val dialog = ProgressDialog(requireActivity())

            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER)
            dialog.setMessage(getString(R.string.updating_msg))
            dialog.isIndeterminate = true
            dialog.setCancelable(true)

            dialog.show()

            try {
                LoginManager.manager().registerOrganization(orgID, RegisterOrgCallback(dialog))
            } catch (ex: UserNotLoggedInException) {

                dialog.dismiss()
            }

        }
    }

    private fun performFacebookAction(data: String) {

        val parts = data.split(";")

        if (parts.isNotEmpty()) {

            if (parts.size == 2) {

                try {

                    val uri = Uri.parse(String.format("fb://page/%s", parts[0]))

                    startActivity(Intent(Intent.ACTION_VIEW, uri))

                } catch (ex: Exception) {

                    val uri = Uri.parse(String.format("http://facebook.com/%s", parts[1]))

                    startActivity(Intent(Intent.ACTION_VIEW, uri))
                }

            } else if (parts.size >= 3 && parts.size % 3 == 0) {

                val count = parts.size / 3

                if (count > 1) {

                    val ids = Array(count, { "" })
                    val names = Array(count, { "" })
                    val options = Array(count, { "" })
                    var dataIndex = 0
                    var partIndex = 0

                    while (partIndex < count) {

                        ids[partIndex] = parts[dataIndex]
                        names[partIndex] = parts[dataIndex + 1]
                        options[partIndex] = parts[dataIndex + 2]

                        ++partIndex

                        dataIndex += 3
                    }

                    AlertDialog.Builder(requireActivity())
                            .setTitle(R.string.facebook_profile_selection_prompt)
                            .setItems(options) { _, which -> performFacebookAction(ids[which] + ";" + names[which]) }
                            .setNegativeButton(R.string.cancel, null)
                            .show()

                } else {
                    performFacebookAction(parts[0] + ";" + parts[1])
                }

            } else {
                _logger.error("Unable to perform Facebook action: invalid value '$data'.")
            }

        } else {
            _logger.error("Unable to perform Facebook action: value missing.")
        }
    }

    /**
     * Value format: a single part is a screen name opened in the Twitter app, with the web profile
     * as the fallback if that throws. An even part count is handle;label pairs: two or more pairs
     * show a chooser of labels, and one pair recurses with its handle. An odd count above one is
     * logged.
     */
    private fun performTwitterAction(data: String) {

        val parts = data.split(";")

        if (parts.isNotEmpty()) {

            if (parts.size == 1) {

                try {

                    val uri = Uri.parse(String.format("twitter://user?screen_name=%s", data))

                    startActivity(Intent(Intent.ACTION_VIEW, uri))

                } catch (ex: Exception) {

                    val uri = Uri.parse(String.format("https://twitter.com/%s", data))

                    startActivity(Intent(Intent.ACTION_VIEW, uri))
                }

            } else if (parts.size % 2 == 0) {

                val count = parts.size / 2

                if (count > 1) {

                    val ids = Array(count, { "" })
                    val options = Array(count, { "" })

                    var dataIndex = 0
                    var partIndex = 0

                    while (partIndex < count) {

                        ids[partIndex] = parts[dataIndex]
                        options[partIndex] = parts[dataIndex + 1]

                        ++partIndex

                        dataIndex += 2
                    }

                    AlertDialog.Builder(requireActivity())
                            .setTitle(R.string.twitter_profile_selection_prompt)
                            .setItems(options) { _, which -> performTwitterAction(ids[which]) }
                            .setNegativeButton(R.string.cancel, null)
                            .show()

                } else {
                    performTwitterAction(parts[0])
                }

            } else {
                _logger.error("Unable to perform Twitter action: invalid value '$data'.")
            }

        } else {
            _logger.error("Unable to perform Twitter action: value missing.")
        }
    }

    /**
     * The title is reused as the startTimeKey, and an action named audio-live, in any letter case,
     * marks the feed as live.
     */
    private fun performAudioAction(action: DynamicMenuAction) {

        val intent = Intent(requireActivity(), MediaPlayerActivity::class.java)

        intent.putExtra("audioURL", action.value)
        intent.putExtra("mediaTitle", action.title)
        intent.putExtra("startTimeKey", action.title)
        intent.putExtra("liveFeed", action.action.equals("audio-live", ignoreCase = true))
        intent.putExtra("feedDescription", action.description)
        intent.putExtra("placeHolderURL", action.placeHolderURL)
        intent.putExtra("placeHolderImageURL", action.placeHolderImageURL)

        startActivity(intent)
    }

    private fun performVideoAction(action: DynamicMenuAction) {

        val intent = Intent(requireActivity(), MediaPlayerActivity::class.java)

        intent.putExtra("videoURL", action.value)
        intent.putExtra("mediaTitle", action.title)
        intent.putExtra("startTimeKey", action.title)
        intent.putExtra("placeHolderURL", action.placeHolderURL)
        intent.putExtra("placeHolderImageURL", action.placeHolderImageURL)

        startActivity(intent)
    }

    /**
     * The value is appended as the path after the site's host.
     */
    private fun performYoutubeAction(data: String) {

        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube." + "com/" + data)))
    }

    /**
     * UNKNOWN types are ignored; any other type opens the items list with the feed, title, type,
     * style and readability flag.
     */
    private fun performFeedAction(feed: String, title: String?, style: String?, type: FeedType, readability: Boolean) {

        if (type != FeedType.UNKNOWN) {

            val intent = Intent(requireActivity(), ItemsListActivity::class.java)

            intent.putExtra("feed", feed)
            intent.putExtra("title", title)
            intent.putExtra("type", type)
            intent.putExtra("style", style)
            intent.putExtra("readability", readability)

            startActivity(intent)
        }
    }

    /**
     * Maps each feed-* action name exactly; any other name, including null, gives UNKNOWN, which
     * performFeedAction ignores.
     */
    private fun getActionFeedType(action: String?): FeedType {

        return when (action) {
            "feed-audio" -> FeedType.MEDIA_AUDIO
            "feed-audio-category" -> FeedType.MEDIA_AUDIO_CATEGORY
            "feed-news" -> FeedType.NEWS
            "feed-news-category" -> FeedType.NEWS_CATEGORY
            "feed-video" -> FeedType.MEDIA_VIDEO
            "feed-video-category" -> FeedType.MEDIA_VIDEO_CATEGORY
            "feed-schedule-category" -> FeedType.SCHEDULE_CATEGORY
            "feed-schedule" -> FeedType.SCHEDULE
            "feed-subcategories" -> FeedType.SUB_CATEGORIES
            else -> FeedType.UNKNOWN
        }

    }

    /**
     * Needs a network connection, else shows the no-network dialog. A single part is one URL,
     * which gets login details added by LoginManager and opens either externally or in
     * WebActivity. An even part count is url;name pairs: several pairs show a chooser of names,
     * and a single pair recurses with its URL, using its name as the title. Example: u1;A;u2;B
     * offers A and B.
     */
    private fun performWebAction(data: String, title: String?, external: Boolean) {

        if (NetworkUtils.isConnected) {

            val parts = data.split(";")

            if (parts.isNotEmpty()) {

                if (parts.size == 1) {

                    val url = LoginManager.manager().addLoginDetailsToUrlParams(data)

                    if (external) {

                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))

                        startActivity(intent)

                    } else {

                        val intent = Intent(requireActivity(), WebActivity::class.java)

                        intent.putExtra("title", title)
                        intent.putExtra("url", url)

                        startActivity(intent)
                    }

                } else if (parts.size % 2 == 0) {

                    val count = parts.size / 2

                    if (count > 1) {

                        val urls = Array(count, { "" })
                        val names = Array(count, { "" })

                        var dataIndex = 0
                        var partIndex = 0

                        while (partIndex < count) {

                            urls[partIndex] = parts[dataIndex]
                            names[partIndex] = parts[dataIndex + 1]

                            ++partIndex

                            dataIndex += 2
                        }

                        AlertDialog.Builder(requireActivity())
                                .setTitle(R.string.website_selection_prompt)
                                .setItems(names) { _, which -> performWebAction(urls[which], names[which], external) }
                                .setNegativeButton(R.string.cancel, null)
                                .show()

                    } else {
                        performWebAction(parts[0], parts[1], external)
                    }

                } else {
                    _logger.error("Unable to perform web action: invalid value '$data'.")
                }

            } else {
                _logger.error("Unable to perform web action: value missing.")
            }

        } else {

            NetworkUtils.displayNetworkNotAvailableDialog(requireActivity(), getString(R.string.unable_to_connect_to_org_website))
        }
    }

    /**
     * Asks for a code in a text dialog titled with the action value; confirming shows a spinner
     * and passes the entered text to redeemCode with RedeemCodeCallback, and the spinner is
     * dismissed if redeemCode throws UserNotLoggedInException. The soft keyboard is asked to show
     * when the dialog opens.
     */
    private fun performAskForCode(prompt: String?) {

        // Get the layout inflater
        val inflater = layoutInflater

        val dialogView = inflater.inflate(R.layout.dialog_edit_text, null)

        val editText = dialogView.findViewById<EditText>(R.id.edit_text)

        editText.setText("")

        // prompt the user for a code
        val alert = AlertDialog.Builder(requireActivity()).setTitle(prompt).setView(dialogView).setPositiveButton("Code Entry") { _, _ ->

            val dialog = ProgressDialog(requireActivity())

            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER)
            dialog.setMessage(getString(R.string.updating_msg))
            dialog.isIndeterminate = true
            dialog.setCancelable(true)

            dialog.show()

            val code = editText.text.toString()

            try {
                Managers.get(LoginManager::class.java).redeemCode(code, RedeemCodeCallback(dialog, this@DynamicMenuFragment))
            } catch (ex: UserNotLoggedInException) {
                dialog.dismiss()
            }

        }
                .setNegativeButton(getString(R.string.cancel), null)
                .create()

        alert.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)

        // Display the dialog
        alert.show()
    }

    /**
     * Promo codes need a logged-in user; ResourceManager handles the entry using the value and the
     * activity.
     */
    private fun handleActionResourceProviderPromoCodeEntry(value: String?) {

        if (LoginManager.manager().isLoggedIn) {

            val manager = Managers.get(ResourceManager::class.java)

            manager.handlePromoCodeEntry(value, requireActivity())

        } else {

            showLoginRequired(getString(R.string.login_required_to_access_feature_string))
        }
    }

    /**
     * Picks authSuccessAction, authFailAction or the plain action by state; getActionValue below
     * follows the same three branches, so the chosen action and value always come from the same
     * pair.
     */
    private fun getAction(action: DynamicMenuAction, authState: AuthenticationState): String? {

        var result: String? = null

        if (authState == AuthenticationState.Authenticated) {
            result = action.authSuccessAction
        } else if (authState == AuthenticationState.Failed) {
            result = action.authFailAction
        } else {
            result = action.action
        }

        return result
    }

    private fun getActionValue(action: DynamicMenuAction, authState: AuthenticationState): String? {

        var result: String? = null

        if (authState == AuthenticationState.Authenticated) {
            result = action.authSuccessValue
        } else if (authState == AuthenticationState.Failed) {
            result = action.authFailValue
        } else {
            result = action.value
        }

        return result
    }

    /**
     * Shared login prompt with the given title and a standard message; its positive button opens
     * LoginActivity, and cancel just closes the dialog.
     */
    private fun showLoginRequired(title: String) {

        AlertDialog.Builder(requireActivity())
                .setTitle(title)
                .setMessage(getString(R.string.login_now_prompt))
                .setPositiveButton(getString(R.string.login_button_title)) { _, _ -> startActivity(Intent(requireActivity(), LoginActivity::class.java)) }
                .setNegativeButton(getString(R.string.cancel), null)
                .show()
    }

}
