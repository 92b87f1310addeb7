/*
 * Runs an XMPPExecutorInterface action, retries it with a fixed pause while it returns -1, and
 * starts an XMPP reconnect once the retries run out. execute() blocks the calling thread through
 * the sleeps, and isSuccess() reports the outcome afterwards.
 */
package com.view.asim.worker;

import com.view.asim.dbg.Log;
import com.view.asim.manager.AppConfigManager;
import com.view.asim.manager.XmppConnectionManager;

public class XMPPExecutor {
	private String TAG = "XMPPExecutor";
	private final XMPPExecutorInterface mInterface;
	private final String mOpt;
	private final long mWaitTime;
	/**
	 * the final state of execution
	 */
	private boolean isSuccess;

	public XMPPExecutor(XMPPExecutorInterface i, String opt) {
		mInterface = i;
		mOpt = opt;
		// The default pause between retries is 3000 ms.
		mWaitTime = 3000;
	}

	public XMPPExecutor(XMPPExecutorInterface i, String opt, long waitTime) {
		mInterface = i;
		mOpt = opt;
		mWaitTime = waitTime;
	}

	public void execute() {
		int ret;
		int failedCnt = 0;

		do {
			ret = mInterface.execut();
			// Trace: failedCnt goes 0, 1, 2, 3 over the first three failures, each followed by a
			// sleep; the fourth failure sees failedCnt 3 and takes this branch, so at most four
			// attempts run.
			if (ret == -1 && failedCnt > 2) {
				Log.w(TAG, mOpt + " failed times over 3,need reconnect");
				XmppConnectionManager.getInstance().setIsDoLogin(false); 
				String password = AppConfigManager.getInstance().getPassword();
				// With a missing stored password, or one of four characters or fewer, the method
				// returns early and leaves isSuccess at its previous value (false on a new
				// executor).
				if (password == null || password.length() <= 4) {
					Log.w(TAG, "password is null,give up reconnect");
					return;
				}
				XmppConnectionManager.getInstance().maybeStartReconnect(true);
				break;
			} else if (ret == -1) {
				Log.w(TAG, mOpt + " failed times:" + failedCnt);
				failedCnt++;
				try {
					Thread.sleep(mWaitTime);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		} while (ret == -1);

		// Only the reconnect branch reaches here with -1; a return other than -1, 0 or 1 leaves
		// isSuccess unchanged.
		if (ret == -1) {
			isSuccess = false;
		} else if (ret == 0 || ret == 1) {
			isSuccess = true;
		}

		Log.i(TAG, "xmpp execute:" + mOpt + " success?:" + isSuccess);
	}

	public boolean isSuccess() {
		return isSuccess;
	}
}
