/*
 * Maps each character to a sortable form. ASCII is lowercased, a two-byte GB2312 code inside the
 * STARTS ranges becomes one pinyin initial, and anything else stays unchanged.
 */
package com.view.asim.utils;

import java.nio.charset.Charset;

/**
 * 汉字转拼音字母，用于联系人、国家、文件的排序和索引。不带拼音字库：取汉字在 GB2312 中的编码，
 * 一级汉字按拼音排列，由编码所在的区间得到拼音的首字母。二级汉字及 GB2312 之外的字没有字母，
 * 原样保留；其他字符原样保留，字母转为小写。
 */
public class CharacterParser {

	private static final Charset GB2312 = Charset.forName("GB2312");

	/** 一级汉字中各拼音首字母的起始编码，最后一项是一级汉字的结束。 */
	private static final int[] STARTS = { 0xB0A1, 0xB0C5, 0xB2C1, 0xB4EE, 0xB6EA, 0xB7A2, 0xB8C1,
			0xB9FE, 0xBBF7, 0xBFA6, 0xC0AC, 0xC2E8, 0xC4C3, 0xC5B6, 0xC5BE, 0xC6DA, 0xC8BB, 0xC8F6,
			0xCBFA, 0xCDDA, 0xCEF4, 0xD1B9, 0xD4D1, 0xD7FA };
	/**
	 * There are 23 letters against 24 STARTS entries, and letter i covers codes from STARTS[i] up
	 * to but not including STARTS[i+1].
	 */
	private static final char[] LETTERS = "abcdefghjklmnopqrstwxyz".toCharArray();

	/**
	 * 逐字转换："张三abc" 得 "zsabc"。null 得 null。
	 */
	public static String getPingYin(String text) {
		if (text == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			sb.append(c < 0x80 ? Character.toLowerCase(c) : letterOf(c));
		}
		return sb.toString();
	}

	/**
	 * 各字的拼音首字母，与 getPingYin 相同(只有首字母可得)。
	 */
	public static String getPinYinHeadChar(String text) {
		return getPingYin(text);
	}

	private static char letterOf(char c) {
		// Only a two-byte encoding is looked up; any other length returns c unchanged.
		byte[] b = String.valueOf(c).getBytes(GB2312);
		if (b.length != 2) {
			return c;
		}
		// The two bytes are joined high byte first. A code below STARTS[0], or at or above the
		// last entry, matches no range, and c is returned.
		int code = ((b[0] & 0xFF) << 8) | (b[1] & 0xFF);
		for (int i = 0; i < LETTERS.length; i++) {
			if (code >= STARTS[i] && code < STARTS[i + 1]) {
				return LETTERS[i];
			}
		}
		return c;
	}
}
