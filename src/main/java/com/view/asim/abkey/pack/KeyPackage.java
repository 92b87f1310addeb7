/*
 * Builds and serializes one protocol unit made of a key byte, a two-byte KeyHeader and an optional
 * value array. Each static factory pairs a key constant with a KeyHeader factory and stores the
 * caller's value array unchanged. toByteArray then lays out the key, the first two header bytes
 * and the value, in that order. The header has to be set before serialization because its bytes
 * are read at that moment. Nested interfaces hold further byte and int constants that sit
 * alongside the key constants.
 */
package com.view.asim.abkey.pack;

/**
 * Mutable holder: the setters can replace the key, header and value after a factory has built the
 * object. toByteArray uses whatever is current when it is called, so a changed field shows up in
 * the next serialization.
 */
public class KeyPackage {
    /**
     * Together with KEYHEADER_BITS_LEN this sets the fixed prefix of the serialized form: (8 + 16)
     * / 8 = 3 bytes before any value byte.
     */
    private static final int KEY_BITS_LEN=8; //密钥字段占位数
    private static final int KEYHEADER_BITS_LEN=16; //密钥头占位数

    /**
     * Key constants are grouped by name prefix, and their values repeat across groups. For
     * example, 0x10 is shared by MANUFACTURERNAME, STOPCONTROL, LOOKUPCONFIG, FEEDBACK_KEYEVENT,
     * RESETLOG_QUERYRESETLOG, FACTORYSET_SNSET and others. The key byte alone therefore does not
     * pick out one constant.
     */
    public static final byte KEY_PUBLIC_ACCESSTOKEN =0x00;
    public static final byte KEY_ACCESSAUTHENTICATION_CHALLENGE =0x01;
    public static final byte KEY_ACCESSAUTHENTICATION_REPONSE =0x02;
    public static final byte KEY_DEVICEINFO_MANUFACTURERNAME =0x10;
    public static final byte KEY_DEVICEINFO_MODELNUMBER =0x20;
    public static final byte KEY_DEVICEINFO_SERIALNUMBER =0x21;
    public static final byte KEY_DEVICEINFO_HARDWAREREVISION =0x22;
    public static final byte KEY_DEVICEINFO_FIRMWAREREVISION =0x30;
    public static final byte KEY_DEVICEINFO_SOFTWAREREVISION =0x31;
    public static final byte KEY_DEVICEINFO_LOOK =0x41;
    public static final byte KEY_DEVICEINFO_SYSTEMID =0x42;
    public static final byte KEY_BATTERYLEVEL_LOOK =0x43;
    public static final byte KEY_DEVICEINFO_BATTERYLEVEL =0x32;
    public static final byte KEY_DEVICEINFO_TFREIGN =0x50;
    public static final byte KEY_CONTROL_STOPCONTROL =0x10;
    public static final byte KEY_CONTROL_REDLIGHTDISPLAYMODE =0x20;
    public static final byte KEY_CONTROL_GREENLIGHTDISPLAYMODE =0x21;
    public static final byte KEY_CONTROL_BLUELIGHTDISPLAYMODE =0x22;
    public static final byte KEY_CONTROL_BUZZERWORKMODE =0x30;
    public static final byte KEY_CONTROL_SAMETIME_CONTROL =0x31;
    public static final byte KEY_PARAMETERCONFIG_TIMEDELAY =0x01;
    public static final byte KEY_PARAMETERCONFIG_LOOKUPCONFIG =0x10;
    public static final byte KEY_PARAMETERCONFIG_DEVICENAMECONFIG =0x20;
    public static final byte KEY_PARAMETERCONFIG_LOWBATTERYWARNINGLIMIT =0x21;
    public static final byte KEY_PARAMETERCONFIG_KEYSOUNDSWITCH =0x22;
    public static final byte KEY_PARAMETERCONFIG_BLENAMECONFIG =0x30;
    public static final byte KEY_FEEDBACK_KEYEVENT =0x10;
    public static final byte KEY_FIRMWAREUPDATE_FIRMWAREINFO =0x01;
    public static final byte KEY_FIRMWAREUPDATE_WRITEFILEBLOCK =0x02;
    public static final byte KEY_FIRMWAREUPDATE_WRITEEND =0x10;
    public static final byte KEY_FIRMWAREUPDATE_CHECKFIRMWAREFILE =0x11;
    public static final byte KEY_FIRMWAREUPDATE_STARTUPDATE =0x20;
    public static final byte KEY_FIRMWAREUPDATE_WRITEBLOCKEND = 0x21;
    public static final byte KEY_FIRMWAREUPDATE_INFOACK =0x30;
    public static final byte KEY_FIRMWAREUPDATE_RUNBLOCK =0x31;
    public static final byte KEY_FIRMWAREUPDATE_INRUNBLOCK =0x32;
    public static final byte KEY_RESETLOG_RETURNRESETLOG =0x20;
    public static final byte KEY_RESETLOG_QUERYRESETLOG =0x10;
    public static final byte KEY_FACTORYSET_SNSET =0x10;
    public static final byte KEY_FACTORYSET_ENTERPRISEPASSWORD =0x20;
    public static final byte KEY_MAINTENANCEORTEST_STARTLOGCOLLECT = 0x10;
    public static final byte KEY_MAINTENANCEORTEST_STOPLOGCOLLECT =0x11 ;
    public static final byte KEY_MAINTENANCEORTEST_LOGCOLLECTREPORT =0x12;
    public static final byte KEY_PASSTHROUGH_PASSTHROUGHCOMMANDFRAME =0x10;
    /**
     * Same byte, 0x10, as KEY_PASSTHROUGH_PASSTHROUGHCOMMANDFRAME; the two packages differ in the
     * KeyHeader factory their creators call.
     */
    public static final byte KEY_ATPassthrough_1 =0x10;
    public static final byte KEY_READWRITEMCU_REQUEST =0x10;
    public static final byte KEY_READWRITEMCU_RESPONSE =0x20;
    /**
     * Same byte, 0x20, as KEY_READWRITEMCU_RESPONSE and KEY_RESETLOG_RETURNRESETLOG.
     */
    public static final byte KEY_PASSTHROUGH_PASSTHROUGHCOMMANDFRAMERESPONSE =0x20;

    /**
     * Written as byte 0 of the serialized form, unchanged.
     */
    private byte key;
    /**
     * Must be non-null when toByteArray runs, and its own toByteArray must return at least two
     * bytes. Only those first two bytes are copied and any further ones are dropped.
     */
    private KeyHeader header;
    /**
     * May be null or empty; both add no bytes after the 3-byte prefix. Held by reference.
     */
    private byte[] keyValue;

    public byte getKey() {
        return key;
    }

    public void setKey(byte key) {
        this.key = key;
    }

    public KeyHeader getHeader() {
        return header;
    }

    public void setHeader(KeyHeader header) {
        this.header = header;
    }

    /**
     * Returns the stored array itself, not a copy, so writing into it changes what the next
     * toByteArray emits.
     */
    public byte[] getKeyValue() {
        return keyValue;
    }

    /**
     * Keeps the caller's array reference. Later edits by the caller to that array change the
     * serialized output.
     */
    public void setKeyValue(byte[] keyValue) {
        this.keyValue = keyValue;
    }

    /**
     * Allocates 3 + value length bytes, puts the key at index 0 and the header's first two bytes
     * at 1 and 2, then copies the value from index 3. Example: key 0x02, header bytes h0 h1, value
     * {a,b,c,d} gives a 7-byte array [0x02,h0,h1,a,b,c,d]. A null value gives 3 bytes. A null
     * header throws NullPointerException, and a header array shorter than two bytes throws
     * ArrayIndexOutOfBoundsException.
     */
    public byte[] toByteArray(){
        byte[] keyPackageByteArray;
        int valueLen=0;
        // The null check is needed because reading keyValue.length on a null value would throw
        // before the array could be sized.
        if(keyValue==null){
            valueLen=0;
        }else{
            valueLen=keyValue.length;
        }
        // 1 byte key + 2 bytes header + value
        keyPackageByteArray=new byte[(KEY_BITS_LEN+KEYHEADER_BITS_LEN)/8+valueLen];
        keyPackageByteArray[0]=this.key;
        // The header is serialized on every call, so changes made through setHeader or to the
        // header object itself are picked up.
        byte[] keyHeaderByteArray = header.toByteArray();
        keyPackageByteArray[1]= keyHeaderByteArray[0];
        keyPackageByteArray[2]= keyHeaderByteArray[1];
        // A second null guard, because the copy loop reads keyValue.length again. An empty array
        // passes the check, but the loop body never runs.
        if(keyValue!=null) {
            // i walks the output from offset 3, and i - 3 maps back to value index 0. A 4-byte
            // value fills output positions 3 through 6, which exactly reaches the end of the array
            // sized above.
            for (int i = 3; i < keyValue.length+3; i++) {
                keyPackageByteArray[i] = keyValue[i - 3];
            }
        }
        return keyPackageByteArray;
    }

    /**
     * Each factory follows the same three steps: assign the key constant, build the header from a
     * KeyHeader factory and store the value as given. This one and the next few call header
     * factories that take no arguments, so the header is built without looking at the value.
     */
    public static KeyPackage createChallengeKeyPackage(byte[] keyValue) {
        KeyPackage keyPackage=new KeyPackage();
        keyPackage.key=KEY_ACCESSAUTHENTICATION_CHALLENGE;
        keyPackage.header= KeyHeader.createChallengeKeyHeader();
        keyPackage.keyValue=keyValue;
        return keyPackage;
    }

    public static KeyPackage createReponseKeyPackage(byte[] keyValue) {
        KeyPackage keyPackage=new KeyPackage();
        keyPackage.key= KEY_ACCESSAUTHENTICATION_REPONSE;
        keyPackage.header= KeyHeader.createReponseeKeyHeader();
        keyPackage.keyValue=keyValue;
        return keyPackage;
    }

    public static KeyPackage createAccessTokenKeyPackage(byte[] keyValue) {
        KeyPackage keyPackage=new KeyPackage();
        keyPackage.key= KEY_PUBLIC_ACCESSTOKEN;
        keyPackage.header= KeyHeader.createAccessTokenKeyHeader();
        keyPackage.keyValue=keyValue;
        return keyPackage;
    }

    public static KeyPackage createManufacturerNameKeyPackage(byte[] keyValue) {
        KeyPackage keyPackage=new KeyPackage();
        keyPackage.key= KEY_DEVICEINFO_MANUFACTURERNAME;
        keyPackage.header= KeyHeader.createManufacturerNameKeyHeader();
        keyPackage.keyValue=keyValue;
        return keyPackage;
    }

    public static KeyPackage createModelNumberKeyPackage(byte[] keyValue) {
        KeyPackage keyPackage=new KeyPackage();
        keyPackage.key= KEY_DEVICEINFO_MODELNUMBER;
        keyPackage.header= KeyHeader.createModelNumberKeyHeader();
        keyPackage.keyValue=keyValue;
        return keyPackage;
    }

    public static KeyPackage createSerialNumberKeyPackage(byte[] keyValue) {
        KeyPackage keyPackage=new KeyPackage();
        keyPackage.key= KEY_DEVICEINFO_SERIALNUMBER;
        keyPackage.header= KeyHeader.createSerialNumberKeyHeader();
        keyPackage.keyValue=keyValue;
        return keyPackage;
    }

    /**
     * Unlike the factories above, this hands keyValue to the header factory as well, so the header
     * can be derived from the value. A null keyValue is passed to KeyHeader as it is.
     */
    public static KeyPackage createHardwareRevisionKeyPackage(byte[] keyValue) {
        KeyPackage keyPackage=new KeyPackage();
        keyPackage.key= KEY_DEVICEINFO_HARDWAREREVISION;
        keyPackage.header= KeyHeader.createHardwareRevisionKeyHeader(keyValue);
        keyPackage.keyValue=keyValue;
        return keyPackage;
    }

    public static KeyPackage createFirmwareRevisionKeyPackage(byte[] keyValue) {
        KeyPackage keyPackage=new KeyPackage();
        keyPackage.key= KEY_DEVICEINFO_FIRMWAREREVISION;
        keyPackage.header= KeyHeader.createFirmwareRevisionKeyHeader(keyValue);
        keyPackage.keyValue=keyValue;
        return keyPackage;
    }

    public static KeyPackage createSoftwareRevisionKeyPackage(byte[] keyValue) {
        KeyPackage keyPackage=new KeyPackage();
        keyPackage.key= KEY_DEVICEINFO_SOFTWAREREVISION;
        keyPackage.header= KeyHeader.createSoftwareRevisionKeyHeader(keyValue);
        keyPackage.keyValue=keyValue;
        return keyPackage;
    }

    /**
     * A query with no payload: keyValue is null, so toByteArray yields only the 3-byte prefix.
     */
    public static KeyPackage createLookInfoAndStateKeyPackage() {
        KeyPackage keyPackage=new KeyPackage();
        keyPackage.key= KEY_DEVICEINFO_LOOK;
        keyPackage.header= KeyHeader.createLookInfoAndStateKeyHeader();
        keyPackage.keyValue=null;
        return keyPackage;
    }

    /**
     * Passes the value both to the header factory and into the package, like the revision
     * factories above.
     */
    public static KeyPackage createSystemIdGetKeyPackage(byte[] keyValue) {
        KeyPackage keyPackage=new KeyPackage();
        keyPackage.key= KEY_DEVICEINFO_SYSTEMID;
        keyPackage.header= KeyHeader.createSystemIdGetKeyHeader(keyValue);
        keyPackage.keyValue=keyValue;
        return keyPackage;
    }

    /**
     * No payload, so it serializes to 3 bytes. The key is KEY_BATTERYLEVEL_LOOK (0x43), not
     * KEY_DEVICEINFO_BATTERYLEVEL.
     */
    public static KeyPackage createBatteryLevelKeyPackage() {
        KeyPackage keyPackage=new KeyPackage();
        keyPackage.key= KEY_BATTERYLEVEL_LOOK;
        keyPackage.header= KeyHeader.createBatteryLevelHeader();
        keyPackage.keyValue=null;
        return keyPackage;
    }

    public static KeyPackage createSNSetKeyPackage(byte[] keyValue) {
        KeyPackage keyPackage=new KeyPackage();
        keyPackage.key= KEY_FACTORYSET_SNSET;
        keyPackage.header= KeyHeader.createSNSetHeader();
        keyPackage.keyValue=keyValue;
        return keyPackage;
    }

    public static KeyPackage createEnterprisePasswordKeyPackage(byte[] keyValue) {
        KeyPackage keyPackage=new KeyPackage();
        keyPackage.key= KEY_FACTORYSET_ENTERPRISEPASSWORD;
        keyPackage.header= KeyHeader.createEnterprisePasswordHeader();
        keyPackage.keyValue=keyValue;
        return keyPackage;
    }

    /**
     * No payload, so it serializes to 3 bytes; it shares the key byte 0x10 with the device-info
     * manufacturer-name package.
     */
    public static KeyPackage createStopControlKeyPackage() {
        KeyPackage keyPackage=new KeyPackage();
        keyPackage.key= KEY_CONTROL_STOPCONTROL;
        keyPackage.header= KeyHeader.createStopControlKeyHeader();
        keyPackage.keyValue=null;
        return keyPackage;
    }

    public static KeyPackage createRedLightDisplayModeKeyPackage(byte[] keyValue) {
        KeyPackage keyPackage=new KeyPackage();
        keyPackage.key= KEY_CONTROL_REDLIGHTDISPLAYMODE;
        keyPackage.header= KeyHeader.createRedLightDisplayModeKeyHeader();
        keyPackage.keyValue=keyValue;
        return keyPackage;
    }

    public static KeyPackage createGreenLightDisplayModeKeyPackage(byte[] keyValue) {
        KeyPackage keyPackage=new KeyPackage();
        keyPackage.key= KEY_CONTROL_GREENLIGHTDISPLAYMODE;
        keyPackage.header= KeyHeader.createGreenLightDisplayModeKeyHeader();
        keyPackage.keyValue=keyValue;
        return keyPackage;
    }

    public static KeyPackage createBlueLightDisplayModeKeyPackage(byte[] keyValue) {
        KeyPackage keyPackage=new KeyPackage();
        keyPackage.key= KEY_CONTROL_BLUELIGHTDISPLAYMODE;
        keyPackage.header= KeyHeader.createBlueLightDisplayModeKeyHeader();
        keyPackage.keyValue=keyValue;
        return keyPackage;
    }

    public static KeyPackage createBuzzerWorkModeKeyPackage(byte[] keyValue) {
        KeyPackage keyPackage=new KeyPackage();
        keyPackage.key= KEY_CONTROL_BUZZERWORKMODE;
        keyPackage.header= KeyHeader.createBuzzerWorkModeKeyHeader();
        keyPackage.keyValue=keyValue;
        return keyPackage;
    }

    /**
     * Key 0x31 with a null value, so the output is the key, the two header bytes and nothing else.
     */
    public static KeyPackage createSameTimeControlKeyPackage() {
        KeyPackage keyPackage=new KeyPackage();
        keyPackage.key= KEY_CONTROL_SAMETIME_CONTROL;
        keyPackage.header= KeyHeader.createSameTimeControlKeyHeader();
        keyPackage.keyValue=null;
        return keyPackage;
    }

    public static KeyPackage createTimeDelayKeyPackage(byte[] keyValue) {
        KeyPackage keyPackage=new KeyPackage();
        keyPackage.key= KEY_PARAMETERCONFIG_TIMEDELAY;
        keyPackage.header= KeyHeader.createTimeDelayKeyHeader();
        keyPackage.keyValue=keyValue;
        return keyPackage;
    }

    public static KeyPackage createLookupConfigKeyPackage() {
        KeyPackage keyPackage=new KeyPackage();
        keyPackage.key= KEY_PARAMETERCONFIG_LOOKUPCONFIG;
        keyPackage.header= KeyHeader.createLookupConfigKeyHeader();
        keyPackage.keyValue=null;
        return keyPackage;
    }

    /**
     * The header factory receives the name bytes, so the header is built from this value, unlike
     * the light, buzzer and sound-switch configuration factories that take no value for their
     * headers.
     */
    public static KeyPackage createDeviceNameConfigKeyPackage(byte[] keyValue) {
        KeyPackage keyPackage=new KeyPackage();
        keyPackage.key= KEY_PARAMETERCONFIG_DEVICENAMECONFIG;
        keyPackage.header= KeyHeader.createDeviceNameConfigKeyHeader(keyValue);
        keyPackage.keyValue=keyValue;
        return keyPackage;
    }

    public static KeyPackage createLowBatteryWarningLimitKeyPackage(byte[] keyValue) {
        KeyPackage keyPackage=new KeyPackage();
        keyPackage.key= KEY_PARAMETERCONFIG_LOWBATTERYWARNINGLIMIT;
        keyPackage.header= KeyHeader.createLowBatteryWarningLimitKeyHeader();
        keyPackage.keyValue=keyValue;
        return keyPackage;
    }

    public static KeyPackage createKeySoundSwitchKeyPackage(byte[] keyValue) {
        KeyPackage keyPackage=new KeyPackage();
        keyPackage.key= KEY_PARAMETERCONFIG_KEYSOUNDSWITCH;
        keyPackage.header= KeyHeader.createKeySoundSwitchKeyHeader();
        keyPackage.keyValue=keyValue;
        return keyPackage;
    }

    /**
     * Uses the generic createKeyHeaderFromKeyValue rather than a header factory named for this
     * key. The write-file-block, write-end and check-firmware-file factories below do the same.
     */
    public static KeyPackage createBleNameConfigKeyPackage(byte[] keyValue) {
        KeyPackage keyPackage=new KeyPackage();
        keyPackage.key= KEY_PARAMETERCONFIG_BLENAMECONFIG;
        keyPackage.header= KeyHeader.createKeyHeaderFromKeyValue(keyValue);
        keyPackage.keyValue=keyValue;
        return keyPackage;
    }

    public static KeyPackage createKeyEventKeyPackage(byte[] keyValue) {
        KeyPackage keyPackage=new KeyPackage();
        keyPackage.key= KEY_FEEDBACK_KEYEVENT;
        keyPackage.header= KeyHeader.createKeyEventKeyHeader();
        keyPackage.keyValue=keyValue;
        return keyPackage;
    }

    /**
     * Stores the value, but the header factory gets no argument, so the header does not depend on
     * it.
     */
    public static KeyPackage createStartLogCollectKeyPackage(byte[] keyValue) {
        KeyPackage keyPackage=new KeyPackage();
        keyPackage.key= KEY_MAINTENANCEORTEST_STARTLOGCOLLECT;
        keyPackage.header= KeyHeader.createStartLogCollectHeader();
        keyPackage.keyValue=keyValue;
        return keyPackage;
    }

    /**
     * Serializes to the 3-byte prefix only, because keyValue is set to null.
     */
    public static KeyPackage createStopLogCollectKeyPackage() {
        KeyPackage keyPackage=new KeyPackage();
        keyPackage.key= KEY_MAINTENANCEORTEST_STOPLOGCOLLECT;
        keyPackage.header= KeyHeader.createStopLogCollectKeyHeader();
        keyPackage.keyValue=null;
        return keyPackage;
    }

    /**
     * Value-dependent header, built from the same array that is stored as the payload.
     */
    public static KeyPackage createLogCollectReportKeyPackage(byte[] keyValue) {
        KeyPackage keyPackage=new KeyPackage();
        keyPackage.key= KEY_MAINTENANCEORTEST_LOGCOLLECTREPORT;
        keyPackage.header= KeyHeader.createLogCollectReportKeyHeader(keyValue);
        keyPackage.keyValue=keyValue;
        return keyPackage;
    }

    /**
     * Request and response passthrough factories both derive the header from the value. They
     * differ in key byte: 0x10 here and 0x20 in the response.
     */
    public static KeyPackage createPassthroughCommandFrameKeyPackage(byte[] keyValue) {
        KeyPackage keyPackage=new KeyPackage();
        keyPackage.key= KEY_PASSTHROUGH_PASSTHROUGHCOMMANDFRAME;
        keyPackage.header= KeyHeader.createPassthroughCommandFrameKeyHeader(keyValue);
        keyPackage.keyValue=keyValue;
        return keyPackage;
    }

    public static KeyPackage createPassthroughCommandFrameResponseKeyPackage(byte[] keyValue) {
        KeyPackage keyPackage=new KeyPackage();
        keyPackage.key= KEY_PASSTHROUGH_PASSTHROUGHCOMMANDFRAMERESPONSE;
        keyPackage.header= KeyHeader.createPassthroughCommandFrameResponseKeyHeader(keyValue);
        keyPackage.keyValue=keyValue;
        return keyPackage;
    }

    public static KeyPackage createReadWriteMcuRequestKeyPackage(byte[] keyValue) {
        KeyPackage keyPackage=new KeyPackage();
        keyPackage.key= KEY_READWRITEMCU_REQUEST;
        keyPackage.header= KeyHeader.createReadWriteMcuRequestKeyHeader(keyValue);
        keyPackage.keyValue=keyValue;
        return keyPackage;
    }

    public static KeyPackage createReadWriteMcuResponseKeyPackage(byte[] keyValue) {
        KeyPackage keyPackage=new KeyPackage();
        keyPackage.key= KEY_READWRITEMCU_RESPONSE;
        keyPackage.header= KeyHeader.createReadWriteMcuRequestKeyHeader(keyValue);
        keyPackage.keyValue=keyValue;
        return keyPackage;
    }

    /**
     * Header derived from the firmware info value; the value array is stored without being
     * inspected here.
     */
    public static KeyPackage createFirmwareInfoKeyPackage(byte[] keyValue) {
        KeyPackage keyPackage=new KeyPackage();
        keyPackage.key= KEY_FIRMWAREUPDATE_FIRMWAREINFO;
        keyPackage.header= KeyHeader.createFirmwareInfoKeyHeader(keyValue);
        keyPackage.keyValue=keyValue;
        return keyPackage;
    }

    /**
     * A new KeyPackage is built per call, so each block gets its own header computed from that
     * block's bytes.
     */
    public static KeyPackage createWriteFileBlockKeyPackage(byte[] keyValue) {
        KeyPackage keyPackage=new KeyPackage();
        keyPackage.key= KEY_FIRMWAREUPDATE_WRITEFILEBLOCK;
        keyPackage.header= KeyHeader.createKeyHeaderFromKeyValue(keyValue);
        keyPackage.keyValue=keyValue;
        return keyPackage;
    }

    public static KeyPackage createWriteEndKeyPackage(byte[] keyValue) {
        KeyPackage keyPackage=new KeyPackage();
        keyPackage.key= KEY_FIRMWAREUPDATE_WRITEEND;
        keyPackage.header= KeyHeader.createKeyHeaderFromKeyValue(keyValue);
        keyPackage.keyValue=keyValue;
        return keyPackage;
    }

    public static KeyPackage createCheckFirmwareFileKeyPackage(byte[] keyValue) {
        KeyPackage keyPackage=new KeyPackage();
        keyPackage.key= KEY_FIRMWAREUPDATE_CHECKFIRMWAREFILE;
        keyPackage.header= KeyHeader.createKeyHeaderFromKeyValue(keyValue);
        keyPackage.keyValue=keyValue;
        return keyPackage;
    }

    public static KeyPackage createStartUpdateKeyPackage(byte[] keyValue) {
        KeyPackage keyPackage=new KeyPackage();
        keyPackage.key= KEY_FIRMWAREUPDATE_STARTUPDATE;
        keyPackage.header= KeyHeader.createReadWriteMcuRequestKeyHeader(keyValue);
        keyPackage.keyValue=keyValue;
        return keyPackage;
    }

    /**
     * keyValue is never assigned here and stays at its default null. toByteArray therefore returns
     * just the key and the two header bytes, as the explicit-null factories do.
     */
    public static KeyPackage createRunBlockKeyPackage() {
        KeyPackage keyPackage=new KeyPackage();
        keyPackage.key=KEY_FIRMWAREUPDATE_RUNBLOCK;
        keyPackage.header= KeyHeader.createRunBlockKeyHeader();
        return keyPackage;
    }

    /**
     * Like createRunBlockKeyPackage, this leaves keyValue at its default null, giving a 3-byte
     * serialization.
     */
    public static KeyPackage createQueryResetLogKeyPackage() {
        KeyPackage keyPackage=new KeyPackage();
        keyPackage.key=KEY_RESETLOG_QUERYRESETLOG;
        keyPackage.header= KeyHeader.createQueryResetLogKeyHeader();
        return keyPackage;
    }

    /**
     * Keyed with KEY_ATPassthrough_1 (0x10), the same byte as the command-frame passthrough; the
     * header comes from a separate AT-instruction header factory that receives the value.
     */
    public static KeyPackage createPassthroughATInstructionKeyPackage(byte[] keyValue) {
        KeyPackage keyPackage=new KeyPackage();
        keyPackage.key=KEY_ATPassthrough_1;
        keyPackage.header= KeyHeader.createPassthroughATInstructionKeyHeader(keyValue);
        keyPackage.keyValue=keyValue;
        return keyPackage;
    }

    /**
     * Returns true for a null package, a null value or a zero-length value alike. The conditions
     * are tested left to right with short-circuit ||, so getKeyValue is only reached when the
     * package is non-null. An array holding only zero bytes still counts as non-empty.
     */
    public static boolean isKeyPackageValueNull(KeyPackage keyPackage) {
        if(keyPackage==null||keyPackage.getKeyValue()==null||keyPackage.getKeyValue().length==0){
            return true;
        }
        return false;
    }

    /**
     * Interface fields are implicitly public static final, so these are compile-time byte
     * constants reachable as KeyPackage.FirmwareInfoValueColumns.FILE_LEN and so on.
     */
    public interface FirmwareInfoValueColumns {
        byte FILE_LEN =0x03;
        byte MD5_HASH =0x20;
    }

    /**
     * Unlike the two neighbouring interfaces, these are int constants, so they can be added to
     * offsets or lengths without a cast.
     */
    public interface ReadWriteMcuKeyValueLengthColumns {
        int BLOCK_ID = 1;
        int DATA_SIZE = 2;
        int RESULTS_CODE = 1;
        int RESPONSE_CODE = 1;
    }

    /**
     * Byte constants, also implicitly public static final; READ is 0x00, the same value as an
     * element of a freshly allocated byte array.
     */
    public interface ReadWriteMcuKeyRequestCodeColumns {
        byte READ =0x00;
        byte WRITE = 0x21;
    }
}
