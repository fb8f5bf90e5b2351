/*
 * Runs DatabaseHelper against Robolectric's SQLite. It checks that tables dropped from under it
 * are recreated on the next write, that repeated updates keep one row per key, and that the
 * message query filters by player and by age in days.
 */
package com.alrorex;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import com.alrorex.helper.DatabaseHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCloseGuard;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {
    private DatabaseHelper db;

    @Before
    public void setUp() {
        db = new DatabaseHelper(RuntimeEnvironment.getApplication());
    }

    /**
     * Returns the first column of the first row, for single-value queries such as COUNT(*).
     */
    private int count(String sql) {
        Cursor c = db.execute(sql);
        c.moveToFirst();
        return c.getInt(0);
    }

    @Test
    public void missingTablesAreRecreated() {
        // Both tables are dropped, so the next write and insert must recreate them rather than
        // fail.
        db.execSQL("DROP TABLE key_value_pairs");
        db.execSQL("DROP TABLE message_table");
        db.updateValueByKey("k", "v");
        assertEquals("v", db.getValueByKey("k"));
        db.insertMessage("a", "me", "hi", 1);
        assertEquals(1, db.getMessageByPlayerId("a", 1).getCount());
    }

    @Test
    public void updateOrInsertKeepsOneRowPerKey() {
        db.updateValueByKey("k", "1");
        db.updateValueByKey("k", "2");
        // a look-up leaves no cursor open
        int open = ShadowCloseGuard.getErrors().size();
        assertEquals("2", db.getValueByKey("k"));
        assertEquals(open, ShadowCloseGuard.getErrors().size());
        assertEquals(1, count("SELECT COUNT(*) FROM key_value_pairs WHERE keyname='k'"));
        // A key that was never stored reads as null, not as an empty string.
        assertEquals(null, db.getValueByKey("none"));
    }

    @Test
    public void messagesOfAPlayerWithinDays() {
        db.insertMessage("a", "me", "old", 1);
        // Moves the first message back ten days (86400000 ms per day), outside the 7-day window
        // but inside the 14-day one.
        db.execSQL("UPDATE message_table SET _at=_at-10*86400000");
        db.insertMessage("a", "me", "from a", 1);
        db.insertMessage("me", "a", "to a", 0);
        db.insertMessage("b", "me", "from b", 1);
        Cursor week = db.getMessageByPlayerId("a", 7);
        // Both directions of a's conversation within 7 days count, giving 2. The old message and
        // b's message are excluded.
        assertEquals(2, week.getCount());
        week.moveToFirst();
        assertEquals("from a", week.getString(4));
        assertEquals(3, db.getMessageByPlayerId("a", 14).getCount());
        // The last argument of insertMessage becomes _isread, and three of the inserts pass 1.
        assertEquals(3, count("SELECT COUNT(*) FROM message_table WHERE _isread=1"));
    }
}
