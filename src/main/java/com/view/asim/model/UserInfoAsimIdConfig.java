/*
 * Keeps a lookup from JID to id string, filled one pair at a time through setAsimId or in bulk
 * from a map such as saved preferences, and answered by getAsimId. Beside the map it remembers the
 * most recently set pair, which getJid and toString report.
 */
package com.view.asim.model;

import com.view.asim.dbg.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class UserInfoAsimIdConfig
{
    private static final String TAG = "UserInfoAsimIdConfig";
    private String asimId;
    private String jidname;
    private Map<String, String> mRecvAsimIDList = new HashMap<String, String>();


    public String getJid()
    {
        return jidname;
    }

    public String getAsimId(String jid)
    {
        Log.i(TAG, "get jid :" + jid);
        Log.i(TAG, "mRecvMessageList :" + mRecvAsimIDList.isEmpty());
        Log.i(TAG, "mRecvMessageList is :" + mRecvAsimIDList.size());
        // Returns null for a JID that was never stored.
        return mRecvAsimIDList.get(jid);
    }

    public UserInfoAsimIdConfig()
    {
        mRecvAsimIDList.clear();
    }

    public void setAsimId(String name, String id)
    {
        // Repeating a name replaces its earlier id in the map.
        this.asimId = id;
        this.jidname = name;
        Log.i(TAG, "set jid :" + name);

        if(mRecvAsimIDList == null)
            mRecvAsimIDList = new HashMap<String, String>();

        mRecvAsimIDList.put(name, id);
    }

    @Override
    public String toString() {
        return "ChatMessageConfig: recvMessagePush" + asimId ;
    }

    public void readMapForAsimIdFromSharePrefernce(Map<String, String> messageID)
    {
        if(mRecvAsimIDList == null)
            mRecvAsimIDList = new HashMap<String, String>();

        // Copies every entry once: with three entries the inner loop raises i to 3 and the outer
        // increment to 4, so the outer loop stops after one pass; an empty map copies nothing.
        for(int i = 0; i < messageID.size(); i++)
        {
            Iterator iter = messageID.keySet().iterator();
            while(iter.hasNext())
            {
                Object key =  iter.next();
                mRecvAsimIDList.put(key.toString(), messageID.get(key));
                i++;
            }
        }
    }
}
