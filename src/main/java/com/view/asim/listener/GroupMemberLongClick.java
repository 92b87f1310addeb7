/*
 * Long-click listener that passes the view, plus the group and activity given at construction, to
 * OperationUtil and returns its result as the consumed flag.
 */
package com.view.asim.listener;

import android.app.Activity;
import android.view.View;

import com.view.asim.model.Group;
import com.view.asim.utils.OperationUtil;

public class GroupMemberLongClick implements View.OnLongClickListener {
	private String TAG = "GroupMemberLongClick";
	private Group group;
	private Activity activity;
	public GroupMemberLongClick(Activity activity,Group group){
		this.activity = activity;
		this.group =group;
	}
	@Override
	public boolean onLongClick(View v) {
		return OperationUtil.hanldeGroupMemberLongClick(v, group, activity);
	}

}
