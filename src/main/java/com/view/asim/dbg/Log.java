/*
 * Each level method writes to logcat first and then passes the same text to toBuffer with a
 * one-letter level. The Throwable variants append the stack trace after a newline, so the buffered
 * copy keeps it too.
 */
package com.view.asim.dbg;

/**
 * @Description :日志输出类，输出到 logcat，LogManager 启用时同时写入其缓冲区
 */
public class Log {

    public static void d(String tag, String msg) {
        android.util.Log.d(tag, msg);
        toBuffer(tag, msg, "D");
    }

    public static void d(String tag, String msg, Throwable tr) {
        android.util.Log.d(tag, msg, tr);
        toBuffer(tag, msg + '\n' + android.util.Log.getStackTraceString(tr), "D");
    }

    public static void i(String tag, String msg) {
        android.util.Log.i(tag, msg);
        toBuffer(tag, msg, "I");
    }

    public static void w(String tag, String msg) {
        android.util.Log.w(tag, msg);
        toBuffer(tag, msg, "W");
    }

    public static void w(String tag, String msg, Throwable tr) {
        android.util.Log.w(tag, msg, tr);
        toBuffer(tag, msg + '\n' + android.util.Log.getStackTraceString(tr), "W");
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, msg);
        toBuffer(tag, msg, "E");
    }

    public static void e(String tag, String msg, Throwable tr) {
        android.util.Log.e(tag, msg, tr);
        toBuffer(tag, msg + '\n' + android.util.Log.getStackTraceString(tr), "E");
    }

    /**
     * Checks isUsed on every call, so messages logged before LogManager is enabled go to logcat
     * only.
     */
    private static void toBuffer(String tag, String msg, String semaphore) {
        LogManager manager = LogManager.getInstance();
        if (manager.isUsed()) {
            manager.writeToBuffer(tag, msg, semaphore);
        }
    }
}
