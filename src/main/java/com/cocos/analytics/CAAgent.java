package com.cocos.analytics;

import android.content.Context;

/**
 * The analytics library's entry: its caller inits it with the app's Context and the collector's
 * URL before events are written or sent.
 */
public final class CAAgent {
	private static CAAgent sharedInstance = null;
	private final Context context;
	private final String collectorUrl;

	private CAAgent(Context context, String collectorUrl){
		// Keeps the application Context, so the shared agent holds no Activity alive after that
		// Activity is gone.
		this.context = context.getApplicationContext();
		this.collectorUrl = collectorUrl;
	}

	/**
	 * Each call replaces the shared agent; code still holding the earlier one keeps the earlier
	 * URL.
	 */
	public static synchronized void init(Context context, String collectorUrl){
		sharedInstance = new CAAgent(context, collectorUrl);
	}

	public static synchronized boolean isInited(){
		return sharedInstance != null;
	}

	public static synchronized CAAgent sharedInstance(){
		return sharedInstance;
	}

	public Context getContext(){
		return context;
	}

	public String getCollectorUrl(){
		return collectorUrl;
	}
}
