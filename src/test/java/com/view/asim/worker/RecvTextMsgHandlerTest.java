/*
 * Feeds hand-built Smack chat packets through RecvTextMsgHandler under Robolectric and checks what
 * MessageManager stores. Before each test the app context is initialised, alice is set as the
 * signed-in user, and the message and session managers are bound to one DataBaseHelper, which is
 * destroyed after the test. receive() calls execute() and reads the listener's result right after
 * it returns, so each test relies on the listener having run by then. The tests cover a plain
 * text, an encrypted text read with and without a working key, and a remote destroy request that
 * spans several pages of stored messages.
 */
package com.view.asim.worker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.view.asim.comm.ApplicationContext;
import com.view.asim.db.DataBaseHelper;
import com.view.asim.manager.AKeyManager;
import com.view.asim.manager.AppConfigManager;
import com.view.asim.manager.ContacterManager;
import com.view.asim.manager.MessageManager;
import com.view.asim.manager.SessionManager;
import com.view.asim.model.ChatMessage;
import com.view.asim.model.User;
import com.view.asim.utils.StringUtil;

import org.jivesoftware.smack.packet.Message;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * An incoming single-chat text packet, as the core service hands it to RecvTextMsgHandler, ends up stored; a peer's
 * request to destroy the chat before a time removes it again.
 */
@RunWith(RobolectricTestRunner.class)
public class RecvTextMsgHandlerTest {

    @Before
    public void setUp() {
        ApplicationContext.getInstance().init(RuntimeEnvironment.getApplication());
        // alice is the local user; every packet goes to alice@host from bob@host.
        AppConfigManager.getInstance().setUsername("alice");
        // Both managers below are bound to this one helper instance.
        DataBaseHelper helper = DataBaseHelper.getInstance(null, DataBaseHelper.DB_VERSION);
        MessageManager.getInstance().init(helper);
        SessionManager.getInstance().init(helper);
    }

    @After
    public void tearDown() {
        // Destroys the shared helper that setUp obtained, once per test.
        DataBaseHelper.destroy();
    }

    private static Message packet(String id, String body) {
        Message packet = new Message("alice@host", Message.Type.chat);
        // The sender carries the resource /phone; storesIncomingTextMessage expects the stored
        // peer to be bob@host without it.
        packet.setFrom("bob@host/phone");
        packet.setPacketID(id);
        packet.setBody(body);
        // The message.prop.* properties carry type, message kind, id, peer, time, burn mode, chat
        // type and security; the tests change only id, timestamp, security and akey.
        packet.setProperty("message.prop.type", "message.prop.type.chat");
        packet.setProperty("message.prop.im.msgtype", "text");
        packet.setProperty("message.prop.id", id);
        packet.setProperty("message.prop.with", "alice@host");
        packet.setProperty("message.prop.time", "2024-05-01 10:00:00");
        // Epoch milliseconds as a string; the destroy test overrides it on each packet.
        packet.setProperty("message.prop.timestamp", "1714528800000");
        packet.setProperty("message.prop.destroy", "never_burn");
        packet.setProperty("message.prop.chattype", "single");
        packet.setProperty("message.prop.security", "plain");
        return packet;
    }

    /** Hands the packet to the handler as the core service does; its listener stores the message. */
    private static ChatMessage receive(Message packet) {
        // A one-slot array lets the anonymous listener pass its message out; it stays null if the
        // listener is never called.
        final ChatMessage[] received = new ChatMessage[1];
        new RecvTextMsgHandler(RuntimeEnvironment.getApplication(), packet, new MessageRecvResultListener() {
            @Override
            public void onRecvResult(ChatMessage m) {
                // Stores the message without a session and keeps the returned row id as its id,
                // which storesIncomingTextMessage checks is positive.
                m.setId("" + MessageManager.getInstance().saveIMMessageWithoutSession(m));
                received[0] = m;
            }
        }).execute();
        return received[0];
    }

    @Test
    public void storesIncomingTextMessage() {
        ChatMessage received = receive(packet("u-1", "hello alice"));

        assertNotNull(received);
        assertTrue(Long.parseLong(received.getId()) > 0);
        ChatMessage stored = MessageManager.getInstance().getOneMessageByUniqueId("u-1");
        assertNotNull(stored);
        assertEquals("hello alice", stored.getContent());
        assertEquals("bob@host", stored.getWith());
        assertEquals("recv_message", stored.getDir());
        assertEquals("text", stored.getType());
        assertEquals("single", stored.getChatType());
    }

    /** An encrypted text is read with the working key; with no key online it is kept raw and hidden. */
    @Test
    public void decryptsAnEncryptedTextWithTheWorkingKeyOnly() throws Exception {
        User bob = new User();
        bob.setName("bob");
        bob.setJID("bob@host");
        ContacterManager.getInstance().addOneUserIntoContacters(bob);
        AKeyManager keys = AKeyManager.getInstance();
        // Adds a default key and makes it the working key, used here by encryptData and on receipt
        // by the handler.
        keys.setWorkingAKey(keys.addDefaultASKey(false));
        // bob's side encrypts the text for alice as SendTextMsgHandler does
        String body = keys.encryptData(bob, "secret for alice");
        // Checks that the body is not plain: it must not contain the hex string of "secret".
        assertFalse(body.contains(StringUtil.getHexString("secret".getBytes())));

        Message packet = packet("e-1", body);
        packet.setProperty("message.prop.security", "encryption");
        packet.setProperty("message.prop.akey", "akey.sw");
        ChatMessage read = receive(packet);
        // The same packet is resent as e-2 after the working key is cleared, so the second receive
        // stores a separate message.
        packet.setPacketID("e-2");
        packet.setProperty("message.prop.id", "e-2");
        keys.setWorkingAKey(null);
        ChatMessage raw = receive(packet);
        ContacterManager.getInstance().delUserIncontacters("bob@host");

        assertEquals("secret for alice", read.getContent());
        assertEquals("encryption", read.getSecurity());
        // With no working key, the body is kept exactly as received, marked raw_encryption with
        // status hide.
        assertEquals(body, raw.getContent());
        assertEquals("raw_encryption", raw.getSecurity());
        assertEquals("hide", raw.getStatus());
    }

    /** The peer asks, as the core service queues it, to destroy all before a time: more than one page of 50. */
    @Test
    public void aPeersDestroyRequestRemovesEveryEarlierMessageAcrossPagesAndKeepsLaterOnes() {
        long t0 = 1714528800000L;
        // Receives 121 packets: m-0 to m-119 stamped t0 to t0+119 s, then "later" at t0+200 s.
        for (int i = 0; i <= 120; i++) {
            Message packet = packet(i < 120 ? "m-" + i : "later", "text " + i);
            packet.setProperty("message.prop.timestamp", "" + (t0 + (i < 120 ? i : 200) * 1000L));
            receive(packet);
        }

        // The cutoff t0+120 s lies after every m-i and before "later"; the arguments are the peer
        // JID, its resource and the cutoff.
        new RecvRemoteDestroyMsgsByJidHandler("bob@host", "phone", "" + (t0 + 120 * 1000L)).execute();

        // Exactly one message with bob must remain; the 120 removed ones fill pages of 50, 50 and
        // 20.
        assertEquals(1, MessageManager.getInstance().getMsgCountByWithAndReadStatus("bob@host", null, "single"));
        assertNotNull(MessageManager.getInstance().getOneMessageByUniqueId("later"));
    }
}
