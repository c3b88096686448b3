/*
 * Changes the preferred language through the settings and follows the restart. The language
 * selector is built from the intent the settings screen started for a result, and its answer is
 * handed back to the settings screen. The app must then start InitActivity, which in turn starts
 * MainActivity. The restarted main screen must run with Spanish as its first locale.
 */
package com.jalrafen.audiobible.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.TestApp;
import com.jalrafen.audiobible.activity.GeneralSettingsActivity;
import com.jalrafen.audiobible.activity.InitActivity;
import com.jalrafen.audiobible.activity.LanguageSelectorActivity;
import com.jalrafen.audiobible.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** A language picked in the settings restarts the app in that language. */
@RunWith(RobolectricTestRunner.class)
public class LanguageChangeTest {
    @Test
    public void pickedLanguageRestartsTheAppInIt() throws Exception {
        MainActivity main = TestApp.startMain();
        GeneralSettingsActivity settings = SettingsScreen.open(main);

        SettingsScreen.tap(settings, "preferredLanguage");
        // The selector is started for a result; keeping the request intent lets the answer be
        // delivered back against it.
        Intent pick = shadowOf(settings).getNextStartedActivityForResult().intent;
        LanguageSelectorActivity selector = Robolectric.buildActivity(LanguageSelectorActivity.class, pick).setup().get();
        // The selector is laid out first, because findViewHolderForAdapterPosition only returns a
        // holder for a row that has been laid out.
        RecyclerView languages = TestApp.find(TestApp.layout(selector), RecyclerView.class);
        languages.findViewHolderForAdapterPosition(1).itemView.performClick(); // "es"
        selector.findViewById(R.id.select_button).performClick();
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Robolectric matches this result to the pending request by its intent and passes the
        // selector's result intent to the settings screen.
        shadowOf(settings).receiveResult(pick, Activity.RESULT_OK, shadowOf(selector).getResultIntent());

        Intent restart = TestApp.waitForStart(settings);
        assertEquals(InitActivity.class.getName(), restart.getComponent().getClassName());
        InitActivity init = Robolectric.buildActivity(InitActivity.class, restart).setup().get();
        Intent next = TestApp.waitForStart(init);
        // InitActivity may start other screens first, so intents are taken until one targets
        // MainActivity.
        while (!MainActivity.class.getName().equals(next.getComponent().getClassName())) {
            next = TestApp.waitForStart(init);
        }
        MainActivity again = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        View screen = TestApp.layout(again);
        assertEquals("es", again.getResources().getConfiguration().getLocales().get(0).getLanguage());
        // Prints the restarted screen's texts for inspection; nothing about them is asserted.
        System.out.println("MainActivity after the language change shows: " + TestApp.visibleTexts(screen));
    }
}
