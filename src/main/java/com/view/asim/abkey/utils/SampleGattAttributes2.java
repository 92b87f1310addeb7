/*
 * Resolves a UUID string to a display name from one table that holds services and characteristics
 * together, filled when the class loads. Only the emulated serial service and its notify and write
 * characteristics are entered; the other name constants are never put in the table.
 */
package com.view.asim.abkey.utils;

import java.util.HashMap;

/**
 * Maps GATT service and characteristic UUIDs to readable names.
 */
public class SampleGattAttributes2 {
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
       attributes.put("0000ff00-0000-1000-8000-00805f9b34fb", SERVICE_EMULATEDSERIAL);
        attributes.put("0000ff01-0000-1000-8000-00805f9b34fb", CHARACTERISTIC_NOTIFY);
        attributes.put("0000ff02-0000-1000-8000-00805f9b34fb", CHARACTERISTIC_WRITE);
    }

    /**
     * A miss, including a null uuid, returns defaultName; for example no UUID is mapped to the
     * battery name, so lookup never returns "Battery".
     */
    public static String lookup(String uuid, String defaultName) {
        String name = attributes.get(uuid);
        return name == null ? defaultName : name;
    }
}
