/*
 * Static queries about the running device, each answered from the application context's resources
 * or system services, the build constants, or AppCompat's default night mode. Only isDarkMode
 * combines sources: it checks the app-level night mode first and falls back to the system
 * configuration.
 */
package com.jalrafen.audiobible.util;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;

import androidx.appcompat.app.AppCompatDelegate;

import com.jalrafen.audiobible.app.BibleApplication;

public class DeviceUtils {

    public enum Orientation {
        UNKNOWN,
        PORTRAIT,
        LANDSCAPE
    }

    public static boolean isKindleDevice() {
        return Build.MANUFACTURER.equalsIgnoreCase("Amazon");
    }

    public static int getDisplayDensity() {
        return BibleApplication.getContext().getResources().getDisplayMetrics().densityDpi;
    }

    public static boolean isTablet() {
        Configuration configuration = BibleApplication.getContext().getResources().getConfiguration();
        // Uses the smallest width in dp, so the answer does not change with rotation; a smallest
        // width of 600 counts as a tablet, 480 does not.
        return configuration.smallestScreenWidthDp >= 533;
    }

    public static boolean isTv() {
        UiModeManager uiModeManager = (UiModeManager) BibleApplication.getContext().getSystemService(Context.UI_MODE_SERVICE);
        return uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    public static boolean supportsDarkMode() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    public static boolean isDarkMode() {
        if (supportsDarkMode()) {
            int nightModeFlags = AppCompatDelegate.getDefaultNightMode();
            // An app-level mode of unspecified or follow-system defers to the system uiMode; any
            // explicit mode is decided below.
            if (nightModeFlags == AppCompatDelegate.MODE_NIGHT_UNSPECIFIED || nightModeFlags == AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM) {
                // Query system for night mode.
                int uiMode = BibleApplication.getContext().getResources().getConfiguration().uiMode;
                int nightMode = (uiMode & Configuration.UI_MODE_NIGHT_MASK);
                return nightMode == Configuration.UI_MODE_NIGHT_YES;
            }

            // Only an explicit MODE_NIGHT_YES means dark here; MODE_NIGHT_NO and the auto modes
            // yield false.
            return nightModeFlags == AppCompatDelegate.MODE_NIGHT_YES;
        }

        // Below Android 10 (API 29) the result is false whatever the app or system setting.
        return false;
    }

    public static boolean supportsExoPlayer() {
        return true;
    }

}
