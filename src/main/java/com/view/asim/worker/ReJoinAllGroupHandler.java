/*
 * Rejoins all known group rooms on the server as a named "rejoin-all-group" task run by
 * XMPPExecutor. The task returns 0 on success and -1 otherwise.
 */
package com.view.asim.worker;

import com.view.asim.dbg.Log;
import com.view.asim.manager.GroupManager;
import com.view.asim.model.Group;

import java.util.ArrayList;

public class ReJoinAllGroupHandler implements BaseHandler {
	private static final String TAG = ReJoinAllGroupHandler.class.getSimpleName();

	@Override
	public void execute() {
		Log.d(TAG, "Handler execute");
		XMPPExecutor executor = new XMPPExecutor(new XMPPExecutorInterface() {

			@Override
			public int execut() {
				return doRejoinOperation();
			}

		}, "rejoin-all-group");
		executor.execute();
	}
	
	private int doRejoinOperation(){
		int ret = -1;
		// The group list is read before the join call, so only the groups known at that moment are
		// marked joined on "success".
		ArrayList<Group> allGroup = GroupManager.getInstance().getAllGroup();
		
		String status = GroupManager.getInstance().joinAllMucroomToServer();
		if ("success".equals(status)) {
			//标记为已加入群
			for (Group g : allGroup){
				g.setJoined(true);
			}
			ret = 0;
		}
		
		return ret;
	}

}
