/*
 * Builds a two-chapter Genesis Bible on disk and drives its playback from the Bible tab under
 * Robolectric. Simulated time is advanced by idling the main looper, and the media player shadow
 * reports every file as 6 s long. So crossing a timing mark changes the shown verse, and running
 * past 6 s ends the chapter. The test then checks the headset button, a ringing call,
 * fast-forward, previous chapter and the media Next key against the bound AudioService and the
 * saved position. writeBible and audioService are public so other tests can reuse the same Bible
 * and service.
 */
package com.jalrafen.audiobible.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.IBinder;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.TestApp;
import com.jalrafen.audiobible.activity.MainActivity;
import com.jalrafen.audiobible.app.AudioService;
import com.jalrafen.audiobible.app.MediaButtonReceiver;
import com.jalrafen.audiobible.data.bible.BiblePosition;
import com.jalrafen.audiobible.data.settings.UserSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

/**
 * A user plays a chapter on the Bible tab; the verse shown follows the timing marks, the
 * controls, media buttons and a phone call act on the playback, and the next chapter follows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ListenTest.ShadowSpeedMediaPlayer.class)
public class ListenTest {
    /** Robolectric's MediaPlayer keeps no playback speed (a device's player always has one). */
    @Implements(MediaPlayer.class)
    public static class ShadowSpeedMediaPlayer extends ShadowMediaPlayer {
        /**
         * Starts as a fresh PlaybackParams, so a read before any set still returns an object, not
         * null.
         */
        private PlaybackParams _params = new PlaybackParams();

        @Implementation
        protected PlaybackParams getPlaybackParams() {
            return _params;
        }

        @Implementation
        protected void setPlaybackParams(PlaybackParams params) {
            // Stores the caller's object as given; later reads return the same instance.
            _params = params;
        }
    }

    /** Genesis 1 and 2 with their timing marks and (downloaded) audio, each file 6 s long. */
    public static void writeBible() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Every path below sits under the app's files directory, where the app looks for installed
        // Bibles and downloaded audio.
        File bible = new File(app.getFilesDir(), "bibles/web");
        write(new File(bible, "info.def"), "{\"version\": 1, \"id\": \"en_web\", \"name\": \"World English Bible\","
                + " \"translation\": \"web\", \"language\": \"English\", \"free_books\": [\"0\"], \"audio_formats\": [\".mp3\"]}");
        write(new File(bible, "bible.def"), "{\"testaments\": [{\"name\": \"Old Testament\", \"audio\": true, \"books\": [{\"name\": \"Genesis\","
                + " \"short\": \"Gen\", \"standardname\": \"Genesis\", \"chapters\": ["
                + "{\"index\": 1, \"versecount\": 3, \"textfile\": \"GEN_1.html\", \"tmfile\": \"GEN_1.tm\", \"audiofile\": \"web/GEN_1.mp3\"},"
                + "{\"index\": 2, \"versecount\": 2, \"textfile\": \"GEN_2.html\", \"tmfile\": \"GEN_2.tm\", \"audiofile\": \"web/GEN_2.mp3\"}]}]}]}");
        // Three verses to match the chapter's versecount of 3 and its three timing marks.
        write(new File(bible, "text/GEN_1.html"), verse("01001001", 1, "In the beginning.") + verse("01001002", 2, "And the earth.")
                + verse("01001003", 3, "Let there be light."));
        write(new File(bible, "text/GEN_2.html"), verse("01002001", 1, "Thus the heavens.") + verse("01002002", 2, "And on the seventh day."));
        // Marks in seconds: verse 1 starts at 0 s, verse 2 at 2 s, verse 3 at 4 s; chapter 2's
        // verse 2 starts at 3 s.
        write(new File(bible, "tm/GEN_1.tm"), "0.0\n2.0\n4.0");
        write(new File(bible, "tm/GEN_2.tm"), "0.0\n3.0");
        // Placeholder bytes; the shadow player never decodes them.
        write(new File(app.getFilesDir(), "audio/web/GEN_1.mp3"), "mp3");
        write(new File(app.getFilesDir(), "audio/web/GEN_2.mp3"), "mp3");
        // MediaInfo(duration, preparation delay): every source lasts 6000 ms and is prepared at
        // once, so Genesis 1's verse 3 runs from 4000 to 6000 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(6000, 0));
        // Selects the Bible whose id info.def declares.
        UserSettings.setString("currentBible", "en_web");
    }

    private static String verse(String id, int number, String text) {
        return "<verse id=\"" + id + "\"><verse_number>" + number + "</verse_number> <verse_body>" + text + "</verse_body></verse>\n";
    }

    private static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** The AudioService the app's screens are bound to. */
    public static AudioService audioService() {
        Application app = RuntimeEnvironment.getApplication();
        // A one-element array lets the anonymous connection hand the binder's service back out.
        AudioService[] service = new AudioService[1];
        app.bindService(new Intent(app, AudioService.class), new android.content.ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service[0] = ((AudioService.AudioServiceBinder) binder).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // The connection callback is delivered through the main looper; without this idle the
        // method returns null.
        ShadowLooper.idleMainLooper();
        return service[0];
    }

    private static void pressMediaKey(int keyCode) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON).setClass(app, MediaButtonReceiver.class);
        intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        // Explicitly targets MediaButtonReceiver, and the pending delivery runs on the idle below.
        app.sendBroadcast(intent);
        ShadowLooper.idleMainLooper();
    }

    private static void play(Duration time) {
        // Advances the main looper's clock by the given time, running every task due within it, as
        // playback time passing.
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    @Test
    public void playsChapterWithSyncedVerseAndControls() throws Exception {
        writeBible();
        // Granted before MainActivity starts, so the permission is already held when the app sets
        // up.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        MainActivity main = TestApp.startMain();
        View player = main.getBibleTabFragment().requireView();
        TextView title = player.findViewById(R.id.player_position_text_view);
        AudioService audio = audioService();
        System.out.println("shows: " + title.getText());
        assertTrue(title.getText().toString().endsWith("1:1"));

        player.findViewById(R.id.player_play_button).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(audio.isPlaying());
        assertTrue(audio.getAudioFile().endsWith("audio/web/GEN_1.mp3"));

        // the second timing mark passes: verse 2 is selected
        play(Duration.ofMillis(2100));
        // 2100 ms passes the 2.0 s mark, so verse 2 is shown.
        assertTrue(title.getText().toString().endsWith("1:2"));

        // the headset button pauses; the position is kept
        pressMediaKey(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertFalse(audio.isPlaying());
        // The saved verse is zero-based: the shown 1:2 is stored as 1.
        assertEquals(1, UserSettings.getObject("currentBiblePosition", BiblePosition.class).verse);

        // play resumes at the verse; a call pauses, its end resumes
        player.findViewById(R.id.player_play_button).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(audio.isPlaying());
        // Play resumes at verse 2's mark, 2000 ms, not at the 2100 ms where it paused; the 50 ms
        // delta allows for timing slack.
        assertEquals(2000, audio.getCurrentPosition(), 50);
        TelephonyManager telephony = (TelephonyManager) audio.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        ShadowLooper.idleMainLooper();
        assertFalse(audio.isPlaying());
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        ShadowLooper.idleMainLooper();
        assertTrue(audio.isPlaying());

        // fast-forward goes to verse 3 and plays from its mark
        player.findViewById(R.id.player_fast_forward_button).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(title.getText().toString().endsWith("1:3"));
        // Verse 3's mark is 4.0 s, so the player seeks to 4000 ms.
        assertEquals(4000, audio.getCurrentPosition(), 50);

        // at the chapter's end the next one plays
        play(Duration.ofMillis(2100));
        assertTrue(title.getText().toString().endsWith("2:1"));
        assertTrue(audio.isPlaying());
        assertTrue(audio.getAudioFile().endsWith("audio/web/GEN_2.mp3"));
        // The saved chapter is zero-based as well: chapter 2 is stored as 1.
        assertEquals(1, UserSettings.getObject("currentBiblePosition", BiblePosition.class).chapter);

        // previous from the player, next from a media button
        player.findViewById(R.id.player_previous_chapter_button).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(title.getText().toString().endsWith("1:1"));
        assertTrue(audio.getAudioFile().endsWith("GEN_1.mp3"));
        // pressMediaKey idles the looper itself, so the title is already updated for the check
        // below.
        pressMediaKey(KeyEvent.KEYCODE_MEDIA_NEXT);
        assertTrue(title.getText().toString().endsWith("2:1"));
        assertTrue(audio.isPlaying());
    }
}
