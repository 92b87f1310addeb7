/*
 * Sends a group-chat control message of type "translate_atten_msg", whose body is the message's
 * unique id, and reports the result through the callback. The constructor finds the group by name
 * through GroupManager and keeps its MultiUserChat. execute returns UNKNOW if there is no chat. It
 * can then wait for the group to be joined, runs the inherited checkConnect, builds the message
 * and sends it. It reports NET_ERROR if anything throws and SUCCESS otherwise.
 */
package com.view.asim.worker;

import com.view.asim.callback.AsimCallBack;
import com.view.asim.dbg.Log;
import com.view.asim.manager.GroupManager;
import com.view.asim.model.Group;
import com.view.asim.utils.DateUtil;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.muc.MultiUserChat;

public class GroupMsgTranslateToAttenHandler extends SendMsg implements BaseHandler {

	private final String mUniqueId;
	private final AsimCallBack mCallBack;
	private final MultiUserChat mMuc;
	private final Group group;
	private final boolean isResendNeedwait;

	private static final String TAG = "GroupMsgTranslateToAttenHandler";

	@Override
	public void execute() {
		Log.d(TAG, "Handler execute");

		if (null == mMuc) {
			mCallBack.callBack(AsimCallBack.UNKNOW);
			return;
		}

		// Waiting happens only if the handler was built with wait set and the group is not joined
		// yet.
		if (!this.group.isJoined() && isResendNeedwait) {
			Log.d(TAG, "wait for rejion," + "message unique id:" + mUniqueId);
			// With OUT_TIME_MAX at 5, the loop ends after the fifth completed one-second sleep,
			// about five seconds. The send then goes ahead whether or not the group has joined.
			int retry = 0;
			while (!this.group.isJoined()) {
				Log.d(TAG, "group is unjion," + "message unique id:" + mUniqueId);
				try {
					Thread.sleep(1000);
					// only completed waits count towards the limit
					retry++;
					if (retry == OUT_TIME_MAX)
						break;
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		checkConnect();
		try {
			Message message = new Message();
			message.setProperty("message.prop.type",
					"message.prop.type.ctrl");
			message.setProperty("message.prop.id", mUniqueId);
			message.setProperty("message.prop.with", group.getName());
			message.setProperty("message.prop.ctrl.msgtype",
					"translate_atten_msg");

			// One clock reading feeds both the formatted date and the raw timestamp property, so
			// the two always agree.
			long time = DateUtil.getRightTime();
			message.setProperty("message.prop.time", DateUtil.getDate(time));
			message.setProperty("message.prop.timestamp", time);

			message.setType(Message.Type.groupchat);
			
			message.setTo(group.getName());
			
			message.setBody(mUniqueId);

			if (null == mMuc) {
				MessageReliabilityWorker.getInstance().addOFFLineMessage(
						message);
				return;
			}
			
			mMuc.sendMessage(message);

		} catch (Exception e) {
			e.printStackTrace();
			mCallBack.callBack(AsimCallBack.NET_ERROR);
			return;
		}

		// Reached only if sendMessage returned without throwing.
		mCallBack.callBack(AsimCallBack.SUCCESS);
	}

	public GroupMsgTranslateToAttenHandler(String uId, boolean wait,
			AsimCallBack callBack, String groupName) {

		// The same wait flag goes to SendMsg and is also kept here to control the join wait in
		// execute.
		super(wait);
		isResendNeedwait = wait;

		mUniqueId = uId;
		this.mCallBack = callBack;

		String simpleName = GroupManager.getInstance().getSimpleNameByGroupname(
				groupName);
		group = GroupManager.getInstance().getGroupbySimplename(simpleName);
		mMuc = group.getMuc();
	}

	private static final int OUT_TIME_MAX = 5;
}
