/*
 * A bound service that counts a sleep timer down one unit per second and reports start, tick and
 * stop as local broadcasts. Clients reach it through SleepTimerServiceBinder and call startTimer
 * or stopTimer on the service. A generation counter lets a restarted timer silently retire the
 * callbacks of an earlier one.
 */
package com.jalrafen.audiobible.app;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class SleepTimerService extends Service {
	private SleepTimerServiceBinder _binder;
	private LocalBroadcastManager _lbm;

	private long _totalDuration;
	private long _remainingDuration;
	/**
	 * Incremented on every start; a queued callback whose captured generation differs does nothing
	 * and does not repost.
	 */
	private int _timerGeneration;

	public static final String ACTION_SLEEP_TIMER_STARTED = "sleepTimerStarted";
	public static final String ACTION_SLEEP_TIMER_TICKED = "sleepTimerTicked";
	public static final String ACTION_SLEEP_TIMER_STOPPED = "sleepTimerStopped";

	private final Intent _startIntent = new Intent(ACTION_SLEEP_TIMER_STARTED);
	private final Intent _tickIntent = new Intent(ACTION_SLEEP_TIMER_TICKED);
	private final Intent _stopIntent = new Intent(ACTION_SLEEP_TIMER_STOPPED);

	public SleepTimerService() {
	}


	@Override
	public void onCreate() {
		_binder = new SleepTimerServiceBinder(this);
		_lbm = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return _binder;
	}



	public boolean isTimerRunning() {
		return _remainingDuration > 0;
	}

	public long getTotalDuration() {
		return _totalDuration;
	}

	public long getRemainingDuration() {
		return _remainingDuration;
	}



	public void startTimer(final long duration) {
		if (isTimerRunning()) {
			return;
		}

		// Sent before duration is checked, so a zero or negative duration produces a start
		// broadcast followed at once by a stop.
		_lbm.sendBroadcast(_startIntent);

		if (duration > 0) {
			_totalDuration = duration;
			_remainingDuration = duration;

			// Uses the calling thread's looper, so startTimer must run on a thread that has one.
			final Handler handler = new Handler();
			final int generation = ++_timerGeneration;

			// Count down one unit per second until the timer runs out or is stopped
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (generation == _timerGeneration && isTimerRunning()) {
						tick();

						if (_remainingDuration > 0) {
							handler.postDelayed(this, 1000);
						}
						else {
							// With duration 3: ticks after 1 and 2 seconds broadcast remaining 2
							// and 1, and at 3 seconds remaining reaches 0, no tick is sent, and
							// this stop follows.
							stopTimer();
						}
					}
				}
			}, 1000);
		}
		else {
			stopTimer();
		}
	}


	/**
	 * The pending callback sees isTimerRunning false and stops on its next run, without any change
	 * to the generation.
	 */
	public void stopTimer() {
		_totalDuration = 0;
		_remainingDuration = 0;

		_lbm.sendBroadcast(_stopIntent);
	}


	private void tick() {
		_remainingDuration--;

		if (_remainingDuration > 0) {
			_lbm.sendBroadcast(_tickIntent);
		}
	}



	public static class SleepTimerServiceBinder extends Binder {
		private final SleepTimerService _service;


		public SleepTimerServiceBinder(final SleepTimerService service) {
			_service = service;
		}


		public SleepTimerService getService() {
			return _service;
		}
	}
}
