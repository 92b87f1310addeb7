/*
 * Wraps a JSON array of message IDs to delete, stored as given and not copied.
 */
package com.view.asim.event;

import org.json.JSONArray;

public class BulkRemoteDestroyEvent
{
    //要删除的消息ID数组
    public JSONArray mDeleteUidArray;

    public BulkRemoteDestroyEvent(JSONArray jsonArray)
    {
        mDeleteUidArray =jsonArray;
    }
}
