/*
 * Serves as the single access point to the im_msg_his message table. Other managers and the UI
 * call it to save, page through, update, hide and delete message rows, and queries reach the
 * database through getDBHelper or the helper that init supplies. Incoming XMPP message packets,
 * whether live or pulled from the server inside protobuf session responses, become ChatMessage
 * objects through the static parse methods, which resolve direction and peer, decrypt, and build
 * attachment paths before batchSaveMessages writes them. Status changes from receipts or server
 * status pulls pass through the check methods so an earlier state does not overwrite a later one.
 * Slow work such as deleting sessions and attachment files runs on the dbWork worker thread.
 */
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
import android.text.TextUtils;
import java.util.HashMap;
import java.util.Map;
import com.view.asim.event.DeleteSessionEvent;
import com.view.asim.model.Attachment;
import com.view.asim.model.ClearAllMessageIQ;
import com.view.asim.utils.AkeyChatUtils;
import com.view.asim.utils.FileUtil;
import com.view.asim.worker.BaseHandler;
import java.io.File;
import java.util.Iterator;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.Packet;
import android.content.Intent;
import com.view.asim.R;
import com.view.asim.comm.ApplicationContext;
import com.view.asim.comm.Constant;
import com.view.asim.event.ComputeUnreadCountEvent;
import com.view.asim.event.ReadMsgEvent;
import com.view.asim.event.RefreshMessageEvent;
import com.view.asim.model.Group;
import com.view.asim.model.QueryReceiptsExtension;
import com.view.asim.utils.DateUtil;
import com.view.asim.event.SetAllMesageEvent;
import com.view.asim.model.QueryModel;
import android.util.Xml;
import com.view.asim.event.SendSingleMsgRecvReceiptsEvent;
import com.view.asim.model.PullSessionMessage;
import com.view.asim.model.PullSessionMessageStatus;
import com.view.asim.model.SessionExtension;
import com.view.asim.utils.EventBusUtils;
import java.io.StringReader;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.xmlpull.v1.XmlPullParser;
import com.view.asim.model.User;
import com.view.asim.utils.ImageUtil;
import org.jivesoftware.smack.packet.Message;
import java.io.IOException;
import com.alibaba.fastjson.JSONException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import com.view.asim.model.AttachFileManageInfo;
import com.view.asim.model.DelSingleChatMsgExtension;
import com.view.asim.model.GroupUser;
import com.view.asim.model.QueryMsgManagementExtension;
import android.net.Uri;
import com.view.asim.event.PreloadSessionFinishEvent;
import java.util.Comparator;
import java.util.concurrent.TimeUnit;
import rx.Observable;
import rx.functions.Action1;

/**
 * Pulls missing chat messages and message statuses for a session over the XMPP connection, stores
 * them in the "im_msg_his" table, and reconciles the local rows with server state.
 *
 * 消息管理器，单例模式。负责新消息接收数据的解析
 *
 * Builds outgoing image, file and audio messages, and preloads recent history for sessions
 * reported by a sync response. The preload queue and its subscription are static, so all instances
 * share one preload run.
 */
public class MessageManager {

	protected final static String TAG = "MessageManager";

	/**
	 * One session waiting in the preload queue. preloadMessage fills sessionInfo, unread and
	 * localLastSeqNO from the sync response and the local table, assigns priority, and moves state
	 * from prepared to fetching to finished while its loop works on the bean.
	 * isPreloadSessionMessage and removePreloadTask read state to tell whether a session's history
	 * is being pulled at that moment.
	 */
	public static class PreLoadMsgBean {
		public static String STATE_PREPARED = "prepared";
		public static String STATE_FETCHING = "fetching";
		public static String STATE_FINISHED = "finished";

		/**
		 * Highest seq_no stored locally for the session. It stays 0 when the table has no row for
		 * it, and preloadMessage then pulls backwards from the server's last seq-no instead of
		 * forwards from localLastSeqNO + 1.
		 */
		public long localLastSeqNO = 0;

		private static int MAX_PRIORITY = 100;
		/**
		 * Priority counter shared by every bean and every preload run. It starts at 100 and each
		 * reducePriority call lowers it by one, so beans queued earlier get larger numbers.
		 * Example: with two unread sessions and one read session queued in a fresh process, the
		 * priorities are 100, 99 and 98. Nothing in this class resets it, so a later run continues
		 * from where the previous one stopped.
		 */
		private static volatile int currentCursor = MAX_PRIORITY;

		public synchronized static void reducePriority() {
			currentCursor--;
		}

		public synchronized static int getCurrentPriority() {
			return currentCursor;
		}

		public String state;
		/**
		 * Read by the queue comparator built in preloadMessage, which puts the larger value at the
		 * head of the queue.
		 */
		public int priority;
		public Akeychat.ChatSessionInfo sessionInfo;
		/**
		 * Server unread count for the session. A value above zero places the bean in the first
		 * batch, which receives the higher priorities.
		 */
		public int unread;
	}

	/**
	 * Helper handed in by init and cleared by destroy. While it is null, getDBHelper falls back to
	 * the shared DataBaseHelper, and getLatestAtMessage and queryGroupsMembersFromMsgs refuse to
	 * query at all.
	 */
	private DataBaseHelper mReadDBHelper = null;

	/**
	 * Set by init and cleared by destroy. isInit also requires mReadDBHelper to be non-null, so
	 * the flag alone does not mean the manager is ready.
	 */
	private boolean mDBHelperIsInit = false;

	/** 预加载用户的聊天历史，按照优先级排列 */
	private static PriorityBlockingQueue<PreLoadMsgBean> mPreloadQueue;

	/**
	 * Subscription of the running preload job. preloadMessage unsubscribes it before scheduling a
	 * new one, so only the newest sync result is worked through.
	 */
	private static Subscription mPreloadSub;
	/**
	 * Background worker that runs the BaseHandler jobs queued through addMessageHandler and
	 * setAllUnreadMessageToRead. destroy tears it down and sets it to null, and init rebuilds it
	 * only once the contact list is loaded.
	 */
	private Worker dbWork = null;

	/**
	 * Session list cached by initTempSessionData and returned unchanged by getmChatSessionBeans;
	 * nothing else in this class refreshes it.
	 */
	private List<ChatHisBean> mChatSessionBeans = null; // 缓存为UI呈现的session信息

	/**
	 * Private so the instance comes only from Loader. Registering with EventBus here is what makes
	 * onEventAsync receive ReadMsgEvent, and the worker is created so handlers can be queued at
	 * once.
	 */
	private MessageManager() {
		EventBus.getDefault().register(this);
		mDBHelperIsInit = false;

		dbWork = new Worker();
		dbWork.initilize("MessageManager dbWork");
	}

	/**
	 * Holder class: the JVM initializes it on the first getInstance call, so the singleton is
	 * built lazily and exactly once without explicit locking.
	 */
	private static class Loader {
		static MessageManager INSTANCE = new MessageManager();
	}

	public static MessageManager getInstance() {
		return Loader.INSTANCE;
	}

	/**
	 * Shuts down the worker, closes the helper set by init and unregisters from EventBus. After
	 * this call addMessageHandler has no worker until init creates one again, and getDBHelper
	 * falls back to the shared helper.
	 */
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

		EventBus.getDefault().unregister(this);

		mDBHelperIsInit = false;
	}

	/**
	 * Stores the helper used for queries and re-registers with EventBus if destroy had
	 * unregistered it. The worker is recreated only when dbWork is null and ContacterManager
	 * already has its contact list; with no contact list a warning is logged and dbWork keeps its
	 * current value.
	 */
	public void init(DataBaseHelper readHelper) {
		this.mReadDBHelper = readHelper;
		mDBHelperIsInit = true;
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}

		if (ContacterManager.getInstance().getContacters() == null) {
			Log.w(TAG, "do not initialize worker");
		} else if (dbWork == null) {
			dbWork = new Worker();
			dbWork.initilize("MessageManager dbWork");
		}
	}

	/**
	 * Fills the cached session list from SessionManager; getmChatSessionBeans returns null until
	 * this has run.
	 */
	public void initTempSessionData() {
		Log.i(TAG, "start init chat session data");
		mChatSessionBeans = getRecentContactsWithLastMsg();
		Log.i(TAG, "end init chat session data,is null:"
				+ (mChatSessionBeans == null));
	}

	/**
	 * True only when init has run and the helper it stored is still set; destroy clears both
	 * conditions.
	 */
	public boolean isInit() {
		boolean isInit = mDBHelperIsInit;
		isInit = ((mReadDBHelper == null) ? false : isInit);
		return isInit;
	}

	/**
	 * Returns each distinct value of the with column, that is every peer or group with stored
	 * history. checkLocalMessage walks this list to drop history of peers that no longer exist.
	 * Null when no helper is available.
	 */
	protected List<String> getAllUsersFromMessages() {
		return queryForList(new DataBaseHelper.RowMapper<String>() {

			@Override
			public String mapRow(Cursor rs, int rowNum) {
				return rs.getString(rs.getColumnIndex("with"));
			}
		}, "select distinct with from im_msg_his;", null);
	}

	/**
	 * Maps every stored field of a message to its column for inserts, shared by saveIMMessage and
	 * batchSaveMessages. The attachment and at_msg columns are added only when present, so an
	 * insert leaves them at the table default otherwise. at_msg holds the JSON text of the
	 * mentioned-name array, for example ["u1"].
	 */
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

	/**
	 * Updates the session's unread count before inserting the row; a failure there is printed and
	 * the insert still happens. Returns the new row id, or -1 when no database helper is
	 * available.
	 */
	public long saveIMMessage(ChatMessage msg) {
		try {
			SessionManager.getInstance().updateSessionUnreadCountbyDefault(msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return insert("im_msg_his", getSaveContentValues(msg));
	}

	/**
	 * Same insert as saveIMMessage but leaves the session counters untouched, for callers that
	 * manage the session themselves.
	 */
	public long saveIMMessageWithoutSession(ChatMessage msg) {
		return insert("im_msg_his", getSaveContentValues(msg));
	}

	/**
	 * Rewrites a row located by its _id, not by unique_id, so msg.getId() must be set. readStatus,
	 * src_hd, replyInfo, at_msg and seq_no are not in the values and keep what is stored.
	 */
	public void updateIMMessage(ChatMessage msg) {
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

	/**
	 * Decides whether a single-chat message's stored readStatus may be replaced by statusTarget. A
	 * read-only message never takes peer_destroyed and a burn-after-read message never takes
	 * peer_read. After those two checks the target read is accepted. Otherwise stored peer_read
	 * refuses peer_received, stored peer_destroyed or someone_read also refuse peer_read, and
	 * stored remote_destory_status also refuses peer_destroyed. Example: stored peer_read with
	 * target peer_received gives false, while stored peer_received with target peer_read gives
	 * true. A message that is not stored gives true.
	 */
	public boolean checkIsUpdateMsgReadStatus(String id, String statusTarget) {
		boolean ret = true;
		ChatMessage msgChatMessage = getOneMessageByUniqueId("" + id);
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

			if ("read".equals(statusTarget)) {
				return ret;
			}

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

	/**
	 * Group counterpart: false for a missing or hidden message and for a someone_read receipt on a
	 * burn-after-read message. all_remote_destroyed is final; someone_remote_destroyed only moves
	 * on to all_remote_destroyed; all_destroyed accepts only all_remote_destroyed or
	 * someone_destroyed; someone_destroyed accepts those two plus all_destroyed. Every other
	 * stored status accepts any target. Example: stored someone_remote_destroyed with target
	 * all_remote_destroyed skips its own branch and reaches the final else, returning true.
	 */
	public boolean checkIsUpdateMsgReadStatus4Group(ChatMessage origMsg,
			String statusTarget) {
		boolean ret = false;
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

	/**
	 * Returns true when the incoming value is one of the two remote-destroy states and the send
	 * status is not yet on_destroy; updateReadStatusByUniqueId then also writes status on_destroy.
	 * It dereferences origMsg, so callers check the message for null before calling it.
	 */
	public boolean checkIsUpdateMsgSendStatus4Group(ChatMessage origMsg,
			String newStatus) {
		boolean ret = false;
		if (("someone_remote_destroyed".equals(newStatus) || "all_remote_destroyed"
				.equals(newStatus))
				&& !"on_destroy".equals(origMsg.getStatus())) {
			ret = true;
		}
		return ret;
	}

	/**
	 * Guards send-status changes. success is written unless the row is already success or hidden.
	 * error is refused when the row is already error or hidden, or when readStatus shows the peer
	 * received, read or destroyed it. inprogress is refused once the row reached success, error or
	 * hide. Any other target is allowed. Example: a row with status inprogress and readStatus
	 * peer_read gets false for error, so the delivered state stays visible.
	 */
	public boolean checkIsUpdateMsgSendStatus(ChatMessage origMsg,
			String newStatus) {
		boolean ret = true;
		String origReadStatus = origMsg.getReadStatus();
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
		// Only rows still marked unread change, so single-chat messages already at a peer_ status
		// or read are left as they are.
		update("im_msg_his", cv, "with=? and chatType=? and "
				+ "readStatus=?", new String[] { "" + name, "single", "unread" });
	}

	/**
	 * Group version of the bulk update in updateReadStatusForSingle; only unread group rows for
	 * the peer change.
	 */
	public void updateReadStatusForGroup(String name, String readStatus) {
		ContentValues cv = new ContentValues();
		cv.put("readStatus", readStatus);
		update("im_msg_his", cv, "with=? and chatType=? and "
				+ "readStatus=?", new String[] { "" + name, "group", "unread" });
	}

	/**
	 * Despite the parameter name, name is matched against the _id column, so it must be the row id
	 * rather than a peer.
	 */
	public void updateReadStatusForAudio(String name, String readStatus) {
		ContentValues cv = new ContentValues();
		cv.put("readStatus", readStatus);
		update("im_msg_his", cv, "_id=?", new String[] { "" + name });
	}

	/**
	 * Identical to updateReadStatusForAudio: the row is chosen by _id.
	 */
	public void updateReadStatusForVideo(String name, String readStatus) {
		ContentValues cv = new ContentValues();
		cv.put("readStatus", readStatus);
		update("im_msg_his", cv, "_id=?", new String[] { "" + name });
	}

	/**
	 * Marks the message as an attention message. For received ones it also writes at_msg as a
	 * one-element JSON array holding the user's own name, so queries such as getLatestAtMessage,
	 * which test at_msg with LIKE on that name, find it.
	 */
	public void translateGeneralMsgAttention(String uId, boolean isRecv) {
		ContentValues cv = new ContentValues();
		cv.put("attention_msg", "attention");
		if (isRecv) {
			cv.put("at_msg", "[\"" + AppConfigManager.getInstance().getUsername() + "\"]");
		}
		update("im_msg_his", cv, "unique_id=?",
				new String[] { uId });
	}

	/**
	 * Runs the single-chat rules in checkIsUpdateMsgReadStatus first, so a status that would move
	 * backwards is dropped with a log line instead of written.
	 */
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

	/**
	 * Marks each id as read inside one transaction; the where clause leaves rows that are no
	 * longer unread untouched. An exception skips setTransactionSuccessful, so endTransaction
	 * rolls back every update of the batch.
	 */
	private void batchSetReadStatusAsRead(ArrayList<String> ids) {
		SQLiteDatabase db = getDBHelper(false).getWritableDatabase();

		try {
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

	/**
	 * Always writes the device name and the send status; readStatus joins the update only when the
	 * single-chat rules allow it, so one call can change the first two while readStatus stays as
	 * stored.
	 */
	public void updateReadStatusandFromHDByUniqueId(String id,
			String SendStatus, String readStatus, String hd) {
		ContentValues cv = new ContentValues();
		cv.put("src_hd", hd);
		cv.put("status", SendStatus);
		if (checkIsUpdateMsgReadStatus(id, readStatus)) {
			cv.put("readStatus", readStatus);
		}

		update("im_msg_his", cv, "unique_id=?", new String[] { ""
				+ id });
	}

	/**
	 * Hides every sent message whose with contains userName and whose timestamp is before time,
	 * setting its readStatus as well, then lets SessionManager refresh the session. The LIKE
	 * pattern wraps the name in %, so it matches any with that contains the name as a substring.
	 */
	public void updateReadStatusbyUSER(String userName, String readStatus,
			String time) {

		ContentValues cv = new ContentValues();
		cv.put("readStatus", readStatus);
		cv.put("status", "hide");

		update("im_msg_his", cv, "with like ? and dir=? "
				+ "and timestamp<?", new String[] { "%" + userName + "%",
				"send_message", time });
		SessionManager.getInstance().changeSessionWhenDelete(userName);
	}

	/**
	 * Synchronized, so this method and the other synchronized query methods do not overlap between
	 * reading the row and writing it. On success the server timestamp and seq-no are written even
	 * when the status itself is refused; for other targets a write happens only if
	 * checkIsUpdateMsgSendStatus passes.
	 */
	public synchronized void updateSendStatusAndTimestamp(String id,
			String statusTarget, String timestamp, long seqNO) {
		ChatMessage msg = getOneMessageByUniqueId(id);
		if (msg == null) {
			Log.w(TAG, "msg is null,do not update:" + id);
			return;
		}
		ContentValues cv = new ContentValues();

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

		// Empty when the target is not success and the check refused it; no update is issued then.
		if (cv.size() > 0) {
			update("im_msg_his", cv, "unique_id=?", new String[] {
					id });
		}
	}

	/**
	 * Routes by chat type: single and unstable rows use the single-chat rules, group rows the
	 * group rules, and any other type is ignored. For a group row the same target also goes
	 * through checkIsUpdateMsgSendStatus4Group, so a remote-destroy read status sets status
	 * on_destroy in the same update. The group check returns false for a missing row, which keeps
	 * the send-status check from receiving null.
	 */
	public void updateReadStatusByUniqueId(String id, String statusTarget,
			String type) {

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

	/**
	 * Pages through a session's messages, newest first. The inner query orders by _id descending
	 * and applies LIMIT offset, count; the outer query re-sorts that page by timestamp descending.
	 * Outside security mode only plain rows are returned, and a src filter applies only when src
	 * is longer than 4 characters. Unstable and hidden rows are always excluded. Returns null for
	 * an empty name or on any exception.
	 */
	public List<ChatMessage> getMessageListByName(final String name,
			int pagenum, int pagesize, String blackboardMsg, String src,
			JSONArray specialAttenList) {
		List<ChatMessage> list = null;
		StringBuilder sql = new StringBuilder();
		List<String> args = new ArrayList<String>();
		try {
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
				// Builds one OR group with a src=? per name, each name converted to its JID; two
				// names give ( src=? or src=? ) and two arguments appended in the same order.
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
			// Page numbers start at 1: page 1 starts at row 0, and page 3 with 20 per page starts
			// at row 40.
			int pageStart = (pagenum - 1) * pagesize;
			final long start = System.currentTimeMillis();
			// offset =(page-1)*pagesize.
			args.add(pageStart + "");
			args.add(pagesize + "");
			list = queryForList(new DataBaseHelper.RowMapper<ChatMessage>() {
				@Override
				public ChatMessage mapRow(Cursor rs, int rowNum) {
					return assembleOneChatMessage(rs);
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


    // for simple chat
	public synchronized List<ChatMessage> querySingleMessageList(String with, String timestamp, int offset) {
		// Loads single-chat messages next to a timestamp. A negative offset takes the |offset|
		// newest messages older than timestamp and returns them oldest first; zero or positive
		// takes the |offset| oldest messages newer than timestamp, already ascending. Example:
		// offset -20 returns up to 20 messages before timestamp, while offset 0 yields LIMIT 0, 0
		// and so no rows. Hidden rows are excluded. Null for an empty with or on exception.
		List<ChatMessage> chatMessageList = null;
		
		StringBuilder queryMessageString = new StringBuilder();
		
		try {
			if (StringUtil.empty(with)) {
				return null;
			} else {
				if (offset < 0) { // 获取修改时间之前的消息
					queryMessageString.append(" SELECT * FROM (SELECT * FROM " + "im_msg_his" + " WHERE " + "with" + "=? ");
					queryMessageString.append(" and chatType=\"single\" ");
					queryMessageString.append(" and status!=\"hide\" ");
					queryMessageString.append(" and " + "timestamp" + " "); 
					queryMessageString.append(" < ");
					queryMessageString.append("?");
					queryMessageString.append(" ORDER BY timestamp DESC LIMIT ? , ? )");
					// 重新排序
					queryMessageString.append(" ORDER BY timestamp ASC");
				} else { // 获取修改时间之后的消息
					queryMessageString.append(" SELECT * FROM " + "im_msg_his" + " WHERE " + "with" + "=? ");
					queryMessageString.append(" AND chatType='single' ");
					queryMessageString.append(" AND status!='hide' ");
					queryMessageString.append(" AND " + "timestamp" + " ");
					queryMessageString.append(" > ");
					queryMessageString.append(" ? ");
					queryMessageString.append(" ORDER BY timestamp ASC LIMIT ? , ? ");
				}
				Log.i("MessageManager", "query message sql:" + queryMessageString.toString());
				 long timeDiff = System.currentTimeMillis();
				 // The SQL always starts at row 0; only the row count comes from offset, whose
				 // sign has already chosen the direction.
				 int left_limit = 0, right_limit = Math.abs(offset);
                chatMessageList = queryForList(getChatMessageRowMapper(), queryMessageString.toString(), new String[]{with, "" + timestamp, "" + left_limit, "" + right_limit});
				long tempTime = System.currentTimeMillis();
					
				if (chatMessageList != null) {
					Log.w("MessageManager", "query time diff:"+(tempTime - timeDiff)+",count:"+chatMessageList.size()+",left limit:"+left_limit+",right limit:"+right_limit);
				}
			}
		} catch (Exception e) {
			Log.e("MessageManager", "query message list excp");
			e.printStackTrace();
		}
		return chatMessageList;
	}
	
	/**
	 * Pages through single-chat history from the newest end: rows offset to offset + limit in
	 * descending timestamp order, returned ascending. A negative limit becomes 0. When with is the
	 * user's own JID, a default message from generateDefaultMessage is placed at the head of the
	 * list.
	 */
	public synchronized List<ChatMessage> querySingleMessageList(String with, int offset, int limit) {
		List<ChatMessage> chatMessageList = null;
		
		StringBuilder queryMessageString = new StringBuilder();
		
		try {
			if (StringUtil.empty(with)) {
				return null;
			} else {
				queryMessageString.append("SELECT * from(SELECT * FROM ");
				queryMessageString.append("im_msg_his");
				queryMessageString.append(" WHERE ");
				queryMessageString.append("with");
				queryMessageString.append(" =? ");
				queryMessageString.append(" AND chatType=\"single\" ");
				queryMessageString.append(" AND status!=\"hide\" ");
				queryMessageString.append(" ORDER BY ");
				queryMessageString.append("timestamp");
				queryMessageString.append(" DESC ");
				queryMessageString.append(" LIMIT ? , ? )");
				// 重新排序
				queryMessageString.append(" ORDER BY timestamp ASC");
				Log.i("MessageManager", "query message sql:" + queryMessageString.toString());
				 long timeDiff = System.currentTimeMillis();
				 int left_limit = offset, right_limit = limit;
				 if (right_limit < 0)
					 right_limit = 0;
				chatMessageList = queryForList(getChatMessageRowMapper(), queryMessageString.toString(), new String[]{with, "" + left_limit, "" + right_limit});
				long tempTime = System.currentTimeMillis();
					
				if (chatMessageList != null) {
					Log.w("MessageManager", "query time diff:"+(tempTime - timeDiff)+",count:"+chatMessageList.size()+",left limit:"+left_limit+",right limit:"+right_limit);
				}
			}
		} catch (Exception e) {
			Log.e("MessageManager", "query message list excp");
			e.printStackTrace();
		}
		// 如果在联系人列表中找到我自己，就在消息头部添加一条系统消息
		if (ContacterManager.getInstance().isUserMebyJID(with)) {
			ChatMessage systemMessage = null;
			if (chatMessageList.size() == 0) { // 没有消息
				systemMessage = MessageManager.getInstance().generateDefaultMessage(null);
			} else { // 生成一个比头条消息时间更早的系统消息
				// The default message's timestamp is 100 less than that of the first row, so it
				// sorts before it; a first message at 5000 gives 4900. With no rows it gets the
				// current time instead.
				systemMessage = MessageManager.getInstance().generateDefaultMessage((Long.parseLong(chatMessageList.get(0).getTimestamp())-100)+"");
			}

			chatMessageList.add(0, systemMessage);
		}
		
		return chatMessageList;
	}
	
	// For group chat: query message list by total messages
	/**
	 * 
	 * @param bb_attention_msg: Blackboard attention message
	 * @param src_attention_name: Special attention name
	 * @param special_atten_list: Special attention list
	 */
	public synchronized List<ChatMessage> queryGroupMessageList(String with, int offset, int limit, String bb_attention_msg, String src_attention_name, JSONArray special_atten_list) {
		// Group counterpart of the paged single-chat query, with the same optional filters as
		// getMessageListByName: src when longer than 4 characters, the blackboard attention value
		// and the special-attention OR group. Selection arguments are appended in the order their
		// placeholders appear, with offset and limit last to match LIMIT ? , ?. Unlike
		// getMessageListByName it applies no plain-only restriction.
		List<ChatMessage> chatMessageList = null;
		
		StringBuilder queryMessageString = new StringBuilder();
		
		try {
			if (StringUtil.empty(with)) {
				return null;
			} else {
				ArrayList<String> selectionArgs = new ArrayList<String>();
				selectionArgs.add(with);
				queryMessageString.append("SELECT * FROM (SELECT * FROM " + "im_msg_his" + " WHERE " + "with" + "=? ");
				
				if (src_attention_name != null && src_attention_name.length() > 4) {
					queryMessageString.append(" AND src= ? ");
					selectionArgs.add(src_attention_name);
				}
				
				if (!TextUtils.isEmpty(bb_attention_msg)) {
					queryMessageString.append(" AND attention_msg = ? ");
					selectionArgs.add(bb_attention_msg);
				}
				
				if (special_atten_list != null && special_atten_list.size() > 0) {
					queryMessageString.append(" AND (");
					for (int j = 0; j < special_atten_list.size(); j++) {
						String simple_atten_name = special_atten_list.getString(j);
						String atten_jid = StringUtil.getJidByName(simple_atten_name);
						queryMessageString.append("  src=? ");
						selectionArgs.add("" + atten_jid);
						if (j < special_atten_list.size() - 1) {
							queryMessageString.append("OR");
						}
					}
					queryMessageString.append(" )");
				}
				
				queryMessageString.append(" AND chatType=\"group\" ");
				queryMessageString.append(" AND status!=\"hide\" ");
				queryMessageString.append(" ORDER BY " + "timestamp" + " DESC LIMIT ? , ? ) ORDER BY timestamp ASC");
				Log.i("MessageManager", "query message sql:" + queryMessageString.toString());
				 long timeDiff = System.currentTimeMillis();
				 int left_limit = offset, right_limit = limit;
				selectionArgs.add("" + left_limit);
				selectionArgs.add("" + right_limit);
				chatMessageList = queryForList(new DataBaseHelper.RowMapper<ChatMessage>() {
					@Override
					public ChatMessage mapRow(Cursor rs, int row) {
						return assembleOneChatMessage(rs);
					}
				}, queryMessageString.toString(), selectionArgs.toArray(new String[selectionArgs.size()]));
				long tempTime = System.currentTimeMillis();
					
				if (chatMessageList != null) {
					Log.w("MessageManager", "query time diff:"+(tempTime - timeDiff)+",count:"+chatMessageList.size()+",left limit:"+left_limit+",right limit:"+right_limit);
				}
			}
		} catch (Exception e) {
			Log.e("MessageManager", "query message list excp");
			e.printStackTrace();
		}
		return chatMessageList;
	}
	
	//For group chat: query message list by timestamp
	/**
	 * 
	 * @param with : group name
	 * @param timestamp: message timestamp
	 * @param offset: accumulative offset: a positive number loads messages after the timestamp,
	 * otherwise messages before the timestamp are loaded
	 * @param bb_attention_msg: Blackboard attention message
	 * @param src_attention_name: Special attention name
	 * @param special_atten_list: Special attention list
	 */
	public synchronized List<ChatMessage> queryGroupMessageList(String with, String timestamp, int offset, String bb_attention_msg, String src_attention_name, JSONArray special_atten_list) {
		// Both branches build the same filters; the timestamp argument goes after the filter
		// arguments and before the two LIMIT values, matching placeholder order. An offset of 0
		// takes the before branch with a count of 0, so it returns no rows. The selected rows are
		// always returned in ascending timestamp order.
		List<ChatMessage> chatMessageList = null;
		
		StringBuilder queryMessageString = new StringBuilder();
		
		try {
			if (StringUtil.empty(with)) {
				return null;
			} else {
				ArrayList<String> selectionArgs = new ArrayList<String>();
				selectionArgs.add(with);
				if (offset > 0) { // 获取修改时间之后的消息
					queryMessageString.append("SELECT * FROM " + "im_msg_his" + " WHERE " + "with" + "=? ");
					
					if (src_attention_name != null && src_attention_name.length() > 4) {
						queryMessageString.append(" AND src= ? ");
						selectionArgs.add(src_attention_name);
					}
					
					if (!TextUtils.isEmpty(bb_attention_msg)) {
						queryMessageString.append(" AND attention_msg = ? ");
						selectionArgs.add(bb_attention_msg);
					}
					
					if (special_atten_list != null && special_atten_list.size() > 0) {
						queryMessageString.append(" AND (");
						for (int j = 0; j < special_atten_list.size(); j++) {
							String simple_atten_name = special_atten_list.getString(j);
							String atten_jid = StringUtil.getJidByName(simple_atten_name);
							queryMessageString.append("  src=? ");
							selectionArgs.add("" + atten_jid);
							if (j < special_atten_list.size() - 1) {
								queryMessageString.append("OR");
							}
						}
						queryMessageString.append(" )");
					}
					
					queryMessageString.append(" AND chatType=\"group\" ");
					queryMessageString.append(" AND status!=\"hide\" ");
					queryMessageString.append(" AND " + "timestamp" + "");
					queryMessageString.append(" > ");
					queryMessageString.append("?");
					selectionArgs.add("" + timestamp);
					queryMessageString.append(" ORDER BY timestamp ASC LIMIT ? , ?  ");
				} else { // 获取修改时间之前的消息
					queryMessageString.append("SELECT * FROM (SELECT * FROM " + "im_msg_his" + " WHERE " + "with" + "=? ");
					
					if (src_attention_name != null && src_attention_name.length() > 4) {
						queryMessageString.append(" AND src= ? ");
						selectionArgs.add(src_attention_name);
					}
					
					if (!TextUtils.isEmpty(bb_attention_msg)) {
						queryMessageString.append(" AND attention_msg = ? ");
						selectionArgs.add(bb_attention_msg);
					}
					
					if (special_atten_list != null && special_atten_list.size() > 0) {
						queryMessageString.append(" AND (");
						for (int j = 0; j < special_atten_list.size(); j++) {
							String simple_atten_name = special_atten_list.getString(j);
							String atten_jid = StringUtil.getJidByName(simple_atten_name);
							queryMessageString.append("  src=? ");
							selectionArgs.add("" + atten_jid);
							if (j < special_atten_list.size() - 1) {
								queryMessageString.append("OR");
							}
						}
						queryMessageString.append(" )");
					}
					
					queryMessageString.append(" AND chatType=\"group\" ");
					queryMessageString.append(" AND status!=\"hide\" ");
					queryMessageString.append(" AND " + "timestamp" + "");
					queryMessageString.append(" < ");
					queryMessageString.append("?");
					selectionArgs.add("" + timestamp);
					queryMessageString.append(" ORDER BY timestamp DESC LIMIT ? , ? ) ORDER BY timestamp ASC");
				}
				Log.i("MessageManager", "query message sql:" + queryMessageString.toString());
				 long timeDiff = System.currentTimeMillis();
				 int left_limit = 0, right_limit = Math.abs(offset);
				selectionArgs.add("" + left_limit);
				selectionArgs.add("" + right_limit);
					chatMessageList = queryForList(
							new DataBaseHelper.RowMapper<ChatMessage>() {
								@Override
								public ChatMessage mapRow(Cursor rs, int row) {
									return assembleOneChatMessage(rs);
								}
							}, queryMessageString.toString(),
							selectionArgs.toArray(new String[selectionArgs.size()]));
				long tempTime = System.currentTimeMillis();
					
				if (chatMessageList != null) {
					Log.w("MessageManager", "query time diff:"+(tempTime - timeDiff)+",count:"+chatMessageList.size()+",left limit:"+left_limit+",right limit:"+right_limit);
				}
			}
		} catch (Exception e) {
			Log.e("MessageManager", "query message list excp");
			e.printStackTrace();
		}
		return chatMessageList;
	}
	
	/**
	 * Returns unique ids for one sender in a session, oldest first, paged from row (pageNum - 1) *
	 * pageSize. The readStatus<>? or status<>? test drops only rows that are both
	 * all_remote_destroyed and hidden. Null when src is empty or the query throws.
	 */
	public List<String> getMessageIdListByName(String with, String src, int pageNum, int pageSize, String chatType) {
		List<String> idListString = null;
		
		try {
			if (StringUtil.empty(src)) {
				return null;
			} else {
				int page = pageNum-1;
				int lowerBound = page*pageSize;
				
				idListString = queryForList(new DataBaseHelper.RowMapper<String>() {
					@Override
					public String mapRow(Cursor rs, int row) {
						return rs.getString(rs.getColumnIndex("unique_id"));
					}
				}, "select unique_id from " + "im_msg_his" + " where " + "with" + "=? and src=? and chatType=? and (readStatus<>? or status<>?)"+" order by timestamp asc limit ? , ? ", new String[]{with, src, chatType, "all_remote_destroyed", "hide", ""+lowerBound, ""+pageSize});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return idListString;
	}
	
	/**
	 * Like getMessageIdListByName but limited to rows before timestamp, and it excludes
	 * peer_destroyed rows whether hidden or not.
	 */
	public List<String> getMessageIdListByNameBeforeTime(String with, String src, int pageNum, int pageSize, String chatType, String timestamp) {
		List<String> idListString = null;
		
		try {
			if (StringUtil.empty(src)) {
				return null;
			} else {
				int page = pageNum-1;
				int lowerBound = page*pageSize;
				
				idListString = queryForList(new DataBaseHelper.RowMapper<String>() {
					@Override
					public String mapRow(Cursor rs, int row) {
						return rs.getString(rs.getColumnIndex("unique_id"));
					}
				}, "select unique_id from " + "im_msg_his" + " where " + "with" + "=? and src=? and chatType=? and readStatus<>? and timestamp<?"+" order by timestamp asc limit ? , ? ", new String[]{with, src, chatType, "peer_destroyed", timestamp, ""+lowerBound, ""+pageSize});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return idListString;
	}
	
	//list the message list order by the hd.
	public Map<String,List<String>> getMessageIdandHDListByName(String with, String src, int pageNum, int pageSize, String chatType) {
		// Groups a sender's delivered messages by device. First it reads every distinct src_hd in
		// the whole table, then for each device runs one paged query for rows of this session,
		// sender and chat type with status success and readStatus peer_read or peer_received. The
		// map key is the device value, and every device gets an entry. Returns null if src is
		// empty, the device list is null or any query throws.
		Map<String, List<String>> mapInfor = new HashMap<String, List<String>>();
		List<String> hdList = null;
		try {
			if (StringUtil.empty(src)) {
				return null;
			} else {
				int page = pageNum-1;
				int lowerBound = page*pageSize;
				hdList = queryForList(new DataBaseHelper.RowMapper<String>() {
					@Override
					public String mapRow(Cursor rs, int row) {
						return rs.getString(rs.getColumnIndex("src_hd"));
					}
				}, "select src_hd from " + "im_msg_his" + " group by src_hd ", null);
				Log.i("MessageManager","hdlist size::" + hdList);
				
				if (hdList != null) {
					for (int i=0; i<hdList.size();i++) {
						List<String> idListString = queryForList(new DataBaseHelper.RowMapper<String>() {
							@Override
							public String mapRow(Cursor rs, int row) {
								return rs.getString(rs.getColumnIndex("unique_id"));
							}
						}, "select unique_id from " + "im_msg_his" + " where " + "with" + "=? and src=? and chatType=? and src_hd=? and status=? and (readStatus=? or readStatus=?)"+" order by timestamp asc limit ? , ?",
						new String[]{with, src, chatType, hdList.get(i), "success", "peer_read", "peer_received", ""+lowerBound, ""+pageSize});
						mapInfor.put(hdList.get(i), idListString);
						
					}
					Log.i("MessageManager","mapInfor size::" + mapInfor);
				} else {
					mapInfor = null;
				}
				
			}
		
		} catch (Exception e) {
			e.printStackTrace();
			mapInfor = null;
		}
		
		return mapInfor;
	}
	//list the message list order by the hd.
	public List<String> getMessageIdandHDListByNameWhenStatueSend(String with, String src, int pageNum, int pageSize, String chatType) {
		// Ids of a sender's rows that were sent successfully but whose readStatus is still read,
		// oldest first and paged like the other id queries. Null when src is empty.
		List<String> idListString = null;
		try {
			if (!StringUtil.empty(src)) {
				int page = pageNum-1;
				int lowerBound = page*pageSize;
				idListString = queryForList(new DataBaseHelper.RowMapper<String>() {
					@Override
					public String mapRow(Cursor rs, int row) {
						return rs.getString(rs.getColumnIndex("unique_id"));
					}
				}, "select unique_id from " + "im_msg_his" + " where " + "with" + "=? and src=? and chatType=? and status=? and readStatus=?"+" order by timestamp asc limit ? , ?",
				new String[]{with, src, chatType, "success", "read",  ""+lowerBound, ""+pageSize});
				Log.i("MessageManager","id list:" + idListString);
				
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return idListString;
	}
	
	/**
	 * A null id returns null at once; otherwise the first row with that unique_id is mapped
	 * through assembleOneChatMessage. Most of the status checks in this class start from this
	 * lookup.
	 */
	public ChatMessage getOneMessageByUniqueId(String uniqueid) {
		ChatMessage chat = null;
		if (uniqueid == null) {
			return null;
		}
		StringBuilder querySqlBuilder = new StringBuilder();
		querySqlBuilder.append("select *  from ");
		querySqlBuilder.append("im_msg_his");
		querySqlBuilder.append(" where " + "unique_id" + " =?");
		
		chat = queryForObject(getChatMessageRowMapper(), querySqlBuilder.toString(), new String[]{uniqueid});	
		
		return chat;
	}

	// skips messages whose status is "hide"
	public ChatHisBean getOneValidMessageByuniqueId(String uniqueid) {
		// Returns the session-list bean built by getChatHisBeanRowMapper rather than a
		// ChatMessage.
		ChatHisBean chat = null;
		if (uniqueid == null) {
			return null;
		}

		Log.i("MessageManager", "get one valid msg:" + uniqueid);

		StringBuilder querySqlBuilder = new StringBuilder();
		querySqlBuilder.append("select *  from ");
		querySqlBuilder.append("im_msg_his");
		querySqlBuilder.append(" where " + "unique_id" + " =? and status<>\"hide\"");

		chat = queryForObject(getChatHisBeanRowMapper(), querySqlBuilder.toString(), new String[]{uniqueid});

		return chat;
	}

	/**
	 * Returns every non-hidden row whose security column contains raw_encryption, oldest first.
	 */
	public List<ChatMessage> getAllRawEncrMessage() {
		List<ChatMessage> list = null;
		try {
			list = queryForList(getChatMessageRowMapper(),
					"select * from " + "im_msg_his" + " where " + "security" + " like ? and status!=? "+" order by timestamp asc",
					new String[]{"%" + "raw_encryption" + "%", "hide"});
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return list;
	}

    /**
     * Shared mapper that turns each cursor row into a ChatMessage through assembleOneChatMessage.
     */
    private DataBaseHelper.RowMapper<ChatMessage> getChatMessageRowMapper() {
        return new DataBaseHelper.RowMapper<ChatMessage>() {
            @Override
            public ChatMessage mapRow(Cursor rs, int row) {
                return assembleOneChatMessage(rs);
            }
        };
    }

	/**
	 * Trims each session to the rows whose _id lies within 10000 of that session's highest _id.
	 * The query returns max(_id) - 10000 per with, and batchDeleteData deletes rows below it only
	 * when that value is positive. Example: a session whose newest _id is 25000 loses its rows
	 * under 15000, while one whose newest _id is 8000 gives -2000 and keeps everything. _id counts
	 * across all sessions, so fewer than 10000 rows of a session may remain.
	 */
	public void deleteOldMessagesBySession() {
		try {
			String strSQL = "select with, max(_id)-10000"
					+ " from " + "im_msg_his" + " group by with";
			
			HashMap<String, String> mapResult = queryCountForSession(strSQL, null);
			if(mapResult != null) {
				batchDeleteData(mapResult);
			} else {
				Log.w("MessageManager", "get session count failure");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Counts the rows that carry the unique_id. Returns 0 for a null id, a missing helper or a
	 * failed query; the cursor is closed in finally either way.
	 */
	public int getMessageNumberByUniqueId(String id) {
		int ret = 0;
		
		DataBaseHelper helper = getDBHelper(true);
		if (helper == null || id == null) {
			Log.w("MessageManager", "query messge by id failed for null db helper,id:"+id);
			return ret;
		}
		
		SQLiteDatabase db;
		Cursor rs = null;
		try {
			db = getDBHelper(true).getReadableDatabase();
			
			StringBuilder querySqlBuilder = new StringBuilder();
			querySqlBuilder.append("select *  from ");
			querySqlBuilder.append("im_msg_his");
			querySqlBuilder.append("" + " where " + "unique_id" + "=?");

			rs = db.rawQuery(querySqlBuilder.toString(), new String[]{id});
			ret = rs.getCount();
		} catch (Exception e) {
			e.printStackTrace();
		}finally {
			if(rs != null && !rs.isClosed()) {
				rs.close();
			}
		}
		return ret;
	}
	
	/**
	 * Deletes the rows with the unique_id and returns how many went; 0 for an empty id or when
	 * deletion throws.
	 */
	public int delMessageByUniqueId(String id) {
		int ret = 0;
		
		if (StringUtil.empty(id)) {
			return ret;
		}
		
		try {
			ret = deleteByCondition("im_msg_his", "" + "unique_id" + "=?", new String[]{id});
		} catch (Exception e) {
			Log.w("MessageManager", "delete by condition encounter exception:" + e.getMessage());
			e.printStackTrace();
		}
		Log.i("MessageManager", "delete messge result:"+ret+", by unique id:"+id);
		return ret;
	}
	
	/**
	 * With readStatus null it counts every row for the peer, hidden ones and any chat type
	 * included; otherwise it counts non-hidden rows of the given chat type with that read status.
	 * An empty withName returns 0.
	 */
	public int getMsgCountByWithAndReadStatus(String withName, String readStatus, String chatType) {
		int ret = 0;
		if (StringUtil.empty(withName)) {
			return ret;
		}
		
		String sql;
		String[] selectionArgs;
		
		if (readStatus == null) {
			sql = "select _id from " + "im_msg_his" + " where " + "with" + "=?";
			selectionArgs = new String[] {withName};
		} else {
			sql = "select _id from " + "im_msg_his" + " where " + "readStatus" + "=? and " + "with" + "=? and "+"status"+"<>? and "+"chatType"+"=?";
			selectionArgs = new String[] {""+readStatus, withName, "hide", chatType};
		}
		
		ret = getCount(sql, selectionArgs);
		
		return ret;
	}
	
	
	/**
	 * Deletes only single-chat rows for the peer, so group rows that share the same with value
	 * survive.
	 */
	public int delChatHisByName(String withname) {
		int ret = 0;
		if (!StringUtil.empty(withname)) {
			ret = deleteByCondition("im_msg_his", "" + "with" + "=? and chatType=?", new String[]{"" + withname, "single"});
		}
		
		return ret;
	}
	
	/**
	 * Sets the send status on every message sent to the peer, whatever its current status, and
	 * returns the affected row count; 0 for an empty peer.
	 */
	public int updateMessagesBySession(String to, String newStatus) {
		int n = 0;
		
		if (!StringUtil.empty(to)) {
			ContentValues values = new ContentValues();
			values.put("status", newStatus);
			
			n = update("im_msg_his", values, "with=? and dir=? ", new String[]{to, "send_message"});
		}
		return n;
	}
	
	// marks all in-progress messages as failed
	public void updateMessagesByLogin() {
		ContentValues values = new ContentValues();
		values.put("status", "error");
		update("im_msg_his", values, "status=?", new String[]{"inprogress"});
	}

	
	public int delChatHisByGroup(String grpName) {
		int ret = 0;
		if (!StringUtil.empty(grpName)) {
			ret = deleteByCondition("im_msg_his", "" + "with" + "=? and chatType=?", new String[]{"" + grpName,"group"});
		}
		
		return ret;
	}
	
	/**
	 * Nothing runs for a null or empty list; otherwise the group condition and the names are
	 * handed to deleteByConditions.
	 */
	public void delChatHisByGroups(ArrayList<String> groupNames) {
		
		if(groupNames != null && groupNames.size() != 0){
			deleteByConditions("im_msg_his", ""+"with"+"=? and chatType="+"'group'", groupNames);
		}
	}


    /**
     * Hides every group row for the room instead of deleting it and returns the number of rows
     * changed, or 0 for an empty room or on exception. The log line uses the room as its tag.
     */
    public int hideAllMessagesByGroup(String mRoomJid) {
        if (StringUtil.empty(mRoomJid)) {
            return 0;
        }
        int ret;
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("status", "hide");
            ret = update("im_msg_his", contentValues, "with=? and chatType=?"
                    , new String[]{mRoomJid, "group"});
            Log.i(mRoomJid, "hide group message by group name:" + mRoomJid + ",ret:" + ret);
        } catch (Exception e) {
            ret = 0;
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * All rows for the peer, hidden or not, in any chat type. deleteSessionMessage reads them
     * before deleting so it still knows which attachments to remove.
     */
    public List<ChatMessage> getSessionMessages(String with) {
        String querySessionMessagesSql = "select * from im_msg_his where with=?";
        List<ChatMessage> list = null;
        try {
            list = queryForList(getChatMessageRowMapper(), querySessionMessagesSql, new String[]{with});
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    private DataBaseHelper.RowMapper<ChatHisBean> getChatHisBeanRowMapper() {
        return new DataBaseHelper.RowMapper<ChatHisBean>() {
            @Override
            public ChatHisBean mapRow(Cursor cursor, int index) {
                ChatHisBean notice = new ChatHisBean();
                if (cursor.isNull(cursor.getColumnIndex("_id"))) {
                    return null;
                }
                notice.setId(cursor.getString(cursor.getColumnIndex("_id")));
                notice.setFrom(cursor.getString(cursor.getColumnIndex("src")));
                notice.setWith(cursor.getString(cursor.getColumnIndex("with")));
                notice.setTimestamp(cursor.getString(cursor.getColumnIndex("timestamp")));
                notice.setChatType(cursor.getString(cursor.getColumnIndex("chatType")));
                notice.setDir(cursor.getString(cursor.getColumnIndex("dir")));
                notice.setDestroy(cursor.getString(cursor.getColumnIndex("destroy")));
                notice.setType(cursor.getString(cursor.getColumnIndex("type")));
                notice.setContent(cursor.getString(cursor.getColumnIndex("content")));
                notice.setmAtmsg(cursor.getString(cursor.getColumnIndex("at_msg")));
                notice.setmAttention(cursor.getString(cursor.getColumnIndex("attention_msg")));
                notice.setmReplyInfo(cursor.getString(cursor.getColumnIndex("replyInfo")));
                if (!"".equals(notice.getmAtmsg()) && notice.getmAtmsg() != null || !"".equals(notice.getmAttention()) && notice.getmAttention() != null
                        || !"".equals(notice.getmReplyInfo()) && notice.getmReplyInfo() != null)
                    //重复存储了一部分数据，方便查询时候使用是查询本条at、回复消息的消息来自于哪个user
                    notice.setmAtOrAttenMsgSrc(cursor.getString(cursor.getColumnIndex("src")).split("@")[0]);
                return notice;
            }
        };
    }

    /**
     * Deletes every row for the peer in any chat type; only deleteSessionMessage calls it, after
     * reading the rows it still needs.
     */
    private void deleteSessionMessageRecord(String with) {
        deleteByCondition("im_msg_his", "with=?", new String[]{with});
    }

    /**
     * Queues the removal of a whole conversation on the worker thread. Rows are read before the
     * delete so received file attachments can still be found afterwards. The session entry is
     * removed, except for the user's own JID, where a default message replaces it; a
     * DeleteSessionEvent is then posted. Finally the per-peer folders named after the local part
     * of with are cleared under the video, image and audio roots, and each received file
     * attachment is deleted by its path.
     */
    public void deleteSessionMessage(final String with) {
        addMessageHandler(new BaseHandler() {
            @Override
            public void execute() {
                List<ChatMessage> sessionMessages = getSessionMessages(with);
                deleteSessionMessageRecord(with);

                //更新会话表内容
                if (!ContacterManager.getInstance().isUserMebyJID(with)) {
                    SessionManager.getInstance().deleteMsgSession(with);
                } else {//删除跟云朵的聊天历史，需要同步更新一条置灰的兜底消息到会话表中
                    SessionManager.getInstance().updateSessionUnreadCountbyDefaultAddCome(generateDefaultMessage(null), "update-cloud");
                }

                DeleteSessionEvent event = new DeleteSessionEvent();
                event.mWith = with;
                EventBus.getDefault().post(event);

                File videoFolder = new File(FileUtil.getUserVideoPath());
                File imgFolder = new File(FileUtil.getUserImagePath());
                File audioFolder = new File(FileUtil.getUserAudioPath());
                File fileFolder = new File(FileUtil.getUserFilePath());

                clearSpecifiedChildFolder(with.split("@")[0], videoFolder);
                clearSpecifiedChildFolder(with.split("@")[0], imgFolder);
                clearSpecifiedChildFolder(with.split("@")[0], audioFolder);

                if (sessionMessages != null) {
                    for (ChatMessage msg : sessionMessages) {
                        if ("recv_message".equals(msg.getDir()) && "file".equals(msg.getType())) {
                            deleteAttachment(msg);
                        }
                    }
                } else {
                    Log.w("MessageManager", "nothing session messages");
                }
            }
        });
    }

    /**
     * Public entry for removing a message's files: from the main thread it queues the work on the
     * worker, from any other thread it runs right away. A null message is logged and ignored.
     */
    public void deleteChatMessageAttachment(final ChatMessage chatMessage) {
        if (chatMessage == null) {
            Log.w("MessageManager", "message is null delete attachment failed");
            return;
        }
        if (AkeyChatUtils.isMainThread()) {
            addMessageHandler(new BaseHandler() {
                @Override
                public void execute() {
                    deleteAttachment(chatMessage);
                }
            });
        } else {
            deleteAttachment(chatMessage);
        }
    }

    /**
     * Removes every local copy the attachment may have. For images and videos it deletes source
     * and thumbnail and, for non-plain messages, the same paths without their last five characters
     * plus the image key under the peer's image folder, bare and with .decr. Sent files outside
     * the user's file folder are kept; others are deleted, and for non-plain ones also the path
     * plus .encr. Audio follows the video pattern. A missing file only logs a numbered warning.
     */
    private void deleteAttachment(ChatMessage msg) {
        if (AkeyChatUtils.isMainThread()) {
            RuntimeException r = new RuntimeException("should not invoke this method in main thread,please invoke:deleteChatMessageAttachment");
        }
        if (msg == null) {
            Log.w("MessageManager", "msg is null delete attachment failed");
            return;
        }
        Attachment attachment = msg.getAttachment();
        String type = msg.getSecurity();
        if (attachment != null) {
            Log.i("MessageManager", "we will delete attachment:" + attachment);
            if ("image".equals(msg.getType()) || "video".equals(msg.getType())) {
                String absolutePath = attachment.getSrcUri();
                // A video without a source path is located by key under the peer's video folder;
                // non-plain videos get .decr added unless already present, so the later
                // five-character cut strips exactly that suffix. Example: key k under /v/u1/
                // becomes /v/u1/k.decr.
                if (TextUtils.isEmpty(absolutePath) && "video".equals(msg.getType())) {
                    absolutePath = FileUtil.getVideoPathByWith(msg.getWith()) + attachment.getKey();
                    if (!"plain".equals(type) && !absolutePath.contains(".decr")) {
                        absolutePath += ".decr";
                    }
                    Log.i("MessageManager", "absolutePath:" + absolutePath);
                }
                String srcPath = absolutePath;
                File file = new File(absolutePath);
                if (file != null && file.exists()) {
                    file.delete();
                } else {
                    Log.w("MessageManager", "1.file:" + absolutePath + ",delete failed:" + file);
                }
                absolutePath = attachment.getThumbUri();
                file = new File(absolutePath);
                if (file != null && file.exists()) {
                    file.delete();
                } else {
                    Log.w("MessageManager", "2.file:" + absolutePath + ",delete failed:" + file);
                }
                // Non-plain media can exist both with the .decr suffix and without it; cutting the
                // last five characters turns /v/u1/k.decr into /v/u1/k so both copies are removed.
                if (!"plain".equals(type)) {
                    if ("video".equals(msg.getType())) {
                        absolutePath = srcPath;
                        absolutePath = absolutePath.substring(0, absolutePath.length() - 5);
                        file = new File(absolutePath);
                        if (file != null && file.exists()) {
                            file.delete();
                        } else {
                            Log.w("MessageManager", "3.file:" + absolutePath + ",delete failed:" + file);
                        }
                    }
                    // thumbnail without its five-character cipher extension
                    absolutePath = attachment.getThumbUri();
                    if (!TextUtils.isEmpty(absolutePath)) {
                        absolutePath = absolutePath.substring(0, absolutePath.length() - 5);
                        file = new File(absolutePath);
                        if (file != null && file.exists()) {
                            file.delete();
                        } else {
                            Log.w("MessageManager", "3.3.file:" + absolutePath + ",delete failed:" + file);
                        }
                    }
                    // Encrypted images are also searched under the image root plus the peer's
                    // local name and the key, first bare and then with .decr.
                    if ("image".equals(msg.getType())) {
                        absolutePath = FileUtil.getUserImagePath() + msg.getWith().split("@")[0] + File.separator + attachment.getKey();

                        file = new File(absolutePath);
                        if (file != null && file.exists()) {
                            file.delete();
                        } else {
                            Log.w("MessageManager", "4.file:" + absolutePath + ",delete failed:" + file);
                        }
                        absolutePath = absolutePath + ".decr";
                        file = new File(absolutePath);
                        if (file != null && file.exists()) {
                            file.delete();
                        } else {
                            Log.w("MessageManager", "5.file:" + absolutePath + ",delete failed:" + file);
                        }
                    }
                }

            } else if ("file".equals(msg.getType())) {
                String absolutePath = attachment.getSrcUri();
                // A sent file whose path lies outside the user's file folder is left on disk; only
                // copies inside that folder are deleted.
                if ("send_message".equals(msg.getDir()) && !absolutePath.contains(FileUtil.getUserFilePath())) {
                    Log.i("MessageManager", "this msg is sended by myself and is from my other folder, do not need to delete it.");
                    return;
                }
                File file = new File(absolutePath);
                if (file != null && file.exists()) {
                    file.delete();
                } else {
                    Log.w("MessageManager", "6.file:" + absolutePath + ",delete failed:" + file);
                }
                if (!"plain".equals(type)) {
                    // For non-plain files the path with .encr appended is deleted as well.
                    absolutePath = absolutePath + ".encr";
                    file = new File(absolutePath);
                    if (file != null && file.exists()) {
                        file.delete();
                    } else {
                        Log.w("MessageManager", "7.file:" + absolutePath + ",delete failed:" + file);
                    }
                }
            } else if ("audio".equals(msg.getType())) {
                String absolutePath = attachment.getSrcUri();
                // An audio row without a source path is located by key under the peer's audio
                // folder, with .decr for non-plain ones, mirroring the video case above.
                if (TextUtils.isEmpty(absolutePath)) {
                    absolutePath = FileUtil.getAudioPathByWith(msg.getWith()) + attachment.getKey();
                    if (!"plain".equals(type) && !absolutePath.contains(".decr")) {
                        absolutePath += ".decr";
                    }
                    Log.i("MessageManager", "absolutePath:" + absolutePath);
                }

                File file = new File(absolutePath);
                if (file != null && file.exists()) {
                    file.delete();
                } else {
                    Log.w("MessageManager", "8.file:" + absolutePath + ",delete failed:" + file);
                }
                if (!"plain".equals(type)) {
                    absolutePath = absolutePath.substring(0, absolutePath.length() - 5);
                    file = new File(absolutePath);
                    if (file != null && file.exists()) {
                        file.delete();
                    } else {
                        Log.w("MessageManager", "9.file:" + absolutePath + ",delete failed:" + file);
                    }
                }
            }

        } else {
            Log.w("MessageManager", "nothing attachment will be delete,delete op over-in:" + Thread.currentThread().getName());
        }
    }

    /**
     * clear session image,audio,file, etc.
     */
    private void clearSpecifiedChildFolder(String childFolderName, File parentFolder) {
        // Looks only at the direct children of parentFolder and handles the one whose name equals
        // childFolderName exactly. Its contents are cleared first because File.delete removes a
        // directory only when it is empty.
        if (parentFolder == null || childFolderName == null) {
            Log.w("MessageManager", "some var is null,delete child folder failed:" + childFolderName);
            return;
        }
        File[] childFiles = parentFolder.listFiles();
        if (childFiles != null) {
            for (File f : childFiles) {
                if (f != null && f.exists()) {
                    Log.i("MessageManager", "delete target file:" + f.getName());
                    if (childFolderName.equals(f.getName())) {
                        clearFolder(f);
                        f.delete();
                    }
                } else {
                    Log.w("MessageManager", "file is null or doesn't exist:" + f);
                }
            }
        } else {
            Log.w("MessageManager", "nothing child files ,delete nothing file");
        }
    }

    /**
     * hide group member's message
     */
    public int hideAllMessagesByGroupAndMember(String mRoomJid, String jid) {
        // Hides one member's rows in one group and returns the count; nothing happens for an empty
        // JID.
        int ret = 0;
        if (!StringUtil.empty(jid)) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("status", "hide");
            ret = update("im_msg_his", contentValues, "with=? and src=? and chatType=?"
                    , new String[]{mRoomJid, jid, "group"});
            Log.i(mRoomJid, "hide group message by group name:" + mRoomJid + ",jid:" + jid + ",ret:" + ret);
        }
        return ret;
    }

    /**
     * Hands the whole group-to-JIDs map to the helper's hideMessage in one call.
     */
    public void hideGroupMsgAfterRefreshGroup(HashMap<String, ArrayList<String>> map) {
        getDBHelper(false).hideMessage(map);     // 刷新群后将刷走的群成员的消息隐藏
    }

    /**
     * Compares the senders seen in each group's messages (localMembers, from
     * queryGroupsMembersFromMsgs) with the current member maps (allMembers). A sender missing from
     * its group's map, or any sender of a group with no map, has its JID added to that group's
     * list, and the collected map is hidden through hideGroupMsgAfterRefreshGroup. Nothing happens
     * when either map is empty. Example: group g1 with local senders a and b and members {a} hides
     * b's messages in g1.
     */
    private void deleteInvalidGroupMsg(HashMap<String, HashMap<String, String>> allMembers, HashMap<String, ArrayList<String>> localMembers) {
        if (allMembers == null || allMembers.size() == 0) {
            Log.w("MessageManager", "all members is empty");
            return;
        }

        if (null == localMembers || localMembers.size() == 0)
            return;
        Iterator<String> iterator = localMembers.keySet().iterator();
        long time1 = System.currentTimeMillis();
        HashMap<String, ArrayList<String>> needDeleteMsg = null;
        while (iterator.hasNext()) {
            String groupKey = iterator.next();
            ArrayList<String> local = localMembers.get(groupKey);
            HashMap<String, String> members = allMembers.get(groupKey);
            if (needDeleteMsg == null)
                needDeleteMsg = new HashMap<String, ArrayList<String>>();
            ArrayList<String> deleteMsgMembers = needDeleteMsg.get(groupKey);
            if (deleteMsgMembers == null) {
                deleteMsgMembers = new ArrayList<String>();
                needDeleteMsg.put(groupKey, deleteMsgMembers);
            }

            for (int i = 0; i < local.size(); i++) {
                String name = local.get(i);
                String jid = StringUtil.getJidByName(name);
                if (members == null || !members.containsKey(name)) {
                    Log.i("MessageManager", "will delete group:" + groupKey + "'s member:" + name + "'s message");
                    deleteMsgMembers.add(jid);
                }
            }
        }
        long time2 = System.currentTimeMillis();
        Log.i("MessageManager", "iterate local members,consume time:" + (time2 - time1));
        if (needDeleteMsg != null && needDeleteMsg.size() > 0) {
            MessageManager.getInstance().hideGroupMsgAfterRefreshGroup(needDeleteMsg);
        }
        long time3 = System.currentTimeMillis();
        Log.i("MessageManager", "hide memberss message,consume time:" + (time3 - time2));
    }

    /**
     * hide all messages up to the given timestamp
     */
    public int hideAllCipherMessages(String time) {
        // Hides every row with timestamp up to time and overwrites content and attachment with
        // hide, so the text and file data of those rows are replaced as well. Returns -1 without
        // touching anything when time is null or shorter than 5 characters; otherwise the changed
        // row count.
        int ret = -1;
        ContentValues contentValues = new ContentValues();
        contentValues.put("status", "hide");
        contentValues.put("content", "hide");
        contentValues.put("attachment", "hide");
        if (time != null && time.length() >= 5) {
            ret = update("im_msg_his", contentValues, "timestamp <=?", new String[]{time});
        } else {
            Log.i("MessageManager", "hide all cipher messages time less than 5");
        }
        return ret;
    }

    /**
     * Deletes by _id; 0 for an empty id.
     */
    public int delChatHisById(String id) {
        int ret = 0;
        if (!StringUtil.empty(id)) {
            ret = deleteByCondition("im_msg_his",
                    "_id=?", new String[]{"" + id});
        }
        return ret;
    }

    public int delChatHisByChatType(String chatType) {
        return deleteByCondition("im_msg_his",
                "chatType=?", new String[]{"" + chatType});
    }

    /**
     * Empties the message table and also removes its sqlite_sequence entry, so AUTOINCREMENT ids
     * start again from 1. It then empties the user's video, image, audio, file and temp folders.
     * Returns 1 on success and -1 if any step throws, with earlier steps already applied.
     */
    public int deleteAllMessage() {
        int flag = 1;
        try {
            getDBHelper(false).execSQL("delete from im_msg_his");
            getDBHelper(false).execSQL("delete from sqlite_sequence where name='im_msg_his'");
            File videoFolder = new File(FileUtil.getUserVideoPath());
            File imgFolder = new File(FileUtil.getUserImagePath());
            File audioFolder = new File(FileUtil.getUserAudioPath());
            File fileFolder = new File(FileUtil.getUserFilePath());
            File tempFolder = new File(FileUtil.getUserTempPath());

            clearFolder(videoFolder);
            clearFolder(imgFolder);
            clearFolder(audioFolder);
            clearFolder(fileFolder);
            clearFolder(tempFolder);
        } catch (Exception e) {
            flag = -1;
            e.printStackTrace();
        }

        return flag;
    }

    /**
     * Asks the server to clear all history for the user with a ClearAllMessageIQ and waits up to
     * the Smack reply timeout for the reply with the same packet id. Returns 0 when the reply is a
     * ClearAllMessageIQ, and -1 with no connection, on timeout or for any other reply. The local
     * table is not touched here.
     */
    public int clearAllMsg() { //清空所有聊天信息
        int flag = -1;
        ClearAllMessageIQ clearAllMessageIQ = new ClearAllMessageIQ(AppConfigManager.getInstance().getUsername());
        XMPPConnection mConnection = XmppConnectionManager.getInstance().getConnection();

        if (mConnection == null) {
            Log.w("MessageManager", "not connect to server in clear all msg");
        } else {
            // The collector is created before sending so a fast reply cannot arrive before
            // anything listens for its packet id.
            PacketCollector collector = mConnection.createPacketCollector(new PacketIDFilter(clearAllMessageIQ.getPacketID()));
            mConnection.sendPacket(clearAllMessageIQ);
            Packet result = collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
            collector.cancel();
            if (result instanceof ClearAllMessageIQ) {
                flag = 0;
            } else {
                Log.w("MessageManager", "other error:" + result);
            }
        }
        return flag;
    }

    /**
     * Deletes a file, or the files inside a folder (sub-folders are emptied recursively).
     */
    private void clearFolder(File folder) {

        // The folder and its sub-folder directories themselves remain; callers that want the
        // directory gone, such as clearSpecifiedChildFolder, delete it afterwards. The second
        // listFiles call only logs how many entries are left.
        if (folder == null) {
            Log.w("MessageManager", " folder is null");
            return;
        }


        if (folder.isFile()) {
            folder.delete();
        } else {
            File[] child = folder.listFiles();
            if (child != null) {
                for (File f : child) {
                    if (f != null && f.exists()) {
                        if (f.isDirectory()) {
                            clearFolder(f);
                        } else {
                            f.delete();
                        }
                    } else {
                        Log.w("MessageManager", "one file is null");
                    }
                }
            } else {
                Log.w("MessageManager", folder.getName() + " folder is null");
            }

            child = folder.listFiles();
            if (child != null) {
                Log.i("MessageManager", "delete " + folder.getName() + " finish,child files count:" + child.length);
            } else {
                Log.i("MessageManager", "delete " + folder.getName() + "finish,child files is null");
            }
        }
    }


    /**
     * Counts unread, non-hidden rows older than timestamp; with and src are matched as substrings
     * through LIKE with % on both sides.
     */
    public int getUnreadCountbySrcAndMucroom(String src, String mucRoom, String timestamp) {
        StringBuilder sql = new StringBuilder();
        sql.append("select _id from im_msg_his ")
                .append("where with like ? and src like ? and timestamp<? and readStatus = ? and status != ?");

        return getCount(sql.toString(), new String[]{"%" + mucRoom + "%", "%" + src + "%", timestamp, "unread", "hide"});
    }


    /**
     * Hides every row before timestamp whose with and src contain the given values, overwriting
     * content and attachment with hide, and returns the count.
     */
    public int hideAllMessagebyMucroom(String src, String mucRoom, String timestamp) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("status", "hide"); //设成隐藏态
        contentValues.put("content", "hide");
        contentValues.put("attachment", "hide");
        return update("im_msg_his",
                contentValues,
                "with like ? and src like ? and timestamp<?"
                , new String[]{"%" + mucRoom + "%", "%" + src + "%", timestamp});

    }


    /**
     * Hides a burn-after-read message by unique id, blanking content and attachment, then tells
     * SessionManager so the session entry can change. A null message or empty id does nothing.
     */
    public void hideBurMessageById(ChatMessage msg) {
        if (msg != null) {
            String id = msg.getUniqueId();
            if (!StringUtil.empty(id)) {
                ContentValues contentValues = new ContentValues();
                contentValues.put("status", "hide");
                contentValues.put("content", "hide");
                contentValues.put("attachment", "hide");
                update("im_msg_his", contentValues, "unique_id=?", new String[]{"" + id});
                SessionManager.getInstance().changeSessionWhenDelete(msg.getWith(), msg.getUniqueId());
            }
        }
    }

	
	/**
	 * Same blanking as hideBurMessageById but without the session update; an empty id only logs.
	 */
	public void hideMessageByUniqueId(String id) {
		if (StringUtil.empty((id))) {
			Log.d("MessageManager", "Beause of id is empty ,hide message fial");
		}else{
			ContentValues cv = new ContentValues();
			cv.put("status", "hide");
			cv.put("content", "hide");
			cv.put("attachment", "hide");
			String where = "unique_id=?";
			int result = update("im_msg_his", cv, where, new String[]{""+id}) ;
			Log.d("MessageManager", "update message result:" + result);
		}

	}
	/**
	 * Both this and getRecentChat read straight from SessionManager; only initTempSessionData
	 * keeps a copy.
	 */
	public List<ChatHisBean> getRecentContactsWithLastMsg() {

		return SessionManager.getInstance().getRecentSession();
	}
	public List<ChatHisBean> getmChatSessionBeans() {

		return mChatSessionBeans;
	}
	
	public List<ChatHisBean> getRecentChat() {
		return SessionManager.getInstance().getRecentSession();
	}


	/**
	 * Returns the helper from init when set. Otherwise it first lets ContacterManager check the
	 * current user and returns the shared DataBaseHelper. isRead does not change the result, so
	 * readers and writers use the same helper.
	 */
	private DataBaseHelper getDBHelper(boolean isRead) {
		if (mReadDBHelper == null) {
			ContacterManager.getInstance().checkUserMe();
			return DataBaseHelper.getDataBaseHelper();
		}
		return mReadDBHelper;
	}
	
	/**
	 * Returns the helper's insert result, or -1 with a warning when no helper is available.
	 */
	public long insert(String table, ContentValues cv) {
		if (getDBHelper(false) != null)
			return getDBHelper(false).insert(table, cv);
		else
			Log.w("MessageManager", "db helper is null,insert failed");
		return -1;
	}

	/**
	 * Batch insert used by batchSaveMessages; it returns nothing, so the caller gets no result
	 * back.
	 */
	public void insert(String table, List<ContentValues> cvs) {
		if (getDBHelper(false) != null)
			getDBHelper(false).insert(table, cvs);
		else
			Log.w("MessageManager", "db helper is null,insert failed");
	}

	/**
	 * Returns the helper's changed-row count, or -1 when no helper is available.
	 */
	public int update(String table, ContentValues cv, String whereClause,
			String[] whereArg) {
		if (getDBHelper(false) != null) {
			return getDBHelper(false).update(table, cv, whereClause, whereArg);
		} else
			Log.w("MessageManager", "db helper is null,update failed");
		return -1;
	}
	/**
	 * batchUpdateMessages builds cvs and whereArgs in step, one value set per argument array, for
	 * the same where clause.
	 */
	public void update(String table, List<ContentValues> cvs, String whereClause,
			ArrayList<String[]> whereArgs ) {
		if (getDBHelper(false) != null) {
			getDBHelper(false).update(table, cvs, whereClause, whereArgs);
		} else
			Log.w("MessageManager", "db helper is null,update failed");
	}

	/**
	 * 更新本地接收-下载文件的uri信息，下载状态
	 */
	public void updateRecvFileSrcUriOrDownloadStatus(String uniqueId,
			Attachment att) {
		// Rewrites only the attachment column with the serialized attachment, which carries both
		// the local path and the download status.
		ContentValues cv = new ContentValues();
		if (att != null) {
			cv.put("attachment", att.dumps());
		}
		String whereClause = "unique_id=?";
		String whereArgs[] = new String[] { "" + uniqueId };
		update("im_msg_his", cv, whereClause, whereArgs);

	}



	/**
	 * Reads the row's attachment JSON, parses it with Attachment.loads and returns its file
	 * status; null when parsing gives no attachment.
	 */
	public String getFileMsgstatus(String id) {
		String status = null;
		String attstr = queryForObject(new DataBaseHelper.RowMapper<String>() {

			@Override
			public String mapRow(Cursor cursor, int index) {
				return cursor.getString(cursor.getColumnIndex("attachment"));
			}

		}, "select attachment from im_msg_his where unique_id=?",
				new String[] { id });
		Attachment att = Attachment.loads(attstr);
		if (null != att) {
			status = att.getFileStatus();
		}

		Log.i("MessageManager", "status:" + status + " id :" + id);
		return status;
	}

	/**
	 * Reads readStatus by _id, not by unique_id.
	 */
	public String getReadStatus(String id) {
		String status = queryForObject(new DataBaseHelper.RowMapper<String>() {

			@Override
			public String mapRow(Cursor cursor, int index) {
				return cursor.getString(cursor.getColumnIndex("readStatus"));
			}

		}, "select readStatus from im_msg_his where _id=?",
				new String[] { id });
		Log.i("MessageManager", "readStatus:" + status + " id :" + id);
		return status;
	}



	/**
	 * 获取最后检测到的@我的一条消息
	 * 
	 * @param with
	 *            检测的会话
	 * @param isSecurity
	 *            秘密聊天区分
	 * @return 有@我的消息则返回ChatMessage,否则返回null
	 */
	public ChatMessage getLatestAtMessage(String with, boolean isSecurity) {
		// Finds the newest received, non-hidden message in the session whose at_msg contains the
		// user's name or whose replyInfo is replyMe; outside security mode only plain rows count.
		// The result is then dropped when it is neither attention nor replyMe, is an image and has
		// an origin text length of 0, so a plain picture matched only through at_msg yields null.
		// Returns null without a helper from init, for a null with, or when nothing matches.
		if (null == mReadDBHelper) {
			Log.w("MessageManager", "query at msg failed for db helper is null");
			return null;
		}
		Cursor cursor = null;
		ChatMessage latestMsg = null;
		Log.i("MessageManager", "before queryLatestAtMessage");
		StringBuilder sql = new StringBuilder();
		String username = AppConfigManager.getInstance().getUsername();
		try {
			sql.append("SELECT * FROM ");
			sql.append("im_msg_his");
			sql.append(" WHERE ");
			sql.append(" status!= ? AND ");
			sql.append(" with=?");
			if (!isSecurity) {
				sql.append(" AND security = \"plain\" ");
			}
			sql.append(" AND dir = ?");
			sql.append(" AND ( at_msg LIKE ? OR replyInfo = \"replyMe\" )");
			sql.append(" ORDER BY timestamp desc ");
			sql.append(" LIMIT 1");
			if (null != with) {
				String at_sql = sql.toString();
				latestMsg = queryForObject(
						getChatMessageRowMapper(),
						at_sql,
						new String[] { "hide", with, "recv_message",
								"%" + username + "%" });
			} else {
				Log.w("MessageManager", "with is null get last at message failed.");
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			Log.i("MessageManager", "after queryLatestAtMessage");
		}
		if (null == latestMsg) {
			Log.i("MessageManager", "get latest at msg,but not found");
			latestMsg = null;
		} else {
			Log.i("MessageManager", "get latest msg id is " + latestMsg.getUniqueId());

			if (!"attention".equals(latestMsg.getmAttention())) {
				if (!"replyMe".equals(latestMsg.getReplyInfo())) {
					if ("image".equals(latestMsg.getType())) {
						if (0 == latestMsg.getAttachment().getOriginTextLen()) {
							latestMsg = null;
						}
					}
				}
			}
		}
		return latestMsg;
	}

	public void checkLocalMessage() {

		addMessageHandler(new BaseHandler() {
			@Override
			public void execute() {

				List<String> list = MessageManager.getInstance().getAllUsersFromMessages();
				for (String jid : list) {
					if (jid.contains("@conference.")) {
						// group
						boolean exist = GroupManager.getInstance().isGroupExist(
								jid.split("@")[0]);
						if (!exist) {
							Log.w("MessageManager", jid + " does not exist in database's"
									+ " groups, so delete all messages of it.");
							deleteSessionMessage(jid);
						}
					} else {
						// single chat peer
						if (!ContacterManager.getInstance()
								.contactersContainsKey(jid)) {
							if (!ContacterManager.getInstance().isUserMebyJID(
									jid)) {
								Log.w("MessageManager", jid
										+ " does not exist in contacter list,"
										+ " so delete all messages of it.");
								deleteSessionMessage(jid);
							}
						}
					}
				}
				HashMap<String, ArrayList<String>> chatMembers = queryGroupsMembersFromMsgs();
				HashMap<String, HashMap<String, String>> allMembers = new HashMap<String, HashMap<String, String>>();
				ArrayList<Group> groupsList = GroupManager.getInstance()
						.getAllGroup();
				if (groupsList != null) {
					for (Group g : groupsList) {
						if (g != null) {
							allMembers
									.put(g.getName(), g.getMemberNamesMap());
						} else {
							Log.w("MessageManager",
									"g is null ,some error happend in delete mem msg");
						}

					}
				} else {
					Log.w("MessageManager",
							"group list is null will delete all group message");
				}

				deleteInvalidGroupMsg(allMembers, chatMembers);
			}
		});
	}

	/**
	 * Builds a plain, never-burn tips message already marked as sent successfully, saves it
	 * through saveIMMessage so the session is updated, copies the new row id onto it and posts a
	 * RefreshMessageEvent. isRead chooses read or unread as the read status.
	 */
	public ChatMessage generateOneTipsMessage(String from, String with,
			String chatType, String dir, long time, String content,
			boolean isRead) {
		String timeStr = DateUtil.getDate(time);
		ChatMessage tipsMsg = new ChatMessage();
		tipsMsg.setUniqueId(StringUtil.genMessageUniqueId(tipsMsg));
		tipsMsg.setDestroy("never_burn");
		tipsMsg.setDir(dir);
		tipsMsg.setFrom(from);
		tipsMsg.setWith(with);
		tipsMsg.setTime(timeStr);
		tipsMsg.setTimestamp("" + time);
		tipsMsg.setContent(content);
		tipsMsg.setStatus("success");
		if (isRead) {
			tipsMsg.setReadStatus("read");
		} else {
			tipsMsg.setReadStatus("unread");
		}
		tipsMsg.setSecurity("plain");
		tipsMsg.setType("tips");
		tipsMsg.setChatType(chatType);
		long id = saveIMMessage(tipsMsg);
		tipsMsg.setId("" + id);
		EventBus.getDefault().post(new RefreshMessageEvent(tipsMsg, true, false));
		return tipsMsg;
	}

	/**
	 * Creates the placeholder message shown in the conversation with the user's own JID: received,
	 * unread, plain text from resources, with both with and from set to that JID. It is not saved
	 * here. A null time means the time DateUtil.getRightTime returns.
	 */
	public ChatMessage generateDefaultMessage(String time) {
		Log.i("MessageManager", "generate akey cloud default message");
		ChatMessage cloudMsg = new ChatMessage();
		cloudMsg.setContent(ApplicationContext.get().getResources()
				.getString(R.string.cloud_default_msg));
		cloudMsg.setUniqueId("00000000000000000000000");
		cloudMsg.setDir("recv_message");
		cloudMsg.setStatus("success");
		cloudMsg.setReadStatus("unread");
		cloudMsg.setChatType("single");
		String user = ContacterManager.getInstance().getUserMe().getJID();
		cloudMsg.setWith(user);
		cloudMsg.setFrom(user);
		cloudMsg.setType("text");
		cloudMsg.setSecurity("plain");
		cloudMsg.setDestroy("never_burn");
		if (null == time) {
			cloudMsg.setTimestamp("" + DateUtil.getRightTime());
		} else {
			cloudMsg.setTimestamp(time);
		}
		return cloudMsg;
	}

	/**
	 * Newest non-hidden row for the peer; outside security mode only plain rows. Null for a null
	 * with or when nothing matches.
	 */
	public ChatMessage getLatestMessageInSession(String with, boolean isSecurity) {
		Cursor cursor = null;
		ChatMessage latestMsg = null;
		Log.i("MessageManager", "before queryLatestMessageInSession");
		StringBuilder sql = new StringBuilder();
		try {
			sql.append("SELECT * FROM ");
			sql.append("im_msg_his");
			sql.append(" WHERE ");
			sql.append(" status!= ? AND ");
			sql.append(" with=?");
			if (!isSecurity) {
				sql.append(" AND security = \"plain\" ");
			}
			sql.append(" ORDER BY timestamp desc ");
			sql.append(" LIMIT 1");
			if (null != with) {
				String at_sql = sql.toString();
				latestMsg = queryForObject(getChatMessageRowMapper(), at_sql,
						new String[] { "hide", with });
			} else {
				Log.w("MessageManager", "with is null get last at message failed.");
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			Log.i("MessageManager", "after queryLatestAtMessage");
		}
		if (null == latestMsg) {
			Log.i("MessageManager", "get latest msg in session,but not found");
			latestMsg = null;
		}
		return latestMsg;
	}

	/**
	 * 获取会话中最后一条普通消息（排除@我、关注和回复消息）
	 * 
	 * @param with
	 *            检测的会话
	 * @param isSecurity
	 *            秘密聊天区分
	 * @return 找到则返回ChatMessage,否则返回null
	 */
	public ChatMessage getLatestMessage(String with, boolean isSecurity) {
		// Newest non-hidden row that is not an at-me, attention or reply message. Security is
		// matched with LIKE %encryption% or %plain%, so in security mode raw_encryption rows also
		// qualify.
		ChatMessage latestMsg = null;
		StringBuilder sql = new StringBuilder();
		String cyptoEnc = (isSecurity ? "encryption"
				: "plain");
		String username = AppConfigManager.getInstance().getUsername();
		try {
			sql.append("SELECT * FROM ");
			sql.append("im_msg_his");
			sql.append(" WHERE ");
			sql.append(" status!= ? AND ");
			sql.append(" with=? ");
			// at_msg NOT LIKE alone would drop rows where at_msg is NULL, because a NULL compared
			// with LIKE is not true in SQL; the IS NULL alternatives keep messages with no mention
			// data, and the same holds for attention_msg and replyInfo.
			sql.append("AND security like ? AND (at_msg NOT LIKE ? OR at_msg IS NULL)");
			sql.append("AND (attention_msg != \"attention\" OR attention_msg IS NULL)");
			sql.append("AND (replyInfo IS NULL OR replyInfo=\"\") ORDER BY timestamp desc ");
			sql.append(" LIMIT 1");
			if (null != with) {
				String sqlWhere = sql.toString();
				latestMsg = queryForObject(getChatMessageRowMapper(), sqlWhere,
						new String[] {

						"hide", with, "%" + cyptoEnc + "%",
								"%" + username + "%" });

			} else {
				Log.w("MessageManager", "with is null get last at message failed.");
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (null == latestMsg || null == latestMsg.getUniqueId()) {
			Log.i("MessageManager", "get latest msg,but not found");
			latestMsg = null;
		} else {
			Log.i("MessageManager", "get latest msg succ:" + latestMsg.getUniqueId());
			Log.i("MessageManager", "get latest msg id is " + latestMsg.getUniqueId());
		}

		return latestMsg;
	}

	/**
	 * Unique ids of unread, non-hidden single-chat rows for the peer. Returns an empty list rather
	 * than null, even when the query throws.
	 */
	public List<String> getUniqueId(String with) {
		List<String> uniqueId = new ArrayList<String>();
		try {
			SQLiteDatabase db = getDBHelper(true).getReadableDatabase();
			Cursor cursor = db
					.rawQuery(
							"select unique_id from im_msg_his where with = ? "
									+ "and chatType=? and readStatus=? and status!=?",
							new String[] { with, "single", "unread", "hide" });
			for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor
					.moveToNext()) {
				String listItem = cursor.getString(cursor
						.getColumnIndex("unique_id"));
				Log.i("MessageManager", "list item:" + listItem);
				uniqueId.add(listItem);
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return uniqueId;
	}

	/**
	 * Unique ids of the peer's rows still in progress, in any chat type; the second loop only logs
	 * them.
	 */
	public List<String> getUniqueIdForUnSendDone(String with) {
		List<String> uniqueId = new ArrayList<String>();

		try {
			SQLiteDatabase db = getDBHelper(true).getReadableDatabase();
			Cursor cursor = db
					.rawQuery(
							"select unique_id from im_msg_his where with = ? and status=?",
							new String[] { with, "inprogress" });
			for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor
					.moveToNext()) {
				String listItem = cursor.getString(cursor
						.getColumnIndex("unique_id"));
				Log.i("MessageManager", "list item:" + listItem);
				uniqueId.add(listItem);
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		for (int i = 0; i < uniqueId.size(); i++) {
			Log.i("MessageManager", "list :" + uniqueId.get(i));
		}
		return uniqueId;
	}

	/**
	 * 在后台线程中消耗一条at消息
	 * 
	 * @param msg
	 */
	public void consumeOneAtMessage(final ChatMessage msg) {
		// Clears the at-me markers on the worker thread: replyInfo replyMe becomes reply and a
		// non-empty mention list becomes an empty JSON array, so getLatestAtMessage stops
		// returning the message.
		addMessageHandler(new BaseHandler() {
			@Override
			public void execute() {
				ContentValues cv = new ContentValues();
				if ("replyMe".equals(msg.getReplyInfo())){
					cv.put("replyInfo", "reply");
				}
				if (msg.getmBeAtJidsList() != null) {
					if (msg.getmBeAtJidsList().size() > 0) {
						if (!TextUtils.isEmpty(msg.getmBeAtJidsList()
								.toString())) {
							cv.put("at_msg", "[]");
						}
					}
				}
				update("im_msg_his", cv, "unique_id=?",
						new String[] { msg.getUniqueId() });
			}
		});
	}
	/**
	 *  消耗一条at消息
	 * @param msg
	 * @return
	 */
	public String  consumeOneAtMsg(ChatMessage msg) {
		// Synchronous version of consumeOneAtMessage that returns finish once the update has run.
		ContentValues cv = new ContentValues();
		if ("replyMe".equals(msg.getReplyInfo())){
			cv.put("replyInfo", "reply");
		}
		if (msg.getmBeAtJidsList() != null) {
			if (msg.getmBeAtJidsList().size() > 0) {
				    cv.put("at_msg", "[]");
			}
		}
		update("im_msg_his", cv, "unique_id=?",
				new String[] { msg.getUniqueId() });
		return "finish";
	}

	/**
	 * 消息已读，更新读状态并按需发送已读回执
	 * 
	 */

	public void onEventAsync(ReadMsgEvent evt) {
		// EventBus calls this on a background thread for each ReadMsgEvent. The message is marked
		// read through NewUnStableChatManager, followed by an unread recount, for unstable chats,
		// and through the single-chat rules otherwise. A read-receipt broadcast follows when the
		// peer contains the number in the condition or the privacy receipt switch is on;
		// screenshot and tips messages are marked read but left out of its id list.
		ChatMessage chatMessage = evt.mMsg;
		if (chatMessage == null) {
			Log.w("MessageManager", "null msg");
			return;
		}
		ArrayList<String> mNeedSendReadReceiptsList = new ArrayList<String>();
		if (!"screenshot".equals(chatMessage.getType())
				&& !"tips".equals(chatMessage.getType())) {
			mNeedSendReadReceiptsList.add(chatMessage.getUniqueId());
		}
		if ("unstable".equals(chatMessage.getChatType())) {
			NewUnStableChatManager.getIntance().updateReadStatusByUniqueID(
					chatMessage.getUniqueId(), "read");
			EventBus.getDefault().post(
					new ComputeUnreadCountEvent(chatMessage.getFrom()));
		} else {
			updateReadStatusByUniqueId(chatMessage.getUniqueId(),
					"read");
		}
		// 广播已读回执
		if (chatMessage.getWith().contains("10000000000")
                || AppConfigManager.getInstance().getPrivacyRecvAndReadSwitch()) {
			Intent readMsgIntent = new Intent();
			readMsgIntent.setAction(Constant.READ_RECEIPTS_ACTION);
			readMsgIntent.putExtra("immessage.receipts.key.peer",
					chatMessage.getWith());
			readMsgIntent.putExtra("msg_key", chatMessage);
			readMsgIntent.putExtra("message.prop.type.chat",
					chatMessage.getChatType());
			readMsgIntent.putStringArrayListExtra(
					"immessage.receipts.key.messages",
					mNeedSendReadReceiptsList);
			ApplicationContext.get().sendBroadcast(readMsgIntent);
		}
	}

	/**
	 * Queues the handler on dbWork, so it needs the worker created by the constructor or by init.
	 */
	public void addMessageHandler(BaseHandler handler) {
		dbWork.addHandler(handler);
	}

	/**
	 * 向服务器查询消息回执状态
	 * 
	 * @param simpleName
	 * @param uId
	 * @param messagetype
	 * @return 查询成功返回结果数组,否则返回null
	 */
	public JSONArray queryMsgStatusFromServer(String simpleName,
			String uId, String messagetype) {
		// Sends a QueryReceiptsExtension and waits up to the Smack reply timeout for the reply
		// with its packet id. Returns null when there is no connection, sending or casting the
		// reply throws, the wait times out, the reply carries an error or it reports failure;
		// otherwise the status array from the reply.
		XMPPConnection connection = XmppConnectionManager.getInstance()
				.getConnection();
		if (connection == null) {
			Log.w("MessageManager", "connection is null, query receipts failed");
			return null;
		}
		QueryReceiptsExtension req = new QueryReceiptsExtension(simpleName,
				uId, messagetype);
		PacketCollector collector = connection.createPacketCollector(new PacketIDFilter(
				req.getPacketID()));

		try {
			connection.sendPacket(req);
		} catch (Exception e) {
			e.printStackTrace();
			Log.w("MessageManager", "encounter excp(fail) when send query group ids");
			return null;
		}
		QueryReceiptsExtension ids;
		try {
			ids = (QueryReceiptsExtension) collector
					.nextResult(SmackConfiguration.getPacketReplyTimeout());
			collector.cancel();
		} catch (Exception e) {
			e.printStackTrace();
			Log.w("MessageManager",
					"encounter excp(fail) when parse query group-id message result");
			return null;
		}
		if (null == ids) {
			Log.w("MessageManager",
					"response is null when parse query group-id message result");
			return null;
		}
		if (ids.getError() != null) {
			Log.w("MessageManager",
					"encounter excp (err code) when send query group ids:"
							+ ids.getError().toString());
			if ("feature-not-implemented(501)"
					.equals(ids.getError().toString())) {
				Log.w("MessageManager",
						"feature-not-implemented(501)");
			}
			return null;
		}
		if (!ids.isSuccess()) {
			return null;
		}
		return ids.getmArray();
	}




	/**
	 * 将cursor组装成一个chatMessage对象
	 * 本方法不会moveToFirst或moveToNext，只组装传入的cursor所在行
	 * @param cursor
	 */
	private ChatMessage assembleOneChatMessage(Cursor cursor){
		// Reads the columns of the current row; card rows also load their card fields from
		// content, and the security column fills both the security and key-type fields. at_msg is
		// parsed as a JSON array and seq_no as a long. For unstable chats the sender is copied
		// into the owner field. A null cursor returns null after printing a stack trace.
		ChatMessage chatMsg = null;
		if(cursor == null){
			new Exception("cursor is null " + "assemble chat-msg" +" failed").printStackTrace();
		} else {
			chatMsg = new ChatMessage();
			chatMsg.setUniqueId(cursor.getString(cursor
					.getColumnIndex("unique_id")));
			chatMsg.setChatType(cursor.getString(cursor
					.getColumnIndex("chatType")));

			chatMsg.setContent(cursor.getString(cursor
					.getColumnIndex("content")));
			chatMsg.setType(cursor.getString(cursor
					.getColumnIndex("type")));
			if("card".equals(chatMsg.getType())){
				chatMsg.loadsCardInfo(chatMsg.getContent());
			}
			chatMsg.setDestroy(cursor.getString(cursor
					.getColumnIndex("destroy")));
			chatMsg.setmAttention(cursor.getString(cursor
					.getColumnIndex("attention_msg")));
			chatMsg.setDir(cursor.getString(cursor
					.getColumnIndex("dir")));
			chatMsg.setFrom(cursor.getString(cursor
					.getColumnIndex("src")));
			chatMsg.setFromHD(cursor.getString(cursor
					.getColumnIndex("src_hd")));
			chatMsg.setId(cursor.getString(cursor
					.getColumnIndex("_id")));
			chatMsg.setReadStatus(cursor.getString(cursor
					.getColumnIndex("readStatus")));
			String status = cursor.getString(cursor
					.getColumnIndex("status"));
			chatMsg.setStatus(status);
			String securityOptions = cursor.getString(cursor.getColumnIndex("security"));
			chatMsg.setSecurityBySecurityOptions(securityOptions);
			chatMsg.setAKeyTypeBySecurityOptions(securityOptions);
			chatMsg.setTimestamp(cursor.getString(cursor
					.getColumnIndex("timestamp")));
			chatMsg.setWith(cursor.getString(cursor
					.getColumnIndex("with")));
			String attachment = cursor.getString(cursor
					.getColumnIndex("attachment"));
			if (attachment != null) {
				chatMsg.setAttachment(Attachment.loads(attachment));
			}
			String replyInfo = cursor.getString(cursor
					.getColumnIndex("replyInfo"));
			chatMsg.setReplyInfo(replyInfo);
			String beAtJids = cursor.getString(cursor.getColumnIndex("at_msg"));
			long seqNO = cursor.getLong(cursor.getColumnIndex("seq_no"));
			chatMsg.setmSeqNO(seqNO);
			// The stored at_msg text, such as ["u1"], becomes the mention list again, mirroring
			// the toString written by getSaveContentValues.
			JSONArray jids = (JSONArray) JSONArray.parse(beAtJids);
			chatMsg.setmBeAtJidsList(jids);

			/**
			 * 暂态群组消息的特殊化处理
			 */
			if("unstable".equals(chatMsg.getChatType())){
				chatMsg.setUnStableChatOwner(chatMsg.getFrom());
			}
		}

		return chatMsg;
	}



	/**
	 * 直接对rawQuery之后的结果进行统计计数
	 * @param sql sql语句
	 * @param selectionArgs 语句参数
	 * @return 计数，db helper为空时返回0
	 */
	public synchronized int getCount(String sql,String[] selectionArgs){
		// Delegates counting to the helper; synchronized like the paged queries, so counts and
		// those queries do not overlap.
		int count = 0;
		if (getDBHelper(true) == null) {
			Log.w("MessageManager","get count failed for null db helper,sql:" + sql + ",args:" + selectionArgs);
			count = 0;
		} else {
			count = getDBHelper(true).getCount(sql, selectionArgs);
		}
		return count;
	}

	/**
	 * 查询信息表主键uid
	 * @param sql sql语句
	 * @param selectionArgs 语句参数
	 * @return 信息表信息
	 */
	public HashMap<String,String> queryForMsgUid(String sql,String[] selectionArgs){
		// Returns the first column of every row as a map key with an empty value, so duplicate
		// values collapse into one entry. Null without a helper; if reading throws, the map filled
		// so far is returned.
		HashMap<String,String> data = null;
		if (getDBHelper(true) == null) {
			Log.w("MessageManager","query for msg uid failed for null db helper,sql:" + sql + ",args:" + selectionArgs);
		} else {
			Cursor cursor = null;
			try {
				cursor = getDBHelper(true).getReadableDatabase().rawQuery(sql,selectionArgs);
				data = new HashMap<>();
				while (cursor.moveToNext()) {
					data.put(cursor.getString(0),"");
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
			}
		}
		return data;
	}

	/**
	 * 规则统计
	 */
	public HashMap<String, String> queryCountForSession(String sql,
			String[] selectionArgs) {
		// Maps column 0 to column 1 for every row; deleteOldMessagesBySession uses it to get each
		// with and its _id cutoff. A later row with the same key overwrites an earlier one.
		HashMap<String, String> data = null;
		if (getDBHelper(true) == null) {
			Log.w("MessageManager",
					"query count for session failed for null db helper,sql:"
							+ sql + ",args:" + selectionArgs);
		} else {
			Cursor cursor = null;
			try {
				cursor = getDBHelper(true).getReadableDatabase().rawQuery(sql,
						selectionArgs);
				data = new HashMap<String, String>();
				while (cursor.moveToNext())
					data.put(cursor.getString(0), cursor.getString(1));

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
			}

		}
		return data;
	}

	/**
	 * 按会话批量删除主键小于给定值的消息
	 * @param data 会话与主键上限
	 */
	private void batchDeleteData(HashMap<String,String> data){
		// Deletes, per session, the rows whose _id is below the cutoff, all inside one
		// transaction; cutoffs of 0 or less are skipped. An exception, for example a cutoff that
		// Integer.parseInt rejects, skips setTransactionSuccessful, so endTransaction rolls back
		// every delete of the batch.
		SQLiteDatabase db = getDBHelper(false).getWritableDatabase();
		try{
			db.beginTransaction();
			for(Map.Entry<String,String> item:data.entrySet()){
				if(Integer.parseInt(item.getValue()) > 0){
					Log.e("MessageManager","start delete:"+item.getKey());
					db.execSQL("delete from im_msg_his where with=? and _id <?",
							new Object[]{item.getKey(), item.getValue()});
				}
			}
			db.setTransactionSuccessful();
		}catch (Exception e){
			e.printStackTrace();
		}finally {
			if(db != null)
				db.endTransaction();
		}
	}


	/**
	 * 直接对rawQuery之后的结果作为对象列表返回
	 * @param rowMapper 转化类
	 * @param sql sql语句
	 * @param selectionArgs 语句参数
	 * @return List对象，db helper为空时返回null
	 */
	public <T> List<T> queryForList(DataBaseHelper.RowMapper<T> rowMapper,String sql,String[] selectionArgs){
		// Returns null without a helper; otherwise one mapped object per row from the helper.
		List<T> datas = null;
		if (getDBHelper(true) == null) {
			Log.w("MessageManager","query for list failed for null db helper,sql:"
					+ sql + ",args:" + selectionArgs);
		} else {
			datas = getDBHelper(true).queryForList(rowMapper, sql, selectionArgs);
		}

		return datas;
	}
	/**
	 * 直接对rawQuery之后的结果作为hashmap返回
	 */
	public <T> HashMap<String, T> queryForHashMap(DataBaseHelper.RowMapper<T> rowMapper,
			String sql,String[] selectionArgs,String key) {

		// key names the column used as the map key; preloadMessage passes with to index local
		// sessions by peer.
		HashMap<String, T> datas = null;
		if (getDBHelper(true) == null) {
			Log.w("MessageManager", "query for list failed for null db helper,sql:"
					+ sql + ",args:" + selectionArgs);
		} else {
			datas = getDBHelper(true).queryForHashMap(rowMapper, sql,selectionArgs,key);
		}

		return datas;
	}

	/**
	 * 查询单条对象
	 * @param rowMapper 行转化器
	 * @param sql sql语句
	 * @param args 参数
	 * @return 得到的对象，如果没有返回null
	 */
	public <T> T queryForObject(DataBaseHelper.RowMapper<T> rowMapper, String sql, String[] args) {
		// Returns null without a helper; otherwise the helper's single mapped row.
		T result = null;
		if (getDBHelper(true) == null) {
			Log.w("MessageManager",
					"query for obj failed for null db helper,sql:"
							+ sql + ",args:" + args);
		} else {
			result = getDBHelper(true).queryForObject(rowMapper, sql, args);
		}

		return result;
	}

	/**
	 * 更新数据，以给的表，id，和内容为准进行更新
	 * @param table 要更新的表
	 * @param id 更新的id
	 * @param values 设置新值
	 * @return 受影响的行数
	 */
	public int updateById(String table, String id, ContentValues values) {
		// Updates one row by _id and returns the changed count, 0 without a helper.
		int count = 0;
		if (getDBHelper(false) == null) {
			Log.w("MessageManager", "update by id failed for null db helper,table:" + table
					+ ",id:" + id + ",values:" + values);
		} else {
			count = getDBHelper(false).updateById(table, id, values);
		}
		return count;
	}

	/**
	 * 根据条件删除数据
	 * @param table 表名
	 * @param whereClause 删除条件
	 * @param whereArgs 参数
	 * @return 受影响的行数
	 */
	public int deleteByCondition(String table, String whereClause,
			String[] whereArgs) {
		// Returns the helper's deleted-row count, or 0 without a helper.
		int count = 0;
		if (getDBHelper(false) == null) {
			Log.w("MessageManager", "delete by condition is failed for null db helper");
		} else {
			count = getDBHelper(false).deleteByCondition(table, whereClause,
					whereArgs);
		}

		return count;
	}
	public void deleteByConditions(String table, String condition, List<String> args) {
		if (getDBHelper(false) == null) {
			Log.w("MessageManager", "delete by condition is failed for null db helper");
		} else {
			getDBHelper(false).deleteByConditions(table, condition, args);
		}
	}




	/**
	 * 查询会话中所有未读且未隐藏消息的唯一id
	 * @param with
	 * @param isSingleChat
	 */
	private ArrayList<String> getAllUnreadMessageId(String with,boolean isSingleChat){
		// Unique ids of unread, non-hidden rows for the peer in single or group chat, depending on
		// isSingleChat; an empty list on failure.
		String sql;
		String chatType = isSingleChat?
				"single":"group";
		ArrayList<String> idList = new ArrayList<String>();
		try {
			SQLiteDatabase db = getDBHelper(true).getReadableDatabase();
			sql = "select unique_id from im_msg_his where with = ? and chatType=? and readStatus=? and status!=? ";
			Cursor cursor = db.rawQuery(sql, new String[]{
							with,chatType,"unread",
							"hide"
					}
			);
			cursor.moveToFirst();
			while(!cursor.isAfterLast()){
				String id = cursor.getString(cursor.getColumnIndex("unique_id"));
				Log.i("MessageManager", "list item:"+id);
				idList.add(id);
				cursor.moveToNext();
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return idList;
	}

	/**
	 * 查询所有需要上报阅读回执的不是阅后即焚消息的主键
	 * @param with
	 * @param isSingleChat
	 */
	private ArrayList<String> getAllUnreadNerverBurnMessageId(String with,boolean isSingleChat){
		// Like getAllUnreadMessageId but only never-burn rows; setAllUnreadMessageToRead sends
		// read receipts for exactly these ids.
		String sql;
		String chatType = isSingleChat?
				"single":"group";
		ArrayList<String> idList = new ArrayList<String>();
		try {
			SQLiteDatabase db = getDBHelper(true).getReadableDatabase();
			sql = "select unique_id from im_msg_his where with = ? and chatType=? and readStatus=? and status!=? and destroy=?";
			Cursor cursor = db.rawQuery(sql, new String[]{
							with,chatType,"unread",
							"hide","never_burn"
					}
			);
			cursor.moveToFirst();
			while(!cursor.isAfterLast()){
				String id = cursor.getString(cursor.getColumnIndex("unique_id"));
				Log.i("MessageManager", "list item:"+id);
				idList.add(id);
				cursor.moveToNext();
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return idList;
	}

	/**
	 * 查询所有需要标记为阅后即焚的消息
	 * @param with
	 * @param isSingleChat
	 */
	private List<ChatMessage> getAllUnreadShouldBurnMessageId(String with,boolean isSingleChat){
		// Returns every received, non-hidden row of the chat type whose destroy value is not
		// never_burn; readStatus is not part of the filter.
		String sql;
		String chatType = isSingleChat?
				"single":"group";
		List<ChatMessage> chatMessages = null;
		try {
			sql = "select *  from im_msg_his where with = ? and chatType=? and dir=? and status!=? and destroy !=?";
			chatMessages = queryForList(
					getChatMessageRowMapper(),sql,
					new String[]{
							with,chatType,"recv_message",
							"hide",
							"never_burn"
					}
			);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return chatMessages;
	}
	/**
	 * 将所有信息改为已读
	 * @param b
	 */
	public void setAllUnreadMessageToRead(final ChatHisBean b,final boolean isSingle){
		// Queues on the worker the mark-all-read step for a session. The never-burn unread ids are
		// collected before the bulk update, because afterwards they would no longer be unread. The
		// session's unread count becomes 0 and a SetAllMesageEvent carries the receipt intent.
		// Burnable received messages then lose their attachment files, each gets a destroy-receipt
		// broadcast, and one UPDATE hides and blanks them all.
		BaseHandler handler = new BaseHandler() {
			@Override
			public void execute() {

				String with = b.getWith();
				ArrayList<String> unReadMsgIdList = getAllUnreadNerverBurnMessageId(with, isSingle);
				Intent intent = new Intent();
				intent.setAction(Constant.READ_RECEIPTS_ACTION);
				intent.putExtra("immessage.receipts.key.peer",
						b.getWith());
				if(isSingle){
					MessageManager.getInstance().updateReadStatusForSingle(with, "read");
					NoticeManager.getInstance().clearMessageNotify();
					intent.putExtra("message.prop.type.chat",
							"single");
				}else{
					MessageManager.getInstance().updateReadStatusForGroup(with, "read");
					NoticeManager.getInstance().clearMessageNotify();
					intent.putExtra("message.prop.type.chat",
							"group");
				}
				SessionManager.getInstance().updateSessionUnreadCountbyWith(b.getWith(),0,""+ DateUtil.getRightTime());

				intent.putStringArrayListExtra("immessage.receipts.key.messages",
						unReadMsgIdList);
				EventBus.getDefault().post(new SetAllMesageEvent(intent));
				List<ChatMessage> unburnMsgList = getAllUnreadShouldBurnMessageId(with, isSingle);
				if(unburnMsgList == null || unburnMsgList.size() == 0){
					Log.w("MessageManager","there is nothing un burn message");
				}else{
					Intent burnIntent = new Intent();
					burnIntent.setAction(Constant.DESTROY_RECEIPTS_ACTION);
					for(ChatMessage msg:unburnMsgList){
						deleteAttachment(msg);
						// The same Intent object is reused; putExtra replaces the message extra
						// before each broadcast, so every broadcast carries one message.
						burnIntent.putExtra("immessage.receipts.key.message",msg);
						ApplicationContext.get().sendBroadcast(burnIntent);
					}
					// escape single quotes so the value stays a string literal
					String safeWith = with == null ? null : with.replace("'", "''");
					StringBuilder sql = new StringBuilder();
					sql.append("update ");
					sql.append("im_msg_his");
					sql.append(" set ");
					sql.append("content = 'hide', ");
					sql.append("status= 'hide', ");
					sql.append("attachment= 'hide' " );
					sql.append(" where with = '" + safeWith + "'");
					sql.append("and chatType=");
					sql.append("'");
					if(isSingle){
						sql.append("single");
					}else{
						sql.append("group");
					}
					sql.append("'");
					sql.append(" and dir=");
					sql.append("'");
					sql.append("recv_message");
					sql.append("'");
					sql.append("  and status!=");
					sql.append("'");
					sql.append("hide");
					sql.append("'");
					sql.append("  and  destroy !=");
					sql.append("'");
					sql.append("never_burn");
					sql.append("'");
					String updateSQL = sql.toString();
					Log.w("MessageManager", "update should burn message to hide:" + updateSQL);
					getDBHelper(false).execSQL(updateSQL);

				}


			}
		};
		dbWork.addHandler(handler);

	}
	/**
	 * 查询有无加密未读消息
	 * @param with
	 * @param isSingle
	 */
	public boolean hasUnreadEncryptedMsg(String with,boolean isSingle){
		// Loads each unread message in turn and stops at the first whose security equals
		// encryption exactly; raw_encryption rows do not count.
		boolean result = false;
		ArrayList<String> unReadMsgIdList = getAllUnreadMessageId(with, isSingle);
		if(unReadMsgIdList.isEmpty()){
			return result;
		}
		for(String id:unReadMsgIdList){
			ChatMessage msg = getOneMessageByUniqueId(id);
			if(msg != null){
				android.util.Log.e("MessageManager", msg.toString());
				if("encryption".equals(msg.getSecurity())){
					result = true;
					return result;
				}
			}
		}
		return result;
	}
	/**
	 * 从信息表中统计各群组收到过消息的成员列表
	 */
	public HashMap<String,ArrayList<String>> queryGroupsMembersFromMsgs(){
		// Returns, per group, the local names of everyone who sent a visible received message
		// there, from one GROUP BY with, src query; deleteInvalidGroupMsg compares these names
		// with the current members. Returns an empty map when the helper from init is missing.
		HashMap<String,ArrayList<String>> result = new HashMap<>();
		if (mReadDBHelper == null) {
			Log.w("MessageManager","query for list failed for null db helper");
		} else {
			List<QueryModel> datas = mReadDBHelper.queryForList(new DataBaseHelper.RowMapper<QueryModel>() {
				@Override
				public QueryModel mapRow(Cursor cursor, int row) {
					String with = cursor.getString(cursor.getColumnIndex("with"));
					String src = cursor.getString(cursor.getColumnIndex("src"));
					QueryModel model = null;
					if (src == null) {
						Log.w("MessageManager","src is null query from msg excp");
					} else {
						model = new QueryModel();
						model.setKey(with);
						model.setValue(src.split("@")[0]);
					}
					return model;
				}
			}, "select with,src from im_msg_his where chatType='group' and status !='hide' and dir='recv_message' group by with,src" ,null);
			if(datas != null && datas.size() != 0){
				for(QueryModel data:datas){
					String key = (String) data.getKey();
					ArrayList<String> values = result.get(key);
					if(values == null){
						values = new ArrayList<>();
						result.put(key,values);
					}
					values.add((String)data.getValue());
				}
			}

		}
		return result;
	}


	/**
	 * Validates before pulling: a blank session id or a start seq-no of 0 or below returns null
	 * without contacting the server. count may be negative, as preloadMessage passes -20.
	 */
	public static List<ChatMessage> pullSingleChatMessage(String sessionId, long startSeqNO, long count) {
		List<ChatMessage> messages = null;
		if (TextUtils.isEmpty(sessionId) || startSeqNO <= 0) {
			Log.w("MessageManager", "illegal params cancel pull,,session id:" + sessionId + ",seqNO:" + startSeqNO);
		} else {
			messages = pullSingleChatMessageFromServer(sessionId, startSeqNO, count);
		}
		return messages;
	}

	/**
	 * Group counterpart of pullSingleChatMessage with the same checks on session id and start
	 * seq-no.
	 */
	public static List<ChatMessage> pullGroupChatMessage(String sessionId, long startSeqNO, long count) {
		List<ChatMessage> messages = null;
		if (TextUtils.isEmpty(sessionId) || startSeqNO <= 0) {
			Log.w("MessageManager", "illegal params cancel pull,,session id:" + sessionId + ",seqNO:" + startSeqNO);
		} else {
			messages = pullGroupChatMessageFromServer(sessionId, startSeqNO, count);
		}
		return messages;
	}

	/**
	 * Relies on SQLite's rule that, with a single max() aggregate, the other selected columns come
	 * from the row holding the maximum, so this maps the peer's row with the largest timestamp. A
	 * null uid only logs and returns null.
	 */
	public static ChatMessage getLastSessionMessage(String uid) {
		StringBuilder sql = new StringBuilder();
		ChatMessage message = null;
		try {
			sql.append("select max(timestamp");
			sql.append("),* from im_msg_his where  with=? ");
			if (uid != null) {
				message = getInstance().queryForObject(getInstance().getChatMessageRowMapper(), sql.toString(), new String[]{uid});
			} else {
				Log.w("MessageManager", "with is null get last at message failed.");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return message;
	}


    /**
     * 如果要加载更多的消息,就返回之前历史消息集合，否则返回NULL
     */
    public static List<ChatMessage> pullChatMessageIfNecessary(ChatMessage newMsg, String chatType) {
        // Fills the gap between the newest stored message and a newly received one. Pulling starts
        // right after the stored seq-no and repeats, each round continuing after the last seq-no
        // received, until the one before the new message arrives, a pull fails or returns nothing.
        // Example: stored 10 and new 15 give offset 4, a first pull from 11 with count 4, and the
        // loop ends once 14 arrives. Nothing is pulled for an unknown session or a stored message
        // without positive seq-no.
        List<ChatMessage> pullMsgList = null;
        int MAX_PULL_COUNT = 200;
        if (newMsg == null) {
            Log.w("MessageManager", "illegal params cancel pull,,cursor msg:" + newMsg);
            return pullMsgList;
        }
        String sessionId = newMsg.getWith();
        SessionExtension sessionInfo = SessionManager.getInstance().getSession(sessionId);
        if (sessionInfo == null) {
            Log.w("MessageManager", "session info is null,");
            return pullMsgList;
        }
        // 获得服务器的 session 信息(session id )
        String serverSessionId = sessionInfo.getSessionId();

        // 和本地最新消息的seqNO
        ChatMessage youngLatestMsg = MessageManager.getLastSessionMessage(sessionId);

        // 从服务器拉去缺失的消息
        // 本地最新消息存在并且seqNO大于0时才拉取
        if (youngLatestMsg != null && youngLatestMsg.getmSeqNO() > 0) {
            Log.i("MessageManager", "start load more older msg because of receiving a msg:" + newMsg);

            long localLatestSeqNO = youngLatestMsg.getmSeqNO();
            long cursorSeqNO = newMsg.getmSeqNO();
            long offset = cursorSeqNO - localLatestSeqNO - 1;
            if (offset < 1) {
                Log.w("MessageManager", "do not need load more message,l-sno:" + localLatestSeqNO + ",c-sno:" + cursorSeqNO);
            } else {
                Log.i("MessageManager", "start pull b-o a msg,lastsn:" + localLatestSeqNO + ",cursn:" + cursorSeqNO + ",offset:" + offset);
                // Initial capacity is the gap plus one, capped at 200; for stored 10 and new 15
                // that is 5.
                pullMsgList = new ArrayList<ChatMessage>((int) Math.min(cursorSeqNO - localLatestSeqNO, MAX_PULL_COUNT));

                long startSeqNO = localLatestSeqNO + 1;
                // The count per round is capped at MAX_PULL_COUNT and computed once; later rounds
                // reuse it from their new start.
                offset = Math.min(cursorSeqNO - startSeqNO, MAX_PULL_COUNT);
                long temSeqNO = startSeqNO;
                List<ChatMessage> temp = null;
                do {
                    if ("single".equals(chatType)) {
                        temp = pullSingleChatMessageFromServer(serverSessionId, startSeqNO, offset);
                    } else {
                        temp = pullGroupChatMessageFromServer(serverSessionId, startSeqNO, offset);
                    }
                    // 拉取失败时停止，避免空指针
                    if (temp == null) {
                        Log.w("MessageManager", "pull message failed");
                        break;
                    }
                    if (temp.size() > 0) {
                        temSeqNO = temp.get(temp.size() - 1).getmSeqNO();
                        startSeqNO = temSeqNO + 1;
                        pullMsgList.addAll(temp);
                    } else {
                        Log.w("MessageManager", "should not be empty");
                        break;
                    }
                } while (temSeqNO < cursorSeqNO - 1);
            }

        } else {
            Log.w("MessageManager", "do not load message：" + youngLatestMsg);
        }
        return pullMsgList;
    }

    /**
     * Fetches, parses as single chat, stores with batchSaveMessages and then posts
     * SendSingleMsgRecvReceiptsEvent with the same list, so receipts cover what was stored.
     * Returns null when the request throws, for example with no connection, or when the response
     * is missing.
     */
    private static List<ChatMessage> pullSingleChatMessageFromServer(String sessionId, long startSeqNO, long offset) {
        Log.i("MessageManager", "start pull single message,session id:" + sessionId + ",startSeqNO:" + startSeqNO + ",offset:" + offset);

        Akeychat.ChatSessionMessageGetResponse response = null;
        List<ChatMessage> list = null;

        // 拉取消息
        try {
            response = getChatSessionResponse(sessionId, startSeqNO, offset);
        } catch (Exception e) {
            Log.w("MessageManager", "get response is null");
            e.printStackTrace();
            return list;
        }

        // 解析消息
        list = parseSessionMessage(response, "single");

        // 存储消息
        if (list != null) {
            MessageManager.batchSaveMessages(list);

            // send recv receipt
            SendSingleMsgRecvReceiptsEvent event = new SendSingleMsgRecvReceiptsEvent();
            event.msgList = list;
            EventBusUtils.sendEvent(event);
        }
        Log.i("MessageManager", "pull message count:" + (list == null ? 0 : list.size()));
        return list;
    }

    /**
     * Same flow as pullSingleChatMessageFromServer for group chats, but no receipt event is
     * posted.
     */
    private static List<ChatMessage> pullGroupChatMessageFromServer(String sessionId, long startSeqNO, long offset) {
        Log.i("MessageManager", "start pull group message,session id:" + sessionId + ",startSeqNO:" + startSeqNO + ",offset:" + offset);

        Akeychat.ChatSessionMessageGetResponse response = null;
        List<ChatMessage> list = null;

        // 拉取消息
        try {
            response = getChatSessionResponse(sessionId, startSeqNO, offset);
        } catch (Exception e) {
            Log.w("MessageManager", "get response is null");
            e.printStackTrace();
            return list;
        }

        // 解析消息
        list = parseSessionMessage(response, "group");

        if (list != null) {
            // 存储消息
            MessageManager.batchSaveMessages(list);
        }
        Log.i("MessageManager", "pull message count:" + (list == null ? 0 : list.size()));
        return list;
    }

    /**
     * 批量保存消息，耗时任务
     */
    public static void batchSaveMessages(List<ChatMessage> list) {
        // Converts each non-null message with getSaveContentValues and inserts them all through
        // the batch insert; lastSeq only feeds the log line.
        if (list == null || list.size() == 0) {
            Log.w("MessageManager", "list is empty:" + list);
            return;
        }

        // Sized to the input, so null entries skipped below leave spare capacity but do not break
        // the insert.
        List<ContentValues> willSavedMsgs = new ArrayList<>(list.size());
        long lastSeq = 0;
        for (ChatMessage msg : list) {
            if (msg == null) {
                Log.w("MessageManager", "chat message is null");
                continue;
            }
            willSavedMsgs.add(MessageManager.getInstance().getSaveContentValues(msg));
            lastSeq = msg.getmSeqNO();
        }

        long time1 = System.currentTimeMillis();

        MessageManager.getInstance().insert("im_msg_his", willSavedMsgs);

        long time2 = System.currentTimeMillis();
        Log.i("MessageManager", "will save message:" + willSavedMsgs.size() + ",consume time:" + (time2 - time1) + ",last seq:" + lastSeq);
    }

    /**
     * Applies the partial messages from parseSessionMessageStatus. A null status or readStatus
     * means that column stays as stored, and a message with neither is skipped. Status delete
     * removes the row instead of updating it. Rows to delete are loaded first, so their
     * attachments can still be removed after the delete through deleteChatMessageAttachment.
     */
    public void batchUpdateMessages(List<ChatMessage> list) {
        if (list == null || list.size() == 0) {
            Log.w("MessageManager", "list is empty:" + list);
            return;
        }

        List<ContentValues> willUpdateMsgs = new ArrayList<>(list.size());
        ArrayList<String[]> where = new ArrayList<>();
        List<String> delete = new ArrayList<>();
        for (ChatMessage msg : list) {
            if (msg == null) {
                Log.w("MessageManager", "chat message is null");
                continue;
            }
            ContentValues contentValues = new ContentValues();
            if (msg.getStatus() != null) {
                if ("delete".equals(msg.getStatus())) {
                    delete.add(msg.getUniqueId());
                    continue;
                }
                else {
                    contentValues.put("status", msg.getStatus());
                }
            }
            if (msg.getReadStatus() != null) {
                contentValues.put("readStatus", msg.getReadStatus());
            }

            // A status-only message whose both fields are null would produce an empty update, so
            // it is dropped here.
            if (contentValues.size() == 0) {
                Log.w("MessageManager", "content values is empty:" + msg.getUniqueId());
                continue;
            }

            willUpdateMsgs.add(contentValues);
            where.add(new String[]{msg.getUniqueId()});
        }

        // One update per message with its own values and unique id; both lists were filled in the
        // same order.
        update("im_msg_his", willUpdateMsgs, "unique_id=?", where);

        List<ChatMessage> delmsgs = new ArrayList<>();

        for (String del : delete) {
            ChatMessage msg = getOneMessageByUniqueId(del);
            if (msg != null) {
                delmsgs.add(msg);
            } 
        }
        // The rows are already loaded into delmsgs above, so deleting them now does not lose the
        // attachment paths.
        deleteByConditions("im_msg_his", "unique_id=?", delete);

        if (delmsgs != null && delmsgs.size() > 0) {

            for (ChatMessage delmsg : delmsgs) {
                Log.i("MessageManager", "delete attachment,msg id:" + delmsg.getUniqueId());
                deleteChatMessageAttachment(delmsg);
            }
        }
    }


    /**
     * 拉取单聊消息的消息状态
     */
    public static List<ChatMessage> pullSingleChatMessageStatus(String sessionId, long firstSeqNO, long lastSeqNO) {
        // Pulls server statuses for seq-nos firstSeqNO to lastSeqNO, raising a firstSeqNO below 1
        // to 1, and writes them with batchUpdateMessages. A blank session or negative lastSeqNO
        // returns null. Example: a request for 0 to 50 is sent as 1 to 50.
        Akeychat.ChatSessionMessageStatusGetResponse response = null;
        List<ChatMessage> list = null;

        if (firstSeqNO < 1) {
            firstSeqNO = 1;
        }
        if (TextUtils.isEmpty(sessionId) || lastSeqNO < 0) {
            Log.w("MessageManager", "illegal params cancel pull,,session id:" + sessionId + ",last seqNO:" + lastSeqNO);
            return list;
        }

        // 拉取消息
        try {
            response = getChatSessionMessageStatusResponse(sessionId, firstSeqNO, lastSeqNO);
        } catch (Exception e) {
            Log.w("MessageManager", "get response is null");
            e.printStackTrace();
            return list;
        }

        // 解析消息
        list = parseSessionMessageStatus(response);

        // 存储消息
        if (list != null) {
            MessageManager.getInstance().batchUpdateMessages(list);
        }
        return list;
    }



    /**
     * 从服务器主动拉取消息
     */
    public static Akeychat.ChatSessionMessageGetResponse getChatSessionResponse(String sessionId, long startSeqNO, long offset) {
        // Sends a PullSessionMessage and waits up to the Smack timeout for the reply with its
        // packet id. Throws RuntimeException without a connection, which the pull helpers catch;
        // returns null for a null session id, a timeout or a reply of another type.
        Akeychat.ChatSessionMessageGetResponse response = null;

        if (sessionId == null) {
            Log.w("MessageManager", "sorry your session id is null");
            return response;
        }

        PullSessionMessage request = new PullSessionMessage(sessionId, startSeqNO, offset);
        XMPPConnection connection = XmppConnectionManager.getInstance().getConnection();
        if (connection == null) {
            throw new RuntimeException("not connect to server");
        }
        PacketCollector collector = connection.createPacketCollector(new PacketIDFilter(request.getPacketID()));
        connection.sendPacket(request);
        Packet result = collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
        collector.cancel();
        if (result instanceof PullSessionMessage) {
            PullSessionMessage real = (PullSessionMessage) result;
            response = real.getmResponse();
        } else {
            Log.w("MessageManager", "other error:" + result);
        }
        return response;
    }

    /**
     * Status counterpart of getChatSessionResponse with the same send-and-wait pattern;
     * pullSingleChatMessageStatus checks the session id before calling it.
     */
    public static Akeychat.ChatSessionMessageStatusGetResponse getChatSessionMessageStatusResponse(String sessionId, long startSeqNO, long lastSeqNO) {
        Akeychat.ChatSessionMessageStatusGetResponse response = null;

        PullSessionMessageStatus request = new PullSessionMessageStatus(sessionId, startSeqNO, lastSeqNO);
        XMPPConnection connection = XmppConnectionManager.getInstance().getConnection();
        if (connection == null) {
            throw new RuntimeException("not connect to server");
        }
        PacketCollector collector = connection.createPacketCollector(new PacketIDFilter(request.getPacketID()));
        connection.sendPacket(request);
        Packet result = collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
        collector.cancel();
        if (result instanceof PullSessionMessageStatus) {
            PullSessionMessageStatus real = (PullSessionMessageStatus) result;
            response = real.getmResponse();
        } else {
            Log.w("MessageManager", "other error:" + result);
        }
        return response;
    }


    /**
     * 解析消息
     * 1：response 为NULL 的时候，解析失败
     * 2：服务器返回消息数量为空的时候
     * 3：解析消息的时候，如果服务器发送了一条不能解析的消息，那么这个消息就会丢失
     *
     * @return 可能为NULL
     */
    private static List<ChatMessage> parseSessionMessage(Akeychat.ChatSessionMessageGetResponse response, String chatType) {
        // Each protobuf message's content is trimmed and parsed as an XMPP message, then handed to
        // the single or group parser without downloading attachments. A message the parser rejects
        // is logged and skipped, so it is missing from the result.
        List<ChatMessage> dataList = null;
        if (response == null) {
            Log.w("MessageManager", "response is null parse session message failed");
            return dataList;
        }

        List<Akeychat.IMMessage> protobufMessages = response.getMsgsList();
        if (protobufMessages == null) {
            Log.w("MessageManager", "we query nothing message");
            return dataList;
        }

        dataList = new ArrayList<>();
        ChatMessage chatMsg = null;
        for (Akeychat.IMMessage imMsg : protobufMessages) {
            if (imMsg == null) {
                Log.w("MessageManager", "im msg is null skip it");
                continue;
            }

            // Trimming removes surrounding whitespace so parsePacket sees the message start tag as
            // its first event.
            String content = imMsg.getContent().trim();
            Packet packet = parsePacket(content);

            if ("single".equals(chatType)) {
                chatMsg = parseSingleChatMessage(packet, false);
            } else if ("group".equals(chatType)) {
                chatMsg = parseGroupChatMessage(packet, false);
            }

            if (chatMsg == null) {
                Log.w("MessageManager", "after parse content ,chat message is null,seqNO:" + imMsg.getSeqNo() + ",im msg:" + imMsg.toString());
                continue;
            }

            long seqNO = chatMsg.getmSeqNO();
            /**
             * 新消息的消息状态，使用服务器传递回来的参数
             */
            chatMsg.setReadStatus(transformMessageStatus(imMsg.getStatus()));
            // The parser's readStatus has just been replaced by the server status mapped through
            // transformMessageStatus. A seq-no of -1 means the packet had none; such messages are
            // still kept and only logged.
            if (-1 == seqNO) {
                Log.w("MessageManager", "this message seqNO is empty," + packet.toXML());
            }
            dataList.add(chatMsg);
        }

        return dataList;
    }


    /**
     * 解析消息状态
     */
    private static List<ChatMessage> parseSessionMessageStatus(Akeychat.ChatSessionMessageStatusGetResponse response) {
        // Turns server statuses into partial messages holding only unique id, status and
        // readStatus, where null means keep the stored value. Ids not stored locally are skipped.
        // For messages the user sent, the stored state decides whether a server state may replace
        // it, keeping an earlier state from overwriting a later one: a single message already
        // peer_read gets null when the server reports Received. For received messages the server
        // state is copied, and deleted rows are removed unless already hidden.
        List<ChatMessage> dataList = null;
        if (response == null) {
            Log.w("MessageManager", "response is null parse session message failed");
            return dataList;
        }

        List<Akeychat.IMMessageStatus> protobufMessages = response.getMsgsList();
        if (protobufMessages == null) {
            Log.w("MessageManager", "we query nothing message");
            return dataList;
        }

        dataList = new ArrayList<>();
        ChatMessage chatMsg = null;
        for (Akeychat.IMMessageStatus imMsg : protobufMessages) {
            if (imMsg == null) {
                Log.w("MessageManager", "im msg is null skip it");
                continue;
            }

            imMsg.getSeqNo();
            ChatMessage orgMsg = MessageManager.getInstance().getOneMessageByUniqueId(imMsg.getId());
            if (orgMsg == null) {
                continue;
            }

            chatMsg = new ChatMessage();

            // 无论是单聊还是群聊，都会先验证自己发送到服务器端的消息,都会受到代表已经发送出去的status，
            if ("send_message".equals(orgMsg.getDir())) {

                // Sent rows already hidden or being destroyed get a null status, so the send
                // status stays as stored; all others are confirmed as success because the server
                // holds them.
                if ("hide".equals(orgMsg.getStatus()) || "on_destroy".equals(orgMsg.getStatus())) {
                    chatMsg.setStatus(null);
                } else {
                    chatMsg.setStatus("success");
                }

                if ("group".equals(orgMsg.getChatType())) {

                    if (imMsg.getStatus() == Akeychat.MessageStatus.Deleted) {
                        chatMsg.setStatus("hide");
                        chatMsg.setReadStatus(null);
                    }
                    // 群聊消息的所有状态
                    else if (imMsg.getStatus() == Akeychat.MessageStatus.SomeReaded) {
                        // 群聊里一个人读了
                        if ("all_read".equals(orgMsg.getReadStatus())
                                || "someone_destroyed".equals(orgMsg.getReadStatus())
                                || "all_destroyed".equals(orgMsg.getReadStatus())
                                || "on_destroy".equals(orgMsg.getStatus())) {
                            chatMsg.setReadStatus(null);
                        } else {
                            chatMsg.setReadStatus("someone_read");
                        }
                    } else if (imMsg.getStatus() == Akeychat.MessageStatus.AllReaded) {
                        // 群聊里全部的人都读了
                        if ("someone_destroyed".equals(orgMsg.getReadStatus())
                                || "all_destroyed".equals(orgMsg.getReadStatus())
                                || "on_destroy".equals(orgMsg.getStatus())) {
                            chatMsg.setReadStatus(null);
                        } else {
                            chatMsg.setReadStatus("all_read");
                        }

                    } else if (imMsg.getStatus() == Akeychat.MessageStatus.SomeDestroyed) {
                        // 群聊里一个人销毁
                        if ("all_destroyed".equals(orgMsg.getReadStatus())
                                || "on_destroy".equals(orgMsg.getStatus())) {
                            chatMsg.setReadStatus(null);
                        } else {
                            chatMsg.setReadStatus("someone_destroyed");
                        }
                    } else if (imMsg.getStatus() == Akeychat.MessageStatus.AllDestroyed) {
                        // 群聊所有人都销毁了
                        if ("on_destroy".equals(orgMsg.getStatus())) {
                            chatMsg.setReadStatus(null);
                        } else {
                            chatMsg.setStatus("hide");
                            chatMsg.setReadStatus("all_destroyed");
                        }
                    } else {
                        chatMsg.setReadStatus(null);
                    }
                }
                // 单聊消息的全部状态
                else if ("single".equals(orgMsg.getChatType())) {

                    if (imMsg.getStatus() == Akeychat.MessageStatus.Deleted) {
                        // 单聊删除了
                        chatMsg.setStatus("delete");
                        chatMsg.setReadStatus(null);
                    } else if (imMsg.getStatus() == Akeychat.MessageStatus.Received) {
                        // 单聊送到
                        if ("peer_read".equals(orgMsg.getReadStatus())
                                || "peer_destroyed".equals(orgMsg.getReadStatus())
                                || "on_destroy".equals(orgMsg.getStatus())) {
                            chatMsg.setReadStatus(null);
                        } else {
                            chatMsg.setReadStatus("peer_received");
                        }
                    } else if (imMsg.getStatus() == Akeychat.MessageStatus.Readed) {
                        // 单聊已读
                        if ("peer_destroyed".equals(orgMsg.getReadStatus())
                                || "on_destroy".equals(orgMsg.getStatus())) {
                            chatMsg.setReadStatus(null);
                        } else {
                            chatMsg.setReadStatus("peer_read");
                        }

                    } else if (imMsg.getStatus() == Akeychat.MessageStatus.Destroyed) {
                        // 单聊阅后即焚
                        if ("burn_after_read".equals(orgMsg.getDestroy())) {
                            // Only a burn-after-read message is hidden on Destroyed; for others
                            // the read status stays as stored.
                            chatMsg.setStatus("hide");
                        } else {
                            chatMsg.setReadStatus(null);
                        }
                    } else {
                        chatMsg.setReadStatus(null);
                    }
                }
            }

            // 无论是单聊还是群聊，自己收到的消息按服务器状态标记
            else {

                // For received rows, Deleted removes the row unless the user already hid it, in
                // which case it stays hidden and is marked read.
                if (imMsg.getStatus() == Akeychat.MessageStatus.Deleted) {
                    if ("hide".equals(orgMsg.getStatus())) {
                        chatMsg.setStatus("hide");
                        chatMsg.setReadStatus("read");
                    } else {
                        chatMsg.setStatus("delete");
                        chatMsg.setReadStatus(null);
                    }
                } else if (imMsg.getStatus() == Akeychat.MessageStatus.Destroyed) {
                    chatMsg.setStatus("hide");
                    chatMsg.setReadStatus("read");
                } else if ("hide".equals(orgMsg.getStatus())) {
                    chatMsg.setStatus("hide");
                    chatMsg.setReadStatus("read");
                } else {
                    chatMsg.setStatus("success");
                    if (imMsg.getStatus() == Akeychat.MessageStatus.Readed) {
                        chatMsg.setReadStatus("read");
                    } else {
                        chatMsg.setReadStatus("unread");
                    }
                }
            }

            chatMsg.setUniqueId(imMsg.getId());

            dataList.add(chatMsg);
        }

        return dataList;
    }


    /**
     * 解析消息 String 到 Packet 对象
     */
    public static Packet parsePacket(String message) {
        // Reads the first XML event; only a start tag named message is handed to Smack's
        // parseMessage, so any other root gives null. Parse errors are logged and also give null.
        XmlPullParser xmlParse = Xml.newPullParser();
        Packet packet = null;
        try {
            xmlParse.setInput(new StringReader(message));
            int eventType = xmlParse.next();
            if (eventType == XmlPullParser.START_TAG && xmlParse.getName().equals("message")) {
                packet = PacketParserUtils.parseMessage(xmlParse);
            }
        } catch (Exception e) {
            e.fillInStackTrace();
            Log.w("MessageManager", "parse packet failed");
        }
        return packet;
    }

    /**
     * Dispatches on the packet's properties: a chat type property or card control type goes to the
     * text parser, screenshot to the screenshot parser, image, audio, video or file to the file
     * parser, optionally followed by an attachment download. Anything else, or a packet that is
     * not a Message, returns null.
     */
    public static ChatMessage parseSingleChatMessage(Packet packet, boolean autoDownLoad) {
        ChatMessage newMessage = null ;
        if (!(packet instanceof Message)) {
            Log.w("MessageManager" , "packet is not message cancel parse single message");
            return newMessage;
        }
        Message mRawMsg = (Message) packet;
        //解析 chat  message  scree_shot图片  audio  video file
        String chatType = (String)mRawMsg.getProperty("message.prop.type");
        String msgType = (String)mRawMsg.getProperty("message.prop.ctrl.msgtype");
        if("message.prop.type.chat".equals(chatType) || "card".equals(msgType)){
            newMessage = parseSingleTextChatMessage(mRawMsg) ;
        }else if("screenshot".equals(msgType)){
            newMessage = parseSingleScreenShotMessage(mRawMsg);
        }else if("image".equals(msgType) || "audio".equals(msgType)||"video".equals(msgType)||"file".equals(msgType)){
            newMessage = parseSingleFileMessage(mRawMsg) ;
            if(autoDownLoad){
                FileUtil.downloadMessageAttachment(newMessage) ;
            }
        }else{
            //未知格式 无处理
            Log.w("MessageManager" , "unknow mesage:" + mRawMsg.toXML());
        }
        return newMessage ;
    }

    /**
     * Group dispatch with the same rules as parseSingleChatMessage; unknown types return null
     * without the log line the single version writes.
     */
    public static ChatMessage parseGroupChatMessage(Packet packet, boolean autoDownLoad) {
        ChatMessage newMessage = null ;
        if (!(packet instanceof Message)) {
            Log.w("MessageManager" , "packet is not message cancel parse single message");
            return newMessage;
        }
        Message mRawMsg = (Message) packet;
        //解析 chat  message  scree_shot图片  audio  video file
        String chatType = (String)mRawMsg.getProperty("message.prop.type");
        String msgType = (String)mRawMsg.getProperty("message.prop.ctrl.msgtype");
        if("message.prop.type.chat".equals(chatType) || "card".equals(msgType)){
            newMessage = parseGroupTextChatMessage(mRawMsg) ;
        }else if("screenshot".equals(msgType)){
            newMessage = parseGroupScreenShotMessage(mRawMsg);
        }else if("image".equals(msgType) || "audio".equals(msgType)||"video".equals(msgType)||"file".equals(msgType)){
            newMessage = parseGroupFileMessage(mRawMsg) ;
            if(autoDownLoad){
                FileUtil.downloadMessageAttachment(newMessage) ;
            }
        }
        return newMessage ;
    }
    
    /**
     * 解析并存储接收到的单聊文字消息
     */
    private static ChatMessage parseSingleTextChatMessage(Message mRawMsg){
        //解析消息属性 如 from to
        if(mRawMsg == null){
            Log.w("MessageManager" , "raw message is null ,cancel parse");
            return null ;
        }
        // Builds a single-chat text or card message from a raw packet. Messages from the user are
        // stored as sent and read, with with taken from the with property; others are received,
        // with with set to the sender. Encrypted bodies are decrypted when a working key exists,
        // kept raw and hidden when none does, and the whole message is dropped when decryption
        // throws.
        String from = null ;
        String fromHD = null;
        // from is the bare JID before the slash and the part after it is the sending device;
        // u2@host/phone gives from u2@host and device phone. Without a slash the device stays null
        // until the source-device fallback below.
        String[] fromAndHD = mRawMsg.getFrom().split("/");
        from = fromAndHD[0] ;
        if (fromAndHD.length> 1) {
            fromHD = fromAndHD[1] ;
        }

        //处理客服消息，替换处理
        if(from.contains("customerservice")) {
            // Any from containing customerservice is replaced by the JID built from the fixed
            // name, and since with takes the sender for received messages, all such messages share
            // one conversation.
            from = StringUtil.getJidByName("u10000000000") ;
        }

        String ctrlType = (String)mRawMsg.getProperty("message.prop.ctrl.msgtype");
        String time = (String)mRawMsg.getProperty("message.prop.time");
        String destroy = (String)mRawMsg.getProperty("message.prop.destroy");
        String security = (String)mRawMsg.getProperty("message.prop.security");
        String chatType = (String)mRawMsg.getProperty("message.prop.chattype");
        String uniqueId = (String)mRawMsg.getProperty("message.prop.id");
        String timestamp = (String)mRawMsg.getProperty("message.prop.timestamp");
        String sourceDevice = (String)mRawMsg.getProperty("message.prop.source_device");

        String refUid = (String)mRawMsg.getProperty("message.prop.ref_uid");
        String refSrc = (String)mRawMsg.getProperty("message.prop.ref_src");
        String refBody = (String)mRawMsg.getProperty("message.prop.ref_body");
        String refMsgType = (String)mRawMsg.getProperty("message.prop.ref_original_msg_type");

        String seqNOstr = (String)mRawMsg.getProperty("message.prop.seqNo");
        // A missing seq-no becomes -1, which parseSessionMessage logs as empty.
        if(seqNOstr == null){
            seqNOstr = "-1";
        }
        String content = null ;
        String ref_content = null ;
        String with = (String)mRawMsg.getProperty("message.prop.with") ;

        ChatMessage newMessage = new ChatMessage() ;
        //根据到消息的方向标记消息的方向
        boolean isMsgFromMe = AppConfigManager.getInstance().getUsername().equals(from.split("@")[0]);

        // Direction comes from comparing the local part of from with the logged-in user name: for
        // user u1, a from of u1@host is stored as sent.
        if(isMsgFromMe){
            newMessage.setDir("send_message");
            newMessage.setReadStatus("read");
        }else{
            newMessage.setDir("recv_message");
        }

        if(!isMsgFromMe){
            //收到别人发来的消息 with消息字段替换为from
            with = from ;
        }
        // Device fallback: the source_device property, except for senders whose JID contains the
        // number in the condition, who get an empty device.
        if (fromHD == null || fromHD.equals("")){
            if (!from.contains("10000000000")) {
                fromHD = sourceDevice ;
            } else {
                fromHD = "";
            }
        }
        newMessage.setUniqueId(uniqueId);
        newMessage.setFrom(from);
        newMessage.setFromHD(fromHD);
        newMessage.setWith(with);
        newMessage.setDestroy(destroy);
        newMessage.setChatType(chatType);

        long seqNO = -1;
        try{
            seqNO = Long.parseLong(seqNOstr);
        }catch (Exception e){
            e.printStackTrace();
            Log.w("MessageManager" , "this message is:" + mRawMsg.toXML());
        }
        newMessage.setmSeqNO(seqNO);

        String akeyType = null;
        if(security.contains("encryption")){
            try {
                User u;
                if (!isMsgFromMe) {
                    u = ContacterManager.getInstance().getUserIncontacters(from);
                } else {
                    u = ContacterManager.getInstance().getUserMe();
                }
                akeyType = (String) mRawMsg.getProperty("message.prop.akey");
                // A missing akey property, or one containing null, means the body is stored as
                // received under the original security value, with no decryption attempt.
                if (null == akeyType || (null != akeyType && akeyType.contains("null"))){
                    //兼容老用户，存在老版本客户端的消息会出现akeyType为null
                    Log.i("MessageManager", "recv encr message from old app ver " + u.getAppVer() + " user");
                    content = mRawMsg.getBody();
                    newMessage.setSecurity(security);
                    if(!TextUtils.isEmpty(refBody)){
                        ref_content = refBody;
                    }
                }else if (AKeyManager.getInstance().getWorkingAKey() != null){
                    //AKey存在，解密消息
                    Log.i("MessageManager", "recv encryption message and akey online, decrypt it.");
                    content = AKeyManager.getInstance().decryptData(u, mRawMsg.getBody(), akeyType).trim();
                    newMessage.setSecurity(security);
                    if(!TextUtils.isEmpty(refBody)){
                        ref_content = AKeyManager.getInstance().decryptData(u, refBody, akeyType).trim();
                    }
                }else {
                    //AKey不存在，直接保存原始消息
                    Log.i("MessageManager", "recv encryption message and akey offline, save the raw data.");
                    content = mRawMsg.getBody();
                    newMessage.setSecurity("raw_encryption");
                    newMessage.setStatus("hide");
                    if(!TextUtils.isEmpty(refBody)){
                        ref_content = refBody;
                    }
                }
            }catch (Exception e){
                Log.e("MessageManager" , "decrypt the received message error.");
                e.printStackTrace();
                return null ; //解密失败 消息丢弃
            }
        }else {
            //不是加密消息 直接存储
            content = mRawMsg.getBody();
            newMessage.setSecurity(security);
            if(!TextUtils.isEmpty(refBody)){
                ref_content = refBody;
            }
        }
        newMessage.setContent(content);

        if("card".equals(ctrlType)){
            //设置消息类型为名片
            newMessage.setType("card");
            newMessage.loadsCardInfo(content);
        }else {
            //设置消息类型为聊天
            newMessage.setType("text");
        }
        newMessage.setAKeyType(akeyType);
        // Raw rows keep the hide status set above; everything else becomes success.
        if (!"raw_encryption".equals(newMessage.getSecurity())) {
            newMessage.setStatus("success");
            Log.i("MessageManager", "get message status success");
        }

        // A missing time falls back to the current local date string, and a missing timestamp is
        // derived from time, so both fields are always filled.
        if(time == null || time.length() == 0){
            time = DateUtil.getCurDateStr() ;
            Log.e("MessageManager" , "time is error!  local time:" + time);
        }

        if(timestamp == null || timestamp.isEmpty()){
            timestamp = DateUtil.dateToStr(time);
        }

        newMessage.setTime(time);
        newMessage.setTimestamp(timestamp);

        handleTextReplyMessageAttachment(newMessage, refUid, refSrc, ref_content, refMsgType);

        return newMessage ;
    }

    /**
     * 对文本消息携带引用的处理
     */
    private static void handleTextReplyMessageAttachment(ChatMessage newMessage, String refUid,
            String refSrc, String ref_content, String refMsgType) {
        // Attaches quote data only when ref uid, ref source and ref content are all present. The
        // quoted type comes from the packet, else from the stored original message, else defaults
        // to file. Ref content that parses as an Attachment is re-serialized before being stored
        // as the ref body; other text is kept as is. The new attachment replaces any attachment
        // already set on the message.
        if (TextUtils.isEmpty(refUid) || TextUtils.isEmpty(refSrc) || TextUtils.isEmpty(ref_content)) {
            return;
        }

        Log.i("MessageManager", "recv reply-message and package local message.");
        if (TextUtils.isEmpty(refMsgType)) {
            ChatMessage replyMsg = MessageManager.getInstance().getOneMessageByUniqueId(refUid);
            if (null != replyMsg) {
                refMsgType = replyMsg.getType();
                Log.i("MessageManager", "find local replyMsg, and its type is " + refMsgType);
            }
        }
        if (TextUtils.isEmpty(refMsgType)) {
            refMsgType = "file";
            Log.i("MessageManager", "not find local replyMsg, default type is file");
        }

        Attachment att = new Attachment();
        att.setRefUid(refUid);
        att.setRefSrc(refSrc);
        att.setRefMsgType(refMsgType);
        Attachment bodyAtt = Attachment.loads(ref_content);
        if (null != bodyAtt) {
            Log.i("MessageManager", "reference message body:" + bodyAtt.dumps());
            att.setRefBody(bodyAtt.dumps());
        } else {
            att.setRefBody(ref_content);
        }
        newMessage.setAttachment(att);
    }

    /**
     * File-message counterpart of parseSingleTextChatMessage with the same direction, device and
     * decryption rules. After decryption the body is parsed as an Attachment and local paths are
     * derived from the peer's folders. Image and video messages return early with success once
     * both paths stay inside their folder; audio and file messages take the format-dependent path
     * below. Raw encrypted messages skip attachment handling and stay hidden.
     */
    private static ChatMessage parseSingleFileMessage(Message mRawMsg){
        //解析消息属性 如 from to
        if(mRawMsg == null){
            Log.w("MessageManager" , "raw message is null ,cancel parse");
            return null ;
        }
        String from = null ;
        String fromHD =null;
        // A customerservice sender keeps the full from, resource included, and an empty device; it
        // is then mapped to the fixed JID below.
        if (mRawMsg.getFrom().contains("customerservice")){
            from = mRawMsg.getFrom();
            fromHD = "";
        } else {
            String[] fromAndHD = mRawMsg.getFrom().split("/");
            from = fromAndHD[0];
            if (fromAndHD.length > 1) {
                fromHD = fromAndHD[1];
            }
        }
       if(from.contains("customerservice")) {
            from = StringUtil.getJidByName("u10000000000") ;
        }
        String time = (String)mRawMsg.getProperty("message.prop.time");
        String destroy = (String)mRawMsg.getProperty("message.prop.destroy");
        String security = (String)mRawMsg.getProperty("message.prop.security");
        String chatType = (String)mRawMsg.getProperty("message.prop.chattype");
        String recvType = (String)mRawMsg.getProperty("message.prop.ctrl.msgtype");
        String uniqueId =(String)mRawMsg.getProperty("message.prop.id");
        String timestamp = (String)mRawMsg.getProperty("message.prop.timestamp");
        String sourceDevice = (String)mRawMsg.getProperty("message.prop.source_device");

        String refUid = (String)mRawMsg.getProperty("message.prop.ref_uid");
        String refSrc = (String)mRawMsg.getProperty("message.prop.ref_src");
        String refBody = (String)mRawMsg.getProperty("message.prop.ref_body");
        String refType = (String)mRawMsg.getProperty("message.prop.ref_original_msg_type");

        String seqNOstr = (String)mRawMsg.getProperty("message.prop.seqNo");
        String content = null ;
        String with = (String)mRawMsg.getProperty("message.prop.with") ;
        if (fromHD == null || fromHD.equals("")){
            if (!from.contains("10000000000")) {
                fromHD = sourceDevice;
            }
        }
        String ref_content = null ;

        ChatMessage newMessage = new ChatMessage() ;
        //根据从自己还是他人发来的判断消息的方向
        boolean isMsgFromMe = AppConfigManager.getInstance().getUsername().equals(from.split("@")[0]);
        if(isMsgFromMe){
            newMessage.setDir("send_message");
            newMessage.setReadStatus("read");
        }else{
            newMessage.setDir("recv_message");
        }
        String akeyType = null;

        if(!isMsgFromMe){
            //收到别人发来的消息with消息字段替换为from
            with = from ;
        }
        newMessage.setUniqueId(uniqueId);
        newMessage.setFrom(from);
        newMessage.setFromHD(fromHD);
        newMessage.setWith(with);
        newMessage.setDestroy(destroy);
        newMessage.setChatType(chatType);
        
        // Long.parseLong throws NumberFormatException for a missing property as well, so a packet
        // without seq-no keeps -1.
        long seqNo = -1;
        try{
            seqNo = Long.parseLong(seqNOstr);
        }catch (NumberFormatException e){
            e.printStackTrace();
            Log.w("MessageManager" , "this message is:" + mRawMsg.toXML());
        }
        newMessage.setmSeqNO(seqNo);

        if(security.contains("encryption")){
            try {
                User u;
                if (!isMsgFromMe) {
                    u = ContacterManager.getInstance().getUserIncontacters(from);
                } else {
                    u = ContacterManager.getInstance().getUserMe();
                }
                akeyType = (String) mRawMsg.getProperty("message.prop.akey");
                if (null == akeyType || (null != akeyType && akeyType.contains("null"))) {
                    //兼容老用户，存在老版本客户端的消息会出现akeyType为null
                    Log.i("MessageManager", "recv encr file message from old app ver " + u.getAppVer() + " user");
                    content = mRawMsg.getBody();
                    newMessage.setSecurity(security);
                    if (!TextUtils.isEmpty(refBody)) {
                        ref_content = refBody;
                    }
                } else if (AKeyManager.getInstance().getWorkingAKey() != null) {
                    //AKey存在，解密消息
                    Log.i("MessageManager", "recv encryption file message and akey online, decrypt it.");
                    content = AKeyManager.getInstance().decryptData(u, mRawMsg.getBody(), akeyType).trim();
                    newMessage.setSecurity(security);
                    if (!TextUtils.isEmpty(refBody)) {
                        ref_content = AKeyManager.getInstance().decryptData(u, refBody, akeyType).trim();
                    }
                } else {
                    //AKey不存在，直接保存原始消息
                    Log.i("MessageManager", "recv encryption file message and akey offline, save the raw data.");
                    content = mRawMsg.getBody();
                    newMessage.setSecurity("raw_encryption");
                    newMessage.setStatus("hide");
                    if (!TextUtils.isEmpty(refBody)) {
                        ref_content = refBody;
                    }
                }
            }catch (Exception e){
                Log.e("MessageManager" , "decrypt the received file message error.");
                e.printStackTrace();
                return null ; //解密失败 消息丢弃
            }
        }else {
            //不是加密消息 直接存储
            content = mRawMsg.getBody();
            newMessage.setSecurity(security);
            if(!TextUtils.isEmpty(refBody)){
                ref_content = refBody;
            }
        }
        newMessage.setAKeyType(akeyType);
        newMessage.setContent(content);
        if(time == null || time.length() == 0){
            time = DateUtil.getCurDateStr() ;
            Log.e("MessageManager" , "time is error!  local time:" + time);
        }
        if(timestamp == null || timestamp.isEmpty()){
            timestamp = DateUtil.dateToStr(time);
        }
        newMessage.setTime(time);
        newMessage.setTimestamp(timestamp);

        newMessage.setType(recvType);
        if (!"raw_encryption".equals(newMessage.getSecurity())) {
            Log.i("MessageManager", "recv file handler content " + content);
            Attachment att = Attachment.loads(content);
            Log.i("MessageManager", "recv file handler content,att: " + att);

            handleFileReplyMessageAttachment(newMessage, att, refUid, refSrc, ref_content, refType);
            //图片和视频消息
            if ("image".equals(recvType) || "video".equals(recvType)) {
                if (att.getAntiShot() != 1) {
                    //非截图只下缩略图 将原始大图的路径置为空
                    att.setOriginUri("");
                }
                String savePath ;
                String dir = newMessage.getDir();
                if ("video".equals(recvType)) {
                    savePath = FileUtil.getVideoPathByWith(with);
                    if ("recv_message".equals(dir)) {
                        newMessage.setContent(StringUtil.getStringFromResource(R.string.get_a_video));
                    } else {
                        newMessage.setContent(StringUtil.getStringFromResource(R.string.you_send_a_video));
                    }
                    att.setSrcUri(savePath+ att.getKey() + ".decr");
                } else {
                    savePath = FileUtil.getImagePathByWith(with);
                   
                    if(att.getOriginTextLen()!=0) {//有引用文字
                  	   if ("recv_message".equals(dir)) {
                           newMessage.setContent(StringUtil.getStringFromResource(R.string.get_a_text_message));
                       } else {
                           newMessage.setContent(StringUtil.getStringFromResource(R.string.you_send_a_text));
                       }
                     } else if ("recv_message".equals(dir)) {
                         newMessage.setContent(StringUtil.getStringFromResource(R.string.get_a_picture));
                     } else {
                         newMessage.setContent(StringUtil.getStringFromResource(R.string.you_send_a_picture));
                     }

                    // Anti-shot images are stored under the name derived from the original key,
                    // other images under the name from the normal key.
                    String localKey;
                    if (att.getAntiShot() == 1) {
                        localKey = att.getOriginKey();
                    } else {
                        localKey = att.getKey();
                    }
                    String imageName = ImageUtil.getLocalSrcImageNameByKey(localKey);
                    att.setSrcUri(savePath + imageName);
                }
                String thumbSaveName = savePath + att.getThumbKey() + ".decr";
                att.setThumbUri(thumbSaveName);
                // Drops the message when a key would place a file outside the peer's folder; a key
                // containing ../ resolves, after canonicalization, outside savePath and fails this
                // test.
                if (!isInsideDir(savePath, att.getSrcUri()) || !isInsideDir(savePath, thumbSaveName)) {
                    Log.w("MessageManager" , "attachment path is outside of " + savePath);
                    return null;
                }
                newMessage.setAttachment(att);
                newMessage.setStatus("success");
                return newMessage;
            }

            try {
                // A non-empty thumbnail size selects the newer format: audio only gets its content
                // text and keeps its source path unset, file goes through recvFile, and anything
                // else drops the message. Without it, audio gets a source path under the audio
                // folder, with .decr for encryption, after the same folder check.
                if(att.getThumbSize() != null && att.getThumbSize().length() != 0){
                    Log.i("MessageManager" , "recv file from new app ver user." );
                    if("audio".equals(recvType)){
                        //收到的是语音文件
                        if (isMsgFromMe) {
                            newMessage.setContent(StringUtil.getStringFromResource(R.string.you_send_a_voice));
                        } else {
                            newMessage.setContent(StringUtil.getStringFromResource(R.string.get_a_voice));
                        }
                    }
                    else if("file".equals(recvType)){
                        Log.i("MessageManager" , "RECV A FILE");
                        recvFile(recvType , att , newMessage);
                    }
                    else{
                        Log.i("MessageManager" , "RECV A UNKWON");
                        return null ;
                    }
                }else {
                    //没有缩略图的文件为老版本文件
                    if("audio".equals(recvType)){
                        //收到的是语音文件
                        if ("recv_message".equals(newMessage.getDir())) {
                            newMessage.setContent(StringUtil.getStringFromResource(R.string.get_a_voice));
                        } else {
                            newMessage.setContent(StringUtil.getStringFromResource(R.string.you_send_a_voice));
                        }
                        if("encryption".equals(security)){
                            //解密后的保存文件名和加密后的key一致
                            String audioDir = FileUtil.getAudioPathByWith(with);
                            String audioSrc = audioDir + att.getKey() + ".decr";
                            if (!isInsideDir(audioDir, audioSrc)) {
                                Log.w("MessageManager" , "attachment path is outside of " + audioDir);
                                return null;
                            }
                            att.setSrcUri(audioSrc);
                        }
                        else if("plain".equals(security)){
                            String audioDir = FileUtil.getAudioPathByWith(with);
                            String audioSrc = audioDir + att.getKey();
                            if (!isInsideDir(audioDir, audioSrc)) {
                                Log.w("MessageManager" , "attachment path is outside of " + audioDir);
                                return null;
                            }
                            att.setSrcUri(audioSrc);
                        }
                        else{
                            Log.w("MessageManager" , "other security type:" + security);
                        }
                    }
                    else if("file".equals(recvType)){
                        Log.i("MessageManager" , "RECV A FILE");
                        recvFile(recvType , att , newMessage);
                    }
                    else{
                        Log.i("MessageManager" , "RECV A UNKWON");
                        return newMessage ;
                    }
                }
            } catch (Exception e) {
                // Any failure while building paths keeps the message but marks it error instead of
                // dropping it.
                e.printStackTrace();
                newMessage.setStatus("error");
                return newMessage;
            }
            newMessage.setAttachment(att);
        }
        if (!"raw_encryption".equals(newMessage.getSecurity())) {
            newMessage.setStatus("success");
        }

        return newMessage ;
    }

    /**
     * Compares canonical paths, which resolves .. and symbolic links, and requires the target to
     * start with the folder plus a separator. Example: /data/a/x is inside /data/a, while
     * /data/ab/x is not, and /data/a itself is not accepted either.
     */
    private static boolean isInsideDir(String dir, String path) {
        try {
            String base = new File(dir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * 解析 截屏 消息
     */
    public static ChatMessage parseSingleScreenShotMessage(Message mRawMsg){
        // Builds a tips message announcing a screenshot; the body names the chat kind:
        // single_chat, unstable_chat or burn_message. with is the sender, or the with property
        // when the packet comes from the user's own account, in which case direction and text are
        // switched to the sent versions. An unknown body still returns a message with only seq-no,
        // timestamp and status success set.
        String from = mRawMsg.getFrom().split("/")[0];
        String time = (String) mRawMsg.getProperty("message.prop.time");
        String uniqueId = (String) mRawMsg.getProperty("message.prop.id");
        String timestamp= (String) mRawMsg.getProperty("message.prop.timestamp");

        String body = mRawMsg.getBody();	//body里面放的是截屏的类型

        String seqNOstr = (String) mRawMsg.getProperty("message.prop.seqNo");
        long seqNO=-1;
        try{
            seqNO = Long.parseLong(seqNOstr);
        }catch(Exception e){
            e.printStackTrace();
            Log.w("MessageManager","this message is:"+mRawMsg.toXML());
        }
        ChatMessage newMessage = new ChatMessage();
        newMessage.setmSeqNO(seqNO);

        String myname = AppConfigManager.getInstance().getUsername();		//自己名字
        boolean isMsgFromMe = myname.equals(from.split("@")[0]);
        String with;
        if (isMsgFromMe) {
            with = (String) mRawMsg.getProperty("message.prop.with"); //消息另一端
        } else {
            with = from;
        }

        if ("single_chat".equals(body)) {	//单人截屏

            newMessage.setUniqueId(uniqueId);
            newMessage.setDir("recv_message");	//消息方向
            newMessage.setFrom(from);	//谁发送的
            newMessage.setWith(with);			//对方(对方接收消息,自己名字;自己接收消息，对方名字)
            Log.i("MessageManager", "recv one screen shot,with:" + with.length());
            newMessage.setType("tips");	//设置消息类型
            newMessage.setDestroy("never_burn");    //是否阅后即焚
            newMessage.setChatType("single");
            newMessage.setTime(time);
            newMessage.setSecurity("plain");

        } else if ("unstable_chat".equals(body)) {

            newMessage.setUniqueId(uniqueId);
            newMessage.setDir("recv_message");
            newMessage.setFrom(from);
            newMessage.setWith(with);

            newMessage.setType("tips");
            newMessage.setDestroy("never_burn");
            newMessage.setChatType("unstable");
            newMessage.setSecurity("plain");
            newMessage.setTime(time);
            newMessage.setUnStableChatOwner(
                    (String) mRawMsg.getProperty("message.prop.unstablechatowner"));
        } else if ("burn_message".equals(body)){		//阅后即焚消息

            newMessage.setUniqueId(uniqueId);
            newMessage.setDir("recv_message");
            newMessage.setFrom(from);
            newMessage.setWith(with);

            newMessage.setChatType("single");
            newMessage.setType("tips");
            newMessage.setDestroy("never_burn");
            newMessage.setSecurity("plain");
            newMessage.setTime(time);
        }

        //设置timestamp
        if(timestamp==null||timestamp.isEmpty()){
            timestamp = DateUtil.dateToStr(time);
        }
        newMessage.setTimestamp(timestamp);

        //设置content
        if ("single_chat".equals(body)) {
            newMessage.setContent(StringUtil.getStringFromResource(R.string.you_recv_a_screenshot_single));
        } else if ("unstable_chat".equals(body)) {
            newMessage.setContent(StringUtil.getStringFromResource(R.string.you_recv_a_screenshot_unstable));
        }else if("burn_message".equals(body)){
            newMessage.setContent(StringUtil.getStringFromResource(R.string.you_recv_a_screenshot_burn));
        }

        if (isMsgFromMe) {
            newMessage.setDir("send_message");
            newMessage.setContent(StringUtil.getStringFromResource(R.string.you_send_a_screenshot));
        }

        newMessage.setStatus("success");
        return newMessage;
    }

    /**
     * 解析 群聊 截屏 消息
     */
    public static ChatMessage parseGroupScreenShotMessage(Message mRawMsg) {
        // Group packets carry the sender's name after the slash, so from is built from that part
        // rather than from the bare JID. A known body forces chatType group; other bodies keep the
        // chattype property and get no content text.
        String from = StringUtil.getJidByName(mRawMsg.getFrom().split("/")[1]);
        String time = (String) mRawMsg.getProperty("message.prop.time");
        String with = (String) mRawMsg.getProperty("message.prop.with");
        String chatType = (String) mRawMsg.getProperty("message.prop.chattype");

        String uniqueId = (String) mRawMsg.getProperty("message.prop.id");
        String timestamp= (String) mRawMsg.getProperty("message.prop.timestamp");

        String seqNOstr = (String) mRawMsg.getProperty("message.prop.seqNo");
        String body = mRawMsg.getBody();

        long seqNO=-1;
        try{
            seqNO = Long.parseLong(seqNOstr);
        }catch(Exception e){
            e.printStackTrace();
            Log.w("MessageManager","this message is:"+mRawMsg.toXML());
        }

        ChatMessage newMessage = new ChatMessage();
        newMessage.setmSeqNO(seqNO);

        newMessage.setUniqueId(uniqueId);
        newMessage.setDir("recv_message");
        newMessage.setFrom(from);
        newMessage.setWith(with);

        newMessage.setType("tips");
        newMessage.setDestroy("never_burn");
        newMessage.setChatType(chatType);
        newMessage.setSecurity("plain");
        if ("group_chat".equals(body)) {
            newMessage.setChatType("group");
            newMessage.setContent(StringUtil.getStringFromResource(R.string.you_recv_a_screenshot_group));
        }else if("burn_message".equals(body)){
            newMessage.setChatType("group");
            newMessage.setContent(StringUtil.getStringFromResource(R.string.you_recv_a_screenshot_burn));
        }

        newMessage.setStatus("success");
        if(time==null||time.length()==0){
            time = DateUtil.getCurDateStr();
            Log.e("MessageManager", "time is error!  local time:" + time);
        }

        //设置timestamp
        if(timestamp==null||timestamp.isEmpty()){
            timestamp = DateUtil.dateToStr(time);
        }

        newMessage.setTime(time);
        newMessage.setTimestamp(timestamp);
        return newMessage;
    }

    /**
     * 解析 群聊 文件 消息
     */
    private static ChatMessage parseGroupFileMessage(Message mRawMsg) {
        // Group counterpart of parseSingleFileMessage. The sender is the name after the slash.
        // Decryption needs a binding id and, with a working key, the sender's user record; missing
        // either drops the message. Without a working key, or on NoWorkingAKey or NoUser, the body
        // is kept raw and hidden. Security must equal encryption exactly here, while the
        // single-chat parsers accept any value containing it.
        String fromName = mRawMsg.getFrom().split("/")[1]; //消息from用户的名字
        String myName = AppConfigManager.getInstance().getUsername();	//自己名字

        String from = StringUtil.getJidByName(fromName);
        String time = (String) mRawMsg.getProperty("message.prop.time");
        String with = (String) mRawMsg.getProperty("message.prop.with");
        String destroy = (String) mRawMsg.getProperty("message.prop.destroy");

        String attention = (String) mRawMsg.getProperty("message.prop.attention");
        String security = (String) mRawMsg.getProperty("message.prop.security");
        String chatType = (String) mRawMsg.getProperty("message.prop.chattype");
        String recvType = (String) mRawMsg.getProperty("message.prop.ctrl.msgtype");
        String uniqueId = (String) mRawMsg.getProperty("message.prop.id");
        String akeyType = (String) mRawMsg.getProperty("message.prop.akey");

        String timestamp= (String) mRawMsg.getProperty("message.prop.timestamp");
        String beAtJids = (String) mRawMsg.getProperty("message.prop.at");

        //消息来源设备
        String sourceDevice = (String) mRawMsg.getProperty("message.prop.source_device");

        String  refUid = (String) mRawMsg.getProperty("message.prop.ref_uid");
        String  refSrc = (String) mRawMsg.getProperty("message.prop.ref_src");
        String  refBody = (String) mRawMsg.getProperty("message.prop.ref_body");
        String refType=(String) mRawMsg.getProperty("message.prop.ref_original_msg_type");
        String seqNOstr = (String) mRawMsg.getProperty("message.prop.seqNo");

        String ref_content=null;

        final ChatMessage newMessage = new ChatMessage();	//生成chatmessage
        newMessage.setUniqueId(uniqueId);
        boolean isFromMe=myName.equals(fromName);
        if(isFromMe){	//自己发送
            newMessage.setDir("send_message");
            newMessage.setReadStatus("read");
        }else{
            newMessage.setDir("recv_message");
        }

        long seqNO=-1;
        try{
            seqNO = Long.parseLong(seqNOstr);
        }catch(Exception e){
            e.printStackTrace();
            Log.w("MessageManager","this message is:"+mRawMsg.toXML());
        }

        newMessage.setmSeqNO(seqNO);

        newMessage.setFrom(from);
        newMessage.setWith(with);
        newMessage.setDestroy(destroy);
        newMessage.setmAttention(attention);
        newMessage.setFromHD(sourceDevice);
        // An attention message counts as mentioning the user, so the mention list is replaced by
        // one holding only the user's own name.
        if ("attention".equals(attention)) {
            beAtJids="[\"" + AppConfigManager.getInstance().getUsername() + "\"]";	//@别人做自己的名字
        }

        try {
            JSONArray beAtjids = (JSONArray) JSONArray.parse(beAtJids);
            newMessage.setmBeAtJidsList(beAtjids);
        } catch (JSONException e) {
            Log.w("MessageManager", "recv one at_message,parse be at jids failed");
        }
        newMessage.setChatType(chatType);
        newMessage.setSecurity(security);
        newMessage.setAKeyType(akeyType);
        newMessage.setContent("");

        if(time==null||time.length()==0){
            time = DateUtil.getCurDateStr();
            Log.e("MessageManager", "time is error!  local time:" + time);
        }


        //设置timestamp
        if(timestamp==null||timestamp.isEmpty()){
            timestamp = DateUtil.dateToStr(time);
        }

        newMessage.setTime(time);
        newMessage.setTimestamp(timestamp);
        newMessage.setType(recvType);

        // 解密
        String content;
        // A missing security value is only logged; the message then takes the unencrypted branch
        // below.
        if (security == null) {
            Log.w("MessageManager", "this illegal message" + mRawMsg.toXML());
        }
        if ("encryption".equals(newMessage.getSecurity())) {
            //解密消息
            String bindingId = ContacterManager.getInstance().getUserMe().getBindingID();
            if(TextUtils.isEmpty(bindingId)){
                Log.i("MessageManager","recv encryption fiel message but no binding, ignore it."+mRawMsg.toXML());
                return null;
            }
            if (AKeyManager.getInstance().getWorkingAKey()!=null) {
                try {
                    User u;
                    if(isFromMe){ //自己ID
                        u = ContacterManager.getInstance().getUserMe();
                    }else{
                        u = ContacterManager.getInstance().getUserInfoByName(fromName,false,true);
                    }
                    if(u==null)	{	//没有该用户
                        Log.w("MessageManager","this guy do not in this group,ignore this message"+mRawMsg.toXML());
                        return null;
                    }
                    content = AKeyManager.getInstance().decryptData(u, mRawMsg.getBody(),newMessage.getType()).trim();
                    newMessage.setSecurity(security);
                    if(!TextUtils.isEmpty(refBody))
                        ref_content=AKeyManager.getInstance().decryptData(u, refBody,newMessage.getType()).trim();
                } catch (AKeyManager.NoWorkingAKey e) {
                    e.printStackTrace();
                    content = mRawMsg.getBody();
                    newMessage.setSecurity("raw_encryption");
                    newMessage.setStatus("hide");
                    if(!TextUtils.isEmpty(refBody))
                        ref_content=refBody;
                } catch (AKeyManager.NoUser e) {
                    e.printStackTrace();
                    newMessage.setSecurity("raw_encryption");
                    content = mRawMsg.getBody();
                    newMessage.setStatus("hide");
                    if(!TextUtils.isEmpty(refBody))
                        ref_content=refBody;
                }
            }else {
                newMessage.setSecurity("raw_encryption");
                content = mRawMsg.getBody();
                newMessage.setStatus("hide");
                if(!TextUtils.isEmpty(refBody))
                    ref_content=refBody;
            }
        } else {
            content = mRawMsg.getBody();
            Log.i("MessageManager", "not encryption");
            newMessage.setSecurity(security);
            if(!TextUtils.isEmpty(refBody))
                ref_content=refBody;
        }

        newMessage.setContent(content);
        if(!"raw_encryption".equals(newMessage.getSecurity())){
            Log.i("MessageManager", "recv file handle content "+ content);
            Attachment att = Attachment.loads(content);
            // A reply quoting one of the user's own messages is flagged replyMe, which
            // getLatestAtMessage looks for.
            if(!TextUtils.isEmpty(refUid) && !TextUtils.isEmpty(refSrc)&& !TextUtils.isEmpty(ref_content)) {
                if (AppConfigManager.getInstance().getUsername().equals(refSrc.split("@")[0])) {
                    newMessage.setReplyInfo("replyMe");
                }

                //解析回复消息
                handleFileReplyMessageAttachment(newMessage, att,refUid, refSrc,ref_content, refType);
            }
            if ("image".equals(recvType) ||"video".equals(recvType)) { //图片  视频
                if(att.getAntiShot()!=1){    //不开启防截屏（即确实是原图），将原始图置空
                    att.setOriginUri("");
                }
                String fileSavePath; //文件储存路径
                if ("video".equals(recvType)) {
                    fileSavePath = FileUtil.getVideoPathByWith(with);
                    if ("recv_message".equals(newMessage.getDir())) {
                        newMessage.setContent(StringUtil.getStringFromResource(R.string.get_a_video));
                    }else{
                        newMessage.setContent(StringUtil.getStringFromResource(R.string.you_send_a_video));
                    }
                    att.setSrcUri(FileUtil.getVideoPathByWith(with)+ att.getKey() + ".decr");
                }else{
                    fileSavePath = FileUtil.getImagePathByWith(with);
                    if (att.getOriginTextLen() != 0){   //长文本图片
                        if ("recv_message".equals(newMessage.getDir())) {
                            newMessage.setContent(StringUtil.getStringFromResource(R.string.get_a_text_message));
                        }else{
                            newMessage.setContent(StringUtil.getStringFromResource(R.string.you_send_a_text));
                        }
                    }else{
                        if ("recv_message".equals(newMessage.getDir())) {
                            newMessage.setContent(StringUtil.getStringFromResource(R.string.get_a_picture));
                        }else{
                            newMessage.setContent(StringUtil.getStringFromResource(R.string.you_send_a_picture));
                        }
                    }
                    String key;
                    if(att.getAntiShot()==1){
                        key = att.getOriginKey();  //若开启防截屏，储存路径应为原图key
                    }else{
                        key = att.getKey();
                    }
                    String imageName = ImageUtil.getLocalSrcImageNameByKey(key);
                    att.setSrcUri(FileUtil.getImagePathByWith(with) + imageName);
                }
                final String thumbSaveName = fileSavePath + att.getThumbKey() + ".decr";
                // Both the source and the thumbnail path must resolve inside the folder, otherwise
                // the message is dropped.
                if (!isInsideFolder(fileSavePath, att.getSrcUri())
                        || !isInsideFolder(fileSavePath, thumbSaveName)) {
                    Log.w("MessageManager", "attachment path leaves its folder, ignore this message");
                    return null;
                }
                att.setThumbUri(thumbSaveName);
                newMessage.setAttachment(att);	//设置附件
                newMessage.setStatus("success");
                return newMessage;
            }

            if ("audio".equals(recvType)){
                if ("recv_message".equals(newMessage.getDir())) {
                    newMessage.setContent(StringUtil.getStringFromResource(R.string.get_a_voice));
                }else{
                    newMessage.setContent(StringUtil.getStringFromResource(R.string.you_send_a_voice));
                }
                String audioFolder = FileUtil.getAudioPathByWith(with);
                // The key is checked against the audio folder before any suffix is added; a key
                // that climbs out of the folder drops the message.
                if (!isInsideFolder(audioFolder, audioFolder + att.getKey())) {
                    Log.w("MessageManager", "attachment path leaves its folder, ignore this message");
                    return null;
                }
                if ("encryption".equals(security)) {
                    att.setSrcUri(audioFolder + att.getKey() + ".decr");
                }else if("plain".equals(security)){
                    att.setSrcUri(audioFolder + att.getKey());
                }else{
                    Log.w("MessageManager", "other security type:" + security);
                }
            }else if ("file".equals(recvType)){
                recvFile(recvType, att, newMessage);
            }

            newMessage.setAttachment(att);
        }
        if(!"raw_encryption".equals(newMessage.getSecurity())){
            newMessage.setStatus("success");
        }
        return newMessage;
    }

    /**
     * Adds quote fields to the attachment parsed from the body, so file data and quote share one
     * object; the fallback rules for the quoted type match handleTextReplyMessageAttachment.
     * Nothing changes unless uid, source and content are all present.
     */
    private static void handleFileReplyMessageAttachment(ChatMessage newMessage, Attachment att, String refUid,
                                                         String refSrc, String refContent, String refMsgType) {
        if (!TextUtils.isEmpty(refUid) && !TextUtils.isEmpty(refSrc)&& !TextUtils.isEmpty(refContent)) {
            Log.i("MessageManager", "recv reply-message and package local message.");
            if(TextUtils.isEmpty(refMsgType)){
                ChatMessage replyMsg = MessageManager.getInstance().getOneMessageByUniqueId(refUid);
                if(replyMsg != null){
                    refMsgType = replyMsg.getType();
                    Log.i("MessageManager", "find local replyMsg, and its type is "+refMsgType);
                }
            }
            if(TextUtils.isEmpty(refMsgType)){
                refMsgType = "file";
                Log.i("MessageManager", "not find local replyMsg, default type is file");
            }

            att.setRefUid(refUid);
            att.setRefSrc(refSrc);
            att.setRefMsgType(refMsgType);

            //如果是Attachment对象的content，则重新序列化后setRefBody
            Attachment att_bodyAtt = Attachment.loads(refContent);
            if(att_bodyAtt!=null){
                att.setRefBody(att_bodyAtt.dumps());
            }else{
                att.setRefBody(refContent);
            }
            newMessage.setAttachment(att);
        }
    }

    /**
     * Canonical-path containment like isInsideDir, but a path equal to the folder also passes.
     * Example: folder /f with path /f passes, while /f/../g resolves to /g and fails.
     */
    private static boolean isInsideFolder(String folder, String path) {
        try {
            String base = new File(folder).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.equals(base) || target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Turns a received file attachment into an undownloaded entry whose source is the download URL
     * for its key. URLEncoder produces form encoding, where a space becomes +, so + is rewritten
     * to %20: key a b.txt becomes a%20b.txt. An encoding failure marks the message error and
     * returns before the attachment is set. A type other than file only logs.
     */
    private static void recvFile(String type,Attachment att,ChatMessage msg){
        String downloadUrl;
        try {
            String key = att.getKey();
            Log.d("MessageManager", "download image key:" + key);
            downloadUrl = FileUtil.getDownloadUrlByKey(
                    URLEncoder.encode(key, "UTF-8").replaceAll("\\+", "%20"));
            Log.i("MessageManager","download image url at downloadImage(Attachment att, ChatMessage msg):"+downloadUrl);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            msg.setStatus("error");
            return;
        }

        if("file".equals(type)){
            if("recv_message".equals(msg.getDir()))
                msg.setContent(StringUtil.getStringFromResource(R.string.get_a_file));
            else
                msg.setContent(StringUtil.getStringFromResource(R.string.you_send_a_file));
        }else{
            Log.w("MessageManager", "type is null ,you can check it");
        }
        att.setSrcUri(downloadUrl);
        att.setFileStatus("undownload");
        msg.setAttachment(att);
    }


    /**
     * Group text and card parser. Decryption requires a binding id, the group found from the with
     * value and the sender among its members; missing any of these drops the message, as does any
     * unexpected exception. The raw fallbacks, no working key, NoWorkingAKey and NoUser, set
     * isException, and the message is then stored hidden with security raw_encryption.
     */
    private static ChatMessage parseGroupTextChatMessage(Message mRawMsg) {
        boolean isException = false;
        String fromName = mRawMsg.getFrom().split("/")[1];
        String from = StringUtil.getJidByName(fromName);
        String time = (String) mRawMsg.getProperty("message.prop.time");
        String with = (String) mRawMsg.getProperty("message.prop.with");
        String ctrlType = (String) mRawMsg.getProperty("message.prop.ctrl.msgtype");
        String destroy = (String) mRawMsg.getProperty("message.prop.destroy");
        String attention = (String) mRawMsg.getProperty("message.prop.attention");
        String beAtJids = (String) mRawMsg.getProperty("message.prop.at");
        String security = (String) mRawMsg.getProperty("message.prop.security");
        String chatType = (String) mRawMsg.getProperty("message.prop.chattype");
        String uniqueId = (String) mRawMsg.getProperty("message.prop.id");
        String timestamp = (String) mRawMsg.getProperty("message.prop.timestamp");
        String sourceDevice = (String) mRawMsg.getProperty("message.prop.source_device");
        String refUid = (String) mRawMsg.getProperty("message.prop.ref_uid");
        String refSrc = (String) mRawMsg.getProperty("message.prop.ref_src");
        String refBody = (String) mRawMsg.getProperty("message.prop.ref_body");
        String refMsgType = (String) mRawMsg.getProperty("message.prop.ref_original_msg_type");
        String seqNOstr = (String) mRawMsg.getProperty("message.prop.seqNo");
        String ref_content = null;

        ChatMessage newMessage = new ChatMessage();
        Log.i("MessageManager", "ctrl type:" + ctrlType + "," + mRawMsg.getProperty("message.prop.im.msgtype"));
        newMessage.setUniqueId(uniqueId);
        String myName = AppConfigManager.getInstance().getUsername();
        boolean isFromMe = false;
        if (myName.equals(fromName)) {
            newMessage.setDir("send_message");
            newMessage.setReadStatus("read");
            isFromMe = true;
        } else {
            newMessage.setDir("recv_message");
        }

        long seqNO = -1;
        try {
            seqNO = Long.parseLong(seqNOstr);
        } catch (Exception e) {
            e.printStackTrace();
            Log.w("MessageManager", "this message is:" + mRawMsg.toXML());
        }
        newMessage.setmSeqNO(seqNO);
        newMessage.setFrom(from);
        newMessage.setWith(with);
        newMessage.setDestroy(destroy);
        newMessage.setmAttention(attention);
        newMessage.setFromHD(sourceDevice);
        if ("attention".equals(attention)) {
            beAtJids = "[\"" + AppConfigManager.getInstance().getUsername() + "\"]";
        }

        try {
            JSONArray beAtjids = (JSONArray) JSONArray.parse(beAtJids);
            newMessage.setmBeAtJidsList(beAtjids);
        } catch (JSONException e) {
            Log.w("MessageManager", "recv one at_message,parse be at jids failed");
        }
        newMessage.setChatType(chatType);
        String content;
        if (security.contains("encryption")) {
            String bindingId = ContacterManager.getInstance().getUserMe().getBindingID();
            if (TextUtils.isEmpty(bindingId) == false) {
                try {
                    //decrypt the message
                    //find the user info in user list
                    Group group = GroupManager.getInstance().getGroupbySimplename(GroupManager.getInstance().getSimpleNameByGroupname(with));
                    if (group == null) {
                        Log.w("MessageManager", "group is null maybe lost message:" + with);
                        return null;
                    } else {
                        GroupUser groupUser = group.getMemberByJID(from);
                        if (groupUser == null) {
                            Log.w("MessageManager", "group user is empty:" + group.getMemberListName().toString() + ",packet is:" + mRawMsg.toXML());
                            return null;
                        }
                        User u = null;
                        if (isFromMe) {
                            u = ContacterManager.getInstance().getUserMe();
                        } else {
                            u = ContacterManager.getInstance().getUserInfoByName(fromName, false, true);
                        }
                        String akeyType = (String) mRawMsg.getProperty("message.prop.akey");
                        if (akeyType == null || akeyType.contains("null")) {
                            //message from an old app version, no akey type given
                            Log.i("MessageManager", "recv encr file message from old app ver " + u.getAppVer() + " user");
                            content = mRawMsg.getBody();
                            newMessage.setSecurity(security);

                            if (TextUtils.isEmpty(refBody) == false) {
                                ref_content = refBody;
                            }
                        } else {
                            //decrypt the message
                            if (AKeyManager.getInstance().getWorkingAKey() != null) {
                                Log.i("MessageManager", "recv encryption  message and akey online, decrypt it.");
                                content = AKeyManager.getInstance().decryptData(u, mRawMsg.getBody(), akeyType).trim();
                                newMessage.setSecurity(security);

                                if (TextUtils.isEmpty(refBody) == false) {
                                    ref_content = AKeyManager.getInstance().decryptData(u, refBody, akeyType).trim();
                                }
                            } else {
                                Log.i("MessageManager", "recv encryption file message and akey offline, save the raw data.");
                                isException = true;
                                content = mRawMsg.getBody();

                                newMessage.setSecurity("raw_encryption");

                                if (TextUtils.isEmpty(refBody) == false) {
                                    ref_content = refBody;
                                }
                            }
                        }
                    }

                } catch (AKeyManager.NoWorkingAKey e) {
                    e.printStackTrace();  //no akey, save the raw data
                    isException = true;
                    content = mRawMsg.getBody();

                    newMessage.setSecurity("raw_encryption");
                } catch (AKeyManager.NoUser e) {
                    e.printStackTrace();
                    isException = true;
                    content = mRawMsg.getBody();

                    newMessage.setSecurity("raw_encryption");
                } catch (Exception e) {
                    Log.e("MessageManager", "decrypt the received file message error:" + mRawMsg.toXML());
                    e.printStackTrace();
                    return null;
                }
            } else {
                //no binding info, ignore it
                Log.i("MessageManager", "recv encryption message but no binding, ignore it.");
                return null;
            }

        } else {
            content = mRawMsg.getBody();
            newMessage.setSecurity(security);

            if (TextUtils.isEmpty(refBody) == false) {
                ref_content = refBody;
            }
        }

        //if is attention message
        String beAtJidsText = "";
        if (newMessage.getmBeAtJidsList() != null) {
            beAtJidsText = newMessage.getmBeAtJidsList().toString();
        }
        // contains is a substring test: for user u1 a list holding u12 also matches, and the list
        // is then narrowed to u1 alone.
        if (beAtJidsText.contains(AppConfigManager.getInstance().getUsername())) {
            String s = "[\"" + AppConfigManager.getInstance().getUsername() + "\"]";
            try {
                JSONArray beAtjids = (JSONArray) JSONArray.parse(s);
                newMessage.setmBeAtJidsList(beAtjids);
            } catch (JSONException e) {
                Log.w("MessageManager", "recv one at_message,parse be at jids failed");
            }
        }

        newMessage.setContent(content);
        if ("card".equals(ctrlType)) {
            newMessage.setType("card");
            newMessage.loadsCardInfo(content);

            String avatarUrl = newMessage.getCardInfo().avatarUrl;
        }else {
            newMessage.setType("text");
        }


        String akeyType = (String) mRawMsg.getProperty("message.prop.akey");
        newMessage.setAKeyType(akeyType);
        if (TextUtils.isEmpty(refUid) == false && TextUtils.isEmpty(refSrc) == false && TextUtils.isEmpty(ref_content) == false) {
            Log.i("MessageManager", "recv reply-message and package local message.");
            //如果是回复我的回复消息
            if (AppConfigManager.getInstance().getUsername().equals(refSrc.split("@")[0])) {
                newMessage.setReplyInfo("replyMe");
            }
            handleTextReplyMessageAttachment(newMessage, refUid, refSrc, ref_content, refMsgType);
        }
        if (isException) {
            newMessage.setStatus("hide");
        } else {
            newMessage.setStatus("success");
        }

        if(time==null || time.length() == 0){
            time = DateUtil.getCurDateStr();
            Log.e("MessageManager","time is error!  local time:"+time);
        }

        if (timestamp == null || timestamp.isEmpty()){
            timestamp = DateUtil.dateToStr(time);
        }
        newMessage.setTime(time);
        newMessage.setTimestamp(timestamp);

        return newMessage;
    }

    /**
     * Builds 10000 sent, encrypted text messages to the peer with seq-nos 0 to 9999 and stores
     * them in one batch. A working key must exist, since its type is read for every message.
     */
    public void generateSomeMessage(String with) {
        List<ChatMessage> list = new ArrayList<>(10000);
        for (int i = 0; i < 10000; i++) {
            ChatMessage newMessage = new ChatMessage();
            newMessage.setSecurity("encryption");
            newMessage.setReadStatus("read");
            newMessage.setDir("send_message");
            newMessage.setFrom(ContacterManager.getInstance().getUserMe().getJID());
            newMessage.setType("text");
            newMessage.setDestroy("never_burn");
            newMessage.setmAttention("");
            newMessage.setTimestamp("" + DateUtil.getRightTime());
            newMessage.setAKeyType(AKeyManager.getInstance().getWorkingAKey().getType());
            newMessage.setChatType("single");
            newMessage.setWith(with);
            newMessage.setmSeqNO(i);
            newMessage.setContent("this is " + i + "!");
            newMessage.setUniqueId(StringUtil.genMessageUniqueId(newMessage));
            list.add(newMessage);
        }
        batchSaveMessages(list);
    }


    /**
     * Looks up a row by peer and seq-no; null for a null peer, no match or an exception.
     */
    public ChatMessage getOneMsgByWithAndSeqNo(String with, long seqNo) {
        if (with == null) {
            return null;
        }
        ChatMessage msg = null;
        try {
            msg = queryForObject(
                    getChatMessageRowMapper(),
                    "select * from im_msg_his where with =? and seq_no =? "
                    , new String[]{with, seqNo + ""});
        } catch (Exception e) {
            e.printStackTrace();
        }
        return msg;
    }

    /**
     * 将存档返回的服务端消息状态码，转换成客户端保存的消息状态
     */
    public static String transformMessageStatus(Akeychat.MessageStatus s) {
        // Maps server states to readStatus values: Deleted to hide, Received, Readed and Destroyed
        // to the peer_ values, Sended to read, and the group states to the someone_ and all_
        // values. A null state yields an empty string and any other state unread.
        String status = "";
        if(s == null){
            Log.w("MessageManager","server status is empty");
        }else if(Akeychat.MessageStatus.Deleted == s){
            status = "hide";
        }else if (Akeychat.MessageStatus.Received == s) {
            status = "peer_received";
        } else if (Akeychat.MessageStatus.Readed == s) {
            status = "peer_read";
        } else if (Akeychat.MessageStatus.Destroyed == s) {
            status = "peer_destroyed";
        } else if (Akeychat.MessageStatus.Sended == s) {
            status = "read";
        } else if (Akeychat.MessageStatus.SomeReaded == s) {
            status = "someone_read";

        } else if (Akeychat.MessageStatus.AllReaded == s) {
            status = "all_read";
        } else if (Akeychat.MessageStatus.SomeDestroyed == s) {
            status = "someone_destroyed";
        } else if (Akeychat.MessageStatus.AllDestroyed == s) {
            status = "all_destroyed";
        } else {
            Log.w("MessageManager", "other status:" + s);
            status = "unread";
        }
        return status;
    }

    /**
     * 同步删除服务器上的单聊消息
     * @param sessionId 接收方
     * @param seqNos 某接收方某条或者多条消息
     */
    public String DelSingleChatMsgToServer(String sessionId, List<Long> seqNos) {
        // Asks the server to delete the listed seq-nos of a single-chat session and waits for the
        // reply with the same packet id. Returns success when the reply's return code is 0, the
        // error text when the reply carries an error, and null for missing input, no connection,
        // send failure, timeout or any other outcome.
        String res = null;
        if (sessionId == null) {
            Log.w("MessageManager", "delete-singleChatMsg, sessionId is null");
            return res;
        } else if (seqNos == null) {
            Log.w("MessageManager", "delete-singleChatMsg, seqNos is null");
            return res;
        }

        XMPPConnection connection = XmppConnectionManager.getInstance().getConnection();
        if (connection == null) {
            Log.w("MessageManager", "connection is null, delete-singleChatMsg failed");
            return res;
        }

        DelSingleChatMsgExtension delmsg = new DelSingleChatMsgExtension(sessionId, seqNos);
        PacketCollector collector = connection.createPacketCollector(new PacketIDFilter(delmsg.getPacketID()));

        try {
            connection.sendPacket(delmsg); // 发包操作
        } catch (Exception e) {
            e.printStackTrace();
            Log.w("MessageManager", "encounter excp(fail) when delete-singleChatMsg to server.");
            return res;
        }

        DelSingleChatMsgExtension delMsgResponse;
        try {
            Packet packet = collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
            delMsgResponse = (DelSingleChatMsgExtension) packet;
            collector.cancel();
        } catch (Exception e) {
            e.printStackTrace();
            Log.w("MessageManager", "encounter excp(fail) when parse delete-singleChatMsg result.");
            return res;
        }

        if (delMsgResponse == null) {
            Log.w("MessageManager", "encounter excp (no resp) when send delete-singleChatMsg info.");
        } else if (delMsgResponse.getError() != null) {
            Log.w("MessageManager", "encounter excp (err code) when send delete-singleChatMsg info." + delMsgResponse.getError().toString());
            res = delMsgResponse.getError().toString();
        } else {
            Akeychat.ChatMessageDeleteResponse delResponse = delMsgResponse.getmDelSingleMsgResult();
            if (delResponse != null && delResponse.getResult().getReturnCode() == 0) {
                Log.i("MessageManager", "delete-singleChatMsg successful");
                res = "success";
            } else {
                Log.i("MessageManager", "delete-singleChatMsg failed");
            }
        }
        return res;
    }

    /**
     * 向服务器查询会话中的附件消息
     * @param sessionId 会话ID
     */
    public AttachFileManageInfo queryMessageManagementToServer(String sessionType,String sessionId, int start, int offset, int msgType, String filter) {
        // Fetches a page of attachment messages for a session from the server and parses each
        // non-empty content into a ChatMessage, reusing the stored row when one exists. For
        // undownloaded files it checks whether the file already sits in the user's file folder.
        // Returns the total count plus the parsed messages, or null on missing input, no
        // connection, failure or an error reply.
        long time1 = System.currentTimeMillis();
        AttachFileManageInfo info = null;
        if (sessionId == null) {
            Log.w("MessageManager", "query-msgManagement, sessionId is null");
            return info;
        }

        XMPPConnection connection = XmppConnectionManager.getInstance().getConnection();
        if (connection == null) {
            Log.w("MessageManager", "connection is null, query-msgManagement failed");
            return info;
        }

        QueryMsgManagementExtension req = new QueryMsgManagementExtension(sessionId, start, offset,msgType,filter);
        PacketCollector collector = connection.createPacketCollector(new PacketIDFilter(req.getPacketID()));
        try {
            connection.sendPacket(req);
        } catch (Exception e) {
            e.printStackTrace();
            Log.w("MessageManager", "encounter excp(fail) when query-msgManagement to server.");
            return info;
        }

        QueryMsgManagementExtension msgResponse;
        try {
            Packet packet = collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
            msgResponse = (QueryMsgManagementExtension) packet;
            collector.cancel();
        } catch (Exception e) {
            e.printStackTrace();
            Log.w("MessageManager", "encounter excp(fail) when parse query-msgManagement result.");
            return info;
        }
        if (msgResponse == null) {
            Log.w("MessageManager", "encounter excp (no resp) when send query-msgManagement info.");
        } else if (msgResponse.getError() != null) {
            Log.w("MessageManager", "encounter excp (err code) when send query-msgManagement info." + msgResponse.getError().toString());
        } else {
            Akeychat.MessageManagementGetResponse msgMgmtRes = msgResponse.getmMsgMgmtResponse();
            if (msgMgmtRes != null && msgMgmtRes.getResult().getReturnCode() == 0) {
                long time2 = System.currentTimeMillis();
                Log.w("MessageManager","query attach file time:" + (time2 - time1));
                long totalCount = msgMgmtRes.getTotalCount();
                List<String> msgContentList = msgMgmtRes.getMsgContentList();
                Log.i("MessageManager", "query-msgManagement successful.total count:" + totalCount
                        + ",list size:" + msgContentList.size());
                List<ChatMessage> messages = new ArrayList<>();
                for (String msgContent : msgContentList) {
                    if (TextUtils.isEmpty(msgContent)) {
                        continue;
                    } else {
                        Packet packet = parsePacket(msgContent);
                        long time11 = System.currentTimeMillis();
                        ChatMessage chatMsg = parseChatMessageAttachFile(packet);
                        long time12 = System.currentTimeMillis();
                        Log.w("MessageManager","parseMsg time:" + (time12 - time11));
                        if (chatMsg != null) {
                                if ("file".equals(chatMsg.getType())) {
                                    if ("undownload".equals(chatMsg.getAttachment().getFileStatus())) {
                                        //判断文件是否下载过，设置文件状态
                                        queryFileStatusFromSDCard(chatMsg);
                                    }
                                }
                                messages.add(chatMsg);
                        }else{
                            Log.w("MessageManager", "parse msgContent,chat message is null.");
                        }
                    }

                }
                long time3 = System.currentTimeMillis();
                Log.w("MessageManager","parse attach file time:" + (time3 - time2));
                info = new AttachFileManageInfo();
                info.setTotalCount(totalCount);
                info.setmChatMsgs(messages);
            } else {
                Log.w("MessageManager", "query-msgManagement failed");
            }
        }
        return info;
    }

    /**
     * 解析附件，只支持特定的媒体文件；本地已有的消息直接返回
     */
    private ChatMessage parseChatMessageAttachFile(Packet packet) {
        // Messages whose chattype is not single go to the group parser; non-media types fall
        // through to the final return of null.
        if (packet instanceof Message) {
            Message mRawMsg = (Message) packet;
            String uniqueId = (String) mRawMsg.getProperty("message.prop.id");
            ChatMessage oldMsg = getOneMessageByUniqueId(uniqueId);
            if (oldMsg == null) {
                String ctrlType = (String) mRawMsg.getProperty("message.prop.ctrl.msgtype");
                String chatType = (String) mRawMsg.getProperty("message.prop.chattype");
                if ("image".equals(ctrlType)
                        || "audio".equals(ctrlType) ||
                        "video".equals(ctrlType)
                        || "file".equals(ctrlType)) {
                    if ("single".equals(chatType)) {
                        return parseSingleFileMessage(mRawMsg);
                    }else {
                        return parseGroupFileMessage(mRawMsg);
                    }
                }
            } else {
                return oldMsg;
            }
        } else {
            Log.w("MessageManager", "packet is not message, don't parse this message.");
            return null;
        }
        return null;
    }


    /**
     * 根据文件名查询文件状态，是否下载过，
     * 情况： 1.原文件存在
     *        2.原文件被删除
     */
    private void queryFileStatusFromSDCard(ChatMessage chatMsg) {
        // When no file name is stored, it is cut from the tail of the key. A name that resolves
        // outside the user's file folder is ignored; an existing file there marks the attachment
        // downloaded and points it at that path.
        if (chatMsg.getAttachment() == null){
           return;
        }
        String fileName = chatMsg.getAttachment().getFilename();
        if (TextUtils.isEmpty(fileName)){
            String key = chatMsg.getAttachment().getKey();
            fileName  = key.substring(27,key.length());
        }
        String filePath = FileUtil.getUserFilePath();
        if (!isInsideFolder(filePath, filePath + fileName)) {
            Log.w("MessageManager", "file name points outside user file folder:" + fileName);
            return;
        }
        if (FileUtil.isFileNameExist(filePath,fileName)){
            Log.i("MessageManager","file exists in phone files.fileName:" + fileName);
            chatMsg.getAttachment().setFileStatus("download");
            String fileSrcUri = filePath + fileName;
            chatMsg.getAttachment().setSrcUri(fileSrcUri);
        }
    }


    /**
     * Resolves the content URI to a file path and delegates to the path version.
     */
    public ChatMessage generateOneImageMessage(Uri imgUri, String with,
                                               String chatType, String attention,
                                               String destroy, int noShotTextLength, String destroyType, ChatMessage replyQuoteMsg) {
        String absoluteUri = FileUtil.getPath(ApplicationContext.get(),
                imgUri);

        return generateOneImageMessage(absoluteUri, with, chatType, attention, destroy, noShotTextLength, destroyType, replyQuoteMsg);
    }

    /**
     * Builds an outgoing image message that is neither saved nor sent here. Encryption follows
     * AkeyChatUtils.needEncryption, and then a working key must exist because its type is read.
     * antiShot turns into burn_after_read with the image also set as original, its text length and
     * effect; a non-zero text length switches the content to the text notice. Other destroy values
     * are stored as given and may carry a quote. The unique id is generated last, from the
     * finished message.
     */
    public ChatMessage generateOneImageMessage(String absoluteUri, String with,
                                               String chatType, String attention,
                                               String destroy, int noShotTextLength, String destroyType, ChatMessage replyQuoteMsg) {
        ChatMessage newMessage = new ChatMessage();
        long rightTime = DateUtil.getRightTime();
        boolean needEncr = AkeyChatUtils
                .needEncryption(chatType, with);
        newMessage.setReadStatus("read");
        newMessage.setDir("send_message");
        ContacterManager.getInstance().checkUserMe();
        newMessage.setFrom(ContacterManager.getInstance().getUserMe()
                .getJID());
        newMessage.setType("image");
        newMessage.setmAttention(attention);
        newMessage.setContent(StringUtil.getStringFromResource(R.string.you_send_a_picture));
        newMessage.setTime(DateUtil.getDate(rightTime));
        newMessage.setTimestamp(""+rightTime);
        newMessage.setSecurity(needEncr ? "encryption"
                : "plain");
        newMessage.setAKeyType(needEncr ? AKeyManager.getInstance()
                .getWorkingAKey().getType() : null);
        newMessage.setChatType(chatType);
        newMessage.setWith(with);
        Attachment att = new Attachment();
        if ("antiShot".equals(destroy)) {
            newMessage.setDestroy("burn_after_read");
            att.setSrcUri(absoluteUri);
            att.setOriginUri(absoluteUri);
            att.setOriginTextLen(noShotTextLength);
            att.setAntiShot(1);

            if (noShotTextLength != 0) {
                newMessage.setContent(StringUtil.getStringFromResource(R.string.you_send_a_text));
            }
            if (destroyType != null) {
                att.setNoshotEffect(destroyType);
            }
        } else {
            att.setSrcUri(absoluteUri);
            newMessage.setDestroy(destroy);
            if (replyQuoteMsg != null) {
                att.setRefUid(replyQuoteMsg.getUniqueId());
                att.setRefSrc(replyQuoteMsg.getFrom());
                att.setRefBody(replyQuoteMsg.getContent());
                String refType = replyQuoteMsg.getType();
                att.setRefMsgType(refType);
                // For a quoted media message the quote body is a copy of its attachment with the
                // copy's own quote fields blanked, so a quote never carries a nested quote.
                if (("image".equals(refType)
                        || "video".equals(refType)
                        || "audio".equals(refType) || "file"
                        .equals(refType)) && replyQuoteMsg.getAttachment() != null) {
                    Attachment att_body = Attachment.loads(replyQuoteMsg.getAttachment().dumps());
                    if (att_body != null) {
                        att_body.setRefUid("");
                        att_body.setRefSrc("");
                        att_body.setRefBody("");
                        att_body.setRefMsgType("");
                        att.setRefBody(att_body.dumps());
                    }
                }
            }
        }
        newMessage.setAttachment(att);
        newMessage.setUniqueId(StringUtil.genMessageUniqueId(newMessage));
        return newMessage;
    }

    public ChatMessage generateOneFileMessage(Uri fileUri, String with, String chatType, String destroy, String attention, ChatMessage replyQuoteMsg) {
        String absoluteUri = FileUtil.getPath(ApplicationContext.get(),
                fileUri);
        Log.i("MessageManager", "send file uri: " + fileUri + ", destroy: "
                + destroy + " to: " + with + ",abp:" + absoluteUri);

        return generateOneFileMessage(absoluteUri, with, chatType, destroy, attention, replyQuoteMsg);
    }

    /**
     * Outgoing file message: the size is filled only when the path exists, and the status is
     * download because the file is already local. antiShot maps to burn_after_read, and quoting
     * follows the same rules as the image version.
     */
    public ChatMessage generateOneFileMessage(String absoluteUri, String with, String chatType, String destroy, String attention, ChatMessage replyQuoteMsg) {
        ChatMessage newMessage = new ChatMessage();
        long rightTime = DateUtil.getRightTime();
        boolean needEncr = AkeyChatUtils
                .needEncryption(chatType, with);
        newMessage.setReadStatus("read");
        newMessage.setDir("send_message");
        newMessage.setFrom(ContacterManager.getInstance().getUserMe()
                .getJID());
        newMessage.setType("file");
        if ("antiShot".equals(destroy)) {
            newMessage.setDestroy("burn_after_read");
        } else {
            newMessage.setDestroy(destroy);
        }
        newMessage.setmAttention(attention);
        newMessage.setContent(StringUtil.getStringFromResource(R.string.you_send_a_file));
        newMessage.setTime(DateUtil.getDate(rightTime));
        newMessage.setTimestamp("" + rightTime);
        newMessage.setSecurity(needEncr ? "encryption"
                : "plain");
        newMessage.setAKeyType(needEncr ? AKeyManager.getInstance()
                .getWorkingAKey().getType() : null);
        newMessage.setChatType(chatType);
        newMessage.setWith(with);
        Attachment att = new Attachment();
        att.setSrcUri(absoluteUri);
        File f = new File(absoluteUri);
        if (f != null && f.exists()) {
            att.setSize("" + f.length());
            att.setSrcUri(absoluteUri);
        }
        att.setFileStatus("download");
        if (replyQuoteMsg != null) {
            att.setRefUid(replyQuoteMsg.getUniqueId());
            att.setRefSrc(replyQuoteMsg.getFrom());
            att.setRefBody(replyQuoteMsg.getContent());
            att.setRefMsgType(replyQuoteMsg.getType());
            if ((replyQuoteMsg.getType().equals("image")
                    || replyQuoteMsg.getType().equals("video")
                    || replyQuoteMsg.getType().equals("audio") || replyQuoteMsg
                    .getType().equals("file")) && replyQuoteMsg.getAttachment() != null) {
                Attachment att_body = Attachment.loads(replyQuoteMsg.getAttachment().dumps());
                if (att_body != null) {
                    att_body.setRefUid("");
                    att_body.setRefSrc("");
                    att_body.setRefBody("");
                    att_body.setRefMsgType("");
                    att.setRefBody(att_body.dumps());
                }
            }
        }
        newMessage.setAttachment(att);
        newMessage.setUniqueId(StringUtil.genMessageUniqueId(newMessage));
        return newMessage;
    }

    public ChatMessage generateOneAudioMessage(Uri audioUri, String with, String chatType, String destroy, String attention, int duration, ChatMessage replyQuoteMsg) {
        String absoluteUri = FileUtil
                .getPath(ApplicationContext.get(),
                        audioUri);

        Log.i("MessageManager", "send audio uri: " + audioUri + ", destroy: "
                + destroy + " to: " + with + ",abp:" + absoluteUri);

        return generateOneAudioMessage(absoluteUri, with, chatType, destroy, attention, duration, replyQuoteMsg);
    }

    /**
     * Outgoing voice message carrying the recorded duration in its attachment; destroy and quote
     * handling match the file version.
     */
    public ChatMessage generateOneAudioMessage(String absoluteUri, String with, String chatType, String destroy, String attention, int duration, ChatMessage replyQuoteMsg) {
        ChatMessage newMessage = new ChatMessage();
        long rightTime = DateUtil.getRightTime();
        boolean needEncr = AkeyChatUtils
                .needEncryption(chatType, with);
        newMessage.setReadStatus("read");
        newMessage.setDir("send_message");
        newMessage.setFrom(ContacterManager.getInstance().getUserMe()
                .getJID());
        newMessage.setType("audio");
        if ("antiShot".equals(destroy)) {
            newMessage.setDestroy("burn_after_read");
        } else {
            newMessage.setDestroy(destroy);
        }
        newMessage.setmAttention(attention);
        newMessage.setContent(StringUtil.getStringFromResource(R.string.you_send_a_voice));
        newMessage.setTime(DateUtil.getDate(rightTime));
        newMessage.setTimestamp("" + rightTime);
        newMessage.setSecurity(needEncr ? "encryption"
                : "plain");
        newMessage.setAKeyType(needEncr ? AKeyManager.getInstance()
                .getWorkingAKey().getType() : null);
        newMessage.setChatType(chatType);
        newMessage.setWith(with);
        Attachment att = new Attachment();
        att.setSrcUri(absoluteUri);
        att.setAudioLength(duration);
        if (replyQuoteMsg != null) {
            att.setRefUid(replyQuoteMsg.getUniqueId());
            att.setRefSrc(replyQuoteMsg.getFrom());
            att.setRefBody(replyQuoteMsg.getContent());
            att.setRefMsgType(replyQuoteMsg.getType());
            if ((replyQuoteMsg.getType().equals("image")
                    || replyQuoteMsg.getType().equals("video")
                    || replyQuoteMsg.getType().equals("audio") || replyQuoteMsg
                    .getType().equals("file")) && replyQuoteMsg.getAttachment() != null) {
                Attachment att_body = Attachment.loads(replyQuoteMsg.getAttachment().dumps());
                if (att_body != null) {
                    att_body.setRefUid("");
                    att_body.setRefSrc("");
                    att_body.setRefBody("");
                    att_body.setRefMsgType("");
                    att.setRefBody(att_body.dumps());
                }
            }
        }
        newMessage.setAttachment(att);
        newMessage.setUniqueId(StringUtil.genMessageUniqueId(newMessage));
        return newMessage;
    }

    /**
     * Exposes the shared queue; it stays null until the first preloadMessage run creates it.
     */
    public static PriorityBlockingQueue<PreLoadMsgBean> getPreloadQueue(){
        return mPreloadQueue;
    }

    /**
     * True only when the session has a queued bean whose state is fetching; a queued but waiting
     * session returns false. The loop leaves b null unless it breaks on a match.
     */
    public static boolean isPreloadSessionMessage(String sessionId){
        if (mPreloadQueue != null){
            Iterator<PreLoadMsgBean> itt = mPreloadQueue.iterator();
            PreLoadMsgBean b = null;
            while (itt.hasNext()){
                b = itt.next();
                if (b.sessionInfo.getSessionId().equals(sessionId)){
                    break;
                }else{
                    b = null;
                }
            }
            if (b == null){
                return false;
            }else{
                if (PreLoadMsgBean.STATE_FETCHING.equals(b.state)){
                    return true;
                }else{
                    return false;
                }
            }
        }else{
            Log.w("MessageManager", "preload queue is empty");
        }
        return false;
    }

    /**
     * Cancels a queued preload that has not started; a bean being fetched is skipped, so a running
     * pull is not interrupted here. Returns the queue's remove result, or false when nothing
     * matched.
     */
    public static boolean removePreloadTask(String sessionId){
        if (mPreloadQueue == null){
            Log.w("MessageManager", "preload queue is empty");
        }else{
            if (!TextUtils.isEmpty(sessionId)){
                Iterator<PreLoadMsgBean> itt = mPreloadQueue.iterator();
                PreLoadMsgBean b = null;
                while (itt.hasNext()){
                    b = itt.next();
                    if (b.sessionInfo.getSessionId().equals(sessionId) && !PreLoadMsgBean.STATE_FETCHING.equals(b.state)){
                        break;
                    }else{
                        b = null;
                    }
                }
                if (b == null){
                    Log.w("MessageManager", "can not find target task:"+sessionId);
                }else{
                    Log.i("MessageManager", "not fetching session message so we cancel this task:"+sessionId);
                    return mPreloadQueue.remove(b);
                }
            }else{
                Log.w("MessageManager", "session id is empty,so do not cancel preload task");
            }
        }
        return false;
    }

    /**
     * Pulls recent history for sessions named in a sync response, one session at a time, on
     * RxJava's computation scheduler, which timer uses by default, instead of the caller's thread.
     * A new call cancels the previous run's subscription and clears the shared queue. Sessions
     * whose stored seq-no already reaches the server's are skipped. Unread sessions are queued
     * ahead of read ones, and each session that fetched messages posts PreloadSessionFinishEvent.
     */
    public static void preloadMessage(Akeychat.ChangedMessageSyncResponse changedSyncResp){
        if (changedSyncResp == null){
            Log.w("MessageManager", "sync response is null");
            return;
        }

        final List<Akeychat.ChatSessionInfo> sessions = new ArrayList<>();
        final List<Akeychat.ChatSessionInfo> added = changedSyncResp.getAddedSessionListList();
        final List<Akeychat.ChatSessionInfo> updated = changedSyncResp.getUpdatedSessionListList();

        if (added != null){
            sessions.addAll(added);
        }
        if (updated != null) {
            sessions.addAll(updated);
        }

        if (sessions.size() == 0){
            Log.w("MessageManager", "empty sync result do not preload session message");
            return;
        }

        if (mPreloadSub != null && !mPreloadSub.isUnsubscribed()){
            mPreloadSub.unsubscribe();
        }

        mPreloadSub = Observable.timer(0, TimeUnit.MILLISECONDS).subscribe(new Action1<Long>() {
            @Override
            public void call(Long aLong) {
                Log.i("MessageManager","prload task run in thread:" + Thread.currentThread().getName());
                Iterator<Akeychat.ChatSessionInfo> iterator = sessions.iterator();
                // Highest non-hidden seq_no per peer, indexed by with; this is the local position
                // each synced session is compared with.
                String sql = "SELECT MAX(seq_no) AS seq_no,with FROM im_msg_his WHERE  status<>\"hide\" GROUP BY WITH ORDER BY seq_no DESC";
                HashMap<String, ChatHisBean> localSessionMap = MessageManager.getInstance().queryForHashMap(new DataBaseHelper.RowMapper<ChatHisBean>() {
                            @Override
                            public ChatHisBean mapRow(Cursor cursor, int index) {
                                ChatHisBean notice = new ChatHisBean();
                                notice.setWith(cursor.getString(cursor.getColumnIndex("with")));
                                notice.lastSeqNO = cursor.getLong(cursor.getColumnIndex("seq_no"));
                                return notice;
                            }
                        }, sql, null, "with");
                if (localSessionMap != null){
                    Iterator<String> itt = localSessionMap.keySet().iterator();
                    while (itt.hasNext()){
                        ChatHisBean b = localSessionMap.get(itt.next());
                        Log.i("MessageManager","chat his bean,b-with:"+b.getWith()+",b-seqno:"+b.lastSeqNO);
                    }
                }else{
                    Log.w("MessageManager", "get empty database list");
                }

                ArrayList<PreLoadMsgBean> allreadList = new ArrayList<>();
                ArrayList<PreLoadMsgBean> unReadList = new ArrayList<>();
                ChatHisBean lb;
                while (iterator.hasNext()){
                    lb = null;
                    Akeychat.ChatSessionInfo info = iterator.next();
                    long lastSeqNO = info.getLastMessageSeqNo();
                    String peerName = info.getPeername();
                    // The server peer name is converted to the local with value so it can be
                    // looked up in the local map.
                    String localKey = StringUtil.getGroupNameBySimpleName(peerName);
                    if (localSessionMap != null) {
                        if (localSessionMap.containsKey(localKey)){
                            lb = localSessionMap.get(localKey);
                            // Example: local 40 against server 40 is skipped, while local 40
                            // against server 55 is queued with localLastSeqNO 40.
                            if (lb.lastSeqNO >= info.getLastMessageSeqNo()){
                                //local session is up to date, do not preload
                                continue;
                            }
                        }
                    }
                    PreLoadMsgBean pb = new PreLoadMsgBean();
                    pb.state = PreLoadMsgBean.STATE_PREPARED;
                    if (lb != null){
                        pb.localLastSeqNO = lb.lastSeqNO;
                    }
                    pb.sessionInfo = info;
                    pb.unread = info.getUnReadCount();
                    if (pb.unread > 0){
                        unReadList.add(pb);
                    }else{
                        allreadList.add(pb);
                    }
                    Log.i("MessageManager", "synced session info ,last-seq-no:" + lastSeqNO + ",peername:" + peerName);
                }

                // Created on first use with the first run's bean count as initial capacity; a
                // PriorityBlockingQueue grows past its initial capacity, so later runs only clear
                // it.
                if (mPreloadQueue == null){
                    /**
                     * sort by priority: higher priority first
                     * */
                    mPreloadQueue = new PriorityBlockingQueue<PreLoadMsgBean>(unReadList.size() + allreadList.size(), new Comparator<PreLoadMsgBean>() {
                        @Override
                        public int compare(PreLoadMsgBean lhs, PreLoadMsgBean rhs) {
                            // Negated difference, so the larger priority sorts first: beans with
                            // 100 and 99 put the 100 bean at the head.
                            return -(lhs.priority - rhs.priority);
                        }
                    });
                }else{
                    mPreloadQueue.clear();
                }
                if (unReadList.size() > 0){
                    for (PreLoadMsgBean b : unReadList){
                        b.priority = PreLoadMsgBean.getCurrentPriority();
                        PreLoadMsgBean.reducePriority();
                        mPreloadQueue.put(b);
                    }
                }else{
                    Log.w("MessageManager", "there is nothing unread session");
                }
                if (allreadList.size() > 0){
                    for (PreLoadMsgBean b : allreadList){
                        b.priority = PreLoadMsgBean.getCurrentPriority();
                        PreLoadMsgBean.reducePriority();
                        mPreloadQueue.put(b);
                    }
                }else{
                    Log.w("MessageManager", "there is nothing all read session");
                }
                PreLoadMsgBean pb;
                Akeychat.ChatSessionInfo sInfo;
                List<ChatMessage> fetchedMsg = null;
                do{
                    // peek returns null if another thread emptied the queue, for example through
                    // removePreloadTask. That ends the run.
                    pb = mPreloadQueue.peek();
                    if (pb == null){
                        break;
                    }
                    sInfo = pb.sessionInfo;
                    // The bean stays queued while it is fetching, and removePreloadTask skips
                    // fetching beans.
                    pb.state = PreLoadMsgBean.STATE_FETCHING;
                    if (pb.localLastSeqNO <= 0){
                        //no local messages: pull the latest ones backwards from the last seq-no
                        if (sInfo.getType() == Akeychat.ChatType.GroupChat) {
                            fetchedMsg = MessageManager.getInstance().pullGroupChatMessage(sInfo.getSessionId(), sInfo.getLastMessageSeqNo(), -20);
                        } else if (sInfo.getType() == Akeychat.ChatType.SingleChat) {
                            fetchedMsg = MessageManager.getInstance().pullSingleChatMessage(sInfo.getSessionId(), sInfo.getLastMessageSeqNo(), -20);
                        } else {
                            //other type ignore
                            Log.w("MessageManager", "other unknow chat type ignore:" + sInfo.toString());
                        }
                    }else{
                        //local database has this session, pull forward from the next seq-no after the local last one
                        if (sInfo.getType() == Akeychat.ChatType.GroupChat) {
                            fetchedMsg = MessageManager.getInstance().pullGroupChatMessage(sInfo.getSessionId(), pb.localLastSeqNO+1, 20);
                        } else if (sInfo.getType() == Akeychat.ChatType.SingleChat) {
                            fetchedMsg = MessageManager.getInstance().pullSingleChatMessage(sInfo.getSessionId(), pb.localLastSeqNO+1, 20);
                        } else {
                            //other type ignore
                            Log.w("MessageManager", "other unknow chat type ignore:" + sInfo.toString());
                        }
                    }
                    // Finished beans leave the queue, so the next peek returns the next-highest
                    // priority; the loop ends once the queue is empty.
                    pb.state = PreLoadMsgBean.STATE_FINISHED;
                    mPreloadQueue.remove(pb);
                    if (fetchedMsg != null && fetchedMsg.size() > 0){
                        Log.i("MessageManager", "we preload session message count:"+fetchedMsg.size());
                        EventBusUtils.sendEvent(new PreloadSessionFinishEvent(sInfo.getSessionId()));
                    }else{
                        Log.w("MessageManager", "fetched nothing message do not send event:"+sInfo.getSessionId());
                    }
                    Log.i("MessageManager", "load session message complete,state:"+pb.state+",priority:"+pb.priority+",unread:"+pb.unread+",un do size:"+mPreloadQueue.size());
                }while (!mPreloadQueue.isEmpty());
                Log.i("MessageManager", "preload task is finished");
            }
        }, new Action1<Throwable>() {
            // Any exception thrown by the preload body ends the whole run here, and the beans
            // still queued wait until the next preloadMessage call clears them.
            @Override
            public void call(Throwable throwable) {
                Log.w("MessageManager", "preload session message encounter exception");
                if (throwable != null){
                    throwable.printStackTrace();
                }
            }
        });

    }

}
