/*
 * Uploads a local image as a group's avatar and reports the outcome on the default EventBus as a
 * GroupAvatarUploadFinishEvent named by the group's simple name. The constructor resolves the
 * Group and keeps the local URI. execute() first fetches an upload token, then hands the file to
 * IO.putFile, whose callback finishes the work. After a successful transfer the download URL is
 * written to the server's group info, and the local Group and AvatarManager are updated only if
 * the server answers "success". A token error, a transfer failure and a server reply each post one
 * event with mResult "success" or "failed".
 */
package com.view.asim.worker;

import android.content.Context;
import android.net.Uri;

import com.view.asim.comm.ApplicationContext;
import com.view.asim.dbg.Log;
import com.view.asim.event.GroupAvatarUploadFinishEvent;
import com.view.asim.manager.AvatarManager;
import com.view.asim.manager.ContacterManager;
import com.view.asim.manager.GroupManager;
import com.view.asim.manager.TokenManager;
import com.view.asim.model.Attachment;
import com.view.asim.model.Group;
import com.view.asim.qiniu.auth.JSONObjectRet;
import com.view.asim.qiniu.io.IO;
import com.view.asim.qiniu.io.PutExtra;
import com.view.asim.utils.FileUtil;
import com.view.asim.utils.StringUtil;

import de.greenrobot.event.EventBus;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadGroupAvatarHandler implements BaseHandler {
	private static final String TAG = "UploadGroupAvatarHandler";
	
	private String uptoken = null;
	private final Context mCntx;
	
	private Group mGroup;
	private String localUrl;
	
	public UploadGroupAvatarHandler(String groupName,String localUrl){
		// The group name is mapped to its simple name, and the Group is then looked up by that
		// simple name; every event's mSimpleName comes from this object.
		this.mGroup = GroupManager.getInstance().getGroupbySimplename(GroupManager.getInstance().getSimpleNameByGroupname(groupName));
		this.localUrl = localUrl;
		this.mCntx = ApplicationContext.get();
	}
	
	public void execute() {
		Log.d(TAG,"Handler execute");
		try {
			// The token must be set before doUpload because putFile is called with uptoken; a
			// JSONException here posts a "failed" event and skips the upload.
			initToken();
		} catch (JSONException e) {
			e.printStackTrace();
			GroupAvatarUploadFinishEvent event = new GroupAvatarUploadFinishEvent();
			event.mSimpleName = mGroup.getSimpleName();
			event.mResult = "failed";
			EventBus.getDefault().post(event);
			return;
		}
		
		doUpload(Uri.parse(localUrl));
	}

	private void initToken() throws JSONException{
		uptoken = TokenManager.getSingleton().getUploadToken();
	}
	
	private void doUpload(Uri localFileUri) {
		// 本地文件名
		String key = localFileUri.getPath().substring(
				localFileUri.getPath().lastIndexOf("/") + 1,
				localFileUri.getPath().length());

		// The upload key joins the user name from the own JID, the file name and the current time
		// in milliseconds with underscores, so /sdcard/pic/head.jpg becomes
		// <user>_head.jpg_<millis>; a path with no slash gives lastIndexOf -1, so the whole path
		// is used as the file name.
		key = StringUtil.getUserNameByJid(ContacterManager.getInstance()
				.getUserMe().getJID())
				+ "_"
				+ key
				+ "_"
				+ System.currentTimeMillis();

		PutExtra extra = new PutExtra();
		extra.params = new HashMap<String, String>();
		Log.i(TAG, "upload group avatar file = " + localFileUri.toString());
		IO.putFile(mCntx, uptoken, key, localFileUri, extra,
				new JSONObjectRet() {
					public void onSuccess(JSONObject v) {
						// The upload response is parsed into an Attachment, and its key is turned
						// into the public download URL that becomes avatarUrl.
						Attachment attach = Attachment.loads(v);
						String serviceUrl = FileUtil.getDownloadUrlByKey(attach
								.getKey());
						
						// upload finish, update group info
						String [] keys = {"avatarUrl"};
						String [] values = {serviceUrl};
						String ret = GroupManager.getInstance()
								.updateGroupInfoToServer(mGroup, keys, values);
						GroupAvatarUploadFinishEvent event = new GroupAvatarUploadFinishEvent();
						event.mSimpleName = mGroup.getSimpleName();
						// Local state changes only after the server accepts the new avatarUrl, so
						// a rejected update leaves the Group and AvatarManager on the previous
						// avatar.
						if ("success".equals(ret)) {
							// set new group chat avatar url 
							mGroup.setAvatarUrl(serviceUrl);
							// add new headimg data to avatarManager
							AvatarManager.getInstance().addAvatarDataIntoMap(serviceUrl,
									mGroup.getHeadImg());
							event.mResult = "success";
						} else {
							event.mResult = "failed";
						}
						
						EventBus.getDefault().post(event);
					}

					// A transfer error posts a "failed" event, and the group info on the server is
					// left untouched.
					public void onFailure(Exception ex) {
						ex.printStackTrace();
						GroupAvatarUploadFinishEvent event = new GroupAvatarUploadFinishEvent();
						event.mSimpleName = mGroup.getSimpleName();
						event.mResult = "failed";
						EventBus.getDefault().post(event);
					}

					public void onProcess(long current, long total) {

					}

				});
	}

}
