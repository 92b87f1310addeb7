package com.view.asim.activity.im;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.view.asim.R;
import com.view.asim.activity.ActivitySupport;
import com.view.asim.dbg.Log;
import com.view.asim.model.Attachment;
import com.view.asim.model.ChatMessage;
import com.view.asim.utils.FileUtil;

/**
 * 查看一张阅后即焚或只读的图片("message.im.key")；有原图显示原图，否则显示缩略图。
 * 关闭时焚毁收到的阅后即焚图片。
 */
public class ImagePreviewActivity extends ActivitySupport {
	private static final String TAG = "ImagePreviewActivity";

	private ChatMessage mMsg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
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
