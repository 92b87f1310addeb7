package com.view.asim.event;

/**
 * 会话同步结束后通知拉取离线群组
 */
public class SessionSyncFinishEvent {
}
