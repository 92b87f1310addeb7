package com.view.asim.qiniu.auth;

import com.view.asim.qiniu.utils.IOnProcess;

/**
 * Callback for one HTTP exchange. Subclasses must implement onSuccess and onFailure, while the
 * async hooks default to doing nothing.
 */
public abstract class CallRet implements IOnProcess {
	/**
	 * HTTP 响应体
	 * 
	 * @param response
	 */
	public abstract void onSuccess(byte[] response);

	/**
	 * HTTP 交互中出现的所有错误，最终都通过本函数返回，异常参数 ex 表明了此处错误来自何处。
	 * 
	 * @param ex
	 */
	public abstract void onFailure(Exception ex);

	// 以下回调用于异步交互模式

	/**
	 * 启动异步交互时回调此函数。
	 * 
	 * @param taskId
	 */
	public void onInit(int taskId) {
	}

	/**
	 * 传输过程通知，如文件上传通知
	 * 
	 * @param current
	 * @param total
	 */
	@Override
	public void onProcess(long current, long total) {
	}

	/**
	 * 传输暂停时回调此函数
	 * 
	 * @param taskId
	 */
	public void onPause(Object taskId) {
	}
}
