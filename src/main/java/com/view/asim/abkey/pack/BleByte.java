/*
 * Declares one public byte constant, BYTE_PING, for shared use.
 */
package com.view.asim.abkey.pack;

public class BleByte {

	public static final byte BYTE_PING = (byte)0xAF;
}
