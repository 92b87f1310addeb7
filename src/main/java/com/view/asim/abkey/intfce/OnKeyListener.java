/*
 * Callback that receives one key value byte through onKey.
 */
package com.view.asim.abkey.intfce;

public interface OnKeyListener {
	void onKey(byte keyValue);
}
