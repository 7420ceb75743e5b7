/*
 * Keeps records waiting for upload in one SQLite table, where the AUTOINCREMENT id gives their
 * insert order. open has to succeed before insert, getRecordCount, readRecords or deleteRecords
 * run, because those methods use the shared static handle without a null check. readRecords
 * returns the lowest ids first, and deleteRecords removes every row at or below an id, so a reader
 * deletes exactly the batch it read. Every method is static synchronized, so all calls run one at
 * a time on the class.
 */
package com.cocos.analytics.queue;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.cocos.analytics.CAAgent;
import com.cocos.analytics.log.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * SQLite store of the records (topic, data) waiting for upload, in the app's databases.
 */
final class EventDatabase {
	private static final String DB_NAME = "cocos_analytics.db";
	private static final String TABLE = "records";
	/**
	 * Shared by every caller and null until open succeeds; open tries again on each call while it
	 * is still null.
	 */
	private static SQLiteDatabase database = null;

	/** A record read back for upload */
	static final class Record {
		final long id;
		final String topic;
		final byte[] data;
		Record(long id, String topic, byte[] data){
			this.id = id;
			this.topic = topic;
			this.data = data;
		}
	}

	static synchronized void open(){
		// Does nothing before CAAgent.init, because the helper needs its Context; a later call
		// keeps the handle already open.
		if(database != null || !CAAgent.isInited()){
			return;
		}
		try {
			database = new SQLiteOpenHelper(CAAgent.sharedInstance().getContext(), DB_NAME, null, 1) {
				@Override
				public void onCreate(SQLiteDatabase db) {
					db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, topic TEXT NOT NULL, data BLOB NOT NULL)");
				}

				@Override
				public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
				}
			}.getWritableDatabase();
		} catch (RuntimeException e) {
			// A failed open is only logged, so database stays null and isOpen reports false.
			Logger.printException(e);
		}
	}

	static synchronized boolean isOpen(){
		return database != null && database.isOpen();
	}

	static synchronized void insert(String topic, byte[] data){
		ContentValues values = new ContentValues();
		values.put("topic", topic);
		values.put("data", data);
		database.insert(TABLE, null, values);
	}

	static synchronized long getRecordCount(){
		Cursor cursor = database.rawQuery("SELECT COUNT(*) FROM " + TABLE, null);
		try {
			return cursor.moveToFirst() ? cursor.getLong(0) : 0;
		} finally {
			cursor.close();
		}
	}

	/** The oldest records, at most limit of them */
	static synchronized List<Record> readRecords(int limit){
		List<Record> records = new ArrayList<>();
		// Sorted by id ascending and limited, so with 120 rows and limit 50 this returns the 50
		// rows with the lowest ids.
		Cursor cursor = database.query(TABLE, new String[] {"id", "topic", "data"}, null, null, null, null, "id", String.valueOf(limit));
		try {
			while(cursor.moveToNext()){
				records.add(new Record(cursor.getLong(0), cursor.getString(1), cursor.getBlob(2)));
			}
		} finally {
			cursor.close();
		}
		return records;
	}

	/** Deletes the records up to and including maxId, once they are uploaded */
	static synchronized void deleteRecords(long maxId){
		// Deletes by a bound on the id, not by the ids that were read; rows inserted after the
		// read have larger ids and stay.
		database.delete(TABLE, "id <= ?", new String[] {String.valueOf(maxId)});
	}
}
