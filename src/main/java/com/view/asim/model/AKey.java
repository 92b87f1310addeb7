/*
 * Describes one security-key device (path, type string, model, attach status, serial number,
 * versions and database figures) as an Android Parcelable, and implements AKeyServiceAPI on top of
 * it. A device name has the form "type_serial": getName builds it, and getTypeByName and
 * getSNByName split it back apart. The device-command methods return fixed false, zero or null
 * values, and the cipher block size is 16. Data and file conversions pick their action from an
 * origin and a target type string: only pairs with the usb edition on exactly one side pass
 * through StringUtil.revertByteArray, with files converted 16 bytes at a time by
 * revertFileByteArray. Key conversion instead depends on this object's own type.
 */
package com.view.asim.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.view.asim.abkey.model.ConnectionDisconnectedException;
import com.view.asim.manager.akey.AKeyServiceAPI;
import com.view.asim.utils.StringUtil;
import com.view.askey.api.ASKeyWrapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class AKey implements Parcelable,AKeyServiceAPI {

    //ASKEY type
    public static final String AKEY_SW_EDITION = "akey.sw";
    // AKEY type
    public static final String AKEY_TF_EDITION = "akey.tf";
    //AKEY type
    public static final String AKEY_USB_EDITION = "akey.usb";
    //ABKey type
    public static final String AKEY_BT_EDITION = "akey.bt";
    //AKEY type prefix
    public static final String AKEY_TYPE_PREFIX = "akey.";
    //AKEY SN first character
    public static final String AUKEY_SN_PREFIX = "2";
    //ABKEY SN first character
    public static final String ABKEY_SN_PREFIX = "1";
    //ASKEY SN first character
    public static final String ASKEY_SN_PREFIX = "S";
    //ATKEY SN first character
    public static final String ATKEY_SN_PREFIX = "0";
    //Status attached
    public static final String STATUS_ATTACHED = "attached";
    //Status detached
    public static final String STATUS_DETACHED = "detached";
    //The length of the serial number
    public static final int SN_LEN = 12;
    //Serial number type field location
    public static final int SN_TYPE_START = 0;
    //Serial number type field length
    public static final int SN_TYPE_LEN = 1;
    //Serial number manufacturer field start location
    public static final int SN_PRODUCERS_START = 2;
    //Serial number manufacturer field length
    public static final int SN_PRODUCERS_LEN = 1;
    //Serial number capacity field start position
    public static final int SN_CAPACITY_START = 1;
    //Serial number capacity field length
    public static final int SN_CAPACITY_LEN = 1;
    //Serial number factory year field start position
    public static final int SN_FACTORY_YEAR_START = 3;
    //Serial number factory year field length
    public static final int SN_FACTORY_YEAR_LEN = 1;
    //Serial number factory date field start position
    public static final int SN_FACTORY_DATE_START = 4;
    //Serial number factory date field length
    public static final int SN_FACTORY_DATE_LEN = 4;
    //Serial number position
    public static final int SN_SERIAL_NUMBER_START = 8;
    //Serial number length
    public static final int SN_SERIAL_NUMBER_LEN = 4;
    //ASM service start binding
    public static final int ACCESS_OPER_BINDING = 0;
    //ASM service start activation
    public static final int ACCESS_OPER_ACTIVATE = 1;
    //ASM service start update binding relationship
    public static final int ACCESS_OPER_UPDATE_BINDING = 2;
    //ASM service start unbind
    public static final int ACCESS_OPER_UNBINDING = 3;
    //ASM login to get access permission
    public static final int ACCESS_OPER_MATCH = 4;
    //ASM forced update password
    public static final int ACCESS_OPER_FORCED_UPDATE = 5;
    //ASM forced unbind
    public static final int ACCESS_OPER_FORCED_UNBIND = 6;
    public static final int AKEY_SM4_SEK_LEN = 16;
    /**
     * Returned by getCipherBlkSize, so it also sets the chunk size revertFileByteArray reads and
     * converts.
     */
    public static final int AKEY_AES_BLK_LEN = 16;
    public static final int AKEY_AES256_SEK_LEN = 32;

    /**
     * All nine fields are strings copied to and from a Parcel in this order; writeToParcel and the
     * Parcel constructor must stay in step when a field is added.
     */
    protected String path;
    protected String type;
    protected String model;
    protected String status;
    protected String serialNumber;
    protected String hwVersion;
    protected String swVersion;
    protected String dbCapacity;
    protected String dbUsage;

    /**
     * Takes the text before the first underscore, e.g. "akey.bt_1A" gives "akey.bt"; a name with
     * no underscore gives null, and one that starts with an underscore gives the empty string.
     */
    public static String getTypeByName(String devName) {
        return devName.contains("_") ? devName.split("_")[0] : null;
    }

    /**
     * Calling equals on the constant makes a null type return false instead of throwing; the two
     * checks below behave the same way.
     */
    public static boolean isTypeForABKey(String type) {
        return AKEY_BT_EDITION.equals(type);
    }


    public static boolean isTypeForASKey(String type) {
        return AKEY_SW_EDITION.equals(type);
    }

    public static boolean isTypeForATKey(String type) {
        return AKEY_TF_EDITION.equals(type);
    }

    /**
     * Returns the text after the underscore only when the name splits into exactly two parts; no
     * underscore, a second one ("a_b_c") or a trailing one ("akey.bt_", whose empty tail
     * String.split drops) all give the empty string rather than null.
     */
    public static String getSNByName(String devName) {
        return devName.contains("_") ? (devName.split("_").length == 2 ? devName.split("_")[1] : "") : "";
    }

    /**
     * A null type or serial number appears as the text "null", and a serial number containing an
     * underscore would make getSNByName return the empty string.
     */
    public String getName() {
        return type + "_" + serialNumber;
    }

    /**
     * Starts true and is not written to the Parcel, so an instance rebuilt from a Parcel reads
     * true whatever the sender held.
     */
    protected boolean isWorking = true;

    public boolean isWorking() {
        return isWorking;
    }

    public void setWorking(boolean working) {
        isWorking = working;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }



    public String getStatus() {
        return status;
    }


    /**
     * Returns true only when the value changes, comparing null safely: null to "attached" gives
     * true, and "attached" to "attached" gives false. The new value is stored in every case.
     */
    public boolean setStatus(String status) {
        boolean res= false;
        if(this.status == null ? status != null : !this.status.equals(status))
            res= true;
        this.status = status;
        return res;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getHwVersion() {
        return hwVersion;
    }

    public void setHwVersion(String hwVersion) {
        this.hwVersion = hwVersion;
    }

    public String getSwVersion() {
        return swVersion;
    }

    public void setSwVersion(String swVersion) {
        this.swVersion = swVersion;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getDbCapacity() {
        return dbCapacity;
    }

    public void setDbCapacity(String dbCapacity) {
        this.dbCapacity = dbCapacity;
    }

    public String getDbUsage() {
        return dbUsage;
    }

    public void setDbUsage(String dbUsage) {
        this.dbUsage = dbUsage;
    }

    @Override
    public String toString() {
        return "AKey: " +
                "path = " + path +
                ", type = " + type +
                ", model = " + model +
                ", status = " + status +
                ", serialNumber = " + serialNumber +
                ", hwVersion = " + hwVersion +
                ", swVersion = " + swVersion +
                ", dbCapacity = " + dbCapacity +
                ", dbUsage = " + dbUsage;
    }

    /**
     * Leaves every string null and isWorking true; convertKeyFormat calls equals on type, so
     * setType must come before it.
     */
    public AKey() {
    }

    // Parcelling part
    protected AKey(Parcel in) {
        // Reads the nine strings in exactly the order writeToParcel writes them. A Parcel stores
        // no field names, so any change in order would move values into the wrong fields.
        this.path = in.readString();
        this.type = in.readString();
        this.model = in.readString();
        this.status = in.readString();
        this.serialNumber = in.readString();
        this.hwVersion = in.readString();
        this.swVersion = in.readString();
        this.dbCapacity = in.readString();
        this.dbUsage = in.readString();
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no contents flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(path);
        dest.writeString(type);
        dest.writeString(model);
        dest.writeString(status);
        dest.writeString(serialNumber);
        dest.writeString(hwVersion);
        dest.writeString(swVersion);
        dest.writeString(dbCapacity);
        dest.writeString(dbUsage);
    }

    /**
     * Android's Parcelable contract looks up this static CREATOR field to rebuild AKey objects and
     * arrays of them from a Parcel.
     */
    public static final Creator<AKey> CREATOR = new Creator<AKey>() {
        @Override
        public AKey createFromParcel(Parcel in) {
            return new AKey(in);
        }

        @Override
        public AKey[] newArray(int size) {
            return new AKey[size];
        }
    };

    // AKeyServiceAPI methods
    @Override
    public boolean startCommand() {
        // This method and the other device-command methods below return fixed values (false, 0 or
        // null) and send nothing to any device.
        return false;
    }

    @Override
    public boolean stopCommand() {
        return false;
    }

    @Override
    public int getDataMtuSize() {
        return 0;
    }

    @Override
    public int getDataBlkSize() {
        return 0;
    }

    @Override
    public byte[] getDeviceSN() {
        return null;
    }

    @Override
    public int getCipherBlkSize() {
        // The only command method here with a non-default result: 16 bytes.
        return AKEY_AES_BLK_LEN;
    }

    /**
     * Declares the wrapper and disconnection exceptions but never throws them here; it always
     * returns false.
     */
    @Override
    public boolean binding(int operType, String userId, String userPassword, String deviceName) throws ASKeyWrapper.AVObjectNullList, ASKeyWrapper.AVOSConnectionError, ConnectionDisconnectedException {
        return false;
    }

    @Override
    public byte[] challenge(byte[] data) {
        return null;
    }

    @Override
    public boolean setId(byte[] data) {
        return false;
    }

    @Override
    public boolean setPublicKey(byte[] data) {
        return false;
    }

    @Override
    public boolean setPrivateKey(byte[] data) {
        return false;
    }

    @Override
    public byte[] generateIdKey(String userKeyPara) {
        return null;
    }

    @Override
    public boolean storeIdKey(String userKeyPara, byte[] encryKeyCipher) {
        return false;
    }

    @Override
    public byte[] messageEncrypt(byte[] plainMessageByteArray) {
        return null;
    }

    @Override
    public byte[] messageDecrypt(byte[] cipherMessageByteArray) {
        return null;
    }

    @Override
    public boolean fileEncrypt(String plainFile, String cipherFile) {
        return false;
    }

    @Override
    public boolean fileDecrypt(String cipherFile, String plainFile) {
        return false;
    }

    /**
     * The chain of type pairs reduces to one rule. The data goes through
     * StringUtil.revertByteArray exactly when one type is the usb edition and the other is sw, tf
     * or bt. Every other pair returns originDataArray itself, the same array object rather than a
     * copy; this includes usb to usb and any unrecognised type. originAkeyType must not be null,
     * since every test calls equals on it.
     */
    @Override
    public byte[] convertDataFormatBeforeDecryption(String originAkeyType, String targetAkeyType, byte[] originDataArray) {
        byte[] targetDataArray = null;
        if ((originAkeyType.equals(AKEY_SW_EDITION) && targetAkeyType.equals(AKEY_SW_EDITION))
                || (originAkeyType.equals(AKEY_SW_EDITION) && targetAkeyType.equals(AKEY_TF_EDITION))
                || (originAkeyType.equals(AKEY_SW_EDITION) && targetAkeyType.equals(AKEY_BT_EDITION))) {
            return originDataArray;
        } else if (originAkeyType.equals(AKEY_SW_EDITION) && targetAkeyType.equals(AKEY_USB_EDITION)) {
            return StringUtil.revertByteArray(originDataArray);
        } else if ((originAkeyType.equals(AKEY_USB_EDITION) && targetAkeyType.equals(AKEY_USB_EDITION))) {
            return originDataArray;
        } else if (originAkeyType.equals(AKEY_USB_EDITION) && targetAkeyType.equals(AKEY_SW_EDITION)) {
            return StringUtil.revertByteArray(originDataArray);
        } else if (originAkeyType.equals(AKEY_USB_EDITION) && targetAkeyType.equals(AKEY_TF_EDITION)) {
            return StringUtil.revertByteArray(originDataArray);
        } else if (originAkeyType.equals(AKEY_USB_EDITION) && targetAkeyType.equals(AKEY_BT_EDITION)) {
            return StringUtil.revertByteArray(originDataArray);
        } else if (originAkeyType.equals(AKEY_TF_EDITION) && targetAkeyType.equals(AKEY_USB_EDITION)) {
            return StringUtil.revertByteArray(originDataArray);
        } else if ((originAkeyType.equals(AKEY_TF_EDITION) && targetAkeyType.equals(AKEY_SW_EDITION))
                || (originAkeyType.equals(AKEY_TF_EDITION) && targetAkeyType.equals(AKEY_TF_EDITION))
                || (originAkeyType.equals(AKEY_TF_EDITION) && targetAkeyType.equals(AKEY_BT_EDITION))) {
            return originDataArray;
        } else if (originAkeyType.equals(AKEY_BT_EDITION) && targetAkeyType.equals(AKEY_USB_EDITION)) {
            return StringUtil.revertByteArray(originDataArray);
        } else if ((originAkeyType.equals(AKEY_BT_EDITION) && targetAkeyType.equals(AKEY_SW_EDITION))
                || (originAkeyType.equals(AKEY_BT_EDITION) && targetAkeyType.equals(AKEY_TF_EDITION))) {
            return originDataArray;
        } else if (originAkeyType.equals(AKEY_BT_EDITION) && targetAkeyType.equals(AKEY_BT_EDITION)) {
            return originDataArray;
        } else {
            // Reached when either type matches none of the four edition constants, e.g. sw to "x";
            // the input is returned unchanged.
            targetDataArray = originDataArray;
        }
        return targetDataArray;
    }

    /**
     * Gives the same result as convertDataFormatBeforeDecryption for every pair, with its branches
     * in a different order. For example, usb to tf is converted, while tf to bt returns the input
     * as is.
     */
    @Override
    public byte[] convertDataFormatAfterDecryption(String originAkeyType, String targetAkeyType, byte[] originDataArray) {
        byte[] targetDataArray = null;
        if ((originAkeyType.equals(AKEY_SW_EDITION) && targetAkeyType.equals(AKEY_SW_EDITION))
                || (originAkeyType.equals(AKEY_SW_EDITION) && targetAkeyType.equals(AKEY_TF_EDITION))
                || (originAkeyType.equals(AKEY_SW_EDITION) && targetAkeyType.equals(AKEY_BT_EDITION))) {
            return originDataArray;
        } else if (originAkeyType.equals(AKEY_SW_EDITION) && targetAkeyType.equals(AKEY_USB_EDITION)) {
            return StringUtil.revertByteArray(originDataArray);
        } else if ((originAkeyType.equals(AKEY_USB_EDITION) && targetAkeyType.equals(AKEY_USB_EDITION))) {
            return originDataArray;
        } else if (originAkeyType.equals(AKEY_USB_EDITION) && targetAkeyType.equals(AKEY_TF_EDITION)) {
            return StringUtil.revertByteArray(originDataArray);
        } else if (originAkeyType.equals(AKEY_USB_EDITION) && targetAkeyType.equals(AKEY_BT_EDITION)) {
            return StringUtil.revertByteArray(originDataArray);
        } else if (originAkeyType.equals(AKEY_USB_EDITION) && targetAkeyType.equals(AKEY_SW_EDITION)) {
            return StringUtil.revertByteArray(originDataArray);
        } else if (originAkeyType.equals(AKEY_TF_EDITION) && targetAkeyType.equals(AKEY_USB_EDITION)) {
            return StringUtil.revertByteArray(originDataArray);
        } else if ((originAkeyType.equals(AKEY_TF_EDITION) && targetAkeyType.equals(AKEY_TF_EDITION))
                || (originAkeyType.equals(AKEY_TF_EDITION) && targetAkeyType.equals(AKEY_BT_EDITION))
                || (originAkeyType.equals(AKEY_TF_EDITION) && targetAkeyType.equals(AKEY_SW_EDITION))) {
            return originDataArray;
        } else if (originAkeyType.equals(AKEY_BT_EDITION) && targetAkeyType.equals(AKEY_USB_EDITION)) {
            return StringUtil.revertByteArray(originDataArray);
        } else if ((originAkeyType.equals(AKEY_BT_EDITION) && targetAkeyType.equals(AKEY_TF_EDITION))
                || (originAkeyType.equals(AKEY_BT_EDITION) && targetAkeyType.equals(AKEY_BT_EDITION))) {
            return originDataArray;
        } else if (originAkeyType.equals(AKEY_BT_EDITION) && targetAkeyType.equals(AKEY_SW_EDITION)) {
            return originDataArray;
        } else {
            targetDataArray = originDataArray;
        }
        return targetDataArray;
    }

    /**
     * Writes targetFile as originFile converted in chunks of getCipherBlkSize() (16) bytes, each
     * passed through StringUtil.revertByteArray separately. Returns false on any I/O error.
     * Because the target is deleted and recreated first, a false result can leave it empty or
     * partly written.
     */
    private boolean revertFileByteArray(String originFile, String targetFile, long originFileLessBlkSizeDataNum) {
        File originFileObj = new File(originFile);
        File targetFileObj = new File(targetFile);
        try {
            if (targetFileObj.exists())
                targetFileObj.delete();

            targetFileObj.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        FileInputStream fileInputStream;
        FileOutputStream fileOutputStream;
        try {
            // A missing originFile fails here, after the target has already been created empty.
            fileInputStream = new FileInputStream(originFileObj);
            fileOutputStream = new FileOutputStream(targetFileObj);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        }

        // Both buffers are 16 bytes. bufLessBlkSize is scratch space for the short final read,
        // trimmed with Arrays.copyOf so revertByteArray sees only the bytes kept.
        byte[] buf = new byte[getCipherBlkSize()];
        byte[] bufLessBlkSize = new byte[getCipherBlkSize()];
        byte[] bufConverted = null;
        // Only the remainder modulo 16 matters: 20 gives 4, while 32 and 0 both give 0. A
        // remainder of 0 keeps a short last block at its full read length.
        long originFileNumOfLessBlkSize = originFileLessBlkSizeDataNum % getCipherBlkSize();
        // Rounded up just below, e.g. a 20-byte file gives 1 full block plus 1 partial, so 2; a
        // full read is converted whole only while i stays under this count.
        long originFileBlkSizeNum = originFileObj.length() / getCipherBlkSize();
        long originFileLessBlkSizeNum = originFileObj.length() % getCipherBlkSize();
        try {
            int bytesReadNum;
            long i = 0;

            if (originFileLessBlkSizeNum > 0) {
                originFileBlkSizeNum += 1;
            }
            while ((bytesReadNum = fileInputStream.read(buf)) != -1) {
                // Whole blocks are reversed as full buffers. A short last block is reversed over
                // its own length only, cut to the given remainder when one is given, so a 20-byte
                // file gives 20 bytes.
                if (i < originFileBlkSizeNum && bytesReadNum == buf.length) {
                    bufConverted = StringUtil.revertByteArray(buf);
                    i++;
                } else if ((originFileNumOfLessBlkSize > 0) && (bytesReadNum >= originFileNumOfLessBlkSize)) {
                    System.arraycopy(buf, 0, bufLessBlkSize, 0, (int) originFileNumOfLessBlkSize);
                    bufConverted = StringUtil.revertByteArray(Arrays.copyOf(bufLessBlkSize, (int) originFileNumOfLessBlkSize));
                } else {
                    // Taken for a short read smaller than the remainder, or for any short read
                    // when the remainder is 0; all bytes read are converted.
                    System.arraycopy(buf, 0, bufLessBlkSize, 0, bytesReadNum);
                    bufConverted = StringUtil.revertByteArray(Arrays.copyOf(bufLessBlkSize, bytesReadNum));
                }
                // Writes the whole converted array: 16 bytes per full block, and the kept count
                // for a short last one.
                fileOutputStream.write(bufConverted, 0, bufConverted.length);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            // The input is closed first, and the output is flushed before it is closed. An
            // exception here returns false from the finally block, which replaces a true result
            // from the loop.
            try {
                fileInputStream.close();
                fileOutputStream.flush();
                fileOutputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean convertFileFormatBeforeDecryption(String originAkeyType, String targetAkeyType, String originFile, String targetFile) {
        boolean res = false;
        if (originAkeyType.equals(AKEY_SW_EDITION) && targetAkeyType.equals(AKEY_SW_EDITION)) {

        } else if (originAkeyType.equals(AKEY_SW_EDITION) && targetAkeyType.equals(AKEY_TF_EDITION)) {

        } else if (originAkeyType.equals(AKEY_SW_EDITION) && targetAkeyType.equals(AKEY_BT_EDITION)) {

        } else if (originAkeyType.equals(AKEY_SW_EDITION) && targetAkeyType.equals(AKEY_USB_EDITION)) {
            res = revertFileByteArray(originFile, targetFile, 0);
        } else if (originAkeyType.equals(AKEY_USB_EDITION) && targetAkeyType.equals(AKEY_USB_EDITION)) {

        } else if (originAkeyType.equals(AKEY_USB_EDITION) && targetAkeyType.equals(AKEY_SW_EDITION)) {
            res = revertFileByteArray(originFile, targetFile, 0);
        } else if (originAkeyType.equals(AKEY_USB_EDITION) && targetAkeyType.equals(AKEY_TF_EDITION)) {
            res = revertFileByteArray(originFile, targetFile, 0);
        } else if (originAkeyType.equals(AKEY_USB_EDITION) && targetAkeyType.equals(AKEY_BT_EDITION)) {
            res = revertFileByteArray(originFile, targetFile, 0);
        } else if (originAkeyType.equals(AKEY_TF_EDITION) && targetAkeyType.equals(AKEY_USB_EDITION)) {
            res = revertFileByteArray(originFile, targetFile, 0);
        } else if (originAkeyType.equals(AKEY_TF_EDITION) && targetAkeyType.equals(AKEY_SW_EDITION)) {

        } else if (originAkeyType.equals(AKEY_TF_EDITION) && targetAkeyType.equals(AKEY_TF_EDITION)) {

        } else if (originAkeyType.equals(AKEY_TF_EDITION) && targetAkeyType.equals(AKEY_BT_EDITION)) {

        } else if (originAkeyType.equals(AKEY_BT_EDITION) && targetAkeyType.equals(AKEY_USB_EDITION)) {
            res = revertFileByteArray(originFile, targetFile, 0);
        } else if (originAkeyType.equals(AKEY_BT_EDITION) && targetAkeyType.equals(AKEY_TF_EDITION)) {

        } else if (originAkeyType.equals(AKEY_BT_EDITION) && targetAkeyType.equals(AKEY_SW_EDITION)) {

        } else if (originAkeyType.equals(AKEY_BT_EDITION) && targetAkeyType.equals(AKEY_BT_EDITION)) {

        }

        return res;
    }

    @Override
    public boolean convertFileFormatAfterDecryption(String originAkeyType, String targetAkeyType, String originFile, String targetFile, long originFileLessBlkSizeDataNum) {
        boolean res = false;
        if (originAkeyType.equals(AKEY_SW_EDITION) && targetAkeyType.equals(AKEY_SW_EDITION)) {

        } else if (originAkeyType.equals(AKEY_SW_EDITION) && targetAkeyType.equals(AKEY_TF_EDITION)) {

        } else if (originAkeyType.equals(AKEY_SW_EDITION) && targetAkeyType.equals(AKEY_BT_EDITION)) {

        } else if (originAkeyType.equals(AKEY_SW_EDITION) && targetAkeyType.equals(AKEY_USB_EDITION)) {
            res = revertFileByteArray(originFile, targetFile, originFileLessBlkSizeDataNum);
        } else if (originAkeyType.equals(AKEY_USB_EDITION) && targetAkeyType.equals(AKEY_USB_EDITION)) {

        } else if (originAkeyType.equals(AKEY_USB_EDITION) && targetAkeyType.equals(AKEY_SW_EDITION)) {
            res = revertFileByteArray(originFile, targetFile, originFileLessBlkSizeDataNum);
        } else if (originAkeyType.equals(AKEY_USB_EDITION) && targetAkeyType.equals(AKEY_TF_EDITION)) {
            res = revertFileByteArray(originFile, targetFile, originFileLessBlkSizeDataNum);
        } else if (originAkeyType.equals(AKEY_USB_EDITION) && targetAkeyType.equals(AKEY_BT_EDITION)) {
            res = revertFileByteArray(originFile, targetFile, originFileLessBlkSizeDataNum);
        } else if (originAkeyType.equals(AKEY_TF_EDITION) && targetAkeyType.equals(AKEY_USB_EDITION)) {
            res = revertFileByteArray(originFile, targetFile, originFileLessBlkSizeDataNum);
        } else if (originAkeyType.equals(AKEY_TF_EDITION) && targetAkeyType.equals(AKEY_SW_EDITION)) {

        } else if (originAkeyType.equals(AKEY_TF_EDITION) && targetAkeyType.equals(AKEY_TF_EDITION)) {

        } else if (originAkeyType.equals(AKEY_TF_EDITION) && targetAkeyType.equals(AKEY_BT_EDITION)) {

        } else if (originAkeyType.equals(AKEY_BT_EDITION) && targetAkeyType.equals(AKEY_USB_EDITION)) {
            res = revertFileByteArray(originFile, targetFile, originFileLessBlkSizeDataNum);
        } else if (originAkeyType.equals(AKEY_BT_EDITION) && targetAkeyType.equals(AKEY_TF_EDITION)) {

        } else if (originAkeyType.equals(AKEY_BT_EDITION) && targetAkeyType.equals(AKEY_SW_EDITION)) {

        } else if (originAkeyType.equals(AKEY_BT_EDITION) && targetAkeyType.equals(AKEY_BT_EDITION)) {

        }

        return res;
    }

    @Override
    public byte[] convertKeyFormat(byte[] key) {

        // Chooses by this object's own type, not by a pair of types. bt, tf and sw return the same
        // key array, usb returns StringUtil.revertByteArray(key), and any other non-null type
        // returns null. A null type throws NullPointerException at the first equals call.
        byte[] keyConverted = null;
        if (this.type.equals(AKEY_BT_EDITION)
                || this.type.equals(AKEY_TF_EDITION)
                || this.type.equals(AKEY_SW_EDITION)) {
            keyConverted = key;
        } else if (this.type.equals(AKEY_USB_EDITION)) {
            keyConverted = StringUtil.revertByteArray(key);
        } else {
            keyConverted = null;
        }
        return keyConverted;

    }

}
