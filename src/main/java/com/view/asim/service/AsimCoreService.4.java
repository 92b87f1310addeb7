package com.view.asim.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import com.view.asim.R;
import com.view.asim.activity.AsimApplication;
import com.view.asim.comm.Constant;
import com.view.asim.db.DataBaseHelper;
import com.view.asim.dbg.Log;
import com.view.asim.event.LoginEvent;
import com.view.asim.event.ToastEvent;
import com.view.asim.manager.AppConfigManager;
import com.view.asim.manager.CallLogManager;
import com.view.asim.manager.ContacterManager;
import com.view.asim.manager.EnterpriseManager;
import com.view.asim.manager.GroupManager;
import com.view.asim.manager.MessageManager;
import com.view.asim.manager.NoticeManager;
import com.view.asim.manager.SessionManager;
import com.view.asim.manager.XmppConnectionManager;
import com.view.asim.model.Group;
import com.view.asim.model.Notice;
import com.view.asim.model.User;
import com.view.asim.sip.api.SipManager;
import com.view.asim.utils.AkeyChatUtils;
import com.view.asim.utils.DateUtil;
import com.view.asim.utils.EventBusUtils;
import com.view.asim.utils.FileUtil;
import com.view.asim.utils.PreferencesProviderWrapper;
import com.view.asim.worker.AsimAsyncHttpClientResponseHandler;
import com.view.asim.worker.ReconnectThread;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.http.Header;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;

/**
 * Lint's HandlerLeak warning is suppressed for the whole service because the anonymous response
 * handlers below keep a reference to it.
 */
@SuppressLint("HandlerLeak")
public class AsimCoreService extends Service {

	/**
	 * A single thread runs each submitted login task, so a relogin submitted during another waits
	 * for it instead of running in parallel.
	 */
	private ExecutorService mAsimCoreServiceexecutor = Executors
			.newSingleThreadExecutor();
	private Future<String> mAsimCoreServiceexecutorFuture = null;
	private ExecutorService reConnExecutor;
	private Future<String> reConnExecutorFuture;
	private boolean isSipInit = false;
	PreferencesProviderWrapper prefProviderWrapper;

	/**
	 * Handles an incoming subscription request, based on the roster relation with the sender. A
	 * "both" contact already held locally is ignored. A "to" entry is accepted at once and the
	 * stranger becomes a contact. A "from" entry refreshes its notice. Otherwise the notice state
	 * decides what happens. Always returns 0.
	 */
	private int userAddFriendRequest(Packet packet) {
		Presence presence = (Presence) packet;
		String tips = presence.getStatus();
		Log.i("AsimCoreService", "add friend tips:" + tips);
		Log.i("AsimCoreService", "add friend packet:" + packet.toString());
		String from = packet.getFrom();
		Log.d("AsimCoreService", "userAddFriendRequest from :" + from);

		Roster roster = null;

		if (XmppConnectionManager.getInstance().getConnection() != null) {
			roster = XmppConnectionManager.getInstance().getConnection()
					.getRoster();
		}
		// With no connection or roster, the request is dropped and no notice is recorded.
		if (roster == null) {
			return 0;
		}
		Collection<RosterEntry> entries = roster.getEntries();
		Iterator<RosterEntry> iter = entries.iterator();
		RosterEntry entry;
		String jid;
		boolean isFromType = false;
		boolean isToType = false;
		while (iter.hasNext()) {
			entry = iter.next();
			jid = entry.getUser();

			Log.i("AsimCoreService",
					"init roster entry:" + jid + ", item status is "
							+ entry.getStatus() + ", item type is "
							+ entry.getType());

			// from server's roster,verify if this user is in this packet's from
			if (packet.getFrom().equals(jid)) {
				// this user is in server's roster
				// user type is both.
				if (RosterPacket.ItemType.both.equals(entry.getType())) {
					// check if this user is in local contacter list
					if (ContacterManager.getInstance()
							.contactersContainsKey(jid)) {
						Log.d("AsimCoreService", "user had your friend");
						return 0;
					}
				} else if (RosterPacket.ItemType.to.equals(entry.getType())) {
					// the local user sent the subscription to this contact
					isToType = true;
					// The first matching entry decides; the scan stops here.
					break;
				} else if (RosterPacket.ItemType.from.equals(entry.getType())) {
					isFromType = true;
					break;
				}
			}
		}
		NoticeManager mNoticeManager = NoticeManager.getInstance();
		List<Notice> notices;
		// Notices are keyed by full JID, so a bare name is completed with the app server host,
		// e.g. "u1" becomes "u1@" plus that host.
		if (from.contains("@")) {
			notices = mNoticeManager.getNoticeByWith(from);
		} else {
			String mUserName = packet.getFrom()
					+ "@"
					+ AppConfigManager.getInstance().getServer()
							.getAppSrvHost();
			notices = mNoticeManager.getNoticeByWith(mUserName);
		}

		Log.i("AsimCoreService", "isToType: " + isToType + " ,isFromType: " + isFromType
				+ " ,notices size :" + notices.size());
		if (isToType) {
			Log.e("AsimCoreService", "recv add friend request from " + from
					+ " when type is To");
			// A failed "subscribed" send is only logged; local contacts and notices are still
			// updated below.
			try {
				ContacterManager.getInstance().sendSubscribe(
						Presence.Type.subscribed, packet.getFrom());
			} catch (Exception e) {
				e.printStackTrace();
				Log.w("AsimCoreService", "send subscribed failed");
			}
			// The part before '@' is the stranger key; a from value without '@' is used whole.
			String jid2 = from.split("@")[0];
			HashMap<String, User> stgs = ContacterManager.getInstance()
					.getStrangerFromServer(jid2);
			if (stgs != null) {
				User user = stgs.get(jid2);
				if (user != null) {
					if (!ContacterManager.getInstance().contactersContainsKey(
							user.getName())) {
						ContacterManager.getInstance()
								.addOneUserIntoContacters(user);
					}
					// The user is added to contacts before being removed from the stranger cache
					// and DB, so the user is in one of the lists at every step.
					ContacterManager.getInstance().removeOneStrangerFromRam(
							jid2);
					ContacterManager.getInstance().deleteOneStrangerFromDB(
							jid2);
					// Only the first notice for the sender is updated.
					if (null != notices && notices.size() != 0) {
						mNoticeManager.updateStatusById(notices.get(0).getId(),
								"complete");
						mNoticeManager.updateDispStatusById(notices.get(0)
								.getId(), "display");
						mNoticeManager.updateTimeById(notices.get(0).getId(),
								DateUtil.getCurDateStr());
						if (tips != null) {
							mNoticeManager.updateContentById(notices.get(0)
									.getId(), tips);
						}
					} else {
						mNoticeManager.newNoticeCreate(from, tips);
					}
					Intent broadcast = new Intent();
					broadcast.setAction(Constant.ROSTER_SUBSCRIPTION);
					broadcast.putExtra("aim_notify", notices.get(0));
					this.sendBroadcast(broadcast);
				} else {
					Log.i("AsimCoreService", "user is null");
				}
			} else {
				Log.i("AsimCoreService", "stgs is null");
			}

		} else if (isFromType) {
			Log.i("AsimCoreService", "recv add friend request from " + packet.getFrom()
					+ " when type is From");
			// An existing notice is made unread and displayed again and then broadcast; a newly
			// created notice is not broadcast here.
			if (null != notices && notices.size() != 0) {
				mNoticeManager.updateTimeById(notices.get(0).getId(),
						DateUtil.getCurDateStr());
				mNoticeManager.updateReadStatusById(notices.get(0).getId(),
						"unread");
				mNoticeManager.updateDispStatusById(notices.get(0).getId(),
						"display");
				if (tips != null) {
					mNoticeManager.updateContentById(notices.get(0).getId(),
							tips);
				}
				Intent broadcast = new Intent();
				broadcast.setAction(Constant.ROSTER_SUBSCRIPTION);
				broadcast.putExtra("aim_notify", notices.get(0));
				this.sendBroadcast(broadcast);
			} else {
				mNoticeManager.newFriendAddRequestNotice(packet.getFrom(), tips);
			}
		} else {
			Log.e("AsimCoreService", "recv add friend request from " + packet.getFrom()
					+ " when type is none");
			if (null != notices && notices.size() != 0) {
				// With two or more notices for the sender, nothing is changed or broadcast.
				if (notices.size() == 1) {
					Log.i("AsimCoreService", "there is a notice");
					Notice notice = notices.get(0);
					Intent broadcast = new Intent();
					broadcast.setAction(Constant.ROSTER_SUBSCRIPTION);
					broadcast.putExtra("aim_notify", notice);
					if (notice.getStatus().equals("add_request")) {
						Log.i("AsimCoreService", "recv more add friend requests from "
								+ packet.getFrom());
						// A hidden pending request is rebuilt through the update helper and not
						// broadcast; a visible one is refreshed and broadcast.
						if (notice.getDispStatus().endsWith("hide")) {
							Log.i("AsimCoreService", "recv more add friend requests from "
									+ packet.getFrom()
									+ "but the DispStatus is hide");
							mNoticeManager.newFriendAddRequestNoticeUpdate(
									notices.get(0), tips);
						} else {
							mNoticeManager.updateTimeById(notices.get(0)
									.getId(), DateUtil.getCurDateStr());
							mNoticeManager.updateReadStatusById(notices.get(0)
									.getId(), "unread");
							if (tips != null) {
								mNoticeManager.updateContentById(notices.get(0)
										.getId(), tips);
							}
							this.sendBroadcast(broadcast);
						}
					} else if (notice.getStatus().equals("wait_accept")) {
						Log.i("AsimCoreService",
								"recv add friend request from "
										+ packet.getFrom()
										+ " when waitting for the confirm");
						try {
							ContacterManager.getInstance().sendSubscribe(
									Presence.Type.subscribed, notice.getWith());
						} catch (Exception e) {
							e.printStackTrace();
							Log.w("AsimCoreService", "send subscribed failed");
						}
						mNoticeManager.updateStatusById(notices.get(0).getId(),
								"complete");
						mNoticeManager.updateDispStatusById(notices.get(0)
								.getId(), "display");
						mNoticeManager.updateTimeById(notices.get(0).getId(),
								DateUtil.getCurDateStr());
						if (tips != null) {
							mNoticeManager.updateContentById(notices.get(0)
									.getId(), tips);
						}
						this.sendBroadcast(broadcast);
					} else {
						Log.w("AsimCoreService", "other else br");
						mNoticeManager.delNoticeByWith(notice.getWith());
						mNoticeManager.newFriendAddRequestNotice(
								packet.getFrom(), tips);
						this.sendBroadcast(broadcast);
					}
				}
			} else {
				Log.i("AsimCoreService", "there are nothing notices");
				mNoticeManager.newFriendAddRequestNotice(packet.getFrom(), tips);
			}
		}

		return 0;
	}

	/**
	 * Creates the per-user video, image, audio, file and temp folders; login runs this every time.
	 */
	private void initUserCacheFolder() {
		File aVideo = new File(FileUtil.getUserVideoPath());
		File aImage = new File(FileUtil.getUserImagePath());
		File aAudio = new File(FileUtil.getUserAudioPath());
		File aFile = new File(FileUtil.getUserFilePath());
		File aTemp = new File(FileUtil.getUserTempPath());
		FileUtil.createDir(aVideo);
		FileUtil.createDir(aImage);
		FileUtil.createDir(aAudio);
		FileUtil.createDir(aFile);
		FileUtil.createDir(aTemp);
	}

	/**
	 * All managers share one DB helper, and this must run before any of them reads or writes.
	 */
	private void loadDBHelper(DataBaseHelper dbHelper) {
		ContacterManager.getInstance().initDbhelper(dbHelper);
		GroupManager.getInstance().initDbHelper(dbHelper);
		NoticeManager.getInstance().init(dbHelper);
		MessageManager.getInstance().init(dbHelper);
		CallLogManager.getInstance().init(dbHelper);
		SessionManager.getInstance().init(dbHelper);
	}

	/**
	 * If the server address is already valid, login starts at once. Otherwise it starts from the
	 * resolve callback. The time recorder and cache folders are set up right away, without waiting
	 * for the resolve.
	 */
	private void login(boolean needReTry) {
		Log.i("AsimCoreService", "login,thread:" + Thread.currentThread().getName());
		final long time1 = System.currentTimeMillis();
		if (AppConfigManager.getInstance().getServer().isEffective()) {
			Log.i("AsimCoreService", "server address is  available");
			loginWhenServerAviable();
		} else {
			Log.i("AsimCoreService", "server address is not available,query and parse.");
			AppConfigManager.getInstance().resolvServerAsync(
					new AsimAsyncHttpClientResponseHandler() {
						@Override
						public void onSuccess(int statusCode, Header[] headers,
								byte[] fileBytes) {
							// The handler's flag lets only the first success trigger a login.
							if (isResolveServerSuccess) {
								Log.i("AsimCoreService", "had resolve success--local");
							} else {
								isResolveServerSuccess = true;
								final long time2 = System
										.currentTimeMillis();
								Log.i("AsimCoreService",
										"parse server address-success"
												+ " diff:" + (time2 - time1)
												+ ",thread name:"
												+ Thread.currentThread()
														.getName());
								super.onSuccess(statusCode, headers, fileBytes);
								AsimCoreService.this.loginWhenServerAviable();
							}
						};

						@Override
						protected void handleMessage(
								android.os.Message msg) {
							super.handleMessage(msg);
							Log.i("AsimCoreService", "handle message,msg.what:" + msg.what);
						};
						@Override
						public void onFailure(int statusCode,
								Header[] headers, byte[] responseBody,
								Throwable error) {
							super.onFailure(statusCode, headers, responseBody,
									error);
							// No enterprise chosen yet: the user is asked to pick one, and
							// LoginEvent(1) is posted.
							if (EnterpriseManager.HAS_NOT_CHOOSE_ENTERPRISE == statusCode) {
								EventBusUtils
										.sendEvent(new ToastEvent(
												AsimCoreService.this
														.getString(R.string.pls_choose_a_enterprise)));
								EventBusUtils
										.sendEvent(new LoginEvent(1));
							}
							if (isResolveServerSuccess) {
								Log.i("AsimCoreService",
										"had resolve success-failed-with local");
							} else {
								Log.i("AsimCoreService", "serv-failed-with-local :"
										+ AppConfigManager.getInstance()
												.getServer().toString());
								// App type 1 counts as non-enterprise; every other value counts as
								// enterprise.
								boolean isEnterpirse = AppConfigManager
										.getAppType() == 1 ? false
										: true;
								// Enterprise builds call the failure handler on every failure.
								// Others skip the first failure and call it from the second one
								// on.
								if (resolveFailedTimes <= 0 || isEnterpirse) {
									if (isEnterpirse) {
										AsimCoreService.this.handleParseServerFailedWhenHasLocalData();
									}
								} else {
									AsimCoreService.this.handleParseServerFailedWhenHasLocalData();
								}
								resolveFailedTimes++;
							}
						}
					});
		}
		try {
			DateUtil.initTimeRecorder();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		this.initUserCacheFolder();
	}

	/**
	 * No reconnect starts while a login is running, while the app is in the background, while the
	 * XMPP connection is valid, or while a reconnect thread is already running.
	 */
	private void startReconnect(String compoents) {
		if (XmppConnectionManager.getInstance().isDoLogin()) {
			Log.w("AsimCoreService", "is login give up reconnect :" + compoents);
			return;
		}
		if (AsimApplication.isAppRunBackground) {
			Log.w("AsimCoreService", "app run background-stop re-connect");
			return;
		}
		if (XmppConnectionManager.getInstance().isEffective()) {
			Log.w("AsimCoreService",
					"xmpp connection is ok,do not reconnect:" + compoents);
			return;
		}
		Log.i("AsimCoreService", "start reconnect thread in-" + compoents);
		// The stack trace records which caller tried to start a duplicate reconnect.
		if (ReconnectThread.getRunningFlag()) {
			new Exception("check-reconnect-invoke-stack").printStackTrace();
			Log.w("AsimCoreService", "there is reconnect task,do not reconnect:" + compoents);
		} else {
			// The previous reconnect future is cancelled with interruption before a new one is
			// submitted.
			if (reConnExecutorFuture != null) {
				reConnExecutorFuture.cancel(true);
			}
			reConnExecutorFuture = reConnExecutor.submit(new ReconnectThread(
					compoents), "reconn");
		}
	}

	/**
	 * isSipInit is set only after the new account is added, so a failure there is retried on the
	 * next call. A failure while clearing the old account is ignored.
	 */
	private void initSip() {
		if (!isSipInit) {
			try {
				ContacterManager.getInstance().clearOldSipAccount();
			} catch (NullPointerException npe) {
				npe.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				ContacterManager.getInstance().addNewSipAccount();
				if (null == prefProviderWrapper) {
					prefProviderWrapper = new PreferencesProviderWrapper(this);
				}
				isSipInit = true;
			} catch (NullPointerException npe) {
				npe.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void startSip(Context context) {
		boolean isFirstRun = false;
		Log.d("AsimCoreService", "WE CONNECTED;CHECK SIP RESTART");
		initSip();
		if (null == prefProviderWrapper) {
			prefProviderWrapper = new PreferencesProviderWrapper(this);
		}
		// has_been_quit is cleared before the SIP service is started.
		prefProviderWrapper.setPreferenceBooleanValue("has_been_quit",
				false);
		prefProviderWrapper.setUdpKeepAliveInterval(1);

		Intent sipIntent = new Intent(SipManager.INTENT_SIP_SERVICE);
		sipIntent.setPackage(context.getPackageName());
		sipIntent.putExtra("outgoing_activity", new ComponentName(context,
				AsimCoreService.class));
		sipIntent.putExtra("re_register", true);
		AkeyChatUtils.startSipService(sipIntent);
		// has_already_setup is read before the next line sets it, so defaults are reset only on
		// the first run.
		isFirstRun = !prefProviderWrapper.getPreferenceBooleanValue(
				"has_already_setup", false);
		prefProviderWrapper.setPreferenceBooleanValue("has_already_setup",
				true);
		if (isFirstRun) {
			prefProviderWrapper.resetAllDefaultValues();
		}
	}

	/**
	 * Marks every group as not joined, but only once the config is complete. An exception from the
	 * group list, such as a null list, is only logged.
	 */
	private void setGroupUnjoined() {
		if (!AppConfigManager.getInstance().isComplete()) {
			Log.i("AsimCoreService", "not init Complete");
		} else {
			try {
				Log.i("AsimCoreService", "set all group unjoin");
				for (Group g : GroupManager.getInstance().getAllGroup()) {
					if (g != null) {
						g.setJoined(false);
					}
				}
			} catch (final RuntimeException e) {
				Log.i("AsimCoreService", "group is null");
			}
		}
	}

	/**
	 * If the config is incomplete and no login is running, a full login is queued. If the config
	 * is complete, nothing happens while a login runs or the connection is authenticated;
	 * otherwise the server is resolved again and the login progress starts.
	 */
	private void asimcoreServiceLogin(final boolean needReTry) {
		Log.i("AsimCoreService", "asimcoreServiceLogin,thread" + ":"
				+ Thread.currentThread().getName());
		final boolean isComplete = AppConfigManager.getInstance().isComplete();
		if (!isComplete && !XmppConnectionManager.getInstance().isDoLogin()) {
			// The flag is set on the calling thread before the task is queued, so a second call
			// made before the task runs does not queue another login.
			XmppConnectionManager.getInstance().setIsDoLogin(true);
			mAsimCoreServiceexecutorFuture = mAsimCoreServiceexecutor.submit(
					new Runnable() {

						@Override
						public void run() {
							Thread.currentThread().setName("login-thread");

							try {
								login(needReTry);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

					}, "AsimCoreService");

		} else if (AppConfigManager.getInstance().isComplete()) {

			Log.i("AsimCoreService", "is Complete success ,wait for reconn");

			if (XmppConnectionManager.getInstance().isDoLogin()) {
				Log.i("AsimCoreService", "is doing login");
			} else {
				XMPPConnection con = XmppConnectionManager.getInstance()
						.getConnection();
				if (con != null) {
					Log.i("AsimCoreService", "con :" + con.isConnected() + ",isAuthenticated :"
							+ con.isAuthenticated());
				}
				if (con != null && con.isAuthenticated()) {
					Log.i("AsimCoreService", "is  login");
				} else {
					Log.i("AsimCoreService", "is not login, relogin");
					mAsimCoreServiceexecutorFuture = mAsimCoreServiceexecutor
							.submit(new Runnable() {
								@Override
								public void run() {
									Log.i("AsimCoreService", "is not login, start resolv");
									final long time1 = System
											.currentTimeMillis();
									AppConfigManager
											.getInstance()
											.resolvServerAsync(
													new AsimAsyncHttpClientResponseHandler() {
														@Override
														public void onSuccess(
																int statusCode,
																Header[] headers,
																byte[] fileBytes) {
															if (isResolveServerSuccess) {
																Log.i("AsimCoreService",
																		"had resolve success");
															} else {
																isResolveServerSuccess = true;
																super.onSuccess(
																		statusCode,
																		headers,
																		fileBytes);
																final long time2 = System
																		.currentTimeMillis();
																Log.i("AsimCoreService",
																		"parse server address,time diff:"
																				+ (time2 - time1)
																				+ ",thread:"
																				+ Thread.currentThread()
																						.getName());
																// The login flag is set again because the login
																// progress is started from the callback thread.
																XmppConnectionManager
																		.getInstance()
																		.setIsDoLogin(true);
																AsimCoreService.this
																		.startLoginProgress();
															}
														};

														@Override
														public void onFailure(
																int statusCode,
																Header[] headers,
																byte[] responseBody,
																Throwable error) {
															if (isResolveServerSuccess) {
																Log.i("AsimCoreService",
																		"had resolve success");
															} else {
																super.onFailure(
																		statusCode,
																		headers,
																		responseBody,
																		error);
																Log.i("AsimCoreService",
																		"serv :"
																				+ AppConfigManager
																						.getInstance()
																						.getServer()
																						.toString());
																boolean isEnterprise = AppConfigManager
																		.getAppType() == 1 ? false
																		: true;
																if (resolveFailedTimes <= 0
																		|| isEnterprise) {
																	if (isEnterprise) {
																		AsimCoreService.this
																				.parseServerAddressFailed();
																	}
																} else {
																	// Only non-enterprise builds clear the login flag,
																	// and only from the second failure on; enterprise
																	// builds leave it set.
																	XmppConnectionManager
																			.getInstance()
																			.setIsDoLogin(false);

																	final long time2 = System
																			.currentTimeMillis();
																	Log.i("AsimCoreService",
																			"parse server address,time diff:"
																					+ (time2 - time1)
																					+ ",thread:"
																					+ Thread.currentThread()
																							.getName());
																	AsimCoreService.this
																			.parseServerAddressFailed();
																}
																resolveFailedTimes++;
															}
														}
													});
								}
							}, "AsimCoreService");
				}
			}
		} else {
			Log.w("AsimCoreService", "other br");
		}
	}

}
