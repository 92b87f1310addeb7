package com.view.asim.event;

/**
 * 单聊异阅后删通知
 */
public class SingleRemoteDestroyEvent {
}
