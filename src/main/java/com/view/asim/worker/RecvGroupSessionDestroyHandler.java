/*
 * Handles a remote destroy of group messages that arrives as a JSON array of unique message ids.
 * Each message is hidden. For file messages, a running download is stopped; otherwise the
 * downloaded file is deleted, but only if its path stays inside the user file directory.
 * Afterwards it refreshes the group view when the sender is a known member, posts a bulk destroy
 * event with the ids and dispatches a group notification.
 */
package com.view.asim.worker;

import com.view.asim.dbg.Log;
import com.view.asim.event.BulkRemoteDestroyEvent;
import com.view.asim.event.GlobalRefreshEvent;
import com.view.asim.manager.DownloadFileManager;
import com.view.asim.manager.GroupManager;
import com.view.asim.manager.MessageManager;
import com.view.asim.manager.NoticeManager;
import com.view.asim.model.ChatMessage;
import com.view.asim.model.Group;
import com.view.asim.model.User;
import com.view.asim.utils.EventBusUtils;
import com.view.asim.utils.FileUtil;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.File;
import java.io.IOException;

public class RecvGroupSessionDestroyHandler implements BaseHandler{
	private final JSONArray mJobj;
	private final String mSrc;
	private final String mTarget;
	private final String TAG ;

	public RecvGroupSessionDestroyHandler(JSONArray obj,String src,String with)
	{
		mJobj = obj;
		mTarget = with;
		mSrc = src;
		TAG = this.getClass().getName();
	}

	@Override
	public void execute() {
		Log.d(TAG, "Handler execute");
		if (mJobj == null) {
			Log.d(TAG, "mJob is null ,so return");
			return;
		}
		
		int len = mJobj.length();
		for (int i=0;i<len;i++)
		{
			String id;
			try {
				// A bad array entry only skips that id, and the loop goes on with the rest.
				id = mJobj.getString(i);
				ChatMessage msg = MessageManager.getInstance().getOneMessageByUniqueId(id);
				//删除下载完毕的文件
				if("file".equals(msg.getType())){
					if(DownloadFileManager.getIntance().isDownloading(id)){
						Log.i(TAG,"stopDownloadingFile");
						DownloadFileManager.getIntance().stopDownloadingFile(id);
					}else{
						String baseDir = FileUtil.getUserFilePath();
						String filePath = baseDir + msg.getAttachment().getFilename();
						// The attachment filename is appended to the base directory, so a name
						// such as "../x" could point outside it; this check keeps the delete
						// inside the directory.
						if (isInsideDir(baseDir, filePath)) {
							Log.i(TAG,"deleteFile");
							FileUtil.deleteFile(filePath);
						} else {
							Log.w(TAG, "file path outside user file directory, not deleted");
						}
					}
				}
				Log.d(TAG, "remote destroy group chat message unique is:"+id);
				MessageManager.getInstance().hideMessageByUniqueId(id);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// Stays null when the group or the member is unknown, and that null is passed on to the
		// notification.
		User u = null;
		//要防止之前没有得到此群信息，没加入此群，此处判空群，并且销毁群时也需要判空群来发送通知
		Group g = GroupManager.getInstance().getGroupbySimplename(GroupManager.getInstance().getSimpleNameByGroupname(mTarget));
		Log.d(TAG, "g= "+g);
		if(g!=null&&g.getMemberByJID(mSrc)!=null)
		{
			u = g.getMemberByJID(mSrc).getUser();
			GlobalRefreshEvent refreshEvent = new GlobalRefreshEvent(g.getName(), "group");
			EventBusUtils.sendEvent(refreshEvent);
		}
		EventBusUtils.sendEvent(new BulkRemoteDestroyEvent(mJobj));
		NoticeManager.getInstance().dispatchIMGroupMessageNotify(g, u,false, true);
	}

	/**
	 * Resolves both paths canonically, which collapses ".." and symlinks, and tests against a
	 * prefix that ends with the separator, so "/d/files2/x" does not count as inside "/d/files". A
	 * null base resolves to the current directory, and an I/O failure returns false.
	 */
	static boolean isInsideDir(String baseDir, String path) {
		try {
			String base = new File(baseDir == null ? "" : baseDir).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.startsWith(prefix);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

}
