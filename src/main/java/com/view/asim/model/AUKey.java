/*
 * Drives a USB security key that speaks the USB bulk-only transport. Each operation sends a
 * 31-byte command wrapper on the out endpoint, may move a data stage, then reads a 13-byte status
 * wrapper whose byte 12 decides success. Static scanning finds devices by vendor and product id
 * and wraps them as attached instances. Callers must run startCommand first, which opens the
 * connection and claims interface 0; most device methods check that state through checkConfig, and
 * stopCommand releases it. File encryption and decryption switch the device mode, write the file
 * through the device in 16 KiB chunks, switch mode again and read the chunks back into the output
 * file.
 */
package com.view.asim.model;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcel;
import android.os.Parcelable;

import com.view.asim.comm.ApplicationContext;
import com.view.asim.dbg.Log;
import com.view.asim.utils.DateUtil;
import com.view.asim.utils.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Fields path, type and status are inherited from AKey and written by super.writeToParcel; this
 * class adds the USB device and the live connection state.
 */
public class AUKey extends AKey {
    public static final String TAG = "AUKey";
    /**
     * Devices are matched on both ids together in getDeviceList; every other attached USB device
     * is ignored.
     */
    private static final int VID = 0x29;
    private static final int PID = 0x15;

    /**
     * Every data stage is counted in these 512-byte sectors, so a wrapper's transfer length is the
     * sector count times 512.
     */
    public static final int AUKEY_SECTOR_LEN = 512;
    /**
     * One file chunk is 16384 bytes, i.e. 32 sectors, which is also the LBA step between chunks in
     * fileEncrypt and fileDecrypt.
     */
    public static final int AUKEY_DATA_MTU = 1024 * 16;

    public static final int AUKEY_DATA_BLOCK_LEN = 1024;

    /**
     * Enforced by dateEncrypt and dateDecrypt before any transfer, which limits them to at most
     * two sectors.
     */
    public static final int MESSAGE_MAX_LEN = 1024;  //MESSAGE长度不能超过1024。

    /**
     * Written into byte 12 of the wrapper; under the bulk-only transport the high bit 0x80 marks a
     * device-to-host data stage and 0x00 a host-to-device one.
     */
    public static final int CTRL_CMDDIR_FROM_HOST = 0x00;
    public static final int CTRL_CMDDIR_TO_HOST = 0x80;

    /**
     * Placed in byte 16 of wrappers built by generateDataCBW, not in the control-wrapper layout.
     */
    public static final int DATA_CMDCODE_WRITE_MASS = 0x56;
    public static final int DATA_CMDCODE_READ_MASS = 0x57;

    /**
     * Placed in byte 24 of wrappers built by generateControlCBW.
     */
    public static final int CTRL_CMDCODE_IDKEY_GENERATE = 0x01;
    public static final int CTRL_CMDCODE_SET_ID = 0x02;
    public static final int CTRL_CMDCODE_SET_ENCRYPTION = 0x03;
    public static final int CTRL_CMDCODE_SET_DECRYPTION = 0x04;
    public static final int CTRL_CMDCODE_DATA_READ = 0x05;
    public static final int CTRL_CMDCODE_IDKEY_STORE = 0x06;
    public static final int CTRL_CMDCODE_SET_PUBLIC_KEY = 0x07;
    public static final int CTRL_CMDCODE_READ_STATUS = 0x08;
    public static final int CTRL_CMDCODE_READ_SN = 0x09;
    public static final int CTRL_CMDCODE_USER_IDENTIFY_SETUP = 0x0A;
    public static final int CTRL_CMDCODE_USER_IDENTIFY = 0x0B;
    public static final int CTRL_CMDCODE_USER_IDENTIFY_CHANGE = 0x0C;
    public static final int CTRL_CMDCODE_USER_IDENTIFY_INIT = 0x0D;
    public static final int CTRL_CMDCODE_DATA_ENCRYPTION = 0x0E;
    public static final int CTRL_CMDCODE_DATA_DECRYPTION = 0x0F;

    /**
     * Only the device is parcelled; the connection, interface and endpoints are filled by
     * startCommand alone, so an instance rebuilt from a Parcel needs startCommand again before any
     * transfer.
     */
    private UsbDevice device;
    private UsbDeviceConnection mConnection;
    private UsbEndpoint mInEndpoint, mOutEndpoint;
    private UsbInterface mUsbInterface;

    /**
     * Rebuilds instances through the Parcel constructor, which reads fields in the order
     * writeToParcel wrote them.
     */
    public static final Parcelable.Creator<AUKey> CREATOR = new Parcelable.Creator<AUKey>() {
        public AUKey createFromParcel(Parcel source) {
            return new AUKey(source);
        }

        public AUKey[] newArray(int size) {
            return new AUKey[size];
        }
    };
    /**
     * Tag stamped into bytes 4–7 of every wrapper. Each generate call increments it first, so
     * consecutive commands get consecutive tags, and it wraps like any int on overflow. Instances
     * built from a Parcel start at 0 because the tag is not written to the parcel.
     */
    public int mCbwTag = 0;

    public AUKey() {
        // The cast keeps only the low 32 bits of the date value as the starting tag.
        mCbwTag = (int) DateUtil.getCurDateLong();
        type = "akey.usb";
        status = "detached";
    }

    /**
     * Starts detached; scanDevice is what marks instances attached.
     */
    public AUKey(UsbDevice device) {
        mCbwTag = (int) DateUtil.getCurDateLong();
        this.device = device;
        path = device.getDeviceName();
        type = "akey.usb";
        status = "detached";
    }

    /**
     * Reads the parent's fields first and then the device, matching writeToParcel exactly;
     * changing the order on one side alone corrupts the parcel.
     */
    protected AUKey(Parcel in) {
        super(in);
        this.device = in.readParcelable(UsbDevice.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(this.device, flags);
    }

    public UsbDevice getDevice() {
        return device;
    }

    /**
     * scan and get a list of USB
     * by VendorID and ProductID.
     *
     * @return list of USBDevice
     */
    public static List<UsbDevice> getDeviceList() {
        UsbManager manager = (UsbManager) ApplicationContext.get().getSystemService(Context.USB_SERVICE);
        List<UsbDevice> devList = new ArrayList<>();
        // A failure while listing, for example a missing USB service, is caught and logged, and
        // the devices collected so far are returned, so callers get a possibly empty list rather
        // than an exception.
        try {
            HashMap<String, UsbDevice> deviceList = manager.getDeviceList();
            for (UsbDevice dev : deviceList.values()) {
                Log.i(TAG, "search usb device: " + dev.getVendorId() + ", " + dev.getProductId());
                if (VID == dev.getVendorId()
                        && PID == dev.getProductId()) {
                    devList.add(dev);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return devList;
    }

    /**
     * Each match becomes a fresh instance marked attached; no connection is opened here, so
     * startCommand is still required.
     */
    public static List<AUKey> scanDevice() {
        List<UsbDevice> devList = getDeviceList();
        List<AUKey> akeyList = new ArrayList<>();
        for (UsbDevice dev : devList) {
            AUKey akey = new AUKey(dev);
            akey.setStatus("attached");
            akeyList.add(akey);
        }
        return akeyList;
    }

    @Override
    public synchronized boolean startCommand() {
        UsbManager manager = (UsbManager) ApplicationContext.get().getSystemService(Context.USB_SERVICE);
        Log.i(TAG, "startCommand  by thread " + Thread.currentThread().getId());
        mUsbInterface = this.device.getInterface(0);
        this.mInEndpoint = mUsbInterface.getEndpoint(0);
        this.mOutEndpoint = mUsbInterface.getEndpoint(1);
        boolean ret=false;
        try {
            this.mConnection = manager.openDevice(this.device);
            ret = mConnection.claimInterface(mUsbInterface, true);
            if (!ret) {
                Log.w(TAG, "AKey device claim interface failed");
            }
            else {
                ret=true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    @Override
    public synchronized boolean stopCommand() {
        Log.i(TAG, "stopCommand  by thread " + Thread.currentThread().getId());
        if (this.mConnection != null && this.mUsbInterface != null) {
            this.mConnection.releaseInterface(mUsbInterface);
            this.mConnection.close();
        }

        return true;
    }

    /**
     * Precondition for transfers: true only after startCommand has set the connection, interface
     * and both endpoints on an instance that has a device.
     */
    public boolean checkConfig() {
        return this.device != null && this.mConnection != null && this.mUsbInterface != null && this.mInEndpoint != null && this.mOutEndpoint != null;
    }

    /**
     * Builds a control wrapper. Bytes 0–3 hold the signature, 4–7 the tag most significant byte
     * first, 8–11 the data length sectorNum*512 least significant byte first, and 12 the
     * direction. For sectorNum 1 the length 512 = 0x200 gives bytes 8–11 as 00 02 00 00; for 0 all
     * four are zero and no data stage follows. Byte 23 holds the low byte of the sector count and
     * byte 24 the command code.
     */
    private byte[] generateControlCBW(int cmdCode, int sectorNum, int direction) {
        byte[] cmd = new byte[31];
        // Incremented before use so each wrapper's tag differs from the previous one.
        mCbwTag += 1;
        cmd[0] = (byte) ('U');
        cmd[1] = (byte) ('S');
        cmd[2] = (byte) ('B');
        cmd[3] = (byte) ('C');
        cmd[4] = (byte) ((mCbwTag >> 24) & 0xFF);
        cmd[5] = (byte) ((mCbwTag >> 16) & 0xFF);
        cmd[6] = (byte) ((mCbwTag >> 8) & 0xFF);
        cmd[7] = (byte) (mCbwTag & 0xFF);
        cmd[8] = (byte) ((sectorNum * AUKEY_SECTOR_LEN) & 0xFF);
        cmd[9] = (byte) ((sectorNum * AUKEY_SECTOR_LEN >> 8) & 0xFF);
        cmd[10] = (byte) ((sectorNum * AUKEY_SECTOR_LEN >> 16) & 0xFF);
        cmd[11] = (byte) ((sectorNum * AUKEY_SECTOR_LEN >> 24) & 0xFF);
        cmd[12] = (byte) (direction & 0xFF);
        cmd[13] = (byte) 0x02;
        cmd[14] = (byte) 0x10;
        cmd[15] = (byte) 0xFF;
        cmd[16] = (byte) 0x35;
        cmd[17] = (byte) 0x00;
        cmd[18] = (byte) 0x00;
        cmd[19] = (byte) 0x00;
        cmd[20] = (byte) 0x00;
        cmd[21] = (byte) 0x00;
        cmd[22] = (byte) 0x00;
        cmd[23] = (byte) (sectorNum & 0xFF);
        cmd[24] = (byte) (cmdCode & 0xFF);
        cmd[25] = (byte) 0x01;
        cmd[26] = (byte) ('R');
        cmd[27] = (byte) ('A');
        cmd[28] = (byte) ('S');
        cmd[29] = (byte) ('D');
        cmd[30] = (byte) 0x00;

        Log.i(TAG, "cmd: \r\n" + StringUtil.printableBytes(cmd));
        return cmd;
    }

    /**
     * Shares bytes 0–14 with generateControlCBW, but byte 16 holds the command code and bytes
     * 17–20 the LBA most significant first, so LBA 32 gives 00 00 00 20. Only the low byte of
     * sectorNum reaches byte 23 while bytes 8–11 hold the full length: 32 sectors give 0x20 there
     * and a length of 16384.
     */
    private byte[] generateDataCBW(int cmdCode, int sectorNum, int lba, int direction) {
        byte[] cmd = new byte[31];
        mCbwTag += 1;
        cmd[0] = (byte) ('U');
        cmd[1] = (byte) ('S');
        cmd[2] = (byte) ('B');
        cmd[3] = (byte) ('C');
        cmd[4] = (byte) ((mCbwTag >> 24) & 0xFF);
        cmd[5] = (byte) ((mCbwTag >> 16) & 0xFF);
        cmd[6] = (byte) ((mCbwTag >> 8) & 0xFF);
        cmd[7] = (byte) (mCbwTag & 0xFF);
        cmd[8] = (byte) ((sectorNum * AUKEY_SECTOR_LEN) & 0xFF);
        cmd[9] = (byte) ((sectorNum * AUKEY_SECTOR_LEN >> 8) & 0xFF);
        cmd[10] = (byte) ((sectorNum * AUKEY_SECTOR_LEN >> 16) & 0xFF);
        cmd[11] = (byte) ((sectorNum * AUKEY_SECTOR_LEN >> 24) & 0xFF);
        cmd[12] = (byte) (direction & 0xFF);
        cmd[13] = (byte) 0x02;
        cmd[14] = (byte) 0x10;
        cmd[15] = (byte) 0xF6;
        cmd[16] = (byte) (cmdCode & 0xFF);
        cmd[17] = (byte) ((lba >> 24) & 0xFF);
        cmd[18] = (byte) ((lba >> 16) & 0xFF);
        cmd[19] = (byte) ((lba >> 8) & 0xFF);
        cmd[20] = (byte) (lba & 0xFF);
        cmd[21] = (byte) 0x00;
        cmd[22] = (byte) 0x00;
        cmd[23] = (byte) (sectorNum & 0xFF);
        cmd[24] = (byte) 0x00;
        cmd[25] = (byte) 0x00;
        cmd[26] = (byte) 0x00;
        cmd[27] = (byte) 0x00;
        cmd[28] = (byte) 0x00;
        cmd[29] = (byte) 0x00;
        cmd[30] = (byte) 0x00;

        Log.i(TAG, "cmd: \r\n" + StringUtil.printableBytes(cmd));
        return cmd;
    }

    @Override
    public synchronized boolean setId(byte[] userId) {
        Log.i(TAG, "setId  by thread " + Thread.currentThread().getId());
        if (!this.checkConfig()) {
            Log.w(TAG, "config invalid");
            return false;
        }
        byte[] cmd = this.generateControlCBW(CTRL_CMDCODE_SET_ID, 1, CTRL_CMDDIR_FROM_HOST);
        byte[] idNumber = new byte[AUKEY_SECTOR_LEN];
        for (int i = 0; i < userId.length; i++) {
            idNumber[i] = userId[i];
        }

        // Status wrapper from the device; byte 12 is the status byte, where 0 means success under
        // the bulk-only transport.
        byte[] csw = new byte[13];
        Log.i(TAG, "data: \r\n" + StringUtil.printableBytes(idNumber));
        if (this.mConnection.bulkTransfer(this.mOutEndpoint, cmd, cmd.length, 3000) < 0
                || this.mConnection.bulkTransfer(this.mOutEndpoint, idNumber, idNumber.length, 3000) < 0
                || this.mConnection.bulkTransfer(this.mInEndpoint, csw, csw.length, 3000) < 0) {
            Log.w(TAG, "bulk transfer failed");
            return false;
        }
        Log.i(TAG, "csw: \r\n" + StringUtil.printableBytes(csw));
        if (0 == csw[12])
            return true;
        else
            return false;
    }

    @Override
    public synchronized boolean setPublicKey(byte[] key) {
        Log.i(TAG, "setPublicKey by thread " + Thread.currentThread().getId());
        if (!this.checkConfig()) {
            Log.w(TAG, "config invalid");
            return false;
        }
        byte[] cmd = this.generateControlCBW(CTRL_CMDCODE_SET_PUBLIC_KEY, 1, CTRL_CMDDIR_FROM_HOST);
        byte[] idNumber = new byte[AUKEY_SECTOR_LEN];
        for (int i = 0; i < key.length; i++) {
            idNumber[i] = key[i];
        }

        byte[] csw = new byte[13];
        Log.i(TAG, "data len: " + idNumber.length);
        this.mConnection.bulkTransfer(this.mOutEndpoint, cmd, cmd.length, 3000);
        this.mConnection.bulkTransfer(this.mOutEndpoint, idNumber, idNumber.length, 3000);
        this.mConnection.bulkTransfer(this.mInEndpoint, csw, csw.length, 3000);
        Log.i(TAG, "csw: \r\n" + StringUtil.printableBytes(csw));
        if (0 == csw[12])
            return true;
        else
            return false;
    }

    @Override
    public boolean setPrivateKey(byte[] privateKey) {

        return setPublicKey(privateKey);
    }

    @Override
    public synchronized byte[] generateIdKey(String akeyType) {
        Log.i(TAG, "generateIdKey  by thread " + Thread.currentThread().getId());
        if (!this.checkConfig()) {
            Log.w(TAG, "config invalid");
            return null;
        }
        byte[] cmd = this.generateControlCBW(CTRL_CMDCODE_IDKEY_GENERATE, 1, CTRL_CMDDIR_TO_HOST);
        byte[] idResult = new byte[AUKEY_SECTOR_LEN];
        byte[] csw = new byte[13];
        this.mConnection.bulkTransfer(this.mOutEndpoint, cmd, cmd.length, 3000);
        this.mConnection.bulkTransfer(this.mInEndpoint, idResult, idResult.length, 10 * 1000);
        this.mConnection.bulkTransfer(this.mInEndpoint, csw, csw.length, 3000);
        Log.i(TAG, "result: \r\n" + StringUtil.printableBytes(idResult));
        Log.i(TAG, "csw: \r\n" + StringUtil.printableBytes(csw));
        return idResult;
    }

    @Override
    public synchronized boolean storeIdKey(String akeyType, byte[] idKeys) {
        Log.i(TAG, "storeIdKey  by thread " + Thread.currentThread().getId());
        if (!this.checkConfig()) {
            Log.w(TAG, "config invalid");
            return false;
        }
        byte[] cmd = this.generateControlCBW(CTRL_CMDCODE_IDKEY_STORE, 1, CTRL_CMDDIR_FROM_HOST);
        byte[] idkeystr = new byte[AUKEY_SECTOR_LEN];
        for (int i = 0; i < idKeys.length; i++) {
            idkeystr[i] = idKeys[i];
        }

        byte[] csw = new byte[13];
        // The status buffer is preset before the read, and the command's tag bytes 4–7 are
        // replaced with fixed values in place of the counter-derived ones generateControlCBW
        // wrote.
        csw[0] = 0x55;
        csw[1] = 0x53;
        csw[2] = 0x42;
        csw[3] = 0x53;
        cmd[4] = (byte) 0xB8;
        cmd[5] = (byte) 0xD0;
        cmd[6] = (byte) 0xBB;
        cmd[7] = (byte) 0x8B;
        csw[8] = (byte) 0;
        csw[9] = (byte) 0x02;
        csw[10] = (byte) 0;
        csw[11] = (byte) 0;
        csw[12] = (byte) 0;

        Log.i(TAG, "data: \r\n" + StringUtil.printableBytes(idkeystr));
        this.mConnection.bulkTransfer(this.mOutEndpoint, cmd, cmd.length, 3000);
        this.mConnection.bulkTransfer(this.mOutEndpoint, idkeystr, idkeystr.length, 3000);
        this.mConnection.bulkTransfer(this.mInEndpoint, csw, csw.length, 3000);
        Log.i(TAG, "csw: \r\n" + StringUtil.printableBytes(csw));
        if (0 == csw[12])
            return true;
        else
            return false;
    }

    /**
     * Sends the plaintext as the data stage of the encryption command, with the sector count
     * rounded down: 1024 bytes give 2 sectors and 1000 bytes give 1. The processed data is not
     * read back here; only the status byte is returned as the result.
     */
    protected boolean dateEncrypt(byte[] plainText) {
        Log.i(TAG, "dateEncrypt  by thread " + Thread.currentThread().getId());
        if (plainText.length > MESSAGE_MAX_LEN) {
            Log.w(TAG, "the plain length " + plainText.length + " is large than MESSAGE_MAX_LEN");
            return false;
        }
        if (!this.checkConfig()) {
            Log.w(TAG, "config invalid");
            return false;
        }
        int len = plainText.length / AUKEY_SECTOR_LEN;
        byte[] cmd = this.generateControlCBW(CTRL_CMDCODE_DATA_ENCRYPTION, len, CTRL_CMDDIR_FROM_HOST);
        byte[] csw = new byte[13];
        System.out.println("data: \r\n" + StringUtil.printableBytes(plainText));
        this.mConnection.bulkTransfer(this.mOutEndpoint, cmd, cmd.length, 3000);
        this.mConnection.bulkTransfer(this.mOutEndpoint, plainText, plainText.length, 3000);
        this.mConnection.bulkTransfer(this.mInEndpoint, csw, csw.length, 3000);
        Log.i(TAG, "csw: \r\n" + StringUtil.printableBytes(csw));
        if (0 == csw[12])
            return true;
        else
            return false;
    }

    /**
     * Mirrors dateEncrypt with the decryption command code, the same 1024-byte limit and the same
     * rounded-down sector count.
     */
    protected boolean dateDecrypt(byte[] encrText) {
        Log.i(TAG, "dateDecrypt  by thread " + Thread.currentThread().getId());
        if (encrText.length > MESSAGE_MAX_LEN) {
            Log.w(TAG, "the encr length " + encrText.length + " is large than MESSAGE_MAX_LEN");
            return false;
        }
        if (!this.checkConfig()) {
            Log.w(TAG, "config invalid");
            return false;
        }
        int len = encrText.length / AUKEY_SECTOR_LEN;
        byte[] cmd = this.generateControlCBW(CTRL_CMDCODE_DATA_DECRYPTION, len, CTRL_CMDDIR_FROM_HOST);
        byte[] csw = new byte[13];
        System.out.println("data: \r\n" + StringUtil.printableBytes(encrText));
        this.mConnection.bulkTransfer(this.mOutEndpoint, cmd, cmd.length, 3000);
        this.mConnection.bulkTransfer(this.mOutEndpoint, encrText, encrText.length, 3000);
        this.mConnection.bulkTransfer(this.mInEndpoint, csw, csw.length, 3000);
        Log.i(TAG, "csw: \r\n" + StringUtil.printableBytes(csw));
        if (0 == csw[12])
            return true;
        else
            return false;
    }

    /**
     * Announces blockLen/512 sectors and reads blockLen bytes with a 10-second timeout; for
     * blockLen 1024 the wrapper asks for 2 sectors. The buffer is returned without checking the
     * status byte.
     */
    protected byte[] dateRead(int blockLen) {
        Log.i(TAG, "dateRead  by thread " + Thread.currentThread().getId());
        if (!this.checkConfig()) {
            Log.w(TAG, "config invalid");
            return null;
        }
        byte[] cmd = this.generateControlCBW(CTRL_CMDCODE_DATA_READ, blockLen / AUKEY_SECTOR_LEN, CTRL_CMDDIR_TO_HOST);
        byte[] idResult = new byte[blockLen];
        byte[] csw = new byte[13];
        this.mConnection.bulkTransfer(this.mOutEndpoint, cmd, cmd.length, 3000);
        this.mConnection.bulkTransfer(this.mInEndpoint, idResult, idResult.length, 10 * 1000);
        this.mConnection.bulkTransfer(this.mInEndpoint, csw, csw.length, 3000);
        System.out.println("result: \r\n" + StringUtil.printableBytes(idResult));
        Log.i(TAG, "csw: \r\n" + StringUtil.printableBytes(csw));
        return idResult;
    }

    /**
     * Switches the device to encryption mode with a zero-length wrapper and no data stage,
     * followed by the status read. fileEncrypt calls it before writing chunks and fileDecrypt
     * before reading chunks back.
     */
    protected boolean setEncypt() {
        Log.i(TAG, "setEncypt  by thread " + Thread.currentThread().getId());
        if (!this.checkConfig()) {
            Log.w(TAG, "config invalid");
            return false;
        }
        byte[] cmd = this.generateControlCBW(CTRL_CMDCODE_SET_ENCRYPTION, 0, CTRL_CMDDIR_FROM_HOST);
        byte[] csw = new byte[13];
        this.mConnection.bulkTransfer(this.mOutEndpoint, cmd, cmd.length, 3000);
        this.mConnection.bulkTransfer(this.mInEndpoint, csw, csw.length, 3000);
        Log.i(TAG, "csw: \r\n" + StringUtil.printableBytes(csw));
        if (0 == csw[12])
            return true;
        else
            return false;
    }

    /**
     * Zero-length command like setEncypt; fileEncrypt calls it before reading chunks back and
     * fileDecrypt before writing them.
     */
    protected boolean setDecypt() {
        Log.i(TAG, "setDecypt  by thread " + Thread.currentThread().getId());
        if (!this.checkConfig()) {
            Log.w(TAG, "config invalid");
            return false;
        }
        byte[] cmd = this.generateControlCBW(CTRL_CMDCODE_SET_DECRYPTION, 0, CTRL_CMDDIR_FROM_HOST);
        byte[] csw = new byte[13];
        this.mConnection.bulkTransfer(this.mOutEndpoint, cmd, cmd.length, 3000);
        this.mConnection.bulkTransfer(this.mInEndpoint, csw, csw.length, 3000);
        Log.i(TAG, "csw: \r\n" + StringUtil.printableBytes(csw));
        if (0 == csw[12])
            return true;
        else
            return false;
    }

    @Override
    public byte[] getDeviceSN() {
        Log.i(TAG, "getDeviceSN by thread " + Thread.currentThread().getId());
        if (!this.checkConfig()) {
            Log.w(TAG, "config invalid");
            return null;
        }
        byte[] cmd = this.generateControlCBW(CTRL_CMDCODE_READ_SN, 1, CTRL_CMDDIR_TO_HOST);
        byte[] idResult = new byte[AUKEY_SECTOR_LEN];
        byte[] csw = new byte[13];
        this.mConnection.bulkTransfer(this.mOutEndpoint, cmd, cmd.length, 3000);
        this.mConnection.bulkTransfer(this.mInEndpoint, idResult, idResult.length, 10 * 1000);
        this.mConnection.bulkTransfer(this.mInEndpoint, csw, csw.length, 3000);
        Log.i(TAG, "result: \r\n" + StringUtil.printableBytes(idResult));
        Log.i(TAG, "csw: \r\n" + StringUtil.printableBytes(csw));
        byte[] out = new byte[16 * 2];
        byte[] dword = new byte[4];
        // Only the first 32 bytes of the sector are used; the rest is ignored.
        for (int i = 0; i < 16 * 2; i += 4) {
            System.arraycopy(idResult, i, dword, 0, 4);
            System.arraycopy(swapDword(dword), 0, out, i, 4);
        }
        // keep every second byte of the swapped words, starting at index 2
        byte[] sn = new byte[16];
        int j = 0;
        for (int i = 2; i < (16 * 2); i += 2) {
            sn[j++] = out[i];
        }
        return sn;
    }

    /**
     * Reverses one 4-byte word; the input needs at least four bytes.
     */
    private byte[] swapDword(byte[] dword) {
        return new byte[] {dword[3], dword[2], dword[1], dword[0],};
    }

    /**
     * Rounds length up to whole sectors and reads that many: 1000 gives 2 sectors and a 1024-byte
     * result, and 16384 gives 32. The returned array is always a whole number of sectors and is
     * returned without checking the status byte.
     */
    public synchronized byte[] readMass(int length, int lba) {
        Log.i(TAG, "readMass on LBA " + lba + " by thread " + Thread.currentThread().getId());
        if (!this.checkConfig()) {
            Log.w(TAG, "config invalid");
            return null;
        }

        int len = 0;
        if (length % 512 == 0) {
            len = length / 512;
        } else {
            len = length / 512 + 1;
        }
        byte[] cmd = this.generateDataCBW(DATA_CMDCODE_READ_MASS, len, lba, CTRL_CMDDIR_TO_HOST);
        byte[] results = new byte[len * 512];
        byte[] csw = new byte[13];
        this.mConnection.bulkTransfer(this.mOutEndpoint, cmd, cmd.length, 3000);
        this.mConnection.bulkTransfer(this.mInEndpoint, results, results.length, 3000);
        this.mConnection.bulkTransfer(this.mInEndpoint, csw, csw.length, 3000);
        System.out.println("result: \r\n" + StringUtil.printableBytes(results));
        Log.i(TAG, "csw: \r\n" + StringUtil.printableBytes(csw));
        return results;
    }

    /**
     * Announces byteS.length rounded up to whole sectors and sends the array as the data stage;
     * fileEncrypt always passes full 16384-byte chunks, i.e. 32 sectors. The status byte decides
     * the result.
     */
    public synchronized boolean writeMass(byte[] byteS, int lba) {
        Log.i(TAG, "writeMass on LBA " + lba + " by thread " + Thread.currentThread().getId());
        if (!this.checkConfig()) {
            Log.w(TAG, "config invalid");
            return false;
        }
        int len = 0;
        if (byteS.length % 512 == 0) {
            len = byteS.length / 512;
        } else {
            len = byteS.length / 512 + 1;
        }

        byte[] cmd = this.generateDataCBW(DATA_CMDCODE_WRITE_MASS, len, lba, CTRL_CMDDIR_FROM_HOST);
        byte[] csw = new byte[13];
        System.out.println("data(" + byteS.length + "): \r\n" + StringUtil.printableBytes(byteS));
        this.mConnection.bulkTransfer(this.mOutEndpoint, cmd, cmd.length, 3000);
        this.mConnection.bulkTransfer(this.mOutEndpoint, byteS, byteS.length, 3000);
        this.mConnection.bulkTransfer(this.mInEndpoint, csw, csw.length, 3000);
        Log.i(TAG, "csw: \r\n" + StringUtil.printableBytes(csw));
        if (0 == csw[12])
            return true;
        else
            return false;
    }

    @Override
    public boolean binding(int mode, String username, String pin, String modifiedPin) {
        byte[] cmd = null;
        byte[] csw = new byte[13];
        // The username fills bytes 0–127 of each sector and the PIN follows at offset 128.
        byte[] name = new byte[64 * 2];
        byte[] cellphone = username.getBytes();
        int len = AUKEY_SECTOR_LEN;
        System.arraycopy(cellphone, 0, name, 0, cellphone.length);
        byte[] pc = new byte[16];
        byte[] newPc = new byte[16];
        byte[] data = new byte[1024];
        byte[] buf = new byte[AUKEY_SECTOR_LEN];
        switch (mode) {
            case ACCESS_OPER_BINDING:
                cmd = this.generateControlCBW(CTRL_CMDCODE_USER_IDENTIFY_SETUP, 1, CTRL_CMDDIR_FROM_HOST);
                System.arraycopy(pin.getBytes(), 0, pc, 0, pin.length());
                System.arraycopy(name, 0, data, 0, name.length);
                System.arraycopy(pc, 0, data, name.length, pc.length);
                break;
            case ACCESS_OPER_ACTIVATE:
                cmd = this.generateControlCBW(CTRL_CMDCODE_USER_IDENTIFY, 1, CTRL_CMDDIR_FROM_HOST);
                System.arraycopy(pin.getBytes(), 0, pc, 0, pin.length());
                System.arraycopy(name, 0, data, 0, name.length);
                System.arraycopy(pc, 0, data, name.length, pc.length);
                break;
            case ACCESS_OPER_UPDATE_BINDING:
                // Uses two sectors: the first holds the username and the current PIN, the second
                // the username and the new PIN. buf can be reused because the second pass
                // overwrites the same name and PIN offsets. len becomes 1024 so both sectors are
                // sent.
                cmd = this.generateControlCBW(CTRL_CMDCODE_USER_IDENTIFY_CHANGE, 2, CTRL_CMDDIR_FROM_HOST);
                System.arraycopy(pin.getBytes(), 0, pc, 0, pin.length());
                System.arraycopy(modifiedPin.getBytes(), 0, newPc, 0, modifiedPin.length());
                System.arraycopy(name, 0, buf, 0, name.length);
                System.arraycopy(pc, 0, buf, name.length, pc.length);
                System.arraycopy(buf, 0, data, 0, 512);
                System.arraycopy(name, 0, buf, 0, name.length);
                System.arraycopy(newPc, 0, buf, name.length, newPc.length);
                System.arraycopy(buf, 0, data, 512, 512);
                len = 1024;
                break;
            case ACCESS_OPER_UNBINDING:
                cmd = this.generateControlCBW(CTRL_CMDCODE_USER_IDENTIFY_INIT, 1, CTRL_CMDDIR_FROM_HOST);
                System.arraycopy(pin.getBytes(), 0, pc, 0, pin.length());
                System.arraycopy(name, 0, data, 0, name.length);
                System.arraycopy(pc, 0, data, name.length, pc.length);
                break;
            case ACCESS_OPER_MATCH:
                return true;
        }
        Log.i(TAG, "data(" + data.length + ")");
        this.mConnection.bulkTransfer(this.mOutEndpoint, cmd, cmd.length, 3000);
        // Only len bytes of the 1024-byte buffer go out: 512 for single-sector commands and 1024
        // for the update.
        this.mConnection.bulkTransfer(this.mOutEndpoint, data, len, 3000);
        this.mConnection.bulkTransfer(this.mInEndpoint, csw, csw.length, 3000);
        Log.i(TAG, "csw: \r\n" + StringUtil.printableBytes(csw));
        return 0 == csw[12] ? true : false;
    }

    @Override
    public byte[] challenge(byte[] nonce) {
        return null;
    }

    @Override
    public synchronized byte[] messageEncrypt(byte[] plainText) {
        Log.i(TAG, "messageEncrypt len = " + plainText.length + " by thread " + Thread.currentThread().getId());

        return plainText;
    }

    @Override
    public synchronized byte[] messageDecrypt(byte[] encryptText) {
        Log.i(TAG, "messageDecrypt len = " + encryptText.length + " by thread " + Thread.currentThread().getId());
        return encryptText;
    }

    @Override
    public synchronized boolean fileEncrypt(String plain, String encr) {
        Log.i(TAG, "fileEncrypt src plain file = " + plain + ", encr file = " + encr + " by thread " + Thread.currentThread().getId());
        File plainFile = new File(plain);
        File encrFile = new File(encr);
        FileInputStream fileIs = null;
        FileOutputStream fileOs = null;
        try {
            fileIs = new FileInputStream(plainFile);
            fileOs = new FileOutputStream(encrFile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            // Closes the input when only the output failed to open.
            if (fileIs != null) {
                try {
                    fileIs.close();
                } catch (IOException ignored) {
                }
            }
            return false;
        }
        byte[] buff = new byte[AUKEY_DATA_MTU];
        int lba = 0;
        long plainLen = plainFile.length();
        long encryptLen = 0;
        try {
            /* enc data */
            this.setEncypt();
            int readLen;
            while ((readLen = fileIs.read(buff)) != -1) {
                // Zeros the tail after a short final read so the padding is zeros rather than
                // leftover bytes of the previous chunk.
                Arrays.fill(buff, readLen, buff.length, (byte) 0);
                this.writeMass(buff, lba);
                // Each chunk spans 16384/512 = 32 sectors, so the next chunk starts 32 LBAs
                // further on.
                lba += (AUKEY_DATA_MTU / AUKEY_SECTOR_LEN);
                encryptLen += AUKEY_DATA_MTU;
            }
            int i = 0;
            this.setDecypt();
            while (i < lba) {
                byte[] readData = this.readMass(AUKEY_DATA_MTU, i);
                i += (AUKEY_DATA_MTU / AUKEY_SECTOR_LEN);
                fileOs.write(readData, 0, readData.length);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            //关闭IO流
            try {
                // A failure while closing turns the result into false even after every chunk was
                // processed.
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

    @Override
    public synchronized boolean fileDecrypt(String encr, String plain) {
        Log.i(TAG, "Decrypt encr file = " + encr + ", plain file = " + plain + " by thread " + Thread.currentThread().getId());
        File plainFile = new File(plain);
        File encrFile = new File(encr);
        FileInputStream fileIs = null;
        FileOutputStream fileOs = null;
        try {
            fileIs = new FileInputStream(encrFile);
            fileOs = new FileOutputStream(plainFile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        }
        long encryptLen = encrFile.length();
        byte[] buff = new byte[AUKEY_DATA_MTU];
        int lba = 0;
        int block = 0;
        long plainLen = 0;
        int i = (int) encryptLen / AUKEY_DATA_MTU;
        try {
            this.setDecypt();
            while (fileIs.read(buff) != -1) {
                // The whole 16384-byte buffer is written every time, whatever count read returned.
                this.writeMass(buff, lba);
                lba += (AUKEY_DATA_MTU / AUKEY_SECTOR_LEN);
            }
            this.setEncypt();
            int readLba = 0;
            while (readLba < lba) {
                byte[] readData = this.readMass(AUKEY_DATA_MTU, readLba);
                block += 1;
                readLba += (AUKEY_DATA_MTU / AUKEY_SECTOR_LEN);
                fileOs.write(readData, 0, readData.length);
                plainLen += readData.length;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            //关闭IO流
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
     * Chunk size for file data, the same 16384 that fileEncrypt and fileDecrypt use.
     */
    @Override
    public int getDataMtuSize() {
        return AUKEY_DATA_MTU;
    }

    /**
     * Block size of 1024 bytes, equal to MESSAGE_MAX_LEN.
     */
    @Override
    public int getDataBlkSize() {
        return AUKEY_DATA_BLOCK_LEN;
    }
}
