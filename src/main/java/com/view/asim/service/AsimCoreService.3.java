package com.view.asim.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import com.asim.protobuf.Akeychat;
import com.view.asim.comm.ApplicationContext;
import com.view.asim.comm.Constant;
import com.view.asim.dbg.Log;
import com.view.asim.manager.AppConfigManager;
import com.view.asim.manager.ContacterManager;
import com.view.asim.manager.NoticeManager;
import com.view.asim.manager.XmppConnectionManager;
import com.view.asim.model.MessageInterceptor;
import com.view.asim.model.Notice;
import com.view.asim.model.SubscribeExtension;
import com.view.asim.model.UnStableCallInfo;
import com.view.asim.model.User;
import com.view.asim.receiver.UnStableChatStatusReceiver;
import com.view.asim.sip.api.SipManager;
import com.view.asim.utils.AkeyChatUtils;
import com.view.asim.utils.DateUtil;
import com.view.asim.utils.FileUtil;
import com.view.asim.utils.StringUtil;
import com.view.asim.worker.BaseHandler;
import com.view.asim.worker.LogFileSentResultListener;
import com.view.asim.worker.SendLogFileHandler;
import com.view.asim.worker.Worker;
import java.util.List;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONException;

@SuppressLint("HandlerLeak")
public class AsimCoreService extends Service {

	private Context context;
	private MessageInterceptor messageInterceptor;
	PacketFilter reliaSendPf;
	PacketFilter reliaReceivePf;
	PacketFilter groupMsgReceiptsFilter;
	PacketListener groupChatMsgReceiptListener;
	PacketFilter groupEventFilter;
	PacketFilter allPackFilter;
	PacketListener allPackListener;
	PacketListener groupEventListener;
	PacketListener ackListener;
	private boolean isinitChatListener;
	PacketListener pListener;
	PacketListener sysPacketListener;
	PacketListener pgroupListener;
	PacketListener invitationListener;
	private PacketFilter invitationFilter;
	private PacketListener userSubscribePresenceListener;
	private PacketListener userInfoChangedListener;
	private boolean isinitRoster;
	private PacketListener subscriptionPacketListener;
	private Worker asimCroeServicesendBrocastWork;

	/**
	 * Clears isinitChatListener only when a connection exists; any exception is logged and
	 * swallowed.
	 */
	private void removeChatListener() {
		try {
			XMPPConnection conn = XmppConnectionManager.getInstance()
					.getConnection();
			if (conn != null) {
				conn.removePacketListener(pgroupListener);
				conn.removePacketListener(pListener);
				conn.removePacketListener(sysPacketListener);
				conn.removePacketListener(ackListener);
				conn.removePacketListener(allPackListener);
				conn.removePacketListener(groupChatMsgReceiptListener);
				conn.removePacketListener(groupEventListener);
				delMucInviteListener(conn);
				isinitChatListener = false;
			}
			Log.i("AsimCoreService", "del listener for chat manager");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Returns null when no request is saved, or when the JSON cannot be parsed or lacks a key,
	 * since getString throws and the exception is caught here.
	 */
	private BaseHandler checkNeedUplodLog() {
		BaseHandler handler = null;
		String coolect_log = AppConfigManager.getInstance().getCollect_log();
		if (coolect_log != null) {
			org.json.JSONObject jsonObject;
			try {
				jsonObject = new org.json.JSONObject(coolect_log);
				String starttime = jsonObject.getString("start_time");
				String endtime = jsonObject.getString("end_time");
				String collect_id = jsonObject.getString("collect_id");
				if (starttime != null && endtime != null && collect_id != null) {
					handler = sendLogFile(starttime, endtime, collect_id);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
		return handler;
	}

	/**
	 * Each message type goes to its own listener. isinitChatListener is set only after every
	 * registration succeeds. An exception partway leaves the earlier listeners attached and the
	 * flag false.
	 */
	private void initChatListener() {
		try {
			XMPPConnection conn = XmppConnectionManager.getInstance()
					.getConnection();
			if (conn != null) {
				conn.addPacketListener(pListener, new MessageTypeFilter(
						Message.Type.chat));
				conn.addPacketListener(pgroupListener, new MessageTypeFilter(
						Message.Type.groupchat));
				conn.addPacketListener(sysPacketListener,
						new MessageTypeFilter(Message.Type.normal));
				conn.addPacketListener(ackListener, reliaReceivePf);
				conn.addPacketListener(groupChatMsgReceiptListener,
						groupMsgReceiptsFilter);
				conn.addPacketListener(groupEventListener, groupEventFilter);
				conn.addPacketListener(allPackListener, allPackFilter);
				
				conn.addPacketInterceptor(messageInterceptor, reliaSendPf);
				addMucInviteListener(conn);

				Log.i("AsimCoreService", "add listener for chat manager");
				isinitChatListener = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Broadcasts are queued on one worker, created on the first call. Each one waits 200 ms before
	 * it is sent.
	 */
	public void asimCroeServicesendUnStableChatStateBrocast(final String data,
			final String jid, final String unstableChatID) {
		if (asimCroeServicesendBrocastWork == null) {
			asimCroeServicesendBrocastWork = new Worker();
			asimCroeServicesendBrocastWork.initilize("asimCroeServicesendBrocast");
		}
		asimCroeServicesendBrocastWork.addHandler(new BaseHandler() {
			@Override
			public void execute() {

				asimCoreServiceSleep(200);
				Intent intent = new Intent(Constant.UNSTABLECHAT_CALL_STATE);
				intent.putExtra(UnStableChatStatusReceiver.CALLSTATEINFO_KEY,
						new UnStableCallInfo(jid,data,unstableChatID));
				context.sendBroadcast(intent);
			}
		});
	}

	
	private BaseHandler sendLogFile(final String starttime,
			final String endtime, final String collect_id) {
		BaseHandler handler = new SendLogFileHandler(collect_id, context,
				starttime, endtime, new LogFileSentResultListener() {

					@Override
					public void onSentResult(boolean result, String needSend,
							String resUrl) {
						if (result) {
							Log.i("AsimCoreService", "upload ok resUrl success :" + resUrl);
							AppConfigManager.getInstance().saveCollect_log(
									null);
							FileUtil.deleteFile(needSend);

							String collect_id2 = collect_id;
							String appServerIp = AppConfigManager.getInstance()
									.getServer().getAppSrvHost();
							String url = "http" + "://" + appServerIp
									+ "/app/log/collect_result?collect_id="
									+ collect_id2 + "&status=success&logurl="
									+ resUrl;
							NoticeServerLogUploadOk recivLogOkCallBack = new NoticeServerLogUploadOk(
									url);
							new Thread(recivLogOkCallBack).start();
						} else {
							if (needSend != null) {
								Log.i("AsimCoreService", "upload log to qiniu failed");
								// The request is re-saved before the local file is deleted, so a
								// later check builds a fresh file for the same time range.
								setReSendLogFile(collect_id, starttime, endtime);
								FileUtil.deleteFile(needSend);
							} else {
								Log.i("AsimCoreService", "no log to upload");
								String collect_id2 = collect_id;
								String appServerIp = AppConfigManager
										.getInstance().getServer()
										.getAppSrvHost();
								String url = "http" + "://" + appServerIp
										+ "/app/log/collect_result?collect_id="
										+ collect_id2 + "&status=loglost";
								NoticeServerLogUploadOk recivLogOkCallBack = new NoticeServerLogUploadOk(
										url);
								new Thread(recivLogOkCallBack).start();
							}
						}
					}
				});
		return handler;

	}

	/**
	 * Writes the same three keys that checkNeedUplodLog reads back, so the next check rebuilds the
	 * upload.
	 */
	private void setReSendLogFile(String collect_id, String starttime,
			String endtime) {
		org.json.JSONObject jsonObject = new org.json.JSONObject();
		try {
			jsonObject.put("start_time", starttime);
			jsonObject.put("end_time", endtime);
			jsonObject.put("collect_id", collect_id);
			AppConfigManager.getInstance().saveCollect_log(
					jsonObject.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	private void setReNoticeServerLogUploadOk(String httpUrl) {
		AppConfigManager.getInstance().saveReSendCollectLogNotice(httpUrl);
	}

	

	/**
	 * Registration is skipped, with a log line, when either the connection or the listener is
	 * null.
	 */
	private void addMucInviteListener(XMPPConnection conn) {
		if (conn != null && invitationListener != null) {
			Log.i("AsimCoreService", "add muc invite listener");
			conn.addPacketListener(invitationListener, invitationFilter);
		} else {
			Log.i("AsimCoreService",
					"addMucInviteListener ;invitationListener is null or conn is null");
		}
	}

	/**
	 * A null conn raises inside the try and only gets logged.
	 */
	private void delMucInviteListener(XMPPConnection conn) {
		try {
			if (invitationListener != null) {
				Log.i("AsimCoreService", "delete muc invite listener");
				conn.removePacketListener(invitationListener);
			} else {
				Log.i("AsimCoreService", "invitationListener is null");
			}
		} catch (Exception e) {
			Log.i("AsimCoreService",
					"delMucInviteListener;invitationListener is null or conn is null");
		}
	}

	private void addUserInfoChangedListener() {
		PacketFilter filter = new PacketFilter() {
			@Override
			public boolean accept(Packet packet) {
				// Only presences carrying the update-info property reach userInfoChangedListener.
				if (packet instanceof Presence) {
					Presence presence = (Presence) packet;
					Object updateInfo = presence
							.getProperty("presence.prop.update.info");
					if (updateInfo != null) {
						return true;
					} else {
						return false;
					}
				}
				return false;

			}
		};
		XmppConnectionManager.getInstance().getConnection()
				.addPacketListener(userInfoChangedListener, filter);
	}

	/*
	 * Subscription requests from other users
	 */
	private void addUserPresenceListener() {
		PacketFilter filter = new PacketFilter() {
			@Override
			public boolean accept(Packet packet) {
				// Accepts explicit subscribe presences and also presences of any type that carry a
				// SubscribeExtension.
				if (packet instanceof Presence) {
					Presence presence = (Presence) packet;
					Presence.Type type = presence.getType();
					if (Presence.Type.subscribe == type) {
						Log.i("AsimCoreService", "is subscribe ,type:" + type);
						return true;
					} else {
						PacketExtension subcribe = packet.getExtension(
								SubscribeExtension.ELEMENT,
								SubscribeExtension.NAME_SPACE);
						if (subcribe instanceof SubscribeExtension) {
							Log.i("AsimCoreService", "is new-subscribe ,type:" + type);
							return true;
						} else {
							Log.i("AsimCoreService", "not subscribe packet");
							return false;
						}
					}

				}
				return false;
			}
		};
		XmppConnectionManager.getInstance().getConnection()
				.addPacketListener(userSubscribePresenceListener, filter);

	}

	/**
	 * Unlike the other filters, this one has a side effect: every unavailable presence restarts
	 * the SIP service from inside accept(), before any listener runs. Available and unavailable
	 * are the only types passed on.
	 */
	private void addSubscriptionListener() {
		PacketFilter filter = new PacketFilter() {
			@Override
			public boolean accept(Packet packet) {
				if (packet instanceof Presence) {
					Presence presence = (Presence) packet;
					Log.d("AsimCoreService", "presence packet type "
							+ presence.getType() + ", status "
							+ presence.getStatus() + ", from "
							+ presence.getFrom());

					if (presence.getType().equals(Presence.Type.available)
							|| presence.getType().equals(
									Presence.Type.unavailable)) {
						if (presence.getType().equals(
								Presence.Type.unavailable)) {
							Intent sipControl = new Intent(
									SipManager.INTENT_SIP_SERVICE);
							sipControl.setPackage(context.getPackageName());
							sipControl.putExtra("net_statue",
									new ComponentName(context,
											AsimCoreService.class));
							// The user extra is the bare sender address minus its first character,
							// e.g. "a1@host/res" gives bare "a1@host" and sends "1@host".
							sipControl.putExtra("user",
									StringUtils.parseBareAddress(
											presence.getFrom()).substring(1));
							AkeyChatUtils.startSipService(sipControl);
						}
						return true;
					} else {
						return false;
					}

				}
				return false;
			}
		};
		XmppConnectionManager.getInstance().getConnection()
				.addPacketListener(subscriptionPacketListener, filter);
	}

	private void removeSubscriptionListener() {
		if (XmppConnectionManager.getInstance().getConnection() != null) {
			XmppConnectionManager.getInstance().getConnection()
					.removePacketListener(subscriptionPacketListener);
		}
	}

	/**
	 * Only the subscription listener is removed here. isinitRoster is cleared only when a roster
	 * is present.
	 */
	private void unInitRoster() {
		if (XmppConnectionManager.getInstance().getConnection() != null) {
			removeSubscriptionListener();
			if (XmppConnectionManager.getInstance().getRoster() != null) {
				isinitRoster = false;
			}
			Log.i("AsimCoreService", "del listener for contacter manager");
		}
	}

	/**
	 * isinitRoster is set only when a connection exists; the adders assume it is non-null.
	 */
	private void addConnectionListener() {
		if (XmppConnectionManager.getInstance().getConnection() != null) {

			addUserPresenceListener();
			addUserInfoChangedListener();
			addSubscriptionListener();
			addDelSessionAndUnreadListener();
			addDelSingleChatMsgListener();
			addClearAllMsgListener();
			addUserExPrivateInfoListener();

			Log.i("AsimCoreService", "add listener for contacter manager");
			isinitRoster = true;
		}
	}
	
	/**
	 * Returns -1 only when a pending none-type entry has neither a notice nor a stored contacter.
	 * Every other path, including no connection or no roster, returns 0.
	 */
	private int userAddFriendConfirm(Akeychat.SubscribedMessage subscribedMessage) {
		Roster roster = null;
		if (XmppConnectionManager.getInstance().getConnection() != null) {
			roster = XmppConnectionManager.getInstance().getConnection()
					.getRoster();
		}
		if (roster != null) {
			boolean isToType = false;
			boolean isFromType = false;
			boolean isNoneTypeAndSubscribe = false;
			String jid = null;
			String from = subscribedMessage.getAuthorizer();
			for (RosterEntry item : roster.getEntries()) {
				Log.i("AsimCoreService", "init roster entry:" + item.getUser()
						+ ", item status is " + item.getStatus()
						+ ", item type is " + item.getType());
				// After a break, jid holds the matched entry's user, which the none-type branch
				// later uses for its lookup. Without a break, it holds the last entry scanned.
				jid = item.getUser();
				// Entries match when their local part before '@' equals the authorizer exactly. A
				// both-type match whose JID is not yet among the contacters does not stop the
				// scan.
				if (from.equals(getJidFromEntyUser(jid))) {

					if (RosterPacket.ItemType.both.equals(item.getType())) {
						if (ContacterManager.getInstance()
								.contactersContainsKey(jid)) {
							NoticeManager.getInstance().updateAddFriendNotice(jid,
									"wait_accept", "complete");
							Log.i("AsimCoreService", "user had your friend");
							return 0;
						}
					} else if (RosterPacket.ItemType.to.equals(item.getType())) {
						isToType = true;
						break;
					} else if (RosterPacket.ItemType.from
							.equals(item.getType())) {
						isFromType = true;
						break;
					} else {

						// A none-type entry counts only while its pending status reads
						// "subscribe"; any other state falls through to the ignore branch.
						if ("subscribe".equals(item.getStatus().toString())) {
							isNoneTypeAndSubscribe = true;
							break;
						}
					}
				}
			}
			NoticeManager noticeManager = NoticeManager.getInstance();
			List<Notice> notices;
			// Notices are keyed by full JID, so a bare name is first turned into a JID.
			if (from.contains("@")) {
				notices = noticeManager.getNoticeByWith(from);
			} else {
				notices = noticeManager.getNoticeByWith(StringUtil
						.getJidByName(from));
			}
			if (isFromType) {
				Log.i("AsimCoreService", "recv add friend confirm from " + from
						+ " when type is From, directly successful");
				// Only the first matching notice is updated and broadcast; any others are left as
				// they are.
				if (notices != null && notices.size() != 0) {
					Intent intent = new Intent();
					intent.setAction(Constant.ROSTER_SUBSCRIPTION);
					intent.putExtra("aim_notify", notices.get(0));
					noticeManager.updateStatusById(notices.get(0).getId(),
							"complete");
					noticeManager.updateDispStatusById(notices.get(0).getId(),
							"display");
					noticeManager.updateTimeById(notices.get(0).getId(),
							DateUtil.getCurDateStr());
					ContacterManager.getInstance().deleteOneStrangerFromDB(
							from.split("@")[0]);
					sendBroadcast(intent);
				} else {
					User user = ContacterManager.getInstance()
							.getUserInfoByName(
									StringUtil.getUserNameByJid(from), false,
									true);
					Notice notice = new Notice();

					notice.setReadStatus("read");
					notice.setWith(user.getJID());
					notice.setTitle(user.getDisplayName());
					notice.setType("add_friend_notify");
					notice.setStatus("complete");
					notice.setDispStatus("display");
					notice.setTime(DateUtil.getCurDateStr());
					notice.setContent(user.getDisplayName());
					notice.setAvatarUrl(user.getHeadImgThumb());

					long nid = NoticeManager.getInstance().saveNotice(notice);
					// Listeners hear of the new notice only if saveNotice returned an id other
					// than -1.
					if (nid != -1) {
						
						Intent intent = new Intent();
						intent.setAction(Constant.ROSTER_SUBSCRIPTION);
						intent.putExtra("aim_notify", notice);
						sendBroadcast(intent);
					}
				}
			} else if (isToType) {

				Log.i("AsimCoreService", "recv add friend confirm from " + from
						+ " when type is To");
				// A failed subscribed reply is only logged; the notice is still marked complete
				// below.
				try {
					ContacterManager.getInstance().sendSubscribe(
							Presence.Type.subscribed, from);
				} catch (Exception e) {
					e.printStackTrace();
					Log.w("AsimCoreService", "send subscribed failed");
				}
				if (notices != null && notices.size() != 0) {
					noticeManager.updateStatusById(notices.get(0).getId(),
							"complete");
					noticeManager.updateDispStatusById(notices.get(0).getId(),
							"display");
					noticeManager.updateTimeById(notices.get(0).getId(),
							DateUtil.getCurDateStr());
					Intent intent = new Intent();
					intent.setAction(Constant.ROSTER_SUBSCRIPTION);
					intent.putExtra("aim_notify", notices.get(0));
					sendBroadcast(intent);
				} else {
					noticeManager.newNoticeCreate(from, null);
				}

			} else if (isNoneTypeAndSubscribe) {
				if (notices != null && notices.size() != 0) {
					noticeManager.updateTimeById(notices.get(0).getId(),
							DateUtil.getCurDateStr());
					Intent intent = new Intent();
					intent.setAction(Constant.ROSTER_SUBSCRIPTION);
					intent.putExtra("aim_notify", notices.get(0));
					sendBroadcast(intent);
				} else {
					User user = ContacterManager.getInstance()
							.getUserIncontacters(jid);
					if (user == null) {
						Log.i("AsimCoreService", "can not get user you added");
						return -1;
					}
					Notice notice = new Notice();

					notice.setReadStatus("read");
					notice.setWith(user.getJID());
					notice.setTitle(user.getDisplayName());
					notice.setType("add_friend_notify");
					notice.setStatus("wait_accept");
					notice.setDispStatus("display");
					notice.setTime(DateUtil.getCurDateStr());
					notice.setContent(user.getDisplayName());
					notice.setAvatarUrl(user.getHeadImgThumb());
					long nid = NoticeManager.getInstance().saveNotice(notice);
					if (nid != -1) {
						ApplicationContext
								.sendRefreshNoticeBrocastForAddFreindOver(notice);
					}

				}

			} else {
				Log.w("AsimCoreService", "ignore-in-accept-add");
			}
		}
		return 0;
	}
	/**
	 * "a1@host" gives "a1"; a string without '@' is returned unchanged.
	 */
	private String getJidFromEntyUser(String string) {
		return string.contains("@") ? string.split("@")[0] : string;
	}
}
