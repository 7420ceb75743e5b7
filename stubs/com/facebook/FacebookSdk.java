/*
 * Stand-in for Facebook's SDK entry (com.facebook.FacebookSdk), a sign-in service that is not
 * served here: it keeps the app id.
 */
package com.facebook;

import android.content.Context;
import android.util.Log;

public class FacebookSdk {
    private static String sApplicationId = null;

    public static void setApplicationId(String applicationId) {
        sApplicationId = applicationId;
    }

    public static String getApplicationId() {
        return sApplicationId;
    }

    /**
     * Only logs here; Facebook's also reads the app id from the manifest.
     */
    public static void sdkInitialize(Context context) {
        Log.i("Facebook stand-in", "initialized for app " + sApplicationId + " in " + context.getPackageName());
    }
}
