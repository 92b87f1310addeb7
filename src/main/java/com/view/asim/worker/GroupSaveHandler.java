/*
 * Writes a group to the local database. It inserts a new row or updates the whole stored record.
 * The constructor makes the choice once by checking the database for the group's simple name.
 * execute follows that choice even if the database changed in between.
 */
package com.view.asim.worker;

import com.view.asim.dbg.Log;
import com.view.asim.manager.GroupManager;
import com.view.asim.model.Group;

public class GroupSaveHandler implements BaseHandler {
	private final Group group;
	private final boolean isUpdate;

	private static final String TAG = "GroupSaveHandler";

	@Override
	public void execute() {
		Log.i(TAG, "handler execute");
		Log.i(TAG, "GroupSaveHandler isUpdate :" + isUpdate);

		if (!isUpdate) {
			GroupManager.getInstance().saveGroupIntoDB(this.group);
		}else{
			GroupManager.getInstance().updateWholeGroupInfoInDB(group);
		}
	}

	public GroupSaveHandler(Group group) {
		this.group = group;
		this.isUpdate = GroupManager.getInstance().isGroupExitsInDbBySimpleName(
				this.group.getSimpleName());
	}
}
