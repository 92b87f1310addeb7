/*
 * Checks the unread counts that the SessionManager singleton builds from the stored messages and
 * then changes as messages arrive, are read or are destroyed. setUp stores six messages across
 * three sessions before calling sessions.init, so the starting counts come from the table. Bob has
 * two unread received messages, the room has one, and Carol has only a sent one. tearDown destroys
 * the sessions before the database, so the next test rebuilds its counts from a fresh table.
 */
package com.view.asim.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;

import com.view.asim.comm.ApplicationContext;
import com.view.asim.db.DataBaseHelper;
import com.view.asim.model.ChatHisBean;
import com.view.asim.model.ChatMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/** Unread counts of chat sessions: from the stored messages, new messages, read resets and destroys. */
@RunWith(RobolectricTestRunner.class)
public class SessionManagerTest {

    private static final String BOB = "u2@im.test";
    private static final String ROOM = "g1@conference.im.test";
    private static final String CAROL = "u3@im.test";

    private DataBaseHelper helper;
    private final SessionManager sessions = SessionManager.getInstance();

    @Before
    public void setUp() {
        ApplicationContext.getInstance().init(RuntimeEnvironment.getApplication());
        helper = DataBaseHelper.getInstance(null, DataBaseHelper.DB_VERSION);
        MessageManager.getInstance().init(helper);
        // Bob: b1 and b2 are received and unread (count 2), b3 was read and b4 was sent; the
        // newest stored time is 1300.
        store("b1", BOB, "recv_message", "unread", "single", 1000);
        store("b2", BOB, "recv_message", "unread", "single", 1100);
        store("b3", BOB, "recv_message", "read", "single", 1200);
        store("b4", BOB, "send_message", "read", "single", 1300);
        // The room's one unread message at 1400 is the newest stored row of all.
        store("g1", ROOM, "recv_message", "unread", "group", 1400);
        store("c1", CAROL, "send_message", "read", "single", 900);
        // init runs after the rows exist, so it counts them when it builds the sessions.
        sessions.init(helper);
    }

    @After
    public void tearDown() {
        // The singleton's counts are cleared before the database goes, so a later init starts
        // over.
        sessions.destroy();
        DataBaseHelper.destroy();
    }

    /**
     * Sent rows carry the user's own JID as src and received rows the peer's; seq_no is always 0.
     */
    private void store(String uid, String with, String dir, String readStatus, String chatType, long timestamp) {
        ContentValues cv = new ContentValues();
        cv.put("unique_id", uid);
        cv.put("status", "success");
        cv.put("readStatus", readStatus);
        cv.put("content", "text " + uid);
        cv.put("with", with);
        cv.put("src", "send_message".equals(dir) ? "u1@im.test" : with);
        cv.put("type", "text");
        cv.put("dir", dir);
        cv.put("chatType", chatType);
        cv.put("security", "plain");
        cv.put("destroy", "never_burn");
        cv.put("timestamp", "" + timestamp);
        cv.put("seq_no", 0);
        helper.insert("im_msg_his", cv);
    }

    /**
     * Received messages are unread and sent ones read; every message is a single-chat plain text.
     */
    private static ChatMessage message(String uid, String with, String dir, long timestamp) {
        ChatMessage msg = new ChatMessage();
        msg.setUniqueId(uid);
        msg.setWith(with);
        msg.setFrom("recv_message".equals(dir) ? with : "u1@im.test");
        msg.setDir(dir);
        msg.setReadStatus("recv_message".equals(dir) ? "unread" : "read");
        msg.setChatType("single");
        msg.setSecurity("plain");
        msg.setType("text");
        msg.setTimestamp("" + timestamp);
        return msg;
    }

    @Test
    public void unreadCountsComeFromReceivedUnreadMessagesAndNewOnes() {
        assertEquals(2, sessions.getSession(BOB).getUnread());
        assertEquals(1, sessions.getSession(ROOM).getUnread());
        assertEquals(0, sessions.getSession(CAROL).getUnread());

        // A received message raises Bob's count from 2 to 3; a sent message to Carol leaves her
        // count at 0.
        sessions.updateSessionUnreadCountbyDefault(message("b5", BOB, "recv_message", 1500));
        sessions.updateSessionUnreadCountbyDefault(message("c2", CAROL, "send_message", 1600));
        assertEquals(3, sessions.getSession(BOB).getUnread());
        assertEquals(0, sessions.getSession(CAROL).getUnread());
        assertTrue(sessions.isCurrentMsgSecurity(BOB, "b5"));

        // the session list: newest last message first, each with its unread count
        Map<String, Integer> unread = new LinkedHashMap<String, Integer>();
        // The expected order ROOM (1400), BOB (1300), CAROL (900) matches the stored rows only: b5
        // at 1500 and c2 at 1600 were counted but not stored, so they do not move Bob or Carol up.
        for (ChatHisBean b : sessions.getRecentSession()) {
            unread.put(b.getWith(), b.getUnreadCount());
        }
        // retainAll keeps the insertion order and drops any other session the list may hold.
        unread.keySet().retainAll(Arrays.asList(BOB, ROOM, CAROL));
        assertEquals(Arrays.asList(ROOM, BOB, CAROL), new ArrayList<String>(unread.keySet()));
        assertEquals(Integer.valueOf(3), unread.get(BOB));
        assertEquals(Integer.valueOf(1), unread.get(ROOM));
        assertEquals(Integer.valueOf(0), unread.get(CAROL));
    }

    @Test
    public void destroyedMessagesLowerTheCountOnlyWhenTheyArrivedAfterTheLastReset() {
        // The count is set to 0 and 2000 is recorded as the reset time that getPremierTime
        // returns.
        sessions.updateSessionUnreadCountbyWith(BOB, 0, "2000");
        assertEquals(0, sessions.getSession(BOB).getUnread());
        assertEquals(2000L, sessions.getPremierTime(BOB));

        sessions.updateSessionUnreadCountbyDefault(message("b5", BOB, "recv_message", 3000));
        // With 1 and no time, the count goes from 1 (after b5) to 2, so here the value is added to
        // the count.
        sessions.updateSessionUnreadCountbyWith(BOB, 1, null);
        assertEquals(2, sessions.getSession(BOB).getUnread());

        // read before the reset: no change
        sessions.updateSessionUnreadCountReducebyDefault(BOB, "1100", "b2");
        assertEquals(2, sessions.getSession(BOB).getUnread());
        // arrived after the reset: counted down, never below zero
        sessions.updateSessionUnreadCountReducebyDefault(BOB, "3000", "b5");
        sessions.updateSessionUnreadCountReduce(BOB, 5, false, false, false, false);
        assertEquals(0, sessions.getSession(BOB).getUnread());
    }
}
