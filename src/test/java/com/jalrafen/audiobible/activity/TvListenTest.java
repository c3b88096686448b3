package com.jalrafen.audiobible.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.TestApp;
import com.jalrafen.audiobible.data.settings.UserSettings;
import com.jalrafen.audiobible.fragment.ListenTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

/** On a television a user picks a chapter on the Bible tab and listens to it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "television", shadows = ListenTest.ShadowSpeedMediaPlayer.class)
public class TvListenTest {
    /** The picker's level on top (each level is laid over the one before). */
    private static View topLevel(TvFastPickerActivity picker) {
        // Every level stays in the fragment manager under the newer ones, so the last fragment is
        // the one on top and the one to click.
        java.util.List<androidx.fragment.app.Fragment> levels = picker.getSupportFragmentManager().getFragments();
        return levels.get(levels.size() - 1).requireView();
    }

    @Test
    public void listensToChapterPickedOnTv() throws Exception {
        ListenTest.writeBible();
        TvMainActivity main = TvBrowseTest.startTv();
        View screen = main.getWindow().getDecorView();
        TvBrowseTest.click(screen, main.getString(R.string.bible));
        TestApp.layout(main);
        ViewPager pager = main.findViewById(R.id.tv_main_view_pager);
        System.out.println("Bible tab shows: " + TestApp.visibleTexts(pager));

        // the position opens the fast picker: Genesis, chapter 2, verse 1
        TvBrowseTest.click(pager, "Genesis 1 : 1");
        // Clicking the position does not change it in place: it starts TvFastPickerActivity.
        Intent pick = shadowOf(main).getNextStartedActivity();
        assertEquals(TvFastPickerActivity.class.getName(), pick.getComponent().getClassName());
        TvFastPickerActivity picker = Robolectric.buildActivity(TvFastPickerActivity.class, pick).setup().get();
        TestApp.layout(picker);
        // Book, then chapter, then verse; each click lays a new level on top, so the top level is
        // fetched again after each layout.
        TvBrowseTest.click(topLevel(picker), "Gen");
        TestApp.layout(picker);
        TvBrowseTest.click(topLevel(picker), "2");
        TestApp.layout(picker);
        TvBrowseTest.click(topLevel(picker), "1");
        // Picking the verse finishes the picker with its result.
        assertTrue(picker.isFinishing());
        // The picker was built on its own, so its result is handed to the main screen here.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        ShadowLooper.idleMainLooper();
        TestApp.layout(main);
        System.out.println("Bible tab shows: " + TestApp.visibleTexts(pager));
        assertTrue(TestApp.visibleTexts(pager).contains("Genesis 2 : 1"));

        // play: the chapter's audio plays (chapter extras off: with them on, a verse whose mark is the
        // chapter's last but one plays on to the chapter's end, and GEN_2.tm has just two marks)
        UserSettings.setBoolean("playChapterExtras", false);
        // The setting is written before play, so this playback reads it.
        pager.findViewById(R.id.tv_bible_play_button).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(ListenTest.audioService().isPlaying());
        assertTrue(ListenTest.audioService().getAudioFile().endsWith("audio/web/GEN_2.mp3"));

        // the second timing mark passes: verse 2 is shown
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        TestApp.layout(main);
        assertTrue(TestApp.visibleTexts(pager).contains("Genesis 2 : 2"));

        // play again pauses
        pager.findViewById(R.id.tv_bible_play_button).performClick();
        // The same button toggles, so a second press while playing pauses.
        ShadowLooper.idleMainLooper();
        assertFalse(ListenTest.audioService().isPlaying());
    }
}
