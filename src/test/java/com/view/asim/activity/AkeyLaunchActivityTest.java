package com.view.asim.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.View;

import com.view.asim.R;
import com.view.asim.comm.Constant;
import com.view.asim.manager.AppConfigManager;
import com.view.asim.service.AsimCoreService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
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

    @Test
    public void showsSignUpAndLogInAndLogInOpensTheLoginScreen() {
        AkeyLaunchActivity activity = Robolectric.buildActivity(AkeyLaunchActivity.class).setup().get();

        Intent service = shadowOf(activity).getNextStartedService();
        assertEquals(AsimCoreService.class.getName(), service.getComponent().getClassName());
        View signUp = activity.findViewById(R.id.signup_btn);
        View logIn = activity.findViewById(R.id.login_btn);
        assertTrue(signUp.isShown());
        assertTrue(logIn.isShown());

        logIn.performClick();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }
}
