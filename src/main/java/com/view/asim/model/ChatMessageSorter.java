/*
 * Text timestamps and ids are parsed to long before comparing, so the order is numeric rather than
 * by text; for example "900" sorts before "1000". The sequence number breaks ties on the
 * timestamp, and the id breaks ties on both.
 */
package com.view.asim.model;

import java.util.Comparator;

/**
 * 按时间先后排列消息：先比较时间戳(毫秒)，相同时比较服务器序号，再比较本地记录id
 */
public class ChatMessageSorter implements Comparator<ChatMessage> {

	@Override
	public int compare(ChatMessage lhs, ChatMessage rhs) {
		int ret = compareLong(toLong(lhs.getTimestamp()), toLong(rhs.getTimestamp()));
		if (ret == 0) {
			ret = compareLong(lhs.getmSeqNO(), rhs.getmSeqNO());
		}
		if (ret == 0) {
			ret = compareLong(toLong(lhs.getId()), toLong(rhs.getId()));
		}
		return ret;
	}

	private static int compareLong(long a, long b) {
		return a < b ? -1 : (a == b ? 0 : 1);
	}

	/**
	 * Null or unparseable text counts as 0, so such a message sorts ahead of any message with a
	 * positive value.
	 */
	private static long toLong(String s) {
		try {
			return Long.parseLong(s);
		} catch (Exception e) {
			return 0;
		}
	}
}
