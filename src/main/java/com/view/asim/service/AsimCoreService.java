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

/**
 * Turns off Android lint's HandlerLeak check for the whole class, so a Handler defined here that
 * keeps a reference to the service is not flagged.
 */
@SuppressLint("HandlerLeak")
public class AsimCoreService extends Service{

	private static final String TAG = AsimCoreService.class.getSimpleName();
	private SmackAndroid mSmackAndroid;
	private Handler mAsimCoreServiceHandler=null;

	//是否启动了不稳定
	private boolean isLaunch_unstable_in=false,isCancle_unstable=false,isSetTime=false;
	
    //一些公用标示
    public final static String SET_USER = "asimCoreService.setuser.action";
    //判断AsimCoreService是否被杀掉了
    public static final String KEY_CHECK_CORESERVICE = "key.check.self";
    public static final String KEY_CALLBACK = "key.callback";
    private static final String KEY = "autologin";
    public static final int CORESERVICE_LOGIN_ERROR_ACCOUNT_PASS_WITHLOCALDATA = 23;

    //一些异步executor
  	private ExecutorService mAsimCoreServiceexecutor=Executors.newSingleThreadExecutor();
  	private Future<String> mAsimCoreServiceexecutorFuture=null;

    //一些公用标示
	/**
	 * 登陆模式
	 */
    public static final String LUANCHMODEKEY="luanchmodekey";
	
	/**
	 * Both actions end with Constant.ASIM_PID, so senders and receivers must build the string the
	 * same way. This one has an underscore before the suffix and the restart-login action does
	 * not.
	 */
	public final static String ASIMCORESERVICE_IMRIGHT_ACTION="asimCoreService.imright.action_"+Constant.ASIM_PID;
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

	private long time;
	long beforeParserServer;
	private boolean mNeedStop;
	private Context context;
	private ConnectivityManager connectivityManager;//用来获取网络的连接状态
	private  NetworkInfo info;
	private long mWifiUnavailableTime;
	private long mWifiAvailableTime;

	PreferencesProviderWrapper prefProviderWrapper;
	
	/**
	 * 5 * 60 * 1000 = 300000 ms, i.e. five minutes.
	 */
	private static final long CHECK_INTERVAL = 5*60*1000;
    
    /**
     * @category 4.1 asimxmpp链接管理
     */
    private XmppConnectionManager mXmppManager;
    
    /**
     * @category 4.2 异步接收消息
     */
	private Worker mRecvMsgWorker;
	private Worker mSendMsgWorker;
	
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

	private MessageInterceptor messageInterceptor;
	

	/**
	 * @category 8.1 时间监听
	 */
	private long serviceOnCreateTime;

	PacketFilter reliaSendPf;
	PacketFilter reliaReceivePf;
	PacketFilter groupMsgReceiptsFilter;
	PacketListener groupChatMsgReceiptListener;
	PacketFilter groupEventFilter;//群组邀请事件过滤器
	PacketFilter allPackFilter;
	PacketListener allPackListener,groupEventListener;
	PacketListener  ackListener;

	private boolean isinitChatListener=false;

	PacketListener pListener;

	PacketListener sysPacketListener;

	/**
	 * Static, so the value is shared by all instances in the process and outlives a single service
	 * instance.
	 */
	public static long startLoginTime;
	PacketListener pgroupListener;
	PacketListener invitationListener;
	private PacketFilter invitationFilter;
	
	private PacketListener userSubscribePresenceListener;
	private PacketListener  userInfoChangedListener;
	private boolean isinitRoster=false; 

	private PacketListener subscriptionPacketListener;


	private String userMename;
	private ExecutorService reConnExecutor;
	private Future<String> reConnExecutorFuture;
	private BroadcastReceiver mAsimCoreServiceReceiver;
	private boolean isSipInit;

	private IAsimCoreService.Stub binder;
	private UnStableChatStatusReceiver mUnStableChatStatusReceiver;
	
	private boolean needRestartMyself=false;;//是否需要重启
	private boolean needClearName=false;//是否需要清理
	private boolean needClearPwd=false;
	private boolean needClearData=false;
	
	private boolean mNeedKillProcess=false;;
	//核心和UI的线
	private Worker asimCroeServicesendBrocastWork;

	/**
	 * 是否清掉小米通知栏的消息
	 */
	private boolean isNeedClearMiPushNotice;
	/**
	 * 删除session and未读数
	 */
	private PacketListener delSessionAndUnreadListener;
	/**
	 * 删除单聊消息
	 */
	private PacketListener delSingleChatMsgListener;
	/**
	 * 清空消息
	 */
	private PacketListener clearAllMsgListener;
	/**
	 * 用户个人信息监听
	 */
	private PacketListener userExPrivateInfoListener;

}
