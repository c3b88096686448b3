/*
 * Passes headphone-unplug (audio becoming noisy) and media button broadcasts to a single static
 * listener, and ignores every broadcast while no listener is set.
 */
package com.jalrafen.audiobible.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;

/**
 * Broadcast receiver used to get Media Button and Audio Becoming Noisy broadcasts.
 */
public class MediaButtonReceiver extends BroadcastReceiver {
	public interface MediaKeyPressedListener {
		void onHandleAudioBecomingNoisy();
		boolean onHandleMediaKey(final int mediaKeyCode);
	}

	/**
	 * Static because the platform may create a new receiver for each broadcast; passing null to
	 * setListener disconnects it.
	 */
	private static MediaKeyPressedListener _listener;


	public static void setListener(final MediaKeyPressedListener listener) {
		_listener = listener;
	}


	@Override
	public void onReceive(final Context context, final Intent intent) {
		if (_listener == null) {
			return;
		}

		if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
			_listener.onHandleAudioBecomingNoisy();
			return;
		}
		else if (!Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
			return;
		}

		final KeyEvent keyEvent = (KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

		if (keyEvent == null) {
			return;
		}

		// value from KeyEvent
		// KEYCODE_MEDIA_PLAY_PAUSE
		// KEYCODE_MEDIA_NEXT
		// KEYCODE_MEDIA_PREVIOUS
		// KEYCODE_MEDIA_PLAY
		// KEYCODE_MEDIA_PAUSE
		final int action = keyEvent.getAction();
		// Only key-down is passed on, so each press reaches the listener once instead of twice.
		if (action == KeyEvent.ACTION_DOWN) {
			if (_listener.onHandleMediaKey(keyEvent.getKeyCode())) {
				// Only ordered broadcasts can be aborted; when the listener returns true,
				// receivers of lower priority do not get the key.
				if (isOrderedBroadcast()) {
					abortBroadcast();
				}
			}
		}
	}
}
