/*
 * Exercises four local database helpers directly on Robolectric's application context. Each test
 * instance uses a random user id, so rows written by other tests or runs don't meet its reads.
 * Each test writes through a helper's own methods and reads back to check one rule: key-value
 * upsert per user and key, per-row notification counters, the newest content per type, and pruning
 * of cached matches. The last test also checks that writes leave open any handles from
 * getReadableDatabase, and that a read content can be serialized.
 */
package com.calririo.calririo.dbhelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The local stores' rules that the jobs rest on, through the helpers themselves. */
@RunWith(RobolectricTestRunner.class)
public class DbHelperTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final String user = UUID.randomUUID().toString();

    @Test
    public void keyValueUpsertsPerUserAndKey() {
        // The random user id keeps these rows apart from other tests' rows in the same helper's
        // store.
        KeyValueDbHelper db = KeyValueDbHelper.getInstance(context);
        db.insertKey(user, "NICKNAME", "ann");
        // A second write for the same user and key replaces the first. NICKNAME then reads "anna",
        // and this user has 2 rows (NICKNAME and AGE), not 3.
        db.insertKey(user, "NICKNAME", "anna");
        db.insertKey(user + "-other", "NICKNAME", "bob");
        db.insertKey(user, "AGE", "30");

        assertEquals("anna", db.getValue(user, "NICKNAME").value);
        assertEquals("bob", db.getValue(user + "-other", "NICKNAME").value);
        assertEquals(2, db.loadAllValues(user).size());
        assertNull(db.getValue(user, "SKIN"));
    }

    @Test
    public void notificationCountGoesUpOnlyForItsRow() {
        NotificationDbHelper db = NotificationDbHelper.getInstance(context);
        db.insertNotifications(user, "title", "body", 60L, 3, 0);
        db.insertNotifications(user, "other", "body", 120L, 1, 0);
        List<NotificationDbHelper.Notifications> rows = db.readAllNotifications(user);
        // Row order isn't fixed by the test, so the title picks out the row from the first insert.
        NotificationDbHelper.Notifications first = rows.get(0).title.equals("title") ? rows.get(0) : rows.get(1);

        // Two increments on one id take that row from 0 to 2, while the other row must stay at 0.
        db.NotificationAddCount(first.id);
        db.NotificationAddCount(first.id);

        for (NotificationDbHelper.Notifications row : db.readAllNotifications(user))
            assertEquals(row.id == first.id ? 2 : 0, row.count);
    }

    @Test
    public void lastContentOfATypeIsTheNewestOfThatType() throws InterruptedException {
        ContentDbHelper db = ContentDbHelper.getInstance(context);
        db.writeImage(user, "/old.jpg", null, null);
        // Waits just over a second, so the newer image is later by at least a whole second.
        Thread.sleep(1100);
        db.writeImage(user, "/new.jpg", null, null);
        db.writeText(user, "/text.json", "hello", 2, null);

        assertEquals("/new.jpg", db.readLastContentByType(user, ContentDbHelper.TYPE_IMAGE).path);
        assertEquals("hello", db.readLastContentByType(user, ContentDbHelper.TYPE_TEXT).text);
        // No video was written, so the lookup returns null rather than a row of another type.
        assertNull(db.readLastContentByType(user, ContentDbHelper.TYPE_VIDEO));
    }

    @Test
    public void matchesTheServerNoLongerListsLeaveTheCache() {
        MatchDbHelper db = MatchDbHelper.getInstance(context);
        for (String id : Arrays.asList("a", "b", "c"))
            db.addMatch(new MyMatch(0, user, id, "nick " + id, 1, 0, "", null, "2026-01-01 10:00:00"));
        db.addMatch(new MyMatch(0, user + "-other", "a", "nick", 1, 0, "", null, "2026-01-01 10:00:00"));

        ArrayList<MyMatch> current = new ArrayList<>();
        // The server's current list for this user holds only "b".
        current.add(new MyMatch(0, user, "b", null, 0, 0, null, null, null));
        db.checkMatches(current);

        assertEquals(1, db.getMatches(user).size());
        assertEquals("b", db.getMatches(user).get(0).matchId);
        // The other user's "a" survives because pruning goes by user as well as by id.
        assertEquals(1, db.getMatches(user + "-other").size());
    }

    @Test
    public void writesLeaveTheSharedDatabasesOpenAndAContentSerializes() throws Exception {
        ContentDbHelper contents = ContentDbHelper.getInstance(context);
        MatchDbHelper matches = MatchDbHelper.getInstance(context);
        NotificationDbHelper notifications = NotificationDbHelper.getInstance(context);
        // Each database as another thread holds it in the middle of a query.
        SQLiteDatabase[] inUse = {contents.getReadableDatabase(), matches.getReadableDatabase(), notifications.getReadableDatabase()};
        // Each write runs while a readable handle from the same helper is held, and each handle
        // must still be open afterwards.
        contents.writeText(user, "/text.json", "hello", 2, null);
        matches.addMatch(new MyMatch(0, user, "a", "nick", 1, 0, "", null, "2026-01-01 10:00:00"));
        notifications.insertNotifications(user, "title", "body", 60L, 3, 0);
        for (SQLiteDatabase db : inUse) assertTrue(db.isOpen());

        // As an intent extra or a bundle would write it.
        new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(contents.readLastContentByType(user, ContentDbHelper.TYPE_TEXT));
    }
}
