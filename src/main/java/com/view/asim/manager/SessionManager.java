package com.view.asim.manager;

import android.database.Cursor;
import android.text.TextUtils;

import com.asim.protobuf.Akeychat;
import com.view.asim.db.DataBaseHelper;
import com.view.asim.dbg.Log;
import com.view.asim.event.CleanUnreadOnChattingEvent;
import com.view.asim.event.PrepareSessionDataEvent;
import com.view.asim.event.PreloadSessionFinishEvent;
import com.view.asim.model.ChangedMessageSyncIQ;
import com.view.asim.model.ChatHisBean;
import com.view.asim.model.ChatMessage;
import com.view.asim.model.DeleteSessionExtension;
import com.view.asim.model.SessionExtension;
import com.view.asim.model.User;
import com.view.asim.utils.DateUtil;
import com.view.asim.utils.EventBusUtils;
import com.view.asim.utils.StringUtil;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.Packet;

/**
 * 单聊和群聊会话：每个对方(with)一个 SessionExtension，记着未读数、服务器会话号和消息序号，
 * 以及当前最后几条消息的 unique id。会话在 init 时由本地消息表建立，登录后通过
 * changedmessagesync IQ 与服务器同步，并随收发、删除、销毁消息更新；有变化时发
 * PrepareSessionDataEvent 让会话列表刷新。
 *
 * 四个“最后一条消息”：lastPlainMessage 是最后一条明文消息，lastSecurityMessage 是最后一条消息
 * (含密信)，分别是普通模式和安全模式下会话列表显示的那条；带 Mult 的两个是不含@、特别关注和
 * 回复的最后一条明文/加密消息。
 */
public class SessionManager {
	private static final String TAG = "SessionManager";

	private final ConcurrentHashMap<String, SessionExtension> mSessions = new ConcurrentHashMap<String, SessionExtension>();
	/** 自己(私有云)会话里不在消息表中的默认消息 */
	private volatile ChatMessage mCloudMessage;
	private DataBaseHelper mDBHelper;
	private boolean mRegistered = false;

	private static class Loader {
		static SessionManager INSTANCE = new SessionManager();
	}

	public static SessionManager getInstance() {
		return Loader.INSTANCE;
	}

	private SessionManager() {
	}

	/**
	 * 由本地消息表建立会话：每个单聊/群聊对方一个，未读数为收到的未读消息数
	 */
	public synchronized void init(DataBaseHelper helper) {
		mDBHelper = helper;
		mSessions.clear();
		if (!mRegistered) {
			EventBus.getDefault().register(this);
			mRegistered = true;
		}
		if (helper == null) {
			return;
		}
		List<String[]> rows = helper.queryForList(new DataBaseHelper.RowMapper<String[]>() {
			@Override
			public String[] mapRow(Cursor cursor, int index) {
				return new String[] { cursor.getString(0), cursor.getString(1) };
			}
		}, "select with, chatType from im_msg_his where status<>? and (chatType=? or chatType=?) group by with",
				new String[] { "hide", "single", "group" });
		for (String[] row : rows) {
			if (row[0] == null) {
				continue;
			}
			SessionExtension session = newSession(row[0], row[1]);
			session.setUnread(countUnread(row[0]));
			refreshLastMessages(session);
			mSessions.put(row[0], session);
		}
		Log.i(TAG, "init sessions from local messages:" + mSessions.size());
	}

	public synchronized void destroy() {
		mSessions.clear();
		mCloudMessage = null;
		mDBHelper = null;
		if (mRegistered) {
			EventBus.getDefault().unregister(this);
			mRegistered = false;
		}
	}

	private DataBaseHelper getDBHelper() {
		if (mDBHelper == null) {
			mDBHelper = DataBaseHelper.getDataBaseHelper();
		}
		return mDBHelper;
	}

	private static SessionExtension newSession(String with, String chatType) {
		SessionExtension session = new SessionExtension();
		session.setWith(with);
		session.setChatType(chatType == null ? "" : chatType);
		session.setPremierTime(0L);
		return session;
	}

	private SessionExtension getOrCreate(String with, String chatType) {
		SessionExtension session = mSessions.get(with);
		if (session == null) {
			session = newSession(with, chatType);
			SessionExtension old = mSessions.putIfAbsent(with, session);
			if (old != null) {
				session = old;
			}
		}
		if (TextUtils.isEmpty(session.getChatType()) && chatType != null) {
			session.setChatType(chatType);
		}
		if (TextUtils.isEmpty(session.getSessionId())) {
			session.setSessionId(generateSessionID(with)); // 服务器给出会话号之前用本地生成的
		}
		return session;
	}

	private int countUnread(String with) {
		DataBaseHelper helper = getDBHelper();
		if (helper == null) {
			return 0;
		}
		return helper.getCount("select _id from im_msg_his where with=? and dir=? and readStatus=? and status<>?",
				new String[] { with, "recv_message", "unread", "hide" });
	}

	/** 从消息表重新取会话的四条最后消息 */
	private void refreshLastMessages(SessionExtension session) {
		String with = session.getWith();
		MessageManager mm = MessageManager.getInstance();
		session.setLastPlainMessage(uidOf(mm.getLatestMessageInSession(with, false)));
		session.setLastSecurityMessage(uidOf(mm.getLatestMessageInSession(with, true)));
		session.setLastPlainMultMessage(uidOf(mm.getLatestMessage(with, false)));
		session.setLastSecurityMultMessage(uidOf(mm.getLatestMessage(with, true)));
	}

	private void refreshLastMessages(String with) {
		SessionExtension session = with == null ? null : mSessions.get(with);
		if (session != null) {
			refreshLastMessages(session);
		}
	}

	private static String uidOf(ChatMessage msg) {
		return msg == null || msg.getUniqueId() == null ? "" : msg.getUniqueId();
	}

	private static void notifyChanged(String come) {
		EventBusUtils.sendEvent(new PrepareSessionDataEvent(come));
	}

	public SessionExtension getSession(String with) {
		return with == null ? null : mSessions.get(with);
	}

	/** 按服务器会话号找会话；还没有会话号的会话按 generateSessionID 生成的号匹配 */
	public SessionExtension getSessionExtentionBySessionid(String sessionId) {
		if (TextUtils.isEmpty(sessionId)) {
			return null;
		}
		for (SessionExtension session : mSessions.values()) {
			if (sessionId.equals(session.getSessionId())) {
				return session;
			}
		}
		for (SessionExtension session : mSessions.values()) {
			if (TextUtils.isEmpty(session.getSessionId()) && sessionId.equals(generateSessionID(session.getWith()))) {
				return session;
			}
		}
		return null;
	}

	/**
	 * 还没有服务器会话号时本地生成的会话号：群聊为群的短名；单聊为双方用户名按字典序用"_"连接，
	 * 例如 u2 与 u1 的会话为 "u1_u2"。
	 */
	public String generateSessionID(String with) {
		if (with == null) {
			return null;
		}
		String name = with.split("@")[0];
		SessionExtension session = mSessions.get(with);
		boolean isGroup = session != null ? "group".equals(session.getChatType()) : with.contains("@conference.");
		if (isGroup) {
			return name;
		}
		String me = AppConfigManager.getInstance().getUsername();
		if (me == null) {
			return name;
		}
		String[] names = { me, name };
		Arrays.sort(names);
		return names[0] + "_" + names[1];
	}

	/**
	 * 会话列表：每个会话在当前模式下(安全模式含密信)的最后一条消息和未读数，按时间从新到旧。
	 * 没有消息的会话不列出，自己的私有云会话总在(没有消息时显示默认消息)。
	 */
	public List<ChatHisBean> getRecentSession() {
		boolean security = AKeyManager.isSecurity();
		User me = ContacterManager.getInstance().getUserMe();
		if (me != null && me.getJID() != null && !mSessions.containsKey(me.getJID())) {
			getOrCreate(me.getJID(), "single");
		}
		List<ChatHisBean> list = new ArrayList<ChatHisBean>();
		for (SessionExtension session : mSessions.values()) {
			String with = session.getWith();
			ChatMessage last = MessageManager.getInstance().getLatestMessageInSession(with, security);
			if (last == null && me != null && with.equals(me.getJID())) {
				last = mCloudMessage;
				if (last == null) {
					last = MessageManager.getInstance().generateDefaultMessage(null);
					mCloudMessage = last;
				}
			}
			if (last == null) {
				continue;
			}
			ChatHisBean bean = toBean(last);
			bean.setUnreadCount(session.getUnread());
			bean.lastSeqNO = session.getLastMessageSeqNo();
			list.add(bean);
		}
		Collections.sort(list, new Comparator<ChatHisBean>() {
			@Override
			public int compare(ChatHisBean lhs, ChatHisBean rhs) {
				long l = parseLong(lhs.getTimestamp());
				long r = parseLong(rhs.getTimestamp());
				return l < r ? 1 : (l > r ? -1 : 0);
			}
		});
		return list;
	}

	private static ChatHisBean toBean(ChatMessage msg) {
		ChatHisBean bean = new ChatHisBean();
		bean.setId(msg.getId());
		bean.setFrom(msg.getFrom());
		bean.setWith(msg.getWith());
		bean.setTimestamp(msg.getTimestamp());
		bean.setChatType(msg.getChatType());
		bean.setDir(msg.getDir());
		bean.setDestroy(msg.getDestroy());
		bean.setType(msg.getType());
		bean.setContent(msg.getContent());
		bean.setmAtmsg(msg.getmBeAtJidsList() == null ? null : msg.getmBeAtJidsList().toString());
		bean.setmAttention(msg.getmAttention());
		bean.setmReplyInfo(msg.getReplyInfo());
		if (msg.getFrom() != null && (!TextUtils.isEmpty(bean.getmAtmsg()) || !TextUtils.isEmpty(bean.getmAttention())
				|| !TextUtils.isEmpty(bean.getmReplyInfo()))) {
			bean.setmAtOrAttenMsgSrc(msg.getFrom().split("@")[0]);
		}
		return bean;
	}

	private static long parseLong(String s) {
		try {
			return s == null ? 0 : Long.parseLong(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * 会话里最后一条消息(含密信)；没有消息时是一个空的 ChatMessage(各字段为 null)，不返回 null
	 */
	public ChatMessage getLastMessage(String with) {
		ChatMessage msg = with == null ? null : MessageManager.getInstance().getLatestMessageInSession(with, true);
		return msg == null ? new ChatMessage() : msg;
	}

	/** 上次清零未读数的时间；此后收到的消息计入未读 */
	public long getPremierTime(String with) {
		SessionExtension session = getSession(with);
		return session == null ? 0L : session.getPremierTime();
	}

	public boolean isCurrentMsg(String with, String uid) {
		SessionExtension session = getSession(with);
		return session != null && uid != null && uid.equals(session.getLastPlainMessage());
	}

	public boolean isCurrentMsgSecurity(String with, String uid) {
		SessionExtension session = getSession(with);
		return session != null && uid != null && uid.equals(session.getLastSecurityMessage());
	}

	public boolean isCurrentMultiMsg(String with, String uid) {
		SessionExtension session = getSession(with);
		return session != null && uid != null && uid.equals(session.getLastPlainMultMessage());
	}

	public boolean isCurrentMultiMsgSecurity(String with, String uid) {
		SessionExtension session = getSession(with);
		return session != null && uid != null && uid.equals(session.getLastSecurityMultMessage());
	}

	/** 消息带@、特别关注或回复 */
	public boolean ifMultMsg(ChatMessage msg) {
		if (msg == null) {
			return false;
		}
		return (msg.getmBeAtJidsList() != null && msg.getmBeAtJidsList().size() > 0)
				|| "attention".equals(msg.getmAttention()) || !TextUtils.isEmpty(msg.getReplyInfo());
	}

	public void updateSessionUnreadCountbyDefault(ChatMessage msg) {
		updateSessionUnreadCountbyDefaultAddCome(msg, "default");
	}

	/**
	 * 一条新的(或重发的)消息：成为会话的最后消息；收到的未读消息使未读数加一
	 *
	 * @param come 发给会话列表的刷新来源
	 */
	public void updateSessionUnreadCountbyDefaultAddCome(ChatMessage msg, String come) {
		if (msg == null || msg.getWith() == null || "unstable".equals(msg.getChatType())) {
			return;
		}
		synchronized (this) {
			SessionExtension session = getOrCreate(msg.getWith(), msg.getChatType());
			String uid = uidOf(msg);
			boolean plain = "plain".equals(msg.getSecurity());
			session.setLastSecurityMessage(uid);
			if (plain) {
				session.setLastPlainMessage(uid);
			}
			if (!ifMultMsg(msg)) {
				if (plain) {
					session.setLastPlainMultMessage(uid);
				} else {
					session.setLastSecurityMultMessage(uid);
				}
			}
			if ("recv_message".equals(msg.getDir()) && "unread".equals(msg.getReadStatus())) {
				session.setUnread(session.getUnread() + 1);
			}
			if (msg.hasNormalSeqNO()) {
				session.setLocalLastMessageSeq(Math.max(session.getLocalLastMessageSeq(), msg.getmSeqNO()));
				session.setLastMessageSeqNo(Math.max(session.getLastMessageSeqNo(), msg.getmSeqNO()));
			}
			User me = ContacterManager.getInstance().getUserMe();
			if (me != null && msg.getWith().equals(me.getJID())) {
				mCloudMessage = msg;
			}
		}
		notifyChanged(come);
	}

	/**
	 * 设置未读数：count 为 0 时清零，否则在原数上加 count
	 *
	 * @param time 不为 null 时记为清零时间(premier time)
	 */
	public void updateSessionUnreadCountbyWith(String with, int count, String time) {
		if (with == null) {
			return;
		}
		synchronized (this) {
			SessionExtension session = getOrCreate(with, null);
			session.setUnread(count == 0 ? 0 : Math.max(0, session.getUnread() + count));
			if (time != null) {
				session.setPremierTime(parseLong(time));
			}
		}
		notifyChanged("update-unread");
	}

	/**
	 * 未读数设为 count，最后消息设为 msg(为 null 时从消息表重新取)
	 */
	public void updateSessionUnreadCountAndMsgbyWith(String with, int count, ChatMessage msg) {
		if (with == null) {
			return;
		}
		synchronized (this) {
			SessionExtension session = getOrCreate(with, null);
			session.setUnread(Math.max(0, count));
			refreshLastMessages(session);
		}
		if (msg != null) {
			updateSessionUnreadCountbyDefaultAddCome(msg, "update-unread-msg");
		} else {
			notifyChanged("update-unread-msg");
		}
	}

	/**
	 * 销毁了 count 条计入未读的消息；各标志为真时对应的最后消息已被销毁，重新取最后消息
	 */
	public void updateSessionUnreadCountReduce(String with, int count, boolean isCurrentMsg, boolean isCurrentMsgSecurity,
			boolean isCurrentMultiMsg, boolean isCurrentMultiMsgSecurity) {
		SessionExtension session = getSession(with);
		if (session == null) {
			return;
		}
		synchronized (this) {
			session.setUnread(Math.max(0, session.getUnread() - count));
			if (isCurrentMsg || isCurrentMsgSecurity || isCurrentMultiMsg || isCurrentMultiMsgSecurity) {
				refreshLastMessages(session);
			}
		}
		notifyChanged("reduce-unread");
	}

	/**
	 * 销毁了一条消息：它在清零时间之后到达时未读数减一；它是最后消息时重新取最后消息
	 */
	public void updateSessionUnreadCountReducebyDefault(String with, String timestamp, String uid) {
		reduceOne(with, timestamp, uid);
	}

	/** 同 updateSessionUnreadCountReducebyDefault，用于带@、关注或回复的消息 */
	public void updateSessionUnreadCountReduceOtherbyDefault(String with, String timestamp, String uid) {
		reduceOne(with, timestamp, uid);
	}

	private void reduceOne(String with, String timestamp, String uid) {
		SessionExtension session = getSession(with);
		if (session == null) {
			return;
		}
		synchronized (this) {
			if (parseLong(timestamp) >= session.getPremierTime()) {
				session.setUnread(Math.max(0, session.getUnread() - 1));
			}
			if (isCurrentMsg(with, uid) || isCurrentMsgSecurity(with, uid) || isCurrentMultiMsg(with, uid)
					|| isCurrentMultiMsgSecurity(with, uid)) {
				refreshLastMessages(session);
			}
		}
		notifyChanged("reduce-unread-one");
	}

	/** 删除了一条未读消息 */
	public void updateSessionUnreadWhenDelUnreadMsg(String with) {
		SessionExtension session = getSession(with);
		if (session == null) {
			return;
		}
		synchronized (this) {
			session.setUnread(Math.max(0, session.getUnread() - 1));
		}
		notifyChanged("del-unread-msg");
	}

	/** 删除了会话的最后消息(已从消息表删掉)：重新取最后消息 */
	public void updateSessionLastMsgWhenDelLastMsg(ChatMessage msg) {
		if (msg == null) {
			return;
		}
		synchronized (this) {
			refreshLastMessages(msg.getWith());
		}
		notifyChanged("del-last-msg");
	}

	/** 发出的消息得到了服务器序号 */
	public void updateSessionLocalLastMessageSeq(ChatMessage msg) {
		if (msg == null || !msg.hasNormalSeqNO()) {
			return;
		}
		SessionExtension session = getSession(msg.getWith());
		if (session != null) {
			synchronized (this) {
				session.setLocalLastMessageSeq(Math.max(session.getLocalLastMessageSeq(), msg.getmSeqNO()));
			}
		}
	}

	/** 名字含 userName 的会话里删除(隐藏)了消息：重新取这些会话的最后消息 */
	public void changeSessionWhenDelete(String userName) {
		if (userName == null) {
			return;
		}
		synchronized (this) {
			for (SessionExtension session : mSessions.values()) {
				if (session.getWith() != null && session.getWith().contains(userName)) {
					refreshLastMessages(session);
				}
			}
		}
		notifyChanged("delete-by-user");
	}

	/** 会话里删除(隐藏)了消息 uid：它是最后消息时重新取 */
	public void changeSessionWhenDelete(String with, String uid) {
		SessionExtension session = getSession(with);
		if (session == null) {
			return;
		}
		synchronized (this) {
			if (isCurrentMsg(with, uid) || isCurrentMsgSecurity(with, uid) || isCurrentMultiMsg(with, uid)
					|| isCurrentMultiMsgSecurity(with, uid)) {
				refreshLastMessages(session);
			}
		}
		notifyChanged("delete-msg");
	}

	public void deleteMsgSession(String with) {
		if (with != null && mSessions.remove(with) != null) {
			notifyChanged("delete-session");
		}
	}

	/** 清空全部聊天记录后：只留自己的私有云会话 */
	public void clearAllSessionsExceptAkeyCloud() {
		User me = ContacterManager.getInstance().getUserMe();
		String myJid = me == null ? null : me.getJID();
		synchronized (this) {
			for (String with : new ArrayList<String>(mSessions.keySet())) {
				if (!with.equals(myJid)) {
					mSessions.remove(with);
				}
			}
			mCloudMessage = null;
			if (myJid != null && mSessions.containsKey(myJid)) {
				SessionExtension cloud = mSessions.get(myJid);
				cloud.setUnread(0);
				refreshLastMessages(cloud);
			}
		}
		notifyChanged("clear-all-sessions");
	}

	/**
	 * 隐藏了全部密信之后：重新统计各会话的未读数和最后消息
	 *
	 * @param time 隐藏的时间
	 */
	public void resetAll(String time) {
		synchronized (this) {
			for (SessionExtension session : mSessions.values()) {
				session.setUnread(countUnread(session.getWith()));
				refreshLastMessages(session);
			}
		}
		Log.i(TAG, "reset all sessions at " + time);
		notifyChanged("reset-all");
	}

	/**
	 * 与服务器同步会话：把本地各会话(会话号、未读数、序号)发给服务器，按回复的新增和更新的会话
	 * 设置会话号、序号和未读数，然后预加载这些会话的消息。
	 *
	 * @return 0 成功，-1 失败(没有连接、没有回复或回复出错)
	 */
	public int syncSession() {
		XMPPConnection conn = XmppConnectionManager.getInstance().getConnection();
		if (conn == null || !conn.isAuthenticated()) {
			Log.w(TAG, "no connection, can not sync session");
			return -1;
		}
		ChangedMessageSyncIQ req = new ChangedMessageSyncIQ(mSessions);
		PacketCollector collector = conn.createPacketCollector(new PacketIDFilter(req.getPacketID()));
		Packet reply;
		try {
			conn.sendPacket(req);
			reply = collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
		} catch (Exception e) {
			Log.w(TAG, "sync session failed:" + e.getMessage());
			return -1;
		} finally {
			collector.cancel();
		}
		if (!(reply instanceof ChangedMessageSyncIQ) || reply.getError() != null) {
			Log.w(TAG, "sync session failed:" + (reply == null ? "no reply" : reply.toXML()));
			return -1;
		}
		Akeychat.ChangedMessageSyncResponse resp = ((ChangedMessageSyncIQ) reply).getmMessageSyncResponse();
		if (resp == null) {
			// no session changed: the result's payload is empty, so there was no text to parse
			resp = Akeychat.ChangedMessageSyncResponse.getDefaultInstance();
		}
		synchronized (this) {
			for (Akeychat.ChatSessionInfo info : resp.getAddedSessionListList()) {
				applySessionInfo(info);
			}
			for (Akeychat.ChatSessionInfo info : resp.getUpdatedSessionListList()) {
				applySessionInfo(info);
			}
		}
		Log.i(TAG, "sync session, added:" + resp.getAddedSessionListCount() + ", updated:" + resp.getUpdatedSessionListCount());
		MessageManager.preloadMessage(resp);
		return 0;
	}

	private void applySessionInfo(Akeychat.ChatSessionInfo info) {
		if (!info.hasPeername()) {
			return;
		}
		boolean group = info.getType() == Akeychat.ChatType.GroupChat;
		String with = group ? StringUtil.getGroupNameBySimpleName(info.getPeername())
				: StringUtil.getJidByName(info.getPeername());
		SessionExtension session = getOrCreate(with, group ? "group" : "single");
		session.setChatType(group ? "group" : "single");
		if (info.hasSessionId()) {
			session.setSessionId(info.getSessionId());
		}
		if (info.hasLastMessageSeqNo()) {
			session.setLastMessageSeqNo(info.getLastMessageSeqNo());
		}
		if (info.hasUnReadCount()) {
			session.setUnread(info.getUnReadCount());
		}
	}

	/**
	 * 删除服务器上的会话
	 *
	 * @return "success"，服务器的错误，或失败时 null
	 */
	public String DeleteSessionToServer(String sessionId) {
		if (sessionId == null) {
			Log.w(TAG, "delete-session, session id is null");
			return null;
		}
		XMPPConnection conn = XmppConnectionManager.getInstance().getConnection();
		if (conn == null) {
			Log.w(TAG, "connection is null, delete-session failed");
			return null;
		}
		DeleteSessionExtension req = new DeleteSessionExtension(sessionId);
		PacketCollector collector = conn.createPacketCollector(new PacketIDFilter(req.getPacketID()));
		Packet reply;
		try {
			conn.sendPacket(req);
			reply = collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
		} catch (Exception e) {
			Log.w(TAG, "delete-session failed:" + e.getMessage());
			return null;
		} finally {
			collector.cancel();
		}
		if (!(reply instanceof DeleteSessionExtension)) {
			Log.w(TAG, "delete-session, no reply");
			return null;
		}
		if (reply.getError() != null) {
			return reply.getError().toString();
		}
		Akeychat.ChatSessionDeleteResponse resp = ((DeleteSessionExtension) reply).getmDelSessionResult();
		if (resp != null && resp.getResult().getReturnCode() == 0) {
			Log.i(TAG, "delete-session successful:" + sessionId);
			return "success";
		}
		Log.w(TAG, "delete-session failed:" + sessionId);
		return null;
	}

	/** 本地未读数清零(或加 count)，并告诉服务器这个会话已读 */
	public void cleanUnreadMsgOnRemoteAndLocalByWith(String with, int count, String time) {
		updateSessionUnreadCountbyWith(with, count, time);
		cleanUnreadOnServer(getSession(with));
	}

	/** 会话全部标为已读(本地消息、通知、阅读回执)，并告诉服务器 */
	public void cleanAllUnreadMsgRemoteAndLocalByWith(ChatHisBean b, boolean isSingle) {
		if (b == null) {
			return;
		}
		MessageManager.getInstance().setAllUnreadMessageToRead(b, isSingle);
		cleanUnreadOnServer(getSession(b.getWith()));
	}

	/** 聊天界面上显示过的未读消息：会话清零并告诉服务器 */
	public void onEventBackgroundThread(CleanUnreadOnChattingEvent event) {
		SessionExtension session = getSessionExtentionBySessionid(event.sessionId);
		if (session == null) {
			Log.w(TAG, "clean unread on chatting, no session:" + event.sessionId);
			return;
		}
		updateSessionUnreadCountbyWith(session.getWith(), 0, "" + DateUtil.getRightTime());
		cleanUnreadOnServer(session);
	}

	/** 预加载了会话的消息，会话列表要刷新 */
	public void onEventBackgroundThread(PreloadSessionFinishEvent event) {
		notifyChanged("preload-finish");
	}

	/**
	 * 把一个会话的未读数(及序号)用 changedmessagesync 报给服务器，不等回复
	 */
	private void cleanUnreadOnServer(SessionExtension session) {
		if (session == null || TextUtils.isEmpty(session.getSessionId())) {
			return;
		}
		XMPPConnection conn = XmppConnectionManager.getInstance().getConnection();
		if (conn == null || !conn.isAuthenticated()) {
			Log.w(TAG, "no connection, unread of " + session.getWith() + " is cleaned only locally");
			return;
		}
		ConcurrentHashMap<String, SessionExtension> one = new ConcurrentHashMap<String, SessionExtension>();
		one.put(session.getWith(), session);
		try {
			conn.sendPacket(new ChangedMessageSyncIQ(one));
		} catch (Exception e) {
			Log.w(TAG, "send clean unread failed:" + e.getMessage());
		}
	}
}
