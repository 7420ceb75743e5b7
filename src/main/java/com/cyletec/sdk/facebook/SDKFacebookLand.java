/*
 * Runs Facebook login and passes the resulting user id to BridgeManage.facebookLandCallBack. init
 * stores the Activity, sets the app id, initializes the SDK, creates a CallbackManager and
 * registers the login callback. Any setParam call then starts a login. An unexpired cached token
 * reports its user id at once; otherwise a read-permission login screen is launched, and its
 * result only reaches the callback if the host forwards it through onActivityResult. Cancel and
 * error are only logged, so the bridge gets no call in those cases.
 */
package com.cyletec.sdk.facebook;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.telvirix.lua.BridgeManage;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;

public class SDKFacebookLand
{
    private static final String TAG = "SDKFacebook Land";
    
    /**
     * Created in registToFacebook; onActivityResult before init would dereference null.
     */
    private CallbackManager mCallbackManager;

    private static SDKFacebookLand curInstance = null;

    private static Activity mCurrActivity = null;//curActivity

    private SDKFacebookLand(){

    }

    public static SDKFacebookLand getInstance(){
        if (curInstance == null){
            curInstance = new SDKFacebookLand();
        }
        return curInstance;
    }
    
    public void init(Activity activity, String sdkName)
    {
        //初始化Activitiy
        mCurrActivity = activity;
        initFacebookLand();
    }
    
    /**
     * The params string is ignored; each call starts the login flow.
     */
    public void setParam(String params)
    {
        facebookLogin();
    }
    
    private void initFacebookLand()
    {        
        registToFacebook();
    }

    //-- 注册facebook登陆回调
    private void registToFacebook()
    {   
        String FACEBOOK_APP_ID ;
        FACEBOOK_APP_ID = "YOUR_FACEBOOK_APP_ID" ;

        //Facebook SDK初始化参数
        Log.d("facebookappid",FACEBOOK_APP_ID);
        // The application id is set before sdkInitialize and before the callback is registered.
        FacebookSdk.setApplicationId(FACEBOOK_APP_ID);
        FacebookSdk.sdkInitialize(mCurrActivity);
        mCallbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(mCallbackManager,
        new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // App code
                Log.e(TAG, "登录成功");
                // A fresh login reports through the same method as the cached-token path, so the
                // bridge sees one kind of call for both.
                facebookLoginCallback(loginResult.getAccessToken().getUserId());
            }
    
            @Override
            public void onCancel() {
                // App code
                Log.e(TAG, "登录取消");
            }
    
            @Override
            public void onError(FacebookException exception) {
                // App code
                Log.e(TAG, "登录错误");
            }
        });
    }

    //-- 调用facebook登录
    private void facebookLogin()
    {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        //检测是否登录过facebook
        if (accessToken != null && !accessToken.isExpired())
        {
            //如果有效直接进行登录
            facebookLoginCallback(accessToken.getUserId());
        }
        else
        {
            //请求facebook登录
            LoginManager.getInstance().logInWithReadPermissions(
                mCurrActivity, 
                Arrays.asList("public_profile", "user_friends"));
        }   
    }

    //-- 平台调用入口接口 --//
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Without this forwarding, the login screen's result never reaches the registered
        // FacebookCallback.
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    public void facebookLoginCallback(String userid)
    {
        BridgeManage.facebookLandCallBack(userid);
    }

    public void showMessage(final String message)
    {
        // The Toast is posted to the UI thread, so showMessage can be called from any thread once
        // init has stored the Activity.
        mCurrActivity.runOnUiThread(new Runnable() 
        {
            @Override
            public void run() 
            {
               Toast.makeText(mCurrActivity, message, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
