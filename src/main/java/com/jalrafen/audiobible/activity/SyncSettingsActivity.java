/*
 * Sync settings screen that supplies SyncSettingsFragment and its own layout to SettingsActivity
 * and sets the sync title.
 */
package com.jalrafen.audiobible.activity;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.fragment.SyncSettingsFragment;

public class SyncSettingsActivity extends SettingsActivity
{
    @Override
    PreferenceFragment createSettingsFragment()
    {
        return new SyncSettingsFragment();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The base onCreate may already have finished the activity; in that case the title is not
        // set.
        if (isFinishing()) return;

        setTitle(R.string.sync_settings_activity_title);
    }

    @Override
    int getLayoutId()
    {
        return R.layout.activity_sync_settings;
    }
}
