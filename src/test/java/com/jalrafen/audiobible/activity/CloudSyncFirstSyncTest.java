package com.jalrafen.audiobible.activity;

import static com.jalrafen.audiobible.login.Accounts.until;
import static org.junit.Assert.assertNotNull;

import android.os.Environment;

import com.jalrafen.audiobible.TestApp;
import com.jalrafen.audiobible.data.usercontent.UserContentManager;
import com.jalrafen.audiobible.login.Accounts;
import com.jalrafen.standin.UserContentStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Cloud sync's first sync after sign-in sends local content that has no sync record yet.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudSyncFirstSyncTest {
    /** A user of an earlier version of the app signs in: the playlists it left go up on the first sync. */
    @Test
    public void earlierPlaylistReachesServerOnFirstSync() throws Exception {
        UserContentStandIn server = UserContentStandIn.start();
        // A playlist in the folder an earlier version of the app kept on shared storage, taken in at start.
        File earlier = new File(Environment.getExternalStorageDirectory(), "AudioBible/playlists");
        earlier.mkdirs();
        Files.write(new File(earlier, "Light.pl2").toPath(), ("<playlist><name>Light</name><uuid>5b0c1e2a-0000-4000-8000-000000000002</uuid>"
                + "<playlistSections><section><name>Day one</name><sectionVerses><v><text>Genesis 1:3</text></v></sectionVerses>"
                + "</section></playlistSections></playlist>").getBytes(StandardCharsets.UTF_8));
        TestApp.startMain();
        assertNotNull(UserContentManager.manager().getPlaylist("5b0c1e2a-0000-4000-8000-000000000002"));

        Accounts.signIn("naomi@example.org", "mara", "Naomi", "Judah"); // the first sync
        until("the server holds the playlist", () ->
                server.items("naomi@example.org", "playlist").containsKey("5b0c1e2a-0000-4000-8000-000000000002"));
    }
}
