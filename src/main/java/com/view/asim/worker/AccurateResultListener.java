/*
 * Declares a single callback that reports a send outcome as an int.
 */
package com.view.asim.worker;

/**
 * 消息收发更精确的交互
 * 
 */
public interface AccurateResultListener {
	public void onResult(int isSendSuccess);
}
