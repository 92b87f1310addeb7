/*
 * Formats and parses times with SimpleDateFormat in the default locale and time zone, and keeps a
 * network-corrected clock. initTimeRecorder fetches network time on a helper thread and stores it
 * through setInternetTime, which pairs it with the elapsedRealtime of that moment. getRightTime
 * then adds the time elapsed since, and falls back to the device clock while no nonzero network
 * time is stored.
 */
package com.view.asim.utils;

import android.os.SystemClock;

import com.view.asim.dbg.Log;
import com.view.asim.manager.AppConfigManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 时间的格式化、解析，以及按网络时间校正的当前时间。
 * 消息属性 message.prop.time 的格式为 yyyy-MM-dd HH:mm:ss，临时聊天设置时间为
 * yyyy-MM-dd HH:mm:ss SSS ZZZ，消息的 timestamp 为毫秒数。
 */
public class DateUtil {
	private static final String TAG = "DateUtil";

	private static final String FORMAT_DATE_TIME = "yyyy-MM-dd HH:mm:ss";
	private static final String FORMAT_FULL = "yyyy-MM-dd HH:mm:ss SSS ZZZ";
	private static final String FORMAT_MILLIS = "yyyy-MM-dd HH:mm:ss SSS";
	private static final String FORMAT_MDHM = "MM-dd HH:mm";

	/** 等待网络时间的最长毫秒数。 */
	private static final long INIT_TIMEOUT = 8000;

	/** 最近一次校正得到的网络时间，及当时的 elapsedRealtime；未校正时 sInternetTime 为 0。 */
	private static volatile long sInternetTime = 0;
	private static volatile long sElapsedAtSet = 0;

	public static String getCurDateStr() {
		// Uses the device clock, not getRightTime.
		return getDate(getCurDateLong(), FORMAT_DATE_TIME);
	}

	public static String getCurDateStr(String format) {
		return getDate(getCurDateLong(), format);
	}

	/** 本机时间(毫秒)。 */
	public static long getCurDateLong() {
		return System.currentTimeMillis();
	}

	public static String getDate(long time) {
		return getDate(time, FORMAT_DATE_TIME);
	}

	public static String getDate(long time, String format) {
		// Creates a fresh SimpleDateFormat per call, because its instances hold mutable state;
		// this way no instance is shared between threads.
		return new SimpleDateFormat(format, Locale.getDefault()).format(new Date(time));
	}

	public static String getFullDate(long time) {
		return getDate(time, FORMAT_FULL);
	}

	/** 带毫秒的时间，用于日志。 */
	public static String getMillon(long time) {
		return getDate(time, FORMAT_MILLIS);
	}

	/** 聊天记录中的时间条：月-日 时:分。 */
	public static String getMDHM(long time) {
		return getDate(time, FORMAT_MDHM);
	}

	/**
	 * 按 format 解析为毫秒；null 或解析失败时为 0。
	 */
	public static long str2Long(String time, String format) {
		if (time == null) {
			return 0;
		}
		try {
			// Surrounding whitespace is trimmed before parsing, and the result is read in the
			// default time zone.
			return new SimpleDateFormat(format, Locale.getDefault()).parse(time.trim()).getTime();
		} catch (ParseException e) {
			Log.w(TAG, "bad time " + time + " for " + format);
			return 0;
		}
	}

	/**
	 * yyyy-MM-dd HH:mm:ss 的时间转为毫秒数的文本，作为消息的 timestamp。
	 */
	public static String dateToStr(String time) {
		// An unparsable or null time yields "0".
		return String.valueOf(str2Long(time, FORMAT_DATE_TIME));
	}

	public static boolean isTheSameDay(long time1, long time2) {
		Calendar c1 = Calendar.getInstance();
		c1.setTimeInMillis(time1);
		Calendar c2 = Calendar.getInstance();
		c2.setTimeInMillis(time2);
		// Compares year and day of year in the default time zone, so 23:59 and 00:01 of the next
		// day give false.
		return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)
				&& c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR);
	}

	/**
	 * 当前时间：已取得网络时间时为网络时间加上其后经过的时间，否则为本机时间。
	 */
	public static long getRightTime() {
		long internet = sInternetTime;
		if (internet != 0) {
			// elapsedRealtime ignores changes to the device clock. Network time 1,000,000 stored
			// at elapsed 5,000 and read at elapsed 8,000 gives 1,003,000.
			return internet + (SystemClock.elapsedRealtime() - sElapsedAtSet);
		}
		return System.currentTimeMillis();
	}

	public static boolean isInternetTimeRight() {
		return sInternetTime != 0;
	}

	/**
	 * 记下此刻的网络时间；0 表示没有取到，之后按本机时间。
	 */
	public static void setInternetTime(long time) {
		// The elapsed value is written before the volatile time, so a reader that sees the new
		// time also sees its matching elapsed value.
		sElapsedAtSet = SystemClock.elapsedRealtime();
		sInternetTime = time;
		Log.i(TAG, "internet time " + time + ", local time " + System.currentTimeMillis());
	}

	/**
	 * 从时间服务器取网络时间(毫秒)，失败时为 0。会阻塞，不可在主线程调用。
	 */
	public static long getInternetTimeLong() {
		long time = AppConfigManager.getInstance().getInternetTime();
		// Non-positive results collapse to 0, the value that means no network time.
		return time > 0 ? time : 0;
	}

	/**
	 * 取网络时间并记下，最多等待 INIT_TIMEOUT 毫秒；取不到时保持原样。
	 */
	public static void initTimeRecorder() throws InterruptedException {
		final long[] result = new long[2];
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				long time = getInternetTimeLong();
				// The elapsed stamp is written before the time, and join makes both visible to the
				// waiting thread once the helper has ended.
				result[1] = SystemClock.elapsedRealtime();
				result[0] = time;
			}
		}, "time-recorder");
		t.start();
		t.join(INIT_TIMEOUT);
		// A helper still alive after the wait is left running, and whatever it writes later is
		// never read.
		if (!t.isAlive() && result[0] != 0) {
			// Moves the fetched time forward by the time since it arrived: fetched 1,000,000 at
			// elapsed 500 and applied at elapsed 2,500, it stores 1,002,000.
			setInternetTime(result[0] + (SystemClock.elapsedRealtime() - result[1]));
		}
	}
}
