/*
 * Loads the user's email options into a multi-choice list, where EmailOptionAdapter marks changed
 * options as dirty, and saves changes when the screen is destroyed. Both the close action and Back
 * end in onDestroy. onDestroy reads the options from the user session and sends the whole list to
 * LoginManager only if at least one option is dirty.
 */
package com.jalrafen.audiobible.activity;

import android.os.Bundle;
import android.widget.ListView;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.login.EmailOption;
import com.jalrafen.audiobible.login.LoginManager;
import com.jalrafen.audiobible.login.UserNotLoggedInException;
import com.jalrafen.audiobible.manager.ManagerHelper;
import com.jalrafen.audiobible.manager.Managers;

import java.util.List;

public class FSAccountEmailOptionsActivity extends BaseLoginActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (isFinishing()) {
      return;
    }
    
    setGAScreenName("User Email Options");
    setContentView(R.layout.account_emailoptions);
    setTitle(R.string.account_email_settings_title);
    
    showWaiting(getString(R.string.getting_email_options_wait));
    
    // If no user is logged in, the waiting message is removed and the screen closes.
    try {
      Managers.get(LoginManager.class).getUserEmailOptions(new ManagerHelper.CallbackUIWithResult<List<EmailOption>>() {
        @Override
        public void onSuccess(List<EmailOption> result) {
          stopWaiting();
          ListView lv =(ListView)findViewById(R.id.listViewEmailOptions);
          lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE); 
          lv.setAdapter(new EmailOptionAdapter(FSAccountEmailOptionsActivity.this, result));
        }

        @Override
        public void onError(int nErrorCode, String description) {
          displayMessage("Error retrieving email settings", description, true);
        }
      });
    }
    catch (UserNotLoggedInException ex) {
      stopWaiting();
      finish();
    }
  }
  
  protected String getActionItemTitle() {
    return getString(R.string.close);
  }
  
  /**
   * Closes the screen as Back does; the settings are saved in onDestroy.
   */
  protected void onActionItemSelected() {
    finish();
  }
  
  @Override
  protected void onDestroy() {
    // The session's option list is the one checked and sent; when it is null nothing is saved.
    List<EmailOption> options = Managers.get(LoginManager.class).getUserSession().getEmailOptions();
    if (options != null) {
      boolean dirty = false;
      // Stops at the first dirty option; one change is enough to send every option.
      for (EmailOption option : options) {
        if (option.dirty == true) {
          dirty = true;
          break;
        }
      }
      if (dirty) {
        showWaiting("Updating email settings.");
        try {
          Managers.get(LoginManager.class).setEmailOptions(options, new ManagerHelper.CallbackUI() {
            
            @Override
            public void onSuccess() {
              displayMessage("Email settings updated", "", true);
            }

            @Override
            public void onError(int nErrorCode, String description) {
              displayMessage("Error updating email settings", description, true);
            }
            
          });
        }
        catch (UserNotLoggedInException ex) {
          stopWaiting();
        }
      }
    }
    // super.onDestroy runs last, after the save request has been started.
    super.onDestroy();
  }

  @Override
  protected boolean showActionItem() {
    return true;
  }

  @Override
  protected int getActionItemIconResource() {
    return -1;
  }
}
