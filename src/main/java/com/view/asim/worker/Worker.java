/*
 * Runs handlers one at a time on a single daemon thread that takes them from an unbounded blocking
 * queue. The mThread field also works as the stop signal: destroy clears it and interrupts the old
 * thread, and loop exits once the field no longer holds its own thread.
 */
package com.view.asim.worker;

import com.view.asim.dbg.Log;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * 任务队列线程：按加入的顺序逐个执行 BaseHandler。
 * initilize 启动线程；某个 handler 抛出异常时只记录日志，队列继续执行后面的 handler；
 * destroy 中断当前 handler 并结束线程，尚未执行的 handler 被丢弃。
 * 在 initilize 之前加入的 handler 会在线程启动后执行。
 */
public class Worker {
	private static final String TAG = "Worker";

	private final LinkedBlockingQueue<BaseHandler> mQueue = new LinkedBlockingQueue<BaseHandler>();
	/** 当前的执行线程；destroy 后为 null，旧线程据此退出。 */
	private volatile Thread mThread = null;
	private String mName = TAG;

	/**
	 * 启动执行线程，name 为线程名。重复调用不会启动第二个线程。
	 */
	public synchronized void initilize(String name) {
		if (mThread != null) {
			Log.w(TAG, "worker already started:" + mName);
			return;
		}
		mName = (name == null) ? TAG : name;
		mThread = new Thread(new Runnable() {
			@Override
			public void run() {
				loop();
			}
		}, mName);
		// The thread is a daemon, so one blocked in take does not keep the JVM alive.
		mThread.setDaemon(true);
		mThread.start();
		Log.d(TAG, "worker start:" + mName);
	}

	/**
	 * 加入一个 handler，排在已加入的 handler 之后执行。null 被忽略。
	 */
	public void addHandler(BaseHandler handler) {
		if (handler == null) {
			Log.w(TAG, mName + " add null handler, ignore");
			return;
		}
		// offer cannot fail on this unbounded queue, so any thread can call this without a lock.
		mQueue.offer(handler);
	}

	/**
	 * 停止线程：中断正在执行的 handler，丢弃尚未执行的 handler。
	 */
	public synchronized void destroy() {
		Log.i(TAG, "worker destroy:" + mName);
		Thread thread = mThread;
		// The field is cleared before the interrupt, so a loop that wakes from take or finishes a
		// handler sees it is no longer current and stops.
		mThread = null;
		mQueue.clear();
		if (thread != null) {
			thread.interrupt();
		}
	}

	private void loop() {
		Thread self = Thread.currentThread();
		while (mThread == self) {
			BaseHandler handler;
			try {
				handler = mQueue.take();
			} catch (InterruptedException e) {
				break;
			}
			// Checked again after take returns, so a handler taken just as destroy runs is dropped
			// rather than executed.
			if (mThread != self) {
				break;
			}
			try {
				handler.execute();
			} catch (Throwable e) {
				// 一个 handler 出错不影响队列中其余的 handler
				Log.e(TAG, mName + " handler " + handler.getClass().getName() + " failed", e);
			}
		}
		Log.d(TAG, "worker exit:" + mName);
	}
}
