/*
 * Holds the label text and its millisecond value as public fields with no behaviour.
 */
package com.view.asim.model;

/**
 * 聊天记录中按天分组的时间条：显示的文字和对应的毫秒时间
 */
public class ChatTimeStamp {
	public String timeStampStr;
	public long timeStampLong;
}
