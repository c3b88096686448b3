package com.jalrafen.audiobible.app;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Binds one client (a screen or helper) to the shared AudioService. Each helper has an audio type
 * ("bibleAudio", "resourceAudio"), which it loads its audio under, so a client can tell whether
 * the audio in the service is its own. Every audio notification the service broadcasts is passed
 * to the client, whatever its type.
 */
public class AudioServiceHelper {

    public interface IAudioServiceHelper {
        void onAudioServiceConnected();
        void onAudioServiceDisconnected();

        /**
         * @param command      the service's command, e.g. "audioPlaying", "audioPaused", "audioNext"
         * @param audioType    the type of the audio loaded in the service
         * @param trackName    the track's display name
         * @param audioID      the id the audio was loaded under
         * @param audioTag     the tag the audio was loaded with
         * @param lastPosition the player's position in ms when the command was sent
         */
        void onAudioServiceCommand(String command, String audioType, String trackName, String audioID, String audioTag, int lastPosition);
    }

    private final Logger _logger = LoggerFactory.getLogger(AudioServiceHelper.class);

    private final String _audioType;
    /**
     * Connect may replace the client, so each callback reads the current one.
     */
    private IAudioServiceHelper _client;
    private AudioService _service;
    private boolean _bound;
    private BroadcastReceiver _receiver;

    private String _analyticsCategory;
    private String _analyticsLabel;
    private Bundle _analyticsExtra;

    /**
     * Between connect and disconnect _service is null, so every service call checks it first.
     */
    private final android.content.ServiceConnection _connection = new android.content.ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            _service = ((AudioService.AudioServiceBinder) binder).getService();
            if (_client != null) {
                _client.onAudioServiceConnected();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            _service = null;
            if (_client != null) {
                _client.onAudioServiceDisconnected();
            }
        }
    };

    public AudioServiceHelper(IAudioServiceHelper client, String audioType) {
        _client = client;
        _audioType = audioType;
    }

    /**
     * Binds to the audio service (creating it if needed) and starts passing its notifications to
     * the client. Calling it again while connected only replaces the client.
     */
    public void Connect(Context context, IAudioServiceHelper client) {
        _client = client;

        // One receiver per Connect–Disconnect cycle. It reads _client when a broadcast arrives, so
        // replacing the client needs no new registration.
        if (_receiver == null) {
            _receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context ctx, Intent intent) {
                    if (_client != null) {
                        _client.onAudioServiceCommand(
                                intent.getStringExtra(AudioService.ACTION_AUDIO_COMMAND),
                                intent.getStringExtra(AudioService.ACTION_AUDIO_CURRENT_TYPE),
                                intent.getStringExtra(AudioService.ACTION_AUDIO_CURRENT_TRACK),
                                intent.getStringExtra(AudioService.ACTION_AUDIO_CURRENT_ID),
                                intent.getStringExtra(AudioService.ACTION_AUDIO_CURRENT_TAG),
                                intent.getIntExtra(AudioService.ACTION_AUDIO_LAST_POSITION, 0));
                    }
                }
            };
            LocalBroadcastManager.getInstance(context).registerReceiver(_receiver, new IntentFilter(AudioService.ACTION_AUDIO_NOTIFICATION));
        }

        if (!_bound) {
            // If bindService returns false, _bound stays false and the next Connect tries again.
            _bound = context.bindService(new Intent(context, AudioService.class), _connection, Context.BIND_AUTO_CREATE);
        }
    }

    public void Disconnect(Context context) {
        if (_receiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(_receiver);
            _receiver = null;
        }

        if (_bound) {
            // unbindService throws IllegalArgumentException for a connection that is not bound,
            // hence the flag.
            context.unbindService(_connection);
            _bound = false;
        }

        // An explicit unbind does not call onServiceDisconnected, so the reference is cleared
        // here.
        _service = null;
    }

    /**
     * Loads a file under this helper's audio type. The analytics values are kept for play().
     * Returns false when the service is not connected or the file cannot be loaded.
     */
    public boolean load(String file, String audioID, String audioTag, String analyticsCategory, String analyticsLabel, Bundle analyticsExtra, boolean autoHandleNotificationEvents) {
        if (_service == null) {
            return false;
        }

        // The analytics values are kept even if the load below fails. The next play() uses them
        // either way.
        _analyticsCategory = analyticsCategory;
        _analyticsLabel = analyticsLabel;
        _analyticsExtra = analyticsExtra;

        try {
            // The service now holds this helper's type. Helpers of other types then get false from
            // isMyAudioTypeLoaded().
            _service.load(file, _audioType, audioID, audioTag, autoHandleNotificationEvents);
            return true;
        } catch (IOException e) {
            _logger.error("Unable to load " + file, e);
            return false;
        }
    }

    public void play(int position, String friendlyName) {
        if (_service != null) {
            _service.play(position, friendlyName, _analyticsCategory, _analyticsLabel, _analyticsExtra);
        }
    }

    public void pause(boolean sendNotification) {
        if (_service != null) {
            // With sendNotification false, playback pauses without an "audioPaused" broadcast.
            _service.pause(sendNotification);
        }
    }

    /**
     * Pauses whatever the service plays and reports it ("audioPaused").
     */
    public void pausePlaying() {
        pause(true);
    }

    /**
     * Stops playback, removes the player notification and unloads the audio.
     */
    public void stopPlaying() {
        if (_service != null) {
            _service.stop();
            _service.unload();
        }
    }

    public boolean isMyAudioTypeLoaded() {
        // _audioType must not be null.
        return _service != null && _audioType.equals(_service.getAudioType());
    }

    public boolean isMyAudioLoaded(String audioID) {
        // A null audioID never matches.
        return isMyAudioTypeLoaded() && audioID != null && audioID.equals(_service.getAudioID());
    }

    public boolean isMyAudioPlaying(String audioID) {
        return isMyAudioLoaded(audioID) && _service.isPlaying();
    }

    public boolean isPlaying() {
        return _service != null && _service.isPlaying();
    }

    public String getCurrentAudioID() {
        return _service != null ? _service.getAudioID() : null;
    }

    public int getCurrentPosition() {
        // Returns 0 when not connected, the same as a track at its start.
        return _service != null ? _service.getCurrentPosition() : 0;
    }

    public void setCurrentPosition(int position) {
        if (_service != null) {
            _service.setCurrentPosition(position);
        }
    }

    public int getDuration() {
        return _service != null ? _service.getDuration() : 0;
    }

    public void updateTrack(String friendlyName) {
        if (_service != null) {
            _service.updateTrack(friendlyName);
        }
    }
}
