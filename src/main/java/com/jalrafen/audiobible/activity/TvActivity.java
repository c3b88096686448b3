/*
 * Base class for TV screens. It applies the user's preferred language to each screen's context,
 * reports the screen name set through setGAScreenName to the analytics tracker while the screen is
 * resumed, and can show a full-screen error message with an OK button.
 */
package com.jalrafen.audiobible.activity;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.leanback.app.ErrorSupportFragment;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.data.settings.UserSettings;
import com.jalrafen.audiobible.util.AnalyticsTracker;
import com.jalrafen.audiobible.util.LanguageUtils;

import java.util.Locale;

public class TvActivity extends FragmentActivity
{
    private String _googleAnalyticsScreenName;

    public void setGAScreenName(String GAScreenName)
    {
        _googleAnalyticsScreenName = GAScreenName;
    }

    /**
     * Adds the error fragment over the content view. Its button removes the fragment first, then
     * runs the optional listener.
     */
    public void showErrorMsg(String msg, View.OnClickListener clickListener)
    {
        final ErrorSupportFragment errorFragment = new ErrorSupportFragment();

        errorFragment.setTitle(getString(R.string.app_name));
        errorFragment.setMessage(msg);
        errorFragment.setDefaultBackground(true);
        errorFragment.setButtonText(getString(R.string.ok));
        errorFragment.setButtonClickListener(v ->
        {
            getSupportFragmentManager().beginTransaction().remove(errorFragment).commit();
            if (clickListener != null) {
                clickListener.onClick(v);
            }
        });

        getSupportFragmentManager().beginTransaction().add(android.R.id.content, errorFragment).commit();
    }

    @Override
    protected void attachBaseContext(Context base)
    {
        // A missing or empty preferredLanguage setting falls back to the device's default locale.
        // Otherwise a Locale built from the stored string is attached before the base context,
        // which happens before onCreate.
        String localeLanguage = UserSettings.getString("preferredLanguage", null);
        Locale aLocale = TextUtils.isEmpty(localeLanguage) ? Locale.getDefault() : new Locale(localeLanguage);

        super.attachBaseContext(LanguageUtils.attachLocale(base, aLocale));
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // A null or empty name clears the tracker's screen name instead of setting it.
        if (_googleAnalyticsScreenName != null && !_googleAnalyticsScreenName.isEmpty()) {
            AnalyticsTracker.Tracker().setScreenName(_googleAnalyticsScreenName);
        }
        else
            AnalyticsTracker.Tracker().setScreenName(null);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // The name is cleared on pause, and onResume sets it again when the screen returns.
        AnalyticsTracker.Tracker().setScreenName(null);
    }
}
