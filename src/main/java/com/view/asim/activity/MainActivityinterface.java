package com.view.asim.activity;

/**
 * 主界面给各标签页(FragmentSuport)的回调：刷新标题栏和标签上的未读提示。
 */
public interface MainActivityinterface {

	/** 按安全模式刷新标题栏 */
	public void refreshMainTitleView();

	/** 消息标签上的未读消息数 */
	public void setMessagePaoPao_interface(int unreadCount);

	/** 联系人标签上的新朋友提示 */
	public void UnreadNewUserImg_interface(int unreadNewUserCount);
}
