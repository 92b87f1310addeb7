/*
 * Parses a member-info update packet extension. It reads events until the closing x tag. For each
 * memberinfoupdate element it parses the text as JSON with fastjson and wraps the protoinfo string
 * in a MUCMemberAliasUpdate.MemberInfo.
 */
package com.view.asim.model;

import com.alibaba.fastjson.JSONObject;
import com.view.asim.dbg.Log;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

public class MUCMemberInfoProvider implements PacketExtensionProvider {

    @Override
    public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
        MUCMemberAliasUpdate mucRoomInfo = new MUCMemberAliasUpdate();
        boolean done = false;
        while (!done) {
            int eventType = parser.next();
            if (eventType == XmlPullParser.START_TAG) {
                if (parser.getName().equals("memberinfoupdate")) {
                    
                    mucRoomInfo.setMemberInfo(parseRoomInfo(parser));
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                if (parser.getName().equals("x")) {
                    done = true;
                }
            }
        }
        return mucRoomInfo;
    }
    
    private MUCMemberAliasUpdate.MemberInfo parseRoomInfo(XmlPullParser parser) throws Exception {
        
            // nextText consumes input up to the element's end tag, so the outer loop continues
            // after it; malformed JSON or a parser error is not caught here and propagates to the
            // caller.
            String text = parser.nextText();
            Log.i("MucRoomInfoProvider", "some text:" + text + ",");
            JSONObject jsonObject = JSONObject.parseObject(text);
            return new MUCMemberAliasUpdate.MemberInfo(jsonObject.getString("protoinfo"));
    }
    
    
}
