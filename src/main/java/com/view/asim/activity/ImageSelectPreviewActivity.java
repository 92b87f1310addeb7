/*
 * Previews a list of chosen image files page by page, lets the user toggle each page's "selected"
 * and "original" flags, and returns a list of file paths to send. The intent's "photodata" paths
 * become PhotoModel entries in photos. The pager adapter renders these entries, and the checkbox
 * listeners update the entry at the page index held in current. Pressing send runs a worker thread
 * that keeps, compresses or copies each selected image and collects the paths in needSendImage;
 * the handler then returns them as "imageUrl" on the main thread. Leaving with back instead posts
 * the models over EventBus.
 */
package com.view.asim.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.view.asim.R;
import com.view.asim.dbg.Log;
import com.view.asim.event.ImageChooseEvent;
import com.view.asim.model.PhotoModel;
import com.view.asim.ui.PhotoPreview;
import com.view.asim.utils.AnimationUtil;
import com.view.asim.utils.FileUtil;
import com.view.asim.utils.ImageUtil;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

public class ImageSelectPreviewActivity extends ActivitySupport implements View.OnClickListener, ViewPager.OnPageChangeListener, CompoundButton.OnCheckedChangeListener{
	
	private RelativeLayout mTopRelativeLayout;
	private RelativeLayout mButtomRelativeLayout;
	private ImageButton mBackSelected;
	private TextView mPrecentTextView;
	private CheckBox mSelectedImage;
	private CheckBox mSourceImage;
	private TextView mSourceTextView;
	private Button mSendImage;
	private ViewPager mImageViewPager;

	private String TAG = ImageSelectPreviewActivity.class.getSimpleName();
	/**
	 * Index of the page shown in the pager; every checkbox change is written to photos at this
	 * index.
	 */
	protected int current = 0;
	protected ArrayList<PhotoModel> photos = new ArrayList<PhotoModel>();
	/**
	 * True while the top and bottom bars are slid off screen by a tap on the image.
	 */
	protected boolean isUp;
	/**
	 * Filled only by the send worker thread, and read by the handler after the thread posts its
	 * done message.
	 */
	protected ArrayList<String> needSendImage = new ArrayList<String>();
	// 压缩发送图片完毕后向选择图片界面返回数据
	private ProgressDialog dialog;
	/**
	 * Created with the activity on the main thread, so setResult and finish run on the UI thread
	 * even though the message comes from the worker.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			if (msg.what == 0x110) {

				Intent intent = new Intent();
				intent.putStringArrayListExtra("imageUrl", needSendImage);
				setResult(RESULT_OK,intent);
				finish();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_image_selected_preview);

		mTopRelativeLayout = (RelativeLayout) findViewById(R.id.layout_image_seleted);
		mButtomRelativeLayout = (RelativeLayout) findViewById(R.id.bottum_layout);
		mBackSelected = (ImageButton) findViewById(R.id.btn_back_seleted);
		mPrecentTextView = (TextView) findViewById(R.id.tv_percent_image_seleted);
		mSelectedImage = (CheckBox) findViewById(R.id.selected_imagebutton);
		mSourceImage = (CheckBox) findViewById(R.id.source_imagebutton);
		mSourceTextView = (TextView) findViewById(R.id.source_textview);
		mSendImage = (Button) findViewById(R.id.priview_send_button);
		mImageViewPager = (ViewPager) findViewById(R.id.viewpager_image_seleted);
		
		mBackSelected.setOnClickListener(this);
		mSendImage.setOnClickListener(this);
		mImageViewPager.setOnPageChangeListener(this);
		mSelectedImage.setOnCheckedChangeListener(this);
		mSourceImage.setOnCheckedChangeListener(this);

		// Shown when sending starts and not dismissed before finish, so onDestroy dismisses it.
		dialog = new ProgressDialog(context);
		
		initData();
	}
	
	/**
	 * Expects "photodata" to hold at least one path, since the first entry's size is shown
	 * straight away.
	 */
	private void initData(){
		ArrayList<String> paths = getIntent().getStringArrayListExtra("photodata");
		for (String s : paths) {
			PhotoModel model = new PhotoModel(s,true);
			File fileImage = new File(s);
			model.setImageName(fileImage.getName());
			// Stored in kilobytes by integer division, e.g. a 2,600,000 byte file gives 2539.
			model.setImageSize(fileImage.length() / 1024);
			model.mFile = fileImage;
			photos.add(model);
		}
		
		// This fires onCheckedChanged while current is still 0, so the first photo is marked
		// selected.
		mSelectedImage.setChecked(true);
		mPrecentTextView.setText("1/" + photos.size());
		String display = this.getResources().getString(R.string.original_image_size);
		display = String.format(display, photos.get(0).getImageSize());
		mSourceTextView.setText(display);
		
		mImageViewPager.setAdapter(adapter);
		mImageViewPager.setCurrentItem(current);
	}
	
	private PagerAdapter adapter = new PagerAdapter() {

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page object is the PhotoPreview view itself, as returned by instantiateItem.
			return view == object;
		}

		@Override
		public int getCount() {
			return photos == null ? 0 : photos.size();
		}

		@Override
		public View instantiateItem(ViewGroup container, int position) {
			PhotoPreview photoPreview = new PhotoPreview(getApplicationContext());
			((ViewPager)container).addView(photoPreview);
			PhotoModel pm = photos.get(position);
			String path = pm.mFile.getAbsolutePath();
			Log.i(TAG, "instantiate item,file:" + path);
			// GIFs go through Glide so they animate, with no disk cache and a decoded bitmap of
			// the same file as the error fallback; only non-GIF pages get the tap listener that
			// hides the bars.
			if(path.endsWith(".gif")) {
				photoPreview.prepareForDisplayGif();
				Glide.with(ImageSelectPreviewActivity.this).load(pm.mFile)
				.asGif()
				.error(ImageUtil.bitmapToDrawable(FileUtil.readBitmapFromLocalFile(path)))
				.diskCacheStrategy(DiskCacheStrategy.NONE)
				.into(photoPreview.imageView);
			} else {
				photoPreview.prepareForDisplayNoGif();
				photoPreview.loadImage(pm);
				photoPreview.setOnClickListener(photoItemClickListener);
			}
			return photoPreview;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	};

	private View.OnClickListener photoItemClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			AnimationUtil animationDown, animationUp, animationDownBtn, animationUpBtn;
			// Fill-after keeps each bar where its animation ends, so the next tap must play the
			// opposite pair to bring them back.
			if (!isUp) {
				animationDown = new AnimationUtil(getApplicationContext(), R.anim.translate_up);
				animationDown.setInterpolator(new LinearInterpolator());
				animationDown.setFillAfter(true);
				animationDown.startAnimation(mTopRelativeLayout);

				animationUpBtn = new AnimationUtil(getApplicationContext(), R.anim.translate_down_btn);
				animationUpBtn.setInterpolator(new LinearInterpolator());
				animationUpBtn.setFillAfter(true);
				animationUpBtn.startAnimation(mButtomRelativeLayout);

				isUp = true;
			} else {
				animationUp = new AnimationUtil(getApplicationContext(), R.anim.translate_down_current);
				animationUp.setInterpolator(new LinearInterpolator());
				animationUp.setFillAfter(true);
				animationUp.startAnimation(mTopRelativeLayout);

				animationDownBtn = new AnimationUtil(getApplicationContext(), R.anim.translate_up_current_btn);
				animationDownBtn.setInterpolator(new LinearInterpolator());
				animationDownBtn.setFillAfter(true);
				animationDownBtn.startAnimation(mButtomRelativeLayout);

				isUp = false;
			}
		}
	};
	

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back_seleted:
			//回到图片选择界面
			EventBus.getDefault().post(new ImageChooseEvent(photos));
			finish();
			break;

		case R.id.priview_send_button:

			dialog.show();

			// 压缩图片类型一 大图压缩处理
			new Thread(new Runnable() {
				// Each selected photo goes one of three ways. If the original flag is set, its
				// source path is added unchanged. Otherwise a non-GIF over 1 MiB is decoded
				// smaller and re-encoded as JPEG, and anything else is copied to the cache under a
				// "small_" prefix.
				@Override
				public void run() {
					boolean needCompress;
					for (int i = 0; i < photos.size(); i++) {
						// 第一步判断该图是否被选中
						PhotoModel model = photos.get(i);
						if (model.isChecked()) {
							// 第二步判断该图是否被选为原图
							if (model.isSource()) {
								// 第二步情况一 该图是原图，直接发送
								needSendImage.add(photos.get(i).getOriginalPath());

							} else {
								// 第二步情况二 该图不是原图需要判断压缩情况
								try {
									File f = model.mFile;
									long fileSize = f.length();
									// GIFs are never re-encoded here, whatever their size, so they
									// reach the copy branch.
									if (fileSize > 1048576
											&& !model.getOriginalPath().endsWith(".gif"))
										needCompress = true;
									else
										needCompress = false;
									// 进行压缩
									int radio = 30;
									// Larger files get lower JPEG quality: above 1 MiB up to 2 MiB
									// gives 90, up to 3 MiB gives 70, and below 1 GiB gives 50. A
									// 2.5 MiB file (2,621,440 bytes) lands on 70. Quality is only
									// used when needCompress is true.
									if (fileSize > 1048576 && fileSize <= 2097152)
										radio = 90;
									else if (fileSize > 2097152
											&& fileSize <= 3145728)
										radio = 70;
									else if (fileSize > 3145728
											&& fileSize < 1073741824)
										radio = 50;
									else
										radio = 30;

									if (needCompress)// 处理大于1m的图片
									{
										Bitmap bm = ImageUtil
												.getSmallBitmap(model.getOriginalPath());

										// 保存压缩后的文件
										File f1 = new File(
												FileUtil.getGlobalCachePath(),
												"small_" + f.getName());
										FileOutputStream fos = new FileOutputStream(
												f1);
										// The finally closes the stream even when compress throws,
										// and the outer catch then handles the error.
										try {
											bm.compress(Bitmap.CompressFormat.JPEG,
													radio, fos);
										} finally {
											fos.close();
										}
										needSendImage.add(f1.getPath());

									} else {
										// 小图不压缩，是原图，只不过放到另一个目录里
										String filePath = FileUtil.getGlobalCachePath()
												+ "small_" + f.getName();
										FileUtil.copyFile(f,filePath);// 拷贝文件
										needSendImage.add(filePath);
									}
								} catch (Exception e) {
									e.printStackTrace();
									// A failing image is logged and skipped, so the result lists
									// only images that were handled. The loop still finishes and
									// the done message is still sent.
									continue;
								}
							}
						}
					}					
					// Sent even when nothing was selected, which returns an empty list.
					handler.sendEmptyMessage(0x110);
				}
			}).start();

			break;
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		dialog.dismiss();
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		
	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
		
	}

	@Override
	public void onPageSelected(int position) {
		current = position;
		updatePercent();
	}
	
	/**
	 * Refreshes the counter, both checkboxes and the size label for current. Setting the
	 * checkboxes fires onCheckedChanged, which writes the same values back into the same photo.
	 */
	protected void updatePercent() {
		mPrecentTextView.setText((current + 1) + "/" + photos.size());
		mSelectedImage.setChecked(photos.get(current).isChecked());// 是否选中
		mSourceImage.setChecked(photos.get(current).isSource());// 是否为原图
		String display = this.getResources().getString(
				R.string.original_image_size);
		display = String.format(display, photos.get(current).getImageSize());
		mSourceTextView.setText(display);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The flag is read from the checkbox field rather than from isChecked; both refer to the
		// same box here.
		if (buttonView.getId() == R.id.selected_imagebutton) {
			photos.get(current).setChecked(mSelectedImage.isChecked());
		}

		if (buttonView.getId() == R.id.source_imagebutton) {
			photos.get(current).setSource(mSourceImage.isChecked());
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode==KeyEvent.KEYCODE_BACK){
			// The event is posted before the default back handling closes the activity, so the
			// chooser receives the current flags.
			EventBus.getDefault().post(new ImageChooseEvent(photos));
		}
		return super.onKeyDown(keyCode, event);
	}
}
