package com.view.asim.worker;

/**
 * 通用的结果回调
 */
public interface CommonResultListener {
	/**
	 * 
	 * @param isSuccess true 成功 false 失败
	 */
	void onResult(boolean isSuccess);
}
