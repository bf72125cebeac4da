/*
 * Stores text and media entries for each user in the content table of the shared SQLite file,
 * through one helper instance returned by getInstance. The typed write methods all pass through
 * writeContent. The read methods turn rows into Content objects via valueFromCursor, and the
 * update methods change a few columns, matched by row id or by data_id. Each method gets the
 * database from the helper itself, so callers need no open or close step. Creating or upgrading
 * the file builds all four application tables, not only content.
 */
package com.calririo.calririo.dbhelper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * All four helpers open the same "calririo.db" file at version 2, and each onCreate builds every
 * table, so whichever helper opens the file first creates the full schema.
 */
public class ContentDbHelper extends SQLiteOpenHelper {

	/**
	 * These values are stored in the type column and used as the filter in readContentsByType and
	 * readLastContentByType.
	 */
	public static final int TYPE_TEXT = 1;
	public static final int TYPE_IMAGE = 2;
	public static final int TYPE_AUDIO = 3;
	public static final int TYPE_VIDEO = 4;
	/**
	 * Lazily created single instance shared by every caller; it keeps the Context from the first
	 * getInstance call.
	 */
	private static ContentDbHelper helper;

	/**
	 * The column order must match both the placeholders in createSql and the fixed indexes in
	 * valueFromCursor, because every query here projects this array and reads by position.
	 */
	static final class ContentTable implements BaseColumns {
		static final String[] columns = new String[] {
				_ID,
				"user_id",
				"type",
				"path",
				"thumbnail",
				"duration",
				"background",
				"txt",
				"extra",
				"data_id",
				"viewed",
				"created_at"
		};

		/**
		 * %1$s is the table name and %2$s to %13$s are the columns in array order. The upper-case
		 * %S forms write those names in capitals, but SQLite compares column names without regard
		 * to case, so the lower-case names used elsewhere still match. By default created_at holds
		 * local time as year-month-day hour:minute:second text, which sorts chronologically as a
		 * string.
		 */
		static final String createSql = String
				.format("CREATE TABLE %1$s (" +
								"%2$s INTEGER PRIMARY KEY AUTOINCREMENT," +
								"%3$s TEXT," +
								"%4$s INTEGER," +
								"%5$s TEXT," +
								"%6$s TEXT," +
								"%7$s INTEGER," +
								"%8$s INTEGER," +
								"%9$S TEXT," +
								"%10$S TEXT," +
								"%11$S TEXT," +
								"%12$S INTEGER DEFAULT 0," +
								"%13$s DATETIME DEFAULT (datetime('now', 'localtime')))",
						"content",
						_ID, // 2
						"user_id", // 3
						"type", // 4
						"path", // 5
						"thumbnail", // 6
						"duration", // 7
						"background", // 8
						"txt", // 9
						"extra", // 10
						"data_id", // 11
						"viewed", // 12
						"created_at"); // 13
	}


	private ContentDbHelper(Context context) {
		// Uses the same file name and version as the other helpers, so they share one schema;
		// raising the version runs onUpgrade, which discards all stored rows.
		super(context, "calririo.db", null, 2);
	}

	public static synchronized ContentDbHelper getInstance(Context context) {
		if(helper == null)
			helper = new ContentDbHelper(context);
		return helper;
	}
	/**
	 * Indexes 0 to 11 assume the cursor projects ContentTable.columns in order; a NULL duration or
	 * background reads back as 0 through getLong and getInt.
	 */
	private Content valueFromCursor(Cursor c) {
		return new Content(
				c.getInt(0), //id
				c.getString(1), //user_id
				c.getInt(2), //type
				c.getString(3), //path
				c.getString(4), //thumbnail
				c.getLong(5), //duration
				c.getInt(6), //background
				c.getString(7), //txt
				c.getString(8), //extra
				c.getString(9), //data_id
				c.getInt(10), //viewed
				c.getString(11) //created_at
		);
	}


	/**
	 * Shared insert behind the typed write methods; it returns the new row id, or -1 if the insert
	 * fails. Null Long and Integer arguments are stored as SQL NULL. data_id and viewed are not
	 * set here, so viewed gets its default 0 and created_at the current local time.
	 */
	private long writeContent(String user, int type, String path, String thumbnail, Long duration, Integer background,
			String txt, String extra) {
		SQLiteDatabase writableDatabase = getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(ContentTable.columns[1], user);
		values.put(ContentTable.columns[2], type);
		values.put(ContentTable.columns[3], path);
		values.put(ContentTable.columns[4], thumbnail);
		values.put(ContentTable.columns[5], duration);
		values.put(ContentTable.columns[6], background);
		values.put(ContentTable.columns[7], txt);
		values.put(ContentTable.columns[8], extra);
		return writableDatabase.insert("content", null, values);
	}

	/**
	 * Removes at most one row, since _id is the primary key; an unknown id deletes nothing and
	 * reports nothing.
	 */
	public void deleteContent(int id) {
		SQLiteDatabase db = getWritableDatabase();
		db.delete("content",
				ContentTable.columns[0] + "=?",
				new String[]{String.valueOf(id)});
	}

	/**
	 * Counts the rows of all users; -1 comes back only if the cursor yields no row at all.
	 */
	public int getTableCount() {
		SQLiteDatabase db = getReadableDatabase();
		Cursor rawQuery = db.rawQuery(
				String.format("SELECT COUNT(*) FROM %1$s", "content"), null);
		int count = -1 ;
		if(rawQuery.moveToFirst()) {
			count = rawQuery.getInt(0);
		}
		rawQuery.close();
		return count;
	}

	/**
	 * Upsert keyed on data_id: the update rewrites every row with that data_id, and only when none
	 * matched is a row inserted. values holds no _id, so the insert adds a new row. createdAt
	 * replaces the default timestamp, so it should use the same text format to keep the DESC
	 * ordering chronological.
	 */
	public void insertOrUpdate(String user, String dataId, int viewed, int type, String createdAt) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(ContentTable.columns[9], dataId);
		values.put(ContentTable.columns[10], viewed);
		values.put(ContentTable.columns[1], user);
		values.put(ContentTable.columns[2], type);
		values.put(ContentTable.columns[11], createdAt);
		int updated = db.update("content", values,
                ContentTable.columns[9] + "=?", new String[]{dataId});
        if (updated == 0) {
            db.insertWithOnConflict("content", null, values,
                    SQLiteDatabase.CONFLICT_REPLACE);
        }
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Creates all four tables so the file is complete whichever helper opens it first; the
		// order does not matter because no table refers to another.
		db.execSQL(MatchDbHelper.MatchTable.createSql);
		db.execSQL(ContentTable.createSql);
		db.execSQL(NotificationDbHelper.NotificationTable.createTableSql);
		db.execSQL(KeyValueDbHelper.KeyValueTable.createSql);

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL(String.format("DROP TABLE %1$s", "match"));
		db.execSQL(String.format("DROP TABLE %1$s", "key_value"));
		db.execSQL(String.format("DROP TABLE %1$s", "notifications"));
		db.execSQL(String.format("DROP TABLE %1$s", "content"));
		onCreate(db);
	}

	/**
	 * Returns the user's rows newest first by created_at, or an empty list, never null, when there
	 * are none.
	 */
	public ArrayList<Content> readAllContents(String user) {
		ArrayList<Content> contents = new ArrayList<>();
		SQLiteDatabase readable = getReadableDatabase();
		Cursor cursor = readable.query("content",
				ContentTable.columns, ContentTable.columns[1] + "=?", new String[]{user}
				, null, null, ContentTable.columns[11]+" DESC", null);
		try {
			while(cursor.moveToNext())
				contents.add(valueFromCursor(cursor));
		} finally {
			cursor.close();
		}
		return contents;
	}

	/**
	 * type is bound as a string, and the INTEGER column affinity converts it, so TYPE_IMAGE is
	 * sent as "2" and still matches rows stored with 2.
	 */
	public ArrayList<Content> readContentsByType(String user, int type) {
		ArrayList<Content> contents = new ArrayList<>();
		SQLiteDatabase readable = getReadableDatabase();
		Cursor cursor = readable.query("content",
				ContentTable.columns, ContentTable.columns[1]+"=? AND "
				+ ContentTable.columns[2]+"=?", new String[]{user, String.valueOf(type)}
				, null, null, ContentTable.columns[11]+" DESC", null);
		try {
			while(cursor.moveToNext())
				contents.add(valueFromCursor(cursor));
		} finally {
			cursor.close();
		}
		return contents;
	}

	/**
	 * Uses the same filter as readContentsByType with a limit of "1", so it returns the newest row
	 * of that type, or null when there is none.
	 */
	public Content readLastContentByType(String user, int type) {
		SQLiteDatabase readable = getReadableDatabase();
		Cursor cursor = readable.query("content",
				ContentTable.columns, ContentTable.columns[1]+"=? AND "
				+ ContentTable.columns[2]+"=?", new String[]{user, String.valueOf(type)}
				, null, null, ContentTable.columns[11]+" DESC", "1");
		try {
			if(cursor.moveToFirst())
				return valueFromCursor(cursor);
			else
				return null;
		} finally {
			cursor.close();
		}
	}

	/**
	 * Sets data_id on one row by _id; the typed write methods leave data_id NULL.
	 */
	public void updateDataId(int id, String newDataId) {
		SQLiteDatabase writable = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(ContentTable.columns[9], newDataId);
		writable.update("content", values,
				ContentTable.columns[0]+"=?", new String[]{String.valueOf(id)});
	}

	public void updateDuration(int id, long duration) {
		SQLiteDatabase writable = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(ContentTable.columns[5], duration);
		writable.update("content", values,
				ContentTable.columns[0]+"=?", new String[]{String.valueOf(id)});
	}

	/**
	 * Changes path and viewed together; all other columns keep their values.
	 */
	public void updatePath(int id, String path, int viewed) {
		SQLiteDatabase writable = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(ContentTable.columns[3], path);
		values.put(ContentTable.columns[10], viewed);
		writable.update("content", values,
				ContentTable.columns[0]+"=?", new String[]{String.valueOf(id)});
	}

	/**
	 * Rewrites text, background and viewed for the row with this _id.
	 */
	public void updateText(int id, String text, int background, int viewed) {
		SQLiteDatabase writable = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(ContentTable.columns[7], text);
		values.put(ContentTable.columns[6], background);
		values.put(ContentTable.columns[10], viewed);
		writable.update("content", values,
				ContentTable.columns[0]+"=?", new String[]{String.valueOf(id)});
	}

	/**
	 * Matches rows by data_id, so every row sharing that data_id is updated.
	 */
	public void updateThumbnail(String dataId, String thumnailPath, int viewed) {
		// Any exception from opening or updating is printed and not rethrown, so callers get no
		// sign of failure.
		SQLiteDatabase writable = getWritableDatabase();
		try {
			ContentValues values = new ContentValues();
			values.put(ContentTable.columns[4], thumnailPath);
			values.put(ContentTable.columns[10], viewed);
			Log.d("GeneralSettingsActivity", String.valueOf(dataId));
			Log.d("GeneralSettingsActivity", String.valueOf(thumnailPath));
			writable.update("content", values,
					ContentTable.columns[9]+"=?", new String[]{String.valueOf(dataId)});
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The dataId argument fills writeContent's extra parameter, so these write methods store it in
	 * the extra column while data_id stays NULL.
	 */
	public long writeAudio(String user, String localPath, long duration, int audioColor, String dataId) {
		return writeContent(user, TYPE_AUDIO, localPath, null, duration, audioColor, null, dataId);
	}
	/**
	 * Image rows carry a thumbnail but leave duration and background NULL, which valueFromCursor
	 * reads back as 0.
	 */
	public long writeImage(String user, String localPath, String thumbnail, String dataId) {
		return writeContent(user, TYPE_IMAGE, localPath, thumbnail, null, null, null, dataId);
	}
	public long writeText(String user, String localPath, String txt, int bg, String dataId) {
		return writeContent(user, TYPE_TEXT, localPath, null, null, bg, txt, dataId);
	}
	public long writeVideo(String user, String localPath, String thumbnail, long duration, String dataId) {
		return writeContent(user, TYPE_VIDEO, localPath, thumbnail, duration, null, null, dataId);
	}

	/**
	 * Static, so an instance holds no reference to the helper and can be serialized.
	 */
	public static class Content implements Serializable {
		public final int id;
		public final String user;
		public final int type;
		public final String path;
		public final String thumbnail;
		public final long duration;
		public final int background;
		public final String text;
		public final String extra;
		/**
		 * Unlike most fields it is not final, so a holder can change it after reading; assigning
		 * it does not touch the database.
		 */
		public String dataId;
		public final int viewed;
		public final String createdAt;
		/**
		 * Never set by this class, so it starts as false.
		 */
		public boolean isLoading;

		public Content(int id, String user, int type, String path, String thumbnail, long duration, int background,
				String text, String extra, String data_id, int viewed, String createdAt) {
			this.id = id;
			this.user = user;
			this.type = type;
			this.path = path;
			this.thumbnail = thumbnail;
			this.duration = duration;
			this.background = background;
			this.text = text;
			this.extra = extra;
			this.dataId = data_id;
			this.viewed = viewed;
			this.createdAt =createdAt;
		}
		
	}
}
