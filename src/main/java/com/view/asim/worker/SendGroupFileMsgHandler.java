/*
 * Uploads the attachment of an outgoing group-chat file, image, video or audio message and then
 * announces it to the room. execute picks the source file, starts its upload, and for images and
 * videos builds or reads a thumbnail and uploads that too. Each doUpload encrypts the file unless
 * the message is marked "plain", so the upload token from initToken must be fetched first. The
 * upload callbacks write the returned keys, hashes and sizes into the shared mSendMsg attachment
 * and add to mTotalSize. One success then starts a thread that builds a control Message with the
 * attachment as body, sends it through the room's MultiUserChat and reports the result to the
 * listener.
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
import com.view.asim.manager.GroupManager;
import com.view.asim.manager.MessageManager;
import com.view.asim.manager.TokenManager;
import com.view.asim.manager.XmppConnectionManager;
import com.view.asim.model.Attachment;
import com.view.asim.model.ChatMessage;
import com.view.asim.model.Group;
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

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.json.JSONException;
import org.json.JSONObject;

public class SendGroupFileMsgHandler extends SendMsg implements BaseHandler {
	private final static String TAG = "SendGroupFileMsgHandler";
	/**
	 * Shared with every upload callback and the send thread, which fill in its attachment fields
	 * and set its status before each listener call.
	 */
	private final ChatMessage mSendMsg;
	private final FileSentResultListener mListener;
    /**
     * Supplied by the caller; when true, execute reports "error" at once and uploads nothing.
     */
    private boolean isError=false;
    private final Context mCntx;
    private final MultiUserChat mMuc;
    private final Group mGroup;
    /**
     * File names of the main file and the thumbnail, reported in the "files" array of the storage
     * property.
     */
    private String mOriginalName;
    private String mThumbnailName;
    /**
     * Sum of the sizes returned by each successful upload, e.g. 2000 for the main file plus 300
     * for its thumbnail gives 2300.
     */
    private long mTotalSize;
    /**
     * Thumbnail or scaled-image dimensions, written into the attachment when the main upload
     * succeeds; they stay 0 unless a bitmap was read.
     */
    private int mWidth=0;
    private int mHeight=0;
    private String uptoken = null;

    public SendGroupFileMsgHandler(Context cntx, 
    		                       boolean wait,
    		                       boolean isError,
    		                       ChatMessage  msg, 
    		                       FileSentResultListener filesentresultlistener, 
    		                       Connection con, 
    		                       String groupName) {
        super(wait);
        mSendMsg = msg;
        mListener = filesentresultlistener;
        mCntx = cntx;
        this.isError=isError;
        // The room is looked up by the simple name derived from groupName; if no group matches,
        // mMuc stays null and execute fails the message.
        mGroup=GroupManager.getInstance().getGroupbySimplename(GroupManager.getInstance().getSimpleNameByGroupname(groupName));
        if(mGroup!=null){
            mMuc=mGroup.getMuc();
        }else{
        	Log.w(TAG, "group doesn't exist.");
        	mMuc=null;
        }
    }

    @Override
    public void execute() {
    	Log.d(TAG, "Handler execute");
        //初始化失败
        if(mMuc==null){
        	mSendMsg.setStatus("error");
			mListener.onSentResult(mSendMsg);
        }else if(isError){
        	mSendMsg.setStatus("error");
			mListener.onSentResult(mSendMsg);
        }else{
            Uri uri;
            Log.i(TAG, "mGroup :"+mGroup.getName());
            Log.i(TAG, "mGroup.isjion :"+mGroup.isJoined());
        	checkConnect();
        	try {
				// The token must exist before any doUpload, because each upload passes uptoken to
				// IO.putFile.
				initToken();
			} catch (JSONException e) {
				e.printStackTrace();
				mSendMsg.setStatus("error");
				mListener.onSentResult(mSendMsg);
				return;
			}
        	
    		// Anti-shot messages upload the file at the origin URI; others upload the one at the
    		// source URI.
    		if(mSendMsg.getAttachment().getAntiShot()==1){
    			String originFilePath=mSendMsg.getAttachment().getOriginUri();
    			mOriginalName = FileUtil.getFileNameByPath(originFilePath);
    			uri = Uri.parse(originFilePath);
    			doUpload(uri, false, mSendMsg.getUniqueId());
    		}else{
    			String originalFilePath=mSendMsg.getAttachment().getSrcUri();
    			mOriginalName = FileUtil.getFileNameByPath(originalFilePath);
    			uri = Uri.parse(originalFilePath);
    			doUpload(uri, false, mSendMsg.getUniqueId());
    		}
    		// For video, the existing thumbnail file gives the dimensions and is uploaded as the
    		// thumbnail.
    		if(mSendMsg.getType().equals("video")){	
    			String uriThumbPath = mSendMsg.getAttachment().getThumbUri();
				mThumbnailName = FileUtil.getFileNameByPath(uriThumbPath);
				Bitmap bit = FileUtil.readBitmapFromLocalFile(uriThumbPath);
				if (bit != null) {
					mWidth = bit.getWidth();
					mHeight = bit.getHeight();
					bit.recycle();
				}
				uri = Uri.parse(uriThumbPath);
				doUpload(uri, true, mSendMsg.getUniqueId());
			}
			if(mSendMsg.getType().equals("image")){
				Bitmap b;
				String filePath ;
				if(mSendMsg.getAttachment().getAntiShot()==1){
					// Anti-shot thumbnails are read from the origin file, scaled, then blurred
					// with radius 40 and saved next to it with a ".thumb" suffix.
					filePath = mSendMsg.getAttachment().getOriginUri()+".thumb";
					new NoShotUtils();
					Bitmap tempImg=FileUtil.readBitmapFromLocalFile(mSendMsg.getAttachment().getOriginUri());
					if (tempImg == null) {
						mSendMsg.setStatus("error");
						mListener.onSentResult(mSendMsg);
						return;
					}
					ImageSize targetSize= BitmapWorkerTask.calculateScaledSize(tempImg.getWidth(),tempImg.getHeight());
					tempImg=ImageUtil.zoomBitmap(tempImg, targetSize.getWidth(), targetSize.getHeight());
					b=NoShotUtils.doBlur(tempImg,40,false);
				}else{
					filePath = mSendMsg.getAttachment().getSrcUri()+".thumb";
					b=FileUtil.readBitmapFromLocalFile(mSendMsg.getAttachment().getSrcUri());
					if (b == null) {
						mSendMsg.setStatus("error");
						mListener.onSentResult(mSendMsg);
						return;
					}

					ImageSize targetSize= BitmapWorkerTask.calculateScaledSize(b.getWidth(),b.getHeight());
					// Normal images get a scaled, unblurred copy saved as "<src>.thumb".
					b=ImageUtil.zoomBitmap(b, targetSize.getWidth(), targetSize.getHeight());
				}
				mThumbnailName = FileUtil.getFileNameByPath(filePath);
				mWidth = b.getWidth();
				mHeight = b.getHeight();
				Log.i(TAG, "send image width:" + mWidth + ", height:" + mHeight);
				// A failed save does not stop the send; the thumbnail upload below still runs on
				// the same path.
				try {
					ImageUtil.saveImage(b, filePath);
				} catch (Exception e) {
					e.printStackTrace();
					if(mCntx!=null){
						// The toast text depends on whether the source file is still there:
						// missing file or full storage.
						if(FileUtil.checkSdcardCapability()){
							Intent nosdcard=new Intent();
							nosdcard.setAction(Constant.SHOW_TOAST_ACTION);
							if(!new File(mSendMsg.getAttachment().getSrcUri()).exists()){
								nosdcard.putExtra("toast_content_key", R.string.media_file_does_not);
							}else{
								nosdcard.putExtra("toast_content_key", R.string.sdcard_full_your_msg_can_not_display);
							}
							mCntx.sendBroadcast(nosdcard);
						}
						
					}
					
				}
				if(mSendMsg.getAttachment().getAntiShot()==1){
					mSendMsg.getAttachment().setThumbUri(filePath);
				}else{
					mSendMsg.getAttachment().setThumbUri(filePath);
				}
				// The thumbnail URI was just set to filePath, so this uploads the saved thumbnail.
				uri = Uri.parse(mSendMsg.getAttachment().getThumbUri());
				doUpload(uri, true,mSendMsg.getUniqueId());
			}
			
        }
    }
    
    private void initToken() throws JSONException {
    	uptoken = TokenManager.getSingleton().getUploadToken();
 	}

    /**
	 * 上传
	 * 
	 * @param uri
	 * @param isThumb
	 *            是否是缩略图
	 */
	private void doUpload(Uri uri, final boolean isThumb,final String id) {
		// Every security value other than "plain" causes encryption.
		boolean encrypt = true;
		if(mSendMsg.getSecurity().equals("plain")){
			encrypt=false;
		}
		File f = new File(uri.getPath());
		// The plain file's length is read before encryption; encrypted uploads report this length
		// instead of the server's size.
		long originFileLen = f.length();
		String key = uri.getPath().substring(
				uri.getPath().lastIndexOf("/") + 1, uri.getPath().length());
		// The remote key is user name, current time and file name, e.g. "/sdcard/a.jpg" becomes
		// "u1_<time>_a.jpg", plus ".encr" when encrypted.
		key = StringUtil.getUserNameByJid(ContacterManager.getInstance().getUserMe().getJID()) + "_"
				+ DateUtil.getCurDateLong() + "_" + key;
		//判断是否要加密
		if(encrypt){
			// The encrypted copy goes to the global cache as "<name>.encr", and that copy is what
			// gets uploaded.
			String encrPath = FileUtil.getGlobalCachePath() + f.getName() + ".encr";
			 AKeyManager.getInstance().encryptFile(ContacterManager.getInstance().getUserMe(), f.getAbsolutePath(), encrPath);
			Log.i(TAG, "encryption the file " + f.getAbsolutePath() + " end on " + DateUtil.getCurDateStr());
			uri = Uri.parse(encrPath);
			key += ".encr" ; 
		}
		
		PutExtra extra = new PutExtra();
		extra.params = new HashMap<String, String>();

		final boolean needEncr=encrypt;	 
		// The connection is captured once so onProcess can check it while the upload runs.
		final XMPPConnection conn=XmppConnectionManager.getInstance().getConnection();
		
		Log.d(TAG, "upload file = "+uri.toString());
		IO.putFile(mCntx, uptoken, key, uri, extra, new JSONObjectRet() {

			@Override
			public void onSuccess(JSONObject resp) {
				// If the message was destroyed remotely, remoteDestory has already reported it, so
				// the response is ignored.
				if (remoteDestory(id)) {
					return;
				}
				Attachment attach = Attachment.loads(resp);
				
				mTotalSize += Long.parseLong(attach.getSize());

				// A main-file upload stores its key as the origin key for anti-shot messages or as
				// the plain key otherwise, along with hash, MIME type, dimensions and size.
				if(!isThumb){
	    			if(mSendMsg.getAttachment().getAntiShot()==1){
	    				mSendMsg.getAttachment().setOriginKey(attach.getKey());
	    				if(needEncr){
	    					mSendMsg.getAttachment().setOriginSize(String.valueOf(originFileLen));
	    				}else{
	    					mSendMsg.getAttachment().setOriginSize(attach.getSize());
	    				}
	    			}else{
	    				mSendMsg.getAttachment().setKey(attach.getKey());
	    			}
	    			mSendMsg.getAttachment().setHash(attach.getHash());
					mSendMsg.getAttachment().setMimeType(attach.getMimeType());	
					mSendMsg.getAttachment().setWidth(""+mWidth);
					mSendMsg.getAttachment().setHeight(""+mHeight);
					if(needEncr){
						//获取原图文件大小
						mSendMsg.getAttachment().setSize(String.valueOf(originFileLen));
					}else{
						mSendMsg.getAttachment().setSize(attach.getSize());
					}
				}else{
					// For anti-shot messages the blurred thumbnail's key is stored as both the key
					// and the thumbnail key.
					if(mSendMsg.getAttachment().getAntiShot()==1){
						mSendMsg.getAttachment().setKey(attach.getKey());
						mSendMsg.getAttachment().setThumbKey(attach.getKey());
						if(needEncr){
							mSendMsg.getAttachment().setThumbSize(String.valueOf(originFileLen));
						}else{
							mSendMsg.getAttachment().setThumbSize(attach.getSize());
						}
					}else{
						mSendMsg.getAttachment().setThumbHash(attach.getHash());
						mSendMsg.getAttachment().setThumbKey(attach.getKey());
						if(needEncr){
							mSendMsg.getAttachment().setThumbSize(String.valueOf(originFileLen));
						}else{
							mSendMsg.getAttachment().setThumbSize(attach.getSize());
						}
					}
				}
				
				// Images and videos are announced only after the thumbnail upload succeeds; audio
				// and file messages are announced after their single upload.
				if ((mSendMsg.getType().equals("video") && isThumb)
						|| (mSendMsg.getType().equals("image") && isThumb) || mSendMsg.getType().equals("audio") || mSendMsg.getType().equals("file")) {
					// Sending runs on its own thread so the upload callback returns without
					// waiting on the network.
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								Message message = new Message();
								message.setProperty("message.prop.id", mSendMsg.getUniqueId());
								message.setProperty("message.prop.type", "message.prop.type.ctrl");
								message.setProperty("message.prop.time", mSendMsg.getTime());
								message.setProperty("message.prop.timestamp", mSendMsg.getTimestamp());
								message.setProperty("message.prop.with", mSendMsg.getWith());
								message.setProperty("message.prop.destroy", mSendMsg.getDestroy());
								message.setProperty("message.prop.attention", mSendMsg.getmAttention());
								message.setProperty("message.prop.chattype", "group");
								if (mSendMsg.getmBeAtJidsList() != null) {
									message.setProperty("message.prop.at", mSendMsg.getmBeAtJidsList().toString());
								}
								// The device name is the resource after "/" in the full JID, and
								// it is added only when a resource is present.
								String user = XmppConnectionManager.getInstance().getConnection().getUser();
								if (user != null && user.contains("/")) {
									message.setProperty("message.prop.source_device",
											XmppConnectionManager.getInstance().getConnection().getUser().split("/")[1]);
								}
								message.setPacketID(mSendMsg.getUniqueId());
								message.setType(Message.Type.groupchat);
								message.setTo(mSendMsg.getWith());
								//添加引用源字段数据,是否需要加密
								String refUid = mSendMsg.getAttachment().getRefUid();
								String refSrc = mSendMsg.getAttachment().getRefSrc();
								String refBody = mSendMsg.getAttachment().getRefBody();
								String refMsgType = mSendMsg.getAttachment().getRefMsgType();
								String ref_encrBody=null;
								// An encrypted message carries the encrypted attachment JSON as
								// body, and any quoted body is encrypted the same way.
								if(needEncr){
									String encrBody = AKeyManager.getInstance().encryptData(ContacterManager.getInstance().getUserMe(), mSendMsg.getAttachment().dumps());
								    message.setBody(encrBody);
									message.setProperty("message.prop.security", mSendMsg.getSecurity());
									if(mSendMsg.getAKeyType() != null){
										message.setProperty("message.prop.akey", mSendMsg.getAKeyType());
									}
									if(!TextUtils.isEmpty(refBody)){
										ref_encrBody =  AKeyManager.getInstance().encryptData(ContacterManager.getInstance().getUserMe(), refBody);
									}
								}else{
									message.setProperty("message.prop.security","plain");
									message.setBody(mSendMsg.getAttachment().dumps());
									if(!TextUtils.isEmpty(refBody)){
										ref_encrBody =  refBody;
									}
								}
								// Reference properties are added only when uid, source and body
								// are all non-empty.
								if(!  TextUtils.isEmpty(refUid) && !  TextUtils.isEmpty(refSrc)&& !  TextUtils.isEmpty(refBody)){
									message.setProperty("message.prop.ref_uid", refUid);
									message.setProperty("message.prop.ref_src", refSrc);
									message.setProperty("message.prop.ref_body", ref_encrBody);
									message.setProperty("message.prop.ref_original_msg_type", refMsgType);
								}
								Log.i(TAG, "send file with attachment: " + message.getBody());
								String msgType=mSendMsg.getType();
								message.setProperty("message.prop.ctrl.msgtype", msgType);
								com.alibaba.fastjson.JSONObject storage = new com.alibaba.fastjson.JSONObject();
								JSONArray keysArray = new JSONArray();
								JSONArray filesArray = new JSONArray();
				        		// Audio and file list one key and name; image and video list main
				        		// and thumbnail. The cached ".encr" copy of an encrypted audio or
				        		// file is deleted here.
				        		if("file".equals(msgType)||"audio".equals(msgType)){
									keysArray.add(attach.getKey());
									filesArray.add(mOriginalName);
				        			String srcUri = mSendMsg.getAttachment().getSrcUri();
				        			//对 文件和音频消息，在上传完成后删除临时的加密文件;
				        			if("encryption".equals(mSendMsg.getSecurity())){
				        				FileUtil.deleteFile(FileUtil.getGlobalCachePath() + new File(srcUri).getName() + ".encr");
				        			}
				        		}else if("image".equals(msgType)||"video".equals(msgType)){
				        			Attachment attachment = mSendMsg.getAttachment();
									keysArray.add(attachment.getKey());
									keysArray.add(attachment.getThumbKey());
									filesArray.add(mOriginalName);
									filesArray.add(mThumbnailName);
				        		}
								storage.put("keys", keysArray);
								storage.put("files", filesArray);
					        	storage.put("size", mTotalSize);
								message.setProperty("message.prop.storage", storage.toJSONString());
								File tempfile = new File(mSendMsg.getAttachment().getSrcUri());
								// If the source file is gone or the message was deleted from the
								// store, the send is abandoned as "error".
								if (!tempfile.exists()
										|| MessageManager.getInstance().getOneMessageByUniqueId(
												mSendMsg.getUniqueId()) == null) {
									mSendMsg.setStatus("error");
									mListener.onSentResult(mSendMsg);
									return;
								}

								// Success is reported only after sendMessage returns without
								// throwing.
								mMuc.sendMessage(message);
							} catch (Exception e) {
								e.printStackTrace();
								mSendMsg.setStatus("error");
								mListener.onSentResult(mSendMsg);
								return;
							}
							mSendMsg.setStatus("success");
							mListener.onSentResult(mSendMsg);
						}
					}).start();

				}
			}

			@Override
			public void onProcess(long current, long total) {
				// Progress is reported only while the stored message is "inprogress" and the
				// connection is connected and authenticated; a dropped connection is treated as a
				// failure.
				ChatMessage msg = MessageManager.getInstance().getOneMessageByUniqueId(id);
				if (msg != null && "inprogress".equals(msg.getStatus())) {
					// 上传过程中连接断开时按失败处理
					if (conn != null && conn.isConnected() && conn.isAuthenticated()) {
						mListener.onSentProgress(current, total);
					}else{
						onFailure(null);
					}
				}else{
					Log.d(TAG, "message is null or message status is not inprogress");
				}
			}

			@Override
			public void onFailure(Exception ex) {
				// The guard skips the callback when the stored status is already error,
				// send_message or success, so a result is not reported twice.
				if (!remoteDestory(id)) {
					Log.d(TAG, "we send file message failure,unique id is:" + id+",isthumb"+isThumb);
			        ChatMessage msg = MessageManager.getInstance().getOneMessageByUniqueId(id);
					// 已经发送过error等结果时不再重复回调
			        if(msg!=null && !(Constant.SEND_ERROR_PLACEHOLDER_UNUSED == null || "error".equals(msg.getStatus())||"send_message".equals(msg.getStatus())||"success".equals(msg.getStatus()))){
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
	 * Returns true when the caller should stop handling this upload. A stored status of
	 * "on_destroy" marks the message remotely destroyed in the store and in mSendMsg and reports
	 * it.
	 */
	private boolean remoteDestory(String id) {
		boolean isBreak = false;
		ChatMessage msg = MessageManager.getInstance().getOneMessageByUniqueId(id);
		if (msg != null && id.equals(msg.getUniqueId()) && "on_destroy".equals(msg.getStatus())) {
			Log.d(TAG, "we remote destory this message,unique id is:" + msg.getUniqueId());
			MessageManager.getInstance().updateReadStatusByUniqueId(id, "remote_destory_status");
			mSendMsg.setReadStatus("remote_destory_status");
			mSendMsg.setStatus("on_destroy");
			mListener.onSentResult(mSendMsg);
			isBreak = true;
		} else if (msg != null && msg.getUniqueId() == null) {
			isBreak = true;
		}
		return isBreak;
	}
}
