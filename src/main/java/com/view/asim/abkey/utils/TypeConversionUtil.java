package com.view.asim.abkey.utils;

/**
 * 蓝牙协议各字段的类型转换。多字节整数按网络字节序(高位在前)排列，如 KeyHeader 的长度字段。
 */
public class TypeConversionUtil {

	/**
	 * 两字节转为有符号 short，高位在前：{0x01, 0x2C} 为 300。只看前两个字节，null 或不足两字节为 0。
	 */
	public static short ByteArrayToshort(byte[] b) {
		if (b == null || b.length < 2) {
			return 0;
		}
		return (short) (((b[0] & 0xFF) << 8) | (b[1] & 0xFF));
	}

	public static byte[] shortToByteArray(short s) {
		return new byte[] { (byte) (s >> 8), (byte) s };
	}

	/**
	 * 转为协议的 16 位字段(L1 包头的长度等)：取低 16 位，两字节，高位在前。-1 得 {0xFF, 0xFF}。
	 */
	public static byte[] intToByteArray(int i) {
		return shortToByteArray((short) i);
	}

	/**
	 * 取 value 的低 len 个字节，高位在前：100000 取 3 字节得 {0x01, 0x86, 0xA0}。
	 */
	public static byte[] longToByteArray(long value, int len) {
		byte[] r = new byte[len];
		for (int i = len - 1; i >= 0; i--) {
			r[i] = (byte) value;
			value >>= 8;
		}
		return r;
	}

	/**
	 * 十六进制文本(小写，无分隔)，用于日志；null 得 "null"。
	 */
	public static String getHexString(byte[] b) {
		if (b == null) {
			return "null";
		}
		StringBuilder sb = new StringBuilder(b.length * 2);
		for (byte x : b) {
			sb.append(Character.forDigit((x >> 4) & 0xF, 16)).append(Character.forDigit(x & 0xF, 16));
		}
		return sb.toString();
	}
}
