/*
 * Lets the user choose a sleep-timer length, start or stop the timer, and watch the remaining
 * time. onCreate builds the views and binds to SleepTimerService. When the binding arrives, the
 * service's running state decides whether onTimerStarted or onTimerStopped sets up the screen.
 * From then on, local broadcasts named sleepTimerStarted, sleepTimerTicked and sleepTimerStopped
 * call the same handlers, and each handler reads the total and remaining durations back from the
 * bound service. onDestroy releases the receiver and the binding that bindTimerService created.
 */
package com.jalrafen.audiobible.activity;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.app.ServiceConnection;
import com.jalrafen.audiobible.app.SleepTimerService;
import com.jalrafen.audiobible.util.TimeUtils;
import com.jalrafen.audiobible.widget.PercentageIndicatorView;

import java.util.ArrayList;
import java.util.List;

public class SleepTimerActivity extends BaseActivity implements View.OnClickListener
{
    /**
     * Step in minutes between spinner choices. onClick also uses it to turn a spinner position
     * back into minutes. createAdapter starts its list at 5 and steps by this value, so position p
     * lists 5 + p * step minutes, while onClick computes (p + 1) * step; the two agree only while
     * the start value equals the step.
     */
    private static final int TIMER_INTERVAL_MINUTES = 5;

    private PercentageIndicatorView _percentageView;
    private View _timeSpinnerContainer;
    private Spinner _timeSpinner;
    private TextView _countdownTextView;
    private Button _startButton;
    private Button _stopButton;

    private SleepTimerService _sleepTimerService;
    private ServiceConnection _sleepTimerServiceConnection;
    private LocalBroadCastReceiver _localBroadcastReceiver;

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sleep_timer);

        setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.sleep_timer_title);

        _percentageView = findViewById(R.id.sleep_timer_percentage_view);
        _timeSpinnerContainer = findViewById(R.id.sleep_timer_spinner_container);
        _timeSpinner = findViewById(R.id.sleep_timer_spinner);
        _timeSpinner.setAdapter(createAdapter());

        // Tapping anywhere on the container opens the spinner's dropdown, not only a tap on the
        // spinner itself.
        _timeSpinnerContainer.setOnClickListener(v ->
        {
            if (_timeSpinner != null)
                _timeSpinner.performClick();
        });

        _countdownTextView = findViewById(R.id.sleep_timer_countdown_text_view);

        _startButton = findViewById(R.id.sleep_timer_start_button);
        _startButton.setOnClickListener(this);

        _stopButton = findViewById(R.id.sleep_timer_stop_button);
        _stopButton.setOnClickListener(this);

        bindTimerService();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // The receiver and the connection are both created in bindTimerService, which onCreate
        // always calls, so both exist by the time they are released here.
        LocalBroadcastManager.getInstance(SleepTimerActivity.this).unregisterReceiver(_localBroadcastReceiver);

        unbindService(_sleepTimerServiceConnection);
    }

    @Override
    public void onClick(final View v)
    {
        if (v.getId() == R.id.sleep_timer_start_button)
        {
            // Turns the spinner position into seconds. Position 0 gives (0 + 1) * 5 * 60 = 300,
            // and position 3 gives 4 * 5 * 60 = 1200 seconds, which is the 20 minutes listed
            // fourth. This requires _sleepTimerService to have been set by onServiceConnected.
            _sleepTimerService.startTimer((_timeSpinner.getSelectedItemPosition() + 1)
                    * TIMER_INTERVAL_MINUTES * 60);

            finish();
        }
        else if (v.getId() == R.id.sleep_timer_stop_button)
        {
            _sleepTimerService.stopTimer();
        }
    }

    /**
     * Switches to countdown mode: hides the picker, shows the countdown, enables only Stop, then
     * draws the current remaining time.
     */
    private void onTimerStarted()
    {
        _timeSpinnerContainer.setVisibility(View.GONE);
        _countdownTextView.setVisibility(View.VISIBLE);

        _startButton.setEnabled(false);
        _stopButton.setEnabled(true);

        updateCountdown();
    }

    private void onTimerTicked()
    {
        updateCountdown();
    }

    /**
     * Restores picker mode and empties the progress indicator. It makes no service call, so it
     * works the same before or after binding.
     */
    private void onTimerStopped()
    {
        _timeSpinnerContainer.setVisibility(View.VISIBLE);
        _countdownTextView.setVisibility(View.GONE);

        _percentageView.setPercentage(0.0f);

        _startButton.setEnabled(true);
        _stopButton.setEnabled(false);
    }

    private SpinnerAdapter createAdapter()
    {
        List<Integer> minuteOptions = new ArrayList<>();

        // Produces 5, 10, ..., 120, which is 24 entries, each a minute count shown as a spinner
        // item.
        for (int i = 5; i <= 120; i += TIMER_INTERVAL_MINUTES)
            minuteOptions.add(i);

        return new ArrayAdapter<Integer>(this, R.layout.spinner_item, minuteOptions);
    }

    private void updateCountdown()
    {
        // Until the connection is delivered there is nothing to show; onServiceConnected syncs later.
        if (_sleepTimerService == null)
            return;

        long total = _sleepTimerService.getTotalDuration();
        long remaining = _sleepTimerService.getRemainingDuration();

        // Fraction of time left. For example, 600 seconds remaining of 1200 total gives 0.5.
        _percentageView.setPercentage((float) remaining / (float) total);
        _countdownTextView.setText(TimeUtils.secondsToDurationString(remaining));
    }

    /**
     * Creates the service connection and the single broadcast receiver. The three registrations
     * each use a one-action IntentFilter, and all share that receiver.
     */
    private void bindTimerService()
    {
        _sleepTimerServiceConnection = new ServiceConnection()
        {
            @Override
            public void onServiceConnected(final ComponentName name, final IBinder service)
            {
                SleepTimerService.SleepTimerServiceBinder binder = (SleepTimerService.SleepTimerServiceBinder)service;

                _sleepTimerService = binder.getService();

                // Brings the screen in line with the service's current state, so opening this
                // screen while a timer runs shows the countdown at once.
                if (_sleepTimerService.isTimerRunning())
                    onTimerStarted();
                else
                    onTimerStopped();
            }
        };

        Intent serviceIntent = new Intent(this, SleepTimerService.class);

        bindService(serviceIntent, _sleepTimerServiceConnection, BIND_AUTO_CREATE);

        _localBroadcastReceiver = new LocalBroadCastReceiver();

        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);

        localBroadcastManager.registerReceiver(_localBroadcastReceiver,
                new IntentFilter("sleepTimerStarted"));

        localBroadcastManager.registerReceiver(_localBroadcastReceiver,
                new IntentFilter("sleepTimerTicked"));

        localBroadcastManager.registerReceiver(_localBroadcastReceiver,
                new IntentFilter("sleepTimerStopped"));
    }

    private class LocalBroadCastReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            // The action strings must match the filters registered in bindTimerService. Any other
            // action matches no case and is ignored.
            switch (intent.getAction())
            {
                case "sleepTimerStarted":
                    onTimerStarted();
                    break;

                case "sleepTimerTicked":
                    onTimerTicked();
                    break;

                case "sleepTimerStopped":
                    onTimerStopped();
                    break;
            }
        }
    }
}
