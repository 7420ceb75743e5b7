/*
 * Stand-in for Google Play's in-app billing service (package com.android.vending), which is not
 * rebuilt here: the binder that the host binds for action
 * com.android.vending.billing.InAppBillingService.BIND. Billing is supported, nothing is owned,
 * and every buy ends unpaid, as when the user cancels. Only a test's own call to sell(key) makes
 * it sell: then a buy gets a buy intent whose activity result (the intent's extras) carries the
 * purchase JSON and its SHA1withRSA signature made with that key, the item is owned until it is
 * consumed, and its details are answered as its product id.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Random;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppBillingService extends IInAppBillingService.Stub {
    private static final int RESULT_OK = 0;
    private static final int RESULT_USER_CANCELED = 1;
    private static final int RESULT_ITEM_ALREADY_OWNED = 7;
    private static final int RESULT_ITEM_NOT_OWNED = 8;

    private final Context mContext;
    private final Random mRandom = new Random();
    /** sku -> {purchase JSON, signature, purchase token} */
    private final LinkedHashMap<String, String[]> mOwned = new LinkedHashMap<>();
    private PrivateKey mSellerKey = null;

    public InAppBillingService(Context context) {
        mContext = context;
    }

    /** A test's own call: sell from now on, signing each purchase with this key. */
    public void sell(PrivateKey sellerKey) {
        mSellerKey = sellerKey;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Any type but "inapp" gets 3 here, while Google Play also supports "subs".
        return apiVersion >= 3 && "inapp".equals(type) ? RESULT_OK : 3;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        // Only owned skus get details, and only id and type, unlike Google Play, which also prices
        // any listed sku.
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (mOwned.containsKey(sku)) {
                details.add("{\"productId\":\"" + sku + "\",\"type\":\"" + type + "\"}");
            }
        }
        Bundle result = response(RESULT_OK);
        result.putStringArrayList("DETAILS_LIST", details);
        return result;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                                            String developerPayload) {
        if (mSellerKey == null) {
            return response(RESULT_USER_CANCELED);
        }
        if (mOwned.containsKey(sku)) {
            return response(RESULT_ITEM_ALREADY_OWNED);
        }
        String purchaseJson;
        String signature;
        String token = UUID.randomUUID().toString() + UUID.randomUUID().toString();
        try {
            JSONObject purchase = new JSONObject();
            purchase.put("orderId", String.format("GPA.%04d-%04d-%04d-%05d", mRandom.nextInt(10000),
                    mRandom.nextInt(10000), mRandom.nextInt(10000), mRandom.nextInt(100000)));
            purchase.put("packageName", packageName);
            purchase.put("productId", sku);
            purchase.put("purchaseTime", System.currentTimeMillis());
            purchase.put("purchaseState", 0);
            purchase.put("developerPayload", developerPayload);
            purchase.put("purchaseToken", token);
            purchaseJson = purchase.toString();
            Signature signer = Signature.getInstance("SHA1withRSA");
            signer.initSign(mSellerKey);
            signer.update(purchaseJson.getBytes());
            signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
        } catch (JSONException | GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        mOwned.put(sku, new String[] {purchaseJson, signature, token});

        Intent purchaseResult = new Intent("com.android.vending.billing.PURCHASE");
        purchaseResult.setPackage("com.android.vending");
        purchaseResult.putExtra("RESPONSE_CODE", RESULT_OK);
        purchaseResult.putExtra("INAPP_PURCHASE_DATA", purchaseJson);
        purchaseResult.putExtra("INAPP_DATA_SIGNATURE", signature);
        Bundle result = response(RESULT_OK);
        result.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, mOwned.size(), purchaseResult,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        return result;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> skus = new ArrayList<>();
        ArrayList<String> purchases = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        // Type and continuation token are ignored: every owned sku comes back in one page.
        for (String sku : mOwned.keySet()) {
            skus.add(sku);
            purchases.add(mOwned.get(sku)[0]);
            signatures.add(mOwned.get(sku)[1]);
        }
        Bundle result = response(RESULT_OK);
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", purchases);
        result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return result;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (String sku : mOwned.keySet()) {
            if (mOwned.get(sku)[2].equals(purchaseToken)) {
                mOwned.remove(sku);
                return RESULT_OK;
            }
        }
        return RESULT_ITEM_NOT_OWNED;
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }
}
