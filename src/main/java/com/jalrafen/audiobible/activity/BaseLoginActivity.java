/*
 * Provides a shared base for login-related screens. It inflates the content, enables the up arrow
 * and wires an optional privacy-and-terms button. It also supplies helpers for a blocking progress
 * dialog, toasts, message dialogs, and reading or writing text fields. showPrivacyAndTerms shows
 * the progress dialog, asks LoginManager for application info, and on success opens the privacy
 * statement URL in WebActivity; errors go through displayMessage, which also dismisses the dialog.
 * hideKeyboard only acts on a field that hookEditTextViewFocusChanged is tracking as focused, so
 * subclasses must hook their fields.
 */
package com.jalrafen.audiobible.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.login.ApplicationInfo;
import com.jalrafen.audiobible.login.LoginManager;
import com.jalrafen.audiobible.manager.ManagerHelper;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.util.AnalyticsTracker;

public abstract class BaseLoginActivity extends BaseActivity {

   ProgressDialog _busyDialog;
   private EditText _currentlyFocusedEditText = null;
   private InputMethodManager _IMEMgr;

   @Override
   public void setContentView(int itemResourceID) {
      // Skips inflation when checkInit has already finished the activity.
      if (isFinishing())
         return;

      LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
      View view = inflater.inflate(itemResourceID, null);
      // Uses the View overload, which still runs BaseActivity's toolbar binding.
      super.setContentView(view);

      // Called after the content is set, so the bound toolbar is the action bar it configures.
      setDisplayHomeAsUpEnabled(true);

      Button button = findViewById(R.id.buttonPrivacyAndTerms);
      if (button != null) {
         button.setOnClickListener(view1 -> showPrivacyAndTerms());
      }
   }

   @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

   @Override
   protected void onStop() {
      super.onStop();
      
   }

   @Override
   protected void onDestroy() {
      super.onDestroy();
      
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {

      // The login_action_select item goes to the onActionItemSelected hook, which does nothing
      // here; other items fall through to the base, where home acts as back.
      if (item.getItemId() == R.id.login_action_select) {
         onActionItemSelected();
         return true;
      }

      return super.onOptionsItemSelected(item);
   }

   protected void onActionItemSelected() {
   }

   public void showPrivacyAndTerms() {

      showWaiting(getString(R.string.retrieving_information));

      Managers.get(LoginManager.class).getApplicationInfo(new ManagerHelper.CallbackUIWithResult<ApplicationInfo>() {

         @Override
         public void onSuccess(ApplicationInfo info) {

            // The dialog is dismissed before the web screen is launched.
            stopWaiting();

            String url = info.privacyStatement;
            Intent intent = new Intent(BaseLoginActivity.this, WebActivity.class);
            intent.putExtra("url", url);
            intent.putExtra("title", getString(R.string.login_privacy_and_terms));
            intent.putExtra("hideNavBar", true);
            startActivity(intent);

            // Sends the statement URL as the event label with a value of 0.
            AnalyticsTracker.Tracker().sendEventWithCategory("user", "privacy policy", info.privacyStatement, 0L);
         }

         @Override
         public void onError(final int nErrorCode, String errorMessage) {
            // displayMessage also dismisses the progress dialog; passing false keeps this activity
            // open.
            displayMessage(getString(R.string.account_error), errorMessage, false);
         }
      });
   }

   /**
    * Defaults for subclasses to override: no action item, -1 as the icon resource, and an empty
    * title.
    */
   protected boolean showActionItem() {
      return false;
   }

   protected int getActionItemIconResource() {
      return -1;
   }

   protected String getActionItemTitle() {
      return "";
   }

   protected void showWaiting(String message) {
      hideKeyboard();

      // A single dialog is reused across calls, with its title and message reset each time.
      if (_busyDialog == null) {
         _busyDialog = new ProgressDialog(this);
      }

      _busyDialog.setTitle(getString(R.string.please_wait));
      _busyDialog.setMessage(message);
      _busyDialog.setIndeterminate(true);
      // The dialog cannot be cancelled, so it stays up until stopWaiting or displayMessage
      // dismisses it.
      _busyDialog.setCancelable(false);
      _busyDialog.show();
   }

   protected void displayToast(String message, int nLength) {
      hideKeyboard();
      Toast toast = Toast.makeText(this, message, nLength);
      toast.show();
   }

   protected void hideKeyboard() {
      // Does nothing unless a hooked edit text currently has focus.
      if (_currentlyFocusedEditText != null) {
         IBinder binder = _currentlyFocusedEditText.getWindowToken();
	 InputMethodManager _IMEMgr = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
	 _IMEMgr.hideSoftInputFromWindow(binder, 0);
      }
   }

   protected void stopWaiting() {
      if (_busyDialog != null && _busyDialog.isShowing()) {
         _busyDialog.dismiss();
      }
   }

   protected void displayMessage(String title, String message, final boolean bExitActivityOnClose) {
      hideKeyboard();
      stopWaiting();

      AlertDialog dlg = new AlertDialog.Builder(this).setTitle(title).setMessage(message)
            .setPositiveButton(getString(R.string.ok), (dialog, which) -> {
              // When the flag is true, pressing OK also finishes the activity.
              if (bExitActivityOnClose) {
                 finish();
              }
            }).create();
      dlg.show();
   }

   /*
    * hookEditTextViewFocusChanged
    * 
    * Tracks the focused edit text so the keyboard can be hidden later.
    * 
    */
   protected void hookEditTextViewFocusChanged(final int nEditTextViewResourceId) {

      EditText editText = findViewById(nEditTextViewResourceId);
      if (editText != null) {
         // The listener records the field when it gains focus and clears the record when it loses
         // focus.
         editText.setOnFocusChangeListener((v, hasFocus) -> {
           if (v instanceof EditText) {
              _currentlyFocusedEditText = (EditText) v;
              if(!hasFocus) {
                 _currentlyFocusedEditText = null;
              }
           }
         });

         editText.setFocusable(true);

      }
   }

   protected String getTextViewText(final int nTextViewResource) {
      TextView textView = findViewById(nTextViewResource);
      // A missing view yields "" rather than null.
      return (textView != null ? textView.getText().toString() : "");
   }

   protected void setTextViewText(final int nTextViewResource, String stText) {
      // Null text leaves the field unchanged.
      if (stText != null) {
         TextView textView = findViewById(nTextViewResource);
         if (textView != null) {
            textView.setText(stText);
         }
      }
   }

   protected void setEditViewText(final int nEditViewResource, String stText) {
      if (stText != null) {
         EditText editText = findViewById(nEditViewResource);
         if (editText != null) {
            editText.setText(stText);
         }
      }
   }

   protected String getEditViewText(final int nEditViewResource) {
      EditText editText = findViewById(nEditViewResource);

      // A missing field and an empty field both yield "".
      return (editText != null && editText.getText().length() > 0 ? editText.getText().toString() : "");
   }

}
