package com.telvirix.lua.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.cyletec.sdk.wechat.SDKWechatLand;

/**
 * WeChat starts this activity with its answer; the answer goes on to SDKWechatLand.
 */
public class WXEntryActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		SDKWechatLand.getInstance().handleIntent(getIntent());
		finish();
	}
}
