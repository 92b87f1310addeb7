package com.view.asim.qiniu.io;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.view.asim.dbg.Log;
import com.view.asim.manager.AppConfigManager;
import com.view.asim.qiniu.auth.JSONObjectRet;
import com.view.asim.qiniu.conf.Conf;
import com.view.asim.qiniu.utils.ICancel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.CRC32;

/**
 * Form upload of one file to the upload host: a multipart/form-data POST with the fields
 * "token", "key", the extra params and "crc32" (when asked for), then the file as "file". It runs
 * on a background thread; on the main thread (as the SDK's callers expect), the JSON reply goes to
 * ret.onSuccess, any error (an HTTP status other than 200 included) to ret.onFailure, and the bytes sent
 * so far to ret.onProcess.
 */
public class IO {
	private static final String TAG = "IO";

	/**
	 * System property naming the upload host; when set it wins over the server settings, so runs
	 * and tests point uploads at this machine.
	 */
	public static final String UP_HOST_PROPERTY = "com.view.asim.qiniu.uphost";

	private static final int BUFFER_SIZE = 8 * 1024;
	private static final int TIMEOUT = 30000;

	/** One upload at a time, in the order asked, as the SDK's tasks run: callers count on the order. */
	private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(r -> {
		Thread thread = new Thread(r, "upload");
		thread.setDaemon(true);
		return thread;
	});
	private static final AtomicInteger TASK_ID = new AtomicInteger();

	private static class UploadTask extends FutureTask<Void> implements ICancel {
		UploadTask(Callable<Void> callable) {
			super(callable);
		}
	}

	/**
	 * @return the running upload, which cancel stops
	 */
	public static ICancel putFile(final Context context, final String uptoken, final String key, final Uri uri,
			final PutExtra extra, final JSONObjectRet ret) {
		final int taskId = TASK_ID.incrementAndGet();
		final Handler main = new Handler(Looper.getMainLooper());
		UploadTask task = new UploadTask(new Callable<Void>() {
			@Override
			public Void call() {
				try {
					final byte[] body = upload(context, uptoken, key, uri, extra == null ? new PutExtra() : extra, ret, main);
					main.post(() -> ret.onSuccess(body));
				} catch (final Exception e) {
					Log.w(TAG, "upload " + uri + " failed: " + e);
					main.post(() -> ret.onFailure(e));
				}
				return null;
			}
		});
		ret.onInit(taskId);
		EXECUTOR.execute(task);
		return task;
	}

	/** The upload host: the system property, else the upload address of the current server. */
	static String getUpHost() {
		String host = System.getProperty(UP_HOST_PROPERTY);
		if (TextUtils.isEmpty(host)) {
			host = AppConfigManager.getInstance().getUploadUrl();
		}
		return TextUtils.isEmpty(host) ? Conf.UP_HOST : host;
	}

	private static byte[] upload(Context context, String uptoken, String key, Uri uri, PutExtra extra,
			JSONObjectRet ret, Handler main) throws IOException {
		long total = length(uri);
		String boundary = "----asim" + System.currentTimeMillis();
		HttpURLConnection conn = (HttpURLConnection) new URL(getUpHost()).openConnection();
		try {
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setRequestProperty("User-Agent", Conf.USER_AGENT);
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			conn.setChunkedStreamingMode(BUFFER_SIZE);

			OutputStream out = conn.getOutputStream();
			writeField(out, boundary, "token", uptoken);
			if (key != null) {
				writeField(out, boundary, "key", key);
			}
			for (Map.Entry<String, String> param : extra.params.entrySet()) {
				writeField(out, boundary, param.getKey(), param.getValue());
			}
			if (extra.checkCrc == PutExtra.AUTO_CRC32) {
				writeField(out, boundary, "crc32", "" + crc32(context, uri));
			} else if (extra.checkCrc == PutExtra.SPECIFY_CRC32) {
				writeField(out, boundary, "crc32", "" + extra.crc32);
			}
			String fileName = key != null ? key : new File(uri.getPath()).getName();
			String mimeType = TextUtils.isEmpty(extra.mimeType) ? "application/octet-stream" : extra.mimeType;
			write(out, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\""
					+ fileName + "\"\r\nContent-Type: " + mimeType + "\r\n\r\n");
			InputStream in = open(context, uri);
			try {
				byte[] buf = new byte[BUFFER_SIZE];
				long sent = 0;
				int n;
				while ((n = in.read(buf)) != -1) {
					if (Thread.currentThread().isInterrupted()) {
						throw new IOException("upload cancelled");
					}
					out.write(buf, 0, n);
					sent += n;
					final long done = sent;
					main.post(() -> ret.onProcess(done, total));
				}
			} finally {
				in.close();
			}
			write(out, "\r\n--" + boundary + "--\r\n");
			out.close();

			int code = conn.getResponseCode();
			InputStream respIn = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
			byte[] body = respIn == null ? new byte[0] : readAll(respIn);
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("upload failed, http " + code + ": " + new String(body, "UTF-8"));
			}
			return body;
		} finally {
			conn.disconnect();
		}
	}

	private static void writeField(OutputStream out, String boundary, String name, String value) throws IOException {
		write(out, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + name + "\"\r\n\r\n"
				+ (value == null ? "" : value) + "\r\n");
	}

	private static void write(OutputStream out, String text) throws IOException {
		out.write(text.getBytes("UTF-8"));
	}

	private static InputStream open(Context context, Uri uri) throws IOException {
		if (uri.getScheme() == null || "file".equals(uri.getScheme())) {
			return new FileInputStream(uri.getPath());
		}
		InputStream in = context.getContentResolver().openInputStream(uri);
		if (in == null) {
			throw new IOException("can not open " + uri);
		}
		return in;
	}

	private static long length(Uri uri) {
		if (uri.getScheme() == null || "file".equals(uri.getScheme())) {
			return new File(uri.getPath()).length();
		}
		return -1;
	}

	private static long crc32(Context context, Uri uri) throws IOException {
		CRC32 crc = new CRC32();
		InputStream in = open(context, uri);
		try {
			byte[] buf = new byte[BUFFER_SIZE];
			int n;
			while ((n = in.read(buf)) != -1) {
				crc.update(buf, 0, n);
			}
		} finally {
			in.close();
		}
		return crc.getValue();
	}

	private static byte[] readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[BUFFER_SIZE];
			int n;
			while ((n = in.read(buf)) != -1) {
				bos.write(buf, 0, n);
			}
			return bos.toByteArray();
		} finally {
			in.close();
		}
	}
}
