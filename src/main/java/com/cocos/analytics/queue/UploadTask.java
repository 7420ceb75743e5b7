/*
 * Empties the record store in batches of at most 50. Each pass reads the oldest records, wraps
 * each one as {topic, data} with data parsed as UTF-8 JSON, posts the array and then deletes up to
 * the last id. It stops at the first empty read, failed post or record whose data is not JSON, and
 * every record it did not delete stays for the next run. CAAgent must be inited, for the
 * collector's URL, and the store must be open.
 */
package com.cocos.analytics.queue;

import com.cocos.analytics.CAAgent;
import com.cocos.analytics.log.Logger;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts the stored records to the collector in batches and deletes each batch once the collector
 * took it; on failure the records stay for the next try.
 */
final class UploadTask implements Runnable {
	private static final int BATCH_SIZE = 50;
	private EventQueue queue;
	UploadTask(EventQueue queue){
		this.queue = queue;
	}

	@Override
	public final void run() {
		List<EventDatabase.Record> records = EventDatabase.readRecords(BATCH_SIZE);
		while(!records.isEmpty()){
			JSONArray batch = new JSONArray();
			try {
				for(EventDatabase.Record record : records){
					JSONObject item = new JSONObject();
					item.put("topic", record.topic);
					item.put("data", new JSONObject(new String(record.data, StandardCharsets.UTF_8)));
					batch.put(item);
				}
			} catch (JSONException e) {
				Logger.printException(e);
				return;
			}
			// A failed post returns before the delete, so the same batch is sent again on the next
			// run.
			if(!post(batch.toString())){
				return;
			}
			// The last record has the largest id because readRecords sorts by id; for ids 7 to 56
			// this deletes every row up to 56.
			EventDatabase.deleteRecords(records.get(records.size() - 1).id);
			Logger.debug("uploaded " + records.size() + " records");
			records = EventDatabase.readRecords(BATCH_SIZE);
		}
	}

	private static boolean post(String body){
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(CAAgent.sharedInstance().getCollectorUrl()).openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setConnectTimeout(8000);
			conn.setReadTimeout(8000);
			conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			OutputStream os = conn.getOutputStream();
			os.write(body.getBytes(StandardCharsets.UTF_8));
			os.close();
			int code = conn.getResponseCode();
			// Any code other than 200, other 2xx codes included, counts as a failure.
			if(code != HttpURLConnection.HTTP_OK){
				Logger.error("upload failed: HTTP " + code);
				return false;
			}
			return true;
		} catch (IOException e) {
			Logger.error("upload failed: " + e);
			return false;
		} finally {
			if(conn != null){
				conn.disconnect();
			}
		}
	}
}
