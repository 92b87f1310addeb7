/*
 * Describes a one-to-one session to destroy: the chat partner, a count to reduce by, and a JSON
 * array of uids to delete.
 */
package com.view.asim.event;

/**
 * 销毁某一单聊会话
 */
public class SingleSessionDestroyEvent {
    public org.json.JSONArray mDeleteUidArray;
    public int reduceCount;
    public String with;
    public SingleSessionDestroyEvent(String with, int reduce,org.json.JSONArray array){
        this.with = with;
        reduceCount = reduce;
        mDeleteUidArray = array;
    }
}
