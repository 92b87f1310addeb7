/*
 * Implements the Android-side packet layer for a Bluetooth LE key. Outgoing L2 packages are
 * wrapped in L1 packages, split into 20-byte frames and written through a bound
 * BluetoothBleService, while incoming frames are reassembled, validated, acknowledged and routed.
 * A caller sends with sendL2Package, which queues the package for a single SendThread and blocks
 * until its frames are written. It then passes the returned sequence id to waitSendSuccess to wait
 * for the key's ACK, and to obtainedResults to collect the reply. The send queue, the packages
 * awaiting an ACK, the per-request result locks and the last received package are shared across
 * threads and guarded by separate monitors and ThreadLock wake-ups. Repeated ping, ACK or ERR
 * failures make the send thread hand a reconnection to a HandlerThread, which reconnects,
 * re-authenticates and refreshes the access token in queued packages before releasing waiters.
 */
package com.view.asim.abkey.manager;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;

import com.view.asim.abkey.intfce.OnABKeyDisconnectedListener;
import com.view.asim.abkey.intfce.OnBluetoothClosedListener;
import com.view.asim.abkey.intfce.OnConnectionDisconnectedListener;
import com.view.asim.abkey.intfce.OnConnectionSuccessListener;
import com.view.asim.abkey.intfce.OnKeyListener;
import com.view.asim.abkey.intfce.OnReceiveL2PackageListener;
import com.view.asim.abkey.intfce.OnReceiveListener;
import com.view.asim.abkey.intfce.OnReceiveLogListener;
import com.view.asim.abkey.intfce.OnReconnectionExceptionListener;
import com.view.asim.abkey.intfce.OnSendListener;
import com.view.asim.abkey.intfce.ScanCallback;
import com.view.asim.abkey.model.BaseABKey;
import com.view.asim.abkey.model.ConnectionDisconnectedException;
import com.view.asim.abkey.pack.KeyPackage;
import com.view.asim.abkey.pack.L1Header;
import com.view.asim.abkey.pack.L1Package;
import com.view.asim.abkey.pack.L2Header;
import com.view.asim.abkey.pack.L2Package;
import com.view.asim.abkey.pack.L2Payload;
import com.view.asim.abkey.security.ABKeyAuthentication;
import com.view.asim.abkey.service.BluetoothBleService;
import com.view.asim.abkey.service.IBluetoothBleService;
import com.view.asim.abkey.utils.LockUtil;
import com.view.asim.abkey.utils.ThreadLock;
import com.view.asim.abkey.utils.TypeConversionUtil;
import com.view.asim.comm.ApplicationContext;
import com.view.asim.dbg.Log;
import com.view.asim.manager.AKeyManager;
import com.view.asim.manager.AppConfigManager;
import com.view.asim.utils.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Ble通讯协议栈
 */
public class BleProtocolStack {

	/**
	 * Upper bound for the send sequence counter: nextSequenceId wraps after reaching it, and
	 * setLastRecSequenceId stores 0 once the stored received id has hit it.
	 */
	private final static short SEQUENCEID_MAX = Short.MAX_VALUE;

	/**
	 * Thrown by sendPreparedL1Package when the link is found down before any frame of a package is
	 * written; the send thread answers it by disconnecting unless a reconnection is running.
	 */
	public static class ConnectInterruptException extends Exception {

		public ConnectInterruptException() {
			super("ConnectInterruptException");
		}
	}

	/**
	 * Thrown by getFirstObtainedThreadLock when no caller is waiting in obtainedResults, so a
	 * received reply has nobody to wake.
	 */
	public static class NoSendObtainedResultsException extends Exception {

		public NoSendObtainedResultsException() {
			super("NoSendObtainedResultsException");
		}
	}

	/**
	 * Milliseconds a partly received L1 package may stay incomplete after its header frame before
	 * it is answered with an ERR package and dropped.
	 */
	private static final int THREAD_RECEIVE_PACKAGE_OUTTIME = 3000;
	/**
	 * Milliseconds obtainedResults waits for a reply package after registering its lock.
	 */
	private static final int THREAD_WAIT_RESULTS_OUTTIME = 3500;
	/**
	 * Milliseconds the send thread and SeparateSendThread wait for an ACK after each write before
	 * counting the attempt as unanswered.
	 */
	private static final int THREAD_WAIT_ACK_OUTTIME = 2000;
	/**
	 * Default milliseconds waitSendSuccess waits for an ACK; half of it is used for the retry
	 * after a reconnection and five sixths for the re-authentication request.
	 */
	private static final int THREAD_WAIT_SENDSUCCESSFUL_OUTTIME = 12000;
	private static final int WHAT_RECONNECTION = 15;

	private static final String TAG = "BlePackageManager";
	private static BleProtocolStack INSTANCE = null;

	/**
	 * Creates the single instance on first use; synchronized so concurrent first calls share one
	 * instance, but init must still run before anything is sent.
	 */
	public static synchronized BleProtocolStack getInstance() {
		if (INSTANCE == null)
			INSTANCE = new BleProtocolStack();
		return INSTANCE;
	}

	private OnReceiveListener mReceiveListener;
	private OnSendListener mSendListener;
	private IBluetoothBleService mBluetoothBleBinder;

	/**
	 * Data packages whose ACK has not arrived. Entries are added before queueing and removed on
	 * ACK or on a failed waitSendSuccess; every access synchronizes on the list itself.
	 */
	private List<NotReceiveAckPackage> mNotReceiveAckList = new ArrayList<NotReceiveAckPackage>();
	/**
	 * Locks of callers blocked in obtainedResults, keyed by the short form of their request's
	 * sequence id; guarded by mLock.
	 */
	private Map<Short, ThreadLock> mObtainedThreadLockList = new HashMap<Short, ThreadLock>();
	/**
	 * Outgoing packages in send order. A data package stays at the head while it is retried and is
	 * polled only once it is acknowledged or given up; ACK and ERR packages are polled before
	 * their single write.
	 */
	private ConcurrentLinkedQueue<PreparedL1Package> mPreparedSendQueue = new ConcurrentLinkedQueue<PreparedL1Package>();

	private SendThread mSendThread;
	private L1Package mRepeatL1Package;
	/**
	 * Last delivered data package awaiting pickup by obtainedResults; listeners that consume a
	 * package clear it. Guarded by mReceiveLock.
	 */
	private L1Package mReceiveL1Package;
	private ABKeyAuthentication mAuthentication = new ABKeyAuthentication();
	/**
	 * Package whose header frame has arrived but whose payload is still being filled by later
	 * frames; null while the next header frame is awaited.
	 */
	private IncompleteL1Package mIncompleteL1Package;
	/**
	 * Sequence id of the newest accepted data package, or -1 after init, disconnect or
	 * reconnection; older or repeated ids are acknowledged but not delivered.
	 */
	private short mLastRecSequenceId = -1;
	/**
	 * Counter behind nextSequenceId; cleared to 0 by init and disconnectABKey.
	 */
	private short mSendSequenceId = 0;
	private Handler mReconHandler;
	private ServiceConnection mConn;
	/**
	 * Woken when a ping/notify package is stored, so obtainedPingOrNotify can stop waiting.
	 */
	private ThreadLock mPingMchanism = new ThreadLock();
	/**
	 * Released when a reconnection ends either way, and on destroy and disconnect;
	 * waitReconnectionEnd blocks on it without a timeout.
	 */
	private ThreadLock mReconnectionMechanism = new ThreadLock();
	/**
	 * Most recent ping/notify package, set by receiveL1Package or a synthetic ping package and
	 * consumed by obtainedPingOrNotify; guarded by mPingOrNotifyLock.
	 */
	private L1Package mPingOrNotifyL1Package;
	private OnBluetoothClosedListener mOnBluetoothClosedListener;
	private OnABKeyDisconnectedListener mAbKeyDisconnectedListener;
	private OnReconnectionExceptionListener mReconnectionExceptionListener;
	private HandlerThread mReconThread;

	/**
	 * True while ReconnectionHandler runs an attempt; guarded by mReconLock.
	 */
	private boolean mIsReconing = false;
	private SeparateSendThread mReconSendThread;
	/**
	 * Authentication request sent during reconnection outside the send queue, kept so its ACK
	 * still wakes waiters although it is never the queue head.
	 */
	private PreparedL1Package mReconPreparedL1Package;
	private boolean mIsDestroy = false;
	/**
	 * Queue-head package the key answered with ERR; read and cleared by the send thread's ACK wait
	 * to count errors.
	 */
	private L1Package mReceiveErrPackage;

	private Object mPingOrNotifyLock = new Object();
	private Object mReconLock = new Object();
	private Object mSequenceIdLock = new Object();
	private Object mLastRecSequenceIdLock = new Object();
	private Object mLock = new Object();
	private Object mReceiveLock = new Object();

	/**
	 * Shared by every RecPackageOutTimeThread and notified whenever any L1 package finishes
	 * reassembly.
	 */
	private ThreadLock mRecPackageOutTimeThreadMechanism = new ThreadLock();

	/**
	 * Synchronized list that is also locked explicitly around iteration, so listeners can't be
	 * added or removed while a package is being dispatched.
	 */
	private List<OnReceiveL2PackageListener> mReceiveL2PackageListenerList = Collections.synchronizedList(new ArrayList<OnReceiveL2PackageListener>());

	/**
	 * Registered with the service in prepareWork; the cleanup runs on a fresh thread so the
	 * service callback returns at once.
	 */
	private final OnConnectionDisconnectedListener mDisconnectedListener = new OnConnectionDisconnectedListener() {

		@Override
		public void onDisconnected() {
			Log.e(TAG, "onDisconnected");
			new Thread() {

				public void run() {
					// True tells disconnectABKey the service already knows of the disconnect, so
					// it is not asked to disconnect again.
					disconnectABKey(true);
					if (mAbKeyDisconnectedListener != null) {
						mAbKeyDisconnectedListener.onDisconnected();
					}
					// When key scanning is enabled in the app config, the AKeyManager worker is
					// torn down and rebuilt two seconds later.
					if (AppConfigManager.getInstance().isScanABKey()) {
						AKeyManager.getInstance().destroyABKeyThreadAndHandler();
						try {
							Thread.sleep(2000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						AKeyManager.getInstance().initABKeyThreadAndHandler();
					}

				}
			}.start();
		}
	};
	/**
	 * No-op success listener handed to the service in prepareWork.
	 */
	private final OnConnectionSuccessListener mConnectionSuccessListener = new OnConnectionSuccessListener() {

		@Override
		public void onSuccess() {
		}
	};
	private OnKeyListener onKeyListener;
	/**
	 * Internal listener added by init: for feedback L2 packages carrying a key-event key package,
	 * it passes the first byte of the value to onKeyListener. Each handled feedback package clears
	 * mReceiveL1Package, so obtainedResults won't return it and receiveL1Package sees it as
	 * consumed.
	 */
	private final OnReceiveL2PackageListener onKeyReceiveL2PackageListener = new OnReceiveL2PackageListener() {

		@Override
		public void onReceiveL2Package(L2Package mL2Package) {
			if ((mL2Package != null)
					&& (L2Header.isFeedbackL2Header(mL2Package.getHeader()))) {
				L2Payload l2Payload = L2Payload.parseL2Payload(mL2Package
						.getPayload());

				KeyPackage mKeyPackage = l2Payload
						.getKeyPackage(KeyPackage.KEY_FEEDBACK_KEYEVENT);

				if (mKeyPackage == null) {
					cleanUpReceiveL1Package();
					return;
				}

				if (KeyPackage.isKeyPackageValueNull(mKeyPackage)) {
					Log.e(TAG, "onKey KeyPackageValueNull!");
					cleanUpReceiveL1Package();
					return;
				}
				if (onKeyListener != null) {
					Log.e(TAG, "onKey is  dwon!");
					onKeyListener.onKey(mKeyPackage.getKeyValue()[0]);
				}
				cleanUpReceiveL1Package();
			}
		}
	};
	private OnReceiveLogListener onReceiveLogListener;
	/**
	 * Internal listener for maintenance/test packages carrying a log-collect report. It hands the
	 * whole value to onReceiveLogListener and, like the key listener, clears the received package
	 * on each handled path, even when no log listener is set.
	 */
	private final OnReceiveL2PackageListener onReceiveLogReceiveL2PackageListener = new OnReceiveL2PackageListener() {

		@Override
		public void onReceiveL2Package(L2Package mL2Package) {
			if ((mL2Package != null)
					&& (L2Header.isMaintenanceOrTestL2Header(mL2Package.getHeader()))) {
				L2Payload l2Payload = L2Payload.parseL2Payload(mL2Package
						.getPayload());
				KeyPackage mKeyPackage = l2Payload
						.getKeyPackage(KeyPackage.KEY_MAINTENANCEORTEST_LOGCOLLECTREPORT);
				if (mKeyPackage == null) {
					cleanUpReceiveL1Package();
					return;
				}
				if (KeyPackage.isKeyPackageValueNull(mKeyPackage)) {
					cleanUpReceiveL1Package();
					return;
				}
				if (onReceiveLogListener != null) {
					Log.e(TAG, "onReceiveLog KeyPackageValueNull!");
					byte[] log = mKeyPackage.getKeyValue();
					onReceiveLogListener.onReceiveLog(log);
				}
				cleanUpReceiveL1Package();
			}
		}
	};

	private BleProtocolStack() {
	}

	/**
	 * Must run before sending. It resets sequence state, registers the two internal listeners,
	 * starts a send thread only if none exists and ensures the reconnection handler thread runs.
	 */
	public void init() {
		mIsDestroy = false;
		setLastRecSequenceId((short) -1);
		mSendSequenceId = 0;
		addOnReceiveL2PackageListener(onKeyReceiveL2PackageListener);
		addOnReceiveL2PackageListener(onReceiveLogReceiveL2PackageListener);
		if (mSendThread == null) {
			mSendThread = new SendThread();
			mSendThread.start();
		}
		initReconThreadAndHandler();
	}

	/**
	 * A HandlerThread starts only once, so a new one is built after destroyHandlerAndHandlerThread
	 * nulls the old one; getLooper blocks until the started thread has its looper.
	 */
	private void initReconThreadAndHandler() {
		if (mReconThread == null) {
			mReconThread = new HandlerThread("BleProtocolStack HandlerThread");
		}
		if ((mReconThread != null)
				&& (mReconThread.getState() == Thread.State.NEW)) {
			mReconThread.start();
			mReconHandler = new ReconnectionHandler(mReconThread.getLooper());
		}
	}

	/**
	 * Quitting the looper drops pending reconnection messages; the fields are nulled so the next
	 * reconnection request builds a fresh thread.
	 */
	private void destroyHandlerAndHandlerThread() {
		if (mReconThread != null) {
			try {
				Looper mLooper = mReconThread.getLooper();
				if (mLooper != null) {
					mLooper.quit();
				}
			} catch (Exception e) {
			}
		}
		mReconThread = null;
		mReconHandler = null;
	}

	/**
	 * Tracks a sent data package until its ACK; its lock wakes waitSendSuccess when the ACK
	 * arrives and on disconnect.
	 */
	public static class NotReceiveAckPackage {
		private L1Package mL1Package;
		private ThreadLock mThreadMechanism = new ThreadLock();

		public NotReceiveAckPackage(L1Package mL1Package) {
			this.mL1Package = mL1Package;
		}

		public ThreadLock getThreadMechanism() {
			return mThreadMechanism;
		}

	}

	/**
	 * Queue entry for the send thread; its lock is notified once the package's frames are written,
	 * releasing the caller blocked in addPreparedL1PackageToQueue.
	 */
	private class PreparedL1Package {
		private L1Package mL1Package;
		private ThreadLock mThreadMechanism = new ThreadLock();

		public PreparedL1Package(L1Package mL1Package) {
			this.mL1Package = mL1Package;
		}

		public ThreadLock getThreadMechanism() {
			return mThreadMechanism;
		}

		public String toString() {
			return mL1Package == null ? "" : Arrays.toString(mL1Package
					.getHeader().getSequenceId());
		}
	}

	/**
	 * Dispatcher for a reassembled package. Incomplete or invalid packages get an ERR for their
	 * sequence id and are dropped; valid ones go first to the receive listener and are then routed
	 * by type. An ACK completes a pending send, an ERR flags the queue head for resending, and the
	 * reserved ping/notify id feeds the ping wait. Any other package is acknowledged and, if newer
	 * than the last, handed to the L2 listeners and a waiting obtainedResults caller.
	 */
	public void receiveL1Package(L1Package l1Package, final boolean isIncomplete) {
		byte[] temp = l1Package.toByteArray();
		Log.i(TAG, " receive 11 " + StringUtil.getHexString(temp));
		if (isIncomplete || (!L1Package.validationL1Package(l1Package))) {
			L1Package mErrL1Package = L1Package.createErrPackage(l1Package
					.getHeader().getSequenceId());
			sendAckOrErr(mErrL1Package);
			Log.e(TAG, "problem package:"
					+ StringUtil.getHexString(l1Package != null ? l1Package
							.toByteArray() : null));
			return;
		}
		if (!isReceiveListenerNull()) {
			mReceiveListener.onReceiveL1Package(l1Package);
		}
		// The pending entry is removed even when no waiter is woken, so waitSendSuccess and the
		// send thread both see the package as acknowledged on their next lookup.
		if (L1Package.isL1AckPackage(l1Package)) {
			NotReceiveAckPackage mNotReceiveAckPackage = getNotReceiveACKPackage(l1Package.getHeader().getSequenceId());
			if (mNotReceiveAckPackage != null) {
				Log.i(TAG, "isL1AckPackage 1");
				PreparedL1Package peek = mPreparedSendQueue.peek();
				synchronized (mNotReceiveAckList) {
					mNotReceiveAckList.remove(mNotReceiveAckPackage);
				}
				Log.i(TAG, "isL1AckPackage 2");
				// Only an ACK for the current queue head or for the reconnection request wakes its
				// waiter; any other ACK just clears the entry.
				if ((peek != null && L1Package.isL1PackageSequenceIdSame(
						peek.mL1Package, mNotReceiveAckPackage.mL1Package))
						|| (mReconPreparedL1Package != null && L1Package
								.isL1PackageSequenceIdSame(
										mReconPreparedL1Package.mL1Package,
										mNotReceiveAckPackage.mL1Package))) {
					Log.i(TAG, "isL1AckPackage 3");
					sureNotifyAllThread(mNotReceiveAckPackage
							.getThreadMechanism());
					Log.i(TAG, "isL1AckPackage 4");
				} else {
					Log.i(TAG,
							"peek iq is"
									+ peek);
				}
			}
		} else if (L1Package.isL1ErrPackage(l1Package)) {
			NotReceiveAckPackage pack = getNotReceiveACKPackage(l1Package.getHeader().getSequenceId());
			// During reconnection an ERR only cuts the current ACK wait short. Otherwise it counts
			// only when it names the queue head, which is then stored in mReceiveErrPackage for
			// the send thread, and the ping before the resend is skipped.
			if (isReconing()) {
				sendSucceNotifySendThread();
			} else {
				if (pack != null) {
					PreparedL1Package peek = mPreparedSendQueue.peek();
					if (peek != null && L1Package.isL1PackageSequenceIdSame(pack.mL1Package,
							peek.mL1Package)) {
						mReceiveErrPackage = pack.mL1Package;
						sendSucceNotifySendThread();
						if (peek != null) {
							disablePing();
						}
					} else {
						Log.e(TAG, "pack.mL1Package "
								+ Arrays.toString(pack.mL1Package.getHeader()
										.getSequenceId()));
					}
				}
			}
		} else {
			short nowRecSequenceId = TypeConversionUtil.ByteArrayToshort(l1Package.getHeader().getSequenceId());
			Log.e(TAG, " shortSequenceId is " + nowRecSequenceId);
			Log.e(TAG, " last seq is " + getLastRecSequenceId());
			byte[] payload = l1Package.getPayload();
			// ping / notify packages use a reserved sequence id and are not acknowledged
			if (nowRecSequenceId == -32767) {
				L2Package l2Package = L2Package.parseL2Package(payload);
				L2Header l2Header = l2Package.getHeader();
				if (L2Header.isPingOrNotifyL2Header(l2Header)) {
					Object	mPingOrNotifyLock =  this.mPingOrNotifyLock;
					synchronized (mPingOrNotifyLock) {
						setPingOrNotifyL1Package(l1Package);
						sureNotifyAllThread(mPingMchanism);
					}
				}
				return;
			}

			// Every data package is acknowledged before the duplicate check, so a key that resends
			// after a lost ACK still gets one.
			L1Package ack = L1Package.createAckPackage(l1Package.getHeader()
					.getSequenceId());
			sendAckOrErr(ack);

			// Example: with last id 5, incoming 6 is delivered and last becomes 6, while a
			// repeated 5 is only acknowledged.
			if ((getLastRecSequenceId() < nowRecSequenceId)
					|| (getLastRecSequenceId() == -1)) {
				synchronized (mReceiveLock) {
					mReceiveL1Package = l1Package;
				}
				setLastRecSequenceId(nowRecSequenceId);
				registeredReceiveL2PackageListener(l1Package);
				boolean isDeal = false;
				ThreadLock mechanism = null;
				// Re-reading after the listeners ran tells whether one consumed the package. If
				// one did, a synthetic ping package wakes any ping wait; if not, the
				// obtainedResults caller with the lowest key is woken to take it.
				synchronized (mReceiveLock) {
					isDeal = isNoReceiveL1Package();
				}
				if (isDeal) {
					receivedPackageNotifySendThread();
					Log.i(TAG, "right package.");
				} else
				{
					try {
						mechanism = getFirstObtainedThreadLock();
					} catch (NoSendObtainedResultsException e1) {
						Log.e(TAG, "" + e1.getMessage());
					}
					if (mechanism != null) {
						mechanism.notifyThread();
					} else {
						Log.e(TAG, "mThreadMechanisms not mechanism .");
					}
					Log.i(TAG, "right package.");

				}
			}
		}
	}

	/**
	 * Parses the payload once and calls each listener in registration order while holding the list
	 * lock; the do-while is entered only for a non-empty list.
	 */
	private void registeredReceiveL2PackageListener(L1Package l1Package) {
		synchronized (mReceiveL2PackageListenerList) {
			if (!mReceiveL2PackageListenerList.isEmpty()) {
				L2Package l2Package = L2Package.parseL2Package(l1Package
						.getPayload());
				Iterator<OnReceiveL2PackageListener> it = mReceiveL2PackageListenerList
						.iterator();
				do {
					OnReceiveL2PackageListener l = it.next();
					l.onReceiveL2Package(l2Package);
				} while (it.hasNext());
			}
		}
	}

	/**
	 * Writes one L1 package as 20-byte L0 frames, zero-padding the last. Example: a 45-byte
	 * package goes out as two full frames and a third holding 5 bytes and 15 zeros. Returns false
	 * as soon as the service rejects a frame or a remote call fails, and true when all frames went
	 * out, when there is nothing to send or when destroyed; a down link throws before any frame.
	 */
	private boolean sendPreparedL1Package(PreparedL1Package preparedL1Package,
			boolean isNotify) throws ConnectInterruptException {
		if ((preparedL1Package == null) || (preparedL1Package.mL1Package == null)
				|| (mIsDestroy)) {
			Log.e(TAG, "sendL1Package is null! ");
			return true;
		}

		byte[] l1PkgBytes = preparedL1Package.mL1Package.toByteArray();
		Log.e(TAG, "send L1 package:" + StringUtil.printableBytes(l1PkgBytes));
		// 分包
		int fullFrameCount = l1PkgBytes.length / 20;
		if (!isConnected()) {
			throw new ConnectInterruptException();
		}
		for (int i = 0; i < fullFrameCount; i++) {
			final byte[] frame = new byte[20];
			System.arraycopy(l1PkgBytes, i * 20, frame, 0, 20);
			boolean ret = false;
			try {
				ret = mBluetoothBleBinder.sendL0Frame(frame);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			if (!ret) {
				return false;
			}
			if (!isSendListenerNull()) {
				mSendListener.onSendL0Package(frame);
			}
		}

		int restBytes = l1PkgBytes.length % 20;
		if (restBytes != 0) {
			byte frame[] = new byte[20];
			System.arraycopy(l1PkgBytes, l1PkgBytes.length - restBytes, frame,
					0, restBytes);
			try {
				boolean ret = mBluetoothBleBinder.sendL0Frame(frame);
				if (!ret) {
					return false;
				}
			} catch (RemoteException e) {
				e.printStackTrace();
				return false;
			}
			if (!isSendListenerNull()) {
				mSendListener.onSendL0Package(frame);
			}
		}
		if (!isSendListenerNull()) {
			mSendListener.onSendL1Package(preparedL1Package.mL1Package);
		}
		// Only queued data packages pass true here, which releases their caller blocked in
		// addPreparedL1PackageToQueue.
		if (isNotify) {
			sureNotifyAllThread(preparedL1Package.getThreadMechanism());
			Log.e(TAG, "preparedL1Package.mThreadMechanism notify"
					+ preparedL1Package.getThreadMechanism());
		}
		return true;
	}

	/**
	 * Nothing is registered when destroyed or disconnected, so no ACK is awaited for that package.
	 */
	private void addNotReceiveACKPackage(L1Package mL1Package) {
		if ((mL1Package != null) && (!mIsDestroy) && (isConnected())) {
			NotReceiveAckPackage notReceiveAckPackage = new NotReceiveAckPackage(mL1Package);
			synchronized (mNotReceiveAckList) {
				Log.i(TAG,
						"notReceiveAckPackage sq is"
								+ Arrays.toString(notReceiveAckPackage.mL1Package.getHeader().getSequenceId()));
				mNotReceiveAckList.add(notReceiveAckPackage);
			}
		}
	}

	private void prepareSendL1Package(PreparedL1Package preparedL1Package) {
		if ((preparedL1Package == null)
				|| (preparedL1Package.mL1Package == null) || (mIsDestroy)
				|| (!isConnected())) {
			return;
		}
		addPreparedL1PackageToQueue(preparedL1Package);
	}

	/**
	 * Matches by L1Package equals for the send thread's own package; the overload below matches
	 * the raw sequence-id bytes that callers get from sendL2Package.
	 */
	private NotReceiveAckPackage getNotReceiveACKPackage(L1Package l1Package) {
		if (l1Package != null) {
			synchronized (mNotReceiveAckList) {
				int mNotReceiveAckListSize = mNotReceiveAckList.size();
				for (int i = 0; i < mNotReceiveAckListSize; i++) {
					NotReceiveAckPackage nrap = mNotReceiveAckList.get(i);
					if (nrap.mL1Package.equals(l1Package)) {
						return nrap;
					}
				}
				return null;
			}
		}
		return null;
	}
	private NotReceiveAckPackage getNotReceiveACKPackage(byte[] sequenceId) {
		if (sequenceId != null) {
			synchronized (mNotReceiveAckList) {
				int mNotReceiveAckListSize = mNotReceiveAckList.size();
				for (int i = 0; i < mNotReceiveAckListSize; i++) {
					NotReceiveAckPackage nrap = mNotReceiveAckList.get(i);
					if (Arrays.equals(nrap.mL1Package.getHeader().getSequenceId(), sequenceId)) {
						return nrap;
					}
				}
				return null;
			}
		}
		return null;
	}

	/**
	 * Returns the sequence id bytes for use with waitSendSuccess and obtainedResults, or null when
	 * the payload is too long, the stack is destroyed or the link is down. Blocks the calling
	 * thread for up to 10 seconds until the send thread has written the frames.
	 */
	public byte[] sendL2Package(L2Package l2Package) {
		byte[] mSequenceIdByte = null;
		if (L1Package.checkPayloadLength(l2Package) && (!mIsDestroy) && (isConnected())){
			L1Package l1Package = L1Package.createPackage(l2Package);
			prepareSendL1Package(new PreparedL1Package(l1Package));
			mSequenceIdByte = l1Package.getHeader().getSequenceId();
		}
		return mSequenceIdByte;
	}

	/**
	 * Appends one frame to the package under reassembly; a header frame contributes only the bytes
	 * after its first 8. Example: a 30-byte payload takes 12 bytes from a 20-byte header frame and
	 * then 18 from the next, the copy being capped at the room left so padding isn't stored.
	 */
	public void addL0Frame(byte[] value, boolean isHeader) {
		if (mIncompleteL1Package != null) {
			if (!isReceiveListenerNull()) {
				mReceiveListener.onReceiveL0Package(value);
			}
			int copyLen = value.length;
			int srcPos = 0;
			if (isHeader) {
				srcPos = 8;
				copyLen = value.length - srcPos;
			}

			if (copyLen + mIncompleteL1Package.mNowPayloadLength > mIncompleteL1Package.mPayload.length) {
				copyLen = mIncompleteL1Package.mPayload.length
						- mIncompleteL1Package.mNowPayloadLength;
			}
			System.arraycopy(value, srcPos, mIncompleteL1Package.mPayload,
					mIncompleteL1Package.mNowPayloadLength, copyLen);
			mIncompleteL1Package.mNowPayloadLength = mIncompleteL1Package.mNowPayloadLength
					+ copyLen;

			// Completion dispatches the package, frees the slot for the next header frame and
			// wakes the timeout thread so it ends early.
			if (mIncompleteL1Package.isComplete()) {
				// complete
				receiveL1Package(mIncompleteL1Package.toL1Package(), false);
				mIncompleteL1Package = null;
				mRecPackageOutTimeThreadMechanism.notifyThread();
				Log.d(TAG, "L1 package recv succ!");
			} else {
				// receive more
				if (isHeader) {
					// One timeout thread is started per package, from its header frame only.
					new RecPackageOutTimeThread(mIncompleteL1Package).start();
				}
				Log.d(TAG, "L1 package recv more...");
			}
		}
	}

	/**
	 * Gives a package 3 seconds after its header frame to complete. If it is still short, it is
	 * dispatched as incomplete so the key gets an ERR, and the reassembly slot is cleared only if
	 * no newer package has replaced it.
	 */
	private class RecPackageOutTimeThread extends Thread {

		private IncompleteL1Package incompleteL1Package;

		public RecPackageOutTimeThread(IncompleteL1Package incompleteL1Package) {
			super("RecPackageOutTimeThread");
			this.incompleteL1Package = incompleteL1Package;
		}

		public void run() {
			Log.i(TAG, "RecPackageOutTimeThread");
			if (!incompleteL1Package.isComplete()) {
				mRecPackageOutTimeThreadMechanism
						.threadWait(THREAD_RECEIVE_PACKAGE_OUTTIME);
				if (!incompleteL1Package.isComplete()) {
					receiveL1Package(incompleteL1Package.toL1Package(), true);
					if (mIncompleteL1Package == incompleteL1Package) {
						mIncompleteL1Package = null;
					}
					Log.e(TAG, "rec L1package outtime!");
				}
			}
		}
	}

	/**
	 * Example: after 32767 the counter is set to 0 and then incremented, so ids run 1 to 32767 and
	 * are never 0 or negative.
	 */
	public short nextSequenceId() {
		synchronized (mSequenceIdLock) {
			if (SEQUENCEID_MAX == mSendSequenceId) {
				mSendSequenceId = 0;
			}
			mSendSequenceId++;
			return mSendSequenceId;
		}
	}

	/**
	 * Entry point for raw notification frames. With no package in progress, a frame is ignored
	 * unless it validates as an L1 header, and a negative payload length is rejected before a
	 * buffer is allocated; otherwise every frame is a continuation.
	 */
	public void handleFrame(byte[] frame) {
		if (frame != null) {
			if (mIncompleteL1Package == null) {
				// a new L1 package starts with a frame carrying its header
				if (L1Header.ValidationL1Header(frame)) {
					L1Header l1Header = L1Header.parseL1Header(frame);
					short payloadLength = TypeConversionUtil
							.ByteArrayToshort(l1Header.getPayloadLength());
					if (payloadLength < 0) {
						Log.e(TAG, "invalid L1 payload length:" + payloadLength);
						return;
					}
					mIncompleteL1Package = new IncompleteL1Package();
					mIncompleteL1Package.mL1Header = l1Header;
					mIncompleteL1Package.mPayload = new byte[payloadLength];
					mIncompleteL1Package.mNowPayloadLength = 0;
					addL0Frame(frame, true);
				}
			} else {
				addL0Frame(frame, false);
			}
		}
	}

	/**
	 * Reassembly buffer that is complete when the filled count equals the payload length from the
	 * header.
	 */
	private static class IncompleteL1Package {

		private L1Header mL1Header;

		private byte[] mPayload;

		private int mNowPayloadLength;

		L1Package toL1Package() {
			L1Package l1Pkg = L1Package.createPackage();
			l1Pkg.setHeader(mL1Header);
			l1Pkg.setPayload(mPayload);
			return l1Pkg;
		}

		private synchronized boolean isComplete() {
			return mNowPayloadLength == mPayload.length;
		}
	}

	/**
	 * List wrapper whose every operation is synchronized.
	 */
	private static class NotReceiveAckPackageList {
		private List<NotReceiveAckPackage> mNotReceiveAckPackageList = Collections
				.synchronizedList(new ArrayList<NotReceiveAckPackage>());

		public synchronized void add(
				NotReceiveAckPackage mNotReceiveAckPackage) {
			mNotReceiveAckPackageList.add(mNotReceiveAckPackage);
		}

		public synchronized int size() {
			return mNotReceiveAckPackageList.size();
		}

		public synchronized NotReceiveAckPackage get(int loaction) {
			return mNotReceiveAckPackageList.get(loaction);
		}

		public synchronized void remove(
				NotReceiveAckPackage mNotReceiveAckPackage) {
			mNotReceiveAckPackageList.remove(mNotReceiveAckPackage);
		}

		public synchronized void clear() {
			mNotReceiveAckPackageList.clear();
		}

	}

	/**
	 * For data packages the ACK entry is registered before queueing so an early ACK can be
	 * matched. The caller then blocks on the package's lock for up to 10 seconds until the send
	 * thread has written it; if the entry is already gone, the ACK came first and no wait is
	 * needed. ACK and ERR packages get no entry and return after waking the send thread twice.
	 */
	private void addPreparedL1PackageToQueue(
			PreparedL1Package ppreparedL1Package, boolean isAckOrErr) {
		if ((mIsDestroy) || (!isConnected())) {
			return;
		}
		if (!isAckOrErr) {
			addNotReceiveACKPackage(ppreparedL1Package.mL1Package);
		}
		mPreparedSendQueue.add(ppreparedL1Package);
		notifySendThread();
		if (isAckOrErr) {
			try {
				Thread.sleep(0);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			notifySendThread();
		}
		if (!isAckOrErr) {
			NotReceiveAckPackage mNotReceiveAckPackage = getNotReceiveACKPackage(ppreparedL1Package.mL1Package);
			if (mNotReceiveAckPackage == null) {
				Log.i(TAG, "rec ack not wait!");
				return;
			}
		}
		if (!isAckOrErr) {
			Log.e(TAG, "preparedL1Package.mThreadMechanism"
					+ ppreparedL1Package.getThreadMechanism());
			ppreparedL1Package.getThreadMechanism().threadWait(10000);
			Log.e(TAG, "isWait 2");
		}
	}

	private void addPreparedL1PackageToQueue(PreparedL1Package preparedL1Package) {
		addPreparedL1PackageToQueue(preparedL1Package, false);
	}

	/**
	 * These helpers do nothing while no send thread exists, as before init or after endWork.
	 */
	private void sendThreadWait() {
		if (mSendThread != null) {
			mSendThread.mSendThreadMechanism.threadWait();
		}
	}

	private void notifySendThread() {
		if (mSendThread != null) {
			mSendThread.mSendThreadMechanism.notifyThread();
		}
	}

	/**
	 * The out-time lock is shared by the ACK waits of the send thread and SeparateSendThread;
	 * sendSucceNotifySendThread cuts those waits short.
	 */
	private void sendOutTimeThreadWait(long outTime) {
		if (mSendThread != null) {
			mSendThread.mOutTimeThreadMechanism.threadWait(outTime);
		}
	}

	private void sendOutTimeThreadWait() {
		if (mSendThread != null) {
			mSendThread.mOutTimeThreadMechanism.threadWait();
		}
	}

	private void sendSucceNotifySendThread() {
		if (mSendThread != null) {
			mSendThread.mOutTimeThreadMechanism.notifyAllThread();
		}
	}

	private void releaseReconThreadLock() {
		mReconnectionMechanism.notifyAllThread();
	}

	/**
	 * Interrupting wakes it from its start delay; its loop then sees mIsDestroy, which destroy
	 * sets first, and stops.
	 */
	private void destroyReconSendThread() {
		if (mReconSendThread != null) {
			try {
				mReconSendThread.interrupt();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * The destroy flag is set first so every woken thread sees it. The handler thread, separate
	 * sender and all waits are then released, and the send thread is woken so its loop exits and
	 * runs endWork, which unbinds the service.
	 */
	public void destroy() {

		Log.i(TAG, "destroy");
		mIsDestroy = true;
		destroyHandlerAndHandlerThread();
		destroyReconSendThread();
		releaseReconThreadLock();
		sendSucceNotifySendThread();
		notifySendThread();
		removeAllOnReceiveL2PackageListener();
	}

	private boolean isSendListenerNull() {
		return mSendListener == null;
	}

	private boolean isReceiveListenerNull() {
		return mReceiveListener == null;
	}

	public void setReceiveListener(OnReceiveListener mReceiveListener) {
		this.mReceiveListener = mReceiveListener;
	}

	public void setSendListener(OnSendListener mSendListener) {
		this.mSendListener = mSendListener;
	}

	public boolean waitSendSuccess(byte[] sendSequenceId)
			throws ConnectionDisconnectedException {
		return waitSendSuccess(sendSequenceId, THREAD_WAIT_SENDSUCCESSFUL_OUTTIME,
				true);
	}

	/**
	 * Returns true when the package is no longer pending, whether acknowledged before the call or
	 * during the wait; for the queue head it also ends the send thread's ACK wait. After a timeout
	 * during a reconnection with isWaitReconEnd set, it waits for the reconnection and retries
	 * once with half the default timeout. Otherwise it drops the package from the queue head and
	 * the pending list and returns false, or throws if the link is gone.
	 */
	public boolean waitSendSuccess(byte[] sendSequenceId, long outTime,
			boolean isWaitReconEnd) throws ConnectionDisconnectedException {
		if (sendSequenceId != null) {
			boolean result = true;
			NotReceiveAckPackage notReceiveAckPackage = getNotReceiveACKPackage(sendSequenceId);
			if (notReceiveAckPackage != null) {
				Log.d(TAG, "waitSendSuccess wait");
				notReceiveAckPackage.getThreadMechanism().threadWait(outTime);
				NotReceiveAckPackage notReceiveAckPackage2 = getNotReceiveACKPackage(sendSequenceId);
				if (notReceiveAckPackage2 == null) {
					PreparedL1Package peek = mPreparedSendQueue.peek();
					if (peek != null && L1Package
							.isL1PackageSequenceIdSame(peek.mL1Package,
									   notReceiveAckPackage.mL1Package)) {
						sendSucceNotifySendThread();
					} else {
						Log.d(TAG, "waitSendSuccess end ok no notify!" + peek);
					}

				} else {
					if (isWaitReconEnd && isReconing()) {
						Log.i(TAG, "wait reconing end !");
						waitReconnectionEnd();
						result = isConnected();
						if (result) {
							result = waitSendSuccess(sendSequenceId,
									THREAD_WAIT_SENDSUCCESSFUL_OUTTIME / 2, false);
						} else {
							throw new ConnectionDisconnectedException();
						}
					} else {
						PreparedL1Package peek = mPreparedSendQueue.peek();
						// Identity comparison: the head is polled only when it is this very
						// package.
						if (peek != null && peek.mL1Package == notReceiveAckPackage.mL1Package) {
							mPreparedSendQueue.poll();
							sendSucceNotifySendThread();
						}
						synchronized (mNotReceiveAckList) {
							mNotReceiveAckList.remove(notReceiveAckPackage);
						}
						Log.d(TAG,
								"waitSendSuccess err end "
										+ notReceiveAckPackage
												.getThreadMechanism());
						result = false;
						if (!isConnected()) {
							throw new ConnectionDisconnectedException();
						}
					}
				}

			} else {
				sendSucceNotifySendThread();
				Log.d(TAG, "waitSendSuccess ok");
			}
			return result;
		}
		return true;
	}

	/**
	 * No timeout; returns only when releaseReconThreadLock runs after a reconnection, destroy or
	 * disconnect.
	 */
	private void waitReconnectionEnd() {
		mReconnectionMechanism.threadWait();
	}

	/**
	 * Takes a ping/notify package already stored, or waits up to outTime for one; the package is
	 * consumed so the next ping starts fresh, and null means none arrived in time.
	 */
	public L2Package obtainedPingOrNotify(long outTime) {
		L1Package l1Package = getPingOrNotifyL1Package();
		if (l1Package == null) {
			mPingMchanism.threadWait(outTime);
			l1Package = getPingOrNotifyL1Package();
		} else {
			l1Package = getPingOrNotifyL1Package();
		}
		if (l1Package != null) {
			L2Package l2Package = L2Package.parseL2Package(l1Package
					.getPayload());
			setPingOrNotifyL1Package(null);
			return l2Package;
		} else {
			Log.e(TAG, "obtainedPingOrNotify error");
			return null;
		}
	}

	/**
	 * Registers a lock under the request's sequence id and waits up to 3.5 seconds only if no
	 * package is stored yet. Whatever package is stored afterwards is taken and cleared, and the
	 * lock is removed in every case. A null result with the link up means a timeout; with the link
	 * down it throws.
	 */
	public L2Package obtainedResults(byte[] sendSequenceId) throws ConnectionDisconnectedException {
		L2Package l2Package = null;
		L1Package mL1Package = null;
		ThreadLock mechanism = new ThreadLock();
		short key = TypeConversionUtil.ByteArrayToshort(sendSequenceId);
		synchronized (mLock) {
			mObtainedThreadLockList.put(key, mechanism);
		}
		Log.i(TAG, "mThreadMechanisms key is " + key);
		boolean isNull = false;
		synchronized (mReceiveLock) {
			isNull = isNoReceiveL1Package();
		}
		if (isNull) {
			mechanism.threadWait(THREAD_WAIT_RESULTS_OUTTIME);
		} else {
			Log.i(TAG, "mReceiveL1Package not null wait end!");
		}
		synchronized (mReceiveLock) {
			mL1Package = mReceiveL1Package;
		}
		synchronized (mLock) {
			mObtainedThreadLockList.remove(key);
		}
		if (mL1Package != null) {
			cleanUpReceiveL1Package();
			l2Package = L2Package.parseL2Package(mL1Package.getPayload());
		} else {
			if (!isConnected()) {
				throw new ConnectionDisconnectedException();
			}
		}
		Log.i(TAG, "obtainedResults  end");
		return l2Package;
	}

	/**
	 * Uses a key derived from -1 for callers without a sequence id.
	 */
	public L2Package obtainedResults() throws ConnectionDisconnectedException {
		return obtainedResults(TypeConversionUtil.intToByteArray(-1));
	}

	/**
	 * Sends a single-byte frame, binding the service first if needed; used for the ping byte.
	 */
	private boolean writeByte(byte data) {
		if (checkBluetoothBleBinder()) {
			try {
				return mBluetoothBleBinder.sendL0Frame(new byte[] { data });
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	public void disablePing() {
		if (mSendThread != null) {
			mSendThread.disablePing();
		}
	}

	public void enablePing() {
		if (mSendThread != null) {
			mSendThread.enablePing();
		}
	}

	/**
	 * Sole consumer of the send queue. For each head entry it pings the key when pinging is
	 * enabled, writes the package and waits for its ACK; ACK and ERR packages are written once and
	 * dropped. Counters for writes, failed pings and ERR answers on the current head decide when
	 * to ask ReconnectionHandler to reconnect, and reset clears them whenever the head changes.
	 */
	private class SendThread extends Thread {

		private ThreadLock mSendThreadMechanism = new ThreadLock();
		private ThreadLock mOutTimeThreadMechanism = new ThreadLock();

		private int sendCount = 0;
		private int pingCount = 0;
		private int recErrCount = 0;
		/**
		 * Cleared after a successful ping or an ERR on the head and set again after every write,
		 * so the next data package is preceded by a ping.
		 */
		private boolean isSendPing = true;

		public SendThread() {
			super("Ble SendThread");
			this.setPriority(Thread.MIN_PRIORITY);
		}

		public void run() {
			while (!mIsDestroy) {
				// An empty queue parks the thread until addPreparedL1PackageToQueue or destroy
				// wakes it; the destroy flag is checked again just before parking.
				if (mPreparedSendQueue.isEmpty()) {
					if (mIsDestroy) {
						break;
					} else {
						Log.i(TAG, "SendThread wait");
						sendThreadWait();
					}

				}
				Log.i(TAG, "OutTime mechanism ");
				PreparedL1Package peek = mPreparedSendQueue.peek();
				if (peek != null) {
					boolean isAckOrErr = false;
					// ACK and ERR packages are polled before sending, so they are written at most
					// once and never retried.
					if (L1Package.isL1AckPackage(peek.mL1Package)) {
						mPreparedSendQueue.poll();
						isAckOrErr = true;
					}
					if (L1Package.isL1ErrPackage(peek.mL1Package)) {
						mPreparedSendQueue.poll();
						isAckOrErr = true;
						Log.i(TAG, "send ther Package is Err Package");
					}
					if (isEnablePing() && !isAckOrErr) {
						// Each failed ping raises pingCount and lengthens the next wait; from the
						// third failure checkPing reconnects, and the loop ends on a successful
						// ping, destruction or a lost link.
						while (!mIsDestroy && !ping(pingCount) && checkPing()) {
							// keep pinging until the key answers or the connection is gone
						}
					}
					Log.i(TAG, "send number is" + sendCount);
					NotReceiveAckPackage getReceiveOut = getNotReceiveACKPackage(peek.mL1Package);
					// A retry is skipped when the head's pending entry is gone, meaning its ACK
					// arrived after the last wait ended.
					if (sendCount > 0 && getReceiveOut == null) {
						sendNext();
						continue;
					}
					boolean isSend = true;
					try {
						isSend = sendPreparedL1Package(peek, !isAckOrErr);
					} catch (ConnectInterruptException e) {
						Log.i(TAG, e.getMessage());
							// disconnectABKey clears the queue and releases waiters; during a
							// reconnection the handler decides instead.
							if (!isReconing()) {
								disconnectABKey(false);
							}
						continue;
					}
					sendCount++;
					enablePing();
					if (isAckOrErr) {
						reset();
						continue;
					}
					if (isSend) {
						// True means an ERR was recorded for this package or it was acknowledged;
						// false means the 2 s wait ended unanswered. Example: three unanswered
						// writes bring sendCount to 3 and checkSend reconnects, while three ERR
						// answers do the same through recErrCount.
						boolean isCount = waitReceiveAckOrErr(peek);
						if (isCount) {
							checkErr();
						} else {
							checkSend();
						}
					}
				}
			}
		endWork();
	}

	/**
	 * Recreates the handler thread if a disconnect removed it, posts the reconnection request and
	 * blocks the send thread until the handler releases it.
	 */
	private void doReconnectionWaitEnd() {
		initReconThreadAndHandler();
		mReconHandler.sendEmptyMessage(WHAT_RECONNECTION);
		waitReconnectionEnd();
	}


	private void checkErr() {

		if (recErrCount >= 3) {
			doReconnectionWaitEnd();
			Log.i(TAG, "err  recon end");
		}
	}

	/**
	 * Returns whether the link is still up; false ends the ping loop.
	 */
	private boolean checkPing() {
		if (pingCount >= 3) {
			doReconnectionWaitEnd();
			Log.i(TAG, "ping  recon end");
		}
		return isConnected();
	}

	private void checkSend() {
		if (sendCount >= 3 && !mIsDestroy) {
			doReconnectionWaitEnd();
			Log.i(TAG, "send  recon end");
		}
	}

	/**
	 * A number of 0 discards any stale ping/notify package, while a higher number returns true at
	 * once if one arrived since. Otherwise it writes the ping byte and waits 600 ms times (number
	 * + 1), e.g. 1800 ms for number 2. Also returns true when not connected, so the caller stops
	 * pinging; each failure raises pingCount.
	 */
	public boolean ping(int number) {
		Log.i(TAG, "ping start");
		if (!isConnected()) {
			Log.i(TAG, "ping in,no is connectioned!");
			return true;
		} else {
			if (number == 0) {
				setPingOrNotifyL1Package(null);
			} else {
				if (getPingOrNotifyL1Package() != null) {
					return true;
				}
			}
			writeByte((byte) 0xAF);
			L2Package obtainedPingOrNotify = obtainedPingOrNotify(600 * (1 + number));
			if (obtainedPingOrNotify != null) {
				L2Header mPingOrNotifyL2Header = obtainedPingOrNotify
						.getHeader();
				if (L2Header.isPingOrNotifyL2Header(mPingOrNotifyL2Header)) {
					disablePing();
					pingCount = 0;
					return true;
				}
			}
			pingCount++;
			Log.i(TAG, "Ping error!");
		}
		return false;
	}

	/**
	 * Synchronized on the thread object because the receive path and outside callers toggle the
	 * flag from other threads.
	 */
	public void disablePing() {
		synchronized (this) {
			isSendPing = false;
		}
	}

	public void enablePing() {
		synchronized (this) {
			isSendPing = true;
		}
	}

	private boolean isEnablePing() {
		synchronized (this) {
			return isSendPing;
		}
	}

	/**
	 * Called when the head changes, after ACK/ERR writes and after a reconnection.
	 */
	public void reset() {
		sendCount = 0;
		pingCount = 0;
		recErrCount = 0;
	}

	/**
	 * If the key already answered this package with ERR, the error is counted and cleared and the
	 * package stays at the head for resending. Otherwise it waits up to 2 s, and an ACK received
	 * then or earlier advances the queue.
	 */
	private boolean waitReceiveAckOrErr(PreparedL1Package preparedL1Package) {
		boolean isCount = true;
		NotReceiveAckPackage getReceiveOut = getNotReceiveACKPackage(preparedL1Package.mL1Package);
		if (getReceiveOut != null) {
			if (L1Package.isL1PackageSequenceIdSame(mReceiveErrPackage,
					getReceiveOut.mL1Package)) {
				recErrCount++;
				mReceiveErrPackage = null;
			} else {
				sendOutTimeThreadWait(THREAD_WAIT_ACK_OUTTIME);
				getReceiveOut = getNotReceiveACKPackage(preparedL1Package.mL1Package);
				if (getReceiveOut == null) {
					sendNext();
				} else {
					isCount = false;
					Log.i(TAG, "send no receive to ack!");
				}
			}
		} else {
		 sendNext();
		}
		return isCount;
	}

	/**
	 * Drops the head so the next package starts with clean counters.
	 */
	private void sendNext() {
		mPreparedSendQueue.poll();
		reset();
	}
	}

	public void permissionSupport() {
		try {
			if (checkBluetoothBleBinder()) {
				mBluetoothBleBinder.permissionSupport();
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends the reconnection authentication request outside the send queue, because the send
	 * thread is itself blocked waiting for the reconnection. After a 500 ms delay it writes the
	 * package up to four times, waiting 2 s for an ACK after each write, and stops once it is
	 * acknowledged or destruction is flagged.
	 */
	private class SeparateSendThread extends Thread {

		private PreparedL1Package mPreparedL1Package;
		private int sendCount = 0;

		public SeparateSendThread(PreparedL1Package preparedL1Package) {
			super("SeparateSendThread");
			this.mPreparedL1Package = preparedL1Package;
		}

		public void run() {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			while (!mIsDestroy && mPreparedL1Package != null && sendCount <= 3) {
				Log.i(TAG, "SeparateSendThread send number is" + sendCount);
				boolean isSend = false;
				try {
					isSend = sendPreparedL1Package(mPreparedL1Package, false);
				} catch (ConnectInterruptException e) {
					e.printStackTrace();
				}
				sendCount++;
				if (isSend) {
					waitRecAckOrErr(mPreparedL1Package);
				}
			}

		}

		/**
		 * Same ACK wait as the send thread's but without counters: an ERR only clears the flag so
		 * the loop writes again.
		 */
		private boolean waitRecAckOrErr(PreparedL1Package preparedL1Package) {
			boolean isSend = true;
			NotReceiveAckPackage getReceiveOut = getNotReceiveACKPackage(preparedL1Package.mL1Package);
			if (getReceiveOut != null) {
				if (L1Package.isL1PackageSequenceIdSame(mReceiveErrPackage,
						getReceiveOut.mL1Package)) {
					mReceiveErrPackage = null;
				} else {
					sendOutTimeThreadWait(THREAD_WAIT_ACK_OUTTIME);
					getReceiveOut = getNotReceiveACKPackage(preparedL1Package.mL1Package);
					if (getReceiveOut == null) {
						end();
					} else {
						isSend = false;
						Log.i(TAG, "send no receive to ack!");
					}

				}
			} else {
				end();
			}
			return isSend;
		}

		private void end() {
			mPreparedL1Package = null;
		}
	}

	/**
	 * Broadcasts the given code as an extra of an application-wide intent.
	 */
	void sendRadio(int what) {
		Intent intent = new Intent("action_results_what");
		intent.putExtra("exter_results_what", what);
		ApplicationContext.get().sendBroadcast(intent);
	}

	private class ReconnectionHandler extends Handler {

		public ReconnectionHandler(Looper looper) {
			super(looper);
		}

		/**
		 * The reconnecting flag stays set for the whole attempt so waitSendSuccess waits for it.
		 * After the service reconnects, receive state is reset so sequence ids start over and the
		 * key is re-authenticated; on success the new token is written into queued packages. Any
		 * failure notifies the exception listener and disconnects, and each path clears the flag,
		 * releases threads waiting for the end and drops further queued requests.
		 */
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case WHAT_RECONNECTION:
				setReconing(true);
				if (!isConnected()) {
					setReconing(false);
					releaseReconThreadLock();
					return;
				}

				if (doReconnection()) {
					setLastRecSequenceId((short) -1);
					mIncompleteL1Package = null;
					cleanUpReceiveL1Package();
					mReceiveErrPackage = null;
					if (accessAuthentication2()) {
						updateAuthentication();
						sendThreadReset();
						setReconing(false);
						releaseReconThreadLock();
						this.removeMessages(WHAT_RECONNECTION);
						Log.i(TAG, "recon succ!");
						break;
					}
				}
				Log.i(TAG,
						"runReconnectionMechanism reconnection error!");
				if (mReconnectionExceptionListener != null) {
					mReconnectionExceptionListener.onException();
				}
				disconnectABKey(false);
				setReconing(false);
				releaseReconThreadLock();
				this.removeMessages(WHAT_RECONNECTION);
				break;
			}
		}
	}

	/**
	 * Sends the authentication request through SeparateSendThread and waits up to 10 s for its ACK
	 * without waiting for reconnection, since the caller is the reconnection. It then reads the
	 * reply and checks it with parseKn. The pending entry is added here directly because the
	 * package never enters the send queue.
	 */
	private boolean accessAuthentication2() {
		L1Package abKeyL1PackageExtra1;
		try {
			abKeyL1PackageExtra1 = L1Package
					.createPackage(mAuthentication.createImpactRequest());
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		addNotReceiveACKPackage(abKeyL1PackageExtra1);
		PreparedL1Package preparedL1Package2 = new PreparedL1Package(
				abKeyL1PackageExtra1);
		mReconPreparedL1Package = preparedL1Package2;
		mReconSendThread = new SeparateSendThread(preparedL1Package2);
		mReconSendThread.start();
		byte[] sendSequenceIdExtra1 = abKeyL1PackageExtra1.getHeader()
				.getSequenceId();
		try {
			if (!BleProtocolStack
					.getInstance()
					.waitSendSuccess(
							sendSequenceIdExtra1,
							THREAD_WAIT_SENDSUCCESSFUL_OUTTIME * 5 / 6, false)) {
				releaseReconThreadLock();
				Log.d(TAG,
						"runReconnectionMechanism accessAuthentication not ack!");
				return false;
			}
		} catch (ConnectionDisconnectedException e) {
			e.printStackTrace();
			return false;
		}
		mReconPreparedL1Package = null;
		L2Package l2PackageRecon;
		try {
			l2PackageRecon = BleProtocolStack.getInstance().obtainedResults(
					sendSequenceIdExtra1);
		} catch (ConnectionDisconnectedException e) {
			e.printStackTrace();
			return false;
		}
		return mAuthentication.parseKn(l2PackageRecon);
	}

	/**
	 * Asks the service to reconnect up to four times, returning at the first success; remote
	 * errors count as failed attempts.
	 */
	private boolean doReconnection() {
		Log.e("BluetoothBleService", "ReconnectionHandler reconnection");
		int restConnection = 1;
		do {
			try {
				if (mBluetoothBleBinder.reconnection()) {
					return true;
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			restConnection = restConnection + 1;
		} while (restConnection <= 4);
		return false;
	}

	/**
	 * Binds lazily and may block up to a second; returns whether a binder is available.
	 */
	public boolean checkBluetoothBleBinder() {
		if (mBluetoothBleBinder == null) {
			prepareWork(true);
		}
		return (mBluetoothBleBinder != null);
	}

	/**
	 * Binds BluetoothBleService and, when wait is set, blocks up to 1 s for onServiceConnected,
	 * which stores the binder and registers the disconnect, success and Bluetooth-closed
	 * listeners. The previous connection is unbound only after the new bind is issued, and the
	 * lock and condition are local, so each call waits only for its own connection.
	 */
	private void prepareWork(final boolean wait) {
		if (mBluetoothBleBinder == null) {
			final Lock lock = new ReentrantLock();
			final Condition condition = lock.newCondition();
			Intent service = new Intent(ApplicationContext.get(),
					BluetoothBleService.class);
			ServiceConnection oldConn = mConn;
			mConn = new ServiceConnection() {

				@Override
				public void onServiceDisconnected(ComponentName name) {

				}

				@Override
				public void onServiceConnected(ComponentName name,
						IBinder service) {
					mBluetoothBleBinder = IBluetoothBleService.Stub
							.asInterface(service);
					try {
						mBluetoothBleBinder
								.setOnDisconnectedListener(mDisconnectedListener);
						mBluetoothBleBinder
								.setOnConnectionSuccessListener(mConnectionSuccessListener);
						mBluetoothBleBinder
								.setOnBluetoothClosedListener(mOnBluetoothClosedListener);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
					if (wait) {
						LockUtil.notifyThread(lock,condition);
					}
				}
			};
			boolean isBind = ApplicationContext.get().bindService(service,mConn, Service.BIND_AUTO_CREATE);
			if (oldConn != null) {
				try {
					ApplicationContext.get().unbindService(oldConn);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				}
			}
			if (wait && isBind) {
				LockUtil.waitThread(lock,condition,1000);
			}
		}

	}

	/**
	 * Run by the send thread after its loop: clears the service's disconnect listener, unbinds,
	 * interrupts the handler thread and nulls mSendThread so init can start a new one.
	 */
	private void endWork() {
		if (mBluetoothBleBinder != null) {
			try {
				mBluetoothBleBinder.setOnDisconnectedListener(null);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			mBluetoothBleBinder = null;
		}
		if (mConn != null) {
			ApplicationContext.get().unbindService(mConn);
			mConn = null;
		}

		if (mReconThread != null) {
			try {
				mReconThread.interrupt();
			} catch (Exception e) {
			}
		}
		mSendThread = null;
	}

	/**
	 * Tears down link state and releases every blocked thread: queued senders, ACK waiters, result
	 * waiters and reconnection waiters. IsInUnderlyingRun true means the service already reported
	 * the disconnect, so it isn't asked to disconnect. Sequence ids, authentication and
	 * received-package state are reset for the next connection.
	 */
	public void disconnectABKey(boolean IsInUnderlyingRun) {
		Log.i(TAG, "disconnectABKey");
		destroyHandlerAndHandlerThread();
		if ((mBluetoothBleBinder != null)&& !IsInUnderlyingRun) {
			try {
				Log.e("BluetoothBleService", "disconnectABKey");
				mBluetoothBleBinder.disconnectConnection();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		releaseSendOutLock();
		releaseWaitAckLock();
		releaseWaitResultsLock();
		releaseReconThreadLock();
		sendThreadReset();
		mAuthentication.invalidation();
		mSendSequenceId = 0;
		cleanUpReceiveL1Package();
		mReceiveErrPackage = null;
		mReconPreparedL1Package = null;
		setLastRecSequenceId((short) -1);
	}

	/**
	 * Wakes every ACK waiter; clearing the list means their follow-up lookup finds no pending
	 * entry.
	 */
	private void releaseWaitAckLock() {
		synchronized (mNotReceiveAckList) {
			int mNotReceiveAckListSize = mNotReceiveAckList.size();
			for (int i = 0; i < mNotReceiveAckListSize; i++) {
				NotReceiveAckPackage notReceiveAckPackage = mNotReceiveAckList
						.get(i);
				notReceiveAckPackage.getThreadMechanism().notifyAllThread();
			}
			mNotReceiveAckList.clear();
		}

	}

	/**
	 * Wakes each caller blocked in addPreparedL1PackageToQueue while emptying the queue.
	 */
	private void releaseSendOutLock() {
		while (true) {
			PreparedL1Package mPreparedL1Package = mPreparedSendQueue.poll();
			if (mPreparedL1Package == null) {
				break;
			}
			mPreparedL1Package.getThreadMechanism().notifyThread();
		}
		mPreparedSendQueue.clear();
	}

	private void releaseWaitResultsLock() {
		synchronized (mLock) {
			Collection<ThreadLock> mValues = mObtainedThreadLockList.values();
			for (Iterator<ThreadLock> iterator = mValues.iterator(); iterator.hasNext();) {
				ThreadLock threadMechanism = iterator.next();
				threadMechanism.notifyThread();
			}
			mObtainedThreadLockList.clear();
		}
	}

	public void startScan(ScanCallback mScanCallback) {
		checkBluetoothBleBinder();
		if (mBluetoothBleBinder != null) {
			try {
				mBluetoothBleBinder.startScan(mScanCallback);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	public void setOnABKeyDisconnectedListener(
			OnABKeyDisconnectedListener mAbKeyDisconnectedListener) {
		this.mAbKeyDisconnectedListener = mAbKeyDisconnectedListener;
	}

	/**
	 * The listener is stored only while the service is bound; otherwise the call has no effect.
	 */
	public void setOnReconnectionExceptionListener(
			OnReconnectionExceptionListener mReconnectionExceptionListener) {
		if (mBluetoothBleBinder != null) {
			this.mReconnectionExceptionListener = mReconnectionExceptionListener;
		}
	}

	public void setOnBluetoothClosedListener(
			OnBluetoothClosedListener mOnBluetoothClosedListener) {
		this.mOnBluetoothClosedListener = mOnBluetoothClosedListener;
	}

	public OnABKeyDisconnectedListener getOnABKeyDisconnectedListene() {
		return mAbKeyDisconnectedListener;
	}

	public OnReconnectionExceptionListener getOnReconnectionExceptionListener() {
		return mReconnectionExceptionListener;
	}

	public void stopScan() {
		checkBluetoothBleBinder();
		if (mBluetoothBleBinder != null) {
			try {
				mBluetoothBleBinder.stopScan();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	public boolean openConnection(String macAddress) {
		if (checkBluetoothBleBinder()) {
			try {
				return mBluetoothBleBinder.openConnection(macAddress);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * Like the other service queries here, this may bind first and returns false when no binder is
	 * available or the remote call fails.
	 */
	public boolean isConnected() {
		if (checkBluetoothBleBinder()) {
			try {
				return mBluetoothBleBinder.isConnected();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	public boolean isConnecting() {
		if (checkBluetoothBleBinder()) {
			try {
				return mBluetoothBleBinder.isConnecting();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	public String getLastConnectionMacAddress() {
		if (checkBluetoothBleBinder()) {
			try {
				return mBluetoothBleBinder.getLastConnectionMacAddress();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return "";
	}

	public L1Package getPingOrNotifyL1Package() {
		synchronized (mPingOrNotifyLock) {
			return mPingOrNotifyL1Package;
		}
	}

	public void setPingOrNotifyL1Package(L1Package pingOrNotifyL1Package) {
		synchronized (mPingOrNotifyLock) {
			this.mPingOrNotifyL1Package = pingOrNotifyL1Package;

		}
	}

	/**
	 * Notifies twice with a 1 ms pause between; used for ACK and ping/notify wake-ups.
	 */
	public void sureNotifyAllThread(ThreadLock mechanism) {
		mechanism.notifyAllThread();
		try {
			Thread.sleep(1);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		mechanism.notifyAllThread();
	}



	public byte[] getAccessPassword() {
		return mAuthentication.getKn();
	}

	/**
	 * True only when the authentication holds an effective key.
	 */
	public boolean isCanAccess() {
		return mAuthentication != null && mAuthentication.isEffective();
	}

	/**
	 * 最新操作密码操作密码存于ABKeyAuthentication中
	 * 
	 * @throws BaseABKey.NotAccessException
	 */
	public KeyPackage createAccessTokenKeyPackage() throws BaseABKey.NotAccessException {
		return mAuthentication.createAccessTokenKeyPackage();
	}

	public boolean accessAuthentication() {
		return mAuthentication.accessAuthentication();
	}

	/**
	 * After re-authentication, appends a fresh access-token key package to the L2 payload of each
	 * queued data package, rewriting it in place so its next write carries the token. ACK/ERR
	 * packages are skipped, and a package that fails to parse is left unchanged.
	 */
	private void updateAuthentication() {
		KeyPackage createAccessTokenKeyPackage;
		try {
			createAccessTokenKeyPackage = createAccessTokenKeyPackage();
		} catch (BaseABKey.NotAccessException e1) {
			e1.printStackTrace();
			return;
		}
		Iterator<PreparedL1Package> it = mPreparedSendQueue.iterator();
		do {
			try {
				PreparedL1Package preparedL1Package = it.next();
				if (L1Package.isL1AckPackage(preparedL1Package.mL1Package)
						|| L1Package
								.isL1ErrPackage(preparedL1Package.mL1Package)) {
					continue;
				}
				L2Package l2Package = L2Package
						.parseL2Package(preparedL1Package.mL1Package
								.getPayload());
				L2Payload payLoad = L2Payload.parseL2Payload(l2Package
						.getPayload());
				payLoad.addKeyPackage(createAccessTokenKeyPackage);
				l2Package.setPayload(payLoad.toByteArray());
				preparedL1Package.mL1Package.setPayload(l2Package.toByteArray());
			} catch (Exception e) {
			}
		} while (it.hasNext());
	}

	private void setReconing(boolean isReconing) {
		synchronized (mReconLock) {
			this.mIsReconing = isReconing;

		}
	}

	private boolean isReconing() {
		synchronized (mReconLock) {
			return mIsReconing;
		}
	}
	public boolean isReconnectioning() {
		return isReconing();
	}

	/**
	 * Null is ignored; the same listener can be added more than once.
	 */
	public void addOnReceiveL2PackageListener(
			OnReceiveL2PackageListener mReceiveL2PackageListener) {
		synchronized (mReceiveL2PackageListenerList) {
			if (mReceiveL2PackageListener != null) {
				mReceiveL2PackageListenerList.add(mReceiveL2PackageListener);
			}
		}
	}

	public void removeOnReceiveL2PackageListener(
			OnReceiveL2PackageListener mReceiveL2PackageListener) {
		synchronized (mReceiveL2PackageListenerList) {
			if (mReceiveL2PackageListener != null) {
				mReceiveL2PackageListenerList.remove(mReceiveL2PackageListener);
			}
		}
	}

	public void removeAllOnReceiveL2PackageListener() {
		synchronized (mReceiveL2PackageListenerList) {
			mReceiveL2PackageListenerList.clear();
		}
	}

	public void setOnReceiveLogListener(OnReceiveLogListener listener) {
		this.onReceiveLogListener = listener;
	}

	public void setOnKeyListener(OnKeyListener listener) {
		this.onKeyListener = listener;
	}


	public OnKeyListener getOnKeyListener() {
		return onKeyListener;
	}

	/**
	 * Called once a reply has been taken, by the internal listeners and on reset paths.
	 */
	public void cleanUpReceiveL1Package() {
		synchronized (mReceiveLock) {
			this.mReceiveL1Package = null;
		}
	}

	/**
	 * Once the stored id has reached SEQUENCEID_MAX, the next call stores 0 instead of its
	 * argument; example: stored 32767 followed by a call with -1 leaves 0.
	 */
	private void setLastRecSequenceId(short mLastRecSequenceId) {
		synchronized (mLastRecSequenceIdLock) {
			if (SEQUENCEID_MAX <= getLastRecSequenceId()) {
				this.mLastRecSequenceId = 0;
			} else {
				this.mLastRecSequenceId = mLastRecSequenceId;
			}
		}
	}

	private short getLastRecSequenceId() {
		synchronized (mLastRecSequenceIdLock) {
			return mLastRecSequenceId;
		}
	}

	/**
	 * Stores a synthetic ping package and wakes ping waits, so a ping in progress ends once the
	 * key has sent data that a listener consumed.
	 */
	private void receivedPackageNotifySendThread() {
		synchronized (mPingOrNotifyLock) {
			L1Package pingPackage = L1Package.createPingPackage();
			setPingOrNotifyL1Package(pingPackage);
			sureNotifyAllThread(mPingMchanism);
		}
	}

	/**
	 * Picks the waiter with the smallest key; example: with keys 3 and 7, the lock under 3 is
	 * woken. Throws when nobody waits.
	 */
	private ThreadLock getFirstObtainedThreadLock() throws NoSendObtainedResultsException {
		synchronized (mLock) {
		if (mObtainedThreadLockList.isEmpty()) {
			throw new NoSendObtainedResultsException();
		}
		Object[] array = mObtainedThreadLockList.keySet().toArray();
		Arrays.sort(array);
		short ThreadMechanismshort = (Short) array[0];
		Log.i(TAG, "ThreadMechanism is " + ThreadMechanismshort);
		return mObtainedThreadLockList.get(array[0]);
		}
	}

	private boolean isNoReceiveL1Package() {
		synchronized(mReceiveLock){
		return (mReceiveL1Package == null);
		}
	}

	/**
	 * Single ping with a 1200 ms wait (number 1), returning true at once if a ping/notify package
	 * is already stored; false when no send thread exists.
	 */
	public boolean ping() {
		if (mSendThread != null) {
			return mSendThread.ping(1);
		}
		return false;
	}

	/**
	 * Queued from a new thread, so the receive path returns without waiting on the service checks
	 * in addPreparedL1PackageToQueue.
	 */
	private void sendAckOrErr(final L1Package l1Package) {
		new Thread() {

			@Override
			public void run() {
				PreparedL1Package AckPreparedL1Package = new PreparedL1Package(
						l1Package);
				addPreparedL1PackageToQueue(AckPreparedL1Package, true);
			}

		}.start();
	}

	private void sendThreadReset() {
		if (mSendThread != null) {
			mSendThread.reset();
		}
	}

}
