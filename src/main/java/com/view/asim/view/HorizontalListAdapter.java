/*
 * Adapter for a horizontal list of users. Each row shows the user's avatar through AvatarManager
 * and a name: the display name, or the account name when there is none. Rows are reused through a
 * ViewHolder stored in the row's tag.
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
import com.view.asim.model.User;

import java.util.List;

/**
 * 选人界面底部“已选的人”横向列表：每项头像和名字。
 * 头像控件上以 "aim_user".hashCode() 为键存放该 User，点击时据此取出。
 * 直接显示调用者的列表，列表变化后 notifyDataSetChanged 即可。
 */
public class HorizontalListAdapter extends BaseAdapter {

	private final LayoutInflater mInflater;
	private final List<User> mUsers;

	public HorizontalListAdapter(Context context, List<User> users) {
		mInflater = LayoutInflater.from(context);
		mUsers = users;
	}

	@Override
	public int getCount() {
		return mUsers == null ? 0 : mUsers.size();
	}

	@Override
	public Object getItem(int position) {
		return mUsers.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A null convertView means a new row is inflated; otherwise the holder in its tag is
		// reused.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.horizontal_list_item, parent, false);
			holder = new ViewHolder();
			holder.avatar = (ImageView) convertView.findViewById(R.id.avatar_img);
			holder.name = (TextView) convertView.findViewById(R.id.avatar_name_txt);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		User u = mUsers.get(position);
		// Set on every bind so that a reused row's avatar points at the user now shown, not the
		// one shown before.
		holder.avatar.setTag("aim_user".hashCode(), u);
		holder.name.setText(u.getDisplayName() != null ? u.getDisplayName() : u.getName());
		AvatarManager.getInstance().displayUserAvatar(u, holder.avatar);
		return convertView;
	}

	private static class ViewHolder {
		ImageView avatar;
		TextView name;
	}
}
