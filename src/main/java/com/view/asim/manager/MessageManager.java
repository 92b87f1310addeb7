package com.view.asim.manager;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.alibaba.fastjson.JSONArray;
import com.asim.protobuf.Akeychat;
import com.view.asim.db.DataBaseHelper;
import com.view.asim.dbg.Log;
import com.view.asim.model.ChatHisBean;
import com.view.asim.model.ChatMessage;
import com.view.asim.utils.StringUtil;
import com.view.asim.worker.Worker;

import de.greenrobot.event.EventBus;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.PriorityBlockingQueue;
import rx.Subscription;

public class MessageManager {

	protected final static String TAG = "MessageManager";

	public static class PreLoadMsgBean {
		public static String STATE_PREPARED = "prepared";
		public static String STATE_FETCHING = "fetching";
		public static String STATE_FINISHED = "finished";

		public long localLastSeqNO = 0;

		private static int MAX_PRIORITY = 100;
		/**
		 * Starts at MAX_PRIORITY (100) and only decreases through reducePriority; access goes
		 * through synchronized static methods.
		 */
		private static volatile int currentCursor = MAX_PRIORITY;

		public synchronized static void reducePriority() {
			currentCursor--;
		}

		public synchronized static int getCurrentPriority() {
			return currentCursor;
		}

		public String state;
		public int priority;
		public Akeychat.ChatSessionInfo sessionInfo;
		public int unread;
	}

	private DataBaseHelper mReadDBHelper = null;

	private boolean mDBHelperIsInit = false;

	/** 预加载用户的聊天历史，按照优先级排列 */
	private static PriorityBlockingQueue<PreLoadMsgBean> mPreloadQueue;

	private static Subscription mPreloadSub;
	private Worker dbWork = null;

	private List<ChatHisBean> mChatSessionBeans = null; // 缓存为UI呈现的session信息

	private MessageManager() {
		EventBus.getDefault().register(this);
		mDBHelperIsInit = false;

		dbWork = new Worker();
		dbWork.initilize("MessageManager dbWork");
	}

	/**
	 * Holder class: the instance is created on the first getInstance call, and class
	 * initialisation makes that creation thread-safe.
	 */
	private static class Loader {
		static MessageManager INSTANCE = new MessageManager();
	}

	public static MessageManager getInstance() {
		return Loader.INSTANCE;
	}

	public void destroy() {
		if (dbWork != null) {
			Log.d(TAG, "dbWork destroy");
			dbWork.destroy();
			dbWork = null;
		}

		if (mReadDBHelper != null) {
			mReadDBHelper.closeDatabase(null);
			mReadDBHelper = null;
		}

		// The singleton instance lives on after destroy, so init must be called before it is used
		// again.
		EventBus.getDefault().unregister(this);

		mDBHelperIsInit = false;
	}

	public void init(DataBaseHelper readHelper) {
		this.mReadDBHelper = readHelper;
		mDBHelperIsInit = true;

		// The worker is rebuilt only after destroy cleared it, and only once contacts are loaded.
		if (ContacterManager.getInstance().getContacters() == null) {
			Log.w(TAG, "do not initialize worker");
		} else if (dbWork == null) {
			dbWork = new Worker();
			dbWork.initilize("MessageManager dbWork");
		}
	}

	public void initTempSessionData() {
		Log.i(TAG, "start init chat session data");
		mChatSessionBeans = getRecentContactsWithLastMsg();
		Log.i(TAG, "end init chat session data,is null:"
				+ (mChatSessionBeans == null));
	}

	public boolean isInit() {
		// Ready only when the flag is set and a helper is present.
		boolean isInit = mDBHelperIsInit;
		isInit = ((mReadDBHelper == null) ? false : isInit);
		return isInit;
	}

	protected List<String> getAllUsersFromMessages() {
		List<String> list = queryForList(new DataBaseHelper.RowMapper<String>() {

			@Override
			public String mapRow(Cursor rs, int rowNum) {
				return rs.getString(rs.getColumnIndex("with"));
			}
		}, "select distinct with from im_msg_his;", null);
		return list;
	}

	private ContentValues getSaveContentValues(ChatMessage msg) {
		ContentValues cv = new ContentValues();
		cv.put("unique_id", msg.getUniqueId());
		cv.put("status", msg.getStatus());
		cv.put("readStatus", msg.getReadStatus());
		cv.put("content", msg.getContent());
		cv.put("with", msg.getWith());
		cv.put("src", msg.getFrom());
		cv.put("src_hd", msg.getFromHD());
		cv.put("type", msg.getType());
		cv.put("dir", msg.getDir());
		cv.put("chatType", msg.getChatType());
		cv.put("security", msg.getSecurityOptions());
		cv.put("destroy", msg.getDestroy());
		cv.put("attention_msg", msg.getmAttention());

		// When there is no attachment or at-list, the column is left out of the insert and keeps
		// its default.
		if (msg.getAttachment() != null) {
			cv.put("attachment", msg.getAttachment().dumps());
		}

		cv.put("replyInfo", msg.getReplyInfo());

		if (msg.getmBeAtJidsList() != null) {
			cv.put("at_msg", msg.getmBeAtJidsList().toString());
		}

		cv.put("timestamp", msg.getTimestamp());
		cv.put("seq_no", msg.getmSeqNO());
		return cv;
	}

	public long saveIMMessage(ChatMessage msg) {
		try {
			// A failure updating the session unread count is logged and does not stop the insert.
			SessionManager.getInstance().updateSessionUnreadCountbyDefault(msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
		long id = insert("im_msg_his", getSaveContentValues(msg));
		return id;
	}

	public long saveIMMessageWithoutSession(ChatMessage msg) {
		long id = insert("im_msg_his", getSaveContentValues(msg));
		return id;
	}

	public void updateIMMessage(ChatMessage msg) {
		// readStatus, src_hd, replyInfo, at_msg and seq_no are not written, so they keep their
		// stored values.
		ContentValues cv = new ContentValues();
		cv.put("unique_id", msg.getUniqueId());
		cv.put("status", msg.getStatus());
		cv.put("content", msg.getContent());
		cv.put("with", msg.getWith());
		cv.put("src", msg.getFrom());
		cv.put("type", msg.getType());
		cv.put("dir", msg.getDir());
		cv.put("chatType", msg.getChatType());
		cv.put("security", msg.getSecurityOptions());
		cv.put("destroy", msg.getDestroy());
		cv.put("attention_msg", msg.getmAttention());

		if (msg.getAttachment() != null) {
			cv.put("attachment", msg.getAttachment().dumps());
		}

		cv.put("timestamp", msg.getTimestamp());
		updateById("im_msg_his", msg.getId(), cv);
	}

	public boolean checkIsUpdateMsgReadStatus(String id, String statusTarget) {
		boolean ret = true;
		ChatMessage msgChatMessage = getOneMessageByUniqueId("" + id);
		// With no stored message the update is allowed, so the caller's write simply matches no
		// row.
		if (msgChatMessage == null) {
			Log.d(TAG, "before check msg read status,msg is null.");
		} else {
			Log.d(TAG, "before check msg read status,target:" + statusTarget
					+ ",src:" + msgChatMessage.getReadStatus());
			if ("read_only".equals(msgChatMessage.getDestroy())
					&& "peer_destroyed".equals(statusTarget)) {
				Log.w(TAG,
						"forbidden read-only message's status changed as remote destroy.");
				ret = false;
				return ret;
			}

			if ("burn_after_read".equals(msgChatMessage.getDestroy())
					&& "peer_read".equals(statusTarget)) {
				Log.w(TAG,
						"forbidden should-burn message's status changed as peer read.");
				ret = false;
				return ret;
			}

			// Once the two destroy-mode checks pass, a "read" target is always accepted.
			if ("read".equals(statusTarget)) {
				return ret;
			}

			// The local read status only moves forward: peer_received, then peer_read, then
			// peer_destroyed, then remote_destory_status. A target at or behind the stored stage
			// is refused.
			if ("peer_received".equals(msgChatMessage.getReadStatus())) {
				if ("read".equals(statusTarget)) {
					ret = false;
				}
			} else if ("peer_read".equals(msgChatMessage.getReadStatus())) {
				if ("read".equals(statusTarget)
						|| "peer_received".equals(statusTarget)) {
					ret = false;
				}
			} else if ("peer_destroyed".equals(msgChatMessage.getReadStatus())) {
				if ("read".equals(statusTarget)
						|| "peer_received".equals(statusTarget)
						|| "peer_read".equals(statusTarget)) {
					ret = false;
				}
			} else if ("remote_destory_status".equals(msgChatMessage
					.getReadStatus())) {
				if ("read".equals(statusTarget)
						|| "peer_received".equals(statusTarget)
						|| "peer_read".equals(statusTarget)
						|| "peer_destroyed".equals(statusTarget)) {
					ret = false;
				}
			} else if ("someone_read".equals(msgChatMessage.getReadStatus())) {
				if ("read".equals(statusTarget)
						|| "peer_received".equals(statusTarget)
						|| "peer_read".equals(statusTarget)) {
					ret = false;
				}
			}
		}
		return ret;
	}

	public boolean checkIsUpdateMsgReadStatus4Group(ChatMessage origMsg,
			String statusTarget) {
		boolean ret = false;
		// Returns false for a missing or hidden message, so group callers skip the write.
		if (origMsg == null) {
			Log.d(TAG, "before check msg read status,msg is null.");
		} else if ("hide".equals(origMsg.getStatus())) {
			return ret;
		} else {
			Log.d(TAG, "before check msg read status,target:" + statusTarget
					+ ",src:" + origMsg.getReadStatus());

			if ("someone_read".equals(statusTarget)
					&& "burn_after_read".equals(origMsg.getDestroy())) {
				Log.w(TAG, "someone read receipt to a burn after message");
			} else if (origMsg.getReadStatus().equals("all_remote_destroyed")) {
				// 已全部远程销毁，不再更新
			} else if (origMsg.getReadStatus().equals("someone_remote_destroyed")
					&& !"all_remote_destroyed".equals(statusTarget)) {
				// 部分远程销毁后只接受全部远程销毁
			} else if (origMsg.getReadStatus().equals("all_destroyed")) {
				if ("all_remote_destroyed".equals(statusTarget)
						|| "someone_destroyed".equals(statusTarget)) {
					ret = true;
				}
			} else if (origMsg.getReadStatus().equals("someone_destroyed")) {
				if ("all_remote_destroyed".equals(statusTarget)
						|| "someone_destroyed".equals(statusTarget)
						|| "all_destroyed".equals(statusTarget)) {
					ret = true;
				}
			} else {
				ret = true;
			}
		}
		return ret;
	}

	public boolean checkIsUpdateMsgSendStatus4Group(ChatMessage origMsg,
			String newStatus) {
		boolean ret = false;
		// Requires a non-null origMsg. True only for a remote-destroy target while the send status
		// is not yet on_destroy.
		if (("someone_remote_destroyed".equals(newStatus) || "all_remote_destroyed"
				.equals(newStatus))
				&& !"on_destroy".equals(origMsg.getStatus())) {
			ret = true;
		}
		return ret;
	}

	public boolean checkIsUpdateMsgSendStatus(ChatMessage origMsg,
			String newStatus) {
		boolean ret = true;
		String origReadStatus = origMsg.getReadStatus();
		// success is refused once the message is already success or hidden. error is also refused
		// after any peer receipt. inprogress is refused after success, error or hide. Any other
		// status is always allowed.
		if ("success".equals(newStatus)) {
			ret = !"success".equals(origMsg.getStatus())
					&& !"hide".equals(origMsg.getStatus());
		} else if ("error".equals(newStatus)) {
			ret = !"error".equals(origMsg.getStatus())
					&& !"hide".equals(origMsg.getStatus())
					&& !"peer_received".equals(origReadStatus)
					&& !"peer_read".equals(origReadStatus)
					&& !"peer_destroyed".equals(origReadStatus);
		} else if ("inprogress".equals(newStatus)) {
			ret = !(("success".equals(origMsg.getStatus())
					|| "error".equals(origMsg.getStatus()) || "hide"
					.equals(origMsg.getStatus())));
		}

		return ret;
	}

	/**
	 * change all the unread single chat messages with the given user to the given read status
	 *
	 * @param name
	 */
	public void updateReadStatusForSingle(String name, String readStatus) {
		ContentValues cv = new ContentValues();
		cv.put("readStatus", readStatus);
		// Only rows still unread change; rows that already have another read status keep it.
		update("im_msg_his", cv, "with=? and chatType=? and "
				+ "readStatus=?", new String[] { "" + name, "single", "unread" });
	}

	public void updateReadStatusForGroup(String name, String readStatus) {
		ContentValues cv = new ContentValues();
		cv.put("readStatus", readStatus);
		update("im_msg_his", cv, "with=? and chatType=? and "
				+ "readStatus=?", new String[] { "" + name, "group", "unread" });
	}

	public void updateReadStatusForAudio(String name, String readStatus) {
		ContentValues cv = new ContentValues();
		cv.put("readStatus", readStatus);
		update("im_msg_his", cv, "_id=?", new String[] { "" + name });
	}

	public void updateReadStatusForVideo(String name, String readStatus) {
		ContentValues cv = new ContentValues();
		cv.put("readStatus", readStatus);
		update("im_msg_his", cv, "_id=?", new String[] { "" + name });
	}

	public void translateGeneralMsgAttention(String uId, boolean isRecv) {
		ContentValues cv = new ContentValues();
		cv.put("attention_msg", "attention");
		if (isRecv) {
			// A received message is marked as mentioning the current user, stored as a one-element
			// JSON array.
			cv.put("at_msg", "[\"" + AppConfigManager.getInstance().getUsername() + "\"]");
		}
		update("im_msg_his", cv, "unique_id=?",
				new String[] { uId });
	}

	public void updateReadStatusByUniqueId(String uniqueId, String readStatus) {
		if (!checkIsUpdateMsgReadStatus(uniqueId, readStatus)) {
			Log.d(TAG, "check message read status failed");
			return;
		}
		ContentValues cv = new ContentValues();
		cv.put("readStatus", readStatus);
		Log.i(TAG, "update statue::" + readStatus);
		update("im_msg_his", cv, "unique_id=?",
				new String[] { "" + uniqueId });
	}

	private void batchSetReadStatusAsRead(ArrayList<String> ids) {
		SQLiteDatabase db = getDBHelper(false).getWritableDatabase();

		try {
			// All updates share one transaction; if any of them throws, none is kept. Only rows
			// still unread change.
			db.beginTransaction();
			for (String id : ids) {
				db.execSQL("update im_msg_his set readStatus= \"read\""
						+ " where readStatus=\"unread\""
						+ " and unique_id=?", new Object[] { id });
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// 结束事务，回滚
			if (null != db)
				db.endTransaction();
		}
	}

	public void updateReadStatusandFromHDByUniqueId(String id,
			String SendStatus, String readStatus, String hd) {
		ContentValues cv = new ContentValues();
		cv.put("src_hd", hd);
		cv.put("status", SendStatus);
		// src_hd and status are always written; readStatus only when the transition check allows
		// it.
		if (checkIsUpdateMsgReadStatus(id, readStatus)) {
			cv.put("readStatus", readStatus);
		}

		update("im_msg_his", cv, "unique_id=?", new String[] { ""
				+ id });
	}

	public void updateReadStatusbyUSER(String userName, String readStatus,
			String time) {

		ContentValues cv = new ContentValues();
		cv.put("readStatus", readStatus);
		cv.put("status", "hide");

		// The like pattern matches any "with" value containing userName. Only sent messages older
		// than time are hidden.
		update("im_msg_his", cv, "with like ? and dir=? "
				+ "and timestamp<?", new String[] { "%" + userName + "%",
				"send_message", time });
		SessionManager.getInstance().changeSessionWhenDelete(userName);
	}

	/**
	 * Synchronized so the read, check and write for one message are not interleaved with another
	 * send-status update.
	 */
	public synchronized void updateSendStatusAndTimestamp(String id,
			String statusTarget, String timestamp, long seqNO) {
		ChatMessage msg = getOneMessageByUniqueId(id);
		if (msg == null) {
			Log.w(TAG, "msg is null,do not update:" + id);
			return;
		}
		ContentValues cv = new ContentValues();

		// timestamp and seq_no are written on success even when the status check below refuses the
		// status change.
		if ("success".equals(statusTarget)) {
			// set time and seqNo only when sending success
			cv.put("timestamp", timestamp);
			cv.put("seq_no", seqNO);
		}

		if (!checkIsUpdateMsgSendStatus(msg, statusTarget)) {
			Log.i(TAG, "msg send status is " + msg.getStatus()
					+ ", target send status is " + statusTarget
					+ ", so do not need to update");
		} else {
			cv.put("status", statusTarget);
		}

		// Skips the write when neither the timestamp nor the status changed.
		if (cv.size() > 0) {
			update("im_msg_his", cv, "unique_id=?", new String[] {
					id });
		}
	}

	public void updateReadStatusByUniqueId(String id, String statusTarget,
			String type) {

		// Temporary-session messages follow the one-to-one read-status rules.
		if ("single".equals(type)
				|| "unstable".equals(type)) {
			if (!checkIsUpdateMsgReadStatus(id, statusTarget)) {
				Log.d(TAG, "check message read status failed");
				return;
			}

			ContentValues cv = new ContentValues();
			cv.put("readStatus", statusTarget);
			update("im_msg_his", cv, "unique_id=?", new String[] { ""
					+ id });
		} else if ("group".equals(type)) {
			ChatMessage msgChatMessage = getOneMessageByUniqueId("" + id);
			if (!checkIsUpdateMsgReadStatus4Group(msgChatMessage, statusTarget)) {
				Log.d(TAG, "no need to update read status for group");
				return;
			}

			ContentValues cv = new ContentValues();
			cv.put("readStatus", statusTarget);

			// A group remote-destroy receipt also sets the send status to on_destroy in the same
			// update.
			if (checkIsUpdateMsgSendStatus4Group(msgChatMessage, statusTarget)) {
				cv.put("status", "on_destroy");
				Log.i(TAG,
						"readStatus is all/someone remote destroy but send status isn't on destroy");
			}
			update("im_msg_his", cv, "unique_id=?", new String[] { ""
					+ id });
		} else {
			Log.d(TAG, "unknow messge type do nothing.");
		}

	}

	public void updateStatusByUniqueId(String id, String status) {
		ContentValues cv = new ContentValues();
		cv.put("status", status);

		update("im_msg_his", cv, "unique_id=?", new String[] { id });
	}

	public List<ChatMessage> getMessageListByName(final String name,
			int pagenum, int pagesize, String blackboardMsg, String src,
			JSONArray specialAttenList) {
		List<ChatMessage> list = null;
		StringBuilder sql = new StringBuilder();
		// Arguments are added in the same order as their placeholders are appended: name, src,
		// attention tag, each special-attention jid, then offset and count.
		List<String> args = new ArrayList<String>();
		try {
			// Returns null for an empty name and also when the query throws.
			if (StringUtil.empty(name)) {
				return null;
			}

			sql.append("select * from ").append("(").append("select * ")
					.append("from im_msg_his where with=? ");
			args.add(name);

			if (!AKeyManager.isSecurity()) {
				sql.append(" and security = \"plain\" ");
			}

			// 消息归属
			if (src != null && src.length() > 4) {
				sql.append(" and src = ? ");
				args.add(src);
			}

			// 公告栏
			if (blackboardMsg != null && !"".equals(blackboardMsg)) {
				sql.append(" and attention_msg = ? ");
				args.add(blackboardMsg);
			}

			// 特别关注人
			if (specialAttenList != null && specialAttenList.size() > 0) {
				// The per-sender clauses are joined with "or" inside parentheses so they do not
				// bind with the surrounding "and" conditions.
				sql.append(" and (");
				for (int i = 0; i < specialAttenList.size(); i++) {
					String uName = specialAttenList.getString(i);
					String jid = StringUtil.getJidByName(uName);
					sql.append("  src=? ");
					args.add(jid);
					if (i < specialAttenList.size() - 1) {
						sql.append("or");
					}
				}
				sql.append(" )");
			}

			// 排除临时会话消息和隐藏消息
			sql.append(" and chatType!=\"unstable\" ");
			sql.append(" and status!=\"hide\" ");

			//order by _id desc 倒序取出,然后timestamp desc 按照时间顺序排列
			sql.append(" order by _id desc limit ? , ? ");
			sql.append(")");
			sql.append(" order by timestamp desc");
			Log.i(TAG, "query message sql:" + sql.toString());
			// pagenum is 1-based: pagenum 3 with pagesize 20 gives offset 40, so rows 41 to 60 of
			// the newest-first list.
			int pageStart = (pagenum - 1) * pagesize;
			final long start = System.currentTimeMillis();
			// offset =(page-1)*pagesize.
			args.add(pageStart + "");
			args.add(pagesize + "");
			list = queryForList(new DataBaseHelper.RowMapper<ChatMessage>() {
				@Override
				public ChatMessage mapRow(Cursor rs, int rowNum) {
					ChatMessage msg = assembleOneChatMessage(rs);
					return msg;
				}
			}, sql.toString(), args.toArray(new String[args.size()]));
			final long end = System.currentTimeMillis();

			if (list != null) {
				Log.w(TAG, "query time diff:" + (end - start) + ",count:"
						+ list.size());
			}
		} catch (Exception e) {
			Log.e(TAG, "query message list excp");
			e.printStackTrace();
		}
		return list;
	}

}
