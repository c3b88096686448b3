/*
 * Writes a one-section playlist file to the cache, opens the app with a VIEW intent on it, and
 * walks the start from InitActivity through to MainActivity. It confirms the import dialog, then
 * checks that the playlist plays on the Bible tab, is listed on the Playlists tab and has been
 * copied into the app's playlists folder. The startWith helper holds the start-up sequence and is
 * shared with other tests.
 */
package com.jalrafen.audiobible.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.TestApp;
import com.jalrafen.audiobible.data.settings.UserSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Import: a playlist file opened with the app (VIEW, file:) starts it through InitActivity;
 * MainActivity imports it after the user's OK, plays it on the Bible tab and lists it on the
 * Playlists tab.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistImportTest {
    @Test
    public void openedPlaylistFileIsImportedAndPlayed() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "Creation.pl2");
        // The playlist's name, Creation, is what the dialog, the player title and the stored file
        // name are checked against; its one section holds Genesis 1:3.
        Files.write(file.toPath(), ("<playlist><name>Creation</name><uuid>5b0c1e2a-0000-4000-8000-000000000001</uuid>"
                + "<playlistSections><section><name>Light</name><sectionVerses><v><text>Genesis 1:3</text></v></sectionVerses>"
                + "</section></playlistSections></playlist>").getBytes(StandardCharsets.UTF_8));

        MainActivity main = startWith(new Intent(Intent.ACTION_VIEW, Uri.fromFile(file)));
        AlertDialog imported = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.imported_msg_format, "Creation"), shadowOf(imported).getMessage().toString());
        imported.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The idle runs the import and play work the OK button posts.
        ShadowLooper.idleMainLooper();

        TestApp.layout(main);
        assertEquals("Creation - Genesis 1:3",
                ((TextView) main.getBibleTabFragment().requireView().findViewById(R.id.player_position_text_view)).getText().toString());
        main.findViewById(R.id.main_tab_playlists).performClick();
        assertTrue(TestApp.visibleTexts(TestApp.layout(main)).contains("Creation"));
        // The imported file is stored under the playlist's name in the files folder.
        assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), "playlists/Creation.pl2").isFile());
    }

    /** TestApp.startMain with the intent the app was opened with. */
    static MainActivity startWith(Intent intent) throws InterruptedException {
        // The preferred language is set before InitActivity is built, so it starts with English
        // already chosen.
        UserSettings.setString("preferredLanguage", "en");
        InitActivity init = Robolectric.buildActivity(InitActivity.class, intent).setup().get();
        Intent next = TestApp.waitForStart(init);
        // InitActivity may start other screens first, so it waits through each one until
        // MainActivity's intent arrives, and that intent, still carrying the opened file, is used
        // to build it.
        while (!MainActivity.class.getName().equals(next.getComponent().getClassName())) {
            next = TestApp.waitForStart(init);
        }
        // The real services are bound before MainActivity is built.
        TestApp.bindRealServices();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        TestApp.layout(main);
        return main;
    }
}
