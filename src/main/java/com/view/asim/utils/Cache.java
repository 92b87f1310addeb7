/*
 * Holds packets under string keys in a DelayQueue, and a daemon thread started by the constructor
 * hands each expired item to the callback. mItems maps each key to its latest item, so put can
 * pull an earlier item for the same key out of the queue.
 */
package com.view.asim.utils;

import com.view.asim.dbg.Log;

import org.jivesoftware.smack.packet.Packet;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.TimeUnit;

/**
 * 超时队列：put 的包到期后交给回调(检查是否已收到回执、是否重发)。同一个键再次 put 时，
 * 之前的计时作废，从新的时间开始计。一个后台守护线程取出到期项。
 */
public class Cache<K, V> {
	private static final String TAG = "Cache";

	private final DelayQueue<DelayItem> mQueue = new DelayQueue<DelayItem>();
	private final ConcurrentHashMap<String, DelayItem> mItems = new ConcurrentHashMap<String, DelayItem>();
	private final DelayQueueCallback mCallback;

	public Cache(DelayQueueCallback callback) {
		mCallback = callback;
		Thread daemon = new Thread(new Runnable() {
			@Override
			public void run() {
				daemonCheck();
			}
		}, "Cache-timeout");
		daemon.setDaemon(true);
		daemon.start();
	}

	public void put(K key, Packet packet, long time, TimeUnit unit) {
		// Keys are compared as text, and String.valueOf turns a null key into "null".
		String id = String.valueOf(key);
		DelayItem item = new DelayItem(new Pair(id, packet), TimeUnit.NANOSECONDS.convert(time, unit));
		DelayItem old = mItems.put(id, item);
		if (old != null) {
			mQueue.remove(old);
		}
		mQueue.put(item);
	}

	private void daemonCheck() {
		while (true) {
			DelayItem item;
			try {
				item = mQueue.take();
			} catch (InterruptedException e) {
				return;
			}
			Pair pair = item.getItem();
			// Removing by both key and item drops the entry only if no newer put has replaced it
			// in the meantime.
			mItems.remove(pair.getId(), item);
			try {
				mCallback.doCallback(item, mQueue);
			} catch (Exception e) {
				Log.e(TAG, "timeout callback failed: " + e);
			}
		}
	}
}
