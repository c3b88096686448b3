/*
 * Base screen for a purchase flow: on creation it reads the store key, the Product and the SKU
 * from the launching intent's extras and hands them to subclasses through protected getters. It
 * also offers one reusable, non-cancelable progress dialog and a one-button message dialog that
 * can close the screen. The progress dialog is dismissed when the activity is destroyed.
 */
package com.jalrafen.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BaseBuyActivity extends Activity {
    private Logger _logger = LoggerFactory.getLogger("Buy Activity");
    public Logger getLogger() { return _logger; }

    public final static String REQUESTED_STORE_KEY = "REQUESTED_STORE_KEY";
    private String _key;
    protected String getKey() { return _key; }

    public final static String REQUESTED_PRODUCT = "REQUESTED_PRODUCT";
    private Product _theProduct;
    protected Product getProduct() { return _theProduct; }

    public final static String REQUESTED_PRODUCT_SKU = "REQUESTED_PRODUCT_SKU";
    private String _sku;
    protected String getSku() { return _sku; }

    ProgressDialog _busyDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Requires the launching intent to carry extras, since getExtras() returns null otherwise
        // and these reads throw; a missing key leaves its field null.
        _key = getIntent().getExtras().getString(REQUESTED_STORE_KEY);
        _theProduct = getIntent().getExtras().getParcelable(REQUESTED_PRODUCT);
        _sku = getIntent().getExtras().getString(REQUESTED_PRODUCT_SKU);
    }

    public void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps a progress dialog that is still showing from outliving the
        // activity's window.
        stopWaiting();
    }

    /**
     * Reuses one dialog instance, so repeated calls update the message instead of stacking
     * dialogs; because it cannot be cancelled, callers must end it with stopWaiting or
     * displayMessage.
     */
    protected void showWaiting(String message) {
        if(_busyDialog == null)
            _busyDialog = new ProgressDialog(this);

        _busyDialog.setTitle(getString(R.string.please_wait_dialog_title));
        _busyDialog.setMessage(message);
        _busyDialog.setIndeterminate(true);
        _busyDialog.setCancelable(false);
        _busyDialog.show();
    }

    protected void stopWaiting() {
        if(_busyDialog != null && _busyDialog.isShowing()) {
            _busyDialog.dismiss();
        }
    }

    protected void displayMessage(String title, String message, final boolean closeActivityOnOK) {
        // Hides any progress dialog first so it does not cover the message.
        stopWaiting();
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if(closeActivityOnOK)
                            finish();
                    }
                })
                .create();

        // Also closes the activity when the dialog is closed without pressing OK, such as with the
        // back key.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {

                if(closeActivityOnOK)
                    finish();
            }
        });

        dialog.show();
    }
}
