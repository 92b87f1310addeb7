/*
 * Resolves a UUID string to a display name through two fixed tables, one for services and one for
 * characteristics, filled once when the class loads. Callers pick a table with TYPE_SERVICE or
 * TYPE_CHARACTERISTIC and get a fallback name when the UUID is absent.
 */
package com.view.asim.abkey.utils;

import java.util.HashMap;

/**
 * Maps GATT service and characteristic UUIDs to readable names.
 */
public class SampleGattAttributes {
    private static HashMap<String, String> server_attributes = new HashMap();
    private static HashMap<String, String> characteristic_attributes = new HashMap();
    public static final int TYPE_SERVICE = 0;
    public static final int TYPE_CHARACTERISTIC = 1;


    public static String SERVICE_EMULATEDSERIAL = "Emulated Serial";

    public static  String CHARACTERISTIC_NOTIFY = "Notify";

    public static  String CHARACTERISTIC_WRITE = "Write";

    static {
        // Sample Services.
        server_attributes.put("0000ff00-0000-1000-8000-00805f9b34fb", SERVICE_EMULATEDSERIAL);


        // Sample Characteristics.
        characteristic_attributes.put("0000ff01-0000-1000-8000-00805f9b34fb", CHARACTERISTIC_NOTIFY);

        characteristic_attributes.put("0000ff02-0000-1000-8000-00805f9b34fb", CHARACTERISTIC_WRITE);

    }

    /**
     * Keys match as exact strings, so letter case matters. Example: the ff01 UUID with
     * TYPE_CHARACTERISTIC gives "Notify", but with TYPE_SERVICE it misses and returns defaultName;
     * any other type value also yields defaultName.
     */
    public static String lookup(String uuid, String defaultName,int type) {
        String name = null;
        switch (type){
            case TYPE_SERVICE:
                name = server_attributes.get(uuid);
                break;
            case TYPE_CHARACTERISTIC:
                name = characteristic_attributes.get(uuid);
                break;
        }
        return name == null ? defaultName : name;
    }

    /**
     * An unknown type gives 0; with the entries above, services give 1 and characteristics 2.
     */
    public static int getSize(int type) {
        int size = 0;
        switch (type){
            case TYPE_SERVICE:
                size = server_attributes.size();
                break;
            case TYPE_CHARACTERISTIC:
                size = characteristic_attributes.size();
                break;
        }
        return size;
    }
}
