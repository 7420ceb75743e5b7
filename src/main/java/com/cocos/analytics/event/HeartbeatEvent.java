package com.cocos.analytics.event;

import android.content.Context;

import com.cocos.analytics.log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sent on the heartbeat task's tick while the heartbeat is started: the app is still running.
 */
public final class HeartbeatEvent extends Event {
	private final String packageName;

	public HeartbeatEvent(Context context){
		super("heartbeat");
		this.packageName = context.getPackageName();
	}

	@Override
	public JSONObject toJson(){
		// Adds to the base fields, so a heartbeat's JSON has name "heartbeat", time and package.
		JSONObject json = super.toJson();
		try {
			json.put("package", packageName);
		} catch (JSONException e) {
			Logger.printException(e);
		}
		return json;
	}
}
