/*
 * Keeps named SDKBase instances in a map and forwards activity lifecycle events to them.
 * Subclasses fill the map through registerSDK, and initSDKs is empty here. Until the first
 * registration the map is null, so every forwarding method does nothing. Callbacks reach the SDKs
 * in HashMap order, not in registration order.
 */
package com.cyletec.sdk;

import android.app.Activity;
import android.content.Intent;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Description: SDK的管理类，子类可以自行实现相关功能
 */
public class SDKManagerBase {
	
	protected HashMap<String, SDKBase> curSdkList = null;
	
    public void initSDKs(Activity activity) {
    	
    }
    
	public void onResume() {
		if (curSdkList != null) {
			Iterator<Map.Entry<String, SDKBase>> iter = curSdkList.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String, SDKBase> entry = iter.next();
			    SDKBase sdk = entry.getValue();
			    sdk.onResume();
			}
		}
	}
	
	/**
	 * 销毁游戏所有的SDK
	 */
	public void onDestroy() {
		if (curSdkList != null) {
			Iterator<Map.Entry<String, SDKBase>> iter = curSdkList.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String, SDKBase> entry = iter.next();
			    SDKBase sdk = entry.getValue();
			    sdk.onDestroy();
			}
		}
	}
	
	public void onBackPressed() {
		if (curSdkList != null) {
			Iterator<Map.Entry<String, SDKBase>> iter = curSdkList.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String, SDKBase> entry = iter.next();
			    SDKBase sdk = entry.getValue();
			    sdk.onBackPressed();
			}
		}
	}
	
	/**
	 * Asks each SDK in turn and stops at the first one that returns true. A null map gives false.
	 * A map that exists but is empty gives true, because result is set before the loop.
	 */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		boolean result = false;
		
		if (curSdkList != null) {
			result = true;
			Iterator<Map.Entry<String, SDKBase>> iter = curSdkList.entrySet().iterator();
			
			while (iter.hasNext()) {
				Map.Entry<String, SDKBase> entry = iter.next();
				SDKBase sdk = entry.getValue();
				result = sdk.onActivityResult(requestCode, resultCode, data);
				
				if (result) {
					break;
				}
			}
		}
		
		return result;
	}
	
	/**
	 * 注册第三方SDK
	 */
	protected void registerSDK(Activity activity, String sdkName, SDKBase curSDK, HashMap<String, Object> configInfo) {
		// init runs before the SDK is stored, so an exception from init leaves it unregistered.
		// Reusing a name replaces the earlier SDK, which then gets no more callbacks.
		curSDK.init(activity, sdkName, configInfo);
        if (curSdkList == null) {
        	curSdkList = new HashMap<String, SDKBase>();
        }
        
        curSdkList.put(sdkName, curSDK);
	}
}
