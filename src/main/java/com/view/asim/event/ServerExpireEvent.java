package com.view.asim.event;

/**
 * Http请求回失败，关闭服务器
 */
public class ServerExpireEvent {
}
