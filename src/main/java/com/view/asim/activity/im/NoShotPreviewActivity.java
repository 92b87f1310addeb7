/*
 * Previews an image attachment with anti-screenshot effects before it is sent. The image is loaded
 * from a local file, and when the attachment's anti-shot flag is 1, a worker thread builds the
 * scaled background, blurred mask, frame pieces, icon and finger bitmaps. The UI thread then
 * builds an animated view and an erase view and wires two buttons that swap between them. The send
 * button writes "default" or "gesture" into the attachment and returns the message with RESULT_OK.
 * mBuilding and mRecycled, guarded by the activity's lock, decide whether the worker or
 * bitmapRecycle frees each bitmap, since recycling can start while the worker is still running.
 */
package com.view.asim.activity.im;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.view.asim.R;
import com.view.asim.activity.ActivitySupport;
import com.view.asim.activity.AsimApplication;
import com.view.asim.comm.Constant;
import com.view.asim.dbg.Log;
import com.view.asim.manager.AKeyManager;
import com.view.asim.model.ChatMessage;
import com.view.asim.utils.ConvertToUtils;
import com.view.asim.utils.ImageUtil;
import com.view.asim.utils.NoShotUtils;
import com.view.asim.utils.SystemTool;
import com.view.asim.view.EraseInfoView;
import com.view.asim.view.EraseNoShotView;
import com.view.asim.view.NoShotRecView;

import java.util.List;

public class NoShotPreviewActivity extends ActivitySupport {
	public static final String TAG = "NoShotPreviewActivity";

	/**
	 * Read from the "message.im.key" extra in init; send returns this same object with its effect
	 * set.
	 */
	private ChatMessage message = null;
	private DisplayImageOptions options;

	private LinearLayout mPreviewLayout;
	private RelativeLayout previewLayout;
	private Button defaultBtn;
	private Button eraserBtn;
	private Context mCntx;
	private Bitmap icon;
	private EraseNoShotView mEraseNoShotView;
	private NoShotRecView mAnimNoShotView;
	private Handler mHandler = new Handler();
	private Button noshotSend;
	private TextView mBackTxtBtn;
	/**
	 * Null or "animation_no_shot_type" maps to "default" on send; "erase_no_shot_type" maps to
	 * "gesture".
	 */
	private String mCurrentNoShotType = null;
	private EraseInfoView eiv;
	private Bitmap mImageBitmap;
	private Bitmap finger;
	private Bitmap eraseBackground;
	/**
	 * True from startNoShot until the worker takes the lock; while set, bitmapRecycle leaves
	 * mImageBitmap for the worker to free.
	 */
	private boolean mBuilding = false;
	/**
	 * Set once by bitmapRecycle; checked by the worker under the lock and again on the UI thread
	 * so bitmaps made after recycling get freed.
	 */
	private boolean mRecycled = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		boolean isOK = AsimApplication.isAppDebug();
		// Block screenshots outside debug builds
		if (!isOK) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
		}
		setContentView(R.layout.noshot_preview);
		init();
		mCntx = this;

		loadLocalImage();

		refreshViewOnAUKeyStatusChange();
	}

	@Override
	protected void onStart() {

		if (mEraseNoShotView != null) {
			mEraseNoShotView.setKeepThreadRun(true);
		}

		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	private void loadLocalImage() {
		String imageSrcUri = null;
		if(message.getAttachment().getAntiShot() == 1) {
			imageSrcUri = message.getAttachment().getOriginUri();
		} else {
			imageSrcUri = message.getAttachment().getSrcUri();
		}

		imageLoader.loadImage("file://" + imageSrcUri, options, new ImageLoadingListener() {
			@Override
			public void onLoadingStarted(String imageUri, View view) {
			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				Log.d(TAG, "image load failed: " + failReason.getType());
				// On load failure the progress dialog is closed and the screen exits without a
				// result.
				mProgressDialog.dismiss();
				terminateThisInterface();
			}

			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				mImageBitmap = loadedImage;
				Log.d(TAG, "image load onLoadingComplete: ");
				// Effect bitmaps are built only for anti-shot 1; other attachments just keep the
				// loaded image.
				if(message.getAttachment().getAntiShot() == 1) {
					startNoShot(loadedImage);
				}
			}

			@Override
			public void onLoadingCancelled(String imageUri, View view) {
			}
		});
	}

	private void startNoShot(final Bitmap loadedImage) {
		// Set before the thread starts so a recycle racing with the build already sees it.
		mBuilding = true;
		new Thread(new Runnable() {
			public void run() {

				int displayWidth = SystemTool.screenWidth();
				int displayHeight = SystemTool.screenHeight();

				Bitmap backgroudBitmap = loadedImage;
				// Scaled to screen width and to screen height minus ConvertToUtils.dip2px(115.0F),
				// the same height later given to EraseInfoView.
				final Bitmap background = ImageUtil.zoomBitmapV2(backgroudBitmap, SystemTool.screenWidth(),
						SystemTool.screenHeight() - ConvertToUtils.dip2px(115.0F), true);

				final Bitmap maskBitmap = NoShotUtils.blur(getApplicationContext(), background);

				final List<Bitmap> pieces = NoShotUtils.getImageFrames(background, maskBitmap, context);

				// A length of 0 makes the animated view with its flag false; any other length
				// passes true.
				final int length = message.getAttachment().getOriginTextLen();

				final Bitmap newIcon = NoShotUtils.makeIcon(context);

				final Bitmap newFinger = BitmapFactory.decodeResource(getResources(), R.drawable.fingerlight);

				// If recycling already happened, the worker frees everything it made, including
				// loadedImage, which bitmapRecycle skipped while building; otherwise background,
				// icon and finger move into fields for bitmapRecycle to free.
				synchronized (NoShotPreviewActivity.this) {
					mBuilding = false;
					if (mRecycled) {
						recycleBitmaps(pieces, loadedImage, background, maskBitmap, newIcon, newFinger);
						return;
					}
					eraseBackground = background;
					icon = newIcon;
					finger = newFinger;
				}

				if (pieces == null || maskBitmap == null || background == null)
					return;

				runOnUiThread(new Runnable() {
					public void run() {
						mProgressDialog.dismiss();
						// Recycling may happen after the worker releases the lock but before this
						// runnable runs; pieces and mask are freed here because no field holds
						// them.
						if (mRecycled) {
							recycleBitmaps(pieces, maskBitmap);
							return;
						}
						if (length == 0) {
							mAnimNoShotView = new NoShotRecView(context, pieces, false, icon);
						} else {
							mAnimNoShotView = new NoShotRecView(context, pieces, true, icon);

						}
						// Puts the animated surface above the window and makes it translucent so
						// the layout shows through.
						mAnimNoShotView.setZOrderOnTop(true);
						mAnimNoShotView.getHolder().setFormat(PixelFormat.TRANSLUCENT);

						eiv = new EraseInfoView(context, eraseBackground, maskBitmap, finger, icon,
								SystemTool.screenHeight() - ConvertToUtils.dip2px(115.0F));

						// The animated view appears first, matching the null mCurrentNoShotType
						// that send treats as "default".
						previewLayout.addView(mAnimNoShotView);
						defaultBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.flash_green));
						defaultBtn.setOnClickListener(new Button.OnClickListener() {
							public void onClick(View v) {
								defaultBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.flash_green));
								eraserBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.natural_write));
								// The layout holds one effect view at a time; clearing it first
								// swaps rather than stacks the views.
								previewLayout.removeAllViewsInLayout();
								previewLayout.addView(mAnimNoShotView);
								mCurrentNoShotType = "animation_no_shot_type";
							}
						});

						eraserBtn.setOnClickListener(new Button.OnClickListener() {
							public void onClick(View v) {
								defaultBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.flash_white));
								eraserBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.natural_green));
								previewLayout.removeAllViewsInLayout();
								previewLayout.addView(eiv);
								mCurrentNoShotType = "erase_no_shot_type";
							}
						});
						noshotSend.setOnClickListener(new Button.OnClickListener() {
							public void onClick(View v) {
								Intent intent = new Intent();
								String str;
								if ("animation_no_shot_type".equals(mCurrentNoShotType)
										|| mCurrentNoShotType == null) {
									str = "default";
								} else {
									str = "gesture";
								}
								message.getAttachment().setNoshotEffect(str);
								intent.putExtra("no_shot_type_key", message);
								setResult(RESULT_OK, intent);
								// Frees bitmaps before finishing; onDestroy calls bitmapRecycle
								// again, by which point the cleared fields are null.
								bitmapRecycle();
								finish();
							}
						});
					}
				});
			}
		}).start();
	}

	private void init() {

		message = (ChatMessage) this.getIntent().getParcelableExtra("message.im.key");
		previewLayout = (RelativeLayout) this.findViewById(R.id.noshot_preview_layout);
		defaultBtn = (Button) this.findViewById(R.id.noshot_default);
		eraserBtn = (Button) this.findViewById(R.id.noshot_eraser);
		noshotSend = (Button) this.findViewById(R.id.noshot_send);
		mBackTxtBtn = (TextView) this.findViewById(R.id.title_back_btn);
		mBackTxtBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				bitmapRecycle();
				terminateThisInterface();
			}
		});

		// RGB_565 with exact scaling and EXIF orientation keeps the decoded bitmap small and
		// upright for the effect build.
		options = new DisplayImageOptions.Builder().resetViewBeforeLoading(true).cacheOnDisc(true)
				.imageScaleType(ImageScaleType.EXACTLY).bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true)
				.displayer(new FadeInBitmapDisplayer(300)).build();

		// Shown until the worker's UI runnable or a load failure dismisses it.
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage(getString(R.string.loading_no_shot_effect));
		mProgressDialog.show();

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
		intentFilter.addAction(Constant.RECV_DESTROY_MSG_CMD_DEL_ACTION);
	}

	@Override
	public void onBackPressed() {
		bitmapRecycle();
		super.onBackPressed();
	}

	/**
	 * Null lists and null entries are skipped, so partial results from the worker can be passed as
	 * they are.
	 */
	private static void recycleBitmaps(List<Bitmap> pieces, Bitmap... bitmaps) {
		if (pieces != null) {
			for (Bitmap b : pieces) {
				if (b != null) b.recycle();
			}
		}
		for (Bitmap b : bitmaps) {
			if (b != null) b.recycle();
		}
	}

	private void bitmapRecycle() {
		boolean building;
		// mRecycled and a snapshot of mBuilding are taken together under the lock, so the worker
		// and this method never both free the loaded image.
		synchronized (this) {
			mRecycled = true;
			building = mBuilding;
		}
		if (mEraseNoShotView != null) {
			mEraseNoShotView.setKeepThreadRun(false);
		}
		if (mAnimNoShotView != null) {
			mAnimNoShotView.setRun(false);
			mAnimNoShotView.bitmapRecycle();
		}
		if (eiv != null) {
			eiv.setNoShotEraserStop();
			eiv.bitmapRecycle();
		}

		// While the worker is building, the loaded image is still in use and is left for the
		// worker to free after it sees mRecycled.
		if (mImageBitmap != null && !building) {
			mImageBitmap.recycle();
			mImageBitmap = null;
		}

		if (icon != null) {
			icon.recycle();
			icon = null;
		}

		if (finger != null) {
			finger.recycle();
			finger = null;
		}

		if (eraseBackground != null) {
			eraseBackground.recycle();
			eraseBackground = null;
		}

		if (mImageBitmap != null && !building) {
			mImageBitmap.recycle();
			mImageBitmap = null;
		}
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		bitmapRecycle();
		super.onDestroy();
	}

	private void terminateThisInterface() {
		finish();
		// Zero transition animations close the screen without an exit effect.
		overridePendingTransition(0, 0);
	}

	/**
	 * AKeyManager.isSecurity selects the dark title theme when true and the green one otherwise.
	 */
	private void refreshViewOnAUKeyStatusChange() {
		View titleBar = findViewById(R.id.main_head);
		boolean securityRunning = AKeyManager.isSecurity();
		if (securityRunning) {
			titleBar.setBackgroundColor(getResources().getColor(R.color.newmaincolor));
			mBackTxtBtn.setBackgroundResource(R.drawable.title_clickable_background_black);
			noshotSend.setBackgroundResource(R.drawable.title_clickable_background_black);
		} else {
			titleBar.setBackgroundColor(getResources().getColor(R.color.blackish_green));
			mBackTxtBtn.setBackgroundResource(R.drawable.title_clickable_background);
			noshotSend.setBackgroundResource(R.drawable.title_clickable_background);
		}
	}

}
