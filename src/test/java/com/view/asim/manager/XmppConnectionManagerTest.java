/*
 * Logs in against a small XMPP server that serve runs on a loopback port. setUp puts the server's
 * address, port and service name and the user's credentials into the shared config. serve accepts
 * one client on a background thread, a second thread appends all the client sends to received, and
 * the server thread waits on that buffer with waitFor before each reply. The tests call the
 * manager on the test thread and read its state from getters and from the ACTION_RECONNECT_STATE
 * broadcasts that reportedStates collects.
 */
package com.view.asim.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.view.asim.comm.Constant;
import com.view.asim.listener.XmppConnectionChangeListener;
import com.view.asim.model.Server;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.util.StringUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Login over the app's SASL mechanism against a small XMPP server on 127.0.0.1, the status the
 * manager reports, and its reconnect decisions.
 */
@RunWith(RobolectricTestRunner.class)
public class XmppConnectionManagerTest {

    private static final String SERVICE = "im.test";
    /**
     * Opening stream header sent both at the start and again after SASL success.
     */
    private static final String STREAM = "<?xml version='1.0'?><stream:stream xmlns='jabber:client' "
            + "xmlns:stream='http://etherx.jabber.org/streams' id='s1' from='" + SERVICE + "' version='1.0'>";
    private static final String SASL = "urn:ietf:params:xml:ns:xmpp-sasl";

    private ServerSocket serverSocket;
    /**
     * Set by the server thread after accept; closed by the first test to simulate a drop and by
     * tearDown.
     */
    private Socket client;
    /**
     * Shared by the reader thread and waitFor, which both synchronise on it; the reader appends
     * and notifies, and waitFor waits.
     */
    private final StringBuilder received = new StringBuilder();
    private final XmppConnectionManager manager = XmppConnectionManager.getInstance();

    @Before
    public void setUp() throws Exception {
        // Port 0 picks a free port; the socket has a backlog of 1 and listens on loopback only.
        serverSocket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        Server srv = new Server();
        srv.setXmppHost("127.0.0.1");
        srv.setXmppPort(serverSocket.getLocalPort());
        srv.setXmppServiceName(SERVICE);
        srv.setEffective(true);
        AppConfigManager.getInstance().getmLoginCfg().setServer(srv);
        AppConfigManager.getInstance().setUsername("u1");
        AppConfigManager.getInstance().setPassword("secret");
        // Listeners from earlier tests stay on the singleton, so they are removed and only this
        // test's listener sees new connections.
        manager.removeregisterConnectionChangeListeners();
    }

    @After
    public void tearDown() throws Exception {
        // The manager is shut down before its server socket is closed.
        manager.destroy();
        serverSocket.close();
        if (client != null) {
            client.close();
        }
    }

    /** Runs the server side of one session on its own thread: answers each client step in turn. */
    private void serve(final boolean lockedAccount) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Accepts exactly one connection; a second attempt by the client gets no
                    // answer.
                    client = serverSocket.accept();
                    final InputStream in = client.getInputStream();
                    // Reads on its own thread because waitFor blocks the serving thread; it ends
                    // when the stream reaches end of input or the read throws on close.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            byte[] buf = new byte[4096];
                            int n;
                            try {
                                while ((n = in.read(buf)) != -1) {
                                    synchronized (received) {
                                        received.append(new String(buf, 0, n, "UTF-8"));
                                        received.notifyAll();
                                    }
                                }
                            } catch (Exception ignored) {
                            }
                        }
                    }).start();
                    OutputStream out = client.getOutputStream();
                    // waitFor counts over the whole buffer, so the second stream header after
                    // success is awaited with a count of 2.
                    waitFor("<stream:stream", 1);
                    // The only mechanism offered is ASIM, so the client has to log in with the
                    // app's SASL mechanism.
                    send(out, STREAM + "<stream:features><mechanisms xmlns='" + SASL + "'><mechanism>ASIM</mechanism>"
                            + "</mechanisms></stream:features>");
                    waitFor("<auth", 1);
                    // For a locked account the challenge carries the failure marker instead of the
                    // digest fields, and the server stops right after it, so no response is
                    // awaited.
                    String challenge = lockedAccount ? "reslut=\"failed-accountlocked\""
                            : "realm=\"" + SERVICE + "\",nonce=\"n1\",qop=\"auth\",charset=utf-8,algorithm=md5-sess";
                    // The challenge is base64 without line breaks, as Smack's encodeBase64(bytes,
                    // false) produces.
                    send(out, "<challenge xmlns='" + SASL + "'>" + StringUtils.encodeBase64(challenge.getBytes("UTF-8"), false)
                            + "</challenge>");
                    if (lockedAccount) {
                        return;
                    }
                    waitFor("<response", 1);
                    // Success is sent for any response; the response content is not checked.
                    send(out, "<success xmlns='" + SASL + "'/>");
                    waitFor("<stream:stream", 2);
                    send(out, STREAM + "<stream:features><bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'/>"
                            + "<session xmlns='urn:ietf:params:xml:ns:xmpp-session'/></stream:features>");
                    // The bind result must echo the request's iq id so that the client can match
                    // the reply.
                    String bind = waitFor("<bind", 1);
                    send(out, "<iq type='result' id='" + iqId(bind, "bind") + "'><bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'>"
                            + "<jid>u1@" + SERVICE + "/r1</jid></bind></iq>");
                    String session = waitFor("<session", 1);
                    send(out, "<iq type='result' id='" + iqId(session, "session") + "'/>");
                } catch (Exception e) {
                    // Errors are only printed; a broken server step shows up as a timeout or a
                    // failed assertion in the test.
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /** Waits until the client has sent token count times; returns all the client sent so far. */
    private String waitFor(String token, int count) throws InterruptedException {
        // Each wait gives up after 10 seconds with the text received so far.
        long end = System.currentTimeMillis() + 10000;
        synchronized (received) {
            while (occurrences(received.toString(), token) < count) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    throw new IllegalStateException("client never sent " + token + ": " + received);
                }
                // Waits only for the time left; every wake-up re-checks the count in the loop.
                received.wait(left);
            }
            // Returns all the client has sent, so iqId searches the whole exchange.
            return received.toString();
        }
    }

    private static int occurrences(String text, String token) {
        int n = 0;
        // The search resumes at i + 1, so overlapping matches are counted too.
        for (int i = text.indexOf(token); i >= 0; i = text.indexOf(token, i + 1)) {
            n++;
        }
        return n;
    }

    private static String iqId(String text, String child) {
        // The id must be in double quotes and the iq's first child must be the named element; the
        // loop keeps the last match, so the latest request wins.
        Matcher m = Pattern.compile("<iq[^>]*id=\"([^\"]+)\"[^>]*>\\s*<" + child).matcher(text);
        String id = null;
        while (m.find()) {
            id = m.group(1);
        }
        return id;
    }

    private static void send(OutputStream out, String xml) throws Exception {
        out.write(xml.getBytes("UTF-8"));
        out.flush();
    }

    /**
     * Reconnect states in the order they were broadcast.
     */
    private static List<String> reportedStates() {
        List<String> states = new ArrayList<String>();
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (Constant.ACTION_RECONNECT_STATE.equals(intent.getAction())) {
                states.add(intent.getStringExtra("reconnect_state"));
            }
        }
        return states;
    }

    @Test
    public void loginReportsConnectedHandsOnTheConnectionAndReconnectsWhenTheServerDrops() throws Exception {
        final List<XMPPConnection> handedOn = new ArrayList<XMPPConnection>();
        manager.registerConnectionChangeListener(new XmppConnectionChangeListener() {
            @Override
            public void newConnection(XMPPConnection connection) {
                handedOn.add(connection);
            }
        });
        serve(false);
        // The login flag is set beforehand, and a successful login is expected to clear it.
        manager.setIsDoLogin(true);

        // The login runs on the test thread; the checks right after it expect it to be complete.
        manager.reconnectForcely();

        assertTrue(manager.isEffective());
        assertEquals(XmppConnectionManager.STATUS_CONNECTED, manager.getmStatus());
        assertFalse(manager.isDoLogin());
        // The listener is called exactly once, with the same connection object the manager holds.
        assertEquals(1, handedOn.size());
        assertSame(manager.getConnection(), handedOn.get(0));
        // The user is the full JID from the server's bind result.
        assertEquals("u1@" + SERVICE + "/r1", handedOn.get(0).getUser());
        assertTrue(reportedStates().contains(XmppConnectionManager.STATUS_CONNECTED));

        // the server goes away: the manager reports the loss and asks for a reconnect at once
        client.close();
        // The drop is noticed on another thread, so the status is polled every 50 ms for up to 10
        // seconds.
        long end = System.currentTimeMillis() + 10000;
        while (!XmppConnectionManager.STATUS_CONNECTING.equals(manager.getmStatus()) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertFalse(manager.isEffective());
        List<String> states = reportedStates();
        // The last two broadcast states are disconnected and then connecting.
        assertEquals(XmppConnectionManager.STATUS_CONNECTING, states.get(states.size() - 1));
        assertEquals(XmppConnectionManager.STATUS_DISCONNECTED, states.get(states.size() - 2));
    }

    @Test
    public void lockedAccountFailsWithACodeThatIsNotRetried() throws Exception {
        serve(true);
        manager.setIsDoLogin(true);
        try {
            // The failed login surfaces as an XMPPException with error code 403.
            manager.reconnectForcely();
            fail("login of a locked account succeeded");
        } catch (XMPPException e) {
            // ReconnectThread gives up on 403; the service shows the locked-account message
            assertEquals(403, e.getXMPPError().getCode());
        }
        // After the failure the manager is not effective, the login flag is cleared and the status
        // is disconnected.
        assertFalse(manager.isEffective());
        assertFalse(manager.isDoLogin());
        assertEquals(XmppConnectionManager.STATUS_DISCONNECTED, manager.getmStatus());
    }

    @Test
    public void failedReconnectIsRequestedAgainOnlyAfterTheDelay() {
        // The status becomes connecting at once, but no connecting broadcast is sent yet.
        manager.maybeStartReconnect(false);
        assertEquals(XmppConnectionManager.STATUS_CONNECTING, manager.getmStatus());
        assertFalse(reportedStates().contains(XmppConnectionManager.STATUS_CONNECTING));

        // Moves the main looper's clock forward by RECONNECT_DELAY, which runs the task posted for
        // that delay.
        shadowOf(Looper.getMainLooper()).idleFor(XmppConnectionManager.RECONNECT_DELAY, TimeUnit.MILLISECONDS);

        // Exactly one broadcast follows the delay, and it reports connecting.
        assertEquals(1, reportedStates().size());
        assertEquals(XmppConnectionManager.STATUS_CONNECTING, reportedStates().get(0));
    }
}
