/*
 * Pairs a Smack packet with an int count, both passed to PacketwithCount.
 */
package com.view.asim.utils;

import org.jivesoftware.smack.packet.Packet;

//此类串了两个变量，count，与IQ或message的相关数据
public class IQwithCount extends PacketwithCount {

	public IQwithCount(int count, Packet packet) {
		super(count, packet);
	}
	
}
