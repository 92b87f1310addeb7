package com.view.asim.event;

/**
 * 重新从数据库中
 */
public class RefreshMyInfoEvent {
}
