/*
 * Runs the scan loop between the camera and a decode thread. This handler asks CameraManager for
 * one preview frame at a time, and the frame arrives on DecodeThread's looper. The thread decodes
 * it and answers with decode_succeeded or decode_failed: a failure requests the next frame, and a
 * success passes the text to handleText. ScanState is volatile because both threads read it; it
 * lets restarts happen only from SUCCESS and makes the decode thread drop frames once
 * quitSynchronously sets DONE.
 */
package com.view.asim.qrcode;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.alibaba.fastjson.JSONObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.view.asim.R;
import com.view.asim.dbg.Log;
import com.view.asim.event.ParseQRCodeFinishEvent;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * 扫码界面的消息处理：创建时开始预览，把预览帧交给解码线程，解出内容后交回 CaptureActivity。
 * 内容是 JSON 时调用 handleDecode，否则提示识别失败并继续扫描。
 * 消息：R.id.restart_preview(重新开始扫描)、R.id.decode(解码线程：解一帧)、
 * R.id.decode_succeeded / R.id.decode_failed(解码结果)、R.id.quit(结束解码线程)。
 */
public final class CaptureActivityHandler extends Handler {
	private static final String TAG = "CaptureActivityHandler";

	/** 解码模式：一维条码、二维码、全部(CaptureActivity 用 0x300) */
	public static final int BARCODE_MODE = 0x100;
	public static final int QRCODE_MODE = 0x200;
	public static final int ALL_MODE = BARCODE_MODE | QRCODE_MODE;

	/** 识别失败后重新扫描前的停顿 */
	private static final long FAILED_RESTART_DELAY_MS = 1000L;

	private enum ScanState {
		PREVIEW, SUCCESS, DONE
	}

	private final CaptureActivity mActivity;
	private final CameraManager mCameraManager;
	private final DecodeThread mDecodeThread;
	private volatile ScanState mState;

	public CaptureActivityHandler(CaptureActivity activity, CameraManager cameraManager, int decodeMode) {
		mActivity = activity;
		mCameraManager = cameraManager;
		mDecodeThread = new DecodeThread(decodeMode);
		mDecodeThread.start();
		// Starting in SUCCESS lets restartPreviewAndDecode below pass its check and request the
		// first frame.
		mState = ScanState.SUCCESS;
		cameraManager.startPreview();
		restartPreviewAndDecode();
	}

	@Override
	public void handleMessage(Message message) {
		if (message.what == R.id.restart_preview) {
			restartPreviewAndDecode();
		} else if (message.what == R.id.decode_succeeded) {
			mState = ScanState.SUCCESS;
			handleText((String) message.obj);
		} else if (message.what == R.id.decode_failed) {
			// 这一帧没有解出内容，取下一帧
			mState = ScanState.PREVIEW;
			// Frames keep being requested one at a time until a code is found or quitting stops
			// the preview.
			mCameraManager.requestPreviewFrame(mDecodeThread.getHandler(), R.id.decode);
		}
	}

	private void handleText(String text) {
		JSONObject json = null;
		try {
			json = JSONObject.parseObject(text);
		} catch (Exception e) {
			Log.w(TAG, "not a json qrcode: " + text);
		}
		// For text that is not JSON, the parse throws or gives null, so SCAN_FAILED is posted and
		// scanning restarts after 1 s. The state is still SUCCESS at that point, so the delayed
		// restart goes through.
		if (json != null) {
			mActivity.handleDecode(json);
		} else {
			EventBus.getDefault().post(new ParseQRCodeFinishEvent(ParseQRCodeFinishEvent.SCAN_FAILED));
			sendEmptyMessageDelayed(R.id.restart_preview, FAILED_RESTART_DELAY_MS);
		}
	}

	/** 停止预览并结束解码线程，最多等待半秒 */
	public void quitSynchronously() {
		mState = ScanState.DONE;
		mCameraManager.stopPreview();
		// getHandler blocks until the decode thread has built its handler.
		Handler decodeHandler = mDecodeThread.getHandler();
		Message.obtain(decodeHandler, R.id.quit).sendToTarget();
		try {
			mDecodeThread.join(500L);
		} catch (InterruptedException e) {
			// 继续退出
		}
		// Results already queued by the decode thread are dropped, so none reaches the activity
		// after quitting.
		removeMessages(R.id.decode_succeeded);
		removeMessages(R.id.decode_failed);
		removeMessages(R.id.restart_preview);
	}

	private void restartPreviewAndDecode() {
		if (mState == ScanState.SUCCESS) {
			mState = ScanState.PREVIEW;
			mCameraManager.requestPreviewFrame(mDecodeThread.getHandler(), R.id.decode);
		}
	}

	/** 在自己的 Looper 上解码预览帧的线程 */
	private final class DecodeThread extends Thread {
		private final MultiFormatReader mReader = new MultiFormatReader();
		private Handler mHandler;
		private final Object mLock = new Object();

		DecodeThread(int decodeMode) {
			super("qrcode-decode");
			List<BarcodeFormat> formats = new ArrayList<BarcodeFormat>();
			// Mode bits pick the formats: 0x100 adds the seven 1D formats and 0x200 adds QR_CODE.
			// A mode with neither bit falls back to QR_CODE alone.
			if ((decodeMode & BARCODE_MODE) != 0) {
				formats.add(BarcodeFormat.EAN_13);
				formats.add(BarcodeFormat.EAN_8);
				formats.add(BarcodeFormat.UPC_A);
				formats.add(BarcodeFormat.UPC_E);
				formats.add(BarcodeFormat.CODE_39);
				formats.add(BarcodeFormat.CODE_128);
				formats.add(BarcodeFormat.ITF);
			}
			if ((decodeMode & QRCODE_MODE) != 0 || formats.isEmpty()) {
				formats.add(BarcodeFormat.QR_CODE);
			}
			Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
			hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
			hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
			mReader.setHints(hints);
		}

		Handler getHandler() {
			synchronized (mLock) {
				// Waits for run() to create the handler on the decode thread. Interrupts are
				// swallowed, so the caller only returns with a non-null handler.
				while (mHandler == null) {
					try {
						mLock.wait();
					} catch (InterruptedException e) {
						// 继续等待
					}
				}
				return mHandler;
			}
		}

		@Override
		public void run() {
			Looper.prepare();
			synchronized (mLock) {
				// Created after Looper.prepare, so it handles messages on this thread; notifyAll
				// then wakes any getHandler call that is waiting.
				mHandler = new Handler() {
					@Override
					public void handleMessage(Message message) {
						if (message.what == R.id.decode) {
							decode((byte[]) message.obj, message.arg1, message.arg2);
						} else if (message.what == R.id.quit) {
							Looper.myLooper().quit();
						}
					}
				};
				mLock.notifyAll();
			}
			Looper.loop();
		}

		/**
		 * 解一帧 NV21 预览。帧是横向的(width x height)，先把亮度平面转成竖向，
		 * 再按 CaptureActivity.getCropRect() 的扫描框(竖向坐标)裁剪。
		 */
		private void decode(byte[] data, int width, int height) {
			// Frames that were already queued when quitting began are skipped.
			if (mState == ScanState.DONE) {
				return;
			}
			byte[] rotated = new byte[width * height];
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					// Only the luminance plane (the first width*height bytes) is used, rotated 90
					// degrees clockwise: source pixel (x, y) lands in row x, column height-1-y.
					// With width 4 and height 2, pixel (0,0) goes to index 1 of the 2-wide, 4-tall
					// result.
					rotated[x * height + height - y - 1] = data[x + y * width];
				}
			}
			int rw = height;
			int rh = width;
			Rect crop = mActivity.getCropRect();
			int left = 0, top = 0, cw = rw, ch = rh;
			if (crop != null) {
				// The crop rect is clamped into the rotated frame and kept at least 1x1. For a
				// 480x640 frame, a rect starting at left 500 becomes left 479 with width 1.
				left = Math.max(0, Math.min(crop.left, rw - 1));
				top = Math.max(0, Math.min(crop.top, rh - 1));
				cw = Math.max(1, Math.min(crop.width(), rw - left));
				ch = Math.max(1, Math.min(crop.height(), rh - top));
			}
			Result result = null;
			try {
				PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(rotated, rw, rh, left, top,
						cw, ch, false);
				result = mReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
			} catch (ReaderException e) {
				// 这一帧没有码
			} catch (RuntimeException e) {
				Log.w(TAG, "decode frame failed", e);
			} finally {
				// The reader is reset after every frame, decoded or not, before the next one.
				mReader.reset();
			}
			if (result != null) {
				Log.i(TAG, "decoded: " + result.getBarcodeFormat());
				Message.obtain(CaptureActivityHandler.this, R.id.decode_succeeded, result.getText()).sendToTarget();
			} else {
				// Either answer goes back to the outer handler, which decides whether to ask for
				// another frame.
				Message.obtain(CaptureActivityHandler.this, R.id.decode_failed).sendToTarget();
			}
		}
	}
}
