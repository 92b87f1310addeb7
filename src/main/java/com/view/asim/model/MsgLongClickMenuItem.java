/*
 * One entry of a long-press menu on a message: an operation code from the OP_ constants together
 * with its display text.
 */
package com.view.asim.model;

/**
 * 用于消息长按菜单
 *
 */
public class MsgLongClickMenuItem {

	/**
	 * The -1 default is always overwritten by the only constructor.
	 */
	private int mOpType = -1;
	
	static public final int OP_REPLY = 0x00;
	static public final int OP_ATT_MSG = 0x01;
	static public final int OP_COPY = 0x02;
	static public final int OP_TRANSMIT = 0x03;
	static public final int OP_DELETE =  0x04;
	static public final int OP_DESTROY = 0x05;
	static public final int OP_ONLY_HIS_MSG = 0X06;
	static public final int OP_SPECIAL_ATTENTION = 0X07;
	static public final int OP_SAVE_ANOTHER = 0X08;
	static public final int KICK_MEMBER = 0X09;
	/**
	 * Written in decimal, but it continues the sequence after 0x09 as value 10.
	 */
	static public final int OP_REPORT = 10;
	
	private String content = null;
	
	public MsgLongClickMenuItem(int op, String c){
		mOpType = op;
		content = c;
	}

	public int getmOpType() {
		return mOpType;
	}

	public void setmOpType(int mOpType) {
		this.mOpType = mOpType;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
	
}
