/*
 * Runs a challenge-response handshake over BLE to obtain an access key Kn. createImpactRequest
 * clears earlier state and draws a fresh 4-byte challenge An. It zero-pads An to 32 bytes,
 * encrypts it with AES-ECB under the default key, and wraps it in an authentication L2 package.
 * accessAuthentication sends that package, waits for the acknowledgement and passes the reply to
 * parseKn. parseKn decrypts key 2's 32-byte value and accepts it only if its first 4 bytes equal
 * An, storing the next 4 as Kn. Kn then feeds createAccessTokenKeyPackage.
 */
package com.view.asim.abkey.security;

import com.view.asim.abkey.comm.BleConstant;
import com.view.asim.abkey.manager.BleProtocolStack;
import com.view.asim.abkey.model.BaseABKey;
import com.view.asim.abkey.model.ConnectionDisconnectedException;
import com.view.asim.abkey.pack.KeyPackage;
import com.view.asim.abkey.pack.L2Header;
import com.view.asim.abkey.pack.L2Package;
import com.view.asim.abkey.pack.L2Payload;
import com.view.asim.abkey.utils.TypeConversionUtil;
import com.view.asim.dbg.Log;

import java.security.SecureRandom;
import java.util.Arrays;

public class ABKeyAuthentication {
	private static final String TAG = "ABKeyAuthentication";
	
	/**
	 * Set lazily by getAn and cleared by invalidation, so each request carries a new challenge.
	 */
	private byte[] an;
	private byte[] kn;
	private boolean isEffective = false;

	private byte[] getAn() {
		if (an == null) {
			an = randomGenerateAN();
		}
		return an;
	}

	/**
	 * 
	 * verification.
	 * 
	 * @param cipherAn
	 * @param kn
	 * @return
	 */
	public boolean authentication(byte[] cipherAn, byte[] kn) {
		boolean result = true;
		Log.e(TAG, "an is " + TypeConversionUtil.getHexString(cipherAn));
		// Reads the field directly rather than getAn, so checking never creates a challenge. With
		// no request outstanding, An is null and any non-null input fails.
		if (Arrays.equals(cipherAn, this.an)) {
			this.kn = kn;
			isEffective = true;
		} else {
			result = false;
		}

		return result;
	}

	public byte[] getKn() {
		return kn;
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

	/**
	 * Whether the access permission is in effect
	 * 
	 * @return
	 */
	public boolean isEffective() {
		return isEffective;
	}
	
	public boolean accessAuthentication(){
		Log.i(TAG, "accessAuthentication");
		byte[] sequenceId = null;
		L2Package l2Package = null;
        try {
        	sequenceId = sendImpactRequest();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
		// On a disconnect l2Package stays null, and parseKn then returns false.
		try {
			if(!BleProtocolStack.getInstance().waitSendSuccess(sequenceId)) {
				Log.d(TAG, "accessAuthentication not ack!");
				return false;
			}
			l2Package = BleProtocolStack.getInstance().obtainedResults(sequenceId);
		} catch (ConnectionDisconnectedException e) {
			e.printStackTrace();
		}
		return parseKn(l2Package);
	}
	
	private byte[] sendImpactRequest() throws Exception {
		return BleProtocolStack.getInstance().sendL2Package(createImpactRequest());
	}
	
	public L2Package createImpactRequest() throws Exception {
		// invalidate the previous Session Key
		invalidation();

		// generate An
		getAn();
		//对An进行AES加密
		byte[] cipherAn = AES.ecbModeEncryption(anFill32Byte(), BleConstant.DEFAULT_SKEY_AES);
		KeyPackage keyPkg = KeyPackage.createChallengeKeyPackage(cipherAn);
		L2Payload l2Payload = new L2Payload(keyPkg);
		byte[] payload = l2Payload.toByteArray();
		
		return L2Package.createAuthenticationL2Package(payload);
	}
	
	/**
	 * AES with NoPadding needs a whole number of 16-byte blocks. An fills bytes 0–3, and bytes
	 * 4–31 stay zero, giving exactly two blocks.
	 */
	private byte[] anFill32Byte() {
		byte[] key = new byte[32];
		byte[] an = getAn();
		System.arraycopy(an, 0, key, 0, an.length);
		return key;
	}
	
	public boolean parseKn(L2Package l2Package) {
		boolean result = false;
		if (l2Package == null) {
			Log.e(TAG, "parseKn l2Package is null！");
		} else if (!L2Header.isAuthenticationL2Header(l2Package.getHeader())) {
			Log.e(TAG, "l2Package " + l2Package.toByteArray());
		} else {
			L2Payload l2Payload = L2Payload.parseL2Payload(l2Package.getPayload());
			KeyPackage keyPackage = l2Payload.getKeyPackage((byte) 2);
			if (keyPackage != null) {
				byte[] cipherAnAndKn = keyPackage.getKeyValue();
				// The reply must be exactly 32 bytes, two AES blocks. After decryption, bytes 0–3
				// are the echoed An, bytes 4–7 are Kn, and the rest are ignored.
				if (cipherAnAndKn != null && cipherAnAndKn.length == 32) {
					
					try {
						//Decrypt An and Kn
						byte[] anAndKn = AES.ecbModeDecryption(cipherAnAndKn, BleConstant.DEFAULT_SKEY_AES);
						if (anAndKn.length != 32) {
							return result;
						}
						byte[] cipherKn = new byte[4];
						byte[] cipherAn = new byte[4];
						System.arraycopy(anAndKn, 0, cipherAn, 0, 4);
						System.arraycopy(anAndKn, 4, cipherKn, 0, 4);
						if (authentication(cipherAn, cipherKn)) {
							Log.d(TAG, "accessAuthentication end true");
							return true;
						}
						
					} catch (Exception e) {
						e.printStackTrace();
						return result;
					}
					Log.d(TAG, "accessAuthentication end false");
				}
			}
		}
		return result;
	}

	/**
	 * Resets to the unauthenticated state. Until a later parseKn succeeds,
	 * createAccessTokenKeyPackage throws.
	 */
	public void invalidation() {
		isEffective = false;
		an = null;
		kn = null;
	}
	
	
	/**
	 * Kn is non-null only after a reply passed the An check, so this refuses to build a token
	 * before that.
	 */
	public KeyPackage createAccessTokenKeyPackage() throws BaseABKey.NotAccessException {
		if (getKn() == null) {
			throw new  BaseABKey.NotAccessException();
		}
		return KeyPackage.createAccessTokenKeyPackage(getKn());
	}
	
	
}
