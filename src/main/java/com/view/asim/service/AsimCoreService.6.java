package com.view.asim.service;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.widget.Toast;
import com.umeng.analytics.MobclickAgent;
import com.view.asim.R;
import com.view.asim.activity.AsimApplication;
import com.view.asim.comm.ApplicationContext;
import com.view.asim.comm.Constant;
import com.view.asim.db.DataBaseHelper;
import com.view.asim.dbg.Log;
import com.view.asim.dbg.LogcatHelper;
import com.view.asim.event.AsimEvent;
import com.view.asim.event.DeleteChatItemInSingleChatInUnstableEvent;
import com.view.asim.event.PresenceEvent;
import com.view.asim.event.RefreshMessageEvent;
import com.view.asim.event.SendCardEvent;
import com.view.asim.event.SendReportMessageEvent;
import com.view.asim.event.ToastEvent;
import com.view.asim.manager.AKeyManager;
import com.view.asim.manager.AppConfigManager;
import com.view.asim.manager.CallLogManager;
import com.view.asim.manager.ContacterManager;
import com.view.asim.manager.MessageManager;
import com.view.asim.manager.MyPrivateInfoManager;
import com.view.asim.manager.NewUnStableChatManager;
import com.view.asim.manager.NoticeManager;
import com.view.asim.manager.XmppConnectionManager;
import com.view.asim.model.ChatMessage;
import com.view.asim.model.Group;
import com.view.asim.model.User;
import com.view.asim.receiver.KeepLiveReceiver;
import com.view.asim.utils.AkeyChatUtils;
import com.view.asim.utils.FileUtil;
import com.view.asim.utils.StringUtil;
import com.view.asim.worker.BaseHandler;
import com.view.asim.worker.MessageRecvReceiptsHandler;
import com.view.asim.worker.MessageRecvResultListener;
import com.view.asim.worker.MessageReliabilityWorker;
import com.view.asim.worker.MessageSentResultListener;
import com.view.asim.worker.ReJoinAllGroupHandler;
import com.view.asim.worker.RecvTextMsgHandler;
import com.view.asim.worker.SendGroupTextMsgHandler;
import com.view.asim.worker.SendPresenceHandler;
import com.view.asim.worker.SendReportMessageHandler;
import com.view.asim.worker.SendTextMsgHandler;
import com.view.asim.worker.Worker;

import de.greenrobot.event.EventBus;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import org.jivesoftware.smack.SmackAndroid;
import org.jivesoftware.smack.packet.Message;

/**
 * Background service that owns the messaging workers and subscribes to EventBus through its
 * onEvent* methods. Every state it sets up is undone in onDestroy.
 */
@SuppressLint("HandlerLeak")
public class AsimCoreService extends Service {

    private Context context;

    private Handler mAsimCoreServiceHandler = null;

    /**
     * Single-thread executor, so the tasks submitted to it run one at a time. onDestroy cancels
     * its future and shuts it down.
     */
    private ExecutorService mAsimCoreServiceexecutor = Executors
            .newSingleThreadExecutor();

    private Future<String> mAsimCoreServiceexecutorFuture = null;

    /**
     * Used only for timing logs, measured against beforeParserServer in loginWhenServerAviable.
     */
    private long serviceOnCreateTime;

    long beforeParserServer;

    private Worker mRecvMsgWorker;
    private Worker mSendMsgWorker;
    private MessageReliabilityWorker mRecvRecpWorker;

    private boolean isinitRoster;

    private boolean isinitChatListener;

    private BroadcastReceiver mAsimCoreServiceReceiver;

    private boolean isSipInit;

    private SmackAndroid mSmackAndroid;

    /**
     * Set in loginWhenServerAviable so onDestroy can close the same database. It stays null if
     * login never started.
     */
    private String userMename;


    private boolean needRestartMyself;

    private boolean needClearName;

    private boolean needClearPwd;

    private boolean needClearData;

    private boolean mNeedKillProcess;    //是否需要退出应用

    private Worker asimCroeServicesendBrocastWork;

    /**
     * Becomes true on the first stopApp call and is never reset, so later calls do nothing.
     */
    private boolean mNeedStop;

    private boolean isNeedClearMiPushNotice;


    /**
     * Counts stored data per session. loginWhenServerAviable runs it on its own thread so login is
     * not blocked.
     */
    class CountDataIfOverdoes implements Runnable {
        @Override
        public void run() {
            MessageManager.getInstance().countDataBySession();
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
                DataBaseHelper.getInstance(userMename, 34).close();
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
                asimCroeServiceShowToast(R.string.unknow_error_asim_will_exit, 1);
            } else if ("conflict".equals(stopReason)) {
                asimCroeServiceShowToast(stringResId, 1);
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
        DataBaseHelper helper = DataBaseHelper.getInstance(username, 34);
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
}
