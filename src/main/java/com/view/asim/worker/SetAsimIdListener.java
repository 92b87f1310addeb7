package com.view.asim.worker;

/**
 * Result callback for setting the user id; fail carries the error code.
 */
public interface SetAsimIdListener {
	/**
	 * 用户设置成功
	 */
	void success();
	/**
	 * 用户设置失败
	 * @param retCode 错误码
	 */
	void fail(final int retCode);
}
