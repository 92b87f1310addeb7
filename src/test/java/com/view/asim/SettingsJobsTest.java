package com.view.asim;

import static com.view.asim.AccountJobsTest.SIGN_UP;
import static com.view.asim.AccountJobsTest.assertScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.view.asim.activity.MainActivity;
import com.view.asim.activity.QRCodeActivity;
import com.view.asim.activity.im.UserInfoActivity;
import com.view.asim.activity.lock.PatternLockActivity;
import com.view.asim.activity.lock.SetPatternActivity;
import com.view.asim.activity.settings.FeatureIntroductionActivity;
import com.view.asim.activity.settings.SecuritySettingActivity;
import com.view.asim.activity.settings.SettingsActivity;
import com.view.asim.comm.Constant;
import com.view.asim.utils.MD5;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The jobs of the settings screens as a user does them through the runner, against the server
 * stand-in in this JVM (the harness of AccountJobsTest): the security phone, the pattern lock, the
 * passcode with the Bluetooth key and the reset of a lost passcode or key, the privacy and chat
 * settings, my QR card, the feature introduction.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppStart.HostInstrumentation.class, AppStart.HostMediaRecorder.class, AppStart.HostCamera.class,
        AppStart.HostMedia.class, AppStart.HostThumbnails.class, AppStart.HostMediaReader.class,
        HostBluetooth.Phone.class, HostBluetooth.Radio.class})
public class SettingsJobsTest {
    // The path from the Me tab to the security settings, shared by the tests that begin there
    // after SIGN_UP.
    private static final List<String> SECURITY_SETTINGS = Arrays.asList("click tab_me_txt", "click start_settings_txt",
            "click security_settings_txt");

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
    public void theSecurityPhoneIsBoundWithTheCodeSentToItThenUnbound() throws Exception {
        // The first number has only seven digits, so screen 0 expects the field error on the input
        // itself; 000000 is a wrong code, so screen 1 expects the server's refusal toast; only the
        // code sent to 13900000002 binds it. Unbinding asks for a fresh code to the same number.
        List<String> screens = jobs.run(SIGN_UP, SECURITY_SETTINGS, Arrays.asList("click binding_phone_layout",
                "type binding_phone_input_txt 1390000", "click get_bind_phone_btn", "show",
                "type binding_phone_input_txt 13900000002", "click get_bind_phone_btn", "wait 2",
                "type binding_get_code_txt 000000", "click set_btn", "wait 2", "show",
                "type binding_get_code_txt {SMS:13900000002}", "click set_btn", "wait 2", "show",
                "click binding_phone_layout", "click android:id/button1", "wait 2",
                "type unbinding_phone_input_txt {SMS:13900000002}", "click unbind_btn", "wait 2", "show"));

        assertTrue(screens.get(0), screens.get(0).contains("#binding_phone_input_txt \"1390000\" (error \"请输入正确的手机号码\")"));
        assertTrue(screens.get(1), screens.get(1).contains("[toast] sms code is wrong"));
        assertScreen(SecuritySettingActivity.class, screens.get(2));
        assertTrue(screens.get(2), screens.get(2).contains("#phonenumber_text \"手机号：13900000002\""));
        assertTrue(screens.get(3), screens.get(3).contains("[toast] 安全手机号已解绑"));
        assertFalse(screens.get(3), screens.get(3).contains("#phonenumber_text"));
    }

    @Test
    public void thePatternLockShowsWhenTheAppComesBackAndOpensForThePatternOnly() throws Exception {
        // Item 1 of the lock menu opens the pattern setup; 1 2 3 6 and then 1 5 9 8 don't match,
        // so screen 0 stays on SetPatternActivity. Going home and launching again must bring up
        // PatternLockActivity, where 1 5 9 8 is refused and only 1 2 3 6 leads back to the
        // security settings.
        List<String> screens = jobs.run(SIGN_UP, SECURITY_SETTINGS, Arrays.asList("click app_lock_line",
                "item abkey_menu_list 1", "draw pl_pattern 1 2 3 6", "draw pl_pattern 1 5 9 8", "show",
                "draw pl_pattern 1 2 3 6", "home", "launch", "show",
                "draw pl_pattern 1 5 9 8", "show", "draw pl_pattern 1 2 3 6", "show"));

        assertScreen(SetPatternActivity.class, screens.get(0));
        assertTrue(screens.get(0), screens.get(0).contains("两次绘制的图案不一致"));
        assertScreen(PatternLockActivity.class, screens.get(1));
        assertTrue(screens.get(2), screens.get(2).contains("图案错误"));
        assertScreen(SecuritySettingActivity.class, screens.get(3));
        assertTrue(screens.get(3), screens.get(3).contains("当前锁定方式：图案锁"));
    }

    @Test
    public void thePasscodeIsTurnedOnWithTheKeyThenTheLostPasscodeAndKeyAreResetWithBothSmsCodes() throws Exception {
        // Both resets open the same dialog and send the first code to the security phone; what
        // follows decides whether the passcode alone or the whole key is reset.
        List<String> reset = Arrays.asList("click reset_akey_and_password", "wait 1", "click send_verification_code",
                "wait 2", "type encrypted_phone_input_et {SMS:13900000002}");
        // The security phone is bound first, because the reset flow needs it for its codes. Then
        // the key is turned on and found by the scan, and each bind or reset step waits for a key
        // press. The first reset uses the wrong code 000000 and gets the refusal toast on screen
        // 3; with the right {SMS} code, screen 4 shows the passcode off, and the second reset
        // clears the key on screen 5.
        List<String> screens = jobs.run(SIGN_UP, SECURITY_SETTINGS, Arrays.asList("click binding_phone_layout",
                "type binding_phone_input_txt 13900000002", "click get_bind_phone_btn", "wait 2",
                "type binding_get_code_txt {SMS:13900000002}", "click set_btn", "wait 2",
                "key on", "check abkey_scan_switch", "wait 8", "item abkey_device_list 0", "wait 2", "click abkey_bind",
                "wait 4", "key press", "wait 2", "click android:id/button1", "wait 8", "back", "wait 2",
                "click sec_mode_passcode_btn", "wait 1", "show", "{PIN:123456}", "wait 1", "show", "{PIN:123456}",
                "wait 6", "show"), reset, Arrays.asList("type reg_phone_input_et 000000", "click reset_akey_password_btn",
                "click android:id/button1", "wait 2", "key press", "wait 4", "show", "type reg_phone_input_et {SMS}",
                "click reset_akey_password_btn", "click android:id/button1", "wait 2", "key press", "wait 6", "show"),
                reset, Arrays.asList("type reg_phone_input_et {SMS}", "click reset_akey_btn", "click android:id/button1",
                "wait 2", "key press", "wait 8", "show"));

        assertTrue(screens.get(2), screens.get(2).contains("[toast] 密码锁已开启"));
        assertTrue(screens.get(2), screens.get(2).contains("#sec_mode_passcode_btn \"ON\" [on]"));
        assertTrue(screens.get(3), screens.get(3).contains("[toast] sms code is wrong"));
        assertTrue(screens.get(4), screens.get(4).contains("[toast] AKey 密码已重置"));
        assertTrue(screens.get(4), screens.get(4).contains("#sec_mode_passcode_btn \"OFF\" [off]"));
        assertTrue(screens.get(5), screens.get(5).contains("[toast] AKey 已重置"));
    }

    @Test
    public void thePrivacyAndChatSwitchesAreKeptByTheServerThroughAResyncOfTheAccount() throws Exception {
        List<String> privacy = Arrays.asList("click tab_me_txt", "click start_settings_txt", "click privacy_settings_txt",
                "show");
        // Screen 0 is taken right after sign-up, before an ASIM ID exists, so search by ASIM ID
        // shows as disabled. Setting ming2026 enables it, and each check then flips one switch
        // once before the account is resynced.
        List<String> screens = jobs.run(SIGN_UP, privacy, Arrays.asList("check search_asim_btn_me", "back", "back",
                "click asimid_layout", "type modify_asim_id_txt ming2026", "click modify_asim_cfm_btn",
                "click android:id/button1", "wait 3", "click android:id/button2", "click start_settings_txt", "click privacy_settings_txt",
                "check search_asim_btn_me", "check search_phone_btn_me", "check common_msg_recepits_toggle_btn",
                "check show_phone_switch_btn", "check public_switch_toggle_btn", "wait 3", "back",
                "click chat_settings_txt", "check message_notice_voice_btn", "wait 3", "click sync_account_data",
                "click material_dialog_positive", "wait 10"));
        // Logging in again after the resync means the switches are read back from the server; the
        // screens from this run are appended, so they continue at index 1 and 2.
        screens.addAll(jobs.run(Arrays.asList("click login_btn", "type login_user_name " + AccountJobsTest.PHONE,
                "type login_password secret1", "click login_btn", "wait 10"), privacy,
                Arrays.asList("back", "click chat_settings_txt", "show")));

        assertTrue(screens.get(0), screens.get(0).contains("#search_asim_btn_me \"OFF\" [off] (disabled)"));
        for (String on : new String[] {"show_phone_switch_btn", "public_switch_toggle_btn"}) {
            assertTrue(screens.get(1), screens.get(1).contains("#" + on + " \"ON\" [on]"));
        }
        // The trailing newline makes an OFF line match only when it ends there, so it fails if
        // search_asim_btn_me were still followed by (disabled).
        for (String off : new String[] {"search_asim_btn_me", "search_phone_btn_me", "common_msg_recepits_toggle_btn"}) {
            assertTrue(screens.get(1), screens.get(1).contains("#" + off + " \"OFF\" [off]\n"));
        }
        assertTrue(screens.get(2), screens.get(2).contains("#message_notice_voice_btn \"OFF\" [off]"));
    }

    @Test
    @Config(qualifiers = AppStart.SCREEN)
    public void myQrCardShowsOnceIHaveAnAkeyIdIsSavedToTheSdCardAndItsScanOpensTheProfile() throws Exception {
        // The first show happens before the ASIM ID is set, and the QR entry leaves the main
        // screen in place. The saved file is named by the MD5 of mi1000, and the camera action
        // feeds that same file to the scanner opened from the more menu's second tab.
        List<String> screens = jobs.run(SIGN_UP, Arrays.asList("click tab_me_txt", "click qr_code_layout", "show",
                "click asimid_layout", "type modify_asim_id_txt mi1000", "click modify_asim_cfm_btn",
                "click android:id/button1", "wait 3", "click android:id/button2", "click qr_code_layout", "wait 2",
                "click save_qr_code", "show", "back", "click main_more_btn", "item mtabs 1", "wait 2",
                "camera DCIM/Camera/" + MD5.MD5Encode("mi1000") + ".jpg", "wait 6", "show"));

        assertScreen(MainActivity.class, screens.get(0));
        assertScreen(QRCodeActivity.class, screens.get(1));
        assertTrue(screens.get(1), screens.get(1).contains("[toast] 二维码已保存到：" + Constant.SDCARD_ROOT_PATH
                + "/DCIM/Camera/" + MD5.MD5Encode("mi1000") + ".jpg"));
        // a card that the camera held still never read (its modules fell between the preview's pixels) opens the profile
        assertScreen(UserInfoActivity.class, screens.get(2));
        assertTrue(screens.get(2), screens.get(2).contains("#user_nickname_txt \"小明\"")
                && screens.get(2).contains("#user_asimid_txt \"mi1000\""));
    }

    @Test
    public void theFeatureIntroductionOpensTheGuidePage() {
        // No runner here: the click's next started intent is taken from the shadow and used to
        // build the introduction activity, whose WebView reports the last URL it loaded.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.feature_introduction_txt).performClick();
        Intent started = shadowOf(settings).getNextStartedActivity();
        FeatureIntroductionActivity intro = Robolectric.buildActivity(FeatureIntroductionActivity.class, started)
                .setup().get();

        assertEquals("http://m.vendor.example/guide/app-android.html",
                shadowOf((WebView) intro.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void aPublicSwitchThatTheServerCouldNotTakeShowsItsOldValueWhenThePrivacySettingsOpenAgain() throws Exception {
        // The server is stopped before the public switch is checked; after 12 seconds and
        // reopening the privacy settings, the switch must show OFF again because the server never
        // accepted the change.
        List<String> screens = jobs.run(SIGN_UP, Arrays.asList("click tab_me_txt", "click start_settings_txt",
                "click privacy_settings_txt", "{SERVER:stop}", "wait 2", "check public_switch_toggle_btn", "wait 12",
                "back", "click privacy_settings_txt", "show"));

        assertTrue(screens.get(0), screens.get(0).contains("#public_switch_toggle_btn \"OFF\" [off]"));
    }
}
