package com.view.asim.event;

/**
 * 群聊消息状态发生改变，刷新界面消息状态
 */
public class RefreshMsgReceiptsUIEvent {
}
