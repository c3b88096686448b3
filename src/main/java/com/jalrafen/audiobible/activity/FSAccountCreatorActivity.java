/*
 * Collects the details for a new account, lets the user pick an organization when settings allow
 * it, and submits the account through LoginManager. The picker result handled in onActivityResult
 * updates the shown organization and stores its ID in _selectedOrgID, which is later sent with the
 * account. Submitting first shows a terms dialog, and only its "yes" button runs _createAccount.
 * _createAccount checks the required fields and either reports the first missing one or shows a
 * waiting message and calls the manager, whose callbacks report the outcome.
 */
package com.jalrafen.audiobible.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.data.settings.OrganizationSettings;
import com.jalrafen.audiobible.login.LoginManager;
import com.jalrafen.audiobible.manager.ManagerHelper;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.widget.FSImageView;

public class FSAccountCreatorActivity extends BaseLoginActivity {

    /**
     * Set only by a successful organization pick; otherwise it stays null and is sent as is with
     * the new account.
     */
    private String _selectedOrgID;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returns early when the base class is already closing the screen, before any layout is
        // set.
        if (isFinishing()) {
          return;
        }

        setGAScreenName("User Account Creator");
        setContentView(R.layout.acount_creator);
        setTitle(R.string.account_creatror_ui_title);

        View v = findViewById(R.id.organizationDetails);
        // The organization block is hidden only when it exists and the user may not change
        // organization; otherwise the current organization is shown, and setOrgInfo checks each of
        // its views for null.
        if (v != null && !OrganizationSettings.canUserChangeOrg()) {
            v.setVisibility(View.GONE);
        }
        else {
            setOrgInfo(OrganizationSettings.getOrganizationName(), OrganizationSettings.getOrganizationSmallUrlImage());
        }

        {
          Button b = (Button) findViewById(R.id.buttonCreateAccount);
          b.setOnClickListener((View cv) -> createAccount());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only the result code is checked, so any RESULT_OK return fills in the organization; a
        // cancelled pick keeps the previous choice.
        switch (resultCode) {
          case Activity.RESULT_OK:
            setOrgInfo(intent.getStringExtra("name"), intent.getStringExtra("smallImageUrl"));
            _selectedOrgID = intent.getStringExtra("orgID");
            break;
        }
    }

    public void showOrganizations(View v) {
        startActivityForResult(new Intent(this, FSLoginOrgPickerActivity.class), 0);
    }

    public void createAccount() {
      // The positive button opens privacy and terms instead of creating the account; the neutral
      // "yes" is the only path to _createAccount, and "no" just closes the dialog.
      new AlertDialog.Builder(this)
          .setTitle(getString(R.string.account_creatror_ui_title))
          .setMessage(getString(R.string.account_agree_to_terms_message))
          .setPositiveButton(getString(R.string.login_privacy_and_terms), (dialog, which) -> showPrivacyAndTerms())
          .setNeutralButton(getString(R.string.yes), (dialog, which) -> _createAccount())
          .setNegativeButton(getString(R.string.no), (dialog, which) -> { })
          .create()
          .show();
    }

    private void setOrgInfo(String name, String url) {
    	{
    		Button b = (Button) findViewById(R.id.textOrganization);
    		if (b != null) {
    			b.setText(name);
    		}
    	}
    	{
    		FSImageView iv = (FSImageView) findViewById(R.id.imageOrganization);
    		if (iv != null) {
    			// Values that are not URLs fall back to the built-in resources icon.
    			if (OrganizationSettings.isURL(url)) {
            iv.setImageURI(Uri.parse(url));
    			}
    			else {
    	          iv.setImageResource(R.drawable.ic_resources);
    			}
    		}
    	}
    }
    
    private void _createAccount() {
        String emailAddress = getEditViewText(R.id.editEmailAddress);
        String password = getEditViewText(R.id.editNewPassword);
        String userName = getEditViewText(R.id.editUserName);
        String firstName = getEditViewText(R.id.editFirstName);
        String lastName = getEditViewText(R.id.editLastname);

        // Fields are checked in this order: first and last name, then email, then password, and
        // only the first failure is reported; any non-empty email passes, and user name and promo
        // code are not checked.
        if (firstName.length() > 0 && lastName.length() > 0) {
          if (emailAddress.length() > 0) {
            if (password.length() > 0) {
              showWaiting(getString(R.string.account_creating_message));
                String promoCode = getEditViewText(R.id.editTextPromoCode);
              // A null organization ID is sent when none was picked; the success callback shows
              // the returned string as the message text.
              Managers.get(LoginManager.class).createAccount(emailAddress, password, userName, firstName, lastName, promoCode, _selectedOrgID, new ManagerHelper.CallbackUIWithResult<String>() {
                                                           @Override
                                                           public void onSuccess(String result) {
                                                             displayMessage(getString(R.string.account_created_message), result, true);
                                                           }

                                                           @Override
                                                           public void onError(int nErrorCode, String description) {
                                                             displayMessage(getString(R.string.account_error), description, false);
                                                           }
                                                         }
                      );
            }
            else {
              displayMessage(getString(R.string.account_error), getString(R.string.provide_password), false);
            }

          }
          else {
            displayMessage(getString(R.string.account_error), getString(R.string.account_creator_provide_correct_email_address), false);
          }

        }
        else {
          displayMessage(getString(R.string.account_error), getString(R.string.account_creator_provide_first_and_last_name), false);
        }

    }
}
