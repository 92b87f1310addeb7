/*
 * Handles push messages and command results from the Xiaomi push SDK. A message addressed by alias
 * becomes a pair of activities: the app's launcher activity, and above it a single or group chat
 * screen chosen from the message-type extra. The peer address for that screen is built from a
 * field of the JSON body plus the configured XMPP service name. A message with a topic only
 * records the topic. Command results update the stored registration id, alias, topic or
 * accept-time window, and only when the result code is zero.
 */
package com.view.asim.receiver;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.view.asim.activity.im.ChatActivity;
import com.view.asim.activity.im.GroupChatActivity;
import com.view.asim.dbg.Log;
import com.view.asim.manager.AKeyManager;
import com.view.asim.manager.AppConfigManager;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.util.List;

/**
 * 推送receiver
 */
public class MessageReceiver extends PushMessageReceiver {

	private static String TAG = "MessageReceiver";
	private String mRegId;
	private String mTopic;
	private String mAlias;
	private String mStartTime;
	private String mEndTime;
	private String mMessage;

	@Override
	public void onReceiveMessage(Context context, MiPushMessage message) {
		// The content is kept, but the routing below looks only at topic, alias and the extras.
		mMessage = message.getContent();

		// A topic wins over an alias: a message carrying both only records the topic and opens no
		// screen.
		if (!TextUtils.isEmpty(message.getTopic())) {
			mTopic = message.getTopic();

		} else if (!TextUtils.isEmpty(message.getAlias())) {
			mAlias = message.getAlias();
			Log.d(TAG, "onReceiveMessage Alias=" + mAlias);

			// The launcher intent for this package is started first, so the chat screen ends up
			// stacked over the app's main screen.
			Intent i = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
			i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			String msgType = message.getExtra().get("asim_message_type");
			String jsonStr = message.getExtra().get("asim_message_body");
			JSONObject jsonObj = JSON.parseObject(jsonStr);
			String with = null;
			Intent intent = new Intent();
			if ("single_chat_message".equals(msgType)) {
				with = jsonObj.getString("sender") + "@" + AppConfigManager.getInstance().getServer().getXmppServiceName();
				intent.setClass(context, ChatActivity.class);
				intent.putExtra("message.prop.chattype", "single");
				intent.putExtra("aim_user", with);
			} else if ("group_chat_message".equals(msgType)) {
				with = jsonObj.getString("group") + "@" + AppConfigManager.getInstance().getServer().getXmppServiceName();
				intent.setClass(context, GroupChatActivity.class);
				intent.putExtra("message.prop.chattype", "group");
				intent.putExtra("aim_group", with);
			}
			Log.d(TAG, "onReceiveMessage with:" + with);
			// An unrecognised message type leaves the intent with no component, so the method
			// returns without starting anything.
			if (intent.getComponent() == null) {
				return;
			}

			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			// The current security mode from the key manager travels with the chat intent.
			intent.putExtra("start_mode_key", AKeyManager.isSecurity());

			i.putExtra("isFromNotice", true);
			// The chat intent is nested in the launcher intent as an extra, as well as being
			// started directly below.
			i.putExtra("enter_main_activity_purpose_key", intent);
			// Order matters here: startActivities puts the last intent on top, so the chat screen
			// is shown over the launcher activity.
			Intent[] intents = { i, intent };
			context.startActivities(intents);
		}
	}

	@Override
	public void onCommandResult(Context context, MiPushCommandMessage message) {
		/**
		 * 相应命令
		 */
		String command = message.getCommand();
		List<String> arguments = message.getCommandArguments();
		// A missing or short argument list gives null instead of an index error.
		String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
		String cmdArg2 = ((arguments != null && arguments.size() > 1) ? arguments.get(1) : null);
		if ("register".equals(command)) {
			// 注册命令
			if (message.getResultCode() == 0L) {
				mRegId = cmdArg1;
				Log.d(TAG, "mRegId=" + mRegId);
			}
		} else if ("set-alias".equals(command)) {
			// 设置别名
			if (message.getResultCode() == 0L) {
				mAlias = cmdArg1;
				Log.d(TAG, "mAlias=" + mAlias);
			}
		} else if ("unset-alias".equals(command)) {
			// 取消别名
			if (message.getResultCode() == 0L) {
				mAlias = cmdArg1;
				Log.d(TAG, "mAlias=" + mAlias);
			}
		} else if ("subscribe-topic".equals(command)) {
			/**
			 * 订阅消息
			 */
			if (message.getResultCode() == 0L) {
				mTopic = cmdArg1;
				Log.d(TAG, "mTopic=" + mTopic);
			}
		} else if ("unsubscibe-topic".equals(command)) {
			if (message.getResultCode() == 0L) {
				mTopic = cmdArg1;
				Log.d(TAG, "mTopic=" + mTopic);
			}
		} else if ("accept-time".equals(command)) {
			if (message.getResultCode() == 0L) {
				// Accept-time is the only command here that reads two arguments, the start and end
				// of the window.
				mStartTime = cmdArg1;
				mEndTime = cmdArg2;
				Log.d(TAG, "mStartTime=" + mStartTime + " ,mEndTime=" + mEndTime);
			}
		}
	}

}
