/*
 * Hides every cipher message and resets all sessions for the time passed in the intent, behind a
 * spinner dialog that cannot be cancelled. The work runs on a background thread and takes at least
 * 500 ms. Then it posts to a main-thread handler. That handler broadcasts the delete-all action
 * with the message id, posts a refresh event, dismisses the dialog and finishes. Back presses are
 * ignored, so the screen stays until that handler message arrives.
 */
package com.view.asim.activity.im;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;

import com.view.asim.R;
import com.view.asim.comm.ApplicationContext;
import com.view.asim.comm.Constant;
import com.view.asim.dbg.Log;
import com.view.asim.event.RefreshMessageEvent;
import com.view.asim.manager.MessageManager;
import com.view.asim.manager.SessionManager;
import com.yixia.camera.util.StringUtils;

import de.greenrobot.event.EventBus;

public class CipherDestroyWaittingActivity extends Activity {
	public final static String TAG = "CipherDestroyWaittingActivity";
	public final static String HIDEALL_CIPHERMESSAGES_TIME = "hideAll_CipherMessages_time";
	public final static String MESSAGE_ID = "message_id";
	
	private String mMessageId;
	
	protected ProgressDialog pg = null;
	private final static int WHAT_DISMISS = 0X47;
	/**
	 * Created when the activity is constructed on the main thread, so handleMessage runs on the UI
	 * thread even though the worker thread sends the message.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if(msg.what == WHAT_DISMISS) {
				Intent delIntent = new Intent(
						Constant.DELETE_ALL_CIPHER_MSG_ACTION);
				delIntent.putExtra("delete_all_cipher_msg_action", mMessageId);
				ApplicationContext.get().sendBroadcast(delIntent);
				EventBus.getDefault().post(new RefreshMessageEvent(null,true,false));
				hideProgress();
				finish();
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.e(TAG, "on creat a");
		String time = getIntent().getStringExtra(HIDEALL_CIPHERMESSAGES_TIME);
		mMessageId = getIntent().getStringExtra(MESSAGE_ID);
		showProgress();
		hideAllCipherMessages(time);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.e(TAG, "on destroy a");
		hideProgress();
	}

	/**
	 * 显示dialog
	 * 
	 * @param title
	 * @param message
	 * @param theme
	 * @return
	 */
	private ProgressDialog showProgress(String title, String message, int theme) {
		// The dialog is built once and reused; later calls only update the title and message and
		// show it again.
		if (pg == null) {
			// A theme of zero or less uses the default theme; the no-argument overload passes -1.
			if (theme > 0) {
				pg = new ProgressDialog(this, theme);
			} else {
				pg = new ProgressDialog(this);
			}
			pg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pg.requestWindowFeature(Window.FEATURE_NO_TITLE);
			pg.setCanceledOnTouchOutside(false);
			pg.setCancelable(false);
			pg.setIndeterminate(true);
		}
		
		if (!StringUtils.isEmpty(title)) {
			pg.setTitle(title);
		}
		pg.setMessage(message);
		pg.show();
		
		return pg;
	}

	private ProgressDialog showProgress() {
		return showProgress(getResources().getString(R.string.please_wait),
				getResources().getString(R.string.reset_cipher),
				-1);
	}

	/**
	 * 隐藏
	 */
	private void hideProgress() {
		// pg is null if the dialog was never shown; dismiss is reached both from the handler and
		// from onDestroy.
		if(pg != null) {
			pg.dismiss();
		}
	}

	/**
	 * Left empty so the user cannot leave while the reset is still running.
	 */
	@Override
	public void onBackPressed() {
	}

	// 隐藏所有密信
	public void hideAllCipherMessages(final String time) {
		new Thread() {
			@Override
			public void run() {
				long startTime = System.currentTimeMillis();		
				MessageManager.getInstance().hideAllCipherMessages(time);
				SessionManager.getInstance().resetAll(time);
				//如果动画时间比较短，我们sleep一下，让其显示完整。
				long endTime = System.currentTimeMillis();
				long gapTime = endTime - startTime;
				// For example, if the work took 120 ms, the thread sleeps 380 ms, so the spinner
				// is shown for at least 500 ms in total.
				if(gapTime < 500) {
					try {
						Thread.sleep(500 - gapTime);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// Sent through the handler because the dialog and finish must be used on the main
				// thread.
				mHandler.sendEmptyMessage(WHAT_DISMISS);
			}
		}.start();
	}
}
