/*
 * Implements the phone side of a Bluetooth LE key device's command set on top of the
 * BleProtocolStack singleton. Most command methods follow one path: fetch an access-token
 * KeyPackage from the stack, put it in a fresh L2Payload, append one or more command KeyPackages,
 * wrap the bytes in an L2Package of a category (parameter config, control, device info, firmware
 * update, MCU read/write, passthrough, reset log, factory set), send it, then block in
 * waitSendSuccess on the returned sequence id. Queries then fetch the reply with obtainedResults
 * and parse its KeyPackages into the cached abKeyConfig or bleDeviceInfo, which the getters read.
 * Firmware update chains five such exchanges in a fixed order. Connection state and listeners live
 * in the shared stack, and subclasses supply the MAC address and serial-number handling.
 */
package com.view.asim.abkey.model;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.view.asim.abkey.intfce.ABKeyPrivateAPI;
import com.view.asim.abkey.intfce.OnABKeyDisconnectedListener;
import com.view.asim.abkey.intfce.OnBluetoothClosedListener;
import com.view.asim.abkey.intfce.OnKeyListener;
import com.view.asim.abkey.intfce.OnReceiveLogListener;
import com.view.asim.abkey.intfce.OnReconnectionExceptionListener;
import com.view.asim.abkey.manager.BleProtocolStack;
import com.view.asim.abkey.pack.KeyPackage;
import com.view.asim.abkey.pack.L2Header;
import com.view.asim.abkey.pack.L2Package;
import com.view.asim.abkey.pack.L2Payload;
import com.view.asim.abkey.security.MD5;
import com.view.asim.abkey.utils.TypeConversionUtil;
import com.view.asim.activity.abkey.ABKeyKeyInputActiviy;
import com.view.asim.comm.ApplicationContext;
import com.view.asim.dbg.Log;
import com.view.asim.model.AKey;
import com.view.asim.utils.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

/**
 * Abstract base for one key device. Apart from the two caches and the access-test flag, every
 * piece of state it touches lives in the BleProtocolStack singleton, so all instances drive the
 * same link. Subclasses must supply initSN, getMacAddress and isSNEmpty.
 */
public abstract class BaseABKey extends AKey implements ABKeyPrivateAPI {
    /**
     * One listener object per instance, created up front. startLogCollect installs it on the stack
     * as the log receiver.
     */
    private final ABKeyListener defaultABKeyListener = new ABKeyListener();
    /**
     * Stays null until lookInfoAndState parses a reply. repair queries only while it is null, and
     * parseBatteryLevel appends a reading only when it is set.
     */
    protected BleDeviceInfo bleDeviceInfo;
    /**
     * Set only when parseConfigParameter finds all three config keys. While it is null, the
     * getters return their fallback values (an empty name, false, or -1).
     */
    protected ABKeyConfig abKeyConfig;
    /**
     * Protected so that only subclasses, which provide the MAC address and SN logic, can be built.
     */
    protected BaseABKey() {
    }

    private static final String TAG = "BaseABKey";
    public static final String ACTION_ONKEY_KEY = "action_key";
    public static final String ACTION_ONKEY = "action_key";
    public static final int LIMIT_DEFAULT = 10;

    public static final int EXTER_RESULTS_WAIT_DATA = 0;
    public static final int EXTER_RESULTS_WAIT_ACK = 1;
    public static final int EXTER_RESULTS_WAIT_CONFIG = 2;
    public static final int EXTER_RESULTS_WAIT_LOOK = 3;
    public static final int EXTER_RESULTS_REC_ACK = 4;
    public static final int EXTER_RESULTS_REC_OUTTIME = 5;
    public static final int EXTER_RESULTS_REC_COM_NOTOK = 6;

    /**
     * Single-byte values for the key sound switch. setKeySoundSwitch writes them and
     * parseConfigParameter compares the device's reply against them.
     */
    public static final byte KEYSOUNDSWITCH_OFF = 0;
    public static final byte KEYSOUNDSWITCH_ON = 1;
    public static final byte KEYSOUNDSWITCH_DEFAULT = KEYSOUNDSWITCH_OFF;
    public static final byte LOWBATTERYWARNINGLIMIT_DEFAULT = 0;
    /**
     * Light display modes. The setters put them into the high nibble of light config byte 0, so
     * only values 0 to 15 survive the mask.
     */
    public static final byte LIGHTDISPLAYMODE_OFTENDESTROY = 0;
    public static final byte LIGHTDISPLAYMODE_NORMALLYON = 1;
    public static final byte LIGHTDISPLAYMODE_FLASHING = 2;
    public static final byte FLASHINGWAY_CONTINUOUS = 0;
    /**
     * Order-code bytes. sendPassthroughCommand places whatever order code it is given at byte 0 of
     * the command frame.
     */
    public static final byte TK_ORDERCODE_CONNECTION = 0x00;
    public static final byte TK_ORDERCODE_DISCONNECT = 0x21;
    public static final byte TK_ORDERCODE_LOOKUPSN = 0x20;
    public static final byte TK_ORDERCODE_WRITEDATA = 0x30;
    public static final byte TK_ORDERCODE_READDATA = 0x40;
    public static final int SHORTSOUNDWAY_CONTINUOUS = 0;
    /**
     * Buzzer voice modes, shifted into the high nibble of buzzer config byte 0. lookForABKey uses
     * VOICEMODE_SHORT.
     */
    public static final int VOICEMODE_LONG = 1;
    public static final int VOICEMODE_SHORT = 2;
    /**
     * Sixty seconds, written as 1000 ms times 60.
     */
    private static final long UPDATEBATTERYLEVEL_INTERVAL_MS = 1000 * 60;
    public static final byte KEY_CLICK = 0x01;    //单击
    public static final byte KEY_DOUBLECLICK = 0x02;  //双击

    public static final String EXTER_RESULTS_WHAT = "exter_results_what";
    /**
     * firmwareUpdate broadcasts this action when a run-block, info or block-write step fails. It
     * holds the same string as ACTION_CONSUMING_RESULTS, so a receiver registered for either one
     * gets the broadcast.
     */
    public static final String EXTER_CONSUMING_TIME = "action_consuming_results";//通知升级结束
    public static final String ACTION_CONSUMING_RESULTS = "action_consuming_results";
    public static final String ACTION_RESULTS_WHAT = "action_results_what";

    public static final String ACTION_CONSUMING_ACK = "action_consuming_ack";

    /**
     * Plain flag that callers set and read through the accessors below. No command method in this
     * class reads or writes it.
     */
    private boolean isAccessTestSucce = false;

    public static final String LIGHT_BLUE = "light_blue";
    public static final String LIGHT_RED = "light_red";
    public static final String LIGHT_GREEN = "light_green";

    private static final String BLE_DEVICE_LOG_TAG = "ble_device_log_tag";

    /**
     * Thrown when the stack returns no access-token package, so the request is never sent. Its
     * printStackTrace override writes a single error line instead of a trace, which is why
     * callers' printStackTrace calls on it print no frames.
     */
    public static class NotAccessException extends Exception {
        public NotAccessException() {
            super("ABKey NotAccess!");
        }

        public void printStackTrace() {
            Log.e(TAG, "NotAccessException!");
        }
    }

    /**
     * Checks the name and sends it as a parameter-config request. The device's cached config is
     * not updated, so getDeviceName keeps returning the old value until getConfigParameter runs
     * again. A disconnect during the wait is not caught and reaches the caller.
     */
    @Override
    public boolean setDivceName(String name) throws Exception {
        byte[] bytesName = name.getBytes();
        // Length is counted in bytes of the platform default charset, not in characters. For
        // example, "ABKEY01" is 7 bytes and passes, a 9-character ASCII name fails, and a name
        // with multibyte characters can fail even when it is shorter than 8 characters.
        if (bytesName == null || bytesName.length > 8 || bytesName.length == 0) {
            Log.e(TAG, "setDivceName  the name is error!");
            throw new Exception("name error");
        }

        L2Payload l2Payload = new L2Payload();
        //add accessToken
        KeyPackage accessTokenKeyPackage = this.createAccessTokenKeyPackage();
        if (null == accessTokenKeyPackage) {
            throw new NotAccessException();
        } else {
            l2Payload.addKeyPackage(accessTokenKeyPackage);
        }

        //add deviceName
        KeyPackage commandKeyPackage = KeyPackage.createDeviceNameConfigKeyPackage
                (bytesName);
        l2Payload.addKeyPackage(commandKeyPackage);
        L2Package l2Package = L2Package.createParameterConfigL2Package(l2Payload.toByteArray());
        // The sequence id returned here is the key that waitSendSuccess and obtainedResults use to
        // match this request to its acknowledgement and reply.
        byte[] sequenceId = BleProtocolStack.getInstance().sendL2Package(l2Package);
        return BleProtocolStack.getInstance().waitSendSuccess(sequenceId);
    }

    @Override
    public String getDeviceName() {
        String deviceName = "";
        if (isConfigNull()) {
            Log.e(TAG, "getDeviceName in config is null!");
        } else {
            deviceName = abKeyConfig.getDeviceName();
        }

        return deviceName;
    }

    @Override
    public boolean setKeySoundSwitch(boolean isEnable) throws NotAccessException {
        boolean isAck = false;
        L2Payload l2Payload = new L2Payload();
        //add accessToken
        KeyPackage accessTokenKeyPackage = this.createAccessTokenKeyPackage();
        if (null == accessTokenKeyPackage) {
            throw new NotAccessException();
        } else {
            l2Payload.addKeyPackage(accessTokenKeyPackage);
        }

        //add KeySoundSwitch
        KeyPackage commandKeyPackage = KeyPackage.createKeySoundSwitchKeyPackage
                (new byte[]{isEnable == false ? KEYSOUNDSWITCH_OFF :
                        KEYSOUNDSWITCH_ON});
        l2Payload.addKeyPackage(commandKeyPackage);
        L2Package l2Package = L2Package.createParameterConfigL2Package(l2Payload.toByteArray());
        byte[] sequenceId = BleProtocolStack.getInstance().sendL2Package(l2Package);
        try {
            isAck = BleProtocolStack.getInstance().waitSendSuccess(sequenceId);
        } catch (ConnectionDisconnectedException connectionDisconnectedException) {
            connectionDisconnectedException.printStackTrace();
        }

        return isAck;
    }

    @Override
    public boolean isKeySoundEnable() {
        boolean keySoundEnable = false;
        if (isConfigNull()) {
            Log.e(TAG, "getLowBatteryWarningLimit in config is null!");
        } else {
            keySoundEnable = abKeyConfig.isKeySoundSwitch();
        }

        return keySoundEnable;
    }

    @Override
    public boolean setLowBatteryWarningLimit(int limit) throws Exception {
        if (100 < limit || limit < 0) {
            Log.e(TAG, "setLowBatteryWarningLimit the limit is error!");
            throw new Exception("limit error!");
        }

        // Because of the range check, the value always fits in a positive byte. For example, 100
        // becomes 0x64.
        byte lowBatteryWarningLimit = (byte) (limit & 0xff);
        L2Payload l2Payload = new L2Payload();
        //add accessToken
        KeyPackage accessTokenKeyPackage = this.createAccessTokenKeyPackage();
        if (null == accessTokenKeyPackage) {
            throw new NotAccessException();
        } else {
            l2Payload.addKeyPackage(accessTokenKeyPackage);
        }

        //add LowBatteryWarningLimit
        KeyPackage commandKeyPackage = KeyPackage.createLowBatteryWarningLimitKeyPackage
                (new byte[]{lowBatteryWarningLimit});
        l2Payload.addKeyPackage(commandKeyPackage);
        L2Package l2Package = L2Package.createParameterConfigL2Package(l2Payload.toByteArray());
        byte[] sequenceId = BleProtocolStack.getInstance().sendL2Package(l2Package);

        return BleProtocolStack.getInstance().waitSendSuccess(sequenceId);
    }

    @Override
    public int getLowBatteryWarningLimit() {
        // -1 is the "not loaded" marker. A loaded value is 0 to 255, because the parser reads it
        // as an unsigned byte.
        int lowBatteryWarningLimit = -1;
        if (isConfigNull()) {
            Log.e(TAG, "getLowBatteryWarningLimit in config is null!");
        } else {
            lowBatteryWarningLimit = abKeyConfig.getLowBatteryWarningLimit();
        }

        return lowBatteryWarningLimit;
    }

    @Override
    public boolean getConfigParameter() throws NotAccessException {
        boolean isParse = false;
        L2Payload l2Payload = new L2Payload();
        //add accessToken
        KeyPackage accessTokenKeyPackage = this.createAccessTokenKeyPackage();
        if (null == accessTokenKeyPackage) {
            throw new NotAccessException();
        } else {
            l2Payload.addKeyPackage(accessTokenKeyPackage);
        }

        //add LookupConfig
        KeyPackage commandKeyPackage = KeyPackage.createLookupConfigKeyPackage();
        l2Payload.addKeyPackage(commandKeyPackage);

        L2Package l2Package = L2Package.createParameterConfigL2Package(l2Payload.toByteArray());
        byte[] sequenceId = BleProtocolStack.getInstance().sendL2Package(l2Package);
        boolean isAck = false;
        try {
            isAck = BleProtocolStack.getInstance().waitSendSuccess(sequenceId);
            if (!isAck) {
                Log.d(TAG, "getConfigParameter not ack");
            } else {
                L2Package results = BleProtocolStack.getInstance().obtainedResults(sequenceId);
                isParse = parseConfigParameter(results);
            }
        } catch (ConnectionDisconnectedException connectionDisconnectedException) {
            connectionDisconnectedException.printStackTrace();
        }

        return isParse;
    }

    /**
     * Builds a fresh config and assigns it to the field only after the device name, battery limit
     * and key sound keys are all found. A reply missing any of them therefore leaves the previous
     * cache untouched.
     */
    private boolean parseConfigParameter(L2Package results) {
        boolean isParse = true;
        if (null == results || L2Header.isParameterConfigL2Header(results.getHeader()) == false) {
            Log.e(TAG, "parseConfigParameter L2Header is error! ");
            isParse = false;
            return isParse;
        }
        ABKeyConfig abKeyConfig = new ABKeyConfig();
        L2Payload payload = L2Payload.parseL2Payload(results.getPayload());
        KeyPackage keyPackage = payload.getKeyPackage(KeyPackage.KEY_PARAMETERCONFIG_DEVICENAMECONFIG);
        if (null != keyPackage) {
            // The name bytes are decoded with the platform default charset, the same one
            // setDivceName uses to encode them.
            abKeyConfig.setDeviceName(new String(keyPackage.getKeyValue()));
        } else {
            isParse = false;
            return isParse;
        }

        keyPackage = payload.getKeyPackage(KeyPackage.KEY_PARAMETERCONFIG_LOWBATTERYWARNINGLIMIT);
        if (null != keyPackage) {
            // Masking with 0xff reads the byte as unsigned. For example, a value byte of 0xC8
            // becomes 200 rather than -56.
            abKeyConfig.setLowBatteryWarningLimit(keyPackage.getKeyValue()[0] & 0xff);
        } else {
            isParse = false;
            return isParse;
        }

        keyPackage = payload.getKeyPackage(KeyPackage.KEY_PARAMETERCONFIG_KEYSOUNDSWITCH);
        if (null != keyPackage) {
            boolean keySoundSwitch = false;
            // Only the byte 1 turns the switch on. Any byte other than 0 or 1 falls through and
            // leaves it false.
            if (KEYSOUNDSWITCH_ON == keyPackage.getKeyValue()[0]) {
                keySoundSwitch = true;
            } else if (keyPackage.getKeyValue()[0] == KEYSOUNDSWITCH_OFF) {
                keySoundSwitch = false;
            }

            abKeyConfig.setKeySoundSwitch(keySoundSwitch);
            this.abKeyConfig = abKeyConfig;
        } else {
            isParse = false;
            return isParse;
        }

        return isParse;
    }

    @Override
    public boolean StopControl() throws NotAccessException {
        boolean isAck = false;
        L2Payload l2Payload = new L2Payload();
        //add accessToken
        KeyPackage accessTokenKeyPackage = this.createAccessTokenKeyPackage();
        if (null == accessTokenKeyPackage) {
            throw new NotAccessException();
        } else {
            l2Payload.addKeyPackage(accessTokenKeyPackage);
        }

        //add StopControl
        KeyPackage commandKeyPackage = KeyPackage.createStopControlKeyPackage();
        l2Payload.addKeyPackage(commandKeyPackage);
        L2Package l2Package = L2Package.createControlL2Package(l2Payload.toByteArray());
        byte[] sequenceId = BleProtocolStack.getInstance().sendL2Package(l2Package);
        try {
            isAck = BleProtocolStack.getInstance().waitSendSuccess(sequenceId);
        } catch (ConnectionDisconnectedException connectionDisconnectedException) {
            connectionDisconnectedException.printStackTrace();
        }

        return isAck;
    }

    @Override
    public boolean setLightDisplayModeAndWayAndFrequency(String light, int lightDisplayMode, int flashingWay, int flashingFrequencyLow, int flashingFrequencyHigh) throws Exception {
        L2Payload l2Payload = new L2Payload();
        //add accessToken
        KeyPackage accessTokenKeyPackage = this.createAccessTokenKeyPackage();
        if (null == accessTokenKeyPackage) {
            throw new NotAccessException();
        } else {
            l2Payload.addKeyPackage(accessTokenKeyPackage);
        }

        // The masks drop out-of-range bits instead of rejecting them. For example, a mode of 0x12
        // keeps only 2.
        byte[] lightConfig = new byte[3];
        lightConfig[0] |= (lightDisplayMode & 0xf) << 4;
        lightConfig[0] |= (flashingWay & 0xf);
        lightConfig[1] |= (flashingFrequencyLow & 0xff);
        lightConfig[2] |= (flashingFrequencyHigh & 0xff);

        //add LightDisplayMode
        KeyPackage commandKeyPackage;
        // The colour string is matched against the three LIGHT_ constants. Any other value,
        // including null, throws here, after the token was fetched but before anything is sent.
        if (LIGHT_BLUE.equals(light)) {
            commandKeyPackage = KeyPackage.createBlueLightDisplayModeKeyPackage
                    (lightConfig);
        } else if (LIGHT_RED.equals(light)) {
            commandKeyPackage = KeyPackage.createRedLightDisplayModeKeyPackage
                    (lightConfig);
        } else if (LIGHT_GREEN.equals(light)) {
            commandKeyPackage = KeyPackage.createGreenLightDisplayModeKeyPackage
                    (lightConfig);
        } else {
            Log.e(TAG, "setLightDisplayModeAndWayAndFrequency   the light parameter  error！");
            throw new Exception("light error！");
        }
        l2Payload.addKeyPackage(commandKeyPackage);
        L2Package l2Package = L2Package.createControlL2Package(l2Payload.toByteArray());
        byte[] sequenceId = BleProtocolStack.getInstance().sendL2Package(l2Package);
        return BleProtocolStack.getInstance().waitSendSuccess(sequenceId);
    }

    @Override
    public boolean setVoiceModeAndShortSoundWayAndFrequency(int voiceMode, int shortSoundWay, int shortSoundFrequencyLow, int shortSoundFrequencyHigh) throws NotAccessException {
        boolean isAck = false;
        L2Payload l2Payload = new L2Payload();
        //add accessToken
        KeyPackage accessTokenKeyPackage = this.createAccessTokenKeyPackage();
        if (null == accessTokenKeyPackage) {
            throw new NotAccessException();
        } else {
            l2Payload.addKeyPackage(accessTokenKeyPackage);
        }

        byte[] voiceConfig = new byte[3];
        voiceConfig[0] |= (voiceMode & 0xf) << 4;
        voiceConfig[0] |= (shortSoundWay & 0xf);
        voiceConfig[1] |= (shortSoundFrequencyLow & 0xff);
        voiceConfig[2] |= (shortSoundFrequencyHigh & 0xff);

        //add VoiceModeAndShortSound
        KeyPackage commandKeyPackage = KeyPackage.createBuzzerWorkModeKeyPackage
                (voiceConfig);

        l2Payload.addKeyPackage(commandKeyPackage);
        L2Package l2Package = L2Package.createControlL2Package(l2Payload.toByteArray());
        byte[] sequenceId = BleProtocolStack.getInstance().sendL2Package(l2Package);
        try {
            isAck = BleProtocolStack.getInstance().waitSendSuccess(sequenceId);
        } catch (ConnectionDisconnectedException connectionDisconnectedException) {
            connectionDisconnectedException.printStackTrace();
        }
        return isAck;
    }

    @Override
    public boolean startLogCollect(int debugSw, int bleSw, int leve, int cycle) throws NotAccessException {
        boolean isAck = false;
        L2Payload l2Payload = new L2Payload();
        //add accessToken
        KeyPackage accessTokenKeyPackage = this.createAccessTokenKeyPackage();
        if (null == accessTokenKeyPackage) {
            throw new NotAccessException();
        } else {
            l2Payload.addKeyPackage(accessTokenKeyPackage);
        }

        byte[] oplogInfo = new byte[2];
        // Only the lowest bit of each switch is used, so any odd value turns the switch on.
        oplogInfo[0] |= (debugSw & 1) << 7;
        oplogInfo[0] |= (bleSw & 1) << 6;
        oplogInfo[0] |= leve & 0xF;
        oplogInfo[1] |= cycle & 0xff;

        //add StartOplogCollect
        KeyPackage commandKeyPackage = KeyPackage.createStartLogCollectKeyPackage
                (oplogInfo);

        l2Payload.addKeyPackage(commandKeyPackage);
        L2Package l2Package = L2Package.createMaintenanceOrTestL2Package
                (l2Payload.toByteArray());
        byte[] sequenceId = BleProtocolStack.getInstance().sendL2Package(l2Package);
        try {
            isAck = BleProtocolStack.getInstance().waitSendSuccess(sequenceId);
            if (!isAck) {
                Log.d(TAG, "getConfigParameter not ack");
            }
        } catch (ConnectionDisconnectedException connectionDisconnectedException) {
            connectionDisconnectedException.printStackTrace();
            return isAck;
        }

        // This line is reached whether or not the request was acknowledged. Only a disconnect
        // skips it, so after a missed ack the default listener is still installed to log incoming
        // device data.
        setOnReceiveLogListener(getDefaultABKeyListener());

        return isAck;
    }

    @Override
    public boolean stopLogCollect() throws NotAccessException {
        boolean isAck = false;
        L2Payload l2Payload = new L2Payload();
        //add accessToken
        KeyPackage accessTokenKeyPackage = this.createAccessTokenKeyPackage();
        if (null == accessTokenKeyPackage) {
            throw new NotAccessException();
        } else {
            l2Payload.addKeyPackage(accessTokenKeyPackage);
        }

        //add StopControl
        KeyPackage commandKeyPackage = KeyPackage.createStopLogCollectKeyPackage();
        l2Payload.addKeyPackage(commandKeyPackage);
        L2Package l2Package = L2Package.createMaintenanceOrTestL2Package
                (l2Payload.toByteArray());
        byte[] sequenceId = BleProtocolStack.getInstance().sendL2Package(l2Package);
        try {
            isAck = BleProtocolStack.getInstance().waitSendSuccess(sequenceId);
        } catch (ConnectionDisconnectedException connectionDisconnectedException) {
            connectionDisconnectedException.printStackTrace();
            return false;
        }

        setOnReceiveLogListener(null);

        return isAck;
    }

    @Override
    public byte[] getAccessPassword() {
        // The password is held by the stack, not by this object.
        return BleProtocolStack.getInstance().getAccessPassword();
    }

    /**
     * Delegates to the stack. Most callers treat a null result as "no access" and throw
     * NotAccessException.
     */
    private KeyPackage createAccessTokenKeyPackage() throws NotAccessException {
        return BleProtocolStack.getInstance().createAccessTokenKeyPackage();
    }

    @Override
    public ResponseFrame sendPassthroughCommand(byte[] command, byte orderCode) throws NotAccessException, ConnectionDisconnectedException {
        ResponseFrame response = null;
        L2Payload l2Payload = new L2Payload();
        //add accessToken
        KeyPackage accessTokenKeyPackage = this.createAccessTokenKeyPackage();
        l2Payload.addKeyPackage(accessTokenKeyPackage);
        byte[] commandFrameValue = new byte[command.length + 1];
        commandFrameValue[0] = orderCode;
        System.arraycopy(command, 0, commandFrameValue, 1, command.length);

        //add PassthroughCommand
        KeyPackage commandKeyPackage = KeyPackage.createPassthroughCommandFrameKeyPackage
                (commandFrameValue);
        l2Payload.addKeyPackage(commandKeyPackage);
        L2Package l2Package = L2Package.createPassthroughL2Package(l2Payload.toByteArray());
        byte[] sequenceId = BleProtocolStack.getInstance().sendL2Package(l2Package);
        boolean isAck = BleProtocolStack.getInstance().waitSendSuccess(sequenceId);
        if (!isAck) {
            Log.d(TAG, "sendPassthroughCommand not ack ");
        } else {
            L2Package results = BleProtocolStack.getInstance().obtainedResults(sequenceId);
            if (null == results) {
                Log.d(TAG, "sendPassthroughCommand L2Header is error! results is null ");
                return response;
            }

            // A reply from another category is rejected instead of being parsed as a response
            // frame.
            if (L2Header.isPassthroughL2Header(results.getHeader()) == false) {
                Log.d(TAG, "sendPassthqroughCommand L2Header is error! ");
                return response;
            }

            L2Payload payload = L2Payload.parseL2Payload(results.getPayload());
            KeyPackage keyPackage = payload.getKeyPackage(KeyPackage.KEY_PASSTHROUGH_PASSTHROUGHCOMMANDFRAMERESPONSE);
            // Returns null when KeyPackage.isKeyPackageValueNull flags the response key, before
            // getKeyValue is touched.
            if (KeyPackage.isKeyPackageValueNull(keyPackage)) {
                return response;
            }
            byte[] responseFrameValue = keyPackage.getKeyValue();
            response = ResponseFrame.parseResponseFrame(responseFrameValue);
        }
        return response;
    }


    private boolean isConfigNull() {
        return null == abKeyConfig ? true : false;
    }

    public BleDeviceInfo getBleDeviceInfo() {
        return bleDeviceInfo;
    }

    /**
     * Queries device info and state in the device-info category. On an acked reply,
     * parseInfoAndState replaces bleDeviceInfo, and its result is returned. A disconnect is caught
     * and gives false.
     */
    public boolean lookInfoAndState() throws NotAccessException {
        boolean isParse = false;
        L2Payload l2Payload = new L2Payload();

        //add accessToken
        KeyPackage accessTokenKeyPackage = this.createAccessTokenKeyPackage();
        l2Payload.addKeyPackage(accessTokenKeyPackage);

        //add Lookup InfoAndState
        KeyPackage commandKeyPackage = KeyPackage.createLookInfoAndStateKeyPackage();
        l2Payload.addKeyPackage(commandKeyPackage);
        L2Package l2Package = L2Package.createDeviceInfoL2Package(l2Payload.toByteArray());
        byte[] sequenceId = BleProtocolStack.getInstance().sendL2Package(l2Package);
        boolean isAck = false;
        try {
            isAck = BleProtocolStack.getInstance().waitSendSuccess(sequenceId);
            if (!isAck) {
                Log.d(TAG, "lookInfoAndState not acks!");
                return isParse;
            }
            // The reply is fetched under the same sequence id that was acknowledged.
            L2Package results = BleProtocolStack.getInstance().obtainedResults(sequenceId);

            isParse = this.parseInfoAndState(results);
        } catch (ConnectionDisconnectedException connectionDisconnectedException) {
            connectionDisconnectedException.printStackTrace();
        }

        return isParse;
    }

    /**
     * Asks for the battery level alone. The parsed reading is appended to the existing
     * bleDeviceInfo, so it is only kept if lookInfoAndState has already filled that field.
     */
    public boolean lookBatteryLevel() throws NotAccessException {
        boolean isParse = false;
        L2Payload l2Payload = new L2Payload();

        //add accessToken
        KeyPackage accessTokenKeyPackage = this.createAccessTokenKeyPackage();
        l2Payload.addKeyPackage(accessTokenKeyPackage);

        //add Lookup BatteryLevel
        KeyPackage commandKeyPackage = KeyPackage.createBatteryLevelKeyPackage();
        l2Payload.addKeyPackage(commandKeyPackage);
        L2Package l2Package = L2Package.createDeviceInfoL2Package(l2Payload.toByteArray());
        byte[] sequenceId = BleProtocolStack.getInstance().sendL2Package(l2Package);
        boolean isAck = false;
        try {
            isAck = BleProtocolStack.getInstance().waitSendSuccess(sequenceId);
            if (!isAck) {
                Log.d(TAG, "lookBatteryLevel not acks!");
                return isParse;
            }
            L2Package results = BleProtocolStack.getInstance().obtainedResults(sequenceId);

            isParse = this.parseBatteryLevel(results);
        } catch (ConnectionDisconnectedException connectionDisconnectedException) {
            connectionDisconnectedException.printStackTrace();
        }

        return isParse;
    }

    /**
     * Requires a device-info header. Every field after that is optional: a missing key is only
     * logged, and the method still returns true. The result replaces bleDeviceInfo with a new
     * object, so battery levels added to the old object are not carried over.
     */
    private boolean parseInfoAndState(L2Package results) {
        boolean isParse = true;
        if (null == results || L2Header.isDeviceInfoL2Header(results.getHeader()) == false) {
            Log.e(TAG, "parseInfoAndState L2Header is error! ");
            isParse = false;
            return isParse;
        }

        BleDeviceInfo bleDeviceInfo = new BleDeviceInfo();
        L2Payload payload = L2Payload.parseL2Payload(results.getPayload());

        //获取制造商名称
        KeyPackage keyPackage = payload.getKeyPackage(KeyPackage.KEY_DEVICEINFO_MANUFACTURERNAME);
        if (null != keyPackage) {
            bleDeviceInfo.setManufacturerName(toString(keyPackage.getKeyValue()));
        } else {
            Log.d(TAG, "parseInfoAndState ManufacturerName is null");
        }

        //获取型号名称
        keyPackage = payload.getKeyPackage(KeyPackage.KEY_DEVICEINFO_MODELNUMBER);
        if (null != keyPackage) {
            bleDeviceInfo.setModelNumber(toString(keyPackage.getKeyValue()));
        } else {
            Log.d(TAG, "parseInfoAndState ModelNumber is null");
        }

        //获取产品序列号
        keyPackage = payload.getKeyPackage(KeyPackage.KEY_DEVICEINFO_SERIALNUMBER);
        if (null != keyPackage) {
            byte[] serialNumber = keyPackage.getKeyValue();
            bleDeviceInfo.setSerialNumber(toString(serialNumber));
            // The capacity type is the single byte at index 1 of the serial number, so the serial
            // value must be at least two bytes long.
            byte capacityB = serialNumber[1]; //获取容量类型
            bleDeviceInfo.setCapacity(toString(new byte[]{capacityB}));
        } else {
            Log.d(TAG, "parseInfoAndState SerialNumber is null");
        }

        //获取硬件版本号
        keyPackage = payload.getKeyPackage(KeyPackage.KEY_DEVICEINFO_HARDWAREREVISION);
        if (null != keyPackage) {
            bleDeviceInfo.setHardwareRevision(toString(keyPackage.getKeyValue()));
        } else {
            Log.d(TAG, "parseInfoAndState HardwareRevision is null");
        }

        //获取固件版本号
        keyPackage = payload.getKeyPackage(KeyPackage.KEY_DEVICEINFO_FIRMWAREREVISION);
        if (null != keyPackage) {
            bleDeviceInfo.setFirmwareRevision(toString(keyPackage.getKeyValue()));
        } else {
            Log.d(TAG, "parseInfoAndState FirmwareRevision is null");
        }

        //获取软件版本号
        keyPackage = payload.getKeyPackage(KeyPackage.KEY_DEVICEINFO_SOFTWAREREVISION);
        if (null != keyPackage) {
            bleDeviceInfo.setSoftwareRevision(toString(keyPackage.getKeyValue()));
        } else {
            Log.d(TAG, "parseInfoAndState SoftwareRevision is null");
        }

        //获取电池状态
        keyPackage = payload.getKeyPackage(KeyPackage.KEY_DEVICEINFO_BATTERYLEVEL);
        if (null != keyPackage) {
            byte[] keyValue = keyPackage.getKeyValue();
            // The two bytes are read as a signed big-endian short. The high byte is sign-extended
            // on the |=, but the shift moves those extra bits past bit 15, so only its 8 bits
            // remain. For example, {0x0E, 0x10} gives 0x0E10, which is 3600. Values of any other
            // length are skipped silently.
            if (keyValue != null && keyValue.length == 2) {
                short battLeve = 0;
                battLeve |= keyValue[0];
                battLeve <<= 8;
                battLeve |= (keyValue[1] & 0xff);
                bleDeviceInfo.addBatteryLevel(battLeve);
            }
        } else {
            Log.d(TAG, "parseInfoAndState BatteryLevel is null");
        }

        //获取System ID信息
        keyPackage = payload.getKeyPackage(KeyPackage.KEY_DEVICEINFO_SYSTEMID);
        if (null != keyPackage) {
            bleDeviceInfo.setSystemId(toString(keyPackage.getKeyValue()));
        } else {
            Log.d(TAG, "parseInfoAndState SystemId is null");
        }

        //获取当前状态
        keyPackage = payload.getKeyPackage(KeyPackage.KEY_DEVICEINFO_TFREIGN);
        if (null != keyPackage) {
            // The reign flag is true only when the first value byte is 0.
            bleDeviceInfo.setReign(0 == keyPackage.getKeyValue()[0] ? true : false);
        } else {
            Log.d(TAG, "parseInfoAndState Reign is null");
        }

        this.bleDeviceInfo = bleDeviceInfo;
        return isParse;
    }

    /**
     * Returns false only for a bad header or a missing battery key. A value that is not two bytes
     * long, or a null bleDeviceInfo, still yields true, with nothing recorded.
     */
    private boolean parseBatteryLevel(L2Package results) {
        boolean isParse = true;
        if (null == results || L2Header.isDeviceInfoL2Header(results.getHeader()) == false) {
            Log.e(TAG, "parseInfoAndState L2Header is error! ");
            isParse = false;
            return isParse;
        }

        L2Payload payload = L2Payload.parseL2Payload(results.getPayload());

        //获取电池状态
        KeyPackage keyPackage = payload.getKeyPackage(KeyPackage.KEY_DEVICEINFO_BATTERYLEVEL);
        if (null != keyPackage) {
            byte[] keyValue = keyPackage.getKeyValue();
            if (keyValue != null && keyValue.length == 2) {
                short battLeve = 0;
                battLeve |= keyValue[0];
                battLeve <<= 8;
                battLeve |= (keyValue[1] & 0xff);
                if (null != bleDeviceInfo) {
                    bleDeviceInfo.addBatteryLevel(battLeve);
                }
            }
        } else {
            Log.d(TAG, "parseInfoAndState BatteryLevel is null");
            isParse = false;
            return isParse;
        }
        return isParse;
    }

    /**
     * Makes the key show itself. It first runs repair so that device info is cached, then sends
     * one control request carrying a same-time-control package, all three light packages and a
     * buzzer package. Access failure throws, and a disconnect reaches the caller.
     */
    public boolean lookForABKey() throws Exception {
        repair();
        L2Payload l2Payload = new L2Payload();
        //add accessToken
        KeyPackage accessTokenKeyPackage = this.createAccessTokenKeyPackage();
        if (null == accessTokenKeyPackage) {
            throw new NotAccessException();
        } else {
            l2Payload.addKeyPackage(accessTokenKeyPackage);
        }

        //add controlKeyPackage
        KeyPackage commandKeyPackage = KeyPackage.createSameTimeControlKeyPackage();
        l2Payload.addKeyPackage(commandKeyPackage);

        // The light config works out to {0x23, 0x01, 0x01}: flashing mode 2 in the high nibble,
        // way 3 in the low nibble, and both frequency bytes 1.
        byte[] lightConfig = new byte[3];
        lightConfig[0] |= (LIGHTDISPLAYMODE_FLASHING & 0xf) << 4;
        lightConfig[0] |= (3 & 0xf);
        lightConfig[1] |= (1 & 0xff);
        lightConfig[2] |= (1 & 0xff);

        //add LightDisplayMode
        commandKeyPackage = KeyPackage.createBlueLightDisplayModeKeyPackage
                (lightConfig);
        l2Payload.addKeyPackage(commandKeyPackage);
        commandKeyPackage = KeyPackage.createRedLightDisplayModeKeyPackage
                (lightConfig);
        l2Payload.addKeyPackage(commandKeyPackage);
        commandKeyPackage = KeyPackage.createGreenLightDisplayModeKeyPackage
                (lightConfig);
        l2Payload.addKeyPackage(commandKeyPackage);

        // ORing 0x20 for VOICEMODE_SHORT leaves byte 0 at 0x23, because flashing mode 2 already
        // set that bit. The buzzer package therefore carries the same three bytes as the lights.
        lightConfig[0] |= (VOICEMODE_SHORT & 0xf) << 4;
        //add voiceModeAndShortSound
        commandKeyPackage = KeyPackage.createBuzzerWorkModeKeyPackage
                (lightConfig);
        l2Payload.addKeyPackage(commandKeyPackage);

        L2Package l2Package = L2Package.createControlL2Package(l2Payload.toByteArray());
        byte[] sequenceId = BleProtocolStack.getInstance().sendL2Package(l2Package);
        return BleProtocolStack.getInstance().waitSendSuccess(sequenceId);
    }

    /**
     * Depends only on the platform reporting the Bluetooth LE system feature. It does not check
     * whether Bluetooth is switched on.
     */
    public static boolean isSupportABKey(Context context) {
        boolean isSupport = true;
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Log.e(TAG, "not supprot BluetoothBle!");
            isSupport = false;
        }
        return isSupport;
    }

    /**
     * Fetches device info only when none is cached. A NotAccessException is logged and swallowed,
     * so the caller cannot tell whether the cache got filled.
     */
    public void repair() {
        if (null == bleDeviceInfo) {
            try {
                lookInfoAndState();
            } catch (NotAccessException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Null maps to an empty string. Otherwise the bytes are decoded with the platform default
     * charset.
     */
    private static String toString(byte[] s) {
        return null == s ? "" : new String(s);
    }

    /**
     * Opens the shared stack's link to this key's MAC address, as supplied by the subclass.
     */
    public boolean openConnection() {
        return BleProtocolStack.getInstance().openConnection(getMacAddress());
    }

    /**
     * With isInUnderlyingRun false, it clears the stack's key, reconnection-exception and
     * disconnected listeners, then asks the stack to disconnect. With true it does nothing.
     */
    public void disconnectABKey(boolean isInUnderlyingRun) {
        if (!isInUnderlyingRun) {
            BleProtocolStack.getInstance().setOnKeyListener(null);
            BleProtocolStack.getInstance().setOnReconnectionExceptionListener(null);
            BleProtocolStack.getInstance().setOnABKeyDisconnectedListener(null);
            Log.e("BluetoothBleService"," baseabkey disconnectABKey" );
            BleProtocolStack.getInstance().disconnectABKey(false);
        }
    }

    /**
     * Connected means both that the stack's last connection was to this key's MAC and that the
     * stack reports it is connected. Because the stack is shared, another key's live link reads as
     * false here.
     */
    public boolean isConnected() {
        boolean isMac = getMacAddress().equals(BleProtocolStack.getInstance().getLastConnectionMacAddress());
        return isMac && BleProtocolStack.getInstance().isConnected();
    }

    public boolean isConnecting() {
        boolean isMac = getMacAddress().equals(BleProtocolStack.getInstance().getLastConnectionMacAddress());
        return isMac && BleProtocolStack.getInstance().isConnecting();
    }

    /**
     * Unlike isConnected and isConnecting, this does not compare MAC addresses, so it reflects the
     * stack whatever key it is reconnecting.
     */
    public boolean isReconnectioning() {
        return BleProtocolStack.getInstance().isReconnectioning();
    }

    public boolean isCanAccess() {
        return BleProtocolStack.getInstance().isCanAccess();
    }

    /**
     * The listener is stored in the shared stack, not in this object.
     */
    public void setOnABKeyDisconnectedListener(OnABKeyDisconnectedListener l) {
        Log.e(TAG, "setOnABKeyDisconnectedListener");
        BleProtocolStack.getInstance().setOnABKeyDisconnectedListener(l);
    }

    public void setOnReconnectionExceptionListener(OnReconnectionExceptionListener l) {
        BleProtocolStack.getInstance().setOnReconnectionExceptionListener(l);
    }

    public OnABKeyDisconnectedListener getOnABKeyDisconnectedListene() {
        return BleProtocolStack.getInstance().getOnABKeyDisconnectedListene();
    }

    /**
     * Synchronized on this instance only, while the listener itself is held by the stack.
     */
    public synchronized OnReconnectionExceptionListener getOnReconnectionExceptionListener() {
        return BleProtocolStack.getInstance().getOnReconnectionExceptionListener();
    }

    @Override
    public ResponseFrame sendMcuReadWriteCommand
            (byte readWriteCode, byte blockId, byte[] data, byte[] bindKey) throws NotAccessException, ConnectionDisconnectedException {
        ResponseFrame response = null;
        if ((KeyPackage.ReadWriteMcuKeyRequestCodeColumns.READ != readWriteCode &&
                KeyPackage.ReadWriteMcuKeyRequestCodeColumns.WRITE != readWriteCode) || blockId < 1) {
            Log.d(TAG, "sendcreateMcuReadWriteCommand reqCode error!");
            return response;
        }

        L2Payload l2Payload = new L2Payload();
        //add accessToken
        KeyPackage accessTokenKeyPackage = this.createAccessTokenKeyPackage();
        l2Payload.addKeyPackage(accessTokenKeyPackage);

        // The length starts at 2 for the code and block id, and a null data or bind key adds
        // nothing.
        int commandFrameValueLen = 2;
        if (bindKey == null) {
            commandFrameValueLen += 0;
        } else {
            commandFrameValueLen += bindKey.length;
        }

        if (data == null) {
            commandFrameValueLen += 0;
        } else {
            commandFrameValueLen += data.length;
        }
        byte[] commandFrameValue = new byte[commandFrameValueLen];
        commandFrameValue[0] = readWriteCode;
        commandFrameValue[1] = blockId;
        if (data != null && data.length != 0) {
            System.arraycopy(data, 0, commandFrameValue, 2, data.length);
        }
        // Copying to length minus key length puts the bind key directly after the data, at offset
        // 2 plus data length.
        if (bindKey != null && bindKey.length != 0) {
            System.arraycopy(bindKey, 0, commandFrameValue,
                    commandFrameValue.length - bindKey.length, bindKey.length);
        }

        //add McuReadWriteKeyPackage
        KeyPackage commandKeyPackage = KeyPackage.createReadWriteMcuRequestKeyPackage
                (commandFrameValue);
        l2Payload.addKeyPackage(commandKeyPackage);
        L2Package l2Package = L2Package.createMcuReadWriteL2Package(l2Payload.toByteArray());
        byte[] sequenceId = BleProtocolStack.getInstance().sendL2Package(l2Package);
        boolean isAck = BleProtocolStack.getInstance().waitSendSuccess(sequenceId);
        if (!isAck) {
            Log.d(TAG, "sendcreateMcuReadWriteCommand  not ack");
        } else {
            L2Package results = BleProtocolStack.getInstance().obtainedResults(sequenceId);
            if (null == results) {
                Log.d(TAG, "sendcreateMcuReadWriteCommand not results!");
                return response;
            }

            response = parseWriteDataToMcuResults(results);
        }

        return response;
    }

    /**
     * Reads the response key without checking the header category. It returns null when the key is
     * absent.
     */
    private ResponseFrame parseWriteDataToMcuResults(L2Package l2Package) {
        ResponseFrame responseFrame = null;
        L2Payload payload = L2Payload.parseL2Payload(l2Package.getPayload());
        KeyPackage keyPackage = payload.getKeyPackage(KeyPackage.KEY_READWRITEMCU_RESPONSE);
        if (null != keyPackage) {
            responseFrame = ResponseFrame.parseResponseFrame(keyPackage.getKeyValue());
        }

        return responseFrame;
    }

    /**
     * True only when this key's link is up and the stack reports that access is possible.
     */
    public boolean isBindingBeforeInit() {
        return isConnected() && isCanAccess();
    }

    public ABKeyListener getDefaultABKeyListener() {
        return defaultABKeyListener;
    }

    /**
     * One object serves as the disconnect, key, reconnection-exception and log listener.
     * Everything only logs, except onKey, which also broadcasts.
     */
    public static class ABKeyListener implements OnABKeyDisconnectedListener,
            OnKeyListener, OnReconnectionExceptionListener, OnReceiveLogListener {
        @Override
        public void onException() {
            Log.e(TAG, "onException");
        }

        @Override
        public void onKey(byte id) {
            Log.i(TAG, "onKey is" + id);
            // Ordered broadcast: receivers get it one at a time by priority and can stop it. Only
            // the action is sent, to the app's own receivers (they hold its signature permission),
            // and the key id goes to the log alone.
            Intent intent = new Intent(ABKeyKeyInputActiviy.ACTION_KEY_DOWN);
            ApplicationContext.get().sendOrderedBroadcast(intent,
                    com.view.asim.comm.Constant.ABKEY_BROADCAST_PERMISSION);
        }

        @Override
        public void onDisconnected() {
            Log.d(TAG, "onDisconnected");

        }

        @Override
        public void onReceiveLog(byte[] data) {
            // The device log bytes are decoded with the platform default charset.
            Log.d(BLE_DEVICE_LOG_TAG, "onReceiveLog : " + new String(data));
        }
    }

    public boolean isAccessTestSucce() {
        return isAccessTestSucce;
    }

    public void setAccessTestSucce(boolean accessTestSucce) {
        isAccessTestSucce = accessTestSucce;
    }

    /**
     * Sends a single delay byte in the parameter-config category. A disconnect is caught and
     * reported as false.
     */
    public boolean setTimeDelay(byte timeDelayByte) throws NotAccessException {
        boolean setSucces = false;
        L2Payload l2Payload = new L2Payload();
        //add accessToken
        KeyPackage accessTokenKeyPackage = this.createAccessTokenKeyPackage();
        if (null == accessTokenKeyPackage) {
            throw new NotAccessException();
        }
        l2Payload.addKeyPackage(accessTokenKeyPackage);

        //add TimeDelay
        KeyPackage commandKeyPackage = KeyPackage.createTimeDelayKeyPackage(new byte[]{timeDelayByte});
        l2Payload.addKeyPackage(commandKeyPackage);
        L2Package l2Package = L2Package.createParameterConfigL2Package(l2Payload.toByteArray());
        byte[] sequenceId = BleProtocolStack.getInstance().sendL2Package(l2Package);
        try {
            setSucces = BleProtocolStack.getInstance().waitSendSuccess(sequenceId);
        } catch (ConnectionDisconnectedException connectionDisconnectedException) {
            connectionDisconnectedException.printStackTrace();
        }
        return setSucces;
    }

    /**
     * Subclasses read or set up the serial number here and may let a disconnect propagate.
     */
    protected abstract boolean initSN() throws ConnectionDisconnectedException;

    /**
     * Used by openConnection, isConnected and isConnecting to tie the shared stack's link to this
     * key.
     */
    protected abstract String getMacAddress();

    protected abstract boolean isSNEmpty();

    /**
     * Delegates to the stack's ping and returns its result.
     */
    public boolean notifyMcu() {
        return BleProtocolStack.getInstance().ping();
    }

    /**
     * Static because it only reaches the singleton stack.
     */
    public static void permissionSupport() {
        BleProtocolStack.getInstance().permissionSupport();
    }

    @Override
    public boolean firmwareUpdate(FirmwareInfo info) throws NotAccessException {

        //send RunBlock
        byte[] sequenceId = sendRunBlock();
        if (null == sequenceId) {
            Log.w(TAG, "sendRunBlock error!");
            return false;
        }
        L2Package runBlockEnd =null;
        try {
         // The run-block reply is fetched under the sequence id that sendRunBlock returned after
         // its ack.
         runBlockEnd = BleProtocolStack.getInstance().obtainedResults(sequenceId);
        } catch (ConnectionDisconnectedException connectionDisconnectedException) {
            connectionDisconnectedException.printStackTrace();
            return false;
        }
        // The running block id decides which half of the file is written and which MD5 is sent. -1
        // means the reply was missing or had no run-block key.
        int runBlockID = parseRunBlockEnd(runBlockEnd);
        if (runBlockID == -1) {
            Intent intentConsumingResults = new Intent(EXTER_CONSUMING_TIME);
            ApplicationContext.get().sendBroadcast(intentConsumingResults);
            return false;
        }

        //send Firmware Info
        try {
            // sendFirmwareInfo returns null when its request is not acknowledged, and that case is
            // checked just below.
            sequenceId = sendFirmwareInfo(info, runBlockID);
        } catch (FileNotFoundException e) {
            Log.e(TAG, e.getMessage());
            return false;
        }
        if (null == sequenceId) {
            return false;
        }
        L2Package infoAck = null;
        try {
            infoAck =BleProtocolStack.getInstance().obtainedResults(sequenceId);
        } catch (ConnectionDisconnectedException connectionDisconnectedException) {
            connectionDisconnectedException.printStackTrace();
            return false;
        }
        // The device must answer the info with a zero status byte before any file data is sent.
        boolean isSucce = parseInfoAck(infoAck);
        if (!isSucce) {
            Intent intentConsumingResults = new Intent(EXTER_CONSUMING_TIME);
            ApplicationContext.get().sendBroadcast(intentConsumingResults);
            return false;
        }

        //send Write FileBlock
        try {
            // The list holds the half of the file that is not running, already cut into blocks.
            ArrayList<byte[]> fileByteArrayList = getFirmwareFileByteArrayList(info.getFilePath(), runBlockID);

            // An empty list means half the file length is 0, for example a file of 0 or 1 byte, so
            // there is nothing to write.
            if (fileByteArrayList.isEmpty()) {
                Log.w(TAG, "file len is 0");
                return false;
            }
            for (byte[] fileBlock : fileByteArrayList) {
                boolean isSuccess = false;
                // each block is sent at most twice
                for (int i = 1; i <= 2; ++i) {
                    sequenceId = sendWriteFileBlock(fileBlock);
                    if (null != sequenceId) {
                        L2Package writeFileBlockEnd = BleProtocolStack.getInstance().obtainedResults(sequenceId);
                        isSuccess = parseWriteFileBlockEnd(writeFileBlockEnd);
                        if (isSuccess) {
                            break;
                        }
                    }
                }
                // A block that fails both attempts stops the whole update. Blocks already written
                // are not rolled back.
                if (!isSuccess) {
                    Intent intentConsumingResults = new Intent(EXTER_CONSUMING_TIME);
                    ApplicationContext.get().sendBroadcast(intentConsumingResults);
                    Log.w(TAG, "parse WriteFileBlockEnd error!");
                    return false;
                }
            }
        } catch (FileNotFoundException fileNotFoundException) {
            Log.e(TAG, fileNotFoundException.toString());
            return false;
        } catch (IOException ioException) {
            Log.e(TAG, ioException.toString());
            return false;
        } catch (ConnectionDisconnectedException connectionDisconnectedException) {
            connectionDisconnectedException.printStackTrace();
            return false;
        }


        //parse write end
        L2Package writeEnd = null;
        try {
           // No request is sent for this step, so the no-argument obtainedResults is used to wait
           // for the device's write-end report after the last block.
           writeEnd = BleProtocolStack.getInstance().obtainedResults();
        } catch (ConnectionDisconnectedException connectionDisconnectedException) {
            connectionDisconnectedException.printStackTrace();
            return false;
        }
        if (!parseWriteEnd(writeEnd)) {
            Log.w(TAG, "parse WriteEnd the package error!");
            return false;
        }

        //send StartUpdate
        boolean startUpdate = sendStartUpdate(true, false);
        if (!startUpdate) {
            Log.w(TAG, "no rec StartUpdate the ack");
            return false;
        }

        Log.i(TAG, "firmwareUpdate succ");

        return true;
    }

    /**
     * Returns the first byte of the run-block key value, so the id is a signed byte widened to
     * int. -1 means the reply or the key was missing.
     */
    private int parseRunBlockEnd(L2Package l2Package) {
        if (null == l2Package) {
            Log.e(TAG, "WriteFileBlockEnd l2packge is null!");
            return -1;
        }

        L2Payload payload = L2Payload.parseL2Payload(l2Package.getPayload());
        KeyPackage keyPackage = payload.getKeyPackage(KeyPackage.KEY_FIRMWAREUPDATE_INRUNBLOCK);
        if (null == keyPackage) {
            Log.w(TAG, "parseWriteFileBlockEnd keyPackage is null!");
            return -1;
        }
        byte blockIdBytes[] = keyPackage.getKeyValue();

        return blockIdBytes[0];
    }

    /**
     * Returns the sequence id only when the run-block request is acknowledged. A disconnect is
     * caught and also yields null.
     */
    private byte[] sendRunBlock() throws NotAccessException {
        L2Payload l2Payload = new L2Payload();
        //add accessToken
        KeyPackage accessTokenKeyPackage = this.createAccessTokenKeyPackage();
        if (null == accessTokenKeyPackage) {
            throw new NotAccessException();
        }
        l2Payload.addKeyPackage(accessTokenKeyPackage);

        //add RunBlock
        KeyPackage commandKeyPackage = KeyPackage.createRunBlockKeyPackage();
        l2Payload.addKeyPackage(commandKeyPackage);
        L2Package l2Package = L2Package.createFirmwareUpdateL2Package(l2Payload.toByteArray());
        byte[] sequenceId = BleProtocolStack.getInstance().sendL2Package(l2Package);
        boolean isAck = false;
        try {
            isAck = BleProtocolStack.getInstance().waitSendSuccess(sequenceId);
        } catch (ConnectionDisconnectedException connectionDisconnectedException) {
            connectionDisconnectedException.printStackTrace();
        }
        if (!isAck) {
            return null;
        }
        return sequenceId;
    }

    /**
     * Success only when the first byte of the info-ack value is 0. A missing reply or key gives
     * false.
     */
    private boolean parseInfoAck(L2Package l2Package) {
        boolean isSucce = false;
        if (null == l2Package) {
            Log.e(TAG, "WriteFileBlockEnd l2packge is null!");
            return isSucce;
        }

        L2Payload payload = L2Payload.parseL2Payload(l2Package.getPayload());
        KeyPackage keyPackage = payload.getKeyPackage(KeyPackage.KEY_FIRMWAREUPDATE_INFOACK);
        if (null == keyPackage) {
            Log.w(TAG, "parseWriteFileBlockEnd keyPackage is null!");
            return isSucce;
        }

        byte endOfSent = keyPackage.getKeyValue()[0];
        if (0 == endOfSent) {
            isSucce = true;
        } else {
            isSucce = false;
        }
        return isSucce;
    }

    /**
     * When isTCBL is false, bits 0 and 4 of the config byte are both set, giving 0x11. When it is
     * true, the byte is 0x00. A disconnect is caught and reported as false.
     */
    private boolean sendStartUpdate(boolean isNeedUpdateMcu, boolean isTCBL) throws NotAccessException {
        boolean isAck = false;
        L2Payload l2Payload = new L2Payload();
        //add accessToken
        KeyPackage accessTokenKeyPackage = this.createAccessTokenKeyPackage();
        if (null == accessTokenKeyPackage) {
            throw new NotAccessException();
        }
        l2Payload.addKeyPackage(accessTokenKeyPackage);

        byte[] updateConfig = new byte[1];
        updateConfig[0] |= (false == isTCBL ? 1 : 0);
        updateConfig[0] |= (false == isTCBL ? 1 : 0) << 4;

        //add StartUpdate
        KeyPackage commandKeyPackage = KeyPackage.createStartUpdateKeyPackage(updateConfig);
        l2Payload.addKeyPackage(commandKeyPackage);
        L2Package l2Package = L2Package.createFirmwareUpdateL2Package(l2Payload.toByteArray());
        byte[] sequenceId = BleProtocolStack.getInstance().sendL2Package(l2Package);
        try {
            isAck = BleProtocolStack.getInstance().waitSendSuccess(sequenceId);
        } catch (ConnectionDisconnectedException connectionDisconnectedException) {
            connectionDisconnectedException.printStackTrace();
        }
        return isAck;
    }

    /**
     * The write-end report counts as success only when its first value byte is 0.
     */
    private boolean parseWriteEnd(L2Package l2Package) {
        boolean isParse = false;
        if (null == l2Package) {
            Log.e(TAG, "write end the l2package is null");
            return isParse;
        }

        L2Payload payload = L2Payload.parseL2Payload(l2Package.getPayload());
        KeyPackage keyPackage = payload.getKeyPackage(KeyPackage.KEY_FIRMWAREUPDATE_WRITEEND);
        if (null == keyPackage) {
            return isParse;
        }

        byte[] writeResults = keyPackage.getKeyValue();
        if (writeResults[0] == 0) {
            isParse = true;
        }
        return isParse;
    }

    /**
     * Reads the check-firmware-file key value as a short through TypeConversionUtil and returns it
     * as an int. -1 means the reply or the key was missing.
     */
    private int parseCheckFirmwareFile(L2Package l2Package) {
        int timeout = -1;
        if (null == l2Package) {
            return timeout;
        }
        L2Payload payload = L2Payload.parseL2Payload(l2Package.getPayload());
        KeyPackage keyPackage = payload.getKeyPackage(KeyPackage.KEY_FIRMWAREUPDATE_CHECKFIRMWAREFILE);
        if (null == keyPackage) {
            return timeout;
        }
        byte[] timeoutByteArray = keyPackage.getKeyValue();
        timeout = (int) TypeConversionUtil.ByteArrayToshort(timeoutByteArray);
        return timeout;
    }

    /**
     * A block counts as written only when the first byte of its block-end value is 0. A missing
     * reply or key counts as failure and triggers the retry in firmwareUpdate.
     */
    private boolean parseWriteFileBlockEnd(L2Package l2Package) {
        boolean isParse = false;
        if (null == l2Package) {
            Log.e(TAG, "WriteFileBlockEnd l2packge is null!");
            return isParse;
        }

        L2Payload payload = L2Payload.parseL2Payload(l2Package.getPayload());
        KeyPackage keyPackage = payload.getKeyPackage(KeyPackage.KEY_FIRMWAREUPDATE_WRITEBLOCKEND);
        if (null == keyPackage) {
            Log.w(TAG, "parseWriteFileBlockEnd keyPackage is null!");
            return isParse;
        }
        byte[] writeResults = keyPackage.getKeyValue();
        if (writeResults[0] == 0) {
            isParse = true;
        }
        return isParse;
    }

    /**
     * Sends the firmware info as size, then MD5, then version. The size is half the file length in
     * 3 bytes, the MD5 belongs to the half that will be written (md5B when block 0 is running,
     * md5A otherwise), and the version bytes follow. The buffer is sized as 3 plus 32 bytes plus
     * the version length.
     */
    private byte[] sendFirmwareInfo(FirmwareInfo info, int runBlockId) throws NotAccessException, FileNotFoundException {
        File file = new File(info.getFilePath());
        if (!file.exists()) {
            throw new FileNotFoundException();
        }
        // Integer division drops an odd last byte. For example, a 20001-byte file gives a half
        // size of 10000, matching the halves that getFirmwareFileByteArrayList and getMD5 use.
        long filePartSize = file.length() / 2;

        L2Payload l2Payload = new L2Payload();
        //add accessToken
        KeyPackage accessTokenKeyPackage = this.createAccessTokenKeyPackage();
        if (null == accessTokenKeyPackage) {
            throw new NotAccessException();
        }
        l2Payload.addKeyPackage(accessTokenKeyPackage);


        byte[] versionBytes = info.getVersion().getBytes();
        byte[] infoBytes = new byte[versionBytes.length + 35];
        byte[] fileSizeBytes = TypeConversionUtil.longToByteArray(filePartSize, 3);

        byte[] md5;
        if (0 == runBlockId) {
            md5 = info.getMd5B();
        } else {
            md5 = info.getMd5A();
        }
        System.arraycopy(fileSizeBytes, 0, infoBytes, 0, fileSizeBytes.length);
        System.arraycopy(md5, 0, infoBytes, fileSizeBytes.length, md5.length);
        System.arraycopy(versionBytes, 0, infoBytes, fileSizeBytes.length + md5.length, versionBytes.length);

        //add AddFirmwareInfo
        KeyPackage infoKeyPackage = KeyPackage.createFirmwareInfoKeyPackage(infoBytes);
        l2Payload.addKeyPackage(infoKeyPackage);
        L2Package l2Package = L2Package.createFirmwareUpdateL2Package(l2Payload.toByteArray());
        byte[] sequenceId = BleProtocolStack.getInstance().sendL2Package(l2Package);
        try {
            boolean isAck = BleProtocolStack.getInstance().waitSendSuccess(sequenceId);
            if (!isAck) {
                return null;
            }
        } catch (ConnectionDisconnectedException connectionDisconnectedException) {
            connectionDisconnectedException.printStackTrace();
            return null;
        }

        return sequenceId;
    }

    /**
     * Sends one file block and returns its sequence id only when the block is acknowledged, so the
     * caller can then fetch the block-end reply.
     */
    private byte[] sendWriteFileBlock(byte[] data) throws NotAccessException {
        L2Payload l2Payload = new L2Payload();
        //add accessToken
        KeyPackage accessTokenKeyPackage = this.createAccessTokenKeyPackage();
        if (null == accessTokenKeyPackage) {
            throw new NotAccessException();
        }
        l2Payload.addKeyPackage(accessTokenKeyPackage);

        //add WriteFileBlock
        KeyPackage commandKeyPackage = KeyPackage.createWriteFileBlockKeyPackage(data);
        l2Payload.addKeyPackage(commandKeyPackage);
        L2Package l2Package = L2Package.createFirmwareUpdateL2Package(l2Payload.toByteArray());
        byte[] sequenceId = BleProtocolStack.getInstance().sendL2Package(l2Package);
        try {
            boolean isAck = BleProtocolStack.getInstance().waitSendSuccess(sequenceId);
            if (!isAck) {
                return null;
            }
        } catch (ConnectionDisconnectedException connectionDisconnectedException) {
            connectionDisconnectedException.printStackTrace();
            return null;
        }

        return sequenceId;
    }

    /**
     * Cuts one half of the file into 512-byte blocks plus a shorter last block. Block 0 running
     * selects the second half, and any other id selects the first. For example, a 2600-byte file
     * has a 1300-byte half, which becomes two 512-byte blocks and one of 276 bytes, read from
     * offset 1300 when block 0 is running.
     */
    private static ArrayList<byte[]> getFirmwareFileByteArrayList(String filePath, int runBlockId)
            throws IOException {
        ArrayList<byte[]> byteArrayList = new ArrayList<byte[]>();
        File file = new File(filePath);
        if (!file.exists()) {
            throw new FileNotFoundException();
        }

        long fileSize = file.length();
        fileSize = fileSize / 2;

        if (0 != fileSize) {
            // The block count and remainder come from the half size, so the blocks together cover
            // exactly half the file.
            int packageNumber = (int) (fileSize / 512);
            int lastPackageSize = (int) (fileSize % 512);

                RandomAccessFile inputStream = new RandomAccessFile(file,"r");

                // block 0 is running, so the second half of the file is sent
                if (0 == runBlockId) {
                    inputStream.seek(fileSize);
                }

                for (int packageId = 0; packageId < packageNumber; ++packageId) {
                    byte[] writeFileBlockBytes = new byte[512];
                    inputStream.read(writeFileBlockBytes);
                    byteArrayList.add(writeFileBlockBytes);

                }

                if (0 != lastPackageSize) {
                    byte[] writeFileBlockBytes = new byte[lastPackageSize];
                    inputStream.read(writeFileBlockBytes);
                    byteArrayList.add(writeFileBlockBytes);
                }

                inputStream.close();


        }

        return byteArrayList;
    }

    /**
     * Reads the first and second halves of the file, each file length divided by 2 bytes, and
     * stores their hashes as md5A and md5B on the info object. firmwareUpdate later picks between
     * them based on the running block.
     */
    public static boolean getMD5(FirmwareInfo info) throws IOException, NoSuchAlgorithmException {
        File file = new File(info.getFilePath());
        if (!file.exists()) {
            throw new FileNotFoundException();
        }

        long fileSize = file.length();
        if (0 != fileSize) {

            FileInputStream inputStream = new FileInputStream(file);

            int midSize = (int) (fileSize / 2);
            byte[] byteArrayA = new byte[midSize];
            byte[] byteArrayB = new byte[midSize];

            inputStream.read(byteArrayA);
            inputStream.read(byteArrayB);

            inputStream.close();

            info.setMd5A(MD5.MD5HashStream(byteArrayA));
            info.setMd5B(MD5.MD5HashStream(byteArrayB));
        }
        return false;
    }

    /**
     * Static because the listener is stored in the singleton stack.
     */
    public static void setOnBluetoothClosedListener(OnBluetoothClosedListener l) {
        Log.i(TAG, "setOnBluetoothClosedListener");
        BleProtocolStack.getInstance().setOnBluetoothClosedListener(l);
    }

    /**
     * Sends the BLE name bytes, in the platform default charset, as a parameter-config request. A
     * disconnect is caught and reported as false.
     */
    public boolean setBleName(String bleName) throws NotAccessException {
        boolean isAck = false;
        byte[] bytesName = bleName.getBytes();
        L2Payload l2Payload = new L2Payload();
        //add accessToken
        KeyPackage accessTokenKeyPackage = this.createAccessTokenKeyPackage();
        if (null == accessTokenKeyPackage) {
            throw new NotAccessException();
        } else {
            l2Payload.addKeyPackage(accessTokenKeyPackage);
        }

        //add bleName
        KeyPackage commandKeyPackage = KeyPackage.createBleNameConfigKeyPackage
                (bytesName);
        l2Payload.addKeyPackage(commandKeyPackage);
        L2Package l2Package = L2Package.createParameterConfigL2Package(l2Payload.toByteArray());
        byte[] sequenceId = BleProtocolStack.getInstance().sendL2Package(l2Package);
        try {
            isAck = BleProtocolStack.getInstance().waitSendSuccess(sequenceId);
        } catch (ConnectionDisconnectedException connectionDisconnectedException) {
            connectionDisconnectedException.printStackTrace();
        }
        return isAck;
    }

    @Override
    public boolean accessAuthentication() {
        // Delegates to the stack's authentication and returns its result.
        return BleProtocolStack.getInstance().accessAuthentication();
    }

    public void setOnReceiveLogListener(OnReceiveLogListener l) {
        // Passing null clears the log listener, as stopLogCollect does.
        BleProtocolStack.getInstance().setOnReceiveLogListener(l);
    }

    public void setOnKeyListener(OnKeyListener l) {
        BleProtocolStack.getInstance().setOnKeyListener(l);
    }

    @Override
    public List<ResetLog> queryResetLog() throws NotAccessException {
        List<ResetLog> results = new ArrayList<ResetLog>();
        L2Payload l2Payload = new L2Payload();
        //add accessToken
        KeyPackage accessTokenKeyPackage = this.createAccessTokenKeyPackage();
        if (null == accessTokenKeyPackage) {
            throw new NotAccessException();
        } else {
            l2Payload.addKeyPackage(accessTokenKeyPackage);
        }

        //add resetLog
        KeyPackage commandKeyPackage = KeyPackage.createQueryResetLogKeyPackage();
        l2Payload.addKeyPackage(commandKeyPackage);
        L2Package l2Package = L2Package.createResetLogL2Package(l2Payload.toByteArray());
        byte[] sequenceId = BleProtocolStack.getInstance().sendL2Package(l2Package);
        boolean isAck = false;
        L2Package l2Package_ACK = null;
        try {
            isAck = BleProtocolStack.getInstance().waitSendSuccess(sequenceId);
            if (!isAck) {
                return results;
            }
            l2Package_ACK = BleProtocolStack.getInstance().obtainedResults();
        } catch (ConnectionDisconnectedException connectionDisconnectedException) {
            connectionDisconnectedException.printStackTrace();
        }
        if (null == l2Package_ACK) {
            return results;
        }

        int resetlogsize = 0;
        int startIndex = 0;
        byte[] keyValue = null;
        if (L2Header.isResetLogL2Header(l2Package_ACK.getHeader())) {
            l2Payload = L2Payload.parseL2Payload(l2Package_ACK.getPayload());
            KeyPackage keyPackage = l2Payload.getKeyPackage(KeyPackage.KEY_RESETLOG_RETURNRESETLOG);
            if (KeyPackage.isKeyPackageValueNull(keyPackage)) {
                return results;
            }
            keyValue = keyPackage.getKeyValue();
            if (null == keyValue || keyValue.length == 0) {
                return results;
            }
            // The entry count is a signed byte, so a count byte of 0x80 or above reads as negative
            // and no entries are parsed.
            resetlogsize = keyValue[0];
            startIndex = startIndex + 1;
        } else {
            return results;
        }

        // each entry is one id byte followed by 8 state bytes
        if (resetlogsize > 0) {
            for (int i = 0; i < resetlogsize; i++) {
                // Each entry needs 9 bytes from startIndex. For example, a 19-byte value with
                // count 2 holds entries at offsets 1 to 9 and 10 to 18, while a count of 3 stops
                // after the second entry.
                if (startIndex + 1 + 8 > keyValue.length) {
                    Log.w(TAG, "queryResetLog entry data is incomplete");
                    break;
                }
                ResetLog resetLog = new ResetLog();
                resetLog.setId(keyValue[startIndex]);
                startIndex = startIndex + 1;
                byte[] statebyte = new byte[8];
                System.arraycopy(keyValue, startIndex, statebyte, 0, statebyte.length);
                // The 8 state bytes are kept as a hex string, not as raw bytes.
                resetLog.setState(StringUtil.getHexString(statebyte));
                startIndex = startIndex + statebyte.length;
                results.add(resetLog);
            }
        }

        return results;
    }

    @Override
    public boolean sendPassthroughATInstruction(String command) {
        L2Payload l2Payload = new L2Payload();
        byte[] commandFrameValue = command.getBytes();

        //add PassthroughATInstruction
        KeyPackage commandKeyPackage = KeyPackage.createPassthroughATInstructionKeyPackage
                (commandFrameValue);
        l2Payload.addKeyPackage(commandKeyPackage);
        L2Package l2Package = L2Package.createAtPassthroughL2Package(l2Payload.toByteArray());
        byte[] sequenceId = BleProtocolStack.getInstance().sendL2Package(l2Package);
        boolean isAck = false;
        try {
            isAck = BleProtocolStack.getInstance().waitSendSuccess(sequenceId);
        } catch (ConnectionDisconnectedException connectionDisconnectedException) {
            connectionDisconnectedException.printStackTrace();
        }
        return isAck;
    }

    /**
     * Sends the serial number only when it is exactly 12 bytes. Null is treated as empty, and any
     * other length returns false without sending. The request goes in the factory-set category.
     */
    public boolean setMachineSN(String machineSN) throws NotAccessException {
        boolean isSuccess = false;
        byte[] machineSNBytes = null == machineSN ? new byte[0] : machineSN.getBytes();

        if (machineSNBytes.length == 12) {

            L2Payload l2Payload = new L2Payload();
            l2Payload.addKeyPackage(this.createAccessTokenKeyPackage());
            //add SNSet
            l2Payload.addKeyPackage(KeyPackage.createSNSetKeyPackage(machineSNBytes));

            L2Package l2Package = L2Package.createFactorySetL2Package(l2Payload.toByteArray());
            byte[] sequenceId = BleProtocolStack.getInstance().sendL2Package(l2Package);
            try {
                isSuccess = BleProtocolStack.getInstance().waitSendSuccess(sequenceId);
            } catch (ConnectionDisconnectedException connectionDisconnectedException) {
                connectionDisconnectedException.printStackTrace();
            }
        }
        return isSuccess;
    }

    /**
     * Sends the enterprise password only when it is exactly 32 bytes. Any other length returns
     * false without contacting the device.
     */
    public boolean setEnterprisePassword(byte[] enterPassword) throws NotAccessException {
        boolean isSuccess = false;
        if (enterPassword.length == 32) {
            L2Payload l2Payload = new L2Payload();
            l2Payload.addKeyPackage(this.createAccessTokenKeyPackage());

            //add EnterprisePassword
            l2Payload.addKeyPackage(KeyPackage.createEnterprisePasswordKeyPackage(enterPassword));

            L2Package l2Package = L2Package.createFactorySetL2Package(l2Payload.toByteArray());
            byte[] sequenceId = BleProtocolStack.getInstance().sendL2Package(l2Package);
            try {
                isSuccess = BleProtocolStack.getInstance().waitSendSuccess(sequenceId);
            } catch (ConnectionDisconnectedException connectionDisconnectedException) {
                connectionDisconnectedException.printStackTrace();
            }
        }

        return isSuccess;
    }


}
