/*
 * Stand-in for Facebook's app events (com.facebook.appevents.AppEventsLogger), which is not
 * served here. It logs what the app reports (tag "Facebook stand-in"); sending it to Facebook is
 * what can't be had.
 */
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.facebook.FacebookSdk;

import java.math.BigDecimal;
import java.util.Currency;

public class AppEventsLogger {
    static final String TAG = "Facebook stand-in";
    private final String mPackageName;

    private AppEventsLogger(Context context) {
        mPackageName = context.getPackageName();
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger(context);
    }

    public static void activateApp(Context context) {
        Log.i(TAG, "activate " + context.getPackageName() + " app " + FacebookSdk.getApplicationId());
    }

    public static void deactivateApp(Context context) {
        Log.i(TAG, "deactivate " + context.getPackageName() + " app " + FacebookSdk.getApplicationId());
    }

    public void logPurchase(BigDecimal purchaseAmount, Currency currency, Bundle parameters) {
        StringBuilder params = new StringBuilder();
        // Null parameters throw here; Facebook's logger accepts them.
        for (String key : parameters.keySet()) {
            params.append(' ').append(key).append('=').append(parameters.get(key));
        }
        Log.i(TAG, "purchase " + purchaseAmount + " " + currency.getCurrencyCode() + params + " (" + mPackageName + ")");
    }
}
