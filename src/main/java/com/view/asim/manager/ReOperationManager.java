/*
 * Holds handlers that were queued while offline and, when a flush is asked for, passes every one
 * of them to a single background worker in the order they were queued, then empties the queue.
 * Both methods synchronize on the instance, so a handler added during a flush waits and goes into
 * the next batch.
 */
package com.view.asim.manager;

import com.view.asim.dbg.Log;
import com.view.asim.worker.BaseHandler;
import com.view.asim.worker.Worker;

import java.util.ArrayList;
import java.util.List;

/**
 * 断网时没能执行的操作(例如同意好友请求)先排队，重新登录并同步完成后依次执行。
 */
public class ReOperationManager {
	private static final String TAG = "ReOperationManager";

	private final List<BaseHandler> mOperations = new ArrayList<BaseHandler>();
	private Worker mWorker;

	private static class Loader {
		static ReOperationManager INSTANCE = new ReOperationManager();
	}

	public static ReOperationManager getIntance() {
		return Loader.INSTANCE;
	}

	private ReOperationManager() {
	}

	public synchronized void addToReOperationList(BaseHandler operation) {
		if (operation != null) {
			mOperations.add(operation);
			Log.i(TAG, "queue one operation, count:" + mOperations.size());
		}
	}

	/**
	 * 把排队的操作交给工作线程依次执行，并清空队列
	 */
	public synchronized void startReOperationList() {
		if (mOperations.isEmpty()) {
			return;
		}
		// The worker is created on the first non-empty flush and reused after that, so an empty
		// queue never creates it.
		if (mWorker == null) {
			mWorker = new Worker();
			mWorker.initilize("ReOperation Worker");
		}
		Log.i(TAG, "redo operations:" + mOperations.size());
		for (BaseHandler operation : mOperations) {
			mWorker.addHandler(operation);
		}
		mOperations.clear();
	}
}
