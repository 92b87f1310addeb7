package com.view.asim.activity.im;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.sqlite.SQLiteDiskIOException;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;
import com.view.asim.R;
import com.view.asim.activity.AsimApplication;
import com.view.asim.activity.ImageGridViewActivity;
import com.view.asim.comm.ApplicationContext;
import com.view.asim.comm.Constant;
import com.view.asim.dbg.Log;
import com.view.asim.dialog.MyCustomDialog;
import com.view.asim.event.ComputeUnreadCountEvent;
import com.view.asim.event.RefreshForMessageDeleteEvent;
import com.view.asim.listener.MessageClickListener;
import com.view.asim.manager.AKeyManager;
import com.view.asim.manager.ContacterManager;
import com.view.asim.manager.DownloadFileManager;
import com.view.asim.manager.NewUnStableChatManager;
import com.view.asim.manager.NoticeManager;
import com.view.asim.model.Attachment;
import com.view.asim.model.ChatMessage;
import com.view.asim.model.ChatMessageItem;
import com.view.asim.service.AsimCoreService;
import com.view.asim.service.IAsimCoreService;
import com.view.asim.task.CreateGroupTask;
import com.view.asim.task.DownloadAudioTask;
import com.view.asim.utils.AkeyChatUtils;
import com.view.asim.utils.CheckFastClick;
import com.view.asim.utils.DateUtil;
import com.view.asim.utils.FileUtil;
import com.view.asim.utils.MakeCallsWithChoosen;
import com.view.asim.utils.SoundMeter;
import com.view.asim.utils.StringUtil;
import com.view.asim.utils.keyguard.KeyguardWrapper;
import com.view.asim.view.ContentEditText;
import com.view.asim.view.FaceRelativeLayout;
import com.view.asim.view.MessageListAdapter;
import com.view.asim.view.PullDownList;
import com.view.asim.wheelview.AbstractWheelTextAdapter;
import com.view.asim.wheelview.OnWheelClickedListener;
import com.view.asim.wheelview.WheelView;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Chat screen for an unstable, self-destroying session with one contact. It adds a shared burn
 * timer, session destroy on exit, and read receipts sent per message.
 */
public class NewUnStableChatActivity extends AChatActivity {
    private static final String TAG = "NewUnStableChatActivity";
    private static final String STATE_PAUSE_ON_SCROLL = "STATE_PAUSE_ON_SCROLL";
    private static final String STATE_PAUSE_ON_FLING = "STATE_PAUSE_ON_FLING";
    private String timer = null;
    private int timer_set = 0;
    private int index_t = 4;
    private ArrayList<String> timepicker;
    private static int unreadCount;
    private static TextView newMessageNotification;
    private ImageView aukeyOnlineImg;
    /**
     * Static, so the badge and count belong to whichever instance last ran init. onEventAsync
     * computes the count and posts here. what 0 hides the badge, what 1 shows unreadCount.
     */
    private static Handler unreadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (newMessageNotification == null) {
                return;
            }
            if (msg.what == 0) {
                newMessageNotification.setVisibility(View.GONE);
            } else if (msg.what == 1) {
                newMessageNotification.setVisibility(View.VISIBLE);
                newMessageNotification.setText("" + unreadCount);
            }
        }
    };
    private WheelView wheelView;
    private AlertDialog mAlertDialog = null;
    private String msgid = null;
    private boolean isOtherSet = false;
    private MakeCallsWithChoosen mcwc;
    protected IAsimCoreService asimcoreservice = null;
    protected boolean masimcoreServiceConnected = false;
    /**
     * asimcoreservice stays null until the bind in onCreate completes. Remote calls made before
     * that cannot reach the service.
     */
    protected ServiceConnection asimcoreconnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName arg0, IBinder arg1) {
            Log.i(TAG, "connect asimcoreservice  OK");
            asimcoreservice = IAsimCoreService.Stub.asInterface(arg1);
            masimcoreServiceConnected = true;
        }

        public void onServiceDisconnected(ComponentName arg0) {
            asimcoreservice = null;
        }
    };
    private UnstableSetTimeChangeReceiver unstableSetTimeChangeReceiver;
    private KeyguardWrapper keyguardManager;

    // Pulling the list down loads one more page of older messages
    private PullDownList.OnPDListListener mPullDownListener = new PullDownList.OnPDListListener() {
        @Override
        public void onRefresh() {
            // The number of items gained after loading is used to keep the previously top message
            // in place. Example: 22 items before and 37 after scrolls the list by 15.
            mCurrentPage++;
            int beforeLoadMore = adapter.getCount();
            refreshMessageViewAfterLoadMore();
            mGeneralListView.stopRefresh();
            Log.d(TAG, "current ,adpter count:" + beforeLoadMore + ",after refresh:" + adapter.getCount());
            positioningMessageListViewAfterLoadMore(adapter.getCount() - beforeLoadMore);
        }

        @Override
        public void upDrag(int fp, int ep) {
        }

        @Override
        public void downDrag(int fp, int ep) {
        }
    };

    /**
     * Receives NEWUNSTABLE_CHAT_TIMER_SET when the peer changes the burn timer. It maps the
     * received seconds onto a picker entry and restarts the countdown.
     */
    class UnstableSetTimeChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context arg0, Intent arg1) {
            if (arg1 != null) {
                String action = arg1.getAction();
                // The running countdown is marked over before Timer restarts it with the received
                // value.
                NewUnStableChatManager.getIntance().setIsOver(true);
                String stringtime;
                if (NewUnStableChatManager.getIntance().getmRecvSetTime().equals("0")) {
                    stringtime = getContext().getResources().getString(R.string.settime_unstablechat_off);
                } else {
                    // The received value plus the setflag suffix must equal one timepicker string
                    // exactly. Example: "30" must match the 30-second entry. If nothing matches,
                    // index_t and the labels keep their old values, but Timer below still applies
                    // the value.
                    stringtime = NewUnStableChatManager.getIntance().getmRecvSetTime() + getContext().getResources().getString(R.string.settime_unstablechat_setflag);
                }
                for (int i = 0; i < timepicker.size(); i++) {
                    if (timepicker.get(i).equals(stringtime)) {
                        NewUnStableChatActivity.this.index_t = i;
                        NewUnStableChatManager.getIntance().setCurrent_select(i);
                        if (NewUnStableChatManager.getIntance().getmRecvSetTime().equals("0")) {
                            Toast.makeText(getContext(), getResources().getString(R.string.settime_unstablechat_off_t), Toast.LENGTH_SHORT).show();
                            timerShowText.setText(getResources().getText(R.string.time_select_time_set) + getString(R.string.settime_unstablechat_off));
                            timerSetText.setVisibility(View.GONE);
                        } else {
                            int end = timepicker.get(NewUnStableChatActivity.this.index_t).indexOf(getContext().getResources().getString(R.string.settime_unstablechat_setflag));
                            // The text before the setflag suffix plus "s" gives the short label,
                            // for example "30s".
                            String timerShow = timepicker.get(NewUnStableChatActivity.this.index_t).substring(0, end) + "s";
                            timerShowText.setText(getResources().getText(R.string.time_select_time_set) + timerShow);
                            timerSetText.setText(timerShow);
                            timerSetText.setVisibility(View.VISIBLE);
                            Toast.makeText(getContext(), getResources().getString(R.string.settime_unstablechat) + timepicker.get(NewUnStableChatActivity.this.index_t), Toast.LENGTH_SHORT).show();
                        }
                        break;
                    }
                }
                // Runs whether or not a picker entry matched, so a value outside the list still
                // drives the countdown.
                Timer(NewUnStableChatManager.getIntance().getmRecvSetTime());
                return;
            }
        }
    }

    /**
     * Asks before ending the session. Yes deletes every unstable message locally, tells the
     * service to destroy the chat for both JIDs, and finishes. finish() runs even when the service
     * is not bound or the remote call throws.
     */
    private void showDesDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(R.string.des_unstablechat_confim))
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        closeInput();
                        // Both checks are needed because onServiceDisconnected clears the
                        // interface but leaves the connected flag set.
                        if (asimcoreservice != null && masimcoreServiceConnected) {
                            NewUnStableChatManager.getIntance().setIsOver(true);
                            NewUnStableChatManager.getIntance().deleteAllUnstableMessage();
                            try {
                                asimcoreservice.unstablechat_destroy(ContacterManager.getInstance().getUserMe().getJID(), mUser.getJID(), NewUnStableChatManager.getIntance().getmActiveUnstableChatID());
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        }
                        finish();
                    }
                })
                .setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        // This later call replaces setCancelable(false) above, so the back key dismisses the
        // dialog.
        builder.setCancelable(true);
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * FLAG_SECURE keeps the chat out of screenshots and non-secure displays, except in debug
     * builds.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(!AsimApplication.isAppDebug()){
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
        setContentView(R.layout.newunstablechat);
        init();
        // Must follow init(), which assigns timerset.
        timerset.setVisibility(View.VISIBLE);
        NewUnStableChatManager.getIntance().startmCheckTime(mMediaPlayer);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Constant.NEWUNSTABLE_CHAT_TIMER_SET);
        unstableSetTimeChangeReceiver = new UnstableSetTimeChangeReceiver();
        // Unregistered in onDestroy. Registration must stay paired with it.
        registerReceiver(unstableSetTimeChangeReceiver, intentFilter);
        // 绑定服务
        Intent asimcoreserviceIntent = new Intent();
        asimcoreserviceIntent.setClass(context, AsimCoreService.class);
        // The explicit package keeps the bind inside this app.
        asimcoreserviceIntent.setPackage(getPackageName());
        bindService(asimcoreserviceIntent, asimcoreconnection,
                Context.BIND_AUTO_CREATE);
    }

    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.i(TAG, "on new intent:" + intent);
    }

    private InputMethodManager mImm;
    private void init() {
        if(keyguardManager == null){
            keyguardManager = KeyguardWrapper.getKeyguardManager(this);
            // Paired with lock() in onStop. init runs only from onCreate, so coming back from
            // onStop does not unlock again.
            keyguardManager.unlock();
        }else{
            keyguardManager.unlock();
        }
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // 8 is Sensor.TYPE_PROXIMITY.
        mProximitySensor = mSensorManager.getDefaultSensor(8);
        aukeyOnlineImg = (ImageView) findViewById(R.id.aukey_online_img);
        newMessageNotification = (TextView) findViewById(R.id.message_paopao_txt4unstable);
        refreshAKeyStatusForNewUnstableChat(aukeyOnlineImg);
        aukeyOnlineImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openOrCloseSecMode();
            }
        });

        timerset = (ImageView) findViewById(R.id.timer_set);
        timerSetLayout = (RelativeLayout) findViewById(R.id.timer_set_layout);
        timerShowText = (TextView) findViewById(R.id.timer_show_text);
        timerSetText = (TextView) findViewById(R.id.timer_set_text);
        // The default label, timer and index_t of 4 all point at the 15-second entry.
        timerShowText.setText(getResources().getText(R.string.time_select_time_set) + "15s");
        timerset.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The timer can be changed only when both this side, judged by version, and the
                // peer support it.
                if (isSupportNewUnStableChatTimerInNewChat() && mUser.isSupportNewUnStableChatTimer()) {
                    timerPickerChange(v);
                } else {
                    Toast.makeText(getContext(), getResources().getString(R.string.does_not_support_security_session_timer), Toast.LENGTH_SHORT).show();
                }
            }
        });
        timer = getContext().getResources().getString(R.string.settime_unstablechat_15seconds);
        // Entry order is fixed: index 4 is 15 seconds and the last entry is "off". The receiver,
        // the wheel and the stored selection all depend on it.
        timepicker = new ArrayList<String>();
        timepicker.add(getContext().getResources().getString(R.string.settime_unstablechat_1seconds));
        timepicker.add(getContext().getResources().getString(R.string.settime_unstablechat_2seconds));
        timepicker.add(getContext().getResources().getString(R.string.settime_unstablechat_5seconds));
        timepicker.add(getContext().getResources().getString(R.string.settime_unstablechat_10seconds));
        timepicker.add(getContext().getResources().getString(R.string.settime_unstablechat_15seconds));
        timepicker.add(getContext().getResources().getString(R.string.settime_unstablechat_30seconds));
        timepicker.add(getContext().getResources().getString(R.string.settime_unstablechat_60seconds));
        timepicker.add(getContext().getResources().getString(R.string.settime_unstablechat_off));

        initChatItems();
        mClipMan = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        del_re = (LinearLayout) findViewById(R.id.del_re);
        rcChat_popup = findViewById(R.id.rcChat_popup);
        voice_rcd_hint_rcding = (LinearLayout) findViewById(R.id.voice_rcd_hint_rcding);
        voice_rcd_hint_loading = (LinearLayout) findViewById(R.id.voice_rcd_hint_loading);
        voice_rcd_hint_tooshort = (LinearLayout) findViewById(R.id.voice_rcd_hint_tooshort);
        mSensor = new SoundMeter();
        faceLayout = (FaceRelativeLayout) findViewById(R.id.chat_input_layout);
        faceLayout.setActivityContext(this);
        voiceView = findViewById(R.id.ll_audio_record);
        mGeneralListView = (PullDownList) findViewById(R.id.chat_list);
        mGeneralListView.setOnPDListen(mPullDownListener);
        mGeneralListView.setCacheColorHint(Color.TRANSPARENT);
        mGeneralListView.setOnScrollListener(new PauseOnScrollListener(imageLoader,
                true, true));
        setonBlankLongClickListener();
        adapter = new MessageListAdapter(this, mChatItems, imageLoader, "unstable", mUser);
        img1 = (ImageView) findViewById(R.id.img1);
        sc_img1 = (ImageView) findViewById(R.id.sc_img1);
        volume = (ImageView) findViewById(R.id.volume);
        mGeneralListView.setAdapter(adapter);

        // Resend is offered only for messages whose status is "error".
        adapter.setSentFailedClickListener(new MessageClickListener(this) {

            @Override
            public void onClick(View v) {
                ChatMessage msg = (ChatMessage) v.getTag();
                if (msg.getStatus().equals("error")) {
                    showResendDialog(msg);
                }
            }
        });

        adapter.setFileClickListener(new MessageClickListener(this) {

            @Override
            public void onClick(View v) {
                ChatMessage msg = (ChatMessage) v.getTag();
                // The adapter position is passed to the download so its progress row can be found
                // through getViewHolderByPos.
                int p = adapter.getPositionByMsgID(msg.getUniqueId());
                if ("recv_message".equals(msg.getDir())
                        && !msg.msgRecvFileisDownloaded()) {
                    if (!DownloadFileManager.getIntance().isDownloading(
                            msg.getUniqueId())) {
                        Log.i(TAG, "not isDownloading");
                        DownloadFileManager.getIntance().addDownloadFileRunnable(
                                msg, msg.getUniqueId(), NewUnStableChatActivity.this,mChatType,
                                p);
                        // The read receipt is sent as soon as the download starts, not when the
                        // file is opened.
                        msg.setReadStatus("read");
                        NewUnStableChatManager.getIntance().updateReadStatusByUniqueID(msg.getUniqueId(),
                                "read");
                        justReplaceThisMsg(msg);

                        // The receipt carries just this one message id, tagged as an unstable
                        // chat.
                        ArrayList<String> audioreadlist = new ArrayList<String>();
                        audioreadlist.add(msg.getUniqueId());
                        Intent intent2 = new Intent();
                        intent2.setAction(Constant.READ_RECEIPTS_ACTION);
                        intent2.putExtra("immessage.receipts.key.peer",
                                mUser.getJID());
                        intent2.putExtra("message.prop.type.chat",
                                "unstable");
                        intent2.putStringArrayListExtra("immessage.receipts.key.messages",
                                audioreadlist);
                        sendBroadcast(intent2);
                        audioreadlist.clear();
                        prepareUnreadCountNumData();

                    }
                } else if ("recv_message".equals(msg.getDir()) && msg.msgRecvFileisDownloaded()) {
                    // Downloaded received files and all sent files open directly.
                    openFile(msg);
                } else if ("send_message".equals(msg.getDir())) {
                    openFile(msg);
                }

            }
        });

        adapter.setLeftAudioClickListener(new MessageClickListener(this) {

            @Override
            public void onClick(View v) {
                ChatMessage msg = (ChatMessage) v.getTag();
                Attachment attachment = msg.getAttachment();

                if (attachment != null) {
                    // A missing or empty local file triggers an async download and nothing is
                    // played. The user has to tap again once it arrives.
                    String audioName = attachment.getSrcUri();
                    if (StringUtil.isEmptyString(audioName)
                            || !FileUtil.isFileExist(audioName)) {
                        DownloadAudioTask.downloadAudio(context, msg);
                        android.util.Log.e(TAG, "onClick: DOWN LOAD AUDIO ASYNC...");
                        return;
                    }

                    adapter.setmClickAudioMessageId(msg.getUniqueId());

                    // Only received audio is marked read, and only while the manager still lists
                    // it as unread, so one receipt is sent per message.
                    if ("unread".equals(NewUnStableChatManager
                            .getIntance().getReadStatusByUniqueID(msg.getUniqueId()))) {
                        msg.setReadStatus("read");
                        NewUnStableChatManager.getIntance().updateReadStatusByUniqueID(msg.getUniqueId(),
                                "read");
                        justReplaceThisMsg(msg);


                        ArrayList<String> audioreadlist = new ArrayList<String>();
                        audioreadlist.add(msg.getUniqueId());
                        Intent intent = new Intent();
                        intent.setAction(Constant.READ_RECEIPTS_ACTION);
                        intent.putExtra("immessage.receipts.key.peer",
                                mUser.getJID());
                        intent.putExtra("message.prop.type.chat",
                                "unstable");
                        intent.putStringArrayListExtra("immessage.receipts.key.messages",
                                audioreadlist);
                        sendBroadcast(intent);
                        audioreadlist.clear();
                        prepareUnreadCountNumData();
                    }
                    TextView btnLeftAudio = (TextView) v
                            .findViewById(R.id.btn_left_audio);
                    Drawable[] ds = btnLeftAudio.getCompoundDrawables();
                    if (msg.getAKeyType() == null || msg.getAKeyType().isEmpty())
                        aukeyAudio = false;
                    else

                        aukeyAudio = true;
                    // Tapping the audio that is already playing stops it. Tapping a different one
                    // stops the current audio and plays the new one.
                    if (playAudioNow) {
                        Log.i(TAG, "stop the received playing audio");
                        stopPlayAudio();
                        if (audioName.equals(audioNowUrl)) {
                            return;
                        }
                    }

                    // getCompoundDrawables returns left, top, right, bottom. Received audio
                    // animates the left icon, sent audio the right one (index 2 below).
                    volumeIcon = (AnimationDrawable) ds[0];
                    playMusic(audioName);
                    audioNowUrl = audioName;
                }
            }
        });

        adapter.setRightAudioClickListener(new MessageClickListener(this) {

            @Override
            public void onClick(View v) {
                ChatMessage msg = (ChatMessage) v.getTag();
                Attachment attachment = msg.getAttachment();

                if (attachment != null) {
                    String audioName = attachment.getSrcUri();
                    if (StringUtil.isEmptyString(audioName)
                            || !FileUtil.isFileExist(audioName)) {
                        DownloadAudioTask.downloadAudio(context, msg);
                        android.util.Log.e(TAG, "onClick: DOWN LOAD AUDIO ASYNC...");
                        return;
                    }

                    adapter.setmClickAudioMessageId(msg.getUniqueId());
                    TextView btnRightAudio = (TextView) v
                            .findViewById(R.id.btn_right_audio);
                    Drawable[] ds = btnRightAudio.getCompoundDrawables();
                    if (msg.getAKeyType() == null || msg.getAKeyType().isEmpty())
                        aukeyAudio = false;
                    else

                        aukeyAudio = true;
                    if (playAudioNow) {
                        Log.i(TAG, "stop the sent playing audio");
                        stopPlayAudio();
                        if (audioName.equals(audioNowUrl))
                            return;
                    }

                    volumeIcon = (AnimationDrawable) ds[2];
                    playMusic(audioName);
                    audioNowUrl = audioName;
                }
            }
        });

        adapter.setImageClickListener(new MessageClickListener(this) {

            @Override
            public void onClick(View v) {
                ChatMessage msg = (ChatMessage) v.getTag();
                // Images that never burn open in a gallery of all image messages. Burning ones
                // open alone in start mode.
                if ("never_burn".equals(msg.getDestroy())) {
                    Intent intent = new Intent();
                    List<String> messageId = new ArrayList<String>();
                    for (ChatMessage message : getAllImageMessage()) {
                        messageId.add(message.getUniqueId());
                    }
                    intent.putStringArrayListExtra("message.im.key",
                            (ArrayList<String>) messageId);
                    intent.putExtra("message.im.key.count", msg);
                    intent.putExtra("unstable_chat", true);
                    intent.setClass(context, ChatImagePreviewActivity.class);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent();
                    intent.putExtra("message.im.key", msg);
                    intent.putExtra("start_mode_key",true);
                    intent.setClass(context, ImagePreviewActivity.class);
                    startActivity(intent);
                }
            }

        });

        adapter.setVideoClickListener(new MessageClickListener(this) {

            @Override
            public void onClick(View v) {
                ChatMessage msg = (ChatMessage) v.getTag();
                if(msg == null) {
                    Log.w(TAG, "check your code message should be null but null");
                } else {
                    if("unread".equals(NewUnStableChatManager
                            .getIntance().getReadStatusByUniqueID(msg.getUniqueId()))) {
                        msg.setReadStatus("read");
                        NewUnStableChatManager.getIntance().updateReadStatusByUniqueID(msg.getUniqueId(),
                                "read");
                        justReplaceThisMsg(msg);


                        ArrayList<String> videoreadlist = new ArrayList<String>();
                        videoreadlist.add(msg.getUniqueId());
                        Intent intent = new Intent();
                        intent.setAction(Constant.READ_RECEIPTS_ACTION);
                        intent.putExtra("immessage.receipts.key.peer",
                                mUser.getJID());
                        intent.putExtra("message.prop.type.chat",
                                "unstable");
                        intent.putStringArrayListExtra("immessage.receipts.key.messages",
                                videoreadlist);
                        sendBroadcast(intent);
                        videoreadlist.clear();
                        prepareUnreadCountNumData();

                    }
                    Intent intent = new Intent();
                    intent.putExtra("message.im.key", msg);
                    intent.putExtra("start_mode_key",true);
                    intent.setClass(context, VideoPreviewActivity.class);
                    startActivity(intent);
                }
            }
        });

        adapter.setRightBurnClickListener(new MessageClickListener(this) {

            @Override
            public void onClick(View v) {
                mCurrentPosition = mGeneralListView.getFirstVisiblePosition();
                ChatMessage msg = (ChatMessage) v.getTag();
                Intent intent = new Intent();
                intent.putExtra("start_mode_key",true);
                if (msg.getType().equals("image")) {

                    intent.setClass(context, ImagePreviewActivity.class);
                    intent.putExtra("message.im.key", msg);
                } else if (msg.getType().equals("video")) {
                    // An empty video path goes to the preview, where it can still be fetched. A
                    // path that is set but missing on disk is reported as broken.
                    if (msg.getAttachment().getSrcUri() != null && msg.getAttachment().getSrcUri().length() > 0) {
                        File mVideoFile = new File(msg.getAttachment().getSrcUri());
                        if (!mVideoFile.exists()) {
                            showToast(getString(R.string.broken_media_video_file));
                            return;
                        }
                    }
                    intent.setClass(context, VideoPreviewActivity.class);
                    intent.putExtra("message.im.key", msg);
                } else {
                    // Burn audio must be on disk before BurnMsgViewActivity opens. Otherwise the
                    // file is downloaded and the tap is dropped.
                    if ("audio".equals(msg.getType())) {
                        Attachment attachment = msg.getAttachment();
                        if (attachment == null) {
                            android.util.Log.e(TAG, "click burn audio >> attachment=null");
                            return;
                        }
                        String srcUri = attachment.getSrcUri();
                        if (StringUtil.isEmptyString(srcUri)
                                || !FileUtil.isFileExist(srcUri)) {
                            android.util.Log.w(TAG, "onClick: no audio file ,download");
                            DownloadAudioTask.downloadAudio(context, msg);
                            return;
                        }
                    }
                    intent.setClass(context, BurnMsgViewActivity.class);
                    intent.putExtra("message.im.key", msg);

                }
                startActivity(intent);
            }

        });

        adapter.setLeftBurnClickListener(new MessageClickListener(this) {

            @Override
            public void onClick(View v) {
                // The scroll position is saved before leaving, so the list can return to the same
                // place.
                mCurrentPosition = mGeneralListView.getFirstVisiblePosition();
                ChatMessage msg = (ChatMessage) v.getTag();
                Intent intent = new Intent();
                intent.putExtra("start_mode_key",true);
                if (msg.getType().equals("image")) {

                    intent.setClass(context, ImagePreviewActivity.class);
                    intent.putExtra("message.im.key", msg);
                } else if (msg.getType().equals("video")) {
                    intent.setClass(context, VideoPreviewActivity.class);
                    intent.putExtra("message.im.key", msg);
                } else {
                    // Anything that is not image or video is treated as audio here and needs an
                    // attachment.
                    Attachment attachment = msg.getAttachment();
                    if (attachment == null) {
                        android.util.Log.e(TAG, "click burn audio >> attachment=null");
                        return;
                    }
                    String srcUri = attachment.getSrcUri();

                    // Only an empty path triggers a download. A set path is passed on even if the
                    // file is gone.
                    if (StringUtil.isEmptyString(srcUri)) {
                        DownloadAudioTask.downloadAudio(context, msg);
                        return;
                    }
                    intent.setClass(context, BurnMsgViewActivity.class);
                    intent.putExtra("message.im.key", msg);
                }
                // Ignore repeated clicks within one second
                if (System.currentTimeMillis() - mClickTime > 1000) {
                    mClickTime = System.currentTimeMillis();
                } else{
                    return;
                }
                startActivity(intent);
            }

        });
        cardViewOnclick();
        voiceRecordBtn = (ImageView) findViewById(R.id.voice_record_img);
        voiceRecordBtn.setOnTouchListener(new View.OnTouchListener() {
            // 触摸事件
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });

        findViewById(R.id.chat_voice_btn).setOnClickListener(
                new MessageClickListener(this) {

                    @Override
                    public void onClick(View v) {
                        closeInput();
                        faceLayout.hideFaceView();
                        faceLayout.hideAddMoreView();
                        // Toggles the record panel. The list is pushed up after 300 ms so the last
                        // messages stay visible.
                        if (voiceView.getVisibility() == View.VISIBLE) {
                            voiceView.setVisibility(View.GONE);
                        } else {
                            voiceView.setVisibility(View.VISIBLE);
                            pushUpListView(300L);
                        }

                    }
                });

        findViewById(R.id.image_sml_btn).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(context, ImageGridViewActivity.class);
                        startActivityForResult(intent, 17);
                    }


                }

        );
        findViewById(R.id.photo_sml_btn).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        takePicture();
                    }


                }
        );

        findViewById(R.id.video_sml_btn).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent();
                        intent.setClass(context, MediaRecorderActivity.class);
                        startActivityForResult(intent, 14);
                    }


                }
        );
        messageInput = (EditText) findViewById(R.id.chat_content);

        String chatContentString = messageInput.getText().toString();
        if (chatContentString == null) {
            chatContentString = "";
        }
        mImm = (InputMethodManager) messageInput.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        messageInput.setSelection(chatContentString.length(),
                chatContentString.length());
        messageInput.setText(chatContentString);
        messageInput.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("NewApi")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if ((event.getAction()) == MotionEvent.ACTION_UP) {
                    Log.d(TAG, "touch message input edit text");
                    // 1 is SHOW_IMPLICIT.
                    mImm.showSoftInput(messageInput, InputMethodManager.SHOW_IMPLICIT);
                    pushUpListView(300L);
                    faceLayout.hideFaceView();
                    faceLayout.hideAddMoreView();
                    faceLayout.hideVoiceView();
                }
                return false;
            }
        });

        messageSendBtn = (ImageView) findViewById(R.id.chat_normal_sendbtn);
        messageSendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String message = messageInput.getText().toString().trim();
                // 过滤空串
                if (!"".equals(message)) {
                    try {
                        boolean isSend = true;
                        while (isSend) {
                            if (message.length() <= 300) {
                                sendMessage(message, mDestroy, true,"");
                                isSend = false;
                            } else {
                                // Messages longer than 300 characters are sent as several
                                // messages. The cut falls between 296 and 300, as chosen by
                                // charsBeforeHighSurrogate on characters 296 to 299. The loop runs until the
                                // remainder fits in one message.
                                int i = StringUtil.charsBeforeHighSurrogate(message.substring(296,
                                        300));
                                // When i is 4, the cut is normally at 300. If character 299 is
                                // d83d or d83c, it starts a surrogate pair, so the cut moves back
                                // to 299 and the pair is sent whole in the next message.
                                if (i == 4) {// 最后截断四个字节的最后一个字节若和倒数第五个字节为emoji表情唯一共有字节d83d或d83c，则其和后面的字节构成一个emoji表情
                                    String str = StringUtil.string2Unicode(message.substring(299,
                                            300));
                                    if ("d83d".equals(str) || "d83c".equals(str)) {
                                        sendMessage(message.substring(0, 299), mDestroy, true,"");
                                        message = message.substring(299, message.length());
                                    } else {
                                        sendMessage(message.substring(0, 300), mDestroy, true,"");
                                        message = message.substring(300, message.length());
                                    }
                                } else {
                                    // Example: a 650-character text whose windows never return 4,
                                    // with i = 2, goes out as 298 characters, then another 298 if
                                    // the next window also gives 2, then the rest.
                                    sendMessage(message.substring(0, 296 + i), mDestroy, true,"");
                                    message = message.substring(296 + i, message.length());
                                }
                            }
                        }
                        // The input is cleared only after every chunk has been sent. A disk IO
                        // exception skips this line, so the full original text stays in the box.
                        messageInput.setText("");
                    } catch (SQLiteDiskIOException e) {
                        e.printStackTrace();
                        showToast(getString(R.string.db_exception_msg_cant_display));
                    } catch (Exception e) {
                        showToast(getResources().getString(R.string.send_message_failure));
                        e.printStackTrace();
                        // message has already been shortened by each chunk that was sent, so the
                        // box gets back only the part not yet sent.
                        messageInput.setText(message);
                    }
                }
            }
        });

        destroyBtn = (ImageView) findViewById(R.id.destroy_btn);
        switchMessageMode(destroyBtn);

        addImgView = findViewById(R.id.ll_add_img_btn);
        addImgView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(NewUnStableChatActivity.this, ImageGridViewActivity.class);
                startActivityForResult(intent, 17);
            }
        });

        addVideoView = findViewById(R.id.ll_add_video_btn);
        addVideoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(context, MediaRecorderActivity.class);
                startActivityForResult(intent, 14);
            }
        });

        addVCardView = findViewById(R.id.ll_send_vcard_btn);
        addVCardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent = new Intent();
                intent.setClass(context, RecentChatListActivity.class);
                intent.putExtra("purpose",
                        "select_a_target_send_card");
                startActivityForResult(intent, 26);
            }
        });

        voiceCallView = findViewById(R.id.ll_voice_call_btn);
        voiceCallView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (!CheckFastClick.isFastDoubleClick()) {
                    mcwc = new MakeCallsWithChoosen(service, context, mUser, TAG);
                    mcwc.showDialogandMakeCall();
                }

            }
        });


        addFileView = findViewById(R.id.ll_send_file_btn);
        addFileView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!selectFileSend()) {
                    showToast(getString(R.string.un_support_sendfile));
                }
            }
        });

        takePictureView = findViewById(R.id.ll_take_picture_btn);
        takePictureView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takePicture();
            }
        });

        mIsOnDestory = false;
        mGeneralListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_MOVE:


                        break;

                    case MotionEvent.ACTION_UP:


                        break;

                    case MotionEvent.ACTION_CANCEL:
                        break;
                }
                return false;
            }
        });

        findViewById(R.id.chat_close)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showDesDialog();
                    }
                });
    }

    /**
     * The capture path is kept in mTempCaptureImgFile and saved across recreation. The request
     * code carries the destroy mode: 12 never burn, 15 burn after read, 16 read only. Any other
     * mode starts no camera.
     */
    private void takePicture(){
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        String fileSaveName = FileUtil.genCaptureImageName(getWith());
        mTempCaptureImgFile = new File(FileUtil.getImagePathByWith(getWith()) + fileSaveName);
        File imageDir = mTempCaptureImgFile.getParentFile();
        if (!imageDir.exists()) {
            Log.d(TAG, "=====create dir=====");
            imageDir.mkdirs();
        }
        Log.d(TAG, "start capture image from camera: " + mTempCaptureImgFile);
        Uri uri = Uri.fromFile(mTempCaptureImgFile);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        if ("never_burn".equals(mDestroy)) {
            startActivityForResult(intent, 12);
        } else if ("burn_after_read".equals(mDestroy)) {
            startActivityForResult(intent, 15);
        } else if ("read_only".equals(mDestroy)) {
            startActivityForResult(intent, 16);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored entirely.
        if (resultCode == RESULT_OK) {
            faceLayout.hideFaceView();
            faceLayout.hideVoiceView();
            faceLayout.hideAddMoreView();
            Uri uri;
            switch (requestCode) {
                case 14:
                    String videoPath = data.getStringExtra("video.path");
                    String thumbPath = data.getStringExtra("video.thumb.path");
                    Log.d(TAG, "capture micro video from local: " + videoPath + ", thumb: " + thumbPath);
                    try {
                        sendVideo(videoPath, thumbPath, mDestroy, true, "");
                    } catch (Exception e) {
                        e.printStackTrace();
                        showToast(getResources().getString(R.string.send_message_failure));
                    }
                    break;

                case 13:
                    // If this activity was destroyed while the picker was open, the normal chat
                    // for the same contact is started. The file is still sent below.
                    if (mIsOnDestory) {
                        Intent restartThisActivityIntent = new Intent(this,
                                ChatActivity.class);
                        restartThisActivityIntent.putExtra("message.prop.chattype", "single");
                        restartThisActivityIntent.putExtra("aim_user", getWith());
                        startActivity(restartThisActivityIntent);
                        Log.d(TAG,
                                "this activity had invoked onDestory methods.");
                    } else {
                        Log.d(TAG,
                                "this activity doesn't invoked onDestory method,,mIsOnDestory:"
                                        + mIsOnDestory);

                    }
                    if (data != null) {
                        uri = data.getData();
                        Log.i(TAG, "send file from local: " + data.toString());
                        String filePath = FileUtil.getPath(ApplicationContext.get(), uri);
                        Log.i(TAG, "send file from local: " + filePath);
                        // The file must exist and pass the size check before it is sent. Image
                        // MIME types go through image preparation, and everything else goes as a
                        // file.
                        if (!new File(filePath).exists()) {
                            showToast(getString(R.string.media_file_does_not));
                            return;
                        }

                        if (!judgeMediaFileSize(filePath)) {
                            Log.i(TAG, "send too big file");
                            return;
                        }
                        String type = FileUtil.getMIMEType(filePath);
                        if (type != null && type.contains("image")) {
                            try {
                                String tem = AkeyChatUtils.prepareImageFileBeforeSend(filePath);
                                sendImage(tem);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            try {
                                sendFile(uri);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    break;

                case 17:
                    ArrayList<String> imageUrl = data.getStringArrayListExtra("imageUrl");
                    for (String url : imageUrl) {
                        // Encoded colons are turned into slashes before parsing. Oversized images
                        // are skipped without stopping the rest.
                        url = url.replaceAll("%3A", "/");
                        tempuri = Uri.parse(url);
                        Log.i(TAG, "send image from local: " + tempuri.toString());
                        if (!judgeMediaFileSize(tempuri)) continue;
                        try {
                            sendImage(tempuri);
                        } catch (Exception e) {
                            Log.i(TAG, "send image encounter exception");
                            e.printStackTrace();
                        }
                        tempuri = null;
                    }
                    break;

                case 18:
                    String path = data.getStringExtra("image.path");
                    path = path.replaceAll("%3A", "/");
                    tempuri = Uri.parse(path);
                    Log.i(TAG, "send image from local: " + tempuri.toString());
                    if (judgeMediaFileSize(tempuri)) {
                        try {
                            sendImage(tempuri);
                        } catch (Exception e) {
                            Log.i(TAG, "send image encounter exception");
                            e.printStackTrace();
                            break;
                        }
                    }
                    tempuri = null;
                    break;

                case 16:
                case 12:
                    // The chooser opens only when checkMediaFile returns false. Its result comes
                    // back as 18.
                    if(!checkMediaFile(mTempCaptureImgFile)) {
                        uri = Uri.fromFile(mTempCaptureImgFile);
                        Intent intent = new Intent(this, ImageChooseActivity.class);
                        intent.putExtra("image.path", uri.getPath());
                        startActivityForResult(intent, 18);
                    }
                    break;
                case 15:
                    // The mode is set before the chooser so the later send uses burn after read.
                    mDestroy = "burn_after_read";
                    if(!checkMediaFile(mTempCaptureImgFile)) {
                        uri = Uri.fromFile(mTempCaptureImgFile);
                        Intent intent = new Intent(this, ImageChooseActivity.class);
                        intent.putExtra("image.path", uri.getPath());
                        startActivityForResult(intent, 18);
                    }
                    break;
                case 20:
                    ArrayList<String> selectUsers = data.getStringArrayListExtra("aim_user_list");
                    // An empty selection does nothing. One target reopens this screen for that
                    // contact with the message to forward. Several targets create a group first.
                    if (selectUsers.size() == 0) {//no selected
                    } else if (selectUsers.size() == 1) {
                        mForwardMsg.setWith(selectUsers.get(0));
                        Log.d(TAG, "we will transmit message is:" + mForwardMsg);
                        Intent intent = new Intent(context, NewUnStableChatActivity.class);
                        intent.putExtra("aim_user", selectUsers.get(0));
                        intent.putExtra("message.im.key", mForwardMsg);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        finish();
                    } else {
                        // The final true is passed to the group task along with the message to
                        // forward.
                        CreateGroupTask mCreateGroupTask = new CreateGroupTask(NewUnStableChatActivity.this, selectUsers, mForwardMsg, true);
                        mCreateGroupTask.execute(new String[]{"CreateGroup"});
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        pauseOnScroll = savedInstanceState.getBoolean(STATE_PAUSE_ON_SCROLL, false);
        pauseOnFling = savedInstanceState.getBoolean(STATE_PAUSE_ON_FLING, true);
        // Restores the camera target so results 12 and 15 can still find the picture.
        String path = savedInstanceState.getString("mTempCaptureImgFile", null);
        if (path != null) {
            mTempCaptureImgFile = new File(path);
        }
    }

    private void applyScrollListener() {
        mGeneralListView.setOnScrollListener(new ListViewScrollListener(imageLoader, pauseOnScroll, pauseOnFling));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATE_PAUSE_ON_SCROLL, pauseOnScroll);
        outState.putBoolean(STATE_PAUSE_ON_FLING, pauseOnFling);
        // Keeps the pending camera file path if the activity is recreated while the camera is
        // open.
        if(mTempCaptureImgFile != null) {
            outState.putString("mTempCaptureImgFile",mTempCaptureImgFile.getAbsolutePath());
        }
    }

    /**
     * The flag and the animation are set before playback starts. The completion listener resets
     * both.
     */
    private void playMusic(String name) {
        Log.d(TAG, "play audio file: " + name);
        try {
            playAudioNow = true;
            volumeIcon.start();

            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
            }
            mMediaPlayer.reset();
            // Audio plays on the voice-call stream.
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
            mMediaPlayer.setDataSource(name);// 打开音乐文件
            mMediaPlayer.prepare();
            mMediaPlayer.start();
            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    initMusicPlayParams();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            initMusicPlayParams();
        }
    }

    private void initMusicPlayParams() {
        try {
            audioManager.setMode(AudioManager.MODE_NORMAL);
            playAudioNow = false;
            aukeyAudio = false;
            muteAudioFocus(context,playAudioNow);
            // 动画停止
            volumeIcon.stop();
            // An empty id clears the highlight of the audio row that was clicked.
            adapter.setmClickAudioMessageId("");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void refreshChatMessageList() {
        Log.i(TAG, "refreshChatMessageList start on " + DateUtil.getCurDateStr());
        int i = 0;
        // A null result leaves the current list and adapter untouched.
        List<ChatMessage> allMsgs = getUnStableMessages();
        if (allMsgs == null) {
            return;
        }

        if (mChatItems != null) {
            mChatItems.clear();
        } else {
            mChatItems = new ArrayList<ChatMessageItem>();
        }

        ChatMessageItem item;
        // The list is always header, then every message in its original order, then a bottom item.
        // Example: three messages on one day and two on the next give seven entries.
        mChatItems.add(createChatMessageHeaderItem());
        while (i < allMsgs.size()) {
            ChatMessage msg1 = allMsgs.get(i);
            // Timestamps must be numeric strings, or parseLong throws.
            Long tm1 = Long.parseLong(msg1.getTimestamp());
            item = createChatMessageItem(msg1);
            mChatItems.add(item);
            int j = i + 1;
            for (; j < allMsgs.size(); j++) {
                ChatMessage msg2 = allMsgs.get(j);
                Long tm2 = Long.parseLong(msg2.getTimestamp());
                if (DateUtil.isTheSameDay(tm1, tm2)) {
                    item = createChatMessageItem(msg2);
                    mChatItems.add(item);
                } else {
                    break;
                }
            }

            // The inner loop stops at the first message on another day. The outer loop resumes
            // there, so each message is added exactly once.
            i = j;
        }

        mChatItems.add(createChatMessageBottomItem());
        adapter.notifyDataSetChanged();
        Log.i(TAG, "adapter size:" + adapter.getCount() + ",chat itmes hash code:" + mChatItems.hashCode());
        Log.i(TAG, "refreshChatMessageList end on " + DateUtil.getCurDateStr());
    }

    private void refreshMessageNotify() {
        // This local count shadows the static badge count and is used only for notifications.
        int unreadCount = NewUnStableChatManager.getIntance().
                getUnStableMsgCountByWithAndReadStatus(mUser.getJID(), "unread");
        if (0 == unreadCount) {
            Log.i(TAG, "no more unread message at all, clean notification");
            try {
                // The combined unstable-and-call notification is kept during a call. The
                // unstable-only notification is cleared in every case.
                if (null == service || !service.isCalling()) {
                    NoticeManager.getInstance().clearUnstableAndUCallMessageNotify();
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            NoticeManager.getInstance().clearUnstableMessageNotify();
        }
    }

    @Override
    protected void refreshMessage(boolean needToBottom) {
        // Whatever needToBottom is, the message view is refreshed with false.
        super.refreshMessage(needToBottom);
        // 刷新聊天界面信息
        refreshMessageView(false);
        refreshViewOnAUKeyStatusChange();
        refreshTitleView();
    }

    @Override
    protected void refreshTitleView() {
    }

    @Override
    protected void refreshMessageView(boolean needToBottom) {
        // 刷新聊天列表
        Log.d(TAG, "refresh chat msg list start on: " + DateUtil.getCurDateStr());
        refreshChatMessageList();
        Log.d(TAG, "refresh chat msg list end on: " + DateUtil.getCurDateStr());
        // 刷新通知栏信息
        refreshMessageNotify();
        Log.d(TAG, "refresh notification msg end on: " + DateUtil.getCurDateStr());
    }

    @Override
    protected void refreshMessageViewAfterLoadMore() {
        if (loadMoreMessage()) {
            refreshChatMessageList();
        }
    }

    @Override
    protected void stopPlayAudio() {
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mMediaPlayer.stop();
        }
        initMusicPlayParams();
    }

    /**
     * Maps an adapter position to the row's progress holder. It returns null when the row is off
     * screen or holds a different holder type.
     */
    public MessageListAdapter.ViewHolderFileProgressShow getViewHolderByPos(int pos) {
        MessageListAdapter.ViewHolderFileProgressShow holder = null;
        if (pos != -1) {
            int index = pos;
            // Header views shift adapter positions. Example: pos 5 with one header and first
            // visible 3 gives child index 3.
            if (mGeneralListView.getHeaderViewsCount() > 0) {
                index += mGeneralListView.getHeaderViewsCount();
            }

            int fp = mGeneralListView.getFirstVisiblePosition();
            int lp = mGeneralListView.getLastVisiblePosition();
            if ((index <= lp) && (index >= fp) && (index - fp >= 0)) {
                View tmp = mGeneralListView.getChildAt(index - fp);
                Object tag = tmp.getTag();
                if (tag instanceof MessageListAdapter.ViewHolderFileProgressShow) {
                    holder = (MessageListAdapter.ViewHolderFileProgressShow) tag;
                }
            }
        }
        return holder;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back asks before destroying the session unless an input panel is open
        if (keyCode == KeyEvent.KEYCODE_BACK && !faceLayout.isFaceViewVisible()
                && !faceLayout.isAddMoreViewVisible() && !faceLayout.isVoiceViewVisible()) {
            showDesDialog();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        Log.i(TAG, "new untable on resume");
        super.onResume();
        eimApplication.setLastUnStableActivitiesTime();
        // The screen closes when the contact is missing or no longer in the contact list.
        if (mUser == null || !ContacterManager.getInstance().contactersContainsKey(mUser.getJID())) {
            Log.w(TAG, "user is null or not friend:" + mUser);
            finish();
            return;
        }

        prepareUnreadCountNumData();

        // 3 is SENSOR_DELAY_NORMAL. The listener is removed in onPause.
        mSensorManager.registerListener(this, mProximitySensor, 3);
        // Replaces the PauseOnScrollListener set in init with one using the restored pause flags.
        applyScrollListener();
        AsimApplication.setmCurrentChatUser(mUser.getJID());
        if (mIsFirstCome) {
            refreshMessage(mIsFirstCome);
            mIsFirstCome = false;
        } else {
            refreshMessage(mIsFirstCome);
        }
        Log.i(TAG, "onResume end on " + DateUtil.getCurDateStr());
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The scroll position is kept so the list can return to it.
        mCurrentPosition = mGeneralListView.getFirstVisiblePosition();
        if (mImm != null) {
            Log.d(TAG, "hide soft input in mimm is not null");
            mImm.hideSoftInputFromWindow(messageInput.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
        }
        if (keyguardManager != null) {
            keyguardManager.lock();
        }
        if (mcwc != null) {
            mcwc.dismissChoosenDialog();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        audioManager.setMode(AudioManager.MODE_NORMAL);
        mSensorManager.unregisterListener(this);
        if (mMediaPlayer.isPlaying() || isPause) {
            mMediaPlayer.stop();
            isPause = false;
        }

        if (playAudioNow) {
            volumeIcon.stop();
            playAudioNow = false;
        }

        try {
            // During a call with a finger still down on record, capture stops with both flags
            // true. Otherwise it stops with both false.
            if (service != null && service.isCalling() && isTouchDown) {
                stopCollectVoice(true, true);
                isTouchDown = false;
            } else {
                stopCollectVoice(false, false);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        // Cleared here and set again in onResume, so it is set only while this chat is in front.
        AsimApplication.setmCurrentChatUser(null);
    }

    @Override
    public void onDestroy() {
        timer_set = 0;
        if (mcwc != null && mcwc.getDialogInstance() != null) {
            mcwc.getDialogInstance().dismiss();
        }
        // Undoes the bind and the receiver from onCreate. Both must stay registered until here.
        unbindService(asimcoreconnection);
        unregisterReceiver(unstableSetTimeChangeReceiver);
        audioManager.setMode(AudioManager.MODE_NORMAL);
        if (mImm != null) {
            Log.d(TAG, "hide soft input in mimm is not null");
            mImm.hideSoftInputFromWindow(messageInput.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
        }
        Log.i(TAG, "new unstable chat activity is destroy");
        mIsOnDestory = true;
        if (newMessageNotification != null && newMessageNotification.getContext() == this) {
            newMessageNotification = null;
        }
        super.onDestroy();
    }

    @Override
    protected void refreshUserAvatorAfterLoadDown(String jid) {
    }

    private void timerPickerChange(View v) {
        final MyCustomDialog dialog = new MyCustomDialog(getContext(), R.style.bolaa_dialog);
        // Five rows are visible and the wheel wraps around. It starts at the manager's stored
        // selection.
        wheelView = dialog.getWheelView();
        wheelView.setVisibleItems(5);
        wheelView.setViewAdapter(new secondsAdapter(getContext(), timepicker));
        wheelView.setCurrentItem(NewUnStableChatManager.getIntance().getCurrent_select());
        wheelView.setCyclic(true);
        wheelView.setWheelBackground(R.drawable.wheel_bg);
        wheelView.setWheelForeground(R.drawable.wheel_val_holo);
        dialog.setOnNegativeListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setOnPositiveListener(new View.OnClickListener() {
            public void onClick(View v) {
                String timerShow = getResources().getString(R.string.time_select_time_set);
                // The wheel index must line up with the timepicker order: 0 to 6 are the second
                // values and 7 is "off". setCurrent_select stores the index so the wheel reopens
                // at the same entry.
                index_t = wheelView.getCurrentItem();
                NewUnStableChatManager.getIntance().setCurrent_select(index_t);
                timer = timepicker.get(index_t);
                String temptimer;
                String close = getContext().getResources().getString(R.string.settime_unstablechat_off);
                if (timer.equals(close)) {
                    timerShow += close;
                    timerSetText.setVisibility(View.GONE);
                    temptimer = "0";
                } else {
                    // A label such as the 10-second entry holds "10" before the setflag suffix.
                    // temptimer becomes "10" and the label shows "10s". "off" is sent as "0".
                    int end = timer.indexOf(getContext().getResources().getString(R.string.settime_unstablechat_setflag));
                    temptimer = timer.substring(0, end);
                    timerShow += temptimer + "s";
                    timerSetText.setText(temptimer + "s");
                    timerSetText.setVisibility(View.VISIBLE);
                }
                // The new value is stored before the service is told to send the config, so the
                // service reads the value just chosen.
                NewUnStableChatManager.getIntance().setmSendSetTime(temptimer);

                try {
                    if (asimcoreservice != null) {
                        asimcoreservice.unstablechat_config(ContacterManager.getInstance().getUserMe().getJID(),
                                mUser.getJID(), NewUnStableChatManager.getIntance().getmActiveUnstableChatID());
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                // The later of the two configuration times decides whose setting applies
                if (NewUnStableChatManager.getIntance().getmRecvConfigTime() != null && NewUnStableChatManager.getIntance().getmSendConfigTime() != null) {
                    // Both config times must be in this pattern. If either is null, or fails to
                    // parse, isOtherSet stays false and the value chosen here is applied.
                    DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS ZZZ");
                    try {
                        Date peerConfigTime = format.parse(NewUnStableChatManager.getIntance().getmRecvConfigTime());
                        Date ownConfigTime = format.parse(NewUnStableChatManager.getIntance().getmSendConfigTime());
                        // Only a later own config time makes the local choice win. An equal or
                        // earlier one means the peer's setting applies.
                        if (ownConfigTime.getTime() - peerConfigTime.getTime() > 0) {
                            Log.d(TAG, "对方：" + NewUnStableChatManager.getIntance().getmRecvConfigTime()
                                    + " 己方：" + NewUnStableChatManager.getIntance().getmSendConfigTime() + " 已己方为准");
                            isOtherSet = false;
                        } else {
                            Log.d(TAG, "对方：" + NewUnStableChatManager.getIntance().getmRecvConfigTime()
                                    + " 己方：" + NewUnStableChatManager.getIntance().getmSendConfigTime() + " 已对方为准");
                            isOtherSet = true;
                        }

                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
                timerShowText.setText(timerShow);
                if (!isOtherSet) {
                    Timer(temptimer);
                } else {
                    // When the peer's setting wins, the local timer is not restarted. The flag is
                    // reset so the next choice starts from "own wins".
                    isOtherSet = false;
                }
                dialog.dismiss();
            }
        });
        wheelView.addClickingListener(new OnWheelClickedListener() {
            public void onItemClicked(WheelView wheel, int itemIndex) {
                wheelView.setCurrentItem(itemIndex);
            }

        });
        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        dialogWindow.setGravity(Gravity.CENTER);
        WindowManager m = getWindowManager();
        Display d = m.getDefaultDisplay(); // 获取屏幕宽、高
        // Example: a 1920 by 1080 screen gives a dialog 1152 high and 540 wide.
        lp.height = (int) (d.getHeight() * 0.6); // 高度设置为屏幕的0.6
        lp.width = (int) (d.getWidth() * 0.5); // 宽度设置为屏幕的0.5
        dialogWindow.setAttributes(lp);
        dialog.show();
    }

    /**
     * Applies a timer value in seconds. "0" ends the countdown. Any other value restarts the
     * manager's check with that many seconds.
     */
    @SuppressLint({"SimpleDateFormat", "HandlerLeak"})
    private void Timer(String time) {
        // The countdown is reopened first, so only a "0" leaves it marked over.
        NewUnStableChatManager.getIntance().setIsOver(false);
        Log.i(TAG, "recv StringTime :" + time);
        // "0" switches the timer off
        if (time.equals("0")) {
            NewUnStableChatManager.getIntance().setIsOver(true);
        } else {
            try {
                timer_set = Integer.parseInt(time);
            } catch (NumberFormatException e) {
                // A value that does not parse as a number falls back to 15 seconds. For example,
                // "abc" gives 15.
                timer_set = 15;
            }
            Log.i(TAG, "recv StringTime :" + timer_set);
            NewUnStableChatManager.getIntance().setTimer_set(timer_set);
            NewUnStableChatManager.getIntance().startmCheckTime(mMediaPlayer);
        }
    }

    private class secondsAdapter extends AbstractWheelTextAdapter {
        ArrayList<String> arrayList;

        protected secondsAdapter(Context context, ArrayList<String> list) {
            super(context, R.layout.secondsitem, 0);
            this.arrayList = list;
            setItemTextResource(R.id.seconds_item);
        }

        @Override
        public int getItemsCount() {
            return arrayList.size();
        }

        @Override
        protected CharSequence getItemText(int index) {
            return arrayList.get(index);
        }

        @Override
        public View getItem(int index, View convertView, ViewGroup parent) {
            return super.getItem(index, convertView, parent);
        }
    }

    // ******************************************AUKEY*************************************************************
    public boolean isSupportNewUnStableChatTimerInNewChat() {
        // Support means the value from getVerTime is at least 150508.
        long otherMCversion = getVerTime(getVersion());
        long limitversion = 150508;
        return otherMCversion >= limitversion ? true : false;
    }

    @Override
    protected void prepareUnreadCountNumData() {
        // The count is computed asynchronously in onEventAsync rather than here.
        if (mUser != null) {
            EventBus.getDefault().post(new ComputeUnreadCountEvent(mUser.getJID()));
        }
    }

    @Override
    protected void refreshViewOnAUKeyStatusChange() {
        RelativeLayout titleBar = (RelativeLayout) findViewById(R.id.newunstable_main_head);
        LinearLayout bgView = (LinearLayout) findViewById(R.id.main_bg);
        ImageView headDivide = (ImageView) findViewById(R.id.head_body_divide);
        LinearLayout input_edit_text_parent_layout = (LinearLayout) findViewById(R.id.input_edit_text_parent_layout);
        LinearLayout ll_add_operation = (LinearLayout) findViewById(R.id.ll_add_operation);
        LinearLayout ll_audio_record = (LinearLayout) findViewById(R.id.ll_audio_record);
        LinearLayout layout = (LinearLayout) findViewById(R.id.ll_facechoose);
        ContentEditText inputText = (ContentEditText) findViewById(R.id.chat_content);
        ImageView inputlayout_driver2 = (ImageView) findViewById(R.id.inputlayout_driver2);
        // In this screen the destroy button is always hidden and the timer layout always shown.
        // Only the colours follow security mode.
        findViewById(R.id.destroy_btn).setVisibility(View.GONE);
        RelativeLayout timerSetLayout = (RelativeLayout) findViewById(R.id.timer_set_layout);
        timerSetLayout.setVisibility(View.VISIBLE);

        if (AKeyManager.isSecurity() ) {
            bgView.setBackgroundColor(getResources().getColor(R.color.newmaincolor));
            titleBar.setBackgroundColor(getResources().getColor(R.color.newmaincolor));
            input_edit_text_parent_layout.setBackgroundColor(getResources().getColor(R.color.newmaincolor));
            ll_add_operation.setBackgroundColor(getResources().getColor(R.color.newmaincolor));
            ll_audio_record.setBackgroundColor(getResources().getColor(R.color.newmaincolor));
            inputText.setBackgroundResource(R.drawable.chat_input_edit_text_shape);
            inputText.setHintTextColor(getResources().getColor(R.color.grayblack));
            inputText.setTextColor(getResources().getColor(R.color.white));
            inputlayout_driver2.setBackgroundColor(getResources().getColor(R.color.dark_grey));

            mGeneralListView.setBackgroundResource(R.color.newmaincolor);
            headDivide.setBackgroundResource(R.color.grayblack);
        } else {
            bgView.setBackgroundColor(getResources().getColor(R.color.chatgray));
            titleBar.setBackgroundColor(getResources().getColor(R.color.white));
            input_edit_text_parent_layout.setBackgroundColor(getResources().getColor(R.color.chatgray));
            ll_add_operation.setBackgroundColor(getResources().getColor(R.color.chatgray));
            ll_audio_record.setBackgroundColor(getResources().getColor(R.color.chatgray));
            inputText.setBackgroundResource(R.drawable.chat_input_edit_text_plain_gray_shape);
            inputText.setHintTextColor(getResources().getColor(R.color.grayText));
            inputText.setTextColor(getResources().getColor(R.color.black));
            inputlayout_driver2.setBackgroundColor(getResources().getColor(R.color.grayText));

            mGeneralListView.setBackgroundColor(getResources().getColor(R.color.chatgray));
            headDivide.setBackgroundResource(R.color.linegray);
        }
        refreshAKeyStatusForNewUnstableChat(aukeyOnlineImg);
    }

    public void onEventMainThread(RefreshForMessageDeleteEvent event) {
        // The open dialog is dismissed only if its message was the one deleted. The list is
        // refreshed in every case.
        if (mAlertDialog != null && event.message.getId().equals(msgid)) {
            mAlertDialog.dismiss();
            mAlertDialog = null;
            msgid = null;
        }
        refreshMessage(false);
    }

    /**
     * Runs off the main thread, so the badge is changed only through unreadHandler.
     */
    public void onEventAsync(ComputeUnreadCountEvent event) {
        if (mUser == null) {
            return;
        }
        String jid = mUser.getJID();

        // Events for other contacts are ignored. The count comes from the manager without a
        // contact key.
        if (StringUtil.isEmptyString(jid) || !jid.equals(event.mWith)) {
            return;
        }
        // Writes the static count that the handler reads when it shows the badge.
        unreadCount = getUnreadCount();
        if (unreadCount > 0) {
            unreadHandler.sendEmptyMessage(1);
        } else {
            unreadHandler.sendEmptyMessage(0);
        }
    }


    public int getUnreadCount() {
        return NewUnStableChatManager.getIntance().
                getUnreadCount();

    }
}
