/*
 * Applies a peer's receipt for a session destroy. Each message id in the JSON array is deleted
 * locally, the owning session is adjusted when the message was found, and then a
 * BulkRemoteDestroyEvent carrying the whole array is posted.
 */
package com.view.asim.worker;

import com.view.asim.dbg.Log;
import com.view.asim.event.BulkRemoteDestroyEvent;
import com.view.asim.manager.MessageManager;
import com.view.asim.manager.SessionManager;
import com.view.asim.model.ChatMessage;

import de.greenrobot.event.EventBus;

import org.json.JSONArray;
import org.json.JSONException;

public class RecvSingleSessionDestroyReceiptHandler implements BaseHandler {

    private final String TAG;

    private final String mWith;
    private final JSONArray mJobj;

    public RecvSingleSessionDestroyReceiptHandler(JSONArray jobj, String with) {
		TAG = this.getClass().getSimpleName();

        this.mJobj = jobj;
        this.mWith = with;
    }

    @Override
    public void execute() {
		Log.d(TAG, "Handler execute");

        // With no array, nothing is deleted and no event is posted.
        if (null == mJobj) {
			Log.d(TAG, "mJob is null ,so return");
			
			return;
		}
		int jobjSize = mJobj.length();
		for (int i = 0; i < jobjSize; i++) {
			try {
				String id = mJobj.getString(i).trim();
                ChatMessage msg = MessageManager.getInstance().getOneMessageByUniqueId(id);
				Log.d(TAG, "remote destroy receipt single chat message unique is:" + id);
				// The lookup, the delete and the session update all use the trimmed id.
				// An id not kept here (the peer's own tips message) changes no session.
				MessageManager.getInstance().delMessageByUniqueId(id.trim());
				if (msg != null) {
					SessionManager.getInstance().changeSessionWhenDelete(msg.getWith(), id);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// The event carries the array as received, including any unreadable or untrimmed entries.
		EventBus.getDefault().post(new BulkRemoteDestroyEvent(mJobj));
    }


}
