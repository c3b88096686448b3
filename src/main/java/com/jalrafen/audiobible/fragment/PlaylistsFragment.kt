/*
 * Shows two tabbed child pages, on-device playlists and remote playlists, in a ViewPager linked to
 * a TabLayout, and picks the starting tab by whether any playlists exist. After the view is built,
 * a local receiver for "playlistsUpdated" jumps to the first tab when the broadcast marks the
 * playlist as external. Each time the fragment is shown again, it broadcasts "playlistsRefresh",
 * sets the title and records the analytics screen. The receiver is unregistered in onDestroy.
 */
package com.jalrafen.audiobible.fragment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.viewpager.widget.ViewPager

import com.jalrafen.audiobible.R
import com.jalrafen.audiobible.activity.MainActivity
import com.jalrafen.audiobible.app.BibleApplication
import com.jalrafen.audiobible.app.TabFragmentAdapter
import com.jalrafen.audiobible.data.usercontent.UserContentManager
import com.jalrafen.audiobible.util.AnalyticsTracker
import com.google.android.material.tabs.TabLayout

class PlaylistsFragment : Fragment() {
    /**
     * Kept so onDestroy can unregister the same instance; it stays null until onViewCreated runs.
     */
    private var localBroadcastReceiver: BroadcastReceiver? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val v = inflater.inflate(R.layout.fragment_playlists, container, false)

        return v
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val viewPager: ViewPager = view.findViewById(R.id.view_pager)
        // The order of the addTabFragment calls fixes the page indices: 0 is on-device and 1 is
        // remote, which the currentItem assignments below depend on.
        val adapter = TabFragmentAdapter(childFragmentManager)
        adapter.addTabFragment(OnDevicePlaylistsFragment(), getString(R.string.my_playlists))
        adapter.addTabFragment(RemotePlaylistsFragment(), getString(R.string.find_playlists))
        viewPager.adapter = adapter

        val tabs: TabLayout = view.findViewById(R.id.tabs)
        tabs.setupWithViewPager(viewPager)

        // With no playlists on the device, start on the "find playlists" tab
        if(UserContentManager.manager().playlists != null && UserContentManager.manager().playlists.size == 0) {
            // A null playlist list fails the check, so the pager stays on page 0.
            viewPager.currentItem = 1
        }

        // Switch back to the on-device tab when a playlist was added from outside
        localBroadcastReceiver = object : BroadcastReceiver()
        {
            override fun onReceive(context: Context?, intent: Intent?) {
                // A missing intent or extra counts as false, so other "playlistsUpdated"
                // broadcasts leave the current page unchanged.
                val playlistExternal = intent?.getBooleanExtra("playlistExternal", false) ?: false
                if(playlistExternal)
                {
                    viewPager.currentItem = 0
                }
            }
        }

        LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(localBroadcastReceiver!!, IntentFilter("playlistsUpdated"))
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)

        if(!hidden)
        {
            // Sent only when the fragment becomes visible, not when it is hidden.
            val intent = Intent("playlistsRefresh")
            val localBroadcastManager = LocalBroadcastManager.getInstance(BibleApplication.getContext())
            localBroadcastManager.sendBroadcast(intent)

            (requireActivity() as? MainActivity)?.setTitle(R.string.playlists_title)
            AnalyticsTracker.Tracker().setScreenName("Playlists")
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        localBroadcastReceiver?.let {
            // Unregisters the instance stored in onViewCreated; let skips this when that never
            // ran.
            LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(it)
        }
    }
}
