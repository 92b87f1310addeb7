/*
 * Plays the attachment file of the ChatMessage passed under "message.im.key" in a VideoView.
 * onCreate closes the screen with a toast when the file is missing. Otherwise playback starts as
 * soon as the player is prepared, and a tap starts it again when it is stopped. onPause pauses,
 * and onDestroy stops playback before handing the message to BurnMsgViewActivity.burn.
 */
package com.view.asim.activity.im;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.VideoView;

import com.view.asim.R;
import com.view.asim.activity.ActivitySupport;
import com.view.asim.model.ChatMessage;
import com.view.asim.utils.FileUtil;

/**
 * 播放一条视频消息("message.im.key")的视频文件，播完停在最后一帧，点击重播。
 * 关闭时焚毁收到的阅后即焚视频。
 */
public class VideoPreviewActivity extends ActivitySupport {

	private ChatMessage mMsg;
	private VideoView mVideoView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video_preview);
		mMsg = getIntent().getParcelableExtra("message.im.key");
		String path = mMsg == null || mMsg.getAttachment() == null ? null : mMsg.getAttachment().getSrcUri();
		if (!FileUtil.isFileExist(path)) {
			showToast(getString(R.string.broken_media_video_file));
			finish();
			// The return keeps the rest of onCreate from running after finish(), so mVideoView
			// stays null on this path; that is why onPause and onDestroy check it.
			return;
		}
		findViewById(R.id.title_back_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mVideoView = (VideoView) findViewById(R.id.video_view);
		mVideoView.setVideoPath(path);
		mVideoView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!mVideoView.isPlaying()) {
					mVideoView.start();
				}
			}
		});
		mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				mVideoView.start();
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mVideoView != null) {
			mVideoView.pause();
		}
	}

	@Override
	protected void onDestroy() {
		if (mVideoView != null) {
			mVideoView.stopPlayback();
		}
		// burn receives mMsg on every destroy, including the one that follows the early finish for
		// a missing file.
		BurnMsgViewActivity.burn(this, mMsg);
		super.onDestroy();
	}
}
