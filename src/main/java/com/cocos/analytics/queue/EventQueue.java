/*
 * Buffers analytics events in memory and moves them to a database for upload. addEvent appends an
 * event's JSON under a shared lock and posts a SubmitTask. That task and the 30-second FlushTask
 * both call checkAndUploadLog on the one scheduler thread. checkAndUploadLog opens the database if
 * needed, writes the buffer out through flushEvents, and submits an UploadTask when records are
 * stored and no earlier upload is still running. destroy must come last, because addEvent posts to
 * the scheduler that destroy shuts down.
 */
package com.cocos.analytics.queue;

import android.content.Context;

import com.cocos.analytics.CAAgent;
import com.cocos.analytics.event.Event;
import com.cocos.analytics.event.HeartbeatEvent;
import com.cocos.analytics.log.Logger;

import java.io.UnsupportedEncodingException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;

public final class EventQueue {
	/** Schedules the periodic upload check and heartbeat tasks */
	private ScheduledExecutorService scheduler = null;
	/** Represents the thread pool upload logs  */
	ExecutorService uploadExecutor = null;
	/**
	 * Result of the last upload submission; checkAndUploadLog checks it so that a new upload
	 * starts only once the previous one is done.
	 */
	Future uploadFuture = null;
	/**
	 * Static, so one lock is shared by every EventQueue; it guards appends to eventArray and its
	 * swap for a fresh array.
	 */
	private static final Object LOCK = new Object();
	private JSONArray eventArray = new JSONArray();

	/**
	 * Read by sendHeartbeat; it starts false, so no heartbeat events are queued until
	 * startHeartbeat is called.
	 */
	boolean heartbeatEnabled = false;
	public EventQueue(){
		this.scheduler = Executors.newSingleThreadScheduledExecutor();
		// The fixed delay counts from the end of one run, so a slow upload check pushes the next
		// one back rather than overlapping it.
		scheduler.scheduleWithFixedDelay(new FlushTask(this), 30, 30, TimeUnit.SECONDS);
		scheduler.scheduleWithFixedDelay(new HeartbeatTask(this), 60, 60, TimeUnit.SECONDS);
		uploadExecutor = Executors.newSingleThreadExecutor();
	}

	/** Writes pending events to the database and starts an upload if records are waiting */
	static void checkAndUploadLog(EventQueue queue){
		Logger.debug("checkAndUploadLog");
		if(CAAgent.isInited()){
			if(!EventDatabase.isOpen()){
				EventDatabase.open();
			}
			if(!EventDatabase.isOpen()){
				Logger.error("checkAndUploadLog, database is not open!");
			} else {
				queue.flushEvents();
				if(EventDatabase.getRecordCount() != 0 && (queue.uploadFuture == null || queue.uploadFuture.isDone())){
					queue.uploadFuture = queue.uploadExecutor.submit(new UploadTask(queue));
				}
			}
		}
	}

	/**
	 * Writes a record
	 */
	private synchronized void writeRecord(final String topic, final String record){
		if(!EventDatabase.isOpen()){
			Logger.error("addRecordToDataBase, database init failed!");
			return;
		}
		EventDatabase.insert(topic, toBytes(record));
	}
	
	private static byte[] toBytes(final String string){
		byte[] byteArray = null;
		if(string != null){
			try {
				byteArray = string.getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {
			}
		}
		return byteArray;
	}

	static void sendHeartbeat(EventQueue queue){
		if(queue.heartbeatEnabled){
			Logger.debug("send heartbeat event");
			Context context = CAAgent.sharedInstance().getContext();
			if(context != null){
				queue.addEvent(new HeartbeatEvent(context));
			}
		}
	}

	final void flushEvents(){
		if(eventArray != null){
			synchronized (LOCK){
				for(int i=0; i<eventArray.length(); i++){
					try {
						writeRecord("userEvent", eventArray.get(i).toString());
					} catch (JSONException e) {
						Logger.printException(e);
					}
				}
				eventArray = new JSONArray();
			}
		}
	}
	
	/** 销毁前将缓存的事件写入数据库 */
	public final void destroy(){
		Logger.debug("destroy...");
		flushEvents();
		scheduler.shutdown();
		uploadExecutor.shutdown();
	}

	public final void addEvent(final Event event){
		if(eventArray != null){
			synchronized (LOCK){
				eventArray.put(event.toJson());
				scheduler.execute(new SubmitTask(this));
			}
		}
	}

	public final void stopHeartbeat(){
		heartbeatEnabled = false;
	}

	public final void startHeartbeat(){
		heartbeatEnabled = true;
	}
}
