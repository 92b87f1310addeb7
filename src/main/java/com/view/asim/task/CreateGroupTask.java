/*
 * Creates a group chat from the selected users on a background thread, then opens the new group's
 * chat screen or shows a failure toast. Each of the three constructors sets one optional payload:
 * an external file Uri, a single message, or a list of messages. Whether any payload is present
 * changes the tag passed to group creation. doInBackground returns either the created group name
 * or the sentinel "group_create_fail", and onPostExecute tests that same sentinel to choose
 * between navigating and showing the toast. The modal progress dialog opened in onPreExecute is
 * dismissed at the end of onPostExecute.
 */
package com.view.asim.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import com.view.asim.R;
import com.view.asim.activity.im.GroupChatActivity;
import com.view.asim.dbg.Log;
import com.view.asim.manager.AKeyManager;
import com.view.asim.manager.GroupManager;
import com.view.asim.manager.MessageManager;
import com.view.asim.manager.NoticeManager;
import com.view.asim.model.ChatMessage;
import com.view.asim.model.Group;
import com.view.asim.utils.DateUtil;
import com.view.asim.utils.FileUtil;
import com.view.asim.utils.StringUtil;

import java.util.ArrayList;

public class CreateGroupTask extends AsyncTask<String, Integer, String> {
	private static final String TAG = CreateGroupTask.class.getSimpleName();
	private ProgressDialog pd;
	private Activity activity;
	private boolean needFinish;
	ArrayList<String> selectUsers;
	private ChatMessage forwardMsg = null;
	private Uri mOuterUri = null;
	private ArrayList<ChatMessage> forwardMsgs = null;

	/**
	 * Constructor for sharing an external file into the new group; the Uri is turned into a
	 * message only after the group exists.
	 */
	public CreateGroupTask(Activity activity, ArrayList<String> users,
			Uri outerUri, boolean needFinish) {
		this.activity = activity;
		this.selectUsers = users;
		this.mOuterUri = outerUri;
		this.needFinish = needFinish;
	}
	public CreateGroupTask(Activity activity, ArrayList<String> users,
						   ChatMessage msg, boolean needFinish) {
		this.activity = activity;
		this.selectUsers = users;
		this.forwardMsg = msg;
		this.needFinish = needFinish;
	}

	public CreateGroupTask(Activity activity, ArrayList<String> users,
			boolean needFinish, ArrayList<ChatMessage> msgs) {
		this.activity = activity;
		this.selectUsers = users;
		this.forwardMsgs = msgs;
		this.needFinish = needFinish;
	}

	@Override
	protected void onPreExecute() {
		pd = new ProgressDialog(activity);
		pd.setCancelable(false);
		pd.setCanceledOnTouchOutside(false);
		pd.setTitle(activity.getString(R.string.please_wait));
		pd.setMessage(activity.getString(R.string.creating_group));
		pd.show();
		super.onPreExecute();
	}

	@Override
	protected String doInBackground(String... params) {
		String grpname = null;

		// Any forwarding payload makes the group be created with the "forwardmsg" tag instead of
		// an empty string.
		if ((forwardMsg == null) && (forwardMsgs == null) && (mOuterUri == null)) {
			grpname = GroupManager.getInstance().createOneGroup(selectUsers, "");
		} else {
			grpname = GroupManager.getInstance().createOneGroup(selectUsers, "forwardmsg");
		}

		// On success the group is found by converting the returned group name to its simple name.
		// A creation notice is then posted, and a local tips message is recorded as received from
		// the owner's JID.
		if (!grpname.equals("group_create_fail")) {
			Group group = GroupManager.getInstance().getGroupbySimplename(
					GroupManager.getInstance().getSimpleNameByGroupname(
							grpname));
			NoticeManager.getInstance().newGroupCreateNotice(group);

			String ct = StringUtil.generateGroupTipsContent(
					R.string.you_create_group, group.getName(), null);
			MessageManager.getInstance().generateOneTipsMessage(
					StringUtil.getJidByName(group.getOwner()),
					group.getName(), "group", "recv_message",
					DateUtil.getRightTime(), ct, false);
		}

		return grpname;
	}

	@Override
	protected void onProgressUpdate(Integer... values) {

	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		Log.i(TAG, "needFinish onPostExecute: " + needFinish);
		// The returned group name is passed as the "aim_group" extra, and CLEAR_TOP reuses a
		// GroupChatActivity already in the back stack.
		if (!result.equals("group_create_fail")) {
			Intent intoGroup = new Intent();
			intoGroup.setClass(activity, GroupChatActivity.class);
			intoGroup.putExtra("message.prop.chattype", "group");
			intoGroup.putExtra("aim_group", result);
			intoGroup.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intoGroup.putExtra("start_mode_key", AKeyManager.isSecurity());
			if (forwardMsg != null) {
				intoGroup.putExtra("message.im.key", forwardMsg);
			} else if (mOuterUri != null) {
				// The MIME type is derived from the Uri path. Image types get an image message,
				// while any other type or an unknown (null) type falls back to a file message,
				// both marked "never_burn".
				String type = FileUtil.getMIMEType(mOuterUri.getPath());
				ChatMessage forwardMsg = null;

				if (type != null) {
					if (type.contains("image")) {
						forwardMsg = MessageManager.getInstance()
								.generateOneImageMessage(mOuterUri, result,
										"group", null, "never_burn", 0, null,
										null);
					} else {
						forwardMsg = MessageManager.getInstance()
								.generateOneFileMessage(mOuterUri, result,
										"group", "never_burn", null, null);
					}
				} else {
					forwardMsg = MessageManager.getInstance()
							.generateOneFileMessage(mOuterUri, result, "group",
									"never_burn", null, null);
				}
				intoGroup.putExtra("message.im.key", forwardMsg);
			}
			// This check is separate from the single-message branches above, but each constructor
			// sets only one payload, so at most one kind of extra is added.
			if (forwardMsgs != null) {
				intoGroup.putExtra("message.im.key.array", forwardMsgs);
			}
			activity.startActivity(intoGroup);
		} else {
			Toast.makeText(activity,
					activity.getString(R.string.create_group_fail),
					Toast.LENGTH_SHORT).show();
		}
		// The dialog is dismissed on both outcomes before the calling activity is optionally
		// finished.
		pd.dismiss();
		if (needFinish)
			activity.finish();
	}
}
