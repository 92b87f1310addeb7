/*
 * Downloads a file from a URL to a local path on its own thread and reports the outcome once,
 * through a Handler, to an OnDownloadCompleteListener. run repeats the whole download up to three
 * times. getFileSrcFromUrl makes up to three connect attempts and then hands the body to saveFile,
 * which streams it to disk and deletes a partial file on failure. The URL, path, handler and
 * listener must be set before start(); without both handler and listener the result is dropped.
 */
package com.view.asim.abkey.update;

import android.os.Handler;

import com.view.asim.dbg.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class DownloadFirmwareThread extends Thread {

	private static final String TAG = "DownloadFirmwareThread";

	private static final int READ_TIMEOUT_MILLIS = 3000;
	
	private Handler handler;
	private OnDownloadCompleteListener onDownloadCompleteListener;
	private String fileUrl;
	private String savePath;

	public DownloadFirmwareThread() {
		super("DownloadFirmwareThread");
	}

	public Handler getHandler() {
		return this.handler;
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	public String getFileUrl() {
		return this.fileUrl;
	}

	public void setFileUrl(String fileUrl) {
		this.fileUrl = fileUrl;
	}

	public String getSavePath() {
		return this.savePath;
	}

	public void setSavePath(String savePath) {
		this.savePath = savePath;
	}

	public OnDownloadCompleteListener getOnDownloadCompleteListener() {
		return this.onDownloadCompleteListener;
	}

	public void setOnDownloadCompleteListener(
			OnDownloadCompleteListener onDownloadCompleteListener) {
		this.onDownloadCompleteListener = onDownloadCompleteListener;
	}

	public DownloadFirmwareThread(String fileUrl, String savePath) {
		this.fileUrl = fileUrl;
		this.savePath = savePath;
	}

	@Override
	public void run() {

		// A failed first or second attempt loops again; the first success, or the third attempt
		// whatever its outcome, ends the loop with exactly one callback.
		for (int i = 1; i <= 3; i++) {

			final boolean isSuccess = getFileSrcFromUrl(this.fileUrl, 3000,
					this.savePath);

			if (isSuccess || i == 3) {

				if ((this.handler != null)
						&& (this.onDownloadCompleteListener != null))
					this.handler.post(new Runnable() {
						public void run() {
							DownloadFirmwareThread.this.onDownloadCompleteListener
									.onDownloadComplete(isSuccess);
						}
					});

				return;
			}
		}
	}

	public static boolean getFileSrcFromUrl(String url,
			int readTimeOutMillis, String savePath) {

		try {

			InputStream inputStream = null;

			Log.i("ImageUtil", "getInputStreamFromUrl(...),"
					+ "download image url:" + url);
			HttpURLConnection con = null;

			try {

				long filseSize = 0;

				URL mURL = new URL(url);

				// Each attempt disconnects the previous connection, connects, waits 300 ms and
				// stops early on HTTP 200.
				for (int i = 1; i < 4; i++) {

					if (con != null)
						con.disconnect();
					con = (HttpURLConnection) mURL.openConnection();

					if (readTimeOutMillis > 0) {
						con.setConnectTimeout(readTimeOutMillis);
						// The read timeout is the given value plus READ_TIMEOUT_MILLIS, so 3000
						// gives a 3000 ms connect and a 6000 ms read timeout; zero or less keeps
						// the defaults.
						con.setReadTimeout(readTimeOutMillis + READ_TIMEOUT_MILLIS);
					}

					// Requests the body without content encoding, so the saved bytes are the file
					// as served.
					con.setRequestProperty("Accept-Encoding", "identity");

					con.connect();
					Thread.sleep(300);
					
					Log.i(TAG, "connect : " + i);
					
					if(con.getResponseCode() == HttpURLConnection.HTTP_OK)
						break;
					
					Log.i(TAG, "reconnect : " + i);
				}
				
				Log.i(TAG, "getContentLength :" + filseSize);

				inputStream = con.getInputStream();

				saveFile(inputStream, savePath);
				
				return true;

			} catch (MalformedURLException e) {
				closeInputStream(inputStream);
				con.disconnect();
				throw new RuntimeException("MalformedURLException occurred. ",
						e);
			} catch (IOException ex) {
				closeInputStream(inputStream);
				con.disconnect();
				ex.printStackTrace();
				throw new RuntimeException("IOException occurred. ", ex);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	public static void closeInputStream(InputStream inputStream) {

		if (inputStream != null)
			try {
				inputStream.close();
			} catch (IOException ex) {
				throw new RuntimeException("IOException occurred. ", ex);
			}
	}

	/**
	 * Copies the stream to savePath in 1024-byte chunks; a null stream writes nothing and creates
	 * no file.
	 */
	public static void saveFile(InputStream inputStream, String savePath)
			throws IOException {

		if (inputStream != null) {

			FileOutputStream fos = new FileOutputStream(savePath);
			boolean complete = false;
			try {
				byte[] buf = new byte[1024];

				int ch = -1;
				while ((ch = inputStream.read(buf)) != -1)
					fos.write(buf, 0, ch);

				closeInputStream(inputStream);
				// complete is set only after the whole body has been read, so the finally block
				// deletes the file when a read or write throws part way.
				complete = true;
			} finally {
				fos.close();
				if (!complete)
					new File(savePath).delete();
			}
		}
	}
}
