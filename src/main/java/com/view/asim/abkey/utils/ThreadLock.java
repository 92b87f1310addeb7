/*
 * Wraps a private ReentrantLock and one Condition made from it so threads can block and wake each
 * other through a shared instance. Every method takes the lock, acts on the condition and unlocks
 * in finally, so waits and wakes pair up only within the same object.
 */
package com.view.asim.abkey.utils;

import com.view.asim.dbg.Log;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ThreadLock {
	private final static String TAG = "ThreadMechanism";
	private Lock mLock;
	private Condition mCondition;

	public ThreadLock() {
		mLock = new ReentrantLock();
		mCondition = mLock.newCondition();
	}

	/**
	 * Waits up to waitTime milliseconds; timeout, signal and interruption all simply return, with
	 * any exception only logged.
	 */
	public void threadWait(long waitTime) {
		mLock.lock();
		try {			
			mCondition.await(waitTime, TimeUnit.MILLISECONDS);
		} catch (Exception e) {
			Log.e(TAG, "" + e.getMessage());
		} finally {
			mLock.unlock();
		}
	}

	public void threadWait() {
		mLock.lock();
		try {			
			mCondition.await();
		} catch (Exception e) {
			Log.e(TAG, "" + e.getMessage());
		} finally {
			mLock.unlock();
		}
	}

	/**
	 * Wakes one waiting thread; a signal sent while nobody waits is not stored for a later wait.
	 */
	public void notifyThread() {
		mLock.lock();
		try {
			mCondition.signal();
		} catch (Exception e) {
			Log.e(TAG, "" + e.getMessage());
		} finally {
			mLock.unlock();
		}
	}

	/**
	 * Wakes every thread waiting at that moment.
	 */
	public void notifyAllThread() {
		mLock.lock();
		try {
			mCondition.signalAll();
		} catch (Exception e) {
			Log.e(TAG, "" + e.getMessage());
		} finally {
			mLock.unlock();
		}
	}
}
