package com.cocos.analytics.log;

import android.util.Log;

/**
 * The analytics library's log, onto android.util.Log under one tag.
 */
public final class Logger {
	private static final String TAG = "CocosAnalytics";

	public static void debug(String msg){
		Log.d(TAG, msg);
	}

	public static void error(String msg){
		Log.e(TAG, msg);
	}

	public static void printException(Exception e){
		// Passes the exception too, so the log carries its stack trace.
		Log.e(TAG, e.toString(), e);
	}
}
