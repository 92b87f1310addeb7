/*
 * Packs key packages into one flat L2 payload and reads them back out. Each record on the wire is
 * one key byte, a fixed-size key header, then the number of value bytes the header gives. Packages
 * are held in a map keyed by their key byte, in insertion order. toByteArray writes them out in
 * that order, and parseL2Payload rebuilds the map by walking the bytes record by record.
 */
package com.view.asim.abkey.pack;

import com.view.asim.abkey.intfce.ByteArrayConversion;
import com.view.asim.dbg.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public class L2Payload implements ByteArrayConversion {
	
	private static final String TAG = "L2Payload";
	
	/**
	 * LinkedHashMap keeps insertion order for serialisation. Adding a second package with the same
	 * key replaces the first but keeps the first one's position.
	 */
	private Map<Byte, KeyPackage> mKeyPackageMap;
	
	public L2Payload() {
		mKeyPackageMap = new LinkedHashMap<>();
	}
	
	public L2Payload(KeyPackage keyPackage) {
		this();
		mKeyPackageMap.put(keyPackage.getKey(), keyPackage);
	}
	
	public void addKeyPackage(KeyPackage keyPackage) {
		mKeyPackageMap.put(keyPackage.getKey(), keyPackage);
	}
	
	public KeyPackage getKeyPackage(byte key) {
		return mKeyPackageMap.get(key);
	}

	@Override
	public byte[] toByteArray() {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		try {
			for(KeyPackage keyPackage : mKeyPackageMap.values()) {
				os.write(keyPackage.toByteArray());
			}
			os.close();
		} catch (IOException e) {
			e.printStackTrace();
			Log.e(TAG, e.getMessage());
		}
		return os.toByteArray();
	}

	/**
	 * Stops at the first record that does not fit. It returns the packages parsed so far rather
	 * than throwing, so a truncated payload gives a partial result.
	 */
	public static L2Payload parseL2Payload(byte[] l2Payload) {
		L2Payload payload  = new L2Payload();
		int curIndex = 0;
		while (curIndex < l2Payload.length) {
			KeyPackage keyPackage = new KeyPackage();
			keyPackage.setKey(l2Payload[curIndex++]);
			// The header size is taken from the length of the buffer createKeyHeader returns, not
			// from the payload.
			byte [] keyHeaderBytes = KeyHeader.createKeyHeader();
			if (keyHeaderBytes.length > l2Payload.length - curIndex) {
				Log.e(TAG, "key header exceeds payload length");
				break;
			}
			System.arraycopy(l2Payload, curIndex, keyHeaderBytes, 0, keyHeaderBytes.length);
			KeyHeader keyHeader = KeyHeader.parseKeyHeader(keyHeaderBytes);
			keyPackage.setHeader(keyHeader);
			curIndex += keyHeaderBytes.length;
			short valueLenght = keyHeader.getValueLength();
			// A short length above 32767 reads as negative, and a length longer than the bytes
			// left would overrun the array, so both end the parse.
			if (valueLenght < 0 || valueLenght > l2Payload.length - curIndex) {
				Log.e(TAG, "invalid key value length " + valueLenght);
				break;
			}
			byte[] value = new byte[valueLenght];
			System.arraycopy(l2Payload, curIndex, value, 0, value.length);
			keyPackage.setKeyValue(value);
			curIndex += valueLenght;
			payload.addKeyPackage(keyPackage);
		}
		return payload;
	}
}
