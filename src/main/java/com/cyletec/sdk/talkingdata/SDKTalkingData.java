/*
 * Sends account, charge and custom-event data to TalkingData Game Analytics. init stores the
 * Activity and initializes TalkingData with the app id and channel. It then creates an account
 * keyed by the device id and fills it in as an anonymous guest. setParam parses a JSON command:
 * 1001 only logs, 1002 opens a charge request, 1003 marks a charge successful, and 1004 sends a
 * custom event with an optional key/value map. onResume and onPause pass the host's lifecycle to
 * TalkingData.
 */
package com.cyletec.sdk.talkingdata;

import android.app.Activity;
import android.util.Log;

import com.telvirix.lua.BridgeManage;
import com.tendcloud.tenddata.TDGAAccount;
import com.tendcloud.tenddata.TDGAVirtualCurrency;
import com.tendcloud.tenddata.TalkingDataGA;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SDKTalkingData{
	
	
	//===========TalkingData==========
	
	//===========参数==========
	//=========枚举变量==========
	static int SetAccout = 1001;
	static int SetPay = 1002;
	static int SetPaySuccess = 1003;
	static int SetEvent = 1004;
	//----------------------------
	//=========实例变量==========
	private static SDKTalkingData 		curInstance = null;
	private static Activity 		curActivity = null;//curActivity
	
	private int curTotalPrice;//玩家充值总额
	/**
	 * Channel passed to TalkingDataGA.init.
	 */
	private String curChannel = "google_test";//渠道号
	/**
	 * Holds the last mapped order id from doSetPay; doSetPaySuccess maps its own argument and does
	 * not read this.
	 */
	private String curOrderId;
	/**
	 * Null until initTalkingData; doSetAccount dereferences it, so it must run after
	 * initialization, as init does.
	 */
	private TDGAAccount curAccount = null;
	
	//----------------------------
	
	/****** 方法 ******/
	/**
	 * @see 私有构造函数
	 */
	private SDKTalkingData(){

	}
	
	public static SDKTalkingData getInstance(){		
		if (curInstance == null){
			curInstance = new SDKTalkingData();
		}
		return curInstance;
	}
	
	//=====================
	public void init(Activity activity, String sdkName){
		//初始化Activitiy
		curActivity = activity;
		initTalkingData();
		// The argument is not read; doSetAccount fills the account from the Android id and the
		// device id.
		doSetAccount(null);//TalkingData初始化之后就设置账号
	}
	
	public void onResume(){
		//TalkingData恢复App
		TalkingDataGA.onResume(curActivity);
	}
	
	public void onPause(){
		//TalkingData暂停App
		TalkingDataGA.onPause(curActivity);
	}
	
	public void setParam(String params){
		try{
			JSONObject mjson = new JSONObject(params);
			Log.d("SDKTalkingData","cmd: " + mjson.get("cmd"));
			// The cast requires an integer "cmd"; a string value throws ClassCastException, which
			// the JSONException handler does not catch.
			int mCmd =  (int) mjson.get("cmd");
			if(mCmd == SetAccout)
    		{
				Log.d("SDKTalkingData","设置Account");
    		}else if(mCmd == SetPay)
    		{
    			Log.d("SDKTalkingData","设置玩家支付");	
    			
    			String orderId = mjson.get("orderId").toString();
    			String iapId = mjson.get("iapId").toString();
    			double currencyAmount = mjson.getDouble("currencyAmount");
    			// The real-money and virtual-currency amounts are both read as doubles; a missing
    			// key aborts the whole command through JSONException.
    			double virtualCurrencyAmount = mjson.getDouble("virtualCurrencyAmount");
    			
    			doSetPay(orderId,iapId,currencyAmount,virtualCurrencyAmount);
    		}else if(mCmd == SetPaySuccess)
    		{
    			Log.d("SDKTalkingData","设置玩家支付成功");
    			
    			String orderId = mjson.get("orderId").toString();
    			 
    			doSetPaySuccess(orderId);
    		}else if(mCmd == SetEvent)
    		{
    			Log.d("SDKTalkingData","设置自定义事件");
    			
    			String eventId = mjson.get("eventId").toString();
    			// eventValue acts as a flag: above 0 the "eventMap" field is read, while 0 or
    			// below sends the event with no data.
    			int eventValue = (int) mjson.get("eventValue");
    			Map<String,Object> map = new HashMap<String,Object>();
    			if(eventValue > 0){
        			// toString turns either a nested JSON object or a JSON string into text that
        			// JSONObject can parse again, so both forms are accepted.
        			String eventMap = mjson.get("eventMap").toString();         			
        			Log.d("SDKTalkingData","设置自定义事件:" + eventMap);
        			
        			JSONObject jsonMap = new JSONObject(eventMap);
        			String key = null;
        			Object value = null;
        			// Only top-level keys are copied; nested objects or arrays stay as JSONObject
        			// or JSONArray values in the map.
        			for (Iterator<String> it = jsonMap.keys(); it.hasNext();) {
        				key = it.next();

        				value = jsonMap.get(key);
        				map.put(key, value);
        				Log.d("SDKTalkingData","设置自定义事件:key:" + key + "  value:" + value);
        			}
    			}else{
    				// A null map reaches TalkingDataGA.onEvent as the event data.
    				map = null;
    			}
    			doSetEvent(eventId,map);
    		}
		}catch (JSONException e) {
			e.printStackTrace();
		}
	} 
	
	//==========================================================================================
	//PRIVATE 
	//==========================================================================================
	
	private void initTalkingData() {
		//TalkingData 初始化
		TalkingDataGA.init(curActivity, "YOUR_TALKINGDATA_APP_ID", curChannel);
		
		// The account id is the TalkingData device id, which doSetAccount sets again.
		curAccount = TDGAAccount.setAccount(TalkingDataGA.getDeviceId(curActivity));
		
		Log.d(SDKTalkingDataConfig.TAG,"initialize TalkingData..");
	}

	private void initTalkingDataAppCap() {
	}
	
	/*****************账号接口*****************/
	/**
	 * @see TalkingData 账号接口
	 */
	private void doSetAccount(String accountName){
		// The account name comes from the bridge's Android id, not from the accountName argument.
		curAccount.setAccountName(BridgeManage.getCurAndroidId());
		curAccount.setAccount(TalkingDataGA.getDeviceId(curActivity));
		
		//账号类型：游客
		curAccount.setAccountType(TDGAAccount.AccountType.ANONYMOUS);

		// Level 1, unknown gender and age 18 are fixed values; no command changes them.
		curAccount.setLevel(1);
		
		curAccount.setGender(TDGAAccount.Gender.UNKNOW);
		
		curAccount.setAge(18);
		
		Log.d(SDKTalkingDataConfig.TAG,"record the infomations of account");
	}	
	
	
	/*****************交易接口*****************/
	/**
	 * @see TalkingData 交易接口 ： 一般为内购，即玩家在该游戏中的付费金额和相关 ID
	 */
	//Start order 的初始化
	public void doSetPay(String orderId,String iapId,double currencyAmount,double VirtualCurrencyAmount){
		// The id is mapped through BridgeManage and kept in curOrderId before the charge request
		// is sent.
		String myOrderId = BridgeManage.getCurOrderId(orderId);
		curOrderId = myOrderId;
		Log.d("TalkingData","doSetPay: myOrderId:" + myOrderId);
		//订单ID,string	 商品ID, string		 交易金额, 法币 	
		//金额单位, string 虚拟货币交易金额 	 支付渠道, string
		TDGAVirtualCurrency.onChargeRequest(curOrderId, iapId, currencyAmount, SDKTalkingDataConfig.SDK_GAME_CURRENCY_TYPE, VirtualCurrencyAmount, SDKTalkingDataConfig.SDK_GAME_PAYMENT_TYPE);
		//记录支付
		Log.d(SDKTalkingDataConfig.TAG,"record the infomations of pay");
	}
	
	public void doSetPaySuccess(String orderId){
		//支付成功
		String myOrderId = BridgeManage.getCurOrderId(orderId);
		// The success is matched to its request through the mapped order id, so the raw id given
		// here should map to the same value as the one given to doSetPay.
		TDGAVirtualCurrency.onChargeSuccess(myOrderId);
		Log.d("TalkingData","doSetPaySuccess: myOrderId:" + myOrderId);
	}
	
	/*****************自定义事件*****************/
	/**
	 * @param eventId
	 * @see 自定义事件 
	 */
	private void doSetEvent(String eventId,Map<String,Object> data)
	{
		// data is null when the command's eventValue was 0 or below.
		TalkingDataGA.onEvent(eventId, data);
	}
	
}
