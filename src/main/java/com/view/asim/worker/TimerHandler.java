package com.view.asim.worker;

import com.view.asim.dbg.Log;

/**
 * 倒计时 handler（短信验证码重发等待）：在 Worker 线程里每秒回调一次剩余秒数，
 * 从 seconds-1 数到 1，满 seconds 秒后回调 onEnd。
 * 线程被中断（Worker destroy）时回调 onCancel，不再回调 onEnd。
 */
public class TimerHandler implements BaseHandler {
	private static final String TAG = "TimerHandler";

	private final int mSeconds;
	private final ExpiryTimerListener mListener;

	public TimerHandler(int seconds, ExpiryTimerListener listener) {
		mSeconds = seconds;
		mListener = listener;
	}

	@Override
	public void execute() {
		Log.d(TAG, "Handler execute, seconds:" + mSeconds);
		int count = mSeconds;
		try {
			while (count > 0) {
				Thread.sleep(1000);
				count--;
				if (count > 0) {
					mListener.onTick(count);
				}
			}
		} catch (InterruptedException e) {
			Log.i(TAG, "timer canceled at " + count);
			mListener.onCancel();
			// 保留中断状态，让 Worker 结束
			Thread.currentThread().interrupt();
			return;
		}
		mListener.onEnd();
	}
}
