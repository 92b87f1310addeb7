/*
 * Value object for one reset record, pairing a one-byte id with a state string; toString prints
 * both for logging.
 */
package com.view.asim.abkey.model;

/**
 * ABKey的一条复位记录：记录id和8字节状态(十六进制字符串)
 */
public class ResetLog {

	private byte id;
	private String state;

	public byte getId() {
		return id;
	}

	public void setId(byte id) {
		this.id = id;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String toString() {
		return "ResetLog [id=" + id + ", state=" + state + "]";
	}
}
