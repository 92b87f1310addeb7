package com.view.asim.service;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import com.alibaba.fastjson.JSONObject;
import com.view.asim.comm.Constant;
import com.view.asim.dbg.Log;
import com.view.asim.event.AsimEvent;
import com.view.asim.event.CheckLoginEvent;
import com.view.asim.event.LoadLocalDataSuccessEvent;
import com.view.asim.event.RefreshMessageEvent;
import com.view.asim.event.SendGroupTxtMessageEvent;
import com.view.asim.event.SendSingleMsgRecvReceiptsEvent;
import com.view.asim.event.SendSingleTxtMessageEvent;
import com.view.asim.manager.AppConfigManager;
import com.view.asim.manager.ContacterManager;
import com.view.asim.manager.GroupManager;
import com.view.asim.manager.MessageManager;
import com.view.asim.manager.NewUnStableChatManager;
import com.view.asim.manager.NoticeManager;
import com.view.asim.manager.XmppConnectionManager;
import com.view.asim.model.ChatMessage;
import com.view.asim.model.CleanUnreadMsgNum;
import com.view.asim.model.ClearAllMsgPresence;
import com.view.asim.model.DelSession;
import com.view.asim.model.DelSingleChatMsg;
import com.view.asim.model.Group;
import com.view.asim.sip.service.SipService;
import com.view.asim.utils.DateUtil;
import com.view.asim.utils.ImageUtil;
import com.view.asim.worker.BaseHandler;
import com.view.asim.worker.MessageRecvReceiptsHandler;
import com.view.asim.worker.MessageRecvResultListener;
import com.view.asim.worker.RecvGroupTextMsgHandler;
import com.view.asim.worker.SendUnStableChatCtrlMsgHandler;
import com.view.asim.worker.Worker;

import de.greenrobot.event.EventBus;
import java.util.List;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;
import org.json.JSONException;

@SuppressLint("HandlerLeak")
public class AsimCoreService extends Service {

	private Context context;

	private Worker mSendMsgWorker;
	private Worker mRecvMsgWorker;
	private PacketListener delSessionAndUnreadListener;
	private PacketListener delSingleChatMsgListener;
	private PacketListener clearAllMsgListener;
	private PacketListener userExPrivateInfoListener;

	private boolean isLaunch_unstable_in = false;
	private boolean isCancle_unstable = false;

	/**
	 * Builds the receive handler for a group text or card message. Notices and the UI refresh
	 * happen only after the message is stored with a positive row ID.
	 */
	private BaseHandler doRecvGroupTxtOrCardMsg(final String groupMsgFrom,
			final String groupMsgWith, Message message) {
		return new RecvGroupTextMsgHandler(message,
				new MessageRecvResultListener() {

					@Override
					public void onRecvResult(ChatMessage msgRecv) {
						long newId = MessageManager.getInstance()
								.saveIMMessageWithoutSession(msgRecv);
						if (newId > 0) {
							msgRecv.setId(newId + "");
							NoticeManager.getInstance().dispathGroupMsg(
									groupMsgFrom, groupMsgWith, false);
							// Special attention, an @ list that is not empty and a reply to me all
							// lead to the same at-notice. The else-if chain sends it at most once
							// per message.
							if("attention".equals(msgRecv.getmAttention())){//特别关注
								NoticeManager.getInstance().dispathGroupAtMsg(groupMsgFrom, groupMsgWith, msgRecv);
							}else if(msgRecv.getmBeAtJidsList()!=null&&msgRecv.getmBeAtJidsList().size()>0){//@xxx消息
								NoticeManager.getInstance().dispathGroupAtMsg(groupMsgFrom, groupMsgWith, msgRecv);
							}else if("replyMe".equals(msgRecv.getReplyInfo())){//reply xxx消息
								NoticeManager.getInstance().dispathGroupAtMsg(groupMsgFrom, groupMsgWith, msgRecv);
							}
							EventBus.getDefault().post(
									new RefreshMessageEvent(msgRecv, true, false));
						}else{
							Log.w("AsimCoreService", "save message error,save id is :"+newId);
						}

					}

				});
	}

	/**
	 * A null event is ignored. The false flag marks a single chat and the group event below passes
	 * true.
	 */
	public void onEventAsync(SendSingleTxtMessageEvent event) {
		if (null != event) {
			ChatMessage msg = event.mMsg;
			mSendMsgWorker.addHandler(handleTxtMsgBeforeSend(msg, false));
		}
	}

	public void onEventAsync(SendGroupTxtMessageEvent event) {
		if (null != event) {
			ChatMessage msg = event.mMsg;
			mSendMsgWorker.addHandler(handleTxtMsgBeforeSend(msg, true));
		}
	}

	public void onEventAsync(LoadLocalDataSuccessEvent event) {
		EventBus.getDefault().post(new AsimEvent("start_check_asim_update"));
		asimCroeServicesendBrocast(Constant.RECV_REQUEST_CALLLOGS_REFRESH_ACTION);
		asimCroeServicesendBrocast(Constant.RECV_REQUEST_CONTACTS_REFRESH_ACTION);
		asimCroeServicesendBrocast(Constant.RECV_REQUEST_CONTACTINFO_REFRESH_ACTION);
		asimCroeServicesendBrocast(Constant.RECV_REQUEST_GROUPINFO_REFRESH_ACTION);
		asimCroeServicesendBrocast(Constant.RECV_REQUEST_GROUPLIST_REFRESH_ACTION);
		asimCroeServicesendBrocast(Constant.RECV_REQUEST_NOTICE_REFRESH_ACTION);
		asimCroeServicesendBrocast(Constant.RECV_REQUEST_GROUPMODE_REFRESH_ACTION);

		// 本地数据加载完成后再添加连接监听
		addConnectionListener();
		
	}

	/**
	 * Only the top task is read, and the match is by exact class name string, so renaming that
	 * activity makes this return false. An empty task list also gives false.
	 */
	private boolean isUnstableTop() {
		ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> runningTaskInfos = am
				.getRunningTasks(1);
		if (runningTaskInfos.size() > 0) {
			String topActivityClassName = runningTaskInfos.get(0).topActivity
					.getClassName();
			return "com.view.asim.activity.im.NewUnStableChatActivity".equals(topActivityClassName);
		} else {
			return false;
		}
	}

	/**
	 * Accepts only available presences that carry a clear-unread or delete-session extension.
	 */
	private void addDelSessionAndUnreadListener() {
		PacketFilter filter = new PacketFilter() {

			public boolean accept(Packet packet) {
				if (packet instanceof Presence) {
					Presence presence = (Presence) packet;
					if (presence.getType().equals(Presence.Type.available)) {
						PacketExtension obj1 = packet.getExtension(
								CleanUnreadMsgNum.ELEMENT,
								CleanUnreadMsgNum.NAME_SPACE);
						PacketExtension obj2 = packet.getExtension(
								DelSession.ELEMENT, DelSession.NAME_SPACE);
						if (obj1 instanceof CleanUnreadMsgNum
								|| obj2 instanceof DelSession) {
							return true;
						} else {
							return false;
						}
					}
				}
				return false;
			}
		};
		XmppConnectionManager.getInstance().getConnection()
				.addPacketListener(delSessionAndUnreadListener, filter);
	}

	private void addDelSingleChatMsgListener() {
		PacketFilter filter = new PacketFilter() {

			public boolean accept(Packet packet) {
				if (packet instanceof Presence) {
					Presence presence = (Presence) packet;
					if (presence.getType().equals(Presence.Type.available)) {
						PacketExtension obj = packet.getExtension(
								DelSingleChatMsg.ELEMENT,
								DelSingleChatMsg.NAME_SPACE);
						if (obj instanceof DelSingleChatMsg) {
							return true;
						} else {
							return false;
						}
					}
				}
				return false;
			}
		};
		XmppConnectionManager.getInstance().getConnection()
				.addPacketListener(delSingleChatMsgListener, filter);
	}

	private void addClearAllMsgListener() {
		PacketFilter filter = new PacketFilter() {

			public boolean accept(Packet packet) {
				if (packet instanceof Presence) {
					Presence presence = (Presence) packet;
					if (presence.getType().equals(Presence.Type.available)) {
						PacketExtension obj = packet.getExtension(
								ClearAllMsgPresence.ELEMENT,
								ClearAllMsgPresence.NAME_SPACE);
						if (obj instanceof ClearAllMsgPresence) {
							return true;
						} else {
							return false;
						}
					}
				}
				return false;
			}
		};
		XmppConnectionManager.getInstance().getConnection()
				.addPacketListener(clearAllMsgListener, filter);
	}

	private void addUserExPrivateInfoListener() {
		PacketFilter filter = new PacketFilter() {

			// Unlike the other filters, any presence type is accepted here once the private-info
			// property is present.
			public boolean accept(Packet packet) {
				if (packet instanceof Presence) {
					Presence presence = (Presence) packet;
					Object ext = presence
							.getProperty("presence.privateprop.update.info");
					if (null != ext) {
						return true;
					}
				}
				return false;

			}
		};
		XmppConnectionManager.getInstance().getConnection()
				.addPacketListener(userExPrivateInfoListener, filter);

	}

	/**
	 * A null list or a privacy switch that is off sends nothing. Only received messages get a
	 * receipt, so sent ones in the same list are skipped.
	 */
	public void onEventBackgroundThread(SendSingleMsgRecvReceiptsEvent event) {
		List<ChatMessage> messages = event.msgList;
		if (messages == null) {
			Log.w("AsimCoreService",  "empty message list do not need send recv receipts ");
			return;
		}

		if (!AppConfigManager.getInstance().getPrivacyRecvAndReadSwitch()) {
			Log.w("AsimCoreService",  "sorrry swtich is off so can not send recv receipts");
			return;
		}

		for (ChatMessage msg : messages) {
			if ("recv_message".equals(msg.getDir())) {
				mRecvMsgWorker.addHandler(new MessageRecvReceiptsHandler(msg));
			}
		}

	}

	/**
	 * Reconnects only when the current connection is not effective. Repeated events while
	 * connected just log.
	 */
	public void onEventBackgroundThread(CheckLoginEvent event) {
		if (XmppConnectionManager.getInstance().isEffective()) {
			Log.w("AsimCoreService", "do not need re-connect:"+event.mSrc);
			return;
		}
		startReconnect("check_login");

	}

	/**
	 * Handles an incoming unstable-chat invite on its own thread. Only one such chat is active at
	 * a time: a new invite claims it and rings, and any further invite gets a busy reply. If
	 * logout is under way, the active chat is cancelled instead.
	 */
	public class UnstableThread extends Thread {

		private String from;
		private Message message;

		public UnstableThread(String from, Message message) {

			this.from = from;
			this.message = message;
		}

		@Override
		public void run() {
			try {
				// The 2 s wait leaves time for isCancle_unstable to be set before the invite is
				// acted on. An interrupt only cuts the wait short and carries on.
				Thread.sleep(2000);
			} catch (InterruptedException e3) {
				e3.printStackTrace();
			}
			if(!isCancle_unstable){
				Log.i("XXXX", "isCancle_unstable "+isCancle_unstable);
				Log.i("XXXX", "isLaunch_unstable_in "+isLaunch_unstable_in);
				isCancle_unstable= false;
				isLaunch_unstable_in = false;
				if(!SipService.isWishCancel_()){
                    Log.i("XXXX", "LAUNCH_UNSTABLECHAT_IN le............");
                    // cpulock is released only by the cpuunlock at the end of this block, so any
                    // early return added in between would leave it held.
                    XmppConnectionManager.getInstance().cpulock();
                    if (NewUnStableChatManager.getIntance().getmActiveUnstableChatID() == null) {
                        // The message body is used as the chat ID. The same ID is sent back in the
                        // ring or busy reply and later checked by the timeout runnables.
                        NewUnStableChatManager.getIntance()
                                .setmActiveUnstableChatID(message.getBody());
                        NewUnStableChatManager.getIntance()
                                .setmActiveUnstableChatJID(from);
                        asimCroeServicesendUnStableChatStateBrocast(
                                "callstate_recvinvite", from, message.getBody());
                        mSendMsgWorker
                                .addHandler(new SendUnStableChatCtrlMsgHandler(
                                        getUnStableChatCtrlMessage(
                                                message.getBody(), from, ContacterManager
                                                        .getInstance().getUserMe().getJID(),
                                                "launch_unstablechat_ring")));
                    } else {
                        mSendMsgWorker
                                .addHandler(new SendUnStableChatCtrlMsgHandler(
                                        getUnStableChatCtrlMessage(
                                                message.getBody(), from, ContacterManager
                                                        .getInstance().getUserMe().getJID(),
                                                "launch_unstablechat_busy")));
                    }
                }else{
                    Log.i("AsimCoreService", "Hang UP an unstable call when user is going to logout");
                    if ((NewUnStableChatManager.getIntance().getmActiveUnstableChatID() != null)
                            && (NewUnStableChatManager.getIntance().getmActiveUnstableChatJID() != null)) {
                        Message msg = new Message(NewUnStableChatManager.getIntance().getmActiveUnstableChatJID(), Message.Type.normal);
                        msg.setBody(NewUnStableChatManager.getIntance().getmActiveUnstableChatID());

                        msg.setFrom(ContacterManager.getInstance().getUserMe().getJID());
                        msg.setProperty("message.prop.type", "message.prop.type.sys");
                        msg.setProperty("message.prop.sys.msgtype", "launch_unstablechat_cancle");
                        msg.setProperty("message.prop.time", com.view.asim.utils.DateUtil
                                .getFullDate(com.view.asim.utils.DateUtil
                                        .getCurDateLong()));

                        new SendUnStableChatCtrlMsgHandler(msg).execute();
                    }
                }
                XmppConnectionManager.getInstance().cpuunlock();
            }

        }

    }

	public class GroupThread extends Thread {

		private com.view.asim.model.Group group;
		private BaseHandler baseHandler;

		/**
		 * The group is looked up when the thread is built, not when it runs, so a group created
		 * after construction is not seen.
		 */
		public GroupThread(String groupname, BaseHandler baseHandler) {

			this.group = GroupManager.getInstance().getGroupbySimplename(
					GroupManager.getInstance().getSimpleNameByGroupname(
							groupname));

			this.baseHandler = baseHandler;
		}

		@Override
		public void run() {
			// With no group, the handler is dropped and never queued.
			if (group == null) {
				Log.w("AsimCoreService", "group is null,stop op");
				return;
			}
			if (!group.isJoined()
					&& XmppConnectionManager.getInstance().isEffective()) {
				int i = 0;
				// The join is polled once a second and gives up after 5 counted sleeps (about 5
				// s). The handler is queued whether or not the join happened. An interrupted sleep
				// is not counted.
				while (!group.isJoined()) {
					try {
						Thread.sleep(1000);
						i++;
						if (i == 5) {
							break;
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				mSendMsgWorker.addHandler(baseHandler);
			} else {
				mSendMsgWorker.addHandler(baseHandler);
			}

		}

	}

	class KeepForceGroundService extends Service {
		@Override
		public IBinder onBind(Intent intent) {
			return null;
		}

		@Override
		public int onStartCommand(Intent intent, int flags, int startId) {
			// The service enters the foreground and leaves it at once (the notification is
			// removed), then stops itself. No state outlives this call.
			Notification n = new Notification();  
		    startForeground(7, n);  
		    stopForeground(true);  
		    stopSelf(); 
			return super.onStartCommand(intent, flags, startId);
		}
	}

	class CountDataIfOverdoes implements Runnable{

		@Override
		public void run() {
			MessageManager.getInstance().countDataBySession();
			
		}
		
	}
	class CheckAcceptOutTime implements Runnable {

		private String mejid;
		private String otherjid;
		private String callid;
		public CheckAcceptOutTime(String mejid, String otherjid,String id){
			this.mejid = mejid;
			this.otherjid = otherjid;
			this.callid = id;
		}

		@Override
		public void run() {
			try {
				Thread.sleep(30000L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// The timer fires only if this call is still the active one. equalsIgnoreCase(null) is
			// false, so nothing happens once the active ID has been cleared or a later call has
			// replaced it.
			if(callid.equalsIgnoreCase(NewUnStableChatManager.getIntance()
					.getmActiveUnstableChatID())
					&& NewUnStableChatManager.getIntance().hasActiveUnstableChat(mejid, otherjid)
					&& !NewUnStableChatManager.getIntance().isAccpeted()){
				
				// The ID is cleared before the broadcast and hangup, so a second timer for the
				// same call finds no match and does nothing.
				NewUnStableChatManager.getIntance().setmActiveUnstableChatID(null);
				
				asimCroeServicesendUnStableChatStateBrocast("callstate_recvring_outtime", otherjid,callid);
				unstablechat_hangup_(mejid, otherjid, callid);
				return;
			}else{
				Log.i("AsimCoreService","do not need check CheckAcceptOutTime or is not AcceptOutTime");
				return;
			}
			
		}

	}

	/**
	 * Like CheckAcceptOutTime, but the ID match is case-sensitive and isInviteResponseOutTime must
	 * also agree. On timeout it only clears and broadcasts, with no hangup.
	 */
	class CheckResponseOutTime implements Runnable {

		private String mejid;
		private String otherjid;
		private String callid;
		public CheckResponseOutTime(String mejid, String otherjid,String id){
			this.mejid = mejid;
			this.otherjid = otherjid;
			this.callid = id;
		}

		@Override
		public void run() {
			try {
				Thread.sleep(30000L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if( NewUnStableChatManager.getIntance().hasActiveUnstableChat(mejid, otherjid)
					&& callid.equals(NewUnStableChatManager.getIntance().getmActiveUnstableChatID())
					&&!NewUnStableChatManager.getIntance().isAccpeted()
					&&NewUnStableChatManager.getIntance().isInviteResponseOutTime(callid)){
				NewUnStableChatManager.getIntance().setmActiveUnstableChatID(null);
				asimCroeServicesendUnStableChatStateBrocast("callstate_recvring_outtime", otherjid,callid);
				return;
			}else{
				Log.i("AsimCoreService","do not need check isInviteResponseOutTime or is not isInviteResponseOutTime");
				return;
			}
			
		}

	}
	
	class NoticeServerLogUploadOk  implements Runnable {
		private String desturl;
		
		public NoticeServerLogUploadOk(String desturl){
			super();
			Log.i("AsimCoreService", "NoticeServerLogUploadOk start");
			this.desturl = desturl;
		}

		@Override
		public void run() {
			String url = desturl;
			// A null first response ends the runnable without recording the URL.
			byte[] ret = ImageUtil.getBytesFromUrl(url,5000);
			Log.i("AsimCoreService", "url :"+url);
			if(ret!=null){
				int tryRequestPassport = 0;
				// 最多尝试3次
				while (tryRequestPassport < 3) {
					// The counter limits parses, not requests. A first fetch plus three failing
					// parses makes up to 4 fetches, and the last response is never parsed.
					tryRequestPassport++;
					org.json.JSONObject retj;
					try {
						retj = new org.json.JSONObject(new String(ret));
						
						Log.i("AsimCoreService", "NoticeServerLogUploadOk return :"+retj.toString());
						int return_code = retj.getInt("return_code");
						if(return_code!=0){
							// The URL stays recorded for a later re-notice until a return_code of
							// 0 clears it. It also stays recorded after a disconnect, a null
							// refetch or a JSON error.
							setReNoticeServerLogUploadOk(url);
							if(XmppConnectionManager.getInstance().getConnection()!=null&&XmppConnectionManager.getInstance().getConnection().isConnected()){
								try {
									Log.i("AsimCoreService", "NoticeServerLogUploadOk connection retry");
									Thread.sleep(3*1000);
									// If the sleep is interrupted, this refetch is skipped and the
									// next pass parses the same failed response again.
									ret = ImageUtil.getBytesFromUrl(url,5000);
									if(ret==null){
										Log.i("AsimCoreService", "NoticeServerLogUploadOk connection retry ret is null break");
										break;
									}
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								
							}else{
								Log.i("AsimCoreService", "NoticeServerLogUploadOk disconnection break");
								break;
							}
						}else{
							Log.i("AsimCoreService", "NoticeServerLogUploadOk success break");
							setReNoticeServerLogUploadOk(null);
							break;
						}
					} catch (JSONException e) {
						e.printStackTrace();
						break;
					}
				}
			}
			
		}
		
	}
}
