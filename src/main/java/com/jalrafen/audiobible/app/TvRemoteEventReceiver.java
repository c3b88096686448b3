package com.jalrafen.audiobible.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.jalrafen.audiobible.activity.TvMediaPlaybackActivity;

/**
 * Broadcast receiver used to handle TV remote control events on Android TV devices.
 */
public class TvRemoteEventReceiver extends BroadcastReceiver {
	/**
	 * Static so that every receiver instance reaches the same activity. Set null to stop
	 * forwarding.
	 */
	private static TvMediaPlaybackActivity _activity;



	public static void setTargetActivity(final TvMediaPlaybackActivity activity) {
		_activity = activity;
	}


	@Override
	public void onReceive(final Context context, final Intent intent) {
		// Without a target activity there is nothing to handle the events
		if (_activity == null) {
			return;
		}

		if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
			final KeyEvent keyEvent = (KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

			if (keyEvent == null) {
				return;
			}

			// Forward key down and key up events to the activity
			if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
				// Handed to the activity as if it had received the key itself. The result is
				// ignored and the broadcast is not aborted.
				_activity.onKeyDown(keyEvent.getKeyCode(), keyEvent);
			}
			else if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
				_activity.onKeyUp(keyEvent.getKeyCode(), keyEvent);
			}
		}
	}
}
