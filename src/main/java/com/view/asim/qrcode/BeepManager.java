/*
 * On each successful scan, plays a short beep when the ringer mode is normal, then vibrates in
 * every ringer mode. The tone generator is created on the first beep and reused until close
 * releases it. Both methods are synchronized, so they never race over that field.
 */
package com.view.asim.qrcode;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Vibrator;

import com.view.asim.dbg.Log;

/**
 * 识别成功时响一声并震动：响铃模式为正常时发出提示音，静音和震动模式下只震动。
 */
public final class BeepManager {
	private static final String TAG = "BeepManager";

	private static final int BEEP_VOLUME = 80; // 0..100
	private static final int BEEP_DURATION_MS = 150;
	private static final long VIBRATE_DURATION_MS = 200L;

	private final Activity mActivity;
	private ToneGenerator mToneGenerator;

	public BeepManager(Activity activity) {
		mActivity = activity;
	}

	public synchronized void playBeepSoundAndVibrate() {
		AudioManager audio = (AudioManager) mActivity.getSystemService(Context.AUDIO_SERVICE);
		if (audio != null && audio.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
			try {
				if (mToneGenerator == null) {
					// Created lazily on STREAM_MUSIC at volume 80 of 100. If creating it or
					// starting the tone throws, the catch below logs it and the vibration still
					// runs.
					mToneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, BEEP_VOLUME);
				}
				mToneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, BEEP_DURATION_MS);
			} catch (RuntimeException e) {
				// 取不到音频资源时只震动
				Log.w(TAG, "beep failed", e);
			}
		}
		Vibrator vibrator = (Vibrator) mActivity.getSystemService(Context.VIBRATOR_SERVICE);
		if (vibrator != null) {
			vibrator.vibrate(VIBRATE_DURATION_MS);
		}
	}

	/** 释放提示音资源 */
	public synchronized void close() {
		if (mToneGenerator != null) {
			mToneGenerator.release();
			mToneGenerator = null;
		}
	}
}
