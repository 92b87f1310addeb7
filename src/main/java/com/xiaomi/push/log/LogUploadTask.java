/*
 * Packs device logs from a date range into a file under the app's external .logcache folder, then
 * hands that file to its owning uploader as a queued upload request. The context, task queue and
 * scheduler used here all belong to the owning uploader. finish only reads the logFile that
 * prepare sets, so prepare must run first for anything to be queued.
 */
package com.xiaomi.push.log;

import com.xiaomi.channel.commonutils.file.FileUtils;

import java.io.File;
import java.util.Date;

class LogUploadTask extends LogUploader.BaseLogTask {
    final boolean compressed;
    final Date endDate;
    /**
     * Null until prepare packs successfully; it stays null when external storage is unavailable,
     * when the folder is not a directory after mkdirs, or when packing throws a
     * NullPointerException.
     */
    File logFile;
    final int maxSize;
    final String name;
    final LogUploader owner;
    final Date startDate;
    final String tag;

    LogUploadTask(LogUploader logUploader, int maxSize, Date startDate, Date endDate, String name, String tag, boolean compressed) {
        logUploader.super();
        this.owner = logUploader;
        this.maxSize = maxSize;
        this.startDate = startDate;
        this.endDate = endDate;
        this.name = name;
        this.tag = tag;
        this.compressed = compressed;
    }

    @Override
    public void prepare() {
        if (FileUtils.isExternalStorageAvailable()) {
            try {
                File file = new File(this.owner.context.getExternalFilesDir(null) + "/.logcache");
                file.mkdirs();
                if (file.isDirectory()) {
                    LogPackager logPackager = new LogPackager();
                    logPackager.setMaxSize(this.maxSize);
                    this.logFile = logPackager.pack(this.owner.context, this.startDate, this.endDate, file);
                }
            } catch (NullPointerException ignored) {
            }
        }
    }

    @Override
    public void finish() {
        File file = this.logFile;
        if (file != null && file.exists()) {
            this.owner.tasks.add(this.owner.new UploadRequest(this.name, this.tag, this.logFile, this.compressed));
        }
        // Runs even when no file was queued, so the uploader is told to process its queue with no
        // delay either way.
        this.owner.scheduleUpload(0L);
    }
}
