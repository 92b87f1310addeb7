/*
 * Keeps the state of one unstable chat session in a process-wide singleton. That state covers the
 * session id and peer JID, invite and ring times, and an in-memory message store keyed by unique
 * id, with a store time for each message. Up to three threads watch the session. OutTimeCheck
 * looks for inactivity each minute; OutHeartCheck sends a heartbeat every 5 s and ends the session
 * after 5 missed ones; CheckTime deletes each message timer_set seconds after it was stored and
 * posts a BurnMsgEvent. A non-null id passed to setmActiveUnstableChatID starts OutTimeCheck,
 * while startmOutHeartCheck and startmCheckTime start the other two. A null id resets the fields
 * and tells all three threads to stop.
 */
package com.view.asim.manager;

import android.content.Intent;
import android.media.MediaPlayer;
import android.provider.Settings;

import com.view.asim.R;
import com.view.asim.comm.ApplicationContext;
import com.view.asim.comm.Constant;
import com.view.asim.dbg.Log;
import com.view.asim.event.BurnMsgEvent;
import com.view.asim.model.ChatMessage;
import com.view.asim.model.User;
import com.view.asim.utils.DateUtil;
import com.view.asim.utils.Ringer;
import com.view.asim.utils.StringUtil;
import com.view.asim.worker.SendUnStableChatCtrlMsgHandler;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.jivesoftware.smack.packet.Message;

public class NewUnStableChatManager {

	private final static String TAG = "NewUnStableChatManager";

	private Ringer mRinger;

	/**
	 * Next sequence id handed out by generateId; deleteAllUnstableMessage resets it to 0, so ids
	 * restart after each clear.
	 */
	private long ID = 0;

	/**
	 * Either the id as given when it contains '@', or "<id>@<id hash><current time>"; the part
	 * before the first '@' is the owner key that hasActiveUnstableChat and getUnstableChatOwner
	 * compare against.
	 */
	private String mActiveUnstableChatID = null; // 优先标记唯一标示符

	private String mActiveUnstableChatJID = null; // 全路径string@xxx.xxx.xx

	private long mLastActiveMsgTime = 0; // 最后一条收发信息的时间 配套
											// mOutTimeCheck使用
	private long mInviteTime = 0;

	/**
	 * Time a ring was received; 0 means none, and isInviteResponseOutTime then treats the invite
	 * as timed out.
	 */
	private long mRecvRing = 0;
	public final static String UNSTABLEKEY = "unstable.key";

	private OutTimeCheck mOutTimeCheck = null;
	private OutHeartCheck mOutHeartCheck = null;
	private CheckTime mCheckTime = null;
	/**
	 * Cleared to false whenever the session id is set to null.
	 */
	private boolean isAccpeted = false;

	/**
	 * Per-message flag strings keyed by unique id; CheckTime drops an entry when it deletes that
	 * message.
	 */
	private Map<String, String> fileMsgStatus;

	public NewUnStableChatManager() {
		// The Ringer is built from the application context, which must therefore exist before the
		// first getIntance call.
		mRinger = new Ringer(ApplicationContext.get());
		fileMsgStatus = new HashMap<String, String>();
	}

	/**
	 * The instance is created when Loader is first touched, which happens on the first getIntance
	 * call; class initialization makes this happen once.
	 */
	private static class Loader {

		private static NewUnStableChatManager INTANCE = new NewUnStableChatManager();
	}

	public synchronized static NewUnStableChatManager getIntance() {
		return Loader.INTANCE;
	}

	/**
	 * No-op when no heartbeat thread exists; the thread reads this flag every tick and resets its
	 * miss counter while the flag is true, and it never clears the flag itself.
	 */
	public synchronized void setRecvHeart(boolean b) {
		if (mOutHeartCheck != null) {
			mOutHeartCheck.setRecvHeart(b);
		}
	}

	/**
	 * Overrides the miss counter directly; a value of 5 or more ends the session on the next tick.
	 */
	public synchronized void setRecvHeartCount(int count) {
		if (mOutHeartCheck != null) {
			mOutHeartCheck.setCount(count);
		}
	}

	public synchronized boolean isAccpeted() {
		return isAccpeted;
	}

	public synchronized void setAccpeted(boolean isAccpeted) {
		this.isAccpeted = isAccpeted;
	}

	/**
	 * Does nothing while a heartbeat thread is referenced, including one that has already exited
	 * after a timeout, until a null session id clears the field.
	 */
	public synchronized void startmOutHeartCheck() {
		if (mOutHeartCheck == null) {
			mOutHeartCheck = new OutHeartCheck();
			mOutHeartCheck.start();
		}

	}

	/**
	 * Only a newly created thread resets timer_set to 15 seconds and current_select to 4, and its
	 * constructor clears isOver; the player must be non-null because CheckTime calls isPlaying on
	 * it.
	 */
	public synchronized void startmCheckTime(MediaPlayer mMediaPlayer) {
		if (mCheckTime == null) {
			mCheckTime = new CheckTime(mMediaPlayer);
			timer_set = 15;
			current_select = 4;
			mCheckTime.start();
		}
	}

	public synchronized long getmLastActiveMsgTime() {
		return mLastActiveMsgTime;
	}

	/**
	 * Ignored while no session id is set, so the value stays 0 after a reset.
	 */
	public synchronized void setmLastActiveMsgTime(long mLastActiveMsgTime) {
		if (getmActiveUnstableChatID() != null) {
			Log.i(TAG, "setmLastActiveMsgTime :" + mLastActiveMsgTime);
			this.mLastActiveMsgTime = mLastActiveMsgTime;
		}
	}

	/**
	 * Rings with the system default ringtone for the given JID.
	 */
	public synchronized void startRing(String incallJid) {

		if (mRinger != null) {
			mRinger.ring(incallJid, Settings.System.DEFAULT_RINGTONE_URI.toString());
		}
	}

	public synchronized void stopRing() {
		if (mRinger != null) {
			mRinger.stopRing();
		}
	}

	/**
	 * Both arguments must be non-null, since they are read before the session check. Domains are
	 * stripped, then the owner key is compared with the hash string of the two local parts joined
	 * in either order. For example, "alice@x" and "bob@x" match when the key equals
	 * Integer.toString("alicebob".hashCode()) or the hash string of "bobalice".
	 */
	public synchronized boolean hasActiveUnstableChat(String fromjid, String tojid) {

		boolean isOur = false;
		if (fromjid.contains("@")) {
			fromjid = fromjid.split("@")[0];
		}
		if (tojid.contains("@")) {
			tojid = tojid.split("@")[0];
		}
		if (getmActiveUnstableChatID() != null) {
			if (getmActiveUnstableChatID_owner().equals(Integer.toString((fromjid + tojid).hashCode())) || getmActiveUnstableChatID_owner().equals(Integer.toString((tojid + fromjid).hashCode()))) {
				isOur = true;
			}

		}
		return isOur;
	}

	/**
	 * Uses the same match as hasActiveUnstableChat, but reports which order matched. If from+to
	 * matches, the result is from's local part on the configured XMPP service; if to+from matches,
	 * it is to's. It returns null with no session or no match.
	 */
	public synchronized String getUnstableChatOwner(String from, String to) {

		String owner = null;
		if (from.contains("@")) {
			from = from.split("@")[0];
		}
		if (to.contains("@")) {
			to = to.split("@")[0];
		}
		if (getmActiveUnstableChatID() != null) {
			if (getmActiveUnstableChatID_owner().equals(Integer.toString((from + to).hashCode()))) {
				owner = from + "@" + AppConfigManager.getInstance().getServer().getXmppServiceName();
			} else if (getmActiveUnstableChatID_owner().equals(Integer.toString((to + from).hashCode()))) {
				owner = to + "@" + AppConfigManager.getInstance().getServer().getXmppServiceName();
			}
		}
		return owner;

	}

	/**
	 * Throws NullPointerException when no session is set; callers here check
	 * getmActiveUnstableChatID first.
	 */
	public synchronized String getmActiveUnstableChatID_owner() {
		return getmActiveUnstableChatID().split("@")[0];
	}

	/**
	 * For a non-null id, the session id is replaced and the inactivity thread is started only if
	 * none is running. For example, "12345" becomes "12345@" followed by the decimal hash of
	 * "12345" and the current time. For null, the fields are reset and each thread is flagged to
	 * stop; each thread exits only when it next checks its flag, after its current sleep.
	 */
	public synchronized void setmActiveUnstableChatID(String id) {

		if (id != null) {

			if (!id.contains("@")) {
				String suffix = Integer.toString(id.hashCode()) + String.valueOf(DateUtil.getCurDateLong());
				mActiveUnstableChatID = id + "@" + suffix;
			} else {
				mActiveUnstableChatID = id;
			}
			if (mOutTimeCheck == null) {
				mOutTimeCheck = new OutTimeCheck();
				mOutTimeCheck.start();
			}

			Log.i(TAG, "set id :" + mActiveUnstableChatID);

		} else {
			mActiveUnstableChatID = null;
			this.setmInviteTime(0);
			this.setRecvRingTime(0);
			setmActiveUnstableChatJID(null);
			mLastActiveMsgTime = 0;
			setAccpeted(false);
			if (mOutTimeCheck != null) {
				mOutTimeCheck.setRun(false);
				mOutTimeCheck = null;
			}
			if (mOutHeartCheck != null) {
				mOutHeartCheck.setRun(false);
				mOutHeartCheck = null;
			}
			if (mCheckTime != null) {
				mCheckTime.setRun(false);
				mCheckTime = null;
			}
		}

	}

	public synchronized String getmActiveUnstableChatID() {
		return mActiveUnstableChatID;
	}

	public synchronized String getmActiveUnstableChatJID() {
		return mActiveUnstableChatJID;
	}

	public synchronized void setmActiveUnstableChatJID(String mActiveUnstableChatJID) {
		this.mActiveUnstableChatJID = mActiveUnstableChatJID;
	}

	public synchronized void setmInviteTime(long inviteTime) {
		this.mInviteTime = inviteTime;
	}

	public synchronized long getmInviteTime() {
		return mInviteTime;
	}

	public synchronized void setRecvRingTime(long RingTime) {
		this.mRecvRing = RingTime;
	}

	public synchronized long getRecvRingTime() {
		return mRecvRing;
	}

	/**
	 * An empty id gives true, and an id other than the current session gives false. For the
	 * current id, no ring time gives true, and a ring within 30000 ms of the invite gives false.
	 * For example, invite 1000 and ring 25000 give 24000, so false; a ring at 40000 leaves true.
	 */
	public synchronized boolean isInviteResponseOutTime(String id) {

		boolean isOut = true;
		if (!StringUtil.empty(id)) {

			if (!id.equals(getmActiveUnstableChatID())) {
				isOut = false;
				Log.i(TAG, "isInviteResponseOutTime check id:" + id + " now id :" + getmActiveUnstableChatID() + " ;not noe id so return false;");
			} else {
				if (getRecvRingTime() == 0) {
					isOut = true;
				} else if (id.equals(getmActiveUnstableChatID()) && getRecvRingTime() - getmInviteTime() <= 30 * 1000) {
					isOut = false;
				}
			}

		}
		return isOut;
	}

	/**
	 * Wakes every 60 seconds and checks for inactivity against mLastActiveMsgTime.
	 */
	class OutTimeCheck extends Thread {

		private volatile boolean isRun = true;
		private int checkCount = 0;

		public boolean isRun() {
			return isRun;
		}

		public void setRun(boolean isRun) {
			this.isRun = isRun;
		}

		@Override
		public void run() {
			super.run();
			// Any exception, including an interrupt during the sleep, ends the thread through the
			// empty catch.
			try {

				while (isRun()) {
					Log.i(TAG, "check out time running");
					Thread.sleep(60 * 1000);
					// A message time of 0 means no traffic yet, and such minutes are counted in
					// checkCount instead.
					if (getmLastActiveMsgTime() != 0 && isRun()) {

						Log.i(TAG, "last msgtime def :" + (System.currentTimeMillis() - getmLastActiveMsgTime()));
						// 300000 ms is the allowed gap; with the last message at t, the check at
						// or after t + 300000 ends the session. The loop keeps running afterwards.
						if (System.currentTimeMillis() - getmLastActiveMsgTime() >= 5 * 60 * 1000) {

							Log.i(TAG, "unstable msg out time");
							NewUnStableChatManager.getIntance().setIsOver(true);
							NewUnStableChatManager.getIntance().deleteAllUnstableMessage();
							// The toast is shown only when the peer is found in the contacts.
							User u = ContacterManager.getInstance().getUserIncontacters(getmActiveUnstableChatJID());
							if (u != null) {
								Log.i(TAG, "show offline toast");
								Intent intent = new Intent(Constant.SHOW_TOAST_ACTION);
								intent.putExtra("toast_content_string_key", ApplicationContext.get().getString(R.string.with) + u.getDisplayName() + ApplicationContext.get().getString(R.string.the) + ApplicationContext.get().getString(R.string.unstablechatcall_state_unstablechatcalling1) + ApplicationContext.get().getString(R.string.has_outtime));
								ApplicationContext.get().sendBroadcast(intent);
							}
							// Control message to the peer carrying the session id as its body,
							// marked as a system message of type destroy_unstatblechat_in with the
							// current time.
							Message msg = new Message(getmActiveUnstableChatJID(), Message.Type.normal);
							msg.setBody(getmActiveUnstableChatID());
							msg.setFrom(ContacterManager.getInstance().getUserMe().getJID());
							msg.setProperty("message.prop.type", "message.prop.type.sys");
							msg.setProperty("message.prop.sys.msgtype", "destroy_unstatblechat_in");
							msg.setProperty("message.prop.time", DateUtil.getFullDate(DateUtil.getCurDateLong()));
							(new SendUnStableChatCtrlMsgHandler(msg)).execute();

						} else {
							Log.i(TAG, "unstable msg not out time");
						}

					} else if (getmLastActiveMsgTime() == 0 && isRun()) {

						// Once checkCount exceeds 5 (six idle checks, about six minutes), each
						// further idle minute sends the toast and destroy message; this branch
						// does not set isOver or clear the store.
						checkCount++;
						if (checkCount > 5) {
							User u = ContacterManager.getInstance().getUserIncontacters(getmActiveUnstableChatJID());
							if (u != null) {
								Log.i(TAG, "show offline toast");
								Intent intent = new Intent(Constant.SHOW_TOAST_ACTION);
								intent.putExtra("toast_content_string_key", ApplicationContext.get().getString(R.string.with) + u.getDisplayName() + ApplicationContext.get().getString(R.string.the) + ApplicationContext.get().getString(R.string.unstablechatcall_state_unstablechatcalling1) + ApplicationContext.get().getString(R.string.has_outtime));

								ApplicationContext.get().sendBroadcast(intent);
							}

							Message msg = new Message(getmActiveUnstableChatJID(), Message.Type.normal);
							msg.setBody(getmActiveUnstableChatID());
							msg.setFrom(ContacterManager.getInstance().getUserMe().getJID());
							msg.setProperty("message.prop.type", "message.prop.type.sys");
							msg.setProperty("message.prop.sys.msgtype", "destroy_unstatblechat_in");
							msg.setProperty("message.prop.time", DateUtil.getFullDate(DateUtil.getCurDateLong()));
							(new SendUnStableChatCtrlMsgHandler(msg)).execute();
						}

					} else {
						Log.i(TAG, "not run or no msg");
					}
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * True pauses CheckTime's deletion scan; it is set by the three session-ending paths and
	 * cleared by the CheckTime constructor.
	 */
	private Boolean isOver = false;
	/**
	 * Seconds a message lives after it is stored before CheckTime deletes it.
	 */
	private int timer_set = 15;
	/**
	 * Only stored and returned by the shown code; startmCheckTime resets it to 4.
	 */
	private int current_select = 4;
	/**
	 * The four time strings below hold DateUtil.getFullDate output; OutHeartCheck sets the send
	 * and receive config times to the same value when it starts.
	 */
	private String mRecvSetTime = null;
	private String mSendSetTime = null;
	private String mRecvConfigTime = null;
	private String mSendConfigTime = null;

	public Boolean getIsOver() {
		return isOver;
	}

	public void setIsOver(Boolean isOver) {
		this.isOver = isOver;
	}

	public int getTimer_set() {
		return timer_set;
	}

	public void setTimer_set(int timer_set) {
		this.timer_set = timer_set;
	}

	public CheckTime getmCheckTime() {
		return mCheckTime;
	}

	public int getCurrent_select() {
		return current_select;
	}

	public void setCurrent_select(int current_select) {
		this.current_select = current_select;
	}

	/**
	 * Alternates between two loops: while isOver it idles in 1-second sleeps, otherwise it scans
	 * the stored messages once a second.
	 */
	class CheckTime extends Thread {
		private volatile boolean isRun = true;
		protected MediaPlayer mMediaPlayer;

		public CheckTime(MediaPlayer mMediaPlayer) {
			this.mMediaPlayer = mMediaPlayer;
			NewUnStableChatManager.getIntance().setIsOver(false);
		}

		@Override
		public void run() {
			while (isRun) {
				while (isRun && NewUnStableChatManager.getIntance().getIsOver()) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				while (isRun && !NewUnStableChatManager.getIntance().getIsOver()) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// The ConcurrentHashMap key view tolerates removals during iteration, and the
					// iterator may or may not see entries added meanwhile.
					for (String id : NewUnStableChatManager.getIntance().getMessagesDate().keySet()) {
						Long mRecvTime = NewUnStableChatManager.getIntance().getRecvTimes().get(id);
						long mCurrentTime = DateUtil.getCurDateLong();
						Log.d(TAG, "mRecvTime :" + mRecvTime);
						Log.d(TAG, "mCurrentTime :" + mCurrentTime);
						// A missing store time is replaced with now, which for a positive
						// timer_set is later than mCurrentTime minus the lifetime, so that message
						// is not deleted on this pass.
						mRecvTime = mRecvTime == null ? DateUtil.getCurDateLong() : mRecvTime;
						// For example, a message stored at 100000 ms with timer_set 15 becomes
						// deletable once the current time reaches 115000.
						if (mRecvTime + timer_set * 1000 <= mCurrentTime) {
							ChatMessage msg = NewUnStableChatManager.getIntance().getMessagesDate().get(id);
							// A store time without a message is a leftover entry and is dropped.
							if (msg == null) {
								NewUnStableChatManager.getIntance().getRecvTimes().remove(id);
								continue;
							}
							// Encrypted unread messages wait while the security key is absent
							if (msg.getSecurity().contains("encryption") && msg.getDir().equals("recv_message") && !AKeyManager.isSecurity() && "unread".equals(msg.getReadStatus())) {
								// Setting the time to now restarts the full countdown, so the
								// message is deleted at least timer_set seconds after this
								// condition stops holding.
								NewUnStableChatManager.getIntance().getRecvTimes().put(id, DateUtil.getCurDateLong());
								continue;
							}

							if (msg.getType().equals("audio") || msg.getType().equals("video")) {
								// Any playback on the shared player postpones deletion of every
								// audio and video message, which is retried on the next pass.
								if (mMediaPlayer.isPlaying()) {
									continue;
								}
							}

							// Removes the store time and the message, then the file flag, and
							// finally posts the event with the removed message object.
							NewUnStableChatManager.getIntance().removeUnstableMessageByUniqueID(id);
							removeFileMsgStatus(id);
							EventBus.getDefault().post(new BurnMsgEvent(msg));

						}
					}

				}
			}
		}

		public boolean isRun() {
			return isRun;
		}

		public void setRun(boolean isRun) {
			this.isRun = isRun;
		}

	}

	public String getmRecvConfigTime() {
		return mRecvConfigTime;
	}

	public void setmRecvConfigTime(String mRecvConfigTime) {
		this.mRecvConfigTime = mRecvConfigTime;
	}

	public String getmSendConfigTime() {
		return mSendConfigTime;
	}

	public void setmSendConfigTime(String mSendConfigTime) {
		this.mSendConfigTime = mSendConfigTime;
	}

	public String getmRecvSetTime() {
		return mRecvSetTime;
	}

	public void setmRecvSetTime(String mRecvSetTime) {
		this.mRecvSetTime = mRecvSetTime;
	}

	public String getmSendSetTime() {
		return mSendSetTime;
	}

	public void setmSendSetTime(String mSendSetTime) {
		this.mSendSetTime = mSendSetTime;
	}

	/**
	 * Sends a heartbeat every 5 seconds and counts ticks on which no heartbeat was flagged as
	 * received.
	 */
	class OutHeartCheck extends Thread {

		private volatile boolean isRun = true;
		private volatile boolean isRecvHeart = false;
		private volatile int count = 0;

		public int getCount() {
			return count;
		}

		public void setCount(int count) {
			this.count = count;
		}

		public boolean isRun() {
			return isRun;
		}

		public void setRun(boolean isRun) {
			this.isRun = isRun;
		}

		public boolean isRecvHeart() {
			return isRecvHeart;
		}

		public void setRecvHeart(boolean isRecvHeart) {
			this.isRecvHeart = isRecvHeart;
		}

		@Override
		public void run() {
			super.run();
			try {

				// Both config times are set to the same formatted DateUtil.getRightTime value
				// before the loop starts.
				String time = DateUtil.getFullDate(DateUtil.getRightTime());
				NewUnStableChatManager.getIntance().setmSendConfigTime(time);
				NewUnStableChatManager.getIntance().setmRecvConfigTime(time);
				while (isRun()) {
					Log.i(TAG, "check heart running");
					// Five consecutive ticks without the flag, about 25 s, push the count to 5.
					// For example, a false flag on ticks 1 to 5 gives counts 1, 2, 3, 4, 5, and
					// the fifth tick ends the session.
					Thread.sleep(5 * 1000);
					Log.i(TAG, "heart msg : " + isRecvHeart());
					if (isRecvHeart()) {
						setCount(0);
					} else {
						setCount(getCount() + 1);
					}
					Log.d(TAG, "count :" + getCount());
					// Ending path: toast, isOver set, store cleared and destroy message sent, then
					// break ends the thread while the field still references it.
					if (getCount() >= 5 && isRun()) {

						Log.i(TAG, "do not recv heart msg");
						Log.i(TAG, "show offline toast");
						Intent intent = new Intent(Constant.SHOW_TOAST_ACTION);

						intent.putExtra("toast_content_string_key", ApplicationContext.get().getString(R.string.unstablechatcall_state_unstablechatcalling1) + ApplicationContext.get().getString(R.string.has_offline));

						ApplicationContext.get().sendBroadcast(intent);
						NewUnStableChatManager.getIntance().setIsOver(true);
						NewUnStableChatManager.getIntance().deleteAllUnstableMessage();
						Message msg = new Message(getmActiveUnstableChatJID(), Message.Type.normal);
						msg.setBody(getmActiveUnstableChatID());
						msg.setFrom(ContacterManager.getInstance().getUserMe().getJID());
						msg.setProperty("message.prop.type", "message.prop.type.sys");
						msg.setProperty("message.prop.sys.msgtype", "destroy_unstatblechat_in");
						msg.setProperty("message.prop.time", DateUtil.getFullDate(DateUtil.getCurDateLong()));
						(new SendUnStableChatCtrlMsgHandler(msg)).execute();
						break;

					} else if (isRun()) {
						Log.i(TAG, "send heart msg");
						Message msg = new Message(getmActiveUnstableChatJID(), Message.Type.normal);
						msg.setBody(getmActiveUnstableChatID());
						msg.setFrom(ContacterManager.getInstance().getUserMe().getJID());
						msg.setProperty("message.prop.type", "message.prop.type.sys");
						msg.setProperty("message.prop.sys.msgtype", "unstablechat_heart");
						msg.setProperty("message.prop.time", DateUtil.getFullDate(DateUtil.getCurDateLong()));
						(new SendUnStableChatCtrlMsgHandler(msg)).execute();

					} else {
						Log.i(TAG, "check heart stop");
					}
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Returns null for an empty map or an unknown id.
	 */
	public String getFileMsgStatus(String uniqueId) {
		if (fileMsgStatus == null || fileMsgStatus.isEmpty()) {
			return null;
		}
		return fileMsgStatus.get(uniqueId);
	}

	/**
	 * Overwrites any existing flag for the id.
	 */
	public void updateFileMsgStatus(String uniqueId, String flag) {
		if (fileMsgStatus == null) {
			fileMsgStatus = new HashMap<String, String>();
		}
		fileMsgStatus.put(uniqueId, flag);
	}

	public void removeFileMsgStatus(String uniqueId) {
		if (fileMsgStatus != null && !fileMsgStatus.isEmpty()) {
			fileMsgStatus.remove(uniqueId);
		}
	}



	/**
	 * Static and created lazily by the getters below; messages is keyed by unique id and recvTimes
	 * holds each message's store time in ms.
	 */
	public static Map<String, ChatMessage> messages;
	public static Map<String, Long> recvTimes;

	/**
	 * A ConcurrentHashMap lets CheckTime iterate the keys while other calls remove entries.
	 */
	public Map<String, ChatMessage> getMessagesDate() {
		if (messages == null) {
			messages = new ConcurrentHashMap<String, ChatMessage>();
		}
		return messages;

	}

	/**
	 * Each single get, put or remove on this wrapper is synchronized on the map.
	 */
	public Map<String, Long> getRecvTimes() {
		if (recvTimes == null) {
			recvTimes = Collections.synchronizedMap(new HashMap<String, Long>());
		}
		return recvTimes;
	}

	/**
	 * Clears store times and messages, then restarts the id sequence at 0.
	 */
	public void deleteAllUnstableMessage() {
		getRecvTimes().clear();
		getMessagesDate().clear();
		ID = 0;

	}

	/**
	 * Records now as the start of the message's CheckTime countdown, then stores it under a new
	 * sequence id and returns that id. A duplicate unique id replaces the earlier message,
	 * restarts its countdown and gets a fresh id.
	 */
	public long saveUnstableMessage(ChatMessage item) {
		getRecvTimes().put(item.getUniqueId(), DateUtil.getCurDateLong());
		return saveUnStableIMMessage(item);
	}



	public void removeUnstableMessageByUniqueID(String uniqueID) {
		getRecvTimes().remove(uniqueID);
		deleteUnstableIMMessageByUniqueID(uniqueID);
	}



	public Long getRecvTimeByUniqueID(String uniqueID) {
		return getRecvTimes().get(uniqueID);
	}



	/**
	 * The id is set as a decimal string; the value returned is the one before the increment, so
	 * the first save after a clear returns 0.
	 */
	private long saveUnStableIMMessage(ChatMessage contact) {
		long id = generateId();
		contact.setId(id + "");
		getMessagesDate().put(contact.getUniqueId(), contact);
		return id;

	}

	private long generateId() {
		return ID++;
	}

	private void deleteUnstableIMMessageByUniqueID(String uniqueID) {

		getMessagesDate().remove(uniqueID);
	}

	/**
	 * Only replaces a message already stored under the same unique id; unknown ids are ignored and
	 * the store time is untouched.
	 */
	public void updateUnStableIMMessage(ChatMessage message) {
		if (getMessagesDate().get(message.getUniqueId()) != null) {
			getMessagesDate().put(message.getUniqueId(), message);
		}
	}

	/**
	 * Changes the stored object in place and returns it, or logs and returns null when the id is
	 * absent.
	 */
	public ChatMessage updateReadStatusByUniqueID(String uniqueid, String readstatus) {

		ChatMessage message = getMessagesDate().get(uniqueid);
		if (message != null) {
			message.setReadStatus(readstatus);
		} else {
			Log.e(TAG, "get message from map is null");
		}
		return message;

	}

	/**
	 * Scans the stored values by their own unique id; the first match gets the new status and is
	 * returned, otherwise the result is null.
	 */
	public ChatMessage updateSendStatus(String uniqueId, String status) {
		ChatMessage message = null;

		Set<Map.Entry<String, ChatMessage>> set = getMessagesDate().entrySet();

		Iterator<Map.Entry<String, ChatMessage>> it = set.iterator();

		while (it.hasNext()) {
			Map.Entry<String, ChatMessage> entry = it.next();
			if (entry.getValue().getUniqueId().equals(uniqueId)) {

				entry.getValue().setStatus(status);
				message = entry.getValue();
				break;

			}

		}

		return message;

	}

	/**
	 * Counts every stored message; userjid is not used.
	 */
	public int getUnStableMsgCount(String userjid) {
		return getMessagesDate().size();

	}


	/**
	 * Counts only received messages whose read status is "unread".
	 */
	public int getUnreadCount() {
		int count = 0;
		Set<Map.Entry<String, ChatMessage>> set = getMessagesDate().entrySet();

		Iterator<Map.Entry<String, ChatMessage>> it = set.iterator();

		while (it.hasNext()) {
			Map.Entry<String, ChatMessage> entry = it.next();
			if ("recv_message".equals(entry.getValue().getDir())) {
				if ("unread".equals(entry.getValue().getReadStatus())) {
					count++;
				}
			}
		}

		return count;

	}

	

	/**
	 * Filters on read status alone; userJid is not used, and a stored message with a null read
	 * status makes equals throw.
	 */
	public int getUnStableMsgCountByWithAndReadStatus(String userJid, String readstates) {

		int count = 0;

		Set<Map.Entry<String, ChatMessage>> set = getMessagesDate().entrySet();

		Iterator<Map.Entry<String, ChatMessage>> it = set.iterator();

		while (it.hasNext()) {
			Map.Entry<String, ChatMessage> entry = it.next();
			if (entry.getValue().getReadStatus().equals(readstates)) {
				count++;
			}

		}
		return count;

	}

	/**
	 * Ordered by the id given at save, compared numerically.
	 */
	public List<ChatMessage> getUnStableMessageList(final String from) {

		// The from argument is not used; all stored messages are returned.
		List<ChatMessage> message = new ArrayList<ChatMessage>();



		List<Map.Entry<String, ChatMessage>> list = new ArrayList<Map.Entry<String, ChatMessage>>(getMessagesDate().entrySet());
		Collections.sort(list, new Comparator<Map.Entry<String, ChatMessage>>() {

			@Override
			public int compare(Map.Entry<String, ChatMessage> first,
							   Map.Entry<String, ChatMessage> second) {
				String a = first.getValue().getId();
				String b = second.getValue().getId();
				// A shorter decimal id sorts first, so "9" precedes "10"; ids of equal length
				// compare character by character, which matches numeric order.
				if (a.length() != b.length()) {
					return a.length() - b.length();
				}
				return (a.compareTo(b));
			}
		});
		Iterator<Map.Entry<String, ChatMessage>> it = list.iterator();
		while (it.hasNext()) {
			Map.Entry<String, ChatMessage> mapping = it.next();

			message.add(mapping.getValue());

		}

		return message;

	}



	/**
	 * Throws NullPointerException for an unknown id, unlike getUnstableMessageByUniqueID, which
	 * returns null.
	 */
	public String getReadStatusByUniqueID(String uniqueid) {

		return getMessagesDate().get(uniqueid).getReadStatus();

	}



	public ChatMessage getUnstableMessageByUniqueID(String uniqueid) {
		return getMessagesDate().get(uniqueid);

	}


}
