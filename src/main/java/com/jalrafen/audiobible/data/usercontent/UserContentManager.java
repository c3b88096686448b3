/*
 * Stores a user's bookmarks, highlights, notes and tags in a local SQLite database, and stores
 * playlists as serialized files in a folder. A playlists table gives each playlist file a numeric
 * row id so that tags can point at it. The constructor only records paths, so initialize must run
 * before use: it opens or upgrades the database, converts legacy bookmarks, loads playlist files
 * into memory and listens for sync broadcasts. Each change passes through a few synchronized
 * database helpers and then sends a local broadcast. Unless the change came from the server, it
 * also hands the item and its tags to the sync manager.
 */
package com.jalrafen.audiobible.data.usercontent;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.util.Xml;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.app.BibleApplication;
import com.jalrafen.audiobible.data.bible.Bible;
import com.jalrafen.audiobible.data.bible.BiblePosition;
import com.jalrafen.audiobible.data.bible.Library;
import com.jalrafen.audiobible.data.sync.SyncManager;
import com.jalrafen.audiobible.manager.IManager;
import com.jalrafen.audiobible.manager.ManagerHelper;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.storage.StorageManager;
import com.jalrafen.audiobible.util.AnalyticsTracker;
import com.jalrafen.audiobible.util.FileUtils;
import com.jalrafen.audiobible.util.VerseUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Works as a lifecycle manager found through Managers. All reads and writes share the single
 * _database handle and the in-memory _playlists list, so initialize has to succeed before other
 * calls do anything useful.
 */
public class UserContentManager extends UserContentHelper implements IManager {
    /**
     * Receivers filter on these string values rather than on the constant names.
     * ACTION_PLAYLIST_ADDED is sent with the value playlistsUpdated, so a listener must register
     * for that value to hear about added playlists.
     */
    public static final String ACTION_BOOKMARKS_UPDATED = "bookmarksUpdated";
    public static final String ACTION_HIGHLIGHTS_UPDATED = "highlightsUpdated";
    public static final String ACTION_USER_NOTES_UPDATED = "userNotesUpdated";
    public static final String ACTION_CONTENT_TAGS_UPDATED = "contentTagsUpdated";
    public static final String ACTION_TAGS_UPDATED = "tagsUpdated";
    public static final String ACTION_PLAYLIST_ADDED = "playlistsUpdated";
    public static final String ACTION_PLAYLIST_REMOVED = "playlistRemoved";
    public static final String ACTION_PLAYLIST_REFRESH = "playlistsRefresh";
    /**
     * Extra keys on playlist broadcasts, filled only by the three-argument sendNotification: the
     * playlist UUID and whether the playlist came from an outside import.
     */
    public static final String PLAYLIST_EXTERNAL = "playlistExternal";
    public static final String PLAYLIST_UUID = "playlistUUID";

    /**
     * Every query tests only sort == SORT_ASC, so SORT_DESC or any other integer gives descending
     * order.
     */
    public static final int SORT_ASC = 0;
    public static final int SORT_DESC = 1;

    /**
     * These values are stored in tag_map.content_type, and removeOrphanedTagMaps repeats them as
     * the literals 0 to 3. Renumbering them would orphan existing map rows and make that cleanup
     * delete the wrong rows.
     */
    private static final int BOOKMARK_TYPE_ID = 0;
    private static final int HIGHLIGHT_TYPE_ID = 1;
    private static final int USER_NOTE_TYPE_ID = 2;
    private static final int PLAYLIST_TYPE_ID = 3;

    private static final String USER_CONTENT_DB = "usercontent.db";

    private static final String PLAYLISTS_TABLE = "playlists";
    private static final String PLAYLISTS_ID_COLUMN = "id";
    private static final String PLAYLISTS_FILE_ID_COLUMN = "file_id";
    private static final String PLAYLISTS_FILE_NAME_COLUMN = "file_name";
    /**
     * file_id holds the playlist UUID and file_name holds its file name, and both are unique.
     * Because of that, re-inserting a known playlist through insertItem is ignored and the
     * playlist keeps its original row id, which tag maps point at.
     */
    private static final String PLAYLISTS_CREATE_SQL = "CREATE TABLE IF NOT EXISTS playlists" +
            " (" +
            PLAYLISTS_ID_COLUMN + " INTEGER PRIMARY KEY ASC AUTOINCREMENT, " +
            PLAYLISTS_FILE_ID_COLUMN + " TEXT UNIQUE NOT NULL, " +
            PLAYLISTS_FILE_NAME_COLUMN + " TEXT UNIQUE NOT NULL" +
            ")";

    private static final String BOOKMARKS_TABLE = "bookmarks";
    private static final String BOOKMARKS_ID_COLUMN = "id";
    private static final String BOOKMARKS_POSITION_COLUMN = "position";
    private static final String BOOKMARKS_TEXT_COLUMN = "text";
    private static final String BOOKMARKS_CREATED_COLUMN = "created";
    private static final String BOOKMARKS_MODIFIED_COLUMN = "modified";
    /**
     * position holds the standardized position title, and it is unique, so there is at most one
     * bookmark per position. insertOrUpdateItem depends on this when it matches rows by position.
     */
    private static final String BOOKMARKS_CREATE_SQL = "CREATE TABLE IF NOT EXISTS bookmarks" +
            " (" +
            BOOKMARKS_ID_COLUMN + " INTEGER PRIMARY KEY ASC AUTOINCREMENT, " +
            BOOKMARKS_POSITION_COLUMN + " TEXT UNIQUE NOT NULL, " +
            BOOKMARKS_TEXT_COLUMN + " TEXT, " +
            BOOKMARKS_CREATED_COLUMN + " INTEGER NOT NULL, " +
            BOOKMARKS_MODIFIED_COLUMN + " INTEGER NOT NULL" +
            ")";

    private static final String HIGHLIGHTS_TABLE = "highlights";
    private static final String HIGHLIGHTS_ID_COLUMN = "id";
    private static final String HIGHLIGHTS_POSITION_COLUMN = "position";
    private static final String HIGHLIGHTS_COLOR_COLUMN = "color";
    private static final String HIGHLIGHTS_CREATED_COLUMN = "created";
    private static final String HIGHLIGHTS_MODIFIED_COLUMN = "modified";
    /**
     * Same layout as bookmarks, except that it stores an integer colour instead of text. The
     * unique position column again allows one highlight per position.
     */
    private static final String HIGHLIGHTS_CREATE_SQL = "CREATE TABLE IF NOT EXISTS highlights" +
            " (" +
            HIGHLIGHTS_ID_COLUMN + " INTEGER PRIMARY KEY ASC AUTOINCREMENT, " +
            HIGHLIGHTS_POSITION_COLUMN + " TEXT UNIQUE NOT NULL, " +
            HIGHLIGHTS_COLOR_COLUMN + " INTEGER NOT NULL, " +
            HIGHLIGHTS_CREATED_COLUMN + " INTEGER NOT NULL, " +
            HIGHLIGHTS_MODIFIED_COLUMN + " INTEGER NOT NULL" +
            ")";

    private static final String USER_NOTES_TABLE = "user_notes";
    private static final String USER_NOTES_ID_COLUMN = "id";
    private static final String USER_NOTES_POSITION_COLUMN = "position";
    private static final String USER_NOTES_TEXT_COLUMN = "text";
    private static final String USER_NOTES_CREATED_COLUMN = "created";
    private static final String USER_NOTES_MODIFIED_COLUMN = "modified";
    /**
     * text is NOT NULL here, unlike bookmarks, so saving a note whose text is null fails the
     * insert.
     */
    private static final String USER_NOTES_CREATE_SQL = "CREATE TABLE IF NOT EXISTS user_notes" +
            " (" +
            USER_NOTES_ID_COLUMN + " INTEGER PRIMARY KEY ASC AUTOINCREMENT, " +
            USER_NOTES_POSITION_COLUMN + " TEXT UNIQUE NOT NULL, " +
            USER_NOTES_TEXT_COLUMN + " TEXT NOT NULL, " +
            USER_NOTES_CREATED_COLUMN + " INTEGER NOT NULL, " +
            USER_NOTES_MODIFIED_COLUMN + " INTEGER NOT NULL" +
            ")";

    private static final String TAGS_TABLE = "tags";
    private static final String TAGS_ID_COLUMN = "id";
    private static final String TAGS_NAME_COLUMN = "name";
    private static final String TAGS_NAME_LOWER_COLUMN = "name_lower";
    private static final String TAGS_CREATED_COLUMN = "created";
    /**
     * name_lower is unique, which makes tag names unique regardless of case. For example, once
     * "Hope" exists, inserting "HOPE" is ignored by insertItem, and getTag("hope") finds the first
     * tag.
     */
    private static final String TAGS_CREATE_SQL = "CREATE TABLE IF NOT EXISTS tags" +
            " (" +
            TAGS_ID_COLUMN + " INTEGER PRIMARY KEY ASC AUTOINCREMENT, " +
            TAGS_NAME_COLUMN + " TEXT UNIQUE NOT NULL, " +
            TAGS_NAME_LOWER_COLUMN + " TEXT UNIQUE NOT NULL, " +
            TAGS_CREATED_COLUMN + " INTEGER NOT NULL" +
            ")";

    private static final String TAG_MAP_TABLE = "tag_map";
    private static final String TAG_MAP_ID_COLUMN = "id";
    private static final String TAG_MAP_TAG_ID_COLUMN = "tag_id";
    private static final String TAG_MAP_CONTENT_ID_COLUMN = "content_id";
    private static final String TAG_MAP_CONTENT_TYPE_COLUMN = "content_type";
    private static final String TAG_MAP_CREATED_COLUMN = "created";
    /**
     * There are no foreign keys. content_id points into whichever table content_type selects, so
     * the code deletes map rows itself whenever content or tags are removed.
     */
    private static final String TAG_MAP_CREATE_SQL = "CREATE TABLE IF NOT EXISTS tag_map" +
            " (" +
            TAG_MAP_ID_COLUMN + " INTEGER PRIMARY KEY ASC AUTOINCREMENT, " +
            TAG_MAP_TAG_ID_COLUMN + " INTEGER NOT NULL, " +
            TAG_MAP_CONTENT_ID_COLUMN + " INTEGER NOT NULL, " +
            TAG_MAP_CONTENT_TYPE_COLUMN + " INTEGER NOT NULL, " +
            TAG_MAP_CREATED_COLUMN + " INTEGER NOT NULL" +
            ")";

    /**
     * The AS aliases rename the joined columns back to the plain tags column names so that
     * createTag can read them. The created value comes from tag_map, so tags read through this
     * join carry the time the link was made, not the time the tag was made.
     */
    private static final String CONTENT_TAG_LOOKUP_TABLE = TAG_MAP_TABLE + " INNER JOIN " + TAGS_TABLE + " ON " + TAG_MAP_TABLE + "." + TAG_MAP_TAG_ID_COLUMN + " = " + TAGS_TABLE + "." + TAGS_ID_COLUMN;
    private static final String CONTENT_TAG_LOOKUP_TAG_ID_COLUMN = TAGS_TABLE + "." + TAGS_ID_COLUMN + " AS " + TAGS_ID_COLUMN;
    private static final String CONTENT_TAG_LOOKUP_TAG_NAME_COLUMN = TAGS_TABLE + "." + TAGS_NAME_COLUMN + " AS " + TAGS_NAME_COLUMN;
    private static final String CONTENT_TAG_LOOKUP_TAG_NAME_LOWER_COLUMN = TAGS_TABLE + "." + TAGS_NAME_LOWER_COLUMN + " AS " + TAGS_NAME_LOWER_COLUMN;
    private static final String CONTENT_TAG_LOOKUP_CREATED_COLUMN = TAG_MAP_TABLE + "." + TAG_MAP_CREATED_COLUMN + " AS " + TAGS_CREATED_COLUMN;
    private static final String CONTENT_TAG_LOOKUP_CONTENT_ID_COLUMN = TAG_MAP_TABLE + "." + TAG_MAP_CONTENT_ID_COLUMN;
    private static final String CONTENT_TAG_LOOKUP_CONTENT_TYPE_COLUMN = TAG_MAP_TABLE + "." + TAG_MAP_CONTENT_TYPE_COLUMN;

    /**
     * Only the row id and file_id come back from this join. createItem then resolves each row to
     * the in-memory playlist that has that UUID.
     */
    private static final String TAG_PLAYLIST_LOOKUP_TABLE = TAG_MAP_TABLE + " INNER JOIN " + PLAYLISTS_TABLE + " on " + TAG_MAP_TABLE + "." + TAG_MAP_CONTENT_ID_COLUMN + " = " + PLAYLISTS_TABLE + "." + PLAYLISTS_ID_COLUMN;
    private static final String TAG_PLAYLIST_LOOKUP_ID_COLUMN = PLAYLISTS_TABLE + "." + PLAYLISTS_ID_COLUMN + " AS " + PLAYLISTS_ID_COLUMN;
    private static final String TAG_PLAYLIST_LOOKUP_FILE_ID_COLUMN = PLAYLISTS_TABLE + "." + PLAYLISTS_FILE_ID_COLUMN + " AS " + PLAYLISTS_FILE_ID_COLUMN;
    /**
     * The tag id is bound through the ? placeholder, while the content type id is written straight
     * into the SQL text.
     */
    private static final String TAG_PLAYLIST_LOOKUP_FILTER = TAG_MAP_TABLE + "." + TAG_MAP_TAG_ID_COLUMN + " = ? AND " + TAG_MAP_TABLE + "." + TAG_MAP_CONTENT_TYPE_COLUMN + " = " + PLAYLIST_TYPE_ID;

    /**
     * Each column is aliased to its bare name so that createBookmark can read joined rows with the
     * same keys it uses for plain bookmarks rows.
     */
    private static final String TAG_BOOKMARK_LOOKUP_TABLE = TAG_MAP_TABLE + " INNER JOIN " + BOOKMARKS_TABLE + " ON " + TAG_MAP_TABLE + "." + TAG_MAP_CONTENT_ID_COLUMN + " = " + BOOKMARKS_TABLE + "." + BOOKMARKS_ID_COLUMN;
    private static final String TAG_BOOKMARK_LOOKUP_ID_COLUMN = BOOKMARKS_TABLE + "." + BOOKMARKS_ID_COLUMN + " AS " + BOOKMARKS_ID_COLUMN;
    private static final String TAG_BOOKMARK_LOOKUP_POSITION_COLUMN = BOOKMARKS_TABLE + "." + BOOKMARKS_POSITION_COLUMN + " AS " + BOOKMARKS_POSITION_COLUMN;
    private static final String TAG_BOOKMARK_LOOKUP_TEXT_COLUMN = BOOKMARKS_TABLE + "." + BOOKMARKS_TEXT_COLUMN + " AS " + BOOKMARKS_TEXT_COLUMN;
    private static final String TAG_BOOKMARK_LOOKUP_CREATED_COLUMN = BOOKMARKS_TABLE + "." + BOOKMARKS_CREATED_COLUMN + " AS " + BOOKMARKS_CREATED_COLUMN;
    private static final String TAG_BOOKMARK_LOOKUP_MODIFIED_COLUMN = BOOKMARKS_TABLE + "." + BOOKMARKS_MODIFIED_COLUMN + " AS " + BOOKMARKS_MODIFIED_COLUMN;
    private static final String TAG_BOOKMARK_LOOKUP_FILTER = TAG_MAP_TABLE + "." + TAG_MAP_TAG_ID_COLUMN + " = ? AND " + TAG_MAP_TABLE + "." + TAG_MAP_CONTENT_TYPE_COLUMN + " = " + BOOKMARK_TYPE_ID;

    /**
     * Highlight version of the tag join. It lists highlights linked to one tag, with columns
     * aliased for createHighlight.
     */
    private static final String TAG_HIGHLIGHT_LOOKUP_TABLE = TAG_MAP_TABLE + " INNER JOIN " + HIGHLIGHTS_TABLE + " ON " + TAG_MAP_TABLE + "." + TAG_MAP_CONTENT_ID_COLUMN + " = " + HIGHLIGHTS_TABLE + "." + HIGHLIGHTS_ID_COLUMN;
    private static final String TAG_HIGHLIGHT_LOOKUP_ID_COLUMN = HIGHLIGHTS_TABLE + "." + HIGHLIGHTS_ID_COLUMN + " AS " + HIGHLIGHTS_ID_COLUMN;
    private static final String TAG_HIGHLIGHT_LOOKUP_POSITION_COLUMN = HIGHLIGHTS_TABLE + "." + HIGHLIGHTS_POSITION_COLUMN + " AS " + HIGHLIGHTS_POSITION_COLUMN;
    private static final String TAG_HIGHLIGHT_LOOKUP_COLOR_COLUMN = HIGHLIGHTS_TABLE + "." + HIGHLIGHTS_COLOR_COLUMN + " AS " + HIGHLIGHTS_COLOR_COLUMN;
    private static final String TAG_HIGHLIGHT_LOOKUP_CREATED_COLUMN = HIGHLIGHTS_TABLE + "." + HIGHLIGHTS_CREATED_COLUMN + " AS " + HIGHLIGHTS_CREATED_COLUMN;
    private static final String TAG_HIGHLIGHT_LOOKUP_MODIFIED_COLUMN = HIGHLIGHTS_TABLE + "." + HIGHLIGHTS_MODIFIED_COLUMN + " AS " + HIGHLIGHTS_MODIFIED_COLUMN;
    private static final String TAG_HIGHLIGHT_LOOKUP_FILTER = TAG_MAP_TABLE + "." + TAG_MAP_TAG_ID_COLUMN + " = ? AND " + TAG_MAP_TABLE + "." + TAG_MAP_CONTENT_TYPE_COLUMN + " = " + HIGHLIGHT_TYPE_ID;

    /**
     * Note version of the tag join. It lists notes linked to one tag, with columns aliased for
     * createUserNote.
     */
    private static final String TAG_USER_NOTE_LOOKUP_TABLE = TAG_MAP_TABLE + " INNER JOIN " + USER_NOTES_TABLE + " ON " + TAG_MAP_TABLE + "." + TAG_MAP_CONTENT_ID_COLUMN + " = " + USER_NOTES_TABLE + "." + USER_NOTES_ID_COLUMN;
    private static final String TAG_USER_NOTE_LOOKUP_ID_COLUMN = USER_NOTES_TABLE + "." + USER_NOTES_ID_COLUMN + " AS " + USER_NOTES_ID_COLUMN;
    private static final String TAG_USER_NOTE_LOOKUP_POSITION_COLUMN = USER_NOTES_TABLE + "." + USER_NOTES_POSITION_COLUMN + " AS " + USER_NOTES_POSITION_COLUMN;
    private static final String TAG_USER_NOTE_LOOKUP_TEXT_COLUMN = USER_NOTES_TABLE + "." + USER_NOTES_TEXT_COLUMN + " AS " + USER_NOTES_TEXT_COLUMN;
    private static final String TAG_USER_NOTE_LOOKUP_CREATED_COLUMN = USER_NOTES_TABLE + "." + USER_NOTES_CREATED_COLUMN + " AS " + USER_NOTES_CREATED_COLUMN;
    private static final String TAG_USER_NOTE_LOOKUP_MODIFIED_COLUMN = USER_NOTES_TABLE + "." + USER_NOTES_MODIFIED_COLUMN + " AS " + USER_NOTES_MODIFIED_COLUMN;
    private static final String TAG_USER_NOTE_LOOKUP_FILTER = TAG_MAP_TABLE + "." + TAG_MAP_TAG_ID_COLUMN + " = ? AND " + TAG_MAP_TABLE + "." + TAG_MAP_CONTENT_TYPE_COLUMN + " = " + USER_NOTE_TYPE_ID;

    /**
     * Maps the exact runtime class to its type id. Lookups use getClass(), so passing an instance
     * of a class that is not in the map unboxes null and throws NullPointerException. The map is
     * static and is refilled by every constructor call.
     */
    private static final HashMap<Class<? extends UserContent>, Integer> USER_CONTENT_TYPE_MAP = new HashMap<>();

    private final Logger _logger = LoggerFactory.getLogger(UserContentManager.class);
    /**
     * Directory that holds usercontent.db; openDatabase creates it if it is missing.
     */
    private final String _path;
    /**
     * Folder that holds the .pl2 files. loadPlaylists reads this folder, and addPlaylist and
     * removePlaylist write and delete files in it.
     */
    private final String _playlistsPath;
    /**
     * Null while the database is closed or after a failed open. Every helper checks isDatabaseOpen
     * and returns null or -1 instead of throwing.
     */
    private SQLiteDatabase _database;
    private LocalBroadcastReceiver _localBroadcastReceiver;

    /**
     * In-memory playlists, loaded from disk. It is null until loadPlaylists first runs, and each
     * reload replaces it with new objects, so references held elsewhere can go stale.
     */
    private ArrayList<Playlist> _playlists;
    private boolean _initialized;

    /**
     * Returns the instance registered with Managers, which is not necessarily the same object as
     * this.
     */
    public static UserContentManager manager() {
        return Managers.get(UserContentManager.class);
    }

    /**
     * Only records the two paths, creates the playlists folder and fills the type map. The
     * database stays closed until initialize runs.
     */
    public UserContentManager(String path, String playlistsPath) {
        _path = path;
        _playlistsPath = playlistsPath;

        // mkdirs reports failure by returning false without throwing, so the catch only covers
        // exceptions such as a security denial. In both cases the constructor carries on.
        try {
            //create all folders for the localplaylist folder path, if it doesn't already exist
            (new File(playlistsPath)).mkdirs();
        } catch (Exception e) {
            _logger.error("Error trying to create local playlist folder tree: " + _playlistsPath,e);
        }

        USER_CONTENT_TYPE_MAP.put(Bookmark.class, BOOKMARK_TYPE_ID);
        USER_CONTENT_TYPE_MAP.put(Highlight.class, HIGHLIGHT_TYPE_ID);
        USER_CONTENT_TYPE_MAP.put(UserNote.class, USER_NOTE_TYPE_ID);
        USER_CONTENT_TYPE_MAP.put(Playlist.class, PLAYLIST_TYPE_ID);
    }

    /**
     * Does nothing if already initialized. If openDatabase fails, the flag stays false and a later
     * call tries again from the start.
     */
    public void initialize() {
        if(!isInitialized()) {
            _logger.info("Initializing User Content Manager.");

            _logger.info("User Content Manager path set to '" + _path + "'.");

            if(openDatabase()) {
                _logger.info("Using user content database '" + USER_CONTENT_DB + "'.");

                // This runs after the database opens because converting legacy bookmarks writes
                // rows through setBookmark. It passes fromServer false, so the converted bookmarks
                // are also queued for sync.
                importLegacyBookmarks();

                // Needs the open database because each loaded playlist is mapped to a row id in
                // the playlists table.
                loadPlaylists();

                // The receiver listens for both sync actions, but its onReceive only acts on the
                // finished one.
                _localBroadcastReceiver = new LocalBroadcastReceiver();
                LocalBroadcastManager manager = LocalBroadcastManager.getInstance(BibleApplication.getContext());
                manager.registerReceiver(_localBroadcastReceiver, new IntentFilter("ContentSyncStartedNotification"));
                manager.registerReceiver(_localBroadcastReceiver, new IntentFilter("ContentSyncFinishedNotification"));

                _initialized = true;
            }
        }
    }

    public void postInitialize(){

    }

    public boolean isInitialized() {
        return _initialized;
    }

    /**
     * Installs or refreshes the bundled asset playlists; installPlaylists ends by reloading the
     * list from disk.
     */
    public void doUpdate(){
        installPlaylists();
    }

    /**
     * Closes the database and unregisters the receiver. Clearing the flag lets a later initialize
     * open everything again.
     */
    public void shutdown() {
        closeDatabase();
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(BibleApplication.getContext());
        manager.unregisterReceiver(_localBroadcastReceiver);

        _initialized = false;
    }

    /**
     * Parses the playlist text and branches on whether its UUID already exists. With a Context,
     * the user picks an action in a dialog; without one, an existing playlist is replaced silently
     * and a new one is added. If parsing throws, the error is logged, an error dialog is shown
     * when there is a Context, and the callback is not called.
     */
    public void importPlaylist(final Context context, String text, final ManagerHelper.CallbackUIWithResult<String> callback) {
        try {
            Playlist playlist = new Playlist(text);
            if (getPlaylist(playlist.getUUID()) != null) {
                if (context != null) {
                    // Three choices: Cancel does nothing. Replace overwrites the existing playlist
                    // in place. Keep both stores a renamed copy under a new UUID. Only the
                    // keep-both choice reports back through the callback.
                    new AlertDialog.Builder(context)
                            .setTitle(context.getString(R.string.playlist_already_exists_import_msg_title))
                            .setMessage(context.getString(R.string.playlist_exists_msg, playlist.getName()))
                            .setNegativeButton(context.getString(R.string.cancel), (dialogInterface, i) -> {
                            })
                            .setPositiveButton(context.getString(R.string.replace_existing_playlist), (dialogInterface, i) -> {
                                // With replace true, addPlaylist reuses the existing playlist's
                                // file name, so its file is overwritten instead of a second file
                                // being created.
                                addPlaylist(playlist, true, false);
                            })
                            .setNeutralButton(context.getString(R.string.keep_both_playlists), (dialogInterface, i) -> {
                                // A fresh UUID stops the copy from matching the existing entry.
                                // The " **" suffix tells the two apart by name. If the parsed
                                // playlist has no file name, addPlaylist derives one from this
                                // suffixed name.
                                playlist.setUUID(UUID.randomUUID().toString());
                                playlist.setName(playlist.getName() + " **");

                                boolean result = addExternalPlaylist(playlist);
                                if (callback != null) {
                                    if (result) {
                                        handleCallbackWithResult(callback, playlist.getUUID());
                                    } else {
                                        handleCallbackError(callback, -1, "");
                                    }
                                }
                            })
                            .create()
                            .show();
                } else {
                    // Without a Context there is no one to ask, so the existing playlist is
                    // replaced and the result goes straight to the callback.
                    boolean result = addPlaylist(playlist, true, false);
                    if (callback != null) {
                        if (result) {
                            handleCallbackWithResult(callback, playlist.getUUID());
                        } else {
                            handleCallbackError(callback, -1, "");
                        }
                    }
                }
            } else {
                if (context != null) {
                    // The new playlist is added only when OK is pressed. Dismissing the dialog any
                    // other way adds nothing and sends no callback.
                    AlertDialog.Builder dialog = new AlertDialog.Builder(context)
                            .setTitle(context.getString(R.string.playlist_imported))
                            .setMessage(context.getString(R.string.imported_msg_format, playlist.getName()))
                            .setPositiveButton(context.getString(R.string.ok), (dialogInterface, i) -> {
                                boolean result = addExternalPlaylist(playlist);
                                if (result) {
                                    handleCallbackWithResult(callback, playlist.getUUID());
                                } else {
                                    handleCallbackError(callback, -1, "");
                                }
                            });
                    dialog.show();
                } else {
                    boolean result = addExternalPlaylist(playlist);
                    if (callback != null) {
                        if (result) {
                            handleCallbackWithResult(callback, playlist.getUUID());
                        } else {
                            handleCallbackError(callback, -1, "");
                        }
                    }
                }
            }
        } catch (Exception e) {
            if (context != null) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(context)
                        .setTitle(context.getString(R.string.error_string))
                        .setMessage(context.getString(R.string.error_importing_playlist))
                        .setPositiveButton(context.getString(R.string.ok), null);

                dialog.show();
            }

            _logger.error("Error importing playlist", e);
        }
    }

    public boolean isPlaylistImportIntent(Intent intent) {
        //true when the intent is a VIEW intent whose file name has a playlist extension
        boolean result = false;
        String filename = null;
        if (intent != null && Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {
            Uri data = intent.getData();
            String scheme = data.getScheme();

            if (scheme.equalsIgnoreCase("file")) {
                List<String> segments = data.getPathSegments();
                if (segments.size() > 0) {
                    filename = segments.get(segments.size() - 1);
                }
            } else if (scheme.equalsIgnoreCase("content")) {
                // Asks the content provider for the display name, because a content URI path need
                // not end in the real file name.
                Cursor cursor = BibleApplication.getContext().getContentResolver().query(data, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
                cursor.moveToFirst();
                int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (nameIndex >= 0) {
                    filename = cursor.getString(nameIndex);
                }
                cursor.close();
            }

            if (filename != null) {
                if (isPlaylistFile(filename)) {
                    result = true;
                }
            }
        }

        return result;
    };

    /**
     * Reads the file behind a VIEW intent and passes its text to the text-based importPlaylist. It
     * returns true once the text has been handed off, even if the user then cancels the dialog or
     * parsing fails.
     */
    public boolean importPlaylist(final Context context, final Intent intent, final ManagerHelper.CallbackUIWithResult<String> callback) {
        boolean result = false;
        if (isPlaylistImportIntent(intent)) {
            Uri data = intent.getData();
            try {
                // Clearing the data means a second call with the same intent fails
                // isPlaylistImportIntent, so the same file is not imported twice.
                intent.setData(null);

                ContentResolver contentResolver = context.getContentResolver();

                // Opened read-only. The stream is read in full into contents before the import
                // starts.
                ParcelFileDescriptor parcelFileDescriptor = contentResolver.openFileDescriptor(data, "r");
                FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
                InputStream stream = new FileInputStream(fileDescriptor);
                String contents = FileUtils.readText(stream);
                UserContentManager.manager().importPlaylist(context, contents, callback);

                result = true;
            } catch (Exception e) {
                _logger.error("Error importing playlist from intent", e);
            }
        }
        return result;
    }

    /**
     * Compares the lowercased name against the suffixes pl2 and plf with no dot. So "Study.PL2"
     * passes, and so does a name such as "mypl2".
     */
    public boolean isPlaylistFile(String path) {
        return path.toLowerCase().endsWith("pl2") || path.toLowerCase().endsWith("plf");
    }

    public String getPlaylistsPath() {
        return _playlistsPath;
    }

    /**
     * Tries the sanitized name with .pl2 first, then appends _1, _2 and so on until no file with
     * that name exists in the playlists folder. For example, "Psalms" with Psalms.pl2 and
     * Psalms_1.pl2 already present gives Psalms_2.pl2. Only the disk is checked, not the in-memory
     * list.
     */
    public String generatePlaylistFilename(String text) {
        String result;

        boolean finished = false;
        int ending = 0;
        do {
            if (ending == 0) {
                result = sanitizePlaylistFilename(text) + ".pl2";
            } else {
                result = sanitizePlaylistFilename(text) + "_" + ending + ".pl2";
            }

            if (!FileUtils.exists(FileUtils.combine(_playlistsPath, result))) {
                finished = true;
            }

            ending++;
        } while(!finished);

        return result;
    }

    /**
     * Returns a new list, so callers can change it without touching _playlists. Returns null
     * before the first load.
     */
    public List<Playlist> getAllPlaylists() {
        List<Playlist> result = null;
        if(_playlists != null) {
            result = new ArrayList<>(_playlists);
        }
        return result;
    }
    /**
     * Returns playlists that are not hidden, are visible, and match the current Bible's language
     * in full or in its part before the first "-". For example, with a Bible language of "en-US",
     * playlists tagged "en", "EN-us" or with no language are kept, and "es" is dropped. Returns
     * null when nothing is loaded or no Bible is current.
     */
    public List<Playlist> getPlaylists() {
        List<Playlist> result = null;
        if(_playlists != null && Library.manager().getCurrentBible() != null) {
            String language = Library.manager().getCurrentBible().getLanguage();
            String primaryLanguage = language;
            if(language.contains("-")) {
                primaryLanguage = language.substring(0, language.indexOf("-"));
            }
            result = new ArrayList<>();
            for (Playlist playlist : _playlists) {
                if(!playlist.isHidden() && playlist.isVisibleToUser()) {
                    String playlistLanguage = playlist.getLanguage();
                    if(playlistLanguage == null || playlistLanguage.equalsIgnoreCase(language) || playlistLanguage.equalsIgnoreCase(primaryLanguage)) {
                        result.add(playlist);
                    }
                }
            }
        }
        return result;
    }

    public List<Playlist> getPlaylists(Tag tag) {
        return getPlaylists(tag, SORT_ASC);
    }
    /**
     * Rows come back through createItem, which looks each UUID up in _playlists. A mapped row
     * whose playlist is not in memory therefore adds a null element to the list. Results are
     * ordered by playlist row id.
     */
    public List<Playlist> getPlaylists(Tag tag, int sort) {
        String[] columns = { TAG_PLAYLIST_LOOKUP_ID_COLUMN, TAG_PLAYLIST_LOOKUP_FILE_ID_COLUMN };
        String filter = TAG_PLAYLIST_LOOKUP_FILTER;
        String[] args = { Long.toString(tag.id) };
        String order = PLAYLISTS_ID_COLUMN + " " + (sort == SORT_ASC ? "ASC" : "DESC");

        return getAll(Playlist.class, TAG_PLAYLIST_LOOKUP_TABLE, columns, filter, args, order);
    }

    /**
     * A linear scan with a case-insensitive UUID match. Returns the first match, or null when
     * nothing is loaded or nothing matches.
     */
    public Playlist getPlaylist(String uuid) {
        Playlist result = null;
        if(_playlists != null) {
            for (Playlist playlist : _playlists) {
                if(playlist.getUUID().equalsIgnoreCase(uuid)) {
                    result = playlist;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Differs from a normal add only in the external flag carried by the broadcast; the playlist
     * is not replaced and not treated as server data.
     */
    private boolean addExternalPlaylist(Playlist playlist) {
        return addPlaylist(playlist, false, false, true);
    }

    public boolean addPlaylist(Playlist playlist) {
        return addPlaylist(playlist, false, false);
    }
    public boolean addPlaylist(Playlist playlist, boolean replace, boolean fromServer) {
        return addPlaylist(playlist, replace, fromServer, false);
    }
    /**
     * Adds the playlist to the list or replaces the entry with the same UUID. When the list
     * changes, it writes the file, maps the row id, broadcasts, and syncs unless fromServer is
     * true. A matching UUID with replace false changes nothing and returns false.
     */
    private boolean addPlaylist(Playlist playlist, boolean replace, boolean fromServer, boolean externalPlaylist) {
        boolean result = false;
        if(playlist != null) {
            //If file name of This playlist is empty, create a filename for it and save it that filename
            if(playlist.getFilename() == null || playlist.getFilename().length() == 0) {
                playlist.setFilename(generatePlaylistFilename(playlist.getName()));
            }

            int i = -1;
            try {
                //If the playlist has a null UUID, just assign a random one and continue, logging an error to keep an eye on
                //when this happens because it should never
            if(playlist.getUUID() == null) {
                playlist.setUUID(UUID.randomUUID().toString());
                _logger.error("Error AddPlaylist() - playlist has a null uuid - generating a new one.");
            }
            // If no entry matches, the loop ends with i equal to the list size, which the next
            // check turns into -1, meaning "not present".
            for (i = 0; i < _playlists.size(); ++i) {
                if (playlist.getUUID() != null && playlist.getUUID().equalsIgnoreCase(_playlists.get(i).getUUID())) {
                    break;
                }
            }
            if (i == _playlists.size()) {
                i = -1;
            }
            } catch(Exception e) {
                i=-1;
                _logger.error("Error searching for playlist in AddPlaylist() " + e.getMessage());
            }

            // i of -1 means a new entry, which is appended. Otherwise the entry at i is replaced
            // in place, so the list order is kept.
            if (i == -1) {
                _playlists.add(playlist);
                result = true;
            } else if (replace) {
                //preserve filename from replaced playlist
                playlist.setFilename(_playlists.get(i).getFilename());

                _playlists.remove(i);
                _playlists.add(i, playlist);
                result = true;
            } else {
                _logger.error("Failed to save playlist '" + playlist.getFilename() + "'.\nPlaylist already exists and overwrite = false.");
            }

            // A failed write or mapping is only logged. result stays true and the playlist stays
            // in _playlists even if its file was not saved.
            if (result) {
                try {
                    String data = playlist.serialize();

                    String fileName = playlist.getFilename();
                    // The file name may already be a full path inside the playlists folder.
                    // Otherwise it is joined to the folder, so "Psalms.pl2" becomes the playlists
                    // path plus Psalms.pl2.
                    if (!fileName.startsWith(_playlistsPath)) {
                        fileName = FileUtils.combine(_playlistsPath, playlist.getFilename());
                    }

                    FileUtils.write(data, fileName);

                    // Sets playlist.id from the playlists table. getUserContentTags below finds
                    // the playlist's tags by that id, so the mapping must come before the sync
                    // call.
                    mapPlaylist(playlist);

                    sendNotification(ACTION_PLAYLIST_ADDED, playlist.getUUID(), externalPlaylist);
                } catch (Exception e) {
                    _logger.error("Failed to save playlist '" + playlist.getFilename() + "'.", e);
                }

                if(!fromServer) {
                    SyncManager.INSTANCE.addPlaylist(playlist, flattenedTags(getUserContentTags(playlist)));
                }
            }
        }
        return result;
    }

    /**
     * Everything else depends on deleting the file: only if it is deleted are the row, the tag
     * maps and the list entry removed. removeTagMaps runs while playlist.id is still set. Hidden
     * playlists are removed without a broadcast. fromServer is a Boolean that gets unboxed, so
     * null throws.
     */
    public boolean removePlaylist(Playlist playlist, Boolean fromServer) {
        boolean result = false;

        // The name is always joined to the playlists folder here, unlike addPlaylist, which first
        // checks whether the name already starts with that path.
        String fileName = FileUtils.combine(_playlistsPath, playlist.getFilename());

        if (FileUtils.delete(fileName)) {
            result = true;

            unmapPlaylist(playlist);
            removeTagMaps(playlist);
            _playlists.remove(playlist);

            if(!playlist.isHidden()) {
                sendNotification(ACTION_PLAYLIST_REMOVED, playlist.getUUID(), false);
            }

            if(!fromServer) {
                SyncManager.INSTANCE.removePlaylist(playlist);
            }
        } else {
            _logger.error("Failed to delete playlist (" + fileName + ").");
        }

        return result;
    }

    public List<Bookmark> getBookmarks() {
        return getBookmarks(SORT_DESC);
    }
    /**
     * All bookmarks ordered by creation time. Returns null, not an empty list, when the database
     * is closed.
     */
    public List<Bookmark> getBookmarks(int sort) {
        return getAll(Bookmark.class, BOOKMARKS_TABLE, null, null, null, BOOKMARKS_CREATED_COLUMN + " " + (sort == SORT_ASC ? "ASC" : "DESC"));
    }

    public List<Bookmark> getBookmarks(String tag) {
        return getBookmarks(tag, SORT_DESC);
    }
    /**
     * The tag name is matched without regard to case. Returns null when no such tag exists, and an
     * empty list when the tag exists but marks no bookmarks. These name-based overloads default to
     * newest first, while the Tag overloads default to ascending.
     */
    public List<Bookmark> getBookmarks(String tag, int sort) {
        Tag tagObject = getTag(tag);
        if(tagObject != null) {
            return getBookmarks(tagObject, sort);
        }

        return null;
    }

    public List<Bookmark> getBookmarks(Tag tag) {
        return getBookmarks(tag, SORT_ASC);
    }
    /**
     * Lists bookmarks linked to the tag through the join, ordered by the bookmark's own creation
     * time.
     */
    public List<Bookmark> getBookmarks(Tag tag, int sort) {
        String[] columns = {TAG_BOOKMARK_LOOKUP_ID_COLUMN, TAG_BOOKMARK_LOOKUP_TEXT_COLUMN, TAG_BOOKMARK_LOOKUP_POSITION_COLUMN,
                TAG_BOOKMARK_LOOKUP_CREATED_COLUMN, TAG_BOOKMARK_LOOKUP_MODIFIED_COLUMN};
        String filter = TAG_BOOKMARK_LOOKUP_FILTER;
        String[] args = {Long.toString(tag.id)};
        String order = BOOKMARKS_CREATED_COLUMN + " " + (sort == SORT_ASC ? "ASC" : "DESC");

        return getAll(Bookmark.class, TAG_BOOKMARK_LOOKUP_TABLE, columns, filter, args, order);
    }

    /**
     * Builds the lookup key with the same current-Bible title conversion that setBookmark uses to
     * store it, so a position is found only if it converts to the same stored title.
     */
    public Bookmark getBookmark(BiblePosition position) {
        Bookmark result = null;

        List<Bookmark> bookmarks = getAll(Bookmark.class, BOOKMARKS_TABLE, null, BOOKMARKS_POSITION_COLUMN + " = ?", new String[]{ Managers.get(Library.class).getCurrentBible().getPositionTitle(position, Bible.PositionTitleFormat.FULL_STANDARD)});
        if(bookmarks != null && bookmarks.size() > 0) {
            result = bookmarks.get(0);
        }

        return result;
    }

    /**
     * Writes the bookmark keyed by its standardized position, which updates an existing row at
     * that position or inserts a new one. On success the object gets the stored id and dates, a
     * broadcast goes out, and a local change is synced.
     */
    public boolean setBookmark(Bookmark bookmark, Boolean fromServer) {
        boolean result = false;

        String standardizedPosition = Managers.get(Library.class).getCurrentBible().getPositionTitle(bookmark.position, Bible.PositionTitleFormat.FULL_STANDARD);
        long now = System.currentTimeMillis();

        // The row keeps the bookmark's own creation time when it is positive. Zero or a negative
        // value gets the current time.
        long dateCreated = now;
        if(bookmark.dateCreated > 0) {
            dateCreated = bookmark.dateCreated;
        }

        // A zero creation time marks a new bookmark, so only then is an analytics event sent for a
        // local change. These object fields are overwritten again after a successful write with
        // the dates that were actually stored.
        if(bookmark.dateCreated != 0) {
            bookmark.dateModified = System.currentTimeMillis();
        } else {
            bookmark.dateCreated = System.currentTimeMillis();
            bookmark.dateModified = bookmark.dateCreated;
            if(!fromServer) {
                AnalyticsTracker.Tracker().sendEventWithCategory("user content", "bookmark", bookmark.position.toFormalName(), 0);
            }
        }

        ContentValues values = new ContentValues();
        values.put(BOOKMARKS_POSITION_COLUMN, standardizedPosition);
        values.put(BOOKMARKS_TEXT_COLUMN, bookmark.text);
        values.put(BOOKMARKS_CREATED_COLUMN, dateCreated);
        values.put(BOOKMARKS_MODIFIED_COLUMN, now);

        // A positive row id means the write landed. Any failure leaves the object unchanged and
        // returns false.
        long bookmarkId = insertOrUpdateItem(BOOKMARKS_TABLE, values);
        if(bookmarkId > 0) {
            bookmark.id = bookmarkId;
            bookmark.dateCreated = dateCreated;
            bookmark.dateModified = now;

            result = true;

            // Broadcast the bookmark update
            sendNotification(ACTION_BOOKMARKS_UPDATED);

            // Syncs the bookmark together with its current tags, which are read by bookmark.id, so
            // the id has to be set first.
            if(!fromServer) {
                syncAdd(bookmark);
            }
        }

        return result;
    }

    /**
     * Treated as a local removal, so it is also synced.
     */
    public boolean removeBookmark(Bookmark bookmark) {
        return removeBookmark(bookmark.position, false);
    }
    /**
     * Reads the bookmark before deleting it, so its id is still known for removeTagMaps and for
     * sync. If nothing is stored at that position, the delete matches no rows and neither step
     * runs.
     */
    public boolean removeBookmark(BiblePosition position, Boolean fromServer) {
        boolean result = false;

        String standardizedPosition = Managers.get(Library.class).getCurrentBible().getPositionTitle(position, Bible.PositionTitleFormat.FULL_STANDARD);
        Bookmark bookmark = getBookmark(position);

        int resultCount = removeItem(BOOKMARKS_TABLE, BOOKMARKS_POSITION_COLUMN + " = ?", new String[]{standardizedPosition});
        if(resultCount > 0) {
            result = true;

            removeTagMaps(bookmark);
            sendNotification(ACTION_BOOKMARKS_UPDATED);

            if(!fromServer) {
                syncRemove(bookmark);
            }
        }

        return result;
    }

    public List<Highlight> getHighlights() {
        return getHighlights(SORT_DESC);
    }
    /**
     * All highlights ordered by creation time. Returns null when the database is closed.
     */
    public List<Highlight> getHighlights(int sort) {
        return getAll(Highlight.class, HIGHLIGHTS_TABLE, null, null, null, HIGHLIGHTS_CREATED_COLUMN + " " + (sort == SORT_ASC ? "ASC" : "DESC"));
    }

    public List<Highlight> getHighlights(String tag) {
        return getHighlights(tag, SORT_DESC);
    }
    /**
     * The tag name is matched without regard to case. Returns null when no such tag exists, and an
     * empty list when the tag marks no highlights.
     */
    public List<Highlight> getHighlights(String tag, int sort) {
        Tag tagObject = getTag(tag);
        if(tagObject != null) {
            return getHighlights(tagObject, sort);
        }

        return null;
    }

    public List<Highlight> getHighlights(Tag tag) {
        return getHighlights(tag, SORT_ASC);
    }
    /**
     * Lists highlights linked to the tag through the join, ordered by the highlight's creation
     * time.
     */
    public List<Highlight> getHighlights(Tag tag, int sort) {
        String[] columns = {TAG_HIGHLIGHT_LOOKUP_ID_COLUMN, TAG_HIGHLIGHT_LOOKUP_POSITION_COLUMN, TAG_HIGHLIGHT_LOOKUP_COLOR_COLUMN,
                TAG_HIGHLIGHT_LOOKUP_CREATED_COLUMN, TAG_HIGHLIGHT_LOOKUP_MODIFIED_COLUMN};
        String filter = TAG_HIGHLIGHT_LOOKUP_FILTER;
        String[] args = {Long.toString(tag.id)};
        String order = HIGHLIGHTS_CREATED_COLUMN + " " + (sort == SORT_ASC ? "ASC" : "DESC");

        return getAll(Highlight.class, TAG_HIGHLIGHT_LOOKUP_TABLE, columns, filter, args, order);
    }

    /**
     * Uses the same title conversion that setHighlight uses when storing, so only a matching
     * stored title is found.
     */
    public Highlight getHighlight(BiblePosition position) {
        Highlight result = null;

        List<Highlight> highlights = getAll(Highlight.class, HIGHLIGHTS_TABLE, null, HIGHLIGHTS_POSITION_COLUMN + " = ?", new String[]{Managers.get(Library.class).getCurrentBible().getPositionTitle(position, Bible.PositionTitleFormat.FULL_STANDARD)});
        if(highlights != null && highlights.size() > 0) {
            result = highlights.get(0);
        }

        return result;
    }

    /**
     * Setting COLOR_NONE removes the highlight instead of storing it. That removal always goes
     * through with fromServer false, so it is synced even when the request came from the server.
     */
    public boolean setHighlight(Highlight highlight, Boolean fromServer) {
        if(highlight.color == Highlight.COLOR_NONE) {
            return removeHighlight(highlight);
        }

        String standardizedPosition = Managers.get(Library.class).getCurrentBible().getPositionTitle(highlight.position, Bible.PositionTitleFormat.FULL_STANDARD);
        long modified = System.currentTimeMillis();
        // Only a local highlight with no creation time is reported to analytics, so later
        // recolouring and server-driven updates are not counted.
        if(highlight.dateCreated == 0 && !fromServer) {
            // Send highlight added to analytics servers
            AnalyticsTracker.Tracker().sendEventWithCategory("user content", "highlight", highlight.position.toFormalName(), 0);
        }
        // Keeps a positive creation time and otherwise uses the write time, so recolouring an
        // existing highlight does not reset when it was made.
        long dateCreated = modified;
        if(highlight.dateCreated > 0) {
            dateCreated = highlight.dateCreated;
        }

        ContentValues values = new ContentValues();
        values.put(HIGHLIGHTS_POSITION_COLUMN, standardizedPosition);
        values.put(HIGHLIGHTS_COLOR_COLUMN, highlight.color);
        values.put(HIGHLIGHTS_CREATED_COLUMN, dateCreated);
        values.put(HIGHLIGHTS_MODIFIED_COLUMN, modified);

        // Updates the row at this position if one exists, so a recoloured highlight keeps its row
        // id and its tag maps.
        long highlightId = insertOrUpdateItem(HIGHLIGHTS_TABLE, values);
        if(highlightId > 0) {
            highlight.id = highlightId;
            highlight.dateCreated = dateCreated;
            highlight.dateModified = modified;

            // Broadcast the highlight update
            sendNotification(ACTION_HIGHLIGHTS_UPDATED);

            if(!fromServer) {
                syncAdd(highlight);
            }
        }

        return true;
    }

    public boolean removeHighlight(Highlight highlight) {
        return removeHighlight(highlight.position, false);
    }
    /**
     * Reads the highlight first so its id is still known for removing tag maps and for sync after
     * the row is gone.
     */
    public boolean removeHighlight(BiblePosition position, Boolean fromServer) {
        boolean result = false;

        String standardizedPosition = Managers.get(Library.class).getCurrentBible().getPositionTitle(position, Bible.PositionTitleFormat.FULL_STANDARD);
        Highlight highlight = getHighlight(position);


        int resultCount = removeItem(HIGHLIGHTS_TABLE, HIGHLIGHTS_POSITION_COLUMN + " = ?", new String[]{standardizedPosition});
        if(resultCount > 0) {
            result = true;

            removeTagMaps(highlight);
            sendNotification(ACTION_HIGHLIGHTS_UPDATED);

            if(!fromServer) {
                syncRemove(highlight);
            }
        }

        return result;
    }

    public List<UserNote> getUserNotes() {
        return getUserNotes(SORT_DESC);
    }
    /**
     * All notes ordered by creation time. Returns null when the database is closed.
     */
    public List<UserNote> getUserNotes(int sort) {
        return getAll(UserNote.class, USER_NOTES_TABLE, null, null, null, USER_NOTES_CREATED_COLUMN + " " + (sort == SORT_ASC ? "ASC" : "DESC"));
    }

    public List<UserNote> getUserNotes(String tag) {
        return getUserNotes(tag, SORT_DESC);
    }
    /**
     * The tag name is matched without regard to case. Returns null when no such tag exists, and an
     * empty list when the tag marks no notes.
     */
    public List<UserNote> getUserNotes(String tag, int sort) {
        Tag tagObject = getTag(tag);
        if(tagObject != null) {
            return getUserNotes(tagObject, sort);
        }

        return null;
    }

    public List<UserNote> getUserNotes(Tag tag) {
        return getUserNotes(tag, SORT_ASC);
    }
    /**
     * Lists notes linked to the tag through the join, ordered by the note's creation time.
     */
    public List<UserNote> getUserNotes(Tag tag, int sort) {
        String[] columns = {TAG_USER_NOTE_LOOKUP_ID_COLUMN, TAG_USER_NOTE_LOOKUP_TEXT_COLUMN, TAG_USER_NOTE_LOOKUP_POSITION_COLUMN,
                TAG_USER_NOTE_LOOKUP_CREATED_COLUMN, TAG_USER_NOTE_LOOKUP_MODIFIED_COLUMN};
        String filter = TAG_USER_NOTE_LOOKUP_FILTER;
        String[] args = {Long.toString(tag.id)};
        String order = USER_NOTES_CREATED_COLUMN + " " + (sort == SORT_ASC ? "ASC" : "DESC");

        return getAll(UserNote.class, TAG_USER_NOTE_LOOKUP_TABLE, columns, filter, args, order);
    }

    /**
     * Uses the same title conversion that setUserNote uses for the stored key.
     */
    public UserNote getUserNote(BiblePosition position) {
        UserNote result = null;

        List<UserNote> notes = getAll(UserNote.class, USER_NOTES_TABLE, null, USER_NOTES_POSITION_COLUMN + " = ?", new String[]{Managers.get(Library.class).getCurrentBible().getPositionTitle(position, Bible.PositionTitleFormat.FULL_STANDARD)});
        if(notes != null && notes.size() > 0) {
            result = notes.get(0);
        }

        return result;
    }

    /**
     * Same flow as setBookmark: analytics only for a new local note, the creation time kept when
     * positive, and the row matched by position. Because the text column is NOT NULL, a null text
     * makes the write fail and the method return false.
     */
    public boolean setUserNote(UserNote userNote, Boolean fromServer) {
        boolean result = false;

        String standardizedPosition = Managers.get(Library.class).getCurrentBible().getPositionTitle(userNote.position, Bible.PositionTitleFormat.FULL_STANDARD);
        long modified = System.currentTimeMillis();

        if(userNote.dateCreated == 0 && !fromServer) {
            // Send user note added to analytics servers
            AnalyticsTracker.Tracker().sendEventWithCategory("user content", "note", userNote.position.toFormalName(), 0);
        }
        long dateCreated = modified;
        if(userNote.dateCreated > 0) {
            dateCreated = userNote.dateCreated;
        }

        ContentValues values = new ContentValues();
        values.put(USER_NOTES_POSITION_COLUMN, standardizedPosition);
        values.put(USER_NOTES_TEXT_COLUMN, userNote.text);
        values.put(USER_NOTES_CREATED_COLUMN, dateCreated);
        values.put(USER_NOTES_MODIFIED_COLUMN, modified);

        long userNoteId = insertOrUpdateItem(USER_NOTES_TABLE, values);
        if(userNoteId > 0) {
            userNote.id = userNoteId;
            userNote.dateCreated = dateCreated;
            userNote.dateModified = modified;

            result = true;

            // Broadcast the user note update
            sendNotification(ACTION_USER_NOTES_UPDATED);

            if(!fromServer) {
                syncAdd(userNote);
            }
        }

        return result;
    }

    public boolean removeUserNote(UserNote userNote) {
        return removeUserNote(userNote.position, false);
    }
    /**
     * Reads the note before deleting it so that its tag maps and its sync removal use the right
     * id.
     */
    public boolean removeUserNote(BiblePosition position, Boolean fromServer) {
        boolean result = false;

        String standardizedPosition = Managers.get(Library.class).getCurrentBible().getPositionTitle(position, Bible.PositionTitleFormat.FULL_STANDARD);
        UserNote userNote = getUserNote(position);

        int resultCount = removeItem(USER_NOTES_TABLE, USER_NOTES_POSITION_COLUMN + " = ?", new String[]{standardizedPosition});
        if(resultCount > 0) {
            result = true;

            removeTagMaps(userNote);
            sendNotification(ACTION_USER_NOTES_UPDATED);

            if(!fromServer) {
                syncRemove(userNote);
            }
        }

        return result;
    }

    public List<Tag> getTags() {
        return getTags(SORT_ASC);
    }
    /**
     * Ordered by lowercase name, so the order ignores case.
     */
    public List<Tag> getTags(int sort) {
        return getAll(Tag.class, TAGS_TABLE, null, null, null, TAGS_NAME_LOWER_COLUMN + " " + (sort == SORT_ASC ? "ASC" : "DESC"));
    }

    /**
     * Lowercases the name before matching, so "Hope" and "hope" find the same tag. A null name
     * throws.
     */
    public Tag getTag(String name) {
        Tag tag = null;

        List<Tag> tags = getAll(Tag.class, TAGS_TABLE, null, TAGS_NAME_LOWER_COLUMN + " = ?", new String[]{ name.toLowerCase()});
        if(tags != null && tags.size() > 0) {
            tag = tags.get(0);
        }

        return tag;
    }

    /**
     * For a local removal, collects everything the tag marks before deleting it, because once the
     * tag is gone the joins find nothing. After the tag row and its maps are deleted, each
     * collected item is synced again with its remaining tags. Those syncs run even when no tag row
     * was deleted.
     */
    public boolean removeTag(Tag tag, Boolean fromServer) {
        boolean result = false;

        List<Playlist> playlists = null;
        List<Bookmark> bookmarks = null;
        List<Highlight> highlights = null;
        List<UserNote> userNotes = null;
        if(!fromServer) {
            playlists = getPlaylists(tag);
            bookmarks = getBookmarks(tag);
            highlights = getHighlights(tag);
            userNotes = getUserNotes(tag);
        }

        int removed = removeItem(TAGS_TABLE, TAGS_ID_COLUMN + " = ?", new String[]{Long.toString(tag.id)});
        if(removed > 0) {
            result = true;

            // The map rows are deleted only after the tag row itself is removed, so a failed tag
            // delete leaves its links in place.
            removeItem(TAG_MAP_TABLE, TAG_MAP_TAG_ID_COLUMN + " = ?", new String[]{Long.toString(tag.id)});

            sendNotification(ACTION_TAGS_UPDATED);
        }

        if(!fromServer) {
            for(Playlist playlist : playlists) {
                SyncManager.INSTANCE.addPlaylist(playlist, flattenedTags(getUserContentTags(playlist)));
            }
            for(Bookmark bookmark : bookmarks) {
                SyncManager.INSTANCE.addBookmark(bookmark, flattenedTags(getUserContentTags(bookmark)));
            }
            for(Highlight highlight : highlights) {
                SyncManager.INSTANCE.addHighlight(highlight, flattenedTags(getUserContentTags(highlight)));
            }
            for(UserNote userNote : userNotes) {
                SyncManager.INSTANCE.addNote(userNote, flattenedTags(getUserContentTags(userNote)));
            }
        }

        return result;
    }

    public boolean tagExists(Tag tag) {
        return tagExists(tag.name);
    }
    public boolean tagExists(String name) {
        return getTag(name) != null;
    }

    /**
     * A negative id means a new tag, which is inserted; otherwise the row with that id is updated.
     * Because both name columns are unique, a clash with another tag's name in any case makes
     * insert return -1 and update return 0, and the method returns false.
     */
    public boolean setTag(Tag tag) {
        boolean result = false;

        String name_lower = tag.name.toLowerCase();
        long created = System.currentTimeMillis();

        ContentValues values = new ContentValues();
        values.put(TAGS_NAME_COLUMN, tag.name);
        values.put(TAGS_NAME_LOWER_COLUMN, name_lower);
        values.put(TAGS_CREATED_COLUMN, created);

        long tagId;
        if(tag.id < 0) {
            tagId = insertItem(TAGS_TABLE, values);
        } else {
            // updateItem returns the number of rows changed, not a row id, so tagId is 1 on
            // success. That is why tag.id is only overwritten for new tags.
            tagId = updateItem(TAGS_TABLE, values, TAGS_ID_COLUMN + " = ?", new String[]{Long.toString(tag.id)});
        }

        if(tagId > 0) {
            if(tag.id < 0) {
                tag.id = tagId;
            }
            tag.name_lower = name_lower;
            tag.dateCreated = created;
            tag.dateModified = created;

            result = true;

            sendNotification(ACTION_TAGS_UPDATED);
        }

        return result;
    }

    /**
     * Joins tag names with ";" for sync, replacing any ";" inside a name with ":" so the separator
     * stays unambiguous. For example, the tags "Hope" and "a;b" become "Hope;a:b", and an empty
     * list becomes "".
     */
    private String flattenedTags(List<Tag> tags){
        if(tags.size() > 0){
            StringBuilder sb = new StringBuilder();
            for(Tag tag : tags){
                if(sb.length()>0) sb.append(";");
                sb.append(tag.name.replace(';',':'));
            }
            return sb.toString();
        }else{
            return "";
        }
    }

    public List<Tag> getUserContentTags(UserContent content) {
        return getUserContentTags(content, SORT_ASC);
    }
    /**
     * Finds the tags linked to one item by matching both its id and its type id, since ids from
     * different tables can be equal.
     */
    public List<Tag> getUserContentTags(UserContent content, int sort) {
        int contentType = USER_CONTENT_TYPE_MAP.get(content.getClass());

        String[] projection = {CONTENT_TAG_LOOKUP_TAG_ID_COLUMN, CONTENT_TAG_LOOKUP_TAG_NAME_COLUMN,
                CONTENT_TAG_LOOKUP_TAG_NAME_LOWER_COLUMN, CONTENT_TAG_LOOKUP_CREATED_COLUMN};
        String filter = CONTENT_TAG_LOOKUP_CONTENT_ID_COLUMN + " = ? AND " + CONTENT_TAG_LOOKUP_CONTENT_TYPE_COLUMN + " = ?";
        String args[] = {Long.toString(content.id), Integer.toString(contentType)};
        String orderBy = TAGS_NAME_LOWER_COLUMN + " " + (sort == SORT_ASC ? "ASC" : "DESC");

        return getAll(Tag.class, CONTENT_TAG_LOOKUP_TABLE, projection, filter, args, orderBy);
    }

    /**
     * Replaces the item's tags as a whole: all existing links are deleted, then one link is added
     * per tag. The loop keeps going after a failed insert, and the broadcast and sync happen only
     * if every insert succeeded. An empty list simply clears the tags and returns true.
     */
    public boolean setUserContentTags(List<Tag> tags, UserContent content, Boolean fromServer) {
        // Remove existing tag maps
        removeTagMaps(content);

        // Add new tag maps
        boolean result = true;
        for(Tag tag : tags) {
            result &= addTagMap(tag, content);
        }

        if(result) {
            sendNotification(ACTION_CONTENT_TAGS_UPDATED);

            if(!fromServer) {
                syncAdd(content);
            }
        }

        return result;
    }

    /**
     * Links one tag to one item. tag_map has no unique key apart from id, so adding the same pair
     * twice creates two rows. insertItem returns -1 when the database is closed.
     */
    private boolean addTagMap(Tag tag, UserContent content) {
        int contentType = USER_CONTENT_TYPE_MAP.get(content.getClass());
        long now = System.currentTimeMillis();

        ContentValues values = new ContentValues();
        values.put(TAG_MAP_TAG_ID_COLUMN, tag.id);
        values.put(TAG_MAP_CONTENT_ID_COLUMN, content.id);
        values.put(TAG_MAP_CONTENT_TYPE_COLUMN, contentType);
        values.put(TAG_MAP_CREATED_COLUMN, now);

        long tagMapId = insertItem(TAG_MAP_TABLE, values);
        return tagMapId > -1;
    }
    /**
     * Deletes the link between one tag and one item, matched on tag, content id and type. Returns
     * true if at least one row went.
     */
    private boolean removeTagMap(Tag tag, UserContent content) {
        int contentType = USER_CONTENT_TYPE_MAP.get(content.getClass());

        int result = removeItem(TAG_MAP_TABLE, TAG_MAP_TAG_ID_COLUMN + " = ? AND " + TAG_MAP_CONTENT_ID_COLUMN + " = ? AND " + TAG_MAP_CONTENT_TYPE_COLUMN + " = ?",
                new String[]{Long.toString(tag.id), Long.toString(content.id), Integer.toString(contentType)});
        return result > 0;
    }
    /**
     * Deletes all of an item's links. Returns false both when the item had none and when the
     * database is closed or the delete fails.
     */
    private boolean removeTagMaps(UserContent content) {
        int contentType = USER_CONTENT_TYPE_MAP.get(content.getClass());

        int result = removeItem(TAG_MAP_TABLE, TAG_MAP_CONTENT_ID_COLUMN + " = ? AND " + TAG_MAP_CONTENT_TYPE_COLUMN + " = ?",
                new String[]{Long.toString(content.id), Integer.toString(contentType)});
        return result > 0;
    }

    /**
     * Each statement deletes links of one type whose content id no longer appears in that type's
     * table. The literals 0 to 3 must match the type id constants.
     */
    private void removeOrphanedTagMaps() {
        // Remove tag maps of deleted bookmarks
        removeItem(TAG_MAP_TABLE, TAG_MAP_CONTENT_TYPE_COLUMN + " = 0 AND " + TAG_MAP_CONTENT_ID_COLUMN + " NOT IN (SELECT " + BOOKMARKS_ID_COLUMN + " FROM " + BOOKMARKS_TABLE + ")", null);

        // Remove tag maps of deleted highlights
        removeItem(TAG_MAP_TABLE, TAG_MAP_CONTENT_TYPE_COLUMN + " = 1 AND " + TAG_MAP_CONTENT_ID_COLUMN + " NOT IN (SELECT " + HIGHLIGHTS_ID_COLUMN + " FROM " + HIGHLIGHTS_TABLE + ")", null);

        // Remove tag maps of deleted user notes
        removeItem(TAG_MAP_TABLE, TAG_MAP_CONTENT_TYPE_COLUMN + " = 2 AND " + TAG_MAP_CONTENT_ID_COLUMN + " NOT IN (SELECT " + USER_NOTES_ID_COLUMN + " FROM " + USER_NOTES_TABLE + ")", null);

        // Remove tag maps of deleted playlists
        removeItem(TAG_MAP_TABLE, TAG_MAP_CONTENT_TYPE_COLUMN + " = 3 AND " + TAG_MAP_CONTENT_ID_COLUMN + " NOT IN (SELECT " + PLAYLISTS_ID_COLUMN + " FROM " + PLAYLISTS_TABLE + ")", null);
    }

    // User Content Basic Operations
    private synchronized <T extends UserContent> List<T> getAll(Class<T> clazz, String table, String[] columns, String selection, String[] selectionArgs) {
        return getAll(clazz, table, columns, selection, selectionArgs, null);
    }
    /**
     * Turns each cursor row into ContentValues keyed by column name or alias, copying only string
     * and integer cells, so NULL cells are left out. It then builds the typed item from those
     * values. Returns null when the database is closed. If something throws partway, the items
     * read so far are returned.
     */
    private synchronized <T extends UserContent> List<T> getAll(Class<T> clazz, String table, String[] columns, String selection, String[] selectionArgs, String orderBy) {
        List<T> result = null;
        if(isDatabaseOpen()) {
            result = new ArrayList<>();
            try {
                Cursor cursor = _database.query(table, columns, selection, selectionArgs, null, null, orderBy);
                while (cursor.moveToNext()) {
                    ContentValues values = new ContentValues();
                    for (int i = 0; i < cursor.getColumnCount(); ++i) {
                        if (cursor.getType(i) == Cursor.FIELD_TYPE_STRING) {
                            values.put(cursor.getColumnName(i), cursor.getString(i));
                        } else if (cursor.getType(i) == Cursor.FIELD_TYPE_INTEGER) {
                            values.put(cursor.getColumnName(i), cursor.getLong(i));
                        }
                    }

                    T item = createItem(clazz, values);

                    result.add(item);
                }
                cursor.close();
            } catch(Exception e) {
                // Return the items read before the failure
            }
        }
        return result;
    }
    /**
     * With CONFLICT_IGNORE, a unique-constraint clash returns -1 instead of throwing. Both
     * mapPlaylist and setTag rely on this.
     */
    private synchronized long insertItem(String table, ContentValues values) {
        long result = -1;
        if(isDatabaseOpen()) {
            result = _database.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_IGNORE);
        }
        return result;
    }
    /**
     * Returns the number of rows changed, 0 if none matched or the update was ignored by a
     * conflict, and -1 when the database is closed.
     */
    private synchronized int updateItem(String table, ContentValues values, String where, String[] whereArgs) {
        int result = -1;
        if(isDatabaseOpen()) {
            result = _database.updateWithOnConflict(table, values, where, whereArgs, SQLiteDatabase.CONFLICT_IGNORE);
        }
        return result;
    }
    /**
     * A row already holding the same position is updated in place, so an existing bookmark,
     * highlight or note keeps its id and its tag maps. Otherwise a new row is inserted.
     */
    private synchronized long insertOrUpdateItem(String table, ContentValues values) {
        long result = -1;
        if(isDatabaseOpen()) {
            // The bookmarks column names are used for every table. This works because highlights
            // and user_notes also name their columns position and id.
            String[] args = {values.getAsString(BOOKMARKS_POSITION_COLUMN)};
            // Updating first and inserting only when nothing matched keeps the row id stable, so
            // tag maps that point at it still work.
            if(_database.update(table, values, BOOKMARKS_POSITION_COLUMN + " = ?", args) > 0) {
                Cursor cursor = _database.query(table, new String[]{BOOKMARKS_ID_COLUMN}, BOOKMARKS_POSITION_COLUMN + " = ?", args, null, null, null);
                if(cursor.moveToNext()) {
                    result = cursor.getLong(0);
                }
                cursor.close();
            } else {
                // No row matched the position, so a new row is inserted. CONFLICT_REPLACE would
                // replace any row that clashed on a unique column.
                result = _database.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
        }
        return result;
    }
    /**
     * Returns the number of rows deleted. Returns -1 when the database is closed or SQLite throws,
     * with the error logged.
     */
    private synchronized int removeItem(String table, String where, String[] whereArgs) {
        int result = -1;
        if(isDatabaseOpen()) {
            try {
                result = _database.delete(table, where, whereArgs);

            } catch(SQLiteException e) {
                _logger.error(String.format("Error removing item from %s where %s - error %s",table,where,e.getMessage()),e);
            }
        }
        return result;
    }
    /**
     * Picks the builder by exact class. Playlist rows are not built from their columns but looked
     * up in memory by UUID, so they may come back as null.
     */
    private <T extends UserContent> T createItem(Class<T> clazz, ContentValues values) {
        if(clazz == Bookmark.class) {
            return (T)createBookmark(values);
        } else if(clazz == Highlight.class) {
            return (T)createHighlight(values);
        } else if(clazz == UserNote.class) {
            return (T)createUserNote(values);
        } else if(clazz == Tag.class) {
            return (T)createTag(values);
        } else if(clazz == Playlist.class) {
            return (T)findPlaylist(values);
        }
        return null;
    }

    private Playlist findPlaylist(ContentValues values) {
        String uuid = values.getAsString(PLAYLISTS_FILE_ID_COLUMN);
        return getPlaylist(uuid);
    }

    /**
     * The id is read as an Integer and widened to long. The position is parsed back from the
     * stored title by VerseUtils.
     */
    private Bookmark createBookmark(ContentValues values) {
        Bookmark bookmark = new Bookmark();
        bookmark.id = values.getAsInteger(BOOKMARKS_ID_COLUMN);
        bookmark.position = VerseUtils.getPosition(values.getAsString(BOOKMARKS_POSITION_COLUMN));
        bookmark.text = values.getAsString(BOOKMARKS_TEXT_COLUMN);
        bookmark.dateCreated = values.getAsLong(BOOKMARKS_CREATED_COLUMN);
        bookmark.dateModified = values.getAsLong(BOOKMARKS_MODIFIED_COLUMN);
        return bookmark;
    }
    private Highlight createHighlight(ContentValues values) {
        Highlight highlight = new Highlight();
        highlight.id = values.getAsInteger(HIGHLIGHTS_ID_COLUMN);
        highlight.position = VerseUtils.getPosition(values.getAsString(HIGHLIGHTS_POSITION_COLUMN));
        highlight.color = values.getAsInteger(HIGHLIGHTS_COLOR_COLUMN);
        highlight.dateCreated = values.getAsLong(HIGHLIGHTS_CREATED_COLUMN);
        highlight.dateModified = values.getAsLong(HIGHLIGHTS_MODIFIED_COLUMN);
        return highlight;
    }
    private UserNote createUserNote(ContentValues values) {
        UserNote userNote = new UserNote();
        userNote.id = values.getAsInteger(USER_NOTES_ID_COLUMN);
        userNote.position = VerseUtils.getPosition(values.getAsString(USER_NOTES_POSITION_COLUMN));
        userNote.text = values.getAsString(USER_NOTES_TEXT_COLUMN);
        userNote.dateCreated = values.getAsLong(USER_NOTES_CREATED_COLUMN);
        userNote.dateModified = values.getAsLong(USER_NOTES_MODIFIED_COLUMN);
        return userNote;
    }
    /**
     * No modified column exists for tags, so dateModified is left as the Tag object sets it.
     */
    private Tag createTag(ContentValues values) {
        Tag tag = new Tag();
        tag.id = values.getAsInteger(TAGS_ID_COLUMN);
        tag.name = values.getAsString(TAGS_NAME_COLUMN);
        tag.name_lower = values.getAsString(TAGS_NAME_LOWER_COLUMN);
        tag.dateCreated = values.getAsLong(TAGS_CREATED_COLUMN);
        return tag;
    }

    /**
     * Upgrades by version number and always finishes at version 4. A new file gets every table;
     * version 1 gets the playlists table; versions below 4 run the orphan cleanup. For example, a
     * version 2 database only runs the cleanup. Every CREATE uses IF NOT EXISTS, so re-running a
     * step does not fail on existing tables.
     */
    private boolean openDatabase() {
        closeDatabase();

        boolean result = false;

        String databasePath = FileUtils.combine(_path, USER_CONTENT_DB);
        // Creates the parent folder first so that SQLite can create the database file there.
        if(!FileUtils.exists(databasePath)) {
            String path = FileUtils.getParentDir(databasePath);
            FileUtils.mkdir(path);
        }

        try {
            _database = SQLiteDatabase.openOrCreateDatabase(databasePath, null);


            long version = _database.getVersion();
            if(version < 1) {
                _logger.info("Created user content database '" + USER_CONTENT_DB + "'.");
                _database.execSQL(BOOKMARKS_CREATE_SQL);
                _logger.info("Created bookmarks table.");
                _database.execSQL(HIGHLIGHTS_CREATE_SQL);
                _logger.info("Created highlights table.");
                _database.execSQL(USER_NOTES_CREATE_SQL);
                _logger.info("Created user_notes table.");
                _database.execSQL(TAGS_CREATE_SQL);
                _logger.info("Created tags table.");
                _database.execSQL(TAG_MAP_CREATE_SQL);
                _logger.info("Created tag_map table.");
            }
            if(version < 2) {
                _database.execSQL(PLAYLISTS_CREATE_SQL);
                _logger.info("Created playlists table.");
            }
            if(version < 4) {
                _logger.info("Removing orphaned tags.");

                removeOrphanedTagMaps();
            }
            _database.setVersion(4);

            result = true;
        } catch (SQLiteException e) {
            _logger.error("Failed to open user content database.", e);
            _database = null;
        }

        return result;
    }

    private boolean isDatabaseOpen() {
        return _database != null;
    }

    private void closeDatabase() {
        if(_database != null) {
            _database.close();
            _database = null;
        }
    }

    // Sync Operations
    private void syncAdd(UserContent content) {
        if(content instanceof Bookmark) {
            SyncManager.INSTANCE.addBookmark((Bookmark)content, flattenedTags(getUserContentTags(content)));
        } else if(content instanceof Highlight) {
            SyncManager.INSTANCE.addHighlight((Highlight)content, flattenedTags(getUserContentTags(content)));
        } else if(content instanceof UserNote) {
            SyncManager.INSTANCE.addNote((UserNote)content, flattenedTags(getUserContentTags(content)));
        }
    }
    private void syncRemove(UserContent content) {
        if(content instanceof Bookmark) {
            SyncManager.INSTANCE.removeBookmark((Bookmark)content);
        } else if(content instanceof Highlight) {
            SyncManager.INSTANCE.removeHighlight((Highlight)content);
        } else if(content instanceof UserNote) {
            SyncManager.INSTANCE.removeNote((UserNote)content);
        }
    }

    // Notifications
    private void sendNotification(String action) {
        Intent intent = new Intent(action);
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(BibleApplication.getContext());
        manager.sendBroadcast(intent);
    }

    private void sendNotification(String action, String uuid, boolean external) {
        Intent intent = new Intent(action);
        intent.putExtra(PLAYLIST_UUID, uuid);
        intent.putExtra(PLAYLIST_EXTERNAL, external);
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(BibleApplication.getContext());
        manager.sendBroadcast(intent);
    }

    // Playlist Mappings
    private long getPlaylistDatabaseId(Playlist playlist) {
        long databaseId = -1;
        if (isDatabaseOpen()) {
            Cursor cursor = _database.query(true, PLAYLISTS_TABLE, new String[]{PLAYLISTS_ID_COLUMN}, PLAYLISTS_FILE_ID_COLUMN + " = ?", new String[]{playlist.getUUID()}, null, null, null, null);
            if (cursor.moveToNext()) {
                databaseId = cursor.getLong(0);
            }
            cursor.close();
        }
        return databaseId;
    }

    /**
     * Inserts a UUID and file name row, which is ignored if either value is already present, then
     * reads the id back by UUID. If the file name is already mapped to a different UUID, the
     * insert is skipped, the lookup finds nothing, and playlist.id is left unchanged.
     */
    private boolean mapPlaylist(Playlist playlist) {
        boolean result = false;

        ContentValues values = new ContentValues();
        values.put(PLAYLISTS_FILE_ID_COLUMN, playlist.getUUID());
        values.put(PLAYLISTS_FILE_NAME_COLUMN, playlist.getFilename());
        insertItem(PLAYLISTS_TABLE, values);
        long playlistDatabaseId = getPlaylistDatabaseId(playlist);
        if(playlistDatabaseId > -1) {
            playlist.id = playlistDatabaseId;
            result = true;
        }
        return result;
    }

    private boolean unmapPlaylist(Playlist playlist) {
        return removeItem(PLAYLISTS_TABLE, PLAYLISTS_FILE_ID_COLUMN + " = ?", new String[]{playlist.getUUID()}) > 0;
    }

    // Playlists
    private String sanitizePlaylistFilename(String filename) {
        String result = filename;
        result = result.replaceAll("[/?%*|\"<>:]", "");
        return result;
    }

    /**
     * Rebuilds _playlists from the folder after copying in any legacy playlists. Only files ending
     * in .pl2 are read. Playlists with no sections are dropped, and a file that fails to read or
     * parse is logged and skipped. Each loaded playlist keeps its bare file name and gets its row
     * id.
     */
    private void loadPlaylists() {
        try {
            _playlists = new ArrayList<>();

            importLegacyPlaylists();

            String[] fileNames = FileUtils.list(_playlistsPath);
            if (fileNames != null) {
                for (String fileName : fileNames) {
                    if (fileName.toLowerCase().endsWith(".pl2")) {
                        String filePath = FileUtils.combine(_playlistsPath, fileName);
                        try {
                            _logger.info("Loading playlist: '" + fileName + "'.");
                            String data = FileUtils.read(filePath);
                            Playlist playlist = new Playlist(data);
                            playlist.setFilename(fileName);
                            if(playlist.getSectionCount() > 0) {
                                _playlists.add(playlist);
                                mapPlaylist(playlist);
                                _logger.info("Loaded playlist: '" + fileName + "'.\n" + playlist);
                            }
                        } catch (IOException e) {
                            _logger.error("Failed to read playlist: " + fileName, e);
                        } catch (XmlPullParserException | ParseException e) {
                            _logger.error("Failed to parse playlist: " + fileName, e);
                        }
                    }
                }
            }
        } catch(IOException e) {
            _logger.error("Failed to get dir list." + e.getMessage());
        }
    }

    /**
     * Copies each section's completed state by index from the old playlist to the new one, and
     * only when the old playlist has any progress. The old playlist must have at least as many
     * sections as the new one; installPlaylists calls this only when the counts are equal.
     */
    public Playlist copyPlaylistProgressFrom(Playlist existingPlaylist, Playlist destPlaylist) {

        //do nothing if the existing playlist has never started progress
        if(existingPlaylist.getProgressBySection().length > 0) {

            for (int i = 0; i < destPlaylist.getSectionCount(); ++i) {
                PlaylistSection destSection = destPlaylist.getSection(i);
                PlaylistSection existingSection = existingPlaylist.getSection(i);

                destSection.setCompleted(existingSection.getCompleted());
            }
        }

        return destPlaylist;
    }

    /**
     * For each bundled asset playlist, an unknown UUID is added. A known UUID is replaced only
     * when the asset's creation date is later, and progress is carried over when the section
     * counts match. An asset with the same or an earlier date is left alone. The list is reloaded
     * from disk at the end.
     */
    private void installPlaylists() {
        try {

            _logger.info("installing playlists.");

            String[] fileNames = FileUtils.list("/android_asset/playlists");
              for(String fileName : fileNames) {

                _logger.info("Checking asset playlist: " + fileName);

                String filePath = FileUtils.combine("/android_asset/playlists", fileName);
                FileUtils.combine(_playlistsPath, fileName);
                try {
                    String data = FileUtils.read(filePath);
                    Playlist playlist = new Playlist(data);
                    playlist.setFilename(fileName);

                    Playlist existingPlaylist = getPlaylist(playlist.getUUID());

                    if(existingPlaylist != null) {

                        _logger.info("Playlist already on system: " + playlist.getName());

                        //If the asset playlists are newer than the existing ones, update them, keeping the users progress
                        //as long as the section count is the same otherwise, delete the existing list and make sure
                        //the new one is saved
                        if(playlist.getDateCreated().after(existingPlaylist.getDateCreated())) {

                            _logger.info("Asset playlist is newer: " + playlist.getName());

                            // The old file is deleted first. The replace branch of addPlaylist
                            // then writes the new content under the old file name.
                            FileUtils.delete(FileUtils.combine(_playlistsPath, existingPlaylist.getFilename()));

                            if (playlist.getSectionCount() == existingPlaylist.getSectionCount()) {

                                _logger.info("Updating playlist progress from existing playlist into new playlist: " + playlist.getName());

                                playlist = copyPlaylistProgressFrom(existingPlaylist, playlist);
                                playlist.setFilename(existingPlaylist.getFilename());
                                addPlaylist(playlist, true, false);
                            } else {

                                _logger.info("Asset playlist section count does not match existing playlist section count, overwriting existing playlist without copying progress: " + playlist.getName());

                                _logger.info("Copying asset playlist to system : " + playlist.getName());

                                addPlaylist(playlist, true, false);
                            }

                        }
                    } else {

                        _logger.info("Copying asset playlist to system : " + playlist.getName());

                        addPlaylist(playlist, true, false);
                    }
                } catch (XmlPullParserException | ParseException e) {
                    _logger.error("Failed to install playlist: " + filePath, e);
                } catch (Exception e) {
                    _logger.error("Error processing playlist: " + filePath, e);
                }
            }
            // Reloading makes _playlists match exactly what is on disk after all the writes above.
            loadPlaylists();
        } catch(IOException e) {
            _logger.error("Failed to install playlists.", e);
        }
    }

    /**
     * Copies the legacy playlists folder into the current playlists folder when StorageManager
     * reports one that exists. A failed copy is logged and loading continues.
     */
    private void importLegacyPlaylists() {
        String playlistsDir = Managers.get(StorageManager.class).getLegacyAbsolutePath("playlists");
        if(playlistsDir != null && FileUtils.exists(playlistsDir)) {
            try {
                FileUtils.copy(playlistsDir, _playlistsPath, true);
                _logger.info("Imported legacy playlists.");
            } catch (IOException e) {
                _logger.error("Filed to import legacy playlists.", e);
            }
        }
    }

    // Bookmarks
    private void importLegacyBookmarks() {
        String bookmarkFilePath = Managers.get(StorageManager.class).getLegacyAbsolutePath("bookmarksv2.abb");
        if(bookmarkFilePath != null && FileUtils.exists(bookmarkFilePath)) {
            _logger.info("Legacy bookmark file found. Converting to current format.");

            ArrayList<Bookmark> bookmarks = loadLegacyBookmarks(bookmarkFilePath);
            for(Bookmark bookmark : bookmarks) {
                setBookmark(bookmark, false);
            }
            _logger.info("Converted " + bookmarks.size() + " bookmarks.");

            FileUtils.delete(bookmarkFilePath);
        }
    }
    /**
     * Walks the XML with a pull parser. A bookmark element starts a new Bookmark, the text under
     * title becomes its text, and the text under verse becomes its position. A bookmark is kept at
     * its end tag only if a position was parsed. For example, a bookmark with title Morning and a
     * verse title becomes one Bookmark.
     */
    private ArrayList<Bookmark> loadLegacyBookmarks(String path) {
        ArrayList<Bookmark> result = new ArrayList<>();
        try {
            BufferedReader reader = new BufferedReader(new FileReader(path));

            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(reader);

            String lastTag = "";
            int eventType = parser.getEventType();

            Bookmark bookmark = null;
            while(eventType != XmlPullParser.END_DOCUMENT) {
                if(eventType == XmlPullParser.START_TAG) {
                    lastTag = parser.getName();

                    if(lastTag.compareToIgnoreCase("bookmark") == 0) {
                        bookmark = new Bookmark();
                    }

                } else if(eventType == XmlPullParser.TEXT) {
                    if(lastTag.compareToIgnoreCase("title") == 0 && bookmark != null) {
                        bookmark.text = parser.getText();
                    } else if(lastTag.compareToIgnoreCase("verse") == 0 && bookmark != null) {
                        bookmark.position = VerseUtils.getPosition(parser.getText());
                    }
                } else if(eventType == XmlPullParser.END_TAG) {
                    if(parser.getName().compareToIgnoreCase("bookmark") == 0) {
                        if(bookmark != null && bookmark.position != null) {
                            result.add(bookmark);

                            // Resetting here means stray text after the end tag cannot attach to
                            // the next bookmark. A bookmark without a position is not reset here;
                            // the next bookmark start tag replaces it.
                            lastTag = "";
                            bookmark = null;
                        }
                    }
                }

                eventType = parser.next();
            }

            reader.close();
        } catch(Exception e) {
            _logger.error("Error loading legacy bookmarks", e);
        }

        return result;
    }

    /**
     * Reloads playlists from disk when a sync finishes with the playlists-updated flag set.
     * Broadcasts that arrive while the manager is not initialized are ignored.
     */
    private class LocalBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(isInitialized()) {
                String action = intent.getAction();
                switch (action) {
                    case "ContentSyncFinishedNotification":
                        if(intent.getBooleanExtra("ContentSyncPlaylistsUpdatedField", false)) {
                            loadPlaylists();
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
