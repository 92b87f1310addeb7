package com.view.asim.view.intfer;

import android.view.View;

import com.view.asim.model.ChatMessageItem;
import com.view.asim.view.MessageListAdapter;

import java.util.List;

/**
 * 聊天记录界面(BaseChatActivity 及其子类)给聊天记录 presenter 的视图接口：消息列表的建立、刷新与定位。
 */
public interface IChatRecordView {

	/** 标题栏 */
	public void inflateTitle();

	public void refreshTitle();

	/** 初始化消息列表(标题、下拉刷新、滚动监听) */
	public void initChatView();

	/** 用消息项建立(或刷新)列表的 adapter */
	public void inflateAdapter(List<ChatMessageItem> items);

	public void bindListViewAdapter(MessageListAdapter adapter);

	/** 可在任意线程调用 */
	public void notifyDataChanged();

	/** 只重绘 position 这一行 */
	public void updateItemView(int position, int firstVisiblePosition);

	public View getFirstVisibleItemView(int position);

	public int getFirstVisibleItemPosition();

	public int getLastVisibleItemPosition();

	public int getAllChildViewsCount();

	/** 第一个可见行的顶边(滚动后为 0 或负数) */
	public int firstMessageItemFromTop();

	/** 把 position 行定位到离顶部 fromTop 处 */
	public void positioningMessageListView(int position, boolean isAddAnimation, int fromTop);

	public void pushUpListView(long delayTime);

	public void displayFastDown();

	public void hideFastDown();

	public void startPlayVoiceAnimation();

	/** 按安全模式与 AKey 状态刷新界面上的 AKey 图标 */
	public void updateAKeyIcon();
}
