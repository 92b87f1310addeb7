/*
 * Opens the user info screen for a list row, reading a User or GroupUser from the tag of the row's
 * contact name view; any other tag does nothing. A plain User always opens in friend mode. For a
 * group member it chooses friend, me or stranger mode, and only stranger mode carries the group
 * name given at construction.
 */
package com.view.asim.listener;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.view.asim.R;
import com.view.asim.activity.im.UserInfoActivity;
import com.view.asim.dbg.Log;
import com.view.asim.manager.AppConfigManager;
import com.view.asim.manager.ContacterManager;
import com.view.asim.model.GroupUser;
import com.view.asim.model.User;

public class UserClickListener implements View.OnClickListener {
	private final String TAG = "UserClickListener";
	private Context mContext;
	private String mGroupName;


	public UserClickListener(Context context, String gName) {
		mContext = context;
		mGroupName = gName;
	}

	@Override
	public void onClick(View v) {
		Log.i(TAG, "do click user item");
		View view = v.findViewById(R.id.contact_name_txt);
		Object object = view.getTag();
		if (object instanceof User) {
			User user = (User) object;
			Intent intent = new Intent();
			Log.d(TAG, "contact list user jid:" + user.getJID());
			intent.putExtra("aim_user", user.getJID());
			// 0: contacter
			intent.putExtra("show_mode", UserInfoActivity.FRIEND_MODE);
			intent.setClass(mContext, UserInfoActivity.class);
			mContext.startActivity(intent);
		}
		if (object instanceof GroupUser) {
			GroupUser gu = (GroupUser) object;
			User user = gu.getUser();
			Intent intent = new Intent();
			intent.putExtra("aim_user", user.getJID());
			// Contact membership is checked before the current-user test, so a member whose name
			// is in the contacts opens in friend mode even if it matches the logged-in username.
			if (ContacterManager.getInstance().contactersContainsKey(user.getName())) {
				Log.d(TAG, "contact list user jid:" + user.getJID());
				intent.putExtra("show_mode", UserInfoActivity.FRIEND_MODE);
			} else if (AppConfigManager.getInstance().getUsername().equals(user.getName())){				
				// 2: the current user
				intent.putExtra("show_mode", UserInfoActivity.ME_MODE);
			} else {
				// 1: stranger
				intent.putExtra("show_mode", UserInfoActivity.STRANGER_MODE);
				intent.putExtra("group_name_key", mGroupName);
			}
			intent.setClass(mContext, UserInfoActivity.class);
			mContext.startActivity(intent);
		}

	}

}
