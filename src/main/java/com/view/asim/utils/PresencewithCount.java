/*
 * Wraps a presence packet together with a count by passing both to the PacketwithCount
 * constructor.
 */
package com.view.asim.utils;

import org.jivesoftware.smack.packet.Packet;

//此类主要是对presence的失败次数的记录
public class PresencewithCount extends PacketwithCount {

	public PresencewithCount(int count, Packet packet) {
		super(count, packet);
	}

}
