/*
 * Gives send handlers a bounded wait for the XMPP connection: a subclass fixes the wait flag when
 * it is constructed and calls checkConnect before sending.
 */
package com.view.asim.worker;

import com.view.asim.dbg.Log;
import com.view.asim.manager.XmppConnectionManager;

/**
 * 发送消息类 handler 的基类。重发的消息（wait 为 true）在发送前等待连接恢复：
 * checkConnect 每秒检查一次连接，最多等待 OUT_TIME_MAX 秒，之后无论连接与否都继续发送，
 * 发送失败由各 handler 自己按错误处理。
 */
public abstract class SendMsg {
	private static final String TAG = "SendMsg";
	private static final int OUT_TIME_MAX = 10;

	/** 是否等待重连后再发送 */
	protected final boolean mWaitForReconnect;

	protected SendMsg(boolean wait) {
		mWaitForReconnect = wait;
	}

	/**
	 * 需要等待重连时，阻塞直到连接可用或超时；被中断时立即返回。
	 */
	protected void checkConnect() {
		if (!mWaitForReconnect) {
			return;
		}
		int retry = 0;
		// The connection is checked before each sleep. With OUT_TIME_MAX at 10, this is at most 10
		// one-second sleeps, and there is none if the connection is already effective.
		while (!XmppConnectionManager.getInstance().isEffective() && retry < OUT_TIME_MAX) {
			Log.d(TAG, "wait for reconnect, " + retry);
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				// Sets the interrupt flag again after the catch cleared it, so later blocking
				// calls on this thread still see the interruption.
				Thread.currentThread().interrupt();
				return;
			}
			retry++;
		}
	}
}
