/*
 * Caches one upload token fetched over the XMPP connection and returns it until five minutes
 * before its hour runs out. On a cache miss it sends a GetUploadTokenIQ and blocks for the
 * matching reply, up to Smack's reply timeout. The method is synchronized, so callers that arrive
 * together wait for one request instead of sending their own. A failed request returns null and
 * leaves the cached token and its expiry unchanged.
 */
package com.view.asim.manager;

import com.asim.protobuf.Akeychat;
import com.view.asim.dbg.Log;
import com.view.asim.model.GetUploadTokenIQ;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.Packet;
import org.json.JSONException;

/**
 * 文件上传凭证：通过 uploadtoken IQ 向服务器申请(上传空间为 AppConfigManager 的文件空间名)，
 * 在有效期内重复使用。
 */
public class TokenManager {
	private static final String TAG = "TokenManager";

	/** 申请的凭证有效期(毫秒) */
	static final long TOKEN_DURATION = 3600000L;
	/** 距过期不足这么久时重新申请，避免上传途中过期 */
	private static final long RENEW_MARGIN = 300000L;

	private String mToken;
	private long mExpireTime;

	private static class Loader {
		static TokenManager INSTANCE = new TokenManager();
	}

	public static TokenManager getSingleton() {
		return Loader.INSTANCE;
	}

	private TokenManager() {
	}

	/**
	 * @return 上传凭证；没有连接、服务器没有回应或回应里没有凭证时返回 null
	 */
	public synchronized String getUploadToken() throws JSONException {
		long now = System.currentTimeMillis();
		// Example: a token fetched at time T is reused for calls before T + 3,300,000 ms, which is
		// 55 minutes. From then on a new one is requested.
		if (mToken != null && now < mExpireTime - RENEW_MARGIN) {
			return mToken;
		}
		XMPPConnection conn = XmppConnectionManager.getInstance().getConnection();
		if (conn == null || !conn.isAuthenticated()) {
			Log.w(TAG, "no connection, can not get upload token");
			return null;
		}
		GetUploadTokenIQ req = new GetUploadTokenIQ(TOKEN_DURATION, AppConfigManager.getInstance().getFileBucketName());
		// The collector is created before the request is sent, so a fast reply is not missed. It
		// is cancelled in finally so it does not stay registered on the connection.
		PacketCollector collector = conn.createPacketCollector(new PacketIDFilter(req.getPacketID()));
		Packet reply;
		try {
			conn.sendPacket(req);
			reply = collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
		} finally {
			collector.cancel();
		}
		if (!(reply instanceof GetUploadTokenIQ) || reply.getError() != null) {
			Log.w(TAG, "get upload token failed:" + (reply == null ? "no reply" : reply.toXML()));
			return null;
		}
		Akeychat.GetUploadToketResponse resp = ((GetUploadTokenIQ) reply).getmResponse();
		if (resp == null || !resp.hasToken() || resp.getToken().length() == 0) {
			Log.w(TAG, "reply without upload token");
			return null;
		}
		mToken = resp.getToken();
		// The expiry counts from the moment before the request was sent, not from when the reply
		// arrived.
		mExpireTime = now + TOKEN_DURATION;
		return mToken;
	}
}
