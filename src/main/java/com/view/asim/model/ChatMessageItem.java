/*
 * One row of the chat-history list, pairing a row type with an untyped value. Callers must cast
 * value according to type.
 */
package com.view.asim.model;

/**
 * 聊天记录列表的一项。type为"header"、"bottom"、"time"、"history_msg_hint"或消息类型(text、image等)，
 * value相应为""、ChatTimeStamp或ChatMessage。
 */
public class ChatMessageItem {

	private String type;
	private Object value;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}
}
