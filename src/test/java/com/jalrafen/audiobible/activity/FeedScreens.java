package com.jalrafen.audiobible.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.view.View;

import com.jalrafen.audiobible.TestApp;
import com.jalrafen.audiobible.app.MediaPlayerService;
import com.jalrafen.audiobible.login.Accounts;
import com.jalrafen.standin.SignInStandIn;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/** What the feed tests share: the Home menu the org server hands out, clicks on what shows, waits. */
public final class FeedScreens {
    /**
     * Static helpers only; never built.
     */
    private FeedScreens() {
    }

    /**
     * The default organisation's Home menu on the org server, one section of buttons given as
     * title, action, value; the app fetches it at its start.
     */
    public static void homeMenu(String... buttons) throws Exception {
        JSONArray list = new JSONArray();
        // Buttons come as triples of title, action and value, so nine strings make three buttons;
        // a count that is not a multiple of three throws ArrayIndexOutOfBoundsException on the
        // last partial triple.
        for (int i = 0; i < buttons.length; i += 3) {
            list.put(new JSONObject().put("title", buttons[i]).put("action", buttons[i + 1]).put("value", buttons[i + 2]));
        }
        JSONObject menu = new JSONObject().put("layout", "default").put("sections", new JSONArray()
                .put(new JSONObject().put("title", "Media").put("buttons", list)));
        // The menu travels as a JSON string inside the asset, not as a nested object, hence
        // menu.toString().
        SignInStandIn.start().addOrganization("default", "Audio Bible", "", "2024-06-01",
                new JSONArray().put(new JSONObject().put("type", "dynamicMenu").put("asset", menu.toString())));
    }

    /** The app started, with the Home menu from the org server showing the first button. */
    public static MainActivity startWithMenu(String firstButton) throws Exception {
        MainActivity main = TestApp.startMain();
        // The menu arrives from the server after start, so the first button is waited for rather
        // than expected at once.
        until("the Home menu from the org server", () -> TestApp.visibleTexts(TestApp.layout(main)).contains(firstButton));
        return main;
    }

    public static void until(String what, BooleanSupplier done) throws InterruptedException {
        Accounts.until(what, done);
    }

    /** Taps what shows the text (or the nearest parent that takes taps). */
    public static void click(View screen, String text) {
        Accounts.click(screen, text);
    }

    /** Builds and shows the activity the given one started last. */
    public static <T extends Activity> T opened(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        // getNextStartedActivity takes the intent off the queue, so a second call returns the next
        // one, and the check is against whatever the caller started last.
        if (next == null || !type.getName().equals(next.getComponent().getClassName())) {
            throw new AssertionError("expected " + type.getSimpleName() + " to start, not " + next);
        }
        // setup() carries the activity through create, start and resume before its views are laid
        // out.
        T activity = Robolectric.buildActivity(type, next).setup().get();
        TestApp.layout(activity);
        return activity;
    }

    /** Robolectric binds no service: hand the media player the real MediaPlayerService's binder. */
    static void bindMediaPlayerService() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, MediaPlayerService.class);
        // The binder comes from a created MediaPlayerService, and is registered so that a
        // bindService with this intent receives it.
        IBinder binder = Robolectric.buildService(MediaPlayerService.class, intent).create().get().onBind(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, MediaPlayerService.class), binder);
    }
}
