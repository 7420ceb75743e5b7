/*
 * Reports in-game purchases to AppsFlyer. A singleton created on first use keeps the Activity
 * given to init, which starts the AppsFlyer SDK with the dev key. setParam then parses a JSON
 * command string; for cmd 1001 it logs a purchase event in USD with the given amount and order id.
 * init has to run first, because the purchase event is sent with the stored Activity.
 */
package com.cyletec.sdk.appsflyer;

import android.app.Activity;
import android.util.Log;

import com.appsflyer.AFInAppEventParameterName;
import com.appsflyer.AFInAppEventType;
import com.appsflyer.AppsFlyerLib;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SDKAppsFlyer{
	
	//===========AppsFlyer==========
	
	//===========参数==========
	//=========枚举变量==========
	static int SetPay = 1001;
	static int SetEvent = 1004;
	//----------------------------
	//=========实例变量==========
	private static SDKAppsFlyer 	curInstance = null;
	private static Activity 		mCurrActivity = null;//curActivity
	
	/**
	 * Dev key passed to AppsFlyerLib.start in initAppsFlyer.
	 */
	private String appsFlyerKey = "YOUR_APPSFLYER_DEV_KEY";
	private String curChannel = "googlepay";
	//----------------------------
	
	/****** 方法 ******/
	/**
	 * @see 私有构造函数
	 */
	private SDKAppsFlyer(){

	}
	
	/**
	 * The instance is created on the first call and the same object is returned afterwards.
	 */
	public static SDKAppsFlyer getInstance(){		
		if (curInstance == null){
			curInstance = new SDKAppsFlyer();
		}
		return curInstance;
	}
	
	//=====================
	public void init(Activity activity, String sdkName){
		//初始化Activitiy
		mCurrActivity = activity;
		initAppsFlyer();
	}
	
	public void setParam(String params){
		try{
			JSONObject mjson = new JSONObject(params);
			Log.d("SDKAppsFlyer","cmd: " + mjson.get("cmd"));
			// The cast needs "cmd" to be a JSON integer; a string or decimal value throws
			// ClassCastException, which the JSONException handler below does not catch.
			int mCmd =  (int) mjson.get("cmd");
			if(mCmd == SetPay)
			{
				Log.d("SDKAppsFlyer","设置玩家支付");
				// getDouble accepts a number or a numeric string; a missing key throws
				// JSONException. toString on orderId accepts either a number or a string.
				double currencyAmount = mjson.getDouble("currencyAmount");
	    		String orderId = mjson.get("orderId").toString();
	    		doSetPay(currencyAmount, orderId);
			}else if(mCmd == SetEvent)
			{
				Log.d("SDKAppsFlyer","设置自定义事件");	
			}
		}catch (JSONException e) {
			// Malformed JSON or a missing key ends up here, so the command is dropped after the
			// stack trace is printed.
			e.printStackTrace();
		}
	} 
	
	//==========================================================================================
	//PRIVATE 
	//==========================================================================================
	
	private void initAppsFlyer() {
		AppsFlyerLib.getInstance().start(mCurrActivity, appsFlyerKey);
	}

	/*****************交易接口*****************/
	/**
	 * @see AppsFlyer 交易接口 ： 一般为内购，即玩家在该游戏中的付费金额和相关 ID
	 */
	private void doSetPay(double currencyAmount,String orderId){
		Map<String,Object> eventValues = new HashMap<String,Object>();
		eventValues.put(AFInAppEventParameterName.REVENUE, currencyAmount);
		// The currency is always "USD", whatever the caller's amount represents.
		eventValues.put(AFInAppEventParameterName.CURRENCY, "USD");
		eventValues.put(AFInAppEventParameterName.ORDER_ID, orderId);
		AppsFlyerLib.getInstance().logEvent(mCurrActivity, AFInAppEventType.PURCHASE, eventValues);
	}
	
	
}
