/*
 * Changes the current user's Akey ID on a background thread. doInBackground clones the current
 * user, sets the new ID and sends it through ContacterManager.updateUserPublicInfo. On a non-null
 * response it stores the clone, with the returned version code, as the current user. onPostExecute
 * then calls listener.success, or listener.fail with the code the update reported.
 */
package com.view.asim.task;

import android.content.Context;
import android.os.AsyncTask;

import com.asim.protobuf.Akeychat;
import com.view.asim.event.UpdateMyInfoEvent;
import com.view.asim.listener.UserPublicInfoErrorCodeListener;
import com.view.asim.manager.ContacterManager;
import com.view.asim.model.User;
import com.view.asim.worker.SetAsimIdListener;

public class SetAsimIdTask extends AsyncTask<Void, Void, Boolean> {
	private Akeychat.UserPublicSetResponse response;
	private SetAsimIdListener listener;
	private String num;
	private UserPublicInfoErrorCodeListener lisUserPublicInfoErrorCodeListener;
	private int errorCode = 0;

	public SetAsimIdTask(String jid, String num, Context context,
			SetAsimIdListener listener) {
		this.num = num;
		this.listener = listener;
		// errorCode stays 0 unless the update calls setErrorCode, so fail can receive 0.
		lisUserPublicInfoErrorCodeListener = new UserPublicInfoErrorCodeListener() {

			@Override
			public void setErrorCode(int code) {
				errorCode = code;
			}
		};
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected Boolean doInBackground(Void... params) {

		ContacterManager.getInstance().getUserMe();
		// Changing a clone leaves the stored user untouched if the update fails.
		User newMe = ContacterManager.getInstance().getUserMe().clone();
		newMe.setAkeyId(num);
		response = ContacterManager.getInstance().updateUserPublicInfo(newMe,
				UpdateMyInfoEvent.UPDATE_AKEYID,
				lisUserPublicInfoErrorCodeListener);
		if (response == null) {
			return false;
		} else {
			newMe.setVersionCode(response.getVersioncode());
			ContacterManager.getInstance().setUserMe(newMe);
			return true;
		}
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		if (result) {
			listener.success();
		}
		if (!result) {
			listener.fail(errorCode);
		}
	}
}
