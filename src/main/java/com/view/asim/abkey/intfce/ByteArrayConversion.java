package com.view.asim.abkey.intfce;

public interface ByteArrayConversion {
	/**
	 * convert Object to byte []
	 */
	byte[] toByteArray();
}
