/*
 * Rings for an incoming call according to the system ringer mode and stops on request. ring and
 * stopRing are synchronized and share mRingtone and mVibrating: ring sets them for whatever it
 * started, and stopRing undoes exactly that and clears them.
 */
package com.view.asim.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;

import com.view.asim.dbg.Log;

/**
 * 来电响铃：按系统响铃模式循环播放铃声和/或震动，直到 stopRing()。
 * 正常模式响铃(系统设置了响铃时震动则同时震动)，震动模式只震动，静音模式都不做。
 */
public class Ringer {
	private static final String TAG = "Ringer";

	/** 震动 1 秒、停 1 秒，循环 */
	private static final long[] VIBRATE_PATTERN = { 0, 1000, 1000 };

	private final Context mContext;
	private Ringtone mRingtone;
	private boolean mVibrating = false;

	public Ringer(Context context) {
		mContext = context;
	}

	/**
	 * 开始响铃；已在响铃时先停止上一次。
	 *
	 * @param jid 来电方，只用于日志
	 * @param ringtoneUri 铃声的 uri 文本
	 */
	public synchronized void ring(String jid, String ringtoneUri) {
		// Stopping first keeps a second call to ring from leaving the earlier ringtone or
		// vibration running; the lock is reentrant, so this nested call is allowed.
		stopRing();
		AudioManager audio = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
		// When no AudioManager is available, the code treats the mode as normal.
		int mode = audio != null ? audio.getRingerMode() : AudioManager.RINGER_MODE_NORMAL;
		Log.i(TAG, "ring for " + jid + ", ringer mode " + mode);
		if (mode == AudioManager.RINGER_MODE_SILENT) {
			return;
		}
		// Vibrates in vibrate mode, and in normal mode only when the system says ringer calls
		// should also vibrate.
		if (mode == AudioManager.RINGER_MODE_VIBRATE || (audio != null && audio.shouldVibrate(AudioManager.VIBRATE_TYPE_RINGER))) {
			Vibrator vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
			if (vibrator != null && vibrator.hasVibrator()) {
				vibrator.vibrate(VIBRATE_PATTERN, 1);
				mVibrating = true;
			}
		}
		if (mode == AudioManager.RINGER_MODE_NORMAL && ringtoneUri != null) {
			mRingtone = RingtoneManager.getRingtone(mContext, Uri.parse(ringtoneUri));
			if (mRingtone != null) {
				mRingtone.setStreamType(AudioManager.STREAM_RING);
				// Ringtone.setLooping exists only from API 28, so on older releases the ringtone
				// plays once.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
					mRingtone.setLooping(true);
				}
				mRingtone.play();
			} else {
				Log.w(TAG, "no ringtone for " + ringtoneUri);
			}
		}
	}

	public synchronized void stopRing() {
		if (mRingtone != null) {
			mRingtone.stop();
			mRingtone = null;
		}
		if (mVibrating) {
			Vibrator vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
			if (vibrator != null) {
				vibrator.cancel();
			}
			mVibrating = false;
		}
	}
}
