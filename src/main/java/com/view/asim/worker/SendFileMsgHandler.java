/*
 * Sends one file message in two phases: Qiniu uploads started from execute, then a control packet
 * sent once the last needed upload succeeds. execute fetches the token and starts the main upload,
 * and for video or image it then starts a thumbnail upload. Each upload callback checks first
 * whether the stored message was marked on_destroy, then fills the shared Attachment and adds to
 * mTotalSize. The final callback starts sendFileMessage on a new thread, and that method reads the
 * names, dimensions and keys gathered earlier.
 */
package com.view.asim.worker;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.view.asim.R;
import com.view.asim.comm.Constant;
import com.view.asim.dbg.Log;
import com.view.asim.manager.AKeyManager;
import com.view.asim.manager.ContacterManager;
import com.view.asim.manager.MessageManager;
import com.view.asim.manager.NewUnStableChatManager;
import com.view.asim.manager.TokenManager;
import com.view.asim.manager.XmppConnectionManager;
import com.view.asim.model.Attachment;
import com.view.asim.model.ChatMessage;
import com.view.asim.model.User;
import com.view.asim.qiniu.auth.JSONObjectRet;
import com.view.asim.qiniu.io.IO;
import com.view.asim.qiniu.io.PutExtra;
import com.view.asim.task.BitmapWorkerTask;
import com.view.asim.utils.DateUtil;
import com.view.asim.utils.FileUtil;
import com.view.asim.utils.ImageUtil;
import com.view.asim.utils.NoShotUtils;
import com.view.asim.utils.StringUtil;

import java.io.File;
import java.util.HashMap;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single-chat (and unstable-chat) counterpart of SendGroupFileMsgHandler: uploads the attachment,
 * plus a generated thumbnail for images and videos, to Qiniu, then sends one control message to the
 * peer through an XMPP chat. Encrypted files and bodies use the peer's key. Every outcome goes to
 * mListener: error, inprogress (handed to the chat; the server receipt marks it sent), on_destroy
 * and progress.
 */
public class SendFileMsgHandler extends SendMsg implements BaseHandler {
	private final static String TAG = "SendFileMsgHandler";
	private final ChatMessage mSendMsg;
	private final FileSentResultListener mListener;
	/**
	 * When true, execute reports error at once and uploads nothing.
	 */
	private final boolean isError;
	private final Context mCntx;
	private final Chat mChat;
	private final String mSendTo;
	/**
	 * mOriginalName and mThumbnailName are set in execute and later go into the storage property's
	 * files list, main entry first.
	 */
	private String mOriginalName;
	private String mThumbnailName;
	/**
	 * Accumulated across both upload callbacks, from the server-reported sizes, and sent as the
	 * storage size.
	 */
	private long mTotalSize;
	/**
	 * Stay 0 unless a video thumbnail or an image thumbnail bitmap was read. They are copied into
	 * the attachment when the main upload succeeds.
	 */
	private int mWidth = 0;
	private int mHeight = 0;
	/**
	 * Fetched once by initToken before any upload starts. The main and thumbnail uploads share it.
	 */
	private String uptoken = null;

	public SendFileMsgHandler(Context cntx, boolean wait, boolean isError, ChatMessage msg,
			FileSentResultListener filesentresultlistener) {
		super(wait);
		mSendMsg = msg;
		mListener = filesentresultlistener;
		mCntx = cntx;
		this.isError = isError;
		// Same customer-service rewrite as SendTextMsgHandler.
		if (msg.getWith().contains("10000000000")) {
			mSendTo = "customerservice." + msg.getWith().substring(13, msg.getWith().length());
		} else {
			mSendTo = msg.getWith();
		}
		// The chat is created once, here. Without an effective connection mChat stays null and
		// execute only reports an error.
		if (XmppConnectionManager.getInstance().isEffective()) {
			mChat = XmppConnectionManager.getInstance().getConnection().getChatManager().createChat(mSendTo, null);
		} else {
			mChat = null;
		}
	}

	@Override
	public void execute() {
		Log.d(TAG, "Handler execute");
		// With no chat or a forced error, the listener gets error and no file is read or uploaded.
		if (mChat == null || isError) {
			mSendMsg.setStatus("error");
			mListener.onSentResult(mSendMsg);
			return;
		}
		checkConnect();
		try {
			// A token failure is reported before any upload starts, so no partial upload exists.
			initToken();
		} catch (JSONException e) {
			e.printStackTrace();
			mSendMsg.setStatus("error");
			mListener.onSentResult(mSendMsg);
			return;
		}

		Uri uri;
		// Anti-shot messages upload the file at originUri, and all others upload srcUri.
		if (mSendMsg.getAttachment().getAntiShot() == 1) {
			String originFilePath = mSendMsg.getAttachment().getOriginUri();
			mOriginalName = FileUtil.getFileNameByPath(originFilePath);
			// Both branches upload with isThumb false. They differ only in the source file and in
			// which attachment fields onSuccess later fills.
			doUpload(Uri.parse(originFilePath), false, mSendMsg.getUniqueId());
		} else {
			String originalFilePath = mSendMsg.getAttachment().getSrcUri();
			mOriginalName = FileUtil.getFileNameByPath(originalFilePath);
			doUpload(Uri.parse(originalFilePath), false, mSendMsg.getUniqueId());
		}
		// For a video, the width and height come from its thumbnail bitmap.
		if (mSendMsg.getType().equals("video")) {
			String uriThumbPath = mSendMsg.getAttachment().getThumbUri();
			mThumbnailName = FileUtil.getFileNameByPath(uriThumbPath);
			Bitmap bit = FileUtil.readBitmapFromLocalFile(uriThumbPath);
			if (bit != null) {
				mWidth = bit.getWidth();
				mHeight = bit.getHeight();
				// The bitmap is only needed for its size, so it is recycled before the upload.
				bit.recycle();
			}
			doUpload(Uri.parse(uriThumbPath), true, mSendMsg.getUniqueId());
		}
		// For an image, the thumbnail is a scaled copy saved beside the source with ".thumb"
		// appended; anti-shot images are also blurred.
		if (mSendMsg.getType().equals("image")) {
			Bitmap b;
			String filePath;
			if (mSendMsg.getAttachment().getAntiShot() == 1) {
				// For an origin path "/x/pic.jpg" the thumbnail is written to "/x/pic.jpg.thumb",
				// next to the source.
				filePath = mSendMsg.getAttachment().getOriginUri() + ".thumb";
				Bitmap tempImg = FileUtil.readBitmapFromLocalFile(mSendMsg.getAttachment().getOriginUri());
				if (tempImg == null) {
					mSendMsg.setStatus("error");
					mListener.onSentResult(mSendMsg);
					return;
				}
				ImageSize targetSize = BitmapWorkerTask.calculateScaledSize(tempImg.getWidth(), tempImg.getHeight());
				tempImg = ImageUtil.zoomBitmap(tempImg, targetSize.getWidth(), targetSize.getHeight());
				// Blurring happens after scaling, so it runs on the smaller bitmap.
				b = NoShotUtils.doBlur(tempImg, 40, false);
			} else {
				filePath = mSendMsg.getAttachment().getSrcUri() + ".thumb";
				b = FileUtil.readBitmapFromLocalFile(mSendMsg.getAttachment().getSrcUri());
				if (b == null) {
					mSendMsg.setStatus("error");
					mListener.onSentResult(mSendMsg);
					return;
				}
				ImageSize targetSize = BitmapWorkerTask.calculateScaledSize(b.getWidth(), b.getHeight());
				b = ImageUtil.zoomBitmap(b, targetSize.getWidth(), targetSize.getHeight());
			}
			mThumbnailName = FileUtil.getFileNameByPath(filePath);
			// These are the scaled thumbnail's dimensions, not the source image's.
			mWidth = b.getWidth();
			mHeight = b.getHeight();
			Log.i(TAG, "send image width:" + mWidth + ", height:" + mHeight);
			try {
				ImageUtil.saveImage(b, filePath);
			} catch (Exception e) {
				e.printStackTrace();
				if (mCntx != null && FileUtil.checkSdcardCapability()) {
					Intent nosdcard = new Intent(Constant.SHOW_TOAST_ACTION);
					if (!new File(mSendMsg.getAttachment().getSrcUri()).exists()) {
						nosdcard.putExtra("toast_content_key", R.string.media_file_does_not);
					} else {
						nosdcard.putExtra("toast_content_key", R.string.sdcard_full_your_msg_can_not_display);
					}
					mCntx.sendBroadcast(nosdcard);
				}
			}
			// thumbUri is set to the new path even when saving failed.
			mSendMsg.getAttachment().setThumbUri(filePath);
			uri = Uri.parse(filePath);
			doUpload(uri, true, mSendMsg.getUniqueId());
		}
	}

	/**
	 * getUploadToken may throw JSONException, which execute turns into an error report.
	 */
	private void initToken() throws JSONException {
		uptoken = TokenManager.getSingleton().getUploadToken();
	}

	/** The peer whose key encrypts the file and the body. */
	private User getPeer() {
		// When the chat is with myself, my own key is used rather than a contact lookup.
		if (ContacterManager.getInstance().isUserMebyJID(mSendMsg.getWith())) {
			return ContacterManager.getInstance().getUserMe();
		}
		return ContacterManager.getInstance().getUserIncontacters(mSendMsg.getWith());
	}

	/** Unstable-chat messages are stored by NewUnStableChatManager, the others by MessageManager. */
	private ChatMessage getStoredMessage(String id) {
		if ("unstable".equals(mSendMsg.getChatType())) {
			return NewUnStableChatManager.getIntance().getUnstableMessageByUniqueID(id);
		}
		return MessageManager.getInstance().getOneMessageByUniqueId(id);
	}

	/**
	 * 上传
	 *
	 * @param isThumb 是否是缩略图
	 */
	private void doUpload(Uri uri, final boolean isThumb, final String id) {
		// Any security value other than "plain", including null, triggers encryption.
		final boolean needEncr = !"plain".equals(mSendMsg.getSecurity());
		File f = new File(uri.getPath());
		// Read before encryption, so encrypted uploads record the plaintext length.
		final long originFileLen = f.length();
		// The object key is the last path segment prefixed with my user name and the current time.
		// For "/x/y/pic.jpg" it becomes "<name>_<time>_pic.jpg", plus ".encr" if encrypted.
		String key = uri.getPath().substring(uri.getPath().lastIndexOf("/") + 1, uri.getPath().length());
		key = StringUtil.getUserNameByJid(ContacterManager.getInstance().getUserMe().getJID()) + "_"
				+ DateUtil.getCurDateLong() + "_" + key;
		if (needEncr) {
			String encrPath = FileUtil.getGlobalCachePath() + f.getName() + ".encr";
			AKeyManager.getInstance().encryptFile(getPeer(), f.getAbsolutePath(), encrPath);
			Log.i(TAG, "encryption the file " + f.getAbsolutePath() + " end on " + DateUtil.getCurDateStr());
			uri = Uri.parse(encrPath);
			key += ".encr";
		}

		PutExtra extra = new PutExtra();
		extra.params = new HashMap<String, String>();
		// Captured once per upload. onProcess checks this same connection object, not one obtained
		// after a reconnect.
		final XMPPConnection conn = XmppConnectionManager.getInstance().getConnection();

		Log.d(TAG, "upload file = " + uri.toString());
		IO.putFile(mCntx, uptoken, key, uri, extra, new JSONObjectRet() {

			@Override
			public void onSuccess(JSONObject resp) {
				// A message destroyed during upload stops here, before the attachment or
				// mTotalSize is touched.
				if (remoteDestory(id)) {
					return;
				}
				final Attachment attach = Attachment.loads(resp);
				// mTotalSize uses the server-reported size. When the file is encrypted that is the
				// uploaded copy's size, while the attachment records the plaintext length from
				// originFileLen.
				mTotalSize += Long.parseLong(attach.getSize());
				Attachment a = mSendMsg.getAttachment();
				String size = needEncr ? String.valueOf(originFileLen) : attach.getSize();
				if (!isThumb) {
					// For anti-shot messages the main upload is the original file, kept as
					// originKey and originSize. The blurred thumbnail's key then fills both key
					// and thumbKey.
					if (a.getAntiShot() == 1) {
						a.setOriginKey(attach.getKey());
						a.setOriginSize(size);
					} else {
						a.setKey(attach.getKey());
					}
					a.setHash(attach.getHash());
					a.setMimeType(attach.getMimeType());
					a.setWidth("" + mWidth);
					a.setHeight("" + mHeight);
					a.setSize(size);
				} else {
					if (a.getAntiShot() == 1) {
						a.setKey(attach.getKey());
					} else {
						a.setThumbHash(attach.getHash());
					}
					a.setThumbKey(attach.getKey());
					a.setThumbSize(size);
				}

				// The message is sent once: after the thumbnail for image and video, after the
				// single upload for audio and file.
				String type = mSendMsg.getType();
				if ((("video".equals(type) || "image".equals(type)) && isThumb)
						|| "audio".equals(type) || "file".equals(type)) {
					// sendFileMessage runs on its own thread, so the upload callback returns
					// before the packet is built and sent.
					new Thread(new Runnable() {
						@Override
						public void run() {
							sendFileMessage(attach, needEncr);
						}
					}).start();
				}
			}

			@Override
			public void onProcess(long current, long total) {
				// Progress is forwarded only while the stored copy is still inprogress. Once it
				// becomes error, success or on_destroy, progress is dropped.
				ChatMessage msg = getStoredMessage(id);
				if (msg != null && "inprogress".equals(msg.getStatus())) {
					// 上传过程中连接断开时按失败处理
					if (conn != null && conn.isConnected() && conn.isAuthenticated()) {
						mListener.onSentProgress(current, total);
					} else {
						// Losing the connection mid-upload is handled as a failure. onFailure's
						// status check then stops repeated reports, provided the stored copy's
						// status was updated after the first one.
						onFailure(null);
					}
				}
			}

			@Override
			public void onFailure(Exception ex) {
				// A message marked on_destroy is reported as on_destroy from remoteDestory instead
				// of as error.
				if (!remoteDestory(id)) {
					Log.d(TAG, "we send file message failure,unique id is:" + id + ",isthumb" + isThumb);
					ChatMessage msg = getStoredMessage(id);
					// 已经发送过结果时不再重复回调
					if (msg != null && !("error".equals(msg.getStatus()) || "success".equals(msg.getStatus()))) {
						mSendMsg.setStatus("error");
						mListener.onSentResult(mSendMsg);
					}
				}
				if (ex != null) {
					ex.printStackTrace();
				}
			}
		});
	}

	/**
	 * Runs once per message after the last needed upload. Any exception while building or sending,
	 * including a null connection when reading the user, lands in the catch. There the packet is
	 * queued and error is reported.
	 */
	private void sendFileMessage(Attachment attach, boolean needEncr) {
		Message message = new Message();
		try {
			message.setProperty("message.prop.id", mSendMsg.getUniqueId());
			message.setProperty("message.prop.type", "message.prop.type.ctrl");
			message.setProperty("message.prop.time", mSendMsg.getTime());
			message.setProperty("message.prop.timestamp", mSendMsg.getTimestamp());
			message.setProperty("message.prop.with", mSendTo);
			message.setProperty("message.prop.destroy", mSendMsg.getDestroy());
			message.setProperty("message.prop.chattype", mSendMsg.getChatType());
			if ("unstable".equals(mSendMsg.getChatType())) {
				message.setProperty("message.prop.unstablechatowner", mSendMsg.getUnStableChatOwner());
				message.setProperty("message.prop.unstable.sessionid",
						NewUnStableChatManager.getIntance().getmActiveUnstableChatID());
			}
			String user = XmppConnectionManager.getInstance().getConnection().getUser();
			if (user != null && user.contains("/")) {
				message.setProperty("message.prop.source_device", user.split("/")[1]);
			}
			// The packet ID is set to the same unique ID carried in message.prop.id.
			message.setPacketID(mSendMsg.getUniqueId());
			message.setType(Message.Type.chat);
			message.setTo(mSendTo);

			String refUid = mSendMsg.getAttachment().getRefUid();
			String refSrc = mSendMsg.getAttachment().getRefSrc();
			String refBody = mSendMsg.getAttachment().getRefBody();
			String refMsgType = mSendMsg.getAttachment().getRefMsgType();
			if (needEncr) {
				User u = getPeer();
				// The body is the attachment's JSON dump, encrypted with the peer's key; getPeer
				// returns my own user for a chat with myself.
				message.setBody(AKeyManager.getInstance().encryptData(u, mSendMsg.getAttachment().dumps()));
				message.setProperty("message.prop.security", mSendMsg.getSecurity());
				// The message's own key type wins, and the working key's type is used only when
				// the message has none.
				String akeyType = mSendMsg.getAKeyType() != null ? mSendMsg.getAKeyType()
						: AKeyManager.getInstance().getWorkingAKey().getType();
				message.setProperty("message.prop.akey", akeyType);
				if (!TextUtils.isEmpty(refBody)) {
					refBody = AKeyManager.getInstance().encryptData(u, refBody);
				}
			} else {
				message.setProperty("message.prop.security", "plain");
				message.setBody(mSendMsg.getAttachment().dumps());
			}
			// The quote is attached only when its id, source and body are all non-empty; the
			// original type may still be null.
			if (!TextUtils.isEmpty(refUid) && !TextUtils.isEmpty(refSrc) && !TextUtils.isEmpty(refBody)) {
				message.setProperty("message.prop.ref_uid", refUid);
				message.setProperty("message.prop.ref_src", refSrc);
				message.setProperty("message.prop.ref_body", refBody);
				message.setProperty("message.prop.ref_original_msg_type", refMsgType);
			}
			String msgType = mSendMsg.getType();
			message.setProperty("message.prop.ctrl.msgtype", msgType);

			// Storage lists one key and name for file and audio; for image and video the main
			// entry first, then the thumbnail.
			com.alibaba.fastjson.JSONObject storage = new com.alibaba.fastjson.JSONObject();
			JSONArray keysArray = new JSONArray();
			JSONArray filesArray = new JSONArray();
			// For file and audio the key comes from the last upload's response. For image and
			// video both keys are read from the attachment that the upload callbacks filled.
			if ("file".equals(msgType) || "audio".equals(msgType)) {
				keysArray.add(attach.getKey());
				filesArray.add(mOriginalName);
				// 文件和音频消息上传完成后删除临时的加密文件
				if ("encryption".equals(mSendMsg.getSecurity())) {
					String uploaded = mSendMsg.getAttachment().getAntiShot() == 1
							? mSendMsg.getAttachment().getOriginUri() : mSendMsg.getAttachment().getSrcUri();
					FileUtil.deleteFile(FileUtil.getGlobalCachePath() + new File(Uri.parse(uploaded).getPath()).getName() + ".encr");
				}
			} else {
				keysArray.add(mSendMsg.getAttachment().getKey());
				keysArray.add(mSendMsg.getAttachment().getThumbKey());
				filesArray.add(mOriginalName);
				filesArray.add(mThumbnailName);
			}
			storage.put("keys", keysArray);
			storage.put("files", filesArray);
			storage.put("size", mTotalSize);
			message.setProperty("message.prop.storage", storage.toJSONString());

			// If the source file or the stored message is gone by send time, it is an error.
			if (!new File(mSendMsg.getAttachment().getSrcUri()).exists()
					|| getStoredMessage(mSendMsg.getUniqueId()) == null) {
				mSendMsg.setStatus("error");
				mListener.onSentResult(mSendMsg);
				return;
			}
			mChat.sendMessage(message);
		} catch (Exception e) {
			e.printStackTrace();
			MessageReliabilityWorker.getInstance().addOFFLineMessage(message);
			mSendMsg.setStatus("error");
			mListener.onSentResult(mSendMsg);
			return;
		}
		// Reaching this point means sendMessage returned. inprogress is reported only then, and
		// the server receipt later marks the message sent.
		mSendMsg.setStatus("inprogress");
		mListener.onSentResult(mSendMsg);
	}

	/**
	 * Returns true when the upload should be abandoned: the stored message is marked
	 * "on_destroy" (then on_destroy is reported), or it has a null unique ID.
	 */
	private boolean remoteDestory(String id) {
		ChatMessage msg = getStoredMessage(id);
		if (msg != null && id.equals(msg.getUniqueId()) && "on_destroy".equals(msg.getStatus())) {
			Log.d(TAG, "we remote destory this message,unique id is:" + msg.getUniqueId());
			MessageManager.getInstance().updateReadStatusByUniqueId(id, "remote_destory_status");
			mSendMsg.setReadStatus("remote_destory_status");
			mSendMsg.setStatus("on_destroy");
			mListener.onSentResult(mSendMsg);
			return true;
		}
		return msg != null && msg.getUniqueId() == null;
	}
}
