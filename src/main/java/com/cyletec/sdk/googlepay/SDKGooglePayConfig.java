/*
 * Constants for the Google Play payment module: a log tag, a request code, a payload string,
 * user-facing tip texts, action codes, response command codes and network command codes. It holds
 * values only and runs no logic.
 */
package com.cyletec.sdk.googlepay;

public class SDKGooglePayConfig {
	
	//=========业务信息==========
	public static final String TAG = "==GooglePay==";
	
	public static final int RC_REQUEST = 10086;
	
	public static final String RC_PAYLOAD = "YOUR_RC_PAYLOAD";
	
	//提示信息
	public static final String TIPS_IS_CRACKER = "Cracker?";
	
	public static final String TIPS_RESOTRE_SUCCESS = "Restore Success!";
	
	public static final String TIPS_DATA_INVALIDATE = "Woop! illegal operation!";
	
	public static final String TIPS_NO_PRODUCTS = "Woop! network errors or illegal operation!";
	
	public static final String TIPS_NO_ENV = "You should login Google Play first!";
	
	
	/**
	 * @see 动作的常量定义
	 */
	public static final int ACTION_NONE = 0;
	/**
	 * Action codes run from 0 for no action to 2 for a purchase.
	 */
	public static final int ACTION_VALIDATE_PRODUCTS = 1;
	public static final int ACTION_PURCHASE = 2;
	
	/**
	 * @see 指令的响应
	 */
	protected static final int CMD_RESPONSE_PAY_SUCCESS = 2001;
	/**
	 * Response codes run from 2001 to 2004, one per pay or validation outcome named.
	 */
	protected static final int CMD_RESPONSE_PAY_FAILED = 2002;
	protected static final int CMD_RESPONSE_ENV_NO_SERVICE = 2003;
	protected static final int CMD_RESPONSE_VALIDATE_PRODUCTS = 2004;
	
	/**
	 * @see 应用唯一编码
	 */
	public static final String UNIQUE_APP_CODE = "YOUR_UNIQUE_APP_CODE";
	
	/**
	 * @see 联网验证的常量定义
	 */
	public static class net{
		/**
		 * Being inside the nested class, these are referenced as
		 * SDKGooglePayConfig.net.CMD_GOOGLEORDER and so on, which keeps them apart from the
		 * 2001-2004 response codes.
		 */
		public static final int CMD_GOOGLEORDER = 1040;
		public static final int CMD_GOOGLEVERIFY = 1041;
		public static final int CMD_GOOGLEFINISH = 1042;
	}
	
}
