/*
 * Builds the sync settings screen. It combines preferences from R.xml.sync_settings, stored in the
 * "user_settings" preferences file, with a sync toggle, a sync-now button and a last-sync label
 * taken from the host activity's layout. The per-type options and the button are enabled only when
 * sync is turned on and neither the content syncer nor the tracker syncer is running. Local
 * broadcasts registered in onAttach refresh that state and the label as settings change and as
 * syncs start or finish. onDetach unregisters them.
 */
package com.jalrafen.audiobible.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.data.settings.UserSettings;
import com.jalrafen.audiobible.data.sync.SyncManager;
import com.jalrafen.audiobible.data.tracker.TrackerSyncer;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.util.NetworkUtils;

public class SyncSettingsFragment extends PreferenceFragment {
    private LocalBroadcastReceiver _localBroadcastReceiver;

    private TextView _lastSyncTimeTextView;
    private Button _syncNowButton;
    private ToggleButton _syncToggle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the host is already finishing, onCreate returns before loading preferences or
        // wiring any views.
        if (getActivity().isFinishing()) {
            return;
        }

        // Must come before addPreferencesFromResource, so the loaded preferences read and write
        // the "user_settings" file.
        getPreferenceManager().setSharedPreferencesName("user_settings");

        addPreferencesFromResource(R.xml.sync_settings);

        // Last Sync Time
        _lastSyncTimeTextView = (TextView)getActivity().findViewById(R.id.last_sync_time);

        // "Sync Now" button
        _syncNowButton = (Button)getActivity().findViewById(R.id.sync_button);

        // "Sync" toggle button
        _syncToggle = (ToggleButton)getActivity().findViewById(R.id.sync_toggle);
        // These views are looked up in the host activity, so its layout must already contain them
        // by onCreate. Sync starts off unless "contentSyncEnabled" was saved as true.
        boolean bSyncEnabled = UserSettings.getBoolean("contentSyncEnabled", false);
        _syncToggle.setChecked(bSyncEnabled);
        _syncToggle.setOnClickListener(view -> {
            UserSettings.setBoolean("contentSyncEnabled", _syncToggle.isChecked());

            // Re-reads the value just written. Turning sync off resets the stored last-sync
            // timestamps.
            if (!UserSettings.getBoolean("contentSyncEnabled")) {
                SyncManager syncManager = Managers.get(SyncManager.class);
                syncManager.resetLastSyncTimestamps();
            }
        });

        _syncNowButton.setOnClickListener(view -> {
            // Online, both content and tracker syncs are forced; offline, a network-unavailable
            // dialog is shown instead.
            if (NetworkUtils.isConnected()) {
                SyncManager manager = Managers.get(SyncManager.class);
                manager.synchronize(SyncManager.SyncType.ForceExistingToUpdate);

                TrackerSyncer.INSTANCE.synchronize(TrackerSyncer.SyncType.ForceExistingToUpdate);
            } else {
                NetworkUtils.displayNetworkNotAvailableDialog(getActivity(), getActivity().getString(R.string.unable_to_perform_sync_error));
            }
        });

        updateLastSyncTime();
        updateOptionsStates();
    }

    private void updateOptionsStates() {
        // The non-short-circuit | calls both isSyncing methods; the result is true if either
        // syncer is running.
        final boolean isSyncing =
                Managers.get(SyncManager.class).isSyncing() |
                        TrackerSyncer.INSTANCE.isSyncing();
        // For example, with sync enabled while a content sync runs, bEnable is false and every
        // option and the button are disabled.
        boolean bEnable = UserSettings.getBoolean("contentSyncEnabled", false) && !isSyncing;

        Preference playlistsOption = findPreference("contentSyncPlaylists");
        // Each lookup is null-checked, so the XML may omit any of these options.
        if (playlistsOption != null) {
            playlistsOption.setEnabled(bEnable);
        }

        Preference highlightOption = findPreference("contentSyncHighlights");
        if (highlightOption != null) {
            highlightOption.setEnabled(bEnable);
        }

        Preference readingPositionOption = findPreference("contentSyncReadingPosition");
        if (readingPositionOption != null) {
            readingPositionOption.setEnabled(bEnable);
        }

        Preference notesOption = findPreference("contentSyncNotes");
        if (notesOption != null) {
            notesOption.setEnabled(bEnable);
        }

        Preference bookmarkOption = findPreference("contentSyncBookmarks");
        if (bookmarkOption != null) {
            bookmarkOption.setEnabled(bEnable);
        }

        Preference tagsOption = findPreference("contentSyncTags");
        if (tagsOption != null) {
            tagsOption.setEnabled(bEnable);
        }

        Preference trackersOption = findPreference("contentSyncTrackers");
        // The tracker option is removed the first time this runs. Later calls find no preference
        // and skip this block.
        if (trackersOption != null) {
            // Trackers option is always removed
            PreferenceCategory preferenceCategory = (PreferenceCategory)findPreference("syncCategory");

            if (preferenceCategory != null) {
                preferenceCategory.removePreference(trackersOption);
            }
        }

        // Button text also tells the user whether a sync is in progress.
        _syncNowButton.setEnabled(bEnable);
        if (isSyncing) {
            _syncNowButton.setText(getActivity().getString(R.string.sync_now_button_text_when_currently_syncing));
        } else {
            _syncNowButton.setText(getActivity().getString(R.string.sync_now_button_text));
        }
    }

    private void updateLastSyncTime() {
        if (_lastSyncTimeTextView != null) {
            // Only updated when the activity layout supplied the label view.
            _lastSyncTimeTextView.setText(SyncManager.INSTANCE.getLastSyncTime());
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        _localBroadcastReceiver = new LocalBroadcastReceiver();

        // Registered in onAttach, which runs before onCreate, so broadcasts are received for the
        // fragment's whole attached lifetime.
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(activity);
        // Every action handled in onReceive is registered here.
        manager.registerReceiver(_localBroadcastReceiver, new IntentFilter("userSettingsChanged"));
        manager.registerReceiver(_localBroadcastReceiver, new IntentFilter("ContentSyncStartedNotification"));
        manager.registerReceiver(_localBroadcastReceiver, new IntentFilter("ContentSyncFinishedNotification"));
        manager.registerReceiver(_localBroadcastReceiver, new IntentFilter("TrackerSyncStartedNotification"));
        manager.registerReceiver(_localBroadcastReceiver, new IntentFilter("TrackerSyncFinishedNotification"));
    }

    @Override
    public void onDetach() {
        // A single unregister call removes the receiver from all five filters.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(_localBroadcastReceiver);

        super.onDetach();
    }

    private class LocalBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String strAction = intent.getAction();

            // Start events and settings changes only refresh enabled states; finish events also
            // refresh the last-sync label.
            switch (strAction) {
                case "userSettingsChanged":
                case "ContentSyncStartedNotification":
                case "TrackerSyncStartedNotification":
                    updateOptionsStates();
                    break;

                case "ContentSyncFinishedNotification":
                case "TrackerSyncFinishedNotification":
                    updateLastSyncTime();
                    updateOptionsStates();
                    break;
            }
        }
    }
}
