/*
 * Single callback invoked through onDisconnected, taking no arguments.
 */
package com.view.asim.abkey.intfce;

public interface OnABKeyDisconnectedListener {
	void onDisconnected();
}
