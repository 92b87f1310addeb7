/*
 * Drives one signed-up session through a scripted run against the in-JVM test server, then checks
 * the console log, the downloaded file, the captured screen and the started services. The helper
 * test instance starts and stops the server around the test.
 */
package com.view.asim;

import static com.view.asim.AccountJobsTest.PHONE;
import static com.view.asim.AccountJobsTest.SIGN_UP;
import static com.view.asim.AccountJobsTest.assertScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.view.asim.activity.im.ChatActivity;
import com.view.asim.manager.UpgradeManager;
import com.view.asim.utils.MD5;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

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
 * The app's background work while a user has it open, through the runner against the server
 * stand-in in this JVM: the reconnect and re-sync after the stand-in stops and starts again, the
 * upgrade check at each log-in, a push message opened, the keep-alive alarm.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppStart.HostInstrumentation.class, AppStart.HostMediaRecorder.class, AppStart.HostCamera.class,
        AppStart.HostMedia.class, AppStart.HostThumbnails.class, AppStart.HostMediaReader.class})
public class BackgroundJobsTest {
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    // Reused as a helper: it owns the server, the script runner and the console log, so its start
    // and stop are bound to this test's lifecycle below.
    private final AccountJobsTest jobs = new AccountJobsTest();

    @Before
    public void startServer() throws Exception {
        jobs.startServer();
    }

    @After
    public void stopServer() {
        jobs.stopServer();
    }

    @Test
    public void theAppReconnectsAfterTheServerIsBackFindsTheNewVersionOpensAPushAndKeepsAlive() throws Exception {
        File apk = folder.newFile("asim-2.0.apk");
        Files.write(apk.toPath(), "a newer version".getBytes("UTF-8"));
        // The script offers version 2.0, stops the server, restarts it, then waits before the push
        // so the app can reconnect and log in again; "show" is the only screen capture, so the
        // list has one entry.
        List<String> screens = jobs.run(SIGN_UP, Arrays.asList("{SERVER:upgrade 2.0 " + apk + "}",
                "{SERVER:stop}", "wait 3", "{SERVER:start}", "wait 15",
                "push single_chat_message {\"sender\":\"customerservice\"}", "wait 2", "show"));

        String console = jobs.consoleText();
        // Counts occurrences by splitting: two "online" lines give three pieces, minus one is 2,
        // one for sign-up and one for the reconnect.
        assertEquals(console, 2, console.split("online: u" + PHONE + "@").length - 1);
        // The download must come after the stop, so it came from the check at the log-in after the
        // restart.
        assertTrue(console, console.indexOf("downloaded: app version 2.0") > console.indexOf("server stand-in stopped"));
        File downloaded = new File(UpgradeManager.getSingleton().getLocalApkFilePath("2.0"));
        // Equal MD5 sums show the file arrived with the served bytes.
        assertEquals(MD5.calculateMD5(apk), MD5.calculateMD5(downloaded));
        assertScreen(ChatActivity.class, screens.get(0));
        assertTrue(screens.get(0), screens.get(0).contains("#user_info_name \"小秘书\""));

        // five minutes later the keep-alive alarm starts the core service in its self-check
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        String mode = null;
        // Drains the queue of started services, keeping the launch mode of the last one; mode
        // stays null if none was started.
        for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            mode = started.getStringExtra("luanchmodekey");
        }
        assertEquals("key.check.self", mode);
    }
}
