/*
 * Adapts a list of CallLogs to list rows using the view-holder pattern. getView inflates
 * calllogs_item only when no recycled view is offered, caches its four child views in a ViewHolder
 * stored as the row's tag, then fills in the name, avatar, duration and time. Only refreshList
 * replaces the list reference. A null list gives zero rows.
 */
package com.view.asim.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.view.asim.R;
import com.view.asim.manager.AvatarManager;
import com.view.asim.manager.ContacterManager;
import com.view.asim.model.CallLogs;
import com.view.asim.model.User;

import java.util.List;

/**
 * 通话记录列表：每行对方头像、名字、通话时长和时间。
 * 名字控件的 tag 为该行的 CallLogs，点击、长按时据此取出。
 */
public class CallLogsAdapter extends BaseAdapter {

	private final Context mContext;
	private final LayoutInflater mInflater;
	private List<CallLogs> mCallLogs;

	public CallLogsAdapter(Context context, List<CallLogs> callLogs) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
		mCallLogs = callLogs;
	}

	/** 换成新的列表并刷新；null 时保持原列表 */
	public void refreshList(List<CallLogs> callLogs) {
		// A null argument keeps the old list, but the view is still told to redraw.
		if (callLogs != null) {
			mCallLogs = callLogs;
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mCallLogs == null ? 0 : mCallLogs.size();
	}

	@Override
	public Object getItem(int position) {
		// Positions come from getCount's range, so the list is non-null here.
		return mCallLogs.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, so ids are not stable across a refresh.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.calllogs_item, parent, false);
			holder = new ViewHolder();
			holder.avatar = (ImageView) convertView.findViewById(R.id.contact_calllog_avatar_img);
			holder.name = (TextView) convertView.findViewById(R.id.contact_calllog_name_txt);
			holder.duration = (TextView) convertView.findViewById(R.id.contact_calllog_duration_txt);
			holder.time = (TextView) convertView.findViewById(R.id.contact_calllog_time_txt);
			convertView.setTag(holder);
		} else {
			// A recycled row reuses its cached holder instead of repeating findViewById.
			holder = (ViewHolder) convertView.getTag();
		}

		CallLogs logs = mCallLogs.get(position);
		// The tag is reset on every bind, so a recycled row never keeps the previous row's log.
		holder.name.setTag(logs);
		// 联系人里有这个人时显示其昵称，否则显示用户名
		User u = ContacterManager.getInstance().getUserIncontacters(logs.getName());
		holder.name.setText(u != null && u.getDisplayName() != null ? u.getDisplayName() : logs.getName());
		// The user is passed even when it is null, that is, when the caller is not a contact.
		AvatarManager.getInstance().displayUserAvatar(u, holder.avatar);
		long seconds = logs.getDuration();
		// 125 seconds gives 2 minutes and 5 seconds as the format arguments.
		holder.duration.setText(mContext.getString(R.string.calllog_duration, seconds / 60, seconds % 60));
		holder.time.setText(logs.getTime());
		return convertView;
	}

	/**
	 * Being static, the holder keeps no reference to the adapter.
	 */
	private static class ViewHolder {
		ImageView avatar;
		TextView name;
		TextView duration;
		TextView time;
	}
}
