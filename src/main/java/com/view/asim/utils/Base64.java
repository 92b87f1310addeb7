package com.view.asim.utils;

/**
 * Base64 编解码(标准字母表，不换行)，交给 android.util.Base64。用于 IQ 中 protobuf 的负载和二维码。
 */
public class Base64 {

	public static String encodeBytes(byte[] data) {
		return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
	}

	/**
	 * 忽略空白与换行；不是 Base64 时抛出 IllegalArgumentException。
	 */
	public static byte[] decode(String text) {
		return android.util.Base64.decode(text, android.util.Base64.DEFAULT);
	}

	public static byte[] decode(byte[] text) {
		return android.util.Base64.decode(text, android.util.Base64.DEFAULT);
	}
}
