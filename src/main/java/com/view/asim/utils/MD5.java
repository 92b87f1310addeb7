package com.view.asim.utils;

import com.view.asim.dbg.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 摘要，结果为 32 位小写十六进制文本。
 */
public class MD5 {
	private static final String TAG = "MD5";

	/**
	 * 文本(UTF-8)的摘要，用于用户目录名、数据库名、绑定信息等；null 得 null。
	 */
	public static String MD5Hash(String text) {
		if (text == null) {
			return null;
		}
		try {
			return toHex(digest().digest(text.getBytes("UTF-8")));
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * 与 MD5Hash 相同：注册时上传的 passcode、同步数据的校验值、二维码文件名。
	 */
	public static String MD5Encode(String text) {
		return MD5Hash(text);
	}

	/**
	 * 文件内容的摘要，与服务器给的安装包 md5 比较；读不了文件时为 ""。
	 */
	public static String calculateMD5(File file) {
		try {
			MessageDigest md = digest();
			InputStream in = new FileInputStream(file);
			try {
				byte[] buf = new byte[8192];
				int n;
				while ((n = in.read(buf)) > 0) {
					md.update(buf, 0, n);
				}
			} finally {
				in.close();
			}
			return toHex(md.digest());
		} catch (IOException e) {
			Log.w(TAG, "can not read " + file + ": " + e);
			return "";
		}
	}

	private static MessageDigest digest() {
		try {
			return MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String toHex(byte[] b) {
		StringBuilder sb = new StringBuilder(b.length * 2);
		for (byte x : b) {
			sb.append(Character.forDigit((x >> 4) & 0xF, 16)).append(Character.forDigit(x & 0xF, 16));
		}
		return sb.toString();
	}
}
