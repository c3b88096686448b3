/*
 * Runs the TV account screen: signing in and out, account deletion and a language switch. It is
 * driven by LoginManager callbacks. onCreateView builds the layout and picks the sign-in form or
 * the account details from LoginManager.isLoggedIn. Each later login or logout swaps the two
 * containers through setupForSignIn or setupForSignOut. Every network step calls showOverlay(true)
 * first and showOverlay(false) in each callback. Deleting the account runs a fixed chain: password
 * dialog, requestAccountDelete, an optional app list prompt, a final warning,
 * performAccountDelete, then logout. The host activity is cast to both TvActivity and
 * TvMainActivity, so it must be both or those casts throw.
 */
package com.jalrafen.audiobible.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.activity.LanguageSelectorActivity;
import com.jalrafen.audiobible.activity.TvActivity;
import com.jalrafen.audiobible.activity.TvMainActivity;
import com.jalrafen.audiobible.app.BibleApplication;
import com.jalrafen.audiobible.data.billing.BillingManager;
import com.jalrafen.audiobible.data.settings.UserSettings;
import com.jalrafen.audiobible.login.LoginManager;
import com.jalrafen.audiobible.login.UserNotLoggedInException;
import com.jalrafen.audiobible.manager.ManagerHelper;
import com.jalrafen.audiobible.manager.Managers;

import java.util.List;
import java.util.Locale;

public class TvLoginFragment extends Fragment {
    /**
     * Assigned in onCreateView and used later by performLogin and showOverlay, so those methods
     * assume the view has already been created.
     */
    private EditText _emailEditText;
    private EditText _passwordEditText;
    private Button _signInButton;
    private Button _signOutButton;
    private Button _deleteAccountButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.activity_tv_login, container, false);

        // Set up the login form.
        _emailEditText = (EditText) view.findViewById(R.id.tv_login_email_edit_text);

        _passwordEditText = (EditText) view.findViewById(R.id.tv_login_password_edit_text);
        // Only IME_ACTION_GO submits. It hides the keyboard first so the overlay is not covered,
        // and returns true to consume the action; other actions return false and keep their
        // default handling.
        _passwordEditText.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_GO) {
                InputMethodManager imm =
                        (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                performLogin();
                return true;
            }
            return false;
        });

        _signInButton = (Button) view.findViewById(R.id.tv_login_sign_in_button);
        // The button path never overrides existing logins; only the too-many-logins dialog passes
        // true.
        _signInButton.setOnClickListener(view1 -> performLogin());

        _signOutButton = (Button) view.findViewById(R.id.tv_login_sign_out_button);
        _signOutButton.setOnClickListener(view1 -> performLogout());

        _deleteAccountButton = view.findViewById(R.id.tv_login_delete_account_button);
        _deleteAccountButton.setOnClickListener(v -> perfromAccountDelete());

        Button changeLanguageButton = view.findViewById(R.id.tv_login_change_language);
        changeLanguageButton.setOnClickListener(v ->
        {
            Intent intent = new Intent(getActivity(), LanguageSelectorActivity.class);
            // The request code must match the check in onActivityResult, or the chosen language is
            // never applied.
            startActivityForResult(intent, LanguageSelectorActivity.LANGUAGE_SELECTOR_RESULT_REQUEST);
        });

        TextView versionTextView = (TextView) view.findViewById(R.id.tv_login_version_text_view);
        versionTextView.setText(BibleApplication.getVersion());

        // The mode is chosen once, at view creation. Later changes are applied by the login and
        // logout callbacks on getView().
        LoginManager loginManager = Managers.get(LoginManager.class);
        if (loginManager.isLoggedIn())
            setupForSignOut(view);
        else
            setupForSignIn(view);


        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK reply with data from the language selector changes anything; a
        // cancelled or empty result leaves the setting alone.
        if (requestCode == LanguageSelectorActivity.LANGUAGE_SELECTOR_RESULT_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    // The Locale is stored before the restart so the whole app comes back up in
                    // the new language.
                    Locale selectedLanguage = (Locale) data.getSerializableExtra("selectedLanguage");
                    UserSettings.setPreferredLocale(selectedLanguage);
                    BibleApplication.restart();
                }
            }
        }
    }

    /**
     * The full app name is inserted into the hint format string. The input form is shown and the
     * account details are hidden.
     */
    private void setupForSignIn(View root) {
        TextView createHintTextView = (TextView) root.findViewById(R.id.tv_login_create_hint_text_view);
        String hintString = getString(R.string.tv_login_create_hint, getString(R.string.app_name_full));
        createHintTextView.setText(hintString);
        root.findViewById(R.id.tv_login_input_container).setVisibility(View.VISIBLE);
        root.findViewById(R.id.tv_login_details_container).setVisibility(View.GONE);
    }

    /**
     * Reads the user session, so it may only run while logged in. Both callers ensure this:
     * onCreateView after isLoggedIn, and the login success callback.
     */
    private void setupForSignOut(View root) {
        LoginManager loginManager = Managers.get(LoginManager.class);

        TextView createHintTextView = (TextView) root.findViewById(R.id.tv_login_create_hint_text_view);
        // Clears the create-account hint that setupForSignIn filled in, since it does not apply
        // once signed in.
        createHintTextView.setText(null);

        TextView accountNameTextView = (TextView) root.findViewById(R.id.tv_login_account_name_text_view);
        accountNameTextView.setText(loginManager.getUserSession().getUserName());

        TextView accountEmailTextView = (TextView) root.findViewById(R.id.tv_login_account_email_text_view);
        accountEmailTextView.setText(loginManager.getUserSession().getEmailAddress());

        root.findViewById(R.id.tv_login_input_container).setVisibility(View.GONE);
        root.findViewById(R.id.tv_login_details_container).setVisibility(View.VISIBLE);
    }

    private void performLogout() {
        showOverlay(true, getString(R.string.tv_login_signing_out));

        LoginManager loginManager = Managers.get(LoginManager.class);

        // On success the screen falls back to the sign-in form. On failure the manager's own
        // message is shown and the details stay visible.
        loginManager.logout(new ManagerHelper.CallbackUI() {
            @Override
            public void onSuccess() {
                showOverlay(false);
                // The callback runs after the click, so the current root is fetched with
                // getView(); the view built in onCreateView is not kept in a field.
                setupForSignIn(getView());
            }

            @Override
            public void onError(int nErrorCode, String strErrorMsg) {
                showOverlay(false);
                ((TvActivity) getActivity()).showErrorMsg(strErrorMsg, null);
            }
        });
    }

    private void performLogin() {
        performLogin(false);
    }

    /**
     * Email is checked before password, so at most one validation error shows. Either failure
     * returns before the overlay appears, so nothing needs to be re-enabled.
     */
    private void performLogin(boolean overrideLogins) {
        String email = _emailEditText.getText().toString();
        String password = _passwordEditText.getText().toString();

        if (TextUtils.isEmpty(email)) {
            ((TvActivity) getActivity()).showErrorMsg(getString(R.string.tv_login_missing_email_error), null);
            return;
        }

        if (TextUtils.isEmpty(password)) {
            ((TvActivity) getActivity()).showErrorMsg(getString(R.string.provide_password), null);
            return;
        }

        showOverlay(true, getString(R.string.tv_login_signing_in));

        LoginManager loginManager = Managers.get(LoginManager.class);
        loginManager.login(email, password, overrideLogins, new ManagerHelper.CallbackUIWithResult<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                showOverlay(false);
                // Purchases are restored right after a successful sign-in, before the screen
                // switches to the account details.
                Managers.get(BillingManager.class).restorePurchases(true);
                setupForSignOut(getView());
            }

            @Override
            public void onError(int nErrorCode, String strErrorMsg) {
                showOverlay(false);

                // Error code 27 opens a retry dialog instead of the generic message. Every other
                // code shows the fixed login error string, not strErrorMsg.
                if (nErrorCode == 27) {
                    showTooManyLoginsMsg();
                    return;
                }

                ((TvActivity) getActivity()).showErrorMsg(getString(R.string.tv_login_error), null);
            }
        });
    }

    private void showOverlay(boolean show) {
        showOverlay(show, null);
    }

    /**
     * Turns the activity's overlay on or off and disables the form inputs while it is up, so the
     * same request cannot be sent twice. A null message comes from the one-argument overload used
     * when hiding.
     */
    private void showOverlay(boolean show, String overlayMsg) {
        ((TvMainActivity) getActivity()).showOverlay(show, overlayMsg);
        _emailEditText.setEnabled(!show);
        _passwordEditText.setEnabled(!show);
        _signInButton.setEnabled(!show);
        _signOutButton.setEnabled(!show);
    }

    protected void showTooManyLoginsMsg() {
        // Choosing Yes re-reads both fields and calls performLogin(true); choosing No just closes
        // the dialog.
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.error_too_many_logins)
                .setMessage(R.string.error_too_many_logins_msg)
                .setPositiveButton(R.string.yes, (dialogInterface, i) -> performLogin(true))
                .setNegativeButton(R.string.no, null)
                .show();
    }

    public void perfromAccountDelete() {
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_edit_text, null);
        EditText editText = dialogView.findViewById(R.id.edit_text);
        // The input type marks the field as a password, and the transformation method masks the
        // characters as they are typed.
        editText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
        editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
        editText.setHint(R.string.account_password_placeholder);
        editText.setText("");
        AlertDialog verifyPasswordDialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.delete_account)
                .setMessage(R.string.delete_account_password_entry_desc)
                .setView(dialogView)
                .setPositiveButton(getString(R.string.ok),

                        (dialog, trackView) -> {
                            String password = editText.getText().toString();

                            // An empty password ends the flow silently, because the positive
                            // button has already closed the dialog.
                            if (password.isEmpty())
                                return;

                            continueWithDelete(password);
                        })
                .setNegativeButton(getString(R.string.cancel), null)
                .create();

        // Set on the created dialog before show() so the keyboard opens together with it.
        verifyPasswordDialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        verifyPasswordDialog.show();
    }

    private void continueWithDelete(final String password) {
        showOverlay(true, getString(R.string.please_wait));

        try {
            LoginManager loginManager = Managers.get(LoginManager.class);
            // The result pairs a list of strings with a string that is handed on unchanged to
            // confirmDelete and performAccountDelete.
            loginManager.requestAccountDelete(password, new ManagerHelper.CallbackUIWithResult<Pair<List<String>, String>>() {
                @Override
                public void onSuccess(Pair<List<String>, String> result) {
                    showOverlay(false);

                    // The app list is shown only for more than one entry. For example, ["A", "B"]
                    // is joined to "A, B" under the list message. With zero or one entry the flow
                    // goes straight to the final warning.
                    if (result.first.size() > 1) {
                        String appList = TextUtils.join(", ", result.first);

                        AlertDialog confirmDialog = new AlertDialog.Builder(getActivity())
                                .setTitle(R.string.delete_account)
                                .setMessage(getString(R.string.delete_account_app_list) + "\n" + appList)
                                .setPositiveButton(getString(R.string.ok),
                                        (dialog, trackView) -> confirmDelete(password, result.second))
                                .setNegativeButton(getString(R.string.cancel), null)
                                .create();
                        confirmDialog.show();
                    } else
                        confirmDelete(password, result.second);
                }

                @Override
                public void onError(int nErrorCode, String strErrorMsg) {
                    showOverlay(false);
                    ((TvActivity) getActivity()).showErrorMsg(strErrorMsg, null);
                }
            });
        } catch (UserNotLoggedInException e) {
            showOverlay(false);
        }
    }

    /**
     * A last warning before the irreversible call. Only OK continues, passing the password and the
     * secret through unchanged.
     */
    private void confirmDelete(final String password, final String secret) {
        AlertDialog ad = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.delete_account)
                .setMessage(R.string.delete_extra_warning)
                .setPositiveButton(getString(R.string.ok),
                        (dialog, trackView) -> performAccountDeletion(password, secret))
                .setNegativeButton(getString(R.string.cancel), null)
                .create();
        ad.show();
    }

    private void performAccountDeletion(final String password, final String secret) {
        showOverlay(true, getString(R.string.please_wait));

        try {
            LoginManager loginManager = Managers.get(LoginManager.class);
            loginManager.performAccountDelete(password, secret, new ManagerHelper.CallbackUIWithResult<Boolean>() {

                @Override
                public void onSuccess(Boolean result) {
                    showOverlay(false);
                    // After deletion the session is ended through the normal logout path, which
                    // shows its own overlay and returns the screen to the sign-in form.
                    performLogout();
                }

                @Override
                public void onError(int nErrorCode, String strErrorMsg) {
                    showOverlay(false);
                    ((TvActivity) getActivity()).showErrorMsg(strErrorMsg, null);
                }
            });
        } catch (UserNotLoggedInException e) {
            // As in continueWithDelete, a missing session simply clears the overlay with no
            // message.
            showOverlay(false);
        }
    }
}
