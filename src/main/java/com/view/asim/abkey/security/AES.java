package com.view.asim.abkey.security;

import java.security.Key;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class AES {

	/** 加密算法 AES */
	final static String KEY_ALGORITHM = "AES";

	/** 加密算法/分组模式/填充方式 --Electronic codebook */
	final static String CIPHER_ALGORITHM_ECB = "AES/ECB/NoPadding";

	static SecretKey secretKey;

	/**
	 * 转换密钥
	 * 
	 * @param key
	 *            二进制密钥
	 * @return Key 密钥
	 */
	private static Key toKey(byte[] key) throws Exception {
		return new SecretKeySpec(key, KEY_ALGORITHM);
	}

	/**
	 * ECBMode
	 * 
	 * @param data
	 *            Required encrypted data
	 * @param key
	 *            key
	 * @return
	 */
	public static byte[] ecbModeEncryption(byte[] data, byte[] key) throws Exception {
		// 实例化
		Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM_ECB);
		// 使用密钥初始化，设置为加密模式
		Key k = toKey(key);
		cipher.init(Cipher.ENCRYPT_MODE, k);
		// 执行操作
		return cipher.doFinal(data);
	}

	/**
	 * ECBMode
	 * 
	 * @param data
	 *            Required decrypted data
	 * @param key
	 *            key
	 * @return
	 */
	public static byte[] ecbModeDecryption(byte[] data, byte[] key) throws Exception {
		// 实例化
		Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM_ECB);
		// 使用密钥初始化，设置为解密模式
		Key k = toKey(key);
		cipher.init(Cipher.DECRYPT_MODE, k);
		// 执行操作
		return cipher.doFinal(data);
	}
	
	/**
	 * Generate a 4-byte random An
	 * 
	 * @return
	 */
	public static byte[] randomGenerateAN() {
		byte[] an = new byte[4];
		SecureRandom r = new SecureRandom();
		r.nextBytes(an);
		return an;
	}
}
