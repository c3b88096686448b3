package com.jalrafen.googlebilling.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An in-app purchase as the billing service reports it (its JSON purchase data and signature).
 */
public class Purchase {
    String mItemType;
    String mOriginalJson;
    String mSignature;
    long mPurchaseTime;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        mItemType = itemType;
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
        mPurchaseTime = new JSONObject(jsonPurchaseInfo).optLong("purchaseTime");
    }

    public long getPurchaseTime() { return mPurchaseTime; }

    @Override
    public String toString() { return "PurchaseInfo(type:" + mItemType + "):" + mOriginalJson; }
}
