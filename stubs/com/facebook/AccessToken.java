/*
 * Stand-in for Facebook's AccessToken (com.facebook): a signed-in user of an app, valid until it
 * expires; the current one is kept in memory.
 */
package com.facebook;

import java.util.Date;

public class AccessToken {
    private static AccessToken sCurrent = null;
    private final String mApplicationId;
    private final String mUserId;
    private final Date mExpires;

    public AccessToken(String applicationId, String userId, Date expires) {
        mApplicationId = applicationId;
        mUserId = userId;
        mExpires = expires;
    }

    public static AccessToken getCurrentAccessToken() {
        return sCurrent;
    }

    /**
     * Kept in memory only here; Facebook's SDK also stores the current token on the device.
     */
    public static void setCurrentAccessToken(AccessToken accessToken) {
        sCurrent = accessToken;
    }

    public boolean isExpired() {
        return new Date().after(mExpires);
    }

    public String getUserId() {
        return mUserId;
    }

    public String getApplicationId() {
        return mApplicationId;
    }
}
