/*
 * Opens the Exodus purchase screen through PurchaseGateTest, records the billing restore
 * broadcasts and presses Restore. With nothing bought, only the all-products-restored broadcast
 * must arrive and no single product is reported. The SKU must stay unowned and the screen must
 * stay open.
 */
package com.jalrafen.audiobible.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.data.billing.BillingManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;
import java.util.List;

/** Restore on the purchase screen asks the store and the account; neither has a purchase, so the book stays locked. */
@RunWith(RobolectricTestRunner.class)
public class RestorePurchasesTest {
    @Test
    public void restoreWithNothingBoughtLeavesTheBookLocked() throws Exception {
        PurchaseActivity purchase = PurchaseGateTest.openPurchaseScreen(PurchaseGateTest.startWithBible());
        List<String> broadcasts = BiblesTest.listen(BillingManager.BillingManagerEventSync.BILLING_ALL_PRODUCTS_RESTORED,
                BillingManager.BillingManagerEventSync.BILLING_PRODUCT_RESTORED);

        purchase.findViewById(R.id.purchase_restore_button).performClick();
        // Runs the posted restore work so its broadcasts are recorded before the checks.
        ShadowLooper.idleMainLooper();

        assertEquals(Collections.singletonList(BillingManager.BillingManagerEventSync.BILLING_ALL_PRODUCTS_RESTORED), broadcasts);
        assertFalse(BillingManager.manager().isOwned(PurchaseGateTest.AUDIO_SKU));
        assertFalse(purchase.isFinishing());
    }
}
