/*
 * Builds QR code bitmaps from text and reads the text back out of image files, using zxing for
 * both. encodeAsBitmap encodes at a fixed size with error correction H and a margin of 1. It
 * paints each matrix module black or white into an ARGB bitmap, then hands the bitmap to
 * drawAvatar, which paints a white rounded square and the avatar over the centre.
 * handleQRCodeFormPhoto first reads only the image bounds to pick a power-of-two sample size, then
 * decodes the scaled bitmap and copies out its pixels. It tries a hybrid binarizer first and a
 * global histogram one second. Both public methods return null for missing input and for the
 * failures they catch.
 */
package com.view.asim.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.EncodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.GlobalHistogramBinarizer;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.view.asim.dbg.Log;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/**
 * 二维码的生成与识别(zxing)。生成时用最高纠错级别，中间可以放头像；
 * 识别本机图片时返回码中的文字，内容格式由 QRCodeActivity / CaptureActivity 约定。
 */
public class QRCodeUtil {
	private static final String TAG = "QRCodeUtil";

	/** 生成的二维码边长(像素) */
	private static final int QR_SIZE = 600;
	/** 识别时图片的最长边不超过它，以免大图占满内存 */
	private static final int MAX_DECODE_SIDE = 1024;

	/**
	 * 把 content 编成二维码图片；avatar 不为空时缩放到边长的 1/5 放在中间(带白边)。
	 *
	 * @return 二维码图片，编码失败时为 null
	 */
	public static Bitmap encodeAsBitmap(String content, Bitmap avatar) {
		if (content == null || content.isEmpty()) {
			return null;
		}
		Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
		hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
		// 头像会盖住中间的模块，H 级纠错(约 30%)仍可识别
		hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
		// The margin hint counts modules, so the code keeps a quiet zone one module wide around
		// it.
		hints.put(EncodeHintType.MARGIN, 1);
		BitMatrix matrix;
		try {
			// QRCodeWriter can reject input with either a WriterException or an
			// IllegalArgumentException, and both end in a logged null.
			matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, QR_SIZE, QR_SIZE, hints);
		} catch (WriterException e) {
			Log.e(TAG, "encode qrcode failed", e);
			return null;
		} catch (IllegalArgumentException e) {
			Log.e(TAG, "encode qrcode failed", e);
			return null;
		}
		// The size is read back from the matrix rather than assumed to be QR_SIZE, so the pixel
		// loop always matches what the writer produced.
		int width = matrix.getWidth();
		int height = matrix.getHeight();
		int[] pixels = new int[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// The array is row-major with a stride of width, which is the layout setPixels
				// expects below.
				pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
			}
		}
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		if (avatar != null) {
			drawAvatar(bitmap, avatar);
		}
		return bitmap;
	}

	private static void drawAvatar(Bitmap qr, Bitmap avatar) {
		// For a 600-pixel code, side is 120, border is 10 and left = top = 240. That gives a white
		// square from 230 to 370 with the avatar drawn from 240 to 360.
		int side = qr.getWidth() / 5;
		int border = side / 12;
		int left = (qr.getWidth() - side) / 2;
		int top = (qr.getHeight() - side) / 2;
		Canvas canvas = new Canvas(qr);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		paint.setColor(Color.WHITE);
		canvas.drawRoundRect(new RectF(left - border, top - border, left + side + border, top + side + border),
				border, border, paint);
		// A null source rect scales the whole avatar into the square, whatever its own size or
		// aspect ratio.
		canvas.drawBitmap(avatar, null, new Rect(left, top, left + side, top + side), paint);
	}

	/**
	 * 识别本机图片中的二维码。
	 *
	 * @param filePath 图片路径，可带 "file://" 前缀
	 * @return 码中的文字；读不到图片或图中没有二维码时为 null
	 */
	public static String handleQRCodeFormPhoto(String filePath) {
		if (filePath == null) {
			return null;
		}
		String path = filePath.startsWith("file://") ? filePath.substring("file://".length()) : filePath;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// With inJustDecodeBounds set, only outWidth and outHeight are filled in and no pixels are
		// allocated.
		BitmapFactory.decodeFile(path, options);
		int sample = 1;
		// For a 3000×4000 image, 4000 and then 2000 exceed 1024, and 1000 does not, so sample ends
		// at 4. If the bounds could not be read, the loop does not run and sample stays 1.
		while (Math.max(options.outWidth, options.outHeight) / sample > MAX_DECODE_SIDE) {
			sample *= 2;
		}
		// Fresh options so the bounds-only flag from the first pass is not carried into the real
		// decode.
		options = new BitmapFactory.Options();
		options.inSampleSize = sample;
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		if (bitmap == null) {
			Log.w(TAG, "can not read image: " + path);
			return null;
		}
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		// The bitmap is freed right after its pixels are copied, and the array is all the decoder
		// uses from here on.
		bitmap.recycle();

		LuminanceSource source = new RGBLuminanceSource(width, height, pixels);
		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
		hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
		// Limits the reader to QR codes and asks it to spend more effort, which suits photos more
		// than camera frames.
		hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
		MultiFormatReader reader = new MultiFormatReader();
		try {
			// The same reader and luminance source are reused for the fallback attempt below.
			return reader.decode(new BinaryBitmap(new HybridBinarizer(source)), hints).getText();
		} catch (ReaderException e) {
			// 照片光照不匀时换全局直方图再试一次
			try {
				return reader.decode(new BinaryBitmap(new GlobalHistogramBinarizer(source)), hints).getText();
			} catch (ReaderException e2) {
				Log.w(TAG, "no qrcode in image: " + path);
				return null;
			}
		}
	}
}
