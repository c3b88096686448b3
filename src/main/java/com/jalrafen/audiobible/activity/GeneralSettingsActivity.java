/*
 * Supplies the settings base class with the fragment and layout it hosts. The screen title is set
 * only after the base class's onCreate has run and left the activity open.
 */
package com.jalrafen.audiobible.activity;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.fragment.UserSettingsFragment;

/**
 * The app's general settings screen, hosting the user settings fragment.
 */
public class GeneralSettingsActivity extends SettingsActivity
{
    @Override
    PreferenceFragment createSettingsFragment()
    {
        return new UserSettingsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (isFinishing()) return;

        setTitle(R.string.general_settings_activity_title);
    }

    @Override
    int getLayoutId()
    {
        return R.layout.activity_general_settings;
    }
}
