/*
 * Progress event reused per download key: each key gets one instance, kept in a static concurrent
 * map under the key's decimal string. getDownloadProgressEvent looks up or creates that instance,
 * then overwrites its status and lengths. As a result, every caller for the same key receives and
 * changes the same object.
 */
package com.view.asim.event;

import java.util.concurrent.ConcurrentHashMap;

/**
 * 下载进度变更
 */
public class DownloadProgressEvent {
    public static String PROGRESS = "progress";

    public static String SUCCESS = "success";

    public static String FAIL = "fail";

    /**
     * 下载标示
     */
    public long mDownloadKey;

    /**
     * 当前下载进度
     */
    public int mCurrentDownloadLength;

    /**
     * 需要下载文件的总长度
     */
    public int mTotalLength;

    public String mStatus;

    /**
     * Nothing in this class removes entries, so each distinct key stays mapped for as long as the
     * class is loaded.
     */
    private static ConcurrentHashMap<String, DownloadProgressEvent> mDownloadEvent = new ConcurrentHashMap<>();

    /**
     * Example: the first call with key 42 creates an instance and stores it under "42". A later
     * call with key 42, 50 of 100 and PROGRESS returns that same object, now holding 50 and 100.
     */
    public static DownloadProgressEvent getDownloadProgressEvent(long downloadKey, int curLength, int totalLength, String status) {
        DownloadProgressEvent downloadProgressEvent = mDownloadEvent.get("" + downloadKey);
        if (downloadProgressEvent == null) {
            downloadProgressEvent = new DownloadProgressEvent();
            downloadProgressEvent.mDownloadKey = downloadKey;
            mDownloadEvent.put("" + downloadKey, downloadProgressEvent);
        }

        downloadProgressEvent.mStatus = status;
        downloadProgressEvent.mCurrentDownloadLength = curLength;
        downloadProgressEvent.mTotalLength = totalLength;

        return downloadProgressEvent;
    }


    /**
     * The text leaves out mStatus.
     */
    @Override
    public String toString() {
        return "DownloadProgressEvent{" +
                "mDownloadKey=" + mDownloadKey +
                ", mCurrentDownloadLength=" + mCurrentDownloadLength +
                ", mTotalLength=" + mTotalLength +
                '}';
    }
}
