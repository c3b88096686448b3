/*
 * Opens the Exodus purchase screen through PurchaseGateTest, then hands the store's listener a
 * completed purchase of the audio SKU and waits for the screen to finish. Once it has, the SKU
 * must be owned, and pressing play must play the downloaded Exodus 1 file instead of raising the
 * price prompt.
 */
package com.jalrafen.audiobible.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.jalrafen.audiobible.TestApp;
import com.jalrafen.audiobible.app.AudioService;
import com.jalrafen.audiobible.data.billing.BillingManager;
import com.jalrafen.audiobible.fragment.ListenTest;
import com.jalrafen.billing.BaseStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;

/** A purchase the store reports (here the test's own) unlocks the book's audio and closes the purchase screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ListenTest.ShadowSpeedMediaPlayer.class)
public class PurchaseTest {
    @Test
    public void purchaseFromTheStoreUnlocksTheBook() throws Exception {
        MainActivity main = PurchaseGateTest.startWithBible();
        PurchaseActivity purchase = PurchaseGateTest.openPurchaseScreen(main);

        storeReportsAudioBought(main.getPackageName());
        // Polls for at most 100 rounds of 50 ms, about five seconds. Each round idles the main
        // looper, so work the purchase posts back to the main thread can finish the screen.
        for (int i = 0; i < 100 && !purchase.isFinishing(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(purchase.isFinishing());
        assertTrue(BillingManager.manager().isOwned(PurchaseGateTest.AUDIO_SKU));

        // Before the purchase this press raised the price prompt; now it must play.
        AudioService audio = PurchaseGateTest.pressPlay(main);
        assertTrue(audio.isPlaying());
        assertTrue(audio.getAudioFile().endsWith("audio/web/EXO_1.mp3"));
        assertFalse(main.isFinishing());
    }

    /** The Play Billing library hands the store's listener the completed purchase of the audio SKU. */
    static void storeReportsAudioBought(String packageName) throws Exception {
        // purchaseState 0 is the raw value the Play Billing library reads as purchased.
        // packageName is the running app's, passed in by the caller. acknowledged false leaves
        // acknowledging to the app.
        Purchase bought = new Purchase("{\"orderId\": \"GPA.1\", \"packageName\": \"" + packageName + "\", \"productId\": \""
                + PurchaseGateTest.AUDIO_SKU + "\", \"purchaseTime\": 1700000000000, \"purchaseState\": 0,"
                + " \"purchaseToken\": \"token-1\", \"acknowledged\": false}", "signature");
        ((PurchasesUpdatedListener) BaseStore.getStore()).onPurchasesUpdated(
                BillingResult.newBuilder().setResponseCode(BillingResponseCode.OK).build(), Collections.singletonList(bought));
    }
}
