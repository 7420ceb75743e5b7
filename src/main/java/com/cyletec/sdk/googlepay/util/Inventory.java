/*
 * Gathers the purchases and product details that a query finds into two maps keyed by sku; adding
 * a second entry for the same sku replaces the first.
 */
package com.cyletec.sdk.googlepay.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * What an inventory query found: the owned purchases and their products' details, by sku.
 */
public class Inventory {
    private final HashMap<String, Purchase> mPurchaseMap = new HashMap<>();
    private final HashMap<String, SkuDetails> mSkuMap = new HashMap<>();

    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }

    public SkuDetails getSkuDetails(String sku) {
        return mSkuMap.get(sku);
    }

    List<String> getOwnedSkus() {
        // Returns a new list of the keys, so changing it leaves the map as it is.
        return new ArrayList<>(mPurchaseMap.keySet());
    }

    void addPurchase(Purchase p) {
        mPurchaseMap.put(p.getSku(), p);
    }

    void addSkuDetails(SkuDetails d) {
        mSkuMap.put(d.mSku, d);
    }
}
