/*
 * Lets the attachment-file presenter build and refresh the file message list, report selection
 * changes with a position and a size, and refresh the screen after files are deleted.
 */
package com.view.asim.view.intfer;

import com.view.asim.model.ChatMessage;

import java.util.HashMap;
import java.util.List;

/**
 * 附件管理列表(AttachFileManageFragment)给 IAttachFileManagePresenterImpl 的视图接口。
 */
public interface IAttachFileManageFragmentView {

	/** msgs 为文件消息，selectedChatMsgs 为已勾选的消息(以消息 id 为键) */
	public void initAdapter(List<ChatMessage> msgs, HashMap<String, ChatMessage> selectedChatMsgs);

	public void notifyDataSetChanged();

	/** 加载状态与当前搜索词(可为 null) */
	public void setLoadStatus(int status, String searchKey);

	public void refreshViewAfterSelectItem(int position, int size);

	public void refreshViewAfterDeleteFiles();
}
