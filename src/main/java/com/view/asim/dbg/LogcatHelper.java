/*
 * start gets the directory from the Context given to getInstance and does nothing without one. It
 * enables LogManager with this process id when LogManager is not yet in use, and hands the
 * buffer's reader to the dumper thread. stop only clears mDir. The dumper reads mDir again for
 * every line, so start and stop take effect from the next line without touching the thread. Each
 * written line carries the time at which it was read, not the time it was logged.
 */
package com.view.asim.dbg;

import android.content.Context;
import android.os.Process;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 把应用的日志(经 Log 写入 LogManager 的缓冲)保存到文件：应用外部文件目录(没有时为内部文件目录)
 * 下的 log/asim-日期.log，每天一个文件。日志上传时打包这些 .log 文件。
 * 读缓冲的线程在第一次 start 时启动，之后一直读，停止保存期间读到的日志丢弃，以免管道堵塞。
 */
public class LogcatHelper {
	private static final String TAG = "LogcatHelper";
	private static final String LOG_DIR = "log";

	private Context mContext;
	private Thread mDumper;
	/**
	 * Written under the lock by start and stop and read without it by the dumper thread, hence
	 * volatile.
	 */
	private volatile File mDir;

	private LogcatHelper() {
	}

	private static class Loader {
		static final LogcatHelper INSTANCE = new LogcatHelper();
	}

	public static LogcatHelper getInstance(Context context) {
		LogcatHelper helper = Loader.INSTANCE;
		if (context != null) {
			// Later calls with a context replace the stored one. The application context is
			// preferred, and the raw context is kept only when that is null.
			helper.mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		}
		return helper;
	}

	public static LogcatHelper getInstance() {
		return getInstance(null);
	}

	/** 日志目录；没有 Context 时为 null。 */
	private File getLogDir() {
		if (mContext == null) {
			return null;
		}
		File base = mContext.getExternalFilesDir(null);
		if (base == null) {
			base = mContext.getFilesDir();
		}
		return new File(base, LOG_DIR);
	}

	/**
	 * 开始保存日志。LogManager 在第一次开始时以本进程号启用。
	 */
	public synchronized void start() {
		File dir = getLogDir();
		if (dir == null) {
			return;
		}
		mDir = dir;
		LogManager manager = LogManager.getInstance();
		if (!manager.isUsed()) {
			manager.init(Process.myPid());
		}
		// The buffer's reader is fetched only here, once; later starts after a stop reuse the
		// running thread and its reader.
		if (mDumper == null) {
			final BufferedReader reader = manager.getBufferedReader();
			mDumper = new Thread("LogDumper") {
				@Override
				public void run() {
					dump(reader);
				}
			};
			mDumper.setDaemon(true);
			mDumper.start();
		}
	}

	/** 停止保存。 */
	public synchronized void stop() {
		mDir = null;
	}

	private void dump(BufferedReader reader) {
		SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd", Locale.US);
		SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
		Writer out = null;
		File openFile = null;
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				File dir = mDir;
				Date now = new Date();
				// The file name carries the current day, so after midnight the name changes, the
				// old writer is closed and a new file is opened in append mode.
				File file = dir == null ? null : new File(dir, "asim-" + day.format(now) + ".log");
				try {
					if (file == null || !file.equals(openFile)) {
						close(out);
						out = null;
						openFile = null;
						if (file == null) {
							continue;
						}
						dir.mkdirs();
						out = new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8");
						openFile = file;
					}
					out.write(time.format(now) + " " + line + "\n");
					out.flush();
				} catch (IOException e) {
					android.util.Log.w(TAG, "log write failed: " + e);
					close(out);
					out = null;
					openFile = null;
				}
			}
		} catch (IOException e) {
			android.util.Log.w(TAG, "log dump stopped: " + e);
		} finally {
			close(out);
		}
	}

	private static void close(Writer out) {
		if (out != null) {
			try {
				out.close();
			} catch (IOException e) {
				// 已无处可记
			}
		}
	}
}
