/*
 * Application subclass that onCreate sets up once: global context, the AB key support flag, the
 * debug flag, the app name, the channel meta-data, the leak watcher, the default EventBus and the
 * image loader, and finally the lifecycle callbacks. The callbacks keep mActivityList ordered so
 * the most recently resumed activity is last, and they count started activities to decide when the
 * app has gone to the background. Shared login, lock and chat state lives in static fields reached
 * through static accessors. setAllowAppEnterMainInterface and doPreparedWorkBeforeExit change
 * several of these fields together and act on the tracked activities.
 */
package com.view.asim.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.squareup.leakcanary.LeakCanary;
import com.squareup.leakcanary.RefWatcher;
import com.view.asim.R;
import com.view.asim.abkey.model.BaseABKey;
import com.view.asim.activity.lock.ABKeyLockActiviy;
import com.view.asim.activity.lock.PatternLockActivity;
import com.view.asim.comm.ApplicationContext;
import com.view.asim.dbg.Log;
import com.view.asim.event.LoginEvent;
import com.view.asim.manager.AKeyManager;
import com.view.asim.manager.AppConfigManager;
import com.view.asim.manager.ContacterManager;
import com.view.asim.manager.MessageManager;
import com.view.asim.manager.SessionManager;
import com.view.asim.manager.SyncManager;
import com.view.asim.manager.XmppConnectionManager;
import com.view.asim.model.MiPushClientExtension;
import com.view.asim.model.ReliabilityRegisterExtension;
import com.view.asim.utils.DateUtil;
import com.view.asim.utils.EventBusUtils;

import org.jivesoftware.smack.XMPPConnection;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.EventBusException;

/**
 * 应用程序：启动时初始化全局上下文、EventBus 和图片加载器，记录所有打开的界面，
 * 并保存界面之间共享的状态(当前聊天对象、是否锁屏、是否登录、是否在后台、能否进入主界面)。
 */
public class AsimApplication extends Application {
	private static final String TAG = "AsimApplication";

	/** 应用是否在后台运行(没有处于前台的界面) */
	public static boolean isAppRunBackground = false;

	/**
	 * Set in onCreate; static methods that need the instance check it for null first.
	 */
	private static AsimApplication sInstance;
	private static String mCurrentChatUser = null;
	private static boolean mIsAppLocked = false;
	private static boolean mIsAppLogined = false;
	private static boolean mAllowAppEnterMainInterface = false;
	private static boolean mIsAppDebug = false;
	private static String mAppName;
	private static String mChannel;

	private RefWatcher mRefWatcher;
	/** 打开的界面，按最近显示的先后排列，最后一个在最上面 */
	private final List<Activity> mActivityList = new LinkedList<Activity>();
	/**
	 * Counts activities between onStart and onStop; reaching zero means none is visible. E.g. when
	 * A opens B, B's onStart runs before A's onStop, so the count goes 1→2→1 and never reaches
	 * zero.
	 */
	private int mStartedCount = 0;
	private long mLastUnStableActivitiesTime = 0;

	@Override
	public void onCreate() {
		super.onCreate();
		sInstance = this;
		ApplicationContext.getInstance().init(this);
		AppConfigManager.getInstance().setSupportABKey(BaseABKey.isSupportABKey(this));
		// Read from the installed app's flags, so it follows how the package was built rather than
		// any runtime setting.
		mIsAppDebug = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
		mAppName = getString(R.string.app_name);
		mChannel = readChannel();
		mRefWatcher = LeakCanary.install(this);
		// installDefaultEventBus throws if a default bus already exists; the catch only logs, so
		// onCreate goes on.
		try {
			EventBus.builder().logNoSubscriberMessages(false).sendNoSubscriberEvent(false)
					.installDefaultEventBus();
		} catch (EventBusException e) {
			// 默认 EventBus 已经存在(同一进程里再次创建应用)
			Log.w(TAG, "default event bus exists");
		}
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
		registerActivityLifecycleCallbacks(mLifecycleCallbacks);
		Log.i(TAG, "onCreate, app:" + mAppName + ",channel:" + mChannel + ",debug:" + mIsAppDebug);
	}

	/**
	 * Reads the UMENG_CHANNEL meta-data of this package; returns null when the manifest has no
	 * meta-data, when the key is absent, or when the lookup fails.
	 */
	private String readChannel() {
		try {
			ApplicationInfo info = getPackageManager().getApplicationInfo(getPackageName(),
					PackageManager.GET_META_DATA);
			if (info.metaData != null) {
				return info.metaData.getString("UMENG_CHANNEL");
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return null;
	}

	private final ActivityLifecycleCallbacks mLifecycleCallbacks = new ActivityLifecycleCallbacks() {
		@Override
		public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
			synchronized (mActivityList) {
				// Added at creation, so an activity appears in the list even if it never resumes.
				// Every access to mActivityList synchronizes on the list itself.
				mActivityList.add(activity);
			}
		}

		@Override
		public void onActivityStarted(Activity activity) {
			mStartedCount++;
			if (isAppRunBackground) {
				Log.i(TAG, "app comes to foreground:" + activity.getLocalClassName());
			}
			isAppRunBackground = false;
		}

		@Override
		public void onActivityResumed(Activity activity) {
			synchronized (mActivityList) {
				// Remove-then-add moves a resumed activity to the end, keeping the last element as
				// the topmost one for getStackTopActiviy; remove on an absent element just returns
				// false.
				mActivityList.remove(activity);
				mActivityList.add(activity);
			}
		}

		@Override
		public void onActivityPaused(Activity activity) {
		}

		@Override
		public void onActivityStopped(Activity activity) {
			mStartedCount--;
			// Clamped at zero so the count cannot go negative if stops ever outnumber starts.
			if (mStartedCount <= 0) {
				mStartedCount = 0;
				isAppRunBackground = true;
				Log.i(TAG, "app runs in background");
				// The background flag for the lock is only set while logged in; a logged-out app
				// just records isAppRunBackground.
				if (mIsAppLogined) {
					// 回到前台时(ActivitySupport.onResume)按设置锁屏
					AKeyManager.getInstance().setRunBackground(true);
				}
			}
		}

		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
		}

		@Override
		public void onActivityDestroyed(Activity activity) {
			synchronized (mActivityList) {
				mActivityList.remove(activity);
			}
		}
	};

	public static RefWatcher getRefWatcher(Context context) {
		AsimApplication app = (AsimApplication) context.getApplicationContext();
		return app.mRefWatcher;
	}

	public static String getmCurrentChatUser() {
		return mCurrentChatUser;
	}

	public static void setmCurrentChatUser(String user) {
		mCurrentChatUser = user;
	}

	public static boolean isAppLocked() {
		return mIsAppLocked;
	}

	public static void setIsAppLocked(boolean locked) {
		mIsAppLocked = locked;
	}

	public static boolean isAppLogined() {
		return mIsAppLogined;
	}

	public static void setAppLogined(boolean logined) {
		mIsAppLogined = logined;
	}

	public static boolean isAllowAppEnterMainInterface() {
		return mAllowAppEnterMainInterface;
	}

	/**
	 * 登录后本地会话加载完成时置为 true：此时结束登录(LoginEvent 0)并进入主界面。
	 */
	public static void setAllowAppEnterMainInterface(boolean allow) {
		boolean before = mAllowAppEnterMainInterface;
		mAllowAppEnterMainInterface = allow;
		// Only the false-to-true change posts work; setting true again does nothing, and false
		// just clears the flag. Posting to the main looper runs the LoginEvent and the activity
		// start on the UI thread, whichever thread calls this.
		if (allow && !before && sInstance != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					EventBusUtils.sendEvent(new LoginEvent(0));
					sInstance.enterMainInterface();
				}
			});
		}
	}

	private void enterMainInterface() {
		synchronized (mActivityList) {
			// Scanned under the list lock; a MainActivity that is already finishing does not
			// count, so a new one is started in that case.
			for (Activity a : mActivityList) {
				if (a instanceof MainActivity && !a.isFinishing()) {
					Log.i(TAG, "main activity is running");
					return;
				}
			}
		}
		Log.i(TAG, "enter main activity");
		// 与核心服务 WHAT_NEW_MAINACTIVITY 相同：从非界面的上下文启动需要 NEW_TASK
		Intent intent = new Intent(this, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	public static boolean isAppDebug() {
		return mIsAppDebug;
	}

	public static String getAppName() {
		return mAppName;
	}

	public static String getChannel() {
		return mChannel;
	}

	/**
	 * 关掉正在显示的锁屏界面，以便重新锁屏。
	 */
	public static boolean finishLockActivity() {
		if (sInstance == null) {
			return true;
		}
		// Iterates a copy from getActivityList, so destroy callbacks that edit mActivityList
		// cannot disturb the loop; the method returns true in every case.
		for (Activity a : sInstance.getActivityList()) {
			if (ABKeyLockActiviy.isThisClassObject(a) || PatternLockActivity.isThisClassObject(a)) {
				Log.i(TAG, "finish lock activity:" + a.getLocalClassName());
				a.finish();
			}
		}
		return true;
	}

	/** 以网络时间校正过的当前时间 */
	public long getRightTime() {
		return DateUtil.getRightTime();
	}

	public void setLastUnStableActivitiesTime() {
		// Uses the device clock, not the network-corrected time from getRightTime.
		mLastUnStableActivitiesTime = System.currentTimeMillis();
	}

	public long getLastUnStableActivitiesTime() {
		return mLastUnStableActivitiesTime;
	}

	public List<Activity> getActivityList() {
		synchronized (mActivityList) {
			// Returns a new ArrayList, so callers can iterate or keep it while the lifecycle
			// callbacks change the tracked list.
			return new ArrayList<Activity>(mActivityList);
		}
	}

	public Activity getStackTopActiviy() {
		synchronized (mActivityList) {
			// null when no activity is tracked; otherwise the last resumed one.
			return mActivityList.isEmpty() ? null : mActivityList.get(mActivityList.size() - 1);
		}
	}

	/**
	 * 退出前的准备：清掉登录和锁屏状态，关闭界面。
	 * exitType 8 留下主界面、9 留下登录界面，其他类型留下 activity(为 null 时全部关闭)。
	 */
	public void doPreparedWorkBeforeExit(int exitType, Activity activity) {
		Log.i(TAG, "doPreparedWorkBeforeExit,type:" + exitType + ",activity:" + activity);
		mIsAppLogined = false;
		mIsAppLocked = false;
		// Set directly rather than through the setter, so clearing it never sends a LoginEvent or
		// starts the main screen.
		mAllowAppEnterMainInterface = false;
		mCurrentChatUser = null;
		for (final Activity a : getActivityList()) {
			if (a == activity || isKeptOnExit(exitType, a)) {
				continue;
			}
			// runOnUiThread finishes at once when already on that activity's UI thread and posts
			// otherwise, so a caller on another thread cannot assume the activities are gone when
			// this returns.
			a.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					a.finish();
				}
			});
		}
	}

	private static boolean isKeptOnExit(int exitType, Activity a) {
		// E.g. exitType 8 keeps every MainActivity and 9 every LoginActivity; any other value
		// keeps only the activity passed in.
		return (exitType == 8 && a instanceof MainActivity) || (exitType == 9 && a instanceof LoginActivity);
	}

	/** 除 activity 外的界面是否都已关闭 */
	public boolean isActivitysDestroyedExceptForActiviy(Activity activity) {
		// Also true when nothing is tracked; any other tracked activity, even one that is
		// finishing but not yet destroyed, makes it false.
		for (Activity a : getActivityList()) {
			if (a != activity) {
				return false;
			}
		}
		return true;
	}

	/** 除主界面外的界面是否都已关闭 */
	public boolean isActivitysDestroyedAdditionMainActiviy() {
		// An empty list also yields true, as does one holding several MainActivity instances.
		for (Activity a : getActivityList()) {
			if (!(a instanceof MainActivity)) {
				return false;
			}
		}
		return true;
	}

	/** 除登录界面外的界面是否都已关闭 */
	public boolean isActivitysDestroyedAdditionLoginActiviy() {
		for (Activity a : getActivityList()) {
			if (!(a instanceof LoginActivity)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 通知服务器不再推送离线消息、取消消息可靠性登记，然后断开 XMPP 连接。
	 */
	public void disconnectXmppRelatedAndMiPush() {
		XMPPConnection connection = XmppConnectionManager.getInstance().getConnection();
		// The two packets are sent only while connected; a failure is only logged, and disconnect
		// still runs afterwards, with or without a connection.
		if (connection != null && connection.isConnected()) {
			try {
				connection.sendPacket(new MiPushClientExtension(false));
				connection.sendPacket(new ReliabilityRegisterExtension("remove"));
			} catch (Exception e) {
				e.printStackTrace();
				Log.w(TAG, "remove xiaomi push error");
			}
		}
		XmppConnectionManager.getInstance().disconnect("exit");
	}

	/**
	 * 服务停止时释放各管理器持有的数据库、线程和连接。
	 */
	public void clearAllManagerInstance() {
		Log.i(TAG, "clearAllManagerInstance");
		SyncManager.getSingleton().destroy();
		SessionManager.getInstance().destroy();
		MessageManager.getInstance().destroy();
		ContacterManager.getInstance().destroy();
		XmppConnectionManager.getInstance().destroy();
	}
}
