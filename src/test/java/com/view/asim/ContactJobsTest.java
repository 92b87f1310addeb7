package com.view.asim;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.asim.protobuf.Akeychat;
import com.view.asim.activity.MainActivity;
import com.view.asim.activity.im.DisplaySearchInfoActivity;
import com.view.asim.manager.ContacterManager;
import com.view.asim.manager.XmppConnectionManager;
import com.view.asim.model.SubscribeExtension;
import com.view.asim.model.User;
import com.view.asim.model.UserPropertySetExtension;
import com.view.asim.model.UserPublicInfoExtension;
import com.view.asim.utils.HttpURLTools;
import com.view.asim.utils.MD5;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.RosterEntryRequest;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/**
 * The jobs of profiles, search and contacts between two users against the server stand-in in this
 * JVM: the user 小明 (13800000001) works the app through the runner, as in AccountJobsTest; the
 * other user 小红 (13800000002) is a second client of the same server made of the app's own parts
 * (its HTTPS sign-up request, its XMPP log-in mechanism and IQ classes).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppStart.HostInstrumentation.class, AppStart.HostMediaRecorder.class, AppStart.HostCamera.class,
        AppStart.HostMedia.class, AppStart.HostThumbnails.class, AppStart.HostMediaReader.class})
public class ContactJobsTest {
    private static final String PEER = "u13800000002";
    private static final String PEER_JID = PEER + "@server.example";
    private static final String ME_JID = "u13800000001@server.example";
    private static final String REGISTER = "https://app.server.example:8443/app/register_user";

    private final AccountJobsTest jobs = new AccountJobsTest();
    private XMPPConnection peer;
    /** What reached 小红: the friend requests' messages, and the newsubscribe notices' types. */
    private final List<String> asked = new CopyOnWriteArrayList<String>();
    private final List<String> notices = new CopyOnWriteArrayList<String>();

    @Before
    public void startServer() throws Exception {
        jobs.startServer();
    }

    @After
    public void stopServer() {
        if (peer != null) {
            leave(peer);
        }
        jobs.stopServer();
    }

    /**
     * 小红 signs up and logs in, sets her AkeyID and opens her profile to the public directory. She
     * accepts each friend request as the app's 同意 does (subscribed, then subscribe); once friends she
     * changes her nickname, and a few seconds after she hears she was deleted she asks to be friends
     * again.
     */
    private void startPeer() throws Exception {
        peer = signUp(jobs, "13800000002", "小红");
        peer.addPacketListener(new PacketListener() {
            @Override
            public void processPacket(Packet packet) {
                Presence presence = (Presence) packet;
                SubscribeExtension notice = (SubscribeExtension) presence.getExtension("x", SubscribeExtension.NAME_SPACE);
                if (presence.getType() == Presence.Type.subscribe) {
                    asked.add(String.valueOf(presence.getStatus()));
                    send(Presence.Type.subscribed);
                    send(Presence.Type.subscribe);
                } else if (notice != null) {
                    notices.add(notice.getSubscribedMessage().getType().name());
                    boolean deleted = notice.getSubscribedMessage().getType() == Akeychat.SubscribeType.UnSubscribed;
                    new Thread(() -> {
                        try {
                            // his app has her as a friend before her profile changes, or has deleted her and shown it
                            Thread.sleep(deleted ? 8000 : 4000);
                            if (deleted) {
                                RosterEntryRequest.createEntry(peer, ME_JID, null, null, "再加一次");
                            } else if (notices.size() == 1) {
                                // her new nickname, and the presence that tells her friends (as SendPresenceHandler)
                                call(new UserPublicInfoExtension(Akeychat.UserPublicSetRequest.newBuilder().setNickname("小红红")));
                                Presence update = new Presence(Presence.Type.available);
                                update.setStatus("update.info");
                                peer.sendPacket(update);
                            }
                        } catch (Exception e) {
                            throw new IllegalStateException(e);
                        }
                    }).start();
                }
            }
        }, new PacketTypeFilter(Presence.class));
        call(new UserPublicInfoExtension(Akeychat.UserPublicSetRequest.newBuilder().setAkeyid("hong2026")));
        JSONObject open = new JSONObject();
        open.put("publicSwitch", "on");
        call(new UserPropertySetExtension(open));
        peer.sendPacket(new Presence(Presence.Type.available));
    }

    /**
     * Another user as a client made of the app's parts: signed up with the app's HTTPS request and the SMS
     * code that the stand-in printed, logged in with the app's XMPP log-in (password secret2).
     */
    static XMPPConnection signUp(AccountJobsTest jobs, String phone, String nickname) throws Exception {
        XmppConnectionManager.getInstance(); // the app's log-in mechanism and parsers
        String reqid = new org.json.JSONObject(new String(HttpURLTools.getBytesFromHttpsUrl(REGISTER + "?username=u" + phone,
                5000), "UTF-8")).getString("reqid");
        Matcher code = Pattern.compile("SMS to " + phone + ": (\\d+)").matcher(jobs.consoleText());
        assertTrue(code.find());
        HttpURLTools.sendHttpsPost(REGISTER, "reqid=" + reqid + "&name=u" + phone
                + "&password=secret2&nickname=" + nickname + "&sex=Female&passcode=" + MD5.MD5Encode(code.group(1)));
        return logIn(phone);
    }

    static XMPPConnection logIn(String phone) throws Exception {
        ConnectionConfiguration config = new ConnectionConfiguration("xmpp.server.example", 5222, "server.example");
        config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
        config.setReconnectionAllowed(false);
        config.setSendPresence(false); // each caller sends it once its listeners are added
        XMPPConnection connection = new XMPPConnection(config);
        connection.connect();
        connection.login("u" + phone, "secret2", "peer");
        return connection;
    }

    /**
     * The user's phone goes offline: its connection drops, and the server hears of it at once. (Smack's
     * disconnect() can miss its writer thread's wake-up and then waits for the next stanza from the server.)
     */
    static void leave(XMPPConnection connection) {
        try {
            ((Socket) ReflectionHelpers.getField(connection, "socket")).close();
        } catch (IOException e) {
            // gone already
        }
    }

    private void send(Presence.Type type) {
        Presence presence = new Presence(type);
        presence.setTo(ME_JID);
        peer.sendPacket(presence);
    }

    private void call(IQ request) {
        call(peer, request);
    }

    /** Sends the IQ and returns its answer, which must be a result. */
    static IQ call(XMPPConnection connection, IQ request) {
        PacketCollector answer = connection.createPacketCollector(new PacketIDFilter(request.getPacketID()));
        connection.sendPacket(request);
        IQ result = (IQ) answer.nextResult(5000);
        answer.cancel();
        assertEquals(IQ.Type.RESULT, result.getType());
        return result;
    }

    @Test
    public void friendFoundByPhoneAndAkeyIdAcceptsRenamesIsRemarkedDeletedAndAsksAgain() throws Exception {
        startPeer();
        List<String> screens = jobs.run(AccountJobsTest.SIGN_UP, Arrays.asList("click tab_contacts_txt",
                "click add_user_layout", "wait 2", "click android:id/button3",
                "type search_key_txt 13800000001", "click search_btn", "wait 3", "show", "back",
                "type search_key_txt 13800000002", "click search_btn", "wait 3", "show", "back",
                "type search_key_txt HONG2026", "click search_btn", "wait 3", "show",
                "click btn_item_display", "type add_user_tips_txt 我是小明", "click add_user_cfm_btn", "wait 6", "back",
                "item contacts_list 2", "show", "item contacts_list 3", "wait 2", "click nickname_remark_layout",
                "type input_txt 红红", "click input_cfm_btn", "wait 3", "show", "back",
                "long contacts_list 3", "click del_btn", "click material_dialog_positive", "wait 4", "show", "wait 8",
                "click user_notify_layout", "wait 2", "show", "click accept_btn", "wait 6", "show", "back", "show"));

        // oneself is no result to add; 小红 is found by her phone number, and by her AkeyID in any case
        AccountJobsTest.assertScreen(DisplaySearchInfoActivity.class, screens.get(0));
        assertFalse(screens.get(0), screens.get(0).contains("#btn_item_display"));
        assertTrue(screens.get(1), screens.get(1).contains("#text_item_display \"小红\"")
                && screens.get(1).contains("\"手机号： 13800000002\""));
        assertTrue(screens.get(2), screens.get(2).contains("\"ASIM 号： hong2026\""));
        // she got the request and accepted it: both are friends
        assertEquals(Arrays.asList("我是小明"), asked.subList(0, 1));
        AccountJobsTest.assertScreen(MainActivity.class, screens.get(3));
        assertTrue(screens.get(3), screens.get(3).contains("#contact_name_txt \"小红"));
        // her new nickname reached him, and his remark for her
        assertTrue(screens.get(4), screens.get(4).contains("#user_nickname_txt \"小红红\"")
                && screens.get(4).contains("#nickname_remark_txt \"红红\""));
        // deleted: the confirmation closed, she is gone from the list and its count, and she heard of it; her new
        // request shows (by her nickname), and its acceptance
        assertFalse(screens.get(5), screens.get(5).contains("#contact_name_txt \"红红") || screens.get(5).contains("[dialog]"));
        assertTrue(screens.get(5), screens.get(5).contains("#text \"联系人  (1)\""));
        assertEquals(Arrays.asList("Subscribed", "UnSubscribed", "Subscribed"), notices);
        assertTrue(screens.get(6), screens.get(6).contains("\"再加一次\"") && screens.get(6).contains("#accept_btn \"同意\"")
                && screens.get(6).contains("#new_user_name_txt \"小红红\""));
        assertTrue(screens.get(7), screens.get(7).contains("#new_user_status_txt \"已添加\""));
        assertTrue(screens.get(8), screens.get(8).contains("#contact_name_txt \"小红红\""));
    }

    @Test
    public void tabsAndMyProfileWithAnAkeyIdTakenThenAFreeOne() throws Exception {
        File avatar = File.createTempFile("avatar", ".png");
        BufferedImage picked = new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB);
        picked.getGraphics().fillOval(50, 20, 200, 160);
        ImageIO.write(picked, "png", avatar);
        avatar.deleteOnExit();
        startPeer();
        List<String> screens = jobs.run(AccountJobsTest.SIGN_UP, Arrays.asList("click tab_contacts_txt", "show",
                "click tab_calllogs_txt", "show", "click tab_message_txt", "show", "click tab_me_txt",
                "click user_nickname_txt", "type input_txt 明明", "check gender_female_btn", "click input_cfm_btn",
                "wait 3", "click user_location_layout", "item province_list 2", "item citis_list 1", "item area_list 1",
                "wait 3", "file " + avatar, "click user_avatar_img", "item android:id/contentPanel 1",
                "pick " + avatar.getName(), "pick " + avatar.getName(), "wait 4", "click asimid_layout",
                "type modify_asim_id_txt HONG2026", "click modify_asim_cfm_btn",
                "click android:id/button1", "wait 3", "show", "type modify_asim_id_txt ming2026",
                "click modify_asim_cfm_btn", "click android:id/button1", "wait 3", "click android:id/button2", "wait 1",
                "show"));

        assertTrue(screens.get(0), screens.get(0).contains("\"新的朋友\"") && screens.get(0).contains("\"探索发现\""));
        assertTrue(screens.get(1), screens.get(1).contains("\"暂无通话记录\""));
        assertTrue(screens.get(2), screens.get(2).contains("#search_txt") && screens.get(2).contains("#message_thread_list"));
        assertTrue(screens.get(3), screens.get(3).contains("[toast] 这个 ASIM 号已被使用"));
        assertTrue(screens.get(4), screens.get(4).contains("#user_nickname_txt \"明明\"")
                && screens.get(4).contains("#user_location_txt \"广东 深圳 南山区\"")
                && screens.get(4).contains("#user_asimid_txt \"ming2026\""));
        // the server keeps them: a search by the AkeyID finds the profile
        User me = ContacterManager.getInstance().getStrangerFromServer("ming2026").get("u13800000001");
        assertEquals("明明 Female 广东 深圳 南山区", me.getNickName() + " " + me.getGender() + " " + me.getRegion());
        // and his avatar: the picture that he picked
        BufferedImage uploaded = ImageIO.read(new URL(me.getHeadImgOrignal()));
        assertArrayEquals(picked.getRGB(0, 0, 300, 200, null, 0, 300), uploaded.getRGB(0, 0, 300, 200, null, 0, 300));
        // and its 100x100 thumbnail that others see: the picture's middle square (x 50..250), scaled by half
        BufferedImage thumb = ImageIO.read(new URL(me.getHeadImgThumb()));
        assertEquals("100x100", thumb.getWidth() + "x" + thumb.getHeight());
        for (int[] at : new int[][] {{2, 2}, {10, 50}, {50, 5}, {50, 15}, {50, 50}, {90, 50}, {50, 95}}) {
            assertEquals(Arrays.toString(at), picked.getRGB(50 + 2 * at[0], 2 * at[1]), thumb.getRGB(at[0], at[1]));
        }
    }

    @Test
    public void theAddressBookKnowsAnAccountAndTheDirectoryFindsHer() throws Exception {
        startPeer();
        List<String> screens = jobs.run(AccountJobsTest.SIGN_UP, Arrays.asList("contact 小红 13800000002",
                "contact 张三 13900000000", "click tab_contacts_txt", "click add_user_layout", "wait 4", "show", "back",
                "click address_book_layout", "wait 2", "click material_dialog_positive", "wait 4",
                "type search_enterprise_address_book 小红", "wait 3", "show", "type search_enterprise_address_book 张三",
                "wait 3", "show"));

        String book = screens.get(0);
        assertTrue(book, book.indexOf("\"未添加的联系人\"") < book.indexOf("\"小红（手机联系人：小红）\"")
                && book.indexOf("\"小红（手机联系人：小红）\"") < book.indexOf("\"未注册的联系人\"")
                && book.indexOf("\"未注册的联系人\"") < book.indexOf("\"张三\""));
        assertTrue(screens.get(1), screens.get(1).contains("#address_book_nickname_txt \"小红\""));
        assertFalse(screens.get(2), screens.get(2).contains("#address_book_nickname_txt"));
    }

    /** With one contact the letter bar hides; once a friend joins the list it shows again. */
    @Test
    public void theLetterBarShowsAgainWhenASecondContactJoins() throws Exception {
        startPeer();
        List<String> screens = jobs.run(AccountJobsTest.SIGN_UP, Arrays.asList("click tab_contacts_txt", "show",
                "click add_user_layout", "wait 2", "click android:id/button3", "type search_key_txt 13800000002",
                "click search_btn", "wait 3", "click btn_item_display", "type add_user_tips_txt hi",
                "click add_user_cfm_btn", "wait 6", "back", "item contacts_list 2", "show"));

        assertFalse(screens.get(0), screens.get(0).contains("#sidebar_view"));
        assertTrue(screens.get(1), screens.get(1).contains("#contact_name_txt \"小红") && screens.get(1).contains("#sidebar_view"));
    }
}
