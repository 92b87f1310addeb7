package com.view.asim.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;

import com.view.asim.AppStart;
import com.view.asim.R;
import com.view.asim.comm.Constant;
import com.view.asim.manager.AppConfigManager;
import com.view.asim.service.AsimCoreService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

/** The launcher with no saved account: it starts the core service and offers sign-up and log-in. */
@RunWith(RobolectricTestRunner.class)
public class AkeyLaunchActivityTest {

    @Before
    public void noSavedAccount() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Environment.getExternalStorageDirectory().mkdirs();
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
        for (ServiceController<?> service : AppStart.SERVICES) {
            service.destroy();
        }
        AppStart.SERVICES.clear();
    }

    /** The app's start as Android does it (AppStart): the launcher, then the core service it starts. */
    @Test
    public void startShowsSignUpAndLogIn() throws Exception {
        String screen = AppStart.launch();
        assertTrue(screen, screen.startsWith(AkeyLaunchActivity.class.getName() + "\n"));
        assertTrue(screen, screen.contains("#signup_btn"));
        assertTrue(screen, screen.contains("#login_btn"));
    }

    @Test
    public void logInOpensTheLoginScreen() {
        AkeyLaunchActivity activity = Robolectric.buildActivity(AkeyLaunchActivity.class).setup().get();
        assertEquals(AsimCoreService.class.getName(),
                shadowOf(activity).getNextStartedService().getComponent().getClassName());

        activity.findViewById(R.id.login_btn).performClick();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }
}
