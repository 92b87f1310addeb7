/*
 * Signs one account up through the runner, opens the security settings and takes the software key
 * through its PIN cycle: bind it, set a PIN, get a wrong PIN refused, turn the lock off with the
 * right PIN, then set it again with a new PIN. The AccountJobsTest instance it holds provides the
 * server, which is started before each test and stopped after, and the run that returns the screen
 * texts. Unlike SettingsJobsTest it installs no Bluetooth shadows, and its last checks ask
 * AKeyManager directly instead of reading a screen.
 */
package com.view.asim;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.view.asim.manager.AKeyManager;
import com.view.asim.manager.ContacterManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The software key's jobs in the security settings as a user does them through the runner, against
 * the server stand-in in this JVM (as AccountJobsTest runs it): bind, turn the PIN on, a wrong PIN
 * refused, the PIN changed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppStart.HostInstrumentation.class, AppStart.HostMediaRecorder.class, AppStart.HostCamera.class,
        AppStart.HostMedia.class, AppStart.HostThumbnails.class, AppStart.HostMediaReader.class})
public class KeyJobsTest {
    // JUnit makes a new test object for each test, so each test gets a fresh harness and server.
    private final AccountJobsTest account = new AccountJobsTest();

    @Before
    public void startServer() throws Exception {
        account.startServer();
    }

    @After
    public void stopServer() {
        account.stopServer();
    }

    /** The actions that type the PIN on the pad and confirm it. */
    private static List<String> pin(String pin) {
        List<String> lines = new ArrayList<String>();
        // Pad fields are numbered from 1, so pin("12") gives "type edittext1 1", "type edittext2
        // 2", then "click confirm".
        for (int i = 0; i < pin.length(); i++) {
            lines.add("type edittext" + (i + 1) + " " + pin.charAt(i));
        }
        lines.add("click confirm");
        return lines;
    }

    @Test
    public void bindTheKeyThenTurnItsPinOnAndChangeIt() throws Exception {
        // A PIN that is being set comes twice (entry, then confirmation); a PIN that is being
        // checked comes once. Here 111111 is the wrong PIN, 246810 then turns the lock off with no
        // screen shown, and 135790 turns it on again twice-typed; each screen index counts the
        // show actions in order, giving four screens.
        List<String> screens = account.run(AccountJobsTest.SIGN_UP, Arrays.asList("click tab_me_txt",
                "click start_settings_txt", "click security_settings_txt", "wait 1", "item device_list 0",
                "click android:id/button1", "wait 6", "show", "click sec_mode_passcode_btn"), pin("246810"), pin("246810"),
                Arrays.asList("wait 5", "show", "click sec_mode_passcode_btn"), pin("111111"),
                Arrays.asList("wait 5", "show", "click sec_mode_passcode_btn"), pin("246810"),
                Arrays.asList("wait 5", "click sec_mode_passcode_btn"), pin("135790"), pin("135790"),
                Arrays.asList("wait 5", "show"));

        assertTrue(screens.get(0), screens.get(0).contains("[toast] 绑定 AKey 成功"));
        assertTrue(ContacterManager.getInstance().getUserMe().getBindingID().startsWith("akey.sw_S"));
        assertTrue(screens.get(1), screens.get(1).contains("[toast] 密码锁已开启"));
        assertTrue(screens.get(2), screens.get(2).contains("[toast] 关闭密码锁失败"));
        assertTrue(screens.get(3), screens.get(3).contains("#sec_mode_passcode_btn \"ON\" [on]"));
        // The changed PIN is checked past the UI: active gives false for the old 246810, and
        // unbinding, asked last, gives true for the new 135790.
        AKeyManager keys = AKeyManager.getInstance();
        assertFalse(keys.active("246810"));
        assertTrue(keys.unbinding("135790"));
    }
}
