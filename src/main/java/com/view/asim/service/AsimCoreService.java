package com.view.asim.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import com.view.asim.comm.Constant;
import com.view.asim.manager.XmppConnectionManager;
import com.view.asim.model.MessageInterceptor;
import com.view.asim.receiver.UnStableChatStatusReceiver;
import com.view.asim.utils.PreferencesProviderWrapper;
import com.view.asim.worker.MessageReliabilityWorker;
import com.view.asim.worker.Worker;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SmackAndroid;
import org.jivesoftware.smack.filter.PacketFilter;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.SparseArray;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.asim.protobuf.Akeychat;
import com.google.protobuf.InvalidProtocolBufferException;
import com.view.asim.R;
import com.view.asim.activity.AsimApplication;
import com.view.asim.activity.settings.ABKeySettingActivity;
import com.view.asim.callback.AsimCallBack;
import com.view.asim.comm.ApplicationContext;
import com.view.asim.dbg.Log;
import com.view.asim.event.AddFriendCompleteEvent;
import com.view.asim.event.AddUserResultEvent;
import com.view.asim.event.BurnMsgEvent;
import com.view.asim.event.DelSingleChatMsgEvent;
import com.view.asim.event.DeleteSessionEvent;
import com.view.asim.event.GlobalRefreshEvent;
import com.view.asim.event.HandleGroupRequestSynResultEvent;
import com.view.asim.event.JIDRemoteDestroyEvent;
import com.view.asim.event.KickMemberEvent;
import com.view.asim.event.RefreshMessageEvent;
import com.view.asim.event.RefreshNoticeRedPointEvent;
import com.view.asim.event.ToastEvent;
import com.view.asim.event.TranslateGroupOwnerEvent;
import com.view.asim.event.UserExPrivateInfoEvent;
import com.view.asim.event.UserInfoChangedEvent;
import com.view.asim.manager.AKeyManager;
import com.view.asim.manager.AppConfigManager;
import com.view.asim.manager.ContacterManager;
import com.view.asim.manager.DownloadFileManager;
import com.view.asim.manager.GroupManager;
import com.view.asim.manager.MessageManager;
import com.view.asim.manager.NewUnStableChatManager;
import com.view.asim.manager.NoticeManager;
import com.view.asim.manager.SessionManager;
import com.view.asim.manager.SyncManager;
import com.view.asim.model.ChatMessage;
import com.view.asim.model.CleanUnreadMsgNum;
import com.view.asim.model.ClearAllMsgPresence;
import com.view.asim.model.CtrlMessage;
import com.view.asim.model.DelSession;
import com.view.asim.model.DelSingleChatMsg;
import com.view.asim.model.Group;
import com.view.asim.model.GroupUser;
import com.view.asim.model.JoinGroupRequestModel;
import com.view.asim.model.MUCMemberAliasUpdate;
import com.view.asim.model.MUCRoomInfo;
import com.view.asim.model.Notice;
import com.view.asim.model.ReceiveReceiptMessge;
import com.view.asim.model.SessionExtension;
import com.view.asim.model.SubscribeExtension;
import com.view.asim.model.User;
import com.view.asim.sip.service.SipService;
import com.view.asim.task.GetInternetTime;
import com.view.asim.utils.AkeyChatUtils;
import com.view.asim.utils.Base64;
import com.view.asim.utils.DateUtil;
import com.view.asim.utils.EventBusUtils;
import com.view.asim.utils.FileUtil;
import com.view.asim.utils.ImageUtil;
import com.view.asim.utils.StringUtil;
import com.view.asim.worker.AKeyRunningHandler;
import com.view.asim.worker.BaseHandler;
import com.view.asim.worker.FileSentResultListener;
import com.view.asim.worker.GroupDestroyedHandler;
import com.view.asim.worker.GroupKickedHandler;
import com.view.asim.worker.GroupMessageBurnReceiptsHandler;
import com.view.asim.worker.GroupMessageReadReceiptsHandler;
import com.view.asim.worker.GroupMsgTranslateToAttenHandler;
import com.view.asim.worker.GroupRemoteDestroyMessageHandler;
import com.view.asim.worker.GroupRemoteDestroyReceiptHandler;
import com.view.asim.worker.JoinGroupHandler;
import com.view.asim.worker.MessageDestroyReceiptsHandler;
import com.view.asim.worker.MessageReadReceiptsHandler;
import com.view.asim.worker.MessageRecvReceiptsHandler;
import com.view.asim.worker.MessageRecvResultListener;
import com.view.asim.worker.RawEncrMessageDecryptionHandler;
import com.view.asim.worker.RecvCipherTextDestroyHandler;
import com.view.asim.worker.RecvCtrlMessageForScreenHandler;
import com.view.asim.worker.RecvFileMsgHandler;
import com.view.asim.worker.RecvGroupCtrlMsgHandler;
import com.view.asim.worker.RecvGroupFileMsgHandler;
import com.view.asim.worker.RecvGroupSessionDestroy4HomeHandler;
import com.view.asim.worker.RecvGroupSessionDestroy4HomeReceiptsHandler;
import com.view.asim.worker.RecvGroupSessionDestroyHandler;
import com.view.asim.worker.RecvRemoteDestroyMsgsByJidHandler;
import com.view.asim.worker.RecvSingleSessionDestroyHandler;
import com.view.asim.worker.RecvSingleSessionDestroyReceiptHandler;
import com.view.asim.worker.RemoteDestroyMessageHandler;
import com.view.asim.worker.RemoteDestroyMsgsByJidHandler;
import com.view.asim.worker.RemoteDestroyUnStableChatHandler;
import com.view.asim.worker.SendBulkDestroyReceiptHandler;
import com.view.asim.worker.SendCipherDestroyReceiptHandler;
import com.view.asim.worker.SendFileMsgHandler;
import com.view.asim.worker.SendGroupFileMsgHandler;
import com.view.asim.worker.SendGroupSessionDestroy4HomeHandler;
import com.view.asim.worker.SendGroupSessionDestroyHandler;
import com.view.asim.worker.SendHomeDestroyReceiptsHandler;
import com.view.asim.worker.SendOneMsgDestroyReceiptsHandler;
import com.view.asim.worker.SendRecvRecpHandler;
import com.view.asim.worker.SendSingleSessionDestroyHandler;
import com.view.asim.worker.SendUnStableChatCtrlMsgHandler;
import com.view.asim.worker.UnstableMessageReadReceiptsHandler;
import com.view.asim.worker.UploadGroupAvatarHandler;
import com.xiaomi.mipush.sdk.MiPushClient;
import de.greenrobot.event.EventBus;
import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketExtensionFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.packet.DelayInformation;
import org.jivesoftware.smackx.muc.MUCUser;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;
import org.jivesoftware.smackx.receipts.SendSuccessReceipt;
import org.json.JSONException;
import org.json.JSONTokener;
import android.content.ComponentName;
import com.view.asim.model.UnStableCallInfo;
import com.view.asim.sip.api.SipManager;
import com.view.asim.worker.LogFileSentResultListener;
import com.view.asim.worker.SendLogFileHandler;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.RosterPacket;
import com.view.asim.db.DataBaseHelper;
import com.view.asim.event.LoginEvent;
import com.view.asim.manager.CallLogManager;
import com.view.asim.manager.EnterpriseManager;
import com.view.asim.worker.AsimAsyncHttpClientResponseHandler;
import com.view.asim.worker.ReconnectThread;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import org.apache.http.Header;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteFullException;
import android.os.IBinder;
import android.os.SystemClock;
import android.widget.Toast;
import com.view.asim.activity.MainActivity;
import com.view.asim.dbg.LogcatHelper;
import com.view.asim.event.ServerExpireEvent;
import com.view.asim.listener.AkeyChatConnectedListener;
import com.view.asim.receiver.KeepLiveReceiver;
import org.jivesoftware.smack.packet.XMPPError;
import android.app.ActivityManager;
import com.umeng.analytics.MobclickAgent;
import com.view.asim.event.AsimEvent;
import com.view.asim.event.DeleteChatItemInSingleChatInUnstableEvent;
import com.view.asim.event.PresenceEvent;
import com.view.asim.event.SendCardEvent;
import com.view.asim.event.SendReportMessageEvent;
import com.view.asim.manager.MyPrivateInfoManager;
import com.view.asim.worker.MessageSentResultListener;
import com.view.asim.worker.ReJoinAllGroupHandler;
import com.view.asim.worker.RecvTextMsgHandler;
import com.view.asim.worker.SendGroupTextMsgHandler;
import com.view.asim.worker.SendPresenceHandler;
import com.view.asim.worker.SendReportMessageHandler;
import com.view.asim.worker.SendTextMsgHandler;
import android.app.Notification;
import com.view.asim.event.CheckLoginEvent;
import com.view.asim.event.LoadLocalDataSuccessEvent;
import com.view.asim.event.SendGroupTxtMessageEvent;
import com.view.asim.event.SendSingleMsgRecvReceiptsEvent;
import com.view.asim.event.SendSingleTxtMessageEvent;
import com.view.asim.worker.RecvGroupTextMsgHandler;

/**
 * Turns off Android lint's HandlerLeak check for the whole class, so a Handler defined here that
 * keeps a reference to the service is not flagged.
 *
 * AsimCoreService为核心服务包括：消息收发、管理登录等
 *
 * Lint's HandlerLeak warning is suppressed for the whole service because the anonymous response
 * handlers below keep a reference to it.
 *
 * 后台运行的核心服务，负责与服务器的连接及登录
 *
 * Background service that owns the messaging workers and subscribes to EventBus through its
 * onEvent* methods. Every state it sets up is undone in onDestroy.
 */
@SuppressLint("HandlerLeak")
public class AsimCoreService extends Service{

	private static final String TAG = AsimCoreService.class.getSimpleName();
	private SmackAndroid mSmackAndroid;
	private Handler mAsimCoreServiceHandler=null;

    /**
     * Set only for delayed cancels; each UnstableThread run clears it.
     */
    /**
     * True when our timer config is newer than the peer's. It suppresses one timer broadcast and
     * is then reset.
     */
	//是否启动了不稳定
	private boolean isLaunch_unstable_in=false,isCancle_unstable=false,isSetTime=false;
	
    //一些公用标示
    public final static String SET_USER = "asimCoreService.setuser.action";
    //判断AsimCoreService是否被杀掉了
    public static final String KEY_CHECK_CORESERVICE = "key.check.self";
    public static final String KEY_CALLBACK = "key.callback";
    private static final String KEY = "autologin";
    /**
     * Shared by the login failure path and the handler case, so both must keep the same value.
     */
    public static final int CORESERVICE_LOGIN_ERROR_ACCOUNT_PASS_WITHLOCALDATA = 23;

	/**
	 * A single thread runs each submitted login task, so a relogin submitted during another waits
	 * for it instead of running in parallel.
	 */
    /**
     * Single-thread executor, so the tasks submitted to it run one at a time. onDestroy cancels
     * its future and shuts it down.
     */
    //一些异步executor
  	private ExecutorService mAsimCoreServiceexecutor=Executors.newSingleThreadExecutor();
    /**
     * Cancelled when the connection drops during login.
     */
  	private Future<String> mAsimCoreServiceexecutorFuture=null;

    //一些公用标示
	/**
	 * 登陆模式
	 */
    public static final String LUANCHMODEKEY="luanchmodekey";
	
    /**
     * Both actions end with Constant.ASIM_PID, so a broadcast matches only receivers built with
     * the same value.
     */
	/**
	 * Both actions end with Constant.ASIM_PID, so senders and receivers must build the string the
	 * same way. This one has an underscore before the suffix and the restart-login action does
	 * not.
	 */
	public final static String ASIMCORESERVICE_IMRIGHT_ACTION="asimCoreService.imright.action_"+Constant.ASIM_PID;
    //接收自动重连广播
    /**
     * Both action names carry the ASIM_PID suffix, this one without an underscore and the next
     * with one. Senders and filters must build exactly the same string.
     */
	public final static String RESTARTLOGIN_ACTION="asimCoreService.restartlogin.action"+Constant.ASIM_PID;

	/**
	 * These codes share one number range with CORESERVICE_LOGIN_ERROR_ACCOUNT_PASS_WITHLOCALDATA
	 * (23). A new code sent through the same channel must not reuse 19, 23, 24 or 25.
	 */
	public final static int WHAT_NEW_MAINACTIVITY=19;
	public final static int WHAT_REFRESH_CONTACTS	=24;
	
	public final static int ASKEY_BINDING_ERROR	=25;

	/**
	 * 重连服务器的时间间距（毫秒）
	 */
	public static final int RETRY_SRV_TIME = 3000;

    /**
     * Seconds between a delayed invite's stamp and now. Only delayed launch_unstablechat_in
     * messages set it.
     */
	private long time;
	long beforeParserServer;
    /**
     * Becomes true on the first stopApp call and is never reset, so later calls do nothing.
     */
	private boolean mNeedStop;
    //上下文
	private Context context;
	private ConnectivityManager connectivityManager;//用来获取网络的连接状态
	private  NetworkInfo info;
    //断开网络时间
	private long mWifiUnavailableTime;
    //连接网络时间
	private long mWifiAvailableTime;

	PreferencesProviderWrapper prefProviderWrapper;
	
	/**
	 * 5 * 60 * 1000 = 300000 ms, i.e. five minutes.
	 */
	private static final long CHECK_INTERVAL = 5*60*1000;
    
    //连接管理器
    // mXmppManager对象用于处理登录与连接
    /**
     * @category 4.1 asimxmpp链接管理
     */
    private XmppConnectionManager mXmppManager;
    
    //消息接收处理器，子线程
    // 用于分发消息处理请求（包括文件消息与字符串消息）
    /**
     * @category 4.2 异步接收消息
     */
	private Worker mRecvMsgWorker;
    //消息发送处理器，子线程
    // 用于分发消息发送请求（包括文件消息与字符串消息）
	private Worker mSendMsgWorker;
	
    //可靠性消息接收处理器，子线程
    // 用于消息可靠性到达的检测
	/**
	 * @category 4.3.4 异步接收消息的回执
	 * 
	 */
	private MessageReliabilityWorker mRecvRecpWorker;
	
	/**
	 * Declared final with no initializer, so every constructor must assign it exactly once or the
	 * class will not compile.
	 */
	private final int FORCEGROUND_ID;

	

    /**
     * Used only for timing logs, measured against beforeParserServer in loginWhenServerAviable.
     */
	/**
	 * @category 8.1 时间监听
	 */
	private long serviceOnCreateTime;


    /**
     * Tracks whether the chat listeners are registered; later code checks it to choose between
     * adding the MUC invite listener and a full setup.
     */
	private boolean isinitChatListener=false;



    /**
     * Set to the wall-clock start of each login attempt that passes the license check.
     */
	/**
	 * Static, so the value is shared by all instances in the process and outlives a single service
	 * instance.
	 */
	public static long startLoginTime;
	
    /**
     * Tracks whether roster listeners are set up; the disconnect handler uses it to undo them.
     */
	private boolean isinitRoster=false; 



    /**
     * Our own user name, compared with the presence senders below.
     */
    /**
     * Set in loginWhenServerAviable so onDestroy can close the same database. It stays null if
     * login never started.
     */
	private String userMename;
    /**
     * Created lazily on the first broadcast as a single-thread executor.
     */
	private ExecutorService reConnExecutor;
	private Future<String> reConnExecutorFuture;
	private boolean isSipInit;

	private UnStableChatStatusReceiver mUnStableChatStatusReceiver;
	
	private boolean needClearName=false;//是否需要清理
	private boolean needClearPwd=false;
	private boolean needClearData=false;
	
    //是否需要退出应用
	private boolean mNeedKillProcess=false;;
	//核心和UI的线
	private Worker asimCroeServicesendBrocastWork;

    /**
     * Set elsewhere; the chat listener clears it after clearing the push notifications once.
     */
	/**
	 * 是否清掉小米通知栏的消息
	 */
	private boolean isNeedClearMiPushNotice;



    //消息拦截器，过滤消息
    private MessageInterceptor messageInterceptor = new MessageInterceptor();

    //消息发送过滤：消息或出席，且不是服务器回执请求或心跳消息
    PacketFilter reliaSendPf = new PacketFilter() {
        // Passes all messages and presences except messages that carry a server receipt request or
        // are temporary-chat heartbeats. The negation covers only messages, so every presence
        // passes.
        public boolean accept(Packet packet) {
            return (packet instanceof Message || packet instanceof Presence) &&
            		!(packet instanceof Message && (((null != packet
                            .getExtension("request", "http://akey.im/protocol/xmpp/extend/server-receipts")
                            	|| ("unstablechat_heart").equals(packet
                            			.getProperty("message.prop.sys.msgtype"))))));
        }
    };

    //消息接收过滤
    PacketFilter reliaReceivePf = new PacketFilter() {
        // Every message and presence passes.
        public boolean accept(Packet packet) {
            return packet instanceof Message || packet instanceof Presence;
        }
    };

    /**
     * 群消息回执过滤器，只接受来自 mucmessagestatus 或 gremotedestroy 的消息
     */
    PacketFilter groupMsgReceiptsFilter = new PacketFilter() {
        // Matches on a prefix of the raw from address. A missing from, or any packet other than a
        // message, is rejected.
        public boolean accept(Packet packet) {
            if (packet instanceof Message) {
                Message message = (Message) packet;
                String from = message.getFrom();
                if (null != from && (from.startsWith("mucmessagestatus") || from.startsWith("gremotedestroy"))) {
                    return true;
                }
                return false;
            }
            return false;
        }
    };

    /**
     * 群消息回执监听：某人/所有人已读、焚毁、远程焚毁
     */
    PacketListener groupChatMsgReceiptListener = new PacketListener() {
        // Handles group read, destroy and remote-destroy receipts. The body must be a JSON object
        // with "mucroom" and "messageid". Receipts for groups not in the local list are dropped
        // before any work is queued.
        public void processPacket(Packet packet) {
            Message message = (Message) packet;
            String bodyType = (String) message
                        .getProperty("message.prop.ctrl.msgtype");
            if (bodyType != null) {
                String bodyData = message.getBody();
                JSONObject job = JSONObject.parseObject(bodyData);
                String groupName = job.getString("mucroom");
                //在本地群列表中查找是否存在该群
                if (!GroupManager.getInstance()
                            .groupExistsInGroupmanagerBySimplename(groupName)) {
                    Log.w("AsimCoreService", "group is not exit,ignore this msg");
                } else {
                    //解析消息ID列表
                    JSONArray tempIds;
                    // "messageid" may be an array or a single string.
                    try {
                        tempIds = job.getJSONArray("messageid");
                    } catch (Exception e) {
                    	//不是数组时按单个ID处理
                        Log.w("AsimCoreService", "parse json failed");
                        // A value that is not an array is wrapped as a one-element array.
                        tempIds = new JSONArray();
                        tempIds.add(job.getString("messageid"));
                    }
                    // An empty id list is logged and dropped.
                    if (tempIds != null && tempIds.size() > 0) {
                        final JSONArray ids = tempIds;
                        String status;
                        // Only these six control types map to a stored status; any other type
                        // returns before work is queued.
                        if (bodyType
                                    .equals("muc_someone_read_receipts")) {
                            status = "someone_read";
                        } else if (bodyType
                                    .equals("muc_someone_destroy_receipts")) {
                            status = "someone_destroyed";
                        } else if (bodyType
                                    .equals("muc_someone_destroyed_receipts")) {
                            status = "someone_remote_destroyed";
                        } else if (bodyType
                                    .equals("muc_all_read_receipts")) {
                            status = "all_read";
                        } else if (bodyType
                                    .equals("muc_all_destroy_receipts")) {
                            status = "all_destroyed";
                        } else if (bodyType
                                    .equals("muc_all_destroyed_receipts")) {
                            status = "all_remote_destroyed";
                        } else {
                            Log.w("AsimCoreService", "invalide receipt ignore,type:" + bodyType);
                            return;
                        }
                        final String status_temp = status;
                        Log.i("AsimCoreService",
                                    "recv group message someone burn receipts command for message body:"
                                                + bodyData + ",type:" + bodyType);
                        // Database and UI work runs on the receive worker, not on the packet
                        // thread.
                        mRecvMsgWorker.addHandler(new BaseHandler() {
                            @Override
                            public void execute() {
                                //数量较多时统一刷新
                                boolean needBatchRefresh = ids.size() >= 20;
                                String with = null;
                                for (int i = 0; i < ids.size(); i++) {
                                    String id = ids.getString(i);
                                    MessageManager.getInstance()
                                                    .updateReadStatusByUniqueId(
                                                                id, status_temp,
                                                                "group");
                                    if (!needBatchRefresh) {
                                        ChatMessage dummy = MessageManager
                                                            .getInstance()
                                                            .getOneMessageByUniqueId(id);
                                        if (dummy != null) {
                                            with = dummy.getWith();
                                            //所有群员均已焚毁
                                            if ("all_destroyed".equals(status_temp)) {
                                                // When every member has destroyed the message it is
                                                // hidden locally and the session is updated as if
                                                // deleted. The other statuses only refresh the row.
                                                MessageManager
                                                                    .getInstance()
                                                                    .hideMessageByUniqueId(
                                                                                id);
                                                SessionManager
                                                                    .getInstance()
                                                                    .changeSessionWhenDelete(
                                                                                dummy.getWith(),
                                                                                id);
                                                EventBus.getDefault().post(
                                                                    new BurnMsgEvent(dummy));
                                            } else {
                                                EventBus.getDefault().post(
                                                                    new RefreshMessageEvent(dummy, false, false));
                                            }
                                        } else {
                                            Log.w("AsimCoreService", "message is null need not to refresh ui: " + id);
                                        }

                                    }
                                }
                                if (needBatchRefresh) {
                                    EventBus.getDefault().post(
                                                        new GlobalRefreshEvent(
                                                                    with,
                                                                    "group"));
                                }
                            }
                        });
                    } else {
                        Log.w("AsimCoreService", "empty ids,ignore");
                    }
                }
            }
        }
    };

	//群组邀请事件过滤器
    /**
     * 群事件过滤：入群请求、请求回复、群主处理结果
     */
    PacketFilter groupEventFilter = new PacketFilter() {
        // Passes only messages whose control type, after trimming, is one of the three group
        // request types.
        public boolean accept(Packet packet) {
            if (packet instanceof Message) {
                Message message = (Message) packet;
                String bodyType = (String) message
                        .getProperty("message.prop.ctrl.msgtype");
                if (bodyType != null) {
                    // Spaces around the type are ignored here, and the listener trims again before
                    // comparing.
                    bodyType = bodyType.trim();
                    if ("mucroom_request".equals(bodyType)) {
                        //some one try to join group
                        return true;
                    } else if ("mucroom_reply".equals(bodyType)) {
                        //this if for the request invitation sender
                        return true;
                    } else if ("mucroomowner_reply"
                            .equals(bodyType)) {
                        return true;
                    }
                    return false;
                } else {
                    return false;
                }
            }
            return false;
        }
    };

    PacketFilter allPackFilter = new PacketFilter() {
        public boolean accept(Packet packet) {
            return true;
        }
    };

    PacketListener allPackListener = new PacketListener() {
        public void processPacket(Packet packet) {
            // Every inbound packet, whatever its type, sets the ping delay back to 30.
            AppConfigManager.getInstance().setmDelayPing(30L);
        }
    };

    /**
     * 群消息事件监听，监听群消息事件
     */
    PacketListener groupEventListener = new PacketListener() {
        // Handles join requests to groups we own, the reply to our own request, and the owner's
        // result sent to our other devices.
        public void processPacket(Packet packet) {
            Message message = (Message) packet;
            String bodyType = (String) message.getProperty("message.prop.ctrl.msgtype");
            if (bodyType != null) {
                bodyType = bodyType.trim();
                String bodyData = message.getBody();
                final JSONObject job = JSONObject.parseObject(bodyData);
                //获取群名
                final String groupName = job.getString("mucroomname");
                //获取时间戳
                String tempStamp = (String) message.getProperty("message.prop.timestamp");
                long timeTemp = -1;
                // Timestamps of 4 characters or fewer count as absent (-1). Longer ones must be
                // all digits, or Long.parseLong throws. Example: "1234" gives -1, "1400000000000"
                // is used.
                if (tempStamp != null && tempStamp.length() > 4) {
                    timeTemp = Long.parseLong(tempStamp);
                }
                final long timeStamp = timeTemp;

                // Requests for groups not in the local list are dropped.
                if ("mucroom_request".equals(bodyType)) {
                    //如果不在群列表中，忽略
                    if (!GroupManager.getInstance()
                                .groupExistsInGroupmanagerBySimplename(groupName)) {
                        Log.w("AsimCoreService", "group is not exit,ignore this group-event-msg，+" + groupName);
                    } else {
                        final String requester = job.getString("requester");
                        final String reason = job.getString("reason");
                        final String direction = job.getString("direction");
                        mRecvMsgWorker.addHandler(new BaseHandler() {
                            public void execute() {
                            	//获取用户信息
                                User user = ContacterManager.getInstance()
                                            .getUserInfoByName(requester,
                                                        false, false);
                                //若不是联系人,拉取陌生人信息
                                if (user == null) {
                                    // A requester who is not a contact is fetched from the server
                                    // and kept in memory as a stranger.
                                    user = ContacterManager.getInstance()
                                                .getOneStrangerFormServer(
                                                            requester);
                                    ContacterManager.getInstance()
                                    				.addOneStrangerIntoRam(user);
                                }

                                Log.i("AsimCoreService", "recv one request from:"+ requester + ",reason:" + reason);

                                // One notice is stored for the request, one notification is shown
                                // with the requester's display name, and the red dot is refreshed.
                                JoinGroupRequestModel model = new JoinGroupRequestModel(
                                            groupName, requester, reason, direction);

                                Group g = GroupManager
                                        .getInstance().getGroupbySimplename(model.getmSimpleName());
                                NoticeManager
                                        .getInstance()
                                        .newGroupRequestNotice2(
                                                    g,
                                                    model.getmRequester(),
                                                    model.getmReason());
                                NoticeManager.getInstance()
                                            .dispatchNewGroupRequest(g, user.getDisplayName());
                                EventBusUtils
                                            .sendEvent(new RefreshNoticeRedPointEvent());
                            }

                        });
                    }
                } else if ("mucroom_reply".equals(bodyType)) {
                	//当前登录用户名
                    final String requester = AppConfigManager.getInstance()
                            .getUsername();
                    // Here requester is the local user, since this reply answers our own request.
                    // The body's "reply" value is the outcome.
                    final String reason = job.getString("reply");
                    mRecvMsgWorker.addHandler(new BaseHandler() {
                        public void execute() {
                            Log.i("AsimCoreService", "recv one reply from:"+ groupName + ",reason:" + reason);
                            // "ignore" is logged only; nothing is updated.
                            if ("ignore".equals(reason)) {
                                Log.w("AsimCoreService", "server must be kidding app");
                            } else {
                                final Group aGroup = GroupManager
                                        .getInstance()
                                        .getGroupbySimplename(groupName);
                                // Full group name derived from the simple name. It is used for
                                // notices, tips and the MUC join.
                                String fullGroupName = StringUtil
                                        .generateGroupNameBySimpleName(groupName);
                                //已在群中
                                if (aGroup != null) {
                                    // Already a member locally: only the waiting notice and a tips
                                    // message are updated, whatever the reply says.
                                    Log.w("AsimCoreService", "had join this group");
                                    final StringBuilder sb = new StringBuilder();
                                    sb.append(getString(R.string.you_had_join_group));
                                    long time = DateUtil.getRightTime();
                                    NoticeManager.getInstance()
                                    			.updateStatusByWithAndSrc(fullGroupName,
                                    					requester, "group_request_notify_1",
                                    					"allow_join_group_1",
                                    					"wait_reply");
                                    MessageManager.getInstance().generateOneTipsMessage(
                                            StringUtil.getJidByName(aGroup
                                            			.getOwner()), fullGroupName,
                                            "group",
                                            "recv_message", time, sb
                                                    .toString(),false);
                                    NoticeManager
                                                .getInstance()
                                                .dispatchGroupRequestReply(
                                                            aGroup,
                                                            aGroup.getUserByName(
                                                                        aGroup.getOwner())
                                                                        .getDisplayName(),
                                                            reason);
                                    //拒绝加入群
                                } else if ("reject".equals(reason)) {
                                    // On reject, the waiting notice is updated and the owner's
                                    // name, the subject and the avatar are taken from the body.
                                    NoticeManager.getInstance()
                                    			.updateStatusByWithAndSrc(fullGroupName, requester,
                                    					"group_request_notify_1",
                                		                "reject_join_group_1");
                                    ApplicationContext.sendRefreshNoticeBrocast();
                                    String ownerNickName = job
                                                .getString("ownernickname");
                                    String ownerJid = job
                                                .getString("ownerjid");
                                    // A contact's display name for the owner replaces the nickname
                                    // from the body.
                                    User user = ContacterManager
                                                .getInstance()
                                                .getContacterByUserName(
                                                            ownerJid.split("@")[0]);
                                    if (user != null) {
                                        ownerNickName = user.getDisplayName();
                                    }
                                    String nick_name = job
                                                .getString("subject");

                                    String description = job
                                                .getString("description");
                                    // "description" is itself a JSON string holding "avatarUrl".
                                    JSONObject descriptionJson = JSONObject
                                                .parseObject(description);
                                    String avatar_url = descriptionJson
                                                .getString("avatarUrl");
                                    Group tempAG = new Group();

                                    Log.i("AsimCoreService", "avatar url:" + avatar_url);
                                    // The avatar is fetched only for URLs longer than 4
                                    // characters.
                                    if (avatar_url != null && avatar_url.length() > 4) {
                                        Bitmap bt = ImageUtil.getBitmapFromUrl(
                                                    avatar_url, 5000);
                                        tempAG.setHeadImg(bt);
                                    }
                                    tempAG.setNickName(nick_name);
                                    NoticeManager.getInstance()
                                                .dispatchGroupRequestReply(
                                                            tempAG,
                                                            ownerNickName, reason);
                                    Log.w("AsimCoreService", "reject you join group");
                                } else {
                                    // On acceptance the whole group list is synced first; a
                                    // non-zero status stops here.
                                    int status = GroupManager.getInstance()
                                                .startSyncGroupList();
                                    if (status != 0) {
                                        Log.w("AsimCoreService",
                                                    "some guy invite me into a group but some error happened");
                                    } else {
                                        // The group is looked up by the part before "@" of the
                                        // full name.
                                        Group g = GroupManager
                                                    .getInstance()
                                                    .getGroupbySimplename(
                                                                fullGroupName
                                                                            .split("@")[0]);
                                        if (g == null) {
                                            Log.w("AsimCoreService", "group:" + fullGroupName
                                                        + " not in groups");
                                        } else {
                                            NoticeManager
                                                        .getInstance()
                                                        .dispatchGroupRequestReply(
                                                                    g,
                                                                    g.getUserByName(
                                                                                g.getOwner())
                                                                                .getDisplayName(),
                                                                    reason);
                                            ApplicationContext
                                                        .sendRefreshGroupListBrocast();
                                            XMPPConnection connection = XmppConnectionManager
                                                        .getInstance()
                                                        .getConnection();
                                            MultiUserChat multiUserChat = new MultiUserChat(
                                                        connection, fullGroupName);
                                            // Joins with history since the message timestamp when
                                            // one was given, or without history when it is -1.
                                            try {
                                                if (timeStamp != -1) {
                                                    GroupManager
                                                                .getInstance()
                                                                .joinWithSince(
                                                                            multiUserChat,
                                                                            new Date(
                                                                                        timeStamp));
                                                } else {
                                                    GroupManager.getInstance()
                                                                .joinWithoutHistory(
                                                                            multiUserChat);
                                                }
                                            } catch (XMPPException e) {
                                                e.printStackTrace();
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                            // Exceptions from the join are printed and swallowed;
                                            // the group is marked joined and the tips and notice
                                            // follow anyway.
                                            g.setJoined(true);
                                            final StringBuilder sb = new StringBuilder();
                                            sb.append(getString(R.string.you_had_join_group));
                                            long time = DateUtil.getRightTime();
                                            MessageManager.getInstance()
                                                        .generateOneTipsMessage(
                                                                    StringUtil.getJidByName(g
                                                                                .getOwner()),
                                                                    fullGroupName,
                                                                    "group",
                                                                    "recv_message",
                                                                    time,
                                                                    sb.toString(),false);
                                            Log.i("AsimCoreService", "group name:"
                                                        + fullGroupName
                                                        + ",requester:"
                                                        + requester);
                                            NoticeManager
                                            			.getInstance()
                                            			.updateStatusByWithAndSrc(
                                            								fullGroupName, requester,
                                            								"group_request_notify_1",
                                                                            "allow_join_group_1",
                                                                            "wait_reply");
                                            ApplicationContext
                                                        .sendRefreshNoticeBrocast();
                                        }
                                    }
                                }
                            }
                        }
                    });

                } else if ("mucroomowner_reply"
                        .equals(bodyType)) {
                    final String reply = job.getString("reply");
                    final String requesterName = job
                                .getString("requester_username");
                    // An owner reply without a group name, for an unknown group, or without a
                    // requester name is dropped.
                    if (TextUtils.isEmpty(groupName)) {
                        Log.w("AsimCoreService", "simpleGroupName is null.");
                    } else {
                        final Group group = GroupManager
                                    .getInstance()
                                    .getGroupbySimplename(groupName);
                        if (group == null) {
                            Log.w("AsimCoreService", "group is null.");
                        } else {
                            final String with = group.getName();
                            if (TextUtils.isEmpty(requesterName)) {
                                Log.w("AsimCoreService", "requester's name is null.");
                            } else {
                                mRecvMsgWorker
                                            .addHandler(new BaseHandler() {

                                                @Override
                                                public void execute() {
                                                    // Only notices still in "wait_handle" for this group
                                                    // and requester are changed.
                                                    List<Notice> dummy = NoticeManager
                                                                .getInstance()
                                                                .getNoticesByWithSrcAndStatus(
                                                                            with,
                                                                            requesterName,
                                                                            "wait_handle");
                                                    if (dummy == null || dummy.size() == 0) {
                                                        Log.w("AsimCoreService",
                                                                    "do not find such notices.");
                                                    } else {
                                                        for (int i = 0; i < dummy
                                                                    .size(); i++) {
                                                            Notice dd = dummy
                                                                        .get(i);
                                                            // Replies other than allow and reject leave the
                                                            // notices unchanged, but the event below still
                                                            // carries the raw reply.
                                                            if ("allow"
                                                                        .equals(reply)) {
                                                                NoticeManager
                                                                            .getInstance()
                                                                            .updateStatusById(
                                                                                        dd.getId(),
                                                                                        "allow_join_group_2");
                                                            } else if ("reject"
                                                                        .equals(reply)) {
                                                                NoticeManager
                                                                            .getInstance()
                                                                            .updateStatusById(
                                                                                        dd.getId(),
                                                                                        "reject_join_group_2");
                                                            }
                                                        }
                                                        // Posted once per reply, and only when at least one
                                                        // waiting notice was found.
                                                        EventBus.getDefault().post(
                                                                    new HandleGroupRequestSynResultEvent(
                                                                                groupName,
                                                                                requesterName,
                                                                                reply));
                                                    }
                                                }
                                            });
                            }
                        }
                    }
                }
            }
        }
    };

    /**
     * ack回执监听
     */
    PacketListener ackListener = new PacketListener() {
        public void processPacket(Packet packet) {
            SendSuccessReceipt drr = (SendSuccessReceipt) packet
                        .getExtension("received",
                                    "http://akey.im/protocol/xmpp/extend/server-receipts");
            // Server receipts go to the reliability worker with their id, type and timestamp. They
            // are not answered.
            if (drr != null) {
                ReceiveReceiptMessge recvMessage = new ReceiveReceiptMessge();
                recvMessage.setMessageID(drr.getId());
                recvMessage.setMessageType(drr.getType());
                String timestamp = drr.getTimestamp();
                recvMessage.setTimestamp(timestamp);
                mRecvRecpWorker.addMessage(recvMessage);
            } else {
                DeliveryReceipt dr = (DeliveryReceipt) packet
                            .getExtension("received", "urn:xmpp:receipts");
                // A packet that is itself a standard delivery receipt gets no reply, so a receipt
                // is never answered with another receipt.
                if (dr == null) {
                    mSendMsgWorker.addHandler(new SendRecvRecpHandler(packet.getPacketID()));
                }
            }
        }
    };


    //单人聊天
    PacketListener pListener = new PacketListener() {
        // Entry for one-to-one messages. A body that is missing or the literal text "null" is
        // ignored.
        public void processPacket(Packet packet) {
        	Log.i("AsimCoreService", "chat message listener in");
            Log.i("AsimCoreService", "packet: " + packet + ", id: " + packet.getPacketID());
            // The push notifications are cleared once, on the first message after the flag is set,
            // and the flag then stays off.
            if (isNeedClearMiPushNotice) {
                MiPushClient.clearNotification(context);
                isNeedClearMiPushNotice = false;
            }
            final String msgId = packet.getPacketID();
            final Message message = (Message) packet;

            BaseHandler mHandler = null;
            String from = message.getFrom();

            // From here on, from is the bare JID; message.getFrom() still carries the resource.
            if (from.contains("/") ){
                from = from.substring(0, message.getFrom().indexOf("/"));
            }
            if (message != null && message.getBody() != null
                        && !message.getBody().equals("null") && from != null) {
                String myUserName = AppConfigManager.getInstance()
                            .getUsername();
                final String msgFrom = from;
                String messageType = (String) message
                        .getProperty("message.prop.type");
                //发送方设备资源
                String tempFrom = message.getFrom();
                String tempFromHd = null;
                if (tempFrom.contains("/")) {
                    tempFromHd = tempFrom.split("/")[1];
                }
                String ctrlMsgType = (String) message
                        .getProperty("message.prop.ctrl.msgtype");
                // Messages from our own account are either echoes of chat or file messages, or
                // group receipt commands; everything else from ourselves returns.
                if (ContacterManager.getInstance().isUserMebyJID(from)) {
                	//自己其它设备发出的消息
                    if (myUserName.equals(from.split("@")[0])
                                && ("message.prop.type.chat".equals(messageType) || CtrlMessage
                                            .isAttachmentMsg(ctrlMsgType))) {
                        Log.i("AsimCoreService",
                                    "recv message from me:" + tempFromHd);
                        // An echoed chat or file message is treated as a server receipt for the
                        // original send.
                        ReceiveReceiptMessge recvMessage = new ReceiveReceiptMessge();
                        recvMessage
                                    .setMessageType("message");
                        String timestamp = (String) message
                                    .getProperty("message.prop.timestamp");
                        String tempWith = (String) message
                                    .getProperty("message.prop.with");
                        String tempId = (String) message
                                    .getProperty("message.prop.id");

                        //获取并设置消息序列号
                        String seqNO = (String) message
                                    .getProperty("message.prop.seqNo");
                        // The receipt id is built as "<with>_<id>", the same shape the group path
                        // uses with the packet id. Example: with "bob@host" and id "42" give
                        // "bob@host_42".
                        String messageId = tempWith + "_" + tempId;
                        recvMessage.setMessageID(messageId);
                        recvMessage.setTimestamp(timestamp);
                        // A missing seqNo is stored as -1.
                        if (seqNO != null) {
                            recvMessage.setmSeqNO(Long.parseLong(seqNO));
                        } else {
                            recvMessage.setmSeqNO(Long.parseLong("-1"));
                        }
                        Log.i("AsimCoreService",
                                    "recv message from me ,id:" + messageId
                                                + ",timestamp:"
                                                + timestamp);
                        // After queuing the receipt there is no return. A copy sent by another of
                        // our devices then goes on to the resource check below and, if it passes,
                        // is stored like any incoming message.
                        mRecvRecpWorker.addMessage(recvMessage);
                    } else {
                        Log.i("AsimCoreService",
                                    "recv message from unknown user "
                                                + from);
                        String chatType = (String) message
                                    .getProperty("message.prop.type.chat");
                        // The four group receipt types pass only when a chat type is present.
                        // "room_remote_destroy_receipts" passes without one.
                        if (chatType != null && "muc_someone_read_receipts".equals(ctrlMsgType)) {
                            Log.d("AsimCoreService", "get someone read receipt of group.");
                        } else if (chatType != null && "muc_all_read_receipts".equals(ctrlMsgType)) {
                            Log.d("AsimCoreService", "get all read receipt of group.");
                        } else if (chatType != null && "muc_someone_destroy_receipts".equals(ctrlMsgType)) {
                            Log.d("AsimCoreService", "get someone destroy receipt of group.");
                        } else if (chatType != null && "muc_all_destroy_receipts".equals(ctrlMsgType)) {
                            Log.d("AsimCoreService", "get all destroy receipt of group.");
                        } else if ("room_remote_destroy_receipts".equals(ctrlMsgType)) {
                            Log.d("AsimCoreService", "get room destroy receipt of group.");
                        } else {
                            Log.w("AsimCoreService", "other chat type ,ignore:" + ctrlMsgType);
                            return;
                        }
                    }
                }

                //本设备发出的消息直接忽略
                if (AppConfigManager.getInstance().getResource()
                            .equals(tempFromHd)) {
                    // Our own resource means this very device sent the message; its echo is
                    // dropped here after any receipt above. tempFromHd is null when the sender JID
                    // has no resource, and then this check never matches.
                    Log.w("AsimCoreService",
                                "resource is me,ignore this message:"
                                            + tempFromHd);
                    return;
                }
                // Plain chat and cards share one handler. The card branch further down is checked
                // only after this one.
                if ("message.prop.type.chat".equals(messageType) || "card".equals(ctrlMsgType)) {
                    mHandler = doRecvSingleTxtOrCardMsg(message, msgFrom);
                } else {
                    //控制消息
                    Log.i("AsimCoreService",
                                "message is control message::"
                                            + ctrlMsgType);
                    // Remote destroy of one single-chat message. The body is the unique id.
                    if ("remote_destroy".equals(ctrlMsgType)) {
                    	Log.i("AsimCoreService", "REMOTE DESROY");
                        final String uniqueId = message.getBody();
                        final ChatMessage tempMsg = new ChatMessage();
                        tempMsg.setUniqueId(uniqueId);
                        // Assumes the sender JID has a resource: the part after "/" is kept as the
                        // sending device.
                        tempMsg.setWith(message.getFrom().split("/")[0]);
                        tempMsg.setFromHD(message.getFrom().split("/")[1]);
                        Log.i("AsimCoreService",
                                    "recv remote destroy command for message unique id,single chat:"
                                                + uniqueId);
                        mRecvMsgWorker.addHandler(new BaseHandler() {
                            public void execute() {
                                ChatMessage msg = MessageManager
                                            .getInstance()
                                            .getOneMessageByUniqueId(uniqueId);
                                // The broadcast is sent before the lookup result is checked, so
                                // its extra may be null when the message is unknown here.
                                Intent intent = new Intent(
                                            Constant.RECV_DESTROY_MSG_CMD_DEL_ACTION);
                                intent.putExtra(
                                            "message.prop.type.chat",
                                            msg);
                                sendBroadcast(intent);
                                // For file messages, a running download is stopped; otherwise the
                                // stored file is deleted, limited to the user folder.
                                if (msg != null
                                            && "file"
                                                        .equals(msg.getType())) {
                                    if (DownloadFileManager.getIntance()
                                                .isDownloading(uniqueId)) {
                                        Log.i("AsimCoreService",
                                                    "stopDownloadingFile");
                                        DownloadFileManager.getIntance()
                                                    .stopDownloadingFile(
                                                                uniqueId);
                                    } else {
                                        Log.i("AsimCoreService", "deleteFile");
                                        deleteUserFile(msg.getAttachment()
                                                    .getFilename());
                                    }
                                }
                                int ret = MessageManager
                                            .getInstance()
                                            .delMessageByUniqueId(
                                                        uniqueId
                                                                    .trim());
                                Log.i("AsimCoreService", "delMessageByUniqueId ret:"
                                            + ret);
                                // A return of 1 means one row was removed. Only then is the sender
                                // told with flag 0, the session unread count lowered and the UI
                                // refreshed. Otherwise the receipt carries flag 1.
                                if (ret == 1) {
                                    mSendMsgWorker
                                                .addHandler(new SendOneMsgDestroyReceiptsHandler(
                                                            tempMsg, 0, 1, msgId));
                                    AkeyChatUtils.dispatchSingleMsg(msgFrom, false, false);
                                    SessionManager
                                                .getInstance()
                                                .updateSessionUnreadCountReducebyDefault(
                                                            msg.getWith(),
                                                            msg.getTimestamp(),
                                                            uniqueId);
                                    EventBusUtils.sendEvent(new RefreshMessageEvent(msg, true));
                                } else {
                                    Log.i("AsimCoreService",
                                                "new version remote destroy::not really");
                                    mSendMsgWorker
                                                .addHandler(new SendOneMsgDestroyReceiptsHandler(
                                                            tempMsg, 1, 1, msgId));
                                }

                            }
                        });
                    }
                    //单聊中的批量远程删除命令
                    else if ("bulk_remote_destroy".equals(ctrlMsgType)) {
                    	Log.i("AsimCoreService", "recv bulk remote destroy command in single chat.");
                    	// Our own resource taken from the connection's full JID. It must contain
                    	// "/".
                    	String mTo = XmppConnectionManager.getInstance().getConnection().getUser().split("/")[1];
                        JSONTokener jsonParser = new JSONTokener(message.getBody());
                        String to = (String) message.getProperty("message.prop.to");
						// No "message.prop.to" property means the command has no target device. It
						// is applied here with the flag value 0.
						if (to == null) {
                        	Log.w("AsimCoreService", "BULK REMOTE DESROY old version");
                        	try {
                                org.json.JSONObject jsonObject = (org.json.JSONObject) jsonParser.nextValue();
                                mRecvMsgWorker.addHandler(new RecvSingleSessionDestroyHandler(jsonObject.getJSONArray("destroy_msgs_id_list_key"), from, 0, msgId));
                            } catch (JSONException ex) {
                                ex.printStackTrace();
                            }
                        } else if (to.equals(mTo)) {
                            //发给本设备的命令
                			try {
                                org.json.JSONObject jsonObject = (org.json.JSONObject) jsonParser.nextValue();
                                // A command addressed to this device is applied with the flag
                                // value 1.
                                mRecvMsgWorker.addHandler(new RecvSingleSessionDestroyHandler(jsonObject.getJSONArray("destroy_msgs_id_list_key"), from, 1, msgId));
                            } catch (JSONException ex) {
                                ex.printStackTrace();
                            }
                        } else {
                            //发给其它设备的命令，只回执
                			Log.e("AsimCoreService", "BULK REMOTE DESROY new version not me");
                			// A command addressed to another of our devices is not applied here;
                			// only the bulk receipt is sent back.
                			try {
                                org.json.JSONObject jsonObject = (org.json.JSONObject) jsonParser.nextValue();
                                org.json.JSONArray destroyIds = jsonObject.getJSONArray("destroy_msgs_id_list_key");
                                ArrayList<String> mFormList = new ArrayList<String>();
                                mFormList.add(from);
                                for (int i = 0; i < destroyIds.length(); i++) {
                                	mFormList.add(destroyIds.getString(i));
								}
                                // The list holds the sender first and then the ids, so a receipt
                                // is sent only when at least one id came in. Example: from "a@h"
                                // with ids [m1, m2] gives [a@h, m1, m2], and m1 becomes the
                                // first-id argument.
                                if (mFormList.size() > 1) {
                                    mSendMsgWorker.addHandler(new SendBulkDestroyReceiptHandler(mFormList, "bulk_destroy_type_session", 1, 1, "", mFormList.get(1), msgId));
                                }
                            } catch (JSONException ex) {
                                ex.printStackTrace();
                            }
                        }
                        // Every bulk branch ends here, so the shared mHandler path at the end
                        // never runs for this type.
                        return;
                    }
                    else if ("jid_remote_destroy".equals(ctrlMsgType)) {
                        String jid = message.getBody();
                        String destroyHd = message.getFrom().split("/")[1];
                        String jidDestroyTime = (String) message
                                    .getProperty("message.prop.timestamp");
                        // Falls back to parsing "message.prop.time" as "yyyy-MM-dd HH:mm:ss" when
                        // there is no numeric timestamp.
                        if (jidDestroyTime == null) {
                            jidDestroyTime = "" + DateUtil.str2Long(
                                        (String) message
                                                    .getProperty("message.prop.time"),
                                                    "yyyy-MM-dd HH:mm:ss");
                        }
                        // Notifications and notices for the JID are cleared on the packet thread
                        // before the deletion handler is queued.
                        User u = ContacterManager.getInstance().getUserIncontacters(jid);
                        if (u != null) {
                            NoticeManager.getInstance().clearIMMessageNotify(u);
                        }
                        NoticeManager.getInstance().delNoticeByWith(jid);
                        Log.i("AsimCoreService",
                                    "recv jid remote destroy command  ,jid:"
                                                + jid);
                        mRecvMsgWorker
                                    .addHandler(new RecvRemoteDestroyMsgsByJidHandler(
                                                jid, destroyHd,
                                                jidDestroyTime));
                        return;

                    } else if ("screenshot"
                                .equals(ctrlMsgType)) {
                        mRecvMsgWorker
                                    .addHandler(new RecvCtrlMessageForScreenHandler(
                                                message, context,
                                                new MessageRecvResultListener() {

                                                    @Override
                                                    public void onRecvResult(
                                                                ChatMessage msgRecv) {
                                                        int ret = MessageManager
                                                                    .getInstance()
                                                                    .getMessageNumberByUniqueId(
                                                                                msgRecv.getUniqueId());
                                                        // A screenshot notice already stored under the same
                                                        // unique id is not saved again.
                                                        if (ret == 0) {
                                                            // Stays 0 for chat types other than single and
                                                            // unstable.
                                                            long newId = 0;
                                                            if ("single"
                                                                        .equals(msgRecv
                                                                                    .getChatType())) {
                                                                newId = MessageManager
                                                                            .getInstance()
                                                                            .saveIMMessage(msgRecv);
                                                            } else if ("unstable"
                                                                        .equals(msgRecv
                                                                                    .getChatType())) {
                                                                newId = NewUnStableChatManager
                                                                            .getIntance()
                                                                            .saveUnstableMessage(
                                                                                        msgRecv);
                                                            }

                                                            msgRecv.setId(""
                                                                        + newId);
                                                            AkeyChatUtils.dispatchSingleMsg(msgFrom, "unstable".equals(msgRecv
                                                                    .getChatType()), false);
                                                            EventBus.getDefault().post(new RefreshMessageEvent(msgRecv, true, false));
                                                        }
                                                    }
                                                }));

                    }
                    //接收对方或自己其它设备的阅后即焚回执
                    else if ("destroy_receipts".equals(ctrlMsgType)) {
                        final String uid = (String) message
                                    .getProperty("message.prop.id");
                        String chatType = (String) message
                                    .getProperty("message.prop.type.chat");
                        // A receipt that carries a chat type is not for single chats and is left
                        // to the group path.
                        if (chatType != null && !"".equals(chatType)) {
                            return;
                        }
                        Log.i("AsimCoreService",
                                    "recv message burn receipts command for message unique id:"
                                                + uid);
                        mRecvMsgWorker.addHandler(new BaseHandler() {
                            @Override
                            public void execute() {

                                MessageManager.getInstance()
                                            .updateReadStatusByUniqueId(
                                                        uid,
                                                        "peer_destroyed");
                                // The message is read before it is deleted, so the refresh and
                                // burn events still carry its fields.
                                ChatMessage m = MessageManager
                                            .getInstance()
                                            .getOneMessageByUniqueId(
                                                        uid);
                                EventBus.getDefault().post(
                                            new RefreshMessageEvent(m, false, false));
                                MessageManager.getInstance()
                                            .delMessageByUniqueId(
                                                        uid.trim());
                                if (m != null) {
                                    SessionManager
                                                .getInstance()
                                                .changeSessionWhenDelete(
                                                            m.getWith(),
                                                            uid);
                                    EventBusUtils.sendEvent(new BurnMsgEvent(m));
                                }
                            }

                        });
                        return;

                    }
                    //远程删除消息的回执
                    else if ("remote_destroy_receipts"
                                .equals(ctrlMsgType)) {
                        final String uid = message.getBody().trim();
                        Log.i("AsimCoreService",
                                    "recv message remote destroy receipts command for message unique id:"
                                                + uid);
                        mRecvMsgWorker.addHandler(new BaseHandler() {
                            @Override
                            public void execute() {

                                // Read before deletion so the session update and the burn event
                                // have the message.
                                ChatMessage m = MessageManager
                                            .getInstance()
                                            .getOneMessageByUniqueId(
                                                        uid);
                                MessageManager.getInstance()
                                            .delMessageByUniqueId(uid.trim());
                                if (m == null) {
                                    return;
                                }
                                SessionManager
                                            .getInstance()
                                            .changeSessionWhenDelete(
                                                        m.getWith(), uid);
                                EventBusUtils.sendEvent(new BurnMsgEvent(m));
                            }

                        });
                        return;

                    }
                    //批量远程删除的回执
                    else if ("bulk_remote_destroy_receipts".equals(ctrlMsgType)) {
                    	Log.i("AsimCoreService", "recv bulk remote destroy receipt in single chat.");
                    	JSONTokener jsonParser = new JSONTokener(message.getBody());
                    	try {
							org.json.JSONObject jsonObject = (org.json.JSONObject) jsonParser.nextValue();
							// Queued on the send worker, unlike most receipts, which go to the
							// receive worker.
							mSendMsgWorker.addHandler(new RecvSingleSessionDestroyReceiptHandler(jsonObject.getJSONArray("destroy_msgs_id_list_key"), from));
						} catch (JSONException e) {
							e.printStackTrace();
						}
                        return;
                    }
                    //群会话远程删除的回执
                    else if ("room_remote_destroy_receipts".equals(ctrlMsgType)) {
                    	Log.i("AsimCoreService", "recv room remote destroy receipt");
                    	JSONTokener jsonParser = new JSONTokener(message.getBody());
                    	try {
                    		org.json.JSONObject jsonObject = (org.json.JSONObject) jsonParser.nextValue();
                    		String mOtherParty = jsonObject.getString("mucroom");
                    		String mDestroyTime = (String) message.getProperty("message.prop.timestamp");
                    		// Same timestamp fallback as the other destroy types.
                    		if (mDestroyTime == null) {
                    			mDestroyTime = "" + DateUtil.str2Long((String) message
                    					  .getProperty("message.prop.time"), "yyyy-MM-dd HH:mm:ss");
							}
							mSendMsgWorker.addHandler(new RecvGroupSessionDestroy4HomeReceiptsHandler(mOtherParty, mDestroyTime));
						} catch (JSONException e) {
							e.printStackTrace();
						}
                        return;
                    }
                    //按联系人全部删除的回执
                    else if ("jid_destroy_all_receipts".equals(ctrlMsgType)) {
                    	Log.i("AsimCoreService", "receive jid all destroy");
                    	mSendMsgWorker.addHandler(new BaseHandler() {
                			@Override
                			public void execute() {
                				try {
		        					String mUid = message.getBody().trim();
		        					String jidDestroyTime = (String) message.getProperty("message.prop.timestamp");
		        					if (jidDestroyTime == null) {
		        						jidDestroyTime = "" + DateUtil.str2Long((String) message
		        			                                  .getProperty("message.prop.time"),
		        			                                  "yyyy-MM-dd HH:mm:ss");
		        					}
		        					// Stays -1 when the timestamp is not numeric. The string form
		        					// is still passed to the status update.
		        					long timestamp = -1;
		        					try {
		        						timestamp = Long.parseLong(jidDestroyTime);
									} catch (Exception e) {
										e.printStackTrace();
									}
		        					MessageManager.getInstance().updateReadStatusbyUSER(mUid, "remote_destory_status", jidDestroyTime);
		        					EventBusUtils.sendEvent(new JIDRemoteDestroyEvent(AppConfigManager.getInstance().getUsername(), timestamp));
								} catch (Exception e) {
	        						e.printStackTrace();
	        					}

                			}
                		});
                        return;
                	}
                    else if ("read_receipts".equals(ctrlMsgType)) {
                        final String uid = message.getBody();
                        String chatType = (String) message
                                    .getProperty("message.prop.type.chat");
                        // Same chat-type rule as the destroy receipts: only receipts without a
                        // chat type are handled here.
                        if (chatType != null && !"".equals(chatType)) {
                            return;
                        }
                        Log.i("AsimCoreService",
                                    "recv message read receipts command for message unique id:"
                                                + uid);
                        mRecvMsgWorker.addHandler(new BaseHandler() {
                            @Override
                            public void execute() {
                                ChatMessage msg = MessageManager
                                            .getInstance()
                                            .getOneMessageByUniqueId(
                                                        uid);
                                if (msg != null) {
                                    String ss = StringUtil
                                                .getJidByName(AppConfigManager
                                                            .getInstance()
                                                            .getUsername());
                                    // Messages we sent to ourselves have the same with and from;
                                    // their read status is left alone.
                                    if (ss.equals(msg.getWith())
                                                && ss.equals(msg.getFrom())) {
                                        Log.w("AsimCoreService", "akey cloud msg do not need update read status");
                                        return;
                                    }
                                    MessageManager
                                                .getInstance()
                                                .updateReadStatusByUniqueId(
                                                            uid,
                                                            "peer_read");
                                    // A read receipt also marks the send as successful in the copy
                                    // that is posted.
                                    msg.setReadStatus("peer_read");
                                    //已读同时更新发送状态
                                    msg.setStatus("success");
                                } else {
                                    // Not in the normal store: the temporary-chat store is tried.
                                    // If it is not there either, nothing is posted.
                                    msg = NewUnStableChatManager
                                                .getIntance()
                                                .updateReadStatusByUniqueID(
                                                            uid,
                                                            "peer_read");
                                    if (msg == null) {
                                        return;
                                    }
                                }
                                EventBusUtils
                                            .sendEvent(new RefreshMessageEvent(msg, false, false));
                            }

                        });
                        return;

                    } else if ("recv_receipts"
                                .equals(ctrlMsgType)) {
                        final String uid = message.getBody();

                        String tempHd = "";
                        // Customer-service senders and JIDs without a resource give an empty
                        // source device.
                        if (message.getFrom().contains("customerservice")) {
                            tempHd = "";
                        } else {
                            if (message.getFrom().contains("/")) {
                                tempHd = message.getFrom().split("/")[1];
                            } else {
                                tempHd = "";
                            }
                        }
                        final String sourceHd = tempHd;
                        Log.d("AsimCoreService",
                                    "recv message recv receipts command for message unique id:"
                                                + uid + "&&:" + sourceHd);
                        mRecvMsgWorker.addHandler(new BaseHandler() {
                            @Override
                            public void execute() {
                                ChatMessage m = MessageManager.getInstance()
                                			.getOneMessageByUniqueId(uid);
                                if (m != null) {
                                    String ss = StringUtil.getJidByName(AppConfigManager.getInstance().getUsername());
                                    if (ss.equals(m.getWith()) && ss.equals(m.getFrom())) {
                                        Log.w("AsimCoreService", "akey cloud msg do not need update read status");
                                        return;
                                    }
                                    // Delivery stores both the new status and the device that
                                    // received the message.
                                    MessageManager.getInstance()
                                                .updateReadStatusandFromHDByUniqueId(uid,
                                                    	"success", "peer_received", sourceHd);
                                    m.setReadStatus("peer_received");
                                    m.setStatus("success");

                                } else {
                                    m = NewUnStableChatManager
                                                .getIntance()
                                                .updateReadStatusByUniqueID(
                                                            uid,
                                                            "peer_received");
                                    if (m == null) {
                                        return;
                                    }
                                    // For temporary chats the receive time is recorded by unique
                                    // id.
                                    NewUnStableChatManager.getIntance().getRecvTimes().put(uid, DateUtil.getRightTime());
                                }
                                EventBusUtils.sendEvent(new RefreshMessageEvent(m, false, false));
                            }

                        });
                        return;

                    } else if (CtrlMessage.isAttachmentMsg(ctrlMsgType)) {
                        mHandler = new RecvFileMsgHandler(
                                    context,
                                    message,
                                    new MessageRecvResultListener() {

                                        @Override
                                        public void onRecvResult(
                                                    ChatMessage msgRecv) {
                                            // Stays -1 when the chat type is neither single nor
                                            // unstable.
                                            long newMsgId = -1;
                                            if ("single"
                                                        .equals(msgRecv
                                                                    .getChatType())) {
                                                // A single-chat attachment from a peer with whom a
                                                // temporary chat is active is stored only while the
                                                // last-active time is still 0. Once the temporary
                                                // chat has activity, such messages are dropped.
                                                if (!NewUnStableChatManager
                                                            .getIntance()
                                                            .hasActiveUnstableChat(
                                                                        ContacterManager
                                                                                    .getInstance()
                                                                                    .getUserMe()
                                                                                    .getName(),
                                                                        msgFrom)) {
                                                    newMsgId = MessageManager
                                                                .getInstance()
                                                                .saveIMMessageWithoutSession(
                                                                            msgRecv);
                                                    Log.i("AsimCoreService",
                                                                "message is single RECEIVE::"
                                                                            + msgRecv
                                                                                        .getId());
                                                } else {
                                                    if (NewUnStableChatManager
                                                                .getIntance()
                                                                .getmLastActiveMsgTime() != 0) {
                                                        Log.e("AsimCoreService",
                                                                    "a single message coming to a unstable chat with same from and to::"
                                                                                + message.getPacketID()
                                                                                + "time::"
                                                                                + NewUnStableChatManager
                                                                                            .getIntance()
                                                                                            .getmLastActiveMsgTime());
                                                        return;
                                                    }
                                                    newMsgId = MessageManager
                                                                .getInstance()
                                                                .saveIMMessageWithoutSession(
                                                                            msgRecv);
                                                    Log.i("AsimCoreService",
                                                                "message is single RECEIVE when unstable have not been accepted::"
                                                                            + msgRecv
                                                                                        .getId());
                                                }
                                            } else if ("unstable"
                                                        .equals(msgRecv
                                                                    .getChatType())) {
                                                //Comming message should be for the same unstablechat-session
                                                String comming_sessionid = (String) message
                                                            .getProperty("message.prop.unstable.sessionid");
                                                String local_current_session_id = NewUnStableChatManager
                                                            .getIntance()
                                                            .getmActiveUnstableChatID();
                                                // A temporary-chat attachment is stored only if its
                                                // session id equals the active one, or if it has no
                                                // id while a temporary chat with the sender is
                                                // active. Anything else is dropped.
                                                if (local_current_session_id != null
                                                            && comming_sessionid != null
                                                            && local_current_session_id.equals(comming_sessionid)) {

                                                    newMsgId = NewUnStableChatManager
                                                                .getIntance()
                                                                .saveUnstableMessage(
                                                                            msgRecv);

                                                } else if (comming_sessionid == null
                                                            && NewUnStableChatManager
                                                                        .getIntance()
                                                                        .hasActiveUnstableChat(
                                                                                    ContacterManager
                                                                                                .getInstance()
                                                                                                .getUserMe()
                                                                                                .getName(),
                                                                                    msgFrom)) {

                                                    newMsgId = NewUnStableChatManager
                                                                .getIntance()
                                                                .saveUnstableMessage(
                                                                            msgRecv);

                                                    // A stored temporary-chat message counts as a
                                                    // heartbeat: the count is reset and the last-active
                                                    // time is refreshed.
                                                    NewUnStableChatManager
                                                                .getIntance()
                                                                .setRecvHeartCount(
                                                                            0);
                                                    NewUnStableChatManager
                                                                .getIntance()
                                                                .setmLastActiveMsgTime(
                                                                            System.currentTimeMillis());

                                                } else {
                                                    Log.e("AsimCoreService",
                                                                "coming message is not for current session::"
                                                                            + message.getPacketID());
                                                    return;
                                                }

                                            }
                                            // The stored row id becomes the message id, as a
                                            // string.
                                            msgRecv.setId("" + newMsgId);
                                            AkeyChatUtils.dispatchSingleMsg(msgFrom, "unstable".equals(msgRecv
                                                    .getChatType()), true);
                                            EventBusUtils
                                                        .sendEvent(new RefreshMessageEvent(
                                                                    msgRecv, true,
                                                                    false));
                                            // A receive receipt always goes out for temporary
                                            // chats and customer-service peers. Other chats get
                                            // one only when the privacy receipt switch is on.
                                            if (msgRecv.getWith()
                                                        .contains("customerservice")
                                                        || AppConfigManager
                                                                    .getInstance()
                                                                    .getPrivacyRecvAndReadSwitch()
                                                        || "unstable"
                                                                    .equals(msgRecv
                                                                                .getChatType())) {
                                                mRecvMsgWorker
                                                            .addHandler(new MessageRecvReceiptsHandler(
                                                                        msgRecv));
                                            }
                                        }

                                    });
                    } else if ("card".equals(ctrlMsgType)) {
                        mHandler = doRecvSingleTxtOrCardMsg(message, msgFrom);
                    } else {
                        Log.i("AsimCoreService", "recv single unknown ctrl message: " + ctrlMsgType);
                        return;
                    }
                }
                // Only the chat, card and file paths reach here with a handler; the other control
                // types return or queue their own work.
                if (mHandler != null) {
                    mRecvMsgWorker.addHandler(mHandler);
                }
            }

            Log.i("AsimCoreService", "chat message listener out");
        }
    };

    /**
     * 系统消息监听
     */
    PacketListener sysPacketListener = new PacketListener() {
        // System messages: temporary-chat signalling, log collection and, when there is no usable
        // body, group notices and ciphertext destroy.
        public void processPacket(Packet packet) {
            final Message message = (Message) packet;
            BaseHandler mHandler = null;
            String from = null;
            if (message != null && message.getFrom() != null) {
                // parseBareAddress can throw on a malformed address; from is then null and the
                // packet goes to the no-body branch.
                try {
                    from = StringUtils.parseBareAddress(message.getFrom());
                    Log.i("AsimCoreService", "server address :" + from);
                } catch (StringIndexOutOfBoundsException e) {
                    from = null;
                }
            }
            if (message != null && message.getBody() != null && !message.getBody().equals("null") && from != null) {
                DelayInformation inf = (DelayInformation) message.getExtension("x", "jabber:x:delay");
                // A "jabber:x:delay" extension marks an offline, delayed message.
                boolean isDelay = inf != null;
                Object obj = message.getProperty("message.prop.type");
                String sysmessagetype = obj != null ? (String) obj : null;
                Log.i("AsimCoreService", "rev sys Packet sysmessagetype :" + sysmessagetype
                            + " message.getType() :" + message.getType());
                String msgType = (String) message.getProperty("message.prop.sys.msgtype");
                String msgTime = (String) message.getProperty("message.prop.time");
                //离线（延迟）消息只处理临时会话的邀请和取消
                if (!"collect_log".equals(msgType) && isDelay) {
                    // Offline messages other than log collection only record invites and cancels;
                    // no reply is sent for them.
                    if ("launch_unstablechat_in".equals(msgType)) {
                        isLaunch_unstable_in = true;
                        // Seconds between the delay stamp and the corrected current time. Example:
                        // a stamp 20 000 ms old gives 20; 28 500 ms gives 28.
                        AsimCoreService.this.time = (DateUtil.getRightTime() - inf.getStamp().getTime()) / 1000L;
                        Log.i("XXXX", "timeoffset :" + AsimCoreService.this.time);
                        // A delayed invite starts UnstableThread only when at most 27 seconds old.
                        // Older delayed invites only set isLaunch_unstable_in.
                        if (AsimCoreService.this.time <= 27L) {
                            new UnstableThread(from, message).start();
                        }
                    } else if ("launch_unstablechat_cancle".equals(msgType)) {
                        isCancle_unstable = true;
                    }
                } else {
                    if ("message.prop.type.sys".equals(sysmessagetype)) {
                        if ("collect_log".equals(msgType)) {
                            String body = message.getBody();
                            Log.i("AsimCoreService", "rev sys Packet body :" + body);
                            // Any of the three keys missing makes getString throw, and the request
                            // is dropped.
                            try {
                                org.json.JSONObject bodyjson = new org.json.JSONObject(body);
                                String starttime = bodyjson.getString("start_time");
                                String endtime = bodyjson.getString("end_time");
                                String collect_id = bodyjson.getString("collect_id");
                                if (starttime != null && endtime != null && collect_id != null) {
                                    mHandler = sendLogFile(starttime, endtime, collect_id);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                return;
                            }
                        } else if ("launch_unstablechat_in".equals(msgType)) {
                            // While the user is logging out, any invite is answered busy at once
                            // on this thread, not through the send worker.
                            if (!SipService.isWishCancel_()) {
                                Log.i("XXXX", "LAUNCH_UNSTABLECHAT_IN le");
                                // Every branch that ends below releases this lock before
                                // returning.
                                XmppConnectionManager.getInstance().cpulock();
                                // Invites from someone outside the contact list are answered busy.
                                if (ContacterManager.getInstance().getUserIncontacters(from) == null) {
                                    mSendMsgWorker.addHandler(new SendUnStableChatCtrlMsgHandler(getUnStableChatCtrlMessage(message.getBody(),
                                                from, ContacterManager.getInstance().getUserMe().getJID(),
                                                "launch_unstablechat_busy")));
                                    XmppConnectionManager.getInstance().cpuunlock();
                                    return;
                                }
                                // With no active temporary chat, the invite's body becomes the
                                // active session id.
                                if (NewUnStableChatManager.getIntance().getmActiveUnstableChatID() == null) {
                                    if (msgTime != null) {
                                        DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS ZZZ");
                                        try {
                                            Date timeStamp = format.parse(msgTime);
                                            //邀请已过期
                                            if (Math.abs(DateUtil.getRightTime() - timeStamp.getTime()) > 30000L) {
                                                Log.d("XXXX", "confuse........");
                                                mSendMsgWorker.addHandler(new SendUnStableChatCtrlMsgHandler(getUnStableChatCtrlMessage(message.getBody(),
                                                            from,
                                                            ContacterManager.getInstance().getUserMe().getJID(),
                                                            "launch_unstablechat_cancle")));
                                                XmppConnectionManager.getInstance().cpuunlock();
                                                return;
                                            }
                                        } catch (ParseException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    NewUnStableChatManager.getIntance()
                                                .setmActiveUnstableChatID(message.getBody());
                                    NewUnStableChatManager.getIntance().setmActiveUnstableChatJID(from);
                                    NewUnStableChatManager.getIntance()
                                                .setmInviteTime(System.currentTimeMillis());
                                    asimCroeServicesendUnStableChatStateBrocast("callstate_recvinvite",
                                                from, message.getBody());
                                    // The inviter is told this side is ringing only after the
                                    // session id, peer JID and invite time are stored and the UI
                                    // broadcast is sent.
                                    mSendMsgWorker.addHandler(new SendUnStableChatCtrlMsgHandler(getUnStableChatCtrlMessage(message.getBody(),
                                                from, ContacterManager.getInstance().getUserMe().getJID(),
                                                "launch_unstablechat_ring")));
                                } else if (!NewUnStableChatManager.getIntance().getmActiveUnstableChatID()
                                            .equals(message.getBody())) {
                                    // A second invite with a different id while one is active is
                                    // answered busy. A repeat of the active id gets no reply.
                                    mSendMsgWorker.addHandler(new SendUnStableChatCtrlMsgHandler(getUnStableChatCtrlMessage(message.getBody(),
                                                from, ContacterManager.getInstance().getUserMe().getJID(),
                                                "launch_unstablechat_busy")));
                                }
                            } else {
                                Log.i("AsimCoreService",
                                            "Hang UP an unstable call when user is going to logout");
                                Message msg = new Message(from, Message.Type.normal);
                                msg.setBody(message.getBody());
                                msg.setFrom(ContacterManager.getInstance().getUserMe().getJID());
                                msg.setProperty("message.prop.type", "message.prop.type.sys");
                                msg.setProperty("message.prop.sys.msgtype", "launch_unstablechat_busy");
                                msg.setProperty("message.prop.time",
                                            DateUtil.getFullDate(DateUtil.getRightTime()));
                                // Runs synchronously on the packet thread instead of through the
                                // send worker.
                                new SendUnStableChatCtrlMsgHandler(msg).execute();
                            }
                            XmppConnectionManager.getInstance().cpuunlock();
                            return;
                        } else if ("launch_unstablechat_cancle".equals(msgType)) {
                            String body = message.getBody();
                            // Cancels for a session other than the active one are only logged.
                            if (body.trim()
                                        .equals(NewUnStableChatManager.getIntance().getmActiveUnstableChatID())) {
                                XmppConnectionManager.getInstance().cpulock();
                                Log.i("AsimCoreService",
                                            "recv canncle :" + from + "has unstablecaht:"
                                            + NewUnStableChatManager.getIntance()
                                            .hasActiveUnstableChat(ContacterManager.getInstance().getUserMe()
                                            .getJID(), from) + "id :" + message.getBody() + "local id :"
                                            + NewUnStableChatManager.getIntance().getmActiveUnstableChatID());
                                // Cancel, ring, accept, destroy and busy all act only when the
                                // peer has an active chat with us and the body equals the active
                                // session id. Others are logged or ignored.
                                if (NewUnStableChatManager.getIntance()
                                            .hasActiveUnstableChat(ContacterManager.getInstance().getUserMe()
                                            .getJID(), from) && message.getBody() != null && message.getBody()
                                            .equals(NewUnStableChatManager.getIntance().getmActiveUnstableChatID())) {
                                    NewUnStableChatManager.getIntance().stopRing();
                                    // When we own the chat, a cancel means the peer refused.
                                    // Otherwise the peer withdrew the invite, and both the cancel
                                    // and the destroy states are broadcast.
                                    if (ContacterManager.getInstance().getUserMe().getJID()
                                                .equals(NewUnStableChatManager.getIntance()
                                                .getUnstableChatOwner(ContacterManager.getInstance().getUserMe()
                                                .getJID(), from))) {
                                        asimCroeServicesendUnStableChatStateBrocast("callstate_recvrefuse",
                                                    from, message.getBody());
                                    } else {
                                        asimCroeServicesendUnStableChatStateBrocast("callstate_recvcancle",
                                                    from, message.getBody());
                                        asimCroeServicesendUnStableChatStateBrocast("callstate_destroy",
                                                    from, message.getBody());
                                    }
                                    // Clearing the id frees the slot for the next invite.
                                    NewUnStableChatManager.getIntance().setmActiveUnstableChatID(null);
                                }
                                XmppConnectionManager.getInstance().cpuunlock();
                                return;
                            }
                            Log.e("AsimCoreService", "cancel session is not the current session");
                            Log.i("AsimCoreService",
                                        "currentId:"
                                        + NewUnStableChatManager.getIntance().getmActiveUnstableChatID()
                                        + "receiveId:" + body);
                            return;
                        } else if ("launch_unstablechat_ring".equals(msgType)) {
                            XmppConnectionManager.getInstance().cpulock();
                            Log.i("AsimCoreService",
                                        "recv ring :" + from + "has unstablecaht:"
                                        + NewUnStableChatManager.getIntance()
                                        .hasActiveUnstableChat(ContacterManager.getInstance().getUserMe().getJID(),
                                        from) + "id :" + message.getBody() + "local id :"
                                        + NewUnStableChatManager.getIntance().getmActiveUnstableChatID());
                            if (NewUnStableChatManager.getIntance()
                                        .hasActiveUnstableChat(ContacterManager.getInstance().getUserMe().getJID(),
                                        from) && message.getBody() != null && message.getBody()
                                        .equals(NewUnStableChatManager.getIntance().getmActiveUnstableChatID())) {
                                NewUnStableChatManager.getIntance().setRecvRingTime(System.currentTimeMillis());
                                // The ring time is always recorded, but the UI hears of the ring
                                // only while the invite has not timed out.
                                if (!NewUnStableChatManager.getIntance()
                                            .isInviteResponseOutTime(message.getBody())) {
                                    asimCroeServicesendUnStableChatStateBrocast("callstate_recvring",
                                                from, message.getBody());
                                }
                            }
                            XmppConnectionManager.getInstance().cpuunlock();
                            return;
                        } else if ("launch_unstablechat_accept".equals(msgType)) {
                            XmppConnectionManager.getInstance().cpulock();
                            Log.i("AsimCoreService",
                                        "recv accept :" + from + "has unstablecaht:"
                                        + NewUnStableChatManager.getIntance()
                                        .hasActiveUnstableChat(ContacterManager.getInstance().getUserMe().getJID(),
                                        from) + "id :" + message.getBody() + "local id :"
                                        + NewUnStableChatManager.getIntance().getmActiveUnstableChatID());
                            if (NewUnStableChatManager.getIntance()
                                        .hasActiveUnstableChat(ContacterManager.getInstance().getUserMe().getJID(),
                                        from) && message.getBody() != null && message.getBody()
                                        .equals(NewUnStableChatManager.getIntance().getmActiveUnstableChatID())) {
                                // Accepting marks the chat live and starts the heartbeat at once,
                                // before the UI is told.
                                NewUnStableChatManager.getIntance().setAccpeted(true);
                                NewUnStableChatManager.getIntance()
                                            .setmLastActiveMsgTime(System.currentTimeMillis());
                                unstablechat_heart_(ContacterManager.getInstance()
                                            .getUserMe().getJID(), from, message.getBody());
                                asimCroeServicesendUnStableChatStateBrocast("callstate_recvaccept",
                                            from, message.getBody());
                            }
                            XmppConnectionManager.getInstance().cpuunlock();
                        } else if ("destroy_unstatblechat_in".equals(msgType)) {
                            String body = message.getBody();
                            // A destroy for another session is dropped before the lock is taken.
                            if (!body.trim()
                                        .equals(NewUnStableChatManager.getIntance().getmActiveUnstableChatID())) {
                                Log.e("AsimCoreService", "destroy session is not the current session");
                                Log.i("AsimCoreService",
                                            "currentId:"
                                            + NewUnStableChatManager.getIntance().getmActiveUnstableChatID()
                                            + "receiveId:" + body);
                                return;
                            }
                            XmppConnectionManager.getInstance().cpulock();
                            Log.i("AsimCoreService",
                                        "UNSTABLECHAT id:"
                                        + NewUnStableChatManager.getIntance().getmActiveUnstableChatID());
                            if (NewUnStableChatManager.getIntance()
                                        .hasActiveUnstableChat(ContacterManager.getInstance().getUserMe().getJID(),
                                        from) && message.getBody() != null && message.getBody()
                                        .equals(NewUnStableChatManager.getIntance().getmActiveUnstableChatID())) {
                                Log.i("AsimCoreService", "destroy this :" + message.getBody());
                                // Teardown order: mark over, delete the messages and their
                                // notifications, refresh, then clear the last-active time and the
                                // id. The destroy broadcast goes last.
                                NewUnStableChatManager.getIntance().setIsOver(true);
                                NewUnStableChatManager.getIntance().deleteAllUnstableMessage();
                                NoticeManager.getInstance().clearUnstableMessageNotify();
                                EventBus.getDefault().post(new GlobalRefreshEvent(from, "unstable"));
                                NewUnStableChatManager.getIntance().setmLastActiveMsgTime(0L);
                                NewUnStableChatManager.getIntance().setmActiveUnstableChatID(null);
                                asimCroeServicesendUnStableChatStateBrocast("callstate_destroy",
                                            from, message.getBody());
                            }
                            XmppConnectionManager.getInstance().cpuunlock();
                        } else if ("launch_unstablechat_busy".equals(msgType)) {
                            XmppConnectionManager.getInstance().cpulock();
                            Log.i("AsimCoreService", "recv busy");
                            if (NewUnStableChatManager.getIntance()
                                        .hasActiveUnstableChat(ContacterManager.getInstance().getUserMe().getJID(),
                                        from) && message.getBody() != null && message.getBody()
                                        .equals(NewUnStableChatManager.getIntance().getmActiveUnstableChatID())) {
                                // A busy reply frees the slot before the UI is told.
                                NewUnStableChatManager.getIntance().setmActiveUnstableChatID(null);
                                asimCroeServicesendUnStableChatStateBrocast("callstate_recvbusy",
                                            from, message.getBody());
                            }
                            XmppConnectionManager.getInstance().cpuunlock();
                        } else if ("launch_unstablechat_config".equals(msgType)) {
                            // The peer's timer value and config time are stored before the
                            // comparison.
                            String settimer = (String) message.getProperty("message.unstable.destroytime");
                            Log.i("AsimCoreService", "recv timer set :" + settimer);
                            NewUnStableChatManager.getIntance().setmRecvConfigTime(msgTime);
                            NewUnStableChatManager.getIntance().setmRecvSetTime(settimer);
                            //双方都设置过时，以后设置的一方为准
                            if (NewUnStableChatManager.getIntance().getmRecvConfigTime() != null
                                        && NewUnStableChatManager.getIntance().getmSendConfigTime() != null) {
                                // The pattern must match both stored config times exactly. A
                                // ParseException is printed and leaves isSetTime unchanged from
                                // its last value.
                                DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS ZZZ");
                                try {
                                    Date timeStamp = format.parse(NewUnStableChatManager.getIntance()
                                                .getmRecvConfigTime());
                                    // The later of the two config times wins. If our own send time
                                    // is strictly later, our setting stands and isSetTime
                                    // suppresses the broadcast below. Example: peer "…10:00:01 000
                                    // +0800", ours "…10:00:02 000 +0800": the difference is 1000
                                    // ms, which is above 0, so ours wins. If the two times are
                                    // equal, the peer's setting wins.
                                    if (format.parse(NewUnStableChatManager.getIntance().getmSendConfigTime())
                                                .getTime() - timeStamp.getTime() > 0L) {
                                        Log.d("AsimCoreService",
                                                    "\u5bf9\u65b9\uff1a"
                                                    + NewUnStableChatManager.getIntance().getmRecvConfigTime()
                                                    + " \u5df1\u65b9\uff1a"
                                                    + NewUnStableChatManager.getIntance().getmSendConfigTime()
                                                    + " \u5df2\u5df1\u65b9\u4e3a\u51c6");
                                        isSetTime = true;
                                    } else {
                                        Log.d("AsimCoreService",
                                                    "\u5bf9\u65b9\uff1a"
                                                    + NewUnStableChatManager.getIntance().getmRecvConfigTime()
                                                    + " \u5df1\u65b9\uff1a"
                                                    + NewUnStableChatManager.getIntance().getmSendConfigTime()
                                                    + " \u5df2\u5bf9\u65b9\u4e3a\u51c6");
                                        isSetTime = false;
                                    }
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                            }
                            // The timer broadcast goes out only when the peer's setting wins or
                            // when only one side has set a time. When ours won, the flag is reset
                            // here, so it suppresses exactly one broadcast.
                            if (!isSetTime) {
                                Intent intent = new Intent(Constant.NEWUNSTABLE_CHAT_TIMER_SET);
                                sendBroadcast(intent);
                            } else {
                                isSetTime = false;
                            }
                        } else if ("unstablechat_heart".equals(msgType)) {
                            if (NewUnStableChatManager.getIntance()
                                        .hasActiveUnstableChat(ContacterManager.getInstance().getUserMe().getJID(),
                                        from) && message.getBody() != null && message.getBody()
                                        .equals(NewUnStableChatManager.getIntance().getmActiveUnstableChatID())) {
                                // Any matching heartbeat resets the missed-heartbeat count to 0.
                                NewUnStableChatManager.getIntance().setRecvHeart(true);
                                NewUnStableChatManager.getIntance().setRecvHeartCount(0);
                            }
                        } else {
                            Log.w("AsimCoreService", "recv single unknown ctrl message: " + msgType);
                        }
                    }
                    if (mHandler != null) {
                        mRecvMsgWorker.addHandler(mHandler);
                    }
                }
            } else {
                // Messages without a usable body or sender: ciphertext destroy commands and MUC
                // notices.
                String timestamp = (String) message
                            .getProperty("message.prop.timestamp");
                String ctrlMsgType = (String) message
                            .getProperty("message.prop.ctrl.msgtype");
                String message_time = (String) message
                            .getProperty("message.prop.time");
                if ("ciphertext_destroy".equals(ctrlMsgType)) {
                    if (timestamp == null) {
                        timestamp = "" + DateUtil.str2Long(message_time, "yyyy-MM-dd HH:mm:ss");
                    }
                    // The packet id and destroy time are passed on as they stand.
                    BaseHandler destroyHandler = new RecvCipherTextDestroyHandler(message.getPacketID(), timestamp, AsimCoreService.this.getApplicationContext());
                    if (destroyHandler != null) {
                        mRecvMsgWorker.addHandler(destroyHandler);
                    }
                } else {
                    //群相关系统消息：被踢出、群被解散等
                    MUCUser mucUser = (MUCUser) message
                                .getExtension("x",
                                            "http://jabber.org/protocol/muc#user");
                    if (mucUser != null) {
                        MUCUser.Item item = mucUser.getItem();
                        if (item == null) {
                            Log.w("AsimCoreService", "item is null");
                        } else {
                            String reason = item.getReason();
                            try {

                                // The item's reason is a JSON object whose "reason" field selects
                                // the action.
                                final JSONObject job = JSONObject
                                            .parseObject(reason);
                                final String reason2 = job
                                            .getString("reason");
                                long localVersionCode = GroupManager
                                            .getInstance()
                                            .getGroupListVersionCode();
                                // The room-list version on the item must be numeric.
                                final long serverVersionCode = Long
                                            .parseLong(item.getMucRoomListVersionCode());
                                Group aGroup = GroupManager
                                            .getInstance()
                                            .getGroupbySimplename(
                                                        from.split("@")[0]);
                                if (aGroup != null) {
                                    Log.i("AsimCoreService", "remote-v-c:" + serverVersionCode
                                                + ",local-v-c:"
                                                + localVersionCode);
                                }
                                // A server group-list version lower than the local one is stale
                                // and dropped. An equal version is accepted.
                                if (localVersionCode > serverVersionCode) {
                                    Log.w("AsimCoreService",
                                                "illegal version code,r-v-c:"
                                                            + serverVersionCode
                                                            + ",l-v-c:"
                                                            + localVersionCode);
                                    return;
                                }
                                //被踢出群
                                if ("kick"
                                            .equals(reason2)) {
                                    // Kick and removefriends_kick both go to the kicked handler
                                    // with the server list version.
                                    BaseHandler groupHandler = new GroupKickedHandler(from,
                                                job.getString("subject"),
                                                reason2, serverVersionCode);
                                    mRecvMsgWorker.addHandler(groupHandler);
                                //群被解散
                                } else if ("destory"
                                            .equals(reason2)) {
                                    // When the destroying actor starts with our user name, the
                                    // reason becomes "owner_destroy".
                                    String ownerFromHd = item.getActor();
                                    String destroyReason = reason2;
                                    if (ownerFromHd
                                                .startsWith(AppConfigManager
                                                .getInstance()
                                                .getUsername())) {
                                        destroyReason = "owner_destroy";
                                    }
                                    BaseHandler groupHandler = new GroupDestroyedHandler(
                                                from,
                                                job.getString("subject"),
                                                destroyReason,
                                                serverVersionCode);
                                    mRecvMsgWorker.addHandler(groupHandler);
                                } else if ("removefriends_destroy"
                                            .equals(reason2)) {
                                    BaseHandler groupHandler = new GroupDestroyedHandler(from,
                                                job.getString("subject"),
                                                reason2, serverVersionCode);
                                    mRecvMsgWorker.addHandler(groupHandler);
                                } else if ("quit_destroy"
                                            .equals(reason2)) {
                                } else if ("removefriends_kick"
                                            .equals(reason2)) {
                                    BaseHandler groupHandler = new GroupKickedHandler(from,
                                                job.getString("subject"),
                                                reason2, serverVersionCode);
                                    mRecvMsgWorker.addHandler(groupHandler);
                                }
                            } catch (com.alibaba.fastjson.JSONException e) {
                                e.printStackTrace();
                            }
                            // Logged for every MUC notice, including the handled ones.
                            Log.w("AsimCoreService", "recv single unknown ctrl message");
                        }
                    }
                    else {
                        try {
                            MUCRoomInfo roomInfo = (MUCRoomInfo) message
                                        .getExtension("x",
                                                    "http://jabber.org/protocol/muc#roomupdate");
                            if (roomInfo != null) {
                                org.json.JSONObject childRoomObj = roomInfo
                                            .getRoomInfo()
                                            .getRoomData();

                                String simpleName = "";
                                String description = "";
                                String nickName = "";
                                boolean des_null = false;
                                // description and subject are read together. If either is missing,
                                // an empty description object is used, and the subject stays empty
                                // if it was the one missing.
                                try {
                                    description = childRoomObj
                                                .getString("description");
                                    nickName = childRoomObj.getString("subject");
                                } catch (Exception e) {
                                    des_null = true;
                                    e.printStackTrace();
                                }
                                org.json.JSONObject descriptionObj = des_null ? new org.json.JSONObject()
                                            : new org.json.JSONObject(description);
                                simpleName = childRoomObj
                                            .getString("name");
                                String protoInfo = null;
                                try {
                                    protoInfo = childRoomObj
                                                .getString("protoinfo");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // The change set comes Base64 encoded as a protobuf in
                                // "protoinfo".
                                final Akeychat.MucRoomUpdatePresenceMessage p = Akeychat.MucRoomUpdatePresenceMessage
                                            .parseFrom(Base64
                                                        .decode(protoInfo));
                                Group g = GroupManager.getInstance()
                                            .getGroupbySimplename(simpleName);
                                if (g == null) {
                                    Log.w("AsimCoreService", "g is null");
                                } else {
                                    // Offline room updates are not applied. They only produce a
                                    // tips message when ownership passed to us from someone else.
                                    if (message
                                                .getExtension(
                                                            "x",
                                                            "jabber:x:delay") != null) {
                                        Log.w("AsimCoreService",
                                                    "is off-line message,ignore.Generate tips if it's transfer-Owner-operation to myself.");
                                        // The sender's resource is the user name of the member who
                                        // made the change.
                                        String myName = AppConfigManager
                                                    .getInstance().getUsername();
                                        String fromUserName = message.getFrom()
                                                    .split("/")[1];
                                        String oldOwner = g.getUserByName(
                                                    fromUserName).getName();
                                        if (p.hasOwner()) {
                                            String newOwner = p.getOwner();
                                            if (!newOwner.equals(oldOwner) && myName.equals(newOwner) && !myName.equals(oldOwner)) {
                                                GroupManager.getInstance().generateTransferGroupOnwerTipsMessage(oldOwner, g);
                                            }
                                            Log.i("AsimCoreService", "transfer-owner-off-line msg："
                                                        + "oldOwner:"
                                                        + oldOwner
                                                        + ",newOwner:"
                                                        + newOwner
                                                        + ",myName:" + myName);
                                        }
                                    } else {
                                        String resource = p.getResource();
                                        // Our own change echoed back to the device that made it is
                                        // ignored.
                                        if (g.isOwner(AppConfigManager
                                                    .getInstance().getUsername())
                                                    && AppConfigManager
                                                                .getInstance()
                                                                .getResource()
                                                                .equals(resource)) {
                                            Log.w("AsimCoreService",
                                                        "i'm group owner ignore this update message,"
                                                                    + "my-resource:"
                                                                    + AppConfigManager
                                                                                .getInstance()
                                                                                .getResource()
                                                                    + ",remote-res:"
                                                                    + resource);
                                            return;
                                        }

                                        final org.json.JSONObject finalDes = descriptionObj;
                                        final Group finalG = g;
                                        final String finalSimpleName = simpleName;
                                        final String subject = nickName;
                                        mRecvMsgWorker.addHandler(new BaseHandler() {
                                            public void execute() {
                                                if (finalG == null
                                                            || finalDes == null) {
                                                    Log.w("AsimCoreService",
                                                                "group is null ,simple name:"
                                                                            + finalSimpleName
                                                                            + ",des:"
                                                                            + finalDes);
                                                } else {
                                                    org.json.JSONArray modifySegment = new org.json.JSONArray();
                                                    long versionCode = p
                                                                .getVersioncode();
                                                    long rosterVersionCode = p
                                                                .getListversioncode();
                                                    Akeychat.MucRoomSetPropertiesRequest pp = p
                                                                .getUpdateFields();
                                                    Log.i("AsimCoreService",
                                                                "r-g-v-c:"
                                                                            + versionCode
                                                                            + ",list-v-c:"
                                                                            + rosterVersionCode
                                                                            + ",l-g-v-c:"
                                                                            + finalG.getmVersionCode());
                                                    // An older group version is dropped. An equal
                                                    // version still passes and its fields are applied in
                                                    // memory.
                                                    if (versionCode < finalG.getmVersionCode()) {
                                                        Log.w("AsimCoreService",
                                                                    "illegal version code ignore");
                                                        return;
                                                    }
                                                    // Each field present in the update is applied and
                                                    // its segment name listed for the database write.
                                                    // Setting akeyid also lists the search switch.
                                                    if (pp.hasAkeyid()) {
                                                        finalG.setAkeyId(pp
                                                                    .getAkeyid());
                                                        modifySegment
                                                                    .put("akeyid");
                                                        modifySegment
                                                                    .put("akeyidsearchswitch");
                                                    }
                                                    // The new owner is stored without its domain.
                                                    if (p.hasOwner()) {
                                                        String owner = p.getOwner();
                                                        if (owner.contains("@")) {
                                                            owner = owner.split("@")[0];
                                                        }
                                                        String fromUserName = message
                                                                    .getFrom()
                                                                    .split("/")[1];
                                                        User oldOWner = finalG
                                                                    .getUserByName(fromUserName);
                                                        modifySegment
                                                                    .put("owner");
                                                        finalG.setOwner(owner);
                                                        GroupManager
                                                                    .getInstance()
                                                                    .generateTransferGroupOnwerTipsMessage(
                                                                                fromUserName,
                                                                                finalG);
                                                        // Join requests are fetched again on every owner
                                                        // change.
                                                        int res = GroupManager
                                                                    .getInstance()
                                                                    .queryJoinGroupRequestFromServer();
                                                        if (res != 0) {
                                                            Log.w("AsimCoreService",
                                                                        "to be GroupOwner,query JoinGroupRequest failed");
                                                        }

                                                        EventBus.getDefault()
                                                                    .post(new TranslateGroupOwnerEvent(
                                                                                oldOWner.getName(),
                                                                                owner,
                                                                                finalG.getSimpleName(),
                                                                                "core-service-sys-else-br"));

                                                    }
                                                    if (pp.hasSubject()) {
                                                        if (subject != null
                                                                    && !"".equals(subject)) {
                                                            finalG.setNickName(subject);
                                                        }
                                                        // The subject from the update replaces the one from
                                                        // the room data.
                                                        finalG.setNickName(pp
                                                                    .getSubject());
                                                        modifySegment
                                                                    .put("subject");
                                                    }
                                                    if (pp.hasAvatarUrl()) {
                                                        finalG.setAvatarUrl(pp
                                                                    .getAvatarUrl());
                                                        modifySegment
                                                                    .put("avatarUrl");
                                                    }
                                                    if (pp.hasSecurity()) {
                                                        finalG
                                                                    .setSecurity(pp.getSecurity());
                                                        modifySegment
                                                                    .put("security");
                                                    }
                                                    if (pp.hasNews()) {
                                                        finalG.setNews(pp.getNews());
                                                        modifySegment.put("news");
                                                    }
                                                    if (pp.hasAkeyidsearch()) {
                                                        modifySegment
                                                                    .put("akeyidsearchswitch");
                                                        finalG.setAllowSearchByAkeyId(pp
                                                                    .getAkeyidsearch());
                                                    }
                                                    if (pp.hasOnlyAudio()) {
                                                        modifySegment
                                                                    .put("only_audio");
                                                        finalG.setOnlyAudio(pp
                                                                    .getOnlyAudio());
                                                    }
                                                    if (pp.hasOnlyOwnerVoice()) {
                                                        modifySegment
                                                                    .put("only_owner_voice");
                                                        finalG.setOnlyOwnerVoice(pp
                                                                    .getOnlyOwnerVoice());
                                                    }
                                                    if (pp.hasScreenshotPunish()) {
                                                        finalG.setScreenShotPunish(pp
                                                                    .getScreenshotPunish());
                                                        modifySegment
                                                                    .put("screenshot_punish");
                                                    }
                                                    if (pp.hasIsPublic()) {
                                                        modifySegment
                                                                    .put("public_group");
                                                        finalG.setPubilcGroup(pp
                                                                    .getIsPublic());
                                                    }
                                                    Log.i("AsimCoreService",
                                                                "local group ver code:"
                                                                            + finalG.getmVersionCode()
                                                                            + ",remote ver code:"
                                                                            + versionCode
                                                                            + ",list-v-c:"
                                                                            + rosterVersionCode);
                                                    // The database is written only when the remote
                                                    // version follows the local one directly. Example:
                                                    // local 5 and remote 6 save the group and list
                                                    // version 6. Remote 8, or an equal 5, leaves the
                                                    // fields set in memory and asks for a full list sync
                                                    // with rosterVersionCode instead.
                                                    if (finalG.getmVersionCode() == versionCode - 1) {
                                                        finalG.setmVersionCode(versionCode);
                                                        GroupManager
                                                                    .getInstance()
                                                                    .updateGroupBasicInfoToDB(
                                                                                finalG,
                                                                                modifySegment);
                                                        GroupManager
                                                                    .getInstance()
                                                                    .updateGroupsListSyncInfo(
                                                                                rosterVersionCode);
                                                    } else {
                                                        // The fields set above are not persisted on this
                                                        // path; the full sync is relied on to reconcile
                                                        // them.
                                                        GroupManager
                                                                    .getInstance()
                                                                    .syncGroupsListInfo(
                                                                                rosterVersionCode);
                                                        Log.w("AsimCoreService",
                                                                    "illegal ver-code-update-info,ignore");
                                                    }
                                                    ApplicationContext
                                                                .sendRefreshGroupInfoBrocast(finalG
                                                                            .getName());
                                                }

                                            }

                                        });
                                    }
                                }
                            } else {
                                // With no room-update extension, the packet is handled as a member
                                // alias change.
                                MUCMemberAliasUpdate muc = (MUCMemberAliasUpdate) message
                                            .getExtension(MUCMemberAliasUpdate.ELEMENT,
                                                        MUCMemberAliasUpdate.NAME_SPACE);
                                if (muc != null && from != null) {
                                    GroupManager.getInstance()
                                                .handleGroupMemberAliasUpdate(muc, from.split("@")[0]);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.w("AsimCoreService",
                                        "error group update g-message ignore,"
                                                    + message.toXML());
                        }

                    }
                }
            }
        }
    };

    /**
     * 群消息监听，接收到群消息后的处理
     */
    PacketListener pgroupListener = new PacketListener() {
        // Group messages. The "message.prop.with" property names the group; without it the packet
        // is dropped.
        public void processPacket(Packet packet) {
            final Message message = (Message) packet;
            final String msgId = message.getPacketID();
            final String uId = (String) message
                        .getProperty("message.prop.id");
            Log.d("AsimCoreService", "group packet: " + packet +
            "with :" + message.getProperty("message.prop.with") +
            "from ：" + message.getFrom());
            Log.d("AsimCoreService", "message type: " + message.getProperty("message.prop.type") + "type 2 :" + message.getProperty("message.prop.ctrl.msgtype"));
            Log.i("AsimCoreService", "get one group message,id:" + uId
                        + ",msg-id:" + msgId);
            BaseHandler mHandler = null;
            Log.i("AsimCoreService", "group listener" + message);
            final String with = (String) message
                        .getProperty("message.prop.with");
            if (with == null) {
                Log.w("AsimCoreService", "with is null return");
                return;
            }
            String myUserName = AppConfigManager.getInstance()
                        .getUsername();
            // Simple group name: the part before "@".
            final String groupName = with.split("@")[0];

            if (message == null || message.getBody() == null || message.getBody().equals("null")) {
            	Log.i("AsimCoreService", "group message listener out");
                return;
            }

            //发送者用户名及 JID
            final String fromUserName;
            final String groupMsgFrom;

            // The sender's user name is the resource of the room JID. Without a resource the
            // message is dropped.
            try {
            	 fromUserName = message.getFrom().split("/")[1];
    			 groupMsgFrom = StringUtil.getJidByName(fromUserName);
    		} catch (ArrayIndexOutOfBoundsException e) {
    			e.printStackTrace();
				return;
    		}

            //在本地群列表中查找目标群
            if (!GroupManager.getInstance()
                        .groupExistsInGroupmanagerBySimplename(groupName)) {
                Log.d("AsimCoreService", "recv message from unknown group " + with);
                return;
            }

            //自己发出的消息，作为服务器回执处理
            if (myUserName.equals(fromUserName)) {
                // A group message from our own user name is first turned into a server receipt
                // "<with>_<packetId>". This runs before the device check so that echoes of this
                // device's own sends still confirm delivery.
                ReceiveReceiptMessge recvMessage = new ReceiveReceiptMessge();
                String messageID = with + "_" + msgId;
                recvMessage.setMessageID(messageID);
                recvMessage
                            .setMessageType("message");
                String timestamp = (String) message
                            .getProperty("message.prop.timestamp");
                String seqNO = (String) message
                            .getProperty("message.prop.seqNo");
                recvMessage.setTimestamp(timestamp);
                Log.i("AsimCoreService",
                            "recv message from me ,id:" + messageID
                                        + ",timestamp:" + timestamp + ",seqno:"
                                        + seqNO);
                if (seqNO != null) {
                    recvMessage.setmSeqNO(Long.parseLong(seqNO));
                } else {
                    recvMessage.setmSeqNO(Long.parseLong("-1"));
                }
                mRecvRecpWorker.addMessage(recvMessage);
            }
            String messageFromDeviceResource = (String) message
                        .getProperty("message.prop.source_device");
            String myDeviceResource = AppConfigManager.getInstance()
                        .getResource();
            // Only the device that sent the message drops it. Messages our account sent from
            // another device fall through and are stored.
            if (myDeviceResource.equals(messageFromDeviceResource)) {
                Log.w("AsimCoreService",
                            "this message is from this device,ignore it");
                return;
            }

            //发送者须是群成员
            if (!GroupManager.getInstance().userIsInGroup(with, groupMsgFrom)) {
                // Members are checked by full JID.
                Log.d("AsimCoreService", "recv message from user " + groupMsgFrom + " is " +
                            "not in a group: " + with);
                return;
            }

            final String groupMsgWith = with;
            String tempMsgType = (String) message
                        .getProperty("message.prop.type");
            String ctrlMsgType = (String) message
                        .getProperty("message.prop.ctrl.msgtype");
            //处理群消息：普通/名片消息、文件消息、控制消息
          if ("message.prop.type.chat".equals(tempMsgType) || "card".equals(ctrlMsgType)) {
          	Log.i("AsimCoreService", "msgType in chat,:");
          	// Chat and card messages share one handler.
          	mHandler = doRecvGroupTxtOrCardMsg(groupMsgFrom, groupMsgWith, message);
          } else if (CtrlMessage.isAttachmentMsg(ctrlMsgType)) {
              mHandler = new RecvGroupFileMsgHandler(
                          context,
                          message,
                          new MessageRecvResultListener() {

                              @Override
                              public void onRecvResult(
                                          ChatMessage msgRecv) {
                                  // Checked again because this callback runs after the file
                                  // handler finishes, and the group can be removed in between.
                                  if (!GroupManager
                                              .getInstance()
                                              .groupExistsInGroupmanagerBySimplename(
                                                          groupName)) {
                                      Log.d("AsimCoreService",
                                                  "recv message from unknown group "
                                                              + msgRecv
                                                                          .getWith());
                                      return;
                                  }
                                  long newId = MessageManager
                                              .getInstance()
                                              .saveIMMessageWithoutSession(
                                                          msgRecv);
                                  msgRecv.setId("" + newId);
                                  NoticeManager.getInstance().dispathGroupMsg(groupMsgFrom, groupMsgWith, false);
                                  EventBus.getDefault()
                                              .post(new RefreshMessageEvent(
                                                          msgRecv, true, false));
                              }

                          });
          } else {
              Log.i("AsimCoreService", "msgType in not chat,:" + ctrlMsgType);
              //忽略密钥交换消息
              if ("sek_exchange".equals(ctrlMsgType)) {
                  // Key-exchange messages are not stored.
                  return;
              }
              //群消息远程删除
              else if ("remote_destroy".equals(ctrlMsgType)) {
                  // The body is the unique id of the message to destroy.
                  final String uniqueId = message.getBody();
                  Log.i("AsimCoreService", "recv remote destroy command for message unique id:" + uniqueId);
                  mRecvMsgWorker.addHandler(new BaseHandler() {
                      public void execute() {
                      	ChatMessage messagetemp = MessageManager.getInstance().getOneMessageByUniqueId(uniqueId);
                      	if (messagetemp != null) {
							// A hidden message gets no delete broadcast but is still processed.
							if (!"hide".equals(messagetemp.getStatus())) {
								Intent intent = new Intent(Constant.RECV_DESTROY_MSG_CMD_DEL_ACTION);
	                      		intent.putExtra("message.prop.type.chat", messagetemp);
	                      		sendBroadcast(intent);
							}
							// File messages stop a running download or delete the stored file,
							// limited to the user folder.
							if ("file".equals(messagetemp.getType())) {
                      			if (DownloadFileManager.getIntance().isDownloading(uniqueId)) {
                      				Log.i("AsimCoreService", "stopDownloadingFile");
                      				DownloadFileManager.getIntance().stopDownloadingFile(uniqueId);
								}
								else {
									Log.i("AsimCoreService", "deleteFile");
									deleteUserFile(messagetemp.getAttachment().getFilename());
								}
							}
						}
                      	//最多等待 2 秒让下载停止
                      	long starttime = System.currentTimeMillis();
                      	// Waits up to 2000 ms for the download stop flag to be set by others,
                      	// spinning without sleep. The flag is cleared afterwards whether or not it
                      	// was set.
                      	while (!AppConfigManager.getInstance().isIsstopdownloadover()) {
                      		if (System.currentTimeMillis() - starttime >= 2000) {
								break;
							}
						}
                      	// Cleared so the next destroy waits afresh.
                      	AppConfigManager.getInstance().setIsstopdownloadover(false);
                      	MessageManager.getInstance().deleteChatMessageAttachment(messagetemp);

                      	MessageManager.getInstance()
                                      .hideMessageByUniqueId(uniqueId);
                          NoticeManager.getInstance().dispathGroupMsg(groupMsgFrom, groupMsgWith, true);
                  		if (messagetemp == null || messagetemp.getUniqueId() == null || messagetemp.getUniqueId().length() <= 0) {
                  			if (messagetemp == null) {
                  				messagetemp = new ChatMessage();
							}
                  			messagetemp.setUniqueId(uniqueId);
                  			messagetemp.setWith((String) message
                                      .getProperty("message.prop.with"));
                  			mSendMsgWorker.addHandler(new GroupRemoteDestroyReceiptHandler(messagetemp, 1));
                  			return;
						}
                  		mSendMsgWorker.addHandler(new GroupRemoteDestroyReceiptHandler(messagetemp, 0));
                  		// Picks how the session unread count is lowered, depending on whether the
                  		// session has several messages and whether the destroyed one is the
                  		// current security message.
                  		if (!SessionManager.getInstance().ifMultMsg(messagetemp) || !SessionManager.getInstance().isCurrentMsgSecurity(messagetemp.getWith(), uniqueId)) {
                  			SessionManager.getInstance().updateSessionUnreadCountReducebyDefault(messagetemp.getWith(),
                  						messagetemp.getTimestamp(), uniqueId);
						}else{
							SessionManager.getInstance().updateSessionUnreadCountReduceOtherbyDefault(messagetemp.getWith(),
	                					messagetemp.getTimestamp(), uniqueId);
						}
						EventBus.getDefault().post(new RefreshMessageEvent(messagetemp, true));
                      }
                  });
                  return;

              } else if ("bulk_remote_destroy".equals(ctrlMsgType)) {
                  Log.i("AsimCoreService", "recv bulk remote destroy command for message group chat.");
                  // The group JID comes from the with property, not from the sender.
                  final String mGroupName = (String) message
                              .getProperty("message.prop.with");
                  JSONTokener jsonParser = new JSONTokener(message.getBody());
                  try {
                      org.json.JSONObject jsonObject = (org.json.JSONObject) jsonParser.nextValue();
                      mRecvMsgWorker.addHandler(new RecvGroupSessionDestroyHandler(jsonObject.getJSONArray("destroy_msgs_id_list_key"), groupMsgFrom, mGroupName));
                  } catch (JSONException e) {
                      e.printStackTrace();
                  }

              }
              //群会话远程删除
              else if ("room_remote_destroy".equals(ctrlMsgType)) {
            	  Log.i("AsimCoreService", "recv room remote destroy command for message group chat.");
                  // The group comes from the with property. The JSON body is parsed only when that
                  // name is missing.
                  String mOtherParty = groupName;
                  String mDestroyTime = (String) message
                              .getProperty("message.prop.timestamp");
                  try {
                      if (mOtherParty == null) {
                          JSONTokener jsonParser = new JSONTokener(message.getBody());
                          org.json.JSONObject jsonObject = (org.json.JSONObject) jsonParser
                                      .nextValue();
                          mOtherParty = jsonObject.getString("mucroom");
                      }
                      // Same time fallback as the single-chat destroys.
                      if (mDestroyTime == null) {
                          mDestroyTime = "" + DateUtil.str2Long((String) message
                                      .getProperty("message.prop.time"),
                                                  "yyyy-MM-dd HH:mm:ss");
                      }
                      mRecvMsgWorker.addHandler(new RecvGroupSessionDestroy4HomeHandler(groupMsgFrom, mOtherParty, mDestroyTime, message.getPacketID()));
                  } catch (JSONException e) {
                      e.printStackTrace();
                  }
              }
              else if ("translate_atten_msg".equals(ctrlMsgType)) {
                  Log.i("AsimCoreService", "recv command of translating general msg to attention message .");
                  // Our own conversion commands are not applied a second time.
                  if (myUserName.equals(fromUserName)) {
                      Log.w("AsimCoreService",
                                  "this translate_atten_msg is from me,ignore it");
                      return;
                  }
                  mRecvMsgWorker.addHandler(new BaseHandler() {
                      @Override
                      public void execute() {
                          // The message becomes an attention message before it is read back.
                          MessageManager.getInstance()
                                      .translateGeneralMsgAttention(uId, true);
                          ChatMessage m = MessageManager.getInstance()
                                      .getOneMessageByUniqueId(uId);
                          if (m != null) {
                              if ("hide".equals(m.getStatus())) {
                                  Log.w("AsimCoreService",
                                              "this message had delete,so don't update ui");
                                  return;
                              }
                              // A message already read becomes unread again and adds 1 to the
                              // session count.
                              if ("read".equals(m
                                          .getReadStatus())) {
                                  MessageManager
                                              .getInstance()
                                              .updateReadStatusByUniqueId(
                                                          uId,
                                                          "unread");
                                  SessionManager.getInstance()
                                              .updateSessionUnreadCountbyWith(
                                                          m.getWith(), 1, null);
                              }
                              ChatMessage n = SessionManager.getInstance()
                                          .getLastMessage(m.getWith());
                              // The session preview is updated only when this message is the
                              // session's last one.
                              if (m.getUniqueId().equals(n.getUniqueId())) {
                                  SessionManager
                                              .getInstance()
                                              .updateSessionUnreadCountbyDefaultAddCome(
                                                          m, "translate_atten_msg");
                              }
                              EventBus.getDefault().post(
                                          new RefreshMessageEvent(m, false, false));
                          }
                      }

                  });
              } else if ("screenshot".equals(ctrlMsgType) || "tips".equals(ctrlMsgType)) {
            	  //截图和提示类群控制消息
            	  mRecvMsgWorker.addHandler(new RecvGroupCtrlMsgHandler(
                          message,
                          context,
                          new MessageRecvResultListener() {

                              @Override
                              public void onRecvResult(
                                          ChatMessage msgRecv) {
                                  // Screenshot and tips notices already stored under the same
                                  // unique id are skipped.
                                  int ret = MessageManager
                                              .getInstance()
                                              .getMessageNumberByUniqueId(
                                                          msgRecv.getUniqueId());
                                  if (ret == 0) {
                                      long newId = MessageManager
                                                  .getInstance()
                                                  .saveIMMessage(msgRecv);
                                      msgRecv.setId("" + newId);
                                      NoticeManager.getInstance().dispathGroupMsg(groupMsgFrom, groupMsgWith, false);
                                      EventBus.getDefault()
                                                  .post(new RefreshMessageEvent(
                                                              msgRecv, true, false));
                                  }
                              }
                          }));
              }
          }

          if (mHandler != null) {
              mRecvMsgWorker.addHandler(mHandler);
          }
          Log.i("AsimCoreService", "group message listener out");
      }
    };

    /**
     * 群邀请监听，收到邀请后加入群
     */
    PacketListener invitationListener = new PacketListener() {
        // MUC invitations. The filter only passes packets with a muc#user extension.
        public void processPacket(Packet packet) {
            if (packet instanceof Message) {
                MUCUser mucUser = (MUCUser) packet.getExtension("x",
                            "http://jabber.org/protocol/muc#user");
                Message message = (Message) packet;
                // Error messages and packets without an invite are ignored.
                if (mucUser.getInvite() != null && message.getType() != Message.Type.error) {
                    String room = packet.getFrom();
                    String reason = mucUser.getInvite().getReason();
                    Log.i("AsimCoreService",
                                "group invite message received room : " + room
                                            + ",reason is :" + reason);
                    String timeStamp =  (String) message
                                .getProperty("message.prop.timestamp");
                    long timeTemp = -1;
                    // Same rule as the group events: up to 4 characters means no timestamp (-1).
                    if (timeStamp != null && timeStamp.length() > 4) {
                        timeTemp = Long.parseLong(timeStamp);
                    }
                    // The flag is true only when the reason is exactly "forwardmsg".
                    JoinGroupHandler joinGroupHandler = new JoinGroupHandler(room, "forwardmsg"
                                .equals(reason), timeTemp);
                    mRecvMsgWorker.addHandler(joinGroupHandler);
                }
            }
        }
    };

    private PacketFilter invitationFilter = new PacketExtensionFilter("x",
                "http://jabber.org/protocol/muc#user");

    /**
     * 好友订阅监听：加好友请求、同意、删除
     */
    private PacketListener userSubscribePresenceListener = new PacketListener() {

        @Override
        public void processPacket(final Packet packet) {
            // Friend requests and their results.
            Presence presence = (Presence) packet;
            final String from = packet.getFrom();
            Log.i("AsimCoreService", "new subcribe," + from);
            if (presence.getType().equals(Presence.Type.subscribe)) {
                Log.i("AsimCoreService", "receive subscribe packet from " + packet.getFrom());
                BaseHandler mHandler = new BaseHandler() {

                    @Override
                    public void execute() {
                        // A result of -1 puts the same handler back on the queue, with no limit on
                        // attempts.
                        if (userAddFriendRequest(packet) == -1) {
                            Log.w("AsimCoreService", "userAddFriendRequest add handler again");
                            mRecvMsgWorker.addHandler(this);
                        }
                    }

                };
                mRecvMsgWorker.addHandler(mHandler);

            } else {
                // Other presence types must carry the subscribe extension with a protobuf.
                SubscribeExtension subcribePacket = (SubscribeExtension) packet
                            .getExtension(SubscribeExtension.ELEMENT,
                                        SubscribeExtension.NAME_SPACE);
                final Akeychat.SubscribedMessage subscribedMessage = subcribePacket
                            .getSubscribedMessage();
                Akeychat.SubscribeType subcribetype = subscribedMessage.getType();
                String author = subscribedMessage.getAuthorizer();
                String subscriber = subscribedMessage.getSubscriber();
                //成为好友
                if (Akeychat.SubscribeType.Subscribed == subcribetype) {
                    // Whether we are the authorizer or the subscriber decides whose profile
                    // becomes the new friend.
                    Log.i("AsimCoreService",
                                "receive new-subscribed packet from " + from);
                    if (AppConfigManager.getInstance().getUsername()
                                .equals(author.split("@")[0])) {

                        Log.i("AsimCoreService", "i'm authorizer:" + author);
                        final long friendsVersionCode = subscribedMessage.getFriendsVersioncode();
                        Akeychat.UserPublicSyncResponse subcriberInfo = subscribedMessage.getSubscriberUserinfo();
                        final User u = ContacterManager.getInstance()
                                    .generateAFriend(subcriberInfo);
                        u.setRemarkNickName("");
                        // The friends-list version is recorded before the friend is added to
                        // memory and the database.
                        SyncManager.getSingleton().updateFriendsListSyncInfo(friendsVersionCode);
                        ContacterManager.getInstance()
                                    .addOneUserIntoContacters(u);
                        ContacterManager.getInstance()
                                    .saveOrUpdateUserInfoInDBWithWorker(u);
                        // Result code 2 marks us as the authorizer; code 1 marks us as the
                        // subscriber.
                        EventBus.getDefault().post(
                                    new AddUserResultEvent(u, AddUserResultEvent.AUTHORIZER));
                        // Stranger records, notices and the tips message are handled on the
                        // worker.
                        BaseHandler mHandler = new BaseHandler() {

                            @Override
                            public void execute() {
                                String name = u.getName();
                                ContacterManager.getInstance()
                                            .removeOneStrangerFromRam(name);
                                ContacterManager.getInstance()
                                            .deleteOneStrangerFromDB(name);
                                NoticeManager
                                            .getInstance()
                                            .updateAddFriendNotice(u.getJID(),
                                                        "add_request",
                                                        "complete");
                                AddFriendCompleteEvent event = new AddFriendCompleteEvent();
                                event.with = u.getJID();
                                EventBusUtils.sendEvent(event);
                                //生成提示消息
                                long time = DateUtil.getRightTime();
                                String content = context
                                            .getString(R.string.you_had_add_x)
                                            + u.getDisplayName()
                                            + context
                                                        .getString(R.string.x_as_your_friend);
                                MessageManager.getInstance()
                                            .generateOneTipsMessage(u.getJID(),
                                                        u.getJID(),
                                                        "single",
                                                        "recv_message",
                                                        time, content, false);
                            }

                        };
                        mRecvMsgWorker.addHandler(mHandler);
                    } else if (AppConfigManager.getInstance().getUsername()
                                .equals(subscriber.split("@")[0])) {
                        Log.i("AsimCoreService", "i'm subscriber:" + subscriber);

                        final long friendsVersionCode = subscribedMessage.getFriendsVersioncode();
                        Akeychat.UserPublicSyncResponse userInfo = subscribedMessage.getAuthorizerUserinfo();
                        final User u = ContacterManager.getInstance()
                                    .generateAFriend(userInfo);
                        u.setRemarkNickName("");
                        Log.i("AsimCoreService", "add one user:" + u + ",user hash:" + u.hashCode());
                        SyncManager.getSingleton().updateFriendsListSyncInfo(friendsVersionCode);
                        ContacterManager.getInstance()
                                    .addOneUserIntoContacters(u);
                        ContacterManager.getInstance()
                                    .saveOrUpdateUserInfoInDBWithWorker(u);

                        EventBus.getDefault().post(new AddUserResultEvent(u, AddUserResultEvent.SUBSCRIBER));
                        BaseHandler mHandler = new BaseHandler() {

                            @Override
                            public void execute() {
                                String name = u.getName();
                                ContacterManager.getInstance()
                                            .removeOneStrangerFromRam(name);
                                ContacterManager.getInstance()
                                            .deleteOneStrangerFromDB(name);
                                Log.i("AsimCoreService",
                                            "i'm subscriber,generate tips message.");
                                // -1 re-queues this handler; the tips message below is
                                // generated once, on the pass that confirms.
                                if (userAddFriendConfirm(subscribedMessage) == -1) {
                                    Log.w("AsimCoreService",
                                                "userAddFriendConfirm add handler again");
                                    mRecvMsgWorker.addHandler(this);
                                    return;
                                }
                                long time = ((AsimApplication) getApplication()).getRightTime();
                                String content = context
                                            .getString(R.string.you_had_add_x)
                                            + u.getDisplayName()
                                            + context
                                                        .getString(R.string.x_as_your_friend);
                                MessageManager.getInstance()
                                            .generateOneTipsMessage(u.getJID(),
                                                        u.getJID(),
                                                        "single",
                                                        "recv_message",
                                                        time, content, false);
                            }

                        };
                        mRecvMsgWorker.addHandler(mHandler);
                    }
                } else if (Akeychat.SubscribeType.UnSubscribed == subcribetype) {
                    Log.i("AsimCoreService",
                                "receive new-unsubscribe packet from " + from);

                    final long friendsVersionCode = subscribedMessage.getFriendsVersioncode();
                    // On unsubscribe the subscriber's profile names the friend to remove; the
                    // version is recorded before removal is queued.
                    Akeychat.UserPublicSyncResponse userInfo = subscribedMessage.getSubscriberUserinfo();
                    final User user = ContacterManager.getInstance()
                                .generateAFriend(userInfo);
                    user.setRemarkNickName("");
                    SyncManager.getSingleton().updateFriendsListSyncInfo(friendsVersionCode);
                    BaseHandler mHandler = new BaseHandler() {

                        @Override
                        public void execute() {
                            ContacterManager.getInstance()
                                        .safeDeleteAFriend(user);
                        }

                    };
                    mRecvMsgWorker.addHandler(mHandler);
                }

            }

        }

    };

    /**
     * 用户信息更新监听
     */
    private PacketListener userInfoChangedListener = new PacketListener() {

        @Override
        public void processPacket(Packet packet) {
            // The update comes Base64 encoded as a protobuf in "presence.prop.update.info";
            // without it nothing happens.
            Object objectInfo = ((Presence) packet)
                        .getProperty("presence.prop.update.info");
            if (objectInfo == null) {
                Log.w("AsimCoreService", "presence.prop.update.info is emtpy");
                return;
            } else {
                try {
                    String mResult = objectInfo.toString();
                    if (mResult != null) {
                        Akeychat.UserPublicPresenceMessage pb = Akeychat.UserPublicPresenceMessage
                                    .parseFrom(Base64.decode(mResult));
                        Log.i("AsimCoreService",
                                    "username :" + pb.getUsername()
                                                + ",uservercode:"
                                                + pb.getUserversioncode()
                                                + ",friendvercode:"
                                                + pb.getFriendsversioncode()
                                                + ",update_frield:"
                                                + pb.getUpdateFields());
                        // Our own user name selects the local profile; any other name must be a
                        // contact.
                        User oldContacter = userMename
                                    .equals(pb.getUsername()) ? ContacterManager
                                    .getInstance().getUserMe() : ContacterManager
                                    .getInstance().getContacterByUserName(
                                                pb.getUsername());
                        Log.i("AsimCoreService",
                                    "oldContacter version :"
                                                + oldContacter.getVersionCode());
                        if ("" + oldContacter.getVersionCode() == null) {
                            oldContacter.setVersionCode(0L);
                        }
                        // Only a strictly newer user version changes anything; equal or older
                        // presences are ignored.
                        if (oldContacter.getVersionCode() < pb
                                    .getUserversioncode()) {
                            boolean needSort = false;
                            Akeychat.UserPublicSetRequest request = pb
                                        .getUpdateFields();
                            // Only a nickname change asks the UI to rebuild the sort letters.
                            if (request.hasNickname()) {
                                needSort = true;
                                oldContacter.setNickName(request
                                            .getNickname());
                            }
                            if (request.hasSex()) {
                                Log.d("AsimCoreService", "new gender :"
                                            + request.getSex().name());
                                oldContacter.setGender(request.getSex()
                                            .toString());
                            }
                            if (request.hasRemark()) {
                                oldContacter.setRemark(request.getRemark());
                            }
                            if (request.hasRegion()) {
                                oldContacter.setRegion(request.getRegion());
                            }
                            if (request.hasPhotoThumbUrl()) {
                                oldContacter.setHeadImgThumb(request
                                            .getPhotoThumbUrl());
                            }
                            if (request.hasPhotoOriginalUrl()) {
                                oldContacter.setHeadImgOrignal(request
                                            .getPhotoOriginalUrl());
                            }
                            if (request.hasBindingId()) {
                                oldContacter.setBindingID(request
                                            .getBindingId());
                            }
                            if (request.hasPublicKey()) {
                                oldContacter.setPublicKey(request
                                            .getPublicKey());
                            }
                            if (request.hasAppPlt()) {
                                oldContacter.setmPlatform(request
                                            .getAppPlt().name());
                            }
                            if (request.hasAppVer()) {
                                oldContacter.setAppVer(request.getAppVer());
                            }
                            if (request.hasShowPhoneSwitch()) {
                                oldContacter.setShowPhoneSwitch("" + request
                                            .getShowPhoneSwitch());
                            }
                            if (request.hasAkeyid()) {
                                oldContacter.setAkeyId(request.getAkeyid());
                            }
                            if (request.hasPasscode()) {
                                oldContacter.setPasscodeSwitch(request
                                            .getPasscode());
                            }
                            if (request.hasScreenshotPunish()) {
                                oldContacter.setScreenShotPunish(request
                                            .getScreenshotPunish());
                            }
                            long friedsVerCode = pb
                                        .getFriendsversioncode();
                            //版本号连续时增量更新，否则全量同步
                            if (pb.getUserversioncode() - 1 == oldContacter
                                        .getVersionCode()) {
                                // Incremental update only when the user version is exactly one
                                // ahead. Example: local 3 and remote 4 save and post an event.
                                // Remote 6 applies the fields to the in-memory user but saves
                                // nothing and resyncs the whole friends list.
                                oldContacter.setVersionCode(pb
                                            .getUserversioncode());
                                ContacterManager.getInstance()
                                            .saveOrUpdateUserInfoInDBWithWorker(
                                                        oldContacter);
                                UserInfoChangedEvent event = new UserInfoChangedEvent(
                                            true, oldContacter);
                                SyncManager.getSingleton().updateFriendsListSyncInfo(friedsVerCode);
                                event.isNeedRefreshSortLetter = needSort;
                                EventBus.getDefault().post(event);
                            } else {
                                Log.i("AsimCoreService", "will sync all");
                                // Non-consecutive versions sync the whole friends list.
                                SyncManager.getSingleton().syncFriendsListInfo(friedsVerCode);
                            }
                        }
                    }
                } catch (InvalidProtocolBufferException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    };


    /**
     * 群成员出席监听：成员退出、被踢、被邀请加入
     */
    private PacketListener subscriptionPacketListener = new PacketListener() {
        @Override
        public void processPacket(Packet packet) {
            Presence presence = (Presence) packet;
            final String from = packet.getFrom();
            final String src_hd = AppConfigManager.getInstance().getResource();
            //NOTE:presence tips is in  presence.getStatus()
            Log.i("AsimCoreService", "presence message listener in," +
                        "presence:" + presence.toString() + ",presence ID:" + presence.getPacketID() +
                        ",tips:" + presence.getStatus());
            // Unavailable presences with a MUC item mean a member left, was kicked or was removed
            // with a friend.
            if (presence.getType().equals(Presence.Type.unavailable)) {
                try {
                    final MUCUser mucUser = (MUCUser) presence.getExtension("x", "http://jabber.org/protocol/muc#user");
                    if (mucUser != null) {
                        final MUCUser.Item item = mucUser.getItem();
                        final String reasonStr = item.getReason();
                        String jidRes = item.getJid();
                        // The presence comes from "room@host/nick"; both the full and the simple
                        // group name are derived.
                        final String groupName = from.split("/")[0];
                        final String simpleGroupName = groupName.split("@")[0];
                        if (jidRes == null) {
                            Log.w("AsimCoreService", "we need not deal this presence");
                            return;
                        }
                        // The member's bare JID; items without a JID are ignored.
                        final String jid = jidRes.split("/")[0];
                        // Other reasons are not acted on.
                        if ("quit".equals(reasonStr) || "kick".equals(reasonStr) || "removefriends".equals(reasonStr)) {
                            mRecvMsgWorker.addHandler(new BaseHandler() {

                                @Override
                                public void execute() {
                                    // Both version codes must be numeric; the worker's exception
                                    // handling covers failures.
                                    long versionCode = Long.parseLong(item.getVersionCode());
                                    long listVersionCode = Long.parseLong(item.getMucRoomListVersionCode());
                                    Group group = GroupManager.getInstance().getGroupbySimplename(simpleGroupName);
                                    Log.i("AsimCoreService", "asim-service-kick-or-quit-remote ver-code:" + versionCode + ",list-ver-code:" + listVersionCode + ",local-ver-code:" + group.getmVersionCode() + ",g-onwer:" + group.getOwner());
                                    String res = null;
                                    // The actor's resource is the device that made the change; it
                                    // stays null without one.
                                    if (item.getActor().contains("/")) {
                                        res = item.getActor().split("/")[1];
                                    }
                                    // We left from this device by request, so the presence needs
                                    // no action.
                                    if (userMename.equals(jid.split("@")[0]) && src_hd.equals(res) && "quit".equals(reasonStr)) {
                                        //it's me quit in this device with iq messageType:quit,do nothing
                                        Log.w("AsimCoreService", "i quit this group by iq-request,ignore this presence");
                                    } else if (userMename.equals(group.getOwner()) && src_hd.equals(res) && "kick".equals(reasonStr)) {
                                        Log.w("AsimCoreService", "i'm owner ignore this kick event");
                                    } else if ("kick".equals(reasonStr) && userMename.equals(jid.split("@")[0])
                                                || "quit".equals(reasonStr) && userMename.equals(jid.split("@")[0]) && !src_hd.equals(res)) {
                                        //owner kick me or I quit from other device
                                        Log.w("AsimCoreService", "owner kick me or I quit this group from other device");
                                        // We were kicked, or we left from another device: the
                                        // group is removed locally through the kicked handler.
                                        BaseHandler kickedHandler = new GroupKickedHandler(
                                                groupName,
                                                group.getNickName(),
                                                reasonStr, listVersionCode);
                                        mRecvMsgWorker.addHandler(kickedHandler);
                                    } else {
                                        //其他成员退出或被移出
                                        ConcurrentHashMap<String, GroupUser> members = group
                                                .getMemberMap();
                                        // Another member left: a tips message is stored, their
                                        // messages hidden, and they are removed from the member
                                        // map.
                                        GroupUser groupUser = group.getMemberByJID(jid);
                                        final long time = DateUtil.getRightTime();
                                        String content = null;
                                        if ("kick".equals(reasonStr) || "removefriends".equals(reasonStr)) {
                                            content = StringUtil.generateGroupTipsContent(R.string.x_removed_group, groupName, jid);
                                        } else if ("quit".equals(reasonStr)) {
                                            content = StringUtil.generateGroupTipsContent(R.string.x_quit_group, groupName, jid);
                                        }
                                        MessageManager.getInstance().generateOneTipsMessage(
                                                StringUtil.getJidByName(group.getOwner()),
                                                groupName,
                                                "group",
                                                "recv_message", time, content, false);
                                        MessageManager.getInstance().hideAllMessagesByGroupAndMember(groupName, jid);
                                        members.remove(groupUser.getName());
                                        // Same version rule as group info: local 9 and remote 10
                                        // save the member list. Any gap triggers a full groups
                                        // list sync, but the member has already been removed from
                                        // the in-memory map.
                                        if (versionCode - 1 == group.getmVersionCode()) {
                                            group.setmVersionCode(versionCode);
                                            GroupManager.getInstance().updateGroupMembersInfoInDB(group);
                                            GroupManager.getInstance().updateGroupsListSyncInfo(listVersionCode);
                                        } else {
                                            GroupManager.getInstance().syncGroupsListInfo(listVersionCode);
                                        }
                                        Log.i("AsimCoreService", "user: " + jid + " quit or be kicked from group:" + from);
                                        NoticeManager.getInstance().clearGroupAtMessageNotify(groupName, jid.split("@")[0]);
                                        EventBus.getDefault().post(new KickMemberEvent(jid.split("@")[0], groupName.split("@")[0]));
                                        ApplicationContext.sendRefreshGroupInfoBrocast(null);
                                        ApplicationContext.sendRefreshGroupListBrocast();
                                        ApplicationContext.sendRefreshMsgBrocast();
                                    }
                                }
                            });
                        }
                        // Logged for every unavailable presence with a MUC item.
                        Log.w("AsimCoreService", "recv single unknown in presence");
                    } else {
                        Log.w("AsimCoreService", "recv single unknown in presence,item is null.");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
            } else {
                try {
                    final MUCUser mucUser = (MUCUser) presence.getExtension("x",
                                "http://jabber.org/protocol/muc#user");
                    // Available presences without MUC data are ignored.
                    if (mucUser == null) {
                        Log.w("AsimCoreService","some presence ignore");
                        return;
                    }
                    final MUCUser.Item item = mucUser.getItem();
                    String jidRes = item.getJid();
                    final String role = item.getRole();
                    final String groupName = from.split("/")[0];
                    final String simpleGroupName = groupName.split("@")[0];
                    if (jidRes == null) {
                        Log.w("AsimCoreService", "we need not deal this presence");
                        return;
                    }
                    final String jid = jidRes.split("/")[0];
                    // Our own join presence is ignored.
                    if (jid.split("@")[0].equals(userMename)) {
                        Log.w("AsimCoreService", "it's me do nothing");
                        return;
                    }
                    // Only moderator-role presences count as a new member joining.
                    if ("moderator".equals(role)) {
                        mRecvMsgWorker.addHandler(new BaseHandler() {
                            public void execute() {
                                Group g = GroupManager.getInstance()
                                            .getGroupbySimplename(simpleGroupName);
                                String gVer = item.getVersionCode();
                                // Without a group version the presence is ignored.
                                if (gVer == null) {
                                    Log.w("AsimCoreService",
                                                "group version code is null," +
                                                            "can't recognize ignore this presence");
                                } else {
                                    long versionCode = Long.parseLong(gVer);
                                    long listVersionCode = Long.parseLong(item.getMucRoomListVersionCode());
                                    Log.i("AsimCoreService", "local group ver-code:" + g.getmVersionCode() + "," +
                                                "remote-ver-code:" + versionCode + ",list-ver:" +
                                                listVersionCode);
                                    // Invites sent by us as owner from this device were already
                                    // applied locally.
                                    if (userMename.equals(g.getOwner()) && item.getActor().split("/")[1].equals(src_hd)) {
                                        Log.w("AsimCoreService", "i invite some guy into group ignore");
                                    } else if (GroupManager.getInstance().isMemberInGroupByName(jid.split("@")[0], simpleGroupName)) {
                                        Log.w("AsimCoreService", "member had in group do nothing");
                                    } else {
                                        boolean needUpdateG = true;
                                        ConcurrentHashMap<String, GroupUser> members = g
                                                    .getMemberMap();
                                        User u = ContacterManager
                                                    .getInstance()
                                                    .getUserInfoByName(
                                                                jid.split("@")[0], true,
                                                                false);
                                        if (u == null) {
                                            Log.w("AsimCoreService",
                                                        "get user is null update group memnber " +
                                                                    "failed after owner invite " +
                                                                    "one memebr");
                                        } else {
                                            GroupUser groupUser = new GroupUser(u);
                                            groupUser.refreshPY();
                                            long rightTime = ((AsimApplication) getApplication()).getRightTime();
                                            String memberName = u.getName();
                                            members.put(memberName, groupUser);
                                            String content;
                                            // The tips text depends on whether the member had a
                                            // pending join request.
                                            if (NoticeManager
                                                        .getInstance()
                                                        .isSomebodyRequestJoinTheGroup(
                                                                    groupName,
                                                                    memberName)) {
                                                content = StringUtil.getStringFromResource(R.string.me) + " "
                                                            + StringUtil.getStringFromResource(R.string.you_allow_x) + " "
                                                            + u.getDisplayName() + " "
                                                            + StringUtil.getStringFromResource(R.string.x_join_group);
                                            } else {
                                                content = StringUtil.generateGroupTipsContent(R.string.x_enjoin_group, groupName, jid);
                                            }
                                            MessageManager.getInstance()
                                                        .generateOneTipsMessage(
                                                                    StringUtil.getJidByName(g.getOwner()),
                                                                    groupName,
                                                                    "group",
                                                                    "recv_message",
                                                                    rightTime,
                                                                    content,false);
                                            // With a consecutive version the group and the list
                                            // version are both saved. Otherwise needUpdateG, which
                                            // is always true here, still writes the new member
                                            // list before the full list sync.
                                            if (versionCode - 1 == g.getmVersionCode()) {
                                                g.setmVersionCode(versionCode);
                                                GroupManager.getInstance().updateGroupMembersInfoInDB(g);
                                                GroupManager.getInstance().updateGroupsListSyncInfo(listVersionCode);
                                            } else {
                                                if (needUpdateG) {
                                                    GroupManager.getInstance().updateGroupMembersInfoInDB(g);
                                                }
                                                GroupManager.getInstance().syncGroupsListInfo(listVersionCode);
                                            }
                                            Log.i("AsimCoreService", "user: " + jid
                                                        + " recv invition from gorup:" + from);
                                            ApplicationContext.sendRefreshGroupInfoBrocast(null);
                                            ApplicationContext.sendRefreshGroupListBrocast();
                                        }
                                    }
                                }
                            }

                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("AsimCoreService", "presence type is available ,err happen");
                }
            }
            Log.i("AsimCoreService", "presence message listener out");
        }
    };



    private BroadcastReceiver mAsimCoreServiceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            BaseHandler hdlr = null;
            // A null intent maps to the text "null", which matches no action.
            String action = "null";
            if (intent != null) {
                action = intent.getAction();
            }
            Log.i("AsimCoreService", "mAsimCoreServiceReceiver rev action:" + action
                        + ",main thread name:"
                        + Thread.currentThread().getName());
            if (reConnExecutor == null) {
                reConnExecutor = Executors.newSingleThreadExecutor();
            }

            //启动登录
            if (Constant.STARTLOGIN_ACTION.equals(action)) {
                // Logs in only when the network is physically available; otherwise a toast is
                // shown and re-login stops.
                if (AkeyChatUtils.isNetWorkAvaiableInPhysical()) {
                    asimcoreServiceLogin(false);
                } else {
                    asimCroeServiceShowToast(R.string.check_connection, Toast.LENGTH_LONG);
                    context.sendBroadcast(new Intent("stop_relogin_action"));
                }

            //自动重登
            } else if (RESTARTLOGIN_ACTION.equals(action)) {
                // The flag passed as true marks this as an automatic re-login.
                asimcoreServiceLogin(true);
            } else if (Constant.RECV_STOP_SERVICE.equals(action)) {
                // This stop was asked for, so restarting is turned off. A missing kill extra
                // defaults to true.
                needRestartMyself = false;
                needClearName = intent.getBooleanExtra("stop_service_need_clear_username", false);
                needClearPwd = intent.getBooleanExtra("stop_service_need_clear_pwd", false);
                needClearData = intent.getBooleanExtra("stop_service_need_clear_data", false);
                mNeedKillProcess = intent.getBooleanExtra("need_kill_process", true);
                stopSelf();

            //网络变化回调
            } else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)
                    || action.equals(Constant.NET_RECONNECT_ACTION)) {
            	//校正网络时间
                if (!DateUtil.isInternetTimeRight()) {
                    new GetInternetTime() {
                        @Override
                        protected void onPostExecute(Object[] params) {
                            final long internetTime = (Long) params[0];
                            final long lastTime = (Long) params[1];
                            long result = 0;
                            if (0 != internetTime) {
                                // Corrects for the time spent fetching. Example: internetTime 1
                                // 000 000 fetched at lastTime 500 000 and now 503 000 gives 1 003
                                // 000. A failed fetch (internetTime 0) stores 0.
                                result = internetTime + (System.currentTimeMillis() - lastTime);
                            }
                            DateUtil.setInternetTime(result);
                        }
                    }.execute(new Void[0]);
                }

                //数据尚未初始化完成
                if (!AppConfigManager.getInstance().isComplete() || !AppConfigManager.getInstance().isContactersComplete()) {
                    // Before local data is complete, only the status broadcast goes out.
                    Log.d("AsimCoreService", "not init Complete-in-connectity-changed.");
                    asimCroeServicesendBrocast(AsimCoreService.ASIMCORESERVICE_IMRIGHT_ACTION);
                    return;
                }
                // Network changes are ignored while a login runs.
                if (XmppConnectionManager.getInstance().isDoLogin()) {
                    Log.i("AsimCoreService", "IS doing login");
                    return;
                }

                XMPPConnection connection = mXmppManager.getConnection();
                connectivityManager = (ConnectivityManager) context
                            .getSystemService(Context.CONNECTIVITY_SERVICE);
                info = connectivityManager.getActiveNetworkInfo();

                // Network available: a live connection gets its listeners; a lost one is
                // reconnected unless a reconnect is already under way.
                if (info != null && info.isAvailable()) {
                    mWifiAvailableTime = System.currentTimeMillis();
                    Log.i("AsimCoreService",
                                "receive network connecty changed, avaliable");
                    Log.i("AsimCoreService",
                                "network connection available.  connection is : "
                                            + (connection == null ? "null" : "not null"));
                    if (connection != null && connection.isConnected()) {
                        Log.d("AsimCoreService", "network connection is ok");
                        // With listeners already set, only the MUC invite listener is added again.
                        if (isinitChatListener) {
                            addMucInviteListener(connection);
                        } else {
                            initChatListener();
                        }
                    } else {
                        //连接断开时重连
                        if (!mXmppManager.getmStatus().equals("xmpp.connecting")) {
                            Log.d("AsimCoreService",
                                        "network connection disconnected,reconnect");
                            AppConfigManager.getInstance().setOnline(false);
                            startReconnect("network_accessibility_reconnect");
                        }

                    }
                } else {
                    Log.d("AsimCoreService",
                                "network connection is lost,should not start reconnect");
                    // Losing the network marks us offline and every group unjoined, but does not
                    // reconnect.
                    mWifiUnavailableTime = System.currentTimeMillis();

                    AppConfigManager.getInstance().setOnline(false);
                    setGroupUnjoined();

                }
            }
            else if (Constant.ACTION_RECONNECT_STATE.equals(action)) {
                boolean ignorethisRcv = XmppConnectionManager.getInstance()
                            .isDoLogin();
                Log.i("AsimCoreService", "ignorethisRcv:" + ignorethisRcv);
                String statusStr = intent.getStringExtra("reconnect_state");
                Log.i("AsimCoreService", "receive reconnection action,status:"
                            + statusStr);
                // Reconnection states come from the connection manager in "reconnect_state".
                if (statusStr.equals("xmpp.disconnected")) {
                    // Sends wait for the link to return before the CPU lock is taken.
                    MessageReliabilityWorker.getInstance().waitingForOnline();
                    // The CPU lock is taken on disconnect and connecting. It is released only in
                    // the connected branch below.
                    XmppConnectionManager.getInstance().cpulock();
                    Log.i("AsimCoreService", "disconn succ, uninit chat listener,and roster listener");

                    //登录过程中断开：取消登录任务并重新登录
                    if (ignorethisRcv) {
                        Log.i("AsimCoreService", "ignorethisRcv :" + ignorethisRcv
                                    + "when I logon,Xmpp disconnected, " +
                                    "need cancle the login task end relogin");
                        if (mAsimCoreServiceexecutorFuture != null) {
                            mAsimCoreServiceexecutorFuture.cancel(true);
                            AppConfigManager.getInstance().getServer()
                                        .setEffective(false);
                            XmppConnectionManager.getInstance().setIsDoLogin(false);
                            // Login was in progress when the link dropped: the login task is
                            // cancelled with interruption, the server is marked not effective and
                            // doLogin is cleared. Only then is the error broadcast posted.
                            mAsimCoreServiceHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    asimCroeServicesendBrocast(Constant.CORESERVICE_LOGIN_ERROR_SERVER_UNAVAILABLE_WITHLOCALDATA);
                                }
                            });
                            // Login is retried by broadcasting RESTARTLOGIN_ACTION 3000 ms later.
                            asimCoreServicePostRunner(new Runnable() {
                                @Override
                                public void run() {
                                    asimCroeServicesendBrocast(RESTARTLOGIN_ACTION);
                                }
                            }, 3000L);
                        }
                        // Returns even when there was no login future to cancel, so listeners are
                        // not removed on this path.
                        return;
                    }
                    if (isinitRoster) {
                        unInitRoster();
                    }
                    if (isinitChatListener) {
                        removeChatListener();
                    }
                    // SIP hears of the disconnect only after the listeners are removed.
                    asimCroeServicesendBrocast("com.view.asim.sip.service.CONNECT_CHANGED");
                } else if (statusStr.equals("xmpp.connected")) {
                    if (!isinitChatListener) {
                        initChatListener();
                    } else {
                        addMucInviteListener(XmppConnectionManager.getInstance()
                                    .getConnection());
                    }

                    // Releases the lock taken on the disconnected or connecting state.
                    XmppConnectionManager.getInstance().cpuunlock();
                    Log.i("ContacterManager", "CONNECTED 2");
                    if (!TextUtils.isEmpty(AppConfigManager.getInstance().getUsername())
                                && XmppConnectionManager.getInstance().getConnection() != null
                                && XmppConnectionManager.getInstance().getConnection()
                                .isAuthenticated()) {
                        // SIP starts 5000 ms after connect and only when a user name is set and
                        // the connection is authenticated.
                        mAsimCoreServiceHandler.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                startSip(context);
                            }
                        }, 5000L);
                    } else {
                        Log.i("AsimCoreService", "userme not init;so do not start sip");
                    }
                    // After connect, a pending log upload handler may be queued and a failed
                    // upload notice resent on its own thread.
                    hdlr = checkNeedUplodLog();
                    if (AppConfigManager.getInstance()
                                .getReSendCollectLogNotice() != null) {
                        new Thread(
                                    new NoticeServerLogUploadOk(
                                                AppConfigManager.getInstance()
                                                            .getReSendCollectLogNotice()))
                                    .start();
                    }
                } else if (statusStr
                            .equals("xmpp.connecting")) {
                    // Connecting: the same offline steps as a disconnect, followed by a reconnect.
                    Log.i("AsimCoreService", "rcv connecting");
                    MessageReliabilityWorker.getInstance().waitingForOnline();
                    XmppConnectionManager.getInstance().cpulock();
                    setGroupUnjoined();
                    AppConfigManager.getInstance().setOnline(false);
                    Log.i("AsimCoreService", "start ConnThread; reconn");
                    startReconnect("xmpp_reconnect");
                }

            } else if (action.equals(Constant.AKEY_STATUS_UPDATE) || action.equals(ABKeySettingActivity.ACTION_UPDATE_BINDED_INIT)) {
            	String onOff = AKeyManager.getInstance().getSecMode();
            	// The decryption pass runs only with a bound key attached and our profile loaded.
            	if (AKeyManager.getInstance().getAttachedBindingAKey() != null && ContacterManager.getInstance().getUserMe() != null)
                {
    				Log.i("AsimCoreService", "now binding akey attached, start batch decryption task.");
                	BaseHandler hdlr1 = new RawEncrMessageDecryptionHandler(context);
                	mRecvMsgWorker.addHandler(hdlr1);
    			}
            	// Any mode other than "stop" queues the key running handler.
            	if (!"stop".equals(onOff)) {
            		hdlr = new AKeyRunningHandler();
				}

            } else if (action.equals(Constant.READ_RECEIPTS_ACTION)) {
                // Read receipts go out only when the privacy switch is on.
                if (!AppConfigManager.getInstance()
                            .getPrivacyRecvAndReadSwitch()) {
                    Log.w("AsimCoreService",
                                "switch is off,do not send read receipts");
                    return;
                }
                String to = intent.getStringExtra("immessage.receipts.key.peer");
                String chatType = intent.getStringExtra("message.prop.type.chat");
                ArrayList<String> arrayList = intent.getStringArrayListExtra("immessage.receipts.key.messages");
                // Chat types other than single, unstable and group get no handler.
                if ("single".equals(chatType)) {
                    hdlr = new MessageReadReceiptsHandler(to, arrayList);
                } else if ("unstable".equals(chatType)) {
                    hdlr = new UnstableMessageReadReceiptsHandler(to,
                                arrayList);
                } else if ("group".equals(chatType)) {
                	Log.d("AsimCoreService", "recv group chat read receipt action.");
                    hdlr = new GroupMessageReadReceiptsHandler(arrayList);
                } else {
                    Log.w("AsimCoreService","unknow messge type want to send read receipt.");
                }
            } else if (action.equals(Constant.REMOTE_DESTROY_ACTION)) {
                final ChatMessage msg = (ChatMessage) intent
                            .getParcelableExtra("immessage.remotedestroy.key.message");
                // Single and temporary chats share one remote-destroy handler; groups use their
                // own.
                if (msg.getChatType().equals("single")
                            || msg.getChatType().equals("unstable")) {
                	Log.i("AsimCoreService", "send remote destroy");
                    hdlr = new RemoteDestroyMessageHandler(msg);
                } else if (msg.getChatType().equals("group")) {
                    hdlr = new GroupRemoteDestroyMessageHandler(msg);
                }
            } else if (Constant.REMOTE_DESTROYUNSTABLECHAT_ACTION.equals(action)) {
	               Log.i("AsimCoreService", "recv remote des unstable chat:" + action);
	               String destroy_jid = intent.getStringExtra("aim_user");
	               String owner = intent.getStringExtra("unstable.key");
	               String toJid = intent.getStringExtra("to");
	               hdlr = new RemoteDestroyUnStableChatHandler(destroy_jid, owner, toJid);
            } else if (action.equals(Constant.DESTROY_RECEIPTS_ACTION)) {
            	// Burn receipts go out only when the privacy destroy switch is on.
            	if (!AppConfigManager.getInstance()
            			.getPrivacyDestroySwitch()) {
            		Log.w("AsimCoreService","switch is off,do not send burn receipts");
            		return;
            	}
                final ChatMessage msg = (ChatMessage) intent.getParcelableExtra("immessage.receipts.key.message");
                if ("single".equals(msg.getChatType())
                            || "unstable".equals(msg.getChatType())) {
                    hdlr = new MessageDestroyReceiptsHandler(msg);
                } else if ("group".equals(msg.getChatType())) {
                    Log.w("AsimCoreService", "group chat messge burn,msg id:" + msg.toString());
                    hdlr = new GroupMessageBurnReceiptsHandler(msg);
                }
            } else if (action.equals(Constant.SEND_FILE_ACTION)) {

                ChatMessage msg = (ChatMessage) intent
                            .getParcelableExtra("immessage.sendfile.key.message");
                XMPPConnection connection = XmppConnectionManager.getInstance().getConnection();
                // Offline: the message is shown as failed, but the send handler is still created
                // and queued.
                if (connection == null || !connection.isAuthenticated()) {
                    msg.setStatus("error");
                    EventBus.getDefault().post(new RefreshMessageEvent(msg, false, false));
                }
                boolean isWaitingForOnline = intent
                            .getBooleanExtra(
                                        "immessage.sendmessage.waitforreconnect",
                                        false);
                boolean isError = intent.getBooleanExtra(
                                    "immessage.sendmessage.iserror", false);
                  Log.d("AsimCoreService", "send file action in single chat");
                  // Sending during a temporary chat counts as activity.
                  if (NewUnStableChatManager.getIntance()
                              .getmActiveUnstableChatID() != null) {
                      NewUnStableChatManager.getIntance()
                                  .setmLastActiveMsgTime(System.currentTimeMillis());
                  }
                // Group files are sent on their own GroupThread instead of the send worker.
                if (!msg.getChatType().equals("single") && !msg.getChatType().equals("unstable")){
                	BaseHandler groupHandler = new SendGroupFileMsgHandler(context, isWaitingForOnline, isError, msg,
                            new FileSentResultListener() {

                                @Override
                                public void onSentResult(ChatMessage msgSent) {
                                    if (msgSent != null) {
                                        // A group that cannot take files has the message row
                                        // removed; other results are saved, and errors refresh the
                                        // UI.
                                        if (!"error_not_support_sendfile"
                                                    .equals(msgSent.getStatus())) {
                                            MessageManager.getInstance().updateIMMessage(msgSent);
                                            if ("error"
                                                        .equals(msgSent.getStatus())) {
                                                EventBus.getDefault()
                                                            .post(new RefreshMessageEvent(
                                                                        msgSent, false, false));
                                            }
                                        } else {
                                            MessageManager.getInstance().delChatHisById(
                                                        msgSent.getId());
                                        }
                                    }
                                }

                                @Override
                                public void onSentProgress(long progress, long total) {
                                }

                            }, XmppConnectionManager.getInstance().getConnection(), msg.getWith());
                    new GroupThread(msg.getWith(), groupHandler).start();
				} else {
					hdlr = new SendFileMsgHandler(context,
	                        isWaitingForOnline, isError, msg,
	                        new FileSentResultListener() {

	                            @Override
	                            public void onSentResult(
	                                        ChatMessage msgSent) {
	                            	 Log.d("AsimCoreService", "send file result in single chat");
	                                if (msgSent.getChatType().equals("single")) {
	                                    MessageManager
	                                                .getInstance()
	                                                .updateIMMessage(msgSent);
	                                    if ("error"
	                                                .equals(msgSent.getStatus())) {
	                                        EventBus.getDefault()
	                                                    .post(new RefreshMessageEvent(
	                                                                msgSent, false, false));
	                                    }
	                                } else if (msgSent.getChatType().equals("unstable")) {
	                                    Log.d("AsimCoreService", "send file  in unstable chat");
	                                    // A temporary-chat file is updated only if its message
	                                    // still exists.
	                                    if (NewUnStableChatManager.getIntance()
	                                                .getUnstableMessageByUniqueID(
	                                                            msgSent.getUniqueId()) != null) {

	                                        NewUnStableChatManager.getIntance()
	                                                    .updateUnStableIMMessage(msgSent);
	                                    }
	                                }
	                            }

	                            @Override
	                            public void onSentProgress(
	                                        long progress, long total) {
	                            }

	                        });
				}

            } else if (action.equals(Constant.SEND_MESSAGE_ACTION)) {
                ChatMessage msg = (ChatMessage) intent.getParcelableExtra("immessage.sendmessage.key.message");
                boolean isWaitingForOnline = intent.getBooleanExtra("immessage.sendmessage.waitforreconnect",false);
                // Text messages go through handleTxtMsgBeforeSend, which returns the handler to
                // queue.
                hdlr = handleTxtMsgBeforeSend(msg, isWaitingForOnline);
            } else if (action.equals(Constant.GROUP_UPDATE_ACTION)) { //上传群头像
                String groupId = intent.getStringExtra("immessage.group.key.group.name");
                String path = intent.getStringExtra("immessage.group.key.group.info");
                hdlr = new UploadGroupAvatarHandler(groupId, path);
            } else if (Intent.ACTION_MEDIA_SHARED.equals(action)) {
                //检测是否切换成USB大容量模式，是否影响APP使用
                if (FileUtil.getSDCardRootDirectory() == null) {
                    // Mass-storage mode matters only when the SD card root cannot be found.
                    Log.d("AsimCoreService", "sdcard switch to mass storage mode at time:" + DateUtil.getCurDateStr() + ",which effect our APP");
                    EventBus.getDefault().post(new ToastEvent(getString(R.string.sdcard_swtich_to_mass_storage)));
                } else {
                    Log.d("AsimCoreService", "sdcard switch to mass storage mode at time:" + DateUtil.getCurDateStr() + ",which don't effect our APP");
                }
            } else if (Intent.ACTION_MEDIA_UNMOUNTED.equals(action)) {
                if (FileUtil.getSDCardRootDirectory() == null) {
                    Log.d("AsimCoreService", "sdcard unmount, at time:" + DateUtil.getCurDateStr() + ",which effect our APP");
                } else {
                    Log.d("AsimCoreService", "sdcard unmount, at time:" + DateUtil.getCurDateStr() + ",which don't effect our APP");
                }
            } else if (Intent.ACTION_MEDIA_MOUNTED.equals(action)) {
                Log.d("AsimCoreService", "sdcard mount, at time:" + DateUtil.getCurDateStr());
            } else if (Constant.SHOW_TOAST_ACTION.equals(action)) {//接收广播弹出提示
                int toastContent = intent.getIntExtra("toast_content_key", -1);
                // A string resource id wins; the text extra is read only when no id is given.
                if (-1 != toastContent) {
                    asimCroeServiceShowToast(toastContent, Toast.LENGTH_SHORT);
                    return;
                }
                String toastStringcontent = intent.getStringExtra("toast_content_string_key");
                if (null != toastStringcontent) {
                    asimCroeServiceShowToast(toastStringcontent, Toast.LENGTH_SHORT);
                    return;
                }
            } else if (Constant.DELETE_SESSION_ACTION.equals(action)) {
                String with = intent.getStringExtra("delete_session_key");
                String chatType = intent.getStringExtra("delete_session_type_key");
                // Both a session and a chat type are needed.
                if ((null != with) && (null != chatType)) {
                    if ("single".equals(chatType)) {
                        mSendMsgWorker.addHandler(new SendSingleSessionDestroyHandler(with));
                    } else if ("group".equals(chatType)) {
                        mSendMsgWorker.addHandler(new SendGroupSessionDestroyHandler(with));
                    }

                    //隐藏自己发出的阅后即焚消息
                    List<ChatMessage> mList = MessageManager.getInstance().getSessionMessages(with);
                    if (null != mList && !mList.isEmpty()) {
                        for (ChatMessage chatMsg : mList) {
                            // Our own burn-after-read messages in the deleted session are hidden
                            // locally.
                            if (chatMsg != null && chatMsg.getDir().equals("send_message")
                                        && chatMsg.getDestroy().equals("burn_after_read")) {
                                MessageManager.getInstance().hideMessageByUniqueId(chatMsg.getUniqueId());
                                EventBus.getDefault().post(new BurnMsgEvent(chatMsg));
                            }
                        }
                    }
                } else {
                    Log.d("AsimCoreService", "with or type is null,with:" + with + ",type:" + chatType);
                }
            } else if (Constant.DELETE_SESSION_ROOM_ACTION.equals(action)) {
                String with = intent.getStringExtra("delete_session_key");
                if (null != with) {
                    // Room session deletes hide our own burn-after-read messages the same way.
                    mSendMsgWorker.addHandler(new SendGroupSessionDestroy4HomeHandler(with));

                    List<ChatMessage> mList = MessageManager.getInstance().getSessionMessages(with);
                    if (null != mList && !mList.isEmpty()) {
                        for (ChatMessage chatMsg : mList) {
                            if (chatMsg != null && chatMsg.getDir().equals("send_message")
                                        && chatMsg.getDestroy().equals("burn_after_read")) {
                                MessageManager.getInstance().hideMessageByUniqueId(chatMsg.getUniqueId());
                                EventBus.getDefault().post(new BurnMsgEvent(chatMsg));
                            }
                        }
                    }
                } else {
                    Log.d("AsimCoreService", "with or type is null,with:" + with);
                }
            } else if (Constant.DELETE_CONTACT_MSG_ACTION.equals(action)) {
                String jid = intent.getStringExtra("delete_contact_msg_key");
                if (null != jid) {
                    // The destroy-by-JID handler is queued directly; the shared queueing at the
                    // end is skipped.
                    mSendMsgWorker.addHandler(new RemoteDestroyMsgsByJidHandler(jid));
                } else {
                    Log.d("AsimCoreService", "userJid is null,user jid:" + jid);
                }
                return;
            } else if (Constant.SESSION_DELETE_RECEIPT_ACTION.equals(action)) {
                Log.d("AsimCoreService", "send bulk remote destroy receipt.");
                // Missing extras default to status 1 and version 0.
                mSendMsgWorker.addHandler(new SendBulkDestroyReceiptHandler(intent.getStringArrayListExtra("session_delete_receipt_action_key")
                            , "bulk_destroy_type_session", intent.getIntExtra("delete_receipt_statue", 1)
                            , intent.getIntExtra("remote_destroy_version", 0), "", intent.getStringExtra("FIRST_IN_LIST"), intent.getStringExtra("packetID")));
                return;
            } else if (Constant.JID_DELETE_RECEIPT_ACTION.equals(action)) {
            	Log.i("AsimCoreService", "send jid bulk remote destroy receipt.");
                // JID receipts always send status 0; a missing version defaults to 1.
                mSendMsgWorker.addHandler(new SendBulkDestroyReceiptHandler(intent.getStringArrayListExtra("jid_delete_receipt_action_key")
                            , "bulk_destroy_type_jid", 0, intent.getIntExtra("remote_destroy_version", 1), intent.getStringExtra("jid_delete_receipt_fromhd"), "", ""));
                return;
            } else if (Constant.ROOM_DESTROY_RECEIPT_ACTION.equals(action)) {
            	Log.i("AsimCoreService", "send room remote destroy receipt.");
                mSendMsgWorker.addHandler(new SendHomeDestroyReceiptsHandler(intent.getStringExtra("mucroom"),
                            intent.getStringExtra("src"), intent.getStringExtra("id")));
                return;
            } else if (Constant.STOP_ASIM_APP_ACTION.equals(action)) {
                Log.d("AsimCoreService", "recv stop app action.");
                int stopAsimContentId = intent.getIntExtra("toast_content_key", -1);
                int asimPid = intent.getIntExtra("asim_app_pid_key", -1);
                // Without a message resource the stop reason is "unknow".
                if (-1 == stopAsimContentId) {
                    stopApp("unknow", -1, asimPid);
                } else {
                    stopApp("conflict", stopAsimContentId, asimPid);
                }
                return;
            } else if (Constant.TRANSLATE_TO_ATTEN_MSG_ACTION.equals(action)) {
                ChatMessage chatMsg = (ChatMessage) intent.getParcelableExtra("msg_obj_key");
                if (null == chatMsg) {
                    Log.w("AsimCoreService", "message unique id is empty,so we do nothing and return");
                    return;
                }
                final String uId = chatMsg.getUniqueId();
                boolean isWaitingForOnline = intent.getBooleanExtra("immessage.sendmessage.waitforreconnect", false);
                // The callback can run off the main thread, so toasts are posted to the service
                // handler.
                mSendMsgWorker.addHandler(new GroupMsgTranslateToAttenHandler(uId, isWaitingForOnline, new AsimCallBack() {

                            @Override
                            public void callBack(int result) {
                                Log.w("AsimCoreService", "translate general msg to atten result:" + result);
                                if (result == AsimCallBack.UNKNOW) {
                                    mAsimCoreServiceHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            asimCroeServiceShowToast(R.string.unknow_err_translate_atten_failed, Toast.LENGTH_SHORT);
                                        }
                                    });
                                } else if (result == AsimCallBack.SUCCESS) {
                                    // For this result the attention mark is removed locally and
                                    // the row refreshed.
                                    MessageManager.getInstance().translateGeneralMsgAttention(uId, false);
                                    ChatMessage msg = MessageManager.getInstance().getOneMessageByUniqueId(uId);
                                    EventBus.getDefault().post(new RefreshMessageEvent(msg, false, false));
                                } else if (result == AsimCallBack.NET_ERROR) {
                                    mAsimCoreServiceHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            asimCroeServiceShowToast(R.string.net_err_translate_atten_failed, Toast.LENGTH_SHORT);
                                        }
                                    });

                                }
                            }

                        }, chatMsg.getWith()));
                return;
            } else if (Constant.DELETE_ALL_CIPHER_MSG_ACTION.equals(action)) {
            	mSendMsgWorker.addHandler(new SendCipherDestroyReceiptHandler(intent.getStringExtra("delete_all_cipher_msg_action")));
            }
            // Handlers set by the branches above are queued on the send worker.
            if (hdlr != null) {
                mSendMsgWorker.addHandler(hdlr);
            }
        }
    };


    //AIDL：跨进程调用临时会话操作
    private IAsimCoreService.Stub binder = new IAsimCoreService.Stub() {
        @Override
        public void make_unstablechat_call(String mejid, String otherjid, String callid)
                    throws RemoteException {
            // Each binder call is passed on unchanged to the method of the same name with a
            // trailing "_".
            make_unstablechat_call_(mejid, otherjid, callid);
        }

        @Override
        public void unstablechat_hangup(String mejid, String otherjid, String callid)
                    throws RemoteException {
            unstablechat_hangup_(mejid, otherjid, callid);
        }

        @Override
        public void unstablechat_busy(String mejid, String otherjid, String callid)
                    throws RemoteException {
            unstablechat_busy_(mejid, otherjid, callid);

        }

        @Override
        public void unstablechat_heart(String mejid, String otherjid, String callid)
                    throws RemoteException {
            unstablechat_heart_(mejid, otherjid, callid);
        }

        @Override
        public void unstablechat_destroy(String mejid, String otherjid, String callid)
                    throws RemoteException {
            unstablechat_destroy_(mejid, otherjid, callid);

        }

        @Override
        public void unstablechat_accept(String mejid, String otherjid, String callid)
                    throws RemoteException {
            unstablechat_accept_(mejid, otherjid, callid);

        }

        @Override
        public void unstablechat_config(String mejid, String otherjid, String callid)
                    throws RemoteException {
            unstablechat_config_(mejid, otherjid, callid);

        }

    };

	//是否需要重启
    /**
     * Cleared only by a requested stop.
     */
    private boolean needRestartMyself = true;



	/**
	 * 删除session and未读数
	 */
    /**
     * 删除会话、清除未读数监听
     */
    private PacketListener delSessionAndUnreadListener = new PacketListener() {
        @Override
        public void processPacket(Packet packet) {
            Presence presence = (Presence) packet;
            final String from = packet.getFrom();
            Log.i("AsimCoreService", "clean-unread-num and delete-session presence listener in," +
                        "presence:" + presence.toString() + ",presence ID:" + presence.getPacketID());
            // The presence carries either a clear-unread or a delete-session extension, each with
            // a Base64 protobuf.
            CleanUnreadMsgNum cleanUnreadMsgNum = (CleanUnreadMsgNum) presence.getExtension(CleanUnreadMsgNum.ELEMENT, CleanUnreadMsgNum.NAME_SPACE);

            if (cleanUnreadMsgNum != null) {
                String sessionid = null;
                try {
                    Akeychat.ChatSessionCleanUnreadPresence cleanUnreadPresence = Akeychat.ChatSessionCleanUnreadPresence
                                .parseFrom(Base64.decode(cleanUnreadMsgNum.getProtobuf()));
                    if (cleanUnreadPresence != null) {
                        sessionid = cleanUnreadPresence.getSessionId();
                        Log.i("AsimCoreService", "clean-unread-num,sessionId:" + sessionid);
                    }
                    // An empty session id ends processing.
                    if (TextUtils.isEmpty(sessionid)) {
                        Log.i("AsimCoreService", "clean-unread-num,sessionId is null.");
                        return;
                    }
                    String src_hd = AppConfigManager.getInstance()
                                .getResource();
                    // Our own clear from this device is ignored; the sender JID must contain "/"
                    // here.
                    if (from.split("@")[0].equals(userMename)
                                && from.split("/")[1].equals(src_hd)) {
                        Log.w("AsimCoreService", "clean-unread-num,it's me do nothing");
                        return;
                    }
                    final String finalSessionId = sessionid;
                    BaseHandler mHandler = new BaseHandler() {
                        @Override
                        public void execute() {
                            SessionExtension dd = SessionManager
                                        .getInstance()
                                        .getSessionExtentionBySessionid(
                                                    finalSessionId);
                            if (dd == null) {
                                Log.w("AsimCoreService",
                                            "session is null:"
                                                        + finalSessionId);
                            } else {
                            	String m = dd.getWith();
                                // The unread count becomes 0, stamped with the corrected current
                                // time.
                                SessionManager.getInstance()
                                            .updateSessionUnreadCountbyWith(
                                                        m, 0, "" + DateUtil.getRightTime());
                                if ("single".equals(dd.getChatType())) {
                                    EventBus.getDefault().post(new GlobalRefreshEvent(dd.getWith(), "single"));
                                } else {
                                    EventBus.getDefault().post(new GlobalRefreshEvent(dd.getWith(), "group"));
                                }
                            }
                        }
                    };
                    mRecvMsgWorker.addHandler(mHandler);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                DelSession deleteSession = (DelSession) presence.getExtension(DelSession.ELEMENT, DelSession.NAME_SPACE);

                if (deleteSession != null) {
                    String sessionid = null;
                    try {
                        Akeychat.ChatSessionDeletePresence delSessionPresecence = Akeychat.ChatSessionDeletePresence
                                    .parseFrom(Base64.decode(deleteSession.getProtobuf()));
                        if (delSessionPresecence != null) {
                            sessionid = delSessionPresecence.getSessionId();
                            Log.i("AsimCoreService", "delete-session,sessionId:" + sessionid);
                        }
                        if (TextUtils.isEmpty(sessionid)) {
                            Log.i("AsimCoreService", "delete-session,sessionId is null.");
                            return;
                        }
                        String src_hd = AppConfigManager.getInstance()
                                    .getResource();
                        // Delete presences without a resource are never treated as coming from
                        // this device.
                        if (from.contains("/")) {
                            if (from.split("@")[0].equals(userMename)
                                        && from.split("/")[1].equals(src_hd)) {
                                Log.w("AsimCoreService", "delete-session,it's me do nothing");
                                return;
                            }
                        }
                        final String finalSessionId = sessionid;
                        BaseHandler mHandler = new BaseHandler() {
                            @Override
                            public void execute() {

                                SessionExtension dd = SessionManager
                                            .getInstance()
                                            .getSessionExtentionBySessionid(
                                                        finalSessionId);
                                if (dd == null) {
                                    Log.w("AsimCoreService", "session is null:" + finalSessionId);
                                } else {
                                    String w = dd.getWith();
                                    if (!TextUtils.isEmpty(w)) {
                                        boolean istype = "single".equals(dd.getChatType());
                                        if (istype) {
                                            // Single chats clear notifications by contact; groups
                                            // clear them by name.
                                            NoticeManager.getInstance().clearIMMessageNotify(ContacterManager.getInstance().getUserIncontacters(w));
                                        } else {
                                            NoticeManager.getInstance().clearIMMessageNotify(w);
                                        }
                                        MessageManager.getInstance().deleteSessionMessage(w);
                                    }
                                    EventBus.getDefault().post(new DeleteSessionEvent());
                                }
                            }
                        };
                        mRecvMsgWorker.addHandler(mHandler);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            Log.i("AsimCoreService", "clean-unread-num and delete-session presence listener out");
        }
    };

	/**
	 * 删除单聊消息
	 */
    /**
     * 单聊消息删除监听
     */
    private PacketListener delSingleChatMsgListener = new PacketListener() {

        @Override
        public void processPacket(Packet packet) {
            Presence presence = (Presence) packet;
            packet.getFrom();
            Log.i("AsimCoreService", "delete-singleChatMsg presence listener in," + "presence:"
                        + presence.toString() + ",presence ID:" + presence.getPacketID());
            DelSingleChatMsg delSingleChatMsg = (DelSingleChatMsg) presence.getExtension(DelSingleChatMsg.ELEMENT, DelSingleChatMsg.NAME_SPACE);
            if (delSingleChatMsg != null) {
                String sessionid = null;
                try {
                    List<Long> seqnos = new ArrayList<Long>();
                    Akeychat.ChatMessageDeletePresence delSingleMsgPresence = Akeychat.ChatMessageDeletePresence
                                .parseFrom(Base64.decode(delSingleChatMsg.getProtobuf()));
                    if (delSingleMsgPresence != null) {
                        sessionid = delSingleMsgPresence.getSessionId();
                        seqnos = delSingleMsgPresence.getSeqNosList();
                        Log.i("AsimCoreService", "delete-singleChatMsg,sessionId:" + sessionid + ",seqNos sizes:" + seqnos.size());
                    }

                    // Nothing happens without a session id and at least one sequence number.
                    if (TextUtils.isEmpty(sessionid) || seqnos.size() == 0) {
                        Log.i("AsimCoreService", "delete-singleChatMsg,sessionId or seqNos is null.");
                        return;
                    }
                    final String finalSessionId = sessionid;
                    final List<Long> finalSeqNos = seqnos;
                    BaseHandler mHandler = new BaseHandler() {
                        @Override
                        public void execute() {
                            SessionExtension dd = SessionManager
                                        .getInstance()
                                        .getSessionExtentionBySessionid(
                                                    finalSessionId);
                            if (dd == null) {
                                Log.w("AsimCoreService",
                                            "session is null:"
                                                        + finalSessionId);
                            } else {
                                String with = dd.getWith();
                                // The last message is read before deletion, to tell whether the
                                // preview must move.
                                ChatMessage lastMessage = SessionManager
                                            .getInstance().getLastMessage(with);
                                List<ChatMessage> list = new ArrayList<ChatMessage>();
                                for (int i = 0; i < finalSeqNos.size(); i++) {
                                    long seqno = finalSeqNos.get(i);
                                    ChatMessage msg = MessageManager
                                                .getInstance()
                                                .getOneMsgByWithAndSeqNo(with, seqno);
                                    if (msg != null) {
                                        MessageManager
                                                    .getInstance().delChatHisById(msg.getId());
                                        MessageManager.getInstance()
                                                    .deleteChatMessageAttachment(msg);
                                        // Deleting an unread message lowers the session's unread
                                        // count.
                                        if ("unread".equals(msg.getReadStatus())) {
                                            SessionManager
                                                        .getInstance()
                                                        .updateSessionUnreadWhenDelUnreadMsg(
                                                                    with);
                                        }
                                        // Deleting the previewed message moves the session
                                        // preview.
                                        if (msg.getUniqueId().equals(lastMessage.getUniqueId())) {
                                            SessionManager
                                                        .getInstance()
                                                        .updateSessionLastMsgWhenDelLastMsg(msg);
                                        }
                                        if ("single".equals(dd.getChatType())) {
                                            EventBus.getDefault().post(new GlobalRefreshEvent(dd.getWith(), "single"));
                                        } else {
                                            EventBus.getDefault().post(new GlobalRefreshEvent(dd.getWith(), "group"));
                                        }
                                        list.add(msg);
                                    }
                                }
                                // Posted once, with the full sequence number list and only the
                                // messages found.
                                EventBus.getDefault().post(new DelSingleChatMsgEvent(finalSessionId, finalSeqNos, list));
                            }
                        }
                    };
                    mRecvMsgWorker.addHandler(mHandler);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            Log.i("AsimCoreService", "delete-singleChatMsg presence listener out");
        }
    };

	/**
	 * 清空消息
	 */
    //清空全部消息监听
    private PacketListener clearAllMsgListener = new PacketListener() {

        @Override
        public void processPacket(Packet packet) {
            final Presence presence = (Presence) packet;
            final String from = packet.getFrom();
            Log.i("AsimCoreService", "clear all msg presence listener in,presence:"
                        + presence.toXML());
            ClearAllMsgPresence presenceClearAllMsg = (ClearAllMsgPresence) presence
                        .getExtension(ClearAllMsgPresence.ELEMENT,
                                    ClearAllMsgPresence.NAME_SPACE);
            if (presenceClearAllMsg != null) {
                String src_hd = AppConfigManager.getInstance().getResource();
                // Only this device's own clear is skipped; a clear from our other devices deletes
                // everything here too.
                if (from.contains("/")) {
                    if (from.split("@")[0].equals(userMename)
                                && from.split("/")[1].equals(src_hd)) {
                        Log.w("AsimCoreService", "clear all msg,it's me do nothing");
                        return;
                    }
                }
                BaseHandler mHandler = new BaseHandler() {
                    @Override
                    public void execute() {
                        Log.i("AsimCoreService",
                                    "receive one delete all message prsence so delete all message");
                        MessageManager.getInstance().deleteAllMessage();
                        // Messages are deleted first; then every session except the cloud one is
                        // cleared.
                        SessionManager.getInstance().clearAllSessionsExceptAkeyCloud();

                        if (from.endsWith(AppConfigManager
                                    .getInstance().getResource())) {
                            EventBusUtils
                                        .sendEvent(new ToastEvent(
                                                    StringUtil.getStringFromResource(R.string.do_clear_all_msg_op_in_other_device)));
                        }
                    }
                };
                mRecvMsgWorker.addHandler(mHandler);
            }
            Log.i("AsimCoreService", "clear all msg presence listener out");
        }
    };

	/**
	 * 用户个人信息监听
	 */
    /**
     * 用户私有信息（免打扰、备注、关注列表）更新监听
     */
    private PacketListener userExPrivateInfoListener = new PacketListener() {
        @Override
        public void processPacket(Packet packet) {
            Presence presence = (Presence) packet;
            Log.i("AsimCoreService", "userExPrivateInfo presence listener in.");
            presence.getFrom();
            // The property must be present: its toString() is called before the empty check.
            String privateInfo = presence
                        .getProperty("presence.privateprop.update.info").toString();
            if (!TextUtils.isEmpty(privateInfo)) {
                try {
                    final Akeychat.UserPrivateSyncResponse result = Akeychat.UserPrivateSyncResponse.parseFrom(Base64
                                .decode(privateInfo));
                    if (result != null) {
                        mRecvMsgWorker.addHandler(new BaseHandler() {

                            @Override
                            public void execute() {
                                SparseArray<Long> privateprop = SyncManager.getSingleton()
                                            .getSyncInfoVersionCode(new String[]{"my_private_info"});
                                // Reads the first entry of the returned sparse array as the local
                                // version for "my_private_info".
                                long siblingPrivatePropVC = privateprop.get(privateprop.keyAt(0)).longValue();

                                Log.i("AsimCoreService", "userExPrivateInfo.local ver code:" + siblingPrivatePropVC +
                                        ",remote ver code:" + result.getVersioncode());

                                // Equal or older private-info versions are ignored. Example: local
                                // 7 with remote 7 does nothing, remote 8 applies the changes
                                // incrementally, and remote 10 falls to a full
                                // syncMyPrivateInfo(10).
                                if (siblingPrivatePropVC >= result.getVersioncode()) {
                                    Log.w("AsimCoreService", "userExPrivateInfo.versioncode error,ignore.");
                                } else {
                                    //版本号连续时增量更新，否则全量同步
                                    if (siblingPrivatePropVC == result.getVersioncode() - 1) {
                                        if (result.hasWithProperties()) {
                                            Log.w("AsimCoreService", "presence modify："
                                                        + result.getWithProperties().toString());
                                            if (result.getWithProperties().getPushstatusCount() > 0) {
                                                for (int i = 0; i < result.getWithProperties().getPushstatusCount(); i++) {
                                                    Akeychat.UserPrivateWithBoolean userPrivateWithBoolean = result
                                                                .getWithProperties().getPushstatus(
                                                                            i);
                                                    String with_id = userPrivateWithBoolean
                                                                .getWithId();
                                                    Boolean value = userPrivateWithBoolean
                                                                .getValue();
                                                    //含 "_" 的是群
                                                    if (with_id.contains("_")) {
                                                        // An id containing "_" names a group; any other id
                                                        // names a contact.
                                                        Group group = GroupManager
                                                                    .getInstance()
                                                                    .getGroupbySimplename(
                                                                                with_id
                                                                                            .split("@")[0]);
                                                        if (group != null) {
                                                            Log.i("AsimCoreService",
                                                                        "modify.group:"
                                                                                    + group.getSimpleName()
                                                                                    + ",pushStatus:"
                                                                                    + !value.booleanValue());
                                                            // The stored push status is the inverse of the
                                                            // synced value.
                                                            group.setPushStatus(!value);
                                                            GroupManager
                                                                        .getInstance()
                                                                        .updateGroupPushStatus(
                                                                                    group.getPushStatus(),
                                                                                    group);
                                                        }
                                                    } else {
                                                        // Push and alias changes apply only to users who are
                                                        // contacts.
                                                        boolean isFriend = ContacterManager
                                                                    .getInstance()
                                                                    .contactersContainsKey(
                                                                                with_id);
                                                        if (isFriend) {
                                                            User user = ContacterManager
                                                                        .getInstance()
                                                                        .getContacterByUserName(
                                                                                    with_id
                                                                                                .split("@")[0]);
                                                            if (user != null) {
                                                                Log.i("AsimCoreService",
                                                                            "modify.user:"
                                                                                        + user.getName()
                                                                                        + ",pushStatus:"
                                                                                        + !value.booleanValue());
                                                                user.setPushStatus(!value);
                                                                ContacterManager
                                                                            .getInstance()
                                                                            .updateContactPushStatus(user);
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                            if (result.getWithProperties().getAliasCount() > 0) {
                                                for (int i = 0; i < result.getWithProperties().getAliasCount(); i++) {
                                                    Akeychat.UserPrivateWithString userPrivateWithString = result
                                                                .getWithProperties().getAlias(i);
                                                    String with_id = userPrivateWithString
                                                                .getWithId();
                                                    String value = userPrivateWithString
                                                                .getValue();
                                                    boolean isFriend = ContacterManager
                                                                .getInstance()
                                                                .contactersContainsKey(with_id);
                                                    if (isFriend) {
                                                        User user = ContacterManager
                                                                    .getInstance()
                                                                    .getContacterByUserName(
                                                                                with_id.split("@")[0]);
                                                        if (user != null) {
                                                            Log.i("AsimCoreService",
                                                                        "modify.user:"
                                                                                    + user.getName()
                                                                                    + ",alias:"
                                                                                    + value);
                                                            user.setRemarkNickName(value);
                                                            ContacterManager
                                                                        .getInstance()
                                                                        .updateContactAlias(user);
                                                            EventBus.getDefault().post(new UserExPrivateInfoEvent(user.getName(), user));
                                                        }
                                                    }
                                                }
                                            }
                                            if (result.getWithProperties().getFocusListCount() > 0) {
                                                for (int i = 0; i < result.getWithProperties().getFocusListCount(); i++) {
                                                    Akeychat.UserPrivateWithString userPrivateWithString = result
                                                                .getWithProperties().getFocusList(i);
                                                    String with_id = userPrivateWithString
                                                                .getWithId();
                                                    String values = userPrivateWithString
                                                                .getValue();
                                                    Group group = GroupManager
                                                                .getInstance()
                                                                .getGroupbySimplename(
                                                                            with_id.split("@")[0]);
                                                    if (group != null) {

                                                        Log.i("AsimCoreService",
                                                                    "modify.group:"
                                                                                + group.getSimpleName()
                                                                                + ",focuslist:"
                                                                                + values);
                                                        // The focus list value is a JSON array.
                                                        group.setmAttentionList(JSON.parseArray(values));
                                                        GroupManager
                                                                    .getInstance()
                                                                    .updateGroupAttentionListInDB(
                                                                                group);
                                                    }
                                                }
                                            }
                                        }
                                        if (result.hasDelwithproperties()) {
                                            Log.w("AsimCoreService", "presence delete："
                                                        + result.getDelwithproperties().toString());
                                            if (result.getDelwithproperties()
                                                        .getDelpushstatuswithCount() > 0) {
                                                for (int i = 0; i < result.getDelwithproperties()
                                                            .getDelpushstatuswithCount(); i++) {

                                                    String delpushstatuswith = result
                                                                .getDelwithproperties().getDelpushstatuswith(
                                                                            i);
                                                    // Deleted push settings turn push off in memory
                                                    // only; nothing is saved here.
                                                    if (delpushstatuswith.contains("_")) {
                                                        Group group = GroupManager
                                                                    .getInstance()
                                                                    .getGroupbySimplename(
                                                                                delpushstatuswith
                                                                                            .split("@")[0]);
                                                        if (group != null) {
                                                            group.setPushStatus(false);
                                                            Log.i("AsimCoreService",
                                                                        "delete.group:"
                                                                                    + group.getSimpleName()
                                                                                    + ",pushStatus:"
                                                                                    + group.getPushStatus());
                                                        }
                                                    } else {
                                                        User user = ContacterManager
                                                                    .getInstance()
                                                                    .getUserInfoByName(
                                                                                delpushstatuswith
                                                                                            .split("@")[0],
                                                                                false, false);
                                                        if (user != null) {
                                                            user.setPushStatus(false);
                                                            Log.i("AsimCoreService",
                                                                        "delete.user:"
                                                                                    + user.getName()
                                                                                    + ",pushStatus:"
                                                                                    + user.getPushStatus());
                                                        }
                                                    }
                                                }
                                            }
                                            if (result.getDelwithproperties().getDelaliaswithCount() > 0) {
                                                for (int i = 0; i < result.getDelwithproperties()
                                                            .getDelaliaswithCount(); i++) {
                                                    String delaliaswith = result
                                                                .getDelwithproperties().getDelaliaswith(i);
                                                    User user = ContacterManager
                                                                .getInstance()
                                                                .getUserInfoByName(delaliaswith);
                                                    if (user != null) {
                                                        user.setRemarkNickName("");
                                                        Log.i("AsimCoreService",
                                                                    "delete.user:"
                                                                                + user.getName()
                                                                                + ",alias:"
                                                                                + user.getRemarkNickName());
                                                    }
                                                }
                                            }
                                            if (result.getDelwithproperties()
                                                        .getDelfocusListwithCount() > 0) {
                                                for (int i = 0; i < result.getDelwithproperties()
                                                            .getDelfocusListwithCount(); i++) {
                                                    String groupName = result
                                                                .getDelwithproperties()
                                                                .getDelfocusListwith(i);
                                                    Group group = GroupManager
                                                                .getInstance()
                                                                .getGroupbySimplename(
                                                                            groupName);
                                                    if (group != null) {
                                                        // Removing the focus list leaves the result of
                                                        // parsing an empty string.
                                                        group.setmAttentionList(JSON.parseArray(""));
                                                        Log.i("AsimCoreService",
                                                                    "delete.group:"
                                                                                + group.getSimpleName()
                                                                                + ",focuslist:"
                                                                                + group.getmAttentionList());
                                                    }
                                                }
                                            }
                                        }
                                        SyncManager.getSingleton()
                                                    .generateUserMePrivateInfoSyncResponse(
                                                                result);
                                        // The local private-info version advances only after every
                                        // change in this presence has been applied.
                                        SyncManager.getSingleton().updateSyncInfo("my_private_info", result.getVersioncode());
                                    } else {
                                        Log.i("AsimCoreService",
                                                    "userExPrivateInfo sync all");
                                        // Out-of-order private info triggers a full sync to the
                                        // remote version.
                                        SyncManager.getSingleton()
                                                    .syncMyPrivateInfo(
                                                                result.getVersioncode());
                                    }
                                }
                            }

                        });

                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        }
    };

    public AsimCoreService() {
        // Fixed id 7, set once at construction.
        FORCEGROUND_ID = 7;
    }

    /**
     * Deletes a file only when it lies inside the user file folder. Both paths are made canonical
     * first, so ".", ".." and symbolic links are resolved before the check. filename is appended
     * to base as is, with no separator added. If canonicalisation throws an IOException, the error
     * is printed and nothing is deleted.
     */
    private static void deleteUserFile(String filename) {
        String base = FileUtil.getUserFilePath();
        try {
            File baseDir = new File(base).getCanonicalFile();
            File target = new File(base + filename).getCanonicalFile();
            // The target must start with the folder path plus a separator. So a name that resolves
            // to the folder itself, to a parent, or to a sibling whose name only begins the same
            // way ("files2" next to "files") is refused and only logged. Example: base "/a/files/"
            // with "x/y.jpg" gives "/a/files/x/y.jpg", which is deleted; "../y.jpg" gives
            // "/a/y.jpg", which fails the check and is kept.
            if (target.getPath().startsWith(baseDir.getPath() + File.separator)) {
                FileUtil.deleteFile(base + filename);
            } else {
                Log.w("AsimCoreService", "file is outside user folder, not deleted: " + filename);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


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
		return new SendLogFileHandler(collect_id, context,
				starttime, endtime, new LogFileSentResultListener() {

					@Override
					public void onSentResult(boolean result, String needSend,
							String resUrl) {
						if (result) {
							Log.i("AsimCoreService", "upload ok resUrl success :" + resUrl);
							AppConfigManager.getInstance().saveCollect_log(
									null);
							FileUtil.deleteFile(needSend);

							String appServerIp = AppConfigManager.getInstance()
									.getServer().getAppSrvHost();
							String url = "http" + "://" + appServerIp
									+ "/app/log/collect_result?collect_id="
									+ collect_id + "&status=success&logurl="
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
								String appServerIp = AppConfigManager
										.getInstance().getServer()
										.getAppSrvHost();
								String url = "http" + "://" + appServerIp
										+ "/app/log/collect_result?collect_id="
										+ collect_id + "&status=loglost";
								NoticeServerLogUploadOk recivLogOkCallBack = new NoticeServerLogUploadOk(
										url);
								new Thread(recivLogOkCallBack).start();
							}
						}
					}
				});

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
						return 0;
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
										.sendEvent(new LoginEvent(LoginEvent.HAS_NOT_CHOOSE_ENTERPRISE));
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







    /**
     * 开始登陆之后的逻辑(此方法独立出来,主要由于需要整理登录错误的逻辑,特此将登录中的错误逻辑与登录后继续执行的逻辑分离)
     */
    private void startLoginProgress() {
    	Log.i("AsimCoreService", "start loginAndRefreshAfterLoaddata,current thread:" + Thread.currentThread().getName());
    	/**
		 * 如果当前是企业版本,license过期了,直接不执行登陆操作
		 */
		if (AppConfigManager.getAppType() != 1
				&& EnterpriseManager.getInstance().isLicenseExpire()) {
			Log.w("AsimCoreService", "license is expire do not login");
			return;
		}
		startLoginTime = System.currentTimeMillis();
		XmppConnectionManager man = XmppConnectionManager.getInstance();
		// Old listeners are removed before the new one is added, so repeated logins do not stack
		// duplicate connection listeners.
		man.removeregisterConnectionChangeListeners();
		man.registerConnectionChangeListener(new AkeyChatConnectedListener());
		try {
			// Every failure from the forced reconnect is routed by type: XMPP errors by code, a
			// full database to handler message 9, anything else to message 7.
			XmppConnectionManager.getInstance().reconnectForcely();
		} catch (Exception xee) {
			Log.i("AsimCoreService", "Exception");
			xee.printStackTrace();
			if (xee instanceof XMPPException) {
				Log.i("AsimCoreService", "has XMPPException");
				XMPPException xe = (XMPPException) xee;
				XMPPError error = xe.getXMPPError();
				// Stays 0 when the exception carries no XMPPError, which falls through to the
				// plain "login fail" log.
				int errorCode = 0;
				if (null != error) {
					errorCode = error.getCode();
				}
				Log.i("AsimCoreService","errorCode :" + errorCode);
				xe.printStackTrace();
				if (errorCode == 401) {
					String message = xe.getMessage();
					// Only this prefix carries a server hint. The text after the first '=' is
					// parsed as JSON and its "description" is used. If parsing fails, message
					// stays null and the handler shows the default invalid-username/password text.
					if (message.startsWith("failed-notauth_hint")) {
						String s = message.split("=")[1];
						message = null;
						try {
							message = JSONObject
									.parseObject(s)
									.getString("description");
						} catch (Exception e2) {
						}
					}else{
					    message=null;
					}
					// Code 23 matches the handler case that shows the text, clears the password
					// and online state, and broadcasts the account error.
					sendErrorPwdOrUserNameMsg(AsimCoreService.CORESERVICE_LOGIN_ERROR_ACCOUNT_PASS_WITHLOCALDATA,message);
				} else if (errorCode == 900) {
					asimCoreServicePostRunner(new Runnable() {

						@Override
						public void run() {
							asimCroeServiceShowToast(R.string.not_true_app,
									Toast.LENGTH_LONG);
						}
					}, 0);

					// The broadcast is posted 2000 ms after the immediate toast, so the toast is
					// shown before listeners react.
					asimCoreServicePostRunner(new Runnable() {

						@Override
						public void run() {
							asimCroeServicesendBrocast("useing_not_true_app");
						}
					}, 2000);

				} else if(errorCode==403){
					// Message 11 makes the handler clear the password, mark the user offline and
					// report a duplicated/locked login.
					asimCroeServiceSendEmptyMsgToHandler(11);
				}else if (errorCode == 902) {
					//app已过期,记录过期状态并告诉用户
					EnterpriseManager.getInstance().setLicenseExpire(true);
					// Clearing the stored password keeps later automatic logins from retrying with
					// the expired account.
					AppConfigManager.getInstance().setPassword(null);
					EventBusUtils.sendEvent(new ToastEvent(getString(R.string.server_expire)));
					EventBusUtils.sendEvent(new ServerExpireEvent());
				}else {
					Log.i("AsimCoreService", "login fail");
				}
			} else if(xee instanceof SQLiteFullException){
				asimCroeServiceSendEmptyMsgToHandler(9);
			} else {
				Log.i("AsimCoreService", "Encounter excpetiom when login,:"+xee.getMessage());
				asimCroeServiceSendEmptyMsgToHandler(7);
			}
		}
    }
    
    //解析服务器地址失败时,登陆逻辑
    private void parseServerAddressFailed(){
		asimCroeServicesendBrocast(Constant.CORESERVICE_LOGIN_ERROR_SERVER_UNAVAILABLE_WITHLOCALDATA);
		Log.w("AsimCoreService", "parse server address failed,maybe re-login after 3000 ms ");
		// The failure broadcast above is sent in any case. Only the delayed retry is skipped while
		// the app is in the background.
		if(AsimApplication.isAppRunBackground){
			Log.w("AsimCoreService", "app run in background,do not need reconnect-in-parse server failed");
			return;
		}
		asimCoreServicePostRunner(new Runnable(){
			@Override
			public void run() {
				// Network availability is checked when the 3000 ms delay ends, not when the
				// failure happened.
				if(AkeyChatUtils.isNetWorkAvaiableInPhysical()){
					Log.i("AsimCoreService", "network can be access in physical so send re-login broadcast");
	                asimCroeServicesendBrocast(RESTARTLOGIN_ACTION);
				}else{
					Log.w("AsimCoreService", "there is nothing network can access,so do not try login");
				}
			}
		}, 3000);
    }
    
    private Message getUnStableChatCtrlMessage(String body , String to, String from , String type){
    	// Any empty argument yields null, and every caller then sends nothing.
    	if(StringUtil.empty(body)
    			|| StringUtil.empty(to)
    			|| StringUtil.empty(from)
    			|| StringUtil.empty(type)) return null;
    	Message msg = new Message(to, Message.Type.normal);
        // The same timestamp is used for the config send time and the "message.prop.time"
        // property, so both agree.
        String fullTime = DateUtil.getFullDate(DateUtil.getRightTime());
        msg.setBody(body);
        msg.setFrom(from);
        // 系统消息
        msg.setProperty("message.prop.type", "message.prop.type.sys");
        msg.setProperty("message.prop.sys.msgtype", type);
        if("launch_unstablechat_config".equals(type)){
        	NewUnStableChatManager.getIntance().setmSendConfigTime(fullTime);
        }
        msg.setProperty("message.prop.time", fullTime);
        Log.i("AsimCoreService","Message type :"+type);
        return msg;
    }
    
    private void make_unstablechat_call_(String mejid , String otherjid , String callid){
    	Log.i("AsimCoreService", "make_unstablechat_call_ >");
        // The call id travels as the message body.
        Message message = this.getUnStableChatCtrlMessage(callid, otherjid, mejid, "launch_unstablechat_in");
        if(message != null ){
            Log.i("AsimCoreService", "make_unstablechat_call_ ===");
            //发送自广播
        	Intent intent = new Intent(Constant.UNSTABLECHAT_CALL_STATE);
        	intent.putExtra(UnStableChatStatusReceiver.CALLSTATEINFO_KEY, 
        			new UnStableCallInfo(otherjid, "callstate_calling", callid)
        			);
        	sendBroadcast(intent);
        	
            mSendMsgWorker.addHandler(new SendUnStableChatCtrlMsgHandler(message));
            /**
             * 检测对方响应超时与接受超时
             */
            if(mAsimCoreServiceHandler != null ){
            	// The two timeout checks each run on their own new thread, and only once onCreate
            	// has created the handler.
            	new Thread(new CheckResponseOutTime(mejid , otherjid ,callid)).start();
            	new Thread(new CheckAcceptOutTime(mejid , otherjid ,callid)).start();
            }
        }
        Log.i("AsimCoreService", "make_unstablechat_call_ <");
    }
    
    private void unstablechat_hangup_(String mejid , String otherjid , String callid){
    	Log.i("AsimCoreService", "unstablechat_hangup_ >");
        Message message = this.getUnStableChatCtrlMessage(callid, otherjid, mejid, "launch_unstablechat_cancle");
        if(message != null ){
            Log.i("AsimCoreService", "unstablechat_hangup_ =====");
            mSendMsgWorker.addHandler(new SendUnStableChatCtrlMsgHandler(message));
            // Reliability tracking for this call id is cancelled only after the hang-up has been
            // queued.
            this.mRecvRecpWorker.cancelSYSReliablity(callid);
        }
        Log.i("AsimCoreService", "unstablechat_hangup_ <");
    }
    
    private void unstablechat_busy_(String mejid , String otherjid , String callid){
        Message message = this.getUnStableChatCtrlMessage(callid, otherjid, mejid, "launch_unstablechat_busy");
        if(message == null ) return;
        //设置可以接受心跳设置为false
    	NewUnStableChatManager.getIntance().setRecvHeart(false);
        mSendMsgWorker.addHandler(new SendUnStableChatCtrlMsgHandler(message));
    }
    
    
    /**
     * 发送心跳
     * @param mejid
     * @param otherjid
     * @param callid
     */
    public void unstablechat_heart_(String mejid , String otherjid , String callid){
        Message message = this.getUnStableChatCtrlMessage(callid, otherjid, mejid, "unstablechat_heart");
        if(message == null ) return;
        mSendMsgWorker.addHandler(new SendUnStableChatCtrlMsgHandler(message));
    }
    
    public void unstablechat_destroy_(String mejid , String otherjid , String callid){
        Message message = this.getUnStableChatCtrlMessage(callid, otherjid, mejid, "destroy_unstatblechat_in");
        if(message == null ) return;
        mSendMsgWorker.addHandler(new SendUnStableChatCtrlMsgHandler(message));
    }
    
    private void unstablechat_accept_(String mejid , String otherjid , String callid){
        Message message = this.getUnStableChatCtrlMessage(callid, otherjid, mejid, "launch_unstablechat_accept");
        if(message == null ) return;
        mSendMsgWorker.addHandler(new SendUnStableChatCtrlMsgHandler(message));
    }
    
    /**
     * 设置UnstableChat参数
     * @param mejid
     * @param otherjid
     * @param callid
     */
    private void unstablechat_config_(String mejid , String otherjid , String callid){
        Message message = this.getUnStableChatCtrlMessage(callid, otherjid, mejid, "launch_unstablechat_config");
        if(message == null ) return;
        // The destroy time is attached only to config messages and is read at the moment of
        // sending.
        message.setProperty("message.unstable.destroytime", NewUnStableChatManager.getIntance().getmSendSetTime());
        mSendMsgWorker.addHandler(new SendUnStableChatCtrlMsgHandler(message));
    }
    
    /**
     * 注册UnStableChat广播
     */
    private void regsterUnStableChatStatusReceiver(){
		// The null check keeps the receiver from being registered twice.
		if(mUnStableChatStatusReceiver == null){
			mUnStableChatStatusReceiver = new UnStableChatStatusReceiver();
			IntentFilter mFilter = new IntentFilter();
			mFilter.addAction(Constant.UNSTABLECHAT_CALL_STATE);
			context.registerReceiver(mUnStableChatStatusReceiver, mFilter);
		}
	}
    
    /**
     * 取消注册UnStableChat广播
     */
    private void unregsterUnStableChatStatusReceiver(){
		if(mUnStableChatStatusReceiver != null ){
			context.unregisterReceiver(mUnStableChatStatusReceiver);
		}
	}

    @Override
    public IBinder onBind(Intent intent) {
    	Log.i("AsimCoreService", "onBind");
        return binder;
    }

    
    private void initLogcatHelper() {
		// Stopping first makes this a restart, so a second call does not leave two capture
		// sessions running.
		LogcatHelper.getInstance(context).stop();
		LogcatHelper.getInstance(context).start();
	}

    @Override
    public void onCreate() {
    	
    	super.onCreate();
    	serviceOnCreateTime = System.currentTimeMillis();
		Log.i("AsimCoreService", "between main activity create and service create,time diff: "+(serviceOnCreateTime-MainActivity.mainActivityCreateTime));	
		Log.i("AsimCoreService", "onCreate ");
		needRestartMyself = true;
        mRecvMsgWorker = new Worker();
        mRecvMsgWorker.initilize("IM Receive Message Worker");

        mSendMsgWorker = new Worker();
        mSendMsgWorker.initilize("IM Send Message Worker");

			mRecvRecpWorker = MessageReliabilityWorker.getInstance(); // 创建消息可靠性处理Worker
	        mRecvRecpWorker.initilize("message reliability"); // 开启消息可靠性处理线程
		
        context = this;
        
    	// Any login flag left from an earlier instance is cleared. The handler clears it again for
    	// every result it receives.
    	XmppConnectionManager.getInstance().setIsDoLogin(false);
        
        // 处理登录结果等消息

        mAsimCoreServiceHandler = new Handler() {
            public void handleMessage(android.os.Message msg) {
                super.handleMessage(msg);
                // A null message keeps -1, which matches no case, so only the logs and the flag
                // reset run.
                int ret=-1;
                if(msg!=null){
                	ret = msg.what;
                }
                Log.i("AsimCoreService", "login ret :" + ret);
                Log.i("AsimCoreService", "handler,thread:"+Thread.currentThread().getName());
                XmppConnectionManager.getInstance().setIsDoLogin(false);
                switch (ret) {
	                case 6: {
	                	// App type 1 gets the generic server-unavailable broadcast. Every other
	                	// type gets the enterprise "IP unreachable" broadcast.
	                	if(AppConfigManager.getAppType() != 1){
	                		asimCroeServicesendBrocast(Constant.ENTERPRISE_IP_UNACCESS);
	                	}else{
                		    asimCroeServicesendBrocast(Constant.CORESERVICE_LOGIN_ERROR_SERVER_UNAVAILABLE);
	                	}
	                	break;
	                }
	                case 9: {
	                	asimCroeServiceShowToast(R.string.sdcard_no_enough_space, Toast.LENGTH_LONG);
	                    asimCroeServicesendBrocast(Constant.CORESERVICE_LOGIN_ERROR_DISKFULL);
	                	break;
	                }
	                case 11: {
	                	AppConfigManager.getInstance().setPassword(null);
	                	AppConfigManager.getInstance().setOnline(false);
	                	AppConfigManager.getInstance().saveLoginConfig();
	                	asimCroeServiceShowToast(R.string.message_login_locked, Toast.LENGTH_LONG);
	                	asimCroeServicesendBrocast(Constant.CORESERVICE_LOGIN_ERROR_DUPLICATED_WITHLOCALDATA);
	                	break;
	                }
		            case CORESERVICE_LOGIN_ERROR_ACCOUNT_PASS_WITHLOCALDATA: {
		            	// 无需判断此时login页面是否为登录的状态，因为若是离线状态，以离线状态为准，跳转到login页面
		            	if (msg.obj != null) {
	                        asimCroeServiceShowToast((String) msg.obj,
	                                Toast.LENGTH_LONG);			
		            	} else {
							asimCroeServiceShowToast(
									getString(R.string.message_invalid_username_password),
									Toast.LENGTH_LONG);
		            	}
		            	AppConfigManager.getInstance().saveIsComplete(false);
		            	AppConfigManager.getInstance().setPassword(null);
		            	AppConfigManager.getInstance().setOnline(false);
		            	AppConfigManager.getInstance().saveLoginConfig();
		            	asimCroeServicesendBrocast(Constant.CORESERVICE_LOGIN_ERROR_ACCOUNT_PASS_WITHLOCALDATA);
		            	break;
		            }
		            case 7: {
		            	// 未完成登录时提示错误
		            	boolean isComplete = AppConfigManager.getInstance().isComplete();
		            	// The toast appears only before setup has completed. The broadcast is
		            	// always sent.
		            	if (!isComplete) {
		            		asimCroeServiceShowToast(R.string.unrecoverable_error, Toast.LENGTH_LONG);
		            	}
		            	asimCroeServicesendBrocast(Constant.CORESERVICE_LOGIN_ERROR_UNKNOWN);
		                break;
		            }
		            case WHAT_NEW_MAINACTIVITY: {
		            	// Starting an activity from a Service context requires
		            	// FLAG_ACTIVITY_NEW_TASK.
		            	Intent intent = new Intent(AsimCoreService.this, MainActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
		                break;
		            }
		            case ASKEY_BINDING_ERROR:{
		            	asimCroeServiceShowToast(R.string.akey_bind_error,Toast.LENGTH_SHORT);
		            	break;
		            }
	            	case WHAT_REFRESH_CONTACTS:{
	            		Intent intent = new Intent(Constant.RECV_REQUEST_CONTACTS_REFRESH_ACTION);
	            		// msg.obj must be a String here, or the cast throws.
	            		intent.putExtra("user_jid", (String)msg.obj);
	            		sendBroadcast(intent);
	            		break;
	            	}
                }
            }

        };

        // 以编程方式为Service注册广播接收器
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction(Intent.ACTION_MEDIA_SHARED); // 添加和删除外部媒体存储目录
        mFilter.addAction(Constant.STARTLOGIN_ACTION);
        mFilter.addAction(RESTARTLOGIN_ACTION);
        mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION); // 网络状态改变的广播变更
        mFilter.addAction(Constant.NET_RECONNECT_ACTION);
        mFilter.addAction(Constant.ACTION_RECONNECT_STATE); // 重连后的广播变更
        mFilter.addAction(Constant.SEND_FILE_ACTION); // 添加发送文件的广播变更
        mFilter.addAction(Constant.SEND_MESSAGE_ACTION); // 添加发送字符串的广播变更
        mFilter.addAction(Constant.REMOTE_DESTROY_ACTION); // 添加发送广播变更
        mFilter.addAction(Constant.DESTROY_RECEIPTS_ACTION); // 添加接受是否销毁的广播
        mFilter.addAction(Constant.GROUP_UPDATE_ACTION); // 添加更新群组广播
        mFilter.addAction(Constant.GROUP_DESTROY_ACTION); // 添加销毁群组广播
        mFilter.addAction(Constant.READ_RECEIPTS_ACTION); // 设置阅读消息设置广播
        mFilter.addAction(Constant.AKEY_STATUS_UPDATE); // 添加爱加密的状态变更的广播
        mFilter.addAction(ABKeySettingActivity.ACTION_UPDATE_BINDED_INIT); // 添加爱加密的状态变更的广播
        mFilter.addAction(Constant.RECV_STOP_SERVICE);
        mFilter.addAction(Constant.SHOW_TOAST_ACTION);
        mFilter.addAction(Constant.DELETE_SESSION_ACTION);
        mFilter.addAction(Constant.DELETE_CONTACT_MSG_ACTION);
        mFilter.addAction(Constant.REMOTE_DESTROYUNSTABLECHAT_ACTION);
        mFilter.addAction(Constant.SESSION_DELETE_RECEIPT_ACTION);
        mFilter.addAction(Constant.JID_DELETE_RECEIPT_ACTION);
        mFilter.addAction(Constant.STOP_ASIM_APP_ACTION);
        mFilter.addAction(Constant.TRANSLATE_TO_ATTEN_MSG_ACTION);
        mFilter.addAction(Constant.DELETE_ALL_CIPHER_MSG_ACTION);
        mFilter.addAction(Constant.DELETE_SESSION_ROOM_ACTION);
        mFilter.addAction(Constant.ROOM_DESTROY_RECEIPT_ACTION);
        // 注册接收的广播
        registerReceiver(mAsimCoreServiceReceiver, mFilter);
        // 注册成功后
        mXmppManager = XmppConnectionManager.getInstance();
        // Smack, logcat capture and the key manager are initialised on the send worker's thread
        // rather than in onCreate. This is the first handler this service queues on that worker.
        mSendMsgWorker.addHandler(new BaseHandler() {
            public void execute() {
            	
            	// 使用Smack包必须初始化
                initLogcatHelper();
                mSmackAndroid = SmackAndroid.init(ApplicationContext.get());
                AKeyManager.getInstance().init();
            }
        });
        
        //注册UnStableChat广播
        regsterUnStableChatStatusReceiver();
        
        registerAsimEvent();
    }

    // 设置定时保活闹钟
    private void initKeepAliveAlarm() {
        AlarmManager alarmMgr = (AlarmManager) this.getSystemService(ALARM_SERVICE);

        Intent intent = new Intent(this.getApplicationContext(),KeepLiveReceiver.class);
        int requestCode = 0;
        // Request code 0 and the same intent always give the same PendingIntent. Calling this
        // again replaces the existing alarm instead of adding a second one.
        PendingIntent pendIntent = PendingIntent.getBroadcast(this.getApplicationContext(), requestCode, intent,PendingIntent.FLAG_UPDATE_CURRENT);
        // 300000 ms is 5 minutes. The first fire is 5 minutes from now, then every 5 minutes on
        // elapsed time, waking the device if it is asleep.
        long triggerAtTime = SystemClock.elapsedRealtime() + 300000L;
        long interval = 300000L;
        alarmMgr.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                triggerAtTime, interval, pendIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String mode = null;
        if(intent != null ){
        	mode = intent.getStringExtra("luanchmodekey");
        }
        Log.i("AsimCoreService","onStartCommand :"+(intent==null?"null":"not null")
                +",islogin :"+XmppConnectionManager.getInstance().isDoLogin()
                +",is online :"+AppConfigManager.getInstance().isOnline()
                +",mode:"+mode);
        
        // These modes, and a null intent, are only logged. No login is started from here.
        if("autologin".equals(mode) || intent == null || "key.check.self".equals(mode)){
        	Log.i("AsimCoreService","maybe want login but we give up");
        }
        // Only "key.callback" triggers the IM-right broadcast.
        if (intent != null && "key.callback".equals(mode)) {
        	asimCroeServicesendBrocast(ASIMCORESERVICE_IMRIGHT_ACTION);
        }
        
        // The saved clip is emptied on every start command. commit() writes synchronously before
        // returning.
        SharedPreferences clipBoard = getSharedPreferences("clip_board", MODE_PRIVATE);
		SharedPreferences.Editor editor = clipBoard.edit();
		editor.putString("clip","");
		editor.commit();
        // START_STICKY lets the system recreate the service after it is killed, and that restart
        // delivers a null intent, handled above.
        return START_STICKY;
    }
    
























    /**
     * Deletes each session's messages more than 10000 ids behind its newest. loginWhenServerAviable
     * runs it on its own thread so login is not blocked.
     */
    class CountDataIfOverdoes implements Runnable {
        @Override
        public void run() {
            MessageManager.getInstance().deleteOldMessagesBySession();
        }
    }


    /**
     * 销毁
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i("AsimCoreService", "onDestroy");
        // Unregister from EventBus first, so no event handler runs against workers that are about
        // to be destroyed.
        unregsterUnStableChatStatusReceiver();
        unregisterAsimEvent();
        // The database is closed only when an executor future exists. Otherwise the helper stays
        // open.
        if (mAsimCoreServiceexecutorFuture != null) {
            Log.i("AsimCoreService", "cancel mAsimCoreServiceexecutorFuture");
            mAsimCoreServiceexecutorFuture.cancel(true);
            mAsimCoreServiceexecutor.shutdown();
            if (userMename != null) {
                Log.i("AsimCoreService", "recle DataBaseHelper : " + userMename);
                // Uses the same arguments as loginWhenServerAviable, so it gets the helper for the
                // same user and version.
                DataBaseHelper.getInstance(userMename, DataBaseHelper.DB_VERSION).close();
                DataBaseHelper.destroy();
            } else {
                Log.i("AsimCoreService", "this.userMename is null");
            }
        }
        isSipInit = false;

        AKeyManager.getInstance().stopAKeyDaemonThread();

        // Once this is null, asimCroeServiceSendEmptyMsgToHandler, sendErrorPwdOrUserNameMsg and
        // both post methods silently drop their work.
        mAsimCoreServiceHandler = null;

        mSendMsgWorker.destroy();

        mRecvMsgWorker.destroy();

        mRecvRecpWorker.destroy();

        if (asimCroeServicesendBrocastWork != null) {
            asimCroeServicesendBrocastWork.destroy();
        }

        // A failure while removing roster or chat listeners must not stop the rest of the
        // teardown.
        try {
            if (isinitRoster) {
                unInitRoster();
            }
            if (isinitChatListener) {
                removeChatListener();
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }

        NoticeManager.getInstance().clearAllMessageNotify();
        AppConfigManager.getInstance().setOnline(false);
        // These completion flags are reset so the next start reloads all data. saveLoginConfig
        // then persists them.
        AppConfigManager.getInstance().saveIsComplete(false);
        AppConfigManager.getInstance().saveisContactersComplete(false);
        AppConfigManager.getInstance().saveLoginConfig();
        AKeyManager.getInstance().destroy();

        if (mSmackAndroid != null) {
            mSmackAndroid.onDestroy();
        }

        unregisterReceiver(mAsimCoreServiceReceiver);
        if (reConnExecutor != null) {
            reConnExecutor.shutdownNow();
        }

        Intent intent = new Intent(
                getApplicationContext(), KeepLiveReceiver.class);
        // AlarmManager.cancel removes only an alarm whose PendingIntent matches this one: the same
        // component, request code 0 and no flags.
        PendingIntent pi = PendingIntent.getBroadcast(getApplicationContext(), 0,
                intent, 0);
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        am.cancel(pi);

        // A restart logs in again with the "autologin" mode and skips all the clearing below.
        if (needRestartMyself) {
            Intent startservice = new Intent(this, AsimCoreService.class);
            startservice.putExtra("luanchmodekey", "autologin");
            startService(startservice);
        } else {
            Log.i("AsimCoreService", "clear name:" + needClearName + ",clear pwd:"
                    + needClearPwd + ",needKillPro:" + mNeedKillProcess
                    + ",need clear data:" + needClearData);



            // Removes the whole user root directory. The path is checked again afterwards only so
            // the result can be logged.
            if (needClearData) {
                String deletePath = FileUtil.getUserRootPath();
                Log.i("AsimCoreService", "delete file path:" + deletePath);
                FileUtil.deleteFile(deletePath);
                boolean ret = FileUtil.checkPathValid(deletePath);
                Log.w("AsimCoreService", "after delete file,ret:" + ret);
            }

            if (needClearName) {
                AppConfigManager.getInstance().setUsername(null);
                AppConfigManager.getInstance().setCountryCode(null);
                AppConfigManager.getInstance().setCountryName(null);
            }
            if (needClearPwd) {
                AppConfigManager.getInstance().setPassword(null);
            }

            // The config is written before clearAllManagerInstance drops the manager instances.
            AppConfigManager.getInstance().setOnline(false);
            AppConfigManager.getInstance().saveDbisInit(false);
            AppConfigManager.getInstance().saveCollect_log(null);
            AppConfigManager.getInstance().saveReSendCollectLogNotice(null);
            AppConfigManager.getInstance().saveLoginConfig();
            LogcatHelper.getInstance().stop();
            ((AsimApplication) getApplication()).clearAllManagerInstance();
            if (mNeedKillProcess) {
                // MobclickAgent.onKillProcess saves analytics state before the process is killed.
                // Nothing after killProcess runs.
                stopForeground(true);
                MobclickAgent.onKillProcess(context);
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        }
    }

    /**
     * 判断应用是否处于后台的状态
     */
    public static boolean isBackground(Context context) {
        ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        String packageName = context.getPackageName();
        List<ActivityManager.RunningTaskInfo> tasksInfo = activityManager
                .getRunningTasks(1);
        boolean background = false;
        if (tasksInfo.size() > 0) {

            ComponentName topConponent = tasksInfo.get(0).topActivity;

            if (!packageName.equals(topConponent.getPackageName())) {
                background = true;
            }
        }
        return background;
    }

    /**
     * 发送广播
     */
    public void asimCroeServicesendBrocast(final String action) {
        if (asimCroeServicesendBrocastWork == null) {
            asimCroeServicesendBrocastWork = new Worker();
            asimCroeServicesendBrocastWork.initilize("asimCroeServicesendBrocast");
        }
        asimCroeServicesendBrocastWork.addHandler(new BaseHandler() {
            @Override
            public void execute() {
                asimCoreServiceSleep(200);
                Intent intent = new Intent(action);

                context.sendBroadcast(intent);
            }
        });
    }

    /**
     * 发送显示Toast的广播
     */
    public void asimCroeServicesendToastBrocast(final String toast) {
        if (asimCroeServicesendBrocastWork == null) {
            asimCroeServicesendBrocastWork = new Worker();
            asimCroeServicesendBrocastWork.initilize("asimCroeServicesendBrocast");
        }
        asimCroeServicesendBrocastWork.addHandler(new BaseHandler() {
            @Override
            public void execute() {
                asimCoreServiceSleep(200);
                Intent intent = new Intent(Constant.SHOW_TOAST_ACTION);
                intent.putExtra("toast_content_string_key", toast);
                context.sendBroadcast(intent);
            }
        });
    }

    /**
     * 显示Toast
     *
     * @param res
     * @param howLong 显示时间度
     */
    private void asimCroeServiceShowToast(int res, int howLong) {
        if (!isBackground(context)) {
            Toast.makeText(context, getString(res), howLong).show();
        }
    }

    /**
     * 显示Toast
     *
     * @param res 显示的内容
     */
    private void asimCroeServiceShowToast(String res) {
        if (!isBackground(context)) {
            Toast.makeText(context, res, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * @param res      显示的内容
     * @param howLong  显示时间度
     */
    public void asimCroeServiceShowToast(String res, int howLong) {
        if (!isBackground(context)) {
            Toast.makeText(context, res, howLong).show();
        }
    }

    /**
     * @param what 发送的消息标志
     */
    private void asimCroeServiceSendEmptyMsgToHandler(int what) {
        if (null != mAsimCoreServiceHandler) {
            mAsimCoreServiceHandler.sendEmptyMessage(what);
        }
    }

    /**
     * @param what    发送的消息标志
     * @param remainTimes  用户错误密码次数
     */
    private void sendErrorPwdOrUserNameMsg(int what,
                                                 String remainTimes) {
        if (null != mAsimCoreServiceHandler) {
            // Takes the Message from the system pool instead of allocating a new one. The
            // remaining-attempts string travels in obj.
            android.os.Message msg = android.os.Message.obtain();
            msg.obj = remainTimes;
            msg.what = what;
            mAsimCoreServiceHandler.sendMessage(msg);
        }
    }

    /**
     * @param run runnable
     * @param delay       delay
     */
    public void asimCoreServicePostRunner(final Runnable run, final long delay) {
        if (null != mAsimCoreServiceHandler) {
            new Thread() {
                public void run() {
                    try {
                        Thread.sleep(delay);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Checked again after the sleep because onDestroy may have cleared the handler
                    // in the meantime.
                    if (null != mAsimCoreServiceHandler) {
                        mAsimCoreServiceHandler.post(run);
                    }
                }
            }.start();

        }
    }

    /**
     * @param run runnable
     */
    public void asimCoreServicePostActivityRunner(final Runnable run) {
        if (null != mAsimCoreServiceHandler) {
            mAsimCoreServiceHandler.post(run);
        }
    }

    /**
     * @param time 休眠时间
     */
    private void asimCoreServiceSleep(long time) {
        try {
            Thread.sleep(time);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the first call takes effect. A pid of -1 means this process; any other value kills that
     * pid.
     */
    private void stopApp(final String stopReason, final int stringResId, final int pid) {
        if(!mNeedStop) {
            final long startTime = System.currentTimeMillis();
            mNeedStop = true;
            if ("unknow".equals(stopReason)) {
                // The second argument 1 equals Toast.LENGTH_LONG. Stop reasons other than "unknow"
                // and "conflict" show no toast.
                asimCroeServiceShowToast(R.string.unknow_error_asim_will_exit, Toast.LENGTH_LONG);
            } else if ("conflict".equals(stopReason)) {
                asimCroeServiceShowToast(stringResId, Toast.LENGTH_LONG);
            }
            // 延迟2秒后停止服务并结束进程
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The 2 s wait gives the toast time to be seen before the service stops
                        // and the process is killed.
                        Thread.sleep(2000L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    Log.e("AsimCoreService", "time difference between start and stop:" + (System.currentTimeMillis() - startTime) + ",pid:" + pid + ",my pid:" + android.os.Process.myPid());
                    ApplicationContext.sendStopService(false, false,true);
                    if (pid == -1) {
                        MobclickAgent.onKillProcess(context);
                        android.os.Process.killProcess(android.os.Process.myPid());
                    } else {
                        MobclickAgent.onKillProcess(context);
                        android.os.Process.killProcess(pid);
                    }
                }
            }).start();
        }
    }

    private void loginWhenServerAviable() {
        String username = AppConfigManager.getInstance().getUsername();
        String jid = StringUtil.getJidByName(username);
        userMename = username;
        // Data migration runs before the database helper is opened for this user.
        boolean dataMigrateResult = AkeyChatUtils.dataMigration(jid);
        DataBaseHelper helper = DataBaseHelper.getInstance(username, DataBaseHelper.DB_VERSION);
        Log.i("AsimCoreService", "login :" + username + " data path :"
                + helper.getDatabasePath(jid) + ",other db helper:" + helper + ",data migrage result:" + dataMigrateResult);
        beforeParserServer = System.currentTimeMillis();
        Log.i("AsimCoreService",
                "get serv,between onCreate() and start parse server address time diff:"
                        + (beforeParserServer - serviceOnCreateTime));

        //加载数据库
        if (!AppConfigManager.getInstance().isContactersComplete()) {
            loadDBHelper(helper);
        }
        MyPrivateInfoManager.getInstance().initDbhelper(helper);
        //统计各会话的数据量
        new Thread(new CountDataIfOverdoes()).start();
        startLoginProgress();
    }

    private void handleParseServerFailedWhenHasLocalData() {
        if (!AppConfigManager.getInstance().getServer().isEffective()) {
            Log.i("AsimCoreService", "get serv fail ,can not find serv");
            // Shows the failure only when the stored server is not effective. Otherwise the
            // existing server is kept.
            asimCroeServiceSendEmptyMsgToHandler(6);
        }
    }

    private void registerAsimEvent() {
        EventBus.getDefault().register(this);
    }

    private void unregisterAsimEvent() {
        EventBus.getDefault().unregister(this);
    }

    /**
     * EventBus calls this on a background thread. "start_online" sets up keep-alive and group
     * rejoin, then resends offline messages.
     */
    public void onEventBackgroundThread(AsimEvent event) {
        Log.i("AsimCoreService", "onEventBackgroundThread,recv one event:" + event.getmEventType());
        if ("login_for_err_pwd_with_locad".equals(event.getmEventType())) {
            startLoginProgress();
        } else if ("start_online".equals(event.getmEventType())) {
            afterLoadAllDataDoSomething();
            isNeedClearMiPushNotice = true;
            MessageReliabilityWorker.getInstance().sendOffLineMessage();
        }
    }

    private void afterLoadAllDataDoSomething() {
        initKeepAliveAlarm();
        AppConfigManager.getInstance().setOnline(true);
        //加入所有群组
        mSendMsgWorker.addHandler(new ReJoinAllGroupHandler());

        mSendMsgWorker.addHandler(new BaseHandler() {

            @Override
            public void execute() {
                Log.i("AsimCoreService", "send update.presence; recv offline msgs");
                EventBus.getDefault().post(new PresenceEvent("update.info"));
            }
        });

        CallLogManager.getInstance().checkCalllogValidity();
        // checkNeedUplodLog returns null when no upload is due, and in that case nothing is
        // queued.
        BaseHandler checkupload = checkNeedUplodLog();
        if (checkupload != null) {
            mSendMsgWorker.addHandler(checkupload);
        }
        // A stored notice means an earlier upload-complete notice is still pending, so it is sent
        // again on a new thread.
        if (AppConfigManager.getInstance().getReSendCollectLogNotice() != null) {
            new Thread(new NoticeServerLogUploadOk(AppConfigManager.getInstance().getReSendCollectLogNotice())).start();
        }
    }

    public void onEventBackgroundThread(PresenceEvent event) {
        mSendMsgWorker.addHandler(new SendPresenceHandler(event.mStatus));
    }

    /**
     * Runs on the main thread, which Toast requires. Null content is ignored.
     */
    public void onEventMainThread(ToastEvent event) {
        String conent = event.content;
        if (conent != null)
            asimCroeServiceShowToast(conent);
    }

    /**
     * EventBus runs each onEventAsync call on a pool thread. The thread is renamed to make logs
     * easier to trace.
     */
    public void onEventAsync(SendCardEvent event) {
        Thread.currentThread().setName("send-card-event-" + Thread.currentThread());
        ChatMessage textMsg = event.mMsg;
        boolean waitForReconnect = event.isWaitForReconnet;
        BaseHandler handler = handleTxtMsgBeforeSend(textMsg, waitForReconnect);
        // The handler is null for group messages, which are sent on their own GroupThread, and for
        // unknown chat types, which are not sent.
        if (handler != null) {
            mSendMsgWorker.addHandler(handler);
        }
    }

    public void onEventAsync(SendReportMessageEvent event) {
        Thread.currentThread().setName("send-report-message-event-" + Thread.currentThread());
        ChatMessage reportMessage = event.message;
        Group group = event.group;
        SendReportMessageHandler handler = new SendReportMessageHandler(event.mContext, reportMessage, group);
        if (handler != null) {
            mSendMsgWorker.addHandler(handler);
        }

    }

    /**
     * Single and unstable messages get a handler for the caller to queue. Group messages start a
     * GroupThread here and return null.
     */
    private BaseHandler handleTxtMsgBeforeSend(final ChatMessage textMsg, boolean isWait) {
        BaseHandler handler = null;
        if ("single".equals(textMsg.getChatType()) || "unstable".equals(textMsg.getChatType())) {
            handler = new SendTextMsgHandler(textMsg, isWait,
                    new MessageSentResultListener() {
                        @Override
                        public void onSentResult(ChatMessage msgSent) {
                            if (textMsg.getChatType().equals("single")) {
                                MessageManager.getInstance().updateIMMessage(msgSent);
                            } else if (textMsg.getChatType().equals("unstable")) {
                                NewUnStableChatManager.getIntance().updateUnStableIMMessage(msgSent);
                            }
                            // Only failed sends are broadcast. Every single or unstable result
                            // refreshes the last active message time.
                            if ("error".equals(msgSent.getStatus())) {
                                Intent intent = new Intent(
                                        Constant.SEND_MESSAGE_RESULT_ACTION);
                                intent.putExtra("immessage.sendmessage.key.message", msgSent);
                                sendBroadcast(intent);
                            }
                            NewUnStableChatManager.getIntance().setmLastActiveMsgTime(System.currentTimeMillis());
                        }
                    }
            );

        } else if ("group".equals(textMsg.getChatType())) {

            BaseHandler groupHandler = new SendGroupTextMsgHandler(textMsg, isWait,
                    new MessageSentResultListener() {
                        @Override
                        public void onSentResult(ChatMessage msgSent) {
                            // Group results update only status and timestamp by unique id. null
                            // and -1L leave the other fields unset.
                            MessageManager.getInstance().updateSendStatusAndTimestamp(msgSent.getUniqueId(), msgSent.getStatus(), null, -1L);
                            if ("error".equals(msgSent.getStatus())) {
                                Intent intent = new Intent(
                                        Constant.SEND_MESSAGE_RESULT_ACTION);
                                intent.putExtra("immessage.sendmessage.key.message", msgSent);
                                sendBroadcast(intent);
                            }

                        }
                    },
                    XmppConnectionManager.getInstance().getConnection(), textMsg.getWith());
            Thread thread = new GroupThread(textMsg.getWith(), groupHandler);
            thread.start();
        }
        return handler;
    }

    /**
     * @param message 消息原始数据
     * @param msgFrom 消息from
     * @return 消息接收处理器
     */

    private BaseHandler doRecvSingleTxtOrCardMsg(final Message message, final String msgFrom) {

        return new RecvTextMsgHandler(context, message,
                new MessageRecvResultListener() {

                    @Override
                    public void onRecvResult(final ChatMessage msgRecv) {
                        long newId = -1;

                        // A single message from a peer with an active unstable chat is saved
                        // normally only while that chat has not yet been accepted, meaning its
                        // last active time is 0.
                        if ("single".equals(msgRecv.getChatType())) {
                            if (!NewUnStableChatManager.getIntance().hasActiveUnstableChat(ContacterManager.getInstance().getUserMe().getName(), msgFrom)) {
                                newId = MessageManager.getInstance().saveIMMessageWithoutSession(msgRecv);
                                Log.i("AsimCoreService", "message is single RECEIVE::" + msgRecv.getId());
                            } else {
                                if (NewUnStableChatManager.getIntance().getmLastActiveMsgTime() == 0) {
                                    newId = MessageManager.getInstance().saveIMMessageWithoutSession(msgRecv);
                                    Log.i("AsimCoreService", "message is single RECEIVE when unstable have not been accepted::" + msgRecv.getId());
                                } else {
                                    // In an accepted unstable chat the message is stored and
                                    // receipted but not dispatched or refreshed, and its id is not
                                    // set.
                                    MessageManager.getInstance().saveIMMessageWithoutSession(msgRecv);
                                    mSendMsgWorker.addHandler(new MessageRecvReceiptsHandler(msgRecv));
                                    Log.e("AsimCoreService", "a single message coming to a unstable chat with same from and to::" + message.getPacketID() + "time::" + NewUnStableChatManager.getIntance().getmLastActiveMsgTime());
                                    return;
                                }
                            }

                        } else if ("unstable".equals(msgRecv.getChatType())) {
                            String commingSessionID = (String) message.getProperty("message.prop.unstable.sessionid");
                            String currentSessionID = NewUnStableChatManager.getIntance().getmActiveUnstableChatID();
                            // A message is accepted as unstable only when its session id equals
                            // the active one. It then resets the heartbeat count and the activity
                            // time.
                            if (currentSessionID != null && commingSessionID != null && currentSessionID.equals(commingSessionID)) {
                                newId = NewUnStableChatManager.getIntance().saveUnstableMessage(msgRecv);
                                Log.i("AsimCoreService", "recv unstable msg with newnew unstablechat");
                                NewUnStableChatManager.getIntance().setRecvHeartCount(0);
                                NewUnStableChatManager.getIntance().setmLastActiveMsgTime(System.currentTimeMillis());
                            } else {

                                // With no session id, auto replies are dropped. Without an active
                                // unstable chat the message is dropped as well, and stored
                                // unstable messages are cleared if the sender supports the new
                                // unstable chat.
                                if (commingSessionID == null) {
                                    Log.w("AsimCoreService", "receive message session id is null");
                                    if ("auto_reply".equals(msgRecv.getmAttention())) {
                                        Log.w("AsimCoreService", "recv auto reply message in and ignore");
                                        return;
                                    } else {

                                        if (!NewUnStableChatManager.getIntance().hasActiveUnstableChat(ContacterManager.getInstance().getUserMe().getName(), msgFrom)) {

                                            User user = ContacterManager.getInstance().getUserIncontacters(msgRecv.getFrom());
                                            if (user.isSupportNewUnStableChat()) {
                                                NewUnStableChatManager.getIntance().deleteAllUnstableMessage();
                                            }
                                            return;
                                        } else {
                                            Log.i("AsimCoreService", "recv unstable msg with new unstablechat");
                                            newId = NewUnStableChatManager.getIntance().saveUnstableMessage(msgRecv);
                                            NewUnStableChatManager.getIntance().setRecvHeartCount(0);
                                            NewUnStableChatManager.getIntance().setmLastActiveMsgTime(System.currentTimeMillis());
                                        }
                                    }
                                } else {
                                    // A session id that does not match the active one is dropped
                                    // without a receipt.
                                    return;
                                }

                            }

                        }
                        // For chat types other than single or unstable, newId stays -1, so the id
                        // becomes "-1".
                        msgRecv.setId("" + newId);
                        AkeyChatUtils.dispatchSingleMsg(msgFrom, "unstable".equals(msgRecv.getChatType()), true);
                        EventBus.getDefault().post(new RefreshMessageEvent(msgRecv, true, false));
                        // The single-chat list item is removed only when the unstable chat is not
                        // on top.
                        if ("unstable".equals(msgRecv.getChatType()) && !isUnstableTop())
                            EventBus.getDefault().post(new DeleteChatItemInSingleChatInUnstableEvent(msgRecv));

                        String with = msgRecv.getWith();
                        Log.i("AsimCoreService", "we get message with:" + with);
                        // Receipts go only to received messages, and only for service accounts,
                        // for unstable chats, or when the privacy switch allows them.
                        if (!"recv_message".equals(msgRecv.getDir())) {
                            Log.w("AsimCoreService", "not send message do not send recv receipts");
                        } else if (with.contains("10000000000") || with.contains("customerservice") || AppConfigManager.getInstance().getPrivacyRecvAndReadSwitch()
                                || "unstable".equals(msgRecv.getChatType())) {
                            mSendMsgWorker.addHandler(new MessageRecvReceiptsHandler(msgRecv));
                        }
                    }

                });
    }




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
			boolean cancelled = isCancle_unstable;
			isCancle_unstable = false;
			if(!cancelled){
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
