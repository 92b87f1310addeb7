package com.view.asim.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;

import com.view.asim.comm.ApplicationContext;
import com.view.asim.dbg.Log;
import com.view.asim.worker.FileDownloadListener;
import com.view.asim.worker.FileRecvResultListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 图片的缩放、旋转、保存，以及图片、文件的下载。
 */
public class ImageUtil {
	private static final String TAG = "ImageUtil";
	/** 发送前压缩图片的目标尺寸。 */
	private static final int SMALL_WIDTH = 480;
	private static final int SMALL_HEIGHT = 800;
	/** 位图边长的上限(显示用纹理的最大尺寸)。 */
	private static final int MAX_BITMAP_SIDE = 4096;

	/**
	 * 按 key 在本地保存的原图的文件名：key 加 ".src"(保存到相册时再换成 jpg 或 gif)。
	 */
	public static String getLocalSrcImageNameByKey(String key) {
		return key + ".src";
	}

	/**
	 * 裁剪群头像时输出的图片：用户临时目录下以群名命名。
	 */
	public static String generateGroupAvatarAbsolutePath(String groupSimpleName) {
		return FileUtil.getUserTempPath() + "group_avatar_" + groupSimpleName + ".jpg";
	}

	/**
	 * 按文件头("GIF8")判断；文件不存在时按扩展名。可带 "file://" 前缀。
	 */
	public static boolean isGifImage(String path) {
		if (path == null) {
			return false;
		}
		if (path.startsWith("file://")) {
			path = path.substring("file://".length());
		}
		File f = new File(path);
		if (f.isFile()) {
			byte[] head = new byte[4];
			try {
				InputStream in = new FileInputStream(f);
				try {
					return in.read(head) == 4 && "GIF8".equals(new String(head, "ISO-8859-1"));
				} finally {
					in.close();
				}
			} catch (IOException e) {
				return false;
			}
		}
		return path.toLowerCase().endsWith(".gif");
	}

	/**
	 * 按 SMALL_WIDTH x SMALL_HEIGHT 采样解码，并按 EXIF 方向转正。
	 */
	public static Bitmap getSmallBitmap(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sample = 1;
		while (options.outWidth / (sample * 2) >= SMALL_WIDTH && options.outHeight / (sample * 2) >= SMALL_HEIGHT) {
			sample *= 2;
		}
		options.inSampleSize = sample;
		options.inJustDecodeBounds = false;
		Bitmap bm = BitmapFactory.decodeFile(path, options);
		return bm == null ? null : rotaingImageView(readPictureDegree(path), bm);
	}

	/** 照片 EXIF 中记录的旋转角度(0、90、180、270)。 */
	public static int readPictureDegree(String path) {
		try {
			int o = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			switch (o) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270;
			default:
				return 0;
			}
		} catch (IOException e) {
			return 0;
		}
	}

	/** 顺时针旋转 angle 度；0 度时返回原图。 */
	public static Bitmap rotaingImageView(int angle, Bitmap bitmap) {
		if (angle % 360 == 0 || bitmap == null) {
			return bitmap;
		}
		Matrix m = new Matrix();
		m.postRotate(angle);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
	}

	/** 边长超过 MAX_BITMAP_SIDE 时等比缩小，否则返回原图。 */
	public static Bitmap checkBitmapSize(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		int side = Math.max(bitmap.getWidth(), bitmap.getHeight());
		if (side <= MAX_BITMAP_SIDE) {
			return bitmap;
		}
		float scale = (float) MAX_BITMAP_SIDE / side;
		return zoomBitmap(bitmap, Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale));
	}

	/** 缩放为 width x height。 */
	public static Bitmap zoomBitmap(Bitmap bitmap, int width, int height) {
		return Bitmap.createScaledBitmap(bitmap, Math.max(1, width), Math.max(1, height), true);
	}

	/**
	 * 缩放到 width x height；keepRatio 为 true 时保持宽高比，放进该区域内。
	 */
	public static Bitmap zoomBitmapV2(Bitmap bitmap, int width, int height, boolean keepRatio) {
		if (keepRatio) {
			float scale = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
			width = Math.round(bitmap.getWidth() * scale);
			height = Math.round(bitmap.getHeight() * scale);
		}
		return zoomBitmap(bitmap, width, height);
	}

	public static Drawable bitmapToDrawable(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		Context c = ApplicationContext.get();
		return c != null ? new BitmapDrawable(c.getResources(), bitmap) : new BitmapDrawable(bitmap);
	}

	/** 保存为 JPEG。 */
	public static void saveImage(Bitmap bitmap, String path) throws IOException {
		saveImage(bitmap, path, false);
	}

	/**
	 * @param png true 时保存为 PNG，否则为 JPEG
	 */
	public static void saveImage(Bitmap bitmap, String path, boolean png) throws IOException {
		OutputStream out = new FileOutputStream(path);
		try {
			bitmap.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, out);
		} finally {
			out.close();
		}
	}

	public static void saveFile(Context context, byte[] data, String path) throws IOException {
		OutputStream out = new FileOutputStream(path);
		try {
			out.write(data);
		} finally {
			out.close();
		}
	}

	/** GET url 的内容，失败时为 null(见 HttpURLTools.getBytesFromHttpsUrl)。 */
	public static byte[] getBytesFromUrl(String url, int timeout) {
		return HttpURLTools.getBytesFromHttpsUrl(url, timeout);
	}

	public static Bitmap getBitmapFromUrl(String url, int timeout) {
		byte[] data = getBytesFromUrl(url, timeout);
		return data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
	}

	/**
	 * 下载聊天中的文件到用户文件目录下的 fileName。进度回调返回 true 时取消；结束时回调结果。
	 */
	public static boolean getFileSrcFromUrl(String url, long size, int timeout,
			final FileDownloadListener listener, String fileName) {
		boolean ok = HttpURLTools.download(url, timeout, new File(FileUtil.getUserFilePath() + fileName), size,
				new HttpURLTools.Progress() {
					@Override
					public boolean onProgress(long cur, long total) {
						return listener.onRecvProgress(cur, total);
					}
				});
		Log.i(TAG, "download " + fileName + ": " + ok);
		listener.onRecvResult(ok);
		return ok;
	}

	/**
	 * 下载升级包到 localname(相对路径时在全局缓存目录下)。
	 */
	public static boolean getOtaSrcFromUrl(String url, long size, int timeout,
			final FileRecvResultListener listener, String localname) {
		File dest = new File(localname);
		if (!dest.isAbsolute()) {
			dest = new File(FileUtil.getGlobalCachePath() + localname);
		}
		boolean ok = HttpURLTools.download(url, timeout, dest, size, new HttpURLTools.Progress() {
			@Override
			public boolean onProgress(long cur, long total) {
				listener.onRecvProgress(cur, total);
				return false;
			}
		});
		listener.onRecvResult(ok);
		return ok;
	}
}
