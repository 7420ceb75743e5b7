/*
 * Parses one purchase's JSON when constructed, keeping the raw JSON and signature for toString and
 * the sku and token for the inventory and for consuming.
 */
package com.cyletec.sdk.googlepay.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as Google Play reports it: its JSON and that JSON's signature.
 */
public class Purchase {
    private final String mOriginalJson;
    private final String mSignature;
    private final String mSku;
    private final String mToken;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
        JSONObject o = new JSONObject(mOriginalJson);
        // getString throws JSONException when productId is missing, so such a purchase is never
        // built; a missing purchaseToken becomes the empty string instead.
        mSku = o.getString("productId");
        mToken = o.optString("purchaseToken");
    }

    public String getSku() {
        return mSku;
    }

    public String getToken() {
        return mToken;
    }

    @Override
    public String toString() {
        return "PurchaseInfo:" + mOriginalJson + " signature:" + mSignature;
    }
}
