/*
 * Handles a remote request to destroy the single-chat history with one contact up to a given time.
 * It pages through the stored message ids for that contact, 50 at a time. For each message it
 * stops an attachment download or deletes the attachment file, then deletes the row. After each
 * page that deleted anything, it broadcasts a receipt and refreshes the contact's notification.
 * Unread reductions and current-message flags are collected across all pages and applied to the
 * session once. A JIDRemoteDestroyEvent is then posted.
 */
package com.view.asim.worker;

import android.content.Intent;

import com.view.asim.comm.ApplicationContext;
import com.view.asim.comm.Constant;
import com.view.asim.dbg.Log;
import com.view.asim.event.JIDRemoteDestroyEvent;
import com.view.asim.manager.ContacterManager;
import com.view.asim.manager.DownloadFileManager;
import com.view.asim.manager.MessageManager;
import com.view.asim.manager.NoticeManager;
import com.view.asim.manager.SessionManager;
import com.view.asim.model.ChatMessage;
import com.view.asim.model.SessionExtension;
import com.view.asim.model.User;
import com.view.asim.utils.FileUtil;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

public class RecvRemoteDestroyMsgsByJidHandler implements BaseHandler {
	/**
	 * The loop keeps going while a query returns exactly this many ids, so a page of 50 triggers
	 * another query and a page of 37 ends it.
	 */
	private final int mQueryPageSize = 50;
	private final String TAG;

    private final String mWith;
	private String from = "";
	private String time;
	private int reduceCount;
	/**
	 * Flags for the four kinds of session current-message, in the order isCurrentMsg,
	 * isCurrentMsgSecurity, isCurrentMultiMsg, isCurrentMultiMsgSecurity, passed unchanged to
	 * updateSessionState.
	 */
	private boolean[] sessionStateList = { false, false, false, false };

	/**
	 * Receipt list rebuilt on every page: element 0 is always mWith and the ids deleted on that
	 * page follow, so a size of 1 means nothing was deleted.
	 */
	private final ArrayList<String> mIdList;

	public RecvRemoteDestroyMsgsByJidHandler(String with, String from, String time) {
		TAG = this.getClass().getName();
		mWith = with;
		mIdList = new ArrayList<String>();
		this.from = from;
		this.time = time;

	}


	@Override
	public void execute() {
		Log.d(TAG, "Handler execute");
		Log.i(TAG, "receive jid remote destroy");

		int pageCursor = 1;
		boolean isFirst = true;
		String myId = "";
		// 拿到联系人表的我的id
		User user = ContacterManager.getInstance().getUserMe();
		myId = user.getJID();

		ArrayList<String> msgIds = new ArrayList<String>();
		// isFirst forces at least one query even though msgIds starts empty.
		while (isFirst || msgIds.size() == mQueryPageSize) {
			isFirst = false;

			// 查询历史消息记录列表
			msgIds.clear();
			mIdList.clear();
			mIdList.add(mWith);
			Log.d(TAG,"recv remote destroy,with:"+myId+",src:"+mWith);
			// mWith is passed for both name arguments with the "single" type, and the received
			// time string is the cut-off.
			msgIds.addAll(MessageManager
					.getInstance()
					.getMessageIdListByNameBeforeTime(mWith, mWith, pageCursor,
							mQueryPageSize, "single", time));
			if (0 != msgIds.size()) {
				for (String id : msgIds) {
					// 删除聊天消息
					ChatMessage msg = MessageManager.getInstance()
							.getOneMessageByUniqueId(id);

					if ("file".equals(msg.getType())) { // 如果该消息为文件，则删除
						if (DownloadFileManager.getIntance()
								.isDownloading(id)) {
							// 终止
							Log.i(TAG,"stopDownloadingFile");
							DownloadFileManager.getIntance()
									.stopDownloadingFile(id);
						} else {
							Log.i(TAG,"deleteFile");
							String filePath = FileUtil.getUserFilePath()
									+ msg.getAttachment().getFilename();
							// The attachment file is deleted only when the built path passes the
							// containment check against the user file directory.
							if (RecvGroupSessionDestroyHandler.isInsideDir(FileUtil.getUserFilePath(), filePath)) {
								FileUtil.deleteFile(filePath);
							}
						}
					}

					int ret = MessageManager.getInstance()
							.delMessageByUniqueId(id);
					// A return of 1 means the row was deleted, and only then is the id reported in
					// the receipt.
					if (1 == ret) {
						mIdList.add(id);
						long premier = Long.parseLong(msg.getTimestamp());
						// Only messages at or after the session's premier time lower the unread
						// count and can set session flags; older ones are deleted without touching
						// the session.
						if (premier >= SessionManager.getInstance()
								.getPremierTime(mWith)) {
							reduceCount += 1;
							judgeSessionState(id);
						}
						Log.d(TAG, "message unique id:" + id
								+ " remote destroy seuccess.");
					} else {
						Log.d(TAG, "message unique id:" + id
								+ " remote destroy failed.");
					}
				}
			} else {
				Log.i(TAG,"destoryMsgList.size() is 0.");
				// With nothing left to delete, all four flags are still set when the session's
				// last message was received and the cut-off is not before the premier time.
				if("recv_message".equals(SessionManager.getInstance().getLastMessage(mWith).getDir())){
					if (Long.parseLong(time) >= SessionManager
							.getInstance().getPremierTime(
									mWith)) {
						for (int i = 0; i < sessionStateList.length; i++) {
							sessionStateList[i] = true;
						}
					}
				}
			}

			// One receipt per page that deleted at least one message, carrying the sender value
			// given to the constructor.
			if (mIdList.size() > 1) {
				// 如果监听到删除一条消息。就发送主机端销毁回执。
				Log.d(TAG, "send jid delete receipt action.");
				Intent mIntent = new Intent(Constant.JID_DELETE_RECEIPT_ACTION);
				mIntent.putStringArrayListExtra(
						"jid_delete_receipt_action_key", mIdList);
				mIntent.putExtra("jid_delete_receipt_fromhd", from);
				ApplicationContext.get().sendBroadcast(mIntent);
				NoticeManager.getInstance().dispatchIMMessageNotify(
						ContacterManager.getInstance().getUserIncontacters(
								mWith), true, false, false);
			} else {
				Log.d(TAG, "Do not send jid delete receipt action.");
			}
			// Deleted rows shift later rows forward, so the same page is queried again
			// until a page deletes nothing.
			if (mIdList.size() <= 1) {
				pageCursor++;
			}
		}

		// Applied once, after paging, with the totals from every page.
		updateSessionState(sessionStateList, reduceCount);
		long remotetime = -1;
		try {
			// A time that does not parse leaves the event time at -1.
			remotetime = Long.parseLong(time);
		} catch (Exception e) {
			e.printStackTrace();
		}
		EventBus.getDefault().post(
				new JIDRemoteDestroyEvent(mWith, remotetime));

	}

	/**
	 * Sets a flag when the deleted id is the session's current message of that kind, and does
	 * nothing if mWith is null or no session exists.
	 */
	private void judgeSessionState(String packetId) {
		if (null != mWith) {
			SessionExtension session = SessionManager.getInstance().getSession(
					mWith);
			if (null != session) {
				if (SessionManager.getInstance().isCurrentMsg(mWith, packetId)) {
					sessionStateList[0] = true;
				}
				if (SessionManager.getInstance().isCurrentMsgSecurity(mWith,
						packetId)) {
					sessionStateList[1] = true;
				}
				if (SessionManager.getInstance().isCurrentMultiMsg(mWith,
						packetId)) {
					sessionStateList[2] = true;
				}
				if (SessionManager.getInstance().isCurrentMultiMsgSecurity(
						mWith, packetId)) {
					sessionStateList[3] = true;
				}
			}
		}
	}

	/**
	 * booleans must hold four entries in the order documented on sessionStateList.
	 */
	private void updateSessionState(boolean[] booleans, int reduceCount) {
		SessionManager.getInstance().updateSessionUnreadCountReduce(mWith,
				reduceCount, booleans[0], booleans[1], booleans[2], booleans[3]);
	}

}
