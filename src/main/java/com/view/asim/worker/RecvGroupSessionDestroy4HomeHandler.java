package com.view.asim.worker;

import android.content.Intent;

import com.view.asim.comm.ApplicationContext;
import com.view.asim.comm.Constant;
import com.view.asim.dbg.Log;
import com.view.asim.event.GlobalRefreshEvent;
import com.view.asim.event.GroupRemoteDestroyEvent;
import com.view.asim.manager.GroupManager;
import com.view.asim.manager.MessageManager;
import com.view.asim.manager.NoticeManager;
import com.view.asim.manager.SessionManager;
import com.view.asim.model.Group;
import com.view.asim.model.User;
import com.view.asim.utils.StringUtil;

import de.greenrobot.event.EventBus;

/**
 * 群聊的远程销毁处理，完成后发送销毁回执
 */
public class RecvGroupSessionDestroy4HomeHandler implements BaseHandler{
	private final String TAG ;
	private final String mSrc;
	private final String mMucroom;
	private final String time;
	private final String id;
	private final String jid;

	/**
	 * src must not be null; mSrc keeps the part before "@", while jid keeps the full address for
	 * the member lookup.
	 */
	public RecvGroupSessionDestroy4HomeHandler(String src,String mucroom,String time,String id)
	{
		mSrc = src.split("@")[0];
		this.jid = src;
		mMucroom = mucroom;
		this.time = time;
		this.id = id;
		TAG = this.getClass().getName();
	}

	@Override
	public void execute() {
		if (mSrc == null || mMucroom == null) {
			Log.d(TAG, "src or mucroom is null ,so return");
			return;
		}
		Log.i(TAG,"src ："+mSrc);
		String name = GroupManager.getInstance().getSimpleNameByGroupname(mMucroom);
		Group g = GroupManager.getInstance().getGroupbySimplename(name);
		User u = g.getMemberByJID(jid).getUser();
		
		//获取要减少的未读消息数目
		int count = MessageManager.getInstance().getUnreadCountbySrcAndMucroom(mSrc,mMucroom,time);
		
		//更新此群消息为已销毁状态
		MessageManager.getInstance().hideAllMessagebyMucroom(mSrc,mMucroom,time);	
	
		//刷新会话
		GlobalRefreshEvent refreshEvent = new GlobalRefreshEvent(g.getName(), "group");
		// Posted only after the room's messages are hidden, so the refreshed view reflects the
		// destroy.
		EventBus.getDefault().post(refreshEvent);
		
		NoticeManager.getInstance().dispatchIMGroupMessageNotify(g, u,false, true);
		Log.i(TAG, "session remote destroy,g:"+ mMucroom +",src:"+ mSrc);
		
		//是否要更新SessionViewHolder
		String lastMsgDir = SessionManager.getInstance().getLastMessage(StringUtil.getGroupNameBySimpleName(mMucroom)).getDir();
		// time must be a decimal long string or Long.parseLong throws. When the last message was
		// received and time is at or after the session's premier time, all four flags are true;
		// otherwise only the count drops.
		if("recv_message".equals(lastMsgDir)&&(Long.parseLong(time)>=SessionManager.getInstance().getPremierTime(StringUtil.getGroupNameBySimpleName(mMucroom))))
			SessionManager.getInstance().updateSessionUnreadCountReduce(StringUtil.getGroupNameBySimpleName(mMucroom),count,true,true,true,true);
		else
			SessionManager.getInstance().updateSessionUnreadCountReduce(StringUtil.getGroupNameBySimpleName(mMucroom),count,false,false,false,false);
		
		// notify要反馈到前台界面
		GroupRemoteDestroyEvent e = new GroupRemoteDestroyEvent(mMucroom,StringUtil.getJidByName(mSrc));
		EventBus.getDefault().post(e);
		
		//发送销毁回执
		Intent it0 = new Intent(Constant.ROOM_DESTROY_RECEIPT_ACTION);
		it0.putExtra("mucroom", mMucroom);
		it0.putExtra("src", mSrc);
		it0.putExtra("id", id);
		ApplicationContext.get().sendBroadcast(it0);
		
	}

}
