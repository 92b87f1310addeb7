/*
 * Sends one bulk destroy request per page of my own message ids in a group. Paging stops at the
 * first empty page, or after sending the first page shorter than mQueryPageSize. With 120 ids,
 * pages of 50, 50 and 20 produce three packets. With exactly 100 ids, a third query returns empty
 * and nothing more is sent.
 */
package com.view.asim.worker;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.view.asim.dbg.Log;
import com.view.asim.manager.ContacterManager;
import com.view.asim.manager.GroupManager;
import com.view.asim.manager.MessageManager;
import com.view.asim.model.Group;
import com.view.asim.utils.DateUtil;

import java.util.List;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.muc.MultiUserChat;

/**
 * 删除群会话时请求群成员删除我在该群发出的消息：按页（每页最多 mQueryPageSize 条）查出
 * 我发出的消息 id，每页发一条 bulk_remote_destroy 到群里，正文为
 * {"destroy_msgs_id_list_key":[id...]}。发送失败的交给 MessageReliabilityWorker 重发。
 */
public class SendGroupSessionDestroyHandler implements BaseHandler {
	private final int mQueryPageSize = 50;
	/**
	 * The tag is the class's full name, unlike the other handlers' short tags.
	 */
	private final String TAG = this.getClass().getName();

	private final String mWith;
	private final MultiUserChat mMuc;

	public SendGroupSessionDestroyHandler(String with) {
		mWith = with;
		Group group = GroupManager.getInstance().getGroupbySimplename(
				GroupManager.getInstance().getSimpleNameByGroupname(with));
		// With no matching group, mMuc is null and every page is queued instead of sent.
		mMuc = (group == null) ? null : group.getMuc();
	}

	@Override
	public void execute() {
		Log.d(TAG, "Handler execute, muc:" + mWith);
		// One timestamp is taken for all pages, so every packet of this run carries the same time.
		String time = DateUtil.getCurDateStr();
		// My full JID is passed as the sender filter for the id query.
		String myName = ContacterManager.getInstance().getUserMe().getJID();
		int currentPage = 1;
		List<String> ids;
		do {
			ids = MessageManager.getInstance().getMessageIdListByName(mWith, myName, currentPage,
					mQueryPageSize, "group");
			if (ids == null || ids.isEmpty()) {
				break;
			}
			Message message = new Message();
			message.setProperty("message.prop.type", "message.prop.type.ctrl");
			message.setProperty("message.prop.time", time);
			message.setProperty("message.prop.with", mWith);
			message.setProperty("message.prop.chattype", "group");
			message.setProperty("message.prop.ctrl.msgtype", "bulk_remote_destroy");
			message.setType(Message.Type.groupchat);
			message.setTo(mWith);
			JSONObject jObject = new JSONObject();
			JSONArray jArray = new JSONArray();
			jArray.addAll(ids);
			jObject.put("destroy_msgs_id_list_key", jArray);
			message.setBody(jObject.toString());
			try {
				Log.i(TAG, "bulk destroy group session with:" + mWith + ",message list:" + jObject.toJSONString());
				if (mMuc == null) {
					MessageReliabilityWorker.getInstance().addOFFLineMessage(message);
				} else {
					mMuc.sendMessage(message);
				}
			} catch (Exception e) {
				// A failed page is queued and the loop moves on to the next page, so one failure
				// does not stop the rest.
				e.printStackTrace();
				MessageReliabilityWorker.getInstance().addOFFLineMessage(message);
			}
			currentPage++;
		} while (ids.size() == mQueryPageSize);
	}
}
