/*
 * Wraps a hardware key reached through JNI and checks the key's binding record held on the server.
 * The device methods pass straight to native calls. Those that return an int status map 0 to true
 * and any other value to false, while the byte-array and handle calls return the native results as
 * they are. Each cloud* method fetches the current binding record with AKeyManager.queryAskey()
 * and decides from its presence, its serial number or its MD5-hashed passcode, calling
 * removeBinding or newBinding where a change is needed. The handle from connectDev() is the dev
 * argument of the encrypt, decrypt and disconnect calls.
 */
package com.view.askey.api;

import com.asim.protobuf.Akeychat;
import com.view.asim.dbg.Log;
import com.view.asim.manager.AKeyManager;
import com.view.asim.utils.CryptoUtil;

public class ASKeyWrapper {
	private static final String TAG = "ASKeyWrapper";

	private static final String CLOUD_BINDING_TABLE = "askey_binding";
	private static final String CLOUD_BINDING_KEY_SN = "sn";
	private static final String CLOUD_BINDING_KEY_NAME = "username";
	private static final String CLOUD_BINDING_KEY_PASSCODE = "passcode";
	private static final int CLOUD_QUERY_TIMES = 3;
	
	/**
	 * These are inner, non-static classes, so creating one needs an ASKeyWrapper instance.
	 */
	public class AVObjectNullList extends Exception {
		public AVObjectNullList() {
			super("AVObjectNullList");
		}
	}

	public class AVOSConnectionError extends Exception {
		public AVOSConnectionError() {
			super("AVOSConnectionError");
		}
	}

	private ASKeyWrapper() {
	}

	private static ASKeyWrapper instance = null;

	/**
	 * Creates the single shared instance lazily on the first call; the constructor is private, so
	 * this is the only way to obtain one.
	 */
	public static ASKeyWrapper getInstance() {
		if (instance == null) {
			instance = new ASKeyWrapper();
		}
		return instance;
	}

	// connect dev,return dev
	public int connectDev() {
		// Returns the native handle that EncryptData, DecryptData, their Huge variants and
		// disconnectDev take as dev.
		return NativeConnectDev();
	}

	// disconnect the dev
	public void disconnectDev(int dev) {
		NativeDisconnectDev(dev);
	}

	public boolean setId(byte[] Id) {
		boolean ret;

		// Native status 0 means success; every non-zero code becomes false, whatever it means.
		if (NativeSetId(Id) == 0) {
			ret = true;
		} else {
			ret = false;
		}

		return ret;
	}

	// 绑定
	public boolean binding(byte[] code, byte[] name, String sn) {
		boolean ret;

		if (NativeBinding(code, name, sn) == 0) {
			ret = true;
		} else {
			ret = false;
		}

		return ret;
	}

	// 激活
	public boolean activate(byte[] code, byte[] name) {
		boolean ret;

		if (NativeActivate(code, name) == 0) {
			ret = true;
		} else {
			ret = false;
		}
		return ret;
	}
	/**
	 *  搜索key code的唯一性
	 */
	public boolean match(byte[] code){
		boolean ret;
		
		if (NativeMatch(code) == 0) {
			ret = true;
		} else {
			ret = false;
		}
		return ret;
	}
	
	public boolean updateBindingInfo(byte[] code,String sn,byte[] name,byte[] newCode){
		boolean ret;
		if (NativeUpdateBindingInfo(code,sn,name,newCode) == 0) {
			ret = true;
		} else {
			ret = false;
		}
		
		return ret;
	}

	// 获取设备sn号
	public byte[] getDeviceSN() {
		return NativeGetDevSN();
	}

	public boolean unbinding(byte[] code, byte[] name) {
		boolean ret;
		if (NativeUnbinding(code, name) == 0) {
			ret = true;
		} else {
			ret = false;
		}
		return ret;
	}

	public boolean savePrivateKey(byte[] pubKey) {
		boolean ret;
		if (NativeSetPublicKey(pubKey) == 0) {
			ret = true;
		} else {
			ret = false;
		}
		return ret;
	}

	public boolean savePublicKey(byte[] pubKey) {
		boolean ret;
		if (NativeSetPublicKey(pubKey) == 0) {
			ret = true;
		} else {
			ret = false;
		}
		return ret;
	}

	public boolean storeIDKey(byte[] data) {
		boolean ret;
		// Only the length is logged, 0 for null, and the key bytes are not.
		Log.i(TAG, "ID key length: " + (data == null ? 0 : data.length));
		if (NativeStoreIDKey(data) == 0) {
			ret = true;
		} else {
			ret = false;
		}
		return ret;
	}

	public boolean storeIDKeyForAUKey(byte[] data) {
		boolean ret;
		Log.i(TAG, "AUKey ID key length: " + (data == null ? 0 : data.length));
		if (NativeStoreIDKeyForAUKey(data) == 0) {
			ret = true;
		} else {
			ret = false;
		}
		return ret;
	}

	/**
	 * The native byte array is returned directly, so whatever the native side produces reaches the
	 * caller unchanged.
	 */
	public byte[] generateIDKey() {
		return NativeGenerateIDKey();
	}

	public byte[] generateIDKeyForAUKey() {
		return NativeGenerateIDKeyForAUKey();
	}

	public byte[] EncryptData(int dev, byte[] data) {
		return NativeEncryptData(dev, data);
	}

	public byte[] DecryptData(int dev, byte[] data) {
		return NativeDecryptData(dev, data);
	}

	public byte[] EncryptHugeData(int dev, byte[] data) {
		return NativeEncryptHugeData(dev, data);
	}

	public byte[] DecryptHugeData(int dev, byte[] data) {
		return NativeDecryptHugeData(dev, data);
	}

	// 云端是否已经绑定
	public boolean cloudAKeyBinded(String key, String serialNumber)
			throws AVObjectNullList, AVOSConnectionError {
		boolean bResult = false;

		Log.i(TAG, "akey judge " + key.trim() + ", sn " + serialNumber
				+ " binding on cloud");

		// Returns true when the query yields nothing or a record without key data, that is, when
		// the cloud holds no binding; key and serialNumber are only logged, not compared.
		Akeychat.OfAskeyDataResponse askeyInfo = AKeyManager.getInstance()
				.queryAskey();
		if (askeyInfo == null || !askeyInfo.hasAskeyData()) {
			bResult = true;
			Log.i(TAG, "akey " + serialNumber + " has not binded on cloud");
		}
		return bResult;
	}

	// 判断设备是否为有效的序列号
	public boolean cloudAKeySerialMatch(String key, String serialNumber) {
		boolean bResult = false;

		Log.i(TAG, "akey match " + key.trim() + ", sn " + serialNumber
				+ " on cloud");

		Akeychat.OfAskeyDataResponse askeyInfo = AKeyManager.getInstance()
				.queryAskey();

		// True only when the record reports a result and its stored serial equals serialNumber
		// exactly (String.equals is case-sensitive); a null record gives false.
		if (askeyInfo != null && askeyInfo.hasResult()
				&& askeyInfo.getAskeyData().getSn().equals(serialNumber)) {
			bResult = true;
		} else {
			Log.i(TAG, "akey " + serialNumber + " has not binded on cloud");
		}
		return bResult;
	}

	// 云端绑定
	public boolean cloudAKeyBinding(String key, String code, String serialNumber) {
		boolean bResult = false;

		String keyType = "";
		// The key type is the text before the first underscore, so "AU_0012" gives "AU", and a
		// serial with no underscore keeps the empty type.
		if (serialNumber.contains("_")) {
			String[] keyTypes = serialNumber.split("_");
			keyType = keyTypes[0];
		}

		Akeychat.OfAskeyDataResponse askeyInfo = AKeyManager.getInstance()
				.queryAskey();
		// An existing binding is removed first; if that removal fails, the method returns false
		// without creating the new binding.
		if (askeyInfo != null && askeyInfo.hasAskeyData()) {
			if (AKeyManager.getInstance().removeBinding()) {
			} else {
				return bResult;
			}
		}

		// Only the MD5 of the code is stored, which matches the hashed passcode that the unbind
		// and activate checks compare against.
		String passcode = CryptoUtil.md5(code);

		if (AKeyManager.getInstance().newBinding(serialNumber, passcode, keyType)) {
			bResult = true;
		}

		return bResult;
	}

	// 云端解绑
	public boolean cloudAKeyUnbinding(String key, String code)
			throws AVOSConnectionError {
		boolean bResult = false;

		Log.i(TAG, "akey unbinding " + key + " on cloud");
		String passcode = CryptoUtil.md5(code);
		Akeychat.OfAskeyDataResponse askeyInfo = AKeyManager.getInstance()
				.queryAskey();

		if (askeyInfo != null) {
			Log.i(TAG, "unbinding akey sn:" + askeyInfo.getAskeyData().getSn());
		} else {
			Log.w(TAG, "akey info is null");
		}

		// The binding is removed only when a record with key data exists and its passcode equals
		// MD5(code); a wrong code or a missing record returns false and leaves the cloud binding
		// in place.
		if (askeyInfo != null && askeyInfo.hasAskeyData()
				&& askeyInfo.getAskeyData().getPasscode().equals(passcode)) {
			if (AKeyManager.getInstance().removeBinding()) {
				bResult = true;
			} else {
				Log.w(TAG, "in removing br");
			}
		} else {
			Log.w(TAG, "other unbinding br");
		}

		return bResult;
	}

	// 云端激活
	public boolean cloudAKeyActivate(String key, String code)
			throws AVObjectNullList, AVOSConnectionError {
		boolean bResult = false;

		Log.i(TAG, "akey activate " + key + " on cloud,len:" + key.length());
		String passcode = CryptoUtil.md5(code);
		Akeychat.OfAskeyDataResponse askeyInfo = AKeyManager.getInstance()
				.queryAskey();
		// Activation succeeds when the stored passcode equals MD5(code); nothing is changed on the
		// server.
		if (askeyInfo != null && askeyInfo.hasAskeyData()
				&& askeyInfo.getAskeyData().getPasscode().equals(passcode)) {
			bResult = true;
		}
		return bResult;
	}

	// 强制解绑，被激活
	public boolean cloudAKeyForcedUnbind(String key) throws AVOSConnectionError {
		boolean bResult = false;

		Log.i(TAG, "akey force unbinding " + key + " on cloud");

		Akeychat.OfAskeyDataResponse askeyInfo = AKeyManager.getInstance()
				.queryAskey();
		// A record that comes back without key data counts as already unbound; in every other
		// case, including a null query result, removeBinding decides the result.
		if (askeyInfo != null && !askeyInfo.hasAskeyData()) {
			bResult = true;
		} else if (AKeyManager.getInstance().removeBinding()) {
			bResult = true;
		}
		return bResult;
	}

	// 密码修改
	public boolean forcedUpdate(byte[] code, String sn, byte[] newCode) {
		boolean ret;
		// Uses the same mapping as the other native status calls, where 0 means success.
		if (NativeForcedUpdate(code, sn, newCode) == 0) {
			ret = true;
		} else {
			ret = false;
		}

		return ret;
	}

	// 连接设备
	public native int NativeConnectDev();

	// 断开连接
	public native int NativeDisconnectDev(int dev);

	/**
	 * These are native entry points backed by a JNI library; the wrappers above read an int result
	 * of 0 as success.
	 */
	public native int NativeSetId(byte[] id);

	// 列出设备
	public native int NativeListDev();

	// 绑定
	public native int NativeBinding(byte[] code, byte[] name, String sn);

	// 激活
	public native int NativeActivate(byte[] code, byte[] name);
	
	public native int NativeMatch(byte[] code);

	public native int NativeUpdateBindingInfo(byte[] code,String sn, byte[] name,byte[] newCode);
	
	public native int NativeUnbinding(byte[] code, byte[] name);

	public native byte[] NativeGetDevSN();

	public native int NativeSetPublicKey(byte[] data);

	public native int NativeStoreIDKey(byte[] data);

	public native int NativeStoreIDKeyForAUKey(byte[] data);

	public native byte[] NativeGenerateIDKey();

	public native byte[] NativeGenerateIDKeyForAUKey();

	public native byte[] NativeEncryptData(int devId, byte[] data);

	public native byte[] NativeDecryptData(int devId, byte[] data);

	public native byte[] NativeEncryptHugeData(int devId, byte[] data);

	public native byte[] NativeDecryptHugeData(int devId, byte[] data);

	public native int NativeForcedUpdate(byte[] code, String sn, byte[] newCode);

}
