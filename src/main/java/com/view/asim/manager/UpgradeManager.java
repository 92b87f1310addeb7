/*
 * Checks a server for a newer app package, downloads and verifies it, and stores the user's choice
 * in a local key-value table. startCheckUpgradeTask runs checkAppUpgrade on the RxJava io
 * scheduler, either once after one second (forced) or every four hours. checkAppUpgrade reads the
 * stored record, queries the server over HTTPS, parses the reply with UpgradeCheckBean and
 * compares versions; for scheduled checks it then calls startDownloadApk. startApkDownloadTask
 * checks the cached file's MD5 and posts NewAppVersionEvent on a match. ensureUpgrade and
 * cancelUpgrade open the installer or delete the file, and both save the bean under
 * "check_upgrade" for later checks.
 */
package com.view.asim.manager;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.view.asim.R;
import com.view.asim.activity.AsimApplication;
import com.view.asim.comm.ApplicationContext;
import com.view.asim.db.DataBaseHelper;
import com.view.asim.dbg.Log;
import com.view.asim.event.NewAppVersionEvent;
import com.view.asim.event.ToastEvent;
import com.view.asim.utils.AkeyChatUtils;
import com.view.asim.utils.DateUtil;
import com.view.asim.utils.EventBusUtils;
import com.view.asim.utils.FileUtil;
import com.view.asim.utils.HttpURLTools;
import com.view.asim.utils.MD5;
import com.view.asim.utils.StringUtil;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscriber;
import rx.schedulers.Schedulers;

/**
 * A one-constant enum gives one instance per process, and getSingleton returns it; its fields act
 * as caches shared by every caller.
 */
public enum UpgradeManager {
    Singleton;
    private String TAG = UpgradeManager.class.getSimpleName();
    /**
     * Stays -1 until checkAppUpgrade finds a stored record, then holds that record's
     * checkTimestamp.
     */
    private long mLastCheckTime = -1;
    private DataBaseHelper mDBHelper;
    /**
     * Holds only the periodic check's subscriber, so that a later non-forced call can stop it
     * before starting a new one.
     */
    private Subscriber mCheckSub;
    /**
     * Filled on the first call to getAppVersionCode and reused after that.
     */
    private String mAppVersionCode;
    private String mAppChannel;
    private long mAppVersion;

    public static UpgradeManager getSingleton() {
        return Singleton;
    }

    public void init() {

    }

    /**
     * Fetches the helper lazily, and fetches it again whenever the field is still null.
     */
    private DataBaseHelper getDBHelper() {
        if (mDBHelper == null) {
            Log.w(TAG, "dbhelper is null get again");
            mDBHelper = DataBaseHelper.getDataBaseHelper();
        }
        return mDBHelper;
    }

    /**
     * delayTime is 1 second and checkFrequence is 4*60*60 = 14400 seconds, which is four hours. A
     * forced call uses Observable.timer to emit once after one second; a scheduled call uses
     * Observable.interval to emit after one second and then every four hours.
     */
    public void startCheckUpgradeTask(boolean isForceCheck) {
        long delayTime = 1L;
        long checkFrequence = 4 * 60 * 60L;

        // Only non-forced calls stop the earlier periodic chain, so at most one of those runs; a
        // forced one-shot check runs next to it. Calling onCompleted first only logs "check
        // complete".
        if (!isForceCheck && mCheckSub != null && !mCheckSub.isUnsubscribed()) {
            mCheckSub.onCompleted();
            mCheckSub.unsubscribe();
        }

        Subscriber<Long> sub = new Subscriber<Long>() {
            @Override
            public void onCompleted() {
                Log.i(TAG, "check complete");
            }

            @Override
            public void onError(Throwable throwable) {
                Log.w(TAG, "check encounter error");
                if (throwable != null) {
                    throwable.printStackTrace();
                }
            }

            @Override
            public void onNext(Long aLong) {
                Log.i(TAG, "start check app upgrade,current time:" + DateUtil.getRightTime());
                // Runs on an io thread, and checkAppUpgrade does network and database work
                // synchronously here. For scheduled checks, any event comes from the download step
                // started inside checkAppUpgrade, not from this method.
                UpgradeCheckBean b = checkAppUpgrade(isForceCheck);
                if (isForceCheck && b != null) {
                    EventBus.getDefault().post(new NewAppVersionEvent(b, NewAppVersionEvent.MANUAL));
                }
            }
        };
        // Only the periodic subscriber is kept, so a forced check never replaces it.
        if (!isForceCheck) {
            mCheckSub = sub;
        }

        (isForceCheck ? Observable.timer(delayTime, TimeUnit.SECONDS)
                : Observable.interval(delayTime, checkFrequence, TimeUnit.SECONDS))
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(sub);
    }

    /**
     * Compares dot-separated parts in order and treats missing parts as "0". The sign of the first
     * difference is returned. Examples: "1.10" vs "1.9" gives 10 > 9, so the result is positive;
     * "1.2" vs "1.2.0" gives 0; "1.2a" vs "1.10" falls back to String order, where "2a" sorts
     * after "10".
     */
    private static int compareVersion(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            String p = i < x.length ? x[i] : "0";
            String q = i < y.length ? y[i] : "0";
            // Numeric comparison is used only when both parts have 1 to 18 digits, which keeps
            // Long.parseLong within range; all other parts are compared lexicographically.
            int c = p.matches("\\d{1,18}") && q.matches("\\d{1,18}")
                    ? Long.compare(Long.parseLong(p), Long.parseLong(q)) : p.compareTo(q);
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    /**
     * Returns a bean only when the server reports code 0 and a strictly newer version, and no
     * recent cancel blocks it. Scheduled checks also need Wi-Fi. Every other path returns null.
     */
    private UpgradeCheckBean checkAppUpgrade(boolean isForceCheck) {
        UpgradeCheckBean b = null;
        if (!isForceCheck && !AkeyChatUtils.isWifiNetwork()) {
            Log.w(TAG, "other network type do not check");
        } else {
            // The stored record is read before the network call so that its cancel flag and
            // timestamp can be compared with the server's answer.
            UpgradeCheckBean localCheckBean = getLastUpgradeCheckBean();
            if (localCheckBean != null) {
                mLastCheckTime = localCheckBean.checkTimestamp;
            }
            String checkResult = queryUpgradeInfoFromServer();
            if (!TextUtils.isEmpty(checkResult)) {
                b = UpgradeCheckBean.jsonToUpgradeCheckBean(checkResult);
            }
            if (b == null) {
                Log.w(TAG, "b is empty");
                // The network-error toast is shown only for a manual check, and only when the XMPP
                // connection is not effective.
                if (isForceCheck && !XmppConnectionManager.getInstance().isEffective()) {
                    EventBusUtils.sendEvent(new ToastEvent(StringUtil.getStringFromResource(R.string.net_err_op_failed)));
                }
                b = null;
            } else if (b.mReturnCode != 0) {
                if (isForceCheck) {
                    EventBusUtils.sendEvent(new ToastEvent(StringUtil.getStringFromResource(R.string.is_latest_version)));
                }
                b = null;
            } else if (compareVersion(b.mVersion, getAppVersionCode()) > 0) {
                Log.i(TAG, "result > 0 server version:" + b.mVersion + ",local version:" + getAppVersionCode());
                if (!isForceCheck && localCheckBean != null && localCheckBean.isCancel
                        && localCheckBean.mVersion.equals(b.mVersion)) {
                    // Example: a version cancelled at time T is checked again at T+4h. The elapsed
                    // 14,400,000 ms is below 86,400,000, so null is returned; from T+24h the
                    // download goes ahead.
                    long currentTime = DateUtil.getRightTime();
                    // a cancelled version is not offered again within one day
                    if (currentTime - localCheckBean.checkTimestamp < 86400000L) {
                        Log.i(TAG, "last check time:" + localCheckBean.checkTimestamp + ",current time:" + currentTime);
                        b = null;
                        return b;
                    }
                }
                Log.i(TAG, "we get check info:" + b + ",local info:" + localCheckBean);
                // Scheduled checks download right away on the current io thread. Forced checks
                // only return the bean, which the caller posts as a MANUAL event.
                if (!isForceCheck) {
                    startDownloadApk(b, DateUtil.getRightTime());
                }
            } else {
                Log.w(TAG, "server version:" + b.mVersion + ",local version:" +
                        getAppVersionCode());
                b = null;
            }
        }
        return b;
    }

    /**
     * On the main thread, the download is moved to the io scheduler; on any other thread it runs
     * synchronously on the caller's thread. downloadKey is passed through to
     * FileUtil.downloadFile.
     */
    public void startDownloadApk(UpgradeCheckBean serverCheckBean, long downloadKey) {
        boolean isMainThread = Looper.getMainLooper().getThread() == Thread.currentThread();
        if (isMainThread) {
            // This OnSubscribe never calls onNext, so only onCompleted or onError reaches the
            // subscriber below.
            Observable.create(new Observable.OnSubscribe<Object>() {
                @Override
                public void call(Subscriber<? super Object> subscriber) {
                    startApkDownloadTask(serverCheckBean, downloadKey);
                    subscriber.onCompleted();
                }
            }).subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.io())
                    .subscribe(new Subscriber<Object>() {
                        @Override
                        public void onNext(Object o) {
                            Log.i(TAG, "download apk is over and subscriber is next");
                        }

                        @Override
                        public void onError(Throwable e) {
                            Log.w(TAG, "download apk is over and subscriber is error");
                            if (e != null) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onCompleted() {
                            Log.i(TAG, "download apk is over and subscriber is complete");
                        }
                    });
        } else {
            startApkDownloadTask(serverCheckBean, downloadKey);
        }
    }

    /**
     * The file lives in the global cache and is named after the version. A cached file with a
     * matching MD5 posts the event without downloading. A mismatched file is deleted and
     * downloaded again. After any download, the event is posted only if the new MD5 matches; on a
     * mismatch the result is just logged and the file stays.
     */
    private void startApkDownloadTask(UpgradeCheckBean serverCheckBean, long downloadKey) {
        String fileSavePath = getLocalApkFilePath(serverCheckBean.mVersion);
        if (FileUtil.checkPathValid(fileSavePath)) {
            File f = new File(fileSavePath);
            Log.w(TAG, "file had exist");
            String localMd5 = MD5.calculateMD5(f);
            if (!localMd5.equals(serverCheckBean.mMd5)) {
                f.delete();
                FileUtil.downloadFile(serverCheckBean.mDownloadUrl,
                        1200000, fileSavePath, downloadKey);
                Log.i(TAG, "file exist,delete it and download it over,local-md5:" + localMd5 + ",server-md5:" + serverCheckBean.mMd5);
                // The file is checked again after the download, because the download may leave
                // nothing at the path.
                if (FileUtil.checkPathValid(fileSavePath)) {
                    f = new File(fileSavePath);
                    localMd5 = MD5.calculateMD5(f);
                    if (!localMd5.equals(serverCheckBean.mMd5)) {
                        Log.w(TAG, "file may modified by other party,local md5:" + localMd5 + ",server md5:" + serverCheckBean.mMd5);
                    } else {
                        Log.i(TAG, "file is correct,upgrade after download");
                        EventBus.getDefault().post(new NewAppVersionEvent(serverCheckBean));
                    }
                }
            } else {//文件是正确的，直接升级
                Log.i(TAG, "file is correct, do not need download upgrade it directly");
                EventBus.getDefault().post(new NewAppVersionEvent(serverCheckBean));
            }
        } else {
            Log.i(TAG, "file doesn't exist,so start download it");
            FileUtil.downloadFile(serverCheckBean.mDownloadUrl,
                    1200000, fileSavePath, downloadKey);
            Log.i(TAG, "file doesn't exist,download it over");
            File f = new File(fileSavePath);
            if (f != null && f.exists()) {
                String localMd5 = MD5.calculateMD5(f);
                if (!localMd5.equals(serverCheckBean.mMd5)) {
                    Log.w(TAG, "file may modified by other party,local md5:" + localMd5 + ",server md5:" + serverCheckBean.mMd5);
                } else {
                    Log.i(TAG, "file is correct,upgrade after download");
                    EventBus.getDefault().post(new NewAppVersionEvent(serverCheckBean));
                }
            }
        }
    }

    private String queryUpgradeInfoFromServer() {
        StringBuilder queryBuilder = new StringBuilder();

        queryBuilder.append("https://");
        queryBuilder.append(AppConfigManager.getInstance().getServer().getAppSrvHost());
        queryBuilder.append(":");
        queryBuilder.append(AppConfigManager.getInstance().getServer().getAppSrvPort());
        queryBuilder.append("/app/firmware/upgrade");

        queryBuilder.append("?");
        queryBuilder.append("device_type=");
        queryBuilder.append("Android");
        queryBuilder.append("&");
        queryBuilder.append("module=" + getChannel());
        queryBuilder.append("&");
        queryBuilder.append("current_version=" + getAppVersionCode());
        Log.i(TAG, "before query,url:" + queryBuilder.toString());
        byte[] resultBytes =
                HttpURLTools.getBytesFromHttpsUrl(queryBuilder.toString(),
                        5000);
        String result = null;
        if (resultBytes != null) {
            // The bytes are decoded with the platform default charset.
            result = new String(resultBytes);
            Log.i(TAG, "get normal upgrade check result:" + result);
        } else {
            Log.w(TAG, "get null result bytes:" + resultBytes);
        }
        return result;
    }

    /**
     * The channel is cached once it is non-empty; while it is empty, it is read again from
     * AsimApplication on every call.
     */
    private String getChannel() {
        if (TextUtils.isEmpty(mAppChannel)) {
            mAppChannel = AsimApplication.getChannel();
        }
        return mAppChannel;
    }

    /**
     * Cached after the first non-null value; because the cache is checked for null, not emptiness,
     * an empty string is kept as it is.
     */
    private String getAppVersionCode() {
        if (mAppVersionCode == null) {
            mAppVersionCode = AppConfigManager.getInstance().getVersion();
        }
        return mAppVersionCode;
    }

    /**
     * Reads the single "check_upgrade" row from simple_data and parses its JSON value. The stored
     * JSON has no "result_code", so the returned bean keeps mReturnCode -1. checkAppUpgrade only
     * uses its checkTimestamp, isCancel and mVersion. Returns null when there is no row or no
     * value.
     */
    public UpgradeCheckBean getLastUpgradeCheckBean() {
        UpgradeCheckBean data = getDBHelper().queryForObject(new DataBaseHelper.RowMapper<UpgradeCheckBean>() {
            @Override
            public UpgradeCheckBean mapRow(Cursor cursor, int i) {
                String data = cursor.getString(cursor.getColumnIndex("value"));
                UpgradeCheckBean bean = null;
                if (data != null) {
                    bean = UpgradeCheckBean.jsonToUpgradeCheckBean(data);
                } else {
                    Log.w(TAG, "nothing data check time");
                }
                return bean;
            }
        }, "SELECT * FROM simple_data WHERE key=?", new String[]{"check_upgrade"});
        if (data == null) {
            Log.w(TAG, "data is null");
        }
        return data;
    }

    /**
     * Example: version "2.3.1" gives "<cache>2.3.1.apk". File.getName keeps only the last path
     * segment, so "a/b" gives "b.apk", and a null version gives "null.apk" through string
     * concatenation.
     */
    public String getLocalApkFilePath(String versionCode) {
        return FileUtil.getGlobalCachePath() + toFileName(versionCode) + ".apk";
    }

    private static String toFileName(String name) {
        return name == null ? null : new File(name).getName();
    }

    /**
     * Emits the bean on an io thread, then asks the system to open the cached APK, and after that
     * saves the bean as the stored record.
     */
    public void ensureUpgrade(UpgradeCheckBean upgradeCheckBean) {
        Observable.create(new Observable.OnSubscribe<Object>() {
            @Override
            public void call(Subscriber<? super Object> subscriber) {
                subscriber.onNext(upgradeCheckBean);
                subscriber.onCompleted();
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(new Subscriber<Object>() {
                    @Override
                    public void onCompleted() {
                        Log.i(TAG, "ensure  upgrade complete");
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        if (throwable != null) {
                            throwable.printStackTrace();
                        }
                        Log.w(TAG, "ensure upgrade on error");
                    }

                    @Override
                    public void onNext(Object obj) {
                        Uri uri = Uri.parse("file://" + getLocalApkFilePath(upgradeCheckBean.mVersion));
                        String type = "application/vnd.android.package-archive";
                        Intent intent = new Intent();
                        // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from
                        // the application context, which is not an Activity.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setAction(Intent.ACTION_VIEW);
                        Log.i(TAG, "openFile Type:" + type);
                        intent.setDataAndType(uri, type);
                        ApplicationContext.get().startActivity(intent);
                        updateCheckInfoIntoDB(upgradeCheckBean);
                    }
                });
    }

    /**
     * Deletes the cached APK for this version, then saves the bean. The one-day suppression in
     * checkAppUpgrade applies only if the saved bean has isCancel set to true, and this method
     * does not set it.
     */
    public void cancelUpgrade(UpgradeCheckBean upgradeCheckBean) {
        Observable.create(new Observable.OnSubscribe<Object>() {
            @Override
            public void call(Subscriber<? super Object> subscriber) {
                subscriber.onNext(upgradeCheckBean);
                subscriber.onCompleted();
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(new Subscriber<Object>() {
                    @Override
                    public void onCompleted() {
                        Log.i(TAG, "ensure cancel upgrade");
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        if (throwable != null) {
                            throwable.printStackTrace();
                        }
                        Log.w(TAG, "cancel upgrade on error");
                    }

                    @Override
                    public void onNext(Object obj) {
                        String localPath = getLocalApkFilePath(upgradeCheckBean.mVersion);
                        FileUtil.deleteFile(localPath);
                        updateCheckInfoIntoDB(upgradeCheckBean);
                    }
                });
    }

    /**
     * The row's key is always "check_upgrade", and its value is the bean serialised by
     * upgradeCheckBeanToJson.
     */
    private ContentValues getContentValuesByUpgradeCheckBean(UpgradeCheckBean upgradeCheckBean) {
        ContentValues values = new ContentValues();
        values.put("key", "check_upgrade");
        values.put("value", UpgradeCheckBean.upgradeCheckBeanToJson(upgradeCheckBean).toJSONString());
        return values;
    }

    /**
     * Updates the row when one with key "check_upgrade" exists and inserts it otherwise, so
     * repeated saves overwrite the same row.
     */
    public void updateCheckInfoIntoDB(UpgradeCheckBean upgradeCheckBean) {
        if (getDBHelper().isExistsByField("simple_data",
                "key", "check_upgrade")) {
            getDBHelper().update("simple_data",
                    getContentValuesByUpgradeCheckBean(upgradeCheckBean),
                    "key=?", new String[]{"check_upgrade"});
        } else {
            getDBHelper().insert("simple_data",
                    getContentValuesByUpgradeCheckBean(upgradeCheckBean));
        }
    }

    /**
     * Used both for server replies and for the stored record. Both paths share the same key names,
     * so a stored record read back through jsonToUpgradeCheckBean restores the same fields.
     */
    public static class UpgradeCheckBean {
        private static String TAG = UpgradeManager.class.getSimpleName() + ".UpgradeCheckBean";
        private static String CHECK_TIME_KEY = "checkTime";
        private static String DOWNLOAD_URL_KEY = "firmware_url";
        private static String VERSION_KEY = "version";
        private static String MOUDLE_KEY = "moudle";
        private static String MD5_KEY = "md5";
        private static String IS_CANCEL_KEY = "is_cancel";

        public long checkTimestamp;
        public String mVersion;
        public String mDownloadUrl;
        public String mModle;
        public String mMd5;
        public String mDescription;
        public boolean isCancel = false;
        public int mReturnCode = -1;

        /**
         * Returns null for empty or unparseable text. If "result_code" is present and non-zero, it
         * returns a bean with only mReturnCode set. Example:
         * {"result_code":0,"info":{"version":"2.1","md5":"…"}} gives mReturnCode 0, mVersion
         * "2.1", and checkTimestamp set to the current time, because there is no "checkTime" key.
         */
        public static UpgradeCheckBean jsonToUpgradeCheckBean(String json) {
            UpgradeCheckBean info;
            if (TextUtils.isEmpty(json)) {
                Log.w(TAG, "your json is null get null bean");
                info = null;
            } else {
                JSONObject obj = null;
                try {
                    obj = JSONObject.parseObject(json);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (obj == null) {
                    Log.w(TAG, "your json can not be parsed get null bean");
                    return null;
                }
                info = new UpgradeCheckBean();
                // When the key is absent, mReturnCode stays -1. A stored record therefore parses
                // fully but still reads as non-zero.
                if (obj.containsKey("result_code")) {
                    int returnCode = obj.getIntValue("result_code");
                    info.mReturnCode = returnCode;
                    if (returnCode != 0) {
                        Log.w(TAG, "result code is not 0,return ");
                        return info;
                    }
                }
                // "checkTime" is read from the top level before the code descends into "info".
                // Server replies usually get the current time, while stored records keep their
                // saved time.
                if (obj.containsKey(CHECK_TIME_KEY)) {
                    info.checkTimestamp = obj.getLong(CHECK_TIME_KEY);
                } else {
                    info.checkTimestamp = DateUtil.getRightTime();
                }

                // Server replies nest the fields under "info", while stored records keep them
                // flat; reading from whichever object is found lets one parser handle both.
                if (obj.containsKey("info")) {
                    obj = obj.getJSONObject("info");
                }
                info.mDownloadUrl = obj.getString(DOWNLOAD_URL_KEY);
                info.mVersion = obj.getString(VERSION_KEY);
                info.mModle = obj.getString(MOUDLE_KEY);
                info.mMd5 = obj.getString(MD5_KEY);

                // isCancel stays false unless the key is present, which happens only in stored
                // records.
                if (obj.containsKey(IS_CANCEL_KEY)) {
                    info.isCancel = obj.getBooleanValue(IS_CANCEL_KEY);
                }
            }
            return info;
        }

        /**
         * Writes the fields that jsonToUpgradeCheckBean reads back, but not mReturnCode or
         * mDescription. A null bean gives null.
         */
        public static JSONObject upgradeCheckBeanToJson(UpgradeCheckBean bean) {
            JSONObject obj;
            if (bean == null) {
                Log.w(TAG, "your bean is null get null obj");
                obj = null;
            } else {
                obj = new JSONObject();
                obj.put(CHECK_TIME_KEY, bean.checkTimestamp);
                obj.put(DOWNLOAD_URL_KEY, bean.mDownloadUrl);
                obj.put(VERSION_KEY, bean.mVersion);
                obj.put(MOUDLE_KEY, bean.mModle);
                obj.put(MD5_KEY, bean.mMd5);
                obj.put(IS_CANCEL_KEY, bean.isCancel);
            }
            return obj;
        }

        /**
         * Leaves out isCancel, mReturnCode and mDescription.
         */
        @Override
        public String toString() {
            return "UpgradeCheckBean{" +
                    "checkTimestamp=" + checkTimestamp +
                    ", mDownloadUrl='" + mDownloadUrl + '\'' +
                    ", mVersion='" + mVersion + '\'' +
                    ", mModle='" + mModle + '\'' +
                    ", mMd5='" + mMd5 + '\'' +
                    '}';
        }
    }
}
