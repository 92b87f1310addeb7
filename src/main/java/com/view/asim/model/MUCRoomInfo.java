/*
 * Packet extension carrying room data as an org.json object inside an x element in the
 * muc#roomupdate namespace. RoomInfo holds the parsed JSON. toXML writes its string form between
 * roominfo tags, or writes an empty x element when no room info is set.
 */
package com.view.asim.model;

import com.view.asim.dbg.Log;

import org.jivesoftware.smack.packet.PacketExtension;
import org.json.JSONException;
import org.json.JSONObject;

public class MUCRoomInfo implements PacketExtension{
    private static final String TAG = "MUCRoomInfo";
    /**
     * These are public and non-final, so assignments elsewhere change the element name and
     * namespace that toXML uses.
     */
    public static String ELEMENT="x";
    public static String NAME_SPACE="http://jabber.org/protocol/muc#roomupdate";
    
    private RoomInfo roomInfo;
    
    public MUCRoomInfo() {
            }
    @Override
    public String getElementName() {
        return ELEMENT;
    }

    @Override
    public String getNamespace() {
        return NAME_SPACE;
    }

    @Override
    public String toXML() {
        StringBuilder buf = new StringBuilder();
        buf.append("<").append(getElementName()).append(" xmlns=\"").append(getNamespace())
                .append("\">");
        if (getRoomInfo() != null) {
            buf.append("<roominfo>");
            buf.append(getRoomInfo().toString());
            buf.append("</roominfo>");

        }
        buf.append("</").append(getElementName()).append(">");
        return buf.toString();
    }

    public RoomInfo getRoomInfo() {
        return roomInfo;
    }
    
    public void setRoomInfo(RoomInfo info) {
        this.roomInfo = info;
    }

    public static class RoomInfo{
        
        private JSONObject roomData;

        public RoomInfo(String data){
            // If the text is not valid JSON the exception is only printed, roomData stays null,
            // and toString then returns "Data is null".
            try {
                this.roomData = new JSONObject(data);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        
        public JSONObject getRoomData() {
            return roomData;
        }
        
        public void setRoomData(String data) {
            try {
                this.roomData = new JSONObject(data);
            } catch (Exception e) {
                Log.w(TAG, "set room info error");
            }
        }
        
        @Override
        public String toString() {
            if (roomData == null) {
                return "Data is null";
            }
            return roomData.toString();
        }
        
    }
    
    
   
}
