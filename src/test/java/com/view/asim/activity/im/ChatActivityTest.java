/*
 * Runs ChatActivity and BurnMsgViewActivity against the real message and session managers, for a
 * one-contact chat with "bob@host". setUp wires ApplicationContext, one database helper shared by
 * MessageManager and SessionManager, the user "alice" and the contact Bob. It also turns security
 * mode on and registers this instance on the default EventBus, where onEvent collects each message
 * the chat hands to the sender. tearDown undoes these global settings. The cases store received
 * messages through storeMessage, open a screen, and compare what its adapter shows with what the
 * database holds; the key cases also drive a working AKey, a binding and the PIN pad.
 */
package com.view.asim.activity.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.view.asim.R;
import com.view.asim.activity.settings.PasscodeActivity;
import com.view.asim.comm.ApplicationContext;
import com.view.asim.db.DataBaseHelper;
import com.view.asim.event.SendSingleTxtMessageEvent;
import com.view.asim.manager.AKeyManager;
import com.view.asim.manager.AppConfigManager;
import com.view.asim.manager.ContacterManager;
import com.view.asim.manager.MessageManager;
import com.view.asim.manager.SessionManager;
import com.view.asim.model.ChatMessage;
import com.view.asim.model.AKey;
import com.view.asim.model.ChatMessageItem;
import com.view.asim.model.User;
import com.view.asim.utils.StringUtil;

import de.greenrobot.event.EventBus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The single chat with a contact: its stored history, typing and sending a text, and burning a read message. */
@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {

    /**
     * The contact's JID: it is the chat's aim_user extra, and the with and from of every stored
     * message.
     */
    private static final String BOB = "bob@host";

    /**
     * Filled by onEvent in posting order; send reads the last entry.
     */
    private final List<ChatMessage> handedToSender = new ArrayList<ChatMessage>();

    @Before
    public void setUp() {
        ApplicationContext.getInstance().init(RuntimeEnvironment.getApplication());
        AppConfigManager.getInstance().setUsername("alice");
        // MessageManager and SessionManager get the same helper, so the screen reads what
        // storeMessage wrote.
        DataBaseHelper helper = DataBaseHelper.getInstance(null, DataBaseHelper.DB_VERSION);
        MessageManager.getInstance().init(helper);
        SessionManager.getInstance().init(helper);
        User bob = new User();
        bob.setName("bob");
        bob.setJID(BOB);
        bob.setNickName("Bob");
        // Bob joins the shared contact list here; tearDown removes him by the same JID.
        ContacterManager.getInstance().addOneUserIntoContacters(bob);
        // history is shown, and sending allowed, in security mode
        AKeyManager.getInstance().setSecMode(AKeyManager.MODE_RUNNING_LICENSE_SWITCH_ON);
        // From here until tearDown unregisters it, onEvent receives each SendSingleTxtMessageEvent
        // posted by the chat.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        // Each line resets a singleton setting made in setUp or by a test, since these singletons
        // outlive the test instance.
        AKeyManager.getInstance().setSecMode(AKeyManager.MODE_STOP);
        AKeyManager.getInstance().setWorkingAKey(null);
        ContacterManager.getInstance().getUserMe().setBindingID("");
        ContacterManager.getInstance().getUserMe().setPasscodeSwitch(false);
        ContacterManager.getInstance().delUserIncontacters(BOB);
        // Drops the shared DataBaseHelper once the manager settings are undone; setUp asks for it
        // again through getInstance.
        DataBaseHelper.destroy();
    }

    /** The core service's subscriber takes the message from here to the send worker. */
    public void onEvent(SendSingleTxtMessageEvent event) {
        handedToSender.add(event.mMsg);
    }

    /**
     * Stores a read, received, plain text message from Bob with the given burn policy and
     * millisecond timestamp; the returned message carries the row id that saveIMMessage gave back.
     */
    private ChatMessage storeMessage(String uniqueId, String content, String destroy, long timestamp) {
        ChatMessage m = new ChatMessage();
        m.setUniqueId(uniqueId);
        m.setStatus("success");
        m.setReadStatus("read");
        m.setContent(content);
        m.setWith(BOB);
        m.setFrom(BOB);
        m.setType("text");
        m.setDir("recv_message");
        m.setChatType("single");
        m.setSecurity("plain");
        m.setDestroy(destroy);
        m.setTimestamp("" + timestamp);
        m.setId("" + MessageManager.getInstance().saveIMMessage(m));
        return m;
    }

    @Test
    public void showsTheContactsHistoryAndStoresATypedTextAsSent() {
        // The two timestamps are 60 000 ms apart, which fixes the history order with "hi alice"
        // first.
        storeMessage("m1", "hi alice", "never_burn", 1714528800000L);
        storeMessage("m2", "are you there?", "never_burn", 1714528860000L);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class);
        intent.putExtra("message.prop.chattype", "single");
        intent.putExtra("aim_user", BOB);
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();

        assertEquals(Arrays.asList("hi alice", "are you there?"), shownContents(chat));

        ((EditText) chat.findViewById(R.id.chat_content)).setText("hello bob");
        chat.findViewById(R.id.chat_normal_sendbtn).performClick();

        // Finding the sent message by the unique id of the one posted on the bus shows the screen
        // both stored it and handed it over.
        ChatMessage stored = MessageManager.getInstance().getOneMessageByUniqueId(handedToSender.get(0).getUniqueId());
        assertNotNull(stored);
        assertEquals("hello bob", stored.getContent());
        assertEquals("send_message", stored.getDir());
        assertEquals("single", stored.getChatType());
        // stored as sent-pending: the send worker acknowledges it later
        assertEquals("inprogress", stored.getStatus());
        // Two stored messages plus the one just sent make 3.
        assertEquals(3, MessageManager.getInstance().querySingleMessageList(BOB, 0, 100).size());
        assertEquals(Arrays.asList("hi alice", "are you there?", "hello bob"), shownContents(chat));
        // The input box is emptied after a send.
        assertEquals("", ((EditText) chat.findViewById(R.id.chat_content)).getText().toString());
    }

    @Test
    public void aReadBurnAfterReadingMessageIsBurnedWhenItsViewerCloses() {
        ChatMessage burn = storeMessage("b1", "read me once", "burn_after_read", 1714528800000L);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BurnMsgViewActivity.class);
        // The viewer gets the whole message under this extra; the back click and the full
        // pause-stop-destroy run then close it as a user would.
        intent.putExtra("message.im.key", burn);
        ActivityController<BurnMsgViewActivity> viewer = Robolectric.buildActivity(BurnMsgViewActivity.class, intent).setup();
        assertEquals("read me once",
                ((TextView) viewer.get().findViewById(R.id.burn_content_txt)).getText().toString());
        // The message is still listed while its viewer is open.
        assertEquals(1, MessageManager.getInstance().querySingleMessageList(BOB, 0, 100).size());

        viewer.get().findViewById(R.id.title_back_btn).performClick();
        viewer.pause().stop().destroy();

        assertEquals("hide", MessageManager.getInstance().getOneMessageByUniqueId("b1").getStatus());
        // Once hidden, the message drops out of the contact's list, which held 1 before.
        assertEquals(0, MessageManager.getInstance().querySingleMessageList(BOB, 0, 100).size());
    }

    private ChatActivity openChat() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class);
        intent.putExtra("message.prop.chattype", "single");
        intent.putExtra("aim_user", BOB);
        return Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
    }

    /**
     * Returns the message that this click posted on the bus, the latest entry.
     */
    private ChatMessage send(ChatActivity chat, String text) {
        ((EditText) chat.findViewById(R.id.chat_content)).setText(text);
        chat.findViewById(R.id.chat_normal_sendbtn).performClick();
        return handedToSender.get(handedToSender.size() - 1);
    }

    /** In security mode a text goes encrypted, with the working key's type, only to a friend with a bound key. */
    @Test
    public void aTextIsEncryptedOnlyForABoundFriendInSecurityMode() {
        // The default AS key, made the working key, supplies the key type of encrypted messages.
        AKeyManager.getInstance().setWorkingAKey(AKeyManager.getInstance().addDefaultASKey(false));
        ChatActivity chat = openChat();

        // Bob has no binding id yet, so this text goes plain even with a working key.
        assertEquals("plain", send(chat, "no key yet").getSecurity());
        ContacterManager.getInstance().getUserIncontacters(BOB).setBindingID("akey.sw_S0123456789A");
        ChatMessage encrypted = send(chat, "now secret");
        assertEquals("encryption", encrypted.getSecurity());
        // The message carries the working key's type, here "akey.sw".
        assertEquals("akey.sw", encrypted.getAKeyType());
    }

    /** With the PIN switch on, the chat's key button opens the security mode for the key's PIN and not for another. */
    @Test
    public void securityModeOpensWithTheKeysPinOnly() throws Exception {
        AKeyManager keys = AKeyManager.getInstance();
        AKey key = keys.addDefaultASKey(false);
        keys.setWorkingAKey(key);
        key.setSerialNumber("S0123456789B");
        assertTrue(keys.binding(key.getName(), null));
        // The PIN is changed from StringUtil's default to "135790", the only value the pad should
        // accept below.
        assertTrue(keys.modifyPasscode(StringUtil.getDefaultPasscode(), "135790"));
        ContacterManager.getInstance().getUserMe().setBindingID(key.getName());
        ContacterManager.getInstance().getUserMe().setPasscodeSwitch(true);
        // Security mode starts stopped, so only the PIN check can turn it on.
        keys.setSecMode(AKeyManager.MODE_STOP);
        ChatActivity chat = openChat();

        try {
            enterPin(chat, "000000");
            assertFalse(AKeyManager.isSecurity());
            enterPin(chat, "135790");
            assertTrue(AKeyManager.isSecurity());
        } finally {
            // Unbinding takes the current PIN and runs in finally, so the binding does not outlast
            // a failed assertion.
            assertTrue(keys.unbinding("135790"));
        }
    }

    /** Taps the key button and enters the PIN on the pad it opens; waits for the check's toast. */
    private static void enterPin(ChatActivity chat, String pin) throws InterruptedException {
        // Cleared so the wait below stops only on this PIN's toast.
        ShadowToast.reset();
        chat.findViewById(R.id.aukey_online_img).performClick();
        ShadowActivity.IntentForResult pad = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(PasscodeActivity.class.getName(), pad.intent.getComponent().getClassName());
        // Hands the pad's result back as if the user had typed the PIN; the check's toast may come
        // later.
        shadowOf(chat).receiveResult(pad.intent, Activity.RESULT_OK, new Intent().putExtra("passcode", pin));
        // Waits at most 100 × 20 ms = 2 s, idling the main looper each round so work posted to it,
        // the toast included, can run.
        for (int i = 0; i < 100 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static List<String> shownContents(ChatActivity chat) {
        List<String> contents = new ArrayList<String>();
        // Adapter rows are ChatMessageItem; only those whose value is a ChatMessage are collected.
        for (int i = 0; i < chat.adapter.getCount(); i++) {
            Object value = ((ChatMessageItem) chat.adapter.getItem(i)).getValue();
            if (value instanceof ChatMessage) {
                contents.add(((ChatMessage) value).getContent());
            }
        }
        return contents;
    }
}
