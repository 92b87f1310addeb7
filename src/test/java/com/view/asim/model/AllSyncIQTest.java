/*
 * Checks both directions of the all-info sync exchange. A map of section numbers to version codes
 * goes into an AllSyncIQ, whose child XML carries a base64 protobuf request inside a req element.
 * A protobuf reply, wrapped in an allinfosync element with a result child, is read back through
 * the IQ's Provider. The request is decoded with the MIME decoder and the reply is built with the
 * plain encoder, so the provider must accept base64 with no line breaks. Presence checks (the has
 * methods) show which sections were sent and which stay unset.
 */
package com.view.asim.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.SparseArray;
import android.util.Xml;

import com.asim.protobuf.Akeychat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.util.Base64;

/** The all-info sync: the version codes the app asks from, and the sections it reads back. */
@RunWith(RobolectricTestRunner.class)
public class AllSyncIQTest {

    @Test
    public void requestCarriesEachVersionCodeAndReplyKeepsEverySection() throws Exception {
        // Keys 1, 4 and 5 feed the public-profile, friends and group-room sections, as the
        // assertions below read them. No other key is set, so the private section and the other
        // checked section must stay absent from the request.
        SparseArray<Long> info = new SparseArray<Long>();
        info.put(1, 7L);
        // 5000000000 is above the int range, so this shows the version code travels as a 64-bit
        // value.
        info.put(4, 5000000000L);
        info.put(5, 3L);
        String xml = new AllSyncIQ(info).getChildElementXML();
        // The payload sits between the req tags, and the +5 skips the five characters of "<req>".
        String req = xml.substring(xml.indexOf("<req>") + 5, xml.indexOf("</req>"));
        // The MIME decoder ignores the line breaks an encoder may wrap its base64 output with.
        Akeychat.AllSyncRequest sent = Akeychat.AllSyncRequest.parseFrom(Base64.getMimeDecoder().decode(req));
        assertEquals(7L, sent.getMyPublicSync().getVersioncode());
        assertEquals(5000000000L, sent.getFriendsSyncRequest().getVersioncode());
        assertEquals(3L, sent.getMucroomsSyncRequest().getVersioncode());
        assertFalse(sent.hasMyPrivateSync());
        assertFalse(sent.hasAkeyXiaomiSync());

        // The reply fills four sections and leaves the remaining one unset. Its friends version
        // code is again above the int range.
        Akeychat.AllSyncResponse reply = Akeychat.AllSyncResponse.newBuilder()
                .setUserPublicSyncResponse(Akeychat.UserPublicSyncResponse.newBuilder()
                        .setUsername("u1").setVersioncode(8).setSex(Akeychat.Sex.Female).setShowPhoneSwitch(true))
                .setUserPrivateSyncResponse(Akeychat.UserPrivateSyncResponse.newBuilder()
                        .setVersioncode(2).setAppLock(Akeychat.AppLockType.PATTERN_LOCK)
                        .setWithProperties(Akeychat.UserPrivateWithProperties.newBuilder()
                                .addAlias(Akeychat.UserPrivateWithString.newBuilder().setWithId("u2@im").setValue("Bob"))))
                .setFriendsSyncResponse(Akeychat.FriendsSyncResponse.newBuilder().setVersioncode(5000000001L)
                        .addAddFriends(Akeychat.UserPublicSyncResponse.newBuilder().setUsername("u2"))
                        .addDeleteFriends("u3"))
                .setMucRoomSyncResponse(Akeychat.MucRoomSyncResponse.newBuilder().setVersioncode(4)
                        .addAddMucRooms(Akeychat.MucRoomInfo.newBuilder().setMucroommname("u1_100").setSecurity(false)
                                .addMemberinfolist(Akeychat.MucMemberInfo.newBuilder().setUsername("u2").setNickname("B"))))
                .build();
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader("<allinfosync xmlns=\"" + AllSyncIQ.NAMESPACE + "\"><result>"
                + Base64.getEncoder().encodeToString(reply.toByteArray()) + "</result></allinfosync>"));
        // One next() moves the parser from the document start onto the allinfosync start tag,
        // which is where parseIQ is handed it.
        parser.next();
        AllSyncIQ iq = (AllSyncIQ) new AllSyncIQ.Provider().parseIQ(parser);

        Akeychat.AllSyncResponse got = iq.getmAllSyncResponse();
        assertEquals(8L, got.getUserPublicSyncResponse().getVersioncode());
        assertEquals(Akeychat.Sex.Female, got.getUserPublicSyncResponse().getSex());
        // ShowPhoneSwitch reads as present and Remark as absent, so optional-field presence
        // survives the parse, not only the values.
        assertTrue(got.getUserPublicSyncResponse().hasShowPhoneSwitch());
        assertFalse(got.getUserPublicSyncResponse().hasRemark());
        assertEquals(Akeychat.AppLockType.PATTERN_LOCK, got.getUserPrivateSyncResponse().getAppLock());
        assertEquals("Bob", got.getUserPrivateSyncResponse().getWithProperties().getAlias(0).getValue());
        // A section left unset in the reply reads as absent after parsing.
        assertFalse(got.hasAkeyXiaomiSyncResponse());
        assertEquals(5000000001L, got.getFriendsSyncResponse().getVersioncode());
        assertEquals("u2", got.getFriendsSyncResponse().getAddFriends(0).getUsername());
        assertEquals("u3", got.getFriendsSyncResponse().getDeleteFriends(0));
        Akeychat.MucRoomInfo room = got.getMucRoomSyncResponse().getAddMucRooms(0);
        // Security was set to false yet still counts as present, so the check is on presence
        // rather than value.
        assertTrue(room.hasSecurity());
        assertEquals("B", room.getMemberinfolist(0).getNickname());
    }
}
