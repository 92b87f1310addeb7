/*
 * Callback signalling a reconnection failure, with no details passed.
 */
package com.view.asim.abkey.intfce;

public interface OnReconnectionExceptionListener {
	
	void onException();
}
