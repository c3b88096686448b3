/*
 * Serves as the common base for the app's activities. Each lifecycle entry is guarded by a check
 * that every required manager exists, and the activity is sent back through InitActivity when one
 * is missing. On resume it applies the keep-screen-on user setting and the analytics screen name.
 * Every setContentView overload binds the layout's toolbar as the support action bar, so the
 * action bar helpers should be used after content is set. The theme passed to setTheme is
 * remembered, which lets popup-themed activities on tablets show a close icon instead of the up
 * arrow.
 */
package com.jalrafen.audiobible.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.LayoutRes;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.cast.CastManager;
import com.jalrafen.audiobible.data.bible.Library;
import com.jalrafen.audiobible.data.bibleextensions.BibleExtensionManager;
import com.jalrafen.audiobible.data.billing.BillingManager;
import com.jalrafen.audiobible.data.history.HistoryManager;
import com.jalrafen.audiobible.data.resources.ResourceManager;
import com.jalrafen.audiobible.data.sermon.SermonsManager;
import com.jalrafen.audiobible.data.settings.AppSettings;
import com.jalrafen.audiobible.data.settings.UserSettings;
import com.jalrafen.audiobible.data.sync.SyncManager;
import com.jalrafen.audiobible.data.tracker.TrackerManager;
import com.jalrafen.audiobible.data.usercontent.UserContentManager;
import com.jalrafen.audiobible.login.LoginManager;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.network.NetworkManager;
import com.jalrafen.audiobible.storage.StorageManager;
import com.jalrafen.audiobible.util.AnalyticsTracker;
import com.jalrafen.audiobible.util.DeviceUtils;

import org.slf4j.LoggerFactory;

public class BaseActivity extends LanguageAwareActivity {

    private Toolbar _toolbar;
    private String  _googleAnalyticsScreenName;
    /**
     * A value of -1 means setTheme has not been called through this class.
     */
    private int     _theme = -1;

    public void setGAScreenName(String name) {
        _googleAnalyticsScreenName = name;
    }

    @Override
    public void setTheme(int resid) {
        super.setTheme(resid);
        _theme = resid;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Runs before super.onCreate, so an activity started without managers is already finishing
        // when subclasses run; BaseFragmentActivity checks isFinishing for that reason.
        checkInit();
        super.onCreate(savedInstanceState);

        // Make sure no window title is shown.
        if (!getDelegate().hasWindowFeature(Window.FEATURE_NO_TITLE)) {
            supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        }
    }

    @Override
    protected void onResume() {

        super.onResume();

        // Read on every resume, so a change to the setting takes effect on whichever screen is
        // resumed next.
        if (UserSettings.getBoolean("disableAutoScreenLock"))
        {
            if (getWindow() != null) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
        else
        {
            if (getWindow() != null) {
               getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }

        // A null or empty name clears the tracker's screen name, so the previous screen's name is
        // not kept.
        if (_googleAnalyticsScreenName != null && _googleAnalyticsScreenName.isEmpty() == false) {
            AnalyticsTracker.Tracker().setScreenName(_googleAnalyticsScreenName);
        }
        else
        {
            AnalyticsTracker.Tracker().setScreenName(null);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cleared on pause, so no screen name stays set while no activity is resumed.
        AnalyticsTracker.Tracker().setScreenName(null);
    }

    @Override
    protected void onStart() {
        // The same manager check runs on start and restart, so returning to a stopped activity is
        // also guarded.
        checkInit();
        super.onStart();
    }

    @Override
    protected void onRestart() {
        checkInit();
        super.onRestart();
    }

    @Override
    public void setContentView(@LayoutRes int layoutResID) {
        super.setContentView(layoutResID);
        // Binds the toolbar after the layout is inflated, since findViewById needs the content in
        // place.
        checkForToolbar();
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        checkForToolbar();
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        checkForToolbar();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        final int home = android.R.id.home;

        if (item.getItemId() == home) {
            // Makes the toolbar's home arrow behave exactly like the back button.
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void setSubTitle(CharSequence subtitle) {

        ActionBar ab = getSupportActionBar();

        if (ab != null) {
            ab.setSubtitle(subtitle);
        }
    }

    public void setDisplayHomeAsUpEnabled(boolean enable) {

        ActionBar ab = getSupportActionBar();

        if (ab != null) {

            ab.setDisplayHomeAsUpEnabled(enable);

            // The close icon replaces the up arrow only when a toolbar was bound, the theme set
            // through setTheme is AppTheme_Popup, and the device is a tablet.
            if (_toolbar != null && _theme == R.style.AppTheme_Popup && DeviceUtils.isTablet()) {
                _toolbar.setNavigationIcon(R.drawable.ic_close);
            }
        }
    }

    /**
     *
     * getDisplayHomeAsUpEnabled
     *
     * Reads the home-as-up flag from the action bar's display options.
     *
     */
    public boolean getDisplayHomeAsUpEnabled() {

        ActionBar ab = getSupportActionBar();

        if (ab != null) {
            return ((ab.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) == ActionBar.DISPLAY_HOME_AS_UP);
        }

        return false;
    }

    /**
     *
     * checkInit
     *
     * Restarts the app through InitActivity when any manager is missing.
     *
     */
    private void checkInit() {

        // The non-short-circuit &= evaluates every lookup, and good stays true only if each
        // manager is registered.
        boolean good = Managers.get(NetworkManager.class) != null;
        good &= Managers.get(StorageManager.class) != null;
        good &= Managers.get(BillingManager.class) != null;
        good &= Managers.get(Library.class) != null;
        good &= Managers.get(UserContentManager.class) != null;
        good &= Managers.get(HistoryManager.class) != null;
        good &= Managers.get(LoginManager.class) != null;
        good &= Managers.get(SyncManager.class) != null;
        good &= Managers.get(TrackerManager.class) != null;
        good &= Managers.get(BibleExtensionManager.class) != null;
        // ResourceManager is required only when useOnDemandCatalog is false.
        good &= AppSettings.getBoolean("useOnDemandCatalog") || Managers.get(ResourceManager.class) != null;
        good &= Managers.get(SermonsManager.class) != null;
        good &= Managers.get(CastManager.class) != null;

        if (!good || !Managers.areInitialized())
        {
            // Only the task root launches InitActivity. Any other activity just finishes, which
            // returns to the activity beneath it, and that activity runs the same check on
            // restart.
            if (isTaskRoot()) {
                LoggerFactory.getLogger(BaseActivity.class).info("Managers not initialized. Restarting.");
                Intent intent = new Intent(this, InitActivity.class);
                startActivity(intent);
            }

            finish();
        }
    }

    public void checkForToolbar() {
        // Only the first toolbar found is bound; later setContentView calls keep that toolbar once
        // it is set.
        if (_toolbar == null) {
            _toolbar = findViewById(R.id.toolbar);
            if (_toolbar != null) {
                setSupportActionBar(_toolbar);
            }
        }
    }
}
