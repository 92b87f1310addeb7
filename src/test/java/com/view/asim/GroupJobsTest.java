package com.view.asim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.asim.protobuf.Akeychat;
import com.view.asim.activity.MainActivity;
import com.view.asim.activity.im.GroupChatActivity;
import com.view.asim.activity.im.UserListActivity;
import com.view.asim.model.CreateGroupExtension;
import com.view.asim.model.DestroyGroupExtension;
import com.view.asim.model.Group;
import com.view.asim.model.GroupUser;
import com.view.asim.model.MUCMemberAliasUpdate;
import com.view.asim.model.MUCRoomInfo;
import com.view.asim.model.ReplyJoinGroupExtension;
import com.view.asim.model.UpdateGroupInfoExtension;
import com.view.asim.utils.Base64;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.RosterEntryRequest;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.muc.MUCUser;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The group jobs among three users against the server stand-in in this JVM: 小明 (13800000001) works the
 * app through the runner, with his Bluetooth key bound (the app sends only in security mode); 小红
 * (13800000002) and 小刚 (13800000003) are clients made of the app's parts (ContactJobsTest.signUp) that
 * accept his friend requests.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppStart.HostInstrumentation.class, AppStart.HostMediaRecorder.class, AppStart.HostCamera.class,
        AppStart.HostMedia.class, AppStart.HostThumbnails.class, AppStart.HostMediaReader.class,
        HostBluetooth.Phone.class, HostBluetooth.Radio.class})
public class GroupJobsTest {
    private static final String ROOM_PREFIX = "u13800000001_";

    /** 小明 accepts the friend requests of both. */
    static final List<String> FRIENDS = Arrays.asList("wait 5", "click tab_contacts_txt", "click user_notify_layout",
            "wait 2", "click accept_btn", "wait 4", "click accept_btn", "wait 4", "back");
    /** His key found, bound with its button: security mode. */
    static final List<String> KEY = Arrays.asList("click tab_me_txt", "click start_settings_txt",
            "click security_settings_txt", "key on", "check abkey_scan_switch", "wait 8", "item abkey_device_list 0",
            "wait 6", "click abkey_bind", "wait 4", "key press", "wait 2", "click android:id/button1", "wait 8", "back",
            "back", "back");
    /**
     * A text to a friend (the chat the sessions list shows after 私有云), forwarded to 小红 and 小刚: a new group. Confirmed once with no one chosen (the list
     * stays), then with both.
     */
    static final List<String> CREATE = Arrays.asList("click tab_message_txt", "wait 3", "item message_thread_list 2", "wait 2",
            "type chat_content 大家好",
            "click chat_normal_sendbtn", "wait 3", "long msg_text_txt", "item material_dialog_content 1", "wait 2",
            "click select_a_user_or_group", "wait 2", "click confirm_btn", "wait 2", "show", "item contacts_list 0",
            "item contacts_list 1", "wait 2", "click confirm_btn", "wait 8", "show");

    /**
     * In the group info: the group renamed, his alias (山长: his row comes first), special attention
     * for 小红, 小刚 removed and invited again (the member grid's + cell), the group handed to 小红, and he
     * leaves it.
     */
    static final List<String> INFO = Arrays.asList("click user_info",
            "wait 2", "click group_nick_text", "wait 1", "type input_txt 周末爬山", "click input_cfm_btn", "wait 3",
            "click set_group_nickname_layout", "wait 1", "type input_txt 山长", "click input_cfm_btn", "wait 3",
            "click all_group_mem_layout", "wait 2", "long contacts_list 2", "item android:id/content 2", "wait 3",
            "long contacts_list 1", "item android:id/content 1", "wait 1", "click android:id/button1", "wait 4", "show",
            "back", "show", "item group_element_grid 2", "wait 2", "item contacts_list 0", "click confirm_btn", "wait 5",
            "show", "click transfer_group_owner_layout", "wait 2", "item contacts_list 1", "wait 2",
            "click confirm_btn", "wait 1", "click android:id/button1", "wait 5", "show", "click exit_group_btn",
            "click android:id/button1", "wait 5", "show");

    private final AccountJobsTest jobs = new AccountJobsTest();
    private final List<XMPPConnection> peers = new ArrayList<XMPPConnection>();

    @Before
    public void startServer() throws Exception {
        jobs.startServer();
    }

    @After
    public void stopServer() {
        for (XMPPConnection peer : peers) {
            ContactJobsTest.leave(peer);
        }
        jobs.stopServer();
    }

    /**
     * A user who asks 小明 to be friends once he has signed up, accepts his side as the app's 同意 does,
     * and keeps the messages that reach her; one who leaves goes offline a few seconds after.
     */
    private XMPPConnection peer(String phone, String nickname, final List<Message> got, final boolean leaves) throws Exception {
        final XMPPConnection peer = ContactJobsTest.signUp(jobs, phone, nickname);
        peers.add(peer);
        peer.addPacketListener(new PacketListener() {
            @Override
            public void processPacket(Packet packet) {
                Presence presence = (Presence) packet;
                if (presence.getType() == Presence.Type.subscribe) {
                    for (Presence.Type type : Arrays.asList(Presence.Type.subscribed, Presence.Type.subscribe)) {
                        Presence answer = new Presence(type);
                        answer.setTo(presence.getFrom());
                        peer.sendPacket(answer);
                    }
                    if (leaves) {
                        new Thread(() -> {
                            try {
                                Thread.sleep(3000);
                            } catch (InterruptedException e) {
                                return;
                            }
                            ContactJobsTest.leave(peer);
                        }).start();
                    }
                }
            }
        }, new PacketTypeFilter(Presence.class));
        listen(peer, got);
        peer.sendPacket(new Presence(Presence.Type.available));
        new Thread(() -> {
            try {
                while (!jobs.consoleText().contains("signed up: u13800000001")) {
                    Thread.sleep(100);
                }
                Thread.sleep(6000); // his app has logged in
                RosterEntryRequest.createEntry(peer, "u13800000001@server.example", null, null, "我是" + nickname);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }).start();
        return peer;
    }

    private static void listen(XMPPConnection peer, final List<Message> got) {
        peer.addPacketListener(new PacketListener() {
            @Override
            public void processPacket(Packet packet) {
                got.add((Message) packet);
            }
        }, new PacketTypeFilter(Message.class));
    }

    /** The group messages from the room's member (ROOM/USER) of that type (text, image, …). */
    private static List<Message> from(List<Message> got, String user, String type) {
        List<Message> found = new ArrayList<Message>();
        for (Message m : got) {
            if (m.getType() == Message.Type.groupchat && m.getFrom().startsWith(ROOM_PREFIX) && m.getFrom().endsWith("/" + user)
                    && type.equals(m.getProperty("message.prop.im.msgtype") != null ? m.getProperty("message.prop.im.msgtype")
                    : m.getProperty("message.prop.ctrl.msgtype"))) {
                found.add(m);
            }
        }
        return found;
    }

    /**
     * 小明 makes a group of the three (once with no one chosen), it is in his group list; his text reaches
     * 小红 at once and 小刚, offline, at his next log-in with the invitation; 小红 reads it and his read-by
     * list names her; his image and his @小红 reach her, the @ naming her. Then the group info (INFO):
     * each change reaches the others as the app reads it. (One test: the key binds once in a JVM.)
     */
    @Test
    public void aGroupIsMadeItsMessagesReachAllMembersAndTheReadByListFollowsTheirReceipts() throws Exception {
        final List<Message> hong = new CopyOnWriteArrayList<Message>();
        final List<Message> gang = new CopyOnWriteArrayList<Message>();
        final List<Presence> hongPresences = new CopyOnWriteArrayList<Presence>();
        final List<Presence> gangPresences = new CopyOnWriteArrayList<Presence>();
        final XMPPConnection hongPeer = peer("13800000002", "小红", hong, false);
        hongPeer.addPacketListener(p -> hongPresences.add((Presence) p), new PacketTypeFilter(Presence.class));
        peer("13800000003", "小刚", new CopyOnWriteArrayList<Message>(), true);
        File photo = File.createTempFile("photo", ".png");
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", photo);
        // 小红 reads each text of 小明 in the group: her read receipt, as GroupMessageReadReceiptsHandler sends it
        hongPeer.addPacketListener(new PacketListener() {
            @Override
            public void processPacket(Packet packet) {
                Message m = (Message) packet;
                if (m.getType() == Message.Type.groupchat && "text".equals(m.getProperty("message.prop.im.msgtype"))) {
                    Message receipt = new Message("mucmessagestatus.server.example");
                    receipt.setProperty("message.prop.type", "message.prop.type.ctrl");
                    receipt.setProperty("message.prop.ctrl.msgtype", "muc_read_receipts");
                    receipt.setBody("{\"mucroom\":\"" + m.getFrom().split("@")[0] + "\",\"messageidlist\":[\"" + m.getPacketID()
                            + "\"]}");
                    // she reads it a moment after it came, as a person does
                    new Thread(() -> {
                        try {
                            Thread.sleep(2000);
                        } catch (InterruptedException e) {
                            return;
                        }
                        hongPeer.sendPacket(receipt);
                    }).start();
                }
            }
        }, new PacketTypeFilter(Message.class));
        List<String> screens = jobs.run(AccountJobsTest.SIGN_UP, FRIENDS, KEY, CREATE, Arrays.asList(
                "wait 6", "click msg_receipt_txt", "wait 4", "show", "back", "file " + photo,
                "click image_sml_btn", "wait 2", "click id_item_image", "click button_confirm", "wait 8",
                "type chat_content @", "wait 2", "item contacts_list 1", "click confirm_btn", "wait 1",
                "click chat_normal_sendbtn", "wait 4", "back", "click tab_contacts_txt", "item contacts_list 1",
                "wait 1", "show", "item contacts_list 2", "wait 3"), INFO);
        XMPPConnection again = ContactJobsTest.logIn("13800000003");
        peers.add(again);
        listen(again, gang);
        again.addPacketListener(p -> gangPresences.add((Presence) p), new PacketTypeFilter(Presence.class));
        again.sendPacket(new Presence(Presence.Type.available));
        Thread.sleep(3000);

        AccountJobsTest.assertScreen(UserListActivity.class, screens.get(0));
        AccountJobsTest.assertScreen(GroupChatActivity.class, screens.get(1));
        assertTrue(screens.get(1), screens.get(1).contains("#user_info_name \"小明、小刚、小红\"")
                && screens.get(1).contains("\"您创建了群组\"") && screens.get(1).contains("#msg_text_txt \"大家好\""));
        List<Message> texts = from(hong, "u13800000001", "text");
        assertEquals(2, texts.size());
        assertTrue(screens.get(2), screens.get(2).contains("#read_msg_count_tv \"已读人数：1\"")
                && screens.get(2).contains("#unread_msg_count_tv \"未读人数：1\""));
        assertTrue(screens.get(2), screens.get(2).indexOf("\"小刚\"") < screens.get(2).indexOf("已读人数")
                && screens.get(2).indexOf("\"小红\"") > screens.get(2).indexOf("已读人数"));
        assertEquals(1, from(hong, "u13800000001", "image").size());
        Message at = texts.get(1);
        assertTrue(String.valueOf(at.getProperty("message.prop.at")), String.valueOf(at.getProperty("message.prop.at"))
                .contains("u13800000002"));
        assertTrue(screens.get(3), screens.get(3).contains("#text \"群组  (1)\"")
                && screens.get(3).contains("#contact_name_txt \"小明、小刚、小红\""));
        // 小刚 was offline since he accepted: his next log-in brings the invitation and the messages kept
        assertTrue(gang.get(0).toXML(), gang.get(0).getFrom().startsWith(ROOM_PREFIX) && gang.get(0).getExtension("x",
                "http://jabber.org/protocol/muc#user") != null);
        assertEquals(2, from(gang, "u13800000001", "text").size());
        assertEquals(1, from(gang, "u13800000001", "image").size());
        // the group info
        assertTrue(screens.get(4), screens.get(4).contains("[toast] 已将 小红 加入特别关注")
                && screens.get(4).contains("#title_back_btn \"全部群成员（2）\"") && !screens.get(4).contains("小刚"));
        assertTrue(screens.get(5), screens.get(5).contains("#group_nick_text \"周末爬山\"")
                && screens.get(5).contains("#my_group_nick_txt \"山长\""));
        assertTrue(screens.get(6), screens.get(6).contains("#group_element_nickname \"小刚\""));
        assertTrue(screens.get(7), screens.get(7).contains("#group_owner_text \"小红\"")
                && screens.get(7).contains("[toast] 群主已转让给 小红"));
        AccountJobsTest.assertScreen(MainActivity.class, screens.get(8));
        assertFalse(screens.get(8), screens.get(8).contains("周末爬山"));
        // what 小红 heard: the new name and his alias, 小刚 removed and back, the group hers, 小明 gone
        List<String> updates = new ArrayList<String>();
        for (Message m : hong) {
            MUCRoomInfo room = (MUCRoomInfo) m.getExtension("x", MUCRoomInfo.NAME_SPACE);
            MUCMemberAliasUpdate alias = (MUCMemberAliasUpdate) m.getExtension(MUCMemberAliasUpdate.ELEMENT,
                    MUCMemberAliasUpdate.NAME_SPACE);
            if (room != null) {
                updates.add(room.getRoomInfo().getRoomData().getString("subject") + " "
                        + Akeychat.MucRoomUpdatePresenceMessage.parseFrom(Base64.decode(room.getRoomInfo().getRoomData()
                                .getString("protoinfo"))).getOwner());
            } else if (alias != null) {
                updates.add(alias.getMemberInfo().getUpdateMessage().getNickname());
            }
        }
        assertEquals(Arrays.asList("周末爬山 ", "山长", "周末爬山 u13800000002"), updates);
        assertEquals(Arrays.asList("u13800000003 kick", "u13800000003 ", "u13800000001 quit"), members(hongPresences));
        assertEquals(Arrays.asList("u13800000003 kick", "u13800000001 quit"), members(gangPresences));
    }

    /** The request to join that reached the owner, or null. */
    private static Message asked(List<Message> got) {
        for (Message m : got) {
            if ("mucroom_request".equals(m.getProperty("message.prop.ctrl.msgtype"))) {
                return m;
            }
        }
        return null;
    }

    /** The muc#user presences from the room to the peer: the member and the reason (none when added). */
    private static List<String> members(List<Presence> got) {
        List<String> list = new ArrayList<String>();
        for (Presence p : got) {
            MUCUser x = (MUCUser) p.getExtension("x", "http://jabber.org/protocol/muc#user");
            if (x != null && x.getItem() != null && x.getItem().getJid() != null && !p.getTo().contains("/")) {
                list.add(x.getItem().getJid().split("@")[0] + " " + x.getItem().getReason());
            }
        }
        return list;
    }

    /**
     * 小明, in no group, finds 小红's public group in 探索发现 by its AkeyID, asks to join with a note, and she
     * allows it (the app's mucroom#reply): the group shows in his list at once, until she dissolves it.
     */
    @Test
    public void aPublicGroupIsFoundAskedToJoinWithANoteAndAllowed() throws Exception {
        final List<Message> hong = new CopyOnWriteArrayList<Message>();
        final XMPPConnection owner = peer("13800000002", "小红", hong, false);
        final String[] room = new String[1];
        new Thread(() -> {
            try {
                while (!jobs.consoleText().contains("signed up: u13800000001")) {
                    Thread.sleep(100);
                }
                Thread.sleep(8000); // the app's own user is known: the IQ classes name him as sender
                room[0] = "u13800000002_" + System.currentTimeMillis();
                Group group = new Group(room[0] + "@conference.server.example");
                group.setSimpleName(room[0]);
                group.setNickName("周末爬山");
                group.setNews("");
                group.setAvatarUrl("");
                group.setPubilcGroup(true);
                group.setMemberList(new ConcurrentHashMap<String, GroupUser>());
                ContactJobsTest.call(owner, new CreateGroupExtension(group, ""));
                // her AkeyID for it, as ModifyAsimIdActivity sets it (mucroom#updatenew)
                ContactJobsTest.call(owner, new UpdateGroupInfoExtension(room[0], new String[] { "akeyid" },
                        new String[] { "pashan" }));
                while (asked(hong) == null) {
                    Thread.sleep(100);
                }
                Thread.sleep(8000); // he is back on his contacts
                ContactJobsTest.call(owner, new ReplyJoinGroupExtension(room, new String[] { "u13800000001" },
                        new String[] { "allow" }));
                Thread.sleep(20000); // his group list shows it
                ContactJobsTest.call(owner, new DestroyGroupExtension(room[0]));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }).start();
        List<String> screens = jobs.run(AccountJobsTest.SIGN_UP, Arrays.asList("wait 4", "click tab_contacts_txt",
                "click address_book_layout", "wait 2", "click material_dialog_positive", "wait 3",
                "click tab_public_group_tv", "wait 2", "type search_enterprise_address_book pashan", "wait 4", "show",
                "item address_book_listview 0", "wait 2", "click request_join_group_btn", "wait 1",
                "type add_user_tips_txt 我也想去", "click add_user_cfm_btn", "wait 4", "back",
                "click tab_contacts_txt", "wait 10", "show", "wait 20", "show", "click user_notify_layout", "wait 2",
                "click notice_group_tab", "wait 2", "show"));

        assertTrue(screens.get(0), screens.get(0).contains("#public_group_nickname_txt \"周末爬山\"")
                && screens.get(0).contains("#public_group_owner_name \"小红\"")
                && screens.get(0).contains("#public_group_asimid \"pashan\""));
        Message asked = asked(hong);
        assertTrue(asked.getBody(), asked.getBody().contains("\"reason\":\"我也想去\"")
                && asked.getBody().contains("\"requester\":\"u13800000001\""));
        assertTrue(screens.get(1), screens.get(1).contains("#text \"群组  (1)\""));
        // she dissolves it: it leaves his list, and his notice says so, with no status word (已添加 is a friend's)
        assertTrue(screens.get(2), screens.get(2).contains("#text \"群组  (0)\""));
        assertTrue(screens.get(3), screens.get(3).contains("#new_user_content_txt \"群组已解散\"")
                && !screens.get(3).contains("已添加"));
    }
}
