/*
 * Delegates to MD5.MD5Hash with no processing of its own.
 */
package com.view.asim.utils;

/**
 * 软密钥(ASKey)用的摘要，即 MD5.MD5Hash。
 */
public class CryptoUtil {

	public static String md5(String text) {
		return MD5.MD5Hash(text);
	}
}
