/*
 * Sends billing events over two channels. Each public notify method first sends a local broadcast
 * for the event, then passes the same event to the listeners through notifyEvent. Purchase and
 * restore events share sendProductBroadcast, so both put the product and sku under the same extras
 * and differ only in their action. The other three events send an intent that carries only its
 * action. All broadcasts go through the LocalBroadcastManager for the application context.
 */
package com.jalrafen.audiobible.data.billing;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalrafen.audiobible.app.BibleApplication;
import com.jalrafen.audiobible.util.EventNotifier;
import com.jalrafen.billing.Product;

/**
 * Billing events go out as a local broadcast, whose action is the BillingManagerEventSync constant,
 * and then to registered BillingManagerEventSync listeners. Product events carry the product
 * (Parcelable) in "BillingProductField" and the sku in "BillingProductSku".
 */
public class BillingStatusNotifier extends EventNotifier<BillingManager.BillingManagerEventSync> {

    /**
     * The same product and sku reach both the broadcast and the listener callback, so receivers
     * and listeners see identical data.
     */
    public void notifyProductPurchased(final Product product, final String sku) {
        sendProductBroadcast(BillingManager.BillingManagerEventSync.BILLING_PRODUCT_PURCHASED, product, sku);

        notifyEvent(sync -> sync.onProductPurchased(product, sku));
    }

    public void notifyProductRestored(final Product product, final String sku) {
        sendProductBroadcast(BillingManager.BillingManagerEventSync.BILLING_PRODUCT_RESTORED, product, sku);

        notifyEvent(sync -> sync.onProductRestored(product, sku));
    }

    /**
     * No product is involved, so the intent carries only its action and receivers must not expect
     * the product extras.
     */
    public void notifyAllProductsRestored() {
        sendBroadcast(new Intent(BillingManager.BillingManagerEventSync.BILLING_ALL_PRODUCTS_RESTORED));

        notifyEvent(BillingManager.BillingManagerEventSync::onAllProductsRestored);
    }

    public void notifyPricesUpdated() {
        sendBroadcast(new Intent(BillingManager.BillingManagerEventSync.BILLING_PRICES_UPDATED));

        notifyEvent(BillingManager.BillingManagerEventSync::onPricesUpdated);
    }

    public void notifyPurchasesReset() {
        sendBroadcast(new Intent(BillingManager.BillingManagerEventSync.BILLING_PURCHASES_RESET));

        notifyEvent(BillingManager.BillingManagerEventSync::onPurchasesReset);
    }

    private void sendProductBroadcast(String action, Product product, String sku) {
        final Intent intent = new Intent(action);
        intent.putExtra(BillingManager.BillingManagerEventSync.BILLING_PRODUCT_FIELD, product);
        intent.putExtra(BillingManager.BillingManagerEventSync.BILLING_PRODUCT_SKU, sku);
        sendBroadcast(intent);
    }

    private void sendBroadcast(Intent intent) {
        LocalBroadcastManager.getInstance(BibleApplication.getContext()).sendBroadcast(intent);
    }
}
