/*
 * Provides the shared behaviour of the app's chat screens; subclasses supply the list refresh,
 * title, avatar, audio-stop and unread-count hooks. Messages for the current peer are loaded into
 * mMessagePool and laid out as mChatItems, a list bracketed by a header item and a bottom item
 * that the adapter renders. A send builds a ChatMessage, stores it to get a database id, hands it
 * on by broadcast or event, and splices it in before the bottom item. Incoming updates arrive
 * through two broadcast receivers and EventBus handlers, which replace, add or remove single items
 * or force a full reload. The class also runs press-and-hold voice recording, the burn-mode popup,
 * the long-press message menu, secure-mode switching, and card lookups that search on a background
 * thread and open a profile on the main thread.
 */
package com.view.asim.activity.im;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.os.RemoteException;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;
import com.view.asim.R;
import com.view.asim.activity.ActivitySupport;
import com.view.asim.activity.AsimApplication;
import com.view.asim.activity.settings.PasscodeActivity;
import com.view.asim.activity.settings.SecuritySettingActivity;
import com.view.asim.comm.ApplicationContext;
import com.view.asim.comm.Constant;
import com.view.asim.dbg.Log;
import com.view.asim.event.BurnMsgEvent;
import com.view.asim.event.ComputeUnreadCountEvent;
import com.view.asim.event.RecreateChatActivity;
import com.view.asim.event.RefreshChatAKeyStatusEvent;
import com.view.asim.event.RefreshMessageEvent;
import com.view.asim.event.RefreshUserAvatorEvent;
import com.view.asim.event.SendCardEvent;
import com.view.asim.event.StartUGSearchEvent;
import com.view.asim.event.UGSearchFinishEvent;
import com.view.asim.listener.MessageClickListener;
import com.view.asim.manager.AKeyManager;
import com.view.asim.manager.AppConfigManager;
import com.view.asim.manager.ContacterManager;
import com.view.asim.manager.GroupManager;
import com.view.asim.manager.MessageManager;
import com.view.asim.manager.NewUnStableChatManager;
import com.view.asim.manager.NoticeManager;
import com.view.asim.manager.XmppConnectionManager;
import com.view.asim.model.Attachment;
import com.view.asim.model.ChatMessage;
import com.view.asim.model.ChatMessageItem;
import com.view.asim.model.ChatMessageSorter;
import com.view.asim.model.ChatTimeStamp;
import com.view.asim.model.CustomerService;
import com.view.asim.model.Group;
import com.view.asim.model.IMMessage;
import com.view.asim.model.MsgLongClickMenuItem;
import com.view.asim.model.UnStableCallInfo;
import com.view.asim.model.User;
import com.view.asim.receiver.UnStableChatStatusReceiver;
import com.view.asim.service.AsimCoreService;
import com.view.asim.service.IAsimCoreService;
import com.view.asim.sip.api.ISipService;
import com.view.asim.sip.api.SipManager;
import com.view.asim.task.ActivateAKeyPasscodeTask;
import com.view.asim.task.DeactivateAKeyPasscodeTask;
import com.view.asim.utils.AkeyChatUtils;
import com.view.asim.utils.ConvertToUtils;
import com.view.asim.utils.DateUtil;
import com.view.asim.utils.FileUtil;
import com.view.asim.utils.SoundMeter;
import com.view.asim.utils.StringUtil;
import com.view.asim.utils.SystemTool;
import com.view.asim.view.FaceRelativeLayout;
import com.view.asim.view.FloatActionButton;
import com.view.asim.view.MessageListAdapter;
import com.view.asim.view.PullDownList;
import com.view.asim.worker.AccurateResultListener;
import com.view.asim.worker.CommonResultListener;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class AChatActivity extends ActivitySupport implements
		SensorEventListener {
	private static final String TAG = "AChatActivity";
	public static final String MESSAGE_TYPE = "message_type";
	public static final String MESSAGE_FORWARDING = "message_forwarding";
	/**
	 * Milliseconds between amplitude polls while recording. The same value is reused as the delay
	 * before the list is scrolled to the bottom after a send or refresh.
	 */
	private static final int POLL_INTERVAL = 300;
	/**
	 * Messages currently loaded for this chat, keyed by database id. Because it is a
	 * LinkedHashMap, iteration follows insertion order, and putting an existing key again keeps
	 * that entry's old place. The map is created in onCreate, and getMessages throws if it is
	 * still null.
	 */
	private Map<String, ChatMessage> mMessagePool = null;
	protected Group mGroup = null;
	protected User mUser = null;
	protected String mChatType = null;
	protected ImageView voiceRecordBtn = null;
	protected Handler mHandler = new Handler();
	protected boolean isLoad = true;
	protected boolean isSendGroup = false;
	protected boolean aukeyAudio = false;
	protected boolean isErrorForAudio = false;
	protected boolean isPause = false;
	protected boolean isTouchDown = false;
	protected long touchDownTime = 0;
	protected int unreadCountNum = 0;
	protected String unstableChatOwner;
	/**
	 * Runs on mHandler every POLL_INTERVAL while the meter reports that recording has started,
	 * feeding the amplitude to updateDisplay. It stops rescheduling itself once recording ends,
	 * and StopRecordTask also removes any pending run.
	 */
	protected Runnable mPollTask = new Runnable() {
		public void run() {
			if ((mSensor != null) && (mSensor.isRecordStarting())) {
				double amp = mSensor.getAmplitude();
				updateDisplay(amp);
				mHandler.postDelayed(mPollTask, POLL_INTERVAL);
			} else
				Log.d(TAG, "Recoding is stopped, stop mPollTask");
		}
	};
	protected static ConnectivityManager connectmanager;
	protected static NetworkInfo info;
	/**
	 * Page size for the pull-down paging arithmetic in loadMoreMessage.
	 */
	protected static int pageSize = 50;
	protected static Uri tempuri = null;

	/**
	 * Recording state used by the touch handling: 1 means idle and 2 means a long press has
	 * started recording. Only ACTION_UP with flag 2 stops or cancels a recording, and
	 * StartRecordTask shows the recording UI only if flag is still 2.
	 */
	protected int flag = 1;
	private boolean isShort = false;
	protected MediaPlayer mMediaPlayer = new MediaPlayer();
	protected boolean playAudioNow = false;
	protected InputMethodManager mImm;
	protected Sensor mProximitySensor;
	protected SensorManager mSensorManager;
	protected ClipboardManager mClipMan = null;
	protected MessageListAdapter adapter = null;
	/**
	 * Rows shown by the adapter. initChatItems leaves it as a header then a bottom item, and every
	 * insert goes at size() - 1 so new messages land just above the bottom item.
	 */
	protected List<ChatMessageItem> mChatItems = null;
	protected EditText messageInput = null;
	protected ImageView messageSendBtn = null;
	protected FloatActionButton mAkeyOnlineImg = null;
	protected ImageView destroyBtn = null;
	protected View addImgView = null;
	protected View addVideoView = null;
	protected View takePictureView = null;
	protected View voiceCallView = null;
	protected View addFileView = null;
	protected View addVCardView = null;
	protected ChatMessage mForwardMsg = null;
	protected File mTempCaptureImgFile = null;
	protected boolean pauseOnScroll = false;
	protected boolean pauseOnFling = true;
	protected int mCurrentPosition = 0;
	/**
	 * onKeyDown swallows the back key while this is set, so back does nothing while the record
	 * button is held.
	 */
	protected boolean keydownoff = false;// 录音时禁止其他监听，触摸等
	protected FaceRelativeLayout faceLayout;
	protected TextView titleBack;
	/**
	 * startVoiceT is taken when recording actually starts and endVoiceT on release; their
	 * difference in whole seconds becomes the voice message length.
	 */
	private long endVoiceT;
	private long startVoiceT;
	/**
	 * Holds the ACTION_DOWN time and is then overwritten on ACTION_UP with the press duration,
	 * which dispatchTouchEvent compares against 550 ms.
	 */
	private long intervaltime;
	protected long mClickTime;
	protected ImageView timerset; // 销毁
	protected boolean mIsOnDestory = false;
	/**
	 * Attention flag passed with voice and card sends; when it equals "attention", the send path
	 * reloads the whole pool instead of appending one row. It is saved and restored with the
	 * instance state.
	 */
	protected String mBlackboardSwitch = "";
	protected int mCurrentMsgCount = 0;
	/**
	 * Sender filter for the "only watch this person" view; isOnlyWatchSomeGuysMsg treats it as
	 * active only when it is longer than 4 characters.
	 */
	protected String mCurUserMsg = null;
	protected TextView mSomeBodyAtTxt;
	protected ImageView img1;
	protected LinearLayout voice_rcd_hint_rcding;
	protected LinearLayout voice_rcd_hint_loading;
	protected LinearLayout voice_rcd_hint_tooshort;
	protected LinearLayout del_re;
	protected ImageView sc_img1;
	protected ISipService service;
	protected String voiceName;
	protected View rcChat_popup;
	protected ImageView volume;
	protected AudioManager audioManager;
	protected AnimationDrawable volumeIcon;
	protected String audioNowUrl;
	protected SoundMeter mSensor;
	protected RelativeLayout timerSetLayout;
	protected TextView timerShowText;
	protected TextView timerSetText;
	protected PullDownList mGeneralListView;
	protected View voiceView;
	protected boolean mCanSendAudio = true;
	protected boolean mIsFirstCome = true;
	/**
	 * mCurrentPage is advanced by the pull-down refresh and recomputed from the pool size in
	 * loadMoreMessage; mLoadMsgCount holds the size of the last fetched list, and 0 makes
	 * loadMoreMessage return without loading.
	 */
	protected int mCurrentPage = 1;
	protected int mLoadMsgCount = -1;

	/**
	 * Pull-down on the list asks for an older page: it bumps the page counter and snapshots the
	 * current adapter count before the subclass reloads, so the subclass can tell how many rows
	 * were added.
	 */
	protected PullDownList.OnPDListListener mPullDownListener = new PullDownList.OnPDListListener() {
		@Override
		public void onRefresh() {
			mCurrentPage++;
			mCurrentMsgCount = adapter.getCount();
			refreshMessageViewAfterLoadMore();
		}

		@Override
		public void upDrag(int fp, int ep) {
		}

		@Override
		public void downDrag(int fp, int ep) {
		}
	};

	private void setUnStableOwner(String unStableChatOwner) {
		this.unstableChatOwner = unStableChatOwner;
	}

	/**
	 * Lets the image loader pause during scroll or fling while still forwarding every scroll
	 * callback to the pull-down list, which needs them to detect the pull gesture.
	 */
	protected class ListViewScrollListener extends PauseOnScrollListener {

		public ListViewScrollListener(ImageLoader imageLoader,
				boolean pauseOnScroll, boolean pauseOnFling) {
			super(imageLoader, pauseOnScroll, pauseOnFling);
		}

		public ListViewScrollListener(ImageLoader imageLoader,
				boolean pauseOnScroll, boolean pauseOnFling,
				AbsListView.OnScrollListener customListener) {
			super(imageLoader, pauseOnScroll, pauseOnFling, customListener);
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			super.onScrollStateChanged(view, scrollState);
			mGeneralListView.onScrollStateChanged(view, scrollState);
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			super.onScroll(view, firstVisibleItem, visibleItemCount,
					totalItemCount);
			mGeneralListView.onScroll(view, firstVisibleItem, visibleItemCount,
					totalItemCount);
		}
	}

	/**
	 * Holds the SIP service binder. TouchDownRunnable asks it whether a call is active before
	 * recording; it stays null until the bind completes and again after a disconnect.
	 */
	protected ServiceConnection connection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder binder) {
			service = ISipService.Stub.asInterface(binder);
		}

		public void onServiceDisconnected(ComponentName name) {
			service = null;
		}
	};

	/**
	 * masimcoreServiceConnected becomes true on the first connect and is not reset on disconnect;
	 * asimcoreservice itself goes back to null.
	 */
	protected IAsimCoreService asimcoreservice = null;
	protected boolean masimcoreServiceConnected = false;
	protected ServiceConnection asimcoreconnection = new ServiceConnection() {
		public void onServiceDisconnected(ComponentName name) {
			asimcoreservice = null;
		}

		public void onServiceConnected(ComponentName className, IBinder service) {
			Log.i(TAG, "connect asimcoreservice  OK");
			asimcoreservice = IAsimCoreService.Stub.asInterface(service);
			masimcoreServiceConnected = true;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before any content is set, so this
		// comes straight after super.onCreate and before a subclass can call setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Resolves the chat type, peer user or group and unstable owner from the intent. It
		// finishes the activity when the peer cannot be found, but onCreate still goes on with the
		// bindings and registrations below.
		initByIntentData();

		Intent serviceIntent = new Intent(SipManager.INTENT_SIP_SERVICE);
		serviceIntent.setPackage(getPackageName());
		// Binding is asynchronous, so service and asimcoreservice are null until the
		// ServiceConnection callbacks run.
		AkeyChatUtils.bindSipServiceForActivity(serviceIntent, this,
				connection, 1);

		Intent asimcoreserviceIntent = new Intent();
		asimcoreserviceIntent.setClass(context, AsimCoreService.class);
		asimcoreserviceIntent.setPackage(getPackageName());
		this.bindService(asimcoreserviceIntent, asimcoreconnection,
				Context.BIND_AUTO_CREATE);

		// The pool must exist before registerEvent, because EventBus handlers such as
		// onEventMainThread(RefreshMessageEvent) write into it as soon as they are registered.
		mMessagePool = new LinkedHashMap<String, ChatMessage>();

		registerEvent();

		// These actions stay registered from create to destroy, so a deleted contact, an ended
		// unstable call or a screen-off still closes this chat while it is in the background;
		// onDestroy unregisters them.
		IntentFilter otherfilter = new IntentFilter();
		otherfilter.addAction(Constant.ROSTER_DELETED);
		otherfilter.addAction(Constant.UNSTABLECHAT_CALL_STATE);
		otherfilter.addAction(Constant.ABKEY_STATUS_UPDATE);
		otherfilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		otherfilter.addAction(Intent.ACTION_SCREEN_OFF);
		registerReceiver(otherReceiver, otherfilter);

	}

	@Override
	protected void onPause() {
		super.onPause();
		try {
			// Pairs with the registerReceiver in onResume, so send results and refresh requests
			// are handled only while the screen is in the foreground.
			unregisterReceiver(receiver);
			if (popupWindow != null) {
				if (popupWindow.isShowing()) {
					popupWindow.dismiss();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// When the screen was opened from a notification, the four kinds of pending notification
		// are cleared.
		if (getIntent() != null
				&& getIntent().getBooleanExtra(
						"notice_content_intent_flag", false)) {
			NoticeManager.getInstance().clearMessageNotify();
			NoticeManager.getInstance().clearUnstableMessageNotify();
			NoticeManager.getInstance().clearFriendMessageNotify();
			NoticeManager.getInstance().clearRosterMessageNotify();
		}
		// If the clipboard is empty, the text that onStop saved under "clip" in the "clip_board"
		// preferences is restored; onStop clears the system clipboard whenever the screen is
		// hidden.
		mClipMan = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		SharedPreferences clipBoard = getSharedPreferences("clip_board",
				MODE_PRIVATE);
		if (!mClipMan.hasText()) {
			mClipMan.setText(clipBoard.getString("clip", ""));
		}
		AKeyManager.getInstance().noWorkAKeySendScanMessage();

		// init some callback receivers
		IntentFilter filter = new IntentFilter();
		// Foreground-only actions: send results, control messages, list positioning, refresh
		// requests and remote-destroy commands. onPause unregisters them.
		filter.addAction(Constant.SEND_MESSAGE_RESULT_ACTION);
		filter.addAction(Constant.NEW_CTRL_MESSAGE_ACTION);
		filter.addAction(Constant.POSITIONING_MSG_LISTVIEW);
		filter.addAction(Constant.RECV_REQUEST_MSG_REFRESH_ACTION);
		filter.addAction(Constant.RECV_DESTROY_MSG_CMD_DEL_ACTION);
		filter.addAction(Constant.RECV_DESTROY_UNSTABLECHAT_CMD_DEL_ACTION);
		filter.addAction(Constant.RECV_REQUEST_CONTACTS_REFRESH_ACTION);
		this.registerReceiver(receiver, filter);
		// Clears a recording lock left over from an interrupted press, so the back key works again
		// after returning to the screen.
		keydownoff = false;
		AKeyManager.getInstance().checkDefaultASKey(true);
		// Re-reads the chat type from the intent if the field has been cleared.
		if (mChatType == null) {
			Log.i(TAG, "mChatType is GCed");
			mChatType = getIntent()
					.getStringExtra("message.prop.chattype");
		}
		// The peer and the unstable owner are re-read on every resume. Either one missing closes
		// the screen, so this check also applies to a single chat whose intent carries no
		// "unstable.key".
		String jid = getIntent().getStringExtra("aim_user");
		mUser = ContacterManager.getInstance().getUserIncontacters(jid);
		unstableChatOwner = getIntent().getStringExtra(
				"unstable.key");
		if (mUser == null || unstableChatOwner == null) {
			Log.e(TAG, "user is null at chat activity");
			this.finish();
		}
		isLoad = true;
	}

	@Override
	public void onDestroy() {
		try {
			this.unbindService(asimcoreconnection);
			AkeyChatUtils.unbindSipServiceForActivity(this, connection);
			this.unregisterReceiver(otherReceiver);
			unregisterEvent();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			super.onDestroy();
		}
	}

	/**
	 * Scrolls after delayTime so the adapter has laid out new rows first. getChildAt(0) is null
	 * while the list has no children; the resulting exception is caught and only logged.
	 */
	protected void pushUpListView(long delayTime) {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				try {
					int current = mGeneralListView.getFirstVisiblePosition();
					int count = adapter.getCount();
					// The first visible position normally stays below count, so the usual result
					// is the else branch, which selects position count and lands on the bottom
					// row.
					if (count > 1 && current > count - 1) {
						mGeneralListView.setSelectionFromTop(current + 1,
								mGeneralListView.getChildAt(0).getTop());
						Log.i(TAG, "position message listview not to bottom");
					} else {
						mGeneralListView.setSelectionFromTop(count,
								mGeneralListView.getChildAt(0).getTop());
						Log.i(TAG, "position message listview to bottom");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, delayTime);

	}

	/**
	 * Reloads the whole pool from the unstable-chat store for getWith(). It only fills
	 * mMessagePool; the caller must still rebuild the visible rows. needToBottom is not read here.
	 */
	protected void refreshMessage(boolean needToBottom) {
		Log.d(TAG, "refresh msg pool start on: " + DateUtil.getCurDateStr());
		if (MessageManager.getInstance() == null) {
			Log.w(TAG, "MessageManager instance null");
			return;
		}
		List<ChatMessage> messages = null;
		messages = NewUnStableChatManager.getIntance().getUnStableMessageList(
				getWith());

		// The pool is cleared before the null check, so a failed fetch leaves an empty pool rather
		// than stale messages.
		mMessagePool.clear();

		if (messages == null) {
			Log.i(TAG, "messages is null,some error happened,pls check it,with:"
					+ getWith() + ",unstle:" + unstableChatOwner);
			messages = new ArrayList<ChatMessage>();
		}
		int msgCount = messages.size();
		for (int i = 0; i < msgCount; i++) {
			ChatMessage msg = messages.get(i);
			// isSkipThisMessage may also delete a broken received message from the database, so
			// one reload can shrink stored history.
			if (isSkipThisMessage(msg))
				continue;
			mMessagePool.put(msg.getId(), msg);
		}

		// The raw fetch size, counting skipped messages, is what later makes loadMoreMessage stop
		// once it reaches 0.
		mLoadMsgCount = messages.size();

		prepareUnreadCountNumData();
		Log.d(TAG, "refresh msg pool end on: " + DateUtil.getCurDateStr()
				+ ",msg-pool-size:" + mMessagePool.size());
	}

	/**
	 * Rebuilds the pool from the same full unstable-chat list and derives the page from the
	 * resulting pool size. It returns false only when MessageManager is missing or the previous
	 * fetch returned nothing.
	 */
	protected boolean loadMoreMessage() {
		boolean loaded = false;

		Log.d(TAG, "before load more , mCurrentPage" + mCurrentPage);
		if (MessageManager.getInstance() == null) {
			Log.d(TAG, "MessageManager instance null");
			return loaded;
		}
		// A previous fetch of zero messages means there is nothing older to load.
		if (mLoadMsgCount == 0) {
			Log.d(TAG, "no more message,so return directly.");
			return loaded;
		}
		mMessagePool.clear();
		Log.d(TAG, "refresh msg pool unstable owner : " + unstableChatOwner);
		List<ChatMessage> messages = NewUnStableChatManager.getIntance()
				.getUnStableMessageList(getWith());
		if (messages == null) {
			messages = new ArrayList<ChatMessage>();
		}

		Log.d(TAG, "refresh msg pool unstable msg size : " + messages.size());

		int msgCount = messages.size();
		for (int i = 0; i < msgCount; i++) {
			ChatMessage msg = messages.get(i);
			// Same validity rule as isSkipThisMessage, but here invalid received rows are only
			// skipped and logged, not deleted, and the encryption filter is not applied.
			if (msg.getDir().equals("recv_message")
					&& !msg.getSecurity().equals(
							"raw_encryption")) {
				if (msg.getStatus().equals(
						"error")
						|| (msg.isMultiMediaMessage() && msg.getAttachment() == null)) {
					// 跳过数据库中出错或缺少附件的异常消息
					Log.w(TAG, "message invalid in DB:" + msg);
					continue;
				}
			}
			mMessagePool.put(msg.getId(), msg);
		}

		// Pages are rounded up. For example, 120 pooled messages give 120 % 50 = 20, so the page
		// is 120 / 50 + 1 = 3; 100 messages give exactly 2; an empty pool gives 0.
		mLoadMsgCount = msgCount;
		if ((mMessagePool.size() % pageSize) != 0) {
			mCurrentPage = mMessagePool.size() / pageSize + 1;
		} else {
			mCurrentPage = mMessagePool.size() / pageSize;
		}

		configPullDownListener();

		Log.d(TAG, "after load more , mCurrentPage:" + mCurrentPage
				+ ",mLoadMsgCount:" + mLoadMsgCount);
		loaded = true;
		return loaded;
	}

	protected abstract void refreshMessageView(boolean needToBottom);

	protected abstract void refreshMessageViewAfterLoadMore();

	protected void configPullDownListener() {// 拉动显示
		if (adapter != null && mGeneralListView == null) {
		}
	}

	/**
	 * Header and bottom rows carry an empty value. Position lookups and the unread scans skip them
	 * by type, and inserts go just before the bottom row.
	 */
	protected ChatMessageItem createChatMessageHeaderItem() {
		ChatMessageItem item = new ChatMessageItem();
		item.setType("header");
		item.setValue("");
		return item;
	}

	protected ChatMessageItem createChatMessageBottomItem() {
		ChatMessageItem item = new ChatMessageItem();
		item.setType("bottom");
		item.setValue("");
		return item;
	}

	/**
	 * Builds a timestamp separator row. removeOneMessage drops such a row when the message below
	 * it is removed and nothing but another separator or the bottom follows.
	 */
	protected ChatMessageItem createChatMessageItem(String timeStr,
			long timeLong) {
		ChatMessageItem item = new ChatMessageItem();
		ChatTimeStamp timeStamp = new ChatTimeStamp();
		timeStamp.timeStampStr = timeStr;
		timeStamp.timeStampLong = timeLong;
		item.setType("time");
		item.setValue(timeStamp);
		return item;
	}

	protected ChatMessageItem createChatMessageItem() {
		ChatMessageItem item = new ChatMessageItem();
		item.setType("header");
		item.setValue("");
		return item;
	}

	/**
	 * Message rows take the message's own type (text, image, audio and so on) as the row type,
	 * which the adapter and getAllImageMessage use to pick messages out.
	 */
	protected ChatMessageItem createChatMessageItem(ChatMessage msg) {
		ChatMessageItem item = new ChatMessageItem();
		item.setType(msg.getType());
		item.setValue(msg);
		return item;
	}

	/**
	 * Group chats encrypt only when the group is marked secure and the key mode is not "stop".
	 * Single and unstable chats encrypt unless the peer is a customer-service account, has no
	 * binding id, or the mode is "stop".
	 */
	protected boolean needEncryption() {
		boolean encrypt = true;
		if (mChatType.equals("group")) {
			if (!mGroup.isSecurity()
					|| AKeyManager.getInstance().getSecMode()
							.equals("stop")) {
				encrypt = false;
			}
		} else {
			String userBindingId = mUser.getBindingID();
			boolean isAssistant = CustomerService
					.isCustomerServiceJid(mUser.getJID());
			if (isAssistant || userBindingId==null|| userBindingId.length()==0|| AKeyManager.getInstance().getSecMode()
							.equals("stop")) {
				encrypt = false;
			}
		}
		return encrypt;
	}

	/**
	 * Encrypted messages are displayed only while the key's security mode is not "stop";
	 * isDonotDisplayMessage and getUnStableMessages rely on this.
	 */
	protected boolean needShowEncryption() {
		return !AKeyManager.getInstance().getSecMode()
				.equals("stop");
	}

	protected boolean mMessagePoolisEmpty() {
		return mMessagePool.isEmpty();
	}

	/**
	 * Returns pooled messages in pool order, dropping null entries and anything
	 * isDonotDisplayMessage hides. Despite the log text, it does not sort.
	 */
	protected List<ChatMessage> getMessages() {
		Log.i(TAG, "get all messages(update status and sort) start on "
				+ DateUtil.getCurDateStr());
		if (mMessagePool == null)
			throw new RuntimeException("message pool is null");
		List<ChatMessage> msgList = new ArrayList<ChatMessage>();
		Iterator<String> keys = mMessagePool.keySet().iterator();
		while (keys.hasNext()) {
			String key = keys.next();
			ChatMessage m = mMessagePool.get(key);
			if (m == null) {
				Log.w(TAG, "msg is null");
				continue;
			}
			if (isDonotDisplayMessage(m)) {
				continue;
			}
			msgList.add(m);
		}

		Log.i(TAG, "sort all msg end " + DateUtil.getCurDateStr());
		return msgList;
	}

	/**
	 * Builds the sorted list for the unstable view. Along the way it marks eligible unread
	 * messages as read, in memory and in storage, triggers an unread recount, and may send read
	 * receipts for the messages it just marked.
	 */
	protected List<ChatMessage> getUnStableMessages() {
		Log.i(TAG, "get all unstable messages(update status and sort) start on "
				+ DateUtil.getCurDateStr());
		boolean needEncr = needShowEncryption();
		if (mMessagePool == null)
			throw new RuntimeException("message pool is null");
		List<ChatMessage> msgList = new ArrayList<ChatMessage>();
		Iterator<String> keys = mMessagePool.keySet().iterator();
		ArrayList<String> newReadMsgList = new ArrayList<String>();
		while (keys.hasNext()) {
			String key = keys.next();
			ChatMessage m = mMessagePool.get(key);
			// With security off, any message whose security string contains "encryption", which
			// includes "raw_encryption", is left out before read marking, so hidden messages stay
			// unread.
			if ((!needEncr && m.getSecurity().contains("encryption"))
					|| (!needEncr && m.getSecurity().equals(
							"raw_encryption"))) {
				continue;
			}
			// A message is marked read here only if it is unread, not burn-after-read, not audio,
			// video or file, and this peer is the app's current chat user. Burn and media messages
			// get their read status elsewhere.
			if (m.getReadStatus().equals("unread")) {
				if (!"burn_after_read".equals(m.getDestroy())) {
					if (getWith().equals(AsimApplication.getmCurrentChatUser())) {
						if (!m.getType().equals("audio")
								&& !m.getType().equals(
										"video")) {
							if (!"file".equals(m.getType())){
								m.setReadStatus("read");
								NewUnStableChatManager.getIntance()
										.updateReadStatusByUniqueID(
												m.getUniqueId(), 
												"read");
								newReadMsgList.add(m.getUniqueId());}
						}
					}
				}
			}
			if (isSkipThisMessage(m))
				continue;
			msgList.add(m);
		}

		// Sorting is applied only here; the pool itself stays in insertion order.
		Collections.sort(msgList, new ChatMessageSorter());
		
		EventBus.getDefault().post(new ComputeUnreadCountEvent(getWith()));
		// Receipts are broadcast only for unstable chats with the privacy switch on, and only for
		// the unique ids marked read in this pass.
		if (newReadMsgList.size() > 0
				&& this.mChatType.equals("unstable")
				&& AppConfigManager.getInstance()
						.getPrivacyRecvAndReadSwitch()) {
			Intent intent = new Intent();
			intent.setAction(Constant.READ_RECEIPTS_ACTION);
			intent.putExtra("immessage.receipts.key.peer",
					mUser.getJID());
			intent.putExtra("message.prop.type.chat",
					"unstable");
			intent.putStringArrayListExtra(
					"immessage.receipts.key.messages", newReadMsgList);
			sendBroadcast(intent);
		}
		Log.i(TAG, "sort all msg end " + DateUtil.getCurDateStr());

		return msgList;
	}

	/**
	 * Sends a text message: builds it as already read and outgoing, stamps the corrected clock
	 * time, saves it to get an id, broadcasts it for delivery and appends it to the list.
	 * needBottom and attention are not read.
	 */
	protected void sendMessage(String messageContent, String destroy,
			boolean needBottom, String attention) throws Exception {
		ChatMessage newMessage = new ChatMessage();
		boolean needEncr = needEncryption();
		long rightTime = getRightTime();
		Log.i(TAG, "send a unstable msg");
		newMessage.setReadStatus("read");
		newMessage.setDir("send_message");
		newMessage.setFrom(ContacterManager.getInstance().getUserMe().getJID());
		newMessage.setType("text");
		newMessage.setDestroy(destroy);
		newMessage.setContent(messageContent);
		newMessage.setTime(DateUtil.getDate(rightTime));
		newMessage.setTimestamp("" + rightTime);
		// The key type is read only when encrypting; getWorkingAKey() is used without a null
		// check, so encryption assumes a working key is present.
		newMessage.setSecurity(needEncr ? "encryption"
				: "plain");
		newMessage
				.setAKeyType(needEncr ? AKeyManager.getInstance()
						.getWorkingAKey().getType() : null);
		newMessage.setChatType(mChatType);
		newMessage.setWith(getWith());
		// The unique id is generated after all fields are set, because it is derived from the
		// finished message.
		newMessage.setUniqueId(StringUtil.genMessageUniqueId(newMessage));
		newMessage.setUnStableChatOwner(unstableChatOwner);

		long msgId = NewUnStableChatManager.getIntance().saveUnstableMessage(
				newMessage);
		// A save result of -1 is diagnosed for the user: no SD card path, or under 1 MiB
		// (1,048,576 bytes) usable, gives a toast; anything else is only logged. The steps below
		// run in all three cases.
		if (msgId == -1) {
			String sdcardPath = FileUtil.getSDCardRootDirectory();
			File f = null;
			try {
				f = new File(sdcardPath);
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (sdcardPath == null) {
				Toast.makeText(context,
						context.getString(R.string.sdcard_not_mount),
						Toast.LENGTH_SHORT).show();
			} else if (f == null || f.getUsableSpace() < 1 * 1024 * 1024) {
				Context context = ApplicationContext.get();
				Toast.makeText(
						context,
						context.getString(R.string.sdcard_full_your_msg_can_not_display),
						Toast.LENGTH_SHORT).show();
			} else {
				Log.i(TAG, "encounter unkown exception when saving message");
			}
		}
		newMessage.setId("" + msgId);
		Intent intent = new Intent();
		intent.setAction(Constant.SEND_MESSAGE_ACTION);
		// New sends pass waitforreconnect false, while the resend paths sendMessage(ChatMessage)
		// and sendFile(ChatMessage) pass true.
		intent.putExtra("immessage.sendmessage.waitforreconnect", false);
		intent.putExtra("immessage.sendmessage.key.message",
				newMessage);
		sendBroadcast(intent);
		handleMsgPoolAfterSend(newMessage);
	}

	/**
	 * Resends a stored message. Security and time are recomputed from the current state, the
	 * stored copy is updated through the manager matching its chat type, and the message is
	 * broadcast again.
	 */
	protected void sendMessage(ChatMessage msg) throws Exception {
		boolean needEncr = needEncryption();
		msg.setSecurity(needEncr ? "encryption"
				: "plain");
		msg.setAKeyType(needEncr ? AKeyManager.getInstance().getWorkingAKey()
				.getType() : null);
		long rightTime = getRightTime();
		msg.setTime(DateUtil.getDate(rightTime));
		msg.setTimestamp("" + rightTime);

		if ("single".equals(msg.getChatType()) || "group".equals(msg.getChatType())) {
			MessageManager.getInstance().updateIMMessage(msg);
		} else if ("unstable".equals(msg.getChatType())) {
			NewUnStableChatManager.getIntance().updateUnStableIMMessage(msg);
		}

		Intent intent = new Intent(Constant.SEND_MESSAGE_ACTION);
		intent.putExtra("immessage.sendmessage.waitforreconnect", true);
		intent.putExtra("immessage.sendmessage.key.message", msg);
		sendBroadcast(intent);
		// The remove before put moves the entry to the end of the pool's iteration order; a plain
		// put on an existing key would keep its old place.
		mMessagePool.remove(msg.getId());
		mMessagePool.put(msg.getId(), msg);
		justReplaceThisMsg(msg);

	}

	protected String getMediaAbsolutePath(Uri imgUri) {
		return FileUtil.getPath(ApplicationContext.get(), imgUri);// 这里有绝对路径
	}

	/**
	 * The Yes button sets the message to "inprogress" and resends. Text and card messages go
	 * through sendMessage(ChatMessage) and every other type through sendFile(ChatMessage); any
	 * exception marks it "error" and redraws that one row.
	 */
	protected void showResendDialog(final ChatMessage msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getResources().getString(R.string.resend_msg_confim))
				.setPositiveButton(getResources().getString(R.string.yes),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int id) {
								try {
									msg.setStatus("inprogress");
									if ("text".equals(msg.getType())||"card".equals(msg.getType())) {
										sendMessage(msg);
									} else {
										sendFile(msg);
									}
								} catch (Exception e) {
									Log.d(TAG,
											"Repeat abnormal capture");
									msg.setStatus("error");
									refreshMessageStatus(msg);
									e.printStackTrace();
								}
							}
						})
				.setNegativeButton(getResources().getString(R.string.no),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int id) {
								dialog.cancel();
							}
						});
		builder.setCancelable(true);
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Resolves the URI to a path first. An unresolvable URI gives a null path, which the String
	 * overload rejects with the same over-limit toast.
	 */
	protected boolean judgeMediaFileSize(Uri originalUri) {
		String absolutePath = getMediaAbsolutePath(originalUri);

		return judgeMediaFileSize(absolutePath);
	}

	protected boolean judgeMediaFileSize(String absolutePath) {
		boolean valid = false;
		if (absolutePath != null && !absolutePath.isEmpty()) {
			File mediaFile = new File(absolutePath);
			// Limit is 100 MiB, 1024 * 1024 * 100 = 104,857,600 bytes; a file of exactly that size
			// still passes.
			if (mediaFile.length() > 1024 * 1024 * 100) {
				Log.e(TAG, "send media file " + absolutePath + ", size "
						+ mediaFile.length() + " out of limit.");
				showToast(getResources().getString(R.string.file_size_over_limit));
			} else {
				valid = true;
			}
		} else {
			showToast(getResources().getString(R.string.file_size_over_limit));
		}

		return valid;
	}

	protected void sendImage(Uri imgUri) throws Exception {
		Log.i(TAG, "send image uri: " + imgUri + " to: " + getWith());

		String absoluteUri = getMediaAbsolutePath(imgUri);
		sendImage(absoluteUri);
	}

	/**
	 * Images are always sent as never_burn with an empty attention flag, whatever burn mode is
	 * selected, and the attachment carries only the source path.
	 */
	protected void sendImage(String imagePath) throws Exception {
		Log.i(TAG, "send image uri: " + imagePath + " to: " + getWith());
		ChatMessage newMessage = new ChatMessage();
		long rightTime = getRightTime();
		boolean needEncr = needEncryption();

		newMessage.setReadStatus("read");
		newMessage.setDir("send_message");
		// checkUserMe runs before getUserMe here, and this is the only send path that calls it.
		ContacterManager.getInstance().checkUserMe();
		newMessage.setFrom(ContacterManager.getInstance().getUserMe().getJID());
		newMessage.setType("image");
		newMessage.setmAttention("");
		newMessage.setContent(getResources().getString(
				R.string.you_send_a_picture));
		newMessage.setTime(DateUtil.getDate(rightTime));
		newMessage.setTimestamp("" + rightTime);
		newMessage.setSecurity(needEncr ? "encryption"
				: "plain");
		newMessage
				.setAKeyType(needEncr ? AKeyManager.getInstance()
						.getWorkingAKey().getType() : null);
		newMessage.setChatType(mChatType);
		newMessage.setWith(getWith());

		Attachment att = new Attachment();
		att.setSrcUri(imagePath);
		newMessage.setDestroy("never_burn");
		newMessage.setAttachment(att);
		newMessage.setUniqueId(StringUtil.genMessageUniqueId(newMessage));
		if("unstable".equals(mChatType)){
			newMessage.setUnStableChatOwner(unstableChatOwner);
		}
		imageSendDirctly(newMessage);
	}

	/**
	 * Also the entry point for request code 45 in onActivityResult, which passes an already built
	 * message. Storage always goes through the unstable-chat manager, and the row is appended with
	 * handleMsgPoolAfterSend.
	 */
	private void imageSendDirctly(ChatMessage newMessage) {
		long msgId = NewUnStableChatManager.getIntance().saveUnstableMessage(
				newMessage);
		newMessage.setId("" + msgId);

		Log.d(TAG, "start send-image,and send-file-action,message unique id:"
				+ newMessage.getUniqueId());
		Intent intent = new Intent(Constant.SEND_FILE_ACTION);
		intent.putExtra("immessage.sendmessage.waitforreconnect", false);
		intent.putExtra("immessage.sendfile.key.message", newMessage);
		sendBroadcast(intent);
		handleMsgPoolAfterSend(newMessage);
	}

	/**
	 * Resolves both URIs to file paths and delegates; needBottom is passed along but not read by
	 * the String overload.
	 */
	protected void sendVideo(Uri mediaUri, Uri thumbUri, String destroy,
			boolean needBottom, String attention) throws Exception {
		String videoAbsoluteUri = getMediaAbsolutePath(mediaUri);
		String thumbAbsoluteUri = getMediaAbsolutePath(thumbUri);

		sendVideo(videoAbsoluteUri, thumbAbsoluteUri, destroy, needBottom,
				attention);
	}

	protected void sendVideo(String mediaUri, String thumbUri, String destroy,
			boolean needBottom, String attention) throws Exception {
		Log.i(TAG, "send video uri: " + mediaUri + ", thumb uri: " + thumbUri
				+ ", destroy: " + destroy + " to: " + getWith());
		ChatMessage newMessage = new ChatMessage();
		long rightTime = getRightTime();
		boolean needEncr = needEncryption();

		newMessage.setReadStatus("read");
		newMessage.setDir("send_message");
		newMessage.setFrom(ContacterManager.getInstance().getUserMe().getJID());
		newMessage.setType("video");
		// 处理防拍的问题
		if ("antiShot".equals(destroy)) {
			newMessage.setDestroy("burn_after_read");
		} else {
			newMessage.setDestroy(destroy);
		}
		newMessage.setmAttention(attention);
		newMessage.setContent(getResources().getString(
				R.string.you_send_a_video));
		newMessage.setTime(DateUtil.getDate(rightTime));
		newMessage.setTimestamp("" + rightTime);
		newMessage.setSecurity(needEncr ? "encryption"
				: "plain");
		newMessage
				.setAKeyType(needEncr ? AKeyManager.getInstance()
						.getWorkingAKey().getType() : null);
		newMessage.setChatType(mChatType);
		newMessage.setWith(getWith());
		Attachment att = new Attachment();
		att.setSrcUri(mediaUri);
		att.setThumbUri(thumbUri);
		newMessage.setAttachment(att);
		newMessage.setUniqueId(StringUtil.genMessageUniqueId(newMessage));
		if("unstable".equals(mChatType)){
			newMessage.setUnStableChatOwner(unstableChatOwner);
		}
		// Storage is chosen by chat type; any other type leaves the id at -1, which is then
		// written into the message as the string "-1".
		long msgId = -1;
		if ("unstable".equals(mChatType)) {
			msgId = NewUnStableChatManager.getIntance().saveUnstableMessage(
					newMessage);
			Log.i(TAG, "sendVideo unstable :" + msgId + " owner :"
					+ newMessage.getUnStableChatOwner());
		} else if ("single".equals(mChatType)) {
			msgId = MessageManager.getInstance().saveIMMessage(newMessage);
		} else if ("group".equals(mChatType)) {
			msgId = MessageManager.getInstance().saveIMMessage(newMessage);
		}

		newMessage.setId("" + msgId);

		Intent intent = new Intent(Constant.SEND_FILE_ACTION);
		intent.putExtra("immessage.sendmessage.waitforreconnect", false);
		intent.putExtra("immessage.sendfile.key.message", newMessage);
		sendBroadcast(intent);
		handleMsgPoolAfterSend(newMessage);
	}

	/**
	 * Sends a recorded voice clip. The duration in seconds goes into the attachment, and the
	 * anti-shot mode is stored as burn_after_read. StopRecordTask calls this with mDestroy and
	 * mBlackboardSwitch.
	 */
	protected void sendFile(Uri fileUri, int duration, String destroy,
			boolean needBottom, String attention) throws Exception {
		Log.i(TAG, "send audio uri: " + fileUri + ", duration: " + duration
				+ ", destroy: " + destroy + " to: " + getWith());
		ChatMessage newMessage = new ChatMessage();
		long rightTime = getRightTime();
		String absoluteUri = getMediaAbsolutePath(fileUri);
		boolean needEncr = needEncryption();

		newMessage.setReadStatus("read");
		newMessage.setDir("send_message");
		newMessage.setFrom(ContacterManager.getInstance().getUserMe().getJID());
		newMessage.setType("audio");
		// 处理防拍问题
		if ("antiShot".equals(destroy)) {
			newMessage.setDestroy("burn_after_read");
		} else {
			newMessage.setDestroy(destroy);
		}
		newMessage.setmAttention(attention);
		newMessage.setContent(getResources().getString(
				R.string.you_send_a_voice));
		newMessage.setTime(DateUtil.getDate(rightTime));
		newMessage.setTimestamp("" + rightTime);
		newMessage.setSecurity(needEncr ? "encryption"
				: "plain");
		newMessage
				.setAKeyType(needEncr ? AKeyManager.getInstance()
						.getWorkingAKey().getType() : null);
		newMessage.setChatType(mChatType);
		newMessage.setWith(getWith());

		Attachment att = new Attachment();
		att.setSrcUri(absoluteUri);
		att.setAudioLength(duration);
		newMessage.setAttachment(att);
		newMessage.setUniqueId(StringUtil.genMessageUniqueId(newMessage));
		if("unstable".equals(mChatType)){
			newMessage.setUnStableChatOwner(unstableChatOwner);
		}

		long msgId = -1;
		if ("unstable".equals(mChatType)) {
			msgId = NewUnStableChatManager.getIntance().saveUnstableMessage(
					newMessage);
			Log.i(TAG, "sendAudio unstable :" + msgId + " owner :"
					+ newMessage.getUnStableChatOwner());
		} else if ("single".equals(mChatType)) {
			msgId = MessageManager.getInstance().saveIMMessage(newMessage);
		} else if ("group".equals(mChatType)) {
			msgId = MessageManager.getInstance().saveIMMessage(newMessage);
		}

		newMessage.setId("" + msgId);

		Log.d(TAG, "start send send-file-action,message unique id:"
				+ newMessage.getUniqueId());
		Intent intent = new Intent(Constant.SEND_FILE_ACTION);
		intent.putExtra("immessage.sendmessage.waitforreconnect", false);
		// Tells the sender whether the recording ended through the error path; the field is set by
		// StopRecordTask's constructor.
		intent.putExtra("immessage.sendmessage.iserror", isErrorForAudio);
		intent.putExtra("immessage.sendfile.key.message", newMessage);
		sendBroadcast(intent);
		// An attention message reloads the pool and scrolls after POLL_INTERVAL instead of
		// appending one row.
		if ("attention".equals(newMessage.getmAttention())) {
			refreshMessage(true);
			pushUpListView(POLL_INTERVAL);
		} else {
			handleMsgPoolAfterSend(newMessage);
		}
	}

	/**
	 * Sends an arbitrary picked file as a never_burn message. The attachment starts with file
	 * status "download", and the message is put into the pool before its row is appended.
	 */
	protected void sendFile(Uri fileUri) throws Exception {
		ChatMessage newMessage = new ChatMessage();
		long rightTime = getRightTime();
		String absoluteUri = getMediaAbsolutePath(fileUri);
		Log.i(TAG, "send file uri: " + fileUri + " to: " + getWith() + ",abp:"
				+ absoluteUri);

		boolean needEncr = needEncryption();
		newMessage.setReadStatus("read");
		newMessage.setDir("send_message");
		newMessage.setFrom(ContacterManager.getInstance().getUserMe().getJID());
		newMessage.setType("file");
		newMessage.setDestroy("never_burn");
		newMessage.setmAttention("");
		newMessage.setContent(getResources().getString(
				R.string.you_send_a_file));
		newMessage.setTime(DateUtil.getDate(rightTime));
		newMessage.setTimestamp("" + rightTime);
		newMessage.setSecurity(needEncr ? "encryption"
				: "plain");
		newMessage
				.setAKeyType(needEncr ? AKeyManager.getInstance()
						.getWorkingAKey().getType() : null);
		newMessage.setChatType(mChatType);
		newMessage.setWith(getWith());
		Attachment att = new Attachment();
		att.setSrcUri(absoluteUri);
		att.setFileStatus("download");
		newMessage.setAttachment(att);
		newMessage.setUniqueId(StringUtil.genMessageUniqueId(newMessage));
		if("unstable".equals(mChatType)){
			newMessage.setUnStableChatOwner(unstableChatOwner);
		}

		long msgId = -1;
		if ("unstable".equals(mChatType)) {
			msgId = NewUnStableChatManager.getIntance().saveUnstableMessage(
					newMessage);
			Log.i(TAG, "sendFile unstable :" + msgId + " owner :"
					+ newMessage.getUnStableChatOwner());
		} else if ("single".equals(mChatType)) {
			msgId = MessageManager.getInstance().saveIMMessage(newMessage);
		} else if ("group".equals(mChatType)) {
			msgId = MessageManager.getInstance().saveIMMessage(newMessage);
		}

		newMessage.setId("" + msgId);
		Intent intent = new Intent(Constant.SEND_FILE_ACTION);
		intent.putExtra("immessage.sendmessage.waitforreconnect", false);
		intent.putExtra("immessage.sendfile.key.message", newMessage);
		sendBroadcast(intent);

		mMessagePool.put(newMessage.getId(), newMessage);
		if ("attention".equals(newMessage.getmAttention())) {
			refreshMessage(true);
			pushUpListView(POLL_INTERVAL);
		} else {
			handleMsgPoolAfterSend(newMessage);
		}
	}

	/**
	 * Resends a file-type message from its stored source path. If the file has gone, the message
	 * is deleted by unique id, removed from the pool and the list is redrawn instead.
	 */
	protected void sendFile(ChatMessage msg) throws Exception {
		Log.i(TAG, "resend file: " + msg + " to: " + getWith());
		long rightTime = getRightTime();
		String srcUri = msg.getAttachment().getSrcUri();
		if (!new File(srcUri).exists()) {
			showToast(getString(R.string.media_file_does_not_exist));
			MessageManager.getInstance().delMessageByUniqueId(
					msg.getUniqueId());
			mMessagePool.remove(msg.getId());
			adapter.notifyDataSetChanged();
			return;
		}

		msg.setTime(DateUtil.getDate(rightTime));
		msg.setTimestamp("" + rightTime);

		// The stored copy is updated through the unstable-chat manager whatever the message's chat
		// type.
		NewUnStableChatManager.getIntance().updateUnStableIMMessage(msg);

		Intent intent = new Intent(Constant.SEND_FILE_ACTION);
		intent.putExtra("immessage.sendmessage.waitforreconnect", true);
		intent.putExtra("immessage.sendfile.key.message", msg);
		sendBroadcast(intent);

		// A plain put keeps the entry's old place in the pool; justReplaceThisMsg then swaps the
		// existing row in place, or reloads when it is not found.
		mMessagePool.put(msg.getId(), msg);
		justReplaceThisMsg(msg);
	}

	/**
	 * Peer key for all storage lookups and filters: the user JID for single and unstable chats,
	 * the group name otherwise. It is null when that object is missing, and mChatType must already
	 * be set.
	 */
	protected String getWith() {
		String s = null;
		if (mChatType.equals("single")
				|| mChatType.equals("unstable")) {
			if (mUser != null)
				s = mUser.getJID();
		} else {
			if (mGroup != null)
				s = mGroup.getName();
		}
		return s;
	}

	protected void refreshMessageStatus(ChatMessage msg) {
		justReplaceThisMsg(msg);
	}

	/**
	 * A missing chat type falls back to "single". Each branch finishes the activity when its peer
	 * cannot be resolved; the group branch looks the group up through its simple name.
	 */
	private void initByIntentData() {
		mChatType = getIntent().getStringExtra(
				"message.prop.chattype");
		Log.d(TAG, "chat type is " + mChatType);
		if (mChatType == null || mChatType.equals("single")) {
			mChatType = "single";
			String jid = getIntent().getStringExtra("aim_user");
			Log.d(TAG, "modify user key,jid:" + jid);
			mUser = ContacterManager.getInstance().getUserIncontacters(jid);
			if (mUser == null) {
				Log.e(TAG, "user is null at chat activity");
				this.finish();
			}
			Log.i(TAG, "create chat view for user:" + mUser);
		} else if ("unstable".equals(mChatType)) {// 涉密聊天
			mChatType = "unstable";
			String jid = getIntent().getStringExtra("aim_user");
			mUser = ContacterManager.getInstance().getUserIncontacters(jid);
			unstableChatOwner = getIntent().getStringExtra(
					"unstable.key");
			if (mUser == null || unstableChatOwner == null) {
				Log.e(TAG, "user is null at chat activity");
				this.finish();
			}
			Log.i(TAG, "create chat view for user:" + mUser);
		} else {
			groupId = getIntent().getStringExtra("aim_group");
			mGroup = GroupManager.getInstance().getGroupbySimplename(
					GroupManager.getInstance().getSimpleNameByGroupname(groupId));
			if (mGroup == null) {
				Log.e(TAG, "group user is null at chat activity");
				this.finish();
			}
		}
	}

	protected String groupId;

	/**
	 * Translates a named rule into menu ids to drop. Ids are 1 attention, 2 copy, 3 forward, 4
	 * delete, 5 remote destroy, 6 only-his, 7 special attention, 8 save as, 9 kick member, 10
	 * report. For example, rule 9 removes 1 and 5, and rule 14 removes save as.
	 */
	private void hideSomeOperationInOpItems(int type) {
		switch (type) {
		case 2:
			hideSomeOperationInOpItems(new int[] { 1, 5, 6 });
			break;
		case 3:
			hideSomeOperationInOpItems(new int[] { 1, 6 });
			break;
		case 4:
			hideSomeOperationInOpItems(new int[] { 2 });
			break;
		case 5:
			hideSomeOperationInOpItems(new int[] { 1, 2, 5, 6 });
			break;
		case 6:
			hideSomeOperationInOpItems(new int[] { 9 }); // not owner of group,
															// do not has kick
															// member
			break;
		case 7:
			hideSomeOperationInOpItems(new int[] { 6 });
			break;
		case 8:
			hideSomeOperationInOpItems(new int[] { 3 });
			break;
		case 9:
			hideSomeOperationInOpItems(new int[] { 1, 5 });
			break;
		case 10:
			hideSomeOperationInOpItems(new int[] { 1, 6 });
			break;
		case 11:
			hideSomeOperationInOpItems(new int[] { 5 });
			break;
		case 12:
			hideSomeOperationInOpItems(new int[] { 2 });
			break;
		case 13:
			hideSomeOperationInOpItems(new int[] { 1 });
			break;
		case 14:
			hideSomeOperationInOpItems(new int[] { 8 });
			break;
		case 15:
			hideSomeOperationInOpItems(new int[] { 10 });
			break;
		default:
			break;
		}
	}

	/**
	 * Removing an id that is not in the array does nothing, so rules can overlap safely; a null
	 * array or a menu not yet built is ignored.
	 */
	private void hideSomeOperationInOpItems(int[] ops) {
		if (ops != null && mOpItems != null) {
			for (int op : ops) {
				mOpItems.remove(op);
			}
		}
	}

	/**
	 * Long-press menu entries keyed by action id. The SparseArray keeps keys sorted, which fixes
	 * the order of the returned labels.
	 */
	protected SparseArray<MsgLongClickMenuItem> mOpItems = null;

	/**
	 * Rebuilds the long-press menu for one message and returns its labels in ascending id order.
	 * For example, a received plain text in a single chat loses 1 and 5 (received), 1 and 6
	 * (single), 8 (text) and 9 (no group), leaving copy, forward, delete and report.
	 */
	protected String[] getLongClickOperationOptions(ChatMessage msg) {
		if (mOpItems == null) {
			mOpItems = new SparseArray<MsgLongClickMenuItem>();
		}
		mOpItems.clear();
		String copy = getString(R.string.copy);
		String transmit = getString(R.string.transmit);
		String delete = getString(R.string.delete_local);
		String destory = getString(R.string.remote_destory);
		String attenMsg = getString(R.string.switch_to_atten_msg);
		String onlyHisMsg = getString(R.string.only_watch_his_msg);
		String specailAttention = getString(R.string.add_attention_list);
		String saveAs = getString(R.string.save_as);
		String kickMember = getString(R.string.kick_member);
		String report = getString(R.string.report);
		mOpItems.put(1, new MsgLongClickMenuItem(
				1, attenMsg));
		mOpItems.put(2, new MsgLongClickMenuItem(
				2, copy));
		mOpItems.put(3, new MsgLongClickMenuItem(
				3, transmit));
		mOpItems.put(4, new MsgLongClickMenuItem(
				4, delete));
		mOpItems.put(5, new MsgLongClickMenuItem(
				5, destory));
		mOpItems.put(6, new MsgLongClickMenuItem(
				6, onlyHisMsg));
		mOpItems.put(8, new MsgLongClickMenuItem(
				8, saveAs));
		mOpItems.put(9, new MsgLongClickMenuItem(
				9, kickMember));
		mOpItems.put(10, new MsgLongClickMenuItem(
				10, report));
		// Special attention is offered only in groups, and only on other members' messages,
		// matched by the username before the '@' of the sender.
		if ("group".equals(mChatType)
				&& !AppConfigManager.getInstance().getUsername()
						.equals(msg.getFrom().split("@")[0])) {
			mOpItems.put(7, new MsgLongClickMenuItem(
					7,
					specailAttention));
		}

		// Received messages lose attention and remote destroy, plus forwarding when they are
		// burn-after-read. Sent messages lose save as and report.
		if ("recv_message".equals(msg.getDir())) {
			hideSomeOperationInOpItems(9);
			if ("burn_after_read".equals(msg.getDestroy())) {
				hideSomeOperationInOpItems(8);
			}
		} else {
			hideSomeOperationInOpItems(14);
			hideSomeOperationInOpItems(15);
		}
		if ("single".equals(msg.getChatType())) {
			hideSomeOperationInOpItems(10);
			if (CustomerService.isCustomerServiceJid(msg.getWith())
					|| "remote_destory_status".equals(msg
							.getReadStatus())) {
				hideSomeOperationInOpItems(11);
			}
		} else if ("group".equals(msg.getChatType())) {
			if ("inprogress".equals(msg.getStatus())) {
				hideSomeOperationInOpItems(11);
			}
		}
		if (!"text".equals(msg.getType())) {
			hideSomeOperationInOpItems(12);
			if (!"file".equals(msg.getType())) {
				hideSomeOperationInOpItems(14);
			}
			if ("file".equals(msg.getType())
					&& "encryption".equals(msg.getSecurity())) {
				hideSomeOperationInOpItems(14);
			}
		} else {
			hideSomeOperationInOpItems(14);
			if ("burn_after_read".equals(msg.getDestroy())) {
				hideSomeOperationInOpItems(12);
			}
		}
		if ("attention".equals(msg.getmAttention())) {
			hideSomeOperationInOpItems(13);
		}
		// Remote destroy is dropped once the peer has destroyed the message; attention is dropped
		// too once everyone has.
		if ("peer_destroyed".equals(msg
				.getReadStatus())) {
			hideSomeOperationInOpItems(new int[] { 5 });
		} else if ("all_destroyed".equals(msg
				.getReadStatus())) {
			hideSomeOperationInOpItems(new int[] { 5, 1 });
		}
		if (isOnlyWatchSomeGuysMsg()) {
			hideSomeOperationInOpItems(7);
		}
		// Rule 6 removes kick member, so that entry survives only when the user owns the current
		// group.
		if (mGroup == null
				|| !mGroup.isOwner(AppConfigManager.getInstance().getUsername())) {
			hideSomeOperationInOpItems(6);
		}

		// The only-his label is built as a prefix plus him, her, "Ta" or me plus a suffix. The
		// pronoun comes from the sender's gender, and "Ta" is used when the gender is unknown or
		// the user is not found.
		MsgLongClickMenuItem onlyHisMsgItem = mOpItems.get(6);
		if (onlyHisMsgItem != null) {
			StringBuilder sb = new StringBuilder();
			sb.append(getString(R.string.only_watch_x));
			if (!msg.getFrom().startsWith(
					AppConfigManager.getInstance().getUsername())) {
				User u = ContacterManager.getInstance().getUserInfoByName(
						msg.getFrom().split("@")[0], false, false);
				if (u != null) {
					if ("Male".equals(u.getGender())) {
						sb.append(getString(R.string.he));
					} else if ("Female".equals(u.getGender())) {
						sb.append(getString(R.string.her));
					} else {
						sb.append("Ta");
					}
				} else {
					sb.append("Ta");
				}
			} else {
				sb.append(getString(R.string.me));
			}
			sb.append(getString(R.string.x_msg));

			onlyHisMsgItem.setContent(sb.toString());
		}
		// The label toggles between add and cancel depending on whether the sender is already in
		// the group's attention list.
		MsgLongClickMenuItem specialAttentionItem = mOpItems.get(7);
		if (specialAttentionItem != null && mGroup != null) {
			if (!msg.getFrom().startsWith(
					AppConfigManager.getInstance().getUsername())) {

				User u = ContacterManager.getInstance().getUserInfoByName(
						msg.getFrom().split("@")[0], false, true);
				if (mGroup.isMemberInAttentionList(u)) {
					specialAttentionItem
							.setContent(getString(R.string.cancel_attention_list));
				} else {
					specialAttentionItem
							.setContent(getString(R.string.add_attention_list));
				}
			}
		}
		String[] strings = new String[mOpItems.size()];
		for (int i = 0; i < strings.length; i++) {
			strings[i] = mOpItems.get(mOpItems.keyAt(i)).getContent();
		}
		return strings;
	}

	/**
	 * Current burn mode for outgoing voice and video: "never_burn", "burn_after_read" or
	 * "antiShot". Senders map "antiShot" to burn_after_read on the message, and selectFileSend
	 * refuses files in the two burn modes.
	 */
	protected String mDestroy = "never_burn";
	private View mBurnModeView, mNoShotView;
	ViewGroup popup;
	PopupWindow popupWindow;
	long animTime = 300;
	long animTime2 = 100;

	/**
	 * A tap while in either burn mode returns to never_burn; a tap in never_burn opens the popup
	 * to pick a burn mode. Customer-service chats only get a toast.
	 */
	protected void switchMessageMode(final ImageView switchImg) {
		switchImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				if (CustomerService.isCustomerServiceJid(getWith())) {
					showToast(String.format(
							getString(R.string.send_message_customerservice),
							mUser.getDisplayName()));
					return;
				}

				if ("burn_after_read".equals(mDestroy)
						|| "antiShot".equals(mDestroy)) {
					mDestroy = "never_burn";
					showToast(getString(R.string.mode_of_chat_normal));
					switchImg.setImageResource(R.drawable.never_burn_mode);
				} else if ("never_burn".equals(mDestroy)) {
					showPopupWindow(v, switchImg);
				}
			}
		});
	}

	/**
	 * Shows the two-choice burn popup above the switch button with a spinning fly-in animation;
	 * each choice sets mDestroy, swaps the button icon, plays a short grow-and-fade and then
	 * closes the popup.
	 */
	private void showPopupWindow(View v, final ImageView switchImg) {
		int screenWidth = SystemTool.screenWidth();
		int screenHeight = SystemTool.screenHeight();
		// The popup and its click listeners are built once, so they keep the switchImg passed on
		// the first call.
		if (popupWindow == null) {
			popup = (ViewGroup) getLayoutInflater().inflate(
					R.layout.burn_popup_layout, null);
			popupWindow = new PopupWindow(popup, screenWidth, screenHeight / 4);
			popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
			// Any touch on the popup background closes it without changing the mode.
			popup.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					popupWindow.dismiss();
					return true;
				}
			});

			mBurnModeView = popup.findViewById(R.id.burn_image);
			mNoShotView = popup.findViewById(R.id.no_shot_image);

			mBurnModeView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mDestroy = "burn_after_read";
					switchImg.setImageResource(R.drawable.need_burn_mode);

					AnimationSet animationSet = new AnimationSet(true);
					AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
					alphaAnimation.setDuration(animTime2);
					animationSet.addAnimation(alphaAnimation);
					ScaleAnimation scaleAnimation = new ScaleAnimation(1, 2, 1,
							2, Animation.RELATIVE_TO_SELF, 0.5f,
							Animation.RELATIVE_TO_SELF, 0.5f);
					scaleAnimation.setDuration(animTime2);
					animationSet.addAnimation(scaleAnimation);
					mBurnModeView.startAnimation(animationSet);

					animationSet.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}

						// Dismissal is posted to the handler, so the window is closed after the
						// animation callback has returned.
						@Override
						public void onAnimationEnd(Animation animation) {
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									popupWindow.dismiss();
								}
							});
						}
					});
				}
			});

			mNoShotView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					mDestroy = "antiShot";
					switchImg.setImageResource(R.drawable.need_burn_noshot);

					AnimationSet animationSet = new AnimationSet(true);
					AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
					alphaAnimation.setDuration(animTime2);
					animationSet.addAnimation(alphaAnimation);
					ScaleAnimation scaleAnimation = new ScaleAnimation(1, 2, 1,
							2, Animation.RELATIVE_TO_SELF, 0.5f,
							Animation.RELATIVE_TO_SELF, 0.5f);
					scaleAnimation.setDuration(animTime2);
					animationSet.addAnimation(scaleAnimation);
					mNoShotView.startAnimation(animationSet);

					animationSet.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}

						@Override
						public void onAnimationEnd(Animation animation) {

							mHandler.post(new Runnable() {
								@Override
								public void run() {
									popupWindow.dismiss();
								}
							});
						}
					});
				}
			});
		}

		if (!popupWindow.isShowing()) {
			int[] location = new int[2];
			v.getLocationOnScreen(location);
			popupWindow.setFocusable(true);
			popupWindow.setOutsideTouchable(false);
			popupWindow.setBackgroundDrawable(new BitmapDrawable());
			// The y offset puts the popup's bottom edge at the middle of the anchor. For example,
			// with a screen height of 1920 the popup is 480 tall, so an anchor at y 1700 and 100
			// high gives 1700 - 480 + 50 = 1270.
			popupWindow.showAtLocation(v, Gravity.NO_GRAVITY, 0, location[1]
					- popupWindow.getHeight() + v.getHeight() / 2);
			int childCount = popup.getChildCount();

			// 2160 + 360 = 2520 degrees, seven full turns in 300 ms, shared by both children along
			// with a scale-up from nothing.
			RotateAnimation rotateAnimation = new RotateAnimation(0, 2160 + 360,
					Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
			rotateAnimation.setDuration(animTime);
			ScaleAnimation scaleAnimation = new ScaleAnimation(0, 1, 0, 1,
					Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
			scaleAnimation.setDuration(animTime);

			// Distance from the anchor's horizontal centre to the right screen edge; each child
			// starts shifted by its fixed dp offset minus this amount and half of 32 dp, so both
			// appear to fly out of the button.
			int offsetX = screenWidth - location[0] - v.getWidth() / 2;
			for (int i = 0; i < childCount; i++) {
				View child = popup.getChildAt(i);
				if (i == 0) {// 左面
					int delX = ConvertToUtils.dip2px(82) - offsetX
							- ConvertToUtils.dip2px(32) / 2;
					TranslateAnimation translateAnimation = new TranslateAnimation(
							delX, 0, ConvertToUtils.dip2px(97) + v.getHeight(),
							0);
					translateAnimation.setDuration(animTime);

					AnimationSet aniSet = new AnimationSet(true);
					aniSet.addAnimation(rotateAnimation);
					aniSet.addAnimation(scaleAnimation);
					aniSet.addAnimation(translateAnimation);
					child.startAnimation(aniSet);

				} else if (i == 1) {
					int delX = ConvertToUtils.dip2px(112) - offsetX
							- ConvertToUtils.dip2px(32) / 2;
					TranslateAnimation translateAnimation = new TranslateAnimation(
							delX, 0, ConvertToUtils.dip2px(50) + v.getHeight(),
							0);
					translateAnimation.setDuration(animTime);

					AnimationSet aniSet = new AnimationSet(true);
					aniSet.addAnimation(rotateAnimation);
					aniSet.addAnimation(scaleAnimation);
					aniSet.addAnimation(translateAnimation);
					child.startAnimation(aniSet);
				}
			}
		}
	}

	/**
	 * Resets the burn mode to never_burn and the icon to match.
	 */
	public void setSwithImg(ImageView switchImg) {
		mDestroy = "never_burn";
		switchImg.setImageResource(R.drawable.never_burn_mode);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;
		// Back is swallowed while recording. Otherwise, if it closes an open face, voice or
		// add-more panel, any recording is stopped without sending; if the only-watch filter is
		// on, back clears it and reloads the pool; anything else goes to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && keydownoff) {
			// 按住录音时返回的情况
			// 直接返回
		} else if (keyCode == KeyEvent.KEYCODE_BACK
				&& (faceLayout.hideFaceView() || faceLayout.hideVoiceView() || faceLayout
						.hideAddMoreView())) {
			stopCollectVoice(false, false);
		} else if (keyCode == KeyEvent.KEYCODE_BACK && isOnlyWatchSomeGuysMsg()) {
			mCurUserMsg = null;
			refreshMessage(true);
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	/**
	 * Any value of 4 characters or fewer, including null, means all senders are shown.
	 */
	protected boolean isOnlyWatchSomeGuysMsg() {
		return mCurUserMsg != null && mCurUserMsg.length() > 4;
	}

	/**
	 * Drives press-and-hold recording while the voice panel is visible. Any touch stops audio
	 * playback and requests audio focus; releasing over the delete area cancels, and releasing
	 * elsewhere stops the recording and sends it.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (voiceView.getVisibility() == View.VISIBLE) {
			if (playAudioNow) {
				volumeIcon.stop();
				playAudioNow = false;
			}
			muteAudioFocus(this, true);
			if (mMediaPlayer.isPlaying()) {// 音频播放时，按住录音，停止播放。
				mMediaPlayer.stop();
			}
			int[] location = new int[2];
			voiceRecordBtn.getLocationInWindow(location); // 获取在当前窗口内的绝对坐标
			int btn_rc_Y = location[1];
			int btn_rc_X = location[0];
			int[] del_location = new int[2];
			del_re.getLocationInWindow(del_location);
			int del_Y = del_location[1];
			int del_x = del_location[0];
			// Recording is not started on touch-down itself. A TouchDownRunnable is posted for 500
			// ms, and only a press still held then starts recording, so a quick tap does nothing.
			if ((event.getAction() == MotionEvent.ACTION_DOWN) && flag == 1) {
				if (event.getY() > btn_rc_Y
						&& event.getY() <= btn_rc_Y + voiceRecordBtn.getHeight()
						&& event.getX() > btn_rc_X
						&& event.getX() <= btn_rc_X + voiceRecordBtn.getWidth()) {
					isTouchDown = true;
					keydownoff = true;
					touchDownTime = Calendar.getInstance().getTimeInMillis();
					TouchDownRunnable runnable = new TouchDownRunnable(
							touchDownTime);
					mHandler.postDelayed(runnable, 500);
				}
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				isTouchDown = false;
				keydownoff = false;
				// flag 2 means recording was started, so this release either cancels or finishes
				// it; a release before the 500 ms delay leaves flag at 1 and is ignored.
				if (flag == 2) {
					AChatActivity.muteAudioFocus(context, false);
					voiceRecordBtn
							.setBackgroundResource(R.drawable.new_start_audio_record_normal);
					// Releasing inside the delete area cancels: the UI is reset, the recorder is
					// stopped without sending, and the partial file is deleted.
					if (event.getY() >= del_Y
							&& event.getY() <= del_Y + del_re.getHeight()
							&& event.getX() >= del_x
							&& event.getX() <= del_x + del_re.getWidth()) {
						rcChat_popup.setVisibility(View.GONE);
						voice_rcd_hint_rcding.setVisibility(View.GONE);
						img1.setVisibility(View.VISIBLE);
						del_re.setVisibility(View.GONE);
						keydownoff = false;
						stop(false, 0, false);
						flag = 1;
						File file = new File(FileUtil.getAudioPathByWith(getWith())+voiceName);// 丢弃当前录音文件
						if (file.exists()) {
							Log.d(TAG,"cancel send voice message manually.");
							file.delete();
						}

					} else {
						// The meter reports that stop arrived before recording began, so nothing
						// is sent.
						if (mSensor != null && mSensor.stopBeforeStarting()) {
							// 在录音状态未开始时，stopBeforeStating方法返回true
							Log.d(TAG, "stop before recordStarting");
							keydownoff = false;
							flag = 1;
						} else {
							endVoiceT = Calendar.getInstance().getTimeInMillis();
							flag = 1;
							keydownoff = false;
							// Length in whole seconds, truncated. For example, start 1000 and end
							// 3700 give 2700 / 1000 = 2; anything under 1000 ms gives 0, shows the
							// too-short hint and discards the clip.
							int time = (int) ((endVoiceT - startVoiceT) / 1000);
							if (time < 1) {
								hintRecordVoiceTimeTooShort();
								stop(false, 0, false);
								return false;
							}
	
							rcChat_popup.setVisibility(View.GONE);
							voice_rcd_hint_rcding.setVisibility(View.GONE);
							img1.setVisibility(View.VISIBLE);
							del_re.setVisibility(View.GONE);
							Log.d(TAG, "after record audio,start time:" + startVoiceT
									+ ",end time:" + endVoiceT + ",time diff:"
									+ (endVoiceT - startVoiceT));
							stop(true, time, false);
							faceLayout.hideFaceView();// 录制结束后，默认隐藏表情界面
							faceLayout.hideAddMoreView();
							// Audio-only groups keep the voice panel open after sending; all other
							// chats close it.
							if (mChatType != null && mChatType.equals("group") && mGroup != null && "true".equals(mGroup.isOnlyAudio())){
								// 仅语音的小组录制结束后不隐藏语音输入界面
							} else {
								faceLayout.hideVoiceView();
							}
						}
					}
				} else {
					Log.d(TAG, "ACTION_UP BUT FLAG != 2. do nothing.");
				}
			}

			// Moving above the record button shows the cancel area, and its focused background
			// only while the finger is inside it.
			if (event.getY() < btn_rc_Y) {// 手势由下往上滑动时，进入DEL区域
				Animation mLitteAnimation = AnimationUtils.loadAnimation(this,
						R.anim.cancel_rc);
				Animation mBigAnimation = AnimationUtils.loadAnimation(this,
						R.anim.cancel_rc2);
				img1.setVisibility(View.GONE);
				del_re.setVisibility(View.VISIBLE);
				del_re.setBackgroundResource(R.drawable.voice_rcd_cancel_bg);
				if (event.getY() >= del_Y
						&& event.getY() <= del_Y + del_re.getHeight()
						&& event.getX() >= del_x
						&& event.getX() <= del_x + del_re.getWidth()) {
					del_re.setBackgroundResource(R.drawable.voice_rcd_cancel_bg_focused);
					sc_img1.startAnimation(mLitteAnimation);
					sc_img1.startAnimation(mBigAnimation);
				}
			} else {
				img1.setVisibility(View.VISIBLE);
				del_re.setVisibility(View.GONE);
				del_re.setBackgroundResource(0);
			}
		}
		return super.onTouchEvent(event);
	}

	/**
	 * Delayed start for a long press. It keeps its own touch-down time, so a runnable left over
	 * from an earlier quick tap cannot start recording during a later press.
	 */
	class TouchDownRunnable implements Runnable {
		private long thisTouchDownTime;

		TouchDownRunnable(long time) {
			thisTouchDownTime = time;
		}

		@Override
		public void run() {
			// Both checks are needed: isTouchDown rules out a released finger, and the time match
			// rules out a later press that set isTouchDown again.
			if (isTouchDown && touchDownTime == thisTouchDownTime) {
				Log.d(TAG, "long touch. start recording");
				try {
					// An active SIP call blocks recording with a toast; a RemoteException from the
					// query is only logged and recording goes ahead.
					if (service != null &&service.isCalling()) {
						Toast.makeText(getContext(),
								getResources().getString(R.string.isusing_mediarecode),
								Toast.LENGTH_SHORT).show();
						return;
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				startVoiceT = Calendar.getInstance().getTimeInMillis();
				voiceName = FileUtil.genCaptureAudioName(getWith());
				// flag becomes 2 before the async start, so a release during startup is treated as
				// ending a recording.
				flag = 2;
				start(voiceName);
			} else {
				Log.d(TAG, "short touch. do nothing.");
			}
		}
	}

	private void start(String name) {
		Log.d(TAG, "start record audio");
		new StartRecordTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
				name);
	}

	/**
	 * Creates the per-peer audio directory and starts the meter off the UI thread. Result 0 shows
	 * the recording UI and starts amplitude polling; 1, 4 and other codes show the permission,
	 * busy and unknown-error toasts and block sending via mCanSendAudio.
	 */
	private class StartRecordTask extends AsyncTask<String, String, Integer> {
		@Override
		protected Integer doInBackground(String... params) {
			String path = FileUtil.getAudioPathByWith(getWith());
			FileUtil.createDir(new File(path));
			String fileName = path + params[0];
			return mSensor.start(fileName);
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// If the finger was already lifted, flag is back to 1 and the just-started recorder is
			// stopped again.
			if (mSensor.isRecordStarting() && flag == 2) {
				if (result == 0) {
					Log.d(TAG, "START RECORDING");
					voiceRecordBtn
							.setBackgroundResource(R.drawable.new_start_audio_record_pressed); // 按住说话背景改变为蓝色
					rcChat_popup.setVisibility(View.VISIBLE); // 录制状态时蓝色话筒,文字和声音高度的视图出现
					voice_rcd_hint_loading.setVisibility(View.VISIBLE);
					voice_rcd_hint_rcding.setVisibility(View.GONE);
					voice_rcd_hint_tooshort.setVisibility(View.GONE);
					voice_rcd_hint_loading.setVisibility(View.GONE);
					rcChat_popup.setVisibility(View.VISIBLE);
					voice_rcd_hint_rcding.setVisibility(View.VISIBLE);
					img1.setVisibility(View.VISIBLE); // 因为是录制状态，喇叭的图标出现，其他两个消失
					del_re.setVisibility(View.GONE);
					mHandler.postDelayed(mPollTask, POLL_INTERVAL);
				} else if (result == 1) {
					mCanSendAudio = false;
					showToast(getString(R.string.permission_denied_in_media_record));
				} else if (result == 4) {
					mCanSendAudio = false;
					showToast(getString(R.string.media_record_busy));
				} else {
					mCanSendAudio = false;
					showToast(getString(R.string.media_record_err_unknow));
					Log.d(TAG, "media recorder encounter other excp,result:"
							+ result);
				}
			} else {
				Log.d(TAG, "TOUCH UP BEFORE START RECORDING, DO NOTHING.");
				mSensor.stop();
			}
		}
	}

	/**
	 * Resets the record button and hint and stops without an amplitude poll; an error stop passes
	 * a time of 1 so the too-short check in StopRecordTask is skipped.
	 */
	protected void stopCollectVoice(boolean isSend, boolean isError) {
		voiceRecordBtn
				.setBackgroundResource(R.drawable.new_start_audio_record_normal);
		voice_rcd_hint_rcding.setVisibility(View.GONE);
		flag = 1;
		if (isError) {
			stop(isSend, 1, isError);
		} else {
			stop(isSend, 0, isError);
		}
	}

	/**
	 * Stops the recorder after a 300 ms wait off the UI thread, then on the UI thread clears the
	 * volume display and, if asked, sends the clip when its file exists and is not empty.
	 */
	private class StopRecordTask extends AsyncTask<String, String, Void> {
		private boolean isSendVoiceMsg = false;
		private int msgTime = 0;

		StopRecordTask(boolean isSend, int time, boolean isError) {
			isSendVoiceMsg = isSend;
			msgTime = time;
			// Writes the activity-wide flag, which sendFile later puts into the send intent.
			isErrorForAudio = isError;
		}

		@Override
		protected Void doInBackground(String... params) {
			try {
				Log.d(TAG, "StopRecordTask start");
				Thread.sleep(300);
				mSensor.stop();
				Log.d(TAG, "StopRecordTask mSensor stop");
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			mHandler.removeCallbacks(mPollTask);
			volume.setImageResource(R.drawable.voice_amp1);
			if (isSendVoiceMsg) {
				try {
					String fileName = FileUtil.getAudioPathByWith(getWith())+ voiceName;
					File voiceFile = new File(fileName);
					if (voiceFile.exists() && voiceFile.length()>0) {
						Log.d(TAG,"we start send voice message after record audio end,filename:"+ fileName+ ",exists");
						voice_rcd_hint_rcding.setVisibility(View.GONE); // 说话结束后，所有的提示界面都要隐去，根据时间不同显示不同的提示界面
						rcChat_popup.setVisibility(View.GONE);
						if (msgTime < 1) {
							hintRecordVoiceTimeTooShort();
						} else {
							if (mCanSendAudio) {
								// After an error stop, the length is recomputed from the recording
								// start to now instead of the passed-in value.
								if (isErrorForAudio) {
									msgTime = (int) (Calendar.getInstance()
											.getTimeInMillis() - startVoiceT) / 1000;
								}
								sendFile(Uri.parse(fileName), msgTime, mDestroy,true, mBlackboardSwitch);
							} else {
								Log.e(TAG,"for other excp we can't send audio message");
							}
						}
					} else {
						voice_rcd_hint_loading.setVisibility(View.GONE);
						voice_rcd_hint_rcding.setVisibility(View.GONE);
						Log.d(TAG,"we start send voice message after record audio end,filename:"+ fileName+ ",doesn't exist.");
						showToast(getString(R.string.media_record_no_right));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Recording stops are always asynchronous; callers must not assume the file is closed when
	 * this returns.
	 */
	protected void stop(boolean isSendVoiceMsg, int time, boolean isError) {
		new StopRecordTask(isSendVoiceMsg, time, isError)
				.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Proximity switching while a voice message plays: needSpeakerMode moves playback to the
	 * loudspeaker, otherwise to the earpiece in call mode. Playback is paused during the switch
	 * and resumed after 500 ms or 100 ms.
	 */
	public void onSensorChanged(SensorEvent event) {
		float maximumRange = mProximitySensor.getMaximumRange();
		if (AkeyChatUtils.needSpeakerMode(event, maximumRange)) {
			if (playAudioNow) {
				// turn to speaker mode.
				mMediaPlayer.pause();
				isPause = true;
				audioManager.setSpeakerphoneOn(true);
				audioManager.setMode(AudioManager.MODE_NORMAL);
				showToast(getResources().getString(R.string.loudspeaker_mode));
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						mMediaPlayer.start();
						isPause = false;
					}
				}, 500);
			}
		} else {
			if (playAudioNow) {
				// turn to incall mode
				Log.i(TAG, "onSensorChanged set mode_incall");
				mMediaPlayer.pause();
				isPause = true;
				audioManager.setSpeakerphoneOn(false);
				setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
				audioManager.setMode(AudioManager.MODE_IN_CALL);
				showToast(getResources().getString(
						R.string.telephone_receiver_mode));
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						mMediaPlayer.start();
						isPause = false;
					}
				}, 100);
			}
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	/**
	 * bMute true asks for transient music-stream focus so other players pause; false gives the
	 * focus back. It returns whether the request was granted, and false for a null context.
	 */
	@TargetApi(8)
	public static boolean muteAudioFocus(Context context, boolean bMute) {
		boolean bool = false;
		if (context == null) {
			Log.d("ANDROID_LAB", "context is null.");
		} else {
			AudioManager am = (AudioManager) context
					.getSystemService(Context.AUDIO_SERVICE);
			if (bMute) {
				int result = am.requestAudioFocus(null,
						AudioManager.STREAM_MUSIC,
						AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
				bool = (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
			} else {
				int result = am.abandonAudioFocus(null);
				bool = (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
			}
			Log.d("ANDROID_LAB", "pauseMusic bMute=" + bMute + " result="
					+ bool);
		}
		return bool;
	}

	/**
	 * Shows the too-short hint for 500 ms and then hides it together with the recording popup.
	 */
	private void hintRecordVoiceTimeTooShort() {
		isShort = true;
		voice_rcd_hint_loading.setVisibility(View.GONE);
		voice_rcd_hint_rcding.setVisibility(View.GONE);
		voice_rcd_hint_tooshort.setVisibility(View.VISIBLE);
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				voice_rcd_hint_tooshort.setVisibility(View.GONE);
				rcChat_popup.setVisibility(View.GONE);
				isShort = false;
			}
		}, 500);
	}

	/**
	 * The amplitude is truncated to an int and mapped to six icons. For example, 4.7 becomes 4 and
	 * picks the third level; 10 and above, and any negative value, fall to the loudest icon.
	 */
	protected void updateDisplay(double signalEMA) {
		switch ((int) signalEMA) {
		case 0:
			volume.setImageResource(R.drawable.voice_amp1);
			break;
		case 1:
		case 2:
		case 3:
			volume.setImageResource(R.drawable.voice_amp2);
			break;
		case 4:
		case 5:
			volume.setImageResource(R.drawable.voice_amp3);

			break;
		case 6:
		case 7:
			volume.setImageResource(R.drawable.voice_amp4);
			break;
		case 8:
		case 9:
			volume.setImageResource(R.drawable.voice_amp5);
			break;
		case 10:
		case 11:
			volume.setImageResource(R.drawable.voice_amp6);
			break;
		default:
			volume.setImageResource(R.drawable.voice_amp6);
			break;
		}
	}

	protected void openFile(ChatMessage msg) {
		if (msg != null) {
			String fileSrcUri = msg.getAttachment().getSrcUri();
			if (msg != null && FileUtil.isFileExist(fileSrcUri)) {
				Uri uri = Uri.parse("file://" + fileSrcUri);
				Intent intent = new Intent();
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setAction(android.content.Intent.ACTION_VIEW);
				String type = FileUtil.getMIMEType(msg.getAttachment()
						.getSrcUri());

				Log.i(TAG, "openFile Type:" + type);
				intent.setDataAndType(uri, type);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					showToast(getString(R.string.file_cannotopen));
				}

			} else {
				showToast(getString(R.string.file_unex));
			}
		}

	}

	/**
	 * Files cannot be sent in the burn modes. Otherwise the system picker opens for any openable
	 * type with request code 13; the return value is always true.
	 */
	protected boolean selectFileSend() {
		if ("burn_after_read".equals(mDestroy)
				|| "antiShot".equals(mDestroy)) {
			showToast(getString(R.string.files_not_suport_burn));
		} else {
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("*/*");
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			startActivityForResult(intent, 13);
		}
		return true;
	}

	/**
	 * Keeps the reading position after older messages are inserted above: item addCount + 2 is
	 * placed at the offset of the second visible child, or the first when the adapter has fewer
	 * than 2 rows. Failures are logged only.
	 */
	protected void positioningMessageListViewAfterLoadMore(int addCount) {
		try {
			if (adapter.getCount() >= 2) {
				mGeneralListView.setSelectionFromTop(addCount + 2,
						mGeneralListView.getChildAt(1).getTop());
			} else {
				mGeneralListView.setSelectionFromTop(addCount + 2,
						mGeneralListView.getChildAt(0).getTop());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The confirm button opens the security settings with the "recraete_flag" extra set.
	 */
	protected void showBindingAlertDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setTitle(getResources().getString(R.string.akey_status));
		builder.setMessage(getResources().getString(
				R.string.akey_binding_notify_2));
		builder.setPositiveButton(getResources().getString(R.string.confirm),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						Intent intent = new Intent();
						intent.putExtra("recraete_flag", true);
						intent.setClass(context,
								SecuritySettingActivity.class);
						startActivity(intent);
					}
				});
		AlertDialog dg = builder.create();
		dg.show();
	}

	/**
	 * Toggles the secure mode from a long press on the list. Turning it off runs the deactivate
	 * task, then on success reopens the chat and stops any secure audio; turning it on needs a
	 * binding id without '@' and a working key.
	 */
	protected void openOrCloseSecMode() {
		if (AKeyManager.isSecurity()) {
			new DeactivateAKeyPasscodeTask(context,
					new CommonResultListener() {
						@Override
						public void onResult(boolean result) {
							if (result) {
								showToast(getResources().getString(
										R.string.sec_mode_stop));
								createChatAgain(getWith());
								if (aukeyAudio) {
									stopPlayAudio();
								}
							}
						}
					}, true).exec(new Void[0]);
		} else {
			String bindingId = ContacterManager.getInstance().getUserMe()
					.getBindingID();
			if (bindingId != null && bindingId.length() != 0
					&& !bindingId.contains("@")) {
				if (AKeyManager.getInstance().getWorkingAKey() == null) {
					showToast(getResources().getString(
							R.string.switch_security_mode_after_no_office));
				} else {
					openSecMode();
				}
			} else {
				showBindingAlertDialog();
			}
		}
	}

	/**
	 * With the passcode switch on, the user types the passcode in PasscodeActivity and the result
	 * is handled under request code 40; otherwise the default passcode is submitted directly.
	 */
	private void openSecMode() {
		if (AKeyManager.getInstance().isPasscodeSwitchOn()) {
			showPasscodeInputView(40);
		} else {
			new ActivateAKeyPasscodeTask(context, "akey.passcode.secmode_2",
					new AccurateResultListener() {
						@Override
						public void onResult(int result) {
							switch (result) {
							case ActivateAKeyPasscodeTask.SUCESS:
								showToast(getString(R.string.sec_mode_running));
								createChatAgain(getWith());
								break;
							case ActivateAKeyPasscodeTask.AVOS_ERROR:
								showToast(getString(R.string.sec_mode_avos_error));
								break;
							default:
								showToast(getString(R.string.security_switch_fail_for_net_err));
								break;
							}
						}
					}).exec(new String[] { StringUtil.getDefaultPasscode() });
		}
	}

	private void showPasscodeInputView(int reqCode) {
		Intent intent = new Intent(this, PasscodeActivity.class);
		intent.putExtra("mod_type", reqCode);
		startActivityForResult(intent, reqCode);
	}

	/**
	 * Handles only RESULT_OK results, closing all input panels first. Code 26 sends a card for the
	 * returned name, 40 activates the secure mode with the entered passcode, and 45 sends a
	 * prepared message; other codes are ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			// 选择文件界面采用系统自带的方式，取消发送之后不需要隐藏其他选择界面
			faceLayout.hideFaceView();
			faceLayout.hideVoiceView();
			faceLayout.hideAddMoreView();
			switch (requestCode) {
			case 26:
				sendCardMessage(data.getStringExtra("u_g_name_key"),
						mBlackboardSwitch, null);
				break;
			case 40:
				String passcode = data.getStringExtra("passcode");
				new ActivateAKeyPasscodeTask(context, "akey.passcode.secmode",
						new AccurateResultListener() {
							@Override
							public void onResult(int result) {
								switch (result) {
								case ActivateAKeyPasscodeTask.PASSCODE_ERROR:
									showToast(getString(R.string.setup_passcode_failed));
									break;
								case ActivateAKeyPasscodeTask.NETWORK_ERROR:
									showToast(getString(R.string.security_switch_fail_for_net_err));
									break;
								case ActivateAKeyPasscodeTask.SUCESS:
									Log.i(TAG, "is open security:"
											+ AKeyManager.isSecurity());
									showToast(getString(R.string.sec_mode_running));
									createChatAgain(getWith());
									break;
								case ActivateAKeyPasscodeTask.AVOS_ERROR:
									showToast(getString(R.string.sec_mode_avos_error));
									break;
								default:
									break;
								}
							}
						}).exec(new String[] { passcode });
				break;
			case 45:
				ChatMessage message = data
						.getParcelableExtra("no_shot_type_key");
				imageSendDirctly(message);
				break;
			default:
				break;
			}

		}

	}

	/**
	 * Picks the security or plain icon for the four known key types, and the plain icon when there
	 * is no working key; an unknown type leaves the icon unchanged.
	 */
	protected void refreshAKeyStatus(FloatActionButton mAKeyStatusImg) {
		AKeyManager.showSecModeSwitch(mAkeyOnlineImg);
		if (AKeyManager.getInstance().getWorkingAKey() == null) {
			mAKeyStatusImg.setDrawable(R.drawable.main_akey);
		} else {
			if (AKeyManager.getInstance().getWorkingAKey().getType()
					.equals("akey.usb")) {
				if (AKeyManager.isSecurity()) {
					mAKeyStatusImg.setDrawable(R.drawable.main_akey_security);
				} else {
					mAKeyStatusImg.setDrawable(R.drawable.main_akey);
				}
			} else if (AKeyManager.getInstance().getWorkingAKey().getType()
					.equals("akey.tf")) {

				if (AKeyManager.isSecurity()) {
					mAKeyStatusImg.setDrawable(R.drawable.main_akey_security);
				} else {
					mAKeyStatusImg.setDrawable(R.drawable.main_akey);
				}

			} else if (AKeyManager.getInstance().getWorkingAKey().getType()
					.equals("akey.bt")) {

				if (AKeyManager.isSecurity()) {
					mAKeyStatusImg.setDrawable(R.drawable.main_akey_security);
				} else {
					mAKeyStatusImg.setDrawable(R.drawable.main_akey);
				}

			} else if (AKeyManager.getInstance().getWorkingAKey().getType()
					.equals("akey.sw")) {

				if (AKeyManager.isSecurity()) {
					mAKeyStatusImg.setDrawable(R.drawable.main_akey_security);
				} else {
					mAKeyStatusImg.setDrawable(R.drawable.main_akey);
				}

			}
		}
	}

	/**
	 * Per-type normal or gray images for unstable chats; with no working key only the background
	 * is set to the unselected drawable.
	 */
	protected void refreshAKeyStatusForNewUnstableChat(
			ImageView mAKeyStatusImgForUnstableChat) {
		if (AKeyManager.getInstance().getWorkingAKey() == null) {
			mAKeyStatusImgForUnstableChat.setBackgroundResource(R.drawable.unselect);
		} else {
			if (AKeyManager.getInstance().getWorkingAKey().getType()
					.equals("akey.usb")) {
				if (AKeyManager.isSecurity()) {
					mAKeyStatusImgForUnstableChat.setImageResource(R.drawable.ukey_normal);
				} else {
					mAKeyStatusImgForUnstableChat.setImageResource(R.drawable.ukey_gray);
				}
			} else if (AKeyManager.getInstance().getWorkingAKey().getType()
					.equals("akey.tf")) {

				if (AKeyManager.isSecurity()) {
					mAKeyStatusImgForUnstableChat.setImageResource(R.drawable.tkey_normal);
				} else {
					mAKeyStatusImgForUnstableChat.setImageResource(R.drawable.tkey_gray);
				}

			} else if (AKeyManager.getInstance().getWorkingAKey().getType()
					.equals("akey.bt")) {

				if (AKeyManager.isSecurity()) {
					mAKeyStatusImgForUnstableChat.setImageResource(R.drawable.bkey_normal);
				} else {
					mAKeyStatusImgForUnstableChat.setImageResource(R.drawable.bkey_gray);
				}

			} else if (AKeyManager.getInstance().getWorkingAKey().getType()
					.equals("akey.sw")) {

				if (AKeyManager.isSecurity()) {
					mAKeyStatusImgForUnstableChat.setImageResource(R.drawable.skey_normal);
				} else {
					mAKeyStatusImgForUnstableChat.setImageResource(R.drawable.skey_gray_unstable);
				}

			}
		}
	}

	/**
	 * Sends a contact or group card. The JSON payload is built from local data unless content is
	 * supplied, and the message is handed on through SendCardEvent rather than a broadcast.
	 */
	private void sendCardMessage(String name, String blackboard, String content) {
		if (name == null) {
			Log.w(TAG, "name is null send card failed");
			showToast(getString(R.string.snd_card_msg_failed));
			return;
		} else if (name.contains("10000000000")) {
			Log.w(TAG, "name is customerservice send card failed");
			showToast(getString(R.string.snd_card_msg_to_customer_failed));
			return;
		}
		ChatMessage newMessage = new ChatMessage();

		// The unstable owner is set only when the payload is built here; a caller-supplied content
		// skips it.
		if (TextUtils.isEmpty(content)) {
			JSONObject cardObj = new JSONObject();
			if ("unstable".equals(mChatType))
				newMessage.setUnStableChatOwner(unstableChatOwner);
			cardObj.put("name", name);
			// A name containing '_' is treated as a group. The group must already be known
			// locally, so users outside the group cannot send its card.
			if (name.contains("_")) {
				String simpleName = name;
				if (name.contains("@"))
					simpleName = name.split("@")[0];
				Group g = GroupManager.getInstance().getGroupbySimplename(
						simpleName);
				if (g == null) {
					showToast(getString(R.string.exclude_in_group_cannt_snd_card_msg));
					return;
				}
				cardObj.put("nickname", g.getNickName());
				cardObj.put("akeyid", g.getAkeyId());
				cardObj.put("photo_thumb_url", g.getAvatarUrl());
				cardObj.put("card_type", "group");
			} else {
				User u;
				// A user card is for the user themself or a known contact; strangers are refused
				// with a toast.
				if (AppConfigManager.getInstance().getUsername()
						.equals(name)) {
					u = ContacterManager.getInstance().getUserMe();
					if (u == null) {
						Log.w(TAG, "unknow error,send card failed");
						return;
					}
				} else {
					u = ContacterManager.getInstance().getUserIncontacters(
							name);
					if (u == null) {
						showToast(getString(R.string.not_friend_ship_snd_card_msg_failed));
						return;
					}
				}
				cardObj.put("nickname", u.getNickName());
				cardObj.put("akeyid", u.getAkeyId());
				cardObj.put("photo_thumb_url", u.getHeadImgThumb());
				cardObj.put("card_type", "single");
			}
			content = cardObj.toString();
		}

		boolean needEncr = needEncryption();

		newMessage.setReadStatus("read");
		newMessage.setDir("send_message");
		newMessage.setFrom(ContacterManager.getInstance().getUserMe().getJID());
		newMessage.setType("card");
		newMessage.setDestroy("never_burn");
		newMessage.setmAttention(blackboard);
		newMessage.setContent(content);
		newMessage.loadsCardInfo(content);
		newMessage.setTime(DateUtil.getDate(DateUtil.getRightTime()));
		newMessage.setTimestamp("" + DateUtil.getRightTime());
		newMessage.setSecurity(needEncr ? "encryption"
				: "plain");
		newMessage
				.setAKeyType(needEncr ? AKeyManager.getInstance()
						.getWorkingAKey().getType() : null);
		newMessage.setChatType(mChatType);
		newMessage.setWith(getWith());
		newMessage.setUniqueId(StringUtil.genMessageUniqueId(newMessage));

		long msgId = -1;
		if ("unstable".equals(mChatType)) {
			msgId = NewUnStableChatManager.getIntance().saveUnstableMessage(
					newMessage);
		} else if ("single".equals(mChatType)) {
			msgId = MessageManager.getInstance().saveIMMessage(newMessage);
		} else if ("group".equals(mChatType)) {
			msgId = MessageManager.getInstance().saveIMMessage(newMessage);
		}
		// The message is shown only when storage did not report a definite failure.
		if (checkStorageAndDB(msgId, newMessage)) {
			newMessage.setId("" + msgId);

			EventBus.getDefault().post(new SendCardEvent(newMessage, false));

			if ("attention".equals(newMessage.getmAttention())) {
				refreshMessage(true);
				pushUpListView(POLL_INTERVAL);
			} else {
				handleMsgPoolAfterSend(newMessage);
			}
		} else {
			Log.w(TAG, "there is  not stroage space enought");
		}

	}

	/**
	 * Returns false only for a failed save (-1) with no SD card or under 1 MiB usable. A failed
	 * save for another reason, and every successful save, return true.
	 */
	private boolean checkStorageAndDB(long msgId, ChatMessage newMessage) {
		if (msgId == -1) {
			String sdcardPath = FileUtil.getSDCardRootDirectory();
			File f = null;
			try {
				f = new File(sdcardPath);
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (sdcardPath == null) {
				showToast(getString(R.string.sdcard_not_mount));
				return false;
			} else if (f == null || f.getUsableSpace() < 1 * 1024 * 1024) {
				showToast(getString(R.string.sdcard_full_your_msg_can_not_display));
				return false;
			} else {
				Log.i(TAG, "encounter unkown exception when saving message");
			}
		}
		return true;
	}

	/**
	 * Only the attention flag survives recreation; everything else is rebuilt from the intent and
	 * storage.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("attention", mBlackboardSwitch);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (savedInstanceState != null) {
			mBlackboardSwitch = savedInstanceState.getString("attention");
		}
	}

	/**
	 * Binary search of mChatItems by timestamp, with header and bottom rows narrowing the range by
	 * one. It returns the index whose unique id matches, or -1. Timestamps are compared as
	 * strings, which matches numeric order only while they have the same number of digits.
	 */
	protected int queryMessgePosition(ChatMessage target) {
		int position = -1;
		if (target != null && mChatItems != null) {
			int start = 0;
			int end = mChatItems.size() - 1;
			int middle = 0;
			while (start <= end) {
				middle = (start + end) / 2;
				ChatMessageItem item = mChatItems.get(middle);
				if ("header".equals(item.getType())) {
					start++;
					continue;
				} else if ("bottom"
						.equals(item.getType())) {
					end--;
					continue;
				} else if ("time"
						.equals(item.getType())) {
					ChatTimeStamp time = (ChatTimeStamp) item.getValue();
					String t1 = target.getTimestamp();
					String t2 = "" + time.timeStampLong;
					if (t1 != null && t2 != null) {
						// A separator at or before the target's time moves the search up; a later
						// one moves it down.
						if (t1.compareTo(t2) >= 0) {
							start = middle + 1;
							continue;
						} else if (t1.compareTo(t2) < 0) {
							end = middle - 1;
							continue;
						}
					} else {
						Log.w(TAG, "t1 or t2 is null,t1:" + t1 + ",t2:" + t2);
						continue;
					}
				} else if ("screenshot".equals(item
						.getType())
						|| "tips"
								.equals(item.getType())) {
					ChatMessage msg = (ChatMessage) item.getValue();
					String t2 = msg.getTimestamp();
					if (target.getTimestamp().compareTo(t2) >= 0) {
						start = middle + 1;
						continue;
					} else {
						end = middle - 1;
						continue;
					}
				} else {
					ChatMessage msg = (ChatMessage) item.getValue();
					if (msg.getUniqueId().equals(target.getUniqueId())) {
						return middle;
					}
					// Equal timestamps with a different unique id search upward.
					if (target.getTimestamp().compareTo(msg.getTimestamp()) >= 0) {
						start = middle + 1;
						continue;
					} else if (target.getTimestamp().compareTo(
							msg.getTimestamp()) < 0) {
						end = middle - 1;
						continue;
					} else
						continue;
				}
			}// end while
			Log.w(TAG, "cant find right position,start:" + start + ",mid:"
					+ middle + ",end:" + end);
		} else
			Log.w(TAG, "target is null or mChatItems is null");
		return position;
	}

	/**
	 * A tap shorter than 550 ms landing in the list's vertical band closes the face and add-more
	 * panels, the voice panel except in audio-only groups, and the keyboard. A press in the key
	 * button's band only hides the keyboard.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_UP) {
			intervaltime = System.currentTimeMillis() - intervaltime;
			View v = getCurrentFocus();
			if (isHideInput(mGeneralListView, ev) && intervaltime < 550) {
				faceLayout.hideFaceView();
				faceLayout.hideAddMoreView();
				if (mChatType != null && mChatType.equals("group") && mGroup != null && "true".equals(mGroup.isOnlyAudio())) {
					// 仅语音的小组不隐藏语音输入界面
				} else {
					if (voiceView.getVisibility() == View.VISIBLE)
						voiceView.setVisibility(View.GONE);
				}
				if (v != null) {
					HideSoftInput(v.getWindowToken());
				}
			}
		}
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			intervaltime = System.currentTimeMillis();
			View v = getCurrentFocus();
			if (isHideInput(mAkeyOnlineImg, ev)) // 点击落在该控件纵向范围内时，隐藏虚拟键盘
			{
				if (v != null) {
					HideSoftInput(v.getWindowToken());
				}
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Compares only the vertical position: the raw y must lie strictly between the view's top and
	 * bottom in window coordinates.
	 */
	private boolean isHideInput(View v, MotionEvent ev) {
		boolean isHide = false;
		if (v != null) {
			int[] location = new int[] { v.getLeft(), v.getTop() };
			v.getLocationInWindow(location); // 获取在当前窗口内的绝对坐标
			int top = location[1];
			int bottom = top + v.getHeight();
			if (ev.getRawY() > top && ev.getRawY() < bottom) {
				isHide = true;
			}
		}
		return isHide;
	}

	// 隐藏软键盘
	private void HideSoftInput(IBinder token) {
		// A null token, when nothing has focus, is ignored.
		if (token != null) {
			InputMethodManager imm = (InputMethodManager) this
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(token,
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	/**
	 * Foreground receiver registered in onResume: applies send results row by row, stops audio for
	 * destroyed audio messages, closes the screen when this unstable chat is destroyed, and
	 * handles scroll, group refresh and contact refresh requests.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.i(TAG, "recv one action:" + action);
			// The returned message, now carrying its final status, replaces its row in place.
			if (Constant.SEND_MESSAGE_RESULT_ACTION.equals(action)) {
				ChatMessage message = intent
						.getParcelableExtra("immessage.sendmessage.key.message");
				Log.i(TAG, "send result,status:" + message.getStatus());
				justReplaceThisMsg(message);
			} else if (Constant.RECV_DESTROY_MSG_CMD_DEL_ACTION.equals(action)) {
				ChatMessage msg = intent
						.getParcelableExtra("message.prop.type.chat");
				if (msg != null && msg.getType()!=null && msg.getType().equals("audio")
						&& msg.getWith().equals(getWith())) {
					Log.d(TAG,"receive destory audio message, we invoke stop play audio.");
					stopPlayAudio();
				}else{
					Log.d(TAG,"receive destory audio message, but msg is null or msg type is not audio.");
				}
			} else if (Constant.RECV_DESTROY_UNSTABLECHAT_CMD_DEL_ACTION
					.equals(action)) {
				// Only a destroy command matching both this owner and this peer closes the screen.
				String owner = intent.getStringExtra("unstable.key");
				String with = intent.getStringExtra("aim_user");
				if (owner != null && with != null
						&& owner.equals(unstableChatOwner)
						&& with.equals(mUser.getJID()))
					AChatActivity.this.finish();
				else
					Log.i(TAG, "not this unstale chat!!");
			} else if (Constant.POSITIONING_MSG_LISTVIEW.equals(action)) {
				pushUpListView(POLL_INTERVAL);
			} else if (Constant.RECV_REQUEST_MSG_REFRESH_ACTION
					.equals(action)) {
				// Only a refresh for the group shown here reloads the list.
				String groupName = intent
						.getStringExtra("user_jid");
				if (mGroup != null && mGroup.getName() != null
						&& mGroup.getName().equals(groupName)) {
					Log.w(TAG, "refresh message list after recv");
					refreshMessageView(false);
				}
			} else if (Constant.RECV_REQUEST_CONTACTS_REFRESH_ACTION
					.equals(action)) {
				// The peer object is re-read from contacts so edits are picked up; a failed lookup
				// keeps the old one.
				String jid = AChatActivity.this.getIntent().getStringExtra("aim_user");
				User user = ContacterManager.getInstance().getUserIncontacters(jid);
				if(user != null){
					mUser = user;
				}
			}
		}
	};

	/**
	 * Receiver kept for the activity's whole life: contact removal, ending of the unstable call,
	 * key status changes and screen-off or system-dialog close.
	 */
	private BroadcastReceiver otherReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The screen closes when the removed contact is the current peer.
			if (Constant.ROSTER_DELETED.equals(action)) {
				String jid = intent.getStringExtra("aim_user");
				Log.d(TAG, "modify user key,jid:" + jid);
				if (jid.equals(mUser.getJID())) {
					AChatActivity.this.finish();
				}
			} else if (Constant.UNSTABLECHAT_CALL_STATE.equals(action)) {
				Log.i(TAG, "CALLSTATE_RECVDESTROY");
				Parcelable mCallStateInfo = intent.getParcelableExtra(UnStableChatStatusReceiver.CALLSTATEINFO_KEY);
				if (mCallStateInfo != null
						&& mUser != null
						&& mUser.getJID().equals(
								((UnStableCallInfo) mCallStateInfo).getJID())) {
					// The screen closes when the peer's unstable call is destroyed or a destroy
					// was sent, whether it succeeded or failed; only a remote destroy also shows a
					// disconnected toast app-wide.
					if ("callstate_destroy".equals(((UnStableCallInfo) mCallStateInfo).getState())||"callstate_senddestroy_ok".equals(((UnStableCallInfo) mCallStateInfo).getState())||"callstate_senddestroy_err".equals(((UnStableCallInfo) mCallStateInfo).getState())) {
						Log.i(TAG, "CALLSTATE_RECVDESTROY this activity jid:"
								+ mUser.getJID() + " which jid:"
								+ ((UnStableCallInfo) mCallStateInfo).getJID());
						if ("callstate_destroy".equals(((UnStableCallInfo) mCallStateInfo).getState())) {
							Intent intentToast = new Intent(Constant.SHOW_TOAST_ACTION);
							intentToast.putExtra("toast_content_string_key",mUser.getDisplayName()+ ApplicationContext.get().getString(R.string.already)
									+ ApplicationContext.get().getString(R.string.unstablechatcall_state_disconnected));
							ApplicationContext.get().sendBroadcast(intentToast);
						}
						AChatActivity.this.finish();
					}
				}
			} else if (Constant.ABKEY_STATUS_UPDATE.equals(action)) {
				Log.e(TAG, "refreshViewOnAUKeyStatusChange");
				refreshViewOnAUKeyStatusChange();
			} else if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action)
					|| Intent.ACTION_SCREEN_OFF.equals(action)) {// 实现锁屏后自动退出保密窗口
				// A secure window set to auto-close finishes when the screen turns off or system
				// dialogs are closed, for example on pressing home.
				if (mIsSecurityWindow&&AppConfigManager.getInstance().isSecurityAutoClose())
					finish();
			}
		}
	};

	/**
	 * Registers every onEvent* method in this class with the default bus; onDestroy unregisters
	 * them.
	 */
	private void registerEvent() {
		EventBus.getDefault().register(this);
	}

	private void unregisterEvent() {
		EventBus.getDefault().unregister(this);
	}

	/**
	 * Linear scan from the newest row, skipping non-message rows, matching by unique id. It
	 * returns -1 when the message is absent, which callers use to choose between replace and full
	 * reload.
	 */
	protected int getMessagePosition(ChatMessage msg) {
		int position = -1;
		if (msg == null || mChatItems == null) {
			Log.w(TAG, "msg is null or items is null");
			return position;
		}
		for (int index = mChatItems.size() - 1; index >= 0; index--) {
			ChatMessageItem item = mChatItems.get(index);
			String type = item.getType();
			if ("header".equals(type)
					|| "bottom".equals(type)
					|| "time".equals(type)
					|| "screenshot".equals(type)
					|| "tips".equals(type)) {
				continue;
			} else {
				ChatMessage temp = (ChatMessage) item.getValue();
				if (temp.getUniqueId().equals(msg.getUniqueId())) {
					position = index;
					break;
				}
			}
		}
		return position;
	}

	protected abstract void refreshViewOnAUKeyStatusChange();

	protected abstract void stopPlayAudio();

	/**
	 * Main-thread entry for message changes. A null message forces a full reload; otherwise one
	 * row of this peer's unstable chat is replaced, added above the bottom or removed, and the
	 * list scrolls only when the user was already near the end.
	 */
	public void onEventMainThread(RefreshMessageEvent event) {
		final ChatMessage message = event.mMsg;
		// Restores the header and bottom rows if the list was emptied, so the insert at size() - 1
		// has a bottom row to go before.
		if (mChatItems.size() < 2)
			initChatItems();
		if (message == null) {
			new Exception("global refresh").printStackTrace();
			refreshMessage(event.needToBottom);
		} else {
			Log.i(TAG, "recv one message in achat," + message);
			if (!message.getWith().equals(getWith())) {
				Log.w(TAG, "not cur user ignore");
				return;
			}
			// Messages from a sender filtered out by only-watch are dropped before the unread
			// count is recomputed.
			boolean needReturn = isDonotDisplayMessage(message);
			if (!isCurrentWatchObject(message))
				return;
			if ("unread".equals(message
					.getReadStatus()))
				prepareUnreadCountNumData();
			// Returns when security is off and the message is not plain, or when it should not be
			// shown at all; && binds tighter than || here.
			if (!AKeyManager.isSecurity()
					&& !message.getSecurity().equals(
							"plain")
					|| needReturn) {
				Log.w(TAG, "return ,needreturn:" + needReturn);
				return;
			}

			// The activity adopts the owner carried by an incoming message when its own owner
			// differs or is missing.
			if ("unstable".equals(message.getChatType())
					&& "unstable".equals(mChatType)) {
				if ((null != unstableChatOwner)
						&& (null != message.getUnStableChatOwner())
						&& !unstableChatOwner.equals(
						message.getUnStableChatOwner())) {
					setUnStableOwner(message.getUnStableChatOwner());
				} else if (unstableChatOwner == null
						&& message.getUnStableChatOwner() != null) {
					setUnStableOwner(message.getUnStableChatOwner());
				} else {
					Log.e(TAG,"receive message unstable chat owner is null!::" + message);
				}
				boolean maybeToBottom = false;
				// A known row is removed when the event asks for deletion, otherwise replaced in
				// place; an unknown row is added only when the event allows it.
				int msgPosition = getMessagePosition(message);
				if (msgPosition != -1) {
					if (event.needDelete) {
						removeOneMessage(message);
						return;
					}
					mMessagePool.put(message.getId(), message);
					mChatItems.remove(msgPosition);
					mChatItems.add(msgPosition,
							createChatMessageItem(message));
				} else {
					if (event.needAdd) {
						maybeToBottom = true;
						mMessagePool.put(message.getId(), message);
						mChatItems.add(mChatItems.size() - 1,
								createChatMessageItem(message));
					} else {
						Log.w(TAG,"did not need add into msg pool.");
					}
				}
				int totalCount = mGeneralListView.getCount();
				int lastVisibleP = mGeneralListView.getLastVisiblePosition();

				// Auto-scroll only for a new row while the last visible row is within 2 of the
				// end, so a user reading older messages is not pulled down.
				if (totalCount - lastVisibleP <= 2 && maybeToBottom) {
					Log.i(TAG, "push list total count:" + totalCount + ",last p:"+ lastVisibleP);
					pushUpListView(POLL_INTERVAL);
				}
				Log.i(TAG,"notify data changed,mode"+ mGeneralListView.getTranscriptMode() + ",is bottom:"+ mGeneralListView.isStackFromBottom());
				adapter.notifyDataSetChanged();
			} else {
				Log.w(TAG, "not untable msg return");
			}
		}
	}

	/**
	 * Removes a burned message from the pool and list, relying on the timestamp search to find its
	 * row.
	 */
	public void onEventMainThread(BurnMsgEvent event) {
		ChatMessage msg = event.mMsg;
		if (msg != null) {
			Log.i(TAG, "will remove msg from pool,:" + msg.toString());
			removeOneMessage(msg);
		} else {
			Log.w(TAG, "burn one msg ,but msg is  null");
		}
	}

	/**
	 * Refreshes one message's row in place when it is on screen and falls back to a full view
	 * refresh when it is not; a null message also forces a full refresh. Messages for other peers,
	 * hidden ones and filtered senders are ignored.
	 */
	protected void justReplaceThisMsg(ChatMessage msg) {
		if (msg == null) {
			refreshMessageView(false);
			return;
		}
		if (!msg.getWith().equals(getWith())) {
			Log.w(TAG, "not cur user ignore");
			return;
		}
		if (isDonotDisplayMessage(msg)) {
			Log.w(TAG, "donot display this msg-rplc," + msg);
			return;
		}
		if (!isCurrentWatchObject(msg))
			return;

		int position = getMessagePosition(msg);
		mMessagePool.put(msg.getId(), msg);
		if (position != -1) {
			mChatItems.remove(position);
			mChatItems.add(position, createChatMessageItem(msg));
			adapter.notifyDataSetChanged();
		} else {
			refreshMessageView(false);
		}
	}

	/**
	 * Only when the only-watch filter is on does the sender have to match mCurUserMsg exactly.
	 */
	protected boolean isCurrentWatchObject(ChatMessage msg) {
		boolean isWatched = true;
		if (msg != null && isOnlyWatchSomeGuysMsg()
				&& !msg.getFrom().equals(mCurUserMsg)) {
			Log.w(TAG, "not cur only watched object");
			isWatched = false;
		}
		return isWatched;
	}

	/**
	 * Deletes one message from the pool and list. When the row above is a time separator followed
	 * by another separator or the bottom row, the separator is removed too, so no empty time
	 * heading is left.
	 */
	protected void removeOneMessage(ChatMessage msg) {
		int position = queryMessgePosition(msg);
		if ("unread".equals(msg.getReadStatus()))
			prepareUnreadCountNumData();
		mMessagePool.remove(msg.getId());
		if (position != -1) {
			// Index arithmetic assumes the row sits between the header and bottom rows, which
			// queryMessgePosition ensures by skipping them.
			ChatMessageItem item1 = mChatItems.get(position - 1);
			ChatMessageItem item2 = mChatItems.get(position);
			ChatMessageItem item3 = mChatItems.get(position + 1);
			if (("time".equals(item1.getType()))
					&& ("time".equals(item3.getType()) || "bottom"
							.equals(item3.getType()))) {
				mChatItems.remove(item1);
			}
			mChatItems.remove(item2);
			adapter.notifyDataSetChanged();
		} else {
			Log.w(TAG,"Can't find message in message pool,refresh all message,"
					+ msg.toString());
			Log.w(TAG, "Can't find message in message pool,keys"
					+ mMessagePool.keySet().toString());
			refreshMessageView(false);
		}
	}

	/**
	 * Reopens the view as an unstable chat with this peer; it is used after secure-mode changes
	 * and on RecreateChatActivity.
	 */
	protected void createChatAgain(String with) {
		AkeyChatUtils.openChatView(
				AChatActivity.this, with,
				null, "unstable");
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	/**
	 * A message is hidden when null, when it is encrypted (including raw) while security display
	 * is off, or when its status is "hide".
	 */
	protected boolean isDonotDisplayMessage(ChatMessage message) {
		boolean doNotDisplay;
		if (message == null) {
			doNotDisplay = true;
		} else {
			boolean needEncr = needShowEncryption();
			doNotDisplay = false;
			if (!needEncr && message.getSecurity().contains("encryption")) {
				doNotDisplay = true;
			}
			if (!needEncr
					&& "raw_encryption".equals(message
							.getSecurity())) {
				doNotDisplay = true;
			}
			if ("hide".equals(message.getStatus())) {
				doNotDisplay = true;
			}
		}
		return doNotDisplay;
	}

	public void onEventMainThread(RecreateChatActivity event) {
		createChatAgain(getWith());
	}

	public void onEventMainThread(RefreshUserAvatorEvent event) {
		refreshUserAvatorAfterLoadDown(event.jid);
	}

	protected abstract void refreshUserAvatorAfterLoadDown(String jid);

	protected abstract void refreshTitleView();

	/**
	 * Saves any clipboard text under "clip" before emptying the system clipboard, so copied chat
	 * text does not linger outside the app; onResume puts it back.
	 */
	@Override
	protected void onStop() {
		CharSequence copyContent = mClipMan.getText();
		if (mClipMan.hasText() && copyContent != null) {
			SharedPreferences clipBoard = getSharedPreferences(
					"clip_board", MODE_PRIVATE);
			SharedPreferences.Editor editor = clipBoard.edit();
			editor.putString("clip", mClipMan.getText().toString());
			editor.commit();
		}
		mClipMan.setText("");
		super.onStop();
	}

	/**
	 * Collects never_burn image messages in list order, excluding burn images.
	 */
	public List<ChatMessage> getAllImageMessage() {
		List<ChatMessage> allImageMsg = new ArrayList<ChatMessage>();
		for (ChatMessageItem item : mChatItems) {
			if ("image".equals(item.getType())
					&& "never_burn"
							.equals(((ChatMessage) item.getValue()).getDestroy())) {
				allImageMsg.add((ChatMessage) item.getValue());
			}
		}
		for (int i = 0; i < allImageMsg.size(); i++) {
			Log.d(TAG, "imageMessage :" + allImageMsg.get(i).toString());
		}
		return allImageMsg;
	}

	protected abstract void prepareUnreadCountNumData();

	/**
	 * A long press on an empty part of the list toggles the secure mode.
	 */
	public void setonBlankLongClickListener() {
		if (mGeneralListView != null) {
			mGeneralListView
					.setOnLongClickListener(new View.OnLongClickListener() {
						@Override
						public boolean onLongClick(View v) {
							openOrCloseSecMode();
							return true;
						}
					});
		}
	}

	public void onEventMainThread(RefreshChatAKeyStatusEvent event) {
		if (mAkeyOnlineImg != null) {
			refreshAKeyStatus(mAkeyOnlineImg);
		}
	}

	/**
	 * Resets the rows to just header and bottom, creating the list on first use.
	 */
	protected void initChatItems() {
		if (mChatItems != null)
			mChatItems.clear();
		else
			mChatItems = new ArrayList<ChatMessageItem>();
		mChatItems.add(createChatMessageHeaderItem());
		mChatItems.add(createChatMessageBottomItem());
	}

	/**
	 * Appends a just-sent message above the bottom row and scrolls after POLL_INTERVAL; hidden
	 * messages are logged and skipped.
	 */
	protected void handleMsgPoolAfterSend(ChatMessage msg) {
		if (msg != null) {
			if (!isDonotDisplayMessage(msg)) {
				if (mChatItems.size() < 2)
					initChatItems();
				Log.i(TAG, "add msg into msg pool");
				mChatItems.add(mChatItems.size() - 1,createChatMessageItem(msg));
				adapter.notifyDataSetChanged();
				pushUpListView(POLL_INTERVAL);
			} else {
				Log.w(TAG, "for some reason do not display this msg:" + msg);
			}
		}
	}

	/**
	 * Received, non-raw messages in error or missing their attachment are deleted from history and
	 * skipped. Otherwise only "encryption" messages are filtered, and only while security is off.
	 */
	private boolean isSkipThisMessage(ChatMessage msg) {
		boolean skip = true;
		if ("recv_message".equals(msg.getDir())
				&& !msg.getSecurity().equals(
						"raw_encryption")) {
			if (msg.getStatus().equals("error")
					|| (msg.isMultiMediaMessage() && msg.getAttachment() == null)) {
				Log.w(TAG, "message invalid in DB:" + msg);
				MessageManager.getInstance().delChatHisById(msg.getId());
				return skip;
			}
		}
		if ("encryption".equals(msg.getSecurity())) {
			if (AKeyManager.isSecurity()) {
				skip = false;
			}
		} else {
			skip = false;
		}
		return skip;
	}

	/**
	 * Tapping a card starts a background lookup of the user or group named in it, except the
	 * user's own card, which only shows a toast.
	 */
	protected void cardViewOnclick() {
		if (adapter != null) {
			adapter.setmCardListener(new MessageClickListener(this) {
				@Override
				public void onClick(View v) {
					ChatMessage msg = (ChatMessage) v.getTag();
					if (msg != null) {
						IMMessage.CardInfo cardInfo = msg.getCardInfo();
						if (cardInfo != null) {
							if (cardInfo.name.equals(AppConfigManager
									.getInstance().getUsername()))
								showToast(getString(R.string.your_card_do_not_need_watch));
							else {
								mProgressDialog
										.setMessage(getString(R.string.searching));
								EventBus.getDefault().post(
										new StartUGSearchEvent(
												cardInfo.cardType,
												cardInfo.name,
												cardInfo.akeyId,
												AChatActivity.this));
							}
						} else {
							Log.w(TAG, "card info is null");
						}
					} else {
						Log.w(TAG, "msg is null");
					}
				}
			});
		}
	}

	/**
	 * Runs on an EventBus background thread and answers with UGSearchFinishEvent. Only the
	 * activity that started the search and still has window focus does the work; other open chat
	 * screens ignore it.
	 */
	public void onEventAsync(StartUGSearchEvent event) {
		String type = event.type;
		String name = event.name;
		String akeyid = event.akeyid;
		String simpleName = name;
		if (this == event.activity) {
			if (simpleName != null && simpleName.contains("@")) {
				simpleName = name.split("@")[0];
			}
			if (hasWindowFocus()) {
				// A user is looked up as a contact first, then on the server by name, then by key
				// id. A miss reports "empty" while connected and "failed" when offline.
				if ("single".equals(type)) {
					User searchedUser = null;
					if (name != null) {
						if (ContacterManager.getInstance()
								.getContacterByUserName(name) != null) {
							EventBus.getDefault()
									.post(new UGSearchFinishEvent(type, akeyid,
											"success",
											name, this));
							return;
						}
						searchedUser = ContacterManager.getInstance()
								.getOneStrangerFormServer(name);
					}

					// The key-id lookup is a fallback only when the name lookup found nothing.
					if (searchedUser == null && akeyid != null) {
						searchedUser = ContacterManager.getInstance()
								.queryUserFromServer(akeyid);

					}
					if (searchedUser == null) {
						String result;

						if (XmppConnectionManager.getInstance().isEffective()) {
							result = "empty";
						} else {
							result = "failed";
						}
						EventBus.getDefault().post(
								new UGSearchFinishEvent(type, akeyid, result,
										this));
					} else if (searchedUser != null) {
						String userName = searchedUser.getName();
						if (!ContacterManager.getInstance()
								.contactersContainsKey(userName))
							ContacterManager.getInstance().addOneStrangerIntoRam(searchedUser);
						EventBus.getDefault().post(
								new UGSearchFinishEvent(type, akeyid,
										"success",
										userName, this));
					}
				} else if ("group".equals(type)) {
					// A group known locally succeeds at once. Offline reports failure; online, the
					// server answers with either a SparseArray keyed by the hash of the simple
					// name or a status string.
					boolean isFailed = false;
					Group g = GroupManager.getInstance().getGroupbySimplename(
							simpleName);
					if (g != null) {
						EventBus.getDefault()
								.post(new UGSearchFinishEvent(type, akeyid,
										"success", g
												.getSimpleName(), this));
					} else {
						if (XmppConnectionManager.getInstance().isEffective()) {
							Object obj = GroupManager.getInstance()
									.queryStrangeGroupFromServer(simpleName);
							// The server result is matched by the hashCode of the name part before
							// '@'.
							if (obj instanceof SparseArray<?>) {
								Group g1 = ((SparseArray<Group>) obj).get(name
										.split("@")[0].hashCode());
								if (g1 != null) {
									EventBus.getDefault().post(
											new UGSearchFinishEvent(type, akeyid,
													"success",
													g1.getSimpleName(), this));
									return;
								} else {
									EventBus.getDefault().post(
											new UGSearchFinishEvent(type, akeyid,
													"empty",
													this));
								}
							} else if (obj instanceof String) {
								if ("error".equals(obj)) {
									EventBus.getDefault().post(
											new UGSearchFinishEvent(type, akeyid,
													"failed",
													this));
								} else if ("empty"
										.equals(obj)) {
									EventBus.getDefault().post(
											new UGSearchFinishEvent(type, akeyid,
													"empty",
													this));
								}
							}
						} else {
							isFailed = true;
						}
						if (isFailed) {
							EventBus.getDefault().post(
									new UGSearchFinishEvent(type, akeyid,
											"failed", this));
						}
					}
				}
			}
		} else {
			Log.w(TAG, "not current activity ignore");
		}
	}

	/**
	 * Main-thread end of a card lookup: it closes the progress dialog and, for this activity's own
	 * request, shows a failure or not-found toast or opens the matching profile screen.
	 */
	public void onEventMainThread(UGSearchFinishEvent event) {
		if (mProgressDialog != null && mProgressDialog.isShowing())
			mProgressDialog.dismiss();
		if (event != null) {
			if (this == event.activity) {
				String result = event.result;
				String type = event.type;
				if ("failed".equals(result)) {
					showToast(getString(R.string.net_err_op_failed));
				} else if ("success".equals(result)) {
					Intent intent = new Intent();
					String name = event.userName;
					// A user profile opens in friend, self or stranger mode depending on contacts
					// and the logged-in name.
					if ("single".equals(type)) {
						if (ContacterManager.getInstance().contactersContainsKey(
								name)) {
							intent.putExtra("show_mode", UserInfoActivity.FRIEND_MODE);
						} else if (AppConfigManager.getInstance().getUsername()
								.equals(name)) {
							intent.putExtra("show_mode", UserInfoActivity.ME_MODE);
						} else {
							intent.putExtra("show_mode", UserInfoActivity.STRANGER_MODE);
						}

						intent.putExtra("aim_user",
								StringUtil.getJidByName(name));
						intent.setClass(AChatActivity.this,
								UserInfoActivity.class);

					} else if ("group".equals(type)) {
						// Groups the user has not joined open in preview; joined groups open their
						// info screen.
						if (!GroupManager.getInstance().isGroupExist(name)) {
							intent.setClass(AChatActivity.this,
									GroupPreviewActivity.class);
							intent.putExtra("aim_group", name);
						} else {
							intent.setClass(AChatActivity.this,
									GroupInfoActivity.class);
							intent.putExtra("aim_group", name);
						}
					}
					startActivity(intent);
				} else if ("empty".equals(result)) {
					Log.i(TAG, "not find group in server,type:" + type);
					if ("single".equals(type)) {
						showToast(getString(R.string.not_find_user));
					} else if ("group".equals(type)) {
						showToast(getString(R.string.not_find_group));
					}
				}
			} else {
				Log.w(TAG, "not current activity ignore");
			}
		}
	}
}
