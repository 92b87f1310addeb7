package com.view.asim.abkey.intfce;

import com.view.asim.abkey.pack.L1Package;

public interface OnSendListener {
	/**
	 * 包发送完成后触发本方法
	 * @param data
	 */
	void onSendL0Package(byte[] data);
	/**
	 * 当L1包发送完成后触发本方法
	 * @param l1Package
	 */
	void onSendL1Package(L1Package l1Package);
}
