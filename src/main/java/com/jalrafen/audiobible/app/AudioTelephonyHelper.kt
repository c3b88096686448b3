/*
 * Pauses the audio service when a call rings or is answered, and resumes the same track once the
 * phone goes idle. The service's isResumePlayback flag records whether the call interrupted
 * playback.
 */
package com.jalrafen.audiobible.app

import android.telephony.TelephonyManager

class AudioTelephonyHelper(private val audioService: AudioService) : TelephoneHelper(audioService.baseContext) {

    override fun handleCallStateChange(state: Int) {
        when (state) {
            TelephonyManager.CALL_STATE_RINGING,
            TelephonyManager.CALL_STATE_OFFHOOK -> {
                // Off-hook with nothing playing leaves the flag unchanged, so a ring that paused
                // playback still leads to a resume after the call ends.
                if (audioService.isPlaying) {
                    audioService.pause(true)
                    audioService.isResumePlayback = true
                } else if (state == TelephonyManager.CALL_STATE_RINGING) {
                    audioService.isResumePlayback = false
                }
            }
            TelephonyManager.CALL_STATE_IDLE -> {
                if (audioService.isResumePlayback && !audioService.isPlaying) {
                    audioService.play(
                        audioService.currentTrack,
                        audioService.analyticsCategory,
                        audioService.analyticsLabel,
                        audioService.analyticsExtra
                    )
                }
                // The flag is cleared after every idle event, so a later idle event does not
                // restart playback.
                audioService.isResumePlayback = false
            }
        }
    }
}
