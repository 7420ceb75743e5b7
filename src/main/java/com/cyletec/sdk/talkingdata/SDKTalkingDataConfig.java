/*
 * Fixed strings for the TalkingData reports: server name, payment channel, currency code and log
 * tag.
 */
package com.cyletec.sdk.talkingdata;

public class SDKTalkingDataConfig {
	
	//=========业务信息==========
	public static final String SDK_GAME_SERVER = "Android";//游戏区服名称
	public static final String SDK_GAME_PAYMENT_TYPE = "google";//支付渠道
	public static final String SDK_GAME_CURRENCY_TYPE = "USD";
	
	public static final String TAG = "--TalkingData--";
}
