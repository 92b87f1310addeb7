/*
 * Reports a chat message to the server's customer-service address ("customerservice." plus the
 * XMPP service name) as a control message. Its JSON body names the group, sender, message id,
 * timestamp, type, burn flag and content. Text and card messages, and any message whose security
 * is "plain", are reported at once; attachments are given as a download URL built from the
 * attachment key. Other messages first get an upload token and have their attachment uploaded
 * through the qiniu IO client, whose callback then reports the resulting download URL. The
 * listener turns each outcome into a ToastEvent.
 */
package com.view.asim.worker;

import android.content.Context;
import android.net.Uri;

import com.view.asim.R;
import com.view.asim.dbg.Log;
import com.view.asim.event.ToastEvent;
import com.view.asim.manager.AppConfigManager;
import com.view.asim.manager.ContacterManager;
import com.view.asim.manager.TokenManager;
import com.view.asim.manager.XmppConnectionManager;
import com.view.asim.model.Attachment;
import com.view.asim.model.ChatMessage;
import com.view.asim.model.Group;
import com.view.asim.model.User;
import com.view.asim.qiniu.auth.JSONObjectRet;
import com.view.asim.qiniu.io.IO;
import com.view.asim.qiniu.io.PutExtra;
import com.view.asim.utils.DateUtil;
import com.view.asim.utils.FileUtil;
import com.view.asim.utils.StringUtil;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.json.JSONException;
import org.json.JSONObject;

public class SendReportMessageHandler implements BaseHandler {
	/**
	 * Counts upload retries across the chained doUpload calls and is reset to zero once the retry
	 * limit fires.
	 */
	protected int failCount = 0;

	private static final String TAG = "SendReportMessageHandler";

	private static final String GROUP = "group";

	private static final String USER = "user";
	
	private static final String UNIQUE_ID = "unique_id";
	
	private static final String TIMESTAMP = "timestamp";
	
	private static final String BURN = "burn";
	
	private static final String CONTENT = "content";
	
	private static final String TYPE = "type";
	
	private final Chat mChat;

	private final ChatMessage mSendMsg;
	
	private final Group mGroup;

	private final Context mCntx;
	
	/**
	 * Set by initToken; doUpload reads it, so the token must be fetched before any upload starts.
	 */
	private String uptoken = null;
	
	/**
	 * Turns the report outcome into a success or failure ToastEvent on the default EventBus, using
	 * strings from the context's resources.
	 */
	private SendReportMessageListener listener;
	

	public SendReportMessageHandler(Context context, ChatMessage sendMsg,
			Group group) {
		super();

		this.mSendMsg = sendMsg;
		this.mGroup = group;
		this.mCntx = context;

		// The report goes to the customer-service component of the configured XMPP domain; the
		// chat is created once here and reused by every send.
		String newSendMsg = "customerservice" + "."
				+ AppConfigManager.getInstance().getServer().getXmppServiceName();
		mChat = XmppConnectionManager.getInstance().getConnection()
				.getChatManager().createChat(newSendMsg, null);
		listener = new SendReportMessageListener() {
            @Override
            public void onSuccess() {
                Log.d(TAG, "Handler SendReportMessageHandler execute over : success");
                EventBus.getDefault().post(
                        new ToastEvent(mCntx
                                .getString(R.string.report_message_success)));
            }

            @Override
            public void onFail() {
                Log.d(TAG, "Handler SendReportMessageHandler execute over : fail");
                EventBus.getDefault().post(
                        new ToastEvent(mCntx
                                .getString(R.string.report_message_fail)));
            }
        };
	}

	@Override
	public void execute() {
		Log.d(TAG, "Handler SendReportMessageHandler execute");
		// report text message
        if (mSendMsg.getType().equals("text")
                || mSendMsg.getType().equals("card")
				|| "plain"
						.equals(mSendMsg.getSecurity())) {

			// Within the immediate branch, text and card send their own content, while any other
			// plain type sends a link to its already stored attachment instead of uploading it.
			if (mSendMsg.getType().equals("text")
					|| mSendMsg.getType().equals("card")) {
				Log.d(TAG, "report text");
				sendReportMessage(mSendMsg.getContent());
			} else {
				// If encoding fails the key stays empty and the link ends at the slash. URLEncoder
				// turns spaces into '+', which is then rewritten to %20, so a key "my file.jpg"
				// becomes "my%20file.jpg".
				String key = "";
				try {
					key = URLEncoder.encode(mSendMsg.getAttachment().getKey(),
							"UTF-8").replaceAll("\\+", "%20");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				String content = "http://"
						+ AppConfigManager.getInstance().getDownloadUrl() + "/"
						+ key;
				sendReportMessage(content);
			}
		} else {
			Log.d(TAG, "report encr message type :" + mSendMsg.getType());
			try {
				// Encrypted messages need an upload token; if fetching it throws JSONException,
				// nothing is reported and the listener is never called.
				initToken();
			} catch (JSONException e) {
				e.printStackTrace();
				Log.d(TAG, "initToken error");
				return;
			}

			if (mSendMsg.getType().equals("video")
					|| mSendMsg.getType().equals("image")) {
				// Video and image prefer the original file. When its URI is null or empty the
				// thumbnail is uploaded instead, and with neither nothing is sent and no toast
				// appears.
				if (mSendMsg.getAttachment().getSrcUri() != null
						&& !mSendMsg.getAttachment().getSrcUri().isEmpty()) {
					Log.d(TAG,
							"type :" + mSendMsg.getType() + " srcuri:"
									+ mSendMsg.getAttachment().getSrcUri());
					doUpload(Uri.parse(mSendMsg.getAttachment().getSrcUri()),
							false, mSendMsg.getUniqueId());
				}else if (mSendMsg.getAttachment().getThumbUri() != null
						&& !mSendMsg.getAttachment().getThumbUri().isEmpty()) {
					Log.d(TAG,
							"type :" + mSendMsg.getType() + " thumburi:"
									+ mSendMsg.getAttachment().getThumbUri());
					doUpload(Uri.parse(mSendMsg.getAttachment().getThumbUri()),
							true, mSendMsg.getUniqueId());
	            
				}
			} else if (mSendMsg.getType().equals("audio")) {
				Log.d(TAG,
						"type :" + mSendMsg.getType() + " srcuri:"
								+ mSendMsg.getAttachment().getSrcUri());
				doUpload(Uri.parse(mSendMsg.getAttachment().getSrcUri()),
						false, mSendMsg.getUniqueId());
			} else if (mSendMsg.getType().equals("file")) {
				Log.d(TAG,
						"type :" + mSendMsg.getType() + " srcuri:"
								+ mSendMsg.getAttachment().getSrcUri());
				doUpload(Uri.parse(mSendMsg.getAttachment().getSrcUri()),
						false, mSendMsg.getUniqueId());
			}
		}
	}
	
	
	/**
	 * Builds and sends one report control message. Any exception, including a failed user lookup
	 * or send, goes to listener.onFail; otherwise onSuccess fires after the send.
	 */
	private void sendReportMessage(String content) {

        // The burn flag is "true" unless the message's destroy mode is "never_burn", in which case
        // it is "false"; both are stored as strings.
        boolean isBurn = true;

		long time = DateUtil.getCurDateLong();

		try {
            String from = mSendMsg.getFrom();
			// The user is looked up by the part of the sender address before '@', so "u1@host/res"
			// gives "u1".
			User user = ContacterManager.getInstance().getUserInfoByName(
					from.split("@")[0],true,true);
			Log.d(TAG, "user :" + user.toString());
			Message reportMessage = new Message();
			reportMessage.setProperty("message.prop.type",
					"message.prop.type.ctrl");
			reportMessage.setProperty("message.prop.timestamp", ""
					+ time);
			reportMessage.setProperty("message.prop.time",
					DateUtil.getDate(time));
			reportMessage.setProperty("message.prop.with",
					mSendMsg.getWith());

			reportMessage.setProperty("message.prop.ctrl.msgtype",
					"report");

			JSONObject object = new JSONObject();
			// An ungrouped report carries an empty group name rather than omitting the key.
			if (mGroup == null) {
				object.put(GROUP, "");
			} else {
				object.put(GROUP, mGroup.getName());
			}
			object.put(USER, user.getName());
			object.put(UNIQUE_ID, mSendMsg.getUniqueId());
			object.put(TIMESTAMP, mSendMsg.getTimestamp());
			object.put(TYPE, mSendMsg.getType());
			object.put(BURN,
					("never_burn".equals(mSendMsg
							.getDestroy()) ? false : isBurn) + "");
			object.put(CONTENT, content);
			Log.d(TAG, "object.toString() :" + object.toString());

			reportMessage.setBody(object.toString());
			// The id is generated from the finished message, so it is set only after the body and
			// the other properties.
			reportMessage.setProperty("message.prop.id",
					StringUtil.genCtrlMessageUniqueId(reportMessage));
			if (mChat == null) {
				Log.e(TAG,
						"message read recepits mchat is null so return directly.");
				MessageReliabilityWorker.getInstance().addOFFLineMessage(
						reportMessage);
			}
			mChat.sendMessage(reportMessage);
			listener.onSuccess();
		} catch (Exception e) {
			listener.onFail();
			e.printStackTrace();
		}
	}
	
	/**
	 * Fetches the upload token from TokenManager; a JSONException propagates to execute, which
	 * then drops the report.
	 */
	private void initToken() throws JSONException {
		uptoken = TokenManager.getSingleton().getUploadToken();
		Log.d(TAG, "uptoke:" + uptoken);

	}
	
	/**
	 * Uploads the file at uri and reports its download URL. The storage key joins the current
	 * user's name, the current time in milliseconds and the file name with underscores, for
	 * example u1_<millis>_photo.jpg.
	 */
	private void doUpload(final Uri uri, final boolean isThumb, final String id) {
		DateUtil.getCurDateStr();
		File f = new File(uri.getPath());
		String key = f.getName();

		key = StringUtil.getUserNameByJid(ContacterManager.getInstance()
				.getUserMe().getJID())
				+ "_"
				+ DateUtil.getCurDateLong()
				+ "_"
				+ key;
		PutExtra extra = new PutExtra();
		extra.params = new HashMap<String, String>();

		// Captured so that the progress callback can watch the connection while the upload runs.
		final XMPPConnection conn = XmppConnectionManager.getInstance()
				.getConnection();

		Log.d(TAG, "upload file = " + uri.toString() + ", " + f.getName() + ", " + f.getParent() + ", " + uri.getPath());
		IO.putFile(mCntx, uptoken, key, uri, extra, new JSONObjectRet() {
			// Set once a lost connection has been reported, so that later progress, success or
			// failure callbacks from the same upload do nothing.
			private boolean abandoned = false;

			@Override
			public void onProcess(long current, long total) {
				if (abandoned) {
					return;
				}
				// treat a lost connection during upload as a failure
				if (conn == null || !conn.isConnected()
						|| !conn.isAuthenticated()) {
					// onFailure runs before abandoned is set, so it still counts the failure and
					// may start a fresh upload.
					onFailure(null);
					abandoned = true;
					return;
				}
				Log.d(TAG, "upload inprogress");
			}

			@Override
			public void onSuccess(JSONObject resp) {
				if (abandoned) {
					return;
				}
				// The reported link is built from the key in the upload response, not from the
				// locally built key.
				Attachment attach = Attachment.loads(resp);
				String content;
				// Source and thumbnail uploads build the same kind of URL from the returned key;
				// isThumb only changes the log line.
				if (!isThumb) {
					String key = "";
					try {
						key = URLEncoder.encode(attach.getKey(), "UTF-8")
								.replaceAll("\\+", "%20");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					content = FileUtil.getDownloadUrlByKey(key);
					Log.d(TAG, "srcurl: " + content);
				} else {
					String key = "";
					try {
						key = URLEncoder.encode(attach.getKey(), "UTF-8")
								.replaceAll("\\+", "%20");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					Log.d(TAG,
							"thumburi : "
									+ FileUtil.getDownloadUrlByKey(key));
					content = FileUtil.getDownloadUrlByKey(key);
				}
				sendReportMessage(content);
			}

			@Override
			public void onFailure(Exception ex) {
				if (abandoned) {
					return;
				}
				Log.d(TAG, "we send file message failure,unique id is:" + id + ",isthumb" + isThumb);
				// Each retry starts a new doUpload with a new callback and a new time-stamped key.
				// Starting from 0, failures one to three raise failCount to 3 and retry, and the
				// fourth failure sees 3, calls onFail and resets the counter.
				if(failCount >= 3)
				{
					listener.onFail();
					failCount = 0;
				} else {
					failCount++;
					doUpload(uri,isThumb,id);
				}

			}
		});
	}
	
	/**
	 * Receives the final outcome of one report.
	 */
	public interface SendReportMessageListener {

        void onSuccess();

        void onFail();
    }

}
