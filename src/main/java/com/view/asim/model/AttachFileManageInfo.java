/*
 * Holds the result of one attachment-management query: the messages on one page and the total
 * count that matched, which the caller needs for paging.
 */
package com.view.asim.model;

import java.util.List;

/**
 * 附件管理中一页带附件的消息和符合条件的消息总数
 */
public class AttachFileManageInfo {

	private List<ChatMessage> mChatMsgs;
	/**
	 * Counts every match, not only the messages in mChatMsgs.
	 */
	private long totalCount;

	public List<ChatMessage> getmChatMsgs() {
		return mChatMsgs;
	}

	public void setmChatMsgs(List<ChatMessage> chatMsgs) {
		this.mChatMsgs = chatMsgs;
	}

	public long getTotalCount() {
		return totalCount;
	}

	public void setTotalCount(long totalCount) {
		this.totalCount = totalCount;
	}
}
