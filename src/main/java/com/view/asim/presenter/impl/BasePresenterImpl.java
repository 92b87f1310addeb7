/*
 * Base for presenters that must be constructed on the main thread. It records that thread for
 * isRunMainThread and offers a main-looper Handler for posting work back to it.
 */
package com.view.asim.presenter.impl;

import android.os.Handler;
import android.os.Looper;

public class BasePresenterImpl {
	protected Handler mMainHandler = new Handler(Looper.getMainLooper());
	protected Thread mMainThread = null;
	public BasePresenterImpl() {
		if(Looper.getMainLooper().getThread() != Thread.currentThread()) {
			throw new IllegalThreadStateException("presenter impl should initialize in UI thread");
		}
		mMainThread = Thread.currentThread();
	}
	
	public boolean isRunMainThread() {
		return mMainThread == Thread.currentThread();
	}
}
