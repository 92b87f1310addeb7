package com.view.asim.event;

/**
 * 同步通讯录内的所有联系人
 */
public class SyncAllFinishEvent {

}
