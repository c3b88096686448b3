// Stand-in for Purchase of Google's in-app billing v3 helper classes, which no registry serves: a
// purchase as the v3 service reports it, its JSON and signature. That JSON has the fields of Play
// Billing's Purchase (orderId, packageName, productId, purchaseTime, purchaseState, developerPayload,
// purchaseToken), so it is one, the type GoogleStore.getEncodedReceipt takes. Only its caller's JSON makes one.
package com.jalrafen.googlebilling.util;

import org.json.JSONException;

public class Purchase extends com.android.billingclient.api.Purchase {
    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        super(jsonPurchaseInfo, signature);
    }
}
