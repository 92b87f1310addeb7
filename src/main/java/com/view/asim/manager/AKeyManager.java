/*
 * Tracks the security keys a user can hold (USB, TF card, Bluetooth and a default software key) in
 * a map keyed by device path. It picks the working key by checking each key against the logged-in
 * user's binding ID, and sends all key-backed crypto through that working key: RSA provisioning,
 * per-contact session keys, and message and file encryption. The scan methods add and remove map
 * entries, set or clear the working key and broadcast status intents. Bluetooth scans and
 * bound-key setup run on two HandlerThreads that init creates and destroy quits, and a daemon
 * thread started after sync repeats the scans. Server-side binding records are changed through
 * XMPP IQ round trips, and app-lock screens are chosen from the background flag and the configured
 * lock mode.
 */
package com.view.asim.manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import com.asim.protobuf.Akeychat;
import com.view.asim.R;
import com.view.asim.abkey.intfce.OnABKeyDisconnectedListener;
import com.view.asim.abkey.intfce.OnBluetoothClosedListener;
import com.view.asim.abkey.intfce.OnReconnectionExceptionListener;
import com.view.asim.abkey.manager.BleProtocolStack;
import com.view.asim.abkey.model.ConnectionDisconnectedException;
import com.view.asim.abkey.utils.ThreadLock;
import com.view.asim.activity.AsimApplication;
import com.view.asim.activity.LoginActivity;
import com.view.asim.activity.MainActivity;
import com.view.asim.activity.im.UserConflictActivity;
import com.view.asim.activity.lock.ABKeyLockActiviy;
import com.view.asim.activity.lock.ModifyABKeyToOtherLockActiviy;
import com.view.asim.activity.lock.ModifyPatternToOtherLockActivity;
import com.view.asim.activity.lock.PatternLockActivity;
import com.view.asim.activity.lock.SetPatternActivity;
import com.view.asim.activity.settings.ABKeySettingActivity;
import com.view.asim.activity.settings.SecuritySettingActivity;
import com.view.asim.comm.ApplicationContext;
import com.view.asim.comm.Constant;
import com.view.asim.dbg.Log;
import com.view.asim.event.PresenceEvent;
import com.view.asim.event.RecreateChatActivity;
import com.view.asim.event.RefreshChatAKeyStatusEvent;
import com.view.asim.event.RefreshMainAKeyStatusEvent;
import com.view.asim.event.RefreshSecuritySetEvent;
import com.view.asim.event.UpdateMyInfoEvent;
import com.view.asim.model.ABKey;
import com.view.asim.model.AKey;
import com.view.asim.model.ASKey;
import com.view.asim.model.ATKey;
import com.view.asim.model.AUKey;
import com.view.asim.model.CreateAskeyIQ;
import com.view.asim.model.DeleteAskeyIQ;
import com.view.asim.model.QueryAskeyDataIQ;
import com.view.asim.model.RSAKey;
import com.view.asim.model.UpdateAskeyDataIQ;
import com.view.asim.model.User;
import com.view.asim.task.BindAKeyTask;
import com.view.asim.task.DeactivateAKeyPasscodeTask;
import com.view.asim.task.UnbindAKeyTask;
import com.view.asim.utils.EventBusUtils;
import com.view.asim.utils.FileUtil;
import com.view.asim.utils.StringUtil;
import com.view.asim.worker.CommonResultListener;
import com.view.askey.api.ASKeyWrapper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.Packet;

public class AKeyManager {
    /**
     * Size of each key record written to a device: a 64-byte user ID, then 128 bytes (512 / 4) of
     * modulus, then the exponent. For a private record, a converted session-key block follows at
     * offset 320 (64 + 128 + 128).
     */
    public static final int AKEY_KEY_LEN = 512;
    public static final int AKEY_PUBLICKEY_LEN = 256;
    /**
     * Exactly this many bytes of the hex-decoded user ID are copied into each record, so the
     * decoded ID must be at least 64 bytes long or System.arraycopy throws.
     */
    public static final int AKEY_USER_ID_LEN = 64;

    // if the binded akey is same with the akey attached, the AKeyManager should
    // set the working akey
    private static final String TAG = "AKeyManager";
    /**
     * Results of judgeAKeyBinding. 1 means the key matches the user's binding ID. 2 means the user
     * is bound to a key of another type or identity. 3 means there is no usable binding ID.
     */
    public static final int CASE_BINDED_AND_AKEY_SAME = 1;
    public static final int CASE_BINDED_BUT_AKEY_DIFF = 2;
    public static final int CASE_NOT_BINDED = 3;

    /**
     * Chooses the alternate confirmation text in showUnbindingAlertDialog. As an
     * updateUserAkeyRelatedInfo argument it uploads the binding ID and passcode without the public
     * key.
     */
    public static final int UNBIND_AKEY_TYPE_1 = 1;
    /**
     * Any value other than UNBIND_AKEY_TYPE_1 gets the default unbinding text in
     * showUnbindingAlertDialog.
     */
    public static final int UNBIND_AKEY_TYPE_DEFAULT = 256;
    /**
     * Value written by openSecMode through getOpenTheSecMode, and the only value isSecurity treats
     * as security mode being on.
     */
    public static final String MODE_RUNNING_LICENSE_SWITCH_ON = "running_switch_on";
    public static final String MODE_RUNNING_LICENSE_SWITCH_OFF = "running_switch_on";
    public static final String LICENSE_SWITCH_STATE_1 = "[\"security_phone\"]";
    public static final String LICENSE_SWITCH_STATE_2 = "[\"security_phone\"]";

    public static final byte[] DEFAULT_SKEY_SM4 = new byte[16];
    /**
     * saveMyIdAndPrivateKey passes this array through the working key's convertKeyFormat and
     * copies one cipher block of the result after the private exponent.
     */
    public static final byte[] DEFAULT_SKEY_AES = new byte[32];

    public static final String MODE_STOP = "stop";
    /**
     * Current security mode, read and written only under mSecModeLock through the two setters and
     * getSecMode. delAKey of the working key and destroy reset it to MODE_STOP.
     */
    private String mSecMode = MODE_STOP;
    /**
     * Each lock guards one piece of state: the working key, HandlerThread setup and teardown, the
     * device map, the bind-init thread list, the test-scan list and the background flag. delAKey
     * calls getWorkingAKey while holding mAKeyDevicesLock, so the order is device map first, then
     * working key.
     */
    private Object mWorkingLock = new Object();
    private Object mABKeyLock = new Object();
    private Object mAKeyDevicesLock = new Object();
    private Object mABKeyScanLock = new Object();
    private Object mABKeyTestScanLock = new Object();
    private Object mAppLockLock = new Object();

    /**
     * Tells runInBackgroundStartLock that the app went to the background, so the next return shows
     * a lock screen; that method clears it in most branches.
     */
    private boolean mIsRunBackground = false;


    /**
     * Loop condition of AKeyDaemonThread. It is checked once per pass, so a stop takes effect only
     * after the current pass, including its 10-second sleep.
     */
    private boolean mAKeyDaemonRun = false;

    /**
     * The scan handler gets only WHAT_ABKEY_SCAN messages, so a long Bluetooth scan does not hold
     * up bound-key initialisation, which runs on the separate init thread below.
     */
    private Handler mABKeyScanHandler = null;
    private HandlerThread mABKeyScanThread = null;
    /**
     * The init handler gets only WHAT_ABKEY_BINDEDINIT messages, carrying an ABKeyInitCarrier,
     * from autoABKeyBindedInit.
     */
    private Handler mABKeyInitHandler = null;
    private HandlerThread mABKeyInitThread = null;

    /**
     * Paths whose scan callback is still running. scanABKey creates a new list at the start of
     * each scan and waits until it is empty; the add, remove and size helpers lock on this object,
     * so they depend on a scan having created it.
     */
    private List<String> mAccessTestABKeys;
    /**
     * Bluetooth paths added when a bound key disconnects or fails to reconnect; scan callbacks
     * ignore them. clearBlackList runs at the start of every scanABKey, so an entry only lasts
     * until the next scan starts.
     */
    private List<String> mBlackAKeys;


    /**
     * Message codes for ABKeyHandler: a full Bluetooth scan, and connect-and-match of one bound
     * Bluetooth key.
     */
    private final static int WHAT_ABKEY_SCAN = 177;
    private final static int WHAT_ABKEY_BINDEDINIT = 178;
    /**
     * Every known key, keyed by device path: a USB device name, a TF mount path, a Bluetooth MAC,
     * or "askey_dafault_path" for the default software key. destroy sets it to null; only addAKey
     * and checkDefaultASKey recreate it, and the scan and listing methods iterate it without a
     * null check.
     */
    private HashMap<String, AKey> mAKeyDevices = null;
    /**
     * Keys reported by scanABKeyTest, appended under mABKeyTestScanLock.
     */
    private List<ABKey> mABKeyTestScanMacs = null;
    /**
     * Bind-init threads started by startABKeyBindInitThread, so that destroy can interrupt them.
     */
    private List<Thread> mABKeyThreads = null;
    /**
     * The key every crypto call goes through; null means no working key. encryptData, encryptFile,
     * generateUserSEK and storeUserSEK use it without a null check, so callers must make sure one
     * is set. decryptData and decryptFile throw NoWorkingAKey instead.
     */
    private AKey mWorkingAKey = null;

    /**
     * scanABKey blocks on this after starting the scan. removeAccessTestABKey wakes it when the
     * last pending callback finishes.
     */
    private ThreadLock mThreadMechanism = new ThreadLock();


    private Object mSecModeLock = new Object();

    static {
        // Loads both native libraries once, when the class is first initialised, before any
        // instance can exist.
        System.loadLibrary("sdcssp");
        System.loadLibrary("askey");
    }


    /**
     * Holder class: INSTANCE is built the first time getInstance reads Loader.INSTANCE, and
     * class-initialisation rules make that creation happen once even across threads.
     */
    private static class Loader {
        static AKeyManager INSTANCE = new AKeyManager();
    }


    /**
     * The constructor sets nothing up. Maps, handlers and threads come from init, so an instance
     * from getInstance alone has a null device map.
     */
    private AKeyManager() {

    }

    /**
     * Call order matters: init must run before any scan or listing call, because those iterate
     * mAKeyDevices and mBlackAKeys without a null check.
     */
    public void init() {
        Log.e(TAG, "init");
        setRunBackground(false);
        mAKeyDevices = new HashMap<String, AKey>();
        mBlackAKeys = new ArrayList<String>();
        mABKeyTestScanMacs = new ArrayList<>();

        // The BLE stack, the Bluetooth-closed callback and both handler threads are set up only
        // when Bluetooth keys are supported. Without that support the scan methods find no handler
        // and do nothing.
        if (AppConfigManager.getInstance().isSupportABKey()) {
            BleProtocolStack.getInstance().init();
            //将蓝牙关闭的回调与蓝牙工具类的回调绑定
            ABKey.setOnBluetoothClosedListener(new OnBluetoothClosedListener() {
                @Override
                public void onClose() {
                    //如果绑定为蓝牙密钥，那么关闭安全模式
                    bluetoothCloseHandler();
                }
            });
            // initABKeyThreadAndHandler only starts threads whose fields are null, so calling init
            // again does not start extra looper threads.
            initABKeyThreadAndHandler();
        }

        // Only registers the default software key. Matching it as the working key needs the user's
        // binding ID and happens later, through matchASKey or checkDefaultASKey(true).
        addDefaultASKey(false);

    }


    /**
     * Plain setter with no broadcast; the overload taking a Context also notifies listeners.
     */
    public void setSecMode(String secMode) {
        synchronized (mSecModeLock) {
            mSecMode = secMode;
        }
    }

    public String getSecMode() {
        synchronized (mSecModeLock) {
            return mSecMode;
        }
    }

    public AKey getWorkingAKey() {
        synchronized (mWorkingLock) {
            return mWorkingAKey;
        }
    }

    public void setWorkingAKey(AKey key) {
        synchronized (mWorkingLock) {
            mWorkingAKey = key;
        }
    }

    /**
     * Decides the binding case by comparing the key with the logged-in user's binding ID. Any
     * missing user or ID, an exception while reading it, an empty ID, an ID containing '@' or a
     * blank derived type all give CASE_NOT_BINDED. A type mismatch gives 2. Within the same type,
     * software keys always give 1, Bluetooth keys compare their path with the MAC part of the ID,
     * and other keys compare their name with the whole ID.
     */
    public int judgeAKeyBinding(AKey key) {
        int ret = CASE_NOT_BINDED;
        String id = null;
        try {
            // With no logged-in user there is nothing to compare against, so the key counts as not
            // bound.
            if (ContacterManager.getInstance().getUserMe() == null) {
                Log.w(TAG, "userme is null,judge what????");
                return ret;
            }
            id = ContacterManager.getInstance().getUserMe().getBindingID();//获取bindid
            if (id == null) {
                return ret;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "encounter excp when judging akey binding");
            return ret;
        }
        if (id.length() == 0) {// 如果为0说明没有绑定过秘钥
            return ret;
        }
        // Binding IDs containing '@' are always reported as not bound here, whatever the key.
        if (id.contains("@")) {
            return ret;
        }
        String idType = AKey.getTypeByName(id);
        // When AKey.getTypeByName returns null or a blank string, none of the branches run and the
        // method returns CASE_NOT_BINDED.
        if (idType != null && !idType.trim().equals("")) {
            if (!idType.equals(key.getType())) {// 类型不对，返回2
                return CASE_BINDED_BUT_AKEY_DIFF;
            } else if (key.getType().equals("akey.sw")) {// 如果类型是软密钥，类型正确，则返回1；
                String sn = AKey.getSNByName(id);
                if (sn != null) {
                    key.setSerialNumber(sn);
                }
                return CASE_BINDED_AND_AKEY_SAME;
            } else if (key.getType().equals("akey.bt")) {// 如果类型是蓝牙密钥，类型正确，则继续核对mac地址
                // Example: the ID "akey.bt_S_M" splits with limit 3 into "akey.bt", "S" and "M",
                // so the key matches only if its path equals "M". The limit keeps any further
                // underscores inside the MAC part.
                String mac = getMacAddress(id);
                String path = key.getPath();
                if (path != null && path.equals(mac)) {
                    ret = CASE_BINDED_AND_AKEY_SAME;
                } else {
                    ret = CASE_BINDED_BUT_AKEY_DIFF;
                }
                return ret;
            } else {// 其他类型密钥，类型正确，则继续核对名称
                // For TF, USB and any other type, the key's getName must produce exactly the
                // stored binding ID string for the key to count as the same.
                String uid = key.getName();
                if (id.equals(uid)) {
                    ret = CASE_BINDED_AND_AKEY_SAME;
                } else {
                    ret = CASE_BINDED_BUT_AKEY_DIFF;
                }
            }
        }
        return ret;
    }


    /**
     * 根据指定的key获取操作
     *
     * @param path akey的key
     * @return
     */
    public AKey getAKey(String path) {
        // Returns null when the map has not been created (or was cleared by destroy) and when no
        // key is stored under the path.
        synchronized (mAKeyDevicesLock) {
            AKey tmp = null;
            if (mAKeyDevices != null && mAKeyDevices.containsKey(path)) {
                tmp = mAKeyDevices.get(path);
            }
            return tmp;
        }
    }

    /**
     * 新增akey
     *
     * @param path
     * @param dev
     * @return
     */
    public boolean addAKey(String path, AKey dev) {
        // Stores dev under path, replacing any earlier object for the same path. Returns true only
        // when the path was new, which lets callers tell a first attach from a refresh. The map is
        // recreated here if destroy set it to null.
        boolean newAdd = false;
        synchronized (mAKeyDevicesLock) {
            if (mAKeyDevices == null) {
                mAKeyDevices = new HashMap<String, AKey>();
            }
            if (mAKeyDevices.containsKey(path)) {
                // update with the new detected akey
                Log.i(TAG, "update akey: " + dev);
            } else {
                // add the new akey
                Log.i(TAG, "add new akey: " + dev);
                newAdd = true;
            }
            mAKeyDevices.put(path, dev);
        }
        return newAdd;
    }

    /**
     * 移除akey
     *
     * @param path
     * @return
     */
    public boolean delAKey(String path) {
        // The default software key can never be removed this way; its path always returns false.
        // The working key is cleared and security mode stopped when the removed key's name equals
        // the working key's name, so a different object with the same name also counts.
        boolean delOk = false;
        if ("askey_dafault_path".equals(path)) {
            return delOk;
        }
        synchronized (mAKeyDevicesLock) {
            if (mAKeyDevices.containsKey(path)) {
                AKey dev = mAKeyDevices.get(path);
                Log.i(TAG, "remove akey: " + dev);
                if ((getWorkingAKey() != null)
                        && getWorkingAKey().getName().equals(dev.getName())) {
                    // remove the working akey
                    setWorkingAKey(null);
                    setSecMode(MODE_STOP);
                }
                mAKeyDevices.remove(path);
                delOk = true;
            }
        }
        return delOk;
    }

    /**
     * 获取已经绑定的akey
     *
     * @return
     */
    public AKey getAttachedBindingAKey() {
        // Scans a snapshot of the map and returns the first key judged CASE_BINDED_AND_AKEY_SAME.
        // HashMap iteration order is unspecified, so if several keys match, which one is returned
        // is not defined.
        List<AKey> aKeys = getAllAKeyDevices();
        for (AKey aKey : aKeys) {
            if (AKeyManager.getInstance().judgeAKeyBinding(aKey) == AKeyManager.CASE_BINDED_AND_AKEY_SAME) {
                return aKey;
            }
        }

        return null;
    }


    /**
     * 获取所有密钥.
     *
     * @return
     */
    public List<AKey> getAllAKeyDevices() {
        // Copies the values under the lock so that callers can iterate the result while scans
        // change the map. The map must exist, so calling this after destroy and before init
        // throws.
        List<AKey> akeyList = new ArrayList<AKey>();
        synchronized (mAKeyDevicesLock) {
            for (String key : mAKeyDevices.keySet()) {
                akeyList.add(mAKeyDevices.get(key));
            }
        }
        return akeyList;
    }

    /**
     * 获取密钥状态。
     *
     * @return
     */
    public String getAKeyStatus() {
        // Reports "attached" as soon as any key's status is "attached". A null or empty map, or no
        // attached key, gives "detached".
        synchronized (mAKeyDevicesLock) {
            if (mAKeyDevices != null) {
                for (String key : mAKeyDevices.keySet()) {
                    AKey dev = mAKeyDevices.get(key);
                    if (dev.getStatus().equals("attached")) {
                        return "attached";
                    }
                }
            }
        }
        Log.e(TAG, "getAKeyStatus xx");
        return "detached";
    }

    /**
     * 拔出usb密钥
     *
     * @param dev
     */
    public void detachAUKey(UsbDevice dev) {
        // Looks up the USB key whose path equals the system device name and removes it through
        // delAKey. If none matches, delAKey gets null, finds no such key and returns false, so no
        // broadcast is sent.
        String detachedName = null;
        synchronized (mAKeyDevicesLock) {
            for (String key : mAKeyDevices.keySet()) {
                AKey tmp = mAKeyDevices.get(key);
                if (tmp.getType().equals("akey.usb")) {
                    AUKey akey = (AUKey) tmp;
                    if (akey.getPath().equals(dev.getDeviceName())) {
                        detachedName = key;
                        break;
                    }
                }
            }
        }
        // delAKey takes the map lock itself, so it is called after the search loop has released
        // it.
        if (delAKey(detachedName)) {
            Intent intent = new Intent(Constant.AKEY_STATUS_UPDATE);
            intent.putExtra("aukey.status.key",
                    "aukey.status.attached.changed");
            ApplicationContext.get().sendBroadcast(intent);
        }
    }

    /**
     * 密钥扫描.
     */
    public void scanAUKey() {
        // Brings USB entries in line with what the native scan reports. Scanned paths missing from
        // the map are attached; USB entries whose path was not scanned are detached. Detached keys
        // are removed, and the working key is cleared if they match the binding. Attached keys are
        // stored; a bound one becomes the working key and gets a new RSA pair. One broadcast is
        // sent if anything changed.
        List<AUKey> attachedAKeyList = new ArrayList<AUKey>();
        List<AUKey> detachedAKeyList = new ArrayList<AUKey>();
        List<String> akeyNameList = new ArrayList<String>();

        List<AUKey> scanedAKeys = AUKey.scanDevice();
        for (AUKey akey : scanedAKeys) {
            // start the command thread
            akey.startCommand();
            // get device serial number
            String sn = new String(akey.getDeviceSN()).trim();
            Log.i(TAG, "AKey API: get AUKey device sn " + sn);
            akey.setSerialNumber(sn);
            akeyNameList.add(akey.getPath());
            if (getAKey(akey.getPath()) == null) {
                attachedAKeyList.add(akey);
            }
        }

        synchronized (mAKeyDevicesLock) {
            for (String key : mAKeyDevices.keySet()) {
                AKey tmp = mAKeyDevices.get(key);
                if (!tmp.getType().equals("akey.usb")) {
                    continue;
                }
                AUKey akey = (AUKey) tmp;
                // deviceName not found in the list
                if (!akeyNameList.contains(akey.getPath())) {
                    detachedAKeyList.add(akey);
                }
            }
        }

        // delete the local AKey map
        for (AUKey akey : detachedAKeyList) {
            delAKey(akey.getPath());
            // delAKey already clears the working key when the names match. This check also clears
            // it whenever the removed key is judged the bound key.
            if (judgeAKeyBinding(akey) == CASE_BINDED_AND_AKEY_SAME) {
                Log.i(TAG, "remove the working akey: " + akey);
                setWorkingAKey(null);
            }
        }

        // add the new detected to local
        for (AUKey akey : attachedAKeyList) {
            addAKey(akey.getPath(), akey);
            // check the binding
            if (judgeAKeyBinding(akey) == CASE_BINDED_AND_AKEY_SAME) {
                Log.i(TAG, "add the working akey: " + akey);
                setWorkingAKey(akey);
                // Update the public key
                RSAKey rsaKey = this.initKey();
                if (rsaKey != null) {
                    ContacterManager.getInstance().getUserMe().setPublicKey(rsaKey.getPublicKey());
                    this.saveMyIdAndPrivateKey(rsaKey.getN(), rsaKey.getD());
                }
                // The public-key upload, presence event and user save run on a separate thread, so
                // scanAUKey returns without waiting for the server.
                new Thread() {
                    @Override
                    public void run() {
                        //update server
                        List<Integer> list = new ArrayList<Integer>();
                        list.add(UpdateMyInfoEvent.UPDATE_PUBLICKEY);
                        ContacterManager.getInstance().updateUserPublicInfo(ContacterManager.getInstance().getUserMe(), list, null);
                        EventBusUtils.sendEvent(new PresenceEvent("update.info"));
                        ContacterManager.getInstance().setUserMe(ContacterManager.getInstance().getUserMe());
                    }
                }.start();
            }
        }
        if ((attachedAKeyList.size() > 0) || (detachedAKeyList.size() > 0)) {
            Intent intent = new Intent(Constant.AKEY_STATUS_UPDATE);
            intent.putExtra("aukey.status.key", "aukey.status.attached.changed");
            ApplicationContext.get().sendBroadcast(intent);
        }
    }

    /**
     * tf密钥扫描.
     */
    public void scanATKey() {
        // Handles at most one TF key, the one returned by ATKey.scanDevice. If it is found, its
        // path is chosen, it is stored if new, and it is matched as the working key when it is the
        // bound key and nothing else is working. If no TF key is found, every TF entry in the map
        // is treated as detached.
        ATKey akey = null;
        akey = ATKey.scanDevice();
        List<AKey> detachedAKeyList = new ArrayList<AKey>();
        boolean isChange = false;
        if (akey != null) {
            String javaEnumPath = FileUtil.getExternalSDCardRootDirectory();
            String nativeEnumPath = akey.enumDev();
            Log.i(TAG, "enum sd path by java: " + javaEnumPath + ", and by native: " + nativeEnumPath);
            // The path comes from the Java lookup when it exists and from the native enumeration
            // only when Java finds nothing. If both are null, the path set by ATKey.scanDevice is
            // kept.
            if (javaEnumPath == null && nativeEnumPath != null) {
                akey.setPath(nativeEnumPath);
            } else if (javaEnumPath != null && nativeEnumPath == null) {
                akey.setPath(javaEnumPath);
            } else if (javaEnumPath != null && nativeEnumPath != null) {
                // When both lookups give a path, the Java path is used whether or not the two
                // agree.
                if (javaEnumPath.equalsIgnoreCase(nativeEnumPath)) {
                    akey.setPath(javaEnumPath);
                } else {
                    akey.setPath(javaEnumPath);
                }
            }
            akey.setRootPath(akey.getPath());
            // get device serial number
            synchronized (mAKeyDevicesLock) {
                // Only a path not yet in the map counts as a change. Re-finding the same card
                // every daemon pass therefore does not cause a broadcast.
                if (!mAKeyDevices.containsKey(akey.getPath())) {
                    String sn = new String(akey.getDeviceSN()).trim();
                    addAKey(akey.getPath(), akey);
                    isChange = true;
                }
            }
            // check the binding
            if ((judgeAKeyBinding(akey) == CASE_BINDED_AND_AKEY_SAME)
                    && (getWorkingAKey() == null)) {
                boolean ret = false;
                try {
                    Log.e(TAG, "scanATKey MATCH");
                    String userName = getAkeyShieldName();
                    // A match failure and the two swallowed wrapper exceptions all leave ret
                    // false, which clears the working key below.
                    ret = akey.binding(AKey.ACCESS_OPER_MATCH, userName, null, null);
                } catch (ASKeyWrapper.AVObjectNullList e) {
                    e.printStackTrace();
                } catch (ASKeyWrapper.AVOSConnectionError e) {
                    e.printStackTrace();
                }

                if (ret) {
                    Log.i(TAG, "add the working akey " + akey.getName());
                    isChange = true;
                    setWorkingAKey(akey);
                    akey.startCommand();
                } else {
                    Log.e(TAG, "scanATKey setWorkingAKey(null)!");
                    setWorkingAKey(null);
                }
            }
        } else {
            Log.i(TAG, "no any ATKey attached");
            // find the akey from local map
            synchronized (mAKeyDevicesLock) {
                // Any TF entry still in the map is now stale, and each one marks the scan as
                // changed.
                for (String key : mAKeyDevices.keySet()) {
                    AKey tmp = mAKeyDevices.get(key);
                    if (!tmp.getType().equals("akey.tf")) {
                        continue;
                    }
                    detachedAKeyList.add(tmp);
                    isChange = true;
                }
            }

        }
        // delete
        for (AKey tmp : detachedAKeyList) {
            // Removal happens outside the map lock because delAKey locks it itself.
            delAKey(tmp.getPath());
            if (judgeAKeyBinding(tmp) == CASE_BINDED_AND_AKEY_SAME) {
                Log.i(TAG, "remove the working akey: " + tmp);
                setWorkingAKey(null);
                isChange = true;
            }
        }

        if (isChange) {
            Intent intent = new Intent(Constant.AKEY_STATUS_UPDATE);
            intent.putExtra("aukey.status.key", "aukey.status.attached.changed");
            ApplicationContext.get().sendBroadcast(intent);
        }
    }

    /**
     * 扫描蓝牙密钥.
     *
     * @return true支持蓝牙， false不支持
     */
    public boolean scanABKey() {
        // Returns false and does nothing when scanning is disabled or Bluetooth keys are
        // unsupported. Otherwise it snapshots every known Bluetooth key as presumed gone and runs
        // the scan. Each callback stores the key or refreshes its RSSI, takes it off the
        // presumed-gone map and queues bound-key setup if it matches the binding. After the scan
        // it waits for running callbacks, removes presumed-gone keys that are not connecting or
        // connected, and sends start and stop events around the whole run.
        Log.i(TAG, "check-blue-tooth-shield-scan abkey");
        if (!AppConfigManager.getInstance().isScanABKey() || !AppConfigManager.getInstance().isSupportABKey()) {
            return false;
        }
        AppConfigManager.getInstance().setScanning(true);
        final RefreshSecuritySetEvent refreshSecuritySetEvent = new RefreshSecuritySetEvent("type_abkey_scan_start");
        EventBusUtils.sendEvent(refreshSecuritySetEvent);
        //保存已有的蓝牙密钥，扫描到的会从中移除，剩下的视为已断开
        final HashMap<String, AKey> detachedAKeyMap = new HashMap<String, AKey>();
        synchronized (mAKeyDevicesLock) {
            for (String akeyKey : mAKeyDevices.keySet()) {
                AKey akey = mAKeyDevices.get(akeyKey);
                if (akey.getType().equals("akey.bt")) {
                    detachedAKeyMap.put(akey.getPath(), akey);
                }
            }
        }
        // Clearing here means a key blacklisted before this scan can be found again now.
        clearBlackList();
        mAccessTestABKeys = new ArrayList<String>();
        ABKey.scanDevice(new ABKey.onABKeyScan() {
            @Override
            public void onScan(ABKey abKey) {
                // Once destroyABKeyThreadAndHandler has set the handler to null, late callbacks
                // are ignored.
                if (mABKeyScanHandler == null) {
                    return;
                }

                //首先判断ABKey是否在黑名单
                if (isBlackList(abKey.getPath())) {
                    return;
                }
                //如果当前key正在使用则跳过扫描过程
                AKey akey = AKeyManager.getInstance().getWorkingAKey();
                if (akey != null) {
                    if (abKey.getPath().equals(akey.getPath())) {
                        return;
                    }
                }

                //否则添加到待测试列表
                addAccessTestABKey(abKey.getPath());

                //判断绑定状态
                int bindStatus = judgeAKeyBinding(abKey);
                detachedAKeyMap.remove(abKey.getPath());//扫描到的abkey不再视为已断开
                // Always true, so every accepted scan result causes a broadcast.
                boolean isChange = true;
                synchronized (mAKeyDevicesLock) {
                    if (!mAKeyDevices.containsKey(abKey.getPath())) {
                        // add a new key
                        Log.i(TAG, "scan abkey  path" + abKey.getPath());
                        addAKey(abKey.getPath(), abKey);
                    } else {
                        synchronized (mAKeyDevicesLock) {
                            // Only the RSSI of the stored object is refreshed. The newly reported
                            // ABKey is dropped, so connection state kept on the stored instance is
                            // preserved.
                            ABKey loadABKey = (ABKey) mAKeyDevices.get(abKey.getPath());
                            loadABKey.setRssi(abKey.getRssi());
                        }

                    }
                }
                Log.i(TAG, "check-blue-tooth-shield-scan abkey,judge result:" + bindStatus);
                if (bindStatus == CASE_BINDED_AND_AKEY_SAME) {
                    // Connecting and matching are posted to the init thread, so this callback does
                    // not block on them.
                    autoABKeyBindedInit(abKey);
                }
                if (isChange) {
                    Intent intent = new Intent(SecuritySettingActivity.ABKEY_STATUS_UPDATE);
                    ApplicationContext.get().sendBroadcast(intent);
                }

                //测试结束，移除待测试缓存
                removeAccessTestABKey(abKey.getPath());
            }
        });
        // Waits only when callbacks are still pending. If the list is already empty, no removal
        // will call notifyThread, and waiting would block this thread.
        if (getAccessTestABKeysSzie() != 0) {
            mThreadMechanism.threadWait();
        }
        boolean isChange = false;
        // Any presumed-gone key triggers a broadcast, even if the connection check below keeps it
        // in the map.
        if (!detachedAKeyMap.isEmpty()) {
            isChange = true;
        }

        for (AKey akey : detachedAKeyMap.values()) {
            ABKey realKey = (ABKey) akey;
            //正在连接或已连接的密钥不移除
            if (!realKey.isConnected() && !realKey.isConnecting() && !realKey.isReconnectioning()) {
                delAKey(akey.getPath());
            } else {
                Log.i(TAG, "abkey is connectioned || isConnecting || isReconnectioning,no scan to!");
            }
        }

        if (isChange) {
            Intent intent = new Intent(Constant.ABKEY_STATUS_UPDATE);
            ApplicationContext.get().sendBroadcast(intent);
        }
        AppConfigManager.getInstance().setScanning(false);
        // The same event object is sent again with the stop type, after the scanning flag is
        // cleared.
        refreshSecuritySetEvent.type = "type_abkey_scan_stop";
        EventBusUtils.sendEvent(refreshSecuritySetEvent);
        return true;
    }

    /**
     * open sec mode
     *
     * @param cntx
     */
    public void openSecMode(Context cntx) {
        // Switches to the mode returned by getOpenTheSecMode and broadcasts the change when a
        // Context is given.
        setSecMode(cntx, getOpenTheSecMode());
    }

    /**
     * 设置安全模式并广播
     *
     * @param cntx
     */
    public void setSecMode(Context cntx, String mode) {
        Log.d(TAG, "AKey sec mode " + mSecMode + " changed to " + mode);
        // The mode is written only when it differs, but the broadcast below is sent whenever cntx
        // is non-null, even if nothing changed.
        if (!getSecMode().equals(mode)) {
            setSecMode(mode);
        }
        if (cntx != null) {
            // broadcast
            Intent intent = new Intent(Constant.AKEY_STATUS_UPDATE);
            intent.putExtra("aukey.status.key",
                    "aukey.status.secmode.changed");
            cntx.sendBroadcast(intent);
        }
        Log.d(TAG, "AKey sec mode " + mSecMode);
    }

    public static synchronized AKeyManager getInstance() {
        // Returns the holder's instance; the first call creates it and runs the native-library
        // loading.
        return Loader.INSTANCE;
    }

    public void destroy() {
        // Undoes init: quits the BLE stack and handler threads when Bluetooth keys are supported,
        // stops security mode, and drops the device map, blacklist and working key.
        // mAccessTestABKeys and mABKeyTestScanMacs are kept. Afterwards init must run again before
        // the scan and listing methods are used.
        Log.i(TAG, "destroy");

        if (AppConfigManager.getInstance().isSupportABKey()) {
            //销毁蓝牙协议栈
            BleProtocolStack.getInstance().destroy();
            destroyABKeyThreadAndHandler();
        }

        setSecMode(MODE_STOP);
        mAKeyDevices = null;
        mBlackAKeys = null;
        mWorkingAKey = null;
        setRunBackground(false);
    }

    /**
     * 生成公钥密钥对。
     */
    public RSAKey initKey() {
        // Builds an RSAKey with the argument 1024 (2048 / 2) and logs its parts. The result is
        // never null here, although callers check for null.
        RSAKey rsaKey = new RSAKey(2048 / 2);
        Log.d(TAG, "n = " + rsaKey.getN() + ", e = " + rsaKey.getE());
        Log.d(TAG, "len(n) = " + rsaKey.getN().length() + ", len(e) = " + rsaKey.getE().length()
                + ", len(d) = " + rsaKey.getD().length());

        return rsaKey;
    }

    /**
     * 生成可写入密钥的公钥
     *
     * @param u
     * @return
     */
    public byte[] getWritablePublicKey(User u) {
        // Builds the 512-byte public record: user ID in bytes 0-63, the working key's conversion
        // of the modulus in bytes 64-191, then the exponent bytes from offset 192. The user's
        // public key string is the hex modulus followed by exactly 6 hex digits of exponent. For
        // example, a string ending in "0a0b0c" gives the 3 exponent bytes 0a 0b 0c at offsets
        // 192-194. A working key must be set.
        byte[] pubKey = new byte[AKEY_KEY_LEN];
        byte[] userId = StringUtil.HexString2Bytes(StringUtil.getAKeyUserIdByName(u.getName()));
        String publicKey = u.getPublicKey();
        String n = publicKey.substring(0, publicKey.length() - 6);
        String e = publicKey.substring(publicKey.length() - 6);

        byte[] tmpN = StringUtil.HexString2Bytes(n);

        byte[] nn = getWorkingAKey().convertKeyFormat(tmpN);
        byte[] ee = StringUtil.HexString2Bytes(e);

        System.arraycopy(userId, 0, pubKey, 0, AKEY_USER_ID_LEN);
        // Only the first 128 bytes of the converted modulus are copied, so convertKeyFormat must
        // return at least that many.
        System.arraycopy(nn, 0, pubKey, AKEY_USER_ID_LEN, AKEY_KEY_LEN / 4);
        System.arraycopy(ee, 0, pubKey, AKEY_USER_ID_LEN + AKEY_KEY_LEN / 4, ee.length);

        return pubKey;
    }


    /**
     * Builds the 512-byte private record: the logged-in user's ID in bytes 0-63, the converted
     * modulus in 64-191 and the converted private exponent in 192-319. Bytes from 320 on are left
     * zero for the caller to fill. N and D are hex strings, as returned by RSAKey.
     */
    public byte[] getWritablePrivateKey(String N, String D) {
        byte[] privKey = new byte[AKEY_KEY_LEN];

        byte[] tmpN = StringUtil.HexString2Bytes(N);
        byte[] tmpD = StringUtil.HexString2Bytes(D);

        byte[] nn = getWorkingAKey().convertKeyFormat(tmpN);
        byte[] dd = getWorkingAKey().convertKeyFormat(tmpD);
        User ud = ContacterManager.getInstance().getUserMe();
        Log.i(TAG, "user me hash code is :" + ud.hashCode() + ",data:" + ud);
        byte[] byte_my_user_id = StringUtil.HexString2Bytes(StringUtil.getAKeyUserIdByName(ud.getName()));

        System.arraycopy(byte_my_user_id, 0, privKey, 0, AKEY_USER_ID_LEN);
        System.arraycopy(nn, 0, privKey, AKEY_USER_ID_LEN, AKEY_KEY_LEN / 4);
        System.arraycopy(dd, 0, privKey, AKEY_USER_ID_LEN + AKEY_KEY_LEN / 4, AKEY_KEY_LEN / 4);

        return privKey;
    }

    /**
     * 将自己的ID和密钥存入akey
     *
     * @param N
     * @param D
     * @return
     */
    public synchronized boolean saveMyIdAndPrivateKey(String N, String D) {
        // Writes this user's ID and private key to the working key; it returns false when there is
        // none. The session-key block is copied at offset 320, so for a cipher block of n bytes,
        // bytes 320 to 319+n are filled. Only the setPrivateKey result is returned; both setId
        // results are logged only. The method is synchronized, like the other sequences that
        // select an ID on the key.
        boolean ret = false;

        String username = AppConfigManager.getInstance().getUsername();
        String tmp_user_id = StringUtil.getAKeyUserIdByName(username);
        byte[] byte_my_user_id = StringUtil.HexString2Bytes(tmp_user_id);

        if (this.getWorkingAKey() != null) {
            // 设置我的userid
            ret = this.getWorkingAKey().setId(byte_my_user_id);
            Log.i(TAG, "AKey API: set my userId " + ret);

            // 设置我的私钥
            byte[] privKey = getWritablePrivateKey(N, D);
            byte[] defaultSKey = this.getWorkingAKey().convertKeyFormat(DEFAULT_SKEY_AES);
            System.arraycopy(defaultSKey, 0, privKey, AKEY_USER_ID_LEN + AKEY_KEY_LEN / 4 + AKEY_KEY_LEN / 4,
                    this.getWorkingAKey().getCipherBlkSize());

            ret = getWorkingAKey().setPrivateKey(privKey);
            boolean privKeyOk = ret;
            Log.i(TAG, "AKey API: set my private key " + ret);

            // 设置我的userid
            ret = this.getWorkingAKey().setId(byte_my_user_id);
            Log.i(TAG, "AKey API: set my userId " + ret);

            ret = privKeyOk;
        }
        return ret;
    }

    /**
     * 产生用户密钥。
     *
     * @param user
     * @return
     */
    public synchronized String generateUserSEK(User user) {
        // Returns null when the peer has no public key. Otherwise it selects this user's ID on the
        // working key, then the peer's ID, writes the peer's public record, selects the peer again
        // and asks the key for an ID key of the type taken from the peer's binding ID. The result
        // is returned as hex. Every setId and setPublicKey result is only logged, so a failed step
        // does not stop the sequence.
        if (user == null || user.getPublicKey() == null || user.getPublicKey().length() == 0) {
            Log.i(TAG, "user " + user + " has no public key");
            return null;
        }

        String tmp_my_user_id = StringUtil.getAKeyUserIdByName(ContacterManager.getInstance().getUserMe().getName());
        byte[] byte_my_user_id = StringUtil.HexString2Bytes(tmp_my_user_id);

        String tmp_user_id = StringUtil.getAKeyUserIdByName(user.getName());
        byte[] byte_user_id = StringUtil.HexString2Bytes(tmp_user_id);

        // 密钥类型
        String akey_type = StringUtil.getAKeyTypeByName(user.getBindingID());

        // 设置我的userid
        boolean ret = getWorkingAKey().setId(byte_my_user_id);
        Log.i(TAG, "AKey API: set my Id " + ret);

        // 设置公钥和userid
        ret = getWorkingAKey().setId(byte_user_id);
        Log.i(TAG, "AKey API: set userId " + ret);
        byte[] byte_public_key = getWritablePublicKey(user);
        ret = getWorkingAKey().setPublicKey(byte_public_key);

        Log.i(TAG, "AKey API: set public key " + ret);

        // 设置userid
        ret = getWorkingAKey().setId(byte_user_id);
        Log.i(TAG, "AKey API: set userId " + ret);
        // 生成密钥
        byte[] key_enc = getWorkingAKey().generateIdKey(akey_type);
        Log.i(TAG, "AKey API: generate SEK " + key_enc.length);
        return StringUtil.getHexString(key_enc);
    }

    /**
     * 存储用户密钥.
     *
     * @param user
     * @param key_enc
     * @return
     */
    public synchronized boolean storeUserSEK(User user, String key_enc) {
        // Runs the same ID and public-key selection as generateUserSEK, then stores the
        // hex-decoded key_enc under the peer's key type. Only the storeIdKey result is returned;
        // the earlier steps are only logged.
        if (user == null || user.getPublicKey() == null || user.getPublicKey().length() == 0) {
            Log.i(TAG, "user " + user + " has no public key");
            return false;
        }

        String tmp_my_user_id = StringUtil.getAKeyUserIdByName(ContacterManager.getInstance().getUserMe().getName());
        byte[] byte_my_user_id = StringUtil.HexString2Bytes(tmp_my_user_id);

        String tmp_user_id = StringUtil.getAKeyUserIdByName(user.getName());
        byte[] byte_user_id = StringUtil.HexString2Bytes(tmp_user_id);

        // 密钥类型
        String akey_type = StringUtil.getAKeyTypeByName(user.getBindingID());

        // 设置我的userid
        boolean ret = getWorkingAKey().setId(byte_my_user_id);
        Log.i(TAG, "AKey API: set my Id " + ret);

        // 设置公钥和userid
        ret = getWorkingAKey().setId(byte_user_id);
        Log.i(TAG, "AKey API: set userId " + ret);
        byte[] byte_public_key = getWritablePublicKey(user);
        ret = getWorkingAKey().setPublicKey(byte_public_key);

        Log.i(TAG, "AKey API: set public key " + ret);

        // 设置userid
        ret = getWorkingAKey().setId(byte_user_id);
        Log.i(TAG, "AKey API: set userId " + ret);
        // 存储密钥
        ret = getWorkingAKey().storeIdKey(akey_type, StringUtil.HexString2Bytes(key_enc));
        Log.i(TAG, "AKey API: store SEK " + ret);

        return ret;
    }

    /**
     * 加密文件。
     *
     * @param user
     * @param dataUrl
     * @param decryptUrl
     * @return
     */
    public synchronized boolean encryptFile(User user, String dataUrl, String decryptUrl) {
        // Returns false for a null user or a null or empty path. The output path, decryptUrl, is
        // deleted and recreated empty before the peer's ID is selected and the file encrypted; a
        // creation failure returns false before the key is used.
        if (user == null || dataUrl == null
                || dataUrl.length() == 0 || decryptUrl == null || decryptUrl.length() == 0) {
            return false;
        }

        String tmp_user_id = StringUtil.getAKeyUserIdByName(user.getName());
        byte[] byte_user_id = StringUtil.HexString2Bytes(tmp_user_id);

        File file = new File(decryptUrl);
        try {
            if (file.exists()) {
                file.delete();
            }
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        // 设置userid
        boolean ret = getWorkingAKey().setId(byte_user_id);
        Log.i(TAG, "AKey API: set userId " + ret);
        // 加密文件
        ret = getWorkingAKey().fileEncrypt(dataUrl, decryptUrl);
        Log.i(TAG, "AKey API: file Encrypt " + ret);

        return ret;
    }

    /**
     * 解密文件。
     *
     * @param user
     * @param dataUrl
     * @param decryptUrl
     * @return
     */
    public synchronized boolean decryptFile(User user, long originLen, String dataUrl, String decryptUrl, String encFileAkeyType) throws NoWorkingAKey, NoUser {
        // A null user and a missing path both throw NoUser, and a missing working key throws
        // NoWorkingAKey. Decryption has three steps. The input is first converted from the
        // sender's key format to the working key's format; if that conversion reports false, the
        // original file is used. The result is decrypted, then converted back. Whichever output is
        // used is cut down to originLen or renamed into place.
        if (user == null || decryptUrl == null
                || decryptUrl.length() == 0 || dataUrl == null || dataUrl.length() == 0) {
            Log.w(TAG, "plain url:" + decryptUrl + ",encrypt url:" + dataUrl + ",user:" + user);
            throw new NoUser();
        }
        AKey working = getWorkingAKey();
        if (working == null) {
            throw new NoWorkingAKey();
        }

        String tmp_user_id = StringUtil.getAKeyUserIdByName(user.getName());
        byte[] byte_user_id = StringUtil.HexString2Bytes(tmp_user_id);

        File file = new File(decryptUrl);
        try {
            if (file.exists()) {
                file.delete();
            }
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        String src_akey_type = encFileAkeyType;
        String dst_akey_type = working.getType();

        // Temporary names: the decrypted output gets a ".converted" suffix, the pre-converted
        // input gets ".converted" and the post-converted output gets ".converted.tmp", all next to
        // their source files.
        String tmpDecryptUrl = decryptUrl + ".converted";
        String tmpDataUrl = dataUrl + ".converted";
        String tmpDataTmpUrl = tmpDataUrl + ".tmp";


        // set userid
        boolean sterlstat = working.setId(byte_user_id);
        Log.i(TAG, "AKey API: set userId " + sterlstat);

        String encr_url = dataUrl;
        sterlstat = working.convertFileFormatBeforeDecryption(src_akey_type, dst_akey_type, dataUrl, tmpDataUrl);
        if (sterlstat) {
            encr_url = tmpDataUrl;
        }

        // The return value of the whole method is this decrypt result; conversion results only
        // decide which temporary files are used.
        boolean ret = working.fileDecrypt(encr_url, tmpDecryptUrl);


        sterlstat = working.convertFileFormatAfterDecryption(src_akey_type, dst_akey_type,
                tmpDecryptUrl, tmpDataTmpUrl, originLen);
        // A false post-conversion means the raw decrypted file is the plaintext.
        if (!sterlstat) {
            Log.i(TAG, "convert decrypted file " + tmpDecryptUrl + " to " + decryptUrl);

            // check the actual file size
            long fileLen = new File(tmpDecryptUrl).length();

            // Decryption can produce whole blocks beyond the original length. For example, with
            // originLen 1000 and a 1008-byte output, only the first 1000 bytes are copied to
            // decryptUrl; an output no longer than originLen is renamed as is.
            if (fileLen > originLen) {
                FileUtil.copyFileWithLen(new File(tmpDecryptUrl), decryptUrl, originLen);
                Log.i(TAG, "trim tgt plain file size from " + fileLen + " to " + originLen);
            } else {
                new File(tmpDecryptUrl).renameTo(new File(decryptUrl));
            }
            FileUtil.deleteFile(tmpDecryptUrl);
        } else {
            // check the actual file size
            long fileLen = new File(tmpDataTmpUrl).length();

            if (fileLen > originLen) {
                FileUtil.copyFileWithLen(new File(tmpDataTmpUrl), decryptUrl, originLen);
                Log.i(TAG, "trim tgt plain file size from " + fileLen + " to " + originLen);
            } else {
                new File(tmpDataTmpUrl).renameTo(new File(decryptUrl));
            }
            FileUtil.deleteFile(tmpDecryptUrl);
            FileUtil.deleteFile(tmpDataTmpUrl);
            FileUtil.deleteFile(tmpDataUrl);
        }

        Log.i(TAG, "AKey API: file Decrypt " + ret);

        return ret;
    }

    /**
     * 加密信息.
     *
     * @param user
     * @param data
     * @return
     */
    public synchronized String encryptData(User user, String data) {
        // Returns null for a null user. The plaintext bytes are zero-padded up to a whole number
        // of cipher blocks before encryption. For example, with a 16-byte block and 20 bytes of
        // data, 20 / 16 = 1 with remainder 4, giving 2 blocks, a 32-byte buffer and 12 trailing
        // zero bytes. The ciphertext is returned as hex.
        if (user == null) {
            return null;
        }

        String tmp_user_id = StringUtil.getAKeyUserIdByName(user.getName());
        byte[] byte_user_id = StringUtil.HexString2Bytes(tmp_user_id);

        // 设置userid
        boolean ret = getWorkingAKey().setId(byte_user_id);
        Log.i(TAG, "AKey API: set userId " + ret);

        // getBytes uses the platform default charset, which is UTF-8 on Android; decryptData
        // decodes with the same default.
        byte[] byte_data = data.getBytes();
        int blkCnt = byte_data.length / getWorkingAKey().getCipherBlkSize();
        if (byte_data.length % getWorkingAKey().getCipherBlkSize() > 0) {
            blkCnt++;
        }
        byte[] byte_data_new = new byte[getWorkingAKey().getCipherBlkSize() * blkCnt];
        System.arraycopy(byte_data, 0, byte_data_new, 0, byte_data.length);
        byte[] byte_data_encrypted =
                getWorkingAKey().messageEncrypt(byte_data_new);
        Log.i(TAG, "AKey API: dataEncrypt " + byte_data_encrypted.length);

        return StringUtil.getHexString(byte_data_encrypted);
    }

    /**
     * 解密信息.
     *
     * @param user
     * @param data
     * @return
     */
    public synchronized String decryptData(User user, String data, String msgEncAkeyType) throws NoWorkingAKey, NoUser {
        // Throws NoUser or NoWorkingAKey when either is missing. The hex input is converted block
        // by block from the sender's key format, decrypted, then converted back block by block,
        // and decoded with the default charset. Zero padding added by encryptData comes back as
        // trailing NUL characters in the returned string.
        if (user == null) {
            Log.d(TAG, "user is null ,so return decryptData,and return result is null.");
            throw new NoUser();
        } else {
            AKey working = getWorkingAKey();
            if (working == null) {
                throw new NoWorkingAKey();
            }

            String tmp_user_id = StringUtil.getAKeyUserIdByName(user.getName());
            byte[] byte_user_id = StringUtil.HexString2Bytes(tmp_user_id);

            String src_akey_type = msgEncAkeyType;
            String dst_akey_type = working.getType();

            // 设置userid
            boolean ret = working.setId(byte_user_id);
            Log.i(TAG, "AKey API: set userId " + ret);
            byte[] byte_data = StringUtil.HexString2Bytes(data);
            byte[] byte_data_converted = new byte[byte_data.length];
            // Only whole blocks are converted. A trailing partial block stays zero in the
            // converted buffer; for example, 40 input bytes with a 16-byte block convert bytes
            // 0-31 and leave bytes 32-39 zero.
            int cipherBlkCnt = byte_data.length / working.getCipherBlkSize();
            for (int i = 0; i < cipherBlkCnt; i++) {
                // get the blk
                byte[] blk = new byte[working.getCipherBlkSize()];
                System.arraycopy(byte_data, i * working.getCipherBlkSize(), blk, 0, working.getCipherBlkSize());
                byte[] blkConverted = working.convertDataFormatBeforeDecryption(src_akey_type, dst_akey_type, blk);
                System.arraycopy(blkConverted, 0, byte_data_converted, i * working.getCipherBlkSize(), working.getCipherBlkSize());
            }
            byte[] byte_data_decrypted =
                    working.messageDecrypt(byte_data_converted);

            byte[] byte_data_decrypted_converted = new byte[byte_data_decrypted.length];
            int blkCnt = byte_data_decrypted.length / working.getCipherBlkSize();
            for (int i = 0; i < blkCnt; i++) {
                // get the blk
                byte[] blk = new byte[working.getCipherBlkSize()];
                System.arraycopy(byte_data_decrypted, i * working.getCipherBlkSize(), blk, 0, working.getCipherBlkSize());
                byte[] blkConverted = working.convertDataFormatAfterDecryption(src_akey_type, dst_akey_type, blk);
                System.arraycopy(blkConverted, 0, byte_data_decrypted_converted, i * working.getCipherBlkSize(), working.getCipherBlkSize());
            }
            Log.i(TAG, "AKey API: dataDecrypt " + byte_data_decrypted_converted.length);

            return new String(byte_data_decrypted_converted);
        }
    }

    /**
     * 解绑akey
     *
     * @return
     */
    public synchronized boolean removeBinding() {
        // Deletes the user's binding record on the server. The packet collector is created before
        // the IQ is sent, so the reply cannot arrive unseen. nextResult waits up to the configured
        // reply timeout and returns null on timeout. Any exception, including a reply of an
        // unexpected class, leaves the response null and gives false. Success needs no IQ error
        // and a return code of 0.
        String userName = getAkeyShieldName();
        if (userName == null) {
            Log.w(TAG, "userName is null");
            return false;
        }
        XMPPConnection connection = XmppConnectionManager.getInstance()
                .getConnection();
        if (connection == null) {
            Log.w(TAG, "connection is null sync all failed");
            return false;
        }

        DeleteAskeyIQ da = new DeleteAskeyIQ(userName);
        DeleteAskeyIQ response = null;
        PacketCollector collector = connection
                .createPacketCollector(new PacketIDFilter(da.getPacketID()));
        try {
            connection.sendPacket(da);
            Packet result = collector.nextResult(SmackConfiguration
                    .getPacketReplyTimeout());
            response = (DeleteAskeyIQ) result;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The collector is always cancelled, even after a timeout or an exception, so it stops
        // collecting packets.
        collector.cancel();
        if (response == null) {
            Log.w(TAG, "response is null when  delete askey  result");
            return false;
        }
        if (response.getError() != null) {
            Log.w(TAG, "encounter excp (err code) when delete askey:" + response.getError().toString());
            return false;
        }

        Akeychat.OpBaseResult result = response.getResponse();
        if (result == null || result.getReturnCode() != 0) {
            Log.w(TAG, "return code not success");
            return false;
        }

        return true;
    }

    /**
     * 查询key
     *
     * @return
     */
    public synchronized Akeychat.OfAskeyDataResponse queryAskey() {
        // Uses the same request and reply pattern as removeBinding, and returns the server's
        // binding data only when the call succeeded with a return code of 0; otherwise it returns
        // null.
        String userName = getAkeyShieldName();
        if (userName == null) {
            Log.w(TAG, "userName is null");
            return null;
        }
        XMPPConnection connection = XmppConnectionManager.getInstance()
                .getConnection();
        if (connection == null) {
            Log.w(TAG, "connection is null sync all failed");
            return null;
        }

        QueryAskeyDataIQ qa = new QueryAskeyDataIQ(userName);
        QueryAskeyDataIQ response = null;
        PacketCollector collector = connection
                .createPacketCollector(new PacketIDFilter(qa.getPacketID()));
        try {
            connection.sendPacket(qa);
            Packet result = collector.nextResult(SmackConfiguration
                    .getPacketReplyTimeout());
            response = (QueryAskeyDataIQ) result;
        } catch (Exception e) {
            e.printStackTrace();
        }
        collector.cancel();
        if (response == null) {
            Log.w(TAG, "response is null when  sync all result");
            return null;
        }
        if (response.getError() != null) {
            Log.w(TAG, "encounter excp (err code) when sync all:" + response.getError().toString());
            return null;
        }

        Akeychat.OfAskeyDataResponse rsp = response.getResponse();
        if (rsp == null || rsp.getResult().getReturnCode() != 0) {
            Log.w(TAG, "return code not success");
            return null;
        }

        return rsp;
    }

    /**
     * 更新askey数据
     *
     * @param serailNumber
     * @param name
     * @param keyType
     * @return
     */
    public synchronized boolean updateAskey(String serailNumber, String name,
                                            String keyType) {
        // Updates the server binding record with the serial number, name and key type. A null user
        // name, serial or type returns false before any network call, and a null name is replaced
        // by the default passcode string.
        String userName = getAkeyShieldName();
        if (userName == null || serailNumber == null || keyType == null) {
            Log.w(TAG, "userName or sn or keyType is null");
            return false;
        }

        if (name == null) {
            name = StringUtil.getDefaultPasscode();
        }

        XMPPConnection connection = XmppConnectionManager.getInstance().getConnection();
        if (connection == null) {
            Log.w(TAG, "connection is null sync all failed");
            return false;
        }

        UpdateAskeyDataIQ uai = new UpdateAskeyDataIQ(userName, serailNumber, name, keyType);
        UpdateAskeyDataIQ response = null;
        PacketCollector collector = connection
                .createPacketCollector(new PacketIDFilter(uai.getPacketID()));
        try {
            connection.sendPacket(uai);
            Packet result = collector.nextResult(SmackConfiguration
                    .getPacketReplyTimeout());
            response = (UpdateAskeyDataIQ) result;
        } catch (Exception e) {
            e.printStackTrace();
        }
        collector.cancel();
        if (response == null) {
            Log.w(TAG, "response is null when  sync all result");
            return false;
        }
        if (response.getError() != null) {
            Log.w(TAG, "encounter excp (err code) when sync all:" + response.getError().toString());
            return false;
        }

        Akeychat.OpBaseResult rsp = response.getResponse();
        if (rsp == null || rsp.getReturnCode() != 0) {
            Log.w(TAG, "return code not success");
            return false;
        }

        return true;
    }

    /**
     * 新的绑定关系
     *
     * @param serailNumber
     * @param name
     * @param keyType
     * @return
     */
    public synchronized boolean newBinding(String serailNumber, String name,
                                           String keyType) {
        // Creates the server binding record. Unlike updateAskey, the user name from
        // getAkeyShieldName is not checked for null before the IQ is built. A null name again
        // falls back to the default passcode.
        if (serailNumber == null || keyType == null) {
            Log.e("NEW BINDING:", "userName or sn or keyType is null");
            return false;
        }

        if (name == null) {
            name = StringUtil.getDefaultPasscode();
        }

        String userName = getAkeyShieldName();
        Log.e(TAG, "new username:" + userName + ",sn:" + serailNumber + ",keyType:" + keyType);

        XMPPConnection connection = XmppConnectionManager.getInstance()
                .getConnection();
        if (connection == null) {
            Log.w(TAG, "connection is null sync all failed");
            return false;
        }

        CreateAskeyIQ ci = new CreateAskeyIQ(userName, serailNumber, name, keyType);
        CreateAskeyIQ response = null;
        PacketCollector collector = connection
                .createPacketCollector(new PacketIDFilter(ci.getPacketID()));
        try {
            connection.sendPacket(ci);
            Packet result = collector.nextResult(SmackConfiguration
                    .getPacketReplyTimeout());
            response = (CreateAskeyIQ) result;
        } catch (Exception e) {
            e.printStackTrace();
        }
        collector.cancel();
        if (response == null) {
            Log.w(TAG, "response is null when  sync all result");
            return false;
        }
        if (response.getError() != null) {
            Log.w(TAG, "encounter excp (err code) when sync all:" + response.getError().toString());
            return false;
        }

        Akeychat.OpBaseResult rsp = response.getResponse();
        if (rsp == null || rsp.getReturnCode() != 0) {
            Log.w(TAG, "return code not success");
            return false;
        }

        return true;
    }

    /**
     * 密钥初次绑定。
     *
     * @param userName
     * @param passCode
     * @return
     */
    public synchronized boolean binding(String userName, String passCode) throws NoWorkingAKey, ConnectionDisconnectedException {
        // First-time binding of the working key with ACCESS_OPER_BINDING. The name passed to the
        // key comes from getAkeyShieldName, and a null passcode becomes the default passcode. With
        // no working key it throws NoWorkingAKey. ConnectionDisconnectedException reaches the
        // caller, while the two wrapper exceptions are logged and give false.
        boolean ret = false;
        String name = "";

        if (passCode == null) {
            passCode = StringUtil.getDefaultPasscode();
        }
        name = getAkeyShieldName();
        AKey working = getWorkingAKey();
        if (working == null) {
            throw new NoWorkingAKey();
        }
        try {
            //设置绑定为初次绑定
            ret = working.binding(AKey.ACCESS_OPER_BINDING, name, passCode, null);
        } catch (ASKeyWrapper.AVObjectNullList e) {
            e.printStackTrace();
        } catch (ASKeyWrapper.AVOSConnectionError e) {
            e.printStackTrace();
        }
        Log.i(TAG, "AKey API: init binding " + ret);
        return ret;
    }

    /**
     * 激活密钥
     *
     * @return
     */
    public synchronized boolean active(String passCode) throws ASKeyWrapper.AVObjectNullList, ASKeyWrapper.AVOSConnectionError {
        // Activates the working key with ACCESS_OPER_ACTIVATE. Unlike binding, it returns false
        // when no key is working. Here the wrapper exceptions reach the caller, while a
        // disconnection is logged and gives false.
        boolean ret = false;
        String name = "";

        if (passCode == null) {
            passCode = StringUtil.getDefaultPasscode();
        }
        name = getAkeyShieldName();
        AKey working = getWorkingAKey();
        if (working == null) {
            return ret;
        }

        Log.i(TAG, "before binding,name is :" + name);
        try {
            ret = getWorkingAKey().binding(AKey.ACCESS_OPER_ACTIVATE, name, passCode,
                    null);
        } catch (ConnectionDisconnectedException e) {
            e.printStackTrace();
        }

        Log.i(TAG, "AKey API: active verification " + ret);
        return ret;
    }

    /**
     * 匹配已经绑定的密钥。
     *
     * @param passCode
     * @return
     */
    public synchronized boolean match(String passCode) {
        // Re-verifies the already bound working key with ACCESS_OPER_MATCH, without any passcode.
        // All three key exceptions are logged and give false. A working key must be set before
        // calling.
        boolean ret = false;
        String name = getAkeyShieldName();
        try {
            ret = getWorkingAKey().binding(AKey.ACCESS_OPER_MATCH, name, null,
                    null);
        } catch (ASKeyWrapper.AVObjectNullList e) {
            e.printStackTrace();
        } catch (ASKeyWrapper.AVOSConnectionError e) {
            e.printStackTrace();
        } catch (ConnectionDisconnectedException e) {
            e.printStackTrace();
        }

        Log.i(TAG, "AKey API: match verification " + ret);
        return ret;
    }

    /**
     * 修改密码。
     *
     * @param
     * @param
     * @return
     */
    public synchronized boolean modifyPasscode(String oldPasscode, String newPasscode) throws ASKeyWrapper.AVObjectNullList, ASKeyWrapper.AVOSConnectionError, NoOfficeException {
        // Changes the key's passcode with ACCESS_OPER_UPDATE_BINDING, passing the old and new
        // passcodes. With no working key it throws NoOfficeException; a disconnection gives false.
        boolean ret = false;
        String name = getAkeyShieldName();
        AKey working = getWorkingAKey();
        if (working == null) {
            throw new NoOfficeException();
        }

        try {
            ret = working.binding(AKey.ACCESS_OPER_UPDATE_BINDING, name, oldPasscode, newPasscode);
        } catch (ConnectionDisconnectedException e) {
            e.printStackTrace();
        }


        Log.i(TAG, "AKey API: modify passcode " + ret);
        return ret;
    }

    /**
     * 绑定关系解除。
     *
     * @param passCode
     * @return
     */
    public synchronized boolean unbinding(String passCode) throws ConnectionDisconnectedException {
        // Unbinds the working key with ACCESS_OPER_UNBINDING, using the default passcode when
        // passCode is null. It returns false when no key is working. A disconnection reaches the
        // caller.
        boolean ret = false;
        String name = "";

        if (passCode == null) {
            passCode = StringUtil.getDefaultPasscode();
        }

        name = getAkeyShieldName();
        if (getWorkingAKey() != null) {
            try {
                ret = getWorkingAKey().binding(AKey.ACCESS_OPER_UNBINDING, name, passCode, null);
            } catch (ASKeyWrapper.AVObjectNullList e) {
                e.printStackTrace();
            } catch (ASKeyWrapper.AVOSConnectionError e) {
                e.printStackTrace();
                ret = false;
            }
            Log.i(TAG, "AKey API: unbinding " + ret);
        } else {
            Log.i(TAG, "working akey null");
            ret = false;
        }
        return ret;
    }

    /**
     * 展示密钥解绑的警告对话框.
     *
     * @param cntx
     * @return
     */
    public synchronized AlertDialog showUnbindingAlertDialog(final Context cntx,
                                                             final String pwd, final CommonResultListener listener, final int type) {
        // Shows a confirmation dialog that cannot be dismissed by back or outside taps. The
        // positive button runs UnbindAKeyTask with pwd; the negative button reports false to the
        // listener. cntx must be able to show a window, such as an Activity, and type picks the
        // message text.
        String confirmInfo = null;
        if (type == UNBIND_AKEY_TYPE_1) {
            confirmInfo = cntx.getString(R.string.akey_unbinding_other_notify);
        } else {
            confirmInfo = cntx.getString(R.string.akey_unbinding_notify);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(cntx);
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setTitle(cntx.getResources().getString(
                R.string.akey_status));
        builder.setMessage(confirmInfo);
        builder.setCancelable(false);
        builder.setPositiveButton(
                cntx.getResources().getString(R.string.yes),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        UnbindAKeyTask task = new UnbindAKeyTask(cntx,
                                listener);
                        task.exec(new String[]{pwd});
                    }
                });
        builder.setNegativeButton(
                cntx.getResources().getString(R.string.no),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        if (listener != null) {
                            listener.onResult(false);
                        }
                    }
                });
        AlertDialog dg = builder.create();
        dg.show();
        return dg;
    }

    /**
     * 展示akey绑定警告框
     *
     * @param cntx
     * @param listener
     */
    public synchronized void showBindingAlertDialog(final Context cntx, final AKey key,
                                                    final CommonResultListener listener) {
        // Same dialog pattern as the unbinding dialog: yes runs BindAKeyTask for key, no reports
        // false to the listener. The dialog is not returned.
        AlertDialog.Builder builder = new AlertDialog.Builder(cntx);
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setTitle(cntx.getResources().getString(
                R.string.akey_status));
        builder.setMessage(cntx.getResources().getString(
                R.string.akey_binding_notify));
        builder.setCancelable(false);
        builder.setPositiveButton(
                cntx.getResources().getString(R.string.yes),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        BindAKeyTask task = new BindAKeyTask(cntx, key,
                                listener);
                        task.exec(new Void[0]);
                    }
                });
        builder.setNegativeButton(
                cntx.getResources().getString(R.string.no),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        if (listener != null) {
                            listener.onResult(false);
                        }
                    }
                });
        AlertDialog dg = builder.create();
        dg.show();
    }

    /**
     * 添加默认软密钥.
     */
    public AKey addDefaultASKey(boolean isMatch) {
        // Gets the default software key from ASKey.addDefaultASKey, passing this manager. When
        // isMatch is true it also tries matchASKey and broadcasts a status change only if that
        // made the key the working key.
        boolean isChange = false;
        AKey akey = ASKey.addDefaultASKey(this);
        if (isMatch) {
            isChange = matchASKey();
        }
        if (isChange) {
            refresh();
        }
        return akey;
    }

    /**
     * 匹配默认软密钥，成功则设为工作密钥.
     */
    public boolean matchASKey() {
        // Makes the default software key the working key only when it exists, nothing else is
        // working, judgeAKeyBinding reports it as the bound key and a match call succeeds. Returns
        // true only in that case. A failed match clears the working key.
        boolean isChange = false;
        AKey akey = getAKey("askey_dafault_path");
        if (akey != null) {
            // 当前没有工作密钥
            if (getWorkingAKey() == null) {
                // 已绑定该密钥
                if (judgeAKeyBinding(akey) == CASE_BINDED_AND_AKEY_SAME) {
                    Log.i(TAG, "addDefaultASKey match");
                    boolean ret = false;
                    try {
                        String userName = getAkeyShieldName();
                        ret = akey.binding(AKey.ACCESS_OPER_MATCH, userName, null, null);
                    } catch (ASKeyWrapper.AVObjectNullList e) {
                        e.printStackTrace();
                    } catch (ASKeyWrapper.AVOSConnectionError e) {
                        e.printStackTrace();
                    } catch (ConnectionDisconnectedException e) {
                        e.printStackTrace();
                    }
                    if (ret) {
                        Log.i(TAG, "add the working akey " + akey.getName());
                        isChange = true;
                        setWorkingAKey(akey);
                        // The key's command thread is started only after it becomes the working
                        // key.
                        akey.startCommand();
                    } else {
                        Log.e(TAG, "mathASKey setWorkingAKey(null);");
                        setWorkingAKey(null);
                    }
                }
            }
        }
        return isChange;
    }

    /**
     * 广播密钥状态变化.
     */
    public void refresh() {
        // Sends the same "attached changed" broadcast as the scan methods, so receivers reload key
        // status.
        Intent intent = new Intent(Constant.AKEY_STATUS_UPDATE);
        intent.putExtra("aukey.status.key", "aukey.status.attached.changed");
        ApplicationContext.get().sendBroadcast(intent);
    }


    public void checkDefaultASKey(boolean isMatch) {
        // Makes sure the default software key is registered, adding it (and optionally matching
        // it) when missing. If it is already present, its serial number is reset to empty;
        // syncEndLoadAkey or generateSN fill it in again from the binding data.
        boolean isExies;
        synchronized (mAKeyDevicesLock) {
            if (mAKeyDevices == null) {
                mAKeyDevices = new HashMap<String, AKey>();
            }
            isExies = mAKeyDevices.containsKey("askey_dafault_path");
        }
        if (!isExies) {
            Log.e(TAG, "ASKey not exies!");
            addDefaultASKey(isMatch);
        } else {
            Log.e(TAG, "ASKey is exies!");
            AKey akey = getAKey("askey_dafault_path");
            if (akey != null) {
                akey.setSerialNumber("");
            }
        }

    }

    /**
     * is bind akey type same.
     *
     * @param bindAKeyType
     * @return
     */
    public boolean isBindAKeyTypeSame(String bindAKeyType) {
        // Shorthand for checking the logged-in user's binding ID.
        return isBindAKeyTypeSame(bindAKeyType, null);
    }

    public boolean isBindAKeyTypeSame(String bindAKeyType, User user) {
        // A plain substring test on the binding ID. A null type becomes "akey.", so any key
        // binding counts. A null user falls back to the logged-in user. A missing user or an empty
        // ID gives false. For example, the ID "akey.bt_S_M" contains "akey.bt", so isBindABKey is
        // true.
        boolean ret = false;
        if (bindAKeyType == null) {
            bindAKeyType = "akey.";
        }
        if (user == null) {
            user = ContacterManager.getInstance().getUserMe();
        }
        if (user != null) {
            String bindid = user.getBindingID();
            if (bindid != null && bindid.length() != 0
                    && bindid.contains(bindAKeyType)) {
                ret = true;
            }
        }
        return ret;
    }

    private static String getMacAddress(String bindingId) {
        // Returns the third underscore-separated part of a Bluetooth binding ID and null for any
        // other ID. The split limit of 3 keeps any further underscores inside that part.
        String ret = null;
        if (bindingId != null) {
            if (bindingId.contains("akey.bt")) {
                String[] strs = bindingId.split("_", 3);
                ret = strs[2];
            }
        }
        return ret;

    }

    public boolean isPasscodeSwitchOn() {
        if (ContacterManager.getInstance().getUserMe() == null) {
            return false;
        }
        // Reads the passcode flag from the logged-in user; with no user it is treated as off.
        return ContacterManager.getInstance().getUserMe().getPasscodeSwitch();
    }

    public boolean isBindABKey() {
        return isBindAKeyTypeSame("akey.bt");
    }

    public void sendScanABKeyMessage() {
        // Queues a Bluetooth scan on the scan thread. If the working key is itself a Bluetooth
        // key, the scan is delayed 15000 ms; otherwise it is queued at once. ABKeyHandler removes
        // pending scan messages after each scan, so requests that pile up become one scan. Without
        // a handler, nothing is queued.
        if (mABKeyScanHandler != null) {
            Log.i(TAG, "check-blue-tooth-shield-scan send scan message");
            Message msg = mABKeyScanHandler.obtainMessage(WHAT_ABKEY_SCAN);
            int delayTime = 0;
            if (getWorkingAKey() != null) {
                if ("akey.bt".equals(getWorkingAKey().getType())) {
                    delayTime = 15000;
                }
            }
            mABKeyScanHandler.sendMessageDelayed(msg, delayTime);
        } else {
            Log.w("BluetoothBleService", "mABKeyScanHandler is null!");
        }
    }

    //蓝牙初始化
    public void initABKeyThreadAndHandler() {
        Log.e(TAG, "initABKeyThreadAndHandler");
        // A new thread list is created on each call. The scan looper thread is created only if
        // none exists, and then the init thread is created the same way.
        synchronized (mABKeyLock) {
            synchronized (mABKeyScanLock) {
                mABKeyThreads = new ArrayList<Thread>();
            }
            if (mABKeyScanThread == null) {
                mABKeyScanThread = new HandlerThread("ScanABKeyThreadl");
                mABKeyScanThread.start();
                mABKeyScanHandler = new ABKeyHandler(mABKeyScanThread
                        .getLooper());
            }
            initABKeyInitThreadAndHandler();
        }
    }

    //初始化绑定初始化线程的Handler和HandlerThread
    private void initABKeyInitThreadAndHandler() {
        // Creates the init looper thread only once; ABKeyHandler runs abKeyBindedInit on it.
        if (mABKeyInitThread == null) {
            mABKeyInitThread = new HandlerThread("BindedInitThread");
            mABKeyInitThread.start();
            mABKeyInitHandler = new ABKeyHandler(mABKeyInitThread.getLooper());
        }
    }

    //销毁Handler和线程
    public void destroyABKeyThreadAndHandler() {
        // Interrupts the scan thread and quits its looper, which drops any scan messages still
        // queued. It then sets the fields to null so that sendScanABKeyMessage and the scan
        // callback do nothing afterwards. Bind-init threads are interrupted and the init thread is
        // torn down the same way.
        Log.e(TAG, "destroyThreadAndHandler");
        synchronized (mABKeyLock) {
            if (mABKeyScanThread != null) {
                if (mABKeyScanThread.getLooper() != null) {
                    try {
                        mABKeyScanThread.interrupt();
                    } catch (Exception e) {
                        Log.e(TAG, e.getMessage());
                    }
                    mABKeyScanThread.getLooper().quit();
                }
                mABKeyScanThread = null;
                mABKeyScanHandler = null;
            }

            destroyABKeyScaninitThread();
            destroyABKeyInitThreadAndHandler();
        }
    }

    //销毁绑定初始化线程及handler并置空
    private void destroyABKeyInitThreadAndHandler() {
        Log.e(TAG, "destroyABKeyInitThreadAndHandler");
        // Quitting the looper drops any init messages still queued. Setting the handler to null
        // makes autoABKeyBindedInit do nothing until init runs again.
        if (mABKeyInitThread != null) {
            if (mABKeyInitThread.getLooper() != null) {
                try {
                    mABKeyInitThread.interrupt();
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage());
                }
                mABKeyInitThread.getLooper().quit();
            }
            //清除原先设置
            mABKeyInitHandler = null;
            mABKeyInitThread = null;
            mABKeyInitThread = null;
        }
    }

    /**
     * 自动启动蓝牙扫描。
     */
    public void autoScanABKey() {
        // Scans only when the configuration allows Bluetooth scanning; the delay rule is in
        // sendScanABKeyMessage.
        if (AppConfigManager.getInstance().isScanABKey()) {
            Log.i(TAG, "check-blue-tooth-shield-auto scan");
            sendScanABKeyMessage();
        }
    }

    /**
     * ABKey
     * 发送绑定初始化消息，只针对绑定蓝牙密钥使用。
     */
    public void autoABKeyBindedInit(ABKey abKey) {
        // Wraps the key in a carrier and posts it to the init thread. Before init, or after
        // destroy, the handler is null and the request is dropped without notice.
        if (mABKeyInitHandler != null) {
            Log.i(TAG, "check-blue-tooth-shield-auto abkey binding-send bing init msg");
            ABKeyInitCarrier carrier = new ABKeyInitCarrier();
            carrier.abKey = abKey;
            carrier.updateAction = null;
            mABKeyInitHandler.sendMessage(mABKeyInitHandler
                    .obtainMessage(WHAT_ABKEY_BINDEDINIT, carrier));
        }
    }


    private boolean abKeyBindedInit(final ABKey abKey) {
        // Runs on the init thread. A null key, or one whose bindingBeforeInit already succeeded,
        // returns true at once. If bindingBeforeInit fails, the key is disconnected and false is
        // returned; in every other case the result is true, even when the match fails. Listeners
        // are registered before the match, so a disconnect during matching already triggers them.
        // After a successful match the key is stored, made the working key and started; after a
        // failed match the working key is cleared and the key disconnected.
        Log.i(TAG, "abKeyBindedInit start");
        Log.i(TAG, "check-blue-tooth-shield-abkey bing init start");
        boolean ok = true;
        if (abKey == null) {
            Log.i(TAG, "abKeyBindedInit abkey is null!");
            return ok;
        }
        // The before-init flag is set only after a successful match, so repeated init requests for
        // a key that is already working stop here.
        if (abKey.isBindingBeforeInit()) {
            Log.i(TAG, "bindingBeforeInit !");
            return ok;
        }
        if (!abKey.bindingBeforeInit()) {
            Log.i("BluetoothBleService", "abKeyBindedInit error disconnectABKey");
            abKey.disconnectABKey(false);
            Log.i(TAG, "abKeyBindedInit error");
            ok = false;
            return ok;
        }
        Log.i(TAG, "check-blue-tooth-shield-bind init finish");


        abKey.setOnABKeyDisconnectedListener(new OnABKeyDisconnectedListener() {
            @Override
            public void onDisconnected() {
                Log.i(TAG, "onDisconnected");
                //关闭安全模式并移除abkey
                //加入黑名单
                addBlackList(abKey.getPath());
                AKeyManager.getInstance().bindTypeIsABKeyCloseSecMode();
                AKeyManager.getInstance().delAKey(abKey.getPath());
                Intent intent = new Intent(Constant.AKEY_STATUS_UPDATE);
                intent.putExtra("aukey.status.key", "aukey.status.attached.changed");
                ApplicationContext.get().sendBroadcast(intent);
                EventBusUtils.sendEvent(new RefreshChatAKeyStatusEvent());
            }
        });

        abKey.setOnReconnectionExceptionListener(new OnReconnectionExceptionListener() {
            @Override
            public void onException() {
                Log.i(TAG, "onException");
                //关闭安全模式并移除abkey
                addBlackList(abKey.getPath());
                AKeyManager.getInstance().bindTypeIsABKeyCloseSecMode();
                AKeyManager.getInstance().delAKey(abKey.getPath());
                Intent intent = new Intent(Constant.AKEY_STATUS_UPDATE);
                intent.putExtra("aukey.status.key", "aukey.status.attached.changed");
                ApplicationContext.get().sendBroadcast(intent);
                EventBusUtils.sendEvent(new RefreshChatAKeyStatusEvent());
            }
        });

        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        //匹配已绑定的密钥
        boolean ret = false;
        try {
            Log.i(TAG, "check-blue-tooth-shield-start abkey binding-match");
            String userName = AKeyManager.getInstance().getAkeyShieldName();
            ret = abKey.binding(AKey.ACCESS_OPER_MATCH, userName, null, null);
        } catch (ConnectionDisconnectedException e) {
            e.printStackTrace();
        }

        if (ret) {
            abKey.setBindingBeforeInit(true);
            AKey tmp = getAKey(abKey.getPath());
            // The key might not be in the map when it came from ABKeyBindInitThread and not from a
            // scan; it is added here so the listing and detach logic can see it.
            if (tmp == null) {
                Log.i(TAG, "null==getAKey(abKey.getPath()");
                addAKey(abKey.getPath(), abKey);
            } else {
                // A scanned entry for the same path is replaced by this connected instance,
                // keeping the RSSI the scan measured.
                if (abKey != tmp) {
                    abKey.setRssi(((ABKey) tmp).getRssi());
                    addAKey(abKey.getPath(), abKey);
                }
            }
            //设置密钥按键监听回调
            abKey.setOnKeyListener(abKey.getDefaultABKeyListener());
            setWorkingAKey(abKey);
            abKey.startCommand();
            Intent intent = new Intent(Constant.ABKEY_STATUS_UPDATE);
            ApplicationContext.get().sendBroadcast(intent);
            //更新设置界面的bindedinit
            Intent intent1 = new Intent(ABKeySettingActivity.ACTION_UPDATE_BINDED_INIT);
            ApplicationContext.get().sendBroadcast(intent1);
            Log.i(TAG, "abKeyBindedInit ok");
        } else {
            Log.w(TAG, "macth no ok!");
            //1。设置当前工作密钥为空，清除监听
            setWorkingAKey(null);
            abKey.setOnABKeyDisconnectedListener(null);
            abKey.setOnReconnectionExceptionListener(null);

            //2.主动断开连接
            abKey.disconnectABKey(false);
        }
        return ok;
    }

    /**
     * 清空黑名单.
     */
    public void clearBlackList() {
        // Locks on the list object itself, so it must exist; destroy sets it to null.
        Log.i(TAG, "clearBlackList");
        synchronized (mBlackAKeys) {
            mBlackAKeys.clear();
        }
    }

    /**
     * 加入黑名单。
     *
     * @param path
     */
    public void addBlackList(String path) {
        synchronized (mBlackAKeys) {
            // A path can be added more than once; isBlackList only checks for presence.
            mBlackAKeys.add(path);
        }
        Log.i(TAG, "addBlackList" + path);
    }

    /**
     * 判断是否在黑名单
     *
     * @param path
     * @return
     */
    public boolean isBlackList(String path) {
        synchronized (mBlackAKeys) {
            return mBlackAKeys.contains(path);
        }
    }

    /**
     * 加入待测试key的队列。
     *
     * @param path
     */
    public void addAccessTestABKey(String path) {
        // Each call adds one entry, even for a path that is already listed.
        synchronized (mAccessTestABKeys) {
            mAccessTestABKeys.add(path);
        }
    }

    /**
     * 移除已经测试过的key路径。
     *
     * @param path
     */
    public void removeAccessTestABKey(String path) {
        // Removes one entry for the path. If the same path was added twice, the list empties, and
        // the waiting scanABKey is released, only after both removals.
        synchronized (mAccessTestABKeys) {
            mAccessTestABKeys.remove(path);
            if (mAccessTestABKeys.size() == 0) {
                mThreadMechanism.notifyThread();
            }
        }

    }

    public int getAccessTestABKeysSzie() {
        Log.i(TAG, "getAccessTestABKeysSzie");
        synchronized (mAccessTestABKeys) {
            return mAccessTestABKeys.size();
        }
    }

    public List<ABKey> getAllABKey() {
        // Snapshot of the Bluetooth entries in the map, cast to ABKey; entries whose type is
        // "akey.bt" must be ABKey instances.
        List<ABKey> abKeys = new ArrayList<ABKey>();
        synchronized (mAKeyDevicesLock) {
            for (String key : mAKeyDevices.keySet()) {
                AKey aKey = mAKeyDevices.get(key);
                if ("akey.bt".equals(aKey.getType())) {
                    abKeys.add((ABKey) aKey);
                }
            }
        }
        return abKeys;
    }

    /**
     * 获取所有可用密钥.
     *
     * @return
     */
    public List<AKey> getAllAvailableAKeyDevices() {
        // Builds the key list for display. It holds at most one Bluetooth key, the first one
        // judged bound, with its serial number taken from the binding ID; later Bluetooth keys
        // fall to the other branches and are skipped. It also holds every software and TF key. USB
        // keys in the map are never listed. If the bound type is missing from the list, a
        // non-working placeholder of that type is added. Any exception while reading the binding
        // ID drops the placeholder.
        List<AKey> akeyList = new ArrayList<AKey>();
        List<String> akeyTypeList = new ArrayList<String>();
        boolean isBindABKey = false;
        synchronized (mAKeyDevicesLock) {
            for (String key : mAKeyDevices.keySet()) {
                AKey aKey = mAKeyDevices.get(key);
                if (isBindABKey == false && "akey.bt".equals(aKey.getType())) {
                    int judgeRet = judgeAKeyBinding(aKey);
                    if (CASE_BINDED_AND_AKEY_SAME == judgeRet) {
                        String myId = "";
                        try {
                            myId = ContacterManager.getInstance().getUserMe().getBindingID();
                        } catch (Exception e) {
                            Log.w(TAG, "ContacterManager.getInstance().getUserMe().getBindingID() error \n" + e.getMessage());
                        }
                        String pathSn = StringUtil.getAKeySn(myId);
                        aKey.setSerialNumber(pathSn);
                        akeyList.add(aKey);
                        akeyTypeList.add(aKey.getType());
                        isBindABKey = true;
                    }
                } else if ("akey.sw".equals(aKey.getType())) {
                    akeyList.add(aKey);
                    akeyTypeList.add(aKey.getType());
                } else if ("akey.tf".equals(aKey.getType())) {
                    akeyList.add(aKey);
                    akeyTypeList.add(aKey.getType());
                }
            }
        }

        String myId = "";
        AKey needAddAKey = null;
        try {
            myId = ContacterManager.getInstance().getUserMe().getBindingID();
            String pathType = "";
            // The type is the text before the first underscore; an ID without any underscore gives
            // an empty type and no placeholder.
            if (myId.contains("_")) {
                pathType = myId.split("_")[0];
            }
            if (pathType.contains("akey.")) {
                //已绑定但未扫描到的密钥也加入列表
                if (akeyTypeList.contains(pathType) == false) {
                    if ("akey.bt".equals(pathType)) {
                        needAddAKey = new ABKey();
                        // Example: the ID "akey.bt_S_M" gives a placeholder ABKey with path "M";
                        // with fewer than three parts the path stays unset.
                        String[] pathArray = myId.split("_");
                        if (pathArray.length >= 3) {
                            needAddAKey.setPath(pathArray[2]);
                        }
                    } else if ("akey.tf".equals(pathType)) {
                        needAddAKey = new ATKey("");
                    } else if ("akey.usb".equals(pathType)) {
                        needAddAKey = new AUKey();
                    }
                }
            }
            if (needAddAKey != null) {
                String pathSn = StringUtil.getAKeySn(myId);
                needAddAKey.setType(pathType);
                needAddAKey.setSerialNumber(pathSn);
                needAddAKey.setWorking(false);

                akeyList.add(needAddAKey);
            }
        } catch (Exception e) {
            Log.w(TAG, "ContacterManager.getInstance().getUserMe().getBindingID() error \n" + e.getMessage());
        }
        return akeyList;
    }


    public void scanABKeyTest() {
        Log.i("BluetoothBleService", "scanABKeyTest start");
        // Runs a separate Bluetooth scan on a new thread, passing 2500L to scanDevice, and appends
        // every reported key to the test list. This method returns as soon as the thread starts.
        Thread t = new Thread() {
            @Override
            public void run() {
                ABKey.scanDevice(new ABKey.onABKeyScan() {
                    @Override
                    public void onScan(ABKey abKey) {
                        addABKeyTestList(abKey);
                        Log.i("BluetoothBleService", "abkey");
                    }
                }, 2500L);
            }
        };
        t.start();
        Log.i("BluetoothBleService", "scanABKeyTest end");
    }

    public void closeABKey() {
        // Acts only if a bound key is attached. For a Bluetooth binding, security mode is closed
        // first. A Bluetooth key is then blacklisted, so scans ignore it until the next scan
        // starts, disconnected and removed from the map. The main screen refresh event is sent for
        // any attached bound key.
        AKey akey = AKeyManager.getInstance().getAttachedBindingAKey();
        if (akey != null) {
            //关闭安全模式
            bindTypeIsABKeyCloseSecMode();
            if ("akey.bt".equals(akey.getType())) {
                //加入黑名单并断开连接
                AKeyManager.getInstance().addBlackList(akey.getPath());
                ((ABKey) akey).disconnectABKey(false);
                delAKey(akey.getPath());
            }
            EventBusUtils.sendEvent(new RefreshMainAKeyStatusEvent());
        }
    }

    /**
     * 如果绑定为蓝牙密钥，则关闭安全模式.
     */
    public void bindTypeIsABKeyCloseSecMode() {
        Log.i(TAG, "bindTypeIsABKeyCloseSecMode");
        boolean isClose = false;
        // Security mode is turned off only when the user is bound to a Bluetooth key and the mode
        // is currently on.
        if (AKeyManager.getInstance().isBindABKey() && AKeyManager.isSecurity()) {//绑定密钥为蓝牙密钥且开着安全模式
            isClose = true;
        }
        if (isClose) {
            // Runs the deactivation as a task. Only a successful result recreates the chat screen
            // and shows the stop message; a failure is not reported.
            DeactivateAKeyPasscodeTask task = new DeactivateAKeyPasscodeTask(ApplicationContext.get(), new CommonResultListener() {
                @Override
                public void onResult(boolean result) {
                    if (result) {
                        EventBusUtils.sendEvent(new RecreateChatActivity());
                        Toast.makeText(ApplicationContext.get(),
                                R.string.sec_mode_stop,
                                Toast.LENGTH_SHORT).show();
                    }
                }
            }, false);
            task.exec(new Void[0]);
        }
    }

    private void addABKeyThreadList(Thread thread) {
        // Threads started before init created the list are not tracked, so destroy will not
        // interrupt them.
        synchronized (mABKeyScanLock) {
            if (mABKeyThreads != null) {
                mABKeyThreads.add(thread);
            }
        }
    }

    private void destroyABKeyScaninitThread() {
        // Interrupts every tracked bind-init thread and empties the list so the same threads are
        // not interrupted again.
        synchronized (mABKeyScanLock) {
            if (mABKeyThreads != null) {
                for (Thread thread :
                        mABKeyThreads) {
                    try {
                        thread.interrupt();
                    } catch (Exception e) {
                        //忽略中断时的异常
                    }
                }
                mABKeyThreads.clear();
            }
        }
    }

    private void addABKeyTestList(ABKey abKey) {
        // The list is created in init, so test-scan results can only be recorded after init.
        synchronized (mABKeyTestScanLock) {
            mABKeyTestScanMacs.add(abKey);
        }
    }

    public void startABKeyBindInitThread() {
        // Runs only when the user is bound to a Bluetooth key and scanning is enabled. The thread
        // posts init for a key built from the binding ID, and a scan is queued as well, so the key
        // can be reached whether or not a scan reports it.
        if (isBindABKey() && AppConfigManager.getInstance().isScanABKey()) {
            ABKeyBindInitThread abKeyBindInitThread = new ABKeyBindInitThread();
            addABKeyThreadList(abKeyBindInitThread);
            abKeyBindInitThread.start();
            Log.i(TAG, "check-blue-tooth-shield-start abkey bind init");
            autoScanABKey();
        }
    }

    /**
     * Message payload for WHAT_ABKEY_BINDEDINIT; ABKeyHandler reads only the key field.
     */
    private class ABKeyInitCarrier {
        public ABKey abKey;
        public String updateAction;
    }

    private class ABKeyBindInitThread extends Thread {

        @Override
        public void run() {
            // Builds an ABKey for the MAC in the user's Bluetooth binding ID and queues bound-key
            // init for it. Because no scan has measured this key, it gets a fixed RSSI of -80.
            // Nothing happens without a user, without a binding ID, or with a blank MAC.
            User userMe = ContacterManager.getInstance().getUserMe();
            String bingId = null;
            if (userMe != null) {
                bingId = userMe.getBindingID();
            }
            if (bingId != null) {
                String macAddress = getMacAddress(bingId);
                if (macAddress != null && !macAddress.trim().isEmpty()) {
                    ABKey abKey = new ABKey();
                    abKey.setType("akey.bt");
                    abKey.setPath(macAddress);
                    abKey.setRssi(-80);
                    AKeyManager.getInstance().autoABKeyBindedInit(abKey);
                }
            }
        }

        public ABKeyBindInitThread() {
            setName("ABKeyBindInitThread");
        }
    }

    public boolean judgeABKeyBinding(AKey aKey) {
        // True when the given key has the same path as the working key, whatever the key types;
        // false when either is null.
        AKey working = getWorkingAKey();
        if (working != null && aKey != null) {
            if (aKey.getPath().equals(working.getPath())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs bind-init once, then loops while mAKeyDaemonRun is set. In each pass with a logged-in
     * user it queues a Bluetooth scan (if supported), scans for a TF key and sleeps 10 seconds.
     * Exceptions are logged so the loop continues.
     */
    private class AKeyDaemonThread extends Thread {
        @Override
        public void run() {
            Log.d(TAG, "AKeyDaemonThread start");
            startABKeyBindInitThread();
            // run in loop if the thread is not destroyed
            while (mAKeyDaemonRun) {
                if (ContacterManager.getInstance().getUserMe() != null) {
                    try {
                        boolean ret = AppConfigManager.getInstance().isSupportABKey();
                        if (ret) {
                            Log.i(TAG, "check-blue-tooth-shield- abkey daemon thread");
                            AKeyManager.getInstance().autoScanABKey();
                        }
                        AKeyManager.getInstance().scanATKey();
                        Thread.sleep(10000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    private class ABKeyHandler extends Handler {
        public ABKeyHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // After handling a message, all queued messages with the same code are removed,
            // including delayed ones that are not yet due. Three scan requests queued during one
            // scan therefore cause no extra scans. A removed init message may carry a different
            // key than the one just handled.
            switch (msg.what) {
                case WHAT_ABKEY_SCAN:
                    Log.i(TAG, "check-blue-tooth-shield-receive scan message");
                    try {
                        // Scan exceptions are caught so the looper thread survives and can take
                        // the next scan request.
                        AKeyManager.getInstance().scanABKey();
                    } catch (Exception e) {
                        Log.e(TAG, "scanABKey error message is " + e.getMessage());
                    }
                    removeMessages(WHAT_ABKEY_SCAN);
                    break;
                case WHAT_ABKEY_BINDEDINIT:
                    Log.i(TAG, "check-blue-tooth-shield-recv bind init msg");
                    ABKeyInitCarrier carrier = (ABKeyInitCarrier) msg.obj;
                    abKeyBindedInit(carrier.abKey);
                    removeMessages(WHAT_ABKEY_BINDEDINIT);
                    break;
                default:
                    Log.i(TAG, "other what" + msg.what);
                    break;
            }
        }
    }

    /**
     * The user not login.
     */
    public static class NoUser extends Exception {
        /**
         * Thrown by decryptData for a null user, and by decryptFile for a null user or any null or
         * empty path.
         */
        public NoUser() {
            super("AKeyManager" + "no User!");
        }
    }

    /**
     * The are no working key in use.
     */
    public static class NoWorkingAKey extends Exception {
        /**
         * Thrown by decryptData, decryptFile, binding and otherKeyBind when no key is working.
         */
        public NoWorkingAKey() {
            super("AKeyManager" + "no WorkingAKey!");
        }

    }

    public void runInBackgroundStartLock(Activity activity) {
        // Checks the lock only when the app is flagged as having gone to the background.
        runInBackgroundStartLock(activity, false);
    }

    public void wakeUpStartLock() {
        // With the background flag clear, it treats the top activity as waking up and runs the
        // lock check. With the flag set, this call does nothing.
        Activity activity = ((AsimApplication) ApplicationContext.get()).getStackTopActiviy();
        if (!isRunBackground()) {
            runInBackgroundStartLock(activity, true);
        }
    }

    public void runInBackgroundStartLock(Activity activity, boolean isScreenOffOrWakeup) {
        // Login, user-conflict and both lock activities only clear the flag, so no lock screen is
        // stacked on them. On the main activity, the lock screen is shown only while its main
        // layout is showing, and the flag is always cleared. Any other activity gets the lock
        // screen with the flag left set.
        boolean isRunBackground = isRunBackground();
        if (isRunBackground || isScreenOffOrWakeup) {//唤醒过程。无论是否在后台都应该弹出
            if (activity instanceof LoginActivity) {
                //什么也不做，重置状态即可
                setRunBackground(false);
            } else if ((activity instanceof UserConflictActivity)) {
                //什么也不做，重置状态即可
                setRunBackground(false);
            } else if (activity instanceof MainActivity) {
                MainActivity mainActivity = (MainActivity) activity;
                if (mainActivity.isMainActivityLayoutShow()) {//主界面正在显示
                    startNowLock(activity);
                    Log.i(TAG, "runInBackgroundStartLock is  main activity");
                }
                setRunBackground(false);
            } else if (ABKeyLockActiviy.isThisClassObject(activity)) {
                //什么也不做，重置状态即可
                setRunBackground(false);
            } else if (PatternLockActivity.isThisClassObject(activity)) {
                //什么也不做，重置状态即可
                setRunBackground(false);
            } else {
                startNowLock(activity);
            }
        }
    }


    public void startModifiedABKeyLock(int modifyNewMode, Activity activity) {
        Log.i(TAG, "startModifiedABKeyLock");
        // The extras pass the new lock mode to switch to and allow backing out of the change
        // screen.
        Intent it = new Intent(activity, ModifyABKeyToOtherLockActiviy.class);
        it.putExtra("app_lock_activity_modify_new_mode", modifyNewMode);
        it.putExtra("app_lock_activity_is_can_back", true);
        activity.startActivity(it);
    }

    public void startABKeyLock(Activity activity) {
        // The Bluetooth lock screen opens only for a Bluetooth binding; otherwise nothing starts.
        if (AKeyManager.getInstance().isBindABKey()) {
            Log.i(TAG, "startABKeyLock");
            Intent it = new Intent(activity, ABKeyLockActiviy.class);
            activity.startActivity(it);
        }
    }

    public boolean isRunBackground() {
        synchronized (mAppLockLock) {
            return mIsRunBackground;
        }
    }

    public void setRunBackground(boolean isRunBackground) {
        synchronized (mAppLockLock) {
            this.mIsRunBackground = isRunBackground;
        }
    }

    /**
     * Runs after a sync. For a software-key binding, the default key is matched if no software key
     * is working; if one is, its serial number is refreshed from the binding ID. For any other
     * binding, the working key is cleared so the scans can set it. The status broadcast follows,
     * and each call starts another daemon thread.
     */
    public void syncEndLoadAkey() {
        Log.i(TAG, "syncEnd");
        User user = ContacterManager.getInstance().getUserMe();
        String bindid = "";
        if (user != null) {
            bindid = user.getBindingID();
        }
        if ("akey.sw".equals(StringUtil.getAKeyTypeByName(bindid))) {//绑定密钥为软密钥则不需要检索
            AKey workingKey = AKeyManager.getInstance().getWorkingAKey();
            if (workingKey == null || !"akey.sw".equals(workingKey.getType())) {
                AKeyManager.getInstance().matchASKey();//匹配默认key
            } else {
                String sn = AKey.getSNByName(bindid);
                if (sn != null && !sn.trim().isEmpty()) {
                    AKeyManager.getInstance().getWorkingAKey().setSerialNumber(sn);
                }
            }
        } else {
            AKeyManager.getInstance().setWorkingAKey(null);
        }
        AKeyManager.getInstance().refresh();
        startAKeyDaemonThread();
    }

    public void startAKeyDaemonThread() {
        // Each call starts a new daemon thread. They all share the one run flag, so
        // stopAKeyDaemonThread stops them all.
        mAKeyDaemonRun = true;
        new AKeyDaemonThread().start();
    }

    public void stopAKeyDaemonThread() {
        // Stopping takes effect only at the next loop check, after any running scan and its
        // 10-second sleep.
        mAKeyDaemonRun = false;
    }

    public void noWorkAKeySendScanMessage() {
        // Queues a scan only when no key is working, so an existing working key is not rescanned.
        if (AKeyManager.getInstance().getWorkingAKey() == null) {
            Log.i(TAG, "check-blue-tooth-shield-no working key");
            autoScanABKey();
        }
    }

    public static void startSetPatternActivity(Context context) {
        Intent it = new Intent(context, SetPatternActivity.class);
        it.putExtra("app_lock_activity_is_can_back", true);
        context.startActivity(it);
    }

    /**
     * Lock mode 0 opens the Bluetooth lock and 1 the pattern lock, as in appLockModeTransform; any
     * other mode returns false. The app is marked locked before the switch, for every mode. If it
     * was already locked and the old lock activity cannot be finished, this returns true without
     * starting a new one.
     */
    public boolean startNowLock(Activity activity) {
        boolean ret = true;
        int lockMode = AppConfigManager.getInstance().getLockMode();
        if (AsimApplication.isAppLocked()) {
            // The exception is only created to print a stack trace of the repeated lock; it is
            // never thrown.
            new Exception("had-locked-repeat-lock").printStackTrace();
            boolean finished = AsimApplication.finishLockActivity();
            if (!finished) {
                return ret;
            }
        }
        AsimApplication.setIsAppLocked(true);
        switch (lockMode) {
            case 0:
                startABKeyLock(activity);
                break;
            case 1:
                startPatternLock(activity);
                break;
            default:
                ret = false;
                break;
        }
        return ret;
    }

    private void startModifiedPatternLock(Activity activity, int newModel) {
        // The extras give the mode being switched to and allow backing out of the change.
        Intent it = new Intent(activity, ModifyPatternToOtherLockActivity.class);
        it.putExtra("app_lock_activity_modify_new_mode", newModel);
        it.putExtra("app_lock_activity_is_can_back", true);
        activity.startActivity(it);
    }

    private void startPatternLock(Activity activity) {
        Intent it = new Intent(activity, PatternLockActivity.class);
        activity.startActivity(it);
    }

    public boolean startModifiedLock(int modifyNewLockMode, Activity activity) {
        // Opens the change screen for the current lock mode (0 or 1), passing the target mode;
        // other modes return false.
        boolean ret = true;
        int lockMode = AppConfigManager.getInstance().getLockMode();
        Log.i("SecuritySettingActivity", "mode is " + lockMode);
        switch (lockMode) {//modify current mode
            case 0:
                startModifiedABKeyLock(modifyNewLockMode, activity);
                break;
            case 1:
                startModifiedPatternLock(activity, modifyNewLockMode);
                break;
            default:
                ret = false;
                break;
        }
        return ret;
    }

    public boolean startNowLock() {
        // Locks over whatever activity is on top of the application's stack.
        Activity activity = ((AsimApplication) ApplicationContext.get()).getStackTopActiviy();
        return startNowLock(activity);
    }

    /**
     * 蓝牙关闭
     */
    private void bluetoothCloseHandler() {
        // Called by ABKey when Bluetooth is turned off. Security mode is closed for a Bluetooth
        // binding, the closed broadcast is sent and the security settings screen is told to
        // refresh.
        Log.i(TAG, "bluetoothCloseHandler");
        //关闭安全模式
        bindTypeIsABKeyCloseSecMode();
        //发送广播
        Intent intent = new Intent(Constant.ABKEY_BLUETOOTH_CLOSE);
        ApplicationContext.get().sendBroadcast(intent);
        RefreshSecuritySetEvent refreshSecuritySetEvent = new RefreshSecuritySetEvent("type_abkey_bluetooth_close");
        EventBusUtils.sendEvent(refreshSecuritySetEvent);
    }


    public boolean isBindAKey() {
        // True for any binding ID containing "akey.", whatever the key type.
        return isBindAKeyTypeSame(null);
    }

    public boolean isBindAKeyAndSecurityPhone() {
        // Needs a logged-in user, because getSecurityPhone is called on it before any check. True
        // only with a key binding and a non-blank security phone.
        User user = ContacterManager.getInstance().getUserMe();
        String securityPhone = user.getSecurityPhone();
        if (isBindAKeyTypeSame(null, user) && (securityPhone != null && !securityPhone.trim().isEmpty())) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isWorking() {
        AKey workingAKey = getWorkingAKey();
        if (workingAKey != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Unbinds the working key with the default passcode and swallows all key exceptions as false.
     * With no working key it returns true, so an empty state counts as already unbound;
     * forceUnbindABKey relies on that result.
     */
    public synchronized boolean forcedUnbind() {
        String passCode = "";
        boolean ret = false;
        String name = "";


        passCode = StringUtil.getDefaultPasscode();

        name = getAkeyShieldName();
        if (getWorkingAKey() != null) {
            try {
                ret = getWorkingAKey().binding(AKey.ACCESS_OPER_UNBINDING, name, passCode, null);
            } catch (ASKeyWrapper.AVObjectNullList e) {
                e.printStackTrace();
            } catch (ASKeyWrapper.AVOSConnectionError e) {
                e.printStackTrace();
            } catch (ConnectionDisconnectedException e) {
                e.printStackTrace();
            }
            Log.i(TAG, "AKey API: forcedUnbind " + ret);
        } else {
            Log.i(TAG, "working akey null");
            ret = true;
        }
        return ret;
    }

    public String getOpenTheSecMode() {
        // Always the "switch on" mode string, which isSecurity recognises.
        return MODE_RUNNING_LICENSE_SWITCH_ON;
    }

    /**
     * Binds aKey as the user's key and returns a BindAKeyTask status. The software serial, binding
     * ID and new key pair are set locally and uploaded first. A failed upload undoes the local
     * fields and gives FAILURE_NETWORK. Otherwise the device binding is tried, and a failure
     * undoes the fields and uploads again. The private-key write and the binding act on the
     * working key, not on aKey, so aKey must already be working, as forceUnbindABKey arranges.
     */
    public int otherKeyBind(AKey aKey, Context context) throws NoWorkingAKey {
        boolean ret;
        int resultStatue;
        if ("akey.sw".equals(aKey.getType())) {
            ((ASKey) (aKey)).generateSN(ContacterManager.getInstance().getUserMe().getName());
            Log.i(TAG, "generateSN");
        }
        ContacterManager.getInstance().getUserMe().setBindingID(aKey.getName());
        Log.w(TAG, "binding id:" + aKey.getName());
        ContacterManager.getInstance().getUserMe().setPasscodeSwitch(false);
        //生成公钥密钥
        RSAKey rsaKey = AKeyManager.getInstance().initKey();
        if (rsaKey != null) {
            ContacterManager.getInstance().getUserMe().setPublicKey(rsaKey.getPublicKey());//设置自己的公钥
            AKeyManager.getInstance().saveMyIdAndPrivateKey(rsaKey.getN(), rsaKey.getD());
        }

        //保存bindingid公钥密钥到服务器
        ret = updateUserAkeyRelatedInfo(0);
        if (!ret) {
            getInstance().setWorkingAKey(null);
            //设置bindingid为空
            ContacterManager.getInstance().getUserMe().setBindingID("");
            if ("akey.sw".equals(aKey.getType())) {
                aKey.setSerialNumber("");
            }
            resultStatue = BindAKeyTask.FAILURE_NETWORK;
        } else {//尝试绑定密钥
            // This is the result unless the binding succeeds or a disconnection changes it to
            // FAILURE_CONNECTION_EXCEPTION.
            resultStatue = BindAKeyTask.FAILURE_OTHER_BINDING;
            try {
                ret = AKeyManager.getInstance().binding(aKey.getName(), StringUtil.getDefaultPasscode());
            } catch (ConnectionDisconnectedException e) {
                e.printStackTrace();
                ret = false;
                resultStatue = BindAKeyTask.FAILURE_CONNECTION_EXCEPTION;
            }
            if (ret == false) {
                getInstance().setWorkingAKey(null);
                //设置bindingid为空
                ContacterManager.getInstance().getUserMe().setBindingID("");
                if ("akey.sw".equals(aKey.getType())) {
                    aKey.setSerialNumber("");
                }
                // After a failed binding the blank binding ID is uploaded as well, so the server
                // no longer holds the ID sent before the attempt.
                updateUserAkeyRelatedInfo(0);
            } else {
                ContacterManager.getInstance().setUserMe(ContacterManager.getInstance().getUserMe());
                EventBusUtils.sendEvent(new PresenceEvent("update.info"));
                AKeyManager.getInstance().openSecMode(context);
                resultStatue = BindAKeyTask.SUCCESSFUL;
            }
        }
        return resultStatue;
    }

    public synchronized boolean forcedModifyPasscode(String newPatternPasscode) {
        // Sets a new passcode with ACCESS_OPER_FORCED_UPDATE, without the old passcode. It returns
        // false when no key is working and logs all key exceptions as false.
        boolean ret = false;
        String name = getAkeyShieldName();

        if (getWorkingAKey() != null) {
            try {
                ret = getWorkingAKey().binding(AKey.ACCESS_OPER_FORCED_UPDATE, name, null, newPatternPasscode);
            } catch (ASKeyWrapper.AVObjectNullList e) {
                e.printStackTrace();
            } catch (ASKeyWrapper.AVOSConnectionError e) {
                e.printStackTrace();
            } catch (ConnectionDisconnectedException e) {
                e.printStackTrace();
            }

            Log.i(TAG, "AKey API: forcedUpdate " + ret);
        } else {
            Log.i(TAG, "working akey null");
            ret = false;
        }
        return ret;
    }

    /**
     * Thrown by modifyPasscode when no key is working.
     */
    public static class NoOfficeException extends Exception {
        public NoOfficeException() {
            super("akey no office!");
        }
    }

    public static boolean isBindIdWithEmpty(String secondBindId, String bindid) {
        // True only when both IDs are null or empty; one non-empty ID makes it false.
        boolean isSecondEmpty = false;
        boolean isFirstEmpty = false;
        if (secondBindId == null || secondBindId.isEmpty()) {
            isSecondEmpty = true;
        }
        if (bindid == null || bindid.isEmpty()) {
            isFirstEmpty = true;
        }
        return isSecondEmpty && isFirstEmpty;
    }

    public static void showSecModeSwitch(View view) {
        showSecModeSwitch(view, true);
    }

    public static void showSecModeSwitch(View view, boolean isShow) {
        // The view is hidden when the caller asks for it or when the configuration hides the
        // security-mode switch; otherwise it is visible.
        if (!isShow || AppConfigManager.getInstance().isSecModeSwitchHide()) {
            view.setVisibility(View.GONE);
        } else {
            view.setVisibility(View.VISIBLE);
        }
    }

    public static boolean updateUserAkeyRelatedInfo(int unbindType) {
        // Chooses which user fields to upload: 0 sends binding ID, public key and passcode; 1
        // sends binding ID and passcode; 2 sends passcode; 3 sends binding ID. Any other value
        // still sends a request with an empty list. Success means only a non-null response.
        List<Integer> updateList = new ArrayList<Integer>();
        switch (unbindType) {
            case 0:
                updateList.add(UpdateMyInfoEvent.UPDATE_BINDID);
                updateList.add(UpdateMyInfoEvent.UPDATE_PUBLICKEY);
                updateList.add(UpdateMyInfoEvent.UPDATE_PASSCODE);
                break;
            case UNBIND_AKEY_TYPE_1:
                updateList.add(UpdateMyInfoEvent.UPDATE_BINDID);
                updateList.add(UpdateMyInfoEvent.UPDATE_PASSCODE);
                break;
            case 2:
                updateList.add(UpdateMyInfoEvent.UPDATE_PASSCODE);
                break;
            case 3:
                updateList.add(UpdateMyInfoEvent.UPDATE_BINDID);
                break;
            default:
                break;
        }
        Akeychat.UserPublicSetResponse userPublicSetResponse = ContacterManager.getInstance().updateUserPublicInfo(ContacterManager.getInstance().getUserMe(), updateList, null);
        return (userPublicSetResponse != null) ? true : false;
    }

    public static boolean isSecurity() {
        // Security mode counts as on only when the stored mode equals
        // MODE_RUNNING_LICENSE_SWITCH_ON; MODE_STOP or any other value is off.
        String secMode = AKeyManager.getInstance().getSecMode();
        if ((MODE_RUNNING_LICENSE_SWITCH_ON.equals(secMode) || MODE_RUNNING_LICENSE_SWITCH_ON.equals(secMode))) {
            return true;
        }
        return false;
    }

    public boolean forceUnbindABKey(boolean isClickUnbind) {
        // When the user asked to unbind, the device unbind must succeed first, and the Bluetooth
        // key is then closed. In every path that passes, the Bluetooth lock switch is closed and
        // the default software key becomes the working key. That key, created if missing, is then
        // bound through otherKeyBind. The result is true whenever the unbind step passed, whatever
        // otherKeyBind reports.
        boolean isSuccess;
        boolean isForceUnbind = true;
        if (isClickUnbind) {
            isForceUnbind = AKeyManager.getInstance().forcedUnbind();
        }
        if (isForceUnbind) {
            if (isClickUnbind) {
                AKeyManager.getInstance().closeABKey();
            }
            AppConfigManager.getInstance().closeABKeyLockSwitch();
            AKey aKey = AKeyManager.getInstance().getAKey("askey_dafault_path");
            if (aKey == null) {
                aKey = AKeyManager.getInstance().addDefaultASKey(false);
            }
            AKeyManager.getInstance().setWorkingAKey(aKey);
            try {
                AKeyManager.getInstance().otherKeyBind(aKey, ApplicationContext.get());
            } catch (NoWorkingAKey noWorkingAKey) {
                noWorkingAKey.printStackTrace();
            }
            isSuccess = true;
        } else {
            isSuccess = false;
        }
        return isSuccess;
    }

    public String getAkeyShieldName() {
        // The name used in every device binding call and server IQ, derived from the configured
        // user name by StringUtil.getJidByName.
        String userName = AppConfigManager.getInstance().getUsername();
        return StringUtil.getJidByName(userName);
    }

    public String getBindedAkeyType() {
        // Checks the binding ID for type substrings in the order Bluetooth, software, TF, USB. An
        // ID containing '@' is reported as TF because that test comes first. No user, no ID or no
        // match gives null.
        User user = ContacterManager.getInstance().getUserMe();
        String bindid = null;
        if (user != null) {
            bindid = user.getBindingID();
        }
        if (bindid != null) {
            if (bindid.contains("akey.bt")) {
                return "akey.bt";
            } else if (bindid.contains("akey.sw")) {
                return "akey.sw";
            } else if (bindid.contains("akey.tf") || bindid.contains("@")) {
                return "akey.tf";
            } else if (bindid.contains("akey.usb") || bindid.contains("@")) {
                return "akey.usb";
            }
        }
        return null;
    }

    public void bingdingAkeyWhenSignUp() {
        // Sign-up setup. The default software key is made sure to exist, made the working key and
        // given a serial number from the configured user name; its name becomes the binding ID. A
        // new key pair is generated and the private part written to the key. The passcode switch
        // is on only when a passcode was configured; otherwise the default passcode from resources
        // is stored and the switch turned off. Only the in-memory user is updated, and the key is
        // marked attached.
        User sender = ContacterManager.getInstance().getUserMe();
        String passcode = AppConfigManager.getInstance().getPasscode();
        boolean isUseDefultCode;
        if (passcode == null || passcode.isEmpty()) {
            isUseDefultCode = true;
        } else {
            isUseDefultCode = false;
        }
        AKeyManager.getInstance().checkDefaultASKey(true);
        // checkDefaultASKey must leave the default key in the map, since it is cast to ASKey and
        // used with no null check.
        AKey aKey = AKeyManager.getInstance().getAKey("askey_dafault_path");
        AKeyManager.getInstance().setWorkingAKey(aKey);
        ((ASKey) aKey).generateSN(AppConfigManager.getInstance().getUsername());
        sender.setBindingID(aKey.getName());
        Log.w(TAG, "binding id:" + aKey.getName());
        RSAKey rsaKey = AKeyManager.getInstance().initKey();
        if (rsaKey != null) {
            sender.setPublicKey(rsaKey.getPublicKey());//设置自己的公钥
            try {
                AKeyManager.getInstance().saveMyIdAndPrivateKey(rsaKey.getN(), rsaKey.getD());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (isUseDefultCode) {
            sender.setPasscodeSwitch(false);
            passcode = StringUtil.getStringFromResource(R.string.default_passcode);
            AppConfigManager.getInstance().setPasscode(passcode);
        } else {
            sender.setPasscodeSwitch(true);
        }
        ContacterManager.getInstance().updateUserMeInRam(sender);
        aKey.setStatus("attached");
    }

    /*
     * for akeychat
     *
     */
    public static int appLockModeTransform(Akeychat.AppLockType lockMode) {
        // Turns the protocol lock type into the integer lock mode used by startNowLock: ABKEY_LOCK
        // 0, PATTERN_LOCK 1, TOUCH_ID_LOCK 2, CLOSE_LOCK 3. null and any other value also give 3.
        int ret = 3;
        if (Akeychat.AppLockType.ABKEY_LOCK == lockMode) {
            ret = 0;
        } else if (Akeychat.AppLockType.PATTERN_LOCK == lockMode) {
            ret = 1;
        } else if (Akeychat.AppLockType.TOUCH_ID_LOCK == lockMode) {
            ret = 2;
        } else if (Akeychat.AppLockType.CLOSE_LOCK == lockMode) {
            ret = 3;
        }
        return ret;
    }

    public static Akeychat.AppLockType appLockModeTransform(int lockMode) {
        // Reverse mapping of the one above. Any integer outside 0-3 gives CLOSE_LOCK, like 3
        // itself.
        Akeychat.AppLockType ret = Akeychat.AppLockType.CLOSE_LOCK;
        if (lockMode == 0) {
            ret = Akeychat.AppLockType.ABKEY_LOCK;
        } else if (lockMode == 1) {
            ret = Akeychat.AppLockType.PATTERN_LOCK;
        } else if (lockMode == 2) {
            ret = Akeychat.AppLockType.TOUCH_ID_LOCK;
        } else if (lockMode == 3) {
            ret = Akeychat.AppLockType.CLOSE_LOCK;
        }
        return ret;
    }

}
