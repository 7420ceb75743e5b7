/*
 * Stand-in for TalkingData's TDGAVirtualCurrency (com.tendcloud.tenddata): keeps the charge
 * requests by order id and logs each request and success (tag "TalkingData stand-in").
 */
package com.tendcloud.tenddata;

import android.util.Log;

import java.util.HashMap;

public class TDGAVirtualCurrency {
    private static final HashMap<String, String> sCharges = new HashMap<>();

    public static void onChargeRequest(String orderId, String iapId, double currencyAmount, String currencyType,
                                       double virtualCurrencyAmount, String paymentType) {
        String charge = iapId + " " + currencyAmount + " " + currencyType + " for " + virtualCurrencyAmount + " via " + paymentType;
        sCharges.put(orderId, charge);
        Log.i(TalkingDataGA.TAG, "charge request " + orderId + ": " + charge);
    }

    public static void onChargeSuccess(String orderId) {
        String charge = sCharges.remove(orderId);
        Log.i(TalkingDataGA.TAG, "charge success " + orderId + (charge == null ? " (no request)" : ": " + charge));
    }
}
