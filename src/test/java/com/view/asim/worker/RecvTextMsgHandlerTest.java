package com.view.asim.worker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.view.asim.comm.ApplicationContext;
import com.view.asim.db.DataBaseHelper;
import com.view.asim.manager.AppConfigManager;
import com.view.asim.manager.MessageManager;
import com.view.asim.manager.SessionManager;
import com.view.asim.model.ChatMessage;

import org.jivesoftware.smack.packet.Message;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** An incoming single-chat text packet, as the core service hands it to RecvTextMsgHandler, ends up stored. */
@RunWith(RobolectricTestRunner.class)
public class RecvTextMsgHandlerTest {

    @Before
    public void setUp() {
        ApplicationContext.getInstance().init(RuntimeEnvironment.getApplication());
        AppConfigManager.getInstance().setUsername("alice");
        DataBaseHelper helper = DataBaseHelper.getInstance(null, DataBaseHelper.DB_VERSION);
        MessageManager.getInstance().init(helper);
        SessionManager.getInstance().init(helper);
    }

    @After
    public void tearDown() {
        DataBaseHelper.destroy();
    }

    @Test
    public void storesIncomingTextMessage() {
        Message packet = new Message("alice@host", Message.Type.chat);
        packet.setFrom("bob@host/phone");
        packet.setPacketID("u-1");
        packet.setBody("hello alice");
        packet.setProperty("message.prop.type", "message.prop.type.chat");
        packet.setProperty("message.prop.im.msgtype", "text");
        packet.setProperty("message.prop.id", "u-1");
        packet.setProperty("message.prop.with", "alice@host");
        packet.setProperty("message.prop.time", "2024-05-01 10:00:00");
        packet.setProperty("message.prop.timestamp", "1714528800000");
        packet.setProperty("message.prop.destroy", "never_burn");
        packet.setProperty("message.prop.chattype", "single");
        packet.setProperty("message.prop.security", "plain");

        final ChatMessage[] received = new ChatMessage[1];
        // the service's listener stores the parsed message and keeps its row id
        new RecvTextMsgHandler(RuntimeEnvironment.getApplication(), packet, new MessageRecvResultListener() {
            @Override
            public void onRecvResult(ChatMessage m) {
                m.setId("" + MessageManager.getInstance().saveIMMessageWithoutSession(m));
                received[0] = m;
            }
        }).execute();

        assertNotNull(received[0]);
        assertTrue(Long.parseLong(received[0].getId()) > 0);
        ChatMessage stored = MessageManager.getInstance().getOneMessageByUniqueId("u-1");
        assertNotNull(stored);
        assertEquals("hello alice", stored.getContent());
        assertEquals("bob@host", stored.getWith());
        assertEquals("recv_message", stored.getDir());
        assertEquals("text", stored.getType());
        assertEquals("single", stored.getChatType());
    }
}
