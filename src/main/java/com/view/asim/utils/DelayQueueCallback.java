/*
 * Callback that receives a DelayItem and the DelayQueue.
 */
package com.view.asim.utils;

import java.util.concurrent.DelayQueue;

public abstract interface DelayQueueCallback {
	public abstract void doCallback(DelayItem delaydItem,
			DelayQueue<DelayItem> mQueue);
}
