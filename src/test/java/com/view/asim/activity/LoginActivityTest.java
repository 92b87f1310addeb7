/*
 * Exercises LoginActivity with the saved credentials cleared and AsimApplication's main-interface
 * flag off. The logIn helper types into the form and clicks. loginStarted looks through the
 * application's recorded broadcasts for Constant.STARTLOGIN_ACTION, the hand-over to the core
 * service. The cases check the empty-field toasts, and that a valid form stores the account, sends
 * that broadcast and disables the button until an error broadcast frees it. They also check that
 * turning the flag on leads to MainActivity, and that a saved number with a country code is
 * prefilled without its prefix.
 */
package com.view.asim.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.view.asim.R;
import com.view.asim.comm.Constant;
import com.view.asim.manager.AppConfigManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Log-in: the form's checks, the hand-over to the core service, and its failure and success. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private LoginActivity activity;

    @Before
    public void setUp() {
        // Cleared so a username saved by an earlier test is not prefilled and the stored password
        // can be checked as null.
        AppConfigManager.getInstance().setUsername(null);
        AppConfigManager.getInstance().setPassword(null);
        // Held off so the screen stays on log-in until a test sets it.
        AsimApplication.setAllowAppEnterMainInterface(false);
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private void logIn(String phone, String password) {
        ((EditText) activity.findViewById(R.id.login_user_name)).setText(phone);
        ((EditText) activity.findViewById(R.id.login_password)).setText(password);
        activity.findViewById(R.id.login_btn).performClick();
    }

    private boolean loginStarted() {
        // The shadow application keeps the broadcasts sent during this test; any one with the
        // log-in action counts.
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        for (Intent intent : sent) {
            if (Constant.STARTLOGIN_ACTION.equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void anEmptyAccountOrPasswordIsRefusedWithItsMessage() {
        logIn("", "secret1");
        assertEquals(activity.getString(R.string.layout_input_phone), ShadowToast.getTextOfLatestToast());

        logIn("13800138000", "");
        assertEquals(activity.getString(R.string.passwd_not_null), ShadowToast.getTextOfLatestToast());

        assertFalse(loginStarted());
        // Neither refused form reaches the config store.
        assertNull(AppConfigManager.getInstance().getPassword());
    }

    @Test
    public void aFailedLoginFreesTheFormAndTheMainScreenEndsIt() {
        logIn("13800138000", "secret1");

        // The phone number is stored with a "u" prefix: "13800138000" becomes "u13800138000".
        assertEquals("u13800138000", AppConfigManager.getInstance().getUsername());
        assertEquals("secret1", AppConfigManager.getInstance().getPassword());
        assertTrue(loginStarted());
        assertFalse(activity.findViewById(R.id.login_btn).isEnabled());

        activity.sendBroadcast(new Intent(Constant.CORESERVICE_LOGIN_ERROR_ACCOUNT_PASS));
        // Idling the main looper delivers the error broadcast to the screen's receiver before the
        // button is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.findViewById(R.id.login_btn).isEnabled());

        // the core service has loaded the account's local data: the main screen opens, the log-in closes
        AsimApplication.setAllowAppEnterMainInterface(true);
        // Idling again gives the screen's pending main-looper work the chance to see the flag and
        // move on.
        shadowOf(Looper.getMainLooper()).idle();

        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aSavedForeignNumberIsPrefilledWhole() {
        // The country code is global config, so it is saved here and restored in finally for the
        // later tests.
        String code = AppConfigManager.getInstance().getCountryCode();
        AppConfigManager.getInstance().setCountryCode("44");
        AppConfigManager.getInstance().setUsername("u00447700440000");
        try {
            LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
            // From "u00447700440000" the prefilled field drops the "u", the "00" and the saved
            // code "44", leaving "7700440000".
            assertEquals("7700440000", ((EditText) again.findViewById(R.id.login_user_name)).getText().toString());
        } finally {
            AppConfigManager.getInstance().setCountryCode(code);
        }
    }
}
