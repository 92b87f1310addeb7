package com.xiaomi.push.log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the log packager of the Xiaomi push library. pack() zips the app's log files into
 * one file in the given folder. Its rule: every "*.log" file, at any depth, under the app's files
 * folder (Context.getFilesDir()) and external files folder (Context.getExternalFilesDir(null)),
 * outside the given folder, last modified at or after the start (one still written after the end
 * holds lines of the dates too); taken newest first, each one that still fits within the maximum
 * size of the package (the sum of the files' sizes).
 */
public class LogPackager {
    private static final String TAG = "LogPackager";

    private int maxSize = Integer.MAX_VALUE;

    /** The most bytes of log files that one package takes. */
    public void setMaxSize(int maxSize) {
        this.maxSize = maxSize;
    }

    /** The zip file written in folder dir, or null when no log file fits or writing fails. */
    public File pack(Context context, Date start, Date end, File dir) {
        List<File> logs = new ArrayList<File>();
        collect(context.getFilesDir(), start.getTime(), dir, logs);
        collect(context.getExternalFilesDir(null), start.getTime(), dir, logs);
        Collections.sort(logs, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));

        List<File> packed = new ArrayList<File>();
        long total = 0;
        for (File log : logs) {
            if (total + log.length() <= maxSize) {
                total += log.length();
                packed.add(log);
            }
        }
        if (packed.isEmpty()) {
            return null;
        }
        File zip = new File(dir, "log_" + start.getTime() + "_" + end.getTime() + ".zip");
        byte[] buf = new byte[8192];
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (int i = 0; i < packed.size(); i++) {
                // entries are numbered, as files of the two folders may share a name
                out.putNextEntry(new ZipEntry(i + "_" + packed.get(i).getName()));
                try (InputStream in = new FileInputStream(packed.get(i))) {
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        out.write(buf, 0, n);
                    }
                }
                out.closeEntry();
            }
        } catch (IOException e) {
            Log.w(TAG, "packing the logs failed", e);
            zip.delete();
            return null;
        }
        return zip;
    }

    private static void collect(File folder, long start, File skip, List<File> logs) {
        File[] files = folder == null || folder.equals(skip) ? null : folder.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f.isDirectory()) {
                collect(f, start, skip, logs);
            } else if (f.getName().endsWith(".log") && f.lastModified() >= start) {
                logs.add(f);
            }
        }
    }
}
