package com.cocos.analytics.event;

import com.cocos.analytics.log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An analytics event: a name and the time it happened.
 */
public class Event {
	private final String name;
	private final long time;

	public Event(String name){
		this.name = name;
		// Stamped when the event object is created, in milliseconds since the epoch, not when it
		// is queued or sent.
		this.time = System.currentTimeMillis();
	}

	/** The JSON that the queue keeps and uploads */
	public JSONObject toJson(){
		JSONObject json = new JSONObject();
		try {
			json.put("name", name);
			json.put("time", time);
		} catch (JSONException e) {
			Logger.printException(e);
		}
		return json;
	}
}
