/*
 * Calls the key's StopControl on a separate named thread so the caller is not blocked; a
 * NotAccessException is printed and otherwise ignored.
 */
package com.view.asim.abkey.task;

import com.view.asim.abkey.model.BaseABKey;
import com.view.asim.model.ABKey;

// 停止找钥匙线程
public class StopControlThread extends Thread {

	private ABKey mAbKey;

	public StopControlThread(ABKey abKey) {
		super("StopControlThread");
		mAbKey = abKey;
	}

	@Override
	public void run() {
		try {
			mAbKey.StopControl();
		} catch (BaseABKey.NotAccessException e) {
			e.printStackTrace();
		}
	}
}
