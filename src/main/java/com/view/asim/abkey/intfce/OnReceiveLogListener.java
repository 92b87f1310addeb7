/*
 * Log callback that extends Serializable, so implementations can be serialized.
 */
package com.view.asim.abkey.intfce;

import java.io.Serializable;

public interface OnReceiveLogListener extends Serializable {
	/**
	 * 接收到日志时触发本方法。
	 * @param log
	 */
	void onReceiveLog(byte[] log);
}
