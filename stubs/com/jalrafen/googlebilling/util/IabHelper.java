// Stand-in for IabHelper of Google's in-app billing v3 helper classes, which no registry serves; only
// the members GoogleBuyActivity calls. The v3 billing service is not on this machine, so setup reports
// billing unavailable; the rest needs a finished setup, as in the helper, and no purchase is reported.
package com.jalrafen.googlebilling.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class IabHelper {
    public interface OnIabSetupFinishedListener { void onIabSetupFinished(IabResult result); }
    public interface OnIabPurchaseFinishedListener { void onIabPurchaseFinished(IabResult result, Purchase info); }
    public interface OnConsumeFinishedListener { void onConsumeFinished(Purchase purchase, IabResult result); }

    public IabHelper(Context ctx, String base64PublicKey) { }

    public void enableDebugLogging(boolean enable, String tag) { }

    public void startSetup(OnIabSetupFinishedListener listener) {
        listener.onIabSetupFinished(new IabResult(3, "Billing service unavailable on device."));
    }

    public static String getResponseDesc(int code) {
        String[] desc = ("0:OK/1:User Canceled/2:Unknown/3:Billing Unavailable/4:Item unavailable/"
                + "5:Developer Error/6:Error/7:Item Already Owned/8:Item not owned").split("/");
        // No text for negative helper codes, unlike the real helper.
        return code >= 0 && code < desc.length ? desc[code] : code + ":Unknown IAB Helper Error";
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        notSetUp("launchPurchaseFlow");
    }

    public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode,
                                               OnIabPurchaseFinishedListener listener, String extraData) {
        notSetUp("launchSubscriptionPurchaseFlow");
    }

    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) { notSetUp("consume"); }

    /**
     * Always false; the real helper returns true for its own request code.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) { return false; }

    public void dispose() { }

    private static void notSetUp(String operation) {
        throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
    }
}
