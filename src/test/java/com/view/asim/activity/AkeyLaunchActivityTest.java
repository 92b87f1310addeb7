/*
 * Drives the app's start through AppStart with no saved account and checks the launcher's rendered
 * screen. Before each test, external storage is mounted and Constant.SDCARD_ROOT_PATH points at
 * it, and the shared AppConfigManager is cleared of user, password and root path. After each test,
 * every service recorded in AppStart.SERVICES is destroyed and the list is emptied. One case reads
 * the text that AppStart.launch returns; the other runs an actions script through AppStart.run and
 * splits its printed output into steps.
 */
package com.view.asim.activity;

import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;

import com.view.asim.AppStart;
import com.view.asim.comm.Constant;
import com.view.asim.manager.AppConfigManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

/** The launcher with no saved account: it starts the core service and offers sign-up and log-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppStart.HostInstrumentation.class, AppStart.HostMediaRecorder.class, AppStart.HostCamera.class})
public class AkeyLaunchActivityTest {

    @Before
    public void noSavedAccount() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Environment.getExternalStorageDirectory().mkdirs();
        // This static is set to the mounted storage before anything starts, so paths built from it
        // resolve there.
        Constant.SDCARD_ROOT_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();
        AppConfigManager config = AppConfigManager.getInstance();
        config.setUsername(null);
        config.setPassword(null);
        config.setRootPath(null);
        config.setOnline(false);
        config.saveisContactersComplete(false);
        AsimApplication.setAppLogined(false);
    }

    @After
    public void stopStartedServices() {
        // Destroying these stops the core service the launcher started, so it does not run on into
        // the next test.
        for (ServiceController<?> service : AppStart.SERVICES) {
            service.destroy();
        }
        // Cleared after destroying, so the next test's list holds only its own services.
        AppStart.SERVICES.clear();
    }

    /** The app's start as Android does it (AppStart): the launcher, then the core service it starts. */
    @Test
    public void startShowsSignUpAndLogIn() throws Exception {
        // The returned text starts with the top activity's class name on its own line; views
        // appear as "#" plus their id.
        String screen = AppStart.launch();
        assertTrue(screen, screen.startsWith(AkeyLaunchActivity.class.getName() + "\n"));
        assertTrue(screen, screen.contains("#signup_btn"));
        assertTrue(screen, screen.contains("#login_btn"));
    }

    /** The launcher's 登录 button through an actions file: the log-in screen, and back brings the launcher back. */
    @Test
    public void logInThenBackThroughActions() throws Exception {
        File actions = File.createTempFile("login", ".actions");
        Files.write(actions.toPath(), Arrays.asList("click login_btn", "show", "back", "show"));
        ByteArrayOutputStream printed = new ByteArrayOutputStream();

        AppStart.run(actions.getPath(), new PrintStream(printed, true, "UTF-8"));

        // Splitting on the "\n> " prompt leaves steps[1] and steps[3] as the output of the
        // script's two show commands, its second and fourth lines.
        String[] steps = printed.toString("UTF-8").split("\n> ");
        assertTrue(steps[1], steps[1].startsWith("show\n" + LoginActivity.class.getName() + "\n"));
        assertTrue(steps[1], steps[1].contains("#login_password"));
        assertTrue(steps[3], steps[3].startsWith("show\n" + AkeyLaunchActivity.class.getName() + "\n"));
    }
}
