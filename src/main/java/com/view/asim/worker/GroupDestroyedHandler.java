/*
 * Handles notice that a group room was destroyed. If the group is in the local list, it quits the
 * group, replaces the room's notices with a destroyed notice, hides its messages, records the new
 * group-list version and leaves the room. After that path, even when a step throws, it sends
 * refresh broadcasts and posts a dissolved GroupEvent on the EventBus. For an unknown group it
 * only adds the destroyed notice and returns before any broadcast or event.
 */
package com.view.asim.worker;

import com.view.asim.comm.ApplicationContext;
import com.view.asim.dbg.Log;
import com.view.asim.event.GroupEvent;
import com.view.asim.manager.ContacterManager;
import com.view.asim.manager.GroupManager;
import com.view.asim.manager.MessageManager;
import com.view.asim.manager.NoticeManager;
import com.view.asim.manager.XmppConnectionManager;

import de.greenrobot.event.EventBus;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smackx.muc.MultiUserChat;

public class GroupDestroyedHandler implements BaseHandler {

    private final XMPPConnection mConn;
    private final MultiUserChat mMuc;

    private final String mSub;
    private final String mReason;
    private final long mListVersionCode;

    private static final String TAG = "GroupDestroyedHandler";

    private final String groupName;

    /**
     * The MultiUserChat is opened at construction time on the connection current then, so execute
     * leaves the room through that connection.
     */
    public GroupDestroyedHandler(String htmlGroupName, String subject, String reason, long listVersionCode) {
        groupName = htmlGroupName;
        mConn = XmppConnectionManager.getInstance().getConnection();
        mMuc = new MultiUserChat(mConn, htmlGroupName);
        mSub = subject;
        mReason = reason;
        mListVersionCode = listVersionCode;
    }

    @Override
    public void execute() {
        Log.d(TAG,"Handler execute");
        final String groupSimpleName = groupName.split("@")[0];

        try {
            if (!GroupManager.getInstance().isGroupExist(groupSimpleName)) {
                Log.i(TAG,"recv destroy from room " + groupName + " which is not in my group list(" + ContacterManager
                        .getInstance().getUserMe() + ", ignore the destroy ctrl msg.");
                NoticeManager.getInstance().newGroupDestroyedNotice(mSub, groupName, mReason);
                return;
            }
            GroupManager.getInstance().quitGroup(groupName);
            // Existing notices for the room are deleted before the destroyed notice is added, so
            // the new notice is not removed along with them.
            NoticeManager.getInstance().delNoticeByWith(groupName);
            NoticeManager.getInstance().newGroupDestroyedNotice(mSub, groupName, mReason);
            MessageManager.getInstance().hideAllMessagesByGroup(groupName);
            GroupManager.getInstance().updateGroupsListSyncInfo(mListVersionCode);
            mMuc.leave();
        } catch (Exception e) {
            e.printStackTrace();
        }
        ApplicationContext.sendRefreshNoticeBrocast();
        ApplicationContext.sendRefreshGroupInfoBrocast(null);
        ApplicationContext.sendRefreshGroupListBrocast();
        ApplicationContext.sendRefreshMsgBrocast();
        ApplicationContext.sendRefreshContactsBrocast();
        EventBus.getDefault().post(new GroupEvent(groupName.split("@")[0], GroupEvent.BE_DISSOLVED));
    }
}
