/*
 * Same two receive callbacks as OnReceiveListener, without documentation.
 */
package com.view.asim.abkey.intfce;

import com.view.asim.abkey.pack.L1Package;

public interface ReceiveListener {
	void onReceiveL0Package(byte[] data);
	void onReceiveL1Package(L1Package l1Package);
}
