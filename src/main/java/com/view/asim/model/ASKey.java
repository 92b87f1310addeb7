/*
 * Implements a software-backed AKey whose key storage, identity, PIN binding and encryption all go
 * through the shared ASKeyWrapper. File encryption streams the plain file in 512-byte chunks
 * through EncryptData, and file decryption streams the encrypted file in 528-byte units through
 * DecryptData. Each file or message operation opens its own device handle with connectDev and
 * releases it with disconnectDev. A single lazily created instance is shared, and it is registered
 * with an AKeyManager under a fixed path by addDefaultASKey.
 */
package com.view.asim.model;

import com.view.asim.dbg.Log;
import com.view.asim.manager.AKeyManager;
import com.view.asim.utils.CryptoUtil;
import com.view.asim.utils.DateUtil;
import com.view.asim.utils.StringUtil;
import com.view.askey.api.ASKeyWrapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * Reports type "akey.sw" and status "attached" from construction, and its serial number stays
 * empty until generateSN or a subclass caller sets it.
 */
public class ASKey extends AKey {
    private static final String TAG = "ASKey";

    /**
     * Size of each plain chunk handed to EncryptData in fileEncrypt; the data block length used
     * for decryption units is the same value.
     */
    public static final int ASKEY_DATA_MTU = 512;
    public static final int ASKEY_DATA_BLOCK_LEN = ASKEY_DATA_MTU;
    /**
     * Added to the block length to size the decryption read buffer, giving 512 + 16 = 528 bytes.
     */
    public static final int ASKEY_IV_LEN = 16;

    /**
     * Key under which addDefaultASKey registers the shared instance with the manager.
     */
    public static final String ASKEY_DEFAULT_PATH = "askey_dafault_path";

    /**
     * Created once by addDefaultASKey and returned on every later call.
     */
    private static ASKey instance = null;

    private ASKey() {
        type = "akey.sw";
        status = "attached";
        setSerialNumber("");
    }

    /**
     * Every ASKey holds the wrapper from getInstance rather than building its own.
     */
    final ASKeyWrapper asKeyWrapper = ASKeyWrapper.getInstance();

    @Override
    public boolean setId(final byte[] userId) {
        return asKeyWrapper.setId(userId);
    }

    @Override
    public boolean setPublicKey(final byte[] publicKey) {
        // Returns true whatever the wrapper does with the key; setPrivateKey below behaves the
        // same way.
        asKeyWrapper.savePublicKey(publicKey);

        return true;
    }

    @Override
    public boolean setPrivateKey(final byte[] privateKey) {
        asKeyWrapper.savePrivateKey(privateKey);

        return true;
    }

    @Override
    public byte[] generateIdKey(String akeyType) {
        byte[] idKey = null;
        // "akey.tf", "akey.bt" and "akey.sw" use the plain ID key path, and every other type uses
        // the AU-key variant. A null type throws NullPointerException at equals.
        if(akeyType.equals("akey.tf") || akeyType.equals("akey.bt") || akeyType.equals("akey.sw")){
            idKey = asKeyWrapper.generateIDKey();
        }else{
            idKey = asKeyWrapper.generateIDKeyForAUKey();
        }
        Log.i(TAG, "IDKey generated");
        return idKey;
    }

    @Override
    public boolean storeIdKey(String akeyType, byte[] idKey) {
        // Uses the same three-type test as generateIdKey. Other types need idKey to hold at least
        // 256 bytes, or arraycopy throws IndexOutOfBoundsException.
        if(akeyType.equals("akey.tf") || akeyType.equals("akey.bt") || akeyType.equals("akey.sw")) {
            asKeyWrapper.storeIDKey(idKey);
        }else{
            // id and signature halves are each byte-reversed before storing
            byte[] idkey = new byte[128];
            System.arraycopy(idKey,0,idkey,0,128);
            byte[] signature = new byte[128];
            System.arraycopy(idKey,128,signature,0,128);
            byte[] revertedIdkey = StringUtil.revertByteArray(idkey);
            byte[] revertedSignature = StringUtil.revertByteArray(signature);
            // Example: input byte 0 lands at index 127 and input byte 128 lands at index 255,
            // while each half stays in its own 128-byte slot.
            byte[] convertedIDKey = new byte[256];
            System.arraycopy(revertedIdkey,0,convertedIDKey,0,128);
            System.arraycopy(revertedSignature,0,convertedIDKey,128,128);
            asKeyWrapper.storeIDKeyForAUKey(convertedIDKey);
        }
        return true;
    }

    /**
     * 文件加密：AKey将输入文件分成若干块，逐块加密
     *
     * @param plain 输入文件路径
     * @param encr  输出文件路径
     * @return 加密是否成功
     */
    @Override
    public boolean fileEncrypt(final String plain, final String encr) {
        Log.i(TAG, "fileEncrypt plain file = " + plain + ", encr file = " + encr
                + " by thread " + Thread.currentThread().getId());
        final File plainFile = new File(plain);
        final File encrFile = new File(encr);
        FileInputStream fileIs;
        FileOutputStream fileOs;
        // The nested try closes the input stream when the output cannot be opened, then rethrows
        // into the outer catch so the method returns false without leaving a stream open.
        try {
            fileIs = new FileInputStream(plainFile);
            try {
                fileOs = new FileOutputStream(encrFile);
            } catch (FileNotFoundException e) {
                fileIs.close();
                throw e;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        byte[] buff = new byte[ASKEY_DATA_MTU];
        long plainLen = plainFile.length();
        long encryptLen = 0;
        // One handle serves the whole file, and the finally block releases it on both the success
        // and failure paths.
        int devfd = asKeyWrapper.connectDev();
        int readLen;
        try{
            // A read shorter than the buffer is trimmed with copyOf so that only the bytes
            // actually read are encrypted. Example: a 1300-byte file normally yields chunks of
            // 512, 512 and 276.
            while ((readLen = fileIs.read(buff)) != -1) {
                byte[] encryptData = asKeyWrapper.EncryptData(devfd,
                        readLen < buff.length ? Arrays.copyOf(buff, readLen) : buff);
                fileOs.write(encryptData, 0, encryptData.length);
                // The output total can differ from plainLen because each encrypted unit is
                // returned by the wrapper with its own length; the total is only logged.
                encryptLen += encryptData.length;
                Log.i(TAG, "plain block len = " + readLen
                        + ", encr block len = " + encryptData.length);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            asKeyWrapper.disconnectDev(devfd);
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
     * 文件解密，AKey需要将对应的文件按照加密时的规则还原
     *
     * @param encr  输入的加密文件路径
     * @param plain 输出的明文文件路径
     * @return 解密是否成功
     */
    @Override
    public boolean fileDecrypt(final String encr, final String plain) {
        Log.i(TAG, "Decrypt encr file = " + encr + ", plain file = " + plain
                + " by thread " + Thread.currentThread().getId());
        File plainFile = new File(plain);
        File encrFile = new File(encr);
        FileInputStream fileIs;
        FileOutputStream fileOs;
        try {
            fileIs = new FileInputStream(encrFile);
            try {
                fileOs = new FileOutputStream(plainFile);
            } catch (FileNotFoundException e) {
                fileIs.close();
                throw e;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        // Used only for the final log line.
        long encryptLen = encrFile.length();
        // Each encrypted unit is read as 528 bytes (512 data plus a 16-byte IV). Every unit carries
        // one IV beside its data block; only the last may hold a shorter data block.
        byte[] buff = new byte[ASKEY_DATA_BLOCK_LEN + ASKEY_IV_LEN];
        long plainLen = 0;
        int blockNum = (int) encryptLen / buff.length;
        if (encryptLen % buff.length > 0) {
            blockNum++;
        }
        int block = 0;
        int devfd = asKeyWrapper.connectDev();
        int readLen;
        try{
            // Each read is treated as exactly one encrypted unit, so the input must be the
            // concatenation of units written by fileEncrypt. Example: a 1300-byte plain file
            // encrypts to units of 528, 528 and 292 bytes, and these are read back in the same
            // sizes.
            while ((readLen = fileIs.read(buff)) != -1) {
                byte[] decryptData = asKeyWrapper.DecryptData(devfd,
                        readLen < buff.length ? Arrays.copyOf(buff, readLen) : buff);
                block++;
                fileOs.write(decryptData, 0, decryptData.length);
                plainLen += decryptData.length;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            // Releases the handle and closes the streams exactly as fileEncrypt does, with the
            // same false-on-close-failure rule.
            asKeyWrapper.disconnectDev(devfd);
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
     * 获取AKey支持的最大加解密MTU
     *
     * @return 返回MTU大小
     */
    @Override
    public int getDataMtuSize() {
        // Both the MTU and the block size report 512, matching the chunk size fileEncrypt uses.
        return ASKEY_DATA_MTU;
    }

    /**
     * 获取AKey支持的最大数据块大小
     *
     * @return 返回数据块大小
     */
    @Override
    public int getDataBlkSize() {
        return ASKEY_DATA_BLOCK_LEN;
    }

    @Override
    public byte[] challenge(final byte[] nonce) {
        return null;
    }

    /**
     * 获取设备序列号
     *
     * @return 读取的结果
     */
    @Override
    public byte[] getDeviceSN() {
        return asKeyWrapper.getDeviceSN();
    }

    public void generateSN(String username) {
        // Hashes the username joined to the current date value and upper-cases the result. The
        // serial is "S" plus the first 11 characters, 12 characters in all.
        String serial = CryptoUtil.md5(username + DateUtil.getCurDateLong()).toUpperCase();
        setSerialNumber("S"+serial.substring(0,11));
    }

    @Override
    public boolean binding(int mode, String username, String pin, String newPin) {
        // Stays false for any mode not handled by the switch.
        boolean result = false;
        byte[] bytes = username.getBytes();
        if(bytes != null) {
            // The username is left-aligned in a zero-filled 128-byte buffer, and a username longer
            // than 128 bytes throws IndexOutOfBoundsException.
            byte[] cellPhone = new byte[128];
            Log.w(TAG, "before bingding,bytes len:" + cellPhone.length);
            System.arraycopy(bytes, 0, cellPhone, 0, bytes.length);
            // PINs are zero-padded to 16 bytes. The copy length is pin.length(), counted in
            // characters, while the source is the encoded byte array.
            byte[] pincode = new byte[16];
            byte[] newPincode = new byte[16];
            switch (mode) {
                case ACCESS_OPER_BINDING:
                    System.arraycopy(pin.getBytes(), 0, pincode, 0, pin.length());
                    result = this.asKeyWrapper.binding(cellPhone, pincode, getName());
                    break;
                case ACCESS_OPER_ACTIVATE:
                    System.arraycopy(pin.getBytes(), 0, pincode, 0, pin.length());
                    result = this.asKeyWrapper.activate(cellPhone, pincode);
                    break;
                case ACCESS_OPER_UPDATE_BINDING:
                    System.arraycopy(pin.getBytes(), 0, pincode, 0, pin.length());
                    System.arraycopy(newPin.getBytes(), 0, newPincode, 0, newPin.length());
                    result = this.asKeyWrapper.updateBindingInfo(cellPhone, getName(), pincode, newPincode);
                    break;
                case ACCESS_OPER_UNBINDING:
                    // Clears the local serial before calling the wrapper, so it stays empty even
                    // if unbinding fails.
                    setSerialNumber("");
                    System.arraycopy(pin.getBytes(), 0, pincode, 0, pin.length());
                    result = this.asKeyWrapper.unbinding(cellPhone, pincode);
                    break;
                case ACCESS_OPER_MATCH:
                    // Matching sends only the username buffer, so pin and newPin are ignored in
                    // this mode.
                    result = this.asKeyWrapper.match(cellPhone);
                    break;
                case ACCESS_OPER_FORCED_UPDATE:
                    // A forced update sends only the new PIN and skips the old one.
                    System.arraycopy(newPin.getBytes(), 0, newPincode, 0, newPin.length());
                    result = this.asKeyWrapper.forcedUpdate(cellPhone, getName(), newPincode);
                    break;
            }
        }else{
            Log.w(TAG, "bytes is null binding failed");
        }
        return result;
    }

    @Override
    public boolean startCommand() {
        // Needs no session setup, so startCommand and stopCommand both succeed without doing
        // anything.
        return true;
    }

    @Override
    public boolean stopCommand() {
        return true;
    }

	/**
	 * 消息加密
	 *
	 * @param plainText 输入的小于等于消息块大小的数据
	 * @return AKey加密后的结果
	 */
	@Override
    public byte[] messageEncrypt(byte[] plainText) {
        System.out.println("src plain data(" + plainText.length + ")");
        // Each message opens and closes its own device handle. Callers are expected to pass no
        // more than one block, as the method comment states.
        int devfd = asKeyWrapper.connectDev();
        byte[] encr = asKeyWrapper.EncryptData(devfd, plainText);
        asKeyWrapper.disconnectDev(devfd);
        System.out.println("tgt encrypted data(" + encr.length
                + "): \r\n" + StringUtil.printableBytes(encr));
        return encr;
    }

	/**
	 * 消息解密
	 *
	 * @param encryptText 输入的小于等于消息块大小的加密数据
	 * @return AKey解密后的结果
	 */
	@Override
    public byte[] messageDecrypt(final byte[] encryptText) {
        System.out.println("src encrypted data(" + encryptText.length
                + "): \r\n" + StringUtil.printableBytes(encryptText));
        int devfd = asKeyWrapper.connectDev();
        // Decrypts the whole input in a single wrapper call, mirroring messageEncrypt.
        byte[] plain = asKeyWrapper.DecryptData(devfd, encryptText);
        asKeyWrapper.disconnectDev(devfd);
        System.out.println("tgt plain data(" + plain.length + ")");
        return plain;
    }

    public static ASKey addDefaultASKey(AKeyManager akeyManager) {
        // Creates the instance on first use. Each call registers that same instance again under
        // the default path and returns it.
        if(ASKey.instance == null) {
            ASKey.instance = new ASKey();
        }
        akeyManager.addAKey(ASKEY_DEFAULT_PATH, ASKey.instance);
        return ASKey.instance;
    }

}
