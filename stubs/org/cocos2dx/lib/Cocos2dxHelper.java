/*
 * Stand-in for the Cocos2d-x engine's Cocos2dxHelper (org.cocos2dx.lib): it keeps the activity
 * that Cocos2dxActivity hands it and tells its package.
 */
package org.cocos2dx.lib;

import android.app.Activity;

public class Cocos2dxHelper {
    private static Activity sActivity = null;

    public static void init(final Activity activity) {
        sActivity = activity;
    }

    public static String getCocos2dxPackageName() {
        return sActivity.getPackageName();
    }
}
