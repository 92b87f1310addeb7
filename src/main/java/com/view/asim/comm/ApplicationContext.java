/*
 * Holds one application Context in a lazily created singleton and offers helpers that send refresh
 * and control broadcasts through it. init keeps the first context it is given, so it must run
 * before get or any send method; until then the stored context is null. Each sender builds an
 * Intent with an action from Constant, adds extras under fixed string keys that receivers must
 * read by the same names, and calls sendBroadcast on the stored context.
 */
package com.view.asim.comm;

import android.content.Context;
import android.content.Intent;

import com.view.asim.dbg.Log;
import com.view.asim.model.Notice;
import com.view.asim.model.User;

public class ApplicationContext {
    private static String tag = "ApplicationContext";
    private Context appContext;
    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static ApplicationContext instance;

    private ApplicationContext() {

    }

    /**
     * Only takes effect while no context is stored; once one is set, later calls leave it
     * unchanged.
     */
    public void init(Context context) {
        if (appContext == null) {
            appContext = context;
        }
    }

    private Context getContext() {
        return appContext;
    }

    /**
     * Static shortcut to the stored context; it returns null if init has not yet run.
     */
    public static Context get() {
        return ApplicationContext.getInstance().getContext();
    }

    public static ApplicationContext getInstance() {
        if (instance == null) {
            instance = new ApplicationContext();
        }
        return instance;
    }

    /**
     * beszélgetések képernyője
     */
    public static void sendRefreshMsgBrocast() {
        Intent intent = new Intent(Constant.RECV_REQUEST_MSG_REFRESH_ACTION);
        ApplicationContext.getInstance().getContext().sendBroadcast(intent);
    }

    /**
     * ismerősök refresh
     */
    public static void sendRefreshContactsBrocast() {
        Intent intent = new Intent(Constant.RECV_REQUEST_CONTACTS_REFRESH_ACTION);
        ApplicationContext.getInstance().getContext().sendBroadcast(intent);
    }

    /**
     * értesités refresh
     */
    public static void sendRefreshNoticeBrocast() {
        Intent intent = new Intent(Constant.RECV_REQUEST_NOTICE_REFRESH_ACTION);
        ApplicationContext.getInstance().getContext().sendBroadcast(intent);
    }

    /**
     * barát hozzáadása refresh
     */
    public static void sendRefreshNoticeBrocastForAddFreindOver(Notice aimNotify) {
        Intent intent = new Intent();
        intent.setAction(Constant.ROSTER_SUBSCRIPTION);
        // The Notice object travels as an extra, so putExtra needs a Parcelable or Serializable
        // overload to accept it.
        intent.putExtra("aim_notify", aimNotify);
        ApplicationContext.getInstance().getContext().sendBroadcast(intent);
    }

    /**
     * adat refresh
     */
    public static void sendRefreshContactInfoBrocast() {
        Intent intent = new Intent(Constant.RECV_REQUEST_CONTACTINFO_REFRESH_ACTION);
        ApplicationContext.getInstance().getContext().sendBroadcast(intent);
    }

    /**
     * caollog refresh
     */
    public static void sendRefreshCalllogsBrocast() {
        Intent intent = new Intent(Constant.RECV_REQUEST_CALLLOGS_REFRESH_ACTION);
        ApplicationContext.getInstance().getContext().sendBroadcast(intent);
    }

    /**
     * csoport lista refresh
     */
    public static void sendRefreshGroupListBrocast() {
        Intent intent = new Intent(Constant.RECV_REQUEST_GROUPLIST_REFRESH_ACTION);
        ApplicationContext.getInstance().getContext().sendBroadcast(intent);
    }

    /**
     * csoport info refresh
     *
     * @param roomName 聊天室名称
     */
    public static void sendRefreshGroupInfoBrocast(String roomName) {
        Intent intent = new Intent(Constant.RECV_REQUEST_GROUPINFO_REFRESH_ACTION);
        // The aim_group extra is added only for a non-null room name, so receivers must cope with
        // it being absent.
        if (roomName != null) {
            intent.putExtra("aim_group", roomName);
        }
        ApplicationContext.getInstance().getContext().sendBroadcast(intent);
    }

    /**
     * stop service
     */
    public static void sendStopService(boolean needClearUN, boolean needClearPwd, boolean killProcess) {
        // Delegates to the four-argument version with needClearData set to false.
        sendStopService(needClearUN, needClearPwd, killProcess, false);
    }

    /**
     * stop service
     *
     * @param needClearUN   need clear user name
     * @param needClearPwd  need clear password
     * @param killProcess   need kill process
     * @param needClearData 是否清除数据
     */
    public static void sendStopService(boolean needClearUN, boolean needClearPwd, boolean killProcess, boolean needClearData) {
        Log.i(tag, "send stop server,clearUN:" + needClearUN + ",clearPwd:" + needClearPwd + ",need killprocess" + killProcess
                + ",need clear data:" + needClearData);
        // Each flag travels as its own boolean extra; the RECV_STOP_SERVICE receiver must read
        // exactly these keys.
        Intent intent = new Intent(Constant.RECV_STOP_SERVICE).putExtra("stop_service_need_clear_username", needClearUN)
                .putExtra("stop_service_need_clear_pwd", needClearPwd).putExtra("stop_service_need_clear_data", needClearData)
                .putExtra("need_kill_process", killProcess);
        ApplicationContext.getInstance().getContext().sendBroadcast(intent);
    }

    /**
     * user info refresh
     *
     * @param user 用户
     * @param from 哪里发起
     */
    public static void sendRefreshUserInfo(User user, String from) {
        Log.i(tag, "send refresh user info,come:" + from);
        Intent intent = new Intent(Constant.ROSTER_PRESENCE_CHANGED);
        // Sends only the user's JID string, not the User object, under the same aim_user key that
        // sendRosterDelete uses; user must be non-null because getJID is called on it.
        intent.putExtra("aim_user", user.getJID());
        ApplicationContext.getInstance().getContext().sendBroadcast(intent);
    }

    public static void sendNetReconnect() {
        // The system connectivity action is protected, so the app sends its own action, which the
        // core service handles as a connectivity change.
        Intent intent = new Intent(Constant.NET_RECONNECT_ACTION);
        ApplicationContext.getInstance().getContext().sendBroadcast(intent);
    }

    /**
     * Unlike the other senders this is an instance method, so callers reach it through
     * getInstance().
     */
    public void sendRosterDelete(String jid) {
        Intent intent = new Intent();
        intent.setAction(Constant.ROSTER_DELETED);
        intent.putExtra("aim_user", jid);
        ApplicationContext.getInstance().getContext().sendBroadcast(intent);
    }
}
