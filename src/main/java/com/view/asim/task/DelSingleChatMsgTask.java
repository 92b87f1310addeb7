/*
 * Shows a non-cancellable progress dialog and deletes the messages on the server. Only when the
 * server answers "success" does it remove each message found locally, adjust the session, and post
 * the event from the background thread. onPostExecute closes the dialog and shows a toast on any
 * other answer.
 */
package com.view.asim.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.Toast;

import com.view.asim.R;
import com.view.asim.comm.ApplicationContext;
import com.view.asim.dbg.Log;
import com.view.asim.event.DelSingleChatMsgEvent;
import com.view.asim.manager.MessageManager;
import com.view.asim.manager.SessionManager;
import com.view.asim.model.ChatMessage;
import com.view.asim.model.SessionExtension;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * Deletes messages of a session on the server by their sequence numbers, then removes them
 * locally (row, attachment, session unread count and preview) and posts DelSingleChatMsgEvent, as
 * when another device of the user deletes them.
 */
public class DelSingleChatMsgTask extends AsyncTask<String, Integer, String> {
	private static final String TAG = DelSingleChatMsgTask.class.getSimpleName();
	private ProgressDialog pd;
	private Activity activity;
	private String sessionId;
	private List<Long> seqNos;

	public DelSingleChatMsgTask(Activity activity, String sessionId, List<Long> seqNos) {
		this.activity = activity;
		this.sessionId = sessionId;
		this.seqNos = seqNos;
	}

	@Override
	protected void onPreExecute() {
		pd = new ProgressDialog(activity);
		pd.setCancelable(false);
		pd.setCanceledOnTouchOutside(false);
		pd.setTitle(ApplicationContext.get().getString(R.string.please_wait));
		pd.show();
		super.onPreExecute();
	}

	@Override
	protected String doInBackground(String... strings) {
		String result = MessageManager.getInstance().DelSingleChatMsgToServer(sessionId, seqNos);
		if (!"success".equals(result)) {
			// Any answer other than "success" returns before local changes, so local data stays as
			// it was and the failure toast shows.
			return result;
		}
		SessionExtension session = SessionManager.getInstance().getSessionExtentionBySessionid(sessionId);
		if (session == null) {
			Log.w(TAG, "session is null:" + sessionId);
			// With no local session the result is still "success": no toast, no local deletion and
			// no event.
			return result;
		}
		String with = session.getWith();
		List<ChatMessage> deleted = new ArrayList<ChatMessage>();
		for (Long seqNo : seqNos) {
			ChatMessage msg = MessageManager.getInstance().getOneMsgByWithAndSeqNo(with, seqNo);
			// Sequence numbers with no local message are skipped here, but they still go into the
			// event alongside the list of messages actually removed.
			if (msg == null) {
				continue;
			}
			MessageManager.getInstance().delChatHisById(msg.getId());
			MessageManager.getInstance().deleteChatMessageAttachment(msg);
			if ("unread".equals(msg.getReadStatus())) {
				// Each unread message removed lowers the session's unread count once.
				SessionManager.getInstance().updateSessionUnreadWhenDelUnreadMsg(with);
			}
			// Called for each removed message, read or not.
			SessionManager.getInstance().updateSessionLastMsgWhenDelLastMsg(msg);
			deleted.add(msg);
		}
		EventBus.getDefault().post(new DelSingleChatMsgEvent(sessionId, seqNos, deleted));
		return result;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		pd.dismiss();
		if (!"success".equals(result)) {
			Toast.makeText(activity, ApplicationContext.get().getString(R.string.delete_failed),
					Toast.LENGTH_SHORT).show();
		}
	}
}
