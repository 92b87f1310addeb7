package com.view.asim.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Looper;

import com.view.asim.HostBluetooth;
import com.view.asim.abkey.manager.BleProtocolStack;
import com.view.asim.abkey.model.BaseABKey;
import com.view.asim.abkey.model.BleDeviceInfo;
import com.view.asim.abkey.model.FirmwareInfo;
import com.view.asim.abkey.security.MD5;
import com.view.asim.abkey.service.BluetoothBleService;
import com.view.asim.abkey.update.DownloadFirmwareThread;
import com.view.asim.abkey.update.RequestResults;
import com.view.asim.abkey.update.UpdateInfo;
import com.view.asim.abkey.update.UpdateRequest;
import com.view.asim.activity.abkey.ABKeyKeyInputActiviy;
import com.view.asim.manager.AKeyManager;
import com.view.asim.manager.AppConfigManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import device.ABKeyDevice;
import server.ServerStandIn;

/** The Bluetooth key through the app's own code, with the key stand-in near the phone. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HostBluetooth.Phone.class, HostBluetooth.Radio.class})
public class ABKeyTest {
    private final List<String> noticed = Collections.synchronizedList(new ArrayList<String>());
    private ABKeyDevice device;
    private ABKey key;

    @Before
    public void keyNearThePhone() {
        device = HostBluetooth.newKey(noticed::add);
        device.on();
        Application app = RuntimeEnvironment.getApplication();
        BluetoothBleService service = Robolectric.buildService(BluetoothBleService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothBleService.class),
                service.onBind(new Intent(app, BluetoothBleService.class)));
        BleProtocolStack.getInstance().init();
        key = new ABKey();
        key.setPath(HostBluetooth.ADDRESS);
    }

    @After
    public void stackDown() throws Exception {
        BleProtocolStack stack = BleProtocolStack.getInstance();
        stack.disconnectABKey(false);
        stack.destroy();
        for (int i = 0; i < 100 && ReflectionHelpers.getField(stack, "mSendThread") != null; i++) {
            Thread.sleep(20);
        }
        device.off();
    }

    /** Runs the app's work off the main thread, as its tasks do, while the main looper runs. */
    private static <T> T onPhone(Callable<T> work) throws Exception {
        ExecutorService thread = Executors.newSingleThreadExecutor();
        try {
            Future<T> result = thread.submit(work);
            while (!result.isDone()) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                Thread.sleep(20);
            }
            return result.get();
        } finally {
            thread.shutdown();
        }
    }

    /** Turn the key on: the app's scan finds it by its advertised name; off, it is not found. */
    @Test
    public void scanFindsTheKeyOnlyWhileItIsOn() throws Exception {
        List<String> found = Collections.synchronizedList(new ArrayList<String>());
        onPhone(() -> {
            ABKey.scanDevice(abKey -> found.add(abKey.getPath()), 1000);
            return null;
        });
        assertTrue(found.toString(), found.contains(HostBluetooth.ADDRESS));
        device.off();
        found.clear();
        onPhone(() -> {
            ABKey.scanDevice(abKey -> found.add(abKey.getPath()), 1000);
            return null;
        });
        assertTrue(found.toString(), found.isEmpty());
    }

    /** Connecting opens the link, authenticates and reads the key's info: serial, battery, name, firmware. */
    @Test
    public void connectedKeyShowsItsInfoAndBattery() throws Exception {
        assertTrue(onPhone(key::bindingBeforeInit));
        BleDeviceInfo info = key.getBleDeviceInfo();
        assertEquals("181006250025", info.getSerialNumber());
        assertEquals("ABKEY", info.getSystemId());
        assertEquals("1.0.0", info.getFirmwareRevision());
        assertTrue(onPhone(key::lookBatteryLevel));
        assertEquals(80, info.getBatteryLevel());
        assertEquals(2, info.getBatteryLevelCount());
    }

    /** Binding: the button press reaches the app, then the user's record is written to the key and matches. */
    @Test
    public void bindingWritesTheUsersRecordAfterTheButtonPress() throws Exception {
        assertTrue(onPhone(key::bindingBeforeInit));
        CountDownLatch pressed = new CountDownLatch(1);
        key.setOnKeyListener(id -> {
            if (id == BaseABKey.KEY_CLICK) {
                pressed.countDown();
            }
        });
        device.press();
        assertTrue(pressed.await(5, TimeUnit.SECONDS));

        assertTrue(onPhone(() -> key.binding(AKey.ACCESS_OPER_BINDING, "alice", "123456", null)));
        assertTrue(onPhone(() -> key.binding(AKey.ACCESS_OPER_MATCH, "alice", null, null)));
        assertFalse(onPhone(() -> key.binding(AKey.ACCESS_OPER_MATCH, "bob", null, null)));
        // a key bound to alice is not bound again by bob
        assertFalse(onPhone(() -> key.binding(AKey.ACCESS_OPER_BINDING, "bob", "123456", null)));
    }

    @Test
    public void unbindingClearsTheRecord() throws Exception {
        assertTrue(onPhone(key::bindingBeforeInit));
        assertTrue(onPhone(() -> key.binding(AKey.ACCESS_OPER_BINDING, "alice", "123456", null)));
        assertTrue(onPhone(() -> key.binding(AKey.ACCESS_OPER_UNBINDING, "alice", "123456", null)));
        assertFalse(onPhone(() -> key.binding(AKey.ACCESS_OPER_MATCH, "alice", null, null)));
        assertTrue(onPhone(() -> key.binding(AKey.ACCESS_OPER_BINDING, "bob", "123456", null)));
    }

    /** Rename: the key keeps the new name and reports it in its info and its configuration. */
    @Test
    public void renamedKeyReportsItsNewName() throws Exception {
        assertTrue(onPhone(key::bindingBeforeInit));
        assertTrue(onPhone(() -> key.setDivceName("书房")));
        assertTrue(onPhone(key::lookInfoAndState));
        assertEquals("书房", key.getBleDeviceInfo().getSystemId());
        assertTrue(onPhone(key::getConfigParameter));
        assertEquals("书房", key.getDeviceName());
    }

    /** Find: the key rings and flashes its lights. */
    @Test
    public void lookingForTheKeyMakesItRing() throws Exception {
        assertTrue(onPhone(key::bindingBeforeInit));
        assertTrue(onPhone(key::lookForABKey));
        assertTrue(noticed.toString(), noticed.contains("rings and flashes its lights"));
    }

    /**
     * Firmware update: the server offers a newer firmware, the app downloads it, writes the half that the
     * key doesn't run block by block, and the key checks it and starts it.
     */
    @Test
    public void firmwareUpdateInstallsTheNewVersion() throws Exception {
        File image = File.createTempFile("mcu", ".bin");
        byte[] bytes = new byte[2600];
        new Random(25).nextBytes(bytes);
        Files.write(image.toPath(), bytes);
        ServerStandIn server = new ServerStandIn(new PrintStream(new ByteArrayOutputStream(), true, "UTF-8"));
        server.start();
        try {
            server.command("firmware 1.0.1 " + image.getPath());
            AppConfigManager.getInstance().getServer().setAppSrvHost("app.server.example");
            AppConfigManager.getInstance().getServer().setAppSrvPort(8443);
            assertTrue(onPhone(key::bindingBeforeInit));
            UpdateRequest check = new UpdateRequest();
            check.setModule(UpdateRequest.MODULE_MCU);
            check.setCurrent_version(key.getBleDeviceInfo().getHardwareRevision());
            RequestResults results = onPhone(check::exec);
            assertEquals(RequestResults.ResultCodeColumns.CODE_NEED_UPDATE, results.getResult_code());
            UpdateInfo update = results.getInfo();
            File saved = File.createTempFile("download", ".bin");
            assertTrue(DownloadFirmwareThread.getFileSrcFromUrl(update.getUrl(), 3000, saved.getPath()));
            assertTrue(MD5.checkMD5(update.getMd5(), saved));

            FirmwareInfo info = new FirmwareInfo();
            info.setFilePath(saved.getPath());
            info.setVersion(update.getVersion());
            BaseABKey.getMD5(info);
            assertTrue(onPhone(() -> key.firmwareUpdate(info)));
            assertTrue(onPhone(key::lookInfoAndState));
            assertEquals("1.0.1", key.getBleDeviceInfo().getFirmwareRevision());
        } finally {
            server.stop();
        }
    }

    /** A mistake the code checks for: an empty or too long name (over 8 bytes) is refused, and the key keeps its name. */
    @Test
    public void emptyOrTooLongNameIsRefused() throws Exception {
        assertTrue(onPhone(key::bindingBeforeInit));
        for (String name : new String[] {"", "书房里的"}) {
            try {
                key.setDivceName(name);
                fail(name);
            } catch (Exception e) {
                assertEquals("name error", e.getMessage());
            }
        }
        assertTrue(onPhone(key::lookInfoAndState));
        assertEquals("ABKEY", key.getBleDeviceInfo().getSystemId());
    }

    /** The key-input screen closes with OK on the key's own button, not on the same action broadcast by another app. */
    @Test
    public void keyInputScreenTakesTheKeysButtonOnly() throws Exception {
        assertTrue(onPhone(key::bindingBeforeInit));
        key.setOnKeyListener(key.getDefaultABKeyListener());
        AKeyManager.getInstance().addAKey(key.getPath(), key);
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<ABKeyKeyInputActiviy> screen = Robolectric.buildActivity(ABKeyKeyInputActiviy.class,
                new Intent(app, ABKeyKeyInputActiviy.class).putExtra("abkey_key", key.getPath())).setup();
        ApplicationInfo other = new ApplicationInfo();
        other.packageName = "other.app";
        app.createApplicationContext(other, 0).sendOrderedBroadcast(new Intent(ABKeyKeyInputActiviy.ACTION_KEY_DOWN), null);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(screen.get().isFinishing());

        device.press();
        for (int i = 0; i < 250 && !screen.get().isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        assertEquals(Activity.RESULT_OK, shadowOf(screen.get()).getResultCode());
        screen.pause().stop().destroy();
    }

    // ------------------------------------------------------------------ the rules the jobs rest on

    /** A package from the key with a wrong checksum is answered with an error and taken only when sent again. */
    @Test
    public void packageWithWrongChecksumIsRefusedUntilSentAgain() throws Exception {
        assertTrue(onPhone(key::bindingBeforeInit));
        HostBluetooth.garbleNextPackage = true;
        assertTrue(onPhone(key::lookInfoAndState));
        assertFalse(HostBluetooth.garbleNextPackage);
        assertEquals("AB-01", key.getBleDeviceInfo().getModelNumber());
    }

    /** A package that the key never acknowledges is sent again. */
    @Test
    public void unacknowledgedPackageIsSentAgain() throws Exception {
        assertTrue(onPhone(key::bindingBeforeInit));
        HostBluetooth.loseNextPackage = true;
        assertTrue(onPhone(key::lookBatteryLevel));
        assertFalse(HostBluetooth.loseNextPackage);
    }

    /** The key going off drops the link, and the app is told (its screens close on it). */
    @Test
    public void keyGoingOffIsReportedAsDisconnected() throws Exception {
        assertTrue(onPhone(key::bindingBeforeInit));
        CountDownLatch told = new CountDownLatch(1);
        key.setOnABKeyDisconnectedListener(told::countDown);
        device.off();
        assertTrue(told.await(5, TimeUnit.SECONDS));
        // The service marks the link closed just after it has told the listener's thread.
        for (int i = 0; i < 100 && key.isConnected(); i++) {
            Thread.sleep(20);
        }
        assertFalse(key.isConnected());
    }
}
