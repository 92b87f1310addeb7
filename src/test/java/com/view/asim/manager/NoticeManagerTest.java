/*
 * Tests the NoticeManager singleton against a fresh database given to it in setUp. An incoming
 * friend request is stored under the sender's bare JID, counted as unread, listed under the friend
 * category and broadcast. A request of one's own replaces any earlier one for the same user, is
 * not counted as unread, and moves to complete. A group join request from a stranger who is held
 * in memory is written with his nickname.
 */
package com.view.asim.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.view.asim.comm.ApplicationContext;
import com.view.asim.comm.Constant;
import com.view.asim.db.DataBaseHelper;
import com.view.asim.model.Group;
import com.view.asim.model.Notice;
import com.view.asim.model.User;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** Friend requests in the notice table: stored, listed, counted while unread, and completed; a request to join my group. */
@RunWith(RobolectricTestRunner.class)
public class NoticeManagerTest {

    private final NoticeManager notices = NoticeManager.getInstance();

    @Before
    public void setUp() {
        ApplicationContext.getInstance().init(RuntimeEnvironment.getApplication());
        // The manager is re-initialised with each test's fresh helper, because the previous helper
        // is destroyed in tearDown.
        notices.init(DataBaseHelper.getInstance(null, DataBaseHelper.DB_VERSION));
    }

    @After
    public void tearDown() {
        DataBaseHelper.destroy();
    }

    @Test
    public void incomingFriendRequestIsStoredUnreadCountedAndAnnounced() {
        long id = notices.newFriendAddRequestNotice("u2@im.test/phone", "hello");

        List<Notice> stored = notices.getNoticeByWith("u2@im.test");
        assertEquals(1, stored.size());
        Notice n = stored.get(0);
        // The notice id is the row id returned here, in string form.
        assertEquals("" + id, n.getId());
        assertEquals("add_friend_notify", n.getType());
        assertEquals("add_request", n.getStatus());
        assertEquals("hello", n.getContent());
        assertEquals(1, notices.getUnreadNoticeCount());
        // The request appears in the friend category and not in the group one.
        assertEquals(1, notices.getAllNoticeListByDispStatus("display", "friend", 1, 10).size());
        assertEquals(0, notices.getAllNoticeListByDispStatus("display", "group", 1, 10).size());

        // Only the last ROSTER_SUBSCRIPTION broadcast decides the result; its "aim_notify" notice
        // must carry the bare JID.
        boolean announced = false;
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (Constant.ROSTER_SUBSCRIPTION.equals(intent.getAction())) {
                announced = "u2@im.test".equals(((Notice) intent.getParcelableExtra("aim_notify")).getWith());
            }
        }
        assertTrue(announced);

        // Marking the notice read lowers the unread count from 1 to 0.
        notices.updateReadStatusById(n.getId(), "read");
        assertEquals(0, notices.getUnreadNoticeCount());
    }

    @Test
    public void ownRequestReplacesTheOldOneAndCompletesWhenAccepted() {
        User bob = new User();
        bob.setName("u3");
        bob.setJID("u3@im.test");
        bob.setNickName("Bob");
        notices.newAddFriendRequestNotice(bob);
        // The second request for the same user replaces the first, so a single row remains.
        notices.newAddFriendRequestNotice(bob);

        List<Notice> stored = notices.getNoticeByWith("u3@im.test");
        assertEquals(1, stored.size());
        assertEquals("wait_accept", stored.get(0).getStatus());
        // A request sent by the user is not counted as unread.
        assertEquals(0, notices.getUnreadNoticeCount());

        // The status changes only on the row that matches both the JID and the old status
        // wait_accept.
        notices.updateAddFriendNotice("u3@im.test", "wait_accept", "complete");
        assertEquals("complete", notices.getNoticeById(stored.get(0).getId()).getStatus());
    }

    @Test
    public void aStrangersRequestToJoinMyGroupNamesHimByHisNickname() {
        User dan = new User();
        dan.setName("u5");
        dan.setNickName("Dan");
        // With the stranger held in memory, the notice text can use his nickname.
        ContacterManager.getInstance().addOneStrangerIntoRam(dan); // as the request's receiver fetched him
        notices.newGroupRequestNotice2(new Group("g1@conference.im.test"), "u5", "hi");

        // The text opens with the nickname "Dan", not the name "u5", and ends with the request
        // message "hi".
        assertEquals("Dan 申请加入群组 hi", notices.getNoticeByWith("g1@conference.im.test").get(0).getContent());
    }
}
