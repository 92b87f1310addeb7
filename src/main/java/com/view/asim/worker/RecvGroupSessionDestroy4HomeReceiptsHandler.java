/*
 * Marks the messages of a group room as "all_remote_destroyed" for the given time and asks the UI
 * to refresh that group. The status update runs even when no local group matches the room; in that
 * case only the refresh event is skipped.
 */
package com.view.asim.worker;

import com.view.asim.dbg.Log;
import com.view.asim.event.GlobalRefreshEvent;
import com.view.asim.manager.GroupManager;
import com.view.asim.manager.MessageManager;
import com.view.asim.model.Group;

import de.greenrobot.event.EventBus;

public class RecvGroupSessionDestroy4HomeReceiptsHandler implements BaseHandler{
	String mucroom ;
	String time ;
	String TAG ;
	public RecvGroupSessionDestroy4HomeReceiptsHandler(String mucroom,String time)
	{
		this.mucroom = mucroom;
		this.time = time;
		TAG = this.getClass().getName();
	}

	@Override
	public void execute() {
		Log.i(TAG,"mucroom:"+mucroom);
		Group g = GroupManager.getInstance().getGroupbySimplename(GroupManager.getInstance().getSimpleNameByGroupname(mucroom));
		MessageManager.getInstance().updateReadStatusbyUSER(mucroom,"all_remote_destroyed",time);
		if (g == null) return;
		GlobalRefreshEvent refreshEvent = new GlobalRefreshEvent(g.getName(), "group");
		EventBus.getDefault().post(refreshEvent);
	}

}
