/*
 * Parses the room-update extension into MUCRoomInfo. It reads events until the closing x tag and
 * turns the text of each roominfo element into a MUCRoomInfo.RoomInfo.
 */
package com.view.asim.model;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

public class MUCRoomInfoProvider implements PacketExtensionProvider{

    @Override
    public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
        MUCRoomInfo mucRoomInfo = new MUCRoomInfo();
        boolean done = false;
        while (!done) {
            int eventType = parser.next();
            if (eventType == XmlPullParser.START_TAG) {
                if (parser.getName().equals("roominfo")) {
                    mucRoomInfo.setRoomInfo(parseRoomInfo(parser));
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                if (parser.getName().equals("x")) {
                    done = true;
                }
            }
        }
        return mucRoomInfo;
    }
    
   
    private MUCRoomInfo.RoomInfo parseRoomInfo(XmlPullParser parser) throws Exception{
        // nextText leaves the parser on the roominfo end tag; invalid JSON yields a RoomInfo with
        // null data rather than an exception.
        String text = parser.nextText();
        return new MUCRoomInfo.RoomInfo(text);
        
    }

}
