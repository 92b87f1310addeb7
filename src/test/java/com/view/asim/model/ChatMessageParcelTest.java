/*
 * Writes ChatMessage and GroupUser objects into an Android Parcel and rebuilds them with each
 * class's CREATOR, the way they travel in intents. The checks cover stored fields and values the
 * classes derive from other setters.
 */
package com.view.asim.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Parcel;

import com.alibaba.fastjson.JSONArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Messages and users as they travel between screens in intents. */
@RunWith(RobolectricTestRunner.class)
public class ChatMessageParcelTest {

    /**
     * Writes the object, rewinds to position 0 so createFromParcel reads from the start rather
     * than the end, then rebuilds it. The finally block recycles the parcel even if reading
     * throws.
     */
    private static <T> T roundTrip(android.os.Parcelable p, android.os.Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        try {
            p.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            return creator.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }

    @Test
    public void messageKeepsItsAttachmentAtListAndSecurity() {
        ChatMessage msg = new ChatMessage();
        msg.setId("7");
        msg.setUniqueId("u1@im_123");
        msg.setType("image");
        msg.setDir("recv_message");
        msg.setChatType("group");
        msg.setWith("u1_100@muc");
        // One "kind:type" option string feeds both setters. After the trip it reads back as
        // security "encryption" and key type "akey.tf", while getSecurityOptions returns the whole
        // string.
        msg.setSecurityBySecurityOptions("encryption:akey.tf");
        msg.setAKeyTypeBySecurityOptions("encryption:akey.tf");
        msg.setTimestamp("1700000000000");
        msg.setmSeqNO(42);
        JSONArray at = new JSONArray();
        at.add("u2@im");
        msg.setmBeAtJidsList(at);
        Attachment att = new Attachment();
        att.setKey("u1_1700000000000_a.jpg");
        att.setSrcUri("/sdcard/a.jpg");
        att.setAntiShot(1);
        att.setFileStatus("download");
        msg.setAttachment(att);

        ChatMessage back = roundTrip(msg, ChatMessage.CREATOR);

        assertEquals("u1@im_123", back.getUniqueId());
        assertEquals("encryption", back.getSecurity());
        assertEquals("akey.tf", back.getAKeyType());
        assertEquals("encryption:akey.tf", back.getSecurityOptions());
        // The sequence number, set as int 42, comes back as long 42L.
        assertEquals(42L, back.getmSeqNO());
        assertEquals("u2@im", back.getmBeAtJidsList().getString(0));
        assertEquals("u1_1700000000000_a.jpg", back.getAttachment().getKey());
        assertEquals(1, back.getAttachment().getAntiShot());
        // "a.jpg" is what both the key's last part and the source path end in, so this check
        // doesn't pin down which one the filename comes from.
        assertEquals("a.jpg", back.getAttachment().getFilename());
        // With file status "download" on a received message, the file counts as downloaded.
        assertEquals(true, back.msgRecvFileisDownloaded());
    }

    @Test
    public void cardAndPlainMessageComeBackWithTheirCard() {
        ChatMessage msg = new ChatMessage();
        msg.setType("card");
        // Plain security alone has no key-type part, so its options read back as just "plain".
        msg.setSecurity("plain");
        msg.setContent("{\"name\":\"u5@im\",\"nickname\":\"Eve\",\"akeyid\":\"e1\",\"card_type\":\"single\"}");
        // Parses the JSON content into the card fields checked after the trip: name, akeyId and
        // cardType.
        msg.loadsCardInfo(msg.getContent());

        ChatMessage back = roundTrip(msg, ChatMessage.CREATOR);

        assertEquals("plain", back.getSecurityOptions());
        assertNull(back.getAttachment());
        // a quoted card body is no attachment, so a reply keeps it as text
        assertNull(Attachment.loads(msg.getContent()));
        assertEquals("u5@im", back.getCardInfo().name);
        assertEquals("e1", back.getCardInfo().akeyId);
        assertEquals("single", back.getCardInfo().cardType);
    }

    @Test
    public void groupMemberParcelCarriesItsUser() {
        User u = new User();
        u.setName("u2");
        u.setJID("u2@im");
        u.setNickName("Bob");
        // The phone switch is set as the string "true" and reads back as boolean true. The version
        // code, set as int 5, reads back as long 5L.
        u.setShowPhoneSwitch("true");
        u.setVersionCode(5);
        GroupUser gu = new GroupUser(u);

        GroupUser back = roundTrip(gu, GroupUser.CREATOR);

        // This assertion relies on User's equals. The display name then comes from the nickname
        // "Bob".
        assertEquals(u, back.getUser());
        assertEquals("Bob", back.getDisplayName());
        assertEquals(true, back.getUser().getShowPhoneSwitch());
        assertEquals(5L, back.getUser().getVersionCode());
    }
}
