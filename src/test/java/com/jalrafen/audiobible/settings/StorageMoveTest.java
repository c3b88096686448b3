/*
 * Moves the app's data to the external files directory and back through the settings. After each
 * move it checks where the Bible and user content directories exist and which path the current
 * Bible reports. Each move goes through moveTo, which reads the storage row, picks a choice in the
 * dialog and confirms it. moveTo then follows the restart from InitActivity to a new MainActivity
 * and returns it for the next move.
 */
package com.jalrafen.audiobible.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.TestApp;
import com.jalrafen.audiobible.activity.GeneralSettingsActivity;
import com.jalrafen.audiobible.activity.InitActivity;
import com.jalrafen.audiobible.activity.MainActivity;
import com.jalrafen.audiobible.data.bible.Library;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

/** A storage location picked in the settings gets a copy of the Bible and the user's data, and back; the old copy stays. */
@RunWith(RobolectricTestRunner.class)
public class StorageMoveTest {
    @Test
    public void dataIsCopiedToTheCardAndBack() throws Exception {
        // the device has a mounted card
        File card = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        ShadowEnvironment.setExternalStorageState(card, Environment.MEDIA_MOUNTED);
        File internal = RuntimeEnvironment.getApplication().getFilesDir();
        MainActivity main = TestApp.startMain();

        // With the data on internal storage, choice 1 moves it to the card. Afterwards both trees
        // exist on the card, the internal kjv copy remains, and the current Bible path is under
        // the card.
        main = moveTo(main, R.string.storage_type_internal, 1);
        assertTrue(new File(card, "bibles/kjv").isDirectory());
        assertTrue(new File(card, "user_content").isDirectory());
        assertTrue(new File(internal, "bibles/kjv").isDirectory());
        assertEquals(new File(card, "bibles/kjv").getPath(), Library.manager().getCurrentBible().getPath());

        // Choice 0 brings the data back: the current Bible path is internal again and the card
        // copy still exists. The activity returned by this call is not used further.
        moveTo(main, R.string.storage_type_external, 0);
        assertTrue(new File(internal, "bibles/kjv").isDirectory());
        assertTrue(new File(internal, "user_content").isDirectory());
        assertTrue(new File(card, "bibles/kjv").isDirectory());
        assertEquals(new File(internal, "bibles/kjv").getPath(), Library.manager().getCurrentBible().getPath());
    }

    /** Settings → Storage location (showing where the data is now) → the choice → Yes (copy); the app restarts. */
    private static MainActivity moveTo(MainActivity main, int shownNow, int choice) throws Exception {
        GeneralSettingsActivity settings = SettingsScreen.open(main);
        // Before the location is changed, the row must show where the data is now.
        assertTrue(TestApp.visibleTexts(SettingsScreen.row(settings, "storageLocation")).contains(settings.getString(shownNow)));
        SettingsScreen.tap(settings, "storageLocation");
        ShadowLooper.idleMainLooper();
        // This dialog is the framework AlertDialog, so its item list is read with getListView and
        // the item is clicked by its position.
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        items.performItemClick(items.getChildAt(choice), choice, items.getItemIdAtPosition(choice));
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // Confirming restarts the app through InitActivity, which may start other screens before
        // MainActivity; only the MainActivity intent is built and laid out.
        Intent restart = TestApp.waitForStart(settings);
        assertEquals(InitActivity.class.getName(), restart.getComponent().getClassName());
        InitActivity init = Robolectric.buildActivity(InitActivity.class, restart).setup().get();
        Intent next = TestApp.waitForStart(init);
        while (!MainActivity.class.getName().equals(next.getComponent().getClassName())) {
            next = TestApp.waitForStart(init);
        }
        MainActivity again = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        TestApp.layout(again);
        return again;
    }
}
