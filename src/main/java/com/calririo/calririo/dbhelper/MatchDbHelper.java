/*
 * Records each user's matches in the match table of the shared database file through one helper
 * from getInstance, and maps rows to MyMatch objects. A match is added either by an
 * update-or-insert keyed on user and match id or by a plain insert. It is edited by row id or by
 * user and match id, and read singly, as a list or as a count. checkMatches brings the table in
 * line with a fresh list by deleting the user's rows whose match id is not in it. Creating or
 * upgrading the file builds all four tables.
 */
package com.calririo.calririo.dbhelper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.util.Log;

import java.util.ArrayList;

public class MatchDbHelper extends SQLiteOpenHelper {

	private static MatchDbHelper helper;

	/**
	 * Indexes 0 to 8 are _id, user_id, match_id, match_name, gender, profile_pic, contact_info,
	 * stories and matched_at; valueFromCursor reads them in this order.
	 */
	static final class MatchTable implements BaseColumns {

		static final String columns[] = new String[]{_ID, // 1
				"user_id", // 2
				"match_id", // 3
				"match_name", // 4
				"gender", // 5
				"profile_pic", // 6
				"contact_info", // 7
				"stories", // 8
				"matched_at" // 9
		};

		/**
		 * %1$s is the table name. When not supplied, gender defaults to 0 and matched_at to the
		 * local time as text.
		 */
		static final String createSql = String
				.format("CREATE TABLE %1$s (" +
								"%2$s INTEGER PRIMARY KEY AUTOINCREMENT," +
								"%3$s TEXT," +
								"%4$s TEXT," +
								"%5$s TEXT," +
								"%6$s INTEGER DEFAULT 0," +
								"%7$s INTEGER," +
								"%8$s TEXT," +
								"%9$s TEXT," +
								"%10$s DATETIME DEFAULT  (datetime('now', 'localtime')) )",
						"match",
						_ID, // 2
						"user_id", // 3
						"match_id", // 4
						"match_name", // 5
						"gender", // 6
						"profile_pic", // 7
						"contact_info", // 8
						"stories", // 9
						"matched_at"       // 10
				);
	}


	private MatchDbHelper(Context context) {
		super(context, "calririo.db", null, 2);
	}

	public static synchronized MatchDbHelper getInstance(Context context) {
		if (helper == null)
			helper = new MatchDbHelper(context);
		return helper;
	}

	/**
	 * _id is read as a long into MyMatch.id; gender and profile_pic read as 0 when NULL.
	 */
	private MyMatch valueFromCursor(Cursor c) {
		return new MyMatch(
				c.getLong(0), //id
				c.getString(1), //user_id
				c.getString(2), //match_id
				c.getString(3), //match_name
				c.getInt(4),  //gender
				c.getInt(5), //profile_pic
				c.getString(6), //contact_info
				c.getString(7), //stories
				c.getString(8) //matched_at
		);

	}

	/**
	 * The return value has two meanings. If rows for this user and match id exist, it is the
	 * number of rows updated (for example 1), not a row id. Otherwise it is the inserted row's id,
	 * or -1 if the insert fails. stories is not written, so an update keeps the stored stories and
	 * an insert leaves it NULL.
	 */
	public long addMatch(MyMatch match) {
		SQLiteDatabase writableDatabase = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(MatchTable.columns[1], match.user);
		values.put(MatchTable.columns[2], match.matchId);
		values.put(MatchTable.columns[3], match.nickname);
		values.put(MatchTable.columns[4], match.gender);
		values.put(MatchTable.columns[5], match.profilePic);
		values.put(MatchTable.columns[6], match.contactInfo);
		values.put(MatchTable.columns[8], match.matchedAt);

		long id = writableDatabase.update("match",
				values,
				MatchTable.columns[1] + "=? AND " + MatchTable.columns[2] + "=?",
				new String[]{match.user, match.matchId});
		if (id == 0)
			id = writableDatabase.insertWithOnConflict("match",
					null, values,
					SQLiteDatabase.CONFLICT_REPLACE);
		return id;

	}


	/**
	 * A plain insert with no check for an existing row, so two calls for the same user and id
	 * store two rows; createdAt replaces the default matched_at.
	 */
	public long addMatch(String user, String id, String name, int gender, int profile,
			String contact, String stories, String createdAt) {
		SQLiteDatabase writableDatabase = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(MatchTable.columns[1], user);
		values.put(MatchTable.columns[2], id);
		values.put(MatchTable.columns[3], name);
		values.put(MatchTable.columns[4], gender);
		values.put(MatchTable.columns[5], profile);
		values.put(MatchTable.columns[6], contact);
		values.put(MatchTable.columns[7], stories);
		values.put(MatchTable.columns[8], createdAt);
		return writableDatabase.insert("match", null, values);
	}

	/**
	 * Deletes the user's stored matches whose match_id is not in currentMatches. The user comes
	 * from the first element, so every entry is expected to belong to that user. An empty list
	 * returns at once and deletes nothing.
	 */
	public void checkMatches(ArrayList<MyMatch> currentMatches) {
		if (currentMatches.size() == 0)
			return;
		SQLiteDatabase readableDatabase = getReadableDatabase();
		// one placeholder per current match id, plus the user id at the end
		StringBuilder idsBuilder = new StringBuilder();
		String[] queryArgs = new String[currentMatches.size() + 1];
		for (int i = 0; i < currentMatches.size(); i++) {
			idsBuilder.append('?').append(',');
			queryArgs[i] = String.valueOf(currentMatches.get(i).matchId);
		}
		// Drops the trailing comma; for example, three matches give "?,?,?", and queryArgs holds
		// the three ids followed by the user.
		idsBuilder.deleteCharAt(idsBuilder.length() - 1);
		queryArgs[currentMatches.size()] = currentMatches.get(0).user;
		Cursor cursor = readableDatabase.query("match",
				MatchTable.columns,
				MatchTable.columns[2] + " NOT IN (" + idsBuilder + ") AND "
						+ MatchTable.columns[1] + "=?",
				queryArgs, null, null, null);
		// Rows are read first so that their _id values can drive a delete by primary key in a
		// second step.
		ArrayList<MyMatch> outdatedMatches = new ArrayList<>();
		try {
			while (cursor.moveToNext())
				outdatedMatches.add(valueFromCursor(cursor));
		} finally {
			cursor.close();
		}
		if (outdatedMatches.size() == 0)
			return;
		SQLiteDatabase writableDatabase = getWritableDatabase();
		StringBuilder ids = new StringBuilder();
		String[] deleteArgs = new String[outdatedMatches.size()];
		for (int i = 0; i < outdatedMatches.size(); i++) {
			ids.append('?').append(',');
			deleteArgs[i] = String.valueOf(outdatedMatches.get(i).id);
		}
		// For example, outdated ids 4 and 9 produce "_id IN (?,?) " with the arguments "4" and
		// "9".
		ids.deleteCharAt(ids.length() - 1);
		writableDatabase.delete("match",
				MatchTable.columns[0] + " IN (" + ids + ") ", deleteArgs);
	}

	public void deleteMatch(long id) {
		SQLiteDatabase writableDatabase = getWritableDatabase();
		writableDatabase.delete("match",
				MatchTable.columns[0] + "=?",
				new String[]{String.valueOf(id)});
	}

	/**
	 * If several rows match, ordering by matched_at DESC returns the most recent one; returns null
	 * if none match.
	 */
	public MyMatch getMatch(String user, String matchId) {
		SQLiteDatabase readable = getReadableDatabase();
		Cursor cursor = readable.query("match",
				MatchTable.columns,
				MatchTable.columns[1] + "=? AND " + MatchTable.columns[2] + "=?",
				new String[]{user, matchId}, null, null,
				MatchTable.columns[8] + " DESC", null);
		try {
			if (cursor.moveToFirst()) {
				return valueFromCursor(cursor);
			} else
				return null;
		} finally {
			cursor.close();
		}
	}

	/**
	 * Newest matched_at first; returns an empty list when the user has no matches.
	 */
	public ArrayList<MyMatch> getMatches(String user) {
		ArrayList<MyMatch> matches = new ArrayList<>();
		SQLiteDatabase readable = getReadableDatabase();
		Cursor cursor = readable.query("match",
				MatchTable.columns,
				MatchTable.columns[1] + "=?",
				new String[]{user}, null, null,
				MatchTable.columns[8] + " DESC", null);
		try {
			while (cursor.moveToNext()) {
				MyMatch myMatch = valueFromCursor(cursor);
				matches.add(myMatch);
			}
		} finally {
			cursor.close();
		}
		return matches;
	}

	/**
	 * Counts the matches of all users; -1 comes back only when no result row is returned.
	 */
	public int getTableCount() {
		SQLiteDatabase db = getReadableDatabase();
		Cursor rawQuery = db.rawQuery(
				String.format("SELECT COUNT(*) FROM %1$s", "match"), null);
		int count = -1;
		if (rawQuery.moveToFirst()) {
			count = rawQuery.getInt(0);
		}
		rawQuery.close();
		return count;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(MatchTable.createSql);
		db.execSQL(ContentDbHelper.ContentTable.createSql);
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
	 * Rewrites the editable fields of one row by _id; user_id, match_id and matched_at keep their
	 * values.
	 */
	public void updateMatch(long id, String name, int gender, int profilePic, String contactInfo, String stories) {
		SQLiteDatabase writable = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(MatchTable.columns[3], name);
		values.put(MatchTable.columns[4], gender);
		values.put(MatchTable.columns[5], profilePic);
		values.put(MatchTable.columns[6], contactInfo);
		values.put(MatchTable.columns[7], stories);
		writable.update("match",
				values, MatchTable.columns[0] + "=?", new String[]{String.valueOf(id)});
	}

	/**
	 * Replaces the stories column with storyId in every row for this user and match id; nothing is
	 * appended.
	 */
	public void updateMatchStories(String user, String matchId, String storyId) {
		SQLiteDatabase writableDatabase = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(MatchTable.columns[7], storyId);
		Log.d("Update", storyId);
		writableDatabase.update("match",
				values, MatchTable.columns[1] + "=? AND " + MatchTable.columns[2] + "=?",
				new String[]{user, matchId});

	}
}
