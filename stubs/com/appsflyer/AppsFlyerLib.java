/*
 * Stand-in for the AppsFlyer SDK (com.appsflyer), which is not served here as a jar. It keeps
 * the dev key it was started with and logs what the app reports (tag "AppsFlyer stand-in");
 * sending it to AppsFlyer is what can't be had.
 */
package com.appsflyer;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class AppsFlyerLib {
    private static final String TAG = "AppsFlyer stand-in";
    private static AppsFlyerLib sInstance = null;
    private String mDevKey = null;

    public static AppsFlyerLib getInstance() {
        if (sInstance == null) {
            sInstance = new AppsFlyerLib();
        }
        return sInstance;
    }

    public void start(Context context, String devKey) {
        mDevKey = devKey;
        Log.i(TAG, "started for " + context.getPackageName() + " with dev key " + devKey);
    }

    /**
     * Events before start are dropped here.
     */
    public void logEvent(Context context, String eventName, Map<String, Object> eventValues) {
        if (mDevKey == null) {
            Log.i(TAG, "not started: " + eventName + " dropped");
            return;
        }
        Log.i(TAG, "event " + eventName + " " + eventValues + " (" + context.getPackageName() + ")");
    }
}
