/*
 * Receive callbacks at two levels: raw L0 byte chunks as they arrive, and complete L1 packages
 * once assembled.
 */
package com.view.asim.abkey.intfce;

import com.view.asim.abkey.pack.L1Package;

public interface OnReceiveListener {
	/**
	 * 当接收到L0包时触发本方法。注意，L0包一般包括一个或者多个L1Package的部分或者全部数据。所以不能直接使用L0包数据。
	 * @param data
	 */
	void onReceiveL0Package(byte[] data);
	/**
	 * 当正确的接收到L1包时，触发本方法。
	 * @param l1Package
	 */
	void onReceiveL1Package(L1Package l1Package);
}
