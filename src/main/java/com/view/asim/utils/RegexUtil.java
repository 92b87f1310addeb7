/*
 * Tests whether a name is a phone number, optionally prefixed with "u", in the domestic or the
 * 00-prefixed international form.
 */
package com.view.asim.utils;

import java.util.regex.Pattern;

/**
 * 正则判断。
 */
public class RegexUtil {

	/**
	 * 以用户名(u + 手机号)或手机号命名的图片目录，例如各会话的图片目录 "u13812345678"；
	 * 国际号码带 00 和国家码。这样的目录名在相册里打码显示。
	 */
	private static final Pattern IMAGE_PHONE_NUMBER = Pattern.compile("u?(1\\d{10}|00\\d{6,18})");

	public static boolean isImagePhoneNumber(String name) {
		// matches() requires the whole string to fit, and a null name gives false.
		return name != null && IMAGE_PHONE_NUMBER.matcher(name).matches();
	}
}
