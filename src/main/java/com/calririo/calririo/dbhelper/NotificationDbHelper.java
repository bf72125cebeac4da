/*
 * Owns the SQLite database file calririo.db. It creates all four tables kept in that file and
 * reads and writes rows of the notifications table. getInstance hands out one shared helper, and
 * SQLiteOpenHelper opens the file lazily on the first getReadableDatabase or getWritableDatabase
 * call, running onCreate or onUpgrade at that moment. Rows come back as Notifications objects with
 * final fields, built by column position from the columns projection. The projection, the CREATE
 * statement and valueFromCursor must therefore keep the same column order.
 */
package com.calririo.calririo.dbhelper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import java.util.ArrayList;

public class NotificationDbHelper extends SQLiteOpenHelper {

    // Database Info
    private static final String DATABASE_NAME = "calririo.db";
    /**
     * Raising this number makes the next open run onUpgrade, which drops and recreates every table
     * in the file, so all stored rows of all four tables are lost.
     */
    private static final int DATABASE_VERSION = 2;

    static final class NotificationTable implements BaseColumns {
        static final String TABLE_Notification = "notifications";
        static final String Column_user = "user_id";
        static final String Column_title = "title";
        static final String Column_body = "body";
        static final String Column_created_at = "created_at";
        static final String Column_timeminuts = "minuts";
        static final String Column_repeat = "repeat";
        static final String Column_count= "count";

        /**
         * The order here is the index contract for valueFromCursor. _ID is index 0, user_id 1,
         * title 2, body 3, minuts 4, repeat 5, count 6 and created_at 7. Inserting a column
         * anywhere but the end shifts every later getter.
         */
        static final String[] columns = {
                NotificationDbHelper.NotificationTable._ID,
                NotificationDbHelper.NotificationTable.Column_user,
                NotificationDbHelper.NotificationTable.Column_title,
                NotificationDbHelper.NotificationTable.Column_body,
                NotificationDbHelper.NotificationTable.Column_timeminuts,
                NotificationDbHelper.NotificationTable.Column_repeat,
                NotificationDbHelper.NotificationTable.Column_count,
                NotificationDbHelper.NotificationTable.Column_created_at
        };

        /**
         * The positional placeholders %1$s to %9$s take the table name and then the eight columns
         * in the same order as the columns array. created_at defaults to SQLite's local
         * 'YYYY-MM-DD HH:MM:SS' text, so inserts may leave it out.
         */
        static final String createTableSql = String.format("CREATE TABLE %1$s (%2$s INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "%3$s TEXT," +
                        "%4$s TEXT," +
                        "%5$s TEXT," +
                        "%6$s INTEGER," +
                        "%7$s INTEGER," +
                        "%8$s INTEGER," +
                        "%9$s DATETIME DEFAULT (datetime('now', 'localtime')))",
                TABLE_Notification, _ID, Column_user, Column_title, Column_body, Column_timeminuts, Column_repeat, Column_count, Column_created_at);
    }

    public static class Notifications {
        public final int id;
        public final String user;
        public final String title;
        public final String body;
        public final long timeminutes;
        public final int repeat;
        public final int count;
        public final String createdAt;

        public Notifications(int id, String user, String title, String body,
                             long timeminutes, int repeat,int count, String createdAt) {
            this.id = id;
            this.user = user;
            this.title = title;
            this.body = body;
            this.timeminutes = timeminutes;
            this.repeat = repeat;
            this.count = count;
            this.createdAt = createdAt;
        }
    }

    // Singleton instance
    private static NotificationDbHelper helper;

    /**
     * Private, so callers must go through getInstance and share one open database.
     */
    private NotificationDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Synchronized so two threads racing on the first call cannot create two helpers. The context
     * from the first call is the one kept; later contexts are ignored.
     */
    public static synchronized NotificationDbHelper getInstance(Context context) {
        if (helper == null) {
            helper = new NotificationDbHelper(context);
        }
        return helper;
    }

    // Called when the database is created for the FIRST time.
    // If a database already exists on disk with the same DATABASE_NAME, this method will NOT be called.
    @Override
    public void onCreate(SQLiteDatabase db) {
        // The match, content and key-value tables are defined by other helpers, but they are
        // created here because they live in this same file under this single version number.
        db.execSQL(MatchDbHelper.MatchTable.createSql);
        db.execSQL(NotificationTable.createTableSql);
        db.execSQL(ContentDbHelper.ContentTable.createSql);
        db.execSQL(KeyValueDbHelper.KeyValueTable.createSql);
    }

    // Called when the database needs to be upgraded.
    // This method will only be called if a database already exists on disk with the same DATABASE_NAME,
    // but the DATABASE_VERSION is different than the version of the database that exists on disk.
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The literal names match, key_value and content must equal the table names in those
        // helpers' create statements. Otherwise the drop targets a different table than onCreate
        // recreates.
        db.execSQL(String.format("DROP TABLE %1$s", "match"));
        db.execSQL(String.format("DROP TABLE %1$s", "key_value"));
        db.execSQL(String.format("DROP TABLE %1$s", NotificationTable.TABLE_Notification));
        db.execSQL(String.format("DROP TABLE %1$s", "content"));
        // Recreating every table after dropping it all means an upgrade keeps no data.
        onCreate(db);
    }

    /**
     * Reads by index, relying on the cursor having been queried with the columns projection.
     */
    private Notifications valueFromCursor(Cursor cursor) {
        return new Notifications(cursor.getInt(0), cursor.getString(1), cursor.getString(2),
                cursor.getString(3), cursor.getLong(4), cursor.getInt(5), cursor.getInt(6), cursor.getString(7));
    }

    public int getTableCount() {
        SQLiteDatabase db = this.getReadableDatabase();
        String countQuery = String.format("SELECT COUNT(*) FROM %1$s", NotificationTable.TABLE_Notification);
        Cursor cursor = db.rawQuery(countQuery, null);
        // Stays -1 only if the COUNT query returned no row. An empty table gives 0.
        int count = -1;
        if (cursor.moveToFirst()) {
            count = cursor.getInt(0);
        }
        cursor.close();
        return count;
    }

    /**
     * Newest first by created_at; an unknown user gives an empty list.
     */
    public ArrayList<Notifications> readAllNotifications(String user_id) {
        ArrayList<Notifications> result = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        // The user id is bound as a selection argument. Sorting created_at DESC on its fixed-width
        // date text puts the newest rows first, for example '2020-05-02 08:00:00' before
        // '2020-05-01 23:59:59'.
        Cursor cursor = db.query(NotificationTable.TABLE_Notification,
                NotificationTable.columns, NotificationTable.Column_user + "=?", new String[]{user_id}, null, null,
                NotificationTable.Column_created_at + " DESC", null);
        try {
            while (cursor.moveToNext()) {
                result.add(valueFromCursor(cursor));
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    /**
     * Boxed parameters let callers pass null, and ContentValues.put then stores SQL NULL for that
     * column.
     */
    public void insertNotifications(String user, String title, String body, Long time, Integer repeat, Integer count) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(NotificationTable.Column_user, user);
        values.put(NotificationTable.Column_title, title);
        values.put(NotificationTable.Column_body, body);
        values.put(NotificationTable.Column_timeminuts, time);
        values.put(NotificationTable.Column_repeat, repeat);
        values.put(NotificationTable.Column_count, count);
        // No _id is supplied, so AUTOINCREMENT assigns a new one. created_at is left to its column
        // default.
        db.insertWithOnConflict(NotificationTable.TABLE_Notification, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Builds an UPDATE that adds 1 to count on the row whose _id is nid, runs it through rawQuery
     * and returns whether the resulting cursor reports any rows. The cursor is closed in finally
     * whatever the outcome.
     */
    public boolean NotificationAddCount(long nid) {
        SQLiteDatabase db = getReadableDatabase();
        String updateQuery = "UPDATE notifications SET `count`=`count`+1 WHERE _id="+ nid;
        Cursor cursor = db.rawQuery(updateQuery, null);
        try {
            return cursor != null && cursor.getCount() > 0;
        } finally {
            if (cursor != null) cursor.close();
        }
    }

}
