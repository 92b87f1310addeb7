/*
 * Resolves a UUID string to a display name from one table filled at class load, with the emulated
 * serial service and notify characteristic keyed by the ffe0 and ffe1 UUIDs and no write
 * characteristic entered.
 */
package com.view.asim.abkey.utils;

import java.util.HashMap;

/**
 * Maps GATT service and characteristic UUIDs to readable names.
 */
public class SampleGattAttributes3 {
    private static HashMap<String, String> attributes = new HashMap();

    public static  String SERVICE_BATTERY = "Battery";
    public static  String SERVICE_DEVICEINFO = "Device Info";
    public static String SERVICE_EMULATEDSERIAL = "Emulated Serial";

    public static String Characteristic_MANUFACTURERNAME = "Manufacturer Name";

    public static String CHARACTERISTIC_MODELNUMBER = "Model Number";

    public static String CHARACTERISTIC_SERIALNUMBER = "Serial Number";

    public static  String CHARACTERISTIC_HARDWAREREVISION = "Hardware Revision";

    public static  String CHARACTERISTIC_FIRMWAREREVISION = "Firmware Revision";

    public static  String CHARACTERISTIC_SOFTWAREREVISION = "Software Revision";

    public static  String CHARACTERISTIC_SYSTEMID = "System ID";
    public static  String CHARACTERISTIC_BATTERYLEVEL = "Battery Level";
    public static  String CHARACTERISTIC_NOTIFY = "Notify";
    public static  String CHARACTERISTIC_WRITE = "Write";

    static {
        attributes.put("0000ffe0-0000-1000-8000-00805f9b34fb", SERVICE_EMULATEDSERIAL);
        attributes.put("0000ffe1-0000-1000-8000-00805f9b34fb", CHARACTERISTIC_NOTIFY);
    }

    /**
     * Example: "0000ffe1-0000-1000-8000-00805f9b34fb" returns "Notify", while the ff01 UUID used
     * by the other tables is absent here and returns defaultName.
     */
    public static String lookup(String uuid, String defaultName) {
        String name = attributes.get(uuid);
        return name == null ? defaultName : name;
    }
}
