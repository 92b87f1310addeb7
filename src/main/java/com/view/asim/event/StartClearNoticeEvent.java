package com.view.asim.event;

/**
 * 开始清理通知
 */
public class StartClearNoticeEvent {
}
