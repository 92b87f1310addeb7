/*
 * Unbinds the user's key. It shows a non-cancelable dialog, then on the background thread picks a
 * default working key if none is set and checks the passcode with active(). It then snapshots the
 * user's binding ID and passcode switch and chooses one of two paths by key type. The "akey.bt"
 * path unbinds the key first, then clears the user fields and pushes them from a separate thread.
 * The other path clears and pushes the user fields first, and restores the snapshot if either step
 * fails. onPostExecute closes the dialog, shows one toast per result code and tells the listener
 * whether the unbind succeeded.
 */
package com.view.asim.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.widget.Toast;

import com.view.asim.R;
import com.view.asim.abkey.model.ConnectionDisconnectedException;
import com.view.asim.dbg.Log;
import com.view.asim.event.PresenceEvent;
import com.view.asim.manager.AKeyManager;
import com.view.asim.manager.AppConfigManager;
import com.view.asim.manager.ContacterManager;
import com.view.asim.model.ABKey;
import com.view.asim.model.AKey;
import com.view.asim.worker.CommonResultListener;
import com.view.askey.api.ASKeyWrapper;

import de.greenrobot.event.EventBus;

public class UnbindAKeyTask extends ThreadPoolTask<String, Void, Integer> {

	private static final String TAG = "UnbindAKeyTask";
	/**
	 * These result codes pass from doInBackground to onPostExecute. Only UNBIND_SUCESS makes the
	 * listener receive true.
	 */
	private static final int ERROR_PWD = 1;
	private static final int BIND_BY_OTHER = 2;
	private static final int UNBIND_SUCESS = 3;
	private static final int UNBIND_NETWORK_ERROR = 4;
	private static final int ABKEY_UNBIND_ERROR = 5;

	private Context mContext;
	/**
	 * pwdSwitch and bindingId are set after the passcode check, and otherKeyUnbind uses them to
	 * roll back.
	 */
	private boolean pwdSwitch;
	private String bindingId;
	private ProgressDialog mProgressDialog;
	private CommonResultListener listener;

	public UnbindAKeyTask(Context context, CommonResultListener listener) {
		this.mContext = context;
		this.listener = listener;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		mProgressDialog = new ProgressDialog(mContext);
		mProgressDialog.setTitle(R.string.akey_status);
		mProgressDialog.setMessage(mContext.getText(R.string.wait_unbinding));
		mProgressDialog.setCancelable(false);
		mProgressDialog.setCanceledOnTouchOutside(false);
		mProgressDialog.show();
	}

	@Override
	protected Integer doInBackground(String... params) {
		if (AKeyManager.getInstance().getWorkingAKey() == null) {
			AKeyManager.getInstance().checkDefaultASKey(true);
			AKey ak = AKeyManager.getInstance().getAKey("askey_dafault_path");
			AKeyManager.getInstance().setWorkingAKey(ak);
		}

		try {
			// params[0] is the passcode, so exec must be given at least one argument.
			if (!AKeyManager.getInstance().active(params[0])) {
				Log.w(TAG, "verify pwd failed.");
				return ERROR_PWD;
			}
		} catch (ASKeyWrapper.AVObjectNullList e) {
			e.printStackTrace();
			Log.w(TAG, "verify pwd failed, no key record.");
			return ERROR_PWD;
		} catch (ASKeyWrapper.AVOSConnectionError e) {
			e.printStackTrace();
			return UNBIND_NETWORK_ERROR;
		}

		bindingId = ContacterManager.getInstance().getUserMe().getBindingID();
		pwdSwitch = ContacterManager.getInstance().getUserMe().getPasscodeSwitch();

		if ("akey.bt".equals(AKeyManager.getInstance().getWorkingAKey().getType())) {
			return abKeyUnbind(params[0]);
		} else {
			return otherKeyUnbind(params[0]);
		}
	}

	@Override
	protected void onPostExecute(Integer result) {
		super.onPostExecute(result);
		String message = null;
		boolean succ = false;
		try {
			// Any exception from cancel is swallowed, so the toast and the listener callback still
			// run.
			mProgressDialog.cancel();
		} catch (Exception e) {

		}
		switch (result) {
		case ERROR_PWD:
			message = mContext.getResources().getString(R.string.unbinding_passcode_fail);
			break;

		case BIND_BY_OTHER:
			message = mContext.getResources().getString(R.string.akey_binding_on_binded_akey_failed);
			break;

		case UNBIND_SUCESS:
			message = mContext.getResources().getString(R.string.akey_unbind_succ);
			succ = true;
			break;
		case UNBIND_NETWORK_ERROR:
			message = mContext.getResources().getString(R.string.akey_unbind_error);
			break;
		case ABKEY_UNBIND_ERROR:
			message = mContext.getResources().getString(R.string.abkey_unbind_error);
			break;
		}

		Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();

		if (listener != null) {
			listener.onResult(succ);
		}
	}

	/**
	 * A dropped connection counts as a failed unbind and returns ABKEY_UNBIND_ERROR without
	 * touching the user fields.
	 */
	private int abKeyUnbind(String passcode) {
		boolean succ;
		try {
			succ = AKeyManager.getInstance().unbinding(passcode);
		} catch (ConnectionDisconnectedException e) {
			succ = false;
			e.printStackTrace();
		}

		if (succ) {
			ContacterManager.getInstance().getUserMe().setBindingID("");
			ContacterManager.getInstance().getUserMe().setPasscodeSwitch(false);
			// push the cleared binding info in the background, up to three attempts
			new Thread() {
				@Override
				public void run() {
					// The task does not wait for this thread, so UNBIND_SUCESS is returned even if
					// all three pushes fail. Failed attempts are 100 ms apart.
					for (int i = 1; i <= 3; i++) {

						boolean result = AKeyManager.updateUserAkeyRelatedInfo(AKeyManager.UNBIND_AKEY_TYPE_1);
						if (result) {
							break;
						} else {
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
				}

			}.start();

			AppConfigManager.getInstance().closeABKeyLockSwitch();
			AKeyManager.getInstance().setSecMode(mContext, "stop");

			ABKey abkey = (ABKey) AKeyManager.getInstance().getWorkingAKey();
			if (abkey != null)
				abkey.disconnectABKey(false);
			// The working key is cleared only after its connection is closed, and update.info is
			// then posted so subscribers can refresh.
			AKeyManager.getInstance().setWorkingAKey(null);
			ContacterManager.getInstance().setUserMe(ContacterManager.getInstance().getUserMe());
			EventBus.getDefault().post(new PresenceEvent("update.info"));

		} else {
			return ABKEY_UNBIND_ERROR;
		}
		return UNBIND_SUCESS;
	}

	/**
	 * The user fields are cleared and pushed before the key itself is unbound. A failed push
	 * returns UNBIND_NETWORK_ERROR before unbinding is tried.
	 */
	private int otherKeyUnbind(String passcode) {
		ContacterManager.getInstance().getUserMe().setBindingID("");
		ContacterManager.getInstance().getUserMe().setPasscodeSwitch(false);
		boolean succ = AKeyManager.updateUserAkeyRelatedInfo(AKeyManager.UNBIND_AKEY_TYPE_1);
		if (!succ) {
			Log.w(TAG, "update vcard failed");
			ContacterManager.getInstance().getUserMe().setBindingID(bindingId);
			ContacterManager.getInstance().getUserMe().setPasscodeSwitch(pwdSwitch);
			return UNBIND_NETWORK_ERROR;
		}

		try {
			succ = AKeyManager.getInstance().unbinding(passcode);
		} catch (ConnectionDisconnectedException e) {
			succ = false;
			e.printStackTrace();
		}

		if (!succ) {
			Log.w(TAG, "unbinding failed");

			// Restores the values captured in doInBackground, so a refused unbind leaves the local
			// user as it was.
			ContacterManager.getInstance().getUserMe().setBindingID(bindingId);
			ContacterManager.getInstance().getUserMe().setPasscodeSwitch(pwdSwitch);
			return BIND_BY_OTHER;
		} else {
			AKeyManager.getInstance().setSecMode(mContext, "stop");
			AKeyManager.getInstance().setWorkingAKey(null);
			ContacterManager.getInstance().setUserMe(ContacterManager.getInstance().getUserMe());
			EventBus.getDefault().post(new PresenceEvent("update.info"));
		}
		return UNBIND_SUCESS;
	}
}
