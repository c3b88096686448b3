/*
 * Hosts the Bible player screen. onCreate inflates the layout, finds the drawer and the two player
 * fragments, and registers one local broadcast receiver for login, sync and app-state
 * notifications. It then optionally checks the server for newer Bible content and hands the
 * launching intent to processIntent. Later intents arrive through onNewIntent and take the same
 * processIntent path, which turns the intent action and extras into calls on the player fragment.
 * The public drawer and related-material methods use fields set in onCreate, so none of them may
 * be called before it.
 */
package com.jalrafen.audiobible.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.app.BibleApplication;
import com.jalrafen.audiobible.data.bible.Bible;
import com.jalrafen.audiobible.data.bible.BiblePosition;
import com.jalrafen.audiobible.data.bible.Library;
import com.jalrafen.audiobible.data.bible.RelatedMaterial;
import com.jalrafen.audiobible.data.settings.UserSettings;
import com.jalrafen.audiobible.fragment.PlayerFragment;
import com.jalrafen.audiobible.fragment.PlayerMenuFragment;
import com.jalrafen.audiobible.login.AppContent.BibleAppContentItem;
import com.jalrafen.audiobible.login.LoginManager;
import com.jalrafen.audiobible.manager.ManagerHelper;
import com.jalrafen.audiobible.manager.Managers;

import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Activity class displaying the Bible player
 */
public class BibleActivity extends BaseActivity
{
    /**
     * Intent action and extra keys read by processIntent; ACTION_NEW_POSITION carries
     * BiblePosition parcelables under POSITION_START and POSITION_END.
     */
    public static final String ACTION_NEW_POSITION = "newPosition";
    public static final String POSITION_START = "positionStart";
    public static final String POSITION_END = "positionEnd";
    /**
     * ACTION_NEW_PLAYLIST carries a playlist id string and two int indexes under the three keys
     * below; ACTION_EXIT_PLAYLIST takes no extras.
     */
    public static final String ACTION_EXIT_PLAYLIST = "exitPlaylist";
    public static final String ACTION_NEW_PLAYLIST = "newPlaylist";
    public static final String PLAYLIST_UUID = "playlistUUID";
    public static final String PLAYLIST_SECTION = "playlistSection";
    public static final String PLAYLIST_SECTION_ITEM = "playlistSectionItem";

    // Member declarations
    private Logger                  _logger;
    /**
     * A single receiver instance is registered under every notification filter in onCreate and
     * unregistered in onDestroy.
     */
    private LocalBroadcastReceiver  _localBroadcastReceiver;
    private DrawerLayout            _drawerLayout;
    private PlayerFragment          _playerFragment;
    private PlayerMenuFragment      _playerMenuFragment;

    /**
     * Provides convenient access to the debug logger
     */
    private Logger getLogger()
    {
        // The logger is created on first use and cached for later calls.
        if( _logger == null )
            _logger = LoggerFactory.getLogger( BibleActivity.class );

        return _logger;
    }

    /**
     * Called on activity creation
     *
     * @param savedInstanceState The saved state Bundle, if any
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate( savedInstanceState );

        // If the activity is already finishing after the base onCreate, all setup is skipped, so
        // the view and fragment fields stay null.
        if ( isFinishing() )
            return;

        setContentView( R.layout.activity_bible );
        setTitle( "" );
        setGAScreenName( "Bible Player" );

        // Look up the drawer and the player fragments
        FragmentManager fragmentManager = getSupportFragmentManager();

        _drawerLayout = (DrawerLayout) findViewById( R.id.drawer_layout );
        // Both fragments come from the layout set just above, so they can be found by id right
        // away; processIntent and the drawer and menu methods depend on these fields.
        _playerFragment = (PlayerFragment) fragmentManager.findFragmentById( R.id.player_fragment );
        _playerMenuFragment = (PlayerMenuFragment) fragmentManager.findFragmentById( R.id.player_menu_fragment );

        _localBroadcastReceiver = new LocalBroadcastReceiver();
        // Registers one IntentFilter per action, so every notification name is delivered to the
        // same onReceive.
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance( BibleApplication.getContext() );
        localBroadcastManager.registerReceiver( _localBroadcastReceiver, new IntentFilter( "UserloggedInNotification" ) );
        localBroadcastManager.registerReceiver( _localBroadcastReceiver, new IntentFilter( "UserloggedOutNotification" ) );
        localBroadcastManager.registerReceiver( _localBroadcastReceiver, new IntentFilter( "ContentSyncStartedNotification" ) );
        localBroadcastManager.registerReceiver( _localBroadcastReceiver, new IntentFilter( "ContentSyncFinishedNotification" ) );
        localBroadcastManager.registerReceiver( _localBroadcastReceiver, new IntentFilter( "enteredBackground" ) );
        localBroadcastManager.registerReceiver( _localBroadcastReceiver, new IntentFilter( "enteredForeground" ) );
        localBroadcastManager.registerReceiver( _localBroadcastReceiver, new IntentFilter( "storageUnavailable" ) );

        // Check if there is new Bible content available to install. If so, display UI to the user
        checkForNewBibleContent();

        // The launching intent is handled only after setup, so a position or playlist passed at
        // start reaches the player fragment found above.
        processIntent( getIntent() );
    }

    /**
     * Checks if there is new Bible content available to install. If so, display UI to the user
     */
    private void checkForNewBibleContent()
    {
        // The whole check is opt-in: it stays off unless the setting was stored as true.
        boolean autoCheckForNewBibleContent = UserSettings.getBoolean("autoCheckForNewBibleContent", false);
        if( autoCheckForNewBibleContent )
        {
            getLogger().info("Bible Activity started. Checking for new Bible content.");
            // Fetches the server's Bible content list asynchronously; the callback can run after
            // the activity has started finishing, which the first check in onSuccess guards
            // against.
            Managers.get(LoginManager.class).getAppContentList("application/fs.bible", null, new ManagerHelper.CallbackUIWithResult<List<BibleAppContentItem>>()
            {
                @Override
                public void onSuccess(List<BibleAppContentItem> result)
                {
                    // The activity has been closed. Stop processing.
                    if( isFinishing() )
                        return;

                    if (result != null)
                    {
                        boolean displayAvailableUI = false;
                        Library availableLibrary = Managers.get(Library.class);
                        if (availableLibrary != null)
                        {
                            getLogger().info("Check Bible content returned.");
                            // Stops at the first item that is not installed or whose server
                            // version number is higher than the installed one; for example,
                            // installed version 2 against server version 3 sets the flag, while
                            // equal versions do not.
                            for (BibleAppContentItem availableBibleAppContent : result)
                            {
                                Bible installedBible = availableLibrary.getBible(availableBibleAppContent.getId());
                                if (installedBible == null || installedBible.getVersion() < availableBibleAppContent.getVersionNumber())
                                {
                                    getLogger().info("New Bible content available.");
                                    displayAvailableUI = true;
                                    break;
                                }
                            }

                            if (displayAvailableUI)
                            {
                                // The dialog offers to open the Bibles screen. Its single checkbox
                                // shows and updates the auto-check setting, so unticking it stops
                                // future checks from onCreate.
                                AlertDialog.Builder availableDialogBuilder = new AlertDialog.Builder(BibleActivity.this)
                                        .setTitle(getString(R.string.new_bible_content_available_for_download))
                                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                                        {
                                            @Override
                                            public void onCancel(DialogInterface dialog)
                                            {
                                                getLogger().info("User didn't want to view the new Bible content.");
                                            }
                                        })
                                        .setNegativeButton(getString(R.string.close), new DialogInterface.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which)
                                            {
                                                getLogger().info("User didn't want to view the new Bible content.");
                                            }
                                        })
                                        .setPositiveButton(getString(R.string.string_view), new DialogInterface.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which)
                                            {
                                                getLogger().info("User chose to view the Bible new content.");
                                                Intent intent = new Intent(BibleActivity.this, BiblesActivity.class);
                                                intent.putExtra("START_WITH_AVAILABLE_PAGE", true);
                                                startActivity(intent);
                                            }
                                        })
                                        .setMultiChoiceItems(new String[]
                                                                {
                                                                    getString(R.string.user_settings_general_category_auto_bible_check)
                                                                },
                                                                new boolean[]
                                                                {
                                                                    UserSettings.getBoolean("autoCheckForNewBibleContent", false)
                                                                }, new DialogInterface.OnMultiChoiceClickListener()
                                                {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which, boolean isChecked)
                                                    {
                                                        // Each toggle is stored at once, without waiting for
                                                        // a dialog button.
                                                        UserSettings.setBoolean("autoCheckForNewBibleContent", isChecked);
                                                    }
                                                });
                                availableDialogBuilder.show();
                            }
                        }
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage)
                {
                    // Errors are only logged, and nothing is shown to the user.
                    getLogger().warn(String.format(Locale.US, "Error checking for new Bible content: %d : %s", errorCode, errorMessage));
                }
            });
        }
    }

    /**
     * Called when the device configuration changes
     *
     * @param config The device configuration changing
     */
    @Override
    public void onConfigurationChanged(Configuration config)
    {
        super.onConfigurationChanged( config );
    }

    /**
     * Called when the user presses the system back button
     */
    @Override
    public void onBackPressed()
    {
        // Back first closes an open drawer, then lets the player fragment consume the press; the
        // default back handling runs only when neither of them handles it.
        if( !hideNavigationDrawer() && !_playerFragment.onBackPressed() )
            super.onBackPressed();
    }

    /**
     * Update the activity with a new intent
     *
     * @param intent The new intent
     */
    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent( intent );

        processIntent( intent );
    }

    /**
     * Maps the intent action to a player call; a null action or any other action leaves the player
     * untouched.
     */
    private void processIntent(Intent intent)
    {
        String action = intent.getAction();
        BiblePosition startPosition;
        BiblePosition endPosition;
        int highlightVerse;

        if( action != null )
        {
            if (action.equals(ACTION_NEW_POSITION))
            {
                // With both ends given, the range is passed with highlightVerse 0; with only a
                // start, that start's verse is highlighted, so start verse 16 with no end gives
                // highlightVerse 16.
                highlightVerse = 0;
                startPosition = intent.getParcelableExtra(POSITION_START);
                endPosition = intent.getParcelableExtra(POSITION_END);

                if (endPosition == null)
                    highlightVerse = startPosition.verse;

                _playerFragment.jumpToPosition(startPosition, endPosition, highlightVerse);
            }
            else if( action.equals( ACTION_NEW_PLAYLIST ) )
            {
                String uuid = intent.getStringExtra( PLAYLIST_UUID );
                // A missing section or item index defaults to 0.
                int section = intent.getIntExtra( PLAYLIST_SECTION, 0 );
                int sectionItem = intent.getIntExtra( PLAYLIST_SECTION_ITEM, 0 );
                _playerFragment.jumpToPlaylist( uuid, section, sectionItem );
            }
            else if( action.equals( ACTION_EXIT_PLAYLIST ) )
            {
                _playerFragment.exitPlaylist();
            }
        }
    }

    /**
     * Called on activity destruction. Unregisters the local broadcast receiver.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // A single unregister removes the receiver from every filter it was registered under.
        LocalBroadcastManager.getInstance( this ).unregisterReceiver( _localBroadcastReceiver );
    }

    /**
     * Opens the left drawer and returns true only if it was closed; it returns false when the
     * drawer was already open, so callers can tell whether anything changed.
     */
    public boolean showNavigationDrawer()
    {
        if( !_drawerLayout.isDrawerOpen( Gravity.LEFT ) )
        {
            _drawerLayout.openDrawer( Gravity.LEFT );
            return true;
        }

        return false;
    }

    /**
     * onBackPressed relies on the true result to stop further back handling once the drawer has
     * been closed.
     */
    public boolean hideNavigationDrawer()
    {
        if( _drawerLayout.isDrawerOpen( Gravity.LEFT ) )
        {
            _drawerLayout.closeDrawer( Gravity.LEFT );
            return true;
        }

        return false;
    }

    /**
     * Forwards to the menu fragment, which must already have been found in onCreate.
     */
    public void setBibleRelatedMaterials( List<RelatedMaterial> related )
    {
        _playerMenuFragment.setBibleRelatedMaterials( related );
    }

    public void setBookRelatedMaterials( List<RelatedMaterial> related, BiblePosition position )
    {
        _playerMenuFragment.setBookRelatedMaterials( related, position );
    }

    /**
     * Shows short toasts for login, logout and content-sync notifications, and only while the app
     * is not in the background.
     */
    private class LocalBroadcastReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            switch( intent.getAction() )
            {
                case "UserloggedInNotification":
                    if( !BibleApplication.isInBackground() )
                    {
                        // A missing address extra becomes an empty string, so the formatted toast
                        // still shows.
                        String emailAddress = intent.getStringExtra( "UserLoggedinEventEmailAddress" );
                        if( emailAddress == null )
                            emailAddress = "";
                        Toast.makeText( BibleActivity.this, getString( R.string.user_logged_in_toast , emailAddress), Toast.LENGTH_SHORT ).show();
                    }
                    break;

                case "UserloggedOutNotification":
                    if( !BibleApplication.isInBackground() )
                    {
                        // Logout reads the same extra key as login.
                        String emailAddress = intent.getStringExtra( "UserLoggedinEventEmailAddress" );
                        if( emailAddress == null )
                            emailAddress = "";
                        Toast.makeText( BibleActivity.this, getString( R.string.user_logged_out_toast, emailAddress ), Toast.LENGTH_SHORT ).show();
                    }
                    break;

                case "ContentSyncStartedNotification":
                    if( !BibleApplication.isInBackground() )
                        Toast.makeText( BibleActivity.this, getString( R.string.syncing_content_started_toast ), Toast.LENGTH_SHORT ).show();
                    break;

                case "ContentSyncFinishedNotification":
                    if( !BibleApplication.isInBackground() )
                    {
                        Boolean updated = intent.getBooleanExtra( "ContentSyncUpdatedField", false );
                        Toast.makeText( BibleActivity.this, getString( R.string.syncing_content_finished_toast ), Toast.LENGTH_SHORT ).show();
                    }
                    break;
            }
        }
    }
}
