/*
 * Picks the first screen of the playlists area, once per fresh start: a playlist import when the
 * intent carries one, the sections of one playlist when a known UUID is passed, or else the full
 * playlist list. Each path except the import pushes exactly one fragment.
 */
package com.jalrafen.audiobible.activity;

import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.data.usercontent.Playlist;
import com.jalrafen.audiobible.data.usercontent.UserContentManager;
import com.jalrafen.audiobible.fragment.PlaylistsFragment;
import com.jalrafen.audiobible.fragment.PlaylistsSectionsFragment;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.util.FileUtils;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Displays the user's playlists in a list.
 */
public class PlaylistsActivity extends BaseFragmentActivity
{
    public static final String TAG = "tag";
    public static final String PLAYLIST_UUID = "playlist_uuid";

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        setGAScreenName("Playlists");
        setContentView(R.layout.activity_generic_fragment);
        setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.playlists_title);

        // Layout and title are set on every creation, but fragments are pushed only on a fresh
        // start; with saved state the method returns here.
        if (isFinishing() || savedInstanceState != null)
        {
            return;
        }

        if (intent != null)
        {
            UserContentManager ucm = Managers.get(UserContentManager.class);

            if (ucm.isPlaylistImportIntent(intent))
            {
                // A playlist is being imported. Read the data from the intent and import them now.

                Uri data = intent.getData();

                try
                {
                    // The URI stays in the local variable, while the intent's own copy is cleared
                    // before the file is read.
                    intent.setData(null);

                    ContentResolver resolver = getContentResolver();
                    // The file is opened read-only; an IOException thrown here or while reading
                    // lands in the catch below, and then nothing is imported.
                    ParcelFileDescriptor selectedFileDescriptor = resolver.openFileDescriptor(data, "r");
                    FileDescriptor fileDescriptor = selectedFileDescriptor.getFileDescriptor();

                    InputStream stream = new FileInputStream(fileDescriptor);

                    String playlistData = FileUtils.readText(stream);

                    // The whole file is passed as one string. No fragment is pushed on this path.
                    ucm.importPlaylist(this, playlistData, null);
                }
                catch (IOException e)
                {
                    // TODO: error handling.
                }
            }
            else
            {
                String playlistUUID = intent.getStringExtra(PLAYLIST_UUID);

                Playlist playlist = null;

                // TextUtils.isEmpty treats both a missing extra (null) and an empty string as no
                // UUID, so the lookup runs only with a non-empty value.
                if (!TextUtils.isEmpty(playlistUUID))
                {
                    playlist = ucm.getPlaylist(playlistUUID);
                }

                if (playlist != null)
                {
                    PlaylistsSectionsFragment fragment = new PlaylistsSectionsFragment();
                    Bundle args = new Bundle();
                    // The fragment's argument key is "playlistUUID", which is not this activity's
                    // PLAYLIST_UUID value "playlist_uuid".
                    args.putString("playlistUUID", playlistUUID);
                    fragment.setArguments(args);

                    push(fragment, playlist.getName(), false);
                }
                else
                {
                    // Reached when no UUID was passed or no playlist matches it.
                    PlaylistsFragment fragment = new PlaylistsFragment();

                    intent.getStringExtra(TAG);

                    push(fragment, "", false);
                }
            }
        }
        else
        {
            // With no intent at all, the playlist list is shown.
            PlaylistsFragment fragment = new PlaylistsFragment();
            push(fragment, "", false);
        }
    }
}
