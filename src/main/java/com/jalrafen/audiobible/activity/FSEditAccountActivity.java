/*
 * Lets a signed-in user edit their email, user name, first and last name, change their password
 * and pick a different organization, then sends only the parts that changed. saveOriginalValues
 * loads baseline values from the login manager's user session, and the three check methods compare
 * the form fields against them; both updateAccount and promptOrExit rely on those checks. Picking
 * an organization opens FSLoginOrgPickerActivity, and the choice comes back through
 * onActivityResult into _selectedOrgID. Each successful server callback reloads the baseline, so
 * the form no longer counts as changed.
 */
package com.jalrafen.audiobible.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.data.settings.OrganizationSettings;
import com.jalrafen.audiobible.login.LoginManager;
import com.jalrafen.audiobible.login.UserNotLoggedInException;
import com.jalrafen.audiobible.manager.ManagerHelper;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.widget.FSImageView;

public final class FSEditAccountActivity extends BaseLoginActivity {

    /**
     * Baseline values from the user session. checkAccountChanges compares the fields against these
     * ignoring case, and saveOriginalValues refreshes them after each successful update.
     */
    private String _orignalEmail;
    private String _originalUserName;
    private String _originalFirstName;
    private String _originalLastName;
    /**
     * Organization ID at the last baseline. It is refreshed only when the user may change
     * organizations.
     */
    private String _originalOrgID;
    /**
     * Organization chosen in the picker but not yet registered. Null means no pending choice, and
     * saveOriginalValues resets it to null.
     */
    private String _selectedOrgID;
    /**
     * Lets onResume fill the form and show the instructions only on the first resume, so returning
     * from the picker or another app keeps the user's unsaved edits.
     */
    private boolean _once = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isFinishing()) {
            return;
        }

        setGAScreenName("User Account Update");
        setContentView(R.layout.account_edit);
        setTitle(getString(R.string.update_account_title));

        // The baseline must exist before onResume fills the fields from it.
        saveOriginalValues();

        View view = findViewById(R.id.organizationDetails);
        // The organization row is filled when the user may change organization or when the layout
        // lacks the row, since setOrgInfo tolerates missing views. Otherwise the row is hidden.
        if (view == null || OrganizationSettings.canUserChangeOrg()) {
            setOrgInfo(OrganizationSettings.getOrganizationName(), OrganizationSettings.getOrganizationSmallUrlImage());
        } else {
            view.setVisibility(View.GONE);
        }
    }

    @Override
    protected int getActionItemIconResource() {
        return -1;
    }

    @Override
    protected String getActionItemTitle() {
        return getString(R.string.close);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (_once) {
            setEditViewText(R.id.editEmailAddress, _orignalEmail);
            setEditViewText(R.id.editUserName, _originalUserName);
            setEditViewText(R.id.editFirstName, _originalFirstName);
            setEditViewText(R.id.editLastname, _originalLastName);
            displayMessage(getString(R.string.change_account_settings_dlg_title), getString(R.string.update_login_settings_instructions), false);
            _once = false;
        }
    }

    @Override
    protected boolean showActionItem() {
        return true;
    }

    @Override
    protected void onActionItemSelected() {
        promptOrExit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a completed pick updates the row, using the name, orgID and smallImageUrl extras
        // that the picker's pick method sets. Cancelling keeps the earlier selection. requestCode
        // is not checked, since showOrganizations starts the only request in this activity.
        if (resultCode == RESULT_OK) {
            setOrgInfo(data.getStringExtra("name"), data.getStringExtra("smallImageUrl"));
            _selectedOrgID = data.getStringExtra("orgID");
        }
    }

    @Override
    public void onBackPressed() {
        promptOrExit();
    }

    /**
     * Opens the organization picker; the result arrives in onActivityResult.
     */
    public void showOrganizations (View v) {

        Intent intent = new Intent(this, FSLoginOrgPickerActivity.class);
        startActivityForResult(intent, 0);
    }

    /**
     * All three checks run before any request, so the waiting indicator is shown once. The
     * password, account and organization requests then start independently and may finish in any
     * order; each one's success stops the indicator and reloads the baseline. The view argument is
     * not used, which lets promptOrExit pass null.
     */
    public void updateAccount (View v) throws UserNotLoggedInException {

        boolean changePassword = checkPasswordChanges();

        boolean changeAccount = checkAccountChanges();

        boolean changeOrg = checkOrgChanges();

        if (!changePassword && !changeAccount && !changeOrg) {
            return;
        }

        showWaiting(getString(R.string.updating_account_msg));

        // Getting here needs a non-empty new password. The current password decides whether a
        // change is actually sent.
        if (changePassword) {
            String currentPassword = getEditViewText(R.id.editCurrentPassword);
            String newPassword = getEditViewText(R.id.editNewPassword);

            if (currentPassword == null || currentPassword.length() <= 0) {
                // No current password given; the password is left unchanged.
                if (!changeAccount && !changeOrg) {
                    stopWaiting();
                }
            } else { // Update password
                if (newPassword != null && newPassword.length() > 0) {
                    Managers.get(LoginManager.class).changePassword(currentPassword, newPassword, new ManagerHelper.CallbackUIWithResult<String>() {
                        @Override
                        public void onSuccess(String result) {
                            stopWaiting();
                            saveOriginalValues();
                            // Clearing both password fields makes checkPasswordChanges false, so
                            // leaving the screen afterwards does not prompt again.
                            setEditViewText(R.id.editCurrentPassword, "");
                            setEditViewText(R.id.editNewPassword, "");
                            displayToast(getString(R.string.password_updated), Toast.LENGTH_LONG);
                        }

                        @Override
                        public void onError(int nErrorCode, String strErrorMessage) {
                            displayMessage(getString(R.string.account_error), strErrorMessage, false);
                        }
                    });
                } else {
                    // Returns before the account and organization requests are sent.
                    displayMessage(getString(R.string.password_error), getString(R.string.password_required_msg), false);
                    return;
                }
            }
        }

        // All four fields are sent together, even if only one differs from the baseline.
        if (changeAccount) {
            String emailAddress = getEditViewText(R.id.editEmailAddress);
            String userName = getEditViewText(R.id.editUserName);
            String firstName = getEditViewText(R.id.editFirstName);
            String lastName = getEditViewText(R.id.editLastname);

            Managers.get(LoginManager.class).updateAccount(emailAddress, userName, firstName, lastName, new ManagerHelper.CallbackUI() {
                @Override
                public void onSuccess() {
                    stopWaiting();
                    saveOriginalValues();
                    displayToast(getString(R.string.account_updated_msg), Toast.LENGTH_LONG);
                }

                @Override
                public void onError(int nErrorCode, String strErrorMessage) {
                    displayMessage(getString(R.string.account_error), strErrorMessage, false);
                }
            });
        }

        // Registers the pending organization. On success, saveOriginalValues clears
        // _selectedOrgID.
        if (changeOrg) {
            Managers.get(LoginManager.class).registerOrganization(_selectedOrgID, new ManagerHelper.CallbackUIWithResult<Boolean>() {
                @Override
                public void onSuccess(Boolean result) {
                    // Set new organization
                    stopWaiting();
                    saveOriginalValues();
                    displayToast(getString(R.string.org_updated), Toast.LENGTH_LONG);
                }

                @Override
                public void onError(int nErrorCode, String strErrorMessage) {
                    displayMessage(getString(R.string.account_error), strErrorMessage, false);
                }
            });
        }
    }

    /**
     * Both views are looked up and skipped if absent, which lets onCreate call this when the
     * layout has no organization row. Any value that OrganizationSettings.isURL rejects, including
     * a missing extra, falls back to a bundled drawable.
     */
    private void setOrgInfo (String name, String imageUrl) {

        Button button = (Button)findViewById(R.id.textOrganization);

        if (button != null) {
            button.setText(name);
        }

        FSImageView imageView = (FSImageView)findViewById(R.id.imageOrganization);;

        if (imageView != null) {

            if (OrganizationSettings.isURL(imageUrl)) {
                imageView.setImageURI(Uri.parse(imageUrl));
            } else {
                imageView.setImageResource(R.drawable.ic_resources);
            }
        }
    }

    /**
     * Reads the baseline fresh from the current user session on each call, so after a successful
     * update the comparison uses whatever the session then holds.
     */
    private void saveOriginalValues () {
        _orignalEmail = Managers.get(LoginManager.class).getUserSession().getEmailAddress();
        _originalUserName = Managers.get(LoginManager.class).getUserSession().getUserName();
        _originalFirstName = Managers.get(LoginManager.class).getUserSession().getFirstName();
        _originalLastName = Managers.get(LoginManager.class).getUserSession().getLastName();

        // When organization changes are not allowed, both organization fields keep their previous
        // values.
        if (OrganizationSettings.canUserChangeOrg()) {
            // Clear selected org
            _selectedOrgID = null;
            _originalOrgID = OrganizationSettings.getOrganizationID();
        }
    }

    /**
     * Any non-empty new-password text counts as a password change. updateAccount checks the
     * current password later.
     */
    private boolean checkPasswordChanges () {
        String newPassword = getEditViewText(R.id.editNewPassword);
        return (newPassword != null && newPassword.length() > 0);
    }

    private boolean checkAccountChanges () {
        boolean bChanged = false;
        String emailAddress = getEditViewText(R.id.editEmailAddress);
        String userName = getEditViewText(R.id.editUserName);
        String firstName = getEditViewText(R.id.editFirstName);
        String lastName = getEditViewText(R.id.editLastname);

        if (emailAddress != null && emailAddress.compareToIgnoreCase(_orignalEmail) != 0) {

            if (!isEmailValid(emailAddress)) {
                TextView editEmailAddress = (TextView)findViewById(R.id.editEmailAddress);
                editEmailAddress.setError(getString(R.string.error_invalid_email));
                return false;
            }

            bChanged = true;
        }
        else if (userName != null && userName.compareToIgnoreCase(_originalUserName) != 0) {
            bChanged = true;
        }
        else if (firstName != null && firstName.compareToIgnoreCase(_originalFirstName) != 0) {
            bChanged = true;
        }
        else if (lastName != null && lastName.compareToIgnoreCase(_originalLastName) != 0) {
            bChanged = true;
        }
        return bChanged;
    }

    private boolean isEmailValid(String email) {
        // Only the presence of an at sign is tested: "x@y" passes and "xy" fails.
        return email.contains("@");
    }


    private boolean checkOrgChanges () {
        boolean bChanged = false;

        // Example: original "org1" with selected "org1" gives false, and selected "org2" gives
        // true. With no pick since the last baseline, _selectedOrgID is null and the result is
        // false.
        if (OrganizationSettings.canUserChangeOrg() && _selectedOrgID != null && (_originalOrgID == null || !_originalOrgID.equals(_selectedOrgID))) {
            bChanged = true;
        }

        return bChanged;
    }

    private void promptOrExit () {

        // An unchanged form closes at once. checkAccountChanges can put an error on the email
        // field even here; if an invalid email is the only change, the screen closes without
        // prompting.
        if (checkPasswordChanges() || checkAccountChanges() || checkOrgChanges()) {
            new AlertDialog.Builder(this)
                .setTitle(getString(R.string.save_changes_dlg_title))
                .setMessage(getString(R.string.save_account_changes_prompt))
                .setPositiveButton(getString(R.string.yes), (dialog, which) -> {
                    try {
                        // Saving keeps the activity open so the result messages can show. It
                        // closes only if the user is not logged in.
                        updateAccount(null);
                    }
                    catch (UserNotLoggedInException ex) {
                        finish();
                    }
                })
                .setNegativeButton(getString(R.string.no), (dialog, which) -> {
                    dialog.dismiss();
                    finish();
                })
                .show();

        } else {
            finish();
        }
    }
}
