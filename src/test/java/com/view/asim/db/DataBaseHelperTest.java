/*
 * Exercises DataBaseHelper directly, with row values shaped like those the managers store. One
 * test fills im_msg_his through saveMessage and then uses the query, count, update, hide and
 * delete calls on it. The other covers key lookups, list inserts and list updates on the
 * simple_data and groups tables. Each test gets the shared helper in setUp and releases it in
 * tearDown, and each expects its tables to start empty.
 */
package com.view.asim.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;

import com.view.asim.comm.ApplicationContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/** The schema and the helper calls of the managers, against an in-memory database. */
@RunWith(RobolectricTestRunner.class)
public class DataBaseHelperTest {

    private DataBaseHelper helper;

    /**
     * Reads unique_id by column name, so it works with select * whatever the column order.
     */
    private final DataBaseHelper.RowMapper<String> uniqueIdMapper = new DataBaseHelper.RowMapper<String>() {
        @Override
        public String mapRow(Cursor cursor, int index) {
            return cursor.getString(cursor.getColumnIndex("unique_id"));
        }
    };

    @Before
    public void setUp() {
        ApplicationContext.getInstance().init(RuntimeEnvironment.getApplication());
        // The null argument is passed as the managers' tests pass it; ApplicationContext has been
        // initialised on the line before.
        helper = DataBaseHelper.getInstance(null, DataBaseHelper.DB_VERSION);
    }

    @After
    public void tearDown() {
        // Releasing the shared helper keeps this test's rows out of the next test.
        DataBaseHelper.destroy();
    }

    /**
     * Builds one received text message; the timestamp is stored as a string and seq_no as a
     * number. Returns the row id from insert.
     */
    private long saveMessage(String uniqueId, String with, String src, String chatType, long timestamp, long seqNo) {
        ContentValues cv = new ContentValues();
        cv.put("unique_id", uniqueId);
        cv.put("status", "success");
        cv.put("readStatus", "unread");
        cv.put("content", "hello " + uniqueId);
        cv.put("with", with);
        cv.put("src", src);
        cv.put("type", "text");
        cv.put("dir", "recv_message");
        cv.put("chatType", chatType);
        cv.put("security", "plain");
        cv.put("destroy", "never_burn");
        cv.put("timestamp", "" + timestamp);
        cv.put("seq_no", seqNo);
        return helper.insert("im_msg_his", cv);
    }

    @Test
    public void messagesAreStoredQueriedUpdatedHiddenAndDeleted() {
        // insert returns the new row id, which is positive on success.
        assertTrue(saveMessage("m2", "g1@muc", "u2@im", "group", 1700000002000L, 9) > 0);
        // m1 has the earlier timestamp but the higher seq_no, so sorting by timestamp and taking
        // the maximum seq_no pick different rows.
        saveMessage("m1", "g1@muc", "u3@im", "group", 1700000001000L, 10);
        saveMessage("m3", "u4@im", "u4@im", "single", 1700000003000L, 3);

        // ordered by timestamp, as the chat screens load a session
        List<String> ids = helper.queryForList(uniqueIdMapper,
                "select * from im_msg_his where with=? order by timestamp asc", new String[] {"g1@muc"});
        // m1 (…1000) sorts before m2 (…2000); both timestamps are strings of the same length, so
        // string order matches numeric order.
        assertEquals(Arrays.asList("m1", "m2"), ids);
        // Both group rows in g1@muc are unread and not hidden, so the count is 2; m3 belongs to
        // another session.
        assertEquals(2, helper.getCount("select _id from im_msg_his where readStatus=? and with=? and status<>? and chatType=?",
                new String[] {"unread", "g1@muc", "hide", "group"}));

        ContentValues read = new ContentValues();
        read.put("readStatus", "read");
        // update returns the number of rows it changed: one, for unique_id m1.
        assertEquals(1, helper.update("im_msg_his", read, "unique_id=?", new String[] {"m1"}));
        assertEquals("read", helper.queryForObject(new DataBaseHelper.RowMapper<String>() {
            @Override
            public String mapRow(Cursor cursor, int index) {
                return cursor.getString(cursor.getColumnIndex("readStatus"));
            }
        }, "select readStatus from im_msg_his where unique_id=?", new String[] {"m1"}));
        // queryForObject returns null when no row matches.
        assertNull(helper.queryForObject(uniqueIdMapper, "select * from im_msg_his where unique_id=?", new String[] {"none"}));

        // the preload query keyed by "with"; the highest seq_no per session
        HashMap<String, Long> seq = helper.queryForHashMap(new DataBaseHelper.RowMapper<Long>() {
            @Override
            public Long mapRow(Cursor cursor, int index) {
                return cursor.getLong(cursor.getColumnIndex("seq_no"));
            }
        }, "SELECT MAX(seq_no) AS seq_no,with FROM im_msg_his WHERE  status<>\"hide\" GROUP BY WITH ORDER BY seq_no DESC", null, "with");
        // Results are keyed by the "with" column: g1@muc holds seq_no 9 and 10, so its maximum is
        // 10; u4@im has only 3.
        assertEquals(Long.valueOf(10), seq.get("g1@muc"));
        assertEquals(Long.valueOf(3), seq.get("u4@im"));

        // members removed from a group: their messages are hidden
        HashMap<String, ArrayList<String>> gone = new HashMap<String, ArrayList<String>>();
        // Maps a group to the members who left it; m1, sent by u3@im in g1@muc, is hidden, and m2
        // from u2@im stays visible.
        gone.put("g1@muc", new ArrayList<String>(Arrays.asList("u3@im")));
        helper.hideMessage(gone);
        assertEquals(Arrays.asList("m2"), helper.queryForList(uniqueIdMapper,
                "select * from im_msg_his where with=? and status!=?", new String[] {"g1@muc", "hide"}));

        // The clause is applied once for each value, which removes m1 and m3 and leaves m2.
        helper.deleteByConditions("im_msg_his", "unique_id=?", Arrays.asList("m1", "m3"));
        assertEquals(Arrays.asList("m2"), helper.queryForList(uniqueIdMapper, "select * from im_msg_his", null));
        // deleteByCondition returns the number of rows it deleted: only m2 was left in g1@muc.
        assertEquals(1, helper.deleteByCondition("im_msg_his", "with=?", new String[] {"g1@muc"}));
        assertEquals(0, helper.getCount("select _id from im_msg_his", null));
    }

    @Test
    public void upsertsOfTheOtherTablesFindTheirRows() {
        ContentValues check = new ContentValues();
        check.put("key", "check_sync");
        check.put("value", 1700000000000L);
        // isExistsByField reports whether any row has the given value in the named column.
        assertFalse(helper.isExistsByField("simple_data", "key", "check_sync"));
        helper.insert("simple_data", check);
        assertTrue(helper.isExistsByField("simple_data", "key", "check_sync"));

        ContentValues g1 = new ContentValues();
        g1.put("group_name", "u1_100@muc");
        g1.put("group_simplename", "u1_100");
        ContentValues g2 = new ContentValues();
        g2.put("group_name", "u1_101@muc");
        g2.put("group_simplename", "u1_101");
        // Inserts both group rows in a single call.
        helper.insert("groups", Arrays.asList(g1, g2));
        ContentValues nick1 = new ContentValues();
        nick1.put("group_nickname", "A");
        ContentValues nick2 = new ContentValues();
        nick2.put("group_nickname", "B");
        ArrayList<String[]> where = new ArrayList<String[]>();
        where.add(new String[] {"u1_100"});
        where.add(new String[] {"u1_101"});
        // The i-th values are paired with the i-th where arguments: u1_100 gets nickname A and
        // u1_101 gets B.
        helper.update("groups", Arrays.asList(nick1, nick2), "group_simplename=?", where);
        assertEquals(Arrays.asList("A", "B"), helper.queryForList(new DataBaseHelper.RowMapper<String>() {
            @Override
            public String mapRow(Cursor cursor, int index) {
                return cursor.getString(cursor.getColumnIndex("group_nickname"));
            }
        }, "select * from groups order by group_simplename", null));

        // Deletes every row whose group_simplename equals one of the listed values.
        helper.deleteByField("groups", "group_simplename", Arrays.asList("u1_100", "u1_101"));
        assertFalse(helper.isExistsByField("groups", "group_simplename", "u1_100"));
    }
}
