/*
 * Formatted log lines are queued by writeToBuffer, and a worker thread drains the queue into a
 * piped writer whose connected reader is exposed through getBufferedReader. init must run before
 * queued lines are written out, and destroy stops the worker and closes both pipe ends.
 */
package com.view.asim.dbg;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.PipedReader;
import java.io.PipedWriter;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * @Description :Log管理类
 */
public class LogManager {

    /**
     * Set by init and cleared by destroy, and it keeps the worker loop running.
     */
    private boolean used = false;

    private PipedReader reader = new PipedReader();
    private PipedWriter writer = new PipedWriter();
    private BufferedReader bufferedReader = new BufferedReader(reader);
    private BufferedWriter bufferedWriter = new BufferedWriter(writer);
    private int mPId;
    private BlockingQueue<String> logQueue = new LinkedBlockingQueue<String>();

    /**
     * Each take blocks until a line arrives, and the flush makes it readable on the pipe at once.
     * Errors are printed and the loop continues.
     */
    private Thread workThread = new Thread() {
        public void run() {
            String log;
            while (used) {
                try {
                    log = logQueue.take();
                    bufferedWriter.write(log, 0, log.length());
                    bufferedWriter.newLine();
                    bufferedWriter.flush();
                } catch (Exception e) {
                    e.printStackTrace();
                } 
            }
        }
    };

    private LogManager() {

    }

    public synchronized static LogManager getInstance() {
       return Loader.INSTANCE;
    }
    
    private static class Loader
    {
        static LogManager INSTANCE = new LogManager();
    }

    public boolean isUsed() {
        return used;
    }

    public void init(int pId) {
        used = true;
        mPId = pId;
        try {
            // The pipe is connected before the worker starts, so its first write has a
            // destination.
            writer.connect(reader);
            workThread.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void writeToBuffer(String strTag, String strContent, String semaphore) {
        // Semaphore "I", tag "Net", pid 12 and content "ok" give "I/Net(12): ok".
        String strLog = semaphore + "/" + strTag + "("+mPId+"): " + strContent;
        try {
            logQueue.add(strLog);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public BufferedReader getBufferedReader() {
        return bufferedReader;
    }

    public void destroy() {
        used = false;
        // This wakes a worker blocked in take. The exception is caught, and the loop then sees
        // used is false.
        workThread.interrupt();
        try {
            writer.close();
            reader.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
