/*
 * Hosts the parts shared by the chat screens: it resolves the chat type and its peer user or group
 * from the launching intent, builds outgoing text, card, image, video, audio and file messages,
 * and handles hold-to-talk voice recording, burn-after-read mode and security-mode switching. Each
 * send builds a ChatMessage, stores it through MessageManager or NewUnStableChatManager, and hands
 * it to the transport by broadcast (SEND_MESSAGE_ACTION or SEND_FILE_ACTION) or through the
 * presenter. It then updates the visible list through mChatRecordPresenter. Broadcast receivers
 * and EventBus handlers feed send results, destroy commands and search results into the same
 * presenter and views. Subclasses supply getWith() and the abstract refresh hooks, and must create
 * the views and the presenter before any send or list call runs.
 */
package com.view.asim.activity.im;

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
import android.graphics.Color;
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
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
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
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;
import com.view.asim.R;
import com.view.asim.activity.AsimApplication;
import com.view.asim.activity.settings.PasscodeActivity;
import com.view.asim.activity.settings.SecuritySettingActivity;
import com.view.asim.comm.ApplicationContext;
import com.view.asim.comm.Constant;
import com.view.asim.dbg.Log;
import com.view.asim.event.BulkRemoteDestroyEvent;
import com.view.asim.event.BurnMsgEvent;
import com.view.asim.event.CleanUnreadOnChattingEvent;
import com.view.asim.event.JIDRemoteDestroyEvent;
import com.view.asim.event.PreloadSessionFinishEvent;
import com.view.asim.event.RecreateChatActivity;
import com.view.asim.event.RefreshChatAKeyStatusEvent;
import com.view.asim.event.RefreshMessageEvent;
import com.view.asim.event.RefreshUserAvatorEvent;
import com.view.asim.event.SendCardEvent;
import com.view.asim.event.SessionSyncFinishEvent;
import com.view.asim.event.StartUGSearchEvent;
import com.view.asim.event.SyncAllFinishEvent;
import com.view.asim.event.UGSearchFinishEvent;
import com.view.asim.event.UpdateMessageEvent;
import com.view.asim.listener.MessageClickListener;
import com.view.asim.manager.AKeyManager;
import com.view.asim.manager.AppConfigManager;
import com.view.asim.manager.ContacterManager;
import com.view.asim.manager.GroupManager;
import com.view.asim.manager.MessageManager;
import com.view.asim.manager.NewUnStableChatManager;
import com.view.asim.manager.NoticeManager;
import com.view.asim.manager.SessionManager;
import com.view.asim.manager.XmppConnectionManager;
import com.view.asim.model.Attachment;
import com.view.asim.model.ChatMessage;
import com.view.asim.model.CustomerService;
import com.view.asim.model.Group;
import com.view.asim.model.GroupUser;
import com.view.asim.model.IMMessage;
import com.view.asim.model.MsgLongClickMenuItem;
import com.view.asim.model.SessionExtension;
import com.view.asim.model.UnStableCallInfo;
import com.view.asim.model.User;
import com.view.asim.newui.main.chat.SwipeBackLayout;
import com.view.asim.newui.main.chat.app.SwipeBackActivity;
import com.view.asim.presenter.IChatRecordPresenter;
import com.view.asim.presenter.impl.IGroupChatRecordPresenterImpl;
import com.view.asim.receiver.UnStableChatStatusReceiver;
import com.view.asim.sip.api.ISipService;
import com.view.asim.task.ActivateAKeyPasscodeTask;
import com.view.asim.task.DeactivateAKeyPasscodeTask;
import com.view.asim.task.ThreadPoolTask;
import com.view.asim.utils.AkeyChatUtils;
import com.view.asim.utils.ConvertToUtils;
import com.view.asim.utils.DateUtil;
import com.view.asim.utils.FileUtil;
import com.view.asim.utils.NoShotUtils;
import com.view.asim.utils.SoundMeter;
import com.view.asim.utils.StringUtil;
import com.view.asim.utils.SystemTool;
import com.view.asim.view.FaceRelativeLayout;
import com.view.asim.view.FloatActionButton;
import com.view.asim.view.MessageListAdapter;
import com.view.asim.view.PullDownList;
import com.view.asim.view.intfer.IChatRecordView;
import com.view.asim.worker.AccurateResultListener;
import com.view.asim.worker.CommonResultListener;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;

/**
 * Abstract base activity for single, group and "unstable" chats; it implements IChatRecordView so
 * the presenter can scroll and redraw the message list, and receives proximity-sensor readings
 * through onSensorChanged to pick the voice playback route.
 */
@SuppressWarnings("deprecation")
public abstract class BaseChatActivity extends SwipeBackActivity implements SensorEventListener, IChatRecordView {

	public static final String MESSAGE_TYPE = "message_type";
	public static final String MESSAGE_FORWARDING = "message_forwarding";
	
	/**
	 * Static, so the value is shared by every chat activity; isNetWorkAvaliable creates
	 * connectmanager on first use and overwrites info on every check.
	 */
	protected static ConnectivityManager connectmanager;
	protected static NetworkInfo info;
	
	/**
	 * mUser is resolved for "single" chats and mGroup for "group" chats, both from intent extras
	 * in initByIntentData and again in onResume when the field is null.
	 */
	protected Group mGroup = null;
	protected User mUser = null;
	protected String mChatType = null;
	
	protected ImageView voiceRecordBtn = null;
	protected ImageView toolbarSendImage =  null;
	protected ImageView toolbarSendVideo =  null;
	protected ImageView toolbarSendPhoto =  null;
	/**
	 * Created while the activity is constructed, so it posts to the main thread; the volume poll,
	 * the long-press check and the delayed playback restarts all run through it.
	 */
	protected Handler mHandler = new Handler();
	
	/**
	 * Owner key of an "unstable" chat; it is stamped on outgoing unstable messages and compared
	 * with the "unstable.key" extra of destroy broadcasts.
	 */
	protected String unstableChatOwner;
	
	protected boolean isLoad = true;
	/**
	 * When true, mBeAtUserList is kept after a text send instead of being cleared.
	 */
	protected boolean isSendGroup = false;
	/**
	 * When true, turning security mode off also stops audio playback.
	 */
	protected boolean aukeyAudio = false;
	/**
	 * 录制语音是否出现异常
	 */
	protected boolean isErrorForAudio = false;
	
	/**
	 * True while playback is paused during an audio route switch; the delayed restart sets it back
	 * to false.
	 */
	protected boolean isPause = false;
	/**
	 * isTouchDown and touchDownTime identify the current press, so a delayed TouchDownRunnable can
	 * tell whether the press it was posted for is still held.
	 */
	protected boolean isTouchDown = false;
	protected long touchDownTime = 0;
	/**
	 * Reschedules itself every POLL_INTERVAL ms while mSensor reports an active recording and maps
	 * each amplitude to a volume icon; it stops rescheduling once recording ends, and
	 * StopRecordTask also removes any pending post.
	 */
	protected Runnable mPollTask = new Runnable() {
	    public void run() {
	    	if (mSensor != null && mSensor.isRecordStarting()) {
		        double amp = mSensor.getAmplitude();
	    		updateDisplay(amp);
    			mHandler.postDelayed(mPollTask, POLL_INTERVAL);
	    	} else {
	    		Log.d(TAG, "Recoding is stopped, stop mPollTask");
	    	}
	    }
	};	
	private static final int POLL_INTERVAL = 300;
	/**
	 * 1 means idle; TouchDownRunnable sets it to 2 when a long press actually starts recording,
	 * and the ACTION_UP branch only finishes a recording when it is 2.
	 */
	protected int flag = 1; // 标记一下DOWN 和UP的事件，默认为1
	protected SoundMeter mSensor;
	
	protected String audioNowUrl;
	/**
	 * Player for voice messages; the route-switch methods pause and restart it, and a recording
	 * gesture stops it.
	 */
	protected MediaPlayer mMediaPlayer = new MediaPlayer();
	protected boolean playAudioNow = false;
	
	protected SensorManager mSensorManager;
	protected Sensor mProximitySensor;
	protected AudioManager audioManager;//音频管理器
	protected ClipboardManager mClipMan = null;
	protected InputMethodManager mImm;
	
	protected ImageView userInfo;
	protected AnimationDrawable volumeIcon;
	
	protected TextView userInfoName;
	protected TextView mSomeBodyAtTxt;
	
	protected MessageListAdapter adapter = null;
	protected EditText messageInput = null;
	protected ImageView messageSendBtn = null;
	protected ImageView destroyBtn = null;
	protected LinearLayout del_re;
	protected ImageView img1,sc_img1,volume;//语音动画
	/**
	 * The three states of the recording popup: recording, loading, and a too-short hint.
	 */
	protected LinearLayout voice_rcd_hint_rcding,voice_rcd_hint_loading,voice_rcd_hint_tooshort;
	protected ImageView mBlackboardImg;
    /** 艾客在线*/
    protected FloatActionButton mAkeyOnlineImg;
    
    /** 管理附件 */
    protected ImageView mAttachManageImg;
    /** 特别关注 */
    protected ImageView mSpecialAttentionImg;
	/**
	 * Jumps the list to its newest message; displayFastDown and hideFastDown slide it in and out.
	 */
	protected ImageView mFastDownBtn = null;
	
	protected View mMainHeadView;
	protected View mMainHeadDivideView;
	protected View addImgView = null; 
	protected View addVideoView = null;
	protected View takePictureView = null;
	protected View voiceCallView = null;
	protected View voiceView;
	protected View addFileView = null;
	protected View addVCardView = null;
	protected View rcChat_popup;
	protected ImageView messagePaopao;
	
    /**
     * Reply bar; its tag holds the quoted ChatMessage, which sendAudio and sendCardMessage read.
     * The tag is cleared after sending audio or a card and when a burn mode is chosen.
     */
    protected View replyView; 
    protected ImageView replyPicShow; 
    protected TextView replyName; 
    protected TextView replyContent; 
    protected ImageView replyDelBtn;
	
	protected ImageView chatting_mode_btn;
	protected ChatMessage mForwardMsg = null;
	protected FaceRelativeLayout faceLayout;
	
	protected ImageView titleBack;
	protected String voiceName;
	protected PullDownList mGeneralListView;
	protected ImageView timerset;
	
	protected File mTempCaptureImgFile = null;
	
	protected static Uri tempuri = null;
	
	/**
	 * Flags matching the PauseOnScrollListener arguments; image loading pauses during fling by
	 * default.
	 */
	protected boolean pauseOnScroll = false;
	protected boolean pauseOnFling = true;

	protected int mCurrentPosition = 0;
	/**
	 * True while a recording press is held; onKeyDown then consumes Back so the recording is not
	 * interrupted.
	 */
	protected boolean keydownoff = false;
	
	protected boolean mIsOnDestory = false;
	protected long mClickTime;
	
	/**
	 * Users picked for @-mentions; at send time only those whose "@\t<nickname>\t" token still
	 * appears in the text are attached.
	 */
	protected ArrayList<User> mBeAtUserList;
	
	/**
	 * startVoiceT is set when recording starts and endVoiceT when the finger lifts; their
	 * difference in milliseconds gives the voice duration.
	 */
	private long startVoiceT;
	private long endVoiceT;
	
	private SwipeBackLayout mSwipeBackLayout;
	
	// mBlackboardSwitch公用, 黑板按钮状态: 有attention为在黑板模式, 空字符串为关闭状态
	protected String mBlackboardSwitch = "";
	// 特别关注 
	protected String mSpecialAttentionSwitch = "spec_attn_off";
	/**
	 * Number of images still to send in the current group batch; each image send decrements it,
	 * and attention mode is switched off when it reaches zero.
	 */
	protected int mImageCountForGroupAttention = 0;
	
	protected int mUnreadMsgCount = 0;
	protected int mCurrentMsgCount = 0;
	
	// 只看某人消息，默认值null
	protected String mCurUserMsg = null;
	
	/**
	 * Forwards list drags to the presenter; onRefresh calls stopRefresh right after the presenter
	 * returns, so the pull-down header closes at once.
	 */
	protected PullDownList.OnPDListListener mPullDownListener = new PullDownList.OnPDListListener() {

		@Override
		public void onRefresh() {
			mChatRecordPresenter.handleDownDragEvent(getFirstVisibleItemPosition(),
					getLastVisibleItemPosition());
			mGeneralListView.stopRefresh();
		}

		@Override
		public void upDrag(int firstVisibleItem, int visibleItemCount) {
			mChatRecordPresenter.handleUpDragEvent(firstVisibleItem,
					visibleItemCount);
		}

		@Override
		public void downDrag(int firstVisibleItem, int visibleItemCount) {
			mChatRecordPresenter.handleDownDragEvent(firstVisibleItem,
					visibleItemCount);
		}
	};
	
	/**
	 * Holds the SIP service binder; service stays null until connected and again after a
	 * disconnect, and TouchDownRunnable uses it to refuse recording during a call.
	 */
	protected ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName arg0, IBinder arg1) {
			service = ISipService.Stub.asInterface(arg1);
		}
		
		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			service = null;
		}
	};
	protected ISipService service;

	protected boolean masimcoreServiceConnected = false;
	/**
	 * Cleared when StartRecordTask reports a recorder failure; StopRecordTask then does not send
	 * the recorded file.
	 */
	protected boolean mCanSendAudio = true;
	protected boolean isFirstComeIn = true;
	protected IChatRecordPresenter mChatRecordPresenter;
	/**
	 * Created in onResume and cancelled in onPause, so the periodic unread flush only runs while
	 * the screen is in front.
	 */
	private Timer mTimer;

	private static final String TAG = "BaseChatActivity";

	/**
	 * Registered in onCreate and unregistered in onDestroy, so it also acts while the activity is
	 * in the background, for example closing it on screen-off.
	 */
	private BroadcastReceiver otherReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(Constant.ROSTER_DELETED.equals(action)){
				String jid = intent.getStringExtra("aim_user");
				Log.d(TAG, "modify user key,jid:"+jid);
				// Only single and unstable chats close when their peer leaves the roster; a group
				// chat ignores it.
				if("single".equals(mChatType)||"unstable".equals(mChatType)){
					if(jid.equals(mUser.getJID())){
						finish();
					}
				}
			}else if(Constant.UNSTABLECHAT_CALL_STATE.equals(action)){
				Log.i(TAG, "CALLSTATE_RECVDESTROY");
				UnStableCallInfo mUnStableCallInfo =(UnStableCallInfo) intent.getParcelableExtra(UnStableChatStatusReceiver.CALLSTATEINFO_KEY);
				// Reacts only to call-state changes for this chat's peer whose state is one of the
				// three destroy outcomes.
				if(mUnStableCallInfo!=null&&mUser!=null&&mUser.getJID().equals(mUnStableCallInfo.getJID())
						&&("callstate_destroy".equals(mUnStableCallInfo.getState())
						||"callstate_senddestroy_ok".equals(mUnStableCallInfo.getState())
						||"callstate_senddestroy_err".equals(mUnStableCallInfo.getState()))){
					Log.i(TAG, "CALLSTATE_RECVDESTROY this activity jid:"+mUser.getJID()+" which jid:"+mUnStableCallInfo.getJID());
					// Only a destroy received from the peer shows a toast; the local send-destroy
					// outcomes, success or error, close the screen silently.
					if("callstate_destroy".equals(mUnStableCallInfo.getState())){
						Intent intent2 = new Intent(Constant.SHOW_TOAST_ACTION);
						intent2.putExtra("toast_content_string_key",mUser.getDisplayName()+ApplicationContext.get().getString(R.string.already)+ApplicationContext.get().getString(R.string.unstablechatcall_state_disconnected));
						ApplicationContext.get().sendBroadcast(intent2);
					}
					
					finish();
				}
			}else if(Constant.ABKEY_STATUS_UPDATE.equals(action)){
				Log.e(TAG, "refreshViewOnAUKeyStatusChange");
				refreshViewOnAUKeyStatusChange();
            }else if(Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action) || Intent.ACTION_SCREEN_OFF.equals(action)) {
                // Closes the chat on a system-dialog close or screen-off only when this is a
                // security window and the auto-close setting is on.
                if(mIsSecurityWindow && AppConfigManager.getInstance().isSecurityAutoClose()){
					finish();
                }
            }else if(Intent.ACTION_HEADSET_PLUG.equals(action)){
            	// The headset-plug "state" extra is 1 when plugged and 0 when unplugged; other
            	// values or a missing extra change nothing.
            	if (intent.hasExtra("state")){
                    int state = intent.getIntExtra("state",0);
                    if( state == 1 ){
                    	audioPlayChangeToHeadset();
                    } else if(state == 0) {
                    	audioPlayChangeToSpeaker();
                    }
                }  
            }
		}
		
	};
	
	/**
	 * Registered in onResume and unregistered in onPause, so these updates reach only the chat
	 * currently in front.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.i(TAG, "recv one action:"+action);
			
			if (Constant.SEND_MESSAGE_RESULT_ACTION.equals(action)) {
				ChatMessage message = (ChatMessage) intent.getParcelableExtra("immessage.sendmessage.key.message");
				Log.i(TAG, "send result,status:"+message.getStatus());
				
				// Replaces the list entry having the same message with the one carrying the new
				// send status.
				mChatRecordPresenter.justReplaceThisMsg(message);
			}else if(Constant.RECV_DESTROY_MSG_CMD_DEL_ACTION.equals(action)) {
				ChatMessage msg = intent.getParcelableExtra("message.prop.type.chat");
				// Playback stops only when the destroyed message is audio from this conversation,
				// since that recording may be the one playing.
				if(msg != null && msg.getType() != null && msg.getType().equals("audio") && msg.getWith().equals(getWith())) {
					Log.d(TAG, "receive destory audio message, we invoke stop play audio.");
					stopPlayAudio();
				}
				else {
					Log.d(TAG, "receive destory audio message, but msg is null or msg type is not audio.");
				}
			}else if(Constant.RECV_DESTROY_UNSTABLECHAT_CMD_DEL_ACTION.equals(action)) {
					String owner = intent.getStringExtra("unstable.key");
					String with = intent.getStringExtra("aim_user");
					// Closes only when both the owner key and the peer match this unstable chat.
					if(owner!=null&&with!=null&&owner.equals(unstableChatOwner)&&with.equals(mUser.getJID())){
						finish();
					}else{
						Log.i(TAG, "not this unstale chat!!");
					}
			}else if(Constant.POSITIONING_MSG_LISTVIEW.equals(action)){
				mChatRecordPresenter.jumpToMessageListBottom();
			}else if(Constant.RECV_REQUEST_MSG_REFRESH_ACTION.equals(action)){
				// The "user_jid" extra is compared with the group name, so single chats, where
				// mGroup is null, never refresh here.
				String groupName = intent.getStringExtra("user_jid");
				if(mGroup!=null&&mGroup.getName()!=null&&mGroup.getName().equals(groupName)){
					Log.w(TAG, "refresh message list after recv");
					refreshMessageView(false);
				}
			} else if (Constant.RECV_REQUEST_CONTACTS_REFRESH_ACTION.equals(action)) {
			    //更新用户信息
			    String jid = getIntent().getStringExtra("aim_user");
			    // Reads the jid from the launching intent, not from the broadcast; if the contact
			    // is not found, the old mUser stays.
			    User user = ContacterManager.getInstance().getUserIncontacters(jid);
			    if (user != null) {
			        mUser = user;
			    }
			    
			}
		}

	};
	/**
	 * One of "never_burn", "burn_after_read" or "antiShot"; the burn popup sets it,
	 * switchMessageMode resets it, and the two burn values block file sending and the reply menu
	 * item.
	 */
	protected String mDestroy = "never_burn";
	/**
	 * Message id to position the list at, read from the "will_position_msg_id" extra.
	 */
	protected String mPositionMsgId =null;
	/**
	 * Menu items keyed by operation id and rebuilt on every long press; SparseArray keeps keys
	 * sorted, so entry i of the returned label array belongs to mOpItems.keyAt(i).
	 */
	protected SparseArray<MsgLongClickMenuItem> mOpItems = null;
	private View mNoShotView;
	private View mBurnModeView;
	/**
	 * Thread that ran onCreate; notifyDataChanged compares against it to decide whether to post to
	 * mHandler.
	 */
	protected Thread mMainThread;
	ViewGroup popup;
	PopupWindow popupWindow;
	/**
	 * Durations in ms: animTime for the popup fly-in and animTime2 for the choice fade.
	 */
	long animTime = 300;
	long animTime2 = 100;

	/**
	 * Conversation key (peer JID or group id) used for sessions, audio file paths and the "with"
	 * field of every outgoing message.
	 */
	protected abstract String getWith();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature has to run before any content view is set, so it comes before
		// super.onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		
		// A failure is only logged here; initByIntentData has already called finish().
		boolean ret = initByIntentData();
		if(!ret){
			Log.w(TAG, "some errpr happened,finish activity,"+mUser);
		}
		
		mMainThread = Thread.currentThread();
		
		// Registers the onEventMainThread and onEventAsync handlers below; onDestroy unregisters
		// them.
		EventBus.getDefault().register(this);
		
		// 注册其他广播
		IntentFilter otherfilter = new IntentFilter();
		otherfilter.addAction(Constant.ROSTER_DELETED);
		otherfilter.addAction(Constant.UNSTABLECHAT_CALL_STATE);
		otherfilter.addAction(Constant.ABKEY_STATUS_UPDATE);
		otherfilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		otherfilter.addAction(Intent.ACTION_SCREEN_OFF);
		otherfilter.addAction(Intent.ACTION_HEADSET_PLUG);
		registerReceiver(otherReceiver, otherfilter);
	}

	@Override
	protected void onResume(){
		super.onResume();
		
		// Opened from a notification: clears the pending notifications, and the unstable
		// notifications as well in an unstable chat.
		if (getIntent() != null
				&& getIntent().getBooleanExtra(
						"notice_content_intent_flag", false)) {
			
			if ("unstable".equals(mChatType)) {
				NoticeManager.getInstance().clearMessageNotify();
				NoticeManager.getInstance().clearUnstableMessageNotify();
				NoticeManager.getInstance().clearFriendMessageNotify();
				NoticeManager.getInstance().clearRosterMessageNotify();
			} else {
				NoticeManager.getInstance().clearMessageNotify();
				NoticeManager.getInstance().clearFriendMessageNotify();
				NoticeManager.getInstance().clearRosterMessageNotify();
			}
		
		}
		
		// 针对拷贝功能，从sp重新获取一次剪切板内容
		mClipMan = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
		// Restores text saved by onStop only when the system clipboard is empty, so text copied
		// elsewhere in the meantime is kept.
		SharedPreferences  clipBoard = getSharedPreferences("clip_board", MODE_PRIVATE);
		if(!mClipMan.hasText()) {
			mClipMan.setText(clipBoard.getString("clip", ""));
		}
		
		AKeyManager.getInstance().noWorkAKeySendScanMessage();

		// Registered here and unregistered in onPause; the two calls must stay paired, because
		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered.
		IntentFilter filter = new IntentFilter();
		filter.addAction(Constant.SEND_MESSAGE_RESULT_ACTION);
		filter.addAction(Constant.NEW_CTRL_MESSAGE_ACTION);
		filter.addAction(Constant.POSITIONING_MSG_LISTVIEW);
		filter.addAction(Constant.RECV_REQUEST_MSG_REFRESH_ACTION);
		filter.addAction(Constant.RECV_DESTROY_MSG_CMD_DEL_ACTION);
		filter.addAction(Constant.RECV_DESTROY_UNSTABLECHAT_CMD_DEL_ACTION);
		filter.addAction(Constant.RECV_REQUEST_CONTACTS_REFRESH_ACTION);

		// 在onResume中注册broadcastReceiver
		registerReceiver(receiver, filter);

		// Cleared in case a recording press was cut off while paused, so Back works again.
		keydownoff = false;

		AKeyManager.getInstance().checkDefaultASKey(true);

		// Restores the chat type from the intent when the field is null.
		if (mChatType == null) {
			Log.i(TAG, "mChatType is GCed");
			mChatType  = getIntent().getStringExtra("message.prop.chattype");
		}
	    
		// A missing chat type falls back to "single".
		if (mChatType == null || "single".equals(mChatType)) {
			mChatType = "single";
			if (mUser == null) {
				Log.i(TAG, "mUser is GCed");
				String jid = getIntent().getStringExtra("aim_user");
				Log.d(TAG, "modify user key,jid:"+jid);
				// A jid that is the user's own opens the private-cloud user instead of a contact.
				if (ContacterManager.getInstance().contactersContainsKey(jid)
						&& ContacterManager.getInstance().isUserMebyJID(jid)) {
				    mUser = ContacterManager.getInstance().getPrivateCloud();
				} else {
				    mUser = ContacterManager.getInstance().getUserIncontacters(jid);
				}

				if (mUser == null) {
					Log.e(TAG, "user is null at chat activity");
					finish();
				}
			}
		} else if ("group".equals(mChatType)) {
			// Rebuilds the group from the "aim_group" extra when either groupId or mGroup is null.
			if (groupId == null || mGroup == null) {
				Log.i(TAG, "mGroup is GCed");
				groupId = getIntent().getStringExtra("aim_group");
				mGroup = GroupManager.getInstance().
						getGroupbySimplename(GroupManager.getInstance().getSimpleNameByGroupname(groupId));
				if (mGroup == null) {
					Log.e(TAG, "group user is null at chat activity");
					finish();
				}
			}
		}
		isLoad = true;
		// When online and getWith() does not contain the fixed digit string, unread counts are
		// cleared both remotely and locally; otherwise only the local session count is reset to 0
		// with the current time.
		if (isNetWorkAvaliable()) {
			if(!getWith().contains("10000000000")){
				SessionManager.getInstance().cleanUnreadMsgOnRemoteAndLocalByWith(getWith(),0,""+DateUtil.getRightTime());
			}else{
				SessionManager.getInstance().updateSessionUnreadCountbyWith(getWith(),0,""+DateUtil.getRightTime());
			}
		}else{
			SessionManager.getInstance().updateSessionUnreadCountbyWith(getWith(),0,""+DateUtil.getRightTime());
		}
		// Runs on the Timer's own thread, first after 5 s and then every 30 s; the session is
		// looked up by the "with" of the first unread message, one CleanUnreadOnChattingEvent is
		// posted, and the list is emptied. For example, three unread messages seen 40 s after
		// resume produce one event at 35 s.
		mTimer = new Timer();
		mTimer.schedule(new TimerTask(){
			@Override
			public void run() {
				if (adapter != null && adapter.getUnreadMsgs().size() > 0) {
					SessionExtension session = SessionManager.getInstance().getSession(adapter.getUnreadMsgs().get(0).getWith());
					if(session!=null){
						Log.i(TAG, "clean-unread-num on chatting view every 30s when it has.sessionid:"+session.getSessionId());
						EventBus.getDefault().post(new CleanUnreadOnChattingEvent(session.getSessionId()));
						adapter.getUnreadMsgs().clear();
					}
				}
			}
		}, 5000, 30000);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Flushes unread messages once more, as the timer does, so messages read since the last
		// tick are reported before leaving.
		try {
			if (adapter != null && adapter.getUnreadMsgs().size() > 0) {
				SessionExtension session = SessionManager.getInstance().getSession(adapter.getUnreadMsgs().get(0).getWith());
				if(session!=null){
					EventBus.getDefault().post(new CleanUnreadOnChattingEvent(session.getSessionId()));
					adapter.getUnreadMsgs().clear();
				}
			}
			
			// Resets the local session's unread count to 0 with no message.
			SessionManager.getInstance().updateSessionUnreadCountAndMsgbyWith(getWith(),0,null);
			unregisterReceiver(receiver);
			if (popupWindow != null && popupWindow.isShowing()) {
			    popupWindow.dismiss();
			}
			
			// stop mTimer;
			if (mTimer != null) {
				// A cancelled Timer cannot take new tasks, so it is dropped and onResume builds a
				// fresh one.
				mTimer.cancel();
				mTimer.purge();
				mTimer = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	@Override
    public void onDestroy() {
		// Unregisters otherReceiver and EventBus and destroys the presenter; super.onDestroy sits
		// in finally so the lifecycle completes even if a step throws.
		try {
			unregisterReceiver(otherReceiver);
			EventBus.getDefault().unregister(this);
			if (mChatRecordPresenter != null) {
				mChatRecordPresenter.destroy();
				mChatRecordPresenter = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			super.onDestroy();
		}
	}

	@Override
	public void pushUpListView(long delayTime) {
		// Targets the last adapter row, max(0, count - 1), with fromTop 0, which
		// positioningMessageListView turns into a jump to the bottom when that row is within the
		// last two list rows.
		final int messageCount = adapter.getCount();
	
		positioningMessageListView(Math
				.max(0, messageCount - 1), true, 0);
	}

	@Override
	public void positioningMessageListView(final int position,
			boolean isAddAnimation, final int fromTop) {
		// A position within the last two list rows selects index viewCount, one past the end, so
		// the list rests fully at the bottom. For example, with 20 rows, position 18 or 19 selects
		// 20 while position 10 selects 10.
		if (mGeneralListView != null) {
			final int viewCount = mGeneralListView.getCount();
			Log.w(TAG,"position list view,view count:"+viewCount+",set p:"+position+",from top:"+fromTop);
			if (fromTop == 0) {
				if (viewCount-2 <= position) {
					mGeneralListView.setSelection(viewCount);
				} else {
					mGeneralListView.setSelection(position);
				}
			} else {
				if (viewCount-2 <= position) {
					// The fromTop pixel offset is applied only on Lollipop or later; older
					// versions just select the row.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						mGeneralListView.setSelectionFromTop(viewCount, fromTop);
					} else {
						mGeneralListView.setSelection(viewCount);
					}
				} else {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						mGeneralListView.setSelectionFromTop(position, fromTop);
					} else {
						mGeneralListView.setSelection(position);
					}
				}
			}
		}
	}
	
	/**
	 * 将list-view立即定位到底部
	 */
	public void positionToBottomWithoutDelay(){
		if(adapter!=null){
			// adapter.getCount() is one past the last item, which pins the list to the bottom with
			// no delay.
			mGeneralListView.setSelectionFromTop(adapter.getCount(), 0);
		}else{
			Log.w(TAG,"adapter is null do not position to bottom");
		}
	}
	
	/**
	 * Returns the top pixel of the first visible child relative to the list, negative when that
	 * row is partly scrolled off, or 0 when no child is laid out.
	 */
	public int firstMessageItemFromTop(){
		int offsetY = 0;
		
		int count = mGeneralListView.getChildCount();
		Log.w(TAG, "child view count is :"+count);
		if(count>0){
			offsetY = mGeneralListView.getChildAt(0).getTop();
		}
		return offsetY;
	}
	
	/**
	 * 判断是否需要加密消息
	 * 
	 * @return
	 */
	protected boolean needEncryption() {
		if (mChatType.equals("group")) {
			// A group needs encryption only when the group is marked secure and security mode is
			// not "stop".
			if(!mGroup.isSecurity()||AKeyManager.getInstance().getSecMode().equals("stop")){
				return false;
			}else{
				return true;
			}
		} else {
			// A one-to-one peer needs encryption only with a non-empty binding id, when not a
			// customer-service jid, and while security mode is not "stop".
			String userBindingId = mUser.getBindingID();
			boolean isAssistant = CustomerService.isCustomerServiceJid(mUser.getJID());
			if(isAssistant||userBindingId == null || userBindingId.length() == 0){
				return false;
			}else{
				if(AKeyManager.getInstance().getSecMode().equals("stop")){
					return false;
				}else{
					return true;
				}
			}
		}
	}
	
	/**
	 * Delegates to the presenter; isDonotDisplayMessage uses the result to hide encrypted
	 * messages.
	 */
	protected boolean needShowEncryption(){
		return mChatRecordPresenter.needShowEncryption();
	}
	
	/**
	 * Builds, stores and sends one outgoing text, optionally quoting replyQuoteMsg; needBottom is
	 * passed on only in the anti-screenshot path.
	 */
	protected void sendMessageWithReply(String messageContent,ChatMessage replyQuoteMsg,String destroy,
			boolean needBottom,String attention) throws Exception {
		// Leaves attention mode before building, but the attention argument is set on the message,
		// so this message keeps the caller's value.
		switchToAttentionMode(false);
		ChatMessage newMessage = new ChatMessage();
		boolean needEncr = needEncryption();
		
		long rightTime = getRightTime();
		// Anti-screenshot mode is read from mDestroy, not from the destroy argument: the text is
		// rendered into an image file by NoShotUtils and sent through sendImage with the trimmed
		// text length, so no text message is built.
		if ("antiShot".equals(mDestroy)) {
			NoShotUtils nsu = new NoShotUtils();
			String uri = nsu.makeText2ImageV2(messageContent, getWith(), context);
			sendImage(Uri.parse( uri.replaceAll("%3A","/" ) ), mDestroy, needBottom, attention, messageContent.trim().length(), null);
		} else {
			if ("single".equals(mChatType) 
					|| "group".equals(mChatType)) {
				// The quote lives in the attachment: the quoted message's unique id, sender, body
				// and type.
				if (replyQuoteMsg != null) {
				    Attachment att = new Attachment();
				    att.setRefUid(replyQuoteMsg.getUniqueId());
				    att.setRefSrc(replyQuoteMsg.getFrom());
				    att.setRefBody(replyQuoteMsg.getContent());
				    String refType = replyQuoteMsg.getType();
				    att.setRefMsgType(refType);
				    // For a quoted media message, its attachment is copied by dumping and
				    // reloading it, its own quote fields are blanked so quotes do not nest, and
				    // the JSON becomes the reference body in place of the quoted text.
				    if (("image".equals(refType) || "video".equals(refType) || "audio".equals(refType) ||
				            "file".equals(refType)) && replyQuoteMsg.getAttachment() != null) {
				        Attachment att_body = Attachment.loads(replyQuoteMsg.getAttachment().dumps());
				        if (att_body != null) {
				            att_body.setRefUid("");
				            att_body.setRefSrc("");
				            att_body.setRefBody("");
				            att_body.setRefMsgType("");
				            att.setRefBody(att_body.dumps());
				        }
				    }
				    newMessage.setAttachment(att);
				}
				newMessage.setReadStatus("read");
				newMessage.setDir("send_message");
				newMessage.setFrom(ContacterManager.getInstance().getUserMe().getJID());
				newMessage.setType("text");
				newMessage.setDestroy(destroy);
				newMessage.setmAttention(attention);
				newMessage.setContent(messageContent);

				newMessage.setTime(DateUtil.getDate(rightTime));
				newMessage.setTimestamp(""+rightTime);
				newMessage.setSecurity(needEncr ? "encryption" : "plain");
				newMessage.setAKeyType(needEncr ? AKeyManager.getInstance().getWorkingAKey().getType() : null);
				newMessage.setChatType(mChatType);
				newMessage.setWith(getWith());
				newMessage.setUniqueId(StringUtil.genMessageUniqueId(newMessage));
				// A picked user is attached only if the text still contains "@", a tab, the
				// nickname and a tab, trying the group nickname first. For example, the text "hi
				// @\tnick\t" keeps a member whose group nickname is "nick".
				if (mBeAtUserList != null && mBeAtUserList.size() != 0) {
				    JSONArray beAtUsers = new JSONArray();
				    for(int index = 0;index < mBeAtUserList.size(); index++) {
				        User u = mBeAtUserList.get(index);
				        GroupUser groupUser = mGroup.getMemberByName(u.getName());
				        if (groupUser != null && !TextUtils.isEmpty(groupUser.getmNickname())
				                && messageContent.contains("@" + "\t" 
				                + groupUser.getmNickname() + "\t")) {
				            beAtUsers.add(u.getName());
				        } else if (messageContent.contains("@" + "\t" 
                                + u.getNickName() + "\t")) {
				            beAtUsers.add(u.getName());
				        }
				    }
				    
                    newMessage.setmBeAtJidsList(beAtUsers);
                    // Group-send callers set isSendGroup to keep the list for later sends.
                    if (!isSendGroup) {
                        mBeAtUserList.clear();
                    }
				}
			} else if ("unstable".equals(mChatType)) {
				Log.i(TAG, "send a unstable msg");
				newMessage.setReadStatus("read");
				newMessage.setDir("send_message");
				newMessage.setFrom(ContacterManager.getInstance().getUserMe().getJID());
				newMessage.setType("text");
				newMessage.setDestroy(destroy);
				newMessage.setContent(messageContent);

				newMessage.setTime(DateUtil.getDate(rightTime));
				newMessage.setTimestamp(""+rightTime);
				newMessage.setSecurity(needEncr ? "encryption" : "plain");
				newMessage.setAKeyType(needEncr ? AKeyManager.getInstance().getWorkingAKey().getType() : null);
				newMessage.setChatType(mChatType);
				newMessage.setWith(getWith());
				newMessage.setUniqueId(StringUtil.genMessageUniqueId(newMessage));
				newMessage.setUnStableChatOwner(unstableChatOwner);
			}

			// 发送中：status 为空的消息不在按 status!="hide" 查询的聊天记录里
			newMessage.setStatus("inprogress");
			// saveIMMessage returns -1 on failure; the checks below then tell an unmounted card
			// (no root path) from a full one (under 1 MiB, 1024 × 1024 bytes, usable) and show a
			// toast for either.
			long msgId = MessageManager.getInstance().saveIMMessage(newMessage);
			if (msgId == -1) {
				String sdcardPath = FileUtil.getSDCardRootDirectory();
				File f = null;
				try {
					f = new File(sdcardPath);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (sdcardPath == null) {
					Toast.makeText(context, context.getString(R.string.sdcard_not_mount), Toast.LENGTH_SHORT).show();
				} else {
					if (f != null && f.getUsableSpace() >= 1024 * 1024) {
						Log.i(TAG, "encounter unkown exception when saving message");
					} else {
						Context context = ApplicationContext.get();
						Toast.makeText(context, context.getString(R.string.sdcard_full_your_msg_can_not_display), Toast.LENGTH_SHORT).show();
					}
				}
			}

			newMessage.setId(""+msgId);
			// The presenter hands the stored message to the transport.
			mChatRecordPresenter.sendOneMessage(newMessage);
			// Attention messages reload the whole list from the database and push it up; other
			// messages are only merged into the in-memory pool.
			if ("attention".equals(newMessage.getmAttention())) {
				mChatRecordPresenter.loadMessageFromDatabase(getWith(),
						true);
				mChatRecordPresenter.pushUpChatRecord();
			} else {
				mChatRecordPresenter
						.handleMsgPoolAfterSend(newMessage);
			}
		}
	}
	
	/**
	 * Same as sendMessageWithReply with no quoted message.
	 */
	protected void sendMessage(String messageContent,String destroy,
			boolean needBottom,String attention) throws Exception {
		sendMessageWithReply(messageContent, null, destroy, needBottom, attention);
	}
	

    /**
     * Resends an existing message: encryption and the AKey type are recomputed for the current
     * security mode, the time is refreshed, the stored row is updated, and the message is
     * broadcast with waitforreconnect true.
     */
    protected void sendMessage(ChatMessage msg) throws Exception {
        boolean needEncr = needEncryption();
        msg.setSecurity(needEncr ? "encryption" : "plain");
        msg.setAKeyType(needEncr ? AKeyManager.getInstance().getWorkingAKey().getType() : null);
        switchToAttentionMode(false);
        long rightTime = getRightTime();
        msg.setTime(DateUtil.getDate(rightTime));
        msg.setTimestamp(""+rightTime);
        
        if ("single".equals(msg.getChatType()) 
        		|| "group".equals(msg.getChatType())) {
        	MessageManager.getInstance().updateIMMessage(msg);
        	// Single and group resends also refresh the session entry; unstable resends only
        	// update the unstable store.
        	SessionManager.getInstance().updateSessionUnreadCountbyDefault(msg);
        }else if("unstable".equals(msg.getChatType())){
        	NewUnStableChatManager.getIntance().updateUnStableIMMessage(msg);
        }
    	    
        //直接从IMMessage对象发送到消息传输管道
        Intent intent = new Intent(Constant.SEND_MESSAGE_ACTION);
        intent.putExtra("immessage.sendmessage.waitforreconnect", true);
        intent.putExtra("immessage.sendmessage.key.message", msg);
        sendBroadcast(intent);
        
        // Swaps the list entry for the updated object so its status redraws.
        mChatRecordPresenter.justReplaceThisMsg(msg);
    }

    /**
     * 显示消息重发对话框
     * @param msg
     */
    protected void showResendDialog(final ChatMessage msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(R.string.resend_msg_confim))
                .setPositiveButton(getResources().getString(R.string.yes),
        				new DialogInterface.OnClickListener() {
					public void onClick(
							DialogInterface dialog,
							int id) {
						try {
							// The message is marked in progress before dispatch; text and card go
							// back through sendMessage and every other type through sendFile. A
							// throw marks it "error" and redraws it.
							msg.setStatus("inprogress");
							if("text".equals(msg.getType()) || "card".equals(msg.getType())) {
								sendMessage(msg);
							} else {
								sendFile(msg);
							}
						} catch (Exception e) {
							Log.d(TAG,
									"Repeat abnormal capture");
                            // 重试失败，更新MSG状态
							msg.setStatus("error");
							refreshMessageStatus(msg);
							e.printStackTrace();
						}
					}
				}).setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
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
     * 最大支持100M 媒体文件
     * 
     * @param uri
     * @return
     */
    protected boolean judgeMediaFileSize(Uri uri) {
    	// A URI that cannot be resolved gives null, which the path overload rejects with the same
    	// over-limit toast.
    	String absolutePath = FileUtil.getPath(ApplicationContext.get(), uri);
    	return judgeMediaFileSize(absolutePath);
    }

    /**
     * 最大支持100M 媒体文件
     * 
     * @param absolutePath
     * @return
     */
    protected boolean judgeMediaFileSize(String absolutePath) {
    	
		// A null or empty path is rejected with the size toast, since there is no file to measure.
		if (absolutePath == null || absolutePath.isEmpty()) {
			showToast(getResources().getString(
					R.string.file_size_over_limit));
			return false;
		}
		File mediaFile = new File(absolutePath);
		
		// 104857600 bytes is 100 × 1024 × 1024, so a file of exactly 100 MiB passes and one byte
		// more fails; File.length() is 0 for a missing file, so a missing file passes.
		if (mediaFile.length() > 104857600L) {
			Log.e(TAG, "send media file "+absolutePath+", size " + mediaFile.length()+" out of limit.");
			showToast(getResources().getString(R.string.file_size_over_limit));
			return false;			
		}
		
		return true;
    }

    //发送图片
    protected void sendImageWithReply(Uri imgUri,ChatMessage replyQuoteMsg,String destroy,boolean needBottom,String attention,int noShotTextLength,String destroyType) throws Exception{
    	// Group batches keep attention mode until the last image. For example, with the counter at
    	// 3, the third image brings it to 0 and switches the mode off.
    	if("group".equals(mChatType)){
    		mImageCountForGroupAttention--;
    		 if(mImageCountForGroupAttention==0){
    			 switchToAttentionMode(false);
    		 }
    	}
    	ChatMessage newMessage = MessageManager.getInstance().generateOneImageMessage(imgUri, getWith(), mChatType, attention, destroy, noShotTextLength, destroyType,replyQuoteMsg);
    	// A burn-after-read anti-screenshot image with no preset effect goes to
    	// NoShotPreviewActivity first; onActivityResult request 45 then sends the returned
    	// message. A non-null destroyType, as in forwarding, skips the preview.
    	if("burn_after_read".equals(newMessage.getDestroy()) && newMessage.getAttachment().getAntiShot() == 1 && destroyType == null) {
    		
    		if(messageSendBtn != null ) { 
    		    // Hides the keyboard before leaving for the preview screen.
    		    hideSoftInput(messageSendBtn.getWindowToken());
    		}
    		
    		Intent inten = new Intent(context, NoShotPreviewActivity.class);
    		inten.putExtra("message.im.key", newMessage);
    		startActivityForResult(inten, 45);
    	}else {
    		imageSendDirctly(newMessage);
    	}
      }
    
    //按文件路径发送图片
    protected void sendImageWithReply(String absolutePath,ChatMessage replyQuoteMsg,String destroy,String attention,int noShotTextLength,String destroyType)throws Exception{
    	ChatMessage newMessage = MessageManager.getInstance().generateOneImageMessage(absolutePath, getWith(), mChatType, attention, destroy, noShotTextLength, destroyType,replyQuoteMsg);
    	if("group".equals(mChatType)){
    		mImageCountForGroupAttention--;
    		 if(mImageCountForGroupAttention==0){
    			 switchToAttentionMode(false);
    		 }
    	}
    	
    	if("burn_after_read".equals(newMessage.getDestroy()) && newMessage.getAttachment().getAntiShot() == 1 && destroyType == null) {
    		
    		if(messageSendBtn != null ) { 
    			hideSoftInput(messageSendBtn.getWindowToken());
    		}
    		
    		Intent inten = new Intent(context, NoShotPreviewActivity.class);
    		inten.putExtra("message.im.key", newMessage);
    		startActivityForResult(inten, 45);
    	}else {
    		imageSendDirctly(newMessage);
    	}
    }
    
    //发送图片控制层，调用message层发送图片
    protected void sendImage(Uri imgUri,String destroy,boolean needBottom, String attention,int noShotTextLength,String destroyType) throws Exception {
    	Log.i(TAG, "send image uri: "+imgUri+", destroy: "+destroy+" to: "+getWith());
    	sendImageWithReply(imgUri, null, destroy, needBottom, attention, noShotTextLength, destroyType);
    }
    
    /**
     * Stores the image under the current chat type and broadcasts it to the file transport with
     * waitforreconnect false; a chat type matching none of the branches keeps msgId at -1.
     */
    private void imageSendDirctly(ChatMessage newMessage) {
    	long msgId = -1;
    	
    	if ("unstable".equals(mChatType)) {
			msgId = NewUnStableChatManager.getIntance().saveUnstableMessage(newMessage);
			Log.i(TAG, "sendImage unstable :"+msgId+ " owner :"+newMessage.getUnStableChatOwner());
		} else if ("single".equals(mChatType)) {
	    	msgId = MessageManager.getInstance().saveIMMessage(newMessage);
	    } else if ("group".equals(mChatType)){
	    	msgId = MessageManager.getInstance().saveIMMessage(newMessage);
	    }
    	
    	newMessage.setId(""+msgId);
        //直接从IMMessage对象发送到消息传输管道
    	Log.d(TAG, "start send-image,and send-file-action,message unique id:"+newMessage.getUniqueId());
        Intent intent = new Intent(Constant.SEND_FILE_ACTION);
        intent.putExtra("immessage.sendmessage.waitforreconnect", false);
        intent.putExtra("immessage.sendfile.key.message", newMessage);
        
        sendBroadcast(intent);
        // Attention messages reload and push up the list; others go through
        // handleMsgPoolAfterSend.
        if ("attention".equals(newMessage.getmAttention())) {
        	mChatRecordPresenter.loadMessageFromDatabase(getWith(),true);
        	mChatRecordPresenter.pushUpChatRecord();
        }else{
        	handleMsgPoolAfterSend(newMessage);
        }
    
    }
    
    // 发送视频
	protected void sendVideo(final Uri videoUri, final Uri thumbUri, String destroy,
			boolean needBottom, String attention) throws Exception {
		// Resolves both content URIs to file paths before building the message.
		String videoAbsoluteUri = FileUtil.getPath(ApplicationContext.get(),
				videoUri);
		String thumbAbsoluteUri = FileUtil.getPath(ApplicationContext.get(),
				thumbUri);
		sendVideo(videoAbsoluteUri, thumbAbsoluteUri, destroy, needBottom,
				attention);

	}
    
	  /**
	   * Builds a video message with the source and thumbnail paths in its attachment, optionally
	   * quoting replyQuoteMsg, then stores and broadcasts it as a file.
	   */
	  protected void sendVideoWithReply(String videoUri,String thumbUri,ChatMessage replyQuoteMsg,String destroy,boolean needBottom,String attention) throws Exception {
		    Log.i(TAG, "send video uri: "+videoUri+", thumb uri: "+thumbUri+", destroy: "+destroy+" to: "+getWith());
	        switchToAttentionMode(false);
	        
	        final ChatMessage newMessage = new ChatMessage();
	        long rightTime = getRightTime();
	        boolean needEncr = needEncryption();
		    
	        newMessage.setReadStatus("read");
	        newMessage.setDir("send_message");
	        newMessage.setFrom(ContacterManager.getInstance().getUserMe().getJID());
	        newMessage.setType("video");
	        // Videos have no anti-screenshot form, so "antiShot" is sent as plain burn-after-read.
	        if ("antiShot".equals(destroy)) {
	            newMessage.setDestroy("burn_after_read");
	        } else {
	            newMessage.setDestroy(destroy);
	        }
	        newMessage.setmAttention(attention);
	        newMessage.setContent(getResources().getString(R.string.you_send_a_video));
	        newMessage.setTime(DateUtil.getDate(rightTime));
	        newMessage.setTimestamp(""+rightTime);
	        newMessage.setSecurity( needEncr ? "encryption" : "plain");
	        newMessage.setAKeyType(needEncr ? AKeyManager.getInstance().getWorkingAKey().getType() : null);
	        newMessage.setChatType(mChatType);
	        newMessage.setWith(getWith());
	    	Attachment att = new Attachment();
	    	att.setSrcUri(videoUri);
	        att.setThumbUri(thumbUri);
	        if (replyQuoteMsg != null) {
	            att.setRefUid(replyQuoteMsg.getUniqueId());
	            att.setRefSrc(replyQuoteMsg.getFrom());
	            att.setRefBody(replyQuoteMsg.getContent());
	            att.setRefMsgType(replyQuoteMsg.getType());
	            // Same quote copying as in sendMessageWithReply, so a quoted media attachment is
	            // stored without its own quote fields.
	            if ((replyQuoteMsg.getType().equals("image") 
	                    || replyQuoteMsg.getType().equals("video") 
	                    || replyQuoteMsg.getType().equals("audio") 
	                    || replyQuoteMsg.getType().equals("file")) 
	                    && replyQuoteMsg.getAttachment() != null) {
	                Attachment att_body = Attachment.loads(replyQuoteMsg.getAttachment().dumps());
	                if (att_body!= null) {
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
            if ("unstable".equals(mChatType)) {
				newMessage.setUnStableChatOwner(unstableChatOwner);
            }
	        long msgId = -1;
	        if ("unstable".equals(mChatType)) {
				msgId = NewUnStableChatManager.getIntance().saveUnstableMessage(newMessage);
				Log.i(TAG, "sendVideo unstable :"+msgId+ " owner :"+newMessage.getUnStableChatOwner());
			} else if ("single".equals(mChatType)){
                msgId = MessageManager.getInstance().saveIMMessage(newMessage);
            } else if ("group".equals(mChatType)){
            	msgId = MessageManager.getInstance().saveIMMessage(newMessage);
            }
            newMessage.setId(""+msgId);
            
            //直接从IMMessage对象发送到消息传输管道
            Intent intent = new Intent(Constant.SEND_FILE_ACTION);
            intent.putExtra("immessage.sendmessage.waitforreconnect", false);
            intent.putExtra("immessage.sendfile.key.message", newMessage);
            
            sendBroadcast(intent);
            if("attention".equals(newMessage.getmAttention())){
            	mChatRecordPresenter.loadMessageFromDatabase(
    					getWith(), true);
            	mChatRecordPresenter.pushUpChatRecord();
            }else{
        		handleMsgPoolAfterSend(newMessage);
        	}
	    }
	    
	    protected void sendVideo(final String videoUri, final String thumbUri, String destroy,
	            boolean needBottom, String attention) throws Exception {
	        Log.i(TAG, "send video uri: "+videoUri+", thumb uri: "+thumbUri+", destroy: "+destroy+" to: "+getWith());
	        sendVideoWithReply(videoUri, thumbUri, null, destroy, needBottom, attention);
	    }
	    
	    /**
	     * Builds an audio message of duration seconds; the quote comes from replyView's tag, which
	     * StopRecordTask clears after this returns.
	     */
	    protected void sendAudio(final Uri audioUri,final int duration,String destroy
	            , boolean needBottom,String attention) throws Exception {
	        Log.i(TAG, "send audio uri: "+audioUri+", duration: "+duration+", destroy: "+destroy+" to: "+getWith());
			switchToAttentionMode(false);
	        ChatMessage replyQuoteMsg = null; 
	        if (replyView != null && replyView.getTag() != null) {
	            replyQuoteMsg = (ChatMessage) replyView.getTag();
	        }
	        ChatMessage newMessage = MessageManager.getInstance().generateOneAudioMessage(audioUri, getWith(), mChatType, destroy, attention, duration,replyQuoteMsg);
	        
	        long msgId = -1;
	        // Only single and group audio is stored; for other chat types the broadcast message
	        // carries id -1.
	        if ("single".equals(mChatType)) {
	        	msgId = MessageManager.getInstance().saveIMMessage(newMessage);
	        } else if ("group".equals(mChatType)){
	        	msgId = MessageManager.getInstance().saveIMMessage(newMessage);
	        }
	        
	        newMessage.setId(""+msgId);
	        Log.d(TAG, "start send send-file-action,message unique id:"+newMessage.getUniqueId());
	        //直接从IMMessage对象发送到消息传输管道
	        Intent intent = new Intent(Constant.SEND_FILE_ACTION);
	        intent.putExtra("immessage.sendmessage.waitforreconnect", false);
	        // isErrorForAudio was set by StopRecordTask's constructor for the recording being
	        // sent.
	        intent.putExtra("immessage.sendmessage.iserror",isErrorForAudio);
	        intent.putExtra("immessage.sendfile.key.message", newMessage);
	        
	        sendBroadcast(intent);
            if("attention".equals(newMessage.getmAttention())){
	        	mChatRecordPresenter.loadMessageFromDatabase(
    					getWith(), true);
	        	mChatRecordPresenter.pushUpChatRecord();
            }else{
        		handleMsgPoolAfterSend(newMessage);
        	}    
	    }
	    
	    // 发送文件
	    protected void sendFileWithReply(final Uri fileUri,ChatMessage replyQuoteMsg
	            ,String destroy,boolean needBottom,String attention) throws Exception {
	        switchToAttentionMode(false);
	        ChatMessage newMessage = MessageManager.getInstance().generateOneFileMessage(fileUri, getWith(), mChatType, destroy, attention,replyQuoteMsg);
	        long msgId = -1;
	        if ("single".equals(mChatType)){
	        	msgId = MessageManager.getInstance().saveIMMessage(newMessage);
	        } else if ("group".equals(mChatType)){
	        	msgId = MessageManager.getInstance().saveIMMessage(newMessage);
	        }
	        newMessage.setId(""+msgId);
	        Log.i(TAG, "will send file msg:"+newMessage);

	        //直接从IMMessage对象发送到消息传输管道
	        Intent intent = new Intent(Constant.SEND_FILE_ACTION);
	        intent.putExtra("immessage.sendmessage.waitforreconnect", false);
	        intent.putExtra("immessage.sendfile.key.message", newMessage);
	        
	        sendBroadcast(intent);
            
	        mChatRecordPresenter.addMessageIntoMessagePool(newMessage);
	        
	        if("attention".equals(newMessage.getmAttention())){
	        	mChatRecordPresenter.loadMessageFromDatabase(
    					getWith(), true);
	        	mChatRecordPresenter.pushUpChatRecord();
            }else{
        		handleMsgPoolAfterSend(newMessage);
        	}
	    	    
	    }
	    
	    protected void sendFile(final Uri fileUri, String destroy,boolean needBottom,String attention) throws Exception {
	        sendFileWithReply(fileUri, null, destroy, needBottom, attention);
	    }
	    
    /**
     * Resends a stored file message; anti-screenshot messages resend from the original URI rather
     * than the rendered one.
     */
    protected void sendFile(ChatMessage msg) throws Exception {
        Log.i(TAG, "resend file: "+msg+" to: "+getWith());
        switchToAttentionMode(false);
        long rightTime = getRightTime();
        String srcUri;
        if(msg.getAttachment().getAntiShot() == 1) {
        	srcUri = msg.getAttachment().getOriginUri();
        } else {
        	srcUri = msg.getAttachment().getSrcUri();
        }
		File mediafile = new File(srcUri);
        // If the local file is gone, the message is deleted from the database and the list
        // redrawn, so it cannot be retried.
        if (!mediafile.exists()) {
				showToast(getString(R.string.media_file_does_not_exist ));
				MessageManager.getInstance().delMessageByUniqueId(msg.getUniqueId());
				adapter.notifyDataSetChanged();
				return;
		}
        
        
        msg.setTime(DateUtil.getDate(rightTime));
        msg.setTimestamp(""+rightTime);
        if ("single".equals(msg.getChatType()) 
        		|| "group".equals(msg.getChatType())) {
            MessageManager.getInstance().updateIMMessage(msg);
        }else if("unstable".equals(msg.getChatType())){
        	NewUnStableChatManager.getIntance().updateUnStableIMMessage(msg);
        }
        
        //直接从IMMessage对象发送到消息传输管道
        Intent intent = new Intent(Constant.SEND_FILE_ACTION);
        // Unlike first sends, a resend is broadcast with waitforreconnect true.
        intent.putExtra("immessage.sendmessage.waitforreconnect", true);
        intent.putExtra("immessage.sendfile.key.message", msg);
        
        sendBroadcast(intent);
        mChatRecordPresenter.justReplaceThisMsg(msg);
	    
    }
	
    protected void refreshMessageStatus(final ChatMessage msg){
    		mChatRecordPresenter.justReplaceThisMsg(msg);
    }
    
	/**
	 * Reads the chat type and the target message id from the intent; it returns false after
	 * calling finish() when the user or group cannot be found.
	 */
	private boolean initByIntentData() {
		mChatType = getIntent().getStringExtra("message.prop.chattype");
		mPositionMsgId = getIntent().getStringExtra("will_position_msg_id");
		Log.d(TAG, "chat type is " + mChatType);
		if ("single".equals(mChatType)) {
			mChatType = "single";
			String jid = getIntent().getStringExtra("aim_user");
			Log.d(TAG, "modify user key,jid:"+jid);
			mUser = ContacterManager.getInstance().getUserIncontacters(jid);

			if (mUser == null) {
				// Not in contacts but the user's own jid: the chat opens with the user's own
				// record.
				if(ContacterManager.getInstance().isUserMebyJID(jid)){
					mUser = ContacterManager.getInstance().getUserMe();
				}else{
					Log.e(TAG, "user is null at chat activity");
					finish();
					return false;
				}
			}
			Log.i(TAG, "create chat view for user:" + mUser);
		} else if ("group".equals(mChatType)) {
			groupId = getIntent().getStringExtra("aim_group");
			mGroup = GroupManager.getInstance().
					getGroupbySimplename(groupId.split("@")[0]);
			if (mGroup == null) {
				Log.e(TAG, "group user is null at chat activity");
				finish();
				return false;
			}
		}else{
			Log.w(TAG, "other chat type finish,"+mChatType);
		}
		
		return true;
	}
	
	/**
	 * Maps a rule number to the menu keys it removes; for example, rule 2 drops keys 1, 5 and 6,
	 * and rule 16 drops key 0, the reply item.
	 */
	private void hideSomeOperationInOpItems(int type) {
		switch (type) {
		case 2:
			hideSomeOperationInOpItems(new int[] {1, 5, 6});
			break;
		case 3:
			hideSomeOperationInOpItems(new int[] {1, 6});
			break;
		case 4:
			hideSomeOperationInOpItems(new int[] {2});
			break;
		case 5:
			hideSomeOperationInOpItems(new int[] {1, 2, 5, 6});
			break;
		case 6:
			hideSomeOperationInOpItems(new int[] {9});
			break;
		case 7:
			hideSomeOperationInOpItems(new int[] {6});
			break;
		case 8:
			hideSomeOperationInOpItems(new int[] {3});
			break;
		case 9:
			hideSomeOperationInOpItems(new int[] {1, 5});
			break;
		case 10:
			hideSomeOperationInOpItems(new int[] {1, 6});
			break;
		case 11:
			hideSomeOperationInOpItems(new int[] {5});
			break;
		case 12:
			hideSomeOperationInOpItems(new int[] {2});
			break;
		case 13:
			hideSomeOperationInOpItems(new int[] {1});
			break;
		case 14:
			hideSomeOperationInOpItems(new int[] {8});
			break;
		case 15:
			hideSomeOperationInOpItems(new int[] {10});
			break;
		case 16:
			hideSomeOperationInOpItems(new int[] {0});
			break;
		default:
			break;
		}
	}
	
	/**
	 * Removing a key that is absent does nothing, so rules can overlap safely.
	 */
	private void hideSomeOperationInOpItems(int[] ops) {
		if (ops != null && mOpItems != null) {
			for (int op : ops) {
				mOpItems.remove(op);
			}
		}
	}
	
	/**
	 * 处理消息长按事件，返回当前消息可用的操作项
	 */
	protected String[] getLongClickOperationOptions(ChatMessage msg) {
		// The array is reused and emptied, so nothing carries over from the previous long press.
		if(mOpItems == null) {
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
		String reply = getString(R.string.reply);
		
		// Keys: 0 reply, 1 switch to attention messages, 2 copy, 3 forward, 4 delete locally, 5
		// remote destroy, 6 only this sender's messages, 8 save as, 9 kick member; key 7 is added
		// only below.
		mOpItems.put(1, new MsgLongClickMenuItem(1, attenMsg));
		mOpItems.put(2, new MsgLongClickMenuItem(2, copy));
		mOpItems.put(3, new MsgLongClickMenuItem(3, transmit));
		mOpItems.put(4, new MsgLongClickMenuItem(4, delete));
		mOpItems.put(5, new MsgLongClickMenuItem(5, destory));
		mOpItems.put(6, new MsgLongClickMenuItem(6, onlyHisMsg));
		mOpItems.put(8, new MsgLongClickMenuItem(8, saveAs));
		mOpItems.put(9, new MsgLongClickMenuItem(9, kickMember));
		mOpItems.put(0, new MsgLongClickMenuItem(0, reply));
		
		
		// Special attention is offered only in groups and only on other members' messages.
		if ("group".equals(mChatType)
		        && !AppConfigManager.getInstance().getUsername().equals(msg.getFrom().split("@")[0])) {
		    mOpItems.put(7, new MsgLongClickMenuItem(
		            7, specailAttention));
		}
		
		//我发的消息，不能回复
		if (AppConfigManager.getInstance().getUsername().equals(msg.getFrom().split("@")[0])) {
			hideSomeOperationInOpItems(16);
		}
		
		// Neither burn mode offers reply, so a quote is never built for a burn message.
		if ("burn_after_read".equals(mDestroy) || "antiShot".equals(mDestroy)) {
			hideSomeOperationInOpItems(16);
		}
		
		// Rule 9 drops keys 1 and 5 from received messages.
		if ("recv_message".equals(msg.getDir())) {
			hideSomeOperationInOpItems(9);//远程销毁
			
			if ("burn_after_read".equals(msg.getDestroy())) {
				//接收的是阅后即焚消息，没有转发和回复功能
				hideSomeOperationInOpItems(8);
				hideSomeOperationInOpItems(16);
			}
		} else {
			// Rule 14 drops save-as from the user's own messages.
			hideSomeOperationInOpItems(14);
			hideSomeOperationInOpItems(15);
		}
		
		if ("single".equals(msg.getChatType())) {
			// Rule 10 drops keys 1 and 6 in one-to-one chats, where filtering by sender has no
			// use.
			hideSomeOperationInOpItems(10);
			//助手、已销毁、发给自己的消息不能远程销毁
			if (CustomerService.isCustomerServiceJid(msg.getWith()) || "remote_destory_status".equals(msg.getReadStatus())
					|| ContacterManager.getInstance().isUserMebyJID(msg.getWith())) {
				// Rule 11 drops remote destroy (key 5).
				hideSomeOperationInOpItems(11);
			}
		} else if ("group".equals(msg.getChatType())) {
			//发送中的群消息不能远程销毁
			if ("inprogress".equals(msg.getStatus())) {
				hideSomeOperationInOpItems(11);
			}
		}
		
		// Non-text messages cannot be copied; save-as remains only for unencrypted files.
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
			// Text never offers save-as, and burn-after-read text cannot be copied either.
			hideSomeOperationInOpItems(14);
		    if ("burn_after_read".equals(msg.getDestroy())) {
		        hideSomeOperationInOpItems(12);
		    }
		}

		// An attention message already is one, so rule 13 drops key 1.
		if ("attention".equals(msg.getmAttention())) {
		    hideSomeOperationInOpItems(13);
		}
		
		// Remote destroy disappears once the peer's copy is destroyed; when all copies are
		// destroyed, key 1 goes too.
		if ("peer_destroyed".equals(msg.getReadStatus())) {
            hideSomeOperationInOpItems(new int[] {5});
        } else if ("all_destroyed".equals(msg.getReadStatus())) {
		    hideSomeOperationInOpItems(new int[] {5, 1});
		}
		
		// Rule 7 drops key 6 while the list is already filtered to one sender.
		if (isOnlyWatchSomeGuysMsg()) {
			hideSomeOperationInOpItems(7);
		}
		
		if (mGroup == null || !mGroup.isOwner(AppConfigManager.getInstance().getUsername())){
			//不是群主没有踢人功能
			hideSomeOperationInOpItems(6);
		}
		
		// The label becomes "only watch" plus a pronoun: "me" for own messages, a gendered pronoun
		// for a known sender whose gender is "Male" or "Female", and "Ta" otherwise.
		MsgLongClickMenuItem onlyHisMsgItem = mOpItems.get(6);
		if (onlyHisMsgItem != null) {
			StringBuilder sb = new StringBuilder();
			sb.append(getString(R.string.only_watch_x));
			
			if (!msg.getFrom().startsWith(AppConfigManager.getInstance().getUsername())) {
				
				User u = ContacterManager.getInstance().getUserInfoByName(msg.getFrom().split("@")[0], false, false);
				if(u != null) {
					if("Male".equals(u.getGender())) {
						sb.append(getString(R.string.he));
					} else if("Female".equals(u.getGender())) {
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
		
		// The label toggles between adding and cancelling, depending on whether the sender is
		// already in the group's attention list.
		MsgLongClickMenuItem specialAttentionItem = mOpItems.get(7);
		if (specialAttentionItem != null && mGroup != null 
				&& !msg.getFrom().startsWith(AppConfigManager.getInstance().getUsername())) {
			User u = ContacterManager.getInstance().getUserInfoByName(msg.getFrom().split("@")[0], false,true);
			if (mGroup.isMemberInAttentionList(u)) {
				specialAttentionItem.setContent(getString(R.string.cancel_attention_list));
			} else {
				specialAttentionItem.setContent(getString(R.string.add_attention_list));
			}
		}
		
		
		// Labels follow ascending key order. For example, a received plain text in a one-to-one
		// chat starts with keys 0,1,2,3,4,5,6,8,9, loses 1 and 5 as received, 6 as single, 8 as
		// text and 9 as not owner, leaving reply, copy, forward and delete.
		String[] strings = new String[mOpItems.size()];
		for (int i = 0; i < strings.length; i++) {
			strings[i] =  mOpItems.get(mOpItems.keyAt(i)).getContent();
		}
		
		return strings;
	}
	
	/**
	 * Customer-service peers only get a toast; otherwise a tap leaves either burn mode back to
	 * "never_burn", while from "never_burn" it opens the mode popup.
	 */
	protected void  switchMessageMode(final ImageView switchImg){
		
		switchImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (CustomerService.isCustomerServiceJid(getWith())) {
					showToast(String.format(
							getString(R.string.send_message_customerservice),
									mUser.getDisplayName()));
				} else {
					if ("burn_after_read".equals(mDestroy)
							|| "antiShot".equals(mDestroy)) {
						mDestroy = "never_burn";
						showToast(getString(R.string.mode_of_chat_normal));
						switchImg.setImageResource(R.drawable.never_burn_mode);
					} else if ("never_burn".equals(mDestroy)) {
						showPopupWindow(v,switchImg);
						
					}
				}
			}
		});
	}
	/**
	 * Shows the burn-mode chooser above switch button v, building it only on the first call; the
	 * two choices set mDestroy and the button icon.
	 */
	private void showPopupWindow(View v, final ImageView switchImg) {
	    int screenWidth  = SystemTool.screenWidth();
	    int screenHeight = SystemTool.screenHeight();
	    
	    if (popupWindow == null) {
	        popup = (ViewGroup) getLayoutInflater().inflate(R.layout.burn_popup_layout, null);
	        // Full screen width and a quarter of the screen height; INPUT_METHOD_NOT_NEEDED keeps
	        // the keyboard from resizing it.
	        popupWindow = new PopupWindow(popup,screenWidth,screenHeight/4);
            popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
	        
	        // Any touch on the popup background dismisses it and consumes the touch.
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
                    // Choosing a burn mode drops any pending quote, since burn messages cannot be
                    // replies.
                    if (replyView.isShown()) {
                        replyView.setVisibility(View.GONE);
                        if (replyView.getTag() != null) {
                            replyView.setTag(null);
                        }
                    }
                    mDestroy = "burn_after_read";
                    switchImg.setImageResource(R.drawable.need_burn_mode);
                    // The chosen icon fades out and doubles in size over animTime2 (100 ms);
                    // dismissal is posted to mHandler from the end callback, so it runs after the
                    // callback returns.
                    AnimationSet animationSet = new AnimationSet(true);
                    AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
                    alphaAnimation.setDuration(animTime2);
                    animationSet.addAnimation(alphaAnimation);
                    ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, 
                            2.0f, 1.0f, 2.0f,Animation.RELATIVE_TO_SELF,
                            0.5f,Animation.RELATIVE_TO_SELF,0.5f);
                    scaleAnimation.setDuration(animTime2);
                    animationSet.addAnimation(scaleAnimation);
                    mBurnModeView.startAnimation(animationSet);
                    animationSet.setAnimationListener(new Animation.AnimationListener() {
                        
                        @Override
                        public void onAnimationStart(Animation animation) {}
                        
                        @Override
                        public void onAnimationRepeat(Animation animation) {}
                        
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
	            
	            @Override
	            public void onClick(View v) {
                    if (replyView.isShown()) {
                        replyView.setVisibility(View.GONE);
                        if (replyView.getTag() != null) {
                            replyView.setTag(null);
                        }
                    }
	                // Same as the burn choice, but it selects "antiShot" and its icon.
	                mDestroy = "antiShot";
	                switchImg.setImageResource(R.drawable.need_burn_noshot);
	                AnimationSet animationSet = new AnimationSet(true);
	                AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
	                alphaAnimation.setDuration(animTime2);
	                animationSet.addAnimation(alphaAnimation);
	                ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, 
	                        2.0f, 1.0f, 2.0f,Animation.RELATIVE_TO_SELF,
	                        0.5f,Animation.RELATIVE_TO_SELF,0.5f);
	                scaleAnimation.setDuration(animTime2);
	                animationSet.addAnimation(scaleAnimation);
	                mNoShotView.startAnimation(animationSet);
	                animationSet.setAnimationListener(new Animation.AnimationListener() {
	                    
	                    @Override
	                    public void onAnimationStart(Animation animation) {}
	                    
	                    @Override
	                    public void onAnimationRepeat(Animation animation) {}
	                    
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
	    // Nothing happens if the popup is already showing.
	    if (!popupWindow.isShowing()) {
	        int[] location = new int[2];
	        v.getLocationOnScreen(location);
	        popupWindow.setFocusable(true);
	        popupWindow.setOutsideTouchable(false);
	        popupWindow.setBackgroundDrawable(new BitmapDrawable());
	        // The y offset lines the popup's bottom up with the button's vertical center. For
	        // example, a button whose top is at 1500 with height 100 and a popup of height 480
	        // gives y = 1500 − 480 + 50 = 1070.
	        popupWindow.showAtLocation(v, Gravity.NO_GRAVITY, 0, location[1] - popupWindow.getHeight() + v.getHeight()/2);
	        int childCount = popup.getChildCount();
	        // Each animated child spins 7 full turns (2520°) while growing from zero, both over
	        // animTime (300 ms).
	        RotateAnimation rotateAnimation = new RotateAnimation(0.0f, 360*7,Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
	        rotateAnimation.setDuration(animTime);
	        ScaleAnimation scaleAnimation = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f,Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
	        scaleAnimation.setDuration(animTime);
	        // offsetX is the distance from the button's horizontal center to the right screen
	        // edge.
	        int offsetX = screenWidth - location[0] - v.getWidth()/2;
	        for(int i = 0;i<childCount;i++) {
	            View child = popup.getChildAt(i);
	            TranslateAnimation translateAnimation;
	            if (i == 0) {
	                // The child starts displaced left by offsetX minus its 82 dp layout position,
	                // less half of a 32 dp icon, and starts 97 dp plus the button height lower, so
	                // it flies out from the button.
	                int delX = ConvertToUtils.dip2px(82) - (offsetX) - ConvertToUtils.dip2px(32)/2;
	                translateAnimation = new TranslateAnimation(delX, 0, 
	                        ConvertToUtils.dip2px(97) + v.getHeight(),0);
	            } else if (i == 1) {
	                int delX = ConvertToUtils.dip2px(112) - (offsetX) - ConvertToUtils.dip2px(32)/2;
	                translateAnimation = new TranslateAnimation(delX, 0, 
	                        ConvertToUtils.dip2px(50) + v.getHeight(),0);
	            } else {
	                // Only the first two children are animated.
	                continue;
	            }
	            translateAnimation.setDuration(animTime);
	            AnimationSet aniSet = new AnimationSet(true);
	            aniSet.addAnimation(rotateAnimation);
	            aniSet.addAnimation(scaleAnimation);
	            aniSet.addAnimation(translateAnimation);
	            child.startAnimation(aniSet);
	        }
        }
    }

    /**
     * Resets to normal mode and its icon without a toast.
     */
    public void setSwithImg(final ImageView switchImg) {

		mDestroy = "never_burn";
		switchImg.setImageResource(R.drawable.never_burn_mode);
	
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean keyFinish = true;
		// Back does nothing while a recording press is held.
		if (keyCode == KeyEvent.KEYCODE_BACK && keydownoff) {
		} else if (keyCode == KeyEvent.KEYCODE_BACK
				&& (faceLayout.hideFaceView()
						|| faceLayout.hideVoiceView() || faceLayout
						.hideAddMoreView())) { 
			stopCollectVoice(false, false);
			
		} else {
			keyFinish = super.onKeyDown(keyCode, event);
		}
		return keyFinish;
	}

	/**
	 * Filtering by sender counts as on only for a value longer than 4 characters.
	 */
	protected boolean isOnlyWatchSomeGuysMsg() {
		return (mCurUserMsg != null && mCurUserMsg.length() > 4);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Recording gestures are handled only while the voice panel is visible; every such touch
		// stops voice playback and takes audio focus first.
		if (voiceView.getVisibility() == View.VISIBLE) {
			if (playAudioNow) {
				volumeIcon.stop();
				playAudioNow = false;
			}
			muteAudioFocus(this, true);// 获取音频焦点（暂停音乐）
			if (mMediaPlayer.isPlaying()) {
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
			// A press starts a recording attempt only if it lands inside the record button while
			// idle (flag 1); the attempt begins 500 ms later in TouchDownRunnable if the same
			// press is still held.
			if (event.getAction() == MotionEvent.ACTION_DOWN && flag == 1) {
				// 判断手势按下的位置是否是语音录制按钮的范围内
				if (event.getY() > btn_rc_Y
						&& event.getY() <= (btn_rc_Y + voiceRecordBtn
								.getHeight())
						&& event.getX() > btn_rc_X
						&& event.getX() <= (btn_rc_X + voiceRecordBtn
								.getWidth())) {

					isTouchDown = true;
					keydownoff = true;
					touchDownTime = Calendar.getInstance().getTimeInMillis();
					TouchDownRunnable runnable = new TouchDownRunnable(touchDownTime);
					mHandler.postDelayed(runnable, 500);  // 长按0.5秒后才开始录音
				}
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				isTouchDown = false;
				keydownoff = false;
				// Lifts before recording actually started (flag not 2) only reset the press state.
				if (flag == 2) {
					muteAudioFocus(context, false); // 恢复音频焦点（音乐之前是播放状态则继续播放）
					voiceRecordBtn.setBackgroundResource(R.drawable.new_start_audio_record_normal);
					// 判断手指松开的位置是否在删除区域内
					if (event.getY() >= del_Y
							&& event.getY() <= (del_Y + del_re.getHeight())
							&& event.getX() >= del_x
							&& event.getX() <= (del_x + del_re.getWidth())) {
						// 在删除区域内松开，取消发送并删除录音文件
						rcChat_popup.setVisibility(View.GONE);
						// Releasing over the delete area hides the popup, stops the recorder
						// without sending, and deletes the partly written file.
						voice_rcd_hint_rcding.setVisibility(View.GONE);
						img1.setVisibility(View.VISIBLE);
						del_re.setVisibility(View.GONE);
						keydownoff = false;
						stop(false, 0, false);
						flag = 1;

						File file = new File(
								FileUtil.getAudioPathByWith(getWith())
										+ voiceName);
						if (file.exists()) {
							Log.d(TAG,
									"cancel send voice message manually.");
							file.delete();
						}
					} else if (mSensor != null && mSensor.stopBeforeStarting()) {
						Log.d(TAG, "stop before recordStarting");
						keydownoff = false;
						flag = 1;
					} else { // 当手指松开时，发送信息
						endVoiceT = Calendar.getInstance().getTimeInMillis();
						flag = 1;
						keydownoff = false;
						// Whole seconds by integer division. For example, 1800 ms gives 1 and is
						// sent as 1 s, while 900 ms gives 0 and shows the too-short hint.
						int time = (int) ((endVoiceT - startVoiceT) / 1000);
						if (time < 1) {
							setSwipeBackEnable(true);
							hintRecordVoiceTimeTooShort();
							stop(false, 0, false);
							// Returning here skips super.onTouchEvent for this event.
							return false;
						}
						rcChat_popup.setVisibility(View.GONE);
						voice_rcd_hint_rcding.setVisibility(View.GONE);
						img1.setVisibility(View.VISIBLE);
						del_re.setVisibility(View.GONE);
						Log.d(TAG, "after record audio,start time:"
										+ startVoiceT + ",end time:"
										+ endVoiceT + ",time diff:"
										+ (endVoiceT - startVoiceT));
						// StopRecordTask stops the recorder and sends the file with this duration.
						stop(true, time, false);
						setSwipeBackEnable(true);
						faceLayout.hideFaceView();
						faceLayout.hideAddMoreView();
						// 群组仅语音时不隐藏语音面板
						if (mChatType != null
								&& mChatType.equals("group")
								&& mGroup != null
								&& "true"
										.equals(mGroup.isOnlyAudio())) {
						} else {
							faceLayout.hideVoiceView();
						}
					}

				} else {
					Log.d(TAG,
							"ACTION_UP BUT FLAG != 2. do nothing.");
				}
			}
			// 手势移到录音按钮上方时，显示取消区域
			if (event.getY() < btn_rc_Y) {
				Animation mLitteAnimation = AnimationUtils.loadAnimation(this,
						R.anim.cancel_rc);
				Animation mBigAnimation = AnimationUtils.loadAnimation(this,
						R.anim.cancel_rc2);
				img1.setVisibility(View.GONE);
				del_re.setVisibility(View.VISIBLE);
				del_re.setBackgroundResource(R.drawable.voice_rcd_cancel_bg);
				// Inside the delete area the cancel zone is highlighted and pulses.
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
	 * Starts recording to the named file on the shared thread pool so the UI thread is not
	 * blocked.
	 */
	private void start(String name) {
		Log.d(TAG, "start record audio");
			new StartRecordTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{name});
	}
	
	/**
	 * Passing a time of 1 when isError is set gets past StopRecordTask's too-short check, which
	 * then recomputes the real duration from startVoiceT.
	 */
	protected void stopCollectVoice(boolean isSend, boolean isError) {
		voiceRecordBtn.setBackgroundResource(R.drawable.new_start_audio_record_normal);
		voice_rcd_hint_rcding.setVisibility(View.GONE);
		flag = 1;
		if (isError) {
			stop(isSend, 1, isError);
		} else {
			stop(isSend, 0, isError);
		}
	}
	
	/**
	 * The flags travel in the task instance; its constructor also sets isErrorForAudio.
	 */
	protected void stop(boolean isSendVoiceMsg, int time, boolean isError) {
			
		new StopRecordTask(isSendVoiceMsg, time, isError).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{});
	}

	//********************接口SensorEventListener客户端重写的方法
	@Override
	public void onSensorChanged(SensorEvent event) {
		// First value of a proximity reading is the distance.
		float range = event.values[0];// 获取距离值（单位是cm）
		
		// With a wired headset plugged in, the proximity sensor is ignored; otherwise
		// AkeyChatUtils.needSpeakerMode decides from the reading and the sensor's maximum range.
		if (!audioManager.isWiredHeadsetOn()) {
			float maximumRange = mProximitySensor.getMaximumRange();
			for (int i = 0; i < event.values.length; i++) {
				Log.i(TAG, "event-value-" + i + ":" + event.values[i]);
			}
			
			Log.i(TAG, "maxixmum range:" + maximumRange + ",range:" + range);
			if (AkeyChatUtils.needSpeakerMode(event, maximumRange)) {
				audioPlayChangeToSpeaker();
			} else {
				audioPlayChangeToReceiver();
			}

		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	/**
	 * Each route switch acts only during playback: it pauses, changes the route, shows a toast,
	 * and restarts after a delay, here 500 ms.
	 */
	private void audioPlayChangeToSpeaker() {
		if (playAudioNow) {
			mMediaPlayer.pause();
			isPause = true;
			audioManager.setSpeakerphoneOn(true);// 使用扬声器播放
			audioManager.setMode(AudioManager.MODE_NORMAL);
			showToast(getResources().getString(R.string.loudspeaker_mode));
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					mMediaPlayer.start();
					isPause = false;
				}
			}, 500);
		}
	}

	/**
	 * 把声音切换到听筒播放
	 */
	private void audioPlayChangeToReceiver() {
		// Earpiece playback uses MODE_IN_COMMUNICATION from Honeycomb on and MODE_IN_CALL before,
		// with the speakerphone off; playback resumes after 100 ms.
		if(playAudioNow){
			mMediaPlayer.pause();
			isPause = true;
			audioManager.setSpeakerphoneOn(false);// 关闭扬声器
			// 把声音设定成Earpiece（听筒）出来，设定为正在通话中
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
			} else {
				audioManager.setMode(AudioManager.MODE_IN_CALL);
			}
			Log.i(TAG,
					"onSensorChanged set mode_incall,"
							+ audioManager.isSpeakerphoneOn());
			showToast(getResources().getString(
					R.string.telephone_receiver_mode));
			mHandler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					mMediaPlayer.start();
					isPause = false;
				}
			}, 100);
			
		}
	}
	
	/**
	 * Called when a headset is plugged: the speakerphone is turned off and the mode left
	 * unchanged.
	 */
	public void audioPlayChangeToHeadset() {
		if (playAudioNow) {
			mMediaPlayer.pause();
			isPause = true;
			audioManager.setSpeakerphoneOn(false);
			showToast(getResources().getString(R.string.headset_mode));
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					mMediaPlayer.start();
					isPause = false;
				}
			}, 500);
		}
	}

	/**
	 * Shows the too-short hint for 500 ms, then hides the whole recording popup.
	 */
	private void hintRecordVoiceTimeTooShort() {
		voice_rcd_hint_loading.setVisibility(View.GONE);
		voice_rcd_hint_rcding.setVisibility(View.GONE);
		voice_rcd_hint_tooshort.setVisibility(View.VISIBLE);
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				voice_rcd_hint_tooshort.setVisibility(View.GONE);
				rcChat_popup.setVisibility(View.GONE);
			}
		}, 500);
	}
	
	/**
	 * Creates the per-conversation audio directory and starts mSensor on a worker thread; the
	 * result code is handled on the UI thread.
	 */
	private class StartRecordTask extends ThreadPoolTask<String, String, Integer> {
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
			// The recording UI is shown only if recording began and the press is still in
			// recording state; otherwise the finger was lifted meanwhile and the recorder is
			// stopped.
			if(mSensor.isRecordStarting() && flag == 2){
				if(result == 0) {
					Log.d(TAG, "START RECORDING");
					voiceRecordBtn.setBackgroundResource(R.drawable.new_start_audio_record_pressed);
					rcChat_popup.setVisibility(View.VISIBLE);
					voice_rcd_hint_loading.setVisibility(View.VISIBLE);
					voice_rcd_hint_rcding.setVisibility(View.GONE);
					voice_rcd_hint_tooshort.setVisibility(View.GONE);
					voice_rcd_hint_loading.setVisibility(View.GONE);
					rcChat_popup.setVisibility(View.VISIBLE);
					voice_rcd_hint_rcding.setVisibility(View.VISIBLE);
					img1.setVisibility(View.VISIBLE);
					del_re.setVisibility(View.GONE);
				
					mHandler.postDelayed(mPollTask, POLL_INTERVAL);// 开始轮询音量
				}else if(result == 1) {
					mCanSendAudio = false;
					showToast(getString(R.string.permission_denied_in_media_record));
				}else if(result == 4) {
					mCanSendAudio = false;
					showToast(getString(R.string.media_record_busy));
				}else {
					mCanSendAudio = false;
					showToast(getString(R.string.media_record_err_unknow));
					Log.d(TAG, "media recorder encounter other excp,result:" + result);
				}
			} else {
				Log.d(TAG, "TOUCH UP BEFORE START RECORDING, DO NOTHING.");
				mSensor.stop();
			}
		}
	}
	
	/**
	 * Stops the recorder off the UI thread, then on the UI thread resets the volume display and,
	 * if asked, sends the file.
	 */
	private class StopRecordTask extends ThreadPoolTask<String, String, Void> {

		private boolean isSendVoiceMsg = false;
		private int msgTime = 0;
		
		StopRecordTask(boolean isSend, int time, boolean isError) {
			isSendVoiceMsg = isSend;
			msgTime = time;
			// Sets the activity's field rather than a task field, so sendAudio later reads this
			// value.
			isErrorForAudio = isError;
		}
		@Override
		protected Void doInBackground(String... params) {
			try {
				Log.d(TAG, "StopRecordTask start");
				// Waits 300 ms before stopping the recorder.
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
			if(isSendVoiceMsg) {
					try {
						String fileName = FileUtil.getAudioPathByWith(getWith()) + voiceName;
    					File voiceFile = new File(fileName);
    					// Only a file that exists and is non-empty is sent; otherwise a
    					// no-permission toast is shown.
    					if (voiceFile.exists() && voiceFile.length() > 0) {
    						Log.d(TAG, "we start send voice message after record audio end,filename:"+fileName+",exists");
    						voice_rcd_hint_rcding.setVisibility(View.GONE);
    						rcChat_popup.setVisibility(View.GONE);
    							// 录制声音长度太短，不允许发送
    						if (msgTime < 1) {
    							hintRecordVoiceTimeTooShort();
    						} else {
    							if (mCanSendAudio) {
									// For an error stop, the duration is recomputed from
									// startVoiceT, since the passed value was the placeholder 1.
									if (isErrorForAudio) {
										msgTime = (int) (Calendar.getInstance()
												.getTimeInMillis() - startVoiceT) / 1000;
									}
    							    sendAudio(Uri.parse(fileName), msgTime, mDestroy, true, mBlackboardSwitch);
    							    // A quote is used by one voice message only.
    							    if (replyView != null && replyView.getTag() !=null) {
    							        replyView.setTag(null);
    							        replyView.setVisibility(View.GONE);
    							    }
    							} else {
    							    Log.e(TAG, "for other excp we can't send audio message");
    							}
    							
    						}
    					} else {
    						voice_rcd_hint_loading.setVisibility(View.GONE);
							voice_rcd_hint_rcding.setVisibility(View.GONE);
    						Log.d(TAG, "we start send voice message after record audio end,filename:"+fileName+",doesn't exist.");
    						showToast(getString(R.string.media_record_no_right));
    					}
					} catch (Exception e) {
						e.printStackTrace();
					}
			}
		}
	}
	
	

	/**
	 * Posted 500 ms after a press; it starts recording only if that same press is still held.
	 */
	class TouchDownRunnable implements Runnable {
		private long thisTouchDownTime;

		TouchDownRunnable(long time) {
			thisTouchDownTime = time;
		}

		@Override
		public void run() {
			// A later press changes touchDownTime, so a runnable from an earlier short tap sees a
			// mismatch and does nothing.
			if (isTouchDown && (touchDownTime == thisTouchDownTime)) {
				Log.d(TAG, "long touch. start recording");
				try {
					// Recording is refused while the SIP service reports an active call; a
					// RemoteException is logged and recording proceeds.
					if(service != null && service.isCalling()) {
						Toast.makeText(getContext(), getResources().getString(R.string.isusing_mediarecode), Toast.LENGTH_SHORT).show();
						return;
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}

				// Fixes the start time and file name before flag becomes 2, so release handling
				// and StopRecordTask use this recording's name.
				startVoiceT = Calendar.getInstance().getTimeInMillis();
				voiceName = FileUtil.genCaptureAudioName(getWith());
				flag = 2;
				start(voiceName);
			} else {
				Log.d(TAG, "short touch. do nothing.");
			}
		}
	}

	/**
	 * 更新音量显示水平
	 */
	protected void updateDisplay(double signalEMA) {
		// Uses the integer part of the amplitude: 0 gives level 1, 1–3 level 2, 4–5 level 3, 6–7
		// level 4, 8–9 level 5, and 10 or more level 6. For example, 4.7 shows level 3, and any
		// value not listed falls to level 6.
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

	
	/**
	 * Opens a received file with an external app chosen by its MIME type.
	 */
	protected void openFile(ChatMessage msg) {
    	if(msg != null) {
    		String fileSrcUri = msg.getAttachment().getSrcUri();
    		// While the attachment still shows the download state and an http source, the stored
    		// copy is reread, since the download may have written a local path there.
    		if ("download".equals(msg.getAttachment().getFileStatus()) 
					&& fileSrcUri.contains("http://")) {
				
    			ChatMessage tempMsg = MessageManager.getInstance().getOneMessageByUniqueId(msg.getUniqueId());
    			if (tempMsg != null) {
    				fileSrcUri = tempMsg.getAttachment().getSrcUri();
    			}
			} 
    		if (msg == null || !FileUtil.isFileExist(fileSrcUri)) {
				showToast(getString(R.string.file_unex));
				return;
			}
    		
    		Uri uri = Uri.parse("file://"+fileSrcUri);
    		Intent intent = new Intent();
    		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    		intent.setAction(Intent.ACTION_VIEW);
    		String  type = FileUtil.getMIMEType(msg.getAttachment().getSrcUri());
    		Log.i(TAG, "openFile Type:" + type);
    		intent.setDataAndType(uri, type);
    		
    		try {
    			startActivity(intent);
    		}catch (ActivityNotFoundException e) {
    			showToast(getString(R.string.file_cannotopen));
    		}
    	}
    }
	
	/**
	 * File picking is blocked in both burn modes; the picker result returns under request code 13.
	 * It returns true in both cases.
	 */
	protected boolean selectFileSend() {
		if(!"burn_after_read".equals(mDestroy) && !"antiShot".equals(mDestroy)) {
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("*/*");
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			startActivityForResult(intent, 13);
		}else {
			showToast(getString(R.string.files_not_suport_burn));
		}
		
		return true;
	}
	
	/**
	 * bMute true requests transient music-stream focus so other players pause; false abandons it
	 * so they can resume. The result tells whether the request was granted.
	 */
	public static boolean muteAudioFocus(Context context, boolean bMute) {
		boolean result = false;
		if (context == null) {
			Log.d("ANDROID_LAB", "context is null.");
		} else {
			AudioManager am = (AudioManager) context
					.getSystemService(Context.AUDIO_SERVICE);
			if (bMute) {
				result = AudioManager.AUDIOFOCUS_REQUEST_GRANTED == am
						.requestAudioFocus(null, AudioManager.STREAM_MUSIC,
								AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
			} else {
				result = AudioManager.AUDIOFOCUS_REQUEST_GRANTED == am
						.abandonAudioFocus(null);
			}
			Log.d("ANDROID_LAB", "pauseMusic bMute=" + bMute + " result="
					+ result);
		}
		return result;
	}
	
    /**
     * Shows a one-button notice that opens the security settings with the "recraete_flag" extra.
     */
    protected void showBindingAlertDialog(){
        AlertDialog.Builder builder=new AlertDialog.Builder(this);
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setTitle(getResources().getString(R.string.akey_status));
        builder.setMessage(getResources().getString(R.string.akey_binding_notify_2));
        builder.setPositiveButton(getResources().getString(R.string.confirm), new  DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                
                Intent intent = new Intent();
                intent.putExtra("recraete_flag", true);
                intent.setClass(context,SecuritySettingActivity.class);
                startActivity(intent);
            }
        });
        
        AlertDialog dg=builder.create();
        dg.show();
    }
    
    protected void openOrCloseSecMode() {
        // When security is on, a background task turns it off; on success the chat is reopened,
        // and audio stops if aukeyAudio is set.
        if (AKeyManager.isSecurity()) {
        	new DeactivateAKeyPasscodeTask(context, new CommonResultListener(){
				@Override
				public void onResult(boolean result) {
					if(result) {
					    showToast(getResources().getString(R.string.sec_mode_stop));
	                    createChatAgain(getWith());
	                    if (aukeyAudio) {
	                    	stopPlayAudio();
	                    }
					}
				}
        	}, true).exec();
        } else {
            String bindingid = ContacterManager.getInstance().getUserMe().getBindingID();
            // A missing or empty binding id, or one containing "@", needs binding first; with no
            // working key, a toast is shown instead of turning security on.
            if (bindingid == null || bindingid.length() == 0 || bindingid.contains("@")) {
                showBindingAlertDialog();
            } else {
                if (AKeyManager.getInstance().getWorkingAKey() == null) {
                	showToast(getResources().getString(R.string.switch_security_mode_after_no_office));
                } else {
                	openSecMode();
                }
            }
        }
        
        // 不管是切换成正常模式还是安全模式，都需要通知刷新左右上方的按钮
        Intent intent = new Intent(Constant.AKEY_STATUS_UPDATE);
        // Sent at once, before any background task above reports a result.
        intent.putExtra("aukey.status.secmode.changed", "aukey.status.changed.to.close.groupchat");
        sendBroadcast(intent);
	}
	
	/**
	 * With the passcode switch on, the passcode screen opens under request 40; otherwise
	 * activation runs with the default passcode.
	 */
	private void openSecMode() {
		if(AKeyManager.getInstance().isPasscodeSwitchOn()) {
			showPasscodeInputView(40);
		} else {
			//启动开启安全模式后台进度
			new ActivateAKeyPasscodeTask(context, "akey.passcode.secmode_2", new AccurateResultListener(){
				@Override
				public void onResult(int result) {
					switch(result){
					case ActivateAKeyPasscodeTask.SUCESS:
						 showToast(getString(R.string.sec_mode_running));
		                 createChatAgain(getWith());
		                 break;
					case ActivateAKeyPasscodeTask.AVOS_ERROR:
						showToast(getString(R.string.sec_mode_avos_error));
						break;
					default:
						 showToast(getString(R.string.security_switch_fail_for_net_err));
					}
				}
	        }).exec(StringUtil.getDefaultPasscode());
		}
	}
	
    @Override
    public void updateAKeyIcon() {

		// Called before the null check, with the view as it is.
		AKeyManager.showSecModeSwitch(mAkeyOnlineImg);
		
		if (mAkeyOnlineImg == null) {
			Log.w(TAG, "akey view is null");
		} else {
			if (AKeyManager.getInstance().getWorkingAKey() == null) {
				mAkeyOnlineImg.setDrawable(R.drawable.main_akey);
			} else {
				// A USB key shows the secure icon only in "running_switch_on"; TF, BT and SW keys
				// show it in any mode except "stop". Other key types leave the icon unchanged.
				if (AKeyManager.getInstance().getWorkingAKey().getType()
						.equals("akey.usb")) {
					String securityState = AKeyManager.getInstance().getSecMode();
					if ("running_switch_on".equals(securityState)
							|| "running_switch_on".equals(securityState)) {
						mAkeyOnlineImg.setDrawable(R.drawable.main_akey_security);
					} else {
						mAkeyOnlineImg.setDrawable(R.drawable.main_akey);
					}
				}else if(AKeyManager.getInstance().getWorkingAKey().getType()
						.equals("akey.tf")){
					if(!AKeyManager.getInstance().getSecMode().equals("stop")){
						mAkeyOnlineImg.setDrawable(R.drawable.main_akey_security);
					}else{
						mAkeyOnlineImg.setDrawable(R.drawable.main_akey);
					}
				} else if (AKeyManager.getInstance().getWorkingAKey().getType().equals("akey.bt")) {
					if (!AKeyManager.getInstance().getSecMode().equals("stop")) {
						mAkeyOnlineImg.setDrawable(R.drawable.main_akey_security);
					} else {
						mAkeyOnlineImg.setDrawable(R.drawable.main_akey);
					}
				} else if (AKeyManager.getInstance().getWorkingAKey().getType().equals("akey.sw")) {
                    if (!AKeyManager.getInstance().getSecMode().equals("stop")) {
                        mAkeyOnlineImg.setDrawable(R.drawable.main_akey_security);
                    } else {
                        mAkeyOnlineImg.setDrawable(R.drawable.main_akey);
                    }
                }
			}
		}
	}
    private void showPasscodeInputView(int reqCode) {
		
		Intent intent = new Intent(this, PasscodeActivity.class);
		intent.putExtra("mod_type", reqCode);
		startActivityForResult(intent, reqCode);
	}
   
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (resultCode == RESULT_OK) {
			faceLayout.hideFaceView();
			faceLayout.hideVoiceView();
			faceLayout.hideAddMoreView();
			switch (requestCode) {
			case 40: {
				// Request 40 activates security with the passcode entered on the passcode screen
				// and reports each outcome by toast.
				String passcode = data.getStringExtra("passcode");
				
				new ActivateAKeyPasscodeTask(context, "akey.passcode.secmode", new AccurateResultListener(){
					@Override
					public void onResult(int result) {
						switch(result){
						case ActivateAKeyPasscodeTask.SUCESS:
							Log.i(TAG, "is open security:"+AKeyManager.isSecurity());
							 showToast(getString(R.string.sec_mode_running));
				                 createChatAgain(getWith());
				                 break;
						case ActivateAKeyPasscodeTask.PASSCODE_ERROR:
							showToast(getString(R.string.setup_passcode_failed));
							break;
						case ActivateAKeyPasscodeTask.NETWORK_ERROR:
							showToast(getString(R.string.security_switch_fail_for_net_err));
							break;
						case ActivateAKeyPasscodeTask.AVOS_ERROR:
							showToast(getString(R.string.sec_mode_avos_error));
							break;
						
						}
					}
			    }).exec(passcode);
				break;
			}
            case 45 : {
                // Request 45 returns the previewed anti-screenshot image, which is then stored and
                // sent.
                ChatMessage message = data.getParcelableExtra("no_shot_type_key");
                imageSendDirctly(message);
                break;
            }
			case 26: {
			    // Request 26 returns the chosen user or group name for a card; the pending quote
			    // is consumed.
			    String u_g_name = data.getStringExtra("u_g_name_key");
			    sendCardMessage(u_g_name, mBlackboardSwitch, null);
	            if (replyView.getTag() != null) {
	                replyView.setTag(null);
	                replyView.setVisibility(View.GONE);
	            }
				break;
			}
			default:
				break;
			}
		}
	}
	
	
	
	
	/**
	 * Sends a contact or group card; when content is empty it builds the card JSON from name,
	 * otherwise content is sent as given.
	 */
	protected void sendCardMessage(String name,String blackboard, String content) {
	    if (name == null) {
	        //输入用户不合法
	        Log.w(TAG, "name is null send card failed");
	        showToast(getString(R.string.snd_card_msg_failed));
	        return;
	    } else if (name.contains("10000000000")) {
	        //输入客服不合法
            Log.w(TAG, "name is customerservice send card failed");
            showToast(getString(R.string.snd_card_msg_to_customer_failed));
            return;
	    } 
	    
	    switchToAttentionMode(false);
        JSONObject cardObj = new JSONObject();
        ChatMessage replyQuoteMsg = null; 
        if (replyView != null && replyView.getTag() != null) {
            replyQuoteMsg = (ChatMessage) replyView.getTag();
        }
        ChatMessage newMessage = new ChatMessage();
        if ("unstable".equals(mChatType)) {
			newMessage.setUnStableChatOwner(unstableChatOwner);
        }
        if (TextUtils.isEmpty(content)) {
            String simpleName = name;
            if (name.contains("@")) {
                simpleName = name.split("@")[0];
            }
            // Names with "_" are group cards and store the simple name; others are user cards that
            // store name exactly as passed.
            if (name.contains("_")) {
                //群名片信息
                Group g = GroupManager.getInstance().getGroupbySimplename(simpleName);
                if (g == null || simpleName == null) {
                    showToast(getString(R.string.exclude_in_group_cannt_snd_card_msg));  
                    return;
                }
                cardObj.put("name", simpleName);
                cardObj.put("nickname", g.getNickName());
                cardObj.put("akeyid",g.getAkeyId());
                cardObj.put("photo_thumb_url",g.getAvatarUrl());
                cardObj.put("card_type","group");
            } else {
                User u;
                // The user's own card comes from the own record; anyone else must be found by
                // getUserInfoByName, or the send stops with a toast.
                if (AppConfigManager.getInstance().getUsername().equals(simpleName)) {
                    u = ContacterManager.getInstance().getUserMe();
                    if (u == null) {
                        Log.w(TAG, "unknow error,send card failed");
                        return;
                    }
                } else {
                    u = ContacterManager.getInstance().getUserInfoByName(simpleName, false, false);
                    if (u == null) {
                        Log.w(TAG, "unknow error:"+simpleName);
                        showToast(getString(R.string.not_friend_ship_snd_card_msg_failed));
                        return;
                    }
                }
                cardObj.put("name", name);
                cardObj.put("nickname", u.getNickName());
                cardObj.put("akeyid",u.getAkeyId());
                cardObj.put("photo_thumb_url",u.getHeadImgThumb());
                cardObj.put("card_type","single");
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
        // Parses the card JSON into the message's card info, which handleCardClick reads.
        newMessage.loadsCardInfo(content);
        newMessage.setTime(DateUtil.getDate(DateUtil.getRightTime()));
        newMessage.setTimestamp(""+DateUtil.getRightTime());
        newMessage.setSecurity( needEncr ? "encryption" : "plain");
        newMessage.setAKeyType(needEncr ? AKeyManager.getInstance().getWorkingAKey().getType() : null);
        newMessage.setChatType(mChatType);
        newMessage.setWith(getWith());
        
        newMessage.setUniqueId(StringUtil.genMessageUniqueId(newMessage));
        // Same quote layout as text messages; for a quoted media message its attachment is copied
        // without its quote fields.
        if (replyQuoteMsg != null) {
            Attachment att = new Attachment();
            att.setRefUid(replyQuoteMsg.getUniqueId());
            att.setRefSrc(replyQuoteMsg.getFrom());
            att.setRefBody(replyQuoteMsg.getContent());
            att.setRefMsgType(replyQuoteMsg.getType());
            if ((replyQuoteMsg.getType().equals("image") 
                    || replyQuoteMsg.getType().equals("video") 
                    || replyQuoteMsg.getType().equals("audio") 
                    || replyQuoteMsg.getType().equals("file")) 
                    && replyQuoteMsg.getAttachment() != null) {
                Attachment att_body = Attachment.loads(replyQuoteMsg.getAttachment().dumps());
                if (att_body != null) {
                    att_body.setRefUid("");
                    att_body.setRefSrc("");
                    att_body.setRefBody("");
                    att_body.setRefMsgType("");
                    att.setRefBody(att_body.dumps());
                }
            }
            newMessage.setAttachment(att);
        }
        long msgId = -1;
    	if ("unstable".equals(mChatType)) {
			msgId = NewUnStableChatManager.getIntance().saveUnstableMessage(newMessage);
			
		} else if ("single".equals(mChatType)) {
            msgId = MessageManager.getInstance().saveIMMessage(newMessage);
        } else if ("group".equals(mChatType)){
        	msgId = MessageManager.getInstance().saveIMMessage(newMessage);
        }
    	
    	// Stops without sending when the row could not be stored and storage is the cause.
    	if(!checkStorageAndDB(msgId, newMessage)) {
    		Log.w(TAG, "there is  not stroage space enought");
    		return;
    	}
    	
    	newMessage.setId(""+msgId);
        // Cards go to the transport as an EventBus event, not a broadcast.
        EventBus.getDefault().post(new SendCardEvent(newMessage, false));

        if("attention".equals(newMessage.getmAttention())) {
        	mChatRecordPresenter.loadMessageFromDatabase(getWith(),
					true);
        	mChatRecordPresenter.pushUpChatRecord();
        } else {
        	handleMsgPoolAfterSend(newMessage);
        }
    
	}
	
	/**
     * 消息保存失败时判断sdcard空间并告知用户SDcard空间不足
     * @param msgId
     * @param newMessage
     */
    private boolean checkStorageAndDB(long msgId, ChatMessage newMessage) {
    	// A failed save (-1) fails the check only when the card is unmounted or has under 1 MiB
    	// usable; with enough space the failure is only logged and the send continues.
    	if (msgId == -1) {
			
    		String sdcardPath = FileUtil.getSDCardRootDirectory();
    		File f = null;
    		try {
    			f = new File(sdcardPath);
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    		if (sdcardPath == null) {
    			showToast(String.format(getString(R.string.sdcard_not_mount), AsimApplication.getAppName()));
    			return false;
    		} else {
    			if (f != null && f.getUsableSpace() >= 1024 * 1024) {
    				Log.w(TAG, "error br");
    			} else {
    				showToast(getString(R.string.sdcard_full_your_msg_can_not_display));
    				return false;
    			}
    		}
    	}
    	
    	return true;
    }
    
    protected boolean isCustomer(String jid){
        return CustomerService.isCustomerServiceJid(jid);
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the attention switch across recreation; onRestoreInstanceState reads it back under
        // the same key.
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
     * Does nothing without the blackboard button; otherwise it sets the switch and icon and passes
     * the value on by casting the presenter to IGroupChatRecordPresenterImpl, so any screen with
     * that button needs that presenter.
     */
    protected void switchToAttentionMode(boolean isSwitch){
        if (mBlackboardImg != null) {
            if (isSwitch) {
                mBlackboardSwitch = "attention";
                mBlackboardImg.setImageResource(R.drawable.attention_msg_img_chose);
            } else {
                mBlackboardImg.setImageResource(R.drawable.attention_msg_img_unchose);
                mBlackboardSwitch = "";
            }
            ((IGroupChatRecordPresenterImpl)mChatRecordPresenter).setmBlackboardSwitch(mBlackboardSwitch);
        }
    }
    
    /**
     * True only when an active network exists and reports itself available.
     */
    protected boolean isNetWorkAvaliable(){
  		if(connectmanager==null){
			connectmanager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE); 
		}
  		
  		info = connectmanager.getActiveNetworkInfo();
  		if (info != null && info.isAvailable()) { 
 			return true;
 		}else{
 			return false;
 		}
    }
    
    /**
     * Holds the ACTION_DOWN time, and after ACTION_UP the press duration in ms.
     */
    private long intervaltime;
    
    
    @Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// A press shorter than 550 ms whose release lies in the message list's vertical band
		// counts as a tap: panels and the keyboard close, and the voice panel closes too unless
		// the group is voice-only. For example, down at 1000 and up at 1300 gives 300 ms, a tap.
		if ((ev.getAction() == MotionEvent.ACTION_UP)) {
			intervaltime = System.currentTimeMillis() - intervaltime;
			View view = getCurrentFocus();
			if (isHideInput(mGeneralListView, ev) && intervaltime<550) {
				faceLayout.hideFaceView();
				faceLayout.hideAddMoreView();
				
			    // 群组仅语音时不隐藏语音面板
			    if ((mChatType == null || !mChatType.equals("group") || mGroup == null || !"true".equals(mGroup.isOnlyAudio()))
			            && voiceView.getVisibility() == View.VISIBLE) {
                    voiceView.setVisibility(View.GONE);
    			}
				if(view!=null){
				    hideSoftInput(view.getWindowToken());
				}
			}
		}
		if ((ev.getAction() == MotionEvent.ACTION_DOWN)) {
			intervaltime = System.currentTimeMillis();
			View view = getCurrentFocus();
			// A press landing in the AKey button's band hides the keyboard.
			if (isHideInput(mAkeyOnlineImg, ev)) {
				if(view != null) {
				    hideSoftInput(view.getWindowToken());
				}
			}
		}
		return super.dispatchTouchEvent(ev);
	}
    
    /**
     * Checks only the vertical band: the raw screen Y must lie strictly between the view's top and
     * bottom as found by getLocationInWindow, whose result replaces the array's initial values.
     */
    private boolean isHideInput(View v, MotionEvent ev) {
		if (v != null) {

			int[] l = { v.getLeft(), v.getTop() };
			v.getLocationInWindow(l);

			int top = l[1];
			int bottom = top + v.getHeight();
			
			if (ev.getRawY() > top && ev.getRawY() < bottom) {
				return true;
			} else {
				return false;
			}
		}
		return false;
	}

	/**
	 * A null token, as from an unfocused window, is ignored.
	 */
	protected void hideSoftInput(IBinder token) {
		if (token != null) {
			InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			im.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
	
	/**
	 * Group id from the "aim_group" extra.
	 */
	protected String groupId;
	
	/**
	 * Methods named onEventMainThread are delivered by EventBus on the UI thread and onEventAsync
	 * on a background thread, once registered in onCreate.
	 */
	public void onEventMainThread(RefreshMessageEvent event) {
		mChatRecordPresenter.handleRefreshEvent(event);
	}
	
	public void onEventMainThread(BurnMsgEvent event) {
		ChatMessage msg = event.mMsg;
		if (msg != null) {
			Log.i(TAG, "will remove msg from pool,:"+msg.toString());
			mChatRecordPresenter.removeMessage(msg);
		} else {
			Log.w(TAG,"burn one msg ,but msg is  null");
		}
	}
	
	/**
	 * False only when filtering by sender and msg comes from someone else; a null msg counts as
	 * watched.
	 */
	protected boolean isCurrentWatchObject(ChatMessage msg) {
		if (msg != null && isOnlyWatchSomeGuysMsg() && !msg.getFrom().equals(mCurUserMsg)) {
	        Log.w(TAG, "not cur only watched object");
	        return false;
		}
		
		return true;
	}
	
	/**
	 * Restarts this chat type's screen for with, with no transition animation; single and group
	 * use CLEAR_TOP and pass the current security state, while unstable looks up the owner key and
	 * uses NEW_TASK and SINGLE_TOP.
	 */
	protected void createChatAgain(String with){
		 if ("single".equals(mChatType)) {
	    	    Intent intent = new Intent(context,ChatActivity.class);
                intent.putExtra(
                		"message.prop.chattype",
                        "single");
                intent.putExtra("aim_user", with);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("start_mode_key", AKeyManager.isSecurity());
                startActivity(intent);
                overridePendingTransition(0, 0);
	    } else if ("group".equals(mChatType)) {
	        Intent intoGroup = new Intent();
	        intoGroup.setClass(context, GroupChatActivity.class);
	        intoGroup.putExtra("message.prop.chattype",
	                "group");
	        intoGroup.putExtra("aim_group", with);
	        intoGroup.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        intoGroup.putExtra("start_mode_key", AKeyManager.isSecurity());
	        startActivity(intoGroup);
	        overridePendingTransition(0, 0);
	    } else if ("unstable".equals(mChatType)){
			Intent chatintent = new Intent();
			chatintent.setClass(context , NewUnStableChatActivity.class);
            chatintent.putExtra("message.prop.chattype","unstable");
			chatintent.putExtra("unstable.key", NewUnStableChatManager.getIntance()
					.getUnstableChatOwner(ContacterManager.getInstance().getUserMe().getJID(),with));
			chatintent.putExtra("aim_user", with);
			chatintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(chatintent);
            overridePendingTransition(0, 0);
		}
	}
	
	/**
	 * A message is hidden if any rule matches: it is encrypted while encryption is not shown, its
	 * status is "hide", attention mode is on and it is not an attention message, special attention
	 * is on and it comes from the user or from a member outside the attention list, or a sender
	 * filter is set and it is from someone else.
	 */
	protected boolean isDonotDisplayMessage(ChatMessage message) {
    	
    	if(message == null){
    		return true;
    	}
    	
    	boolean needEncr = needShowEncryption();
    	boolean isDonotdisplay = false;
  	
        // 不需要显示加密消息时隐藏加密消息
        if (!needEncr && message.getSecurity().contains("encryption")) {
        	isDonotdisplay = true;
        }
        
        if (!needEncr && ("raw_encryption").equals(message.getSecurity())) {
        	isDonotdisplay = true;
        }

        if (("hide").equals(message.getStatus())) {
            isDonotdisplay = true;
        }
        
        if ("attention".equals(mBlackboardSwitch)
                && !"attention".equals(message.getmAttention())) {
			
			isDonotdisplay = true;

        }
        
        // 特别关注模式下只显示关注成员的消息
        if ("spec_attn_on".equals(mSpecialAttentionSwitch)) {
            if(AppConfigManager.getInstance().getUsername().equals(message.getFrom().split("@")[0])) {
                isDonotdisplay = true;
            } else {
                // Special attention mode requires mGroup; the list holds simple names, the part
                // before "@".
                if (!mGroup.getmAttentionList().contains(message.getFrom().split("@")[0])) {
                    isDonotdisplay = true;
                }
            }
        }
        
        
        if (mCurUserMsg != null && !mCurUserMsg.equals(message.getFrom())) {
            isDonotdisplay = true;
        }
        return isDonotdisplay;
        
    }
	
	
	public void onEventMainThread(RecreateChatActivity event) {
		createChatAgain(getWith());
	}
	
	public void onEventMainThread(RefreshUserAvatorEvent event) {
		refreshUserAvatorAfterLoadDown(event.jid);
	}

	/**
	 * Saves any copied text to preferences and empties the system clipboard while the chat is not
	 * visible; onResume puts it back, so this relies on onResume having set mClipMan.
	 */
	@Override 
	protected void onStop(){
		// 当Activity不再于前台显示时，将剪切板内容置空
		CharSequence copyContent = mClipMan.getText();
		if (mClipMan.hasText() && copyContent != null) {
			SharedPreferences clipBoard = getSharedPreferences("clip_board", MODE_PRIVATE);
			SharedPreferences.Editor editor = clipBoard.edit();
			editor.putString("clip", mClipMan.getText().toString());
			editor.commit();
		}
		mClipMan.setText("");
		super.onStop();
    }
	
	/**
	 * The presenter's image messages, for example to browse them in a gallery.
	 */
	public List<ChatMessage> getAllImageMessage() {
		return mChatRecordPresenter.getAllImageMessage();
	}
	
	public void onEventMainThread(RefreshChatAKeyStatusEvent event) {
		updateAKeyIcon();
	}
	
	/**
	 * Called on the UI thread when a SyncAllFinishEvent arrives.
	 */
	protected abstract void handleSyncAllFinishEvent();
	
	protected abstract void prepareUnreadCountNumData();
	/**
	 * Redraws the list; the group-refresh broadcast calls it with false.
	 */
	protected abstract void refreshMessageView(boolean refreshIdSticky);
	
	/**
	 * The presenter merges a just-sent message into its pool and updates the list.
	 */
	public void handleMsgPoolAfterSend(ChatMessage msg) {
		mChatRecordPresenter.handleMsgPoolAfterSend(msg);
	}
	
	/**
	 * Called on AKey status broadcasts and from initChatView.
	 */
	protected abstract void refreshViewOnAUKeyStatusChange();
	protected abstract void refreshUserAvatorAfterLoadDown(String jid);
	protected abstract void stopPlayAudio();
	
	/**
	 * Removes a peer's messages after a remote destroy in one-to-one chats; groups ignore it.
	 */
	public void onEventMainThread(JIDRemoteDestroyEvent event) {
	    if (event != null) {
	        Log.i(TAG,"from is :"+event.mFrom+",type:"+ mChatType+",timestamp:"+event.mTimestamp);
	        if (!"group".equals(mChatType)) { //群聊不处理
		        mChatRecordPresenter.handleJidRemoteDestroy(event.mFrom, event.mTimestamp);
	        }else{
	        	Log.w(TAG,"jid remote Destroy is not for group");
	        }
	    } else {
	        Log.w(TAG, "some var is null,or not current chat type");
	    }
	        
	}
	
	/**
	 * Removes all messages from sender jid through the presenter.
	 */
	protected void removeSomeGuysMessage(String jid) {
	    mChatRecordPresenter.removeMessageBySrc(jid);
	}
    
    protected void cardViewOnclick() {
    	if (adapter != null) {
    		// Card taps are ignored while the list is flinging, so a scroll does not open a card.
    		adapter.setmCardListener(new MessageClickListener(this) {
    			@Override
    			public void onClick(View v) {
    				if(!isFling()) {
    					ChatMessage msg = (ChatMessage) v.getTag();
        				handleCardClick(msg);
    				}
    			}
    		});
    	}
    }
    
    
    /**
     * Starts a search for the card's user or group unless it is the user's own card; the result
     * returns through UGSearchFinishEvent.
     */
    protected void handleCardClick(ChatMessage msg) {
    	if (msg == null) {
    		Log.w(TAG, "msg is null do not handle card click");
    	} else {
    		if (msg != null) {
    			IMMessage.CardInfo cardInfo = msg.getCardInfo();
    			if (cardInfo != null) {
    				if(cardInfo.name.equals(AppConfigManager.getInstance().getUsername())) {
    					showToast(getString(R.string.your_card_do_not_need_watch));
    					return;
    				}
    				
    				mProgressDialog.setMessage(getString(R.string.searching));

    				EventBus.getDefault().post(
							new StartUGSearchEvent(cardInfo.cardType, cardInfo.name,
									cardInfo.akeyId, this));
    			} else {
    				Log.w(TAG, "card info is null");
    			}
    		} else {
    			Log.w(TAG, "msg is null");
    		}
    	}
    }
    
    /**
     * Runs on a background thread in every registered chat activity, so each one ignores events
     * addressed to another activity; it also does nothing unless this window has focus.
     */
    public void onEventAsync(StartUGSearchEvent event) {
    	
    	String type = event.type;
    	String name = event.name;
    	String akeyid = event.akeyid;
    	String simpleName = name;
    	
    	if (this != event.activity) {
    		Log.w(TAG, "not current activity ignore");
    		return;
    	}
    	
    	if (simpleName != null && simpleName.contains("@")) {
    		simpleName = name.split("@")[0];
    	}
    	
    	if (hasWindowFocus()) {
			if ("single".equals(type)) {
				User searchedUser = null;
				if (name != null) {
					//首先看联系人中是否包含
					if (ContacterManager.getInstance().getContacterByUserName(name) != null) {
						EventBus.getDefault().post(
								new UGSearchFinishEvent(type, akeyid,
										"success", name, this));
						return;
					}

					//然后从服务器获取陌生人信息
					searchedUser = ContacterManager.getInstance().
							getOneStrangerFormServer(name);
				}
				
				if(searchedUser == null) {
					if(akeyid != null) {
						searchedUser = ContacterManager.getInstance().queryUserFromServer(akeyid);
					}
				} 
				
				if (searchedUser == null) {
					String result = "";
					// With no user found, "empty" is reported when the connection is working and
					// "failed" otherwise.
					if (XmppConnectionManager.getInstance().isEffective()) {
						result = "empty";
					} else {
						result = "failed";
					}

					EventBus.getDefault().post(
							new UGSearchFinishEvent(type, akeyid,
									result, this));
				} else if (searchedUser != null) {
					String userName = searchedUser.getName();
					// A found stranger is cached in memory so the user-info screen can load it.
					if (!ContacterManager.getInstance().contactersContainsKey(userName)) {
						ContacterManager.getInstance().addOneStrangerIntoRam(searchedUser);
					}
					EventBus.getDefault().post(
							new UGSearchFinishEvent(type, akeyid,
									"success", userName, this));
				}

			} else if ("group".equals(type)) {

				/**
				 * 搜索群信息 先获取本地群组，找不到匹配的群组从服务器查询
				 */
				boolean isFailed = false;
				// A local group wins; otherwise the server answers with a SparseArray keyed by the
				// hash of the simple name, or with the string "error" or "empty". Offline counts
				// as "failed".
				Group g = GroupManager.getInstance()
						.getGroupbySimplename(simpleName);
				if (g != null) {
					EventBus.getDefault().post(
							new UGSearchFinishEvent(type, akeyid,
									"success", g.getSimpleName(), this));
				} else {
					if (XmppConnectionManager.getInstance().isEffective()) {
						Object obj = GroupManager.getInstance()
								.queryStrangeGroupFromServer(simpleName);
						if (obj instanceof SparseArray) {// 找到对应群
							@SuppressWarnings("unchecked")
							SparseArray<Group> mApList = (SparseArray<Group>) obj;
							Group g1 = mApList.get(name.split("@")[0]
									.hashCode());
							if (g1 != null) { 
								EventBus.getDefault().post(
										new UGSearchFinishEvent(type, akeyid,
												"success",
												g1.getSimpleName(), this));
								return;
							}

							EventBus.getDefault().post(
									new UGSearchFinishEvent(type, akeyid,
											"empty", this));
						} else if (obj instanceof String) {
							if ("error".equals(obj)) { // 查询出错
								EventBus.getDefault().post(
										new UGSearchFinishEvent(type, akeyid,
												"failed", this));
							} else if ("empty".equals(obj)) {
								EventBus.getDefault().post(
										new UGSearchFinishEvent(type, akeyid,
												"empty", this));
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
    
    }
    /**
     * Always dismisses the progress dialog, but acts on the result only in the focused activity
     * that started the search.
     */
    public void onEventMainThread(UGSearchFinishEvent event) {
    	if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
    	
    	if (hasWindowFocus()) {
    		if(this != event.activity) {
        		Log.w(TAG, "not current activity ignore");
        		return;
        	}

			String result = event.result;
			String type = event.type;

			if ("failed".equals(result)) {
				showToast(getString(R.string.net_err_op_failed));
			} else if ("success".equals(result)) {
				Intent intent = new Intent();
                String name = event.userName;
				if ("single".equals(type)) {

					// The info screen opens in friend mode for contacts, me mode for the user's
					// own name, and stranger mode otherwise.
					if (ContacterManager.getInstance().contactersContainsKey(
							name)) {

						intent.putExtra(
										"show_mode",
								UserInfoActivity.FRIEND_MODE);
					} else {
						if (AppConfigManager.getInstance().getUsername()
								.equals(name)) {
							intent.putExtra(
									"show_mode",
									UserInfoActivity.ME_MODE);
						} else {
							intent.putExtra(
									"show_mode",
									UserInfoActivity.STRANGER_MODE);
						}
					}

					intent.putExtra("aim_user",
							StringUtil.getJidByName(name));
					intent.setClass(this, UserInfoActivity.class);

				} else if ("group".equals(type)) {
					// Groups the user is not in open in preview mode; known groups open their info
					// screen.
					if (!GroupManager.getInstance().isGroupExist(name)) {
						// 预览
						intent.setClass(this, GroupPreviewActivity.class);
						intent.putExtra(
								"aim_group",name);

					} else {
						// 查看
						intent.setClass(this, GroupInfoActivity.class);
						intent.putExtra(
								"aim_group", name);

					}

				}
				startActivity(intent);
			} else if ("empty".equals(result)) {
				
				Log.i(TAG, "not find group in server,type:"+type);
				
				if ("single".equals(type)) {
					showToast(getString(R.string.not_find_user));
				} else if ("group".equals(type)) {
					showToast(getString(R.string.not_find_group));
				}
			}
		}
	}
	
	@Override
	public View getFirstVisibleItemView(final int position) {
		return mGeneralListView != null ? mGeneralListView.getChildAt(position) : null;
	}

    @Override
    public int getFirstVisibleItemPosition() {
        return mGeneralListView != null ? mGeneralListView.getFirstVisiblePosition() : 0;
    }
    
    @Override
    public void bindListViewAdapter(MessageListAdapter adapter) {
		if (mGeneralListView != null) {
			mGeneralListView.setAdapter(adapter);
		} else {
			Log.w(TAG, "listview is null bind failed");
		}
	}
    
    @Override
    public void initChatView() {
    	inflateTitle();
    	refreshViewOnAUKeyStatusChange();
    	// 设置下拉刷新监听事件
		mGeneralListView.setOnPDListen(mPullDownListener);
		mGeneralListView.setCacheColorHint(Color.TRANSPARENT);
		mGeneralListView.setOnScrollListener(new PauseOnScrollListener(imageLoader, true, true));
    }
	
	/**
	 * Scroll listener that pauses image loading and also forwards each callback to the list for
	 * its pull-down handling.
	 */
	protected class ListViewScrollListener extends PauseOnScrollListener {
		public ListViewScrollListener(ImageLoader imageLoader, boolean pauseOnScroll, 
				boolean pauseOnFling) {
			super(imageLoader,pauseOnScroll,pauseOnFling);
		}
		
		public ListViewScrollListener(ImageLoader imageLoader, boolean pauseOnScroll, boolean pauseOnFling,
				AbsListView.OnScrollListener customListener) {
			super(imageLoader,pauseOnScroll,pauseOnFling,customListener);
		}

		public void onScrollStateChanged(AbsListView view, int scrollState) {
			super.onScrollStateChanged(view, scrollState);
			mGeneralListView.onScrollStateChanged(view, scrollState);
		};

		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			super.onScroll(view, firstVisibleItem, visibleItemCount,
					totalItemCount);
			mGeneralListView.onScroll(view, firstVisibleItem, visibleItemCount,
					totalItemCount);
		};

	}

	@Override
	public int getAllChildViewsCount() {
		return mGeneralListView !=null ? mGeneralListView.getCount(): 0;
	}

	@Override
	public int getLastVisibleItemPosition() {
		return mGeneralListView != null ? mGeneralListView.getLastVisiblePosition() : 0;
	}

	@Override
	public void updateItemView(final int position,final int firstVisiblePosition) {
		View view = getFirstVisibleItemView(firstVisiblePosition);
		adapter.getView(position,view,null);
	}

	@Override
	public void notifyDataChanged() {
		// Adapter changes must run on the UI thread, so calls from other threads are posted to
		// mHandler.
		if (Thread.currentThread() != mMainThread) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			});
		} else {
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void startPlayVoiceAnimation() {
		volumeIcon.start();
	}
	
	   /**
	    * Runs on a background thread; the presenter updates the stored message.
	    */
	   public void onEventAsync(UpdateMessageEvent event) {
			if(event != null) {
				mChatRecordPresenter.updateOneMessage(event.mMsg);
			} else {
				  Log.w(TAG, "update-msg-event is null");
			}
		}
	   
    public void onEventMainThread(SyncAllFinishEvent event) {
        handleSyncAllFinishEvent();
    }
    
	
	/**
	 * Built once and reused; each show creates a new dialog from it.
	 */
	private AlertDialog.Builder securityAlertDialog;
	
	// 未开启安全模式时，有未读加密消息，提示确认开安全模式
	public void alertTurnOnSecurityModeToRead(boolean isSingle){
		// Returns at once while security is already running.
		String securityState = AKeyManager.getInstance().getSecMode();
		if ("running_switch_on".equals(securityState)
		        || "running_switch_on".equals(securityState)){
			return;
		}
		
		// Prompts only when this conversation has unread encrypted messages; confirming runs the
		// same toggle as the security button.
		boolean hasUnreadEncryedMsg = MessageManager.getInstance().hasUnreadEncryptedMsg(getWith(),isSingle);
		if(hasUnreadEncryedMsg){
			if(securityAlertDialog == null){
	    		securityAlertDialog = new AlertDialog.Builder(this).setMessage("你有未读的加密消息\n是否进入安全模式查看?").setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
				      openOrCloseSecMode();
					}
				}).setNegativeButton("取消", null);
	        }
			securityAlertDialog.show();
	     }
	}

    @Override
    public void displayFastDown() {
		// Slides in from the right edge while fading in over 200 ms; visibility is set right after
		// the animation starts, so repeat calls while visible do nothing.
		if (mFastDownBtn != null
				&& mFastDownBtn.getVisibility() != ImageView.VISIBLE) {
			long animationDuration = 200;
			AnimationSet animationSet = new AnimationSet(true);
			TranslateAnimation translate = new TranslateAnimation(SystemTool
					.screenWidth() - mFastDownBtn.getX(), 0, 0, 0);
			AlphaAnimation alpha = new AlphaAnimation(0f, 1f);
			translate.setDuration(animationDuration);
			alpha.setDuration(animationDuration);
			animationSet.addAnimation(translate);
			animationSet.addAnimation(alpha);
			mFastDownBtn.startAnimation(animationSet);
			mFastDownBtn.setVisibility(ImageView.VISIBLE);
		}
	}

    @Override
    public void hideFastDown() {
		// Mirror of displayFastDown: slides out to the right and fades over 200 ms, and repeat
		// calls while gone do nothing.
		if (mFastDownBtn != null
				&& mFastDownBtn.getVisibility() != ImageView.GONE) {
			long animationDuration = 200;
			AnimationSet animationSet = new AnimationSet(true);
			TranslateAnimation translate = new TranslateAnimation(
					0, SystemTool.screenWidth()
							- mFastDownBtn.getX(), 0, 0);
			translate.setDuration(animationDuration);
			AlphaAnimation alpha = new AlphaAnimation(1f, 0f);
			alpha.setDuration(animationDuration);
			animationSet.addAnimation(translate);
			animationSet.addAnimation(alpha);
			mFastDownBtn.startAnimation(animationSet);
			mFastDownBtn.setVisibility(ImageView.GONE);
		}
	}

    
    /**
     * Presenter reloads once session sync finishes.
     */
    public void onEventMainThread(SessionSyncFinishEvent event) {
		mChatRecordPresenter.handleSessionSyncFinishEvent();
	}
    
    /**
     * The button needs the presenter to exist before it is tapped.
     */
    protected void initFastDown() {
    	if (mFastDownBtn == null) {
			Log.w(TAG, "fast down is null");
		} else {
			mFastDownBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mChatRecordPresenter.jumpToMessageListBottom();
				}
			});
		}
    }
    
    /**
     * Forwards messages passed in the intent, first the "message.im.key.array" list and then a
     * single "message.im.key" message, each resent in this chat.
     */
    public void maybeTransformMessage() {
		ArrayList<ChatMessage> transformMsgs = getIntent().getParcelableArrayListExtra("message.im.key.array");
		if (transformMsgs != null) {
			for (ChatMessage msg : transformMsgs) {
				if(msg != null) {
					transformOneMessageMode(msg);
				}
			}
		}
		
        ChatMessage mInitialMsg = getIntent().getParcelableExtra("message.im.key");
        if (mInitialMsg != null) {
        	transformOneMessageMode(mInitialMsg);
        } 
    }
    
    private void transformOneMessageMode(ChatMessage mInitialMsg) {
		// Forwarded messages lose attention status in one-to-one chats.
		if ("single".equals(mChatType)) {
			mInitialMsg.setmAttention("");
		}
		try {
			// Burn-after-read messages cannot be forwarded to the assistant; a toast names the
			// peer instead.
			if ("burn_after_read".equals(mInitialMsg.getDestroy())
					&& AkeyChatUtils.isAkeyAssistant(getWith())) {
				showToast(String.format(getString(R.string.unsupport_burn_msg),
                        ContacterManager.getInstance()
                                .getUserIncontacters(getWith())
                                .getDisplayName()));
			} else if ("text".equals(mInitialMsg.getType())) {
					sendMessage(mInitialMsg.getContent(),
							mInitialMsg.getDestroy(), false, "");
			} else if ("card".equals(mInitialMsg.getType())) {
			    sendCardMessage(mInitialMsg.getCardInfo().name, "", mInitialMsg.getContent());
			} else if ("image".equals(mInitialMsg.getType())) {
				// An anti-screenshot image is resent from its original file with its effect as
				// destroyType, which skips the preview step in sendImageWithReply.
				if(mInitialMsg.getAttachment().getAntiShot() == 1) {
					sendImage(Uri.parse(mInitialMsg.getAttachment().getOriginUri()), "antiShot", false, "", mInitialMsg.getAttachment().getOriginTextLen(), mInitialMsg.getAttachment().getNoshotEffect());
				}else {
					sendImage(Uri.parse(mInitialMsg.getAttachment().getSrcUri()), mInitialMsg.getDestroy(), false, "",mInitialMsg.getAttachment().getOriginTextLen(),null);
				}
			} else if ("video".equals(mInitialMsg.getType())) {
				sendVideo(Uri.parse(mInitialMsg.getAttachment().getSrcUri()),Uri.parse(mInitialMsg.getAttachment().getThumbUri()), mInitialMsg.getDestroy(), true, "");
			} else if ("audio".equals(mInitialMsg.getType())){
					sendAudio(Uri.parse(mInitialMsg.getAttachment().getSrcUri()), mInitialMsg.getAttachment().getAudioLength(), mInitialMsg.getDestroy(), true, "");
			}else if ("file".equals(mInitialMsg.getType())) {
				sendFile(Uri.parse(mInitialMsg.getAttachment().getSrcUri()), mInitialMsg.getDestroy(), true, "");
		    }
		} catch (Exception e) {
			// A failed forward is only logged; the remaining messages are still tried.
			e.printStackTrace();
		}
    }
    /**
     * Removes every listed message found in the current pool; unreadable entries are skipped.
     */
    public void onEventMainThread(BulkRemoteDestroyEvent event) {
        org.json.JSONArray willDeleteUid = event.mDeleteUidArray;
        if (willDeleteUid == null) {
            Log.w(TAG, "uid array is null");
            return;
        }
        
        for (int i = 0; i < willDeleteUid.length(); i++) {
            String uId;
            try {
                uId = willDeleteUid.getString(i);
            } catch (JSONException e) {
                e.printStackTrace();
                continue;
            }
            ChatMessage msg = mChatRecordPresenter.getOneMessageByUid(uId);
            if (msg != null) {
                mChatRecordPresenter.removeMessage(msg);
            }
        }
    }
    
    public void onEventMainThread(PreloadSessionFinishEvent event) {
    	Log.i(TAG, "recv one pre load finish event:"+event.sessionId);
    	// Only a preload for this chat's session triggers loading, handled like an upward drag
    	// over the visible range.
    	SessionExtension info = mChatRecordPresenter.getSessionInfo();
    	if(info == null) {
    		Log.w(TAG, "session info is null");
    		return;
    	} else {
    		if (!info.getSessionId().equals(event.sessionId)) {
    			Log.w(TAG,"not current session,cur:"+info.getSessionId()+",event-s-id:"+event.sessionId);
    			return;
    		}
    		mChatRecordPresenter.handleUpDragEvent(
    				getFirstVisibleItemPosition(), getLastVisibleItemPosition());
    	}
    }
}
