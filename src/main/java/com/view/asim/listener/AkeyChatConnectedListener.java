/*
 * Runs the post-login work once an XMPP connection is reported. If the sign-up flag is set, it
 * starts a background search of phone contacts on the server. On the first run it loads local data
 * and broadcasts a connect-changed intent. It then runs sync-all, session sync and the
 * join-group-request query in that order through XMPPExecutor, checking isSuccess after each and
 * returning at the first failure, so everything after a failed step is skipped. Only when all
 * three succeed does it register push, restart pending re-operations, and start the sync check and
 * upgrade check.
 */
package com.view.asim.listener;

import android.content.Intent;

import com.view.asim.activity.AsimApplication;
import com.view.asim.activity.MainActivity;
import com.view.asim.activity.im.AddUserContactsActivity;
import com.view.asim.comm.ApplicationContext;
import com.view.asim.dbg.Log;
import com.view.asim.event.AsimEvent;
import com.view.asim.event.SelectContacterEvent;
import com.view.asim.event.SessionSyncFinishEvent;
import com.view.asim.event.SyncAllFinishEvent;
import com.view.asim.manager.AKeyManager;
import com.view.asim.manager.AppConfigManager;
import com.view.asim.manager.ContacterManager;
import com.view.asim.manager.GroupManager;
import com.view.asim.manager.MessageManager;
import com.view.asim.manager.NoticeManager;
import com.view.asim.manager.ReOperationManager;
import com.view.asim.manager.SessionManager;
import com.view.asim.manager.SyncManager;
import com.view.asim.manager.UpgradeManager;
import com.view.asim.model.MiPushClientExtension;
import com.view.asim.model.MultiUserSearchExtension;
import com.view.asim.model.ReliabilityRegisterExtension;
import com.view.asim.model.User;
import com.view.asim.service.AsimCoreService;
import com.view.asim.utils.EventBusUtils;
import com.view.asim.utils.PinyinComparator;
import com.view.asim.utils.StringUtil;
import com.view.asim.worker.XMPPExecutor;
import com.view.asim.worker.XMPPExecutorInterface;
import com.xiaomi.mipush.sdk.MiPushClient;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.json.JSONArray;

public class AkeyChatConnectedListener extends XmppConnectionChangeListener {
	private String TAG = "AkeyChatConnectedListener";

	@Override
	public void newConnection(XMPPConnection connection) {
		Log.i(TAG, "between new connection invoke and start login,time diff:"+(AsimCoreService.startLoginTime));		
		long startTime = System.currentTimeMillis();
		
		// searchAkeyUser starts its own thread, so this returns at once and the contact search
		// runs alongside the syncs below.
		if (AppConfigManager.getInstance().isSignUp()) {
			searchAkeyUser(AppConfigManager.getInstance().getUsername(), connection);
		}
		
		AppConfigManager.getInstance().saveLoginConfig();
		// initLocalData sets the contacters-complete flag to true, so local loading and the
		// broadcast run only while that flag is still false.
		if(!AppConfigManager.getInstance().isContactersComplete()){
			initLocalData();			
			Intent intent = new Intent();  
			intent.setAction("com.view.asim.sip.service.CONNECT_CHANGED"); 
			ApplicationContext.get().sendBroadcast(intent); 
		}
		
		// sync all data from server
		XMPPExecutor allExecutor = new XMPPExecutor(new XMPPExecutorInterface() {
			@Override
			public int execut() {
				return SyncManager.getSingleton().syncAll();
			}
		}, "sync-all");

		allExecutor.execute();
		// On failure neither SyncAllFinishEvent nor any later event is posted for this connection.
		if (!allExecutor.isSuccess()) {
			Log.w(TAG,"sync-all-failed");
			return;
		}
		long syncAllTime = System.currentTimeMillis();
		Log.i(TAG,"after sync-all,time diff:"+(syncAllTime-startTime));
		
		EventBusUtils.sendEvent(new SyncAllFinishEvent());
		
		XMPPExecutor allMessageExecutor = new XMPPExecutor(
				new XMPPExecutorInterface() {
					@Override
					public int execut() {
						return SessionManager.getInstance()
								.syncSession();						
					}
				}, "sync-all-message");
		// Session sync runs only after sync-all succeeded, so sessions are built on freshly synced
		// contact and group data.
		allMessageExecutor.execute();
		if (!allMessageExecutor.isSuccess()) {
			Log.e(TAG,"sync message failed");
			return;
		}
		
		long syncAllMsgTime = System.currentTimeMillis();
		Log.i(TAG,"after sync-all-msg,time diff:"+(syncAllMsgTime-syncAllTime));
				
		Log.i(TAG, "send session sync finish event");
		EventBusUtils.sendEvent(new SessionSyncFinishEvent());
		
		EventBusUtils.sendEvent(new AsimEvent("start_online"));
		
		// The completion flag is saved only after both syncs succeed; a failed sync leaves it
		// unchanged.
		AppConfigManager.getInstance().saveIsComplete(true);
		AppConfigManager.getInstance().loadPrivacyConfig();
		
		Log.i(TAG, "callback running in thread:" + Thread.currentThread().getName());
		
		long time2 = System.currentTimeMillis();
		Log.i(TAG,"between main-create and refresh group info over,time diff:"+(time2-MainActivity.mainActivityCreateTime));
		
		MessageManager.getInstance().checkLocalMessage();
		
		Log.i(TAG,"all login progress,time diff:"+(time2-AsimCoreService.startLoginTime)+",current thread:"+Thread.currentThread().getName());
		
		XMPPExecutor joinGroupRequestExecutor = new XMPPExecutor(
				new XMPPExecutorInterface() {
					@Override
					public int execut() {
						return GroupManager.getInstance().queryJoinGroupRequestFromServer();						
					}
				}, "query-join-group-request");
		
		joinGroupRequestExecutor.execute();		
		// A failed query returns silently, skipping push registration, re-operations, the sync
		// check and the upgrade check.
		if (!joinGroupRequestExecutor.isSuccess()) {
			return;
		}
		
		//注册小米推送
		registerMiPushAndReliability(connection);
		
		//检测是否有需要重发的消息
		ReOperationManager.getIntance().startReOperationList();
				
		SyncManager.getSingleton().prepareForSyncCheck();
		UpgradeManager.getSingleton().startCheckUpgradeTask(false);
		
	}
	
	/**
	 * Contacts load first, then AKey matching and temporary sessions. Main-interface entry is
	 * allowed and contacts are marked complete before strangers and groups load, so sessions can
	 * be shown while the rest is still loading.
	 */
	private void initLocalData(){
		long time1 = System.currentTimeMillis();	
		ContacterManager.getInstance().initLocalContacters();
		long time2 = System.currentTimeMillis();	
		Log.i(TAG,"load local contacters ,time diff:"+(time2-time1));
		
		AKeyManager.getInstance().matchASKey();
		
		MessageManager.getInstance().initTempSessionData();
		AsimApplication.setAllowAppEnterMainInterface(true);		
		Log.i(TAG,"should display chat session data as soon as posible");		
		AppConfigManager.getInstance().saveisContactersComplete(true);			
		
		ContacterManager.getInstance().initLocalStrangers();
		long time3 = System.currentTimeMillis();	
		Log.i(TAG,"load local strangers ,time diff:"+(time3-time2));
		
		NoticeManager.getInstance().clearAllMessageNotify();
		
		GroupManager.getInstance().initGroupLocal();
		long time4 = System.currentTimeMillis();	
		Log.i(TAG,"init local groups ,time diff:"+(time4-time3));
		Log.i(TAG,"load local data ,time diff:"+(time4-time1));
	}
	
	/**
	 * The alias is the user's JID. If the first packet throws, the reliability packet is not sent,
	 * and the exception is only logged, so newConnection carries on.
	 */
	private void registerMiPushAndReliability(XMPPConnection connection){
		//register MI PUSH
		MiPushClient.setAlias(ApplicationContext.get(), StringUtil.getJidByName(AppConfigManager.getInstance().getUsername()), null);
		MiPushClientExtension req = new MiPushClientExtension(true);
		try {
			connection.sendPacket(req);			
			ReliabilityRegisterExtension rre = new ReliabilityRegisterExtension("add");
			connection.sendPacket(rre);
		} catch (Exception ex) {
			ex.printStackTrace();
			Log.d(TAG, "add xiaomipush error");
		}
	}
	
	/**
	 * Sends every local phone number, converted to a user name, in one MultiUserSearchExtension
	 * and waits up to the Smack reply timeout for the answer.
	 */
	private void searchAkeyUser(String username, XMPPConnection connection) {
		if (AppConfigManager.getInstance().isSignUp()) {
			final XMPPConnection fconnect = connection;
			Thread loadingPhoneContacter = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						//先处理已注册的，后处理未注册的
						List<User> mContactUsers = new ArrayList<User>();
						ArrayList<String> reqList = new ArrayList<String>();
						
						int badgeNum = 0;
						//init phone contacts						
						ContacterManager.getInstance().initPhoneContacts();
						for (String key: ContacterManager.getInstance().getPhoneContacters().keySet()){
							reqList.add(StringUtil.getNameByCellphone(key));
						}
					
						if (reqList.size()==0){
						}
						
						MultiUserSearchExtension req = new MultiUserSearchExtension(reqList);						
						// The collector is created before sending so the reply cannot arrive
						// unobserved; on a send failure it is cancelled before the exception is
						// rethrown.
						PacketCollector collector = fconnect.createPacketCollector(new PacketIDFilter(req.getPacketID()));
						try {
							fconnect.sendPacket(req);
						} catch (Exception e) {
							collector.cancel();
							throw e;
						}
						
						MultiUserSearchExtension multiUserSearch = (MultiUserSearchExtension) collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
						collector.cancel();
						
						// A null result means the reply timed out; the thread returns without
						// posting any event.
						if (multiUserSearch == null){
							Log.w(TAG,"multi user is null");
							return;
						}						
						JSONArray users=multiUserSearch.getUsers();
						
						List<User> contactUsers = new ArrayList<User>();
					
						for (int i = 0; i < users.length(); i++) {
							String	friend = users.getJSONObject(i).getString("friend");//判断是否为好友
							String	name = users.getJSONObject(i).getString("name");
							String nickName = users.getJSONObject(i).getString("nick");
							
							String p = StringUtil.getCellphoneByName(name);
							// Removing each returned name leaves reqList holding only unregistered
							// numbers. For example, 3 phone contacts with 2 server matches, one of
							// them friend "no", gives badgeNum 1, one contact user and one number
							// left for phoneUsers.
							reqList.remove(name);							
							
							User u = new User();
							u.setPhoneNumber(p);
							u.setPhoneName(ContacterManager.getInstance().getPhoneContacters().get(p));//本地手机联系人
							u.setNickName(nickName);
							// Registered users who are already friends are dropped and not counted
							// in the badge.
							if (friend.equals("no")) {
								u.setContacFriend(User.CONTACT_USER);//通讯录好友
								u.setJID(StringUtil.getJidByName(name));
								badgeNum++;
								contactUsers.add(u);
							} 							
						}
						
						List<User> phoneUsers = AddUserContactsActivity.filledUsers(reqList);
						
						Collections.sort(phoneUsers, new PinyinComparator());

						// The final list is a contact title and non-friend registered users, then
						// a phone title and unregistered users sorted by pinyin, then a friend
						// title with nothing after it.
						User u = new User();
						u.setContacFriend(User.CONTACT_USER_TITLE);
						mContactUsers.add(u);

						mContactUsers.addAll(contactUsers);
						
						u = new User();
						u.setContacFriend(User.PHONE_USER_TITLE);

						mContactUsers.add(u);
						mContactUsers.addAll(phoneUsers);
						
						u = new User();
						u.setContacFriend(User.FRIEND_USER_TITLE);
						mContactUsers.add(u);

						
						ContacterManager.getInstance().setSelectContacters(mContactUsers);											
						
						EventBus.getDefault().post(new SelectContacterEvent(badgeNum,true));

						Log.d(TAG, "end PhoneContacter");
					} catch (Exception ex) {
						ex.printStackTrace();
						Log.d(TAG, "select phone error");
					}

				}
			});
			loadingPhoneContacter.start();
		}
	}
}
