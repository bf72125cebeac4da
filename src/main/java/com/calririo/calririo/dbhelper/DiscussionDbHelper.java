package com.calririo.calririo.dbhelper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the same "calririo.db" at version 2 but creates nothing; if it opens the file first, onCreate
 * leaves the database with no tables and the other helpers will not run theirs.
 */
public class DiscussionDbHelper extends SQLiteOpenHelper {

	private static DiscussionDbHelper helper;
	
	public DiscussionDbHelper(Context context) {
		super(context, "calririo.db", null, 
				2);
	}

	public static synchronized DiscussionDbHelper getInstance(Context context) {
		if (helper == null)
			helper = new DiscussionDbHelper(context);
		return helper;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

}
