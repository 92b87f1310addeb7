/*
 * Callback handed each assembled L2Package through onReceiveL2Package.
 */
package com.view.asim.abkey.intfce;

import com.view.asim.abkey.pack.L2Package;

public interface OnReceiveL2PackageListener {
	void onReceiveL2Package(L2Package l2Package);
}
