/*
 * Opens InCallScreen for an outgoing call in the calling state, then broadcasts the same call as
 * disconnected. It checks that exactly one call log row appears under the name taken from the SIP
 * contact, that the recent call logs include it, and that the last broadcast asks for a call log
 * refresh. setUp readies the application context, the call log manager and a running security
 * mode. tearDown stops the mode and destroys the shared database helper, so no rows carry over to
 * a later test.
 */
package com.view.asim.activity.sip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.view.asim.comm.ApplicationContext;
import com.view.asim.comm.Constant;
import com.view.asim.db.DataBaseHelper;
import com.view.asim.manager.AKeyManager;
import com.view.asim.manager.CallLogManager;
import com.view.asim.model.CallLogs;
import com.view.asim.sip.api.SipCallSession;
import com.view.asim.sip.api.SipManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The call screen of a voice call to a friend: when the call ends it is written to the call log. */
@RunWith(RobolectricTestRunner.class)
public class InCallScreenTest {

    @Before
    public void setUp() {
        // The application context is initialised before any manager or database helper is set up.
        ApplicationContext.getInstance().init(RuntimeEnvironment.getApplication());
        CallLogManager.getInstance().init(DataBaseHelper.getInstance(null, DataBaseHelper.DB_VERSION));
        // The test expects a call made in this mode to be logged with security "encryption".
        AKeyManager.getInstance().setSecMode(AKeyManager.MODE_RUNNING_LICENSE_SWITCH_ON);
    }

    @After
    public void tearDown() {
        AKeyManager.getInstance().setSecMode(AKeyManager.MODE_STOP);
        DataBaseHelper.destroy();
    }

    @Test
    public void anEndedCallIsLoggedAndTheCallLogRefreshed() {
        Application app = RuntimeEnvironment.getApplication();
        SipCallSession call = new SipCallSession();
        call.setCallId(7);
        call.setRemoteContact("<sip:13800000021@host>");
        call.setCallState(SipCallSession.STATE_CALLING);
        // The activity receives a copy of the session, so the later state change on call reaches
        // it only through the broadcast.
        Robolectric.buildActivity(InCallScreen.class,
                new Intent(app, InCallScreen.class).putExtra(SipManager.EXTRA_CALL_INFO, new SipCallSession(call))).setup();
        // While the call is still calling, nothing is logged for the friend yet.
        assertTrue(CallLogManager.getInstance().getCallLogsByName("u13800000021").isEmpty());

        call.setCallState(SipCallSession.STATE_DISCONNECTED);
        app.sendBroadcast(new Intent(SipManager.ACTION_SIP_CALL_CHANGED).putExtra(SipManager.EXTRA_CALL_INFO, call));
        // Running the main looper lets the registered receiver handle the broadcast before the
        // checks below.
        shadowOf(Looper.getMainLooper()).idle();

        // The contact "<sip:13800000021@host>" is expected to be logged as "u13800000021": its
        // user part with a "u" in front.
        List<CallLogs> logs = CallLogManager.getInstance().getCallLogsByName("u13800000021");
        assertEquals(1, logs.size());
        assertEquals("u13800000021", logs.get(0).getName());
        assertEquals("outgoing", logs.get(0).getType());
        // The call went straight from calling to disconnected, and the expected duration is 0.
        assertEquals(0, logs.get(0).getDuration());
        assertEquals("encryption", logs.get(0).getSecurity());
        assertTrue(CallLogManager.getInstance().getRecentCallLogs().containsKey("u13800000021"));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Only the last broadcast is checked, so the refresh has to come after any other broadcast
        // caused by the hang-up.
        assertEquals(Constant.RECV_REQUEST_CALLLOGS_REFRESH_ACTION, sent.get(sent.size() - 1).getAction());
    }
}
