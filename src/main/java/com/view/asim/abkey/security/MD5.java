/*
 * Static MD5 helpers. MD5Hash turns bytes into lowercase hex text, MD5HashStream returns that
 * text's bytes, and checkMD5 hashes a file in chunks and compares the result with expected hex
 * text.
 */
package com.view.asim.abkey.security;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 蓝牙密钥用的 MD5：绑定信息里的用户名、PIN 哈希，固件两半的校验值。
 */
public class MD5 {

	/**
	 * 小写十六进制的 MD5，按数值书写，所以前导的 0 被省去，结果可能短于 32 位
	 * (绑定信息写入时在前面补 0 字节)。
	 */
	public static String MD5Hash(byte[] data) throws NoSuchAlgorithmException {
		MessageDigest md = MessageDigest.getInstance("MD5");
		return new BigInteger(1, md.digest(data)).toString(16);
	}

	/**
	 * MD5Hash 的文本的字节，写入固件信息里 32 字节的 MD5 字段。
	 */
	public static byte[] MD5HashStream(byte[] data) throws NoSuchAlgorithmException {
		return MD5Hash(data).getBytes();
	}

	/**
	 * 文件的 MD5 与给定的十六进制文本是否一致(不分大小写，忽略前导 0)。
	 */
	public static boolean checkMD5(String md5, File file) throws IOException {
		if (md5 == null || file == null || !file.isFile()) {
			return false;
		}
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			InputStream in = new FileInputStream(file);
			try {
				byte[] buf = new byte[8192];
				int n;
				// Reads 8 KB at a time until read reports no more bytes, feeding only the filled
				// part of the buffer, so a large file never has to fit in memory.
				while ((n = in.read(buf)) > 0) {
					md.update(buf, 0, n);
				}
			} finally {
				in.close();
			}
			String hash = new BigInteger(1, md.digest()).toString(16);
			// Both sides are normalised the same way. The computed text has no leading zeros
			// because of BigInteger, so they are also stripped from the expected text; e.g.
			// expected "0a1b…" matches computed "a1b…".
			return hash.equalsIgnoreCase(md5.trim().replaceFirst("^0+", ""));
		} catch (NoSuchAlgorithmException e) {
			return false;
		}
	}
}
