package com.view.asim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.WindowManager;

import com.asim.protobuf.Akeychat;
import com.view.asim.activity.MainActivity;
import com.view.asim.activity.im.ChatActivity;
import com.view.asim.activity.im.ChatImagePreviewActivity;
import com.view.asim.activity.im.ImagePreviewActivity;
import com.view.asim.activity.im.NewUnStableChatActivity;
import com.view.asim.manager.AKeyManager;
import com.view.asim.manager.AppConfigManager;
import com.view.asim.manager.MessageManager;
import com.view.asim.manager.NewUnStableChatManager;
import com.view.asim.manager.XmppConnectionManager;
import com.view.asim.model.Attachment;
import com.view.asim.model.ChangedMessageSyncIQ;
import com.view.asim.model.ChatMessage;
import com.view.asim.model.GetUploadTokenIQ;
import com.view.asim.model.PullSessionMessage;
import com.view.asim.model.SessionExtension;
import com.view.asim.model.SubscribeExtension;
import com.view.asim.model.UserPublicInfoExtension;
import com.view.asim.qiniu.auth.JSONObjectRet;
import com.view.asim.qiniu.io.IO;
import com.view.asim.qiniu.io.PutExtra;
import com.view.asim.utils.DateUtil;
import com.view.asim.utils.FileUtil;
import com.view.asim.utils.HttpURLTools;
import com.view.asim.utils.MD5;
import com.view.asim.utils.StringUtil;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.RosterEntryRequest;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The jobs of sessions, single chat and files between two users against the server stand-in in this
 * JVM: 小明 (13800000001) works the app through the runner, as in AccountJobsTest, in security mode
 * (which his bound key opens, see the ABKey jobs); 小红 (13800000002) is a second client of the same
 * server made of the app's parts (its sign-up request, log-in mechanism, IQ classes and qiniu client),
 * whose messages carry the properties that the app's send handlers set. She asks him to be friends
 * once he has signed up; he accepts her request in 新的朋友.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppStart.HostInstrumentation.class, AppStart.HostMediaRecorder.class, AppStart.HostCamera.class,
        AppStart.HostMedia.class, AppStart.HostThumbnails.class, AppStart.HostMediaReader.class})
public class ChatJobsTest {
    private static final String PEER = "u13800000002";
    private static final String PEER_JID = PEER + "@server.example";
    private static final String ME_JID = "u13800000001@server.example";
    private static final String REGISTER = "https://app.server.example:8443/app/register_user";
    /** His acceptance of her friend request. */
    private static final List<String> FRIENDS = Arrays.asList("wait 6", "click tab_contacts_txt",
            "click user_notify_layout", "wait 2", "click accept_btn", "wait 6", "back");

    @Rule
    public final TemporaryFolder dir = new TemporaryFolder();
    private final AccountJobsTest jobs = new AccountJobsTest();
    private XMPPConnection peer;
    /** The chat and control messages that reached 小红 from him, and her chat messages by id. */
    private final List<Message> got = new CopyOnWriteArrayList<Message>();
    private final List<String> sent = new CopyOnWriteArrayList<String>();

    @Before
    public void startServer() throws Exception {
        jobs.startServer();
        AKeyManager.getInstance().setSecMode(AKeyManager.MODE_RUNNING_LICENSE_SWITCH_ON);
    }

    @After
    public void stopServer() {
        AKeyManager.getInstance().setSecMode(AKeyManager.MODE_STOP);
        jobs.stopServer(); // first: its end ends her stream, which Smack's disconnect may wait for
        if (peer != null) {
            peer.disconnect();
        }
    }

    /**
     * 小红 signs up and logs in; once he has signed up she asks to be friends; once they are, she does
     * what is given (on a thread of hers), a few seconds later. She acknowledges each chat message of
     * his as the app does (received, then read, and a burn message burnt), and confirms his recalls.
     */
    private void startPeer(final Peer whenFriends) throws Exception {
        XmppConnectionManager.getInstance(); // the app's log-in mechanism and parsers
        String reqid = new org.json.JSONObject(new String(HttpURLTools.getBytesFromHttpsUrl(REGISTER + "?username=" + PEER,
                5000), "UTF-8")).getString("reqid");
        Matcher code = Pattern.compile("SMS to 13800000002: (\\d+)").matcher(jobs.consoleText());
        assertTrue(code.find());
        HttpURLTools.sendHttpsPost(REGISTER, "reqid=" + reqid + "&name=" + PEER
                + "&password=secret2&nickname=小红&sex=Female&passcode=" + MD5.MD5Encode(code.group(1)));
        ConnectionConfiguration config = new ConnectionConfiguration("xmpp.server.example", 5222, "server.example");
        config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
        peer = new XMPPConnection(config);
        peer.connect();
        peer.login(PEER, "secret2", "peer");
        peer.addPacketListener(packet -> {
            Message m = (Message) packet;
            if (!ME_JID.equals(StringUtil.getJidByName(m.getFrom()))) {
                return; // her own, as the server gives them back with their seq nos
            } else if ("message.prop.type.chat".equals(m.getProperty("message.prop.type"))) {
                got.add(m);
                peer.sendPacket(control(m.getPacketID(), "recv_receipts"));
                peer.sendPacket(control(m.getPacketID(), "read_receipts"));
                if ("burn_after_read".equals(m.getProperty("message.prop.destroy"))) {
                    Message burnt = control(m.getPacketID(), "destroy_receipts");
                    burnt.setProperty("message.prop.id", m.getPacketID()); // as MessageDestroyReceiptsHandler
                    peer.sendPacket(burnt);
                }
            } else if (m.getProperty("message.prop.ctrl.msgtype") != null) {
                got.add(m);
                if ("remote_destroy".equals(m.getProperty("message.prop.ctrl.msgtype"))) {
                    peer.sendPacket(control(m.getBody(), "remote_destroy_receipts")); // as SendOneMsgDestroyReceiptsHandler
                } else if ("jid_remote_destroy".equals(m.getProperty("message.prop.ctrl.msgtype"))) {
                    // as SendBulkDestroyReceiptHandler: the ids that her app destroyed, its own tips message's first
                    Message destroyed = control("{\"destroy_msgs_id_list_key\":[\"" + StringUtil.genCtrlMessageUniqueId(null)
                            + "\",\"" + String.join("\",\"", ids("image")) + "\"]}", "bulk_remote_destroy_receipts");
                    destroyed.setTo("u13800000001@remotedestroy.server.example");
                    destroyed.setProperty("message.prop.to", m.getFrom().split("/")[1]);
                    peer.sendPacket(destroyed);
                }
            }
        }, new PacketTypeFilter(Message.class));
        peer.addPacketListener(packet -> {
            Presence presence = (Presence) packet;
            if (presence.getType() == Presence.Type.subscribe) {
                Presence subscribed = new Presence(Presence.Type.subscribed);
                subscribed.setTo(ME_JID);
                peer.sendPacket(subscribed);
            } else if (presence.getExtension("x", SubscribeExtension.NAME_SPACE) != null) {
                new Thread(() -> {
                    try {
                        Thread.sleep(3000); // she reads that he accepted
                        whenFriends.act();
                    } catch (Exception e) {
                        throw new IllegalStateException(e);
                    }
                }).start();
            }
        }, new PacketTypeFilter(Presence.class));
        peer.sendPacket(new Presence(Presence.Type.available));
        new Thread(() -> {
            try {
                while (!jobs.consoleText().contains("signed up: u13800000001")) {
                    Thread.sleep(200);
                }
                Thread.sleep(8000); // he is logged in
                RosterEntryRequest.createEntry(peer, ME_JID, null, null, "我是小红");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }).start();
    }

    private interface Peer {
        void act() throws Exception;
    }

    /** Her text message, as SendTextMsgHandler sends a plain one. */
    private Message text(String body) {
        Message m = message(StringUtil.genCtrlMessageUniqueId(null), "message.prop.type.chat");
        m.setProperty("message.prop.destroy", "never_burn");
        m.setProperty("message.prop.chattype", "single");
        m.setProperty("message.prop.security", "plain");
        m.setProperty("message.prop.im.msgtype", "text");
        m.setBody(body);
        sent.add(m.getPacketID());
        return m;
    }

    /** Her control message about one of his messages (a receipt), as the app's receipt handlers send it. */
    private Message control(String id, String type) {
        Message m = message(StringUtil.genCtrlMessageUniqueId(null), "message.prop.type.ctrl");
        m.setProperty("message.prop.ctrl.msgtype", type);
        m.setBody(id);
        return m;
    }

    /**
     * Her file message (image, file, …) as SendFileMsgHandler sends a plain one: the file uploaded through
     * the app's qiniu client with a token of her uploadtoken request, and for an image its thumbnail too.
     */
    private Message attachment(String type, File file, File thumb) throws Exception {
        Attachment att = upload(file);
        att.setSrcUri(file.getAbsolutePath());
        if (thumb != null) {
            Attachment t = upload(thumb);
            att.setThumbKey(t.getKey());
            att.setThumbSize(t.getSize());
        }
        Message m = message(StringUtil.genCtrlMessageUniqueId(null), "message.prop.type.ctrl");
        m.setProperty("message.prop.ctrl.msgtype", type);
        m.setProperty("message.prop.destroy", "never_burn");
        m.setProperty("message.prop.chattype", "single");
        m.setProperty("message.prop.security", "plain");
        m.setBody(att.dumps());
        return m;
    }

    private Attachment upload(File file) throws Exception {
        GetUploadTokenIQ ask = new GetUploadTokenIQ(3600000L, "bucket");
        PacketCollector answer = peer.createPacketCollector(new PacketIDFilter(ask.getPacketID()));
        peer.sendPacket(ask);
        String token = ((GetUploadTokenIQ) answer.nextResult(5000)).getmResponse().getToken();
        answer.cancel();
        final BlockingQueue<Object> done = new ArrayBlockingQueue<Object>(1);
        IO.putFile(RuntimeEnvironment.getApplication(), token, PEER + "_" + file.getName(), Uri.fromFile(file), new PutExtra(),
                new JSONObjectRet() {
                    @Override
                    public void onSuccess(JSONObject obj) {
                        done.add(obj);
                    }

                    @Override
                    public void onFailure(Exception e) {
                        done.add(e);
                    }
                });
        return Attachment.loads((JSONObject) done.poll(10, TimeUnit.SECONDS));
    }

    private Message message(String id, String type) {
        Message m = new Message(ME_JID, Message.Type.chat);
        m.setPacketID(id);
        m.setProperty("message.prop.id", id);
        m.setProperty("message.prop.type", type);
        m.setProperty("message.prop.time", DateUtil.getCurDateStr());
        m.setProperty("message.prop.timestamp", "" + DateUtil.getRightTime());
        m.setProperty("message.prop.with", ME_JID);
        return m;
    }

    /** The sessions that the server has for the user of the connection: its answer to an empty changedmessagesync. */
    private static List<Akeychat.ChatSessionInfo> sessions(XMPPConnection connection) {
        ChangedMessageSyncIQ request = new ChangedMessageSyncIQ(new ConcurrentHashMap<String, SessionExtension>());
        PacketCollector answer = connection.createPacketCollector(new PacketIDFilter(request.getPacketID()));
        connection.sendPacket(request);
        ChangedMessageSyncIQ result = (ChangedMessageSyncIQ) answer.nextResult(5000);
        answer.cancel();
        assertEquals(IQ.Type.RESULT, result.getType());
        return result.getmMessageSyncResponse() == null ? new ArrayList<Akeychat.ChatSessionInfo>()
                : result.getmMessageSyncResponse().getAddedSessionListList();
    }

    /** The bodies of their chat's messages that the server keeps for the user of the connection (sessionmessage). */
    private static String history(XMPPConnection connection) {
        PullSessionMessage request = new PullSessionMessage("u13800000001_u13800000002", 1, 20);
        PacketCollector answer = connection.createPacketCollector(new PacketIDFilter(request.getPacketID()));
        connection.sendPacket(request);
        PullSessionMessage result = (PullSessionMessage) answer.nextResult(5000);
        answer.cancel();
        StringBuilder bodies = new StringBuilder();
        for (Akeychat.IMMessage m : result.getmResponse() == null ? new ArrayList<Akeychat.IMMessage>() // none: an empty answer
                : result.getmResponse().getMsgsList()) {
            bodies.append(m.getContent().replaceAll("(?s).*<body>(.*)</body>.*", "$1"));
        }
        return bodies.toString();
    }

    /** A photo of that size (JPEG), a recording, a document: files of this machine. */
    private File photo(String name, int width, int height) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.ORANGE);
        g.fillOval(0, 0, width, height);
        g.dispose();
        File file = dir.newFile(name);
        ImageIO.write(image, "jpg", file);
        return file;
    }

    private File data(String name, String content) throws Exception {
        File file = dir.newFile(name);
        Files.write(file.toPath(), content.getBytes("UTF-8"));
        return file;
    }

    /** The attachment of his message of that type that reached her: the file that its key names on the file host. */
    private byte[] download(String type) throws Exception {
        return download(type, 0);
    }

    private byte[] download(String type, int index) throws Exception {
        try (InputStream in = new URL(FileUtil.getDownloadUrlByKey(Attachment.loads(bodies(type).get(index)).getKey())).openStream()) {
            return in.readAllBytes();
        }
    }

    /** The bodies, or with ids the ids, of the messages of that type (or control type) that reached her. */
    private List<String> bodies(String type) {
        return of(type, false);
    }

    private List<String> ids(String type) {
        return of(type, true);
    }

    private List<String> of(String type, boolean ids) {
        List<String> list = new ArrayList<String>();
        for (Message m : got) {
            if (type.equals(m.getProperty("message.prop.ctrl.msgtype")) || type.equals(m.getProperty("message.prop.type"))) {
                list.add(ids ? m.getPacketID() : m.getBody());
            }
        }
        return list;
    }

    @Test
    public void withShowReceiptsOffAMessageThatSheReadShowsNoReceipt() throws Exception {
        startPeer(() -> { });
        List<String> screens = jobs.run(AccountJobsTest.SIGN_UP, FRIENDS, Arrays.asList("click tab_me_txt",
                "click start_settings_txt", "click privacy_settings_txt", "check show_recepits_toggle_btn", "wait 3", "back",
                "back", "click tab_contacts_txt", "item contacts_list 2", "item contacts_list 3", "wait 2", "click send_msg_btn",
                "wait 2", "type chat_content 你好", "click chat_normal_sendbtn", "wait 5", "show"));

        assertEquals("peer_read", MessageManager.getInstance().getOneMessageByUniqueId(ids("message.prop.type.chat").get(0))
                .getReadStatus());
        assertTrue(screens.get(0), screens.get(0).contains("#msg_text_txt \"你好\"") && !screens.get(0).contains("#msg_receipt_txt"));
    }

    @Test
    public void theSessionsUnreadCountMarkReadHistoryTextAndEmojiBothWaysAndTheirReceipts() throws Exception {
        startPeer(() -> {
            peer.sendPacket(text("你好，我是小红"));
            Thread.sleep(1000);
            peer.sendPacket(text("👍"));
        });
        List<String> screens = jobs.run(AccountJobsTest.SIGN_UP, FRIENDS, Arrays.asList("click tab_message_txt", "wait 3",
                "show", "long message_thread_list 2", "click all_msg_read_btn", "wait 2", "show",
                "item message_thread_list 2", "wait 3", "show", "type chat_content 收到", "click chat_normal_sendbtn",
                "click chat_emoji_btn", "item face_grid 0", "click chat_normal_sendbtn", "wait 5", "show", "back", "back", "wait 1",
                "click search_txt", "type global_search_input 小红", "enter", "wait 3", "show", "back", "click tab_contacts_txt",
                "item contacts_list 2", "item contacts_list 3", "wait 2", "click voice_call_btn", "wait 1", "click hangup_btn",
                "wait 3", "back", "click tab_calllogs_txt", "wait 1", "click search_txt", "type global_search_input 小红", "enter",
                "wait 3", "item search_result_list 1", "wait 2", "show", "back", "wait 1", "show"));

        // her two messages came while he was on the contacts: the session shows the last and counts them with
        // the tip that she is his friend
        assertTrue(screens.get(0), screens.get(0).contains("#contact_name_txt \"小红\"")
                && screens.get(0).contains("#msg_content_txt \"👍\"") && screens.get(0).contains("#unread_msg_count_txt \"3\""));
        assertFalse(screens.get(1), screens.get(1).contains("#unread_msg_count_txt"));
        AccountJobsTest.assertScreen(ChatActivity.class, screens.get(2));
        assertTrue(screens.get(2), screens.get(2).contains("#msg_text_txt \"你好，我是小红\"")
                && screens.get(2).contains("#msg_text_txt \"👍\""));
        assertTrue(screens.get(3), screens.get(3).contains("#msg_text_txt \"收到\"") && screens.get(3).contains("#msg_text_txt \"😀\""));
        // his sent messages show that she has read them
        assertTrue(screens.get(3), screens.get(3).contains("#msg_receipt_txt \"已读\""));
        // she got his text and emoji, and his receipts of hers (received, read)
        assertEquals(Arrays.asList("收到", "😀"), bodies("message.prop.type.chat"));
        assertEquals(sent, bodies("recv_receipts"));
        assertEquals(sent, bodies("read_receipts"));
        // his messages: sent (the server's seq nos 3 and 4), then received and read by her
        ChatMessage reply = MessageManager.getInstance().getOneMessageByUniqueId(ids("message.prop.type.chat").get(0));
        assertEquals("success 3 peer_read", reply.getStatus() + " " + reply.getmSeqNO() + " " + reply.getReadStatus());
        // the server: read up to her messages for him, his two unread for her
        Akeychat.ChatSessionInfo mine = sessions(XmppConnectionManager.getInstance().getConnection()).get(0);
        Akeychat.ChatSessionInfo hers = sessions(peer).get(0);
        assertEquals("u13800000001_u13800000002 " + PEER_JID + " 4 0", mine.getSessionId() + " " + mine.getPeername() + " "
                + mine.getLastMessageSeqNo() + " " + mine.getUnReadCount());
        assertEquals(ME_JID + " 4 2", hers.getPeername() + " " + hers.getLastMessageSeqNo() + " " + hers.getUnReadCount());
        // a search of the messages finds her chat
        assertTrue(screens.get(4), screens.get(4).contains("#search_category_title \"单聊记录\"")
                && screens.get(4).contains("#content \"小红:你好，我是小红\""));
        // his call to her, not answered, is found by a search of the call log, opens her calls and shows again
        assertTrue(screens.get(5), screens.get(5).contains("#contact_calllog_name_txt \"小红\""));
        assertTrue(screens.get(6), screens.get(6).contains("#display_name_txt \"小红\"") && screens.get(6).contains("#t1 \"1 条通话记录\""));
    }

    @Test
    public void anImageVoiceVideoFileAndCardGoAndHerImageAndFileOpen() throws Exception {
        final File hers = photo("hers.jpg", 400, 300);
        final File doc = data("notes.txt", "小红的笔记");
        File photo = photo("photo.jpg", 640, 480);
        File voice = data("voice.amr", "#!AMR a second of his voice");
        File clip = data("clip.mp4", "a second of video");
        File report = data("report.txt", "小明的报告");
        File shared = data("shared.pdf", "别的应用分享的");
        startPeer(() -> {
            peer.sendPacket(attachment("image", hers, photo("hers_thumb.jpg", 200, 150)));
            peer.sendPacket(attachment("file", doc, null));
        });
        List<String> screens = jobs.run(AccountJobsTest.SIGN_UP, FRIENDS, Arrays.asList("file " + hers,
                "file " + voice, "file " + clip, "file " + report, "click tab_message_txt", "wait 3",
                "item message_thread_list 2", "wait 3", "click msg_image_img", "wait 3", "show", "back",
                "click msg_file_layout", "wait 3", "show",
                "file " + photo, "wait 1", "click image_sml_btn", "wait 2", "click id_item_image", "click button_confirm", "wait 4",
                "click chat_voice_btn", "record voice.amr", "hold voice_record_img 3", "wait 3", "click chat_voice_btn",
                "camera photo.jpg", "record clip.mp4", "click video_sml_btn", "wait 1", "click record_btn", "wait 2",
                "click record_btn", "wait 4", "click chat_add_more_btn", "click ll_send_file_btn", "pick report.txt",
                "wait 4", "click chat_add_more_btn", "click ll_send_vcard_btn", "click select_a_user_or_group",
                "item contacts_list 0", "wait 4", "show", "click attach_manage_img", "wait 3", "show", "back",
                "file " + shared, "share shared.pdf application/pdf", "wait 2", "item recent_chat_list 0", "wait 4"));

        // her image opens in the viewer, her file is downloaded
        AccountJobsTest.assertScreen(ChatImagePreviewActivity.class, screens.get(0));
        assertTrue(screens.get(1), screens.get(1).contains("#msg_file_name_txt \"notes.txt\"")
                && screens.get(1).contains("#msg_file_state_txt \"已下载\""));
        // each of his reached her and its file is on the file host as he sent it
        assertEquals(640, ImageIO.read(new ByteArrayInputStream(download("image"))).getWidth());
        assertEquals("#!AMR a second of his voice", new String(download("audio"), "UTF-8"));
        assertEquals("a second of video", new String(download("video"), "UTF-8"));
        assertEquals("小明的报告", new String(download("file"), "UTF-8"));
        assertTrue(bodies("card").get(0), bodies("card").get(0).contains(PEER));
        assertTrue(jobs.consoleText(), jobs.consoleText().contains("file stored: u13800000001_"));
        assertTrue(screens.get(2), screens.get(2).contains("#msg_card_name_txt \"小红\""));
        // the attachments manager lists the chat's files
        assertTrue(screens.get(3), screens.get(3).contains("#file_name \"report.txt\"") && screens.get(3).contains("#file_name \"notes.txt\""));
        // a file that another app shares goes to the chat picked for it
        assertEquals("别的应用分享的", new String(download("file", 1), "UTF-8"));
    }

    /**
     * His file to her goes encrypted (his software key bound, hers in her profile), and the attachments
     * manager's search finds it by its name.
     */
    @Test
    public void anEncryptedFileIsFoundByItsNameInTheAttachmentsManager() throws Exception {
        File plan = data("plan.txt", "去杭州三天");
        startPeer(() -> {
        });
        // her key's binding in her profile: his app encrypts what it sends her
        ContactJobsTest.call(peer, new UserPublicInfoExtension(Akeychat.UserPublicSetRequest.newBuilder()
                .setBindingId("akey.sw_S1")));
        List<String> screens = jobs.run(AccountJobsTest.SIGN_UP, FRIENDS, Arrays.asList("click tab_me_txt",
                "click start_settings_txt", "click security_settings_txt", "wait 1", "item device_list 0",
                "click android:id/button1", "wait 6", "back", "back", "file " + plan, "click tab_message_txt", "wait 3",
                "item message_thread_list 2", "wait 3", "click chat_add_more_btn", "click ll_send_file_btn", "pick plan.txt",
                "wait 4", "click attach_manage_img", "wait 3", "type search_file_et plan", "wait 3", "show"));
        AKeyManager.getInstance().unbinding(StringUtil.getDefaultPasscode()); // the key stand-in keeps it for the JVM

        assertFalse(bodies("file").get(0), bodies("file").get(0).contains("plan"));
        assertTrue(screens.get(0), screens.get(0).contains("#file_name \"plan.txt\""));
    }

    @Test
    public void herTextIsCopiedForwardedAndDeletedHisIsRecalledAndTheSessionDeleted() throws Exception {
        startPeer(() -> peer.sendPacket(text("你好")));
        List<String> screens = jobs.run(AccountJobsTest.SIGN_UP, FRIENDS, Arrays.asList("click tab_message_txt", "wait 3",
                "item message_thread_list 2", "wait 3", "long msg_text_txt", "item material_dialog_content 1",
                "long msg_text_txt", "item material_dialog_content 2", "wait 2", "item recent_chat_list 1", "wait 4", "show",
                "back", "wait 1", "item message_thread_list 2", "wait 3", "long msg_text_txt", "item material_dialog_content 0",
                "type chat_content 收到", "click chat_normal_sendbtn", "wait 3", "show", "long msg_text_txt",
                "item material_dialog_content 3", "wait 3", "long msg_text_txt",
                "item material_dialog_content 3", "wait 4", "show", "back", "wait 1", "long message_thread_list 2",
                "click del_btn", "wait 3", "show"));

        // copied (a chat keeps the clipboard while it shows, and for the next); forwarded to his private cloud
        assertEquals("你好", RuntimeEnvironment.getApplication().getSharedPreferences("clip_board", Context.MODE_PRIVATE).getString("clip", ""));
        assertTrue(screens.get(0), screens.get(0).contains("\"这里是您的私有云，可以在多台设备之间传送文件和消息\"")
                && screens.get(0).contains("#msg_text_txt \"你好\""));
        // his reply quotes her text under her name
        assertTrue(screens.get(1), screens.get(1).contains("#msg_ref_txt \"小红: 你好\""));
        // her text deleted for him here and on the server; his recalled: gone from both sides once she confirms
        assertFalse(screens.get(2), screens.get(2).contains("#msg_text_txt"));
        assertEquals(ids("message.prop.type.chat"), bodies("remote_destroy"));
        assertEquals("", history(XmppConnectionManager.getInstance().getConnection()));
        assertTrue(history(peer).contains("你好") && !history(peer).contains("收到"));
        // the session deleted: gone from his list and from his sessions on the server
        assertFalse(screens.get(3), screens.get(3).contains("#contact_name_txt \"小红\""));
        assertFalse(sessions(XmppConnectionManager.getInstance().getConnection()).toString().contains("u13800000001_u13800000002"));
    }

    @Test
    public void burnAfterReadingBothWaysAntiScreenshotThenTheConversationIsDestroyed() throws Exception {
        final File shot = photo("shot.jpg", 300, 200);
        final List<Integer> previews = new CopyOnWriteArrayList<Integer>(); // the window flags of each image preview shown
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Shown() {
            @Override
            public void onActivityResumed(Activity activity) {
                if (activity instanceof ImagePreviewActivity) {
                    previews.add(activity.getWindow().getAttributes().flags);
                }
            }
        });
        startPeer(() -> {
            Message burn = text("看完就焚");
            burn.setProperty("message.prop.destroy", "burn_after_read");
            peer.sendPacket(burn);
            // an anti-screenshot image as SendFileMsgHandler sends one: the original under originKey, key the thumbnail's
            Message image = attachment("image", shot, photo("shot_thumb.jpg", 150, 100));
            Attachment att = Attachment.loads(image.getBody());
            att.setAntiShot(1);
            att.setOriginKey(att.getKey());
            att.setOriginSize(att.getSize());
            att.setKey(att.getThumbKey());
            image.setBody(null); // else Smack keeps the first body too, and which one she sends first is left to chance
            image.setBody(att.dumps());
            image.setProperty("message.prop.destroy", "burn_after_read");
            peer.sendPacket(image);
            sent.add(image.getPacketID());
            peer.sendPacket(text("留着"));
        });
        List<String> screens = jobs.run(AccountJobsTest.SIGN_UP, FRIENDS, Arrays.asList("click tab_message_txt", "wait 3",
                "item message_thread_list 2", "wait 3", "show", "click msg_burn_txt", "wait 2", "show", "back", "wait 2",
                "click msg_burn_txt", "wait 2", "show", "back", "wait 2", "show", "click destroy_btn", "click burn_image",
                "wait 1", "type chat_content 阅后即焚", "click chat_normal_sendbtn", "wait 5", "show", "click destroy_btn",
                "click destroy_btn", "click no_shot_image", "wait 1", "type chat_content 防截屏", "click chat_normal_sendbtn",
                "wait 2", "click noshot_send", "wait 5", "show", "back", "wait 1", "long message_thread_list 2",
                "click del_session_all_msg_btn", "wait 4", "show", "item message_thread_list 2", "wait 3", "show"));

        // hers show as burn blocks, open once in their viewers and are burnt on closing: she gets the burn receipts
        assertTrue(screens.get(0), screens.get(0).contains("#msg_burn_txt \"[阅后即焚消息] 点击查看\"")
                && screens.get(0).contains("#msg_burn_txt \"[防截屏图片] 点击查看\"") && !screens.get(0).contains("看完就焚"));
        assertTrue(screens.get(1), screens.get(1).contains("#burn_content_txt \"看完就焚\""));
        AccountJobsTest.assertScreen(ImagePreviewActivity.class, screens.get(2));
        assertEquals(WindowManager.LayoutParams.FLAG_SECURE, previews.get(0) & WindowManager.LayoutParams.FLAG_SECURE);
        assertTrue(screens.get(3), !screens.get(3).contains("#msg_burn_txt") && screens.get(3).contains("#msg_text_txt \"留着\""));
        assertEquals(sent.subList(0, 2), bodies("destroy_receipts"));
        // his reached her as a burn message and went from his chat once she burnt it
        Message burn = got.stream().filter(m -> "阅后即焚".equals(m.getBody())).findFirst().get();
        assertEquals("burn_after_read", burn.getProperty("message.prop.destroy"));
        assertFalse(screens.get(4), screens.get(4).contains("阅后即焚\""));
        // anti-screenshot: his text goes as a protected image, shown to him as a block
        assertEquals(1, Attachment.loads(bodies("image").get(0)).getAntiShot());
        assertTrue(screens.get(5), screens.get(5).contains("#msg_burn_txt \"[防截屏图片] 点击查看\""));
        // the conversation destroyed: she is told, his session shows her last once she has destroyed his, and neither has
        // its messages, here or on the server
        assertEquals(Arrays.asList(ME_JID), bodies("jid_remote_destroy"));
        assertTrue(screens.get(6), screens.get(6).contains("#msg_content_txt \"留着\""));
        assertFalse(screens.get(7), screens.get(7).contains("#msg_text_txt"));
        assertEquals("", history(XmppConnectionManager.getInstance().getConnection()) + history(peer));
    }

    /**
     * The ephemeral chat: his invitation rings at hers, she refuses it once (as UnStableInCallScreen's
     * reject_btn sends), accepts the next (accept_btn), a text goes each way in NewUnStableChatActivity,
     * and he ends it: she is told.
     */
    @Test
    public void anEphemeralChatIsRefusedOnceThenAcceptedTextsGoBothWaysAndHeEndsIt() throws Exception {
        final List<String> calls = new CopyOnWriteArrayList<String>();
        startPeer(() -> {
        });
        // her app's version: the app invites only a friend whose app knows the ephemeral chat
        ContactJobsTest.call(peer, new UserPublicInfoExtension(Akeychat.UserPublicSetRequest.newBuilder()
                .setAppPlt(Akeychat.AppPlt.Android).setAppVer(AppConfigManager.getInstance().getVersion())));
        peer.addPacketListener(packet -> {
            Message m = (Message) packet;
            String type = (String) m.getProperty("message.prop.sys.msgtype");
            if (!ME_JID.equals(StringUtil.getJidByName(m.getFrom()))) {
                return; // her own
            } else if ("unstable".equals(m.getProperty("message.prop.chattype"))
                    && "message.prop.type.chat".equals(m.getProperty("message.prop.type"))) {
                Message text = text("我也在");
                text.setProperty("message.prop.chattype", "unstable");
                text.setProperty("message.prop.unstablechatowner", ME_JID);
                text.setProperty("message.prop.unstable.sessionid", m.getProperty("message.prop.unstable.sessionid"));
                peer.sendPacket(text);
                return;
            } else if (type == null) {
                return;
            }
            calls.add(type);
            if ("launch_unstablechat_in".equals(type)) {
                peer.sendPacket(call(m.getBody(), "launch_unstablechat_ring"));
                new Thread(() -> {
                    try {
                        Thread.sleep(3000); // it rings
                    } catch (InterruptedException e) {
                        return;
                    }
                    if (calls.indexOf(type) == calls.lastIndexOf(type)) {
                        peer.sendPacket(call(m.getBody(), "launch_unstablechat_cancle"));
                    } else {
                        peer.sendPacket(call(m.getBody(), "launch_unstablechat_accept"));
                        peer.sendPacket(call(m.getBody(), "unstablechat_heart"));
                    }
                }).start();
            } else if ("unstablechat_heart".equals(type)) {
                peer.sendPacket(call(m.getBody(), type));
            }
        }, new PacketTypeFilter(Message.class));
        List<String> invite = Arrays.asList("click main_more_btn", "wait 1", "click tabs_txt", "wait 2", "item contacts_list 0",
                "wait 1", "show", "wait 7", "show");
        List<String> screens = jobs.run(AccountJobsTest.SIGN_UP, FRIENDS, invite, invite, Arrays.asList("type chat_content 在吗",
                "click chat_normal_sendbtn", "wait 5", "show", "click chat_close", "click android:id/button1", "wait 4", "show"));

        // while it rings his notification says he is inviting her
        assertTrue(screens.get(0), screens.get(0).contains("[notification] 小红: 正在邀请 小红阅后即焚会话"));
        // refused: no chat; the next is accepted and the chat opens with its timer
        AccountJobsTest.assertScreen(MainActivity.class, screens.get(1));
        AccountJobsTest.assertScreen(NewUnStableChatActivity.class, screens.get(3));
        assertTrue(screens.get(3), screens.get(3).contains("#timer_show_text \"阅后即焚时间：15s\""));
        assertEquals(Arrays.asList("launch_unstablechat_in", "launch_unstablechat_in"), calls.subList(0, 2));
        // his text reached her as an ephemeral one, hers shows to him
        assertEquals(Arrays.asList("在吗"), bodies("message.prop.type.chat"));
        assertTrue(screens.get(4), screens.get(4).contains("#msg_text_txt \"在吗\"")
                && screens.get(4).contains("#msg_text_txt \"我也在\""));
        // he ends it: she is told, and he is back on the main screen
        assertEquals("destroy_unstatblechat_in", calls.get(calls.size() - 1));
        AccountJobsTest.assertScreen(MainActivity.class, screens.get(5));
    }

    /** Told when an activity of the app shows. */
    private abstract static class Shown implements Application.ActivityLifecycleCallbacks {
        public void onActivityCreated(Activity activity, Bundle state) {}
        public void onActivityStarted(Activity activity) {}
        public void onActivityPaused(Activity activity) {}
        public void onActivityStopped(Activity activity) {}
        public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
        public void onActivityDestroyed(Activity activity) {}
    }

    /** Her control message of the ephemeral chat (its call id as the body), as getUnStableChatCtrlMessage makes it. */
    private Message call(String id, String type) {
        Message m = new Message(ME_JID, Message.Type.normal);
        m.setBody(id);
        m.setProperty("message.prop.type", "message.prop.type.sys");
        m.setProperty("message.prop.sys.msgtype", type);
        m.setProperty("message.prop.time", DateUtil.getFullDate(DateUtil.getRightTime()));
        return m;
    }

    /** The attachments manager's loading footer is a row too: a tap on it leaves the list as it is. */
    @Test
    public void aTapOnTheAttachmentsManagersFooterKeepsItsList() throws Exception {
        File plan = data("plan.txt", "去杭州三天");
        startPeer(() -> {
        });
        List<String> screens = jobs.run(AccountJobsTest.SIGN_UP, FRIENDS, Arrays.asList("file " + plan,
                "click tab_message_txt", "wait 3", "item message_thread_list 2", "wait 3", "click chat_add_more_btn",
                "click ll_send_file_btn", "pick plan.txt", "wait 4", "click attach_manage_img", "wait 3",
                "item file_listview 1", "wait 1", "show"));
        assertTrue(screens.get(0), screens.get(0).contains("#file_name \"plan.txt\""));
    }

    @Test
    public void aNewSearchWithinThePrivateCloudsMessagesIsTitledWithIt() throws Exception {
        List<String> screens = jobs.run(AccountJobsTest.SIGN_UP, Arrays.asList("click tab_message_txt", "wait 2",
                "item message_thread_list 1", "wait 2", "type chat_content 笔记一", "click chat_normal_sendbtn", "wait 2",
                "type chat_content 笔记二", "click chat_normal_sendbtn", "wait 3", "back", "wait 1", "click search_txt",
                "type global_search_input 笔记", "enter", "wait 3", "item search_result_list 1", "wait 2",
                "type global_search_input 笔记", "enter", "wait 3", "show"));

        assertTrue(screens.get(0), screens.get(0).contains("#search_category_title \"私有云的消息\""));
    }

    @Test
    public void anEphemeralChatListsItsElevenMessagesInTheOrderTheyCame() {
        NewUnStableChatManager chat = NewUnStableChatManager.getIntance();
        chat.deleteAllUnstableMessage();
        for (int i = 0; i < 11; i++) {
            ChatMessage m = new ChatMessage();
            m.setUniqueId("m" + i);
            chat.saveUnstableMessage(m);
        }
        List<String> order = new ArrayList<String>();
        for (ChatMessage m : chat.getUnStableMessageList(PEER_JID)) {
            order.add(m.getUniqueId());
        }
        chat.deleteAllUnstableMessage();

        assertEquals(Arrays.asList("m0", "m1", "m2", "m3", "m4", "m5", "m6", "m7", "m8", "m9", "m10"), order);
    }
}
