package com.view.asim.manager;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.view.asim.R;
import com.view.asim.comm.ApplicationContext;
import com.view.asim.comm.Constant;
import com.view.asim.db.DataBaseHelper;
import com.view.asim.dbg.Log;
import com.view.asim.event.ComputeUnreadCountEvent;
import com.view.asim.event.ReadMsgEvent;
import com.view.asim.event.RefreshMessageEvent;
import com.view.asim.model.Attachment;
import com.view.asim.model.ChatHisBean;
import com.view.asim.model.ChatMessage;
import com.view.asim.model.Group;
import com.view.asim.model.QueryReceiptsExtension;
import com.view.asim.utils.DateUtil;
import com.view.asim.utils.StringUtil;
import com.view.asim.worker.BaseHandler;
import com.view.asim.worker.Worker;

import de.greenrobot.event.EventBus;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;

public class MessageManager {
	private List<ChatHisBean> mChatSessionBeans = null;
	private Worker dbWork ;
	
	/**
	 * Hiding keeps the row but overwrites status, content and attachment with "hide". The queries
	 * below filter on status != "hide", so hidden rows drop out of latest-message lookups and
	 * unread or pending unique-id lists.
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
	public List<ChatHisBean> getRecentContactsWithLastMsg() {

		return SessionManager.getInstance().getRecentSession();
	}
	public List<ChatHisBean> getmChatSessionBeans() {

		return mChatSessionBeans;
	}
	
	public List<ChatHisBean> getRecentChat() {
		return SessionManager.getInstance().getRecentSession();
	}

	private DataBaseHelper mReadDBHelper = null;

	/**
	 * While mReadDBHelper is null, every call runs checkUserMe and then returns the shared helper
	 * from DataBaseHelper.getDataBaseHelper(). The isRead flag does not change which helper is
	 * returned.
	 */
	private DataBaseHelper getDBHelper(boolean isRead) {
		if (mReadDBHelper == null) {
			ContacterManager.getInstance().checkUserMe();
			return DataBaseHelper.getDataBaseHelper();
		}
		return mReadDBHelper;
	}
	
	/**
	 * Returns -1 when no helper is available, so callers cannot tell this apart from a failed
	 * insert.
	 */
	public long insert(String table, ContentValues cv) {
		if (getDBHelper(false) != null)
			return getDBHelper(false).insert(table, cv);
		else
			Log.w("MessageManager", "db helper is null,insert failed");
		return -1;
	}

	public void insert(String table, List<ContentValues> cvs) {
		if (getDBHelper(false) != null)
			getDBHelper(false).insert(table, cvs);
		else
			Log.w("MessageManager", "db helper is null,insert failed");
	}

	/**
	 * Returns -1 when no helper is available, otherwise the helper's update result.
	 */
	public int update(String table, ContentValues cv, String whereClause,
			String[] whereArg) {
		if (getDBHelper(false) != null) {
			return getDBHelper(false).update(table, cv, whereClause, whereArg);
		} else
			Log.w("MessageManager", "db helper is null,update failed");
		return -1;
	}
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
		ContentValues cv = new ContentValues();
		if (att != null) {
			cv.put("attachment", att.dumps());
		}
		String whereClause = "unique_id=?";
		String whereArgs[] = new String[] { "" + uniqueId };
		update("im_msg_his", cv, whereClause, whereArgs);

	}



	/**
	 * Reads the file status stored inside the attachment JSON of the row whose unique_id matches.
	 * Stays null when no attachment could be loaded.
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
	 * This lookup is keyed by the row's _id, not by unique_id like the other lookups here.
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
		// This method requires mReadDBHelper to be set and returns null until it is, even when a
		// matching row exists.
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
			// With isSecurity false only "plain" rows match. With isSecurity true there is no
			// security filter at all.
			if (!isSecurity) {
				sql.append(" AND security = \"plain\" ");
			}
			sql.append(" AND dir = ?");
			// The at_msg match is a substring test: at_msg containing the username anywhere counts
			// as an @-mention, as does a replyInfo of "replyMe".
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

			// A match that is neither attention nor replyMe is still dropped when it is an image
			// whose attachment has origin text length 0.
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

		// Runs on the dbWork worker. Sessions whose group or contact no longer exists lose all of
		// their messages.
		addMessageHandler(new BaseHandler() {
			@Override
			public void execute() {

				List<String> list = MessageManager.getInstance().getAllUsersFromMessages();
				for (String jid : list) {
					// A JID containing "@conference." is treated as a group, and the group name is
					// the part before '@'.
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
							// Messages with the current user's own JID are kept even though that
							// JID is not in the contact list.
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

	public ChatMessage generateOneTipsMessage(String from, String with,
			String chatType, String dir, long time, String content,
			boolean isRead) {
		String timeStr = DateUtil.getDate(time);
		ChatMessage tipsMsg = new ChatMessage();
		// The unique id is generated from the message before any of its fields are set.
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
		// The row id is known only after saving. The refresh event is posted afterwards, so
		// listeners receive a message with its id set.
		long id = saveIMMessage(tipsMsg);
		tipsMsg.setId("" + id);
		EventBus.getDefault().post(new RefreshMessageEvent(tipsMsg, true, false));
		return tipsMsg;
	}

	/**
	 * Builds the message without saving it. Both with and from are the current user's JID, and
	 * every such message shares the same fixed unique id.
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
		// A null time falls back to DateUtil.getRightTime(). Otherwise the given string is stored
		// as the timestamp unchanged.
		if (null == time) {
			cloudMsg.setTimestamp("" + DateUtil.getRightTime());
		} else {
			cloudMsg.setTimestamp(time);
		}
		return cloudMsg;
	}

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
		ChatMessage latestMsg = null;
		StringBuilder sql = new StringBuilder();
		// Unlike the other lookups, isSecurity here selects one kind. For example, isSecurity true
		// binds "%encryption%", so plain rows are skipped.
		String cyptoEnc = (isSecurity ? "encryption"
				: "plain");
		String username = AppConfigManager.getInstance().getUsername();
		try {
			sql.append("SELECT * FROM ");
			sql.append("im_msg_his");
			sql.append(" WHERE ");
			sql.append(" status!= ? AND ");
			sql.append(" with=? ");
			// These filters exclude rows whose at_msg contains the username, attention rows, and
			// rows with any non-empty replyInfo.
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

		// A row mapped without a unique id is reported as not found.
		if (null == latestMsg || null == latestMsg.getUniqueId()) {
			Log.i("MessageManager", "get latest msg,but not found");
			latestMsg = null;
		} else {
			Log.i("MessageManager", "get latest msg succ:" + latestMsg.getUniqueId());
			Log.i("MessageManager", "get latest msg id is " + latestMsg.getUniqueId());
		}

		return latestMsg;
	}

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
		} catch (Exception e) {
			e.printStackTrace();
		}

		return uniqueId;
	}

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
		// Runs later on the dbWork worker, so the row may still show the @ or reply marker right
		// after this call returns.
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
							// Clearing at_msg to "[]" stops the row from matching the username
							// LIKE test in getLatestAtMessage.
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
		// EventBus delivers onEventAsync on a background thread, so the database update and
		// broadcast stay off the caller's thread.
		ChatMessage chatMessage = evt.mMsg;
		if (chatMessage == null) {
			Log.w("MessageManager", "null msg");
			return;
		}
		ArrayList<String> mNeedSendReadReceiptsList = new ArrayList<String>();
		// Screenshot and tips messages are still marked read, but no receipt is requested for
		// them. The broadcast can then carry an empty list.
		if (!"screenshot".equals(chatMessage.getType())
				&& !"tips".equals(chatMessage.getType())) {
			mNeedSendReadReceiptsList.add(chatMessage.getUniqueId());
		}
		// Unstable chats keep their read state in NewUnStableChatManager, and their unread count
		// must be recomputed explicitly.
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
		// The collector is created before sending so that a quick reply with the same packet ID is
		// not missed.
		XMPPConnection connection = XmppConnectionManager.getInstance()
				.getConnection();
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
			// Blocks for up to the Smack packet reply timeout. A timeout gives null, which is
			// returned as null.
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
		// Any error reply, including a 501, as well as an unsuccessful result, yields null. Only a
		// successful reply returns its array.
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

}
