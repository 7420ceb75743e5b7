/*
 * Stand-in for Facebook's LoginManager (com.facebook.login), a sign-in service that is not
 * rebuilt here: a login signs a new user in for the app id at once (a user id made for it),
 * keeps the token as the current one for 60 days, and calls the registered callback's onSuccess.
 */
package com.facebook.login;

import android.app.Activity;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;

import java.security.SecureRandom;
import java.util.Collection;
import java.util.Date;

public class LoginManager {
    private static final long TOKEN_LIFETIME_MS = 60L * 24 * 60 * 60 * 1000;
    private static LoginManager sInstance = null;
    private final SecureRandom mRandom = new SecureRandom();
    private FacebookCallback<LoginResult> mCallback = null;

    public static LoginManager getInstance() {
        if (sInstance == null) {
            sInstance = new LoginManager();
        }
        return sInstance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        mCallback = callback;
    }

    /**
     * Answers before returning here; Facebook's opens a login screen and answers later through
     * onActivityResult.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        if (FacebookSdk.getApplicationId() == null) {
            mCallback.onError(new FacebookException("no application id"));
            return;
        }
        String userId = String.valueOf(1000000000L + (mRandom.nextLong() & Long.MAX_VALUE) % 9000000000L);
        AccessToken token = new AccessToken(FacebookSdk.getApplicationId(), userId,
                new Date(System.currentTimeMillis() + TOKEN_LIFETIME_MS));
        AccessToken.setCurrentAccessToken(token);
        Log.i("Facebook stand-in", "login of user " + userId + " for app " + token.getApplicationId() + " " + permissions);
        mCallback.onSuccess(new LoginResult(token));
    }
}
