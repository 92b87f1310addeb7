package com.view.asim.event;

/**
 * 同步通讯录内好友关系
 */
public class SyncFriendsFinishEvent {
}
