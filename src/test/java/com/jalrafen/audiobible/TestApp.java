package com.jalrafen.audiobible;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalrafen.audiobible.activity.InitActivity;
import com.jalrafen.audiobible.activity.MainActivity;
import com.jalrafen.audiobible.app.AudioService;
import com.jalrafen.audiobible.app.DownloadService;
import com.jalrafen.audiobible.app.SleepTimerService;
import com.jalrafen.audiobible.data.settings.UserSettings;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** Starts the app as its launcher does, for the tests of each job, and reads what a screen shows. */
public final class TestApp {
    private TestApp() {
    }

    /** An install whose language was chosen before: InitActivity builds the managers and opens MainActivity. */
    public static MainActivity startMain() throws InterruptedException {
        return startMainScreen().get();
    }

    /** As startMain, with the screen's controller, e.g. to close the screen. */
    public static ActivityController<MainActivity> startMainScreen() throws InterruptedException {
        UserSettings.setString("preferredLanguage", "en");
        InitActivity init = Robolectric.buildActivity(InitActivity.class).setup().get();
        Intent next = waitForStart(init);
        while (!MainActivity.class.getName().equals(next.getComponent().getClassName())) {
            next = waitForStart(init);
        }
        bindRealServices();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
        layout(main.get());
        return main;
    }

    /** Robolectric, the host, binds no service by itself: hand the activities the real services' binders. */
    public static void bindRealServices() {
        bindRealService(AudioService.class);
        bindRealService(DownloadService.class);
        bindRealService(SleepTimerService.class);
    }

    private static void bindRealService(Class<? extends Service> type) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, type);
        IBinder binder = Robolectric.buildService(type, intent).create().get().onBind(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), binder);
    }

    /** Runs the main looper while background work goes on, until the activity starts another. */
    public static Intent waitForStart(Activity activity) throws InterruptedException {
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

    /** Lays the activity's window out on a phone-sized screen, as the device would before the user looks. */
    public static View layout(Activity activity) {
        ShadowLooper.idleMainLooper();
        View screen = activity.getWindow().getDecorView();
        screen.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 1080, 1920);
        return screen;
    }

    public static <T extends View> T find(View view, Class<T> type) {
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

    /** The texts a user sees in the view tree. */
    public static List<String> visibleTexts(View view) {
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
