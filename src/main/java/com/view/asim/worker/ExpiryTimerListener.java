package com.view.asim.worker;

/**
 * 消息阅后即焚计数回调
 */
public interface ExpiryTimerListener {
	/**
	 *  计时计数
	 *  @param count 剩余秒数
	 */
	void onTick(int count);

	/**
	 * 计时结束
	 */
	void onEnd();

    /**
     * 计时取消
     */
    void onCancel();
}
