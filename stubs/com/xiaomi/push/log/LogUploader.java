package com.xiaomi.push.log;

import java.io.File;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the log uploader of the Xiaomi push library: a log task's finish queues an upload
 * request for the file that its prepare packed. The push vendor's log server cannot be had: an
 * upload only takes the queued requests off and logs them; the packed files stay where they are.
 */
public class LogUploader {
    private static final String TAG = "LogUploader";

    final Context context;
    final ConcurrentLinkedQueue<UploadRequest> tasks = new ConcurrentLinkedQueue<UploadRequest>();
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, TAG);
        thread.setDaemon(true);
        return thread;
    });

    public LogUploader(Context context) {
        this.context = context;
    }

    /** Takes the queued upload requests off after the delay in milliseconds. */
    void scheduleUpload(long delay) {
        executor.schedule(new Runnable() {
            @Override
            public void run() {
                UploadRequest request;
                while ((request = tasks.poll()) != null) {
                    Log.i(TAG, "no log server, not uploaded: " + request.name + " " + request.tag + " "
                            + request.file + (request.compressed ? " (compressed)" : ""));
                }
            }
        }, delay, TimeUnit.MILLISECONDS);
    }

    abstract class BaseLogTask {
        public abstract void prepare();

        public abstract void finish();
    }

    class UploadRequest {
        final String name;
        final String tag;
        final File file;
        final boolean compressed;

        UploadRequest(String name, String tag, File file, boolean compressed) {
            this.name = name;
            this.tag = tag;
            this.file = file;
            this.compressed = compressed;
        }
    }
}
