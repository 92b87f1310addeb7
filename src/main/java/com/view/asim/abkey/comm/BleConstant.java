package com.view.asim.abkey.comm;

/**
 * 蓝牙密钥(ABKey)通信用的常量。
 */
public class BleConstant {

	/**
	 * 接入认证时加密、解密 An/Kn 的默认会话密钥(AES-256，32 字节)。与 AKeyManager.DEFAULT_SKEY_AES
	 * 一样取全零：密钥出厂时的默认值，认证时两端都用它。
	 */
	public static final byte[] DEFAULT_SKEY_AES = new byte[32];
}
