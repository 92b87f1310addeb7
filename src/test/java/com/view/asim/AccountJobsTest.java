package com.view.asim;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.view.asim.activity.AkeyLaunchActivity;
import com.view.asim.activity.AsimApplication;
import com.view.asim.activity.MainActivity;
import com.view.asim.activity.titlemenu.TitleMenu;
import com.view.asim.comm.ApplicationContext;
import com.view.asim.comm.Constant;
import com.view.asim.db.DataBaseHelper;
import com.view.asim.manager.AKeyManager;
import com.view.asim.manager.AppConfigManager;
import com.view.asim.manager.CallLogManager;
import com.view.asim.manager.ContacterManager;
import com.view.asim.manager.GroupManager;
import com.view.asim.manager.MessageManager;
import com.view.asim.manager.MyPrivateInfoManager;
import com.view.asim.manager.NoticeManager;
import com.view.asim.manager.SearchManager;
import com.view.asim.manager.SessionManager;
import com.view.asim.manager.SyncManager;
import com.view.asim.manager.UpgradeManager;
import com.view.asim.manager.XmppConnectionManager;
import com.view.askey.api.ASKeyWrapper;

import de.greenrobot.event.EventBus;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PipedReader;
import java.io.PipedWriter;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

import server.ServerStandIn;

/**
 * The account jobs as a user does them through the runner (AppStart), against the server stand-in
 * started in this JVM: sign-up, log-in, a wrong password, the start with the saved account, the
 * password reset, the password change, log-out and exit. The SMS code is read from the stand-in's
 * console, as the user reads it there.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppStart.HostInstrumentation.class, AppStart.HostMediaRecorder.class, AppStart.HostCamera.class,
        AppStart.HostMedia.class, AppStart.HostThumbnails.class, AppStart.HostMediaReader.class})
public class AccountJobsTest {
    static final String PHONE = "13800000001";
    /** A line of actions that types the SMS code which the stand-in sends next to PHONE. */
    private static final String SMS_CODE = "{SMS}";
    static final List<String> SIGN_UP = Arrays.asList("click signup_btn", "type signup_user_name " + PHONE,
            "click get_sms_code_btn", "wait 2", "type signup_nickname 小明", "type signup_password secret1",
            "type signup_password_again secret1", "type signup_sms_code " + SMS_CODE, "click signup_btn", "wait 8");
    static final List<String> LOG_OUT = Arrays.asList("click tab_me_txt", "click start_settings_txt",
            "click exit_btn", "click material_dialog_positive", "wait 5");

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    private final ByteArrayOutputStream console = new ByteArrayOutputStream();
    ServerStandIn server;

    @Before
    public void startServer() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Constant.SDCARD_ROOT_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();
        // a new install: no saved account (the app's singletons outlive one test)
        AppConfigManager config = AppConfigManager.getInstance();
        if (config.getUsername() != null) {
            // nor the binding that the phone's one software key keeps for the last user
            byte[] code = Arrays.copyOf(AKeyManager.getInstance().getAkeyShieldName().getBytes(), 128), pin = new byte[16];
            ASKeyWrapper.getInstance().forcedUpdate(code, "", pin);
            ASKeyWrapper.getInstance().unbinding(code, pin);
        }
        config.setUsername(null);
        config.setPassword(null);
        config.setRootPath(null);
        config.setOnline(false);
        config.saveisContactersComplete(false);
        newProcess();
        server = new ServerStandIn(new PrintStream(console, true, "UTF-8"));
        server.start();
    }

    /**
     * A new process of the app, as each test's start and the next start after the app ended its own: its data stays,
     * its state in memory (the singletons that outlive it in this JVM) starts anew.
     */
    static void newProcess() throws Exception {
        ShadowProcess.clearKilledProcesses();
        AsimApplication.setAppLogined(false);
        AsimApplication.setAllowAppEnterMainInterface(false);
        // no user, databases and security settings: the managers that keep a database open it again
        DataBaseHelper.destroy();
        for (Object manager : new Object[] {SyncManager.getSingleton(), SearchManager.getInstance(),
                UpgradeManager.getSingleton()}) {
            ReflectionHelpers.setField(manager, "mDBHelper", null);
        }
        for (Object manager : new Object[] {NoticeManager.getInstance(), CallLogManager.getInstance(),
                SessionManager.getInstance()}) {
            ReflectionHelpers.setField(manager, "mDBHelper", null);
        }
        for (Class<?> manager : new Class<?>[] {MyPrivateInfoManager.class, ContacterManager.class, GroupManager.class}) {
            ReflectionHelpers.setStaticField(manager, "mDBHelper", null);
        }
        // nor the managers that the app leaves unusable as its process ends (the messages' without its worker and off
        // the event bus, the contacts' without contacts): a new process makes new ones
        EventBus.getDefault().unregister(MessageManager.getInstance());
        ReflectionHelpers.setStaticField(Class.forName(MessageManager.class.getName() + "$Loader"), "INSTANCE",
                ReflectionHelpers.callConstructor(MessageManager.class));
        ContacterManager contacts = ReflectionHelpers.callConstructor(ContacterManager.class);
        for (Field field : ContacterManager.class.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                ReflectionHelpers.setField(ContacterManager.getInstance(), field.getName(),
                        ReflectionHelpers.getField(contacts, field.getName()));
            }
        }
        // nor the application that the first test in this JVM made, kept as the app's context
        ReflectionHelpers.setField(ApplicationContext.getInstance(), "appContext", RuntimeEnvironment.getApplication());
        // nor the title menu that the last main screen made (its views are that screen's)
        ReflectionHelpers.setStaticField(TitleMenu.class, "mTileMenu", null);
        AppConfigManager.getInstance().loadSecurityConfig(true);
        // and EventBus delivers on the main thread again: a delivery that the last test's main looper dropped leaves
        // its poster waiting for it
        ReflectionHelpers.setField(ReflectionHelpers.getField(EventBus.getDefault(), "mainThreadPoster"), "handlerActive", false);
    }

    @After
    public void stopServer() {
        AppStart.closeScreens();
        for (ServiceController<?> service : AppStart.SERVICES) {
            service.destroy();
        }
        AppStart.SERVICES.clear();
        XmppConnectionManager.getInstance().destroy();
        server.stop();
    }

    /**
     * Runs the actions (lists of lines) through the runner. In a line, {SMS} becomes the code that
     * the stand-in prints next to PHONE, {SMS:NUMBER} the one to NUMBER, {PIN:DIGITS} the clicks
     * that type DIGITS on the shuffled key pad of the last show; a line {SERVER:COMMAND} is the
     * stand-in's console command, given when the runner has done the lines before. Returns the
     * screens that the show actions printed, then the last one. After a run in which the app ended its
     * process, the next run is the app's new process, as a new runner is.
     */
    @SafeVarargs
    final List<String> run(List<String>... parts) throws Exception {
        if (ShadowProcess.wasKilled(android.os.Process.myPid())) {
            newProcess();
        }
        final List<String> lines = new ArrayList<String>();
        for (List<String> part : parts) {
            lines.addAll(part);
        }
        final PipedWriter writer = new PipedWriter();
        PipedReader reader = new PipedReader(writer);
        final ByteArrayOutputStream printed = new ByteArrayOutputStream();
        final int consoleStart = consoleText().length();
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, Integer> seen = new HashMap<String, Integer>();
                List<String> commands = new ArrayList<String>();
                int written = 0;
                try {
                    for (String line : lines) {
                        Matcher marker = MARKER.matcher(line);
                        String kind = marker.find() ? marker.group(1) : "";
                        if (kind.equals("SMS")) {
                            String phone = marker.group(2) == null ? PHONE : marker.group(2);
                            Matcher sms = Pattern.compile("SMS to " + phone + ": (\\d+)").matcher("");
                            long end = System.currentTimeMillis() + 30000;
                            boolean found;
                            while (!(found = sms.reset(consoleText()).find(seen.getOrDefault(phone, consoleStart)))
                                    && System.currentTimeMillis() < end) {
                                Thread.sleep(100);
                            }
                            seen.put(phone, found ? sms.end() : consoleStart);
                            line = line.replace(marker.group(), found ? sms.group(1) : "");
                        } else if (kind.equals("SERVER")) {
                            commands.add(marker.group(2));
                            continue;
                        } else if (kind.equals("PIN")) {
                            String text = started(printed, written, "#num0 ");
                            line = pin(text.substring(text.lastIndexOf("> show\n")), marker.group(2));
                        }
                        written += line.split("\n").length;
                        writer.write(line + "\n");
                        writer.flush();
                        if (!commands.isEmpty()) {
                            started(printed, written, "");
                            for (String command : commands) {
                                server.command(command);
                            }
                            commands.clear();
                        }
                    }
                    writer.close();
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        }).start();
        AppStart.run(reader, new PrintStream(printed, true, "UTF-8"));
        refused = "";
        for (Matcher line = Pattern.compile("(?m)^! .*$").matcher(printed.toString("UTF-8")); line.find(); ) {
            refused += "\n" + line.group();
        }
        List<String> screens = new ArrayList<String>();
        for (String step : printed.toString("UTF-8").split("> show\n")) {
            screens.add(step);
        }
        screens.remove(0);
        return screens;
    }

    private static final Pattern MARKER = Pattern.compile("\\{(SMS|PIN|SERVER)(?::([^}]+))?\\}");

    /** What the runner printed once it has started the first count lines and then printed after. */
    private static String started(ByteArrayOutputStream printed, int count, String after) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            String text = printed.toString("UTF-8");
            if (text.split("(^|\n)> ", -1).length > count && text.substring(text.lastIndexOf("> ")).contains(after)) {
                return text;
            }
            Thread.sleep(100);
        }
        throw new IllegalStateException("the runner did not get so far: " + printed.toString("UTF-8"));
    }

    /** The clicks on the key pad of the screen that type the digits. */
    private static String pin(String screen, String digits) {
        StringBuilder clicks = new StringBuilder();
        for (char digit : digits.toCharArray()) {
            Matcher key = Pattern.compile("#(num\\d) \"" + digit + "\"").matcher(screen);
            clicks.append(clicks.length() == 0 ? "" : "\n").append("click ").append(key.find() ? key.group(1) : "num");
        }
        return clicks.toString();
    }

    String consoleText() {
        try {
            return console.toString("UTF-8");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The actions that the last run refused: told when a screen is not the one expected. */
    private static String refused = "";

    static void assertScreen(Class<?> activity, String screen) {
        assertTrue(screen + "\nrefused:" + refused, screen.startsWith(activity.getName() + "\n"));
    }

    @Test
    public void signUpAsksForTheSmsCodeThenOpensTheMainScreen() throws Exception {
        List<String> screens = run(SIGN_UP.subList(0, 7), Arrays.asList("click signup_btn", "show"),
                SIGN_UP.subList(7, 10), Arrays.asList("show"));

        assertTrue(screens.get(0), screens.get(0).contains("#signup_sms_code (hint \"请输入验证码\") (error \"请输入验证码\")"));
        assertScreen(MainActivity.class, screens.get(1));
        assertTrue(consoleText(), consoleText().contains("signed up: u" + PHONE));
    }

    @Test
    public void aWrongSmsCodeIsRefusedAndLeavesNoAccountToLogInWith() throws Exception {
        List<String> screens = run(SIGN_UP.subList(0, 7), Arrays.asList("type signup_sms_code " + SMS_CODE + "0",
                "click signup_btn", "wait 4", "show", "back", "wait 3", "show"));

        assertTrue(screens.get(0), screens.get(0).contains("[toast] 验证码错误"));
        // the launcher keeps no password of it: it does not log in by itself with an account that was never made
        assertScreen(AkeyLaunchActivity.class, screens.get(1));
        assertFalse(screens.get(1), screens.get(1).contains("[toast] 用户名或密码错误"));
    }

    @Test
    public void logInRefusesAWrongPasswordAndOpensTheMainScreenWithTheRightOne() throws Exception {
        run(SIGN_UP, LOG_OUT);
        List<String> screens = run(Arrays.asList("click login_btn", "type login_user_name " + PHONE,
                "type login_password secret9", "click login_btn", "wait 4", "show",
                "type login_password secret1", "click login_btn", "wait 8", "show"));

        assertTrue(screens.get(0), screens.get(0).contains("[toast] 用户名或密码错误"));
        assertScreen(MainActivity.class, screens.get(1));
    }

    @Test
    public void startAgainWithTheSavedAccountOpensTheMainScreen() throws Exception {
        List<String> screens = run(SIGN_UP, Arrays.asList("back", "launch", "wait 3", "show"));

        assertScreen(MainActivity.class, screens.get(0));
    }

    @Test
    public void aResetPasswordLogsIn() throws Exception {
        run(SIGN_UP, LOG_OUT);
        List<String> screens = run(Arrays.asList("click login_btn", "click forget_password_txt",
                "type reset_user_name " + PHONE, "click ensure_reset_psd_btn", "wait 3",
                "type verify_code_edit_text " + SMS_CODE, "type new_pwd_1 secret2", "type new_pwd_2 secret2",
                "click modify_btn", "wait 3", "show", "click login_btn", "type login_user_name " + PHONE,
                "type login_password secret2", "click login_btn", "wait 8", "show"));

        assertTrue(screens.get(0), screens.get(0).contains("[toast] 密码重置成功"));
        assertScreen(MainActivity.class, screens.get(1));
    }

    @Test
    public void aChangedPasswordLogsIn() throws Exception {
        List<String> screens = run(SIGN_UP, Arrays.asList("click tab_me_txt", "click start_settings_txt",
                "click security_settings_txt", "click binding_txt", "type old_password_input_txt secret1",
                "type new_pwd_1 secret2", "type new_pwd_2 secret2", "click modify_btn", "wait 3", "show", "back",
                "click exit_btn", "click material_dialog_positive", "wait 5"));
        screens.addAll(run(Arrays.asList("click login_btn", "type login_user_name " + PHONE,
                "type login_password secret2", "click login_btn", "wait 8", "show")));

        assertTrue(screens.get(0), screens.get(0).contains("[toast] 密码修改成功"));
        assertScreen(MainActivity.class, screens.get(1));
    }

    @Test
    public void afterLogOutAndExitTheNextStartAsksForTheAccountWhoseLogInDownloadsTheOfferedUpgrade() throws Exception {
        File apk = folder.newFile("asim-2.0.apk");
        run(SIGN_UP, LOG_OUT);
        List<String> screens = run(Arrays.asList("{SERVER:upgrade 2.0 " + apk + "}", "show", "click login_btn",
                "type login_user_name " + PHONE, "type login_password secret1", "click login_btn", "wait 10"));

        assertScreen(AkeyLaunchActivity.class, screens.get(0));
        assertTrue(screens.get(0), screens.get(0).contains("#login_btn"));
        assertTrue(consoleText(), consoleText().contains("downloaded: app version 2.0"));
    }

    @Test
    public void aPasswordWithPlusAmpersandAndEqualsSignsUpAndLogsIn() throws Exception {
        List<String> signUp = new ArrayList<String>(SIGN_UP);
        signUp.set(5, "type signup_password a+b&c=12");
        signUp.set(6, "type signup_password_again a+b&c=12");
        run(signUp, LOG_OUT);
        List<String> screens = run(Arrays.asList("click login_btn", "type login_user_name " + PHONE,
                "type login_password a+b&c=12", "click login_btn", "wait 8", "show"));

        assertScreen(MainActivity.class, screens.get(0));
    }
}
