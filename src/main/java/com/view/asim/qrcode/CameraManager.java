/*
 * Drives the camera for scanning. openDriver opens it, or reuses the one already open, then picks
 * a preview size and focus mode and binds the surface. startPreview and stopPreview toggle the
 * preview together with an auto-focus loop. requestPreviewFrame hands one NV21 frame to a handler,
 * and closeDriver stops and releases the camera. Frame requests and focusing only act while
 * mCamera is set and mPreviewing is true, so openDriver must come before startPreview.
 */
package com.view.asim.qrcode;

import android.content.Context;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;

import com.view.asim.dbg.Log;

import java.io.IOException;
import java.util.List;

/**
 * 扫码用的相机：打开后置相机、选择预览尺寸、开始/停止预览，并把单帧预览数据交给解码线程。
 * 界面为竖屏，预览画面旋转 90 度显示；getCameraResolution() 是相机给出的(横向)预览尺寸。
 */
public final class CameraManager {
	private static final String TAG = "CameraManager";

	/** 自动对焦的间隔 */
	private static final long AUTO_FOCUS_INTERVAL_MS = 2000L;

	private final Context mContext;
	private Camera mCamera;
	private Point mCameraResolution;
	private boolean mPreviewing;
	/**
	 * Bound to the looper of the thread that builds the manager; it schedules the repeating focus
	 * task.
	 */
	private final Handler mFocusHandler = new Handler();

	private final Runnable mFocusTask = new Runnable() {
		@Override
		public void run() {
			autoFocus();
		}
	};

	public CameraManager(Context context) {
		mContext = context;
	}

	public synchronized boolean isOpen() {
		return mCamera != null;
	}

	/**
	 * 打开相机并把预览画到 holder 上。
	 *
	 * @throws IOException 没有可用的相机或无法设置预览
	 */
	public synchronized void openDriver(SurfaceHolder holder) throws IOException {
		Camera camera = mCamera;
		if (camera == null) {
			camera = Camera.open();
			if (camera == null) {
				throw new IOException("no back-facing camera");
			}
			mCamera = camera;
		}
		Camera.Parameters parameters = camera.getParameters();
		DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
		// 屏幕竖放而相机横放，按横向的屏幕尺寸挑预览尺寸
		Camera.Size size = findPreviewSize(parameters, Math.max(dm.widthPixels, dm.heightPixels),
				Math.min(dm.widthPixels, dm.heightPixels));
		if (size != null) {
			parameters.setPreviewSize(size.width, size.height);
		}
		List<String> focusModes = parameters.getSupportedFocusModes();
		if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
			parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
		}
		try {
			camera.setParameters(parameters);
		} catch (RuntimeException e) {
			Log.w(TAG, "camera rejected parameters, keep its defaults", e);
		}
		// Read back from the camera so the stored resolution matches what it really uses, even
		// when setParameters was rejected above.
		Camera.Size preview = camera.getParameters().getPreviewSize();
		mCameraResolution = new Point(preview.width, preview.height);
		camera.setDisplayOrientation(90);
		camera.setPreviewDisplay(holder);
		Log.i(TAG, "camera resolution: " + mCameraResolution);
	}

	// 与屏幕宽高比最接近、宽度不超过屏幕宽度的预览尺寸
	private static Camera.Size findPreviewSize(Camera.Parameters parameters, int screenW, int screenH) {
		List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
		if (sizes == null || sizes.isEmpty() || screenH == 0) {
			return null;
		}
		float ratio = screenW / (float) screenH;
		Camera.Size best = null;
		float bestDiff = Float.MAX_VALUE;
		for (Camera.Size s : sizes) {
			if (s.height == 0 || s.width > screenW) {
				continue;
			}
			float diff = Math.abs(s.width / (float) s.height - ratio);
			// A size wins when its aspect ratio is closer to the screen's by more than 0.01, or
			// ties within 0.01 and is wider. For a 1920x1080 screen (ratio 1.778), 1280x720 and
			// 1920x1080 both differ by 0, and 1920x1080 wins as the wider one. 2560x1440 is
			// skipped because it is wider than the screen.
			if (best == null || diff < bestDiff - 0.01f
					|| (Math.abs(diff - bestDiff) <= 0.01f && s.width > best.width)) {
				best = s;
				bestDiff = diff;
			}
		}
		// When every size is wider than the screen, the first supported size is used.
		return best != null ? best : sizes.get(0);
	}

	public synchronized void closeDriver() {
		if (mCamera != null) {
			// Stopping first clears the frame callback and the focus loop before the camera is
			// released.
			stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}

	public synchronized void startPreview() {
		if (mCamera != null && !mPreviewing) {
			mCamera.startPreview();
			mPreviewing = true;
			autoFocus();
		}
	}

	public synchronized void stopPreview() {
		mFocusHandler.removeCallbacks(mFocusTask);
		if (mCamera != null && mPreviewing) {
			mCamera.setOneShotPreviewCallback(null);
			mCamera.cancelAutoFocus();
			mCamera.stopPreview();
			mPreviewing = false;
		}
	}

	private synchronized void autoFocus() {
		if (mCamera == null || !mPreviewing) {
			return;
		}
		try {
			mCamera.autoFocus(new Camera.AutoFocusCallback() {
				@Override
				public void onAutoFocus(boolean success, Camera camera) {
					// Every focus result, success or not, schedules the next attempt 2 s later.
					// stopPreview removes that task, and the guard above ends the loop once
					// previewing stops.
					mFocusHandler.postDelayed(mFocusTask, AUTO_FOCUS_INTERVAL_MS);
				}
			});
		} catch (RuntimeException e) {
			// 不支持自动对焦的相机
			Log.w(TAG, "autoFocus failed", e);
		}
	}

	/**
	 * 取下一帧预览：把 what 消息(obj 为 NV21 数据，arg1/arg2 为帧宽高)发给 handler。
	 */
	public synchronized void requestPreviewFrame(final Handler handler, final int what) {
		if (mCamera != null && mPreviewing) {
			// A one-shot callback delivers a single frame, so each further frame needs another
			// call here.
			mCamera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
				@Override
				public void onPreviewFrame(byte[] data, Camera camera) {
					Point resolution = mCameraResolution;
					if (handler != null && resolution != null && data != null) {
						handler.obtainMessage(what, resolution.x, resolution.y, data).sendToTarget();
					}
				}
			});
		}
	}

	public synchronized Point getCameraResolution() {
		return mCameraResolution;
	}
}
