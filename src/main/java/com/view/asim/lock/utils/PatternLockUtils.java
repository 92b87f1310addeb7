/*
 * A single static method turns a drawn cell sequence into a hex digest string, and the private
 * constructor keeps the class from being instantiated.
 */
package com.view.asim.lock.utils;

import com.view.asim.lock.view.PatternView;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

/**
 * 图案与解锁码之间的转换。解锁码是图案的 SHA-1(小写十六进制，40 位)：
 * 每个格子记为一个字节 row * 3 + column，按绘制顺序排列后取摘要。
 * 保存与比对的都是解锁码(AppConfigManager 的 patternUnlockCode)，图案本身不保存。
 */
public class PatternLockUtils {

	private PatternLockUtils() {
	}

	/** 图案的解锁码；同一图案总得到同一解锁码，空图案得到空串。 */
	public static String getCode(List<PatternView.Cell> pattern) {
		if (pattern == null || pattern.isEmpty()) {
			return "";
		}
		byte[] bytes = new byte[pattern.size()];
		for (int i = 0; i < bytes.length; i++) {
			PatternView.Cell cell = pattern.get(i);
			// This gives a row-major index 0..8, so the diagonal (0,0),(1,1),(2,2) becomes bytes
			// 0, 4, 8. The same cells drawn in another order give other bytes and so another code.
			bytes[i] = (byte) (cell.getRow() * 3 + cell.getColumn());
		}
		try {
			byte[] hash = MessageDigest.getInstance("SHA-1").digest(bytes);
			StringBuilder sb = new StringBuilder(hash.length * 2);
			for (byte b : hash) {
				// The mask turns the byte into an int in 0..255, so each byte prints as exactly
				// two hex digits.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
