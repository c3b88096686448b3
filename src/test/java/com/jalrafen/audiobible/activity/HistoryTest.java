/*
 * Writes a Bible and one playlist file, opens chapters through the Bible tab's next and previous
 * buttons and by playing the playlist, then checks the rows of the History screen and that a row
 * reopens its chapter. Robolectric only records started activities, so each intent the app starts
 * is taken from the shadow and delivered by hand, through onNewIntent or by building the activity
 * with it.
 */
package com.jalrafen.audiobible.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.TestApp;
import com.jalrafen.audiobible.fragment.ListenTest;
import com.jalrafen.audiobible.fragment.UserContentFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/** The chapters a user opens (in a playlist, under its name) are listed under History, newest first, and a row reopens its chapter. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
    /**
     * Only the list's current child views are searched, so the row must be laid out; the first
     * child whose texts contain the text is clicked, and a miss fails with every visible text.
     */
    private static void clickRow(ViewGroup list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (TestApp.visibleTexts(list.getChildAt(i)).contains(text)) {
                list.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError("no row " + text + " in " + TestApp.visibleTexts(list));
    }

    @Test
    public void listsOpenedChaptersAndReopensOne() throws Exception {
        ListenTest.writeBible();
        File playlists = new File(RuntimeEnvironment.getApplication().getFilesDir(), "playlists");
        // The playlists folder has to exist before the file is written into it.
        playlists.mkdirs();
        PlaylistShareTest.write(new File(playlists, "Mine.pl2"), "Mine", "5b0c1e2a-0000-4000-8000-000000000004", "");
        MainActivity main = TestApp.startMain();
        main.findViewById(R.id.main_tab_bible).performClick();
        // Next, then previous, gives the history two chapter changes before the playlist is
        // played.
        main.findViewById(R.id.player_next_chapter_button).performClick();
        main.findViewById(R.id.player_previous_chapter_button).performClick();
        main.findViewById(R.id.main_tab_playlists).performClick(); // the playlist played from its card
        TestApp.layout(main);
        // Clicking the first on-device playlist card starts MainActivity with the playlist, and
        // that intent is fed back on the next line.
        TestApp.find(PlaylistEditTest.onDevice(main).requireView(), RecyclerView.class).findViewHolderForAdapterPosition(0).itemView.performClick();
        main.onNewIntent(shadowOf(main).getNextStartedActivity());

        main.findViewById(R.id.main_tab_user_content).performClick();
        TestApp.layout(main);
        RecyclerView sections = null;
        // Every fragment is searched, since the user-content tab's fragment is found by its type.
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof UserContentFragment) {
                sections = TestApp.find(fragment.requireView(), RecyclerView.class);
            }
        }
        clickRow(sections, main.getString(R.string.history_activity_title));
        // The History row starts HistoryActivity, which is checked here and then built from that
        // same intent.
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(HistoryActivity.class.getName(), open.getComponent().getClassName());

        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class, open).setup().get();
        RecyclerView list = TestApp.find(TestApp.layout(history), RecyclerView.class);
        List<String> texts = TestApp.visibleTexts(list);
        System.out.println("History shows: " + texts);
        // Newest first, so Genesis 2:1, reached by the next button before the others, comes last.
        assertEquals(Arrays.asList("Genesis 1:1", "1 In the beginning.", "Mine", "Genesis 1:1", "1 In the beginning.",
                "Genesis 2:1", "1 Thus the heavens."), texts);

        clickRow(list, "Genesis 2:1");
        Intent reopen = shadowOf(history).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), reopen.getComponent().getClassName());
        // The reopen intent goes through the instrumentation's callActivityOnNewIntent, and the
        // idle lets the posted position change reach the player's text.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(main, reopen);
        ShadowLooper.idleMainLooper();
        assertEquals("Genesis 2:1", ((TextView) main.findViewById(R.id.player_position_text_view)).getText().toString());
        assertTrue(main.findViewById(R.id.main_tab_bible).isActivated());
    }
}
