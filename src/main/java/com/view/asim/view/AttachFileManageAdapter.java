/*
 * Lists chat messages that carry file attachments, showing the time, sender, file icon, name,
 * size, download state and an optional selection box. The sender text depends on chat type: single
 * chats hide it when the chat partner is the current user and otherwise show "me" or a contact
 * name, while group chats resolve the member's display name through GroupManager. Selection is
 * kept in a caller-shared map from message unique id to message; setNeedShowSelect turns the boxes
 * on or off and empties that map. The ViewHolder getters expose the progress views and
 * download-state text to code that holds a row's holder.
 */
package com.view.asim.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.view.asim.R;
import com.view.asim.dbg.Log;
import com.view.asim.manager.ContacterManager;
import com.view.asim.manager.GroupManager;
import com.view.asim.model.ChatMessage;
import com.view.asim.model.Group;
import com.view.asim.model.GroupUser;
import com.view.asim.model.User;
import com.view.asim.utils.DateUtil;
import com.view.asim.utils.FileUtil;

import java.util.HashMap;
import java.util.List;

public class AttachFileManageAdapter extends BaseAdapter {

	private static final String TAG = "AttachFileManageAdapter";

	private Context context;
	private LayoutInflater mInflater;
	private List<ChatMessage> list;
	private boolean needShowSelect = false;
	/**
	 * Keyed by ChatMessage unique id; this is the same map object the caller passed in and that
	 * getmSelectedChatMsgs returns.
	 */
	private HashMap<String, ChatMessage> mSelectedChatMsgs;

	//tag used in view.
	public static String VIEW_TAG_KEY = "view_tag_key";

	public AttachFileManageAdapter(Context context, List<ChatMessage> list, HashMap<String, ChatMessage> selectedChatMsgs) {

		this.context = context;
		this.list = list;
		mSelectedChatMsgs = selectedChatMsgs;
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return list == null ? 0 : list.size();
	}

	@Override
	public Object getItem(int i) {
		return list.get(i);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(int i, View view, ViewGroup viewGroup) {

		ChatMessage msg = list.get(i);

		ViewHolder viewHolder;
		if (view == null) {

			viewHolder = new ViewHolder();
			view = mInflater.inflate(R.layout.attach_file_manage_item, null);
			viewHolder.select = (ImageView) view.findViewById(R.id.select_img);
			viewHolder.fileIcon = (ImageView) view.findViewById(R.id.file_icon_img);
			viewHolder.fileName = (TextView) view.findViewById(R.id.file_name);
			viewHolder.fileFrom = (TextView) view.findViewById(R.id.file_from);
			viewHolder.fileDownloadState = (TextView) view.findViewById(R.id.file_download_state);
			viewHolder.fileSize = (TextView) view.findViewById(R.id.file_size);
			viewHolder.fileTime = (TextView) view.findViewById(R.id.file_time);
			viewHolder.progressBar = (ProgressBar) view.findViewById(R.id.download_progress);
			viewHolder.progressShow = (TextView) view.findViewById(R.id.download_progress_txt);

			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}

		//时间, 群聊的话, from
		//图标, 文件名, 文件大小, 下载状态
		viewHolder.progressBar.setProgress(0);
		// The progress widgets are reset and hidden on every bind so that a recycled row never
		// shows another message's download progress.
		viewHolder.progressShow.setText("0");
		viewHolder.progressBar.setVisibility(View.GONE);
		viewHolder.progressShow.setVisibility(View.GONE);

		//time and file from
		viewHolder.fileTime.setText(DateUtil.getMDHM(Long.parseLong(msg.getTimestamp())));
		// Addresses are cut at the first @ before comparison; for example, user1@host becomes
		// user1 and is matched against the current user's name.
		User userMe = ContacterManager.getInstance().getUserMe();
		String with = msg.getWith(); //maybe user or group
		String fromName = msg.getFrom().split("@")[0];
		// In a single chat, with names the partner; when that is the current user, the sender line
		// is hidden.
		if ("single".equals(msg.getChatType())) {
			if (with.split("@")[0].equals(userMe.getName()))
				viewHolder.fileFrom.setVisibility(View.GONE);
			else {
				viewHolder.fileFrom.setVisibility(View.VISIBLE);
				if (fromName.equals(userMe.getName())) {
					viewHolder.fileFrom.setText(context.getString(R.string.file_from_me));
				} else {
					// Falls back to the bare account name when the sender is not among the
					// contacts.
					User user = ContacterManager.getInstance().getUserIncontacters(fromName);
					if (user != null) {
						viewHolder.fileFrom.setText(context.getString(R.string.file_from_user) + user.getDisplayName());
					} else {
						viewHolder.fileFrom.setText(context.getString(R.string.file_from_user) + fromName);
					}
				}
			}
		} else if ("group".equals(msg.getChatType())) {
			viewHolder.fileFrom.setVisibility(View.VISIBLE);
			// The group is looked up by the part of with before @. Members are resolved by the
			// sender's bare name, with the raw name as the fallback.
			Group group = GroupManager.getInstance().getGroupbySimplename(with.split("@")[0]);
			if (group != null) {
				if (fromName.equals(userMe.getName())) {
					viewHolder.fileFrom.setText(context.getString(R.string.file_from_me));
				} else {
					GroupUser gu = group.getMemberByName(fromName);
					if (gu != null) {
						viewHolder.fileFrom.setText(context.getString(R.string.file_from_user) + gu.getDisplayName());
					} else {
						viewHolder.fileFrom.setText(context.getString(R.string.file_from_user) + fromName);
					}
				}
			}
		} else {
			// For any other chat type the sender view's text and visibility are left unchanged.
			Log.w(TAG, "error.msgType is not single or group.");
		}

		// Without an attachment, the icon, name, state and size views are not updated.
		if (msg.getAttachment() != null) {

			viewHolder.fileIcon.setImageResource(FileUtil.getImageResId(msg.getAttachment().getFileType()));

			if (!TextUtils.isEmpty(msg.getAttachment().getFilename())) {
				viewHolder.fileName.setText(msg.getAttachment().getFilename());
			} else {
				viewHolder.fileName.setText(context.getString(R.string.cant_get_file_name));
			}

			//file download state
			//文件状态, 暂定仅"未下载", "已下载"
			if ("undownload".equals(msg.getAttachment().getFileStatus())) {
				viewHolder.fileDownloadState.setText(R.string.file_undownload);
				viewHolder.fileDownloadState.setTextColor(context.getResources().getColor(R.color.red));
			} else if ("download".equals(msg.getAttachment().getFileStatus())) {
				viewHolder.fileDownloadState.setText(R.string.file_downloaded);
				viewHolder.fileDownloadState.setTextColor(context.getResources().getColor(R.color.main_green));
			} else {
				viewHolder.fileDownloadState.setText("");
			}

			if (msg.getAttachment().getFileSize() != null) {
				viewHolder.fileSize.setText(msg.getAttachment().getFileSize());
			} else {
				viewHolder.fileSize.setText(context.getString(R.string.cant_get_file_size));
			}
		}

		// Checked marks follow membership of the message's unique id in the shared selection map.
		if (needShowSelect) {
			viewHolder.select.setVisibility(View.VISIBLE);
			if (mSelectedChatMsgs.containsKey(msg.getUniqueId())) {
				viewHolder.select.setImageResource(R.drawable.selected);
			} else {
				viewHolder.select.setImageResource(R.drawable.unselect1);
			}
		} else {
			viewHolder.select.setVisibility(View.GONE);
		}

		// The message is tagged under VIEW_TAG_KEY's hash code, so readers must use the same key.
		view.setTag(VIEW_TAG_KEY.hashCode(), msg);
		return view;
	}

	/**
	 * 是否需要显示选中框
	 */
	public boolean isNeedShowSelect() {
		return needShowSelect;
	}

	/**
	 * Switching in either direction drops all selections in the caller's map; no
	 * notifyDataSetChanged is called here, so the caller has to refresh the list.
	 */
	public void setNeedShowSelect(boolean needShowSelect) {
		this.needShowSelect = needShowSelect;
		mSelectedChatMsgs.clear();
	}

	public HashMap<String, ChatMessage> getmSelectedChatMsgs() {

		return mSelectedChatMsgs;
	}

	public List<ChatMessage> getList() {
		return list;
	}

	public class ViewHolder {

		ImageView select;
		ImageView fileIcon;
		TextView fileName;
		TextView fileFrom;
		TextView fileDownloadState;
		TextView fileSize;
		TextView fileTime;
		ProgressBar progressBar;
		TextView progressShow;

		public TextView getFileDownloadState() {
			return fileDownloadState;
		}

		public ProgressBar getProgressBar() {
			return progressBar;
		}

		public TextView getProgressShow() {
			return progressShow;
		}
	}
}
