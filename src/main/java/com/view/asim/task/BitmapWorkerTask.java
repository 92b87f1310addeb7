package com.view.asim.task;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.nostra13.universalimageloader.core.assist.ImageSize;

/**
 * Decodes a local image file in the background, scaled down to the thumbnail size of image
 * messages (calculateScaledSize); subclasses take the bitmap in onPostExecute.
 */
public abstract class BitmapWorkerTask extends AsyncTask<String, Void, Bitmap> {

	/** 缩略图较长一边的最大像素数 */
	public static final int THUMBNAIL_MAX_SIDE = 200;

	/**
	 * Keeps the aspect ratio and shrinks the longer side to THUMBNAIL_MAX_SIDE; a smaller image
	 * keeps its size. For example 800x400 gives 200x100.
	 */
	public static ImageSize calculateScaledSize(int width, int height) {
		int longer = Math.max(width, height);
		if (longer <= THUMBNAIL_MAX_SIDE || longer <= 0) {
			return new ImageSize(Math.max(width, 1), Math.max(height, 1));
		}
		float scale = (float) THUMBNAIL_MAX_SIDE / longer;
		return new ImageSize(Math.max(Math.round(width * scale), 1), Math.max(Math.round(height * scale), 1));
	}

	@Override
	protected Bitmap doInBackground(String... paths) {
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(paths[0], bounds);
		if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
			return null;
		}
		ImageSize target = calculateScaledSize(bounds.outWidth, bounds.outHeight);
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inSampleSize = Math.max(1, Math.min(bounds.outWidth / target.getWidth(), bounds.outHeight / target.getHeight()));
		Bitmap sampled = BitmapFactory.decodeFile(paths[0], opts);
		if (sampled == null) {
			return null;
		}
		return Bitmap.createScaledBitmap(sampled, target.getWidth(), target.getHeight(), true);
	}
}
