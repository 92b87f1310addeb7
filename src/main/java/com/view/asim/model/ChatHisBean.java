/*
 * Plain row for the recent-chat list. It copies the last message's summary fields (direction,
 * type, destroy mode, content, timestamp) along with the unread count, and is filled in by the
 * code that builds the list.
 */
package com.view.asim.model;

/**
 * 最近会话列表的一项：会话对象、最后一条消息的概要和未读数。
 */
public class ChatHisBean {

	private String id;
	private String from;
	private String with;
	/**
	 * Kept as the stored string, not parsed, so any sorting by time depends on that string's
	 * format.
	 */
	private String timestamp;
	private String chatType;
	private String dir;
	private String destroy;
	private String type;
	private String content;
	private String mAtmsg;
	private String mAttention;
	private String mReplyInfo;
	/** 最后一条@我、特别关注或回复消息的发送者用户名 */
	private String mAtOrAttenMsgSrc;
	/**
	 * Defaults to 0 until set, which the list treats as no unread messages.
	 */
	private int unreadCount;
	/** 本地保存的该会话最大消息序号 */
	public long lastSeqNO;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getWith() {
		return with;
	}

	public void setWith(String with) {
		this.with = with;
	}

	public String getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}

	public String getChatType() {
		return chatType;
	}

	public void setChatType(String chatType) {
		this.chatType = chatType;
	}

	public String getDir() {
		return dir;
	}

	public void setDir(String dir) {
		this.dir = dir;
	}

	public String getDestroy() {
		return destroy;
	}

	public void setDestroy(String destroy) {
		this.destroy = destroy;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getmAtmsg() {
		return mAtmsg;
	}

	public void setmAtmsg(String atmsg) {
		this.mAtmsg = atmsg;
	}

	public String getmAttention() {
		return mAttention;
	}

	public void setmAttention(String attention) {
		this.mAttention = attention;
	}

	public String getmReplyInfo() {
		return mReplyInfo;
	}

	public void setmReplyInfo(String replyInfo) {
		this.mReplyInfo = replyInfo;
	}

	public String getmAtOrAttenMsgSrc() {
		return mAtOrAttenMsgSrc;
	}

	public void setmAtOrAttenMsgSrc(String src) {
		this.mAtOrAttenMsgSrc = src;
	}

	public int getUnreadCount() {
		return unreadCount;
	}

	public void setUnreadCount(int unreadCount) {
		this.unreadCount = unreadCount;
	}
}
