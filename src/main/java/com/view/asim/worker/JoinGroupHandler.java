package com.view.asim.worker;

import com.view.asim.R;
import com.view.asim.comm.ApplicationContext;
import com.view.asim.dbg.Log;
import com.view.asim.manager.AppConfigManager;
import com.view.asim.manager.GroupManager;
import com.view.asim.manager.MessageManager;
import com.view.asim.manager.NoticeManager;
import com.view.asim.manager.XmppConnectionManager;
import com.view.asim.model.Group;
import com.view.asim.utils.DateUtil;
import com.view.asim.utils.StringUtil;

import java.util.Date;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smackx.muc.MultiUserChat;

/**
 * Handles an invite to a room. groupName is the full room address; local lookups use only the part
 * before the first "@".
 */
public class JoinGroupHandler implements BaseHandler {

	private final String groupName;
	private final boolean getHistoryMsg;
	private final XMPPConnection mConn;
	private final long mJoinTime;
	private final MultiUserChat mMuc;

	private static final String TAG = "JoinGroupHandler";

	@Override
	public void execute() {
		Log.d(TAG, "Handler execute");

		try {

			// room already in the local group list: only record the invite notice
			if (GroupManager.getInstance().isGroupExist(groupName.split("@")[0])) {

				Log.i(TAG, "recv invite from room " + groupName
						+ " which is in my group list.");

				Group g = GroupManager.getInstance().getGroupbySimplename(
						groupName.split("@")[0]);
				// An owner gets no notice. Others get one only when no "group_invited_notify"
				// notice exists yet, so repeated offline invites don't duplicate it. g may be null
				// here; both helpers handle that.
				if (g != null
						&& g.isOwner(AppConfigManager.getInstance()
								.getUsername())) {
					Log.w(TAG, "i'm in this room,and i'm owner");
				} else {
					if (!NoticeManager.getInstance().isNoticeExists(groupName,
							"group_invited_notify", null, null)) {
						saveInviteNoice(groupName, null);
						genereateNoticeMessage(g);
					} else {
						Log.w(TAG, "recv off-line-invite-msg,and notice exist");
					}
				}
			} else {
				// hide all messages belonging to this group
				MessageManager.getInstance().hideAllMessagesByGroup(groupName);

				// synchronize my inner group list with the server
				int ret = GroupManager.getInstance().startSyncGroupList();
				// A non-zero result means the sync failed: nothing is joined and no notice is
				// saved.
				if (ret != 0) {
					Log.w(TAG,
							"some guy invite me into a group but some error happened");
				} else {
					Group aGroup = GroupManager.getInstance()
							.getGroupbySimplename(groupName.split("@")[0]);
					if (aGroup == null) {
						Log.w(TAG, "group:" + groupName + " not in groups");
					} else {
						saveInviteNoice(groupName, aGroup);
						genereateNoticeMessage(aGroup);

						ApplicationContext.sendRefreshGroupInfoBrocast(null);
						ApplicationContext.sendRefreshGroupListBrocast();
						ApplicationContext.sendRefreshContactsBrocast();

						// Join mode: history off and mJoinTime -1 means no history; history off
						// with a time means history since that time; history on always asks for
						// the last 60000 ms, ignoring mJoinTime.
						if (false == getHistoryMsg) {
							Date dt = null;
							if (mJoinTime != -1) {
								dt = new Date(mJoinTime);
								// history messages since specific time
								GroupManager.getInstance().joinWithSince(mMuc,
										dt);
							} else {
								// no history messages,just join
								GroupManager.getInstance().joinWithoutHistory(
										mMuc);
							}

						} else {
							// history msg from xmpp server in last one minute
							GroupManager.getInstance().joinWithHistory(mMuc,
									60000);
						}

						// Set only after the join call returns; an exception from the join leaves
						// the group unjoined.
						aGroup.setJoined(true);
					}
				}
			}
		} catch (XMPPException e) {
			e.printStackTrace();
			XMPPError xe = e.getXMPPError();
			if (xe != null) {
				// 404 is ignored. 999 removes the group, but only if GroupManager holds it. Any
				// other code is only logged.
				if (xe.getCode() == 404) {
					Log.w(TAG, "the room " + groupName
							+ " does not exists on server, "
							+ "ignore the invalid invite msg");
				} else if (xe.getCode() == 999) {
					Log.w(TAG, "the room " + groupName
							+ " is invalid on server with null description");
					if (GroupManager
							.getInstance()
							.groupExistsInGroupmanagerBySimplename(
									GroupManager.getInstance()
											.getSimpleNameByGroupname(groupName))) {
						GroupManager.getInstance().destroyOneGroup(groupName);
					}
				}
			} else {
				Log.w(TAG, "e.getXMPPError() is null " + " UNKNOWN_ERROR");
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.w(TAG, "encounter excp in join");
		}
	}

	/**
	 * joinTime is in epoch milliseconds, -1 for none. It picks the join mode and, when not -1, is
	 * also the time of the invite tip message.
	 */
	public JoinGroupHandler(String groupName, boolean getHistoryMsg,
			long joinTime) {

		this.groupName = groupName;
		mConn = XmppConnectionManager.getInstance().getConnection();
		// Built from the connection current at construction, not at execute.
		mMuc = new MultiUserChat(mConn, this.groupName);
		this.getHistoryMsg = getHistoryMsg;
		mJoinTime = joinTime;
	}

	private void saveInviteNoice(String groupName, Group notifyGroup) {

		String myName = AppConfigManager.getInstance().getUsername();
		String owner = "";

		if (notifyGroup != null) {
			owner = notifyGroup.getOwner();

			// if the group's owner is equal to me
			if (myName.equals(owner)) {
				// notice about group create
				NoticeManager.getInstance().newGroupCreateNotice(notifyGroup);
			} else {
				// notice about i'm invited
				NoticeManager.getInstance().newGroupInvitedNotice(notifyGroup);
			}

		} else {
			Group ownGroup = GroupManager.getInstance().getGroupbySimplename(
					groupName.split("@")[0]);

			if (ownGroup != null) {
				owner = ownGroup.getOwner();

				// if the group's owner is equal to me
				if (myName.equals(owner)) {
					// notice about group create
					NoticeManager.getInstance().newGroupCreateNotice(ownGroup);
				} else {
					// notice about i'm invited
					NoticeManager.getInstance().newGroupInvitedNotice(ownGroup);
				}

			} else {
				Log.w(TAG, "group is null do not notify");
			}
		}
	}

	/**
	 * The owner's tip is stamped with the current time. The invitee's tip is the owner's display
	 * name, two fixed strings and the other members' nicknames, stamped with mJoinTime, or with the
	 * current time when mJoinTime is -1.
	 */
	private void genereateNoticeMessage(Group g) {

		if (g == null) {
			Log.w(TAG, "g is null");
			return;
		}

		String myName = AppConfigManager.getInstance().getUsername();
		String owner = g.getOwner();
		StringBuilder sb = new StringBuilder();

		if (myName.equals(owner)) {
			String content = StringUtil.generateGroupTipsContent(
					R.string.you_create_group, g.getName(), null);
			MessageManager.getInstance().generateOneTipsMessage(
					StringUtil.getJidByName(g.getOwner()), g.getName(),
					"group", "recv_message", DateUtil.getRightTime(), content,
					false);
		} else {
			sb.append(g.getMemberByName(g.getOwner()).getDisplayName() + " ");
			sb.append(ApplicationContext.get().getString(
					R.string.x_invite_you_into_group));
			sb.append(ApplicationContext.get().getString(
					R.string.x_inlcude_x));
			sb.append(StringUtil.generateGroupMemberNicknameExceptForMe(groupName));

			long time = (mJoinTime != -1) ? mJoinTime : DateUtil.getRightTime();
			MessageManager.getInstance().generateOneTipsMessage(
					StringUtil.getJidByName(g.getOwner()), groupName, "group",
					"recv_message", time, sb.toString(), false);
		}
	}
}
