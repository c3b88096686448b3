/*
 * Downloads a playlist as XML, imports it through the user-content manager and shows it in the
 * menu fragment. When the download fails, it shows an existing local playlist instead. The network
 * work runs on whatever thread calls invoke, and only the import and the fragment update are
 * posted to the main looper. On success the fragment's downloading flag is cleared inside the
 * posted block; on failure it is cleared straight away.
 */
package com.jalrafen.audiobible.fragment

import android.os.Handler
import android.os.Looper

import com.jalrafen.audiobible.data.usercontent.UserContentManager
import com.jalrafen.audiobible.login.NetworkHelper
import com.jalrafen.audiobible.manager.Managers
import com.jalrafen.audiobible.util.FileUtils
import com.jalrafen.audiobible.util.NetworkUtils

import java.net.HttpURLConnection

internal class DownloadPlaylistTask(private val url : String, private val fragment: DynamicMenuFragment, private val localPlaylistExists : Boolean, private val uuid : String, private val section : Int) : () -> Unit {
    override fun invoke() {
        // attempt to download the playlist
        val userAgent = NetworkHelper.getUserAgent()
        val connection = NetworkUtils.createUrlConnection(url, userAgent)

        try {
            connection.setRequestProperty("Accept", "text/xml")
            connection.connect()
            if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                // The whole body is read on the calling thread before anything is posted.
                val remoteXml = FileUtils.read(connection.inputStream)

                Handler(Looper.getMainLooper()).post {
                    Managers.get(UserContentManager::class.java).importPlaylist(null, remoteXml, null)
                    fragment._downloadingPlaylist = false
                    fragment.showPlaylist(uuid, section, null, null)
                }

            } else {
                fragment._logger.error("failed to get remote playlists: ${connection.responseCode} - ${connection.responseMessage}")
                fragment._downloadingPlaylist = false

                // failed to download - use any local playlist if available
                if (localPlaylistExists) {
                    Handler(Looper.getMainLooper()).post {
                        fragment.showPlaylist(uuid, section, null, null)
                    }
                }
            }

        } catch (e: Exception) {
            // Exceptions from connecting or reading land here and get the same local fallback as a
            // non-OK status.
            fragment._logger.error("failed to get remote playlist: ${e.message}")
            fragment._downloadingPlaylist = false

            if (localPlaylistExists) {
                Handler(Looper.getMainLooper()).post {
                    fragment.showPlaylist(uuid, section, null, null)
                }
            }
        }
    }
}
