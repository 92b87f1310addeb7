/*
 * Static helpers that wait on or signal a caller-supplied Condition, each locking the given Lock
 * first and unlocking it in finally. The Condition must come from that same Lock, because await
 * and signal require the current thread to hold it.
 */
package com.view.asim.abkey.utils;

import com.view.asim.dbg.Log;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;

public class LockUtil {
	private final static String TAG = "LockUtil";

	public static void waitThread(Lock mLock, Condition mCondition) {
		mLock.lock();
		try {
			// Any exception, interruption included, is only logged, so the caller returns just as
			// if it had been woken.
			mCondition.await();
		} catch (Exception e) {
			Log.e(TAG, "" + e.getMessage());
		} finally {
			mLock.unlock();
		}
	}

	public static void waitThread(Lock mLock, Condition mCondition,long waitTime) {
		mLock.lock();
		try {
			mCondition.await(waitTime, TimeUnit.MILLISECONDS);
		} catch (Exception e) {
			Log.e(TAG, "" + e.getMessage());
		} finally {
			mLock.unlock();
		}
	}

	public static void notifyThread(Lock mLock, Condition mCondition) {
		mLock.lock();
		try {
			mCondition.signal();
		} catch (Exception e) {
			Log.e(TAG, "" + e.getMessage());
		} finally {
			mLock.unlock();
		}
	}
}
