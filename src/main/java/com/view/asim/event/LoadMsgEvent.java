/*
 * A value holder whose two fields are set only in the constructor and have no setters, so an event
 * cannot change after it is created.
 */
package com.view.asim.event;

/**
 * 通知聊天界面从数据库重新加载某个会话的消息
 */
public class LoadMsgEvent {
    private String with;
    private String type;

    /**
     * @param with 会话对象(单聊为用户jid，群聊为群名)
     * @param type 会话类型，与聊天界面的chatType比较(single/group/unstable)
     */
    public LoadMsgEvent(String with, String type) {
        this.with = with;
        this.type = type;
    }

    public String getWith() {
        return with;
    }

    public String getType() {
        return type;
    }
}
