/*
 * Keeps per-user string settings as key/value rows in the key_value table of the shared database
 * file, through a single helper instance from getInstance. insertKey writes a value by updating
 * the existing row for that user and key, or inserting one if none exists. getValue and
 * loadAllValues read values back as KeyValue objects, and updateValue rewrites a value by row id.
 * Like the other helpers, creating or upgrading the file builds all four tables.
 */
package com.calririo.calririo.dbhelper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class KeyValueDbHelper extends SQLiteOpenHelper {

	public static final int DATABASE_VERSION = 2;
	public static final String DATABASE_NAME = "calririo.db";
	private static KeyValueDbHelper helper;

	/**
	 * Array indexes 0 to 3 are _id, user_id, key and value; valueFromCursor and the write methods
	 * rely on this order.
	 */
	static final class KeyValueTable implements BaseColumns {
		static final String[] columns = new String[] { _ID, // 1
				"user_id", // 2
				"key", // 3
				"value" // 4
		};

		/**
		 * %1$s is the table name and %2$s to %5$s are the columns. Nothing in the schema makes
		 * user_id plus key unique, so only insertKey's update-first step keeps one row per pair.
		 */
		static final String createSql = String
				.format("CREATE TABLE %1$s ("
								+ "%2$s INTEGER PRIMARY KEY AUTOINCREMENT,"
								+ "%3$s TEXT,%4$s TEXT,%5$s TEXT)", 
						"key_value", 
						_ID, // 2
						"user_id", // 3
						"key", // 4
						"value"); // 5
	}

	private KeyValueDbHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	public static synchronized KeyValueDbHelper getInstance(Context context) {
		if(helper == null)
			helper = new KeyValueDbHelper(context);
		return helper;
	}
	private KeyValue valueFromCursor(Cursor c) {
		return new KeyValue(
				c.getInt(0), //id
				c.getString(1), //user 
				c.getString(2), //key
				c.getString(3) //value
		);
		
	}
	/**
	 * Counts the rows of all users, not one user's settings; -1 comes back only if no result row
	 * is returned.
	 */
	public int getSessionCount() {
		SQLiteDatabase db = getReadableDatabase();
		Cursor rawQuery = db.rawQuery(
				String.format("SELECT COUNT(*) FROM %1$s", "key_value"), null);
		int count = -1 ;
		if(rawQuery.moveToFirst()) {
			count = rawQuery.getInt(0);
		}
		rawQuery.close();
		return count;
	}

	/**
	 * Returns the first matching row, or null when the user has no row for this key.
	 */
	public KeyValue getValue(String user, String key) {
		SQLiteDatabase readable = getReadableDatabase();
		Cursor cursor = readable.query("key_value",
				KeyValueTable.columns, 
				KeyValueTable.columns[1]+"=? AND "+KeyValueTable.columns[2]+"=?", 
				new String[]{user, key}, null, null, null, null);
		try {
			if (cursor.moveToNext())
				return valueFromCursor(cursor);
			else
				return null;
		} finally {
			cursor.close();
		}
		
	}

	/**
	 * Tries an update first, so existing rows for this user and key take the new value and nothing
	 * is inserted. Otherwise one row is added; values holds no _id, so CONFLICT_REPLACE has no key
	 * to clash on.
	 */
	public void insertKey(String user, String key, String value) {
		try {
			SQLiteDatabase writableDatabase = getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put(KeyValueTable.columns[1], user);
			values.put(KeyValueTable.columns[2], key);
			values.put(KeyValueTable.columns[3], value);
			Log.d("KEYVALUE", key+": "+value);
			int updated = writableDatabase.update("key_value", values, 
					KeyValueTable.columns[1]+"=? AND "+KeyValueTable.columns[2]+"=?", 
					new String[]{user, key});
			if(updated == 0)
				writableDatabase.insertWithOnConflict("key_value", null, values, SQLiteDatabase.CONFLICT_REPLACE);
		} catch (SQLiteException exception) {
			// Errors whose message starts with the duplicate column text are ignored; every other
			// SQLite error is rethrown.
			if (!exception.getMessage().startsWith(
					"duplicate column name:"))
				throw exception;
		}
	}

	/**
	 * Keyed by key; if several rows share a key, the last one the cursor returns replaces the
	 * earlier ones. Returns an empty map when the user has no rows.
	 */
	public Map<String, KeyValue> loadAllValues(String user) {
		Map<String, KeyValue> keysValues = new HashMap<>();
		SQLiteDatabase readableDatabase = getReadableDatabase();
		Cursor cursor = readableDatabase.query("key_value", 
				KeyValueTable.columns, KeyValueTable.columns[1]+"=?", 
				new String[]{user}, null, null, null, null);
		try {
			while(cursor.moveToNext()) {
				KeyValue kv =valueFromCursor(cursor);
				keysValues.put(kv.key, kv);
			}
		} finally {
			cursor.close();
		}
		return keysValues;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(MatchDbHelper.MatchTable.createSql);
		db.execSQL(KeyValueTable.createSql);
		db.execSQL(NotificationDbHelper.NotificationTable.createTableSql);
		db.execSQL(ContentDbHelper.ContentTable.createSql);

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL(String.format("DROP TABLE %1$s", "match"));
		db.execSQL(String.format("DROP TABLE %1$s", "key_value"));
		db.execSQL(String.format("DROP TABLE %1$s", "content"));
		db.execSQL(String.format("DROP TABLE %1$s", "notifications"));
		onCreate(db);
	}

	/**
	 * Changes only the value column of the row with this _id.
	 */
	public void updateValue(int id, String value) {
		SQLiteDatabase writable = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(KeyValueTable.columns[3], value);
		writable.update("key_value", values, 
				KeyValueTable.columns[0]+"=?", new String[]{String.valueOf(id)});
	}

	/**
	 * Holds a copy of one row; later changes to the database do not affect it.
	 */
	public static class KeyValue {
		public final int id;
		public final String user;
		public final String key;
		public final String value;
		
		public KeyValue(int id, String user, String key, String value) {
			this.id = id;
			this.user = user;
			this.key = key;
			this.value = value;
		}
	}



}
