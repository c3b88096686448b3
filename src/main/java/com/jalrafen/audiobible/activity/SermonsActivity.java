package com.jalrafen.audiobible.activity;

import android.app.ProgressDialog;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.data.sermon.SermonsManager;
import com.jalrafen.audiobible.fragment.SermonsCategoriesListFragment;
import com.jalrafen.audiobible.fragment.SermonsListFragment;
import com.jalrafen.audiobible.manager.ManagerHelper;
import com.jalrafen.audiobible.manager.Managers;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shows the sermons of one package, as a category list when the package has categories and
 * otherwise as a flat sermon list.
 */
public class SermonsActivity extends BaseFragmentActivity {
    public static final String TITLE				= "TITLE";
    public static final String PACKAGE_ID			= "PACKAGE_ID";
    
    private ProgressDialog _busyDialog;
    private String _packageId;
    private final Logger _logger = LoggerFactory.getLogger(getClass());
    
    /** {@inheritDoc} */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Get our package ID and title from the intent extras.
        _packageId = getIntent().getStringExtra(PACKAGE_ID);
        String title = getIntent().getStringExtra(TITLE);

        // Set the main content area view.
        setContentView(R.layout.activity_generic_fragment);
        // A null or empty title extra falls back to the generic sermons title.
        setTitle(title != null && !title.isEmpty() ? title : getString(R.string.sermons_title));
        setDisplayHomeAsUpEnabled(true);
        setGAScreenName("Sermons");

        // Load the categories and load the fragment.
        if (!isFinishing() && savedInstanceState == null)
            load();
    }

    /** {@inheritDoc} */
    @Override
    protected void onDestroy() {
        stopWaiting();
        _busyDialog = null;
        super.onDestroy();
    }

    /**
     * Displays the please wait dialog.
     */
    public void showWaiting(String text) {
		try {
			// Check if the busy dialog already exists, and if not create it.
			stopWaiting();
			if (_busyDialog == null)
				_busyDialog = new ProgressDialog(this);
			
			// Set its properties and show it.
			_busyDialog.setTitle(getString(R.string.please_wait));
			_busyDialog.setMessage(text);
			_busyDialog.setIndeterminate(true);
			// Not cancelable, so the user cannot leave the wait dialog while the update check is
			// running.
			_busyDialog.setCancelable(false);
			_busyDialog.show();
		} catch (Exception ex) {
			_logger.error("Error trying to show sermon wait dialog: " + ex.getMessage());
			// After a failure the dialog is dropped so the next call creates a new one.
			_busyDialog = null;
		}
    }
    
    /**
     * Closes the please wait dialog.
     */
    public void stopWaiting() {
		try {
			// Hide the busy dialog.
			if (_busyDialog != null && _busyDialog.isShowing()) {
				_busyDialog.dismiss();
			}
		} catch (Exception ex) {
			_logger.error("Error trying to close sermon wait dialog: " + ex.getMessage());
			_busyDialog = null;
		}
    }
    
    /**
     * Loads all of the data, in the background, for the Fragment.
     */
    private void load() {
    	// Every path below ends by closing the dialog and showing data, so the screen is never
    	// left waiting, even when the update check or update fails.
    	showWaiting(getString(R.string.sermon_refreshing_list_msg));
    	
    	// Check if there are updates to the sermons available. If there are
    	// then update the local database.
    	Managers.get(SermonsManager.class).checkForUpdate(_packageId, new ManagerHelper.CallbackUIWithResult<Boolean>() {
            @Override
            public void onSuccess(Boolean hasUpdates) {
            	if (hasUpdates) {
                	SermonsManager.manager().updateSermonList(_packageId, new ManagerHelper.CallbackUIWithResult<SermonsManager.SermonsPackageInfo>() {
        				@Override
        				public void onSuccess(SermonsManager.SermonsPackageInfo result) {
        					stopWaiting();
        	            	refreshData();
        				}

        				@Override
        				public void onError(int nErrorCode, String message) {
        					// Even if an error occurred we will try to load 
        					// any existing data.
        					stopWaiting();
        	            	// Whatever data is stored locally is still shown after an update
        	            	// error.
        	            	refreshData();
        				}        				
        			});                		            		
            	} else {
            		stopWaiting();
                	refreshData();
            	}
            }

            @Override
            public void onError(int nErrorCode, String message) {
            	// Even if an error occurred we will try
            	// to display any data we have loaded.
				stopWaiting();
            	refreshData();
            }
        });
    }
    
    /**
     * Refreshes the sermons data.
     */
    private void refreshData() {
    	if (isDestroyed())
    		return;
    	SermonsManager smgr = Managers.get(SermonsManager.class);
    	
    	// Set the argument to the content fragment.
        Bundle args = new Bundle();
        args.putString(PACKAGE_ID,  _packageId);
        Fragment fragment;
        
        // Determine which if either categories or a direct sermon
        // list should be displayed.
        if (smgr.getCategories(_packageId) == null || smgr.getCategories(_packageId).length == 0) {
            fragment = new SermonsListFragment();
        } else {
        	fragment = new SermonsCategoriesListFragment();
        }
        
        // Now push the fragment on the stack.
        fragment.setArguments(args);
        // Both fragments receive the same package ID argument.
        push(fragment, "", false);
    }
}
