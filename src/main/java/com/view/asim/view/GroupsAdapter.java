/*
 * Lists groups in two styles chosen by each group's flag. Local groups (4) show a member count and
 * a security icon and accept long clicks, while searched groups (2) show a join button instead.
 * getView builds or reuses a ViewHolderx only for these two flags and then fills it; a group with
 * any other flag gets no inflated view. Each group is tagged onto its name view and its join
 * button so the row and join listeners can tell which group was tapped.
 */
package com.view.asim.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.view.asim.R;
import com.view.asim.manager.AvatarManager;
import com.view.asim.model.Group;

import java.util.ArrayList;

public class GroupsAdapter extends BaseAdapter {
	private static final String TAG = "GroupsAdapter";
	private ArrayList<Group> groups;
	private LayoutInflater mInflater;

	private View.OnClickListener groupclick = null;
	private View.OnLongClickListener groupLongClick = null;
	private Context context;

	/**
	 * Values of Group.getmFlag that select the searched-result style and the local-group style;
	 * getItemViewType returns these same values.
	 */
	public static final int VALUE_SEARCHED_GROUP = 2;
	public static final int VALUE_LOCAL_GROUP = 4;
    
    private View.OnClickListener mRequestJoinGroupListener;

	public GroupsAdapter(Context context, ArrayList<Group> gs) {
		super();
		this.context = context;
		mInflater = LayoutInflater.from(context);
		this.groups = gs;
	}

    public View.OnClickListener getmRequestJoinGroupListener() {
        return mRequestJoinGroupListener;
    }

    public void setmRequestJoinGroupListener(View.OnClickListener mRequestJoinGroupListener) {
        this.mRequestJoinGroupListener = mRequestJoinGroupListener;
    }


	/**
	 * Keeps the given list itself and redraws.
	 */
	public void refreshList(ArrayList<Group> l) {
		this.groups = l;
		this.notifyDataSetChanged();
	}

	public int getCount() {
		return groups.size();
	}

	public Group getItem(int position) {
		return groups.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolderx viewHolder = null;
		Group group = getItem(position);
		int type = group.getmFlag();
		// Both flags share one layout, so a recycled row can serve either, and every bind sets the
		// visibility of the count, the security icon and the join button.
		if (convertView == null) {
			switch (type) {
			case VALUE_SEARCHED_GROUP:
			case VALUE_LOCAL_GROUP:
				convertView = mInflater.inflate(R.layout.group_item, null);
				viewHolder = new ViewHolderx();

				viewHolder.group_nameTxt = (TextView) convertView.findViewById(R.id.group_name);
				viewHolder.group_memberNum = (TextView) convertView.findViewById(R.id.group_member_num);
				viewHolder.group_avatar_img = (CircleImageView) convertView.findViewById(R.id.group_avatar_img);
				viewHolder.security_img = (ImageView) convertView.findViewById(R.id.security_img);
				viewHolder.joinGroup = (Button) convertView.findViewById(R.id.request_join_btn);

				convertView.setTag(viewHolder);
				break;

			default:
				break;
			}
		} else {
			switch (type) {
			case VALUE_SEARCHED_GROUP:
			case VALUE_LOCAL_GROUP:
				viewHolder = (ViewHolderx) convertView.getTag();
				break;

			default:
				break;
			}

		}

		switch (type) {
		case VALUE_SEARCHED_GROUP:
		case VALUE_LOCAL_GROUP:
			String groupname = group.getNickName();
			viewHolder.group_nameTxt.setText(groupname);
			if (VALUE_LOCAL_GROUP == type) {
				// Shows the size of the group's member map; e.g. 5 members gives "  (5" followed
				// by the people string and ")".
				viewHolder.group_memberNum.setText("  (" + group.getMemberMap().size() + context.getString(R.string.people) + ")");
				viewHolder.group_memberNum.setVisibility(View.VISIBLE);
				viewHolder.joinGroup.setVisibility(View.GONE);
				// Non-secure local groups hide the icon with INVISIBLE, so it still takes its
				// space.
				if (group.isSecurity()) {
					viewHolder.security_img.setVisibility(View.VISIBLE);
				} else {
					if (VALUE_LOCAL_GROUP == type) {
						viewHolder.security_img.setVisibility(View.INVISIBLE);
					} else {
						viewHolder.security_img.setVisibility(View.GONE);
					}
				}
				// The long-click listener is set only on local-group rows.
				if(groupLongClick !=null){
				    convertView.setOnLongClickListener(groupLongClick);
				}
			} else if (VALUE_SEARCHED_GROUP == type) {

				viewHolder.security_img.setVisibility(View.GONE);
				viewHolder.group_memberNum.setVisibility(View.GONE);
				viewHolder.joinGroup.setVisibility(View.VISIBLE);
				// The join button carries its group, so the join listener knows which group to
				// request.
				viewHolder.joinGroup.setTag(group);
			}
			viewHolder.group_nameTxt.setTag(group);

			AvatarManager.getInstance().displayGroupAvatar(group, viewHolder.group_avatar_img);

			if (groupclick != null) {
				convertView.setOnClickListener(groupclick);
			}
			
			// The join listener is set on the button of every row, although only searched rows
			// show the button.
			if (mRequestJoinGroupListener !=null){
                viewHolder.joinGroup.setOnClickListener(mRequestJoinGroupListener);
            }

			break;

		default:
			break;
		}

		return convertView;
	}

	public void setOnClickListener(View.OnClickListener groupclick) {
		this.groupclick = groupclick;
	}
	
	public void setOnLongClickListener(View.OnLongClickListener longClick) {
	    this.groupLongClick = longClick;
	}

	public class ViewHolderx {
		public CircleImageView group_avatar_img;
		public TextView group_nameTxt;// group_name
		public TextView group_memberNum;
		public ImageView security_img;
		public Button joinGroup;
	}

	@Override
	public int getItemViewType(int position) {
		Group ge = groups.get(position);
		return ge.getmFlag();
	}

}
