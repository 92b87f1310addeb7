/*
 * Decrypts stored messages that arrived still encrypted and writes each result back, but only once
 * the message store is ready. For each message it finds the sender from the from address, decrypts
 * the content with the message's key type and marks it "success". For multimedia messages it then
 * fetches thumbnails or audio. It saves the message through the single/group store or the unstable
 * store, depending on chat type. A refresh event is posted for each message, and one broadcast is
 * sent after the loop.
 */
package com.view.asim.worker;

import android.content.Context;

import com.view.asim.comm.ApplicationContext;
import com.view.asim.dbg.Log;
import com.view.asim.event.RefreshMessageEvent;
import com.view.asim.manager.AKeyManager;
import com.view.asim.manager.ContacterManager;
import com.view.asim.manager.MessageManager;
import com.view.asim.manager.NewUnStableChatManager;
import com.view.asim.model.Attachment;
import com.view.asim.model.ChatMessage;
import com.view.asim.model.User;
import com.view.asim.utils.FileUtil;

import de.greenrobot.event.EventBus;

import java.util.List;

public class RawEncrMessageDecryptionHandler  implements BaseHandler{
	private static final String TAG = RawEncrMessageDecryptionHandler.class.getSimpleName();
	private Context mCntx;
	
	public RawEncrMessageDecryptionHandler(Context cntx) {
		mCntx = cntx;
	}
	
	@Override
	public void execute() {
		Log.d(TAG, "Handler execute");
		// Returns without doing any work while the message store is still initializing, which
		// leaves every raw message as it is.
		if (false == MessageManager.getInstance().isInit()) {
			Log.i(TAG, "DB initing");
			return;
		}

		List<ChatMessage> encrMsgs = MessageManager.getInstance().getAllRawEncrMessage();
		for (ChatMessage msg : encrMsgs) {
			Log.i(TAG, "decrypt message: "+msg);
			// Without a key type no decryption method can be chosen, so the message is skipped
			// unchanged.
			if (msg.getAKeyType() == null){
				Log.w(TAG, "message akeytype is null");
				continue;
			}
			// The sender is looked up by the part of the from address before "@"; for example,
			// "alice@host/res" gives "alice".
			User u = ContacterManager.getInstance().getUserInfoByName(msg.getFrom().split("@")[0], false, true);
			String oldContent = msg.getContent();
			String decryContent;
			try {
				decryContent = AKeyManager.getInstance().decryptData(u, oldContent, msg.getAKeyType());
			} catch (AKeyManager.NoWorkingAKey e1) {
				e1.printStackTrace();
				continue;
			} catch (AKeyManager.NoUser e1) {
				e1.printStackTrace();
				continue;
			}
			
			// set content
			if (null != decryContent){
				decryContent = decryContent.trim();
			}else{
				decryContent = msg.getContent();
			}
			msg.setContent(decryContent);
			msg.setStatus("success");

			if (msg.isMultiMediaMessage()){
				Log.i(TAG, "recv file handler content "+decryContent);
				Attachment.loads(decryContent);
				try{
					if ("image".equals(msg.getType()) || "video".equals(msg.getType())) {
						FileUtil.downloadImageOrVideoThumbnail(msg);
					}
					else if ("audio".equals(msg.getType())) {
						FileUtil.downloadAudioAttachment(msg);
					}
				}
				catch (Exception e) {
					e.printStackTrace();
					// A failed download turns the status from "success" into "error", but the
					// decrypted content is kept.
					msg.setStatus("error");
				} 
			}


			// update msg content
			msg.setSecurity("encryption");
			// Messages of any other chat type are not saved, but the refresh event below is still
			// posted for them.
			if ("single".equals(msg.getChatType()) 
					|| "group".equals(msg.getChatType())){
				MessageManager.getInstance().updateIMMessage(msg);
			}else if ("unstable".equals(msg.getChatType())){
				NewUnStableChatManager.getIntance().updateUnStableIMMessage(msg);
			}
			EventBus.getDefault().post(new RefreshMessageEvent(msg,true,false));
		}

		ApplicationContext.sendRefreshMsgBrocast();
	}

}
