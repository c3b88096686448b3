/*
 * Shows a grid of playlists fetched as JSON for the current bible's language, with an optional
 * full-width banner on top. onViewCreated starts the fetch on a background thread. The result is
 * posted back to the main thread, where processPlaylists turns it into RemotePlaylist objects and
 * updateUI hands them to a new GridAdapter. The fragment's fields keep the last parsed feed, and
 * _loading stops fetches from overlapping. A local "bibleChanged" broadcast runs the fetch again,
 * and tapping an item opens RemotePlaylistDetailsActivity with that playlist.
 */
package com.jalrafen.audiobible.fragment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Rect
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.jalrafen.audiobible.R
import com.jalrafen.audiobible.activity.RemotePlaylistDetailsActivity
import com.jalrafen.audiobible.data.bible.Library
import com.jalrafen.audiobible.data.playlist.RemotePlaylist
import com.jalrafen.audiobible.login.NetworkHelper
import com.jalrafen.audiobible.util.DeviceUtils
import com.jalrafen.audiobible.util.FileUtils
import com.jalrafen.audiobible.util.NetworkUtils
import com.jalrafen.audiobible.widget.FSImageView
import java.net.HttpURLConnection
import kotlin.concurrent.thread
import org.json.JSONObject
import org.slf4j.LoggerFactory

class RemotePlaylistsFragment : Fragment() {

    private val logger = LoggerFactory.getLogger(RemotePlaylistsFragment::class.java)
    private lateinit var _recyclerView: RecyclerView
    private var _localBroadcastReceiver: LocalBroadcastReceiver? = null

    /**
     * The last parsed feed; processPlaylists writes these on the main thread and updateUI reads
     * them.
     */
    private var _playlists: List<RemotePlaylist>? = null
    private var _banner: String? = null
    private var _bannerDark: String? = null
    private var _bannerPlaylist: RemotePlaylist? = null

    /**
     * _loading is true from the start of a fetch until its result or failure has been handled on
     * the main thread.
     */
    private var _loading = false
    private var _loaded = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_remote_playlists, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The padding depends on the measured width of the view, so it is recomputed after every
        // layout pass, such as after a rotation.
        view.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            updateGridPadding()
        }

        _recyclerView = view.findViewById(R.id.recycler_view)

        // The fetch starts before the receiver is registered, and the _loading guard ignores a
        // broadcast that arrives while the fetch is still running.
        loadRemotePlaylist()

        _localBroadcastReceiver = LocalBroadcastReceiver()
        LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(_localBroadcastReceiver!!, IntentFilter("bibleChanged"))
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // The receiver is created in onViewCreated, so this line depends on that method having run
        // for the same view.
        LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(_localBroadcastReceiver!!)
        _localBroadcastReceiver = null
    }

    /**
     * Guarded by _loading so a "bibleChanged" broadcast arriving mid-fetch does not start a second
     * request; _loading is cleared on the main thread once the fetch succeeds or fails.
     */
    private fun loadRemotePlaylist() {
        if (_loading) {
            return
        }

        _loaded = false
        _loading = true

        // fetch the playlist feed off the main thread
        thread {
            // The bible is read when the thread runs, and its language is formatted into the feed
            // URL resource, so each language gets its own feed.
            val bible = Library.manager().currentBible
            val url = resources.getString(R.string.remote_playlists_url, bible.language)

            try {
                val userAgent = NetworkHelper.getUserAgent()
                val urlConnection = NetworkUtils.createUrlConnection(url, userAgent)
                urlConnection.connect()

                if (urlConnection.responseCode != HttpURLConnection.HTTP_OK) {
                    logger.error("failed to get remote playlists: ${urlConnection.responseCode} - ${urlConnection.responseMessage}")
                    // _loading is only changed on the main thread, so each failure path posts the
                    // reset instead of writing the field here.
                    Handler(Looper.getMainLooper()).post { _loading = false }
                    return@thread
                }

                val input = urlConnection.inputStream
                val data = JSONObject(FileUtils.read(input))

                // Views are built on the main thread. If the fragment was detached or its view
                // destroyed during the fetch, the data is dropped and only the guard is cleared.
                Handler(Looper.getMainLooper()).post {
                    if (isAdded && view != null) processPlaylists(data) else _loading = false
                }
            } catch (e: Exception) {
                logger.error("error fetching remote playlists: ${e.message}")
                Handler(Looper.getMainLooper()).post { _loading = false }
            }
        }
    }

    private fun processPlaylists(data: JSONObject) {
        // org.json's optString returns an empty string for a missing key, so _banner is never null
        // here, and an empty banner makes the adapter show no header. bannerDark falls back to the
        // light banner.
        _banner = data.optString("banner")
        _bannerDark = data.optString("bannerDark", _banner!!)

        var bannerPlaylist = data.optJSONObject("bannerPlaylist")
        // When the feed has no bannerPlaylist or no playlists entry, the value from an earlier
        // load stays in place.
        if (bannerPlaylist != null) {
            _bannerPlaylist = RemotePlaylist(
                    bannerPlaylist.optString("title"),
                    bannerPlaylist.optInt("sections"),
                    bannerPlaylist.optString("description"),
                    bannerPlaylist.optString("thumbnail"),
                    bannerPlaylist.optString("thumbnailDark"),
                    bannerPlaylist.optString("image"),
                    bannerPlaylist.optString("file"))
        }

        val playlists = data.optJSONArray("playlists")
        if (playlists != null) {
            val remotePlaylists = mutableListOf<RemotePlaylist>()

            val count = playlists.length()
            for (i in 0 until count) {
                remotePlaylists.add(RemotePlaylist(
                        playlists.getJSONObject(i).optString("title"),
                        playlists.getJSONObject(i).optInt("sections"),
                        playlists.getJSONObject(i).optString("description"),
                        playlists.getJSONObject(i).optString("thumbnail"),
                        playlists.getJSONObject(i).optString("thumbnailDark"),
                        playlists.getJSONObject(i).optString("image"),
                        playlists.getJSONObject(i).optString("file")))
            }
            _playlists = remotePlaylists
        }

        _loaded = true
        _loading = false

        updateUI()
    }

    private fun updateUI() {
        val playlists = _playlists
        // Nothing is shown for an empty or missing list, even when the feed supplied a banner.
        // Each successful load builds a new adapter.
        if (playlists != null && playlists.isNotEmpty()) {
            val adapter = GridAdapter(requireActivity(), playlists)
            adapter.setOnClickListener(object : GridAdapter.OnClickListener {
                override fun onClick(playlist: RemotePlaylist, position: Int) {
                    showPlaylist(playlist)
                }
            })

            val banner = _banner
            if (banner != null) {
                adapter.setBanner(banner, _bannerDark, _bannerPlaylist)
            }

            val gridLayoutManager = GridLayoutManager(requireActivity(), 2)
            // The lookup gives the header both columns and each playlist one column, so the
            // playlists fill a two-column grid below the banner.
            gridLayoutManager.spanSizeLookup = GridSpanLookup(adapter, 2)
            _recyclerView.layoutManager = gridLayoutManager

            // updateUI runs again after each reload, so the previous decoration is removed first;
            // without this the top spacing would add up.
            if (_recyclerView.itemDecorationCount > 0) {
                _recyclerView.removeItemDecorationAt(0)
            }
            // Half of the large item spacing becomes the top offset of each item.
            val spacing = resources.getDimensionPixelSize(R.dimen.dynamic_menu_section_item_large_spacing) / 2
            _recyclerView.addItemDecoration(GridItemDecoration(spacing))
            _recyclerView.adapter = adapter
        }
    }

    private fun updateGridPadding()  {
        // This centers a block of fixed width. For a list 1080 px wide and a content size of 900
        // px, each side gets 90 px of padding.
        val horizontalMargin = (this._recyclerView.width - resources.getDimensionPixelSize(R.dimen.dynamic_menu_grid_content_large_size)) / 2
        this._recyclerView.setPadding(horizontalMargin, this._recyclerView.paddingTop, horizontalMargin, this._recyclerView.paddingBottom)
    }

    private fun showPlaylist(playlist: RemotePlaylist) {
        val intent = Intent(requireActivity(), RemotePlaylistDetailsActivity::class.java)
        intent.putExtra("playlist", playlist)
        startActivity(intent)
    }

    private inner class LocalBroadcastReceiver : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {
            // Reloads the feed so the list matches the language of the newly selected bible; the
            // guard ignores the call while a fetch is running.
            loadRemotePlaylist()
        }
    }

    private class GridSpanLookup(private val _adapter: GridAdapter, private var _maxSpan: Int) : GridLayoutManager.SpanSizeLookup() {

        override fun getSpanSize(position: Int): Int {
            // Only position 0 can be TYPE_HEADER, as GridAdapter.getItemViewType decides.
            return if (_adapter.getItemViewType(position) == GridAdapter.TYPE_HEADER) _maxSpan else 1
        }
    }

    private class GridItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        val imageView: FSImageView = view.findViewById(R.id.remote_playlist_item_image_view)
    }

    /**
     * Maps adapter positions to playlists. When a non-empty banner is set, position 0 is the
     * header and playlist i sits at position i + 1; otherwise positions match list indexes.
     */
    private class GridAdapter(private val _context: Context, private val _playlists: List<RemotePlaylist>) : RecyclerView.Adapter<GridItemViewHolder>() {

        companion object {
            const val TYPE_HEADER = 0
            const val TYPE_PLAYLIST = 1
        }

        private var _banner: String? = null
        private var _bannerDark: String? = null
        private var _bannerPlaylist: RemotePlaylist? = null

        private var _listener: OnClickListener? = null

        interface OnClickListener {

            fun onClick(playlist: RemotePlaylist, position: Int)
        }

        fun setOnClickListener(listener: OnClickListener) {
            _listener = listener
        }

        /**
         * Call this before the adapter is attached, because the item count and view types come
         * from _banner and no change is notified here.
         */
        fun setBanner(bannerURL: String?, bannerDarkURL: String?, bannerPlaylist: RemotePlaylist?) {
            _banner = bannerURL
            _bannerDark = bannerDarkURL
            _bannerPlaylist = bannerPlaylist
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GridItemViewHolder {
            val inflater = _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val view = inflater.inflate(if (viewType == TYPE_PLAYLIST) R.layout.remote_playlist_item else R.layout.remote_playlist_header, parent, false)
            return GridItemViewHolder(view)
        }

        override fun getItemCount(): Int {
            // For example, three playlists with a banner give four items, and three playlists
            // without a banner give three.
            return _playlists.size + if (_banner.isNullOrEmpty()) 0 else 1
        }

        override fun getItemViewType(position: Int): Int {
            return if (position > 0 || _banner.isNullOrEmpty()) TYPE_PLAYLIST else TYPE_HEADER
        }

        override fun onBindViewHolder(holder: GridItemViewHolder, position: Int) {
            val viewType = getItemViewType(position)
            if (viewType == TYPE_HEADER) {
                bindHeaderViewHolder(holder, position)
            } else if (viewType == TYPE_PLAYLIST) {
                bindPlaylistViewHolder(holder, position)
            }
        }

        private fun bindHeaderViewHolder(holder: GridItemViewHolder, position: Int) {
            // Dark mode is checked when the row is bound, so the images switch only when rows are
            // bound again.
            val darkMode = DeviceUtils.isDarkMode()
            if (darkMode) {
                holder.imageView.setImageURL(_bannerDark)
            } else if (!darkMode) {
                holder.imageView.setImageURL(_banner)
            }

            val bannerPlaylist = _bannerPlaylist
            if (bannerPlaylist != null) {
                // The header reports -1 as its position because it is not part of _playlists. With
                // no banner playlist, the header gets no click listener.
                holder.imageView.setOnClickListener { _listener?.onClick(bannerPlaylist, -1) }
            }
        }

        private fun bindPlaylistViewHolder(holder: GridItemViewHolder, position: Int) {
            // For example, with a banner, position 2 maps to playlist index 1, which is odd and so
            // aligned right.
            val itemPosition = position - if (_banner.isNullOrEmpty()) 0 else 1
            val playlist = _playlists[itemPosition]

            // Even indexes fall in the left column and odd ones in the right, which matches the
            // two-column grid below the full-width header.
            if (itemPosition % 2 == 0) {
                alignLeft(holder)
            } else {
                alignRight(holder)
            }

            val darkMode = DeviceUtils.isDarkMode()
            if (darkMode) {
                holder.imageView.setImageURL(playlist.thumbnailDarkURL)
            } else if (!darkMode) {
                holder.imageView.setImageURL(playlist.thumbnailURL)
            }

            holder.itemView.setOnClickListener { _listener?.onClick(playlist, itemPosition) }
        }

        private fun alignLeft(holder: GridItemViewHolder) {
            // Holders are recycled between columns, so each alignment connects one side and clears
            // the other. A root view that is not a ConstraintLayout is left unchanged.
            val view = holder.itemView as? ConstraintLayout
            if (view != null) {
                val constraintSet = ConstraintSet()
                constraintSet.clone(view)
                constraintSet.connect(R.id.remote_playlist_item_image_view, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT)
                constraintSet.clear(R.id.remote_playlist_item_image_view, ConstraintSet.RIGHT)
                constraintSet.applyTo(view)
            }
        }

        private fun alignRight(holder: GridItemViewHolder) {
            val view = holder.itemView as? ConstraintLayout
            if (view != null) {
                val constraintSet = ConstraintSet()
                constraintSet.clone(view)
                constraintSet.connect(R.id.remote_playlist_item_image_view, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT)
                constraintSet.clear(R.id.remote_playlist_item_image_view, ConstraintSet.LEFT)
                constraintSet.applyTo(view)
            }
        }
    }

    private class GridItemDecoration(private val spacing: Int) : RecyclerView.ItemDecoration() {

        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            if (parent.layoutManager is GridLayoutManager) {
                // Every item, the header included, gets the same top offset, and the other sides
                // stay at zero.
                outRect.top = spacing
            }
        }
    }
}
