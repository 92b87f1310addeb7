/*
 * Generates an RSA key pair with the platform KeyPairGenerator and keeps the modulus n, public
 * exponent e and private exponent d as hex strings. The constructor retries until n and d each
 * have exactly keySize/4 hex digits. getPublicKey and getPrivateKey join these strings, and the
 * private form can be written with its bytes reversed.
 */
package com.view.asim.model;

import com.view.asim.dbg.Log;
import com.view.asim.utils.StringUtil;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

public class RSAKey {

	public static final String CIP_ALGO = "RSA";
	public static final String COMMON_KEY_PADDING = "00";
	private static final String TAG = "RSAKey";
	
	private String n;
	private String e;
	private String d;

	public RSAKey(int keySize) {
		boolean regenerateKey = true;
		// With keySize 1024, n and d must each have 1024/8*2 = 256 hex digits.
		// BigInteger.toString(16) drops leading zeros, so a value with a leading zero byte gives
		// 254 digits and forces another round.
		while(regenerateKey){
			KeyPairGenerator kpg;
			try {
				kpg = KeyPairGenerator.getInstance("RSA");
			} catch (NoSuchAlgorithmException ex) {
				ex.printStackTrace();
				return;
			}
			kpg.initialize(keySize);
			KeyPair keyPair = kpg.generateKeyPair();
			RSAPublicKey rpk = (RSAPublicKey)keyPair.getPublic(); 
			RSAPrivateKey rpv = (RSAPrivateKey)keyPair.getPrivate();
			
			BigInteger bi = rpk.getPublicExponent();// 得到公钥指数
			BigInteger bn = rpk.getModulus();       // 得到系数
			BigInteger bd = rpv.getPrivateExponent();// 得到私钥指数
			// e goes through the byte-array form, unlike n and d, so its hex comes from
			// StringUtil's byte conversion rather than BigInteger's digit string.
			this.e = StringUtil.getHexString(bi.toByteArray());
			this.n = bn.toString(16);
			this.d = bd.toString(16);
			if(n.length() != keySize/8*2 || d.length() != keySize/8*2){
				Log.w(TAG, "generate key size illegal, regenerate it.");
			}else{
				regenerateKey = false;
			}
		}
		Log.e(TAG, "generate RSA keys finished");
	}
	
	public String getN() {
		return n;
	}

	public String getE() {
		return e;
	}

	public String getD() {
		return d;
	}
	
	/**
	 * get public key n and e concatenated
	 * @return return public key string
	 */
	public String getPublicKey() {
		String result = null;
		// d must also be present even though it is not used here; n and e are joined with no
		// separator, so a reader must split them by the known length of n.
		if (n != null && e != null && d != null) {
			StringBuffer sb = new StringBuffer();
			sb.append(n);
			sb.append(e);
			result = sb.toString();
		}
		return result;
	}
	
	/**
	 * get private key n and d concatenated; for "akey.usb" the hex bytes
	 * of n and d are written in reverse order
	 * @return return private key string
	 */
	public String getPrivateKey(String usbType) {
		String result = null;
		
		if (n != null && e != null && d != null) {
			StringBuffer sb = new StringBuffer();
			String tmpN = n;
			// The local n shadows the field, which is read through tmpN before this line.
			String n = "";
			// usbType must not be null. The loop moves the last two hex digits to the front each
			// time: "a1b2c3" becomes "c3b2a1". It relies on an even length, which the
			// constructor's size check ensures.
			if (usbType.equals("akey.usb")) {
				while(tmpN.length() > 0){
					n += tmpN.substring(tmpN.length() - 2);
					tmpN = tmpN.substring(0, tmpN.length() - 2);
				}
			} else {
				n = tmpN;
			}
 
			String tmpD = d;
			String d = "";
			if (usbType.equals("akey.usb")) {
				while(tmpD.length() > 0){
					d += tmpD.substring(tmpD.length() - 2);
					tmpD = tmpD.substring(0, tmpD.length() - 2);
				}
			} else {
				d = tmpD;
			}

			sb.append(n);
			sb.append(d);
			result = sb.toString();
		}
	
		return result;
	}
}
