/*
 * Shows the signed-in user's account and offers logout, links to the email, sync and edit screens,
 * promo code redemption and account deletion. onResume reloads email, user name, full name and
 * organization each time, so changes made on the screens it opens appear on return. Deletion runs
 * as a chain: deleteMyAccount asks for the password, and continueWithDelete requests deletion and
 * gets app names and a secret. An optional app-list dialog and confirmDelete's warning follow,
 * then performAccountDeletion sends the password and secret. On success it reuses logout, which
 * closes the screen.
 */
package com.jalrafen.audiobible.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.util.Pair;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.data.billing.BillingManager;
import com.jalrafen.audiobible.data.settings.OrganizationSettings;
import com.jalrafen.audiobible.login.LoginManager;
import com.jalrafen.audiobible.login.UserNotLoggedInException;
import com.jalrafen.audiobible.manager.ManagerHelper;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.widget.FSImageView;

import java.util.List;

import org.json.JSONArray;

public final class FSAccountDetailsActivity extends BaseLoginActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returns early when the base class is already closing the screen, before any layout is
        // set.
        if (isFinishing()) {
          return;
        }
        setContentView(R.layout.account_details);
        setTitle(getString(R.string.account_details_title));

        View v = findViewById(R.id.organizationDetails);
        // The organization block is hidden only when it exists and the user may not change
        // organization; otherwise it is filled in.
        if (v != null && !OrganizationSettings.canUserChangeOrg()) {
            v.setVisibility(View.GONE);
        }
        else {
            updateOrg();
        }

        setGAScreenName("User Account Details");
    }
    
    @Override
    protected boolean showActionItem() {
      return true;
    }
    
    protected int getActionItemIconResource() {
      return -1;
    }
    
    protected String getActionItemTitle() {
      return getString(R.string.Logout);
    }
    
    /**
     * The action item, titled Logout, runs the same logout that follows a successful account
     * deletion.
     */
    protected void onActionItemSelected() {
      logout();
    }
    
    private void logout() {
      showWaiting(getString(R.string.please_wait));
      // On success the screen finishes; on error the waiting message is removed, the server's
      // description is shown and the screen stays open.
      Managers.get(LoginManager.class).logout(new ManagerHelper.Callback() {
                                                @Override
                                                public void onSuccess() {
                                                  stopWaiting();
                                                  finish();
                                                }

                                                @Override
                                                public void onError(int nErrorCode, String description) {
                                                  stopWaiting();
                                                  new AlertDialog.Builder(FSAccountDetailsActivity.this)
                                                      .setTitle(getString(R.string.account_error))
                                                      .setMessage(description)
                                                      .setPositiveButton(getString(R.string.ok), null)
                                                      .show();
                                                }
                                              }
          );
    }

    public void emailOptions(View v) {
        startActivity(new Intent(FSAccountDetailsActivity.this, FSAccountEmailOptionsActivity.class));
    }

    public void syncOptions(View v) {
        startActivity(new Intent(FSAccountDetailsActivity.this, SyncSettingsActivity.class));
    }

    public void editAccount(View v) {
        startActivity(new Intent(FSAccountDetailsActivity.this, FSEditAccountActivity.class));
    }

    public void enterCode(View v) {
        final View dialogView = getLayoutInflater().inflate(R.layout.dialog_edit_text, null);
        final EditText text = (EditText)dialogView.findViewById(R.id.edit_text);
        text.setText("");
        AlertDialog dialog = new AlertDialog.Builder(this)
            .setTitle(getString(R.string.enter_code_label))
            .setView(dialogView)
            .setPositiveButton(getString(R.string.promo_code_redeem_ok_button_title), (di, which) -> {
                // Runs when the redeem button is tapped; the code is sent exactly as typed.
                showWaiting(getString(R.string.promo_code_processing_wait_msg));
                String code = text.getText().toString();
                try {
                    Managers.get(LoginManager.class).redeemCode(code, new ManagerHelper.CallbackUIWithResult<JSONArray>() {
                        @Override
                        public void onSuccess(JSONArray result) {
                            stopWaiting();
                            // After a successful redemption, purchases are restored through
                            // BillingManager.
                            BillingManager.manager().restorePurchases(true);
                        }

                        @Override
                        public void onError(int nErrorCode, String description) {
                            displayMessage(getString(R.string.promo_code_processing_error_msg_title), description, false);
                        }
                    });
                }
                catch (UserNotLoggedInException ex) {
                    // A UserNotLoggedInException only removes the waiting message; nothing else is
                    // shown.
                    stopWaiting();
                }
            })
            .setNegativeButton(getString(R.string.cancel), null)
            .create();
        // Asks for the keyboard to open with the dialog; the window is taken after create and
        // before show.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        dialog.show();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Read on each resume, so edits made on FSEditAccountActivity show on return; the name is
        // first and last name joined by one space.
        setTextViewText(R.id.textViewEmailAddress, Managers.get(LoginManager.class).getUserSession()
            .getEmailAddress());
        setTextViewText(R.id.textViewUserName, Managers.get(LoginManager.class).getUserSession()
            .getUserName());
        setTextViewText(R.id.textViewName, Managers.get(LoginManager.class).getUserSession().getFirstName()
          + " " + Managers.get(LoginManager.class).getUserSession()
          .getLastName());

        // Also refreshed on resume, so the organization shown is always the current setting.
        updateOrg();
    }

    private void updateOrg() {
        setOrgInfo(OrganizationSettings.getOrganizationName(), OrganizationSettings.getOrganizationSmallUrlImage());
    }

    private void setOrgInfo(String name, String url) {
    	{
    		TextView tv = (TextView) findViewById(R.id.textOrganization);
    		if (tv != null) {
    			tv.setText(name);
    		}
    	}
    	{
    		FSImageView iv = (FSImageView) findViewById(R.id.imageOrganization);
    		if (iv != null) {
    			if (OrganizationSettings.isURL(url)) {
            iv.setImageURI(Uri.parse(url));
    			}
    			else {
    	          iv.setImageResource(R.drawable.ic_resources);
    			}
    		}
    	}
    }

    public void deleteMyAccount(View v) {
        final View dialogView = getLayoutInflater().inflate(R.layout.dialog_edit_text, null);
        final EditText text = (EditText)dialogView.findViewById(R.id.edit_text);
        // The hint and character masking turn the shared edit-text dialog into a password prompt.
        text.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
        text.setTransformationMethod(PasswordTransformationMethod.getInstance());
        text.setHint(R.string.account_password_placeholder);
        text.setText("");
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.delete_account)
                .setMessage(R.string.delete_account_password_entry_desc)
                .setView(dialogView)
                .setPositiveButton(getString(R.string.ok), (dialog1, which) -> {
                    String p = text.getText().toString();
                    // Dialog buttons dismiss the dialog, so an empty password simply ends the flow
                    // with no request.
                    if (p.isEmpty()) {
                        return;
                    }
                    continueWithDelete(p); })
                .setNegativeButton(getString(R.string.cancel), null)
                .create();
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        dialog.show();
    }

    private void continueWithDelete(final String password) {
        showWaiting(getString(R.string.please_wait));
        try {
            Managers.get(LoginManager.class).requestAccountDelete(password, new ManagerHelper.CallbackUIWithResult<Pair<List<String>, String>>() {
                @Override
                public void onSuccess(Pair<List<String>, String> result) {
                    stopWaiting();
                    // The app list is shown only for two or more names, e.g. "A" and "B" appear as
                    // "A, B"; with zero or one name the flow goes straight to the final warning.
                    if (result.first.size() > 1) {
                        String apps = TextUtils.join(", ", result.first);
                        new AlertDialog.Builder(FSAccountDetailsActivity.this)
                            .setTitle(R.string.delete_account)
                            .setMessage(getString(R.string.delete_account_app_list) + "\n" + apps)
                            .setPositiveButton(getString(R.string.ok), (dialog, which) -> confirmDelete(password, result.second))
                            .setNegativeButton(getString(R.string.cancel), null)
                            .create()
                            .show();
                    }
                    else {
                        confirmDelete(password, result.second);
                    }
                }

                @Override
                public void onError(int nErrorCode, String description) {
                    displayMessage(getString(R.string.error_string), description, false);
                }
            });
        }
        catch (UserNotLoggedInException e) {
            // A UserNotLoggedInException only removes the waiting message.
            stopWaiting();
        }
    }

    /**
     * Last confirmation; its OK button is the only path to performAccountDeletion.
     */
    private void confirmDelete(final String password, final String secret) {
        new AlertDialog.Builder(this)
            .setTitle(R.string.delete_account)
            .setMessage(R.string.delete_extra_warning)
            .setPositiveButton(getString(R.string.ok), (dialog, which) -> performAccountDeletion(password, secret))
            .setNegativeButton(getString(R.string.cancel), null)
            .create()
            .show();
    }

    private void performAccountDeletion(final String password, final String secret) {
        showWaiting(getString(R.string.please_wait));
        try {
            Managers.get(LoginManager.class).performAccountDelete(password, secret, new ManagerHelper.CallbackUIWithResult<Boolean>() {
                @Override
                public void onSuccess(Boolean result) {
                    stopWaiting();
                    // logout shows its own waiting message and finishes the screen on success.
                    logout();
                }

                @Override
                public void onError(int nErrorCode, String description) {
                    displayMessage(getString(R.string.error_string), description, false);
                }
            });
        }
        catch (UserNotLoggedInException e) {
            stopWaiting();
        }
    }
}
