/*
 * Opens the waiting screen for a received request to destroy cipher messages, passing the message
 * id and time as intent extras. The intent needs NEW_TASK because it is started from the
 * application context, not from an activity. Any failure to launch is only logged.
 */
package com.view.asim.worker;

import android.content.Context;
import android.content.Intent;

import com.view.asim.activity.im.CipherDestroyWaittingActivity;
import com.view.asim.comm.ApplicationContext;
import com.view.asim.dbg.Log;

public class RecvCipherTextDestroyHandler implements BaseHandler{
	private final String TAG ;
	private String msgID;
	private String time;
	private Context context;
	public RecvCipherTextDestroyHandler(String id, String time, Context context)
	{
		this.msgID = id;
		this.time = time;
		this.context = context;
		TAG = this.getClass().getName();
		
	}
	@Override
	public void execute() {
		Log.i(TAG, "RecvCipherTextDestroyHandler::"+time);
		Intent intent = null;
		try {
			intent = new Intent();
			intent.setClass(context, CipherDestroyWaittingActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("hideAll_CipherMessages_time",time);
			intent.putExtra("message_id", msgID);
			ApplicationContext.get().startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "recv cipher error");
		}
	}

}
