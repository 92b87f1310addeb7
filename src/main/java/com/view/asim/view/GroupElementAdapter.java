/*
 * Supplies the cells of a group member grid. Each item is either a GroupUser, shown with avatar
 * and display name, or the string invite_member, shown as an invite icon. The item is stored on
 * the avatar under the key "aim_user".hashCode(), so the public click and long-click listeners
 * read the member or the invite marker from there. Both listeners must be assigned before the
 * cells are bound.
 */
package com.view.asim.view;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.view.asim.R;
import com.view.asim.comm.ApplicationContext;
import com.view.asim.dbg.Log;
import com.view.asim.manager.AvatarManager;
import com.view.asim.manager.ContacterManager;
import com.view.asim.model.GroupUser;
import com.view.asim.model.User;
import com.view.asim.utils.StringUtil;

import java.util.ArrayList;

public class GroupElementAdapter extends BaseAdapter {
	private String TAG = "GroupElementAdapter";
	private ArrayList<Object> list;
	public View.OnClickListener mMemberClickListener;
	public View.OnLongClickListener mMemberLongClickListener;


	public GroupElementAdapter(ArrayList<Object> list) {
		super();
		this.list = list;
	}

	/**
	 * A null list counts as empty: the exception from size() is caught and 0 is returned.
	 */
	public int getCount() {
		try {
			return list.size();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	public void refreshList(ArrayList<Object> list) {
		// A null list is replaced with an empty one, so later calls see no items.
		if (list == null) {
			this.list = new ArrayList<Object>();
		} else {
			this.list = list;
		}
		this.notifyDataSetChanged();
	}

	public Object getItem(int position) {
		return list == null ? null : list.get(position);
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		Object object = getItem(position);
		// A null item returns the recycled view unchanged, which may be null.
		if (object == null) {
			Log.w(TAG, "item is null return");
			return view;
		}
		GroupUserViewHodler memberHolder;
		if (view == null) {
			view = LayoutInflater.from(ApplicationContext.get()).inflate(R.layout.circle_avatar_layout, parent, false);
			memberHolder = new GroupUserViewHodler();
			memberHolder.avatar = (ImageView) view.findViewById(R.id.group_element_avatar_img);
			memberHolder.elementNickName = (TextView) view.findViewById(R.id.group_element_nickname);
			view.setTag(memberHolder);
		} else {
			memberHolder = (GroupUserViewHodler) view.getTag();
		}
		if (object instanceof GroupUser) {
			GroupUser gu = (GroupUser) object;
			User u = gu.getUser();
			// A member without a user returns early, keeping whatever the recycled view last
			// showed.
			if (u == null) {
				Log.w(TAG, "some err happened,user is null");
				return view;
			}

			AvatarManager.getInstance().displayUserAvatar(u, memberHolder.avatar);

			// The current user's own cell is labelled with the me string instead of a display
			// name.
			if (ContacterManager.getInstance().getUserMe().getJID().equals(u.getJID())) {
				memberHolder.elementNickName.setText(StringUtil.getStringFromResource(R.string.me));
			} else {
				memberHolder.elementNickName.setText(gu.getDisplayName());
			}

			memberHolder.avatar.setTag("aim_user".hashCode(), gu);

			// Long-click is attached only in the member branch, not to the invite cell.
			if (mMemberLongClickListener != null) {
				memberHolder.avatar.setOnLongClickListener(mMemberLongClickListener);
			}
		} else if (object instanceof String) {
			String opt = (String) object;
			if ("invite_member".equals(opt)) {
				memberHolder.avatar.setImageResource(R.drawable.invite_group_member);
				memberHolder.elementNickName.setText(null);
				memberHolder.avatar.setTag("aim_user".hashCode(), opt);

			}
		}

		if (mMemberClickListener != null) {
			memberHolder.avatar.setOnClickListener(mMemberClickListener);
		}

		return view;
	}

	private class GroupUserViewHodler {
		private ImageView avatar;
		private TextView elementNickName;
	}
}
