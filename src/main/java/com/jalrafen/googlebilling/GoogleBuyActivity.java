/*
 * Runs one Google Play purchase for the product supplied by the base activity. It shows a waiting
 * message and sets up the billing helper; once setup succeeds, it launches either the subscription
 * flow or the one-time purchase flow. The Play result comes back through onActivityResult to the
 * helper, which calls the purchase listener. That listener stores the encoded receipt on the
 * product, consumes rentals first, and reports purchase or cancellation to the store singleton.
 * m_Helper is created in onCreate and disposed in onDestroy, and the callbacks check it for null
 * before using it.
 */
package com.jalrafen.googlebilling;

import android.content.Intent;
import android.os.Bundle;

import com.jalrafen.billing.BaseBuyActivity;
import com.jalrafen.billing.Product;
import com.jalrafen.googlebilling.util.IabHelper;
import com.jalrafen.googlebilling.util.IabResult;
import com.jalrafen.googlebilling.util.Purchase;

import java.util.UUID;

public class GoogleBuyActivity extends BaseBuyActivity {
    /**
     * Request code given to both purchase flows so the helper can match the result delivered to
     * onActivityResult.
     */
    static final int RC_PURCHASE_REQUEST = 10001;
    IabHelper m_Helper;
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (m_Helper != null) m_Helper.dispose();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.google_buy_activity);

        final Product product = getProduct();
        showWaiting(getString(R.string.purchase_msg) + product.getName());
        // Setup is asynchronous, so the purchase is launched from the setup listener rather than
        // after this call.
        m_Helper = new IabHelper(this, getKey());
        m_Helper.enableDebugLogging(true, "GoogleBuyActivity");
        getLogger().info("Starting setup.");
        try {
            m_Helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                public void onIabSetupFinished(IabResult result) {
                    getLogger().info("Setup finished.");
                    // Initialization is reported as soon as setup finishes, whether or not it
                    // succeeded; a failure is then reported separately as a store error.
                    GoogleStore.getStore().notifyStoreInitialized();
                    if (!result.isSuccess()) {
                        String response = IabHelper.getResponseDesc(result.getResponse());

                        displayMessage(getString(R.string.play_store_error_message), IabHelper.getResponseDesc(result.getResponse()), true);
                        GoogleStore.getStore().notifyStoreError(response);
                        return;
                    }// Have we been disposed of in the meantime? If so, quit.
                    if (m_Helper == null) return;
                    // Start our special purchase activity from the Google Play Store API
                    if(product.isSubscription()){
                        // Each launch gets a fresh UUID as its payload, and both flows share the
                        // same finish listener.
                        m_Helper.launchSubscriptionPurchaseFlow(GoogleBuyActivity.this, getSku(),
                                RC_PURCHASE_REQUEST, m_PurchaseFinishedListener, UUID.randomUUID().toString());
                    }else{
                        m_Helper.launchPurchaseFlow(GoogleBuyActivity.this, getSku(), RC_PURCHASE_REQUEST,
                                m_PurchaseFinishedListener, UUID.randomUUID().toString());
                    }
                }
            });
        }catch(Exception e){
            // Exceptions thrown by setup are reported to the store with the generic store error
            // message.
            getLogger().error("Error connecting to store", e);
            GoogleStore.getStore().notifyStoreError(getString(R.string.play_store_error_message));
        }
    }

    // Listener that's called when we finish a purchase flow
    private IabHelper.OnIabPurchaseFinishedListener m_PurchaseFinishedListener =
        new IabHelper.OnIabPurchaseFinishedListener() {
            public void onIabPurchaseFinished(IabResult result, final Purchase purchase) {
                getLogger().info("Purchase finished: " + result + ", purchase: " + purchase);

                // if we were disposed of in the meantime, quit.
                if (m_Helper == null){
                    finish();
                    return;
                }

                // A non-null purchase means success, and the receipt is encoded and stored on the
                // product before anything is reported.
                if (purchase != null) {
                    String receipt = GoogleStore.Companion.getEncodedReceipt(purchase);
                    final Product product = getProduct();
                    product.setReceipt(receipt);
                    product.setBoughtFromAppStore(true);
                    // A rental is recognised when the product is rentable and the purchased SKU
                    // matches its rental SKU, ignoring case. It is consumed so it can be bought
                    // again. The consume callback marks the product rented, with the purchase time
                    // as the rental date and a zero rental start, then reports it and closes the
                    // activity.
                    if(product.isRentable() && getSku().equalsIgnoreCase(product.getRentalSku())){
                        getLogger().info("Rental successful.");
                        m_Helper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener() {
                            @Override
                            public void onConsumeFinished(Purchase purchase, IabResult result) {
                                product.setRented(true);
                                product.setRentalDateMS(purchase.getPurchaseTime());
                                product.setRentalStartedMS(0);
                                getLogger().info("Rental marked as consumed.");
                                GoogleStore.getStore().notifyProductPurchase(product, getSku());
                                finish();
                            }
                        });
                    }else{
                        getLogger().info("Purchase successful.");
                        GoogleStore.getStore().notifyProductPurchase(getProduct(), getSku());
                        finish();
                    }
                }else{
                    // Without a purchase, the response code picks the outcome. -1005 is a user
                    // cancel. 7 means the item is already owned and triggers a restore of
                    // transactions. Any other code just shows its description.
                    switch(result.getResponse()){
                        case -1005: // user cancelled
                            displayMessage(getString(R.string.purchase_canceled),
                                    getString(R.string.purchase_canceled_message), true);
                            GoogleStore.getStore().notifyProductCanceled(getProduct(), getString(R.string.user_purchase_canceled));
                            break;
                        case 7: // item already owned
                            GoogleStore.getStore().restoreTransactions(true);
                            displayMessage(getString(R.string.purchase_already_owned_user_notice),
                                    getString(R.string.purchase_already_owned_restore_notice), true);
                            GoogleStore.getStore().notifyProductCanceled(getProduct(), getString(R.string.purchase_already_owned));
                            break;
                        default:
                            displayMessage(getString(R.string.purchase_status), IabHelper.getResponseDesc(result.getResponse()), true);
                            break;
                    }
                }
            }
        };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        getLogger().info("onActivityResult(" + requestCode + "," + resultCode + "," + data);
        // Results arriving after the helper is gone are dropped. Otherwise the helper sees them
        // first, and only results it does not handle reach the base class.
        if(m_Helper == null) return;
        // Pass on the activity result to the helper for handling
        if (!m_Helper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
