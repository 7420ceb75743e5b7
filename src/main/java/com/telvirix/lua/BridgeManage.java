/*
 * Static bridge between the game's script side and native SDK singletons. JavaBridgeManage takes a
 * JSON string with "cmd", "callBackFunc" and "param", compares cmd with the mark strings below,
 * and either hands param to the matching SDK or replies at once. Replies and SDK callbacks all
 * pass through JavaBridgeCallLua, which evaluates G.bridge.normalCallBack("mark|param") on the GL
 * thread. setCurrentActivity must run before any call that reads ANDROID_ID or posts to a thread,
 * since those use mCurrActivity.
 */
package com.telvirix.lua;

import android.app.Activity;
import android.provider.Settings;
import android.util.Log;

import com.cyletec.sdk.appsflyer.SDKAppsFlyer;
import com.cyletec.sdk.facebook.SDKFacebook;
import com.cyletec.sdk.facebook.SDKFacebookLand;
import com.cyletec.sdk.googlepay.SDKGooglePay;
import com.cyletec.sdk.talkingdata.SDKTalkingData;
import com.cyletec.sdk.wechat.SDKWechatLand;
import com.sdk.share.SystemShare;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

public class BridgeManage
{
	//标记
	static String TestMark = "sdk000";
	/**
	 * Each mark identifies one SDK in both directions: it is matched against the incoming cmd and
	 * prefixed to the reply, so the script side can tell replies apart.
	 */
	static String SystemShareMark = "sdk001";
	/**
	 * Callback handle taken from the request's callBackFunc and stored when a share request
	 * arrives.
	 */
	static int SystemShareLuaCall = 0;
	static String TalkingDataMark = "sdk002";
	static String FacebookMark = "sdk003";
	static String AppsFlyerMark = "sdk004";
	static String AppLovinMark = "sdk005";
	static int AppLovinLuaCall = 0;
	static String VisitorLandMark = "sdk006";
	static String WechatLandMark = "sdk007";
	static String facebookLandMark = "sdk008";
	static String StopCallBackMark = "sdk010";
	static String GooglePayMark = "sdk101";
	static int GooglePayLuaCall = 0;
	static String WeChatPayMark = "sdk103";
	static String ChannelIDMark = "sdk999";
	static String GoogleFrameWorkMark = "sdk111";


	/**
	 * Shared by every static method; null until setCurrentActivity runs.
	 */
	private static Cocos2dxActivity mCurrActivity = null;

	public static void setCurrentActivity(Cocos2dxActivity activity)
	{
		Log.d("BridgeManage","BridgeManage init");
		mCurrActivity = activity;
	}

	public static Activity getCurrentActivity()
	{
		return mCurrActivity;
	}

    //获取订单编号
	public static String getCurOrderId(String dateTime)
    {
        // The order id is the device ANDROID_ID followed by the caller's dateTime text.
        String curOrderId = Settings.Secure.getString(mCurrActivity.getContentResolver(), Settings.Secure.ANDROID_ID)+ dateTime;

        return curOrderId;
    }

	public static String getCurAndroidId()
	{
		String curAndroidId = Settings.Secure.getString(mCurrActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
		return curAndroidId;
	}

	//Java大桥主入口（Lua调用传入参数）
	public static void JavaBridgeManage(String BridgeParam)
	{
		// Defaults stay in place for any field not read: the reads below run in order and a
		// JSONException stops at the first missing one, so an unparsable message leaves SdkMark
		// empty and matches no branch.
		int luaFunc = 0;           //Lua函数指针
		String SdkMark = "";       //SDK标记
		String curParam = "";      //调用参数
		try
		{
			JSONObject mjson = new JSONObject(BridgeParam);
			SdkMark = mjson.get("cmd").toString();
			luaFunc = (Integer)mjson.get("callBackFunc");
			curParam = mjson.get("param").toString();
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		Log.d("BridgeManage",SdkMark+"  BridgeManage JavaBridgeManage  "+curParam);
		if (SdkMark.equals(TestMark))
		{
			Log.d("BridgeManage","通信测试"+curParam);
			JavaBridgeCallLua(TestMark,"this is test");
		}
		else if (SdkMark.equals(SystemShareMark))
		{
			Log.d("BridgeManage","系统分享");
			// Only the handle is kept here; this branch sends no reply itself.
			SystemShareLuaCall = luaFunc;
			SystemShare mShare = new SystemShare();
			mShare.setShareImg();
		}
		else if (SdkMark.equals(TalkingDataMark))
		{
			Log.d("BridgeManage","TalkingData统计 "+curParam);
			SDKTalkingData.getInstance().setParam(curParam);
		}
		else if (SdkMark.equals(FacebookMark))
		{
			Log.d("BridgeManage","Facebook统计");
			SDKFacebook.getInstance().setParam(curParam);
		}
		else if (SdkMark.equals(AppsFlyerMark))
		{
			Log.d("BridgeManage","AppsFlyerMark统计 "+curParam);
			SDKAppsFlyer.getInstance().setParam(curParam);
		}
		else if (SdkMark.equals(AppLovinMark))
		{
			Log.d("BridgeManage","AppLovin广告"+curParam);
			AppLovinLuaCall = luaFunc;
		}
		else if (SdkMark.equals(GooglePayMark))
		{
			Log.d("BridgeManage","Google支付 "+curParam);
			// Copied into a final local so the Runnable can read it; the SDK call runs on the UI
			// thread, not on the caller's thread.
			final String googleParam = curParam;
			mCurrActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					SDKGooglePay.getInstance().setParam(googleParam);
				}
			});
		}
		else if (SdkMark.equals(VisitorLandMark))
		{
            Log.d("BridgeManage", "游客登录" + curParam);
            // Replies at once with "1|" followed by the device ANDROID_ID, so the script side
            // receives sdk006|1|<id>.
            String visitorLandResult = "1|"+ getCurAndroidId();
            JavaBridgeCallLua(VisitorLandMark, visitorLandResult);
		}
		else if (SdkMark.equals(WechatLandMark))
		{
			Log.d("BridgeManage", "微信登陆" + curParam);
			SDKWechatLand.getInstance().setParam(curParam);
		}
		else if(SdkMark.equals(WeChatPayMark))
		{
			Log.d("BridgeManage","微信支付"+curParam);

		}
		else if(SdkMark.equals(facebookLandMark))
		{
			Log.d("BridgeManage","facebook登陆"+curParam);
			SDKFacebookLand.getInstance().setParam(curParam);
		}
		else if (SdkMark.equals(ChannelIDMark))
		{
			Log.d("BridgeManage","渠道标识");
			// Replies at once with a fixed channel string, without asking any SDK.
			JavaBridgeCallLua(ChannelIDMark,"googleplay");//Google渠道为googleplay,其他渠道在这里修改
		}
	}

	//Java调用Lua函数大桥,会回调到G.bridge.normalCallBack函数
	private static void JavaBridgeCallLua(String SdkMark,String param)
	{
		Log.d("BridgeManage","通信回调测试:  "+SdkMark+"  "+param);
		//转义反斜杠和双引号，防止参数破坏JS字符串
		final  String paramString = (SdkMark+"|"+param).replace("\\", "\\\\").replace("\"", "\\\"");
		final String  jsCallStr  = String.format("G.bridge.normalCallBack(\"%s\");", paramString );
		// Script evaluation runs on the GL thread, so this method returns before the callback is
		// evaluated.
		mCurrActivity.runOnGLThread(new Runnable()
		{
			@Override
			public void run() {
				Log.d("BridgeManage", "runOnGLThread:jsCallStr=" + jsCallStr);
				Cocos2dxJavascriptJavaBridge.evalString(jsCallStr);
			}
		});
	}

	//***********SDK独立回调(参数无法透传)
	//Google服务框架安装回调
	public static void GoogleFrameworkInstallCallBack(String param)
	{
		JavaBridgeCallLua(GoogleFrameWorkMark,param);
	}
	//系统分享回调
	public static void SystemShareCallBack(String param)
	{
		JavaBridgeCallLua(SystemShareMark,"this is test");
	}
	//Google支付回调
	public static void GooglePayCallBack(String param)
	{
		JavaBridgeCallLua(GooglePayMark,param);
	}
	//AppLovin广告回调
	public static void AppLovinCallBack(String param)
	{
		JavaBridgeCallLua(AppLovinMark,param);
	}
	public static void StopCallBack()
	{
		JavaBridgeCallLua(StopCallBackMark,"STOPGAME");
	}
	//微信登陆回调
	public static void WechatLandCallBack(String userid)
	{
		// Login replies put "1|" before the user id, the same shape the guest login reply uses.
		String Result = "1|"+userid;
		JavaBridgeCallLua(WechatLandMark,Result);
	}

	public static void WechatPayCallBack(String param)
	{
		JavaBridgeCallLua(WeChatPayMark,param);
	}
	//facebook登陆回调
	public static void facebookLandCallBack(String userid)
	{
		String Result = "1|"+userid;
		JavaBridgeCallLua(facebookLandMark,Result);
	}

}
