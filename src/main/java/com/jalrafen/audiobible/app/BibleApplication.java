package com.jalrafen.audiobible.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalrafen.audiobible.BuildConfig;
import com.jalrafen.audiobible.data.settings.AppSettings;
import com.jalrafen.audiobible.data.settings.UserSettings;
import com.jalrafen.audiobible.manager.Managers;

/**
 * The app's Application: holds the app context for the code that has no other, sets up AppSettings
 * and UserSettings before any activity runs, and tells the managers when the app enters the background or foreground
 * (local broadcasts "enteredBackground" and "enteredForeground").
 */
public class BibleApplication extends Application implements Application.ActivityLifecycleCallbacks {
    /**
     * Null until onCreate runs. It holds the application context, not an activity.
     */
    public static Context context;
    private static BibleApplication application;
    /**
     * Counts started activities that are not yet stopped. Only the lifecycle callbacks change it.
     */
    private static int startedActivities;

    public static Context getContext() {
        return context;
    }

    public static BibleApplication getApplication() {
        return application;
    }

    public static String getVersion() {
        return BuildConfig.VERSION_NAME;
    }

    public static String getPlatform() {
        return "android";
    }

    public static boolean isInBackground() {
        // Before any activity has started, the count is 0, so the app counts as in the background.
        return startedActivities == 0;
    }

    /**
     * Starts the app anew from its launcher activity, closing every screen it has open; the managers are shut
     * down first, so the launcher activity builds them again (e.g. on the newly chosen storage location).
     */
    public static void restart() {
        Managers.shutdownManagers();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // NEW_TASK is needed to start an activity from a non-activity context. CLEAR_TASK closes
        // the screens of the existing task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        application = this;
        context = getApplicationContext();
        // Settings are ready before any activity is created and before the lifecycle callbacks
        // run.
        AppSettings.initialize();
        UserSettings.initialize();
        registerActivityLifecycleCallbacks(this);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Post-increment fires only on the change from 0 to 1. Moving between screens starts the
        // new one before stopping the old, so the count stays above 0.
        if (startedActivities++ == 0) {
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("enteredForeground"));
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Pre-decrement fires only when the last started activity stops.
        if (--startedActivities == 0) {
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("enteredBackground"));
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
