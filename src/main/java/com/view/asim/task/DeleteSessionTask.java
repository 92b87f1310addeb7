/*
 * Deletes a chat session on the server in the background. When the server answers "success", it
 * also clears local notifications and messages for the session's peer and posts a
 * DeleteSessionEvent. The string from the server call becomes the task result, and onPostExecute
 * shows a failure toast for anything other than "success", including null.
 */
package com.view.asim.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import com.view.asim.R;
import com.view.asim.comm.ApplicationContext;
import com.view.asim.dbg.Log;
import com.view.asim.event.DeleteSessionEvent;
import com.view.asim.manager.ContacterManager;
import com.view.asim.manager.MessageManager;
import com.view.asim.manager.NoticeManager;
import com.view.asim.manager.SessionManager;
import com.view.asim.model.SessionExtension;
import com.view.asim.utils.EventBusUtils;

public class DeleteSessionTask extends AsyncTask<String, Integer, String> {
    private static final String TAG = DeleteSessionTask.class.getSimpleName();
    private ProgressDialog pd;
    private Activity activity;
    private String sessionId;


    public DeleteSessionTask(Activity activity, String id) {
        this.activity = activity;
        this.sessionId = id;
    }

    @Override
    protected void onPreExecute() {
        pd = new ProgressDialog(activity);
        pd.setCancelable(false);
        pd.setCanceledOnTouchOutside(false);
        pd.setTitle(ApplicationContext.get().getString(R.string.please_wait));
        pd.setMessage(ApplicationContext.get().getString(R.string.delete_session));
        pd.show();
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... strings) {
        // Local cleanup runs only when the server returns exactly "success".
        String id = SessionManager.getInstance().DeleteSessionToServer(sessionId);
        if("success".equals(id)) {
            SessionExtension sessionExtension = SessionManager.getInstance().getSessionExtentionBySessionid(sessionId);
            if(sessionExtension == null) {
                Log.w(TAG,"session is null:"+sessionId);
                // Returning null here makes onPostExecute show the delete-failed toast even though
                // the server call reported success.
                return null;
            } else {
                String with = sessionExtension.getWith();
                boolean isSingle = false;
    			// A peer found in the contacters map is treated as a single user and its
    			// notification is cleared by user object. Otherwise the peer string itself is
    			// cleared as a group.
    			if(!TextUtils.isEmpty(with)){
                    isSingle = ContacterManager.getInstance().contactersContainsKey(with);
    				if (isSingle) {
    					// single user
                        NoticeManager.getInstance().clearIMMessageNotify(
                                ContacterManager.getInstance().getUserIncontacters(with));
                    } else {
						// group
                        NoticeManager.getInstance().clearIMMessageNotify(with);
                    }
                    // Messages are deleted by peer, and the event is sent only when a non-empty
                    // peer was found.
                    MessageManager.getInstance().deleteSessionMessage(with);

                    DeleteSessionEvent event = new DeleteSessionEvent();
                    EventBusUtils.sendEvent(event);
				}
            }

        }

        return id;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {

    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        pd.dismiss();
        // Only an exact "success" suppresses the toast; a null result or any other server string
        // counts as failure.
        if (!"success".equals(result)) {
            Toast.makeText(activity, ApplicationContext.get().getString(R.string.delete_failed),
                    Toast.LENGTH_SHORT).show();
        }
    }
}
