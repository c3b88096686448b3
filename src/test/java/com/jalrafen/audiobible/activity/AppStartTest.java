/*
 * Drives a fresh install's first start through the real screens under Robolectric, handing each
 * started intent to the next activity by hand. InitActivity's request for a result leads to
 * LanguageSelectorActivity. The selector's result intent is fed back to InitActivity, which
 * restarts itself with the new_app_language extra. The second InitActivity then starts
 * GuideActivity and MainActivity, whose tabs and texts are checked once the real services are
 * bound. Intents still queued on a shadow are drained before the next step, so later reads see
 * only new starts.
 */
package com.jalrafen.audiobible.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import androidx.fragment.app.Fragment;

import com.jalrafen.audiobible.TestApp;
import com.jalrafen.audiobible.fragment.DynamicMenuFragment;
import com.jalrafen.audiobible.fragment.PlayerFragment;
import com.jalrafen.audiobible.fragment.PlaylistsFragment;
import com.jalrafen.audiobible.fragment.SchedulesFragment;
import com.jalrafen.audiobible.fragment.SearchFragment;
import com.jalrafen.audiobible.fragment.StudyOptionsContainerFragment;
import com.jalrafen.audiobible.fragment.UserContentFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The app's start as a user meets it on a fresh install: InitActivity asks for a language, builds the
 * managers, then opens MainActivity with its tabs; a second start goes straight to MainActivity.
 * Prints what MainActivity shows (the README's start command runs this class).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void firstStartChoosesLanguageThenOpensMainWithItsTabs() throws Exception {
        InitActivity init = Robolectric.buildActivity(InitActivity.class).setup().get();
        // The picker is started for a result, so it is read with getNextStartedActivityForResult.
        // The same intent is handed back through receiveResult further down.
        Intent pick = shadowOf(init).getNextStartedActivityForResult().intent;
        assertEquals(LanguageSelectorActivity.class.getName(), pick.getComponent().getClassName());

        LanguageSelectorActivity selector = Robolectric.buildActivity(LanguageSelectorActivity.class, pick).setup().get();
        RecyclerView languages = TestApp.find(selector.getWindow().getDecorView(), RecyclerView.class);
        ShadowLooper.idleMainLooper();
        // A RecyclerView creates no view holders until it is measured and laid out. Without this
        // step, findViewHolderForAdapterPosition(0) returns null and the click below throws.
        languages.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        languages.layout(0, 0, 1080, 1920);
        // The first row is chosen, whatever language it holds, so the test depends on the list's
        // order only through index 0.
        languages.findViewHolderForAdapterPosition(0).itemView.performClick();
        selector.findViewById(com.jalrafen.audiobible.R.id.select_button).performClick();
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Activity.RESULT_OK, shadowOf(selector).getResultCode());
        // Robolectric passes no result between activities by itself. The selector's result is
        // therefore handed to InitActivity by hand, with the intent it was requested with.
        shadowOf(init).receiveResult(pick, Activity.RESULT_OK, shadowOf(selector).getResultIntent());

        // InitActivity may start other activities first, and the loop skips them until the restart
        // of InitActivity itself. If no such restart is queued, getNextStartedActivity returns
        // null and the loop ends in a NullPointerException.
        Intent restart = shadowOf(init).getNextStartedActivity();
        while (!InitActivity.class.getName().equals(restart.getComponent().getClassName())) {
            restart = shadowOf(init).getNextStartedActivity();
        }
        assertTrue(restart.hasExtra("new_app_language"));
        while (shadowOf(init).getNextStartedActivity() != null) {
            // what the first pass started is done with
        }
        // Built from the restart intent, so this second pass sees the new_app_language extra.
        InitActivity second = Robolectric.buildActivity(InitActivity.class, restart).setup().get();
        // MainActivity, with the guide on top of it after the language change
        Intent guide = TestApp.waitForStart(second);
        // The shadow hands out starts in the order they were made, guide first and then main. Main
        // is read without waiting, since it is queued along with the guide.
        Intent main = shadowOf(second).getNextStartedActivity();
        assertEquals(GuideActivity.class.getName(), guide.getComponent().getClassName());
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());

        // Registered before MainActivity is built, so that any bind made during setup finds the
        // real binders.
        TestApp.bindRealServices();
        MainActivity mainActivity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        // The returned decor view, measured at 1080 by 1920, is the root whose shown texts are
        // collected.
        View screen = TestApp.layout(mainActivity);
        List<String> texts = TestApp.visibleTexts(screen);
        System.out.println("MainActivity shows: " + texts);
        assertTrue(texts.contains("Change language")); // the Home tab's menu, from R.raw.dynamic_menu
        List<Class<?>> tabs = new ArrayList<>();
        // The check below uses containsAll, so extra fragments held by the activity's manager do
        // not make it fail.
        for (Fragment fragment : mainActivity.getSupportFragmentManager().getFragments()) {
            tabs.add(fragment.getClass());
        }
        assertTrue(tabs.containsAll(Arrays.asList(DynamicMenuFragment.class, PlayerFragment.class, SchedulesFragment.class,
                StudyOptionsContainerFragment.class, PlaylistsFragment.class, UserContentFragment.class, SearchFragment.class)));

        while (shadowOf(second).getNextStartedActivity() != null) {
            // likewise
        }
        // A plain third start with the language already saved stands for a later launch: it goes
        // to MainActivity with no picker.
        InitActivity again = Robolectric.buildActivity(InitActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), TestApp.waitForStart(again).getComponent().getClassName());
    }
}
