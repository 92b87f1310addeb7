/*
 * Send callbacks fired after an L0 chunk and after a whole L1Package.
 */
package com.view.asim.abkey.intfce;

import com.view.asim.abkey.pack.L1Package;

public interface SendListener {
	void onSendL0Package(byte[] data);
	void onSendL1Package(L1Package l1Package);
}
