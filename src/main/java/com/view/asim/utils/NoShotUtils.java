/*
 * Prepares bitmaps for the anti-screenshot display. Text can be drawn into a JPEG file. A sharp
 * bitmap gets a blurred copy of the same size, made by shrinking it, running a separable box blur
 * on an int pixel array and scaling back up. getImageFrames then lays bands of the sharp image
 * over the blurred one, in new RGB_565 bitmaps that the caller owns.
 */
package com.view.asim.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.view.asim.R;
import com.view.asim.dbg.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 防截屏(阅后即焚)图片的处理：文字转图片、模糊、把清晰图拆成轮流闪现的帧。
 * 每一帧只露出清晰图的一部分横条(其余为模糊图)，快速轮播时看到的是整张图，
 * 而任何一次截屏都只能得到一部分。
 */
public class NoShotUtils {
	private static final String TAG = "NoShotUtils";

	/** 闪现的帧数：每帧露出 1/FRAME_COUNT 的横条 */
	private static final int FRAME_COUNT = 4;
	/** 横条的条数(约)，条越细越难从单帧看清 */
	private static final int STRIPES = 80;
	/** blur 先缩小到原图的 1/BLUR_SCALE 再模糊，省时 */
	private static final int BLUR_SCALE = 8;
	private static final int BLUR_RADIUS = 6;

	private static final int TEXT_IMAGE_WIDTH = 720;
	private static final int TEXT_SIZE = 44;
	private static final int TEXT_PADDING = 40;

	/**
	 * 把文字画成白底黑字的图片，保存在与 with 的会话的图片目录中。
	 *
	 * @return 图片文件的 uri 文本("file://...")，保存失败时为 null
	 */
	public String makeText2ImageV2(String text, String with, Context context) {
		TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.BLACK);
		paint.setTextSize(TEXT_SIZE);
		// 720 minus 40 on each side leaves 640 pixels for the wrapped lines, and the bitmap height
		// is the layout's height plus the same 80 pixels of margin.
		int textWidth = TEXT_IMAGE_WIDTH - 2 * TEXT_PADDING;
		StaticLayout layout = new StaticLayout(text == null ? "" : text.trim(), paint, textWidth,
				Layout.Alignment.ALIGN_NORMAL, 1.2f, 0f, false);
		int height = layout.getHeight() + 2 * TEXT_PADDING;
		Bitmap bitmap = Bitmap.createBitmap(TEXT_IMAGE_WIDTH, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
		canvas.translate(TEXT_PADDING, TEXT_PADDING);
		layout.draw(canvas);

		String dir = FileUtil.getImagePathByWith(with);
		FileUtil.createDir(new File(dir));
		File file = new File(dir + FileUtil.genCaptureImageName(with));
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		} catch (IOException e) {
			Log.e(TAG, "save text image failed: " + file, e);
			return null;
		} finally {
			// The bitmap is recycled in finally, so it is freed whether or not the write worked;
			// only the file remains.
			bitmap.recycle();
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					// 已写完
				}
			}
		}
		return Uri.fromFile(file).toString();
	}

	/** 与 src 同样大小的模糊图 */
	public static Bitmap blur(Context context, Bitmap src) {
		if (src == null) {
			return null;
		}
		// Dividing by 8 turns a 720x1000 image into 90x125, so the blur runs on about 1/64 of the
		// pixels. Its radius of 6 then spreads over roughly 48 pixels once scaled back, and max
		// keeps each side at least 1.
		int w = Math.max(1, src.getWidth() / BLUR_SCALE);
		int h = Math.max(1, src.getHeight() / BLUR_SCALE);
		Bitmap small = Bitmap.createScaledBitmap(src, w, h, true);
		// 缩放可能直接返回 src 本身，那时不能在它上面模糊
		Bitmap blurred = doBlur(small, BLUR_RADIUS, small != src);
		Bitmap result = Bitmap.createScaledBitmap(blurred, src.getWidth(), src.getHeight(), true);
		// An intermediate is recycled only if it is neither src nor result. When the blur reused
		// small, blurred is small itself, so the second check skips it.
		if (blurred != result && blurred != src) {
			blurred.recycle();
		}
		if (small != blurred && small != src && small != result) {
			small.recycle();
		}
		return result;
	}

	/**
	 * 盒式模糊(横竖各做两遍，近似高斯模糊)。
	 *
	 * @param canReuseInBitmap true 时结果写回 src(src 须可修改)，否则返回新图
	 */
	public static Bitmap doBlur(Bitmap src, int radius, boolean canReuseInBitmap) {
		if (src == null) {
			return null;
		}
		// When the bitmap can't be changed in place, the blur works on a mutable ARGB_8888 copy.
		// Even a radius below 1 returns that copy.
		Bitmap bitmap = canReuseInBitmap && src.isMutable() ? src : src.copy(Bitmap.Config.ARGB_8888, true);
		if (radius < 1) {
			return bitmap;
		}
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int[] pixels = new int[w * h];
		int[] tmp = new int[w * h];
		bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
		// Each pass blurs rows from pixels into tmp, then columns from tmp back into pixels, so
		// pixels holds the result after every pass.
		for (int pass = 0; pass < 2; pass++) {
			boxBlur(pixels, tmp, w, h, radius, true);
			boxBlur(tmp, pixels, w, h, radius, false);
		}
		bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
		return bitmap;
	}

	// 一个方向上半径为 radius 的滑动窗口平均，in -> out
	private static void boxBlur(int[] in, int[] out, int w, int h, int radius, boolean horizontal) {
		// Rows are w long with neighbours 1 apart; columns are h long with neighbours w apart and
		// start at their column index, so one loop serves both directions.
		int lines = horizontal ? h : w;
		int len = horizontal ? w : h;
		int step = horizontal ? 1 : w;
		for (int line = 0; line < lines; line++) {
			int base = horizontal ? line * w : line;
			int a = 0, r = 0, g = 0, b = 0;
			// 窗口 [i - radius, i + radius]，越界处取边上的像素
			for (int k = -radius; k <= radius; k++) {
				int p = in[base + clamp(k, len) * step];
				a += p >>> 24;
				r += (p >> 16) & 0xff;
				g += (p >> 8) & 0xff;
				b += p & 0xff;
			}
			int n = 2 * radius + 1;
			// The window sum is kept running: after writing the average, it drops the pixel at
			// i-radius and adds the one at i+radius+1, with edge pixels repeated. With radius 1
			// and red values 0, 30, 60, the first sum is 0+0+30 (average 10), then 30-0+60=90
			// (average 30).
			for (int i = 0; i < len; i++) {
				out[base + i * step] = ((a / n) << 24) | ((r / n) << 16) | ((g / n) << 8) | (b / n);
				int pOut = in[base + clamp(i - radius, len) * step];
				int pIn = in[base + clamp(i + radius + 1, len) * step];
				a += (pIn >>> 24) - (pOut >>> 24);
				r += ((pIn >> 16) & 0xff) - ((pOut >> 16) & 0xff);
				g += ((pIn >> 8) & 0xff) - ((pOut >> 8) & 0xff);
				b += (pIn & 0xff) - (pOut & 0xff);
			}
		}
	}

	private static int clamp(int i, int len) {
		return i < 0 ? 0 : (i >= len ? len - 1 : i);
	}

	/**
	 * 闪现用的帧：第 k 帧在模糊图 mask 上露出清晰图 image 中第 k、k+FRAME_COUNT、... 条横条。
	 *
	 * @return FRAME_COUNT 帧；两图缺一时为 null
	 */
	public static List<Bitmap> getImageFrames(Bitmap image, Bitmap mask, Context context) {
		if (image == null || mask == null) {
			return null;
		}
		int w = image.getWidth();
		int h = image.getHeight();
		// Bands are h/80 rows high, at least 2. An 800-row image gets 10-row bands, and frame 1
		// shows rows 10-19, 50-59, 90-99 and so on, so the four frames together cover every row
		// once.
		int stripe = Math.max(2, h / STRIPES);
		Rect dst = new Rect(0, 0, w, h);
		List<Bitmap> frames = new ArrayList<Bitmap>(FRAME_COUNT);
		for (int k = 0; k < FRAME_COUNT; k++) {
			Bitmap frame = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(frame);
			// The mask is stretched over the full frame first. Each band is then drawn with the
			// same rect as source and destination, so it stays in place over the mask.
			canvas.drawBitmap(mask, null, dst, null);
			for (int top = k * stripe; top < h; top += FRAME_COUNT * stripe) {
				Rect band = new Rect(0, top, w, Math.min(h, top + stripe));
				canvas.drawBitmap(image, band, band, null);
			}
			frames.add(frame);
		}
		return frames;
	}

	/** 防截屏提示图标：半透明深色圆上写“防截屏” */
	public static Bitmap makeIcon(Context context) {
		int size = 160;
		Bitmap icon = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(icon);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(0xB0000000);
		canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
		paint.setColor(Color.WHITE);
		paint.setTextSize(size / 5f);
		paint.setTextAlign(Paint.Align.CENTER);
		String text = context.getString(R.string.no_shot_icon_text);
		Paint.FontMetrics fm = paint.getFontMetrics();
		// ascent is negative, so subtracting half of ascent plus descent moves the baseline down
		// and centres the glyphs on the circle.
		canvas.drawText(text, size / 2f, size / 2f - (fm.ascent + fm.descent) / 2, paint);
		return icon;
	}
}
