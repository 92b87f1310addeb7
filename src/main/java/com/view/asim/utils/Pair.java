/*
 * Holds a string key and one value of any kind. Each typed getter checks the value's class and
 * returns null for another kind, while getPathValue returns the value as is.
 */
package com.view.asim.utils;

import org.jivesoftware.smack.packet.Packet;

import java.util.List;

/**
 * 延迟队列(DelayItem)里的一项：一个键，加上到期时要处理的内容——待确认回执的包、
 * 防截屏视图要恢复的点或路径。
 */
public class Pair {
	private final String id;
	private final Object value;

	public Pair(String id, Packet packet) {
		this.id = id;
		this.value = packet;
	}

	public Pair(String id, List<int[]> points) {
		this.id = id;
		this.value = points;
	}

	public Pair(String id, Object pathValue) {
		this.id = id;
		this.value = pathValue;
	}

	public String getId() {
		return id;
	}

	public Packet getPacket() {
		return value instanceof Packet ? (Packet) value : null;
	}

	@SuppressWarnings("unchecked")
	public List<int[]> getPoints() {
		// Only List is checked, not its elements.
		return value instanceof List ? (List<int[]>) value : null;
	}

	public Object getPathValue() {
		return value;
	}
}
