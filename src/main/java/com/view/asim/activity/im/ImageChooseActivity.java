/*
 * Shows a preview of the image file named by the IMAGE_PATH extra and, on confirm, re-encodes it
 * as a JPEG copy in the global cache, returning that copy's path under the same extra. onCreate
 * reads the file size in kilobytes for the original-image checkbox label, decodes a downsampled,
 * rotation-corrected preview through decodeSampleBitmapFromFile and calcucateSamplesize, and wires
 * the buttons. The confirm handler reads the checkbox state and the size field to pick the JPEG
 * quality.
 */
package com.view.asim.activity.im;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;

import com.view.asim.R;
import com.view.asim.activity.ActivitySupport;
import com.view.asim.dbg.Log;
import com.view.asim.utils.FileUtil;
import com.view.asim.utils.ImageUtil;

import java.io.File;
import java.io.FileOutputStream;

public class ImageChooseActivity extends ActivitySupport {
	
	public static final String IMAGE_PATH = "image.path";
	private Button buttonConfirm;
	private Button buttonCancle;
	private ImageView  imageView;
	private String path;
	private File fileImage;
	/**
	 * Mirrors the checkbox; when true, or when the file is 500 KB or less, confirm writes at
	 * quality 100 instead of 40.
	 */
	private boolean isoriginalImage = false;
	private boolean isCannotDecodeFile = false;
	/**
	 * File length in whole kilobytes, truncated by integer division; stays 0 if the file does not
	 * exist.
	 */
	private long size;
	
	private CheckBox originalImageCheckBox;
 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.act_image_bucket);
		
		buttonConfirm = (Button) findViewById(R.id.buttonLoadPicture);
		buttonCancle = (Button) findViewById(R.id.buttonCancle);
		imageView = (ImageView) findViewById(R.id.imageViewl);
		originalImageCheckBox = (CheckBox) findViewById(R.id.original_image);
		
		originalImageCheckBox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
 
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isCheck) {
						isoriginalImage = isCheck;
					}

				});
		
		path = getIntent().getStringExtra(IMAGE_PATH);
		fileImage = new File(path);
		
		if(fileImage.exists()){
			String originalImageText = getResources().getString( R.string.original_image_size);
			
			// For example a 1,536,000-byte file gives 1500, which is substituted into the label's
			// format string.
			size = fileImage.length()/1024;
			originalImageText = String.format(originalImageText, size);
			originalImageCheckBox.setText(originalImageText);
		}
		Log.w("ImageChooseActivity", path);
		imageView = (ImageView) findViewById(R.id.imageViewl);

		Bitmap bm = null;
		// The preview is bounded near 500x500 pixels to keep the decoded bitmap small.
		bm = decodeSampleBitmapFromFile(path, 500, 500);

		// Result code 1 tells the caller that the file could not be decoded.
		if (bm == null) {
			Intent intent = new Intent();
			setResult(1, intent);
			finish();
		}
		imageView.setImageBitmap(bm);

		buttonConfirm.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// Example: a 1500 KB file with the box unchecked takes this branch and is saved at
				// quality 40; with the box checked, or for a 400 KB file, it goes to the else
				// branch at quality 100.
				if(!isoriginalImage && size>500){
					try {
						
						Bitmap smallBitmap = ImageUtil.getSmallBitmap(path);
						
						// The copy is named after the source file with a small_ prefix, so picking
						// the same file again overwrites the earlier copy.
						File fileSmall = new File(FileUtil.getGlobalCachePath(),"small_"+fileImage.getName());
						FileOutputStream fos = new FileOutputStream(fileSmall);
						
						smallBitmap.compress(Bitmap.CompressFormat.JPEG, 40, fos);
						fos.close();
						
						// Only a missing output file after writing is reported to the user; other
						// failures in this block land in the catch below.
						if(!fileSmall.exists()){
							showToast(getResources().getString(R.string.media_file_does_not));
							finish();
							return;
						}
						
						intent.putExtra(IMAGE_PATH, fileSmall.getPath());
						
					} catch (Exception e) {
						
						// On any exception the activity stays open and no result is set.
						e.printStackTrace();
						return ;
					}
				}else{
					try {
						
						Bitmap smallBitmap = ImageUtil.getSmallBitmap(path);
						
						File fileSmall = new File(FileUtil.getGlobalCachePath(),"small_"+fileImage.getName());
						FileOutputStream fos = new FileOutputStream(fileSmall);
						
						smallBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
						fos.close();
						if(!fileSmall.exists()){
							showToast(getResources().getString(R.string.media_file_does_not));
							finish();
							return;
						}
						
						intent.putExtra(IMAGE_PATH, fileSmall.getPath());
						
					} catch (Exception e) {
						
						e.printStackTrace();
						return ;
					}
				}
				
				// Reached only after a branch has put the copy's path into the intent.
				setResult(RESULT_OK, intent);
				finish();
				
			}
		});
		buttonCancle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});

	}
	
	/**
	 * Returns the decode divisor from bounds already read into options: the smaller of the rounded
	 * height and width ratios, or 1 when neither side exceeds the request. Example: height 1500
	 * and width 2000 against 500x500 give round(3.0)=3 and round(4.0)=4, so the result is 3.
	 */
	public static int calcucateSamplesize(BitmapFactory.Options options, int reqWidth,
			int reqHeight) {
		final int height = options.outHeight;
		final int width = options.outWidth;

		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {
			final int heightRatio = Math.round((float) height / reqHeight);
			final int widthRatio = Math.round((float) width / reqWidth);

			inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
		}
		return inSampleSize;
	}

	/**
	 * Decodes in two passes. The first pass, with inJustDecodeBounds, only fills outWidth and
	 * outHeight; the second decodes at the computed sample size. The degree from
	 * ImageUtil.readPictureDegree is then applied, and ImageUtil.checkBitmapSize produces the
	 * returned bitmap. Returns null when the full decode fails.
	 */
	public static Bitmap decodeSampleBitmapFromFile(String PathName,
			int reqWidth, int reqHeight) {
		int degree = ImageUtil.readPictureDegree(PathName);

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;

		BitmapFactory.decodeFile(PathName, options);

		options.inSampleSize = calcucateSamplesize(options, reqWidth, reqHeight);

		// This must be reset before the second decode, otherwise that decode would again return no
		// pixels.
		options.inJustDecodeBounds = false;

		Bitmap cbitmap = BitmapFactory.decodeFile(PathName, options);
		if (cbitmap == null) {
			return null;
		}
		
		Bitmap newbitmap = ImageUtil.rotaingImageView(degree, cbitmap);

		return ImageUtil.checkBitmapSize(newbitmap);
	}
	
	/**
	 * Returns bitmap memory in bytes. getByteCount does not exist before API 12, so older devices
	 * use row bytes times height.
	 */
	protected int sizeOf(Bitmap data) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) {
			return data.getRowBytes() * data.getHeight();
		} else {
			return data.getByteCount();
		}
	}

}
