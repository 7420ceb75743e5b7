/*
 * Runs the game's activity. It registers itself with BridgeManage, starts the SDK singletons with
 * their ids, and builds an SDKManagerBase whose only registered SDK is SDKGooglePay under
 * "sdk101". Lifecycle, back and activity-result events go to that manager, and some go straight to
 * individual singletons as well.
 */
package com.telvirix.lua;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.cyletec.sdk.SDKManagerBase;
import com.cyletec.sdk.appsflyer.SDKAppsFlyer;
import com.cyletec.sdk.facebook.SDKFacebook;
import com.cyletec.sdk.facebook.SDKFacebookLand;
import com.cyletec.sdk.googlepay.SDKGooglePay;
import com.cyletec.sdk.talkingdata.SDKTalkingData;
import com.cyletec.sdk.wechat.SDKWechatLand;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The game's activity: hands itself to BridgeManage and starts the SDK wrappers.
 */
public class AppActivity extends Cocos2dxActivity
{
	private SDKManagerBase mSDKManager = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Set before any SDK init, so code that calls BridgeManage.getCurrentActivity during init
		// already finds this activity.
		BridgeManage.setCurrentActivity(this);
		SDKTalkingData.getInstance().init(this, "sdk002");
		SDKFacebook.getInstance().init(this, "sdk003");
		SDKAppsFlyer.getInstance().init(this, "sdk004");
		SDKWechatLand.getInstance().init(this, "sdk007");
		SDKFacebookLand.getInstance().init(this, "sdk008");
		mSDKManager = new SDKManagerBase()
		{
			@Override
			public void initSDKs(Activity activity)
			{
				registerSDK(activity, "sdk101", SDKGooglePay.getInstance(), null);
			}
		};
		mSDKManager.initSDKs(this);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		SDKTalkingData.getInstance().onResume();
		SDKFacebook.getInstance().onResume();
		mSDKManager.onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		SDKTalkingData.getInstance().onPause();
		SDKFacebook.getInstance().onPause();
	}

	@Override
	protected void onDestroy()
	{
		// The manager's SDKs are torn down before the activity's own destroy runs;
		// SDKManagerBaseTest checks that this releases one service connection.
		mSDKManager.onDestroy();
		super.onDestroy();
	}

	@Override
	public void onBackPressed()
	{
		mSDKManager.onBackPressed();
		super.onBackPressed();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		mSDKManager.onActivityResult(requestCode, resultCode, data);
		// SDKFacebookLand gets every result, whatever the manager answered.
		SDKFacebookLand.getInstance().onActivityResult(requestCode, resultCode, data);
	}
}
