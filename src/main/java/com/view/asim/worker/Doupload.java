/*
 * Uploads two files, given as URIs, with an upload token from TokenManager, and reports progress,
 * success and failure to a DouploadListener. exec fetches the token first, then starts the uploads
 * of the first and second URI in that order, tagged "numorder_1" and "numorder_2". On success,
 * loads turns each response into a download URL and also keeps it in a static field. exec returns
 * whatever that field holds when it reaches its end.
 */
package com.view.asim.worker;

import android.content.Context;
import android.net.Uri;

import com.view.asim.dbg.Log;
import com.view.asim.manager.TokenManager;
import com.view.asim.manager.XmppConnectionManager;
import com.view.asim.model.Attachment;
import com.view.asim.qiniu.auth.JSONObjectRet;
import com.view.asim.qiniu.io.IO;
import com.view.asim.qiniu.io.PutExtra;
import com.view.asim.utils.FileUtil;

import java.io.File;
import java.util.HashMap;

import org.jivesoftware.smack.XMPPConnection;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 上传文件自动执行器
 */

public class Doupload {
	protected static final String TAG = "Doupload";
	private Context mCntx;

	private String mUptoken = null;
	/**
	 * Must hold at least two entries, since exec reads indexes 0 and 1.
	 */
	private Uri[] mUri;
	/**
	 * Static, so it is shared by every instance; written only by loads.
	 */
	private static String downUrl;
	private DouploadListener mListener;

	public Doupload(Context ctx, Uri[] uri, DouploadListener listener) {
		mCntx = ctx;
		mUri = uri;
		mListener = listener;
	}

	private void initToken() throws JSONException {
		mUptoken = TokenManager.getSingleton().getUploadToken();
	}

	private void doUpload(String num, Uri uri) {
		File f = new File(uri.getPath());

		String num_order = num;
		PutExtra extra = new PutExtra();
		extra.params = new HashMap<>();

		final XMPPConnection conn = XmppConnectionManager.getInstance().getConnection();
		Log.d(TAG, "upload file = " + uri.toString() + ", " + f.getName() + ", " + f.getParent() + ", " + uri.getPath());
		IO.putFile(mCntx, mUptoken, f.getName(), uri, extra, new JSONObjectRet() {
			@Override
			public void onProcess(long current, long total) {
				// Progress is forwarded only while the XMPP connection taken when the upload
				// started is connected and authenticated. Otherwise this callback's own onFailure
				// is invoked with null.
				if (conn != null && conn.isConnected() && conn.isAuthenticated()) {
					mListener.onProcess(current, total);
				} else {
					onFailure(null);
				}
			}

			@Override
			public void onSuccess(JSONObject resp) {
				Log.d(TAG, "onSuccess");
				Log.d(TAG, resp.toString() + " onSuccess ");
				if (mListener != null) {
					mListener.onSuccess(num_order, loads(resp));
				}
			}

			@Override
			public void onFailure(Exception ex) {
				Log.d(TAG, "onFailure");
				if (mListener != null) {
					mListener.onFailure(ex);
				}
			}
		});
	}

	/**
	 * If getting the token throws JSONException, the listener gets the exception and null is
	 * returned without starting any upload.
	 */
	public String exec() {
		try {
			initToken();
		} catch (JSONException e) {
			e.printStackTrace();
			if (mListener != null) {
				mListener.onFailure(e);
			}
			return null;
		}
		doUpload("numorder_1", mUri[0]);
		doUpload("numorder_2", mUri[1]);
		return downUrl;
	}

	/**
	 * Returns null for a null or empty object, or when any of hash, key, mimeType, width, height
	 * or size is missing. Otherwise it builds the download URL from the key with FileUtil, stores
	 * it in downUrl and returns it.
	 */
	public static String loads(JSONObject json) {
		Attachment att = new Attachment();
		if (json == null || json.length() == 0) {
			return null;
		}
		try {
			Log.d(TAG, json.toString() + " loads ");
			Log.d(TAG, json.getString("hash") + " hash");
			att.setHash(json.getString("hash"));
			att.setKey(json.getString("key"));
			att.setMimeType(json.getString("mimeType"));
			att.setWidth(json.getString("width"));
			att.setHeight(json.getString("height"));
			att.setSize(json.getString("size"));

			String url;
            url = FileUtil.getDownloadUrlByKey(json.getString("key"));
			downUrl = url;
			Log.d(TAG, downUrl);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}

		return downUrl;
	}
}
