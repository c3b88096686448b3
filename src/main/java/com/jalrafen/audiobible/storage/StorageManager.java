/*
 * Resolves a root folder once in initialize and builds file paths from it. The choice is read from
 * the "storageLocation" entry of the user_settings preferences and used only if it still names an
 * existing directory. getAvailableLocations lists the internal files folder plus each mounted
 * app-specific external folder, and getCurrentStorageLocation matches the root against that list.
 * copyUserData copies data into the folder the setting names when it is called.
 */
package com.jalrafen.audiobible.storage;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import com.jalrafen.audiobible.app.BibleApplication;
import com.jalrafen.audiobible.manager.IManager;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Where the app keeps its files: the folder chosen in the "storageLocation" setting (user_settings),
 * else the internal files folder.
 */
public class StorageManager implements IManager {
    private static final String STORAGE_LOCATION_KEY = "storageLocation";
    /** The folder older versions kept their data in, on the shared external storage. */
    private static final String LEGACY_FOLDER = "AudioBible";

    private String _rootPath;
    private boolean _initialized;

    public static StorageManager manager() {
        return Managers.get(StorageManager.class);
    }

    @Override
    public void initialize() {
        Context context = BibleApplication.getContext();
        String internal = context.getFilesDir().getAbsolutePath();
        String chosen = context.getSharedPreferences("user_settings", Context.MODE_PRIVATE)
                .getString(STORAGE_LOCATION_KEY, null);
        // A chosen folder that no longer exists, such as one on removed external storage, falls
        // back to internal storage; the setting itself is left unchanged.
        _rootPath = chosen != null && new File(chosen).isDirectory() ? chosen : internal;
        FileUtils.mkdir(_rootPath);
        // The cache folder is always the platform cache directory, whatever root was chosen.
        FileUtils.mkdir(getCachePath());
        _initialized = true;
    }

    @Override
    public boolean isInitialized() {
        return _initialized;
    }

    @Override
    public void postInitialize() {
    }

    @Override
    public void shutdown() {
        _initialized = false;
    }

    @Override
    public void doUpdate() {
    }

    /**
     * _rootPath is set only by initialize, so path and space queries are meaningful only after it
     * has run.
     */
    public String getAbsolutePath(String name) {
        return FileUtils.combine(_rootPath, name);
    }

    public String getLegacyAbsolutePath(String name) {
        return FileUtils.combine(new File(Environment.getExternalStorageDirectory(), LEGACY_FOLDER).getAbsolutePath(), name);
    }

    public String getCachePath() {
        return BibleApplication.getContext().getCacheDir().getAbsolutePath();
    }

    public long getAvailableSpace() {
        // Free space is measured on the volume that holds the current root, not on the cache
        // folder.
        return new StatFs(_rootPath).getAvailableBytes();
    }

    public List<StorageLocation> getAvailableLocations() {
        Context context = BibleApplication.getContext();
        List<StorageLocation> locations = new ArrayList<>();
        locations.add(new StorageLocation(StorageLocation.Type.INTERNAL, context.getFilesDir().getAbsolutePath()));
        // getExternalFilesDirs can return null entries for volumes that are not available, which
        // is why the null check comes before the mounted-state check.
        for (File dir : context.getExternalFilesDirs(null)) {
            if (dir != null && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(dir))) {
                locations.add(new StorageLocation(StorageLocation.Type.EXTERNAL, dir.getAbsolutePath()));
            }
        }
        return locations;
    }

    public StorageLocation getCurrentStorageLocation() {
        for (StorageLocation location : getAvailableLocations()) {
            if (location.getPath().equals(_rootPath)) {
                return location;
            }
        }
        // Returns null when the root equals none of the listed paths by exact string comparison,
        // for example a chosen directory outside the app-specific folders.
        return null;
    }

    /** Copies every file under oldLocation into the folder that the setting names now. */
    public void copyUserData(String oldLocation) throws IOException {
        // The target is read from the setting at call time rather than from _rootPath, so the new
        // location must be saved before this call; with no setting, the current root is used.
        String target = BibleApplication.getContext().getSharedPreferences("user_settings", Context.MODE_PRIVATE)
                .getString(STORAGE_LOCATION_KEY, _rootPath);
        String[] names = new File(oldLocation).list();
        // list returns null when oldLocation is not a readable directory, and then nothing is
        // copied; each top-level name is passed to FileUtils.copy.
        for (String name : names != null ? names : new String[0]) {
            FileUtils.copy(FileUtils.combine(oldLocation, name), FileUtils.combine(target, name));
        }
    }
}
