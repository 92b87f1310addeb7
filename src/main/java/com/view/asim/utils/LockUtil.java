package com.view.asim.utils;

import com.view.asim.dbg.Log;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;

public class LockUtil{

	private static final String TAG = "LockUtil";
	
	/**
	 * wait the condition to be true to current Thread
	 * @param lock
	 * @param condition
	 */
	public static void waitThread(Lock lock, Condition condition){
		// The lock must be the one this condition was created from, or await throws
		// IllegalMonitorStateException.
		lock.lock();
		try {
			// await releases the lock while waiting and takes it back before returning. Any
			// exception, including interruption, is logged and the method returns normally.
			condition.await();
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		} finally {
			lock.unlock();
		}
	}

	/**
	 * wait the condition to be true to current Thread
	 * @param lock
	 * @param condition
	 * @param timeout  unit:ms
	 */
	public static void waitThread(Lock lock, Condition condition, long timeout){
		lock.lock();
		try {
			// The boolean result is ignored, so callers cannot tell a timeout from a signal.
			condition.await(timeout, TimeUnit.MILLISECONDS);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		} finally {
			lock.unlock();
		}
	}

	/**
	 * notify one waiting thread that the condition state has been changed to true.
	 * @param lock
	 * @param condition
	 */
	public static void notifyThread(Lock lock, Condition condition){
		lock.lock();
		try {
			// Wakes at most one waiter. If no thread is waiting, the signal has no lasting effect.
			condition.signal();
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		} finally {
			lock.unlock();
		}
	}

}
