/*
 * Models one Bluetooth LE access key, found by a timed scan. File and message encryption go
 * through the ASKeyWrapper singleton, which opens a device handle for each operation and closes it
 * afterwards. The key's MCU holds a 64-byte bind record: a 32-byte name hash followed by a 32-byte
 * PIN hash, each right-aligned with leading zeros. binding() reads, checks and rewrites that
 * record to bind, activate, change the PIN, unbind or match a user. The instance keeps the serial
 * number, the scan signal strength and a flag set by bindingBeforeInit once the link is open,
 * authenticated and the device info has been read.
 */
package com.view.asim.model;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.ISI.ISISD.SDCObj;
import com.view.asim.R;
import com.view.asim.abkey.intfce.ScanCallback;
import com.view.asim.abkey.manager.BleProtocolStack;
import com.view.asim.abkey.model.BaseABKey;
import com.view.asim.abkey.model.ConnectionDisconnectedException;
import com.view.asim.abkey.model.ResponseFrame;
import com.view.asim.abkey.pack.KeyPackage;
import com.view.asim.abkey.security.MD5;
import com.view.asim.abkey.utils.TypeConversionUtil;
import com.view.asim.activity.settings.ABKeySettingActivity;
import com.view.asim.dbg.Log;
import com.view.asim.manager.ContacterManager;
import com.view.asim.utils.StringUtil;
import com.view.askey.api.ASKeyWrapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

@SuppressLint("NewApi")
public class ABKey extends BaseABKey implements Comparable<ABKey> {
    /**
     * Default scan window in milliseconds; the one-argument scanDevice blocks its caller for this
     * long.
     */
    private static final long SCANBLEDEVICE_TIME_MS = 4500;

    /**
     * Prefix of the advertised name; a key advertises this prefix followed by its MAC address with
     * the colons removed, in upper case.
     */
    public static final String ABKEY_SCAN_NAEM = "ABKEY";
    private static final String TAG = "ABKey";
    /**
     * 64 zero bytes, the same size as the 32 + 32 byte bind record, written by unbind() to clear
     * it.
     */
    private static final byte[] UNBIND_INFO = new byte[64];
    /**
     * Width of each half of the bind record; the name hash fills bytes 0 to 31 and the PIN hash
     * fills bytes 32 to 63.
     */
    private static final int BINDINFO_NAMEBYTE_LEN = 32;
    private static final int BINDINFO_PINBYTE_LEN = 32;

    // used for BLE transfer data
    private static final int ABKEY_DATA_MTU = 512;
    /**
     * Plain-text chunk size for fileEncrypt, and the divisor in getBindInfoBlockId.
     */
    private static final int ABKEY_DATA_BLOCK_LEN = 512;
    private static final int ABKEY_IV_LEN = 16;

    /**
     * Crypto and key-storage wrapper used by the file, message and ID-key methods; each data
     * operation opens and closes its own device handle on it.
     */
    private final ASKeyWrapper asKeyWrapper = ASKeyWrapper.getInstance();
    /**
     * Builds the connect, read, write, disconnect and serial-number command frames and parses
     * their replies for the passthrough path.
     */
    private final SDCObj sdif = SDCObj.getInstance();
    /**
     * Device serial number; it stays null until initSN succeeds, and isSNEmpty tests for that
     * null.
     */
    private byte[] sn;
    /**
     * Signal strength recorded during a scan; compareTo orders keys by it.
     */
    private int rssi;
    /**
     * Set by bindingBeforeInit, cleared by a successful unbind and by disconnectABKey.
     */
    private boolean isBindedInit = false; // whether sn is get before bind

    /**
     * A new key starts with the Bluetooth key type and detached status; path and rssi are filled
     * in later by scanDevice.
     */
    public ABKey() {
        this.type = "akey.bt";
        this.status = "detached";
    }

    /**
     * Appends the path, which is the BLE address for scanned keys, so two keys with the same base
     * name still get distinct names.
     */
    @Override
    public String getName() {
        return super.getName() + "_" + path;
    }

    @Override
    public int getDataMtuSize() {
        return ABKEY_DATA_MTU;
    }

    @Override
    public int getDataBlkSize() {
        return ABKEY_DATA_BLOCK_LEN;
    }

    @Override
    public byte[] getDeviceSN() {
        return sn;
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    @Override
    public boolean setId(byte[] id) {
        return asKeyWrapper.setId(id);
    }

    /**
     * Returns true whatever the wrapper does with the key; the same holds for setPrivateKey below.
     */
    @Override
    public boolean setPublicKey(byte[] publicKey) {
        asKeyWrapper.savePublicKey(publicKey);
        return true;
    }

    @Override
    public boolean setPrivateKey(byte[] privateKey) {
            asKeyWrapper.savePrivateKey(privateKey);
        return true;
    }

    /**
     * Streams the plain file through the key in 512-byte chunks and writes each encrypted chunk to
     * the output file, using one device handle for the whole file. It returns false if either file
     * can't be opened or closing fails. An IOException while reading or writing is logged only, so
     * the method can still return true with a partly written output.
     */
    @Override
    public boolean fileEncrypt(String plain, String encr) {
        Log.i(TAG, "fileEncrypt plain file = " + plain + ", encr file = " + encr
                + " by thread " + Thread.currentThread().getId());
        File plainFile = new File(plain);
        File encrFile = new File(encr);
        FileInputStream fileIs;
        FileOutputStream fileOs;
        try {
            fileIs = new FileInputStream(plainFile);
            fileOs = new FileOutputStream(encrFile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        }
        // Every chunk except the last is a full 512 bytes; the last one is trimmed to readLen so
        // that stale bytes left over from the previous read are not encrypted.
        byte[] buff = new byte[ABKEY_DATA_BLOCK_LEN];
        long plainLen = plainFile.length();
        long encryptLen = 0;
        int dev = asKeyWrapper.connectDev();
        int readLen;
        try {
            while ((readLen = fileIs.read(buff)) != -1) {
                byte[] encryptData = asKeyWrapper.EncryptData(dev,
                        readLen < buff.length ? Arrays.copyOf(buff, readLen) : buff);
                fileOs.write(encryptData, 0, encryptData.length);
                encryptLen += encryptData.length;
                Log.i(TAG, "plain block len = " + readLen + ", encr block len = " + encryptData.length);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The device handle is released in the finally block, so it is closed even when the
            // loop throws.
            asKeyWrapper.disconnectDev(dev);
            try {
                fileIs.close();
                fileOs.flush();
                fileOs.close();
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }
        Log.i(TAG, "file Encrypt: src len = " + plainLen + ", tgt len = " + encryptLen);
        return true;
    }

    /**
     * Mirrors fileEncrypt. The encrypted file is read in 528-byte chunks and each chunk is
     * decrypted on its own, so the file must be made of whole encrypted blocks of that size plus
     * one shorter final block.
     */
    @Override
    public boolean fileDecrypt(String encr, String plain) {
        Log.i(TAG, "Decrypt encr file = " + encr + ", plain file = " + plain
                + " by thread " + Thread.currentThread().getId());
        File plainFile = new File(plain);
        File encrFile = new File(encr);
        FileInputStream fileIs;
        FileOutputStream fileOs;
        try {
            fileIs = new FileInputStream(encrFile);
            fileOs = new FileOutputStream(plainFile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        }
        long encryptLen = encrFile.length();
        // an encrypted block is larger than the plain block
        int mtu = 528;
        byte[] buff = new byte[mtu];
        long plainLen = 0;
        // Ceiling division; for example, an 1100-byte file gives 1100 / 528 = 2 with 44 bytes left
        // over, so blockNum becomes 3.
        int blockNum = (int) encryptLen / mtu;
        if (encryptLen % mtu > 0) {
            blockNum++;
        }
        int block = 0;
        int dev = asKeyWrapper.connectDev();
        int readLen;
        try {
            while ((readLen = fileIs.read(buff)) != -1) {
                byte[] decryptData = asKeyWrapper.DecryptData(dev,
                        readLen < buff.length ? Arrays.copyOf(buff, readLen) : buff);
                block++;
                fileOs.write(decryptData, 0, decryptData.length);
                plainLen += decryptData.length;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            asKeyWrapper.disconnectDev(dev);
            try {
                fileIs.close();
                fileOs.flush();
                fileOs.close();
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }
        Log.i(TAG, "file Decrypt: src len = " + encryptLen + ", tgt len = " + plainLen);
        return true;
    }

    /**
     * The three formats akey.tf, akey.bt and akey.sw use the wrapper's standard ID-key generator;
     * any other format string uses the AUKey generator. fmt must be non-null, since equals is
     * called on it.
     */
    @Override
    public byte[] generateIdKey(String fmt) {

        byte[] idKey;
        if (fmt.equals("akey.tf") ||
                fmt.equals("akey.bt") ||
                fmt.equals("akey.sw")) {
            idKey = asKeyWrapper.generateIDKey();
        } else {
            idKey = asKeyWrapper.generateIDKeyForAUKey();
        }
        Log.i(TAG, "IDKey generated");

        return idKey;
    }

    /**
     * The three akey formats store the key exactly as given. For any other format, idKey must hold
     * at least 256 bytes. The first 128 bytes are taken as the public half and the next 128 as the
     * private half, each half is byte-reversed, and the two are rejoined in the same order before
     * being stored.
     */
    @Override
    public boolean storeIdKey(String fmt, byte[] idKey) {
        if (fmt.equals("akey.tf") ||
                fmt.equals("akey.bt") ||
                fmt.equals("akey.sw")) {
            asKeyWrapper.storeIDKey(idKey);
        } else {
            byte[] pubKey = new byte[128];
            System.arraycopy(idKey, 0, pubKey, 0, pubKey.length);
            byte[] priKey = new byte[128];
            System.arraycopy(idKey, pubKey.length, priKey, 0, priKey.length);

            // Reversal is done per half; for example, byte 0 of the public half becomes byte 127
            // of the public half, and the private half stays in bytes 128 to 255.
            byte[] pubKey_re = StringUtil.revertByteArray(pubKey);
            byte[] priKey_re = StringUtil.revertByteArray(priKey);
            byte[] newIDKey = new byte[256];
            System.arraycopy(pubKey_re, 0, newIDKey, 0, pubKey_re.length);
            System.arraycopy(priKey_re, 0, newIDKey, pubKey_re.length, priKey_re.length);
            asKeyWrapper.storeIDKeyForAUKey(newIDKey);
        }
        return true;
    }

    /**
     * Encrypts one buffer in a single wrapper call, with its own connect and disconnect, and logs
     * the output as printable bytes. content must be non-null, since its length is logged first.
     */
    @Override
    public byte[] messageEncrypt(byte[] content) {
        System.out.println("src plain data(" + content.length + ")");
        int dev = asKeyWrapper.connectDev();
        byte[] encr = asKeyWrapper.EncryptData(dev, content);
        asKeyWrapper.disconnectDev(dev);

        System.out.println("tgt encrypted data(" + encr.length + "): \r\n" + StringUtil.printableBytes(
                encr));
        return encr;
    }

    /**
     * The reverse of messageEncrypt: one connect, decrypt and disconnect. Only the encrypted input
     * is dumped to the log; the plain output is logged by length alone.
     */
    @Override
    public byte[] messageDecrypt(byte[] content) {
        System.out.println("src encrypted data(" + content.length + "): \r\n" + StringUtil.printableBytes(
                content));
        int dev = asKeyWrapper.connectDev();
        byte[] plain = asKeyWrapper.DecryptData(dev, content);
        asKeyWrapper.disconnectDev(dev);

        System.out.println("tgt plain data(" + plain.length + ")");
        return plain;
    }

    /**
     * Returns null for every input.
     */
    @Override
    public byte[] challenge(byte[] content) {
        return null;
    }

    /**
     * Scans for the default 4500 ms window.
     */
    public static synchronized void scanDevice(final onABKeyScan scan) {
        scanDevice(scan, SCANBLEDEVICE_TIME_MS);
    }

    /**
     * Blocks the calling thread for scanTime ms while the BLE stack scans, then stops the scan.
     * The callback receives a new ABKey for each matching advertisement it gets, so the same
     * device can be reported more than once. Because the method is static synchronized, concurrent
     * callers wait for each other's whole scan window.
     */
    public static synchronized void scanDevice(final onABKeyScan scan, long scanTime) {
        BleProtocolStack.getInstance().startScan(new ScanCallback() {
            @Override
            public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                String address = device.getAddress();
                // Devices that advertise no name are skipped.
                if (device.getName() == null) {
                } else {
                    ABKey abKey = new ABKey();
                    abKey.setPath(address);
                    abKey.setRssi(rssi);
                    // A device is reported only if its advertised name equals ABKEY followed by
                    // the twelve hex digits of its own address. scan may be null; the device is
                    // then matched but not reported.
                    String scanName = ABKey.ABKEY_SCAN_NAEM + address.replace(":", "").toUpperCase();
                    if (scanName.equals(device.getName()) && scan != null) {
                        scan.onScan(abKey);
                    }
                }
            }
        });
        // If the sleep is interrupted, the exception is logged and the scan is stopped at once.
        try {
            Thread.sleep(scanTime);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        BleProtocolStack.getInstance().stopScan();
    }

    /**
     * A single unit of work that atkeyWork runs inside one connect and disconnect session.
     */
    private abstract static class ATKeyWork {
        public abstract boolean work() throws ConnectionDisconnectedException;
    }

    /**
     * Runs connect, then work, then disconnect, and returns false at the first step that fails. A
     * failed work() therefore skips the disconnect command. ConnectionDisconnectedException from
     * any step propagates to the caller.
     */
    private boolean atkeyWork(ATKeyWork atkeyWork) throws ConnectionDisconnectedException {
        if (!connect()) {
            Log.d(TAG, "connect error!");
            return false;
        }
        if (!atkeyWork.work()) {
            Log.d(TAG, "work error!");
            return false;
        }
        if (!disconnect()) {
            Log.d(TAG, "disconnect error!");
            return false;
        }
        return true;
    }

    /**
     * Sends the native connect command through the passthrough channel with tag 0. It succeeds
     * only when the reply frame has results, carries data, and the native parser returns code 0. A
     * NotAccessException yields false.
     */
    public boolean connect() throws ConnectionDisconnectedException {
        boolean result = false;
        final byte[] cmd = sdif.NativeGenConnectCmd();
        try {
            ResponseFrame responseFrame = sendPassthroughCommand(cmd, (byte) 0);
            if (!isResponseFrameEmpty(responseFrame)) {
                byte[] response = responseFrame.getResponseData();
                if (response != null) {
                    int code = sdif.NativeParseConnectCmdResult(response);
                    if (code == 0) {
                        result = true;
                    }
                }
            }
            return result;
        } catch (NotAccessException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Sends the native disconnect command with tag 0x21. Success means only that a frame with
     * results came back; its payload is not parsed. If a NotAccessException occurs, the frame
     * stays null, so the result is false.
     */
    public boolean disconnect() throws ConnectionDisconnectedException {
        ResponseFrame responseFrame = null;
        try {
            responseFrame = sendPassthroughCommand(sdif.NativeGenDisconnectCmd(), (byte) 0x21);
        } catch (NotAccessException e) {
            e.printStackTrace();
        }
        return !isResponseFrameEmpty(responseFrame);
    }

    /**
     * Sends a 64-byte read command with tag 0x40 and discards the reply.
     */
    public void testTF() throws ConnectionDisconnectedException {
        try {
            sendPassthroughCommand(sdif.NativeGenReadDataCmd(64), (byte) 0x40);
        } catch (NotAccessException e) {
            e.printStackTrace();
        }
    }


    /**
     * Binds through the MCU block. It reads the current 64-byte record and, if the record is not
     * all zeros, compares the stored name hash with the hash of uid. A different user is refused,
     * while the same user may rebind, which overwrites the PIN hash. The new record is then
     * written and the write status is returned.
     */
    private boolean bind2(byte[] uid, byte[] pwd) throws ConnectionDisconnectedException {
        byte blockId = getBindInfoBlockId();
        short len = (short) getByteArrayBindInfoSize();
        // The record must come back as at least 64 bytes, because parseBindInfo in the log line
        // below copies 64 bytes out of it.
        byte[] bindinfo = readMcuBindInfo(blockId, len);
        if (bindinfo == null) {
            Log.d(TAG, "bind2 response is null");
            return false;
        } else {
            Log.i(TAG, "bind info " + BindInfo.parseBindInfo(bindinfo).toString());
            BindInfo myBindInfo = null;
            try {
                myBindInfo = BindInfo.newBindInfo(uid, pwd);
            } catch (NoSuchAlgorithmException e1) {
                e1.printStackTrace();
                return false;
            }
            // Only a reply of exactly 64 zero bytes counts as unbound; any other reply goes
            // through the name check.
            if (!Arrays.equals(bindinfo, newByteArrayBindInfo())) {
                Log.d(TAG, "bind info not null!");
                // Skips the leading pad bytes so that only the hash bytes are compared; for
                // example, a 31-byte name hash is compared against stored bytes 1 to 31.
                byte[] myName = new byte[BINDINFO_NAMEBYTE_LEN - myBindInfo.getNameStandardLenPoor()];
                System.arraycopy(bindinfo, myBindInfo.getNameStandardLenPoor(), myName, 0, myName.length);

                byte[] myName2 = myBindInfo.nameToByteArray();
                if (!Arrays.equals(myName2, myName)) {
                    return false;
                }
            }
            // The record is written in full, so the name hash and the new PIN hash replace the
            // block together.
            final byte[] bindInfo = myBindInfo.toByteArray();
            Log.d(TAG, "bindInfo is " + StringUtil.getHexString(bindInfo));
            return (writeBindInfoToMcu(blockId, bindInfo) == true);
        }
    }

    /**
     * The passthrough variant of bind2, run inside a single atkeyWork session. It reads 64 bytes
     * with tag 0x40 and writes a new record with tag 0x30 only when all 64 bytes read are zero, so
     * it never rebinds a key that is already bound. It succeeds when the native write parser
     * returns 0.
     */
    private boolean bind(final byte[] uid, final byte[] pwd) throws ConnectionDisconnectedException {
        return atkeyWork(new ATKeyWork() {
            @Override
            public boolean work() throws ConnectionDisconnectedException {
                ResponseFrame responseFrame;
                try {
                    responseFrame = sendPassthroughCommand(sdif.NativeGenReadDataCmd(getByteArrayBindInfoSize()), (byte) 0x40);
                } catch (NotAccessException e) {
                    e.printStackTrace();
                    return false;
                }

                if (!isResponseFrameEmpty(responseFrame)) {
                    byte[] response = responseFrame.getResponseData();
                    if (response != null) {
                        response = sdif.NativeParseReadCmdResult(response, getByteArrayBindInfoSize());
                        if (response != null) {
                            byte[] myBindInfo = newByteArrayBindInfo();
                            System.arraycopy(response, 0, myBindInfo, 0, myBindInfo.length);
                            // The unbound state is a record of all zero bytes; any non-zero byte
                            // makes the method return false without writing.
                            if (Arrays.equals(myBindInfo, new byte[myBindInfo.length])) {
                                try {
                                    responseFrame = sendPassthroughCommand(sdif.NativeGenWriteDataCmd(BindInfo.newBindInfo(uid, pwd).toByteArray()), (byte) 0x30);
                                } catch (NotAccessException e) {
                                    e.printStackTrace();
                                } catch (NoSuchAlgorithmException e) {
                                    e.printStackTrace();
                                    return false;
                                }
                                if (!isResponseFrameEmpty(responseFrame)) {
                                    response = responseFrame.getResponseData();
                                    if (response != null) {
                                        int code = sdif.NativeParseWriteCmdResult(response, getByteArrayBindInfoSize());
                                        if (code == 0) {
                                            return true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                return false;
            }
        });
    }

    /**
     * Clears the binding by writing 64 zero bytes to the bind block, which is the state bind2
     * treats as unbound.
     */
    private boolean unbind2() throws ConnectionDisconnectedException {
        byte blockId = getBindInfoBlockId();
        return writeBindInfoToMcu(blockId, newByteArrayBindInfo());
    }

    /**
     * The passthrough variant of unbind2: writes the zero record with tag 0x30 inside one
     * atkeyWork session and succeeds on native write code 0.
     */
    private boolean unbind() throws ConnectionDisconnectedException {
        return atkeyWork(new ATKeyWork() {
            @Override
            public boolean work() throws ConnectionDisconnectedException {
                ResponseFrame responseFrame;
                try {
                    responseFrame = sendPassthroughCommand(sdif.NativeGenWriteDataCmd(UNBIND_INFO), (byte) 0x30);
                } catch (NotAccessException e) {
                    e.printStackTrace();
                    return false;
                }

                if (!isResponseFrameEmpty(responseFrame)) {
                    byte[] response = responseFrame.getResponseData();
                    if (response != null) {
                        int code = sdif.NativeParseWriteCmdResult(response, UNBIND_INFO.length);
                        if (code == 0) {
                            return true;
                        }
                    }
                }
                return false;
            }
        });
    }

    /**
     * Reads the MCU record and compares its name hash with the MD5 hash of uid. uid is the 64-byte
     * zero-padded buffer built in binding(), so the same user hashes the same way as in bind2.
     * Returns false when the block can't be read or MD5 is unavailable.
     */
    private boolean match2(byte[] uid) throws ConnectionDisconnectedException {
        byte blockId = getBindInfoBlockId();
        byte[] bindInfo;
        short len = (short) getByteArrayBindInfoSize();
        bindInfo = readMcuBindInfo(blockId, len);
        if (bindInfo != null) {
            BindInfo info = BindInfo.parseBindInfo(bindInfo);
            String myNameHash = null;
            try {
                // parseBindInfo keeps all 32 name bytes, including any leading zero padding, so
                // the locally computed hash has to be padded the same way before the strings are
                // compared.
                myNameHash = MD5.MD5Hash(uid);
                Log.e(TAG, "info is " + info.nameHash + "  byte array" + info.nameToByteArray());
                Log.e(TAG, "my info is " + myNameHash);
                //if nameHash len < 32, we should make pre-zero
                byte[] normHash = myNameHash.getBytes();
                // Left-pads with zero bytes to match the layout written by BindInfo.toByteArray;
                // for example, a 31-byte hash becomes one zero byte followed by the 31 hash bytes.
                if (normHash.length < BINDINFO_NAMEBYTE_LEN) {
                    byte[] pre0norm = new byte[BINDINFO_NAMEBYTE_LEN];
                    int norm_len = normHash.length;
                    int start_index1 = BINDINFO_NAMEBYTE_LEN - norm_len;
                    System.arraycopy(normHash, 0, pre0norm, start_index1, norm_len);
                    return info.nameHash.equals(new String(pre0norm));
                } else {
                    return info.nameHash.equals(myNameHash);
                }
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
                return false;
            }
        }
        return false;
    }

    /**
     * The passthrough variant of match2. It reads 64 bytes and compares the stored name hash with
     * the unpadded MD5 of uid, so it matches only when the stored hash fills all 32 bytes.
     */
    private boolean match(final byte[] uid) throws ConnectionDisconnectedException {
        return atkeyWork(new ATKeyWork() {
            @Override
            public boolean work() throws ConnectionDisconnectedException {
                ResponseFrame responseFrame = null;
                try {
                    responseFrame = sendPassthroughCommand(sdif.NativeGenReadDataCmd(64), (byte) 0x40);
                } catch (NotAccessException e) {
                    e.printStackTrace();
                }
                if (!isResponseFrameEmpty(responseFrame)) {
                    byte[] response = responseFrame.getResponseData();
                    if (response != null) {
                        response = sdif.NativeParseReadCmdResult(response, 64);
                        if (response != null) {
                            BindInfo info = BindInfo.parseBindInfo(response);
                            try {
                                return info.nameHash.equals(MD5.MD5Hash(uid));
                            } catch (NoSuchAlgorithmException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                return false;
            }
        });
    }

    /**
     * Changes the stored PIN hash through the MCU block while keeping the name hash. When pwd is
     * non-null, it must hash to the stored PIN hash. When pwd is null, as in a forced update, the
     * old PIN is not checked. Returns false when the block can't be read, the old PIN differs or
     * MD5 is unavailable.
     */
    private boolean update2(byte[] pwd, byte[] newpwd) throws ConnectionDisconnectedException {
        byte blockId = getBindInfoBlockId();
        short len = (short) getByteArrayBindInfoSize();
        byte[] bindInfo = readMcuBindInfo(blockId, len);
        if (bindInfo != null) {
            BindInfo info = BindInfo.parseBindInfo(bindInfo);
            try {
                // An all-zero PIN area parses as the text NULL, which no MD5 hash equals, so a key
                // without a PIN can only be updated with pwd set to null.
                if (pwd != null && !info.pinHash.equals(MD5.MD5Hash(pwd))) {
                    return false;
                }
                info.pinHash = MD5.MD5Hash(newpwd);
            } catch (NoSuchAlgorithmException e1) {
                e1.printStackTrace();
                return false;
            }

            writeBindInfoToMcu(blockId, info.toByteArray());
            return true;
        }
        return false;

    }

    /**
     * The passthrough variant of update2: one atkeyWork session that reads with tag 0x40, checks
     * the old PIN the same way, writes the updated record with tag 0x30, and succeeds on native
     * write code 0.
     */
    private boolean update(final byte[] pwd, final byte[] newpwd) throws ConnectionDisconnectedException {
        return atkeyWork(new ATKeyWork() {
            @Override
            public boolean work() throws ConnectionDisconnectedException {
                ResponseFrame responseFrame = null;
                try {
                    responseFrame = sendPassthroughCommand(sdif.NativeGenReadDataCmd(getByteArrayBindInfoSize()), (byte) 0x40);
                } catch (NotAccessException e) {
                    e.printStackTrace();
                }
                if (!isResponseFrameEmpty(responseFrame)) {
                    byte[] response = responseFrame.getResponseData();
                    if (response != null) {
                        response = sdif.NativeParseReadCmdResult(response, getByteArrayBindInfoSize());
                        if (response != null) {
                            BindInfo info = BindInfo.parseBindInfo(response);
                            try {
                                if (pwd != null && !info.pinHash.equals(MD5.MD5Hash(pwd))) {
                                    return false;
                                }
                                info.pinHash = MD5.MD5Hash(newpwd);
                            } catch (NoSuchAlgorithmException e1) {
                                e1.printStackTrace();
                                return false;
                            }
                            try {
                                responseFrame = sendPassthroughCommand(sdif.NativeGenWriteDataCmd(info.toByteArray()), (byte) 0x30);
                            } catch (NotAccessException e) {
                                e.printStackTrace();
                            }
                            if (!isResponseFrameEmpty(responseFrame)) {
                                response = responseFrame.getResponseData();
                                if (response != null) {
                                    int code = sdif.NativeParseWriteCmdResult(response, getByteArrayBindInfoSize());
                                    if (code == 0) {
                                        return true;
                                    }
                                }
                            }
                        }
                    }
                }
                return false;
            }
        });
    }

    /**
     * Checks a PIN against the MCU record. A record whose PIN area is all zeros parses as NULL and
     * accepts any pwd. Otherwise the MD5 of pwd must equal the stored PIN hash. An unreadable
     * block gives false.
     */
    private boolean activate2(byte[] pwd) throws ConnectionDisconnectedException {
        byte blockId = getBindInfoBlockId();
        short len = (short) getByteArrayBindInfoSize();
        byte[] bindInfo = readMcuBindInfo(blockId, len);
        if (bindInfo != null) {
            BindInfo info = BindInfo.parseBindInfo(bindInfo);
            try {
                //if pinhash is "NULL" , we pass.
                if (info.pinHash.equals("NULL")) {
                    Log.e(TAG, "pin hash is NULL, also pass.");
                    return true;
                } else {
                    Log.e(TAG, "abkey namehash " + info.nameHash);
                    Log.e(TAG, "abkey pinhash " + info.pinHash + ", my pinhash " + MD5.MD5Hash(pwd));
                    return info.pinHash.equals(MD5.MD5Hash(pwd));
                }

            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
                return false;
            }
        }
        return false;
    }

    /**
     * The passthrough variant of activate2. It has no exception for NULL: a key without a PIN
     * fails here, because the text NULL never equals an MD5 hash.
     */
    private boolean activate(final byte[] pwd) throws ConnectionDisconnectedException {
        return atkeyWork(new ATKeyWork() {
            @Override
            public boolean work() throws ConnectionDisconnectedException {
                ResponseFrame responseFrame = null;
                try {
                    responseFrame = sendPassthroughCommand(sdif.NativeGenReadDataCmd(getByteArrayBindInfoSize()), (byte) 0x40);
                } catch (NotAccessException e) {
                    e.printStackTrace();
                }
                if (!isResponseFrameEmpty(responseFrame)) {
                    byte[] response = responseFrame.getResponseData();
                    if (response != null) {
                        response = sdif.NativeParseReadCmdResult(response, getByteArrayBindInfoSize());
                        if (response != null) {
                            BindInfo info = BindInfo.parseBindInfo(response);
                            try {
                                return info.pinHash.equals(MD5.MD5Hash(pwd));
                            } catch (NoSuchAlgorithmException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                return false;
            }
        });
    }

    /**
     * Dispatches one binding operation. useByServer is a constant false, so each case runs its
     * MCU-block variant (bind2, activate2 and so on). password must be non-null for bind, activate
     * and update, and newPwd for both update cases, because getBytes is called on them. Unknown
     * types return false.
     */
    @Override
    public boolean binding(int type, String userId,
                           String password, String newPwd) throws ConnectionDisconnectedException {
        // A fixed 64-byte user buffer with the user ID at the start and zeros after it, so the
        // same ID always hashes to the same value. An ID longer than 64 bytes makes the arraycopy
        // throw.
        byte[] uid = new byte[BINDINFO_NAMEBYTE_LEN * 2];
        byte[] userId_bytes = userId.getBytes();
        System.arraycopy(userId_bytes, 0, uid, 0, userId_bytes.length);
        // the bind info is always kept in the MCU block
        boolean useByServer = false;
        switch (type) {
            case ACCESS_OPER_BINDING: // bind
                boolean bindRet = false;

                if (useByServer) {
                    bindRet = bind(uid, password.getBytes());
                } else {
                    bindRet = bind2(uid, password.getBytes());
                }
                if (bindRet) {
                    // After a successful bind, the low-battery warning is set to 10; any failure
                    // there is logged and does not change the bind result.
                    bindingAfterInit();
                }

                return bindRet;
            case ACCESS_OPER_ACTIVATE: // activate
                if (useByServer) {
                    return activate(password.getBytes());
                } else {
                    return activate2(password.getBytes());
                }
            case ACCESS_OPER_UPDATE_BINDING: // update
                if (useByServer) {
                    return update(password.getBytes(), newPwd.getBytes());
                } else {
                    return update2(password.getBytes(), newPwd.getBytes());
                }
            // Normal and forced unbind run the same code; neither checks a password.
            case ACCESS_OPER_UNBINDING: // unbind
            case ACCESS_OPER_FORCED_UNBIND: // unbind2
                boolean unbindRet = false;
                if (useByServer) {
                    unbindRet = unbind();
                } else {
                    unbindRet = unbind2();
                }
                // The init flag is cleared only when the record was actually erased.
                if (unbindRet) {
                    isBindedInit = false;
                }
                return unbindRet;
            case ACCESS_OPER_MATCH: // match
                if (useByServer) {
                    return match(uid);
                } else {
                    return match2(uid);
                }
            // A forced update passes null as the old password, so update2 skips the old-PIN check
            // and simply stores the hash of newPwd.
            case ACCESS_OPER_FORCED_UPDATE: // update ignore old password
                if (useByServer) {
                    return update(null, newPwd.getBytes());
                } else {
                    return update2(null, newPwd.getBytes());
                }
            default:
                return false;
        }
    }

    /**
     * Treats a missing frame, or one whose isResults is false, as no usable reply; callers then
     * fail the step.
     */
    private boolean isResponseFrameEmpty(ResponseFrame responseFrame) {
        if (responseFrame == null) {
            return true;
        }
        if (!responseFrame.isResults()) {
            return true;
        }
        return false;
    }

    @Override
    protected boolean isSNEmpty() {
        return this.sn == null;
    }

    /**
     * Opens a session, requests the serial number with tag 0x20, and stores it only if the session
     * also disconnects successfully and the parser returned non-null. sn therefore stays unchanged
     * on any failure. If the request fails, no disconnect is sent.
     */
    @Override
    protected boolean initSN() throws ConnectionDisconnectedException {
        if (connect()) {
            ResponseFrame responseFrame = null;
            try {
                responseFrame = sendPassthroughCommand(sdif.NativeGenGetDevSNCmd(), (byte) 0x20);
            } catch (NotAccessException e) {
                e.printStackTrace();
            }

            if (responseFrame != null && responseFrame.isResults()) {
                byte[] tempSN = sdif.NativeParseGetDevSNCmdResult(responseFrame.getResponseData());
                if (disconnect()) {
                    if (tempSN != null) {
                        this.sn = tempSN;
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * The path is the BLE address assigned by scanDevice, so it serves as the MAC address.
     */
    @Override
    protected String getMacAddress() {
        return getPath();
    }

    /**
     * The two hash strings of the 64-byte bind record. Each is stored right-aligned in its own
     * 32-byte half with leading zero bytes. An all-zero PIN half is represented by the text NULL.
     */
    private static class BindInfo {
        private String nameHash = "";
        private String pinHash = "";

        /**
         * response must hold at least 64 bytes. The name hash keeps all 32 raw bytes, including
         * leading zeros, which is why match2 pads before comparing. Only the PIN half is checked
         * for being all zeros.
         */
        public static BindInfo parseBindInfo(byte[] response) {
            BindInfo bindInfo = new BindInfo();
            byte[] name = new byte[BINDINFO_NAMEBYTE_LEN];
            byte[] pin = new byte[BINDINFO_PINBYTE_LEN];
            System.arraycopy(response, 0, name, 0, name.length);
            System.arraycopy(response, name.length, pin, 0, pin.length);
            bindInfo.nameHash = new String(name);
            int i = 0;
            while (i < BINDINFO_PINBYTE_LEN && pin[i] == 0) {
                i++;
            }
            if (i == BINDINFO_PINBYTE_LEN) {
                bindInfo.pinHash = "NULL";
            } else {
                bindInfo.pinHash = new String(pin);
            }
            return bindInfo;
        }

        public byte[] nameToByteArray() {
            return this.nameHash.getBytes();
        }

        public byte[] pinToByteArray() {
            return this.pinHash.getBytes();
        }

        /**
         * Packs the record into 64 bytes. Each hash string must be at most 32 bytes, and a shorter
         * one is right-aligned within its half.
         */
        public byte[] toByteArray() {
            byte[] bindInfo = new byte[getByteArrayBindInfoSize()];
            byte[] name = this.nameToByteArray();
            byte[] pin = this.pinToByteArray();
            Log.e(TAG, "namehash len " + name.length + ", pinhash len " + pin.length);
            //if nameHash len < 32, we should make pre-zero
            if (name.length < BINDINFO_NAMEBYTE_LEN) {
                int name_len = name.length;
                int start_index0 = BINDINFO_NAMEBYTE_LEN - name_len;
                System.arraycopy(name, 0, bindInfo, start_index0, name.length);
            } else {
                System.arraycopy(name, 0, bindInfo, 0, name.length);
            }

            //if pinHash len < 32, we should make pre-zero
            if (pin.length < BINDINFO_PINBYTE_LEN) {
                int pin_len = pin.length;
                // The PIN half starts at byte 32, so a 31-byte PIN hash is written at 32 - 31 + 32
                // = 33, leaving byte 32 as zero.
                int start_index1 = BINDINFO_PINBYTE_LEN - pin_len + BINDINFO_NAMEBYTE_LEN;
                System.arraycopy(pin, 0, bindInfo, start_index1, pin.length);
            } else {
                System.arraycopy(pin, 0, bindInfo, BINDINFO_NAMEBYTE_LEN, pin.length);
            }
            return bindInfo;
        }

        /**
         * Hashes the raw name and PIN bytes with MD5; NoSuchAlgorithmException from the hash is
         * passed on to the caller.
         */
        public static BindInfo newBindInfo(byte[] nameBytes, byte[] pinBytes) throws NoSuchAlgorithmException {
            BindInfo bindInfo = new BindInfo();
            bindInfo.nameHash = MD5.MD5Hash(nameBytes);
            bindInfo.pinHash = MD5.MD5Hash(pinBytes);
            return bindInfo;
        }

        @Override
        public String toString() {
            return "BindInfo [nameHash=" + nameHash + ", pinHash=" + pinHash + "]";
        }

        /**
         * The number of zero pad bytes in front of the name hash, which is 32 minus its byte
         * length and never below 0; for example, a 31-byte hash gives 1 and a 32-byte hash gives
         * 0.
         */
        private int getNameStandardLenPoor() {
            int poor = BINDINFO_NAMEBYTE_LEN - this.nameToByteArray().length;
            return poor < 0 ? 0 : poor;
        }
    }


    /**
     * Counts how many 512-byte blocks the record needs, starting from 1. With a 64-byte record,
     * (64 - 1) / 512 + 1 = 0 + 1 = 1, so block 1 is always used.
     */
    private static byte getBindInfoBlockId() {
        return (byte) ((getByteArrayBindInfoSize() - 1) / ABKEY_DATA_BLOCK_LEN + 1);
    }

    private static byte[] newByteArrayBindInfo() {
        return new byte[getByteArrayBindInfoSize()];
    }

    /**
     * Always 32 + 32 = 64 bytes.
     */
    private static int getByteArrayBindInfoSize() {
        return BINDINFO_NAMEBYTE_LEN + BINDINFO_PINBYTE_LEN;
    }

    /**
     * Reads dataSize bytes from the given MCU block, with the size sent as a two-byte array.
     * Returns null when access is refused, no frame comes back, or the frame reports no results;
     * otherwise it returns the raw response data unchecked.
     */
    public byte[] readMcuBindInfo(byte blockId, short dataSize) throws ConnectionDisconnectedException {
        ResponseFrame responseFrame;
        try {
            responseFrame = sendMcuReadWriteCommand(KeyPackage.ReadWriteMcuKeyRequestCodeColumns.READ, blockId, TypeConversionUtil.shortToByteArray(dataSize), null);
        } catch (NotAccessException e) {
            e.printStackTrace();
            return null;
        }

        if (responseFrame == null) {
            Log.d(TAG, "readMcuBindInfo responseFrame is null");
            return null;
        }
        if (responseFrame.isResults() == false) {
            Log.d(TAG, "readMcuBindInfo reqCod error");
            return null;
        }
        return responseFrame.getResponseData();
    }

    /**
     * Writes data to the given MCU block and reports the frame's result flag. A refused access or
     * a missing frame gives false.
     */
    public boolean writeBindInfoToMcu(byte blockId, byte[] data) throws ConnectionDisconnectedException {
        Log.i(TAG, "writeBindInfoToMcu");
        ResponseFrame responseFrame;
        try {
            responseFrame = sendMcuReadWriteCommand(KeyPackage.ReadWriteMcuKeyRequestCodeColumns.WRITE, blockId, null, data);
        } catch (NotAccessException e) {
            e.printStackTrace();
            return false;
        }

        if (responseFrame == null) {
            Log.d(TAG, "writeBindInfoToMcu responseFrame is null");
            return false;
        }

        return responseFrame.isResults();
    }

    /**
     * No setup is needed before a command; startCommand and stopCommand both return true.
     */
    @Override
    public boolean startCommand() {
        return true;
    }

    @Override
    public boolean stopCommand() {
        return true;
    }

    /**
     * Two keys are equal when they are of the same class and have the same path, including both
     * paths being null; rssi and serial number are ignored.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        ABKey other = (ABKey) obj;
        if (path == null) {
            if (other.path != null)
                return false;
        } else if (!path.equals(other.path))
            return false;
        return true;
    }

    /**
     * Receives each matching key found during scanDevice, on the BLE stack's callback thread.
     */
    public interface onABKeyScan {
        void onScan(ABKey abKey);
    }

    /**
     * Runs the pre-binding preparation and discards its result.
     */
    protected void binded() {
        bindingBeforeInit();
    }

    /**
     * Sets the low-battery warning to 10 and only logs any exception, so binding still counts as
     * successful if this fails.
     */
    public void bindingAfterInit() {
        try {
            this.setLowBatteryWarningLimit(10);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Prepares the key for binding in three ordered steps: open the BLE connection, trying up to
     * three times when not already connected; authenticate if access is not yet granted; and read
     * the device info unless it is already cached. It returns false at the first failing step, and
     * records success in isBindedInit.
     */
    public boolean bindingBeforeInit() {
        boolean isSNinit = false;
        // 1. open connection
        if (!isConnected()) {
            for (int i = 1; i <= 3; i++) {
                isSNinit = openConnection();
                if (isSNinit) {
                    break;
                }
            }
            if (isSNinit == false) {
                Log.e("ABKey", "openConnection() false");
                return false;
            }
        }
        // 2. authentication
        if (isCanAccess() == false) {
            if (!accessAuthentication()) {
                Log.e("ABKey", "accessAuthentication() false");
                return false;
            } else {
                Log.e("ABKey", "accessAuthentication() succ");
            }
        }
        // 3.get serial number
        try {
            // serialNumber is taken from the device info only when it is read here; if
            // bleDeviceInfo is already cached, the existing serialNumber is kept.
            if (bleDeviceInfo == null) {
                isSNinit = lookInfoAndState();
                if (isSNinit) {
                    serialNumber = bleDeviceInfo.getSerialNumber();
                }
            } else {
                isSNinit = true;
                Log.e("ABKey", "lookInfoAndState ok");
            }

        } catch (NotAccessException e1) {
            e1.printStackTrace();
            return false;
        }
        // Reached only after a device-info step, so the flag reflects that step's result.
        this.isBindedInit = isSNinit;
        return isSNinit;
    }


    @Override
    public boolean isBindingBeforeInit() {
        return isBindedInit;
    }

    public void setBindingBeforeInit(boolean is) {
        isBindedInit = is;
    }

    /**
     * Any disconnect also invalidates the pre-binding state, so bindingBeforeInit must run again
     * before the next binding.
     */
    @Override
    public void disconnectABKey(boolean IsInUnderlyingRun) {
        super.disconnectABKey(IsInUnderlyingRun);
        this.isBindedInit = false;
    }

    /**
     * After unbinding, the link is dropped with a non-underlying disconnect, which also clears
     * isBindedInit.
     */
    protected void unbindingAfter() {

        Log.e("BluetoothBleService", "ABKeyunbinding  disconnectABKey");
        this.disconnectABKey(false);
    }

    /**
     * Shows a modal, non-cancelable notice that the key was unbound elsewhere. The button labelled
     * no cancels the dialog, which fires cancelListener. The button labelled yes opens the key
     * settings screen for the current user's binding. dismissListener runs whenever the dialog
     * closes.
     */
    public static void showUnbindingAlertDialog(final Context cntx, DialogInterface.OnDismissListener dismissListener, final DialogInterface.OnCancelListener cancelListener) {
        String messageString = cntx.getString(R.string.abkey_other_unbinding_notify);

        AlertDialog.Builder builder = new AlertDialog.Builder(cntx);
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setTitle(cntx.getResources().getString(R.string.akey_status));
        builder.setMessage(messageString);
        builder.setCancelable(false);
        builder.setPositiveButton(cntx.getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        builder.setNegativeButton(cntx.getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Intent intent = new Intent(cntx, ABKeySettingActivity.class);
                String id_str = null;
                try {
                    String binding_id = ContacterManager.getInstance().getUserMe().getBindingID();
                    // With a limit of 3, the third part keeps any further underscores; for
                    // example, a_b_c_d gives c_d.
                    String[] splits = binding_id.split("_", 3);
                    if (splits != null && splits.length >= 3) {
                        id_str = splits[2];
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("ABKey", "get binding id error");
                }
                // With no usable ID part, the settings screen is not started; the dialog still
                // closes from the button press.
                if (id_str == null || id_str.trim().isEmpty()) {
                    return;
                }
                intent.putExtra("abkey_key", id_str);
                cntx.startActivity(intent);
            }
        });
        AlertDialog dg = builder.create();
        dg.setOnDismissListener(dismissListener);
        dg.setOnCancelListener(cancelListener);
        dg.show();
    }

    /**
     * Orders keys by descending rssi so that the strongest signal sorts first; keys with equal
     * rssi compare as 0 regardless of path, and a null argument sorts after this key.
     */
    @Override
    public int compareTo(ABKey another) {
        if (another == null) {
            return -1;
        }

        if (rssi > another.rssi) {
            return -1;
        } else if (rssi < another.rssi) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * Splits a 12-character serial into a one-character type, capacity, producer and year, a
     * four-character date and a four-character serial number, and checks each against decimal or
     * hex digits. Any length other than 12 returns false immediately; sn must be non-null.
     */
    public static boolean checkSn(String sn) {
        if (sn.length() != 12)
            return false;
        String type = sn.substring(0, 1);
        String capacity = sn.substring(1, 2);
        String producers = sn.substring(2, 3);
        String factoryYear = sn.substring(3, 4);
        String factoryDate = sn.substring(4, 8);
        String serialNumber = sn.substring(8, 12);

        if (StringUtil.isDecimalString(type) == false) {
            return false;
        }
        if (StringUtil.isHexString(capacity) == false) {
            return false;
        }
        if (StringUtil.isHexString(producers) == false) {
            return false;
        }
        if (StringUtil.isHexString(factoryYear) == false) {
            return false;
        }
        if (StringUtil.isDecimalString(factoryDate) == false) {
            return false;
        }
        if (StringUtil.isDecimalString(serialNumber)) {
            return false;
        }
        return false;
    }
}
