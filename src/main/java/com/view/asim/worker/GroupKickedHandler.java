/*
 * Handles the current user's removal from a group room, by kick or by quitting. It quits the group
 * locally, hides its messages, clears the room's notices, adds a notice that depends on the
 * reason, records the new group-list version and leaves the room. The refresh broadcasts and a
 * kicked GroupEvent follow even if one of those steps throws.
 */
package com.view.asim.worker;

import com.view.asim.comm.ApplicationContext;
import com.view.asim.dbg.Log;
import com.view.asim.event.GroupEvent;
import com.view.asim.manager.GroupManager;
import com.view.asim.manager.MessageManager;
import com.view.asim.manager.NoticeManager;
import com.view.asim.manager.XmppConnectionManager;
import com.view.asim.model.Group;

import de.greenrobot.event.EventBus;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smackx.muc.MultiUserChat;

public class GroupKickedHandler implements BaseHandler {

    private final XMPPConnection mConn;
    private final MultiUserChat mMuc;
    private final String groupName;
    private final String mSubject;
    private final String mReason;
    private final long mListVersionCode;

    private static final String TAG = "GroupKickedHandler";

    /**
     * The MultiUserChat is bound at construction to the connection current then.
     */
    public GroupKickedHandler(String groupName, String sub, String reason, long listVersionCode) {
        this.groupName = groupName;
        mConn = XmppConnectionManager.getInstance().getConnection();
        mMuc = new MultiUserChat(mConn, groupName);
        mSubject = sub;
        mReason = reason;
        mListVersionCode = listVersionCode;
    }

    @Override
    public void execute() {
        Log.d(TAG,"Handler execute");
        try {
            // Fetched before quitGroup runs, so the quit notice is built from the group as it
            // stood before leaving.
            Group mGroup = GroupManager.getInstance().getGroupbySimplename(groupName.split("@")[0]);
            GroupManager.getInstance().quitGroup(groupName);
            MessageManager.getInstance().hideAllMessagesByGroup(groupName);
            // Notices are cleared before the new one is added, so it survives. Only "kick" and
            // "quit" add a notice; any other reason adds none. "quit" also needs the group to have
            // been found.
            NoticeManager.getInstance().delNoticeByWith(groupName);
            if ("kick".equals(mReason)) {
                NoticeManager.getInstance().newGroupKickedNotice(mSubject, groupName, mReason);
            } else if ("quit".equals(mReason)){
                if (mGroup != null) {
                    NoticeManager.getInstance().newGroupQuitNotice(mGroup);
                }

            }
            GroupManager.getInstance().updateGroupsListSyncInfo(mListVersionCode);
            mMuc.leave();
        } catch (Exception e) {
            e.printStackTrace();
        }
        ApplicationContext.sendRefreshGroupInfoBrocast(null);
        ApplicationContext.sendRefreshGroupListBrocast();
        ApplicationContext.sendRefreshMsgBrocast();
        ApplicationContext.sendRefreshContactsBrocast();
        EventBus.getDefault().post(new GroupEvent(groupName.split("@")[0], GroupEvent.BE_KICKED));


    }
}
