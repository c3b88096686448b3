package com.jalrafen.audiobible.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.os.IBinder;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import androidx.fragment.app.Fragment;

import com.jalrafen.audiobible.app.AudioService;
import com.jalrafen.audiobible.app.DownloadService;
import com.jalrafen.audiobible.app.SleepTimerService;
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
import org.robolectric.RuntimeEnvironment;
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
        Intent pick = shadowOf(init).getNextStartedActivityForResult().intent;
        assertEquals(LanguageSelectorActivity.class.getName(), pick.getComponent().getClassName());

        LanguageSelectorActivity selector = Robolectric.buildActivity(LanguageSelectorActivity.class, pick).setup().get();
        RecyclerView languages = find(selector.getWindow().getDecorView(), RecyclerView.class);
        ShadowLooper.idleMainLooper();
        languages.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        languages.layout(0, 0, 1080, 1920);
        languages.findViewHolderForAdapterPosition(0).itemView.performClick();
        selector.findViewById(com.jalrafen.audiobible.R.id.select_button).performClick();
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Activity.RESULT_OK, shadowOf(selector).getResultCode());
        shadowOf(init).receiveResult(pick, Activity.RESULT_OK, shadowOf(selector).getResultIntent());

        Intent restart = shadowOf(init).getNextStartedActivity();
        while (!InitActivity.class.getName().equals(restart.getComponent().getClassName())) {
            restart = shadowOf(init).getNextStartedActivity();
        }
        assertTrue(restart.hasExtra("new_app_language"));
        while (shadowOf(init).getNextStartedActivity() != null) {
            // what the first pass started is done with
        }
        InitActivity second = Robolectric.buildActivity(InitActivity.class, restart).setup().get();
        // MainActivity, with the guide on top of it after the language change
        Intent guide = waitForStart(second);
        Intent main = shadowOf(second).getNextStartedActivity();
        assertEquals(GuideActivity.class.getName(), guide.getComponent().getClassName());
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());

        bindRealService(AudioService.class);
        bindRealService(DownloadService.class);
        bindRealService(SleepTimerService.class);
        MainActivity mainActivity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        ShadowLooper.idleMainLooper();
        View screen = mainActivity.getWindow().getDecorView();
        screen.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 1080, 1920);
        List<String> texts = visibleTexts(screen);
        System.out.println("MainActivity shows: " + texts);
        assertTrue(texts.contains("Change language")); // the Home tab's menu, from R.raw.dynamic_menu
        List<Class<?>> tabs = new ArrayList<>();
        for (Fragment fragment : mainActivity.getSupportFragmentManager().getFragments()) {
            tabs.add(fragment.getClass());
        }
        assertTrue(tabs.containsAll(Arrays.asList(DynamicMenuFragment.class, PlayerFragment.class, SchedulesFragment.class,
                StudyOptionsContainerFragment.class, PlaylistsFragment.class, UserContentFragment.class, SearchFragment.class)));

        while (shadowOf(second).getNextStartedActivity() != null) {
            // likewise
        }
        InitActivity again = Robolectric.buildActivity(InitActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), waitForStart(again).getComponent().getClassName());
    }

    /** Robolectric, the host, binds no service by itself: hand the activities the real service's binder. */
    private static void bindRealService(Class<? extends Service> type) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, type);
        IBinder binder = Robolectric.buildService(type, intent).create().get().onBind(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), binder);
    }

    /** Runs the main looper while InitTask works in the background, until the activity starts another. */
    private static Intent waitForStart(Activity activity) throws InterruptedException {
        for (int i = 0; i < 600; i++) {
            ShadowLooper.idleMainLooper();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("nothing was started");
    }

    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        if (!view.isShown()) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(visibleTexts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
