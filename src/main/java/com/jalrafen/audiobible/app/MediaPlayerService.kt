/*
 * Hosts an ExoPlayer in a foreground service that clients reach through the binder returned on
 * bind. Binding puts the service in the foreground with a media-style notification. The binder
 * then builds the player with resetExoPlayer, exposes the player and its track selector, and
 * updates the notification text through setCurrentTrackTitle. The service and binder share the
 * player, the selector and the track title, and the player exists only after resetExoPlayer has
 * run. Destroying the service releases the player and removes the notification.
 */
package com.jalrafen.audiobible.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Binder
import android.os.Build
import android.os.IBinder
import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat
import androidx.media.app.NotificationCompat.MediaStyle
import com.jalrafen.audiobible.R
import com.jalrafen.audiobible.activity.MediaPlayerActivity
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector

class MediaPlayerService : Service(){

    private
    val CHANNEL_ID = "media_playback_channel"

    private
    var exoPlayer: ExoPlayer? = null

    private
    var trackSelector: DefaultTrackSelector? = null

    private
    var currentTrack = ""

    /**
     * Each bind posts the foreground notification again and returns a new binder object, but every
     * binder works on the same service state.
     */
    override fun onBind(intent: Intent): IBinder? {
        startForeground()
        return VideoServiceBinder()
    }

    override fun onCreate(){
        super.onCreate()
        // No player is built here, so exoPlayer stays null until the binder's resetExoPlayer
        // assigns one.
    }

    override fun onDestroy(){
        super.onDestroy()
        releaseExoPlayer()
        stopForeground()
    }


    private fun releaseExoPlayer(){
        if (exoPlayer != null){
            exoPlayer?.release()
        }
        exoPlayer = null
        return
    }

    /**
     * Each call builds a fresh adaptive track selector and stores it in trackSelector, so
     * exoTrackSelector returns the selector of the most recently built player.
     */
    private fun createPlayer(): ExoPlayer {
        trackSelector = DefaultTrackSelector(this, AdaptiveTrackSelection.Factory())
        val renderersFactory = DefaultRenderersFactory(this)
        val exoPlayer = ExoPlayer.Builder(this, renderersFactory)
            .setTrackSelector(trackSelector!!)
            .build()

        // With playWhenReady set, playback starts as soon as a client prepares media on the
        // player, without a separate play call.
        exoPlayer.playWhenReady = true

        return exoPlayer
    }

    private
    fun stopForeground() {
        stopForeground(true)
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager)
            .cancel(NOTIFICATION_ID)
    }

    private
    fun startForeground() {
        startForeground(NOTIFICATION_ID, notification)
    }


    /**
     * The notification is rebuilt on every read, so its content text picks up the latest
     * currentTrack whenever startForeground posts it again.
     */
    private
    val notification: Notification
        get() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                createChannel()
            }
            val builder =
                NotificationCompat.Builder(applicationContext, CHANNEL_ID)

            // Choose intent to launch on notification selection:
            val actionIntent = Intent(applicationContext, MediaPlayerActivity::class.java)

            // A fixed request code with FLAG_UPDATE_CURRENT reuses one pending intent across
            // rebuilds, and FLAG_IMMUTABLE satisfies the mutability flag that newer Android
            // versions require.
            val notificationIntent = PendingIntent.getActivity(
                applicationContext, 22220, actionIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            val notification = builder
                .setLargeIcon(BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher))
                .setSmallIcon(R.drawable.ic_media_play)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentTitle(getString(R.string.app_name_full))
                .setContentText(currentTrack)
                .setContentIntent(notificationIntent)
            notification.setStyle(
                MediaStyle()
                    .setShowCancelButton(false)
            )
            return notification.build()
        }

    @RequiresApi(Build.VERSION_CODES.O)
    private
    fun createChannel() {
        val notificationManager: NotificationManager =
            getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        val name = "Media playback"
        val description = "Media playback controls"
        val importance = NotificationManager.IMPORTANCE_LOW
        val mChannel = NotificationChannel(CHANNEL_ID, name, importance)
        mChannel.description = description
        mChannel.setShowBadge(false)
        mChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        notificationManager.createNotificationChannel(mChannel)
    }


    inner class VideoServiceBinder : Binder(){

        val exoTrackSelector : DefaultTrackSelector?
            get() = trackSelector

        val exoPlayerInstance: ExoPlayer?
            get() = exoPlayer

        fun releasePlayer(){
            releaseExoPlayer()
        }

        /**
         * Any previous player is released before its replacement is created, so the service holds
         * one player at a time. Clients must call this before exoPlayerInstance returns a player.
         */
        fun resetExoPlayer(){
            exoPlayer?.release()
            exoPlayer = createPlayer()
        }

        /**
         * A null title keeps the previous text, and the notification is posted again in both cases
         * so the current text is shown.
         */
        fun setCurrentTrackTitle(trackTitle: String?) {
            if(trackTitle != null){
                currentTrack = trackTitle
            }
            startForeground()
        }
    }

    companion object
    {
        private const val NOTIFICATION_ID = 617211426
    }
}
