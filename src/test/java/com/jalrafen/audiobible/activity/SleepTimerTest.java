/*
 * Plays the Bible written by ListenTest with a 20-minute media duration, then drives
 * SleepTimerActivity from the player menu while advancing the main looper's clock. A timer stopped
 * early must leave playback running. A 10-minute timer must stop playback between minute 9 and
 * 10:01. A timer screen opened while a timer runs must show the remaining time once its late
 * service connection arrives. openTimer builds each timer screen from the intent that the menu row
 * launches.
 */
package com.jalrafen.audiobible.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.TestApp;
import com.jalrafen.audiobible.app.AudioService;
import com.jalrafen.audiobible.app.ServiceConnection;
import com.jalrafen.audiobible.app.SleepTimerService;
import com.jalrafen.audiobible.fragment.ListenTest;
import com.jalrafen.audiobible.fragment.PlayerMenuTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * A sleep timer set from the player's menu ends the playback when its time is up; its screen
 * opened again shows the running timer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ListenTest.ShadowSpeedMediaPlayer.class)
public class SleepTimerTest {
    private static SleepTimerActivity openTimer(MainActivity main) {
        Intent open = PlayerMenuTest.clickMenuRow(main, main.getString(R.string.sleep_timer_title));
        return Robolectric.buildActivity(SleepTimerActivity.class, open).setup().get();
    }

    @Test
    public void playbackStopsWhenTimeIsUp() throws Exception {
        ListenTest.writeBible();
        // Twenty minutes is longer than any timer here, so only a timer can stop the playback.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(20 * 60 * 1000, 0));
        MainActivity main = TestApp.startMain();
        AudioService audio = ListenTest.audioService();
        main.findViewById(R.id.main_tab_bible).performClick();
        main.findViewById(R.id.player_play_button).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(audio.isPlaying());

        // a timer cancelled before its time leaves the playback alone
        SleepTimerActivity timer = openTimer(main);
        timer.findViewById(R.id.sleep_timer_start_button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        // The timer is stopped from a fresh screen after one minute. Five more minutes, six in
        // all, outlast the five-minute timer, so playback still running shows that the stop took
        // effect.
        openTimer(main).findViewById(R.id.sleep_timer_stop_button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        assertTrue(audio.isPlaying());

        timer = openTimer(main);
        ((Spinner) timer.findViewById(R.id.sleep_timer_spinner)).setSelection(1); // 10 minutes
        timer.findViewById(R.id.sleep_timer_start_button).performClick();
        // Starting a timer closes its screen.
        assertTrue(timer.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(9));
        assertTrue(audio.isPlaying());
        // 9 minutes plus 61 seconds is 10:01, just past the 10-minute timer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertFalse(audio.isPlaying());

        // the screen opened while a timer runs shows it, though the host connects the service late
        openTimer(main).findViewById(R.id.sleep_timer_start_button).performClick(); // 5 minutes
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        // Binds to SleepTimerService directly to capture its binder for the late connection below.
        Application app = RuntimeEnvironment.getApplication();
        ComponentName component = new ComponentName(app, SleepTimerService.class);
        IBinder[] binder = new IBinder[1];
        app.bindService(new Intent(app, SleepTimerService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                binder[0] = service;
            }
        }, Context.BIND_AUTO_CREATE);
        ShadowLooper.idleMainLooper();
        // From here on, bindService calls for this service do not connect by themselves, so the
        // new timer screen's binding waits until the test connects it.
        shadowOf(app).declareComponentUnbindable(component);
        timer = openTimer(main);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // ticks come first
        List<android.content.ServiceConnection> bound = shadowOf(app).getBoundServiceConnections();
        // The latest bound connection is the one the new timer screen registered; connecting it
        // with the saved binder plays the late host connection.
        bound.get(bound.size() - 1).onServiceConnected(component, binder[0]);

        TextView countdown = timer.findViewById(R.id.sleep_timer_countdown_text_view);
        assertTrue(countdown.isShown());
        // The 5-minute timer has run 30 seconds plus the 2 seconds of ticks, and 5:00 minus 0:32
        // leaves 4:28. The start button is disabled while the timer runs.
        assertEquals("4:28", countdown.getText().toString());
        assertFalse(timer.findViewById(R.id.sleep_timer_start_button).isEnabled());
    }
}
