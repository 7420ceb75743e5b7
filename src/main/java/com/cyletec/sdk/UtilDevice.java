package com.cyletec.sdk;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.concurrent.CountDownLatch;

/**
 * Description: 设备信息工具类
 */
public class UtilDevice {
	
	private static UtilDevice curInstance = null;
	
	/**
	 * Written on the UI thread by getUserAgent and read by the calling thread once the latch
	 * releases; it keeps the last value read.
	 */
	private String curUserAgent = "";

	private UtilDevice() {
	}
	
	protected static UtilDevice getInstance() {
        if (curInstance == null) {
            curInstance = new UtilDevice();
        }
        
        return curInstance;
	}
	
	public String getLocalIpAddress(Activity activity) {
		String result = "0.0.0.0";
        WifiManager wifiManager = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE); 
        
        if (wifiManager.isWifiEnabled() && wifiManager.getConnectionInfo().getIpAddress() != 0) { //判断是否是WIFI网络  
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            int ipAddress = wifiInfo.getIpAddress();
            result = LocojoySDKUtil.getInstance().intToIpv4(ipAddress);  
        } else {  
        	boolean isFound = false;
            
            try {  
                for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {  
                    NetworkInterface intf = en.nextElement();  
                    for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {  
                        InetAddress inetAddress = enumIpAddr.nextElement();  
                        if (!inetAddress.isLoopbackAddress()) {  
                        	isFound = true;
                            result = inetAddress.getHostAddress().toString();  
                            break;
                        }  
                    }
                    
                    // The inner break only leaves the address loop, so this flag is needed to end
                    // the interface loop too.
                    if (isFound) {
                    	break;
                    }
                }  
            } catch (SocketException ex) {  
                Log.e("----SdkLog----", ex.toString());  
            } 
        }  

        return result;
	}
	
	public String getLocalMacAddress(Activity activity) {
		String result = "";
        try {  
            WifiManager wifi = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);  
            WifiInfo info = wifi.getConnectionInfo();
            result = info.getMacAddress();
        } catch (Exception e) {  
            Log.e("----SdkLog----", e.getMessage());  
        }

        return result;
	}

	public String getImieStatus(Activity activity) {  
        String deviceId = "";
        
		try {
			TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);  
	        deviceId = tm.getDeviceId();
		} catch (Exception e) {
			Log.e("----SdkLog----", e.getMessage());
		}
        
        return deviceId;
	}
	
	public String getAndroidId(Activity activity) {
		String result = "";
		
		try {
			result = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID); 
		} catch (Exception e) {
			Log.e("----SdkLog----", e.getMessage());
		}
		
		return result;
	}
	
	/**
	 * Blocks until the UI thread has built a WebView and read its default user agent. It must not
	 * be called on the UI thread: await would wait for a Runnable that can only run after this
	 * call returns. If interrupted, the interrupt flag is restored and the last stored value,
	 * possibly empty, is returned.
	 */
	public String getUserAgent(final Activity activity) {
		final CountDownLatch done = new CountDownLatch(1);
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				WebView webView = new WebView(activity);
				webView.layout(0, 0, 0, 0);
				WebSettings webSetting = webView.getSettings();
				
				curUserAgent = webSetting.getUserAgentString();
				done.countDown();
			}
		});
		try {
			done.await();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}

		return curUserAgent;
	}
	
	public String getAndroidVersion() {
		String result = "";
		
		try {
			// No separator is added, so a model "X" with release "11" gives "X11".
			result = Build.MODEL + Build.VERSION.RELEASE;
		} catch (Exception e) {
		}
		
		return result;
	}
}
