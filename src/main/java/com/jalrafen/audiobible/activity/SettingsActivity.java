package com.jalrafen.audiobible.activity;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.jalrafen.audiobible.R;

/**
 * Base for settings screens: loads the subclass layout and puts the subclass preference fragment
 * into its settings container.
 */
public abstract class SettingsActivity extends BaseActivity
{
    /**
     * Called only on first creation. After that, the framework fragment manager restores the
     * fragment.
     */
    abstract PreferenceFragment createSettingsFragment();

    /**
     * The layout must contain R.id.settings_fragment_container.
     */
    abstract int getLayoutId();

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (!isFinishing())
        {
            setContentView(getLayoutId());
            setDisplayHomeAsUpEnabled(true);

            // The framework fragment manager restores the fragment itself after recreation.
            if (savedInstanceState == null)
            {
                // The framework fragment manager is needed here because PreferenceFragment is a
                // framework fragment, not a support one.
                getFragmentManager().beginTransaction()
                        .replace(R.id.settings_fragment_container, createSettingsFragment())
                        .commit();
            }
        }
    }
}
