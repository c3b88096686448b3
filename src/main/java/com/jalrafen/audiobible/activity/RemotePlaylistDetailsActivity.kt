package com.jalrafen.audiobible.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.jalrafen.audiobible.R
import com.jalrafen.audiobible.data.playlist.RemotePlaylist
import com.jalrafen.audiobible.data.usercontent.UserContentManager
import com.jalrafen.audiobible.login.NetworkHelper
import com.jalrafen.audiobible.manager.Managers
import com.jalrafen.audiobible.util.FileUtils
import com.jalrafen.audiobible.util.NetworkUtils
import com.jalrafen.audiobible.widget.FSImageView
import java.net.HttpURLConnection
import kotlin.concurrent.thread
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Displays information for a remote playlist.
 */
class RemotePlaylistDetailsActivity : BaseActivity() {

    companion object {

        /** The intent key for the playlist. */
        const val PLAYLIST = "playlist"
    }

    /** The local broadcast receiver instance. */
    private var _localBroadcastReceiver: BroadcastReceiver? = null

    /** The remote playlist containing the data to be displayed. */
    private lateinit var _playlist: RemotePlaylist

    /** The logger for this activity. */
    val _logger: Logger = LoggerFactory.getLogger(RemotePlaylistDetailsActivity::class.java)

    // -- Overrides ----------------------------------------------------------------------------------------------- //

    /**
     * {@inheritDoc}
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_remote_playlist_details)
        setDisplayHomeAsUpEnabled(true)

        // Obtain the user's playlist from the intent.
        val inputPlaylist = intent.getParcelableExtra<RemotePlaylist>(PLAYLIST)
        // Without a playlist extra the layout stays empty, no receiver is registered and the
        // download button has no listener.
        if (inputPlaylist != null) {
            _playlist = inputPlaylist

            // Update the title.
            title = _playlist.title

            // Runs after _playlist is assigned, because loadPlaylist reads the lateinit field and
            // would throw if it were unset.
            loadPlaylist()

            // Listen for playlist updates so that the activity can close when a playlist is imported
            // from another source.
            _localBroadcastReceiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context?, intent: Intent?) {
                    // A missing intent or extra counts as not external, so only updates explicitly
                    // flagged as external close the screen.
                    val external: Boolean = intent?.getBooleanExtra("playlistExternal", false) == true
                    if (external) finish() // Exit for a playlist import from another source.
                }
            }
            // Registered only on the playlist path, which is why onDestroy checks for null before
            // unregistering.
            LocalBroadcastManager.getInstance(this).registerReceiver(
                _localBroadcastReceiver!!, IntentFilter("playlistsUpdated")
            )
        }
    }

    /**
     * {@inheritDoc}
     */
    override fun onDestroy() {
        super.onDestroy()

        // The receiver is null when the activity started without a playlist extra; unregistering a
        // receiver that was never registered is skipped.
        if (_localBroadcastReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(_localBroadcastReceiver!!)
        }
    }

    // -- Private Functions --------------------------------------------------------------------------------------- //

    /**
     * Loads the playlist information into the views.
     */
    private fun loadPlaylist() {

        // Set the banner image.
        val imageView: FSImageView? = findViewById(R.id.remote_playlist_details_image_view)
        imageView?.setImageURL(_playlist.bannerURL)

        // Set the title.
        val titleTextView: TextView? = findViewById(R.id.remote_playlist_details_title_text_view)
        titleTextView?.text = _playlist.title

        // Set the sections.
        val sectionsTextView: TextView? = findViewById(R.id.remote_playlist_details_sections_text_view)
        sectionsTextView?.text = textForSectionCount(_playlist.sections)

        // Set the description.
        val descriptionTextView: TextView? = findViewById(R.id.remote_playlist_details_description_text_view)
        descriptionTextView?.text = _playlist.description

        // Create the click listener for the download button.
        val downloadButton: View = findViewById<Button>(R.id.remote_playlist_details_download_button)
        // Each tap starts a new download thread, so repeated taps may import the same playlist
        // more than once.
        downloadButton.setOnClickListener { downloadPlaylist() }
    }

    /**
     * Downloads the remote playlist.
     */
    private fun downloadPlaylist() {
        val fileURL: String? = _playlist.fileURL
        // A playlist without a file URL makes the button do nothing, with no message to the user.
        if (fileURL != null) {

            // Start a new thread to download the playlist.
            thread {
                try {

                    // Get the user agent to identify this app to the server.
                    val userAgent: String = NetworkHelper.getUserAgent()

                    // Create an http connection for the playlist URL.
                    val connection: HttpURLConnection = NetworkUtils.createUrlConnection(fileURL, userAgent)
                    connection.setRequestProperty("Accept", "text/xml")
                    connection.connect()

                    // Only handle the response if successful.
                    val responseCode: Int = connection.responseCode
                    // Any other status, including redirects that the connection did not follow, is
                    // logged and dropped without telling the user.
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        val playlistXML: String = FileUtils.read(connection.inputStream)

                        // Import the playlist on the main thread.
                        Handler(Looper.getMainLooper()).post {
                            val userContentManager: UserContentManager = Managers.get(UserContentManager::class.java)
                            userContentManager.importPlaylist(this, playlistXML, null)
                        }
                    } else {
                        val responseMessage: String = connection.responseMessage
                        _logger.error("failed to get remote playlists: $responseCode - $responseMessage")
                    }
                } catch (e: Exception) {
                    // Any failure, including a missing network or a read error, is only logged;
                    // the user sees no error.
                    _logger.error("failed to get remote playlist: ${e.message}")
                }

            }

        }
    }

    /**
     * Returns the text for the specified section count.
     * @param sections the section count to format
     * @return the text for the specified section count
     */
    private fun textForSectionCount(sections: Int): String? {
        return when (sections) {
            // Zero sections gives null, which leaves the sections text view empty.
            0 -> null
            1 -> getString(R.string.playlist_card_section_count_format, 1)
            else -> getString(R.string.playlist_card_section_count_format, sections)
        }
    }

}
