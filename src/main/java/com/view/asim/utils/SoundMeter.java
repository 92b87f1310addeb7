/*
 * Records voice to a file with MediaRecorder and reports its peak level. start and stop are
 * synchronized and own mRecorder, which holds a recorder only between a successful start and the
 * next stop. mRecording mirrors that state for readers that do not take the lock. getAmplitude
 * reads from the same recorder under the lock and returns 0 when there is none.
 */
package com.view.asim.utils;

import android.media.MediaRecorder;

import com.view.asim.dbg.Log;

import java.io.IOException;

/**
 * 语音消息录音(AMR-NB，写入给定文件)，并给出当前音量供界面显示。
 * start 的结果：0 已开始，1 没有录音权限，2 文件无法写入，3 其他错误，4 录音设备被占用。
 */
public class SoundMeter {
	private static final String TAG = "SoundMeter";

	/** getMaxAmplitude() 的最大值为 32767，除以它后音量约在 0..12 之间 */
	private static final double EMA_DIVISOR = 2700.0;

	private MediaRecorder mRecorder = null;
	// 不加锁读取：start 进行中时界面线程不必等待
	private volatile boolean mRecording = false;

	/** 开始录音到 fileName；已在录音时先停止上一次 */
	public synchronized int start(String fileName) {
		// Releases any earlier recorder before a new one is made.
		stop();
		// The recorder stays in a local variable until it has started, so mRecorder never holds a
		// half-set-up recorder, and each failure path releases it.
		MediaRecorder recorder = new MediaRecorder();
		try {
			// MediaRecorder requires this order: source, format, encoder, file, then prepare. A
			// call out of order throws IllegalStateException, which lands in the RuntimeException
			// branch.
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			recorder.setOutputFile(fileName);
			recorder.prepare();
		} catch (SecurityException e) {
			Log.w(TAG, "no permission to record", e);
			recorder.release();
			return 1;
		} catch (IOException e) {
			Log.w(TAG, "can not write " + fileName, e);
			recorder.release();
			return 2;
		} catch (RuntimeException e) {
			Log.w(TAG, "prepare recorder failed", e);
			recorder.release();
			return 3;
		}
		try {
			recorder.start();
		} catch (SecurityException e) {
			Log.w(TAG, "no permission to record", e);
			recorder.release();
			return 1;
		} catch (RuntimeException e) {
			// start 失败多是麦克风被别的应用占用
			Log.w(TAG, "start recorder failed", e);
			recorder.release();
			return 4;
		}
		mRecorder = recorder;
		mRecording = true;
		return 0;
	}

	/** 停止录音并释放录音设备；没有在录音时什么也不做 */
	public synchronized void stop() {
		if (mRecorder != null) {
			try {
				mRecorder.stop();
			} catch (RuntimeException e) {
				// 刚开始就停止时没有录到数据，文件无效
				Log.w(TAG, "stop recorder failed", e);
			}
			// Release runs even when stop threw, so the device is always freed.
			mRecorder.release();
			mRecorder = null;
		}
		mRecording = false;
	}

	/** 正在录音 */
	public boolean isRecordStarting() {
		return mRecording;
	}

	/** 松手时录音还没开始(开始录音仍在进行或没有开始)为 true */
	public boolean stopBeforeStarting() {
		return !mRecording;
	}

	/** 自上次调用以来的最大音量，约 0..12；没有在录音时为 0 */
	public synchronized double getAmplitude() {
		if (mRecorder == null) {
			return 0;
		}
		try {
			// getMaxAmplitude gives the peak since its last call, so 13500 yields 5.0.
			return mRecorder.getMaxAmplitude() / EMA_DIVISOR;
		} catch (RuntimeException e) {
			return 0;
		}
	}
}
