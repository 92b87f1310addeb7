/*
 * Records a short camera clip and returns it to the caller. onResume opens the camera and starts
 * the preview if the surface is already valid, otherwise surfaceCreated starts it. The record
 * button starts a MediaRecorder or stops the running one, chosen by whether mRecorder is null.
 * stopRecord ends every recording: it releases the recorder, relocks the camera, and either
 * returns the video with a thumbnail or deletes the file. onPause discards any recording and
 * releases the camera, so each resume reopens it.
 */
package com.view.asim.activity.im;

import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.view.asim.R;
import com.view.asim.activity.ActivitySupport;
import com.view.asim.dbg.Log;
import com.view.asim.utils.FileUtil;

import java.io.File;
import java.io.FileOutputStream;

/**
 * 录一段短视频(最长 10 秒)：预览摄像头，按下开始录制，再按或到时停止，
 * 生成缩略图后把 "video.path" 和 "video.thumb.path" 返回给聊天界面。
 */
public class MediaRecorderActivity extends ActivitySupport implements SurfaceHolder.Callback {
	private static final String TAG = "MediaRecorderActivity";
	/**
	 * Passed to setMaxDuration; reaching it fires the info listener, which sends the clip.
	 */
	private static final int MAX_DURATION_MS = 10 * 1000;

	private Camera mCamera;
	/**
	 * Non-null only while a recording runs; the button and stopRecord use it as the recording
	 * flag.
	 */
	private MediaRecorder mRecorder;
	private SurfaceHolder mHolder;
	private Button mRecordBtn;
	private String mVideoPath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.media_recorder);
		mHolder = ((SurfaceView) findViewById(R.id.record_preview)).getHolder();
		mHolder.addCallback(this);
		findViewById(R.id.title_back_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mRecordBtn = (Button) findViewById(R.id.record_btn);
		mRecordBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mRecorder == null) {
					startRecord();
				} else {
					stopRecord(true);
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			// Camera.open throws when the camera is busy or missing, which closes the screen with
			// a toast.
			mCamera = Camera.open();
			// If the surface already exists surfaceCreated will not fire again, so the preview
			// starts here.
			if (mHolder.getSurface() != null && mHolder.getSurface().isValid()) {
				startPreview();
			}
		} catch (RuntimeException e) {
			Log.w(TAG, "camera unavailable: " + e.getMessage());
			showToast(getString(R.string.msg_camera_framework_bug));
			finish();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		startPreview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	private void startPreview() {
		if (mCamera == null) {
			return;
		}
		try {
			mCamera.setPreviewDisplay(mHolder);
			mCamera.startPreview();
		} catch (Exception e) {
			Log.w(TAG, "preview failed: " + e.getMessage());
		}
	}

	private void startRecord() {
		if (mCamera == null) {
			return;
		}
		File dir = new File(FileUtil.getGlobalCachePath());
		if (!dir.exists()) {
			dir.mkdirs();
		}
		// Named after the current time in milliseconds, as VID_<millis>.mp4 in the global cache
		// directory.
		mVideoPath = new File(dir, "VID_" + System.currentTimeMillis() + ".mp4").getAbsolutePath();
		try {
			// The camera is unlocked so MediaRecorder can take it, and stopRecord locks it again.
			// The setters below follow MediaRecorder's required order: sources, output format,
			// encoders and size, output file, then prepare and start.
			mCamera.unlock();
			mRecorder = new MediaRecorder();
			mRecorder.setCamera(mCamera);
			mRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
			mRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
			mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			mRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
			mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			mRecorder.setVideoSize(640, 480);
			mRecorder.setMaxDuration(MAX_DURATION_MS);
			mRecorder.setOutputFile(mVideoPath);
			mRecorder.setPreviewDisplay(mHolder.getSurface());
			mRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
				@Override
				public void onInfo(MediaRecorder mr, int what, int extra) {
					if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
						stopRecord(true);
					}
				}
			});
			mRecorder.prepare();
			mRecorder.start();
			mRecordBtn.setText(getString(R.string.stop_record));
		} catch (Exception e) {
			Log.w(TAG, "record failed: " + e.getMessage());
			// If the recorder was already created, this releases it and deletes the file without
			// sending.
			stopRecord(false);
			showToast(getString(R.string.msg_camera_framework_bug));
		}
	}

	/**
	 * Ends the recording; with send, the video and its thumbnail go back to the chat.
	 */
	private void stopRecord(boolean send) {
		if (mRecorder == null) {
			return;
		}
		try {
			mRecorder.stop();
		} catch (RuntimeException e) {
			// 录制时间太短时 stop 失败，文件不可用
			send = false;
		}
		mRecorder.release();
		mRecorder = null;
		if (mCamera != null) {
			mCamera.lock();
		}
		// A missing thumbnail counts as a failed recording: the file is deleted and the button
		// reset so the user can record again.
		String thumbPath = send ? saveThumbnail(mVideoPath) : null;
		if (thumbPath == null) {
			new File(mVideoPath).delete();
			mRecordBtn.setText(getString(R.string.start_record));
			return;
		}
		Intent data = new Intent();
		data.putExtra("video.path", mVideoPath);
		data.putExtra("video.thumb.path", thumbPath);
		// The caller reads both paths from the RESULT_OK intent.
		setResult(RESULT_OK, data);
		finish();
	}

	/** 视频第一帧存为 JPEG，返回其路径；取不到帧时返回 null。 */
	private static String saveThumbnail(String videoPath) {
		Bitmap thumb = ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Images.Thumbnails.MINI_KIND);
		if (thumb == null) {
			return null;
		}
		// Replaces the extension, e.g. /cache/VID_1.mp4 becomes /cache/VID_1_thumb.jpg.
		String thumbPath = videoPath.substring(0, videoPath.lastIndexOf('.')) + "_thumb.jpg";
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(thumbPath);
			thumb.compress(Bitmap.CompressFormat.JPEG, 80, out);
			return thumbPath;
		} catch (Exception e) {
			return null;
		} finally {
			// The bitmap is recycled on every path, including a failed write.
			thumb.recycle();
			try {
				if (out != null) {
					out.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onPause() {
		// Leaving the screen drops an unfinished recording rather than sending it.
		stopRecord(false);
		if (mCamera != null) {
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
		super.onPause();
	}
}
