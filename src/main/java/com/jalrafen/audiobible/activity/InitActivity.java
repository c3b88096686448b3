/*
 * Boots the app: on first run it asks the user for a language, otherwise it builds the shared
 * managers on a background loader and then opens the TV screen, the login screen or the main
 * screen. onCreate chooses between the language picker and initManagers. initManagers shows the
 * progress layout and starts loader 0. That loader's InitTask registers the managers in Managers
 * in a fixed order, and onLoadFinished then calls startMainActivity(true). InitTask reaches the UI
 * only through the static _theActivity reference, posting status text to the main looper. One
 * result launcher serves both the language picker and the login screen, and each result re-enters
 * the same startup path.
 */
package com.jalrafen.audiobible.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.app.BibleApplication;
import com.jalrafen.audiobible.app.DownloadService;
import com.jalrafen.audiobible.app.SleepTimerService;
import com.jalrafen.audiobible.cast.CastManager;
import com.jalrafen.audiobible.data.bible.Bible;
import com.jalrafen.audiobible.data.bible.Library;
import com.jalrafen.audiobible.data.bibleextensions.BibleExtensionManager;
import com.jalrafen.audiobible.data.billing.BillingManager;
import com.jalrafen.audiobible.data.history.HistoryManager;
import com.jalrafen.audiobible.data.ondemand.OnDemandCatalog;
import com.jalrafen.audiobible.data.resources.ResourceManager;
import com.jalrafen.audiobible.data.sermon.SermonsManager;
import com.jalrafen.audiobible.data.settings.AppSettings;
import com.jalrafen.audiobible.data.settings.UserSettings;
import com.jalrafen.audiobible.data.sync.SyncManager;
import com.jalrafen.audiobible.data.tracker.TrackerManager;
import com.jalrafen.audiobible.data.tvmediasession.TvMediaSessionManager;
import com.jalrafen.audiobible.data.usercontent.UserContentManager;
import com.jalrafen.audiobible.login.LoginManager;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.messaging.FSMessageProvider;
import com.jalrafen.audiobible.messaging.MessagingManager;
import com.jalrafen.audiobible.network.NetworkManager;
import com.jalrafen.audiobible.storage.StorageManager;
import com.jalrafen.audiobible.util.DeviceUtils;
import com.jalrafen.audiobible.util.FileUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InitActivity extends LanguageAwareActivity
        implements LoaderManager.LoaderCallbacks<Boolean>
{
    // -- Private Static Fields --
    private static InitActivity _theActivity;

    // -- Private Fields --
    private Logger _logger;

    /**
     * Receives results from both the language picker and the login screen; any result other than
     * RESULT_OK is ignored, so the activity stays on whatever it is showing.
     */
    ActivityResultLauncher<Intent> startActivityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == Activity.RESULT_OK) {
                    // A returned locale means the picker was used: the locale is saved and the
                    // activity restarts itself with the new tag in the 'new_app_language' extra.
                    // That extra later makes startMainActivity flag updates and show the guide.
                    if (result.getData() != null && result.getData().hasExtra("selectedLanguage")) {
                        Locale selectedLocale = (Locale) result.getData().getSerializableExtra("selectedLanguage");
                        UserSettings.setPreferredLocale(selectedLocale);
                        this.finish();

                        Intent intent = this.getIntent();
                        intent.putExtra("new_app_language", UserSettings.getPreferredLocale().toLanguageTag());
                        this.startActivity(intent);
                        // Disabling the transition makes the finish-and-relaunch of the same
                        // intent invisible to the user.
                        this.overridePendingTransition(0, 0);
                    } else {
                        // A result with no locale, for example after a successful login, continues
                        // startup: managers are built if missing, otherwise the next screen opens
                        // at once.
                        if (!Managers.areInitialized()) {
                            initManagers();
                        } else {
                            startMainActivity(false);
                        }
                    }
                }
            }
    );

    /**
     * Creates the logger on first use.
     */
    private Logger getLogger() {
        if (_logger == null) {
            _logger = LoggerFactory.getLogger(InitActivity.class);
        }
        return _logger;
    }

    // -- Constructors --

    public InitActivity() { _theActivity = this; }

    // -- Event Handlers --

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getLogger().info("onCreate");

        if (savedInstanceState != null) {
            getLogger().info("onCreate - called with saved instance state.");
        }

        // Check if we need to pick language only the first time
        if (UserSettings.getString("preferredLanguage") == null) {
            // No stored language means first run; the picker cannot be cancelled and its result
            // comes back to startActivityResultLauncher.
            Intent intent = new Intent(this, LanguageSelectorActivity.class);
            intent.putExtra("canCancel", false);
            startActivityResultLauncher.launch(intent);
        } else {
                // When managers already exist, for example because the activity was recreated
                // while the process stayed alive, the loader is skipped and
                // startMainActivity(false) avoids running updates and post-initialization again.
                if (!Managers.areInitialized()) {
                    initManagers();
                } else {
                    startMainActivity(false);
                }
        }
    }

    @Override
    protected void onStart() { super.onStart(); }

    private void initManagers() {
        // Repeats the check so a late call does nothing once managers exist.
        if (!Managers.areInitialized()) {
            getLogger().info("Starting up app, managers not initialized.");

            // The progress layout is set only on this path, so later status updates on other paths
            // find no status view.
            setContentView(R.layout.activity_init);
            updateStatusMessage(getString(R.string.init_msg));
            if (getWindow() != null) {
                // Keeps the display awake while files are copied and managers are built.
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
            getLogger().info("initializing loader");
            // LoaderManager reuses an existing loader with id 0 instead of calling onCreateLoader
            // again, so a recreated activity reattaches to the InitTask already running.
            LoaderManager.getInstance(this).initLoader(0, null, this);
        }
    }

    @Override
    protected void onDestroy() { super.onDestroy(); }

    // -- Methods --

    private void updateStatusMessage(String msg) {
        // Null when the init layout was never set, as on the paths that skip initManagers, so the
        // message is then dropped.
        TextView txtMsg = findViewById(R.id.status_msg);
        if (txtMsg != null) {
            txtMsg.setText(msg);
            txtMsg.setContentDescription(msg);
        }
    }

    /**
     * True only when a UserContentManager is registered and recognises the intent as a playlist
     * import.
     */
    private boolean isImportPlaylistRequest(final Intent intent) {
        boolean ret = false;
        UserContentManager ucm = Managers.get(UserContentManager.class);
        if (ucm != null && ucm.isPlaylistImportIntent(intent)) { ret = true; }
        return ret;
    }

    /**
     * bDoPostManagerInit is true only from onLoadFinished, right after the managers were freshly
     * built; the calls from onCreate and the launcher pass false and skip updates and
     * post-initialization.
     */
    private void startMainActivity(final boolean bDoPostManagerInit) {
        // Does nothing once the activity is finishing, for example during the language restart.
        if (!isFinishing()) {
            UserSettings.setBoolean("bulkDownloadInitiated", false);
            updateStatusMessage(getString(R.string.preparing_ui));
            getLogger().info("startMainActivity");
            boolean doUpdates = false;

            LoginManager lm = LoginManager.manager();

            // Process post initialize settings
            if (bDoPostManagerInit) {
                // If coming from/after an app update, make sure we do manager updates
                if (Managers.areInitialized() && AppSettings.getBoolean("appUpdated")) {
                    // Manager updates run only after an app update. doUpdates records that they
                    // ran so MainActivity and the guide screen are told.
                    updateStatusMessage(getString(R.string.updating_msg));
                    Managers.doUpdates();
                    doUpdates = true;
                }

                // Runs on every fresh initialization, whether or not updates ran.
                Managers.doPostInitialize();
            }
            if (lm != null && lm.isLoggedIn()) {
                // Refreshes app access only for a logged-in user; a null LoginManager skips both
                // this and the login gate below.
                lm.updateAppAccess();
            }

            // On TV devices the login gate and the extras are skipped, and TvMainActivity replaces
            // this activity.
            if (DeviceUtils.isTv()) {
                // Start TV main activity
                Intent intent = new Intent(this, TvMainActivity.class);
                this.startActivity(intent);
                this.finish();
            } else if (AppSettings.getBoolean("loginrequiretouseapp") && lm != null && !lm.isLoggedIn()) {
                // When login is required and the user is not logged in, the login screen opens
                // through the launcher. An OK result then calls startMainActivity(false) because
                // the managers already exist.
                startActivityResultLauncher.launch(new Intent(this, LoginActivity.class));
            } else {
                List<Intent> list = new ArrayList<>();
                // The incoming intent is reused so its action, data and extras from notifications,
                // app links or playlist imports reach MainActivity.
                Intent intent = this.getIntent();
                if (FSMessageProvider.isRemoteNotification(intent) || isAppLinkIntent(intent)) {
                    // The app is being started from a notification or an app link
                    getLogger().info("starting app due to remote notification.");
                }
                // Redirects the same intent to MainActivity.
                intent.setClass(this, MainActivity.class);

                String newLanguageTag = this.getIntent().getStringExtra("new_app_language");
                // Any non-empty tag counts as a language change, for example 'fr' after picking
                // French.
                boolean languageUpdated = (newLanguageTag != null) && !newLanguageTag.isEmpty();

                // MainActivity gets 'doUpdates' true after either an app update or a language
                // change.
                intent.putExtra("doUpdates", doUpdates || languageUpdated);
                list.add(intent);
                isImportPlaylistRequest(getIntent());
                if (doUpdates || languageUpdated) {
                    // GuideActivity is last in the list, so startActivities puts it on top; the
                    // user sees it first and returns to MainActivity when it closes.
                    list.add(new Intent(this, GuideActivity.class));
                }
                startActivities(list.toArray(new Intent[0]));
                // Removes this activity from the back stack so Back does not return to the splash
                // screen.
                finish();
            }
        }
    }

    /**
     * True only for an ACTION_VIEW intent with an https scheme; an http link or any other action
     * gives false.
     */
    private boolean isAppLinkIntent(final Intent intent) {
        boolean ret = Intent.ACTION_VIEW.equals(intent.getAction());

        if (ret) {
            String scheme = intent.getScheme();
            ret = (scheme != null) && scheme.equals("https");
        }
        return ret;
    }

    private void processIntent(final Intent intent) {
        getLogger().info("Processing intent");
    }

    // -- LoaderCallbacks --

    @Override
    public Loader<Boolean> onCreateLoader(int id, Bundle args) {
        getLogger().info("onCreateLoader");
        // This is called when a new Loader needs to be created.
        return new InitTask(this);
    }

    @Override
    public void onLoadFinished(
            Loader<Boolean> loader,
            Boolean data) {
        // The loaded value is not checked; loadInBackground always returns true.
        getLogger().info("onLoadFinished");
        // Called when the 'InitTask' is finished doing its thing.
        startMainActivity(true);
    }

    @Override
    public void onLoaderReset(Loader<Boolean> loader) {
        getLogger().info("onLoaderReset");
        // Called when the 'InitTask' is resetting, therefore we don't want
        // to have references to it. Nothing to do here so far.
    }

    /**
     * Builds every manager off the main thread. The class is static so it holds no implicit
     * activity reference.
     */
    private static class InitTask extends AsyncTaskLoader<Boolean> {
        private final Logger _logger = LoggerFactory.getLogger(InitTask.class);

        private boolean _loaded;
        private Handler _callbackHandler;

        /**
         * A handler on the main looper, created on first use, so status text posted from the
         * loader thread is applied on the UI thread.
         */
        private Handler getCallbackHandler() {
            if (_callbackHandler == null) {
                _callbackHandler = new Handler(Looper.getMainLooper());
            }
            return _callbackHandler;
        }

        private void updateStatusMessage(final int resourceID) {
            // Drops the message if no activity has been constructed.
            if (_theActivity != null) {
                getCallbackHandler().post(
                        () -> _theActivity.updateStatusMessage(_theActivity.getString(resourceID)));
            }
        }

        // -- Life Cycle Overrides --

        public InitTask(@NonNull Context context) { super(context); }

        @Override
        protected void onStartLoading() {
            // _loaded is set by deliverResult, so restarting after a successful load delivers true
            // again without redoing the work.
            if (_loaded) {
                _logger.info("onStartLoading called : already loaded.");
                // If the data has already been loaded, simply deliver it.
                deliverResult(true);
            } else {
                _logger.info("onStartLoading called : forceLoad.");
                updateStatusMessage(R.string.loading_msg);
                forceLoad();
            }
        }

        @Override
        public Boolean loadInBackground() {
            _logger.info("*** loadInBackground started ***");

            // Shuts down managers from any earlier run before new ones are registered.
            Managers.shutdownManagers();

            // Network and storage come first because installAudio, installTimingMarks and the
            // path-based managers below all look up StorageManager.
            initNetworkManager();
            initStorageManager();

            installAudio();
            installTimingMarks();

            initLogin();
            initTracker();
            initBilling();
            initLibrary();
            initUserContentManager();
            initHistory();
            initSync();
            initBibleExtensions();
            initResourceManager();
            initSermonsManager();
            initCastManager();
            initMessagingManager();

            // The TV media session manager is registered only on TV devices.
            if (DeviceUtils.isTv()) {
                initTvMediaSessionManager();
            }

            // Start any services needed
            final int previousVersion = AppSettings.getBoolean("appUpdated")
                    ? AppSettings.getInt("previousBuild", 0)
                    : 0;

            // Services start only after every manager is registered.
            startServices();
            _logger.info("*** loadInBackground finished ***");
            return true;
        }

        @Override
        public void deliverResult(Boolean t) {
            // Records the result so onStartLoading can redeliver it later.
            _loaded = t;
            _logger.info(String.format("deliverResult(%s)", t));
            super.deliverResult(_loaded);
        }

        // -- Methods --

        private synchronized void installAudio() {
            // Legacy audio wins: if the old location exists it is copied to the new path.
            // Otherwise bundled assets are copied only when the new path is absent, so an existing
            // install is left alone. An IOException is logged and startup continues.
            try {
                final StorageManager sm = Managers.get(StorageManager.class);
                final String newPath = sm.getAbsolutePath("audio");
                final String oldPath = sm.getLegacyAbsolutePath("audio");
                if (oldPath != null && FileUtils.exists(oldPath)) {
                    // This means that old data exists, so only need to import.
                    updateStatusMessage(R.string.importing_existing_audio_msg);
                    FileUtils.copy(oldPath, newPath, true);
                    _logger.info("Imported legacy audio.");
                } else if (!FileUtils.exists(newPath)) {
                    // Nothing exists yet, copy from assets.
                    final String assetPath = "/android_asset/audio";
                    final String[] audioFiles = FileUtils.list(assetPath);
                    // An empty asset folder installs nothing and shows no status.
                    if (audioFiles.length > 0) {
                        updateStatusMessage(R.string.installing_base_audio_msg);
                        for (String file : audioFiles) {
                            FileUtils.copy(
                                    FileUtils.combine(assetPath, file),
                                    FileUtils.combine(newPath, file));
                        }
                        _logger.info("Installed audio.");
                    }
                }
            } catch (IOException e) {
                _logger.error("Failed to install audio.", e);
            }
        }

        private synchronized void installTimingMarks() {
            try {
                final String assetPath = "/android_asset/tm";
                final String assetName = "tm.zip";
                final String destinationRootPath = Managers.get(StorageManager.class).getAbsolutePath("tm");
                final String installedMarkerPath = FileUtils.combine(destinationRootPath, ".installed");
                // Installs only when bundled timing-mark assets exist and either the marker is
                // missing or the app was updated. The old tree is deleted first so files from an
                // older archive do not linger. The marker is written last, so an unzip that throws
                // leaves no marker and the install is retried on the next launch.
                if (FileUtils.list(assetPath).length > 0
                        && (!FileUtils.exists(installedMarkerPath) || AppSettings.getBoolean("appUpdated"))) {
                    updateStatusMessage(R.string.installing_timing_marks);
                    FileUtils.delete(destinationRootPath);
                    FileUtils.unzip(
                            assetPath + "/" + assetName,
                            destinationRootPath);
                    // Marker file so we don't over-install
                    FileUtils.write("", installedMarkerPath);
                    _logger.info("Installed timing marks.");
                }
            } catch (IOException e) {
                _logger.error("Failed to install timing marks.", e);
            }
        }

        /**
         * Each init method below builds a manager, initializes it and registers it in Managers
         * under its class, where later steps and other screens look it up.
         */
        private synchronized void initNetworkManager() {
            NetworkManager m = new NetworkManager();
            m.initialize();
            Managers.set(NetworkManager.class, m);
        }

        private synchronized void initStorageManager() {
            StorageManager m = new StorageManager();
            m.initialize();
            Managers.set(StorageManager.class, m);
        }

        private synchronized void initLibrary() {
            updateStatusMessage(R.string.configuring_bible_msg);
            StorageManager sm = Managers.get(StorageManager.class);
            String path = sm.getAbsolutePath("bibles");
            Library lm = new Library(path);
            lm.initialize();
            Managers.set(Library.class, lm);
            setBible();
        }

        private synchronized void initUserContentManager() {
            StorageManager sm = Managers.get(StorageManager.class);
            UserContentManager ucm = new UserContentManager(
                    sm.getAbsolutePath("user_content"),
                    sm.getAbsolutePath("playlists"));
            ucm.initialize();
            Managers.set(UserContentManager.class, ucm);
        }

        private synchronized void initHistory() {
            StorageManager sm = Managers.get(StorageManager.class);
            HistoryManager hm = new HistoryManager(sm.getAbsolutePath("history"));
            hm.initialize();
            Managers.set(HistoryManager.class, hm);
        }

        private synchronized void initBilling() {
            BillingManager m = new BillingManager();
            m.initialize();
            Managers.set(BillingManager.class, m);
        }

        private synchronized void initSync() {
            // Sync and tracker use their shared INSTANCE rather than a new object.
            SyncManager m = SyncManager.INSTANCE;
            m.initialize();
            Managers.set(SyncManager.class, m);
        }

        private synchronized void initTracker() {
            TrackerManager m = TrackerManager.INSTANCE;
            m.initialize();
            Managers.set(TrackerManager.class, m);
        }

        private synchronized void initLogin() {
            LoginManager m = new LoginManager();
            m.initialize();
            Managers.set(LoginManager.class, m);
        }

        private synchronized void initBibleExtensions() {
            BibleExtensionManager m = new BibleExtensionManager();
            m.initialize();
            Managers.set(BibleExtensionManager.class, m);
        }

        private void initResourceManager() {
            // With the on-demand catalog enabled, the catalog is loaded instead and no
            // ResourceManager is registered.
            if (AppSettings.getBoolean("useOnDemandCatalog")) {
                OnDemandCatalog.INSTANCE.load();
            } else {
                ResourceManager rm = new ResourceManager();
                rm.initialize();
                Managers.set(ResourceManager.class, rm);
            }
        }

        private void initSermonsManager() {
            SermonsManager m = new SermonsManager();
            m.initialize();
            Managers.set(SermonsManager.class, m);
        }

        private void initCastManager() {
            CastManager m = new CastManager(getContext().getApplicationContext());
            m.initialize();
            Managers.set(CastManager.class, m);
        }

        private void initMessagingManager() {
            MessagingManager m = new MessagingManager();
            m.initialize();
            // Registers the manager only if initialization succeeded; otherwise it stays
            // unregistered and an error is logged.
            if (m.isInitialized()) {
                Managers.set(MessagingManager.class, m);
            } else {
                _logger.error("Remote message platform not available.");
            }
        }

        private void initTvMediaSessionManager() {
            TvMediaSessionManager m = new TvMediaSessionManager(BibleApplication.getContext());
            m.initialize();
            Managers.set(TvMediaSessionManager.class, m);
        }

        private synchronized void setBible() {
            // Set the current Bible
            String currentBible = UserSettings.getString("currentBible");
            // The user's saved Bible is used unless it is null or empty, in which case the app
            // default is used.
            String bibleToUse = (currentBible != null && !currentBible.isEmpty())
                    ? currentBible
                    : AppSettings.getString("defaultBible");
            // If the library rejects that choice, the first listed Bible is used instead; if the
            // library has no Bibles, no current Bible is set here.
            if (!Managers.get(Library.class).setCurrentBible(bibleToUse)) {
                List<Bible> bibles = Managers.get(Library.class).getBibles();
                if (bibles != null && bibles.size() > 0) {
                    Managers.get(Library.class).setCurrentBible(bibles.get(0));
                }
            }
        }

        private synchronized void startServices() {
            try {
                // Any exception from starting the services, such as the IllegalStateException
                // Android can throw for background service starts, is logged and does not fail the
                // load.
                getContext().startService(new Intent(getContext(), SleepTimerService.class));
                getContext().startService(new Intent(getContext(), DownloadService.class));
            } catch (Exception e) {
                _logger.error("startServices() :" + e.getMessage());
            }
        }
    }
}
