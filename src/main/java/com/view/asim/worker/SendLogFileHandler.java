/*
 * Runs the collection on the calling thread up to the upload. It parses both times, packs the logs
 * into a zip in the app cache directory, fetches an upload token, then starts a Qiniu upload. The
 * upload's callbacks give the final result to the listener. A failure before the upload is
 * reported right away and the method returns.
 */
package com.view.asim.worker;

import android.content.Context;
import android.net.Uri;

import com.view.asim.dbg.Log;
import com.view.asim.manager.AppConfigManager;
import com.view.asim.manager.TokenManager;
import com.view.asim.qiniu.auth.JSONObjectRet;
import com.view.asim.qiniu.io.IO;
import com.view.asim.qiniu.io.PutExtra;
import com.view.asim.utils.DateUtil;
import com.view.asim.utils.FileUtil;
import com.xiaomi.push.log.LogPackager;

import java.io.File;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * 服务器要求收集日志（collect_log）时：把 starttime 到 endtime 之间的日志文件打成 zip，
 * 上传到七牛，通过 listener 报告结果：
 * 成功为 (true, zip 路径, 下载地址)；上传失败为 (false, zip 路径, null)；没有日志为 (false, null, null)。
 * 时间可以是毫秒数，也可以是 yyyy-MM-dd HH:mm:ss。
 */
public class SendLogFileHandler implements BaseHandler {
	private static final String TAG = "SendLogFileHandler";

	private final String mCollectId;
	private final Context mCntx;
	private final String mStartTime;
	private final String mEndTime;
	private final LogFileSentResultListener mListener;

	public SendLogFileHandler(String collectId, Context cntx, String starttime, String endtime,
			LogFileSentResultListener listener) {
		mCollectId = collectId;
		mCntx = cntx;
		mStartTime = starttime;
		mEndTime = endtime;
		mListener = listener;
	}

	/**
	 * An all-digit string, after trimming, is taken as milliseconds, so " 1500 " gives 1500.
	 * Anything else, null included, goes to DateUtil.str2Long with the given pattern, and DateUtil
	 * decides what bad input yields.
	 */
	private static long parseTime(String time) {
		if (time != null && time.trim().matches("\\d+")) {
			return Long.parseLong(time.trim());
		}
		return DateUtil.str2Long(time, "yyyy-MM-dd HH:mm:ss");
	}

	@Override
	public void execute() {
		Log.i(TAG, "collect log " + mCollectId + " from " + mStartTime + " to " + mEndTime);
		File zip = new LogPackager().pack(mCntx, new Date(parseTime(mStartTime)),
				new Date(parseTime(mEndTime)), mCntx.getCacheDir());
		// A null zip is treated as having no logs to send.
		if (zip == null) {
			mListener.onSentResult(false, null, null);
			return;
		}
		final String path = zip.getAbsolutePath();
		String uptoken;
		try {
			uptoken = TokenManager.getSingleton().getUploadToken();
		} catch (Exception e) {
			e.printStackTrace();
			mListener.onSentResult(false, path, null);
			return;
		}
		// For user "u" and collect id "c7" the key is "log_u_c7_<current time>.zip".
		final String key = "log_" + AppConfigManager.getInstance().getUsername() + "_" + mCollectId
				+ "_" + DateUtil.getCurDateLong() + ".zip";
		PutExtra extra = new PutExtra();
		extra.params = new HashMap<String, String>();
		IO.putFile(mCntx, uptoken, key, Uri.fromFile(zip), extra, new JSONObjectRet() {
			@Override
			public void onSuccess(JSONObject resp) {
				// The key returned by the server is preferred, and the one sent is the fallback
				// when the response lacks it.
				String url = FileUtil.getDownloadUrlByKey(resp.optString("key", key));
				Log.i(TAG, "log uploaded:" + url);
				mListener.onSentResult(true, path, url);
			}

			@Override
			public void onProcess(long current, long total) {
			}

			@Override
			public void onFailure(Exception ex) {
				Log.w(TAG, "log upload failed:" + ex);
				mListener.onSentResult(false, path, null);
			}
		});
	}
}
