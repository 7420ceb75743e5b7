/*
 * Stand-in for TalkingData's game analytics SDK (com.tendcloud.tenddata), which is not served
 * here. It keeps and logs what the app reports (tag "TalkingData stand-in"); sending it to
 * TalkingData's servers is what can't be had.
 */
package com.tendcloud.tenddata;

import android.app.Activity;
import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import java.util.Map;
import java.util.UUID;

public class TalkingDataGA {
    static final String TAG = "TalkingData stand-in";
    private static String sAppId = null;
    private static String sChannel = null;

    public static void init(Context context, String appId, String channel) {
        sAppId = appId;
        sChannel = channel;
        Log.i(TAG, "init app " + appId + " channel " + channel + " device " + getDeviceId(context));
    }

    public static void onResume(Activity activity) {
        Log.i(TAG, "resume " + activity.getLocalClassName());
    }

    public static void onPause(Activity activity) {
        Log.i(TAG, "pause " + activity.getLocalClassName());
    }

    /** The device's id: a UUID made from its ANDROID_ID and the app's package. */
    public static String getDeviceId(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return UUID.nameUUIDFromBytes((androidId + context.getPackageName()).getBytes()).toString();
    }

    public static void onEvent(String eventId, Map<String, Object> eventData) {
        Log.i(TAG, "event " + eventId + " " + eventData + " (app " + sAppId + ", " + sChannel + ")");
    }
}
