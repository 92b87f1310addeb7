package com.xiaomi.channel.commonutils.file;

import android.os.Environment;

/**
 * Stand-in for the file helpers of the Xiaomi push library (not served by a registry).
 */
public class FileUtils {
    private FileUtils() {
    }

    /** True when external storage is mounted for reading and writing. */
    public static boolean isExternalStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
