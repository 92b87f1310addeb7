package com.view.asim.utils;

import org.jivesoftware.smack.packet.Packet;

//此类主要是对message消息的失败次数的记录
public class MessagewithCount extends PacketwithCount {

	public MessagewithCount(int count, Packet packet) {
		// Adds no state of its own; both arguments go straight to the superclass.
		super(count, packet);
	}
	
}
