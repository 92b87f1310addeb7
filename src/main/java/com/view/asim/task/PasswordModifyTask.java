/*
 * Changes the logged-in account's XMPP password on a background thread, using the progress dialog
 * owned by the calling ActivitySupport. modify() returns a numeric code, and onPostExecute turns
 * that code into a toast. On code 0 the activity is also finished.
 */
package com.view.asim.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.view.asim.R;
import com.view.asim.activity.ActivitySupport;
import com.view.asim.comm.ApplicationContext;
import com.view.asim.dbg.Log;
import com.view.asim.manager.AppConfigManager;
import com.view.asim.manager.XmppConnectionManager;

import org.jivesoftware.smack.AccountManager;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;

public class PasswordModifyTask extends AsyncTask<String, Integer, Integer> {
	private final static String TAG = "PasswordModifyTask";
	private ActivitySupport activity;
	private String newPassword;
	private ProgressDialog pd;
	private Context context;
	
	/**
	 * The dialog is taken from the activity at construction, so onPreExecute only sets its text
	 * and shows it.
	 */
	public PasswordModifyTask(ActivitySupport as, String password) {
		this.pd = as.getProgressDialog();
		this.activity = as;
		context = ApplicationContext.get();
		newPassword = password;
	}

	@Override
	protected void onPreExecute() {
		pd.setTitle(context.getResources()
				.getString(R.string.please_wait));
		pd.setMessage(context.getResources().getString(
				R.string.in_modify_pwd));
		pd.show();
		super.onPreExecute();
	}

	@Override
	protected Integer doInBackground(String... params) {
		return modify();
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
	}

	@Override
	protected void onPostExecute(Integer result) {
		pd.dismiss();
		Log.i(TAG, "modify pwd result:" + result);
		// modify() returns 0, 6 or 7; case 5 shares the server-unavailable toast with 6, and any
		// other value shows no toast.
		switch (result) {
		case 0:
			Toast.makeText(
					activity,
					activity.getResources().getString(R.string.password_alter_success),
					Toast.LENGTH_SHORT).show();
			if (activity != null) {
				activity.finish();
			}
			break;
		case 5:
		case 6:
			Toast.makeText(
					activity,
					activity.getResources().getString(
							R.string.message_server_unavailable),
					Toast.LENGTH_SHORT).show();
			break;
		case 7:
			Toast.makeText(
					activity,
					activity.getResources().getString(R.string.unrecoverable_error),
					Toast.LENGTH_SHORT).show();
			break;
		}
		super.onPostExecute(result);
	}



	/**
	 * The new password is saved to AppConfigManager and the login config is written only after
	 * changePassword returns without an exception, so a failure in that call leaves the stored
	 * password unchanged.
	 */
	private Integer modify() {
		try {
			XMPPConnection conn = XmppConnectionManager.getInstance()
					.getConnection();
			AccountManager am = new AccountManager(conn);
			am.changePassword(newPassword);
			AppConfigManager.getInstance().setPassword(newPassword);
			AppConfigManager.getInstance().saveLoginConfig();
		} catch (Exception xee) {
			// XMPPException maps to 6. Every other exception maps to 7, including one thrown while
			// saving the config after the server change already succeeded.
			if (xee instanceof XMPPException) {
				return 6;	//server_unavaiable
			}
			return 7;
		}
		return 0;
	}
}
