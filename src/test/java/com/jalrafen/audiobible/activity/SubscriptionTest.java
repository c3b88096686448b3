/*
 * Checks that a subscription registered on the store-support server is offered on the purchase
 * screen and unlocks its included items only once the server has validated its receipt. The test
 * registers the subscription and waits until the billing manager knows it. It then gives the store
 * its price, opens the purchase screen from the main menu's purchase row and taps the offer. The
 * same completed purchase is delivered to the store's purchase listener twice: first with no grant
 * on the server, so nothing becomes owned, then after the receipt is granted, when the screen
 * finishes and both included items are owned.
 */
package com.jalrafen.audiobible.activity;

import static com.jalrafen.audiobible.activity.FeedScreens.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.TestApp;
import com.jalrafen.audiobible.data.billing.BillingManager;
import com.jalrafen.audiobible.fragment.PlayerMenuTest;
import com.jalrafen.billing.BaseStore;
import com.jalrafen.googlebilling.GoogleStore;
import com.jalrafen.standin.StoreSupportStandIn;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/** The store-support server's subscription is offered on the purchase screen; bought, it opens its items once its receipt is validated. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionTest {
    /**
     * Subscription id registered with the server and priced below; it includes the audio item
     * shared with PurchaseGateTest and NT_SKU.
     */
    private static final String SUB = "com.gartevo.truthandlife.all_audio";
    private static final String NT_SKU = "com.gartevo.truthandlife.nt_audio";

    @Test
    public void boughtSubscriptionOpensItsItemsOnceValidated() throws Exception {
        StoreSupportStandIn storeSupport = StoreSupportStandIn.start();
        // Registered under this app's package with showOnBuyPage set, so the purchase screen
        // offers it, and with the two items a purchase should unlock.
        storeSupport.add(RuntimeEnvironment.getApplication().getPackageName(), "GooglePlay", "production", new JSONObject()
                .put("subscriptionId", SUB).put("showOnBuyPage", true).put("includedItems", new JSONArray().put(PurchaseGateTest.AUDIO_SKU).put(NT_SKU)));
        MainActivity main = PurchaseGateTest.startWithBible();
        // The item reaches the billing manager asynchronously, so the test polls for it before the
        // store is given its price.
        until("the subscription from the server", () -> BillingManager.manager().getItem(SUB) != null);
        // The title given here is the text the purchase screen must list and the next steps tap.
        BaseStore.getStore().notifyPricesReceived(Map.of(SUB, Map.of("price", "$4.99", "title", "All audio", "description", "Every testament", "type", "subs")));

        // Built from the intent that the main menu's purchase row starts, so the screen opens as
        // it would from the menu.
        PurchaseActivity purchase = Robolectric.buildActivity(PurchaseActivity.class,
                PlayerMenuTest.clickMenuRow(main, main.getString(R.string.purchase_menu_option_string))).setup().get();
        List<String> texts = TestApp.visibleTexts(TestApp.layout(purchase));
        assertTrue(texts.toString(), texts.contains("All audio"));
        FeedScreens.click(TestApp.layout(purchase), "All audio");

        // the Play Billing library hands the store the completed purchase, once before the receipt is granted and once after
        Purchase bought = new Purchase("{\"orderId\": \"GPA.2\", \"packageName\": \"" + main.getPackageName() + "\", \"productId\": \"" + SUB
                + "\", \"purchaseTime\": 1700000000000, \"purchaseState\": 0, \"purchaseToken\": \"token-2\", \"acknowledged\": true}", "signature");
        // The app's store is also the billing library's purchase listener, so the test delivers
        // purchases through it as the library would.
        PurchasesUpdatedListener store = (PurchasesUpdatedListener) BaseStore.getStore();
        BillingResult ok = BillingResult.newBuilder().setResponseCode(BillingResponseCode.OK).build();
        store.onPurchasesUpdated(ok, Collections.singletonList(bought));
        // First delivery: one validation reaches the server, but with no grant yet neither
        // included item is owned.
        until("the receipt sent for validation", () -> storeSupport.validations().size() == 1);
        assertFalse(BillingManager.manager().isOwned(PurchaseGateTest.AUDIO_SKU) || BillingManager.manager().isOwned(NT_SKU));

        // Grants the encoded receipt with an expiry 30 days ahead; 30L keeps the product in long,
        // since 30 × 24 × 60 × 60 × 1000 = 2,592,000,000 is larger than the int maximum of
        // 2,147,483,647.
        storeSupport.grant(SUB, GoogleStore.Companion.getEncodedReceipt(bought), SUB, System.currentTimeMillis() + 30L * 24 * 60 * 60 * 1000);
        store.onPurchasesUpdated(ok, Collections.singletonList(bought));
        until("the purchase screen closes", purchase::isFinishing);
        // Each delivery sent one validation of the subscription id, so the server holds it twice.
        assertEquals(List.of(SUB, SUB), storeSupport.validations());
        assertTrue(BillingManager.manager().isOwned(PurchaseGateTest.AUDIO_SKU) && BillingManager.manager().isOwned(NT_SKU));
    }
}
