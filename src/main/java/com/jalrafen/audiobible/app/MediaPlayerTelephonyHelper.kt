/*
 * When a call rings or is answered, pauses the activity's bound player by clearing playWhenReady.
 * This happens only if playback has started and the player is set to play, and this helper does
 * not resume playback when the call ends.
 */
package com.jalrafen.audiobible.app

import android.telephony.TelephonyManager
import com.jalrafen.audiobible.activity.MediaPlayerActivity

class MediaPlayerTelephonyHelper(private val mediaActivity: MediaPlayerActivity) :
    TelephoneHelper(mediaActivity) {

    override fun handleCallStateChange(state: Int) {
        when (state) {
            TelephonyManager.CALL_STATE_RINGING,
            TelephonyManager.CALL_STATE_OFFHOOK -> {
                if (mediaActivity.playbackStarted
                    && mediaActivity.service?.exoPlayerInstance != null
                    && mediaActivity.service!!.exoPlayerInstance!!.playWhenReady) {
                    mediaActivity.service!!.exoPlayerInstance!!.playWhenReady = false
                }
            }
        }
    }
}
