/*
 * Global string constants for the app's broadcasts and storage paths. Each broadcast action is the
 * literal prefix ACTION followed by a name. The permission name is instead built from ASIM_PID,
 * giving "com.view.asim.permission.ABKEY_BROADCAST". SDCARD_ROOT_PATH is evaluated once when the
 * class is loaded. It and DataPath.DATA_PATH are public and non-final, so any class can reassign
 * them and readers must handle null.
 */
package com.view.asim.comm;

import android.os.Environment;

/**
 * 全局常量：广播 action、存储根路径等。
 * 广播 action 只要求发送方与接收方使用同一个字符串，各值互不相同即可。
 */
public class Constant {

	/**
	 * 本应用的标识，作为一些广播 action 和 intent key 的后缀，使同一设备上的不同应用(个人版、企业版)
	 * 互不接收对方的广播。
	 */
	public static final String ASIM_PID = "com.view.asim";

	/**
	 * Literal prefix; for example SEND_MESSAGE_ACTION is "com.view.asim.action.SEND_MESSAGE". It
	 * does not use ASIM_PID, so changing ASIM_PID leaves every action here unchanged.
	 */
	private static final String ACTION = "com.view.asim.action.";

	/**
	 * 外部存储(SD卡)根路径，未挂载时为 null；启动页检查它，用户换卡时改为新路径。
	 */
	public static String SDCARD_ROOT_PATH = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
			? Environment.getExternalStorageDirectory().getAbsolutePath() : null;

	/**
	 * Nested holder, referenced as Constant.DataPath.DATA_PATH; it starts null and stays null
	 * until some code assigns it.
	 */
	public static class DataPath {
		/**
		 * 当前应用数据目录(FileUtil.getAppDataPath 的结果)，首次使用时计算，切换企业后重新计算。
		 */
		public static String DATA_PATH = null;
	}

	/**
	 * 文件上传失败时的判断里与 null 比较的占位值。它不为 null，失败是否上报只取决于消息的状态
	 * (已是 error、send_message、success 时不再重复回调)。
	 */
	public static final String SEND_ERROR_PLACEHOLDER_UNUSED = "error";

	// 登录结果(AsimCoreService -> 启动页)
	public static final String CORESERVICE_LOGIN_ERROR_ACCOUNT_PASS = ACTION + "LOGIN_ERROR_ACCOUNT_PASS";
	/**
	 * The _WITHLOCALDATA names are separate actions from their plain counterparts, which exist for
	 * ACCOUNT_PASS, DUPLICATED and SERVER_UNAVAILABLE but not for DISKFULL or UNKNOWN; an intent
	 * filter must list both strings to receive both.
	 */
	public static final String CORESERVICE_LOGIN_ERROR_ACCOUNT_PASS_WITHLOCALDATA = ACTION + "LOGIN_ERROR_ACCOUNT_PASS_WITHLOCALDATA";
	public static final String CORESERVICE_LOGIN_ERROR_DISKFULL = ACTION + "LOGIN_ERROR_DISKFULL";
	public static final String CORESERVICE_LOGIN_ERROR_DUPLICATED = ACTION + "LOGIN_ERROR_DUPLICATED";
	public static final String CORESERVICE_LOGIN_ERROR_DUPLICATED_WITHLOCALDATA = ACTION + "LOGIN_ERROR_DUPLICATED_WITHLOCALDATA";
	public static final String CORESERVICE_LOGIN_ERROR_SERVER_UNAVAILABLE = ACTION + "LOGIN_ERROR_SERVER_UNAVAILABLE";
	public static final String CORESERVICE_LOGIN_ERROR_SERVER_UNAVAILABLE_WITHLOCALDATA = ACTION + "LOGIN_ERROR_SERVER_UNAVAILABLE_WITHLOCALDATA";
	public static final String CORESERVICE_LOGIN_ERROR_UNKNOWN = ACTION + "LOGIN_ERROR_UNKNOWN";
	public static final String ENTERPRISE_IP_UNACCESS = ACTION + "ENTERPRISE_IP_UNACCESS";
	public static final String STARTLOGIN_ACTION = ACTION + "STARTLOGIN";
	public static final String ACTION_RECONNECT_STATE = ACTION + "RECONNECT_STATE";
	public static final String NET_RECONNECT_ACTION = ACTION + "NET_RECONNECT";
	public static final String RECV_STOP_SERVICE = ACTION + "RECV_STOP_SERVICE";
	/**
	 * Differs from RECV_STOP_SERVICE only by the _DONE suffix; since filters match whole action
	 * strings, neither is received by a filter for the other.
	 */
	public static final String RECV_STOP_SERVICE_DONE = ACTION + "RECV_STOP_SERVICE_DONE";
	public static final String STOP_ASIM_APP_ACTION = ACTION + "STOP_ASIM_APP";

	// 密钥状态
	public static final String AKEY_STATUS_UPDATE = ACTION + "AKEY_STATUS_UPDATE";
	/**
	 * AKEY_STATUS_UPDATE and ABKEY_STATUS_UPDATE are different strings, so a receiver registered
	 * for one never gets the other.
	 */
	public static final String ABKEY_STATUS_UPDATE = ACTION + "ABKEY_STATUS_UPDATE";
	public static final String ABKEY_BLUETOOTH_CLOSE = ACTION + "ABKEY_BLUETOOTH_CLOSE";
	// 钥匙按键和连接状态广播的接收权限(signature 级，见 AndroidManifest.xml)：只有与本应用同签名的应用能发给这些接收者
	public static final String ABKEY_BROADCAST_PERMISSION = ASIM_PID + ".permission.ABKEY_BROADCAST";

	// 联系人、群组、通知、通话记录的刷新
	public static final String ROSTER_DELETED = ACTION + "ROSTER_DELETED";
	public static final String ROSTER_PRESENCE_CHANGED = ACTION + "ROSTER_PRESENCE_CHANGED";
	public static final String ROSTER_SUBSCRIPTION = ACTION + "ROSTER_SUBSCRIPTION";
	public static final String ACTION_SYS_MSG = ACTION + "SYS_MSG";
	public static final String RESET_SIDEBAR_ACTION = ACTION + "RESET_SIDEBAR";
	/**
	 * The value drops the RECV_ and _ACTION parts of the constant name, e.g.
	 * "com.view.asim.action.REQUEST_MSG_REFRESH", so a text search for the action needs the
	 * shorter form.
	 */
	public static final String RECV_REQUEST_MSG_REFRESH_ACTION = ACTION + "REQUEST_MSG_REFRESH";
	public static final String RECV_REQUEST_CONTACTS_REFRESH_ACTION = ACTION + "REQUEST_CONTACTS_REFRESH";
	public static final String RECV_REQUEST_CONTACTINFO_REFRESH_ACTION = ACTION + "REQUEST_CONTACTINFO_REFRESH";
	public static final String RECV_REQUEST_NOTICE_REFRESH_ACTION = ACTION + "REQUEST_NOTICE_REFRESH";
	public static final String RECV_REQUEST_CALLLOGS_REFRESH_ACTION = ACTION + "REQUEST_CALLLOGS_REFRESH";
	public static final String RECV_REQUEST_GROUPLIST_REFRESH_ACTION = ACTION + "REQUEST_GROUPLIST_REFRESH";
	public static final String RECV_REQUEST_GROUPINFO_REFRESH_ACTION = ACTION + "REQUEST_GROUPINFO_REFRESH";
	public static final String RECV_REQUEST_GROUPMODE_REFRESH_ACTION = ACTION + "REQUEST_GROUPMODE_REFRESH";
	public static final String GROUP_UPDATE_ACTION = ACTION + "GROUP_UPDATE";
	public static final String GROUP_DESTROY_ACTION = ACTION + "GROUP_DESTROY";

	// 消息的发送、回执、销毁
	public static final String SEND_MESSAGE_ACTION = ACTION + "SEND_MESSAGE";
	public static final String SEND_FILE_ACTION = ACTION + "SEND_FILE";
	public static final String SEND_MESSAGE_RESULT_ACTION = ACTION + "SEND_MESSAGE_RESULT";
	public static final String NEW_CTRL_MESSAGE_ACTION = ACTION + "NEW_CTRL_MESSAGE";
	public static final String READ_RECEIPTS_ACTION = ACTION + "READ_RECEIPTS";
	public static final String DESTROY_RECEIPTS_ACTION = ACTION + "DESTROY_RECEIPTS";
	public static final String REMOTE_DESTROY_ACTION = ACTION + "REMOTE_DESTROY";
	/**
	 * The value ends in REMOTE_DESTROY_UNSTABLECHAT, with an underscore that the constant name
	 * lacks.
	 */
	public static final String REMOTE_DESTROYUNSTABLECHAT_ACTION = ACTION + "REMOTE_DESTROY_UNSTABLECHAT";
	public static final String RECV_DESTROY_MSG_CMD_DEL_ACTION = ACTION + "RECV_DESTROY_MSG_CMD_DEL";
	public static final String RECV_DESTROY_UNSTABLECHAT_CMD_DEL_ACTION = ACTION + "RECV_DESTROY_UNSTABLECHAT_CMD_DEL";
	public static final String RECV_DESTROY_UNSTABLECHAT_RECEIPT_CMD_DEL_ACTION = ACTION + "RECV_DESTROY_UNSTABLECHAT_RECEIPT_CMD_DEL";
	public static final String TRANSLATE_TO_ATTEN_MSG_ACTION = ACTION + "TRANSLATE_TO_ATTEN_MSG";
	public static final String DELETE_ALL_CIPHER_MSG_ACTION = ACTION + "DELETE_ALL_CIPHER_MSG";
	public static final String DELETE_CONTACT_MSG_ACTION = ACTION + "DELETE_CONTACT_MSG";
	public static final String DELETE_SESSION_ACTION = ACTION + "DELETE_SESSION";
	public static final String DELETE_SESSION_ROOM_ACTION = ACTION + "DELETE_SESSION_ROOM";
	public static final String SESSION_DELETE_RECEIPT_ACTION = ACTION + "SESSION_DELETE_RECEIPT";
	public static final String JID_DELETE_RECEIPT_ACTION = ACTION + "JID_DELETE_RECEIPT";
	public static final String ROOM_DESTROY_RECEIPT_ACTION = ACTION + "ROOM_DESTROY_RECEIPT";
	public static final String POSITIONING_MSG_LISTVIEW = ACTION + "POSITIONING_MSG_LISTVIEW";
	public static final String CLICK_CHAT_TEXT_VIEW_ACTION = ACTION + "CLICK_CHAT_TEXT_VIEW";

	// 临时聊天
	public static final String UNSTABLECHAT_CALL_STATE = ACTION + "UNSTABLECHAT_CALL_STATE";
	public static final String NEWUNSTABLE_CHAT_TIMER_SET = ACTION + "NEWUNSTABLE_CHAT_TIMER_SET";

	// 提示
	public static final String SHOW_TOAST_ACTION = ACTION + "SHOW_TOAST";
}
