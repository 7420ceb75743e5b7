/*
 * Keeps one product's raw details JSON and its productId, which Inventory reads directly as its
 * map key.
 */
package com.cyletec.sdk.googlepay.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's details as Google Play reports them.
 */
public class SkuDetails {
    private final String mJson;
    final String mSku;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        mJson = jsonSkuDetails;
        // A missing productId throws JSONException, and the inventory query then reports a bad
        // response.
        mSku = new JSONObject(mJson).getString("productId");
    }

    @Override
    public String toString() {
        return "SkuDetails:" + mJson;
    }
}
