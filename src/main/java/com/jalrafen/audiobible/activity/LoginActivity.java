/*
 * Shows an email/password form, checks the input locally, and hands valid credentials to
 * LoginManager. On success it restores purchases, sets RESULT_OK and closes. The email field is
 * prefilled from the current user session. Server failures are routed by error code: an unverified
 * account offers to resend the confirmation, too many logins offers a retry that passes
 * clearLogins=true, and any other code shows the server's message. A separate handler sends a
 * password-reset request for the typed email.
 */
package com.jalrafen.audiobible.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.data.billing.BillingManager;
import com.jalrafen.audiobible.login.LoginManager;
import com.jalrafen.audiobible.manager.ManagerHelper;
import com.jalrafen.audiobible.manager.Managers;

/**
 * A login screen that offers login via email/password.
 */
public class LoginActivity extends BaseLoginActivity {
	/**
	 * Public result and request codes for callers; neither is read inside this class.
	 */
	public static int LOGIN_ACTIVITY_RESULT = 22020;
	public static int LOGIN_ACTIVITY_RESULT_REQUEST = 11010;

    // UI References
    private EditText _emailView, _passwordView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // If super.onCreate has already called finish, the layout and listeners are skipped, and
        // _emailView and _passwordView stay null.
        if (!isFinishing()) {
	        setContentView(R.layout.activity_login);
	        setTitle(R.string.account_login_title);
	
	        // Hook up the onFocusChange events
			hookEditTextViewFocusChanged(R.id.email);
			hookEditTextViewFocusChanged(R.id.password);
	
	        // Set up the login form.
	        _emailView = (EditText) findViewById(R.id.email);
	        // Prefills the field with the email address held in LoginManager's current user
	        // session.
	        _emailView.setText(Managers.get(LoginManager.class).getUserSession().getEmailAddress());
	        
	        _passwordView = (EditText) findViewById(R.id.password);
	        _passwordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
	            @Override
	            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
	                // Handles the custom login IME action and IME_NULL, which hardware Enter
	                // reports. Other actions return false so the editor's default handling still
	                // runs.
	                if (id == R.id.login || id == EditorInfo.IME_NULL) {
	                    attemptLogin();
	                    return true;
	                }
	                return false;
	            }
	        });
	
	        Button _emailSignInButton = (Button) findViewById(R.id.email_sign_in_button);
	        _emailSignInButton.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View view) {
	                attemptLogin();
	            }
	        });
	
	        Button _createAccountButton = (Button) findViewById(R.id.create_account_button);
	        _createAccountButton.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View view) {
	                // Opens account creation without finishing, so this login screen stays on the
	                // back stack.
	                startActivity(new Intent(LoginActivity.this, FSAccountCreatorActivity.class));
	            }
	        });
        }
    }

    /**
     * Attempts to sign in the account specified by the login form.
     * If there are form errors (invalid email, missing fields, etc.), the
     * errors are presented and no actual login attempt is made.
     */
    public void attemptLogin() {
    	// Normal entry point, with existing logins kept. Only the too-many-logins retry passes
    	// true.
    	attemptLogin(false);
    }
    
    /**
     * The password is checked before the email, and both checks overwrite focusView, so when both
     * fields are bad the email field gets focus. An empty password is not flagged here and is
     * passed on to LoginManager. Example: email "bob" with password "abc" marks both fields with
     * errors but focuses email.
     */
    public void attemptLogin(final boolean clearLogins) {
        // Reset errors.
        _emailView.setError(null);
        _passwordView.setError(null);

        // Store values at the time of the login attempt.
        String email = _emailView.getText().toString();
        String password = _passwordView.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // Check for a valid password, if the user entered one.
        if (!TextUtils.isEmpty(password) && !isPasswordValid(password)) {
            _passwordView.setError(getString(R.string.error_invalid_password));
            focusView = _passwordView;
            cancel = true;
        }

        // Check for a valid email address.
        if (TextUtils.isEmpty(email)) {
            _emailView.setError(getString(R.string.error_field_required));
            focusView = _emailView;
            cancel = true;
        } else if (!isEmailValid(email)) {
            _emailView.setError(getString(R.string.error_invalid_email));
            focusView = _emailView;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            if (focusView != null) {
                focusView.requestFocus();
            }
        }
        else {
            // The waiting indicator goes up before the async call, and each LoginManager callback
            // path calls stopWaiting first.
            showWaiting(getString(R.string.app_login_wait_msg));

            Managers.get(LoginManager.class).login(email, password, clearLogins, new ManagerHelper.CallbackUIWithResult<Boolean>() {
                @Override
                public void onSuccess(Boolean result) {
                    stopWaiting();
                    // Purchases are restored only after a successful login, before the result is
                    // set and the screen closes.
                    BillingManager.manager().restorePurchases(true);
                	setResult(Activity.RESULT_OK);
                    finish();
                }

                @Override
                public void onError(final int nErrorCode, final String error) {
                    stopWaiting();
                    // 21: account not verified
                    if (nErrorCode == 21) {
						new AlertDialog.Builder(LoginActivity.this)
							.setTitle(getString(R.string.account_not_verified_msg_title))
							.setMessage(getString(R.string.resend_account_verification_message))
							.setPositiveButton(getString(R.string.resend_account_confirmation_positive_button), (dialog, which) -> {
								if (which == DialogInterface.BUTTON_POSITIVE) {
									showWaiting(getString(R.string.requesting_confirmation_wait_msg));
									// The confirmation is resent to the email stored in the
									// session, not to the text currently in the field.
									Managers.get(LoginManager.class).resendAccountConfirmation(Managers.get(LoginManager.class).getUserSession().getEmailAddress(), new ManagerHelper.CallbackUIWithResult<String>() {
										@Override
										public void onSuccess(String result) {
											displayMessage(getString(R.string.account_verification_msg_resent_title), result, false);
										}
										@Override
										public void onError(int errorCode, String errorMessage) {
											displayMessage(getString(R.string.account_error), errorMessage, false);
										}
									});
								}
							})
							.setNegativeButton(getString(R.string.ok), null)
							.create()
							.show();
					}
					// 27: too many logins
					else if (nErrorCode == 27) {
						// "Yes" reruns the whole attempt with clearLogins=true, so the form fields
						// are read and validated again.
						new AlertDialog.Builder(LoginActivity.this)
								.setTitle(R.string.error_too_many_logins)
								.setMessage(R.string.error_too_many_logins_msg)
								.setPositiveButton(R.string.yes, (dialog, which) -> attemptLogin(true))
								.setNegativeButton(R.string.no, null)
								.show();
					}
                    else {
                        displayMessage(getString(R.string.account_error), error, false);
                    }
                }
            });
        }
    }

    private boolean isEmailValid(String email) {
        // The only rule is that the text contains '@', so "a@" passes.
        return email.contains("@");
    }

    private boolean isPasswordValid(String password) {
        // Accepts 6 to 50 characters: "abcde" (5) fails, a 50-character password passes and a
        // 51-character one fails.
        return password.length() > 5 && password.length() < 51;
    }

    /**
     * Only an empty field is rejected. The text is not run through isEmailValid before the reset
     * request is sent.
     */
    public void forgotPassword(View view) {
        String email = _emailView.getText().toString();

        if (email.length() == 0) {
        	_emailView.setError(getString(R.string.error_field_required));
        	displayToast(getString(R.string.error_field_required), Toast.LENGTH_SHORT);
        }
        else {
            showWaiting(getString(R.string.pocessing_new_password_request));
            
        	Managers.get(LoginManager.class).forgotPassword(email, new ManagerHelper.CallbackUIWithResult<String>() {
                @Override
                public void onSuccess(String result) {
                    displayMessage(getString(R.string.account_password_reset_sent), result, false);
                }

                @Override
                public void onError(final int nErrorCode, String error) {
                    displayMessage(getString(R.string.account_error), error, false);
                }
            });
        }
    }
    
}
