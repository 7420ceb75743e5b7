/*
 * Reports purchases and app activation to Facebook App Events. init stores the Activity and
 * creates an AppEventsLogger bound to it. setParam parses a JSON command; for cmd 1001 it logs a
 * USD purchase whose content id is the order id mapped by BridgeManage.getCurOrderId. onResume and
 * onPause pass the host's lifecycle to activateApp and deactivateApp. setParam must come after
 * init, since the logger is null until then.
 */
package com.cyletec.sdk.facebook;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.telvirix.lua.BridgeManage;
import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;

import java.math.BigDecimal;
import java.util.Currency;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @brief Facbook统计
 */
public class SDKFacebook{
	
	
	//===========Facbook==========
	
	//===========参数==========
	//=========枚举变量==========
	static int SetPay = 1001;
	static int SetEvent = 1004;
	//----------------------------
	//=========实例变量==========
	private static SDKFacebook 		curInstance = null;
	private static Activity 		mCurrActivity = null;//curActivity
	
	private String curChannel = "googlepay";
	/**
	 * Set by initFacebook; doSetPay dereferences it, so a pay command sent before init throws
	 * NullPointerException.
	 */
	private AppEventsLogger mLogger = null;

	//----------------------------
	
	/****** 方法 ******/
	/**
	 * @see 私有构造函数
	 */
	private SDKFacebook(){

	}
	
	public static SDKFacebook getInstance(){		
		if (curInstance == null){
			curInstance = new SDKFacebook();
		}
		return curInstance;
	}
	
	//=====================
	public void init(Activity activity, String sdkName){
		//初始化Activitiy
		mCurrActivity = activity;
		initFacebook();
	}
	
	public void setParam(String params){
		try{
			JSONObject mjson = new JSONObject(params);
			Log.d("SDKFacebook","cmd: " + mjson.get("cmd"));
			// Same rule as the other report classes: "cmd" must be a JSON integer, or the cast
			// throws an exception that is not a JSONException.
			int mCmd =  (int) mjson.get("cmd");
			if(mCmd == SetPay)
			{
				Log.d("SDKFacebook","设置玩家支付");
				double currencyAmount = mjson.getDouble("currencyAmount");
	    		String orderId = mjson.get("orderId").toString();
	    		doSetPay(currencyAmount, orderId);
			}else if(mCmd == SetEvent)
			{
				Log.d("SDKFacebook","设置自定义事件");	
			}
		}catch (JSONException e) {
			e.printStackTrace();
		}
	} 
	
	//==========================================================================================
	//PRIVATE 
	//==========================================================================================
	
	private void initFacebook() {
		mLogger = AppEventsLogger.newLogger(mCurrActivity);
	}


	/*****************交易接口*****************/
	/**
	 * @see Facebook 交易接口
	 */
	private void doSetPay(double currencyAmount,String orderId){
		// The order id goes through the same BridgeManage mapping that the TalkingData charge
		// calls use.
		String myOrderId = BridgeManage.getCurOrderId(orderId);
	
		Log.d("SDKFacebook","EVENT_PARAM_CONTENT_ID:" + myOrderId + "currencyAmount:" + currencyAmount);
		Bundle parameters = new Bundle();
		parameters.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, myOrderId);
		// BigDecimal.valueOf goes through the double's string form, so 4.99 becomes exactly 4.99
		// and not its long binary expansion.
		mLogger.logPurchase(BigDecimal.valueOf(currencyAmount), Currency.getInstance("USD"), parameters);
	}
	
	//================================================================================
	//系统接口
	//================================================================================
	public void onResume(){
		//Facbook激活App
		AppEventsLogger.activateApp(mCurrActivity);
	}

	/**
	 * onResume and onPause both act on the Activity stored by init, so the host should call them
	 * only after init.
	 */
	public void onPause() {
		//Facbook暂停App
		AppEventsLogger.deactivateApp(mCurrActivity);	
	}

}
