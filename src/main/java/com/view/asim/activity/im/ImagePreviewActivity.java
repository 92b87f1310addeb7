/*
 * Shows one image attachment from the message passed as "message.im.key" full screen, closing on a
 * tap on the image or the back button. onCreate picks the file to load and hands it to the
 * inherited imageLoader, and onDestroy passes the same message to BurnMsgViewActivity.burn, so
 * that step runs however the screen closes.
 */
package com.view.asim.activity.im;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.view.asim.R;
import com.view.asim.activity.ActivitySupport;
import com.view.asim.activity.AsimApplication;
import com.view.asim.dbg.Log;
import com.view.asim.model.Attachment;
import com.view.asim.model.ChatMessage;
import com.view.asim.utils.FileUtil;

/**
 * 查看一张阅后即焚或只读的图片("message.im.key")；有原图显示原图，否则显示缩略图。
 * 关闭时焚毁收到的阅后即焚图片。安全模式下打开时(start_mode_key)窗口不能截屏。
 */
public class ImagePreviewActivity extends ActivitySupport {
	private static final String TAG = "ImagePreviewActivity";

	private ChatMessage mMsg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The title feature has to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		// 安全模式下打开的(阅后即焚、防截屏、只读的图片，start_mode_key)不能截屏、录屏，调试版除外
		if (mIsSecurityWindow && !AsimApplication.isAppDebug()) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
		}
		setContentView(R.layout.image_preview);
		mMsg = getIntent().getParcelableExtra("message.im.key");
		Attachment att = mMsg == null ? null : mMsg.getAttachment();
		if (att == null) {
			Log.w(TAG, "no image to show");
			finish();
			return;
		}
		View.OnClickListener close = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		};
		findViewById(R.id.title_back_btn).setOnClickListener(close);
		ImageView image = (ImageView) findViewById(R.id.preview_img);
		image.setOnClickListener(close);
		// Attachments with anti-shot 1 use the origin URI and others the source URI; if that file
		// is absent the thumbnail is shown, e.g. a deleted original falls back to getThumbUri().
		String path = att.getAntiShot() == 1 ? att.getOriginUri() : att.getSrcUri();
		if (!FileUtil.isFileExist(path)) {
			path = att.getThumbUri();
		}
		imageLoader.displayImage("file://" + path, image);
	}

	@Override
	protected void onDestroy() {
		BurnMsgViewActivity.burn(this, mMsg);
		super.onDestroy();
	}
}
