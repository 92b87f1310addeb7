/*
 * Holds one attachment and converts it to and from JSON. dumps writes the fields as a JSON object,
 * and loads(String) reads them back. loads(JSONObject) only takes the six fields returned by the
 * upload server. Numeric values such as width and size are stored as strings, and only antiShot,
 * audioLength and originTextLen are ints. getFilename, getFileType and getFileSize derive display
 * values from srcUri, filename and size.
 */
package com.view.asim.model;

import com.view.asim.dbg.Log;
import com.view.asim.utils.FileUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 消息的附件(图片、语音、视频、文件)和引用回复的信息。
 * 以JSON文本(dumps/loads)存入im_msg_his.attachment，并作为文件消息的消息体发给对方。
 * fileStatus为download(本地已有)、undownload或file_decryping；antiShot为1时是防截屏图片。
 */
public class Attachment {
	private static final String TAG = "Attachment";

	/**
	 * Keys loads checks to decide whether a JSON object is an attachment at all. Keep it in step
	 * with the keys used in dumps.
	 */
	private static final String[] FIELDS = { "key", "hash", "mimeType", "width", "height", "size", "thumbKey",
			"thumbHash", "thumbSize", "thumbUri", "srcUri", "originUri", "originKey", "originSize", "antiShot",
			"noshotEffect", "audioLength", "fileStatus", "originTextLen", "filename", "refUid", "refSrc", "refBody",
			"refMsgType" };

	private String key;
	private String hash;
	private String mimeType;
	private String width;
	private String height;
	private String size;
	private String thumbKey;
	private String thumbHash;
	private String thumbSize;
	private String thumbUri;
	private String srcUri;
	private String originUri;
	private String originKey;
	private String originSize;
	private int antiShot;
	private String noshotEffect;
	private int audioLength;
	private String fileStatus;
	private int originTextLen;
	private String filename;
	private String refUid;
	private String refSrc;
	private String refBody;
	private String refMsgType;

	/**
	 * 解析dumps得到的JSON文本
	 *
	 * @return 不是JSON对象，或对象中没有任何附件字段(例如名片的JSON)时返回null
	 */
	public static Attachment loads(String json) {
		// A null column value gives null instead of a JSONException.
		if (json == null) {
			return null;
		}
		try {
			JSONObject obj = new JSONObject(json);
			Attachment att = new Attachment();
			att.key = str(obj, "key");
			att.hash = str(obj, "hash");
			att.mimeType = str(obj, "mimeType");
			att.width = str(obj, "width");
			att.height = str(obj, "height");
			att.size = str(obj, "size");
			att.thumbKey = str(obj, "thumbKey");
			att.thumbHash = str(obj, "thumbHash");
			att.thumbSize = str(obj, "thumbSize");
			att.thumbUri = str(obj, "thumbUri");
			att.srcUri = str(obj, "srcUri");
			att.originUri = str(obj, "originUri");
			att.originKey = str(obj, "originKey");
			att.originSize = str(obj, "originSize");
			// A missing or non-numeric value becomes 0, so a missing antiShot reads as an ordinary
			// image.
			att.antiShot = obj.optInt("antiShot", 0);
			att.noshotEffect = str(obj, "noshotEffect");
			att.audioLength = obj.optInt("audioLength", 0);
			att.fileStatus = str(obj, "fileStatus");
			att.originTextLen = obj.optInt("originTextLen", 0);
			att.filename = str(obj, "filename");
			att.refUid = str(obj, "refUid");
			att.refSrc = str(obj, "refSrc");
			att.refBody = str(obj, "refBody");
			att.refMsgType = str(obj, "refMsgType");
			// The fields are read first, and the object is rejected only if it has none of the
			// known keys. For example, {"name":"x"} returns null, while {"size":"10"} returns an
			// attachment with only size set.
			for (String name : FIELDS) {
				if (obj.has(name)) {
					return att;
				}
			}
			return null;
		} catch (JSONException e) {
			return null;
		}
	}

	/**
	 * 解析文件上传服务器的应答(hash、key、mimeType、width、height、size)
	 */
	public static Attachment loads(JSONObject resp) {
		if (resp == null) {
			return null;
		}
		Attachment att = new Attachment();
		att.hash = str(resp, "hash");
		att.key = str(resp, "key");
		att.mimeType = str(resp, "mimeType");
		att.width = str(resp, "width");
		att.height = str(resp, "height");
		att.size = str(resp, "size");
		return att;
	}

	private static String str(JSONObject obj, String name) {
		// A key that is absent or holds JSON null both give null. Other values come back as text,
		// so a number such as 640 becomes "640".
		return obj.isNull(name) ? null : obj.optString(name, null);
	}

	/**
	 * putOpt leaves out null fields, and str turns missing keys back into null, so null values
	 * survive a dumps/loads round trip.
	 */
	public String dumps() {
		JSONObject obj = new JSONObject();
		try {
			obj.putOpt("key", key);
			obj.putOpt("hash", hash);
			obj.putOpt("mimeType", mimeType);
			obj.putOpt("width", width);
			obj.putOpt("height", height);
			obj.putOpt("size", size);
			obj.putOpt("thumbKey", thumbKey);
			obj.putOpt("thumbHash", thumbHash);
			obj.putOpt("thumbSize", thumbSize);
			obj.putOpt("thumbUri", thumbUri);
			obj.putOpt("srcUri", srcUri);
			obj.putOpt("originUri", originUri);
			obj.putOpt("originKey", originKey);
			obj.putOpt("originSize", originSize);
			// The three int fields are always written. Any string produced by dumps therefore
			// contains known keys, and loads never rejects it.
			obj.put("antiShot", antiShot);
			obj.putOpt("noshotEffect", noshotEffect);
			obj.put("audioLength", audioLength);
			obj.putOpt("fileStatus", fileStatus);
			obj.put("originTextLen", originTextLen);
			// Stores the derived name, so after loads it comes back in the filename field even
			// when srcUri no longer points to a local file.
			obj.putOpt("filename", getFilename());
			obj.putOpt("refUid", refUid);
			obj.putOpt("refSrc", refSrc);
			obj.putOpt("refBody", refBody);
			obj.putOpt("refMsgType", refMsgType);
		} catch (JSONException e) {
			// Logs the failure and still returns the keys put before it.
			Log.w(TAG, "dump attachment failed:" + e.getMessage());
		}
		return obj.toString();
	}

	/**
	 * @return 文件名：收到的附件带着发送方的文件名，自己的附件取本地路径的最后一段；都没有时为null
	 */
	public String getFilename() {
		// An empty filename counts as missing, so the method falls back to srcUri.
		if (filename != null && filename.length() > 0) {
			return filename;
		}
		// A srcUri containing "://" is a remote URI and gives no name. For example,
		// "/sdcard/a/b.jpg" gives "b.jpg", and a value with no slash is returned whole, because
		// lastIndexOf gives -1 and substring starts at 0.
		if (srcUri != null && !srcUri.contains("://")) {
			return srcUri.substring(srcUri.lastIndexOf('/') + 1);
		}
		return null;
	}

	/**
	 * @return 按文件名判断的文件类型
	 */
	public String getFileType() {
		// Can pass null to FileUtil when getFilename finds no name.
		return FileUtil.getFileType(getFilename(), false);
	}

	/**
	 * @return 便于阅读的文件大小，例如"1.5M"；大小未知时为null
	 */
	public String getFileSize() {
		try {
			// size must be a decimal long. A value like "12k" throws NumberFormatException and
			// gives null instead.
			return size == null ? null : FileUtil.longSizeToStr(Long.parseLong(size));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getHash() {
		return hash;
	}

	public void setHash(String hash) {
		this.hash = hash;
	}

	public String getMimeType() {
		return mimeType;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public String getWidth() {
		return width;
	}

	public void setWidth(String width) {
		this.width = width;
	}

	public String getHeight() {
		return height;
	}

	public void setHeight(String height) {
		this.height = height;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public String getThumbKey() {
		return thumbKey;
	}

	public void setThumbKey(String thumbKey) {
		this.thumbKey = thumbKey;
	}

	public String getThumbHash() {
		return thumbHash;
	}

	public void setThumbHash(String thumbHash) {
		this.thumbHash = thumbHash;
	}

	public String getThumbSize() {
		return thumbSize;
	}

	public void setThumbSize(String thumbSize) {
		this.thumbSize = thumbSize;
	}

	public String getThumbUri() {
		return thumbUri;
	}

	public void setThumbUri(String thumbUri) {
		this.thumbUri = thumbUri;
	}

	public String getSrcUri() {
		return srcUri;
	}

	public void setSrcUri(String srcUri) {
		this.srcUri = srcUri;
	}

	public String getOriginUri() {
		return originUri;
	}

	public void setOriginUri(String originUri) {
		this.originUri = originUri;
	}

	public String getOriginKey() {
		return originKey;
	}

	public void setOriginKey(String originKey) {
		this.originKey = originKey;
	}

	public String getOriginSize() {
		return originSize;
	}

	public void setOriginSize(String originSize) {
		this.originSize = originSize;
	}

	public int getAntiShot() {
		return antiShot;
	}

	public void setAntiShot(int antiShot) {
		this.antiShot = antiShot;
	}

	public String getNoshotEffect() {
		return noshotEffect;
	}

	public void setNoshotEffect(String noshotEffect) {
		this.noshotEffect = noshotEffect;
	}

	public int getAudioLength() {
		return audioLength;
	}

	public void setAudioLength(int audioLength) {
		this.audioLength = audioLength;
	}

	public String getFileStatus() {
		return fileStatus;
	}

	public void setFileStatus(String fileStatus) {
		this.fileStatus = fileStatus;
	}

	public int getOriginTextLen() {
		return originTextLen;
	}

	public void setOriginTextLen(int originTextLen) {
		this.originTextLen = originTextLen;
	}

	public String getRefUid() {
		return refUid;
	}

	public void setRefUid(String refUid) {
		this.refUid = refUid;
	}

	public String getRefSrc() {
		return refSrc;
	}

	public void setRefSrc(String refSrc) {
		this.refSrc = refSrc;
	}

	public String getRefBody() {
		return refBody;
	}

	public void setRefBody(String refBody) {
		this.refBody = refBody;
	}

	public String getRefMsgType() {
		return refMsgType;
	}

	public void setRefMsgType(String refMsgType) {
		this.refMsgType = refMsgType;
	}

	@Override
	public String toString() {
		return dumps();
	}
}
