/*
 * Lets subclasses start AsyncTask work on the shared thread pool through exec, instead of the
 * serial default.
 */
package com.view.asim.task;

import android.os.AsyncTask;

public abstract class ThreadPoolTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

	public void exec(Params... params) {
		executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
	}

}
