/*
 * Builds the app's storage paths from the SD card root, the app type, the current enterprise and
 * the current user name. It also provides file helpers for copying, deleting, reading, type
 * detection and resolving content URIs to paths. Attachment downloads go through
 * downloadAttachment, which fetches by key and, for encrypted messages, decrypts with the sender's
 * key through AKeyManager. The user data directory is cached in Constant.DataPath.DATA_PATH, and
 * sDownloadKey is shared between overlapping downloadFile calls.
 */
package com.view.asim.utils;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import com.view.asim.R;
import com.view.asim.comm.ApplicationContext;
import com.view.asim.comm.Constant;
import com.view.asim.dbg.Log;
import com.view.asim.manager.AKeyManager;
import com.view.asim.manager.AppConfigManager;
import com.view.asim.manager.ContacterManager;
import com.view.asim.model.Attachment;
import com.view.asim.model.ChatMessage;
import com.view.asim.model.EnterpriseInfo;
import com.view.asim.model.User;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 文件与目录。应用数据在 SD 卡上：
 * <pre>
 * SD卡/.asim(企业版 .asim_enterprise)/cache/                  全局缓存
 * SD卡/.asim/data/[enterprise-md5(企业id)/]md5(用户名)/          用户目录
 *     database/ video/ image/ audio/ file/ temp/                各会话的图片、语音、视频在其下以对方的名字分目录
 * </pre>
 * 保存到手机的图片、文件在 SD卡/Pictures/asim/ 与 SD卡/Download/asim/。所有目录路径以 "/" 结尾，getAppRootPath 除外。
 */
public class FileUtil {
	private static final String TAG = "FileUtil";
	/** SD 卡至少要有的可用空间。 */
	private static final long MIN_FREE_SPACE = 10L * 1024 * 1024;
	/**
	 * This is the security value of an encrypted message, and it also adds the ".decr" suffix to
	 * default audio paths.
	 */
	private static final String ENCRYPTION = "encryption";

	/**
	 * Consulted before MimeTypeMap. Extensions are lowercase and the first match wins, so "amr"
	 * resolves here whatever the platform table holds.
	 */
	private static final String[][] MIME_TYPES = { { "jpg", "image/jpeg" }, { "jpeg", "image/jpeg" },
			{ "png", "image/png" }, { "gif", "image/gif" }, { "bmp", "image/bmp" }, { "webp", "image/webp" },
			{ "amr", "audio/amr" }, { "mp3", "audio/mpeg" }, { "wav", "audio/x-wav" }, { "aac", "audio/aac" },
			{ "m4a", "audio/mp4" }, { "ogg", "audio/ogg" }, { "mp4", "video/mp4" }, { "3gp", "video/3gpp" },
			{ "avi", "video/x-msvideo" }, { "mov", "video/quicktime" }, { "txt", "text/plain" },
			{ "log", "text/plain" }, { "xml", "text/xml" }, { "htm", "text/html" }, { "html", "text/html" },
			{ "pdf", "application/pdf" }, { "doc", "application/msword" },
			{ "docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document" },
			{ "xls", "application/vnd.ms-excel" },
			{ "xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet" },
			{ "ppt", "application/vnd.ms-powerpoint" },
			{ "pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation" },
			{ "zip", "application/zip" }, { "rar", "application/x-rar-compressed" },
			{ "apk", "application/vnd.android.package-archive" } };

	// ---------------------------------------------------------------- 目录

	/** SD 卡根目录，未挂载时为 null。 */
	public static String getSDCardRootDirectory() {
		// Any state other than mounted, including mounted read-only, gives null.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
				? Environment.getExternalStorageDirectory().getAbsolutePath() : null;
	}

	/** 可移除的外置 SD 卡(如 TF 密钥)的根目录，没有时为 null。 */
	public static String getExternalSDCardRootDirectory() {
		Context c = ApplicationContext.get();
		if (c == null) {
			return null;
		}
		// Returns one app-specific directory per storage volume; entries can be null for volumes
		// that are not available, hence the null check.
		File[] dirs = c.getExternalFilesDirs(null);
		for (File d : dirs) {
			if (d != null && Environment.isExternalStorageRemovable(d)
					&& Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(d))) {
				String p = d.getAbsolutePath();
				// Cutting at /Android/data/ gives the volume root, so
				// /storage/ABCD-1234/Android/data/pkg/files becomes /storage/ABCD-1234. The first
				// removable, mounted volume wins.
				int i = p.indexOf("/Android/data/");
				return i > 0 ? p.substring(0, i) : p;
			}
		}
		return null;
	}

	/** 应用在 SD 卡上的目录名："/.asim"，企业版为 "/.asim_enterprise"。 */
	public static String getAppRootPath() {
		// Only app type 1 gets "/.asim", and every other value gets the enterprise folder. There
		// is no trailing slash, so callers append one.
		return AppConfigManager.getAppType() == 1 ? "/.asim" : "/.asim_enterprise";
	}

	/** 数据目录；企业版按当前企业分目录。 */
	public static String getAppDataPath() {
		StringBuilder sb = new StringBuilder();
		// With root /sdcard and type 1 the result is /sdcard/.asim/data/. Other types with a
		// selected enterprise add enterprise-<MD5 of its id>/, and with none selected they stop at
		// data/.
		sb.append(Constant.SDCARD_ROOT_PATH).append(getAppRootPath()).append("/data/");
		if (AppConfigManager.getAppType() != 1) {
			EnterpriseInfo info = AppConfigManager.getInstance().getmEnterpriseCfg().getmCurrentEnterpriseInfo();
			if (info != null) {
				sb.append("enterprise-").append(MD5.MD5Hash(info.enterpriseID)).append('/');
			}
		}
		return sb.toString();
	}

	public static String getGlobalCachePath() {
		String path = Constant.SDCARD_ROOT_PATH + getAppRootPath() + "/cache/";
		// The cache directory is created on every call, and whether that succeeded is not checked.
		createDir(new File(path));
		return path;
	}

	/**
	 * 当前用户的目录：数据目录下以用户名的 MD5 命名。数据目录取 Constant.DataPath.DATA_PATH
	 * (选择企业后重算)，未算过或 SD 卡路径已换时重算。
	 */
	public static String getUserRootPath() {
		String data = Constant.DataPath.DATA_PATH;
		// The "/" keeps a stale path from passing on a bare prefix match: with root /sdcard, a
		// cached /sdcard1/.asim/data/ is recomputed.
		if (data == null || !data.startsWith(Constant.SDCARD_ROOT_PATH + "/")) {
			data = getAppDataPath();
			Constant.DataPath.DATA_PATH = data;
		}
		// The user name is read from AppConfigManager at each call, so the path follows whichever
		// user is set at that moment.
		return data + MD5.MD5Hash(AppConfigManager.getInstance().getUsername()) + "/";
	}

	public static String getUserDBPath() {
		// These user subdirectory getters only build strings; none of them creates the directory.
		return getUserRootPath() + "database/";
	}

	public static String getUserVideoPath() {
		return getUserRootPath() + "video/";
	}

	public static String getUserImagePath() {
		return getUserRootPath() + "image/";
	}

	public static String getUserAudioPath() {
		return getUserRootPath() + "audio/";
	}

	public static String getUserFilePath() {
		return getUserRootPath() + "file/";
	}

	public static String getUserTempPath() {
		return getUserRootPath() + "temp/";
	}

	/** 与 with(用户或群，名字或 JID)的会话的视频目录。 */
	public static String getVideoPathByWith(String with) {
		return getUserVideoPath() + simpleName(with) + "/";
	}

	public static String getImagePathByWith(String with) {
		return getUserImagePath() + simpleName(with) + "/";
	}

	public static String getAudioPathByWith(String with) {
		return getUserAudioPath() + simpleName(with) + "/";
	}

	/** 用户把聊天图片保存到手机的目录。 */
	public static String getSaveAttachImagePath() {
		return Constant.SDCARD_ROOT_PATH + "/" + Environment.DIRECTORY_PICTURES + "/asim/";
	}

	/** 用户把聊天文件保存到手机的目录。 */
	public static String getSaveAttachFilePath() {
		return Constant.SDCARD_ROOT_PATH + "/" + Environment.DIRECTORY_DOWNLOADS + "/asim/";
	}

	public static String genFirmwareSavePath(String fileName) {
		// Firmware goes in the global cache, which does not depend on the current user.
		return getGlobalCachePath() + fileName;
	}

	private static String simpleName(String with) {
		// Keeps only the part before the first '@': "bob@host/res" gives "bob", a name without '@'
		// stays whole, and null gives "".
		return with == null ? "" : with.split("@")[0];
	}

	// ---------------------------------------------------------------- 文件名

	/** 录音文件名。 */
	public static String genCaptureAudioName(String with) {
		// Names rest on the millisecond clock, so two captures within one millisecond get the same
		// name.
		return "voice_" + System.currentTimeMillis() + ".amr";
	}

	/** 拍照文件名。 */
	public static String genCaptureImageName(String with) {
		return "IMG_" + System.currentTimeMillis() + ".jpg";
	}

	/** 头像的临时文件名(调用者把文件记在字段里)；上传时它也是文件的 key，所以每次不同。 */
	public static String genAvatarTempImageName() {
		return "avatar_" + System.currentTimeMillis() + ".png";
	}

	public static String genAvatarTempImageNameForThumb() {
		// This is a separate clock read from genAvatarTempImageName, so its timestamp need not
		// match the full-size name's.
		return "avatar_" + System.currentTimeMillis() + "_thumb.png";
	}

	public static String getFileNameByPath(String path) {
		// With no '/', lastIndexOf is -1 and the whole string is returned; a path ending in '/'
		// gives "".
		return path == null ? null : path.substring(path.lastIndexOf('/') + 1);
	}

	/** 文件在服务器上的下载地址。 */
	public static String getDownloadUrlByKey(String key) {
		// The key is appended as given; downloadAttachment URL-encodes it before calling.
		return AppConfigManager.getInstance().getDownloadUrl() + key;
	}

	// ---------------------------------------------------------------- 文件操作

	public static boolean checkPathValid(String path) {
		// True for files and directories alike, whereas isFileExist accepts only regular files.
		// Null or empty paths give false.
		return path != null && path.length() > 0 && new File(path).exists();
	}

	public static boolean isFileExist(String path) {
		return path != null && path.length() > 0 && new File(path).isFile();
	}

	public static boolean isFileNameExist(String dir, String fileName) {
		return new File(dir, fileName).exists();
	}

	/** 目录已存在或创建成功时为 true。 */
	public static boolean createDir(File dir) {
		// isDirectory goes first because mkdirs returns false for a directory that already exists.
		// A regular file at the path gives false.
		return dir.isDirectory() || dir.mkdirs();
	}

	/** 删除文件或整个目录。 */
	public static boolean deleteFile(String path) {
		return path != null && delete(new File(path));
	}

	private static boolean delete(File f) {
		// listFiles is null for a plain file, which ends the recursion. Failures on children are
		// not reported, but the final delete of a directory left non-empty then returns false.
		File[] children = f.listFiles();
		if (children != null) {
			for (File c : children) {
				delete(c);
			}
		}
		return f.delete();
	}

	public static void copyFile(File src, String dst) throws IOException {
		// Long.MAX_VALUE as the limit copies until end of file.
		copy(src, dst, Long.MAX_VALUE);
	}

	/** 只复制前 len 个字节(去掉解密后多出的填充)。 */
	public static boolean copyFileWithLen(File src, String dst, long len) {
		try {
			copy(src, dst, len);
			return true;
		} catch (IOException e) {
			Log.w(TAG, "copy " + src + " failed: " + e);
			return false;
		}
	}

	private static void copy(File src, String dst, long len) throws IOException {
		// The input is opened before the try, so a failure opening dst still closes it in finally.
		// An existing dst is overwritten.
		InputStream in = new FileInputStream(src);
		OutputStream out = null;
		try {
			out = new FileOutputStream(dst);
			byte[] buf = new byte[8192];
			int n;
			// Each read asks for at most min(8192, len) bytes, which fits an int. With len 10,000
			// it reads 8,192, then 1,808, and stops; end of file stops it earlier.
			while (len > 0 && (n = in.read(buf, 0, (int) Math.min(buf.length, len))) > 0) {
				out.write(buf, 0, n);
				len -= n;
			}
		} finally {
			in.close();
			if (out != null) {
				out.close();
			}
		}
	}

	/** 文件的全部文本(UTF-8)；文件不存在或读不了时为 ""。 */
	public static String readFile(File file) {
		if (file == null || !file.isFile()) {
			// Missing files, directories and read errors all give an empty string, so callers
			// cannot tell them apart from an empty file.
			return "";
		}
		try {
			return new String(HttpURLTools.readAll(new FileInputStream(file)), "UTF-8");
		} catch (IOException e) {
			Log.w(TAG, "read " + file + " failed: " + e);
			return "";
		}
	}

	/** 各行去掉首尾空白，空行不要。 */
	public static List<String> getFileEachRow(InputStream in) {
		List<String> rows = new ArrayList<String>();
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			try {
				String line;
				while ((line = reader.readLine()) != null) {
					// Whitespace-only lines are dropped, and on an IOException the lines read so
					// far are still returned.
					if (line.trim().length() > 0) {
						rows.add(line.trim());
					}
				}
			} finally {
				// Closing the reader also closes in.
				reader.close();
			}
		} catch (IOException e) {
			Log.w(TAG, "read rows failed: " + e);
		}
		return rows;
	}

	public static Bitmap readBitmapFromLocalFile(String path) {
		if (path == null) {
			return null;
		}
		if (path.startsWith("file://")) {
			path = path.substring("file://".length());
		}
		return BitmapFactory.decodeFile(path);
	}

	/** SD 卡上是否还有足够的空间(至少 10 MB)。 */
	public static boolean checkSdcardCapability() {
		String root = getSDCardRootDirectory();
		// 10 MiB means 10,485,760 usable bytes on the primary card; an unmounted card gives false.
		return root != null && new File(root).getUsableSpace() >= MIN_FREE_SPACE;
	}

	// ---------------------------------------------------------------- 文件类型

	private static String extension(String name) {
		int dot = name == null ? -1 : name.lastIndexOf('.');
		// Locale.US keeps lowercasing independent of the device language: "IMG.JPG" gives "jpg",
		// "a.tar.gz" gives "gz", and a name with no dot gives "".
		return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.US);
	}

	/** 按扩展名的 MIME 类型，未知时为通配的类型。 */
	public static String getMIMEType(String path) {
		String ext = extension(getFileNameByPath(path));
		for (String[] t : MIME_TYPES) {
			if (t[0].equals(ext)) {
				return t[1];
			}
		}
		String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
		return type != null ? type : "*/*";
	}

	/**
	 * 文件的种类：folder、image、audio、video、apk、zip、doc(文本、PDF、Office 文档)或 file。
	 */
	public static String getFileType(String name, boolean isDir) {
		if (isDir) {
			return "folder";
		}
		String ext = extension(name);
		String mime = getMIMEType(name);
		// Media types are checked first and return their MIME prefix, such as "image".
		if (mime.startsWith("image/") || mime.startsWith("audio/") || mime.startsWith("video/")) {
			return mime.substring(0, mime.indexOf('/'));
		}
		if (ext.equals("apk")) {
			return "apk";
		}
		// This check comes before the application/ test, because zip and rar map to application
		// types and would otherwise count as "doc". 7z needs no table entry here.
		if (ext.equals("zip") || ext.equals("rar") || ext.equals("7z")) {
			return "zip";
		}
		if (mime.startsWith("text/") || mime.startsWith("application/")) {
			return "doc";
		}
		return "file";
	}

	/** 文件种类(getFileType)的图标。 */
	public static int getImageResId(String type) {
		if ("folder".equals(type)) {
			return R.drawable.file_type_folder;
		} else if ("image".equals(type)) {
			return R.drawable.file_type_image;
		} else if ("audio".equals(type)) {
			return R.drawable.file_type_audio;
		} else if ("video".equals(type)) {
			return R.drawable.file_type_video;
		} else if ("apk".equals(type)) {
			return R.drawable.file_type_apk;
		} else if ("zip".equals(type)) {
			return R.drawable.file_type_zip;
		} else if ("doc".equals(type)) {
			return R.drawable.file_type_doc;
		}
		// Any other string, null included, gets the unknown-file icon.
		return R.drawable.file_type_unknown;
	}

	/** 文件大小的显示：B、KB、MB、GB，保留两位小数。 */
	public static String longSizeToStr(long size) {
		DecimalFormat df = new DecimalFormat("0.00");
		// Thresholds are powers of 1024, so 1023 gives "1023B" and 1536 gives "1.50KB".
		// DecimalFormat uses the default locale's decimal separator.
		if (size < 1024) {
			return size + "B";
		} else if (size < 1024L * 1024) {
			return df.format(size / 1024.0) + "KB";
		} else if (size < 1024L * 1024 * 1024) {
			return df.format(size / (1024.0 * 1024)) + "MB";
		}
		return df.format(size / (1024.0 * 1024 * 1024)) + "GB";
	}

	/** 目录中(不含隐藏的)文件和子目录的个数。 */
	public static int getDirs(String path) {
		File[] files = new File(path).listFiles();
		int count = 0;
		// listFiles is null when path is not a readable directory, which gives 0.
		if (files != null) {
			for (File f : files) {
				if (!f.isHidden()) {
					count++;
				}
			}
		}
		return count;
	}

	/**
	 * uri(file、content 或文档提供者的)对应的本地路径，取不到时为 null。
	 */
	public static String getPath(Context context, Uri uri) {
		if (uri == null) {
			return null;
		}
		String scheme = uri.getScheme();
		// A URI with no scheme is taken as a plain file path.
		if (scheme == null || "file".equalsIgnoreCase(scheme)) {
			return uri.getPath();
		}
		if (DocumentsContract.isDocumentUri(context, uri)) {
			String id = DocumentsContract.getDocumentId(uri);
			String authority = uri.getAuthority();
			if ("com.android.externalstorage.documents".equals(authority)) {
				// An id such as "primary:DCIM/a.jpg" becomes the primary external directory plus
				// /DCIM/a.jpg; other volumes give null.
				String[] split = id.split(":");
				return "primary".equalsIgnoreCase(split[0]) && split.length > 1
						? Environment.getExternalStorageDirectory() + "/" + split[1] : null;
			} else if ("com.android.providers.downloads.documents".equals(authority)) {
				// A "raw:" id already carries the path. Otherwise the id must be a number, which
				// is looked up in public downloads, and anything else gives null.
				if (id.startsWith("raw:")) {
					return id.substring(4);
				}
				try {
					return queryData(context, ContentUris.withAppendedId(
							Uri.parse("content://downloads/public_downloads"), Long.parseLong(id)), null, null);
				} catch (NumberFormatException e) {
					return null;
				}
			} else if ("com.android.providers.media.documents".equals(authority)) {
				String[] split = id.split(":");
				// An id such as "image:42" queries the images table for _id 42, and any type other
				// than image or video goes to the audio table.
				Uri content = "image".equals(split[0]) ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
						: "video".equals(split[0]) ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
						: MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
				return queryData(context, content, "_id=?", new String[] { split.length > 1 ? split[1] : "" });
			}
			return null;
		}
		// Other schemes, such as http, have no local path.
		return "content".equalsIgnoreCase(scheme) ? queryData(context, uri, null, null) : null;
	}

	private static String queryData(Context context, Uri uri, String selection, String[] args) {
		Cursor cursor = null;
		try {
			// Only the _data column of the first row is read. A missing column throws from
			// getColumnIndexOrThrow and, like any other failure, ends as null. The cursor is
			// closed on every path.
			cursor = context.getContentResolver().query(uri, new String[] { "_data" }, selection, args, null);
			if (cursor != null && cursor.moveToFirst()) {
				return cursor.getString(cursor.getColumnIndexOrThrow("_data"));
			}
		} catch (Exception e) {
			Log.w(TAG, "no path for " + uri + ": " + e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	// ---------------------------------------------------------------- 下载

	/**
	 * 收到多媒体消息后自动下载：图片下载缩略图，视频下载缩略图和视频，语音下载语音；文件由用户点击时下载。
	 */
	public static void downloadMessageAttachment(ChatMessage msg) {
		// The two branches are independent: a video passes the first for its thumbnail and then
		// the second for the full file.
		if ("image".equals(msg.getType()) || "video".equals(msg.getType())) {
			downloadImageOrVideoThumbnail(msg);
		} else if ("audio".equals(msg.getType())) {
			downloadAudioAttachment(msg);
		}
		Attachment att = msg.getAttachment();
		// Unlike audio, a video needs srcUri already set, since no default path is chosen.
		if ("video".equals(msg.getType()) && att != null && !StringUtil.empty(att.getKey()) && !StringUtil.empty(att.getSrcUri())) {
			downloadAttachment(msg, att.getKey(), att.getSrcUri(), att.getSize());
		}
	}

	/** 下载缩略图到附件的 thumbUri。 */
	public static boolean downloadImageOrVideoThumbnail(ChatMessage msg) {
		Attachment att = msg.getAttachment();
		if (att == null || StringUtil.empty(att.getThumbKey()) || StringUtil.empty(att.getThumbUri())) {
			return false;
		}
		return downloadAttachment(msg, att.getThumbKey(), att.getThumbUri(), att.getThumbSize());
	}

	/**
	 * 下载语音到附件的 srcUri；srcUri 为空时为会话语音目录下的 key(加密的再加 ".decr")。
	 */
	public static boolean downloadAudioAttachment(ChatMessage msg) {
		Attachment att = msg.getAttachment();
		if (att == null || StringUtil.empty(att.getKey())) {
			return false;
		}
		// The chosen path is written back into the attachment. With "bob@host", key "k1" and an
		// encrypted message, it becomes the audio dir plus bob/k1.decr.
		if (StringUtil.empty(att.getSrcUri())) {
			att.setSrcUri(getAudioPathByWith(msg.getWith()) + att.getKey()
					+ (ENCRYPTION.equals(msg.getSecurity()) ? ".decr" : ""));
		}
		return downloadAttachment(msg, att.getKey(), att.getSrcUri(), att.getSize());
	}

	/**
	 * 按 key 下载到 target。加密的附件先下载到 target 去掉 ".decr"(或加上 ".encr")的文件，
	 * 用发送者的密钥解密到 target 后删掉它。已存在的 target 不再下载。
	 */
	private static boolean downloadAttachment(ChatMessage msg, String key, String target, String size) {
		// An existing target counts as done, so repeated calls do not download it again.
		if (isFileExist(target)) {
			return true;
		}
		String url;
		try {
			// URLEncoder turns spaces into '+', which are replaced by %20 for the URL path, so "my
			// file.amr" becomes "my%20file.amr". The IOException catch covers an unsupported
			// encoding.
			url = getDownloadUrlByKey(java.net.URLEncoder.encode(key, "UTF-8").replaceAll("\\+", "%20"));
		} catch (IOException e) {
			return false;
		}
		boolean encrypted = ENCRYPTION.equals(msg.getSecurity());
		// With encryption, a target of .../k1.decr downloads to .../k1, and a target of .../t.jpg
		// downloads to .../t.jpg.encr.
		String saveTo = !encrypted ? target
				: target.endsWith(".decr") ? target.substring(0, target.length() - 5) : target + ".encr";
		if (!HttpURLTools.download(url, 60 * 1000, new File(saveTo), 0, null)) {
			return false;
		}
		if (!encrypted) {
			return true;
		}
		long originLen;
		try {
			// The declared size is passed to decryptFile as originLen; if it is null or not a
			// number, the downloaded file's length is used instead.
			originLen = Long.parseLong(size);
		} catch (Exception e) {
			originLen = new File(saveTo).length();
		}
		// The sender is the part of from before '@', and a message from the current user uses
		// getUserMe instead of a contact lookup.
		String from = msg.getFrom() == null ? "" : msg.getFrom().split("@")[0];
		User user = from.equals(AppConfigManager.getInstance().getUsername())
				? ContacterManager.getInstance().getUserMe()
				: ContacterManager.getInstance().getUserInfoByName(from, false, true);
		boolean ok = false;
		try {
			// A null user, a missing working key and a missing user all give false. The encrypted
			// copy is then kept while target is still absent, so a later call downloads again.
			ok = user != null && AKeyManager.getInstance().decryptFile(user, originLen, saveTo, target, msg.getAKeyType());
		} catch (AKeyManager.NoWorkingAKey e) {
			Log.w(TAG, "no working akey to decrypt " + key);
		} catch (AKeyManager.NoUser e) {
			Log.w(TAG, "no user to decrypt " + key);
		}
		if (ok) {
			deleteFile(saveTo);
		}
		return ok;
	}

	/** 下载升级包时的下载标识：开始新的下载后，旧的下载中止。 */
	private static volatile long sDownloadKey;

	/**
	 * 下载 url 到 savePath。downloadKey 标识这次下载，同时只有最近一次开始的下载继续进行；
	 * 中止或失败时 savePath 不会出现。
	 */
	public static boolean downloadFile(String url, int timeout, String savePath, final long downloadKey) {
		// The key is stored before the download starts. A later call overwrites it, after which
		// this call's progress callback returns true. Two calls with the same key both keep going.
		sDownloadKey = downloadKey;
		return HttpURLTools.download(url, timeout, new File(savePath), 0, new HttpURLTools.Progress() {
			@Override
			public boolean onProgress(long cur, long total) {
				return sDownloadKey != downloadKey;
			}
		});
	}
}
