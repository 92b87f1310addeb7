package com.view.asim.service;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteFullException;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.widget.Toast;
import com.alibaba.fastjson.JSONObject;
import com.view.asim.R;
import com.view.asim.activity.AsimApplication;
import com.view.asim.activity.MainActivity;
import com.view.asim.activity.settings.ABKeySettingActivity;
import com.view.asim.comm.ApplicationContext;
import com.view.asim.comm.Constant;
import com.view.asim.dbg.Log;
import com.view.asim.dbg.LogcatHelper;
import com.view.asim.event.ServerExpireEvent;
import com.view.asim.event.ToastEvent;
import com.view.asim.listener.AkeyChatConnectedListener;
import com.view.asim.manager.AKeyManager;
import com.view.asim.manager.AppConfigManager;
import com.view.asim.manager.EnterpriseManager;
import com.view.asim.manager.NewUnStableChatManager;
import com.view.asim.manager.XmppConnectionManager;
import com.view.asim.model.UnStableCallInfo;
import com.view.asim.receiver.KeepLiveReceiver;
import com.view.asim.receiver.UnStableChatStatusReceiver;
import com.view.asim.utils.AkeyChatUtils;
import com.view.asim.utils.DateUtil;
import com.view.asim.utils.EventBusUtils;
import com.view.asim.utils.StringUtil;
import com.view.asim.worker.BaseHandler;
import com.view.asim.worker.MessageReliabilityWorker;
import com.view.asim.worker.SendUnStableChatCtrlMsgHandler;
import com.view.asim.worker.Worker;
import org.jivesoftware.smack.SmackAndroid;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.XMPPError;

/**
 * 后台运行的核心服务，负责与服务器的连接及登录
 */
@SuppressLint("HandlerLeak")
public class AsimCoreService extends Service {

    private SmackAndroid mSmackAndroid;
    private Handler mAsimCoreServiceHandler = null;

    /**
     * Shared by the login failure path and the handler case, so both must keep the same value.
     */
    public static final int CORESERVICE_LOGIN_ERROR_ACCOUNT_PASS_WITHLOCALDATA = 23;

    /**
     * Both action names carry the ASIM_PID suffix, this one without an underscore and the next
     * with one. Senders and filters must build exactly the same string.
     */
    public static final String RESTARTLOGIN_ACTION = "asimCoreService.restartlogin.action" + Constant.ASIM_PID;
    public static final String ASIMCORESERVICE_IMRIGHT_ACTION = "asimCoreService.imright.action" + "_" + Constant.ASIM_PID;

    /**
     * Set to the wall-clock start of each login attempt that passes the license check.
     */
    public static long startLoginTime = 0;

    // mXmppManager对象用于处理登录与连接
    private XmppConnectionManager mXmppManager;
    // 用于分发消息处理请求（包括文件消息与字符串消息）
    private Worker mRecvMsgWorker;
    // 用于分发消息发送请求（包括文件消息与字符串消息）
    private Worker mSendMsgWorker;
    // 用于消息可靠性到达的检测
    private MessageReliabilityWorker mRecvRecpWorker;
    private BroadcastReceiver mAsimCoreServiceReceiver;
    private IAsimCoreService.Stub binder;

    private Context context;
    private UnStableChatStatusReceiver mUnStableChatStatusReceiver;
    private boolean needRestartMyself;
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

    private long serviceOnCreateTime = 0;
    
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
		            case 19: {
		            	// Starting an activity from a Service context requires
		            	// FLAG_ACTIVITY_NEW_TASK.
		            	Intent intent = new Intent(AsimCoreService.this, MainActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
		                break;
		            }
		            case 25:{
		            	asimCroeServiceShowToast(R.string.akey_bind_error,Toast.LENGTH_SHORT);
		            	break;
		            }
	            	case 24:{
	            		Intent intnet = new Intent(Constant.RECV_REQUEST_CONTACTS_REFRESH_ACTION);
	            		// msg.obj must be a String here, or the cast throws.
	            		intnet.putExtra("user_jid", (String)msg.obj);
	            		sendBroadcast(intnet);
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
        SharedPreferences clipBoard = getSharedPreferences("clip_board", 0);
		SharedPreferences.Editor editor = clipBoard.edit();
		editor.putString("clip","");
		editor.commit();
        // START_STICKY lets the system recreate the service after it is killed, and that restart
        // delivers a null intent, handled above.
        return START_STICKY;
    }
    
}
