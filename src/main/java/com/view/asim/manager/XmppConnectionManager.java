/*
 * Owns the one XMPP connection. It registers the SASL mechanism and the packet parsers when the
 * singleton is first created, builds a connection from the configured server, and connects and
 * logs in under a lock. State is kept in mStatus and reported by broadcasts. reconnectForcely
 * reuses the existing connection object only while server, user and password are unchanged and no
 * reset or disconnect has flagged it, so packet listeners attached to that object survive a forced
 * reconnect. An error on a live connection requests an immediate reconnect. A reconnect whose
 * listeners leave the connection down schedules another request on the main looper after
 * RECONNECT_DELAY.
 */
package com.view.asim.manager;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.text.TextUtils;

import com.view.asim.comm.ApplicationContext;
import com.view.asim.comm.Constant;
import com.view.asim.dbg.Log;
import com.view.asim.listener.XmppConnectionChangeListener;
import com.view.asim.model.*;
import com.view.asim.sasl.SASLAsimMechanism;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smackx.muc.MUCUser;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;
import org.jivesoftware.smackx.receipts.SendSuccessReceipt;

/**
 * XMPP 连接管理：持有到 AppConfigManager 所解析的服务器的连接，用 ASIM SASL 机制登录，
 * 并通过 Constant.ACTION_RECONNECT_STATE 广播(附加 "reconnect_state")报告连接状态，
 * AsimCoreService 据此挂接监听器或启动重连线程(ReconnectThread → reconnectForcely)。
 * 登录成功后依次回调注册的 XmppConnectionChangeListener。
 */
public class XmppConnectionManager {
	private static final String TAG = "XmppConnectionManager";

	/** getmStatus 的取值，也是广播里 "reconnect_state" 的值 */
	public static final String STATUS_CONNECTED = "xmpp.connected";
	public static final String STATUS_CONNECTING = "xmpp.connecting";
	public static final String STATUS_DISCONNECTED = "xmpp.disconnected";

	/** 重连失败后，再次请求重连前等待的毫秒数 */
	static final long RECONNECT_DELAY = 5000L;

	/**
	 * configure() registers SASLAsimMechanism under this name and gives it index 0 in Smack's
	 * preference list.
	 */
	private static final String SASL_MECHANISM_NAME = "ASIM";

	/**
	 * 可以强制断开而保留包监听器的连接：Smack 的 disconnect() 会清掉所有包监听器，
	 * 而 AsimCoreService 只在收到断开广播时才重新挂接它们。
	 */
	private static class AsimConnection extends XMPPConnection {
		AsimConnection(ConnectionConfiguration config) {
			super(config);
		}

		/**
		 * Does nothing when the connection is not connected. Otherwise it sends an unavailable
		 * presence through shutdown rather than disconnect().
		 */
		void close() {
			if (isConnected()) {
				shutdown(new Presence(Presence.Type.unavailable));
			}
		}
	}

	/**
	 * The instance is created on the first getInstance call, and configure() runs with it. Class
	 * initialization makes this thread-safe.
	 */
	private static class Loader {
		static XmppConnectionManager INSTANCE = new XmppConnectionManager();
	}

	public static XmppConnectionManager getInstance() {
		return Loader.INSTANCE;
	}

	/**
	 * Only reconnectForcely takes this lock, so only one connect and login can run at a time. The
	 * other methods change state without it.
	 */
	private final Object mConnectLock = new Object();
	/**
	 * Declared volatile so getters and listeners on other threads see the latest connection
	 * without the lock. reconnectForcely replaces it and destroy clears it.
	 */
	private volatile AsimConnection mConnection;
	/**
	 * The user and password this connection was built for. If either differs at the next login, a
	 * new connection is built.
	 */
	private String mLoginUser;
	private String mLoginPassword;
	/**
	 * resetConnection and disconnect set this so the next reconnectForcely builds a fresh
	 * connection. It is cleared once that connection exists.
	 */
	private volatile boolean mNeedNewConnection = false;
	private volatile String mStatus = STATUS_DISCONNECTED;
	/**
	 * Only setIsDoLogin sets this to true. The finally block of reconnectForcely clears it, and so
	 * does destroy.
	 */
	private volatile boolean mIsDoLogin = false;
	/**
	 * A copy-on-write list lets reconnectForcely iterate it outside the lock while other threads
	 * register or clear listeners.
	 */
	private final List<XmppConnectionChangeListener> mChangeListeners = new CopyOnWriteArrayList<XmppConnectionChangeListener>();
	private PowerManager.WakeLock mWakeLock;
	/**
	 * Runs only mDelayedReconnect, so the delay works whichever thread asks for it.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	/**
	 * Posted by maybeStartReconnect(false). Every method that starts, resets or ends a connection
	 * cancels it first, so at most one retry is pending.
	 */
	private final Runnable mDelayedReconnect = new Runnable() {
		@Override
		public void run() {
			Log.i(TAG, "delayed reconnect fires");
			setStatus(STATUS_CONNECTING, true);
		}
	};

	private final ConnectionListener mConnListener = new ConnectionListener() {
		@Override
		public void connectionClosed() {
			Log.i(TAG, "connection closed");
			// A normal close only turns a connected status into disconnected, with no broadcast. A
			// close during connecting leaves that status alone, so the close done by a forced
			// reconnect does not overwrite it.
			if (STATUS_CONNECTED.equals(mStatus)) {
				mStatus = STATUS_DISCONNECTED;
			}
		}

		@Override
		public void connectionClosedOnError(Exception e) {
			Log.w(TAG, "connection closed on error:" + e);
			setStatus(STATUS_DISCONNECTED, true);
			// 同一账号在别处登录时服务器以 conflict 断开，不再重连
			if (e instanceof XMPPException && ((XMPPException) e).getStreamError() != null
					&& "conflict".equals(((XMPPException) e).getStreamError().getCode())) {
				Log.w(TAG, "stream conflict, do not reconnect");
				return;
			}
			// Any other error asks for an immediate reconnect, which first closes the failed
			// connection.
			maybeStartReconnect(true);
		}

		// createConfiguration turns off Smack's own reconnection, so these three callbacks do
		// nothing.
		@Override
		public void reconnectingIn(int seconds) {
		}

		@Override
		public void reconnectionSuccessful() {
		}

		@Override
		public void reconnectionFailed(Exception e) {
		}
	};

	private XmppConnectionManager() {
		// Runs once per process, because only one instance is ever created.
		configure();
	}

	/**
	 * 注册应用的 SASL 机制和各 IQ/扩展的解析器(元素名与命名空间同它们自己输出的一致)
	 */
	private static void configure() {
		SASLAuthentication.registerSASLMechanism(SASL_MECHANISM_NAME, SASLAsimMechanism.class);
		SASLAuthentication.supportSASLMechanism(SASL_MECHANISM_NAME, 0);
		// 好友请求由应用自己处理(通知、同意/拒绝)，不自动接受
		Roster.setDefaultSubscriptionMode(Roster.SubscriptionMode.manual);

		// ProviderManager is shared by the whole process, so these parsers apply to every
		// connection created later.
		ProviderManager pm = ProviderManager.getInstance();
		pm.addIQProvider(AllInfoCheckIQ.ELEMENT, AllInfoCheckIQ.NAMESPACE, new AllInfoCheckIQ.Provider());
		pm.addIQProvider(AllMessageSyncIQ.ELEMENT, AllMessageSyncIQ.NAMESPACE, new AllMessageSyncIQ.Provider());
		pm.addIQProvider(AllSyncIQ.ELEMENT, AllSyncIQ.NAMESPACE, new AllSyncIQ.Provider());
		// Registered under two namespaces so the same parser handles both the set and the get form
		// of the element. The same pattern is used for GetAndSetSearchMeWithAsimIdExtension.
		pm.addIQProvider(AsimIDExtension.ELEMENT, AsimIDExtension.NAMESPACE, new AsimIDExtension.Provider());
		pm.addIQProvider(AsimIDExtension.ELEMENT, AsimIDExtension.NAMESPACE_GET, new AsimIDExtension.Provider());
		pm.addIQProvider(AsimIDForSearchExtension.ELEMENT, AsimIDForSearchExtension.NAMESPACE, new AsimIDForSearchExtension.Provider());
		pm.addIQProvider(ChangedMessageSyncIQ.ELEMENT, ChangedMessageSyncIQ.NAMESPACE, new ChangedMessageSyncIQ.Provider());
		pm.addIQProvider(ClearAllMessageIQ.ELEMENT, ClearAllMessageIQ.NAMESPACE, new ClearAllMessageIQ.Provider());
		pm.addIQProvider(CreateAskeyIQ.ELEMENT, CreateAskeyIQ.NAMESPACE, new CreateAskeyIQ.Provider());
		pm.addIQProvider(CreateGroupExtension.ELEMENT, CreateGroupExtension.NAMESPACE, new CreateGroupExtension.Provider());
		pm.addIQProvider(DelSingleChatMsgExtension.ELEMENT, DelSingleChatMsgExtension.NAMESPACE, new DelSingleChatMsgExtension.Provider());
		pm.addIQProvider(DeleteAskeyIQ.ELEMENT, DeleteAskeyIQ.NAMESPACE, new DeleteAskeyIQ.Provider());
		pm.addIQProvider(DeleteSessionExtension.ELEMENT, DeleteSessionExtension.NAMESPACE, new DeleteSessionExtension.Provider());
		pm.addIQProvider(DestroyGroupExtension.ELEMENT, DestroyGroupExtension.NAMESPACE, new DestroyGroupExtension.Provider());
		pm.addIQProvider(GetAndSetSearchMeWithAsimIdExtension.ELEMENT, GetAndSetSearchMeWithAsimIdExtension.NAMESPACE, new GetAndSetSearchMeWithAsimIdExtension.Provider());
		pm.addIQProvider(GetAndSetSearchMeWithAsimIdExtension.ELEMENT, GetAndSetSearchMeWithAsimIdExtension.NAMESPACE_GET, new GetAndSetSearchMeWithAsimIdExtension.Provider());
		pm.addIQProvider(GetUploadTokenIQ.ELEMENT, GetUploadTokenIQ.NAMESPACE, new GetUploadTokenIQ.Provider());
		pm.addIQProvider(GroupAkeyIdExtension.ELEMENT, GroupAkeyIdExtension.NAMESPACE, new GroupAkeyIdExtension.Provider());
		pm.addIQProvider(GroupAkeyIdSearchSwitchExtension.ELEMENT, GroupAkeyIdSearchSwitchExtension.NAMESPACE, new GroupAkeyIdSearchSwitchExtension.Provider());
		pm.addIQProvider(InviteGroupMemberExtension.ELEMENT, InviteGroupMemberExtension.NAMESPACE, new InviteGroupMemberExtension.Provider());
		pm.addIQProvider(JoinAllMucroomExtension.ELEMENT, JoinAllMucroomExtension.NAMESPACE, new JoinAllMucroomExtension.Provider());
		pm.addIQProvider(KickGroupMemberExtension.ELEMENT, KickGroupMemberExtension.NAMESPACE, new KickGroupMemberExtension.Provider());
		pm.addIQProvider(MessageNoticeVoiceExtension.ELEMENT, MessageNoticeVoiceExtension.NAMESPACE_SET, new MessageNoticeVoiceExtension.Provider());
		pm.addIQProvider(MessagePushSwitchExtension.ELEMENT, MessagePushSwitchExtension.NAMESPACE, new MessagePushSwitchExtension.Provider());
		pm.addIQProvider(MiPushClientExtension.ELEMENT, MiPushClientExtension.NAMESPACE, new MiPushClientExtension.Provider());
		pm.addIQProvider(MultiUserSearchExtension.ELEMENT, MultiUserSearchExtension.NAMESPACE, new MultiUserSearchExtension.Provider());
		pm.addIQProvider(MultiVCardBasicExtension.ELEMENT, MultiVCardBasicExtension.NAMESPACE, new MultiVCardBasicExtension.Provider());
		pm.addIQProvider(PullSessionMessage.ELEMENT, PullSessionMessage.NAMESPACE, new PullSessionMessage.Provider());
		pm.addIQProvider(PullSessionMessageStatus.ELEMENT, PullSessionMessageStatus.NAMESPACE, new PullSessionMessageStatus.Provider());
		pm.addIQProvider(QueryAskeyDataIQ.ELEMENT, QueryAskeyDataIQ.NAMESPACE, new QueryAskeyDataIQ.Provider());
		pm.addIQProvider(QueryGroupExtension.ELEMENT, QueryGroupExtension.NAMESPACE, new QueryGroupExtension.Provider());
		pm.addIQProvider(QueryGroupMessageIDListExtension.ELEMENT, QueryGroupMessageIDListExtension.NAMESPACE, new QueryGroupMessageIDListExtension.Provider());
		pm.addIQProvider(QueryJoinGroupRequestExtension.ELEMENT, QueryJoinGroupRequestExtension.NAMESPACE, new QueryJoinGroupRequestExtension.Provider());
		pm.addIQProvider(QueryMsgManagementExtension.ELEMENT, QueryMsgManagementExtension.NAMESPACE, new QueryMsgManagementExtension.Provider());
		pm.addIQProvider(QueryPublicGroupExtension.ELEMENT, QueryPublicGroupExtension.NAMESPACE, new QueryPublicGroupExtension.Provider());
		pm.addIQProvider(QueryPublicUser.ELEMENT, QueryPublicUser.NAMESPACE, new QueryPublicUser.Provider());
		pm.addIQProvider(QueryReceiptsExtension.ELEMENT, QueryReceiptsExtension.NAMESPACE, new QueryReceiptsExtension.Provider());
		pm.addIQProvider(QuerySecurityPhoneExtension.ELEMENT, QuerySecurityPhoneExtension.NAMESPACE, new QuerySecurityPhoneExtension.Provider());
		pm.addIQProvider(QueryStrangeMucrooms.ELEMENT, QueryStrangeMucrooms.NAMESPACE, new QueryStrangeMucrooms.Provider());
		pm.addIQProvider(QueryUserBasicStranger.ELEMENT, QueryUserBasicStranger.NAMESPACE, new QueryUserBasicStranger.Provider());
		pm.addIQProvider(QueryUserIQ.ELEMENT, QueryUserIQ.NAMESPACE, new QueryUserIQ.Provider());
		pm.addIQProvider(QuitGroupExtension.ELEMENT, QuitGroupExtension.NAMESPACE, new QuitGroupExtension.Provider());
		pm.addIQProvider(ReliabilityRegisterExtension.ELEMENT, ReliabilityRegisterExtension.NAMESPACE, new ReliabilityRegisterExtension.Provider());
		pm.addIQProvider(ReplyJoinGroupExtension.ELEMENT, ReplyJoinGroupExtension.NAMESPACE, new ReplyJoinGroupExtension.Provider());
		pm.addIQProvider(RequestJoinGroupExtension.ELEMENT, RequestJoinGroupExtension.NAMESPACE, new RequestJoinGroupExtension.Provider());
		pm.addIQProvider(SecurityOperation.ELEMENT, SecurityOperation.NAMESPACE, new SecurityOperation.Provider());
		pm.addIQProvider(SetGroupAliasExtension.ELEMENT, SetGroupAliasExtension.NAMESPACE, new SetGroupAliasExtension.Provider());
		pm.addIQProvider(SetSecurityPhoneExtension.ELEMENT, SetSecurityPhoneExtension.NAMESPACE, new SetSecurityPhoneExtension.Provider());
		pm.addIQProvider(UnBindSecurityPhoneExtension.ELEMENT, UnBindSecurityPhoneExtension.NAMESPACE, new UnBindSecurityPhoneExtension.Provider());
		pm.addIQProvider(TransferGroupExtension.ELEMENT, TransferGroupExtension.NAMESPACE, new TransferGroupExtension.Provider());
		pm.addIQProvider(UpdateAskeyDataIQ.ELEMENT, UpdateAskeyDataIQ.NAMESPACE, new UpdateAskeyDataIQ.Provider());
		pm.addIQProvider(UpdateGroupInfoExtension.ELEMENT, UpdateGroupInfoExtension.NAMESPACE, new UpdateGroupInfoExtension.Provider());
		pm.addIQProvider(UserEXPropertySetExtension.ELEMENT, UserEXPropertySetExtension.NAMESPACE, new UserEXPropertySetExtension.Provider());
		pm.addIQProvider(UserPropertySetExtension.ELEMENT, UserPropertySetExtension.NAMESPACE, new UserPropertySetExtension.Provider());
		pm.addIQProvider(UserPublicInfoExtension.ELEMENT, UserPublicInfoExtension.NAMESPACE, new UserPublicInfoExtension.Provider());
		pm.addIQProvider(UserSearchExtension.ELEMENT, UserSearchExtension.NAMESPACE, new UserSearchExtension.Provider());

		// Extension providers parse child elements of messages and presences, not IQ payloads.
		pm.addExtensionProvider(CleanUnreadMsgNum.ELEMENT, CleanUnreadMsgNum.NAME_SPACE, new CleanUnreadMsgNum.Provider());
		pm.addExtensionProvider(ClearAllMsgPresence.ELEMENT, ClearAllMsgPresence.NAME_SPACE, new ClearAllMsgPresence.Provider());
		pm.addExtensionProvider(DelSession.ELEMENT, DelSession.NAME_SPACE, new DelSession.Provider());
		pm.addExtensionProvider(DelSingleChatMsg.ELEMENT, DelSingleChatMsg.NAME_SPACE, new DelSingleChatMsg.Provider());
		pm.addExtensionProvider(SubscribeExtension.ELEMENT, SubscribeExtension.NAME_SPACE, new SubscribeExtension.SubscribeProvider());
		pm.addExtensionProvider(MUCRoomInfo.ELEMENT, MUCRoomInfo.NAME_SPACE, new MUCRoomInfoProvider());
		pm.addExtensionProvider(MUCMemberAliasUpdate.ELEMENT, MUCMemberAliasUpdate.NAME_SPACE, new MUCMemberInfoProvider());
		pm.addExtensionProvider(DeliveryReceipt.ELEMENT, DeliveryReceipt.NAMESPACE, new DeliveryReceipt.Provider());
		// The element and namespace of the standard multi-user chat user data are given as
		// literals.
		pm.addExtensionProvider("x", "http://jabber.org/protocol/muc#user", new MUCUser.Provider());
		pm.addExtensionProvider(SendSuccessReceipt.ELEMENT, SendSuccessReceipt.NAMESPACE, new SendSuccessReceipt.Provider());
	}

	/**
	 * Returns null before the first login and after destroy, so callers must check it, as
	 * TokenManager does.
	 */
	public XMPPConnection getConnection() {
		return mConnection;
	}

	/** 已连接并已登录 */
	public boolean isEffective() {
		// The volatile field is read once so all three checks run on the same object, even if
		// another thread swaps the connection meanwhile.
		XMPPConnection conn = mConnection;
		return conn != null && conn.isConnected() && conn.isAuthenticated();
	}

	public Roster getRoster() {
		// Returns null unless logged in, so callers never get a roster from a connection that is
		// not authenticated.
		XMPPConnection conn = mConnection;
		if (conn == null || !conn.isAuthenticated()) {
			return null;
		}
		return conn.getRoster();
	}

	/** 当前状态：xmpp.connected、xmpp.connecting 或 xmpp.disconnected */
	public String getmStatus() {
		return mStatus;
	}

	public boolean isDoLogin() {
		return mIsDoLogin;
	}

	public void setIsDoLogin(boolean isDoLogin) {
		mIsDoLogin = isDoLogin;
	}

	/**
	 * Null is ignored. A listener registered twice is called twice on each login.
	 */
	public void registerConnectionChangeListener(XmppConnectionChangeListener listener) {
		if (listener != null) {
			mChangeListeners.add(listener);
		}
	}

	/**
	 * Drops every listener, not just one.
	 */
	public void removeregisterConnectionChangeListeners() {
		mChangeListeners.clear();
	}

	/**
	 * 连接并登录(登录成功后回调各监听器)。已有连接时先强制断开；服务器地址变了(或 resetConnection 之后)、
	 * 换了用户或密码时换一个新连接。结束时(成功或失败)清掉 isDoLogin。
	 * SASL 失败时抛出带错误码的 XMPPException：401 认证失败(带提示时消息为
	 * "failed-notauth_hint=提示")，403 账号锁定，409 冲突，900 应用不合法，902 服务已过期。
	 */
	public void reconnectForcely() throws XMPPException {
		// Declared outside the lock so the listeners below get the connection that was just logged
		// in, even if mConnection changes later.
		AsimConnection conn;
		try {
			synchronized (mConnectLock) {
				// This call is itself the reconnect, so any pending delayed request is dropped.
				mHandler.removeCallbacks(mDelayedReconnect);
				String user = AppConfigManager.getInstance().getUsername();
				String password = AppConfigManager.getInstance().getPassword();
				// Built before anything else is touched, so a missing server throws before the
				// current connection is closed.
				ConnectionConfiguration config = createConfiguration();
				conn = mConnection;
				// Example: same host and port, same user and password, and no reset since the last
				// build, so the old object is only closed and reused. If the port changes from
				// 5222 to 5223, the old object loses mConnListener, is closed and is replaced by a
				// new one.
				if (conn == null || mNeedNewConnection || !TextUtils.equals(user, mLoginUser)
						|| !TextUtils.equals(password, mLoginPassword) || !sameServer(conn, config)) {
					if (conn != null) {
						// Removed first so the discarded connection can no longer change the
						// status or ask for a reconnect.
						conn.removeConnectionListener(mConnListener);
						conn.close();
					}
					conn = new AsimConnection(config);
					mConnection = conn;
					mLoginUser = user;
					mLoginPassword = password;
					mNeedNewConnection = false;
				} else {
					// 强制重连：先断开旧的连接(保留包监听器)
					conn.close();
				}
				// Set without a broadcast. Only the outcome below is broadcast. The value also
				// marks the reconnect as still in progress for the check after the listeners run.
				mStatus = STATUS_CONNECTING;
				try {
					Log.i(TAG, "connect to " + conn.getHost() + ":" + conn.getPort());
					conn.connect();
					// Smack 只接受已连接的连接添加监听器
					conn.removeConnectionListener(mConnListener);
					conn.addConnectionListener(mConnListener);
					if (!conn.isAuthenticated()) {
						conn.login(user, password, AppConfigManager.getInstance().getResource());
					}
				} catch (XMPPException e) {
					// 登录失败的连接由我们关掉，免得服务器断开它时又触发重连
					conn.close();
					// The failure is not broadcast, so it does not trigger another reconnect by
					// itself. The caller learns of it from the exception.
					setStatus(STATUS_DISCONNECTED, false);
					throw toLoginException(e);
				} catch (RuntimeException e) {
					conn.close();
					setStatus(STATUS_DISCONNECTED, false);
					throw new XMPPException(e.getMessage(), e);
				}
				Log.i(TAG, "login success:" + conn.getUser());
				setStatus(STATUS_CONNECTED, true);
			}
			// A listener that throws stops the remaining ones, and the exception reaches the
			// caller. isDoLogin is still cleared.
			for (XmppConnectionChangeListener listener : mChangeListeners) {
				listener.newConnection(conn);
			}
			// 监听器里的操作失败时可能已强制断开并请求了重连，而那时本次重连还没结束，
			// 请求被忽略：稍后再请求一次
			if (!isEffective() && STATUS_CONNECTING.equals(mStatus)) {
				maybeStartReconnect(false);
			}
		} finally {
			// Runs on every exit, including an exception from createConfiguration before the
			// lock's body gets going.
			mIsDoLogin = false;
		}
	}

	/**
	 * 把 Smack 的 SASL 失败(消息 "SASL authentication ASIM failed: 条件")换成带错误码的异常
	 */
	static XMPPException toLoginException(XMPPException e) {
		// Example: a message ending in " failed: " followed by FAILEDNOTAUTH and "=x" gives that
		// condition and code 401. The message becomes FAILEDNOTAUTH_HINT followed by "=x", because
		// only the FAILEDNOTAUTH prefix is cut off.
		String msg = e.getMessage();
		// Exceptions that already carry an XMPPError, or that are not SASL failures, are returned
		// unchanged.
		if (e.getXMPPError() != null || msg == null || !msg.startsWith("SASL authentication")) {
			return e;
		}
		String failed = " failed: ";
		int p = msg.indexOf(failed);
		// Without the " failed: " marker the condition is empty, so it falls through to the
		// default code 401.
		String condition = p < 0 ? "" : msg.substring(p + failed.length());
		String message = condition;
		int code;
		// The checks run in order and the first match wins. Locked and app-illegal must match the
		// whole condition, while conflict and expiry only need to appear somewhere in it.
		if (condition.startsWith(SASLAsimMechanism.FAILEDNOTAUTH + "=")) {
			code = 401;
			message = SASLAsimMechanism.FAILEDNOTAUTH_HINT + condition.substring(SASLAsimMechanism.FAILEDNOTAUTH.length());
		} else if (SASLAsimMechanism.FAILEDACCOUNTLOCKED.equals(condition)) {
			code = 403;
		} else if (SASLAsimMechanism.FAILEDAPPILLEGAL.equals(condition)) {
			code = 900;
		} else if (condition.contains(SASLAsimMechanism.FAILEDCONFLICT)) {
			code = 409;
		} else if (condition.contains(SASLAsimMechanism.FAILEDSERVEREXPIRES)) {
			code = 902;
		} else {
			code = 401;
		}
		Log.w(TAG, "login failed, code:" + code + ", condition:" + condition);
		// The original exception is kept as the cause. The code travels in the XMPPError, and the
		// message is the condition or its hint form.
		return new XMPPException(message, new XMPPError(code), e);
	}

	private static boolean sameServer(XMPPConnection conn, ConnectionConfiguration config) {
		// Only host and port are compared, so a change in service name alone still reuses the
		// existing connection.
		return TextUtils.equals(conn.getHost(), config.getHost()) && conn.getPort() == config.getPort();
	}

	private ConnectionConfiguration createConfiguration() throws XMPPException {
		Server srv = AppConfigManager.getInstance().getServer();
		if (srv == null || TextUtils.isEmpty(srv.getXmppHost())) {
			throw new XMPPException("xmpp server is unknown");
		}
		// Example: host set, service name empty, port 0. This gives the host as the service name
		// and port 5222.
		String serviceName = TextUtils.isEmpty(srv.getXmppServiceName()) ? srv.getXmppHost() : srv.getXmppServiceName();
		int port = srv.getXmppPort() > 0 ? srv.getXmppPort() : 5222;
		ConnectionConfiguration config = new ConnectionConfiguration(srv.getXmppHost(), port, serviceName);
		// 重连由本类和 AsimCoreService 负责
		config.setReconnectionAllowed(false);
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		config.setCompressionEnabled(false);
		config.setSASLAuthenticationEnabled(true);
		return config;
	}

	/**
	 * 请求重连：状态置为 xmpp.connecting 并广播，AsimCoreService 收到后启动 ReconnectThread。
	 *
	 * @param now true 立即请求(当前连接已不可用：先把它断开)；false 等 RECONNECT_DELAY 后再请求(重连刚失败)
	 */
	public void maybeStartReconnect(boolean now) {
		// Any pending delayed request is cancelled first, so the newest request replaces it.
		mHandler.removeCallbacks(mDelayedReconnect);
		if (now) {
			AsimConnection conn = mConnection;
			if (conn != null) {
				// Closing first makes isEffective report false while the reconnect is pending.
				conn.close();
			}
			Log.i(TAG, "request reconnect now");
			setStatus(STATUS_CONNECTING, true);
		} else {
			Log.i(TAG, "request reconnect after " + RECONNECT_DELAY + "ms");
			// The status becomes connecting at once but quietly. The broadcast happens only when
			// mDelayedReconnect fires, unless something cancels it first.
			mStatus = STATUS_CONNECTING;
			mHandler.postDelayed(mDelayedReconnect, RECONNECT_DELAY);
		}
	}

	/**
	 * 服务器换了(例如换了企业)：断开当前连接，下次登录时用新的服务器地址建立新连接
	 */
	public void resetConnection() {
		mHandler.removeCallbacks(mDelayedReconnect);
		mNeedNewConnection = true;
		final AsimConnection conn = mConnection;
		if (conn != null) {
			// The listener is removed first so this disconnect neither changes the status nor asks
			// for a reconnect.
			conn.removeConnectionListener(mConnListener);
			// The disconnect runs on its own thread, so the caller does not wait for the socket to
			// shut down.
			new Thread(new Runnable() {
				@Override
				public void run() {
					if (conn.isConnected()) {
						conn.disconnect();
					}
				}
			}, "xmpp-reset").start();
		}
		setStatus(STATUS_DISCONNECTED, true);
	}

	/**
	 * 主动断开(发送带 reason 的离线出席)，不再重连
	 */
	public void disconnect(String reason) {
		mHandler.removeCallbacks(mDelayedReconnect);
		AsimConnection conn = mConnection;
		// Only a connected connection is disconnected and flagged. Otherwise only the status
		// changes, and the next login may reuse the object.
		if (conn != null && conn.isConnected()) {
			Presence presence = new Presence(Presence.Type.unavailable);
			if (!TextUtils.isEmpty(reason)) {
				presence.setStatus(reason);
			}
			conn.disconnect(presence);
			// disconnect() 清掉了连接上的包监听器，下次登录用新连接
			mNeedNewConnection = true;
		}
		setStatus(STATUS_DISCONNECTED, true);
	}

	/**
	 * 释放连接、监听器和唤醒锁
	 */
	public void destroy() {
		mHandler.removeCallbacks(mDelayedReconnect);
		AsimConnection conn = mConnection;
		if (conn != null) {
			conn.removeConnectionListener(mConnListener);
			conn.close();
		}
		mConnection = null;
		mLoginUser = null;
		mLoginPassword = null;
		// The listeners are dropped too, so they must be registered again before the next login if
		// their callbacks are wanted.
		mChangeListeners.clear();
		mStatus = STATUS_DISCONNECTED;
		mIsDoLogin = false;
		cpuunlock();
	}

	/** 保持 CPU 运行(不计数：多次加锁只需一次解锁) */
	public synchronized void cpulock() {
		// The wake lock is created from the application context the first time it is needed.
		if (mWakeLock == null) {
			PowerManager pm = (PowerManager) ApplicationContext.get().getSystemService(Context.POWER_SERVICE);
			mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
			mWakeLock.setReferenceCounted(false);
		}
		if (!mWakeLock.isHeld()) {
			// Acquired without a timeout, so it stays held until cpuunlock or destroy.
			mWakeLock.acquire();
		}
	}

	public synchronized void cpuunlock() {
		// Does nothing if the lock was never created or is not held.
		if (mWakeLock != null && mWakeLock.isHeld()) {
			mWakeLock.release();
		}
	}

	/**
	 * Every broadcast status change goes through here. Quiet updates in connectionClosed,
	 * reconnectForcely, maybeStartReconnect(false) and destroy assign mStatus directly instead.
	 */
	private void setStatus(String status, boolean broadcast) {
		mStatus = status;
		if (broadcast) {
			Log.i(TAG, "broadcast xmpp status:" + status);
			Intent intent = new Intent(Constant.ACTION_RECONNECT_STATE);
			intent.putExtra("reconnect_state", status);
			ApplicationContext.get().sendBroadcast(intent);
		}
	}
}
