package com.view.asim.view.intfer;

import com.view.asim.model.ChatMessage;

/**
 * 群聊界面(GroupChatActivity)除消息列表外给 IGroupChatRecordPresenterImpl 的视图接口：“有人@我”的提示。
 */
public interface IOtherGroupView {

	/** 显示 msg 的“有人@我”提示 */
	public void generateAtTextView(ChatMessage msg);

	public void clearAtMessageHint();
}
