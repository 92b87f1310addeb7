/*
 * Sends a change to the current user's public info on a background thread. On success it installs
 * the updated user in ContacterManager and posts a PresenceEvent. The task works on a clone of the
 * given user, which becomes the manager's user only after the server returns a response.
 * Subclasses implement onPostExecute to handle the boolean.
 */
package com.view.asim.task;

import android.content.Context;
import android.os.AsyncTask;

import com.asim.protobuf.Akeychat;
import com.view.asim.dbg.Log;
import com.view.asim.event.PresenceEvent;
import com.view.asim.event.UpdateMyInfoEvent;
import com.view.asim.manager.ContacterManager;
import com.view.asim.model.User;

import de.greenrobot.event.EventBus;

public abstract class UpdateUserMeTask extends AsyncTask<String, Void, Boolean> {

	private String TAG = "UpdateUserMeTask";
	private User updatingUser;
	private int updateType;
	private Context mContext;

	public UpdateUserMeTask(User newUser, int upType, Context context) {
		this.mContext = context;
		updatingUser = newUser.clone();
		updateType = upType;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected Boolean doInBackground(String... params) {
		Akeychat.UserPublicSetResponse response = null;
		// type 1 toggles the phone number visibility, type 2 updates all public info
		if (1 == updateType) {
			// The switch is flipped on the clone by passing the opposite value as the text "true"
			// or "false".
			if (updatingUser.getShowPhoneSwitch()) {
				updatingUser.setShowPhoneSwitch("false");
			} else {
				updatingUser.setShowPhoneSwitch("true");
			}
			response = ContacterManager.getInstance().updateUserPublicInfo(updatingUser, UpdateMyInfoEvent.UPDATE_SHOW_PHONE_SWITCH, null);
		} else if (2 == updateType) {
			response = ContacterManager.getInstance().updateUserPublicInfo(updatingUser, UpdateMyInfoEvent.UPDATE_SCREENSHOT_PUNISH, null);
		}
		// An updateType other than 1 or 2 also leaves the response null, so the task returns
		// false.
		if (response == null) {
			Log.w(TAG, "set failed return");
			return Boolean.FALSE;
		}

		ContacterManager.getInstance().setUserMe(updatingUser);

		Log.i(TAG, "user me :" + updatingUser.toString());

		try {
			// params[0] is the event tag. With no arguments the indexing throws, which is
			// swallowed, and the task still returns true.
			EventBus.getDefault().post(new PresenceEvent(params[0]));
		} catch (Exception e) {

		}
		return Boolean.TRUE;
	}

	@Override
	abstract protected void onPostExecute(Boolean result);
}
