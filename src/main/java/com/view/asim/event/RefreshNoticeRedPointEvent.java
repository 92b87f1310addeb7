package com.view.asim.event;

/**
 * 刷新消息红点事件
 */
public class RefreshNoticeRedPointEvent {
}
