/*
 * Reads and writes the SIP settings file; every write is committed synchronously before the method
 * returns.
 */
package com.view.asim.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/**
 * 网络电话(SIP)的设置，存放在 SharedPreferences "sip_preferences" 中。
 */
public class PreferencesProviderWrapper {
	private static final String PREFS_NAME = "sip_preferences";
	private static final String KEEP_ALIVE_INTERVAL_UDP = "keep_alive_interval_udp";
	/** UDP 保活间隔的默认值(秒)。 */
	private static final int DEFAULT_KEEP_ALIVE_INTERVAL_UDP = 30;
	private static final String HAS_ALREADY_SETUP = "has_already_setup";
	private static final String HAS_BEEN_QUIT = "has_been_quit";

	private final SharedPreferences mPrefs;

	public PreferencesProviderWrapper(Context context) {
		mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public boolean getPreferenceBooleanValue(String key, boolean defaultValue) {
		return mPrefs.getBoolean(key, defaultValue);
	}

	public void setPreferenceBooleanValue(String key, boolean value) {
		mPrefs.edit().putBoolean(key, value).commit();
	}

	/**
	 * @param seconds UDP 保活间隔(秒)
	 */
	public void setUdpKeepAliveInterval(int seconds) {
		mPrefs.edit().putInt(KEEP_ALIVE_INTERVAL_UDP, seconds).commit();
	}

	/**
	 * 所有设置恢复默认值；是否已初始化、是否已退出两个状态保留。
	 */
	public void resetAllDefaultValues() {
		SharedPreferences.Editor editor = mPrefs.edit();
		// All removals go through one editor and one commit. The two kept keys survive, and every
		// other key falls back to the default its caller passes.
		for (Map.Entry<String, ?> e : mPrefs.getAll().entrySet()) {
			if (!HAS_ALREADY_SETUP.equals(e.getKey()) && !HAS_BEEN_QUIT.equals(e.getKey())) {
				editor.remove(e.getKey());
			}
		}
		// After the removals, the interval is written back as 30 seconds, so it reads 30 even
		// where a caller passes another default.
		editor.putInt(KEEP_ALIVE_INTERVAL_UDP, DEFAULT_KEEP_ALIVE_INTERVAL_UDP);
		editor.commit();
	}
}
