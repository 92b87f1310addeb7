/*
 * Keeps the app's login, server, privacy, security-lock and enterprise settings in one lazily
 * created singleton, backed by several SharedPreferences files and by MyPrivateInfoManager. The
 * constructor loads login data from preferences, then init builds the privacy, enterprise and
 * security objects with isInit=true, so only the security passcode is read; the no-argument
 * loadPrivacyConfig and loadSecurityConfig must run later to fill the switches. Server addresses
 * come from resolvServerSync or resolvServerAsync, which take the enterprise branch unless
 * getAppType returns 1 and otherwise try a debug file and then two discovery URLs. Lock-mode
 * changes go through uploadLockSwitch, which saves or restores local values depending on the
 * upload result. Many accessors are synchronized on the instance so reads and writes of the shared
 * config objects do not interleave.
 */
package com.view.asim.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.view.asim.R;
import com.view.asim.comm.ApplicationContext;
import com.view.asim.comm.Constant;
import com.view.asim.dbg.Log;
import com.view.asim.event.RefreshLock;
import com.view.asim.model.EnterpriseConfig;
import com.view.asim.model.EnterpriseInfo;
import com.view.asim.model.LoginConfig;
import com.view.asim.model.PrivacyConfig;
import com.view.asim.model.SecurityConfig;
import com.view.asim.model.Server;
import com.view.asim.utils.DateUtil;
import com.view.asim.utils.FileUtil;
import com.view.asim.utils.HttpURLTools;
import com.view.asim.utils.ImageUtil;
import com.view.asim.utils.SntpClient;
import com.view.asim.utils.StringUtil;
import com.view.asim.worker.CommonResultListener;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.Header;

public class AppConfigManager {
	private static final String TAG = "AppConfigManager";
    /**
     * Read by loadSecurityConfig(false): while this is false, the stored auto-scan switch is
     * overridden to false.
     */
    private boolean isSupportABKey = false;
    private boolean isScanning = false;
    private boolean isstopdownloadover = false;
    private boolean isSignUp = false;
	private int imgNumber = 0;
	/**
	 * Countdown set through setmDelayPing and lowered one step per reducemDelayPing call.
	 */
	private long mDelayPing = 0;
    private String passcode;
    ExecutorService service = Executors.newSingleThreadExecutor();
	
	private LoginConfig mLoginCfg;
	private SecurityConfig mSecurityCfg;
	private PrivacyConfig mPrivacyCfg;
	private EnterpriseConfig mEnterpriseCfg;

	public LoginConfig getmLoginCfg(){
		return mLoginCfg;
	}
	
	public EnterpriseConfig getmEnterpriseCfg() {
		return mEnterpriseCfg;
	}
	private Context mCntx;
	private SharedPreferences mImPref;
	private SharedPreferences mSipPref;
	private SharedPreferences mAppSrvPref;
	private SharedPreferences mEnterprisePref;
	private SharedPreferences mRecvMessagePref;
    private SharedPreferences mSearchAsimIdPref;

    /**
     * Decrements and reports true while the counter is positive; after setmDelayPing(5), five
     * calls return true and the sixth returns false without changing the value.
     */
    public boolean reducemDelayPing() {
        if(mDelayPing > 0) {
            mDelayPing--;
            return true;
        }
        return false;
    }

    /**
     * Any value of 3 or less, including zero and negatives, becomes 10, so setmDelayPing(2) gives
     * ten steps while setmDelayPing(4) gives four.
     */
    public void setmDelayPing(long mDelayPing) {
        if(mDelayPing <= 3) {
            this.mDelayPing = 10;
        } else {
            this.mDelayPing = mDelayPing;
        }
    }

    public boolean isSignUp() {
        return isSignUp;
    }

    public void setSignUp(boolean isSignUp) {
        this.isSignUp = isSignUp;
    }

    /**
     * Runs once, from Loader; every preference file is opened before the load calls because those
     * loads read from them.
     */
    private AppConfigManager() {
		Log.w(TAG, "AppConfigManager is initialized");
		mCntx = ApplicationContext.get();
		mImPref = mCntx.getSharedPreferences("asim_im_settings_pref", Context.MODE_PRIVATE);
		mSipPref = mCntx.getSharedPreferences("asim_sip_settings_pref", Context.MODE_PRIVATE);
		mAppSrvPref = mCntx.getSharedPreferences("asim_app_srv_settings_pref", Context.MODE_PRIVATE);
		mEnterprisePref = mCntx.getSharedPreferences("enterprise_pref", Context.MODE_PRIVATE);
		mRecvMessagePref = mCntx.getSharedPreferences("asim_recv_setting_pref", Context.MODE_PRIVATE);
        mSearchAsimIdPref = mCntx.getSharedPreferences("asim_recv_asimid_pref", Context.MODE_PRIVATE);
		
		loadLoginConfig();
		init();
	}
	
	public String getPasscode() {
		return passcode;
	}

	public void setPasscode(String passcode) {
		this.passcode = passcode;
	}

	public int getImgNumber() {
		return imgNumber;
	}

	public void setImgNumber(int imgNumber) {
		this.imgNumber = imgNumber;
	}

	/**
	 * Holder class: it is initialized on the first getInstance call, and JVM class initialization
	 * guarantees a single instance without explicit locking.
	 */
	private static class Loader {
		static AppConfigManager INSTANCE = new AppConfigManager();
	}
	
	public static AppConfigManager getInstance() {
		return Loader.INSTANCE;
	}
	
	/**
	 * With isInit=true the privacy object keeps PrivacyConfig's defaults and the security object
	 * gets only its passcode; the enterprise list, by contrast, is fully loaded.
	 */
	public synchronized void init(){
		loadPrivacyConfig(true);
		loadEnterpriseConfig();
		loadSecurityConfig(true);
	}
	
	/**
	 * Runs only for non-standard app types and only while the contacts-complete flag is false; it
	 * wipes the SIP, app-server, receive and search preference files but leaves mImPref and the
	 * in-memory mLoginCfg untouched.
	 */
	public synchronized void clearServerConfig() {
		if (AppConfigManager.getAppType() != 1) {
			// current is not the standard version
			if(isContactersComplete() == false) {
				Log.e(TAG, "enterprise version clear app server address.");
				mAppSrvPref.edit().clear().commit();
				mSipPref.edit().clear().commit();
				mRecvMessagePref.edit().clear().commit();
                mSearchAsimIdPref.edit().clear().commit();
			}
		}
	}
	
	/**
	 * Repeats the app-type check and delegates, so it clears exactly what clearServerConfig
	 * clears; the login entries in mImPref stay.
	 */
	public synchronized void clearServerConfigAndLoginConfig(){
		if (AppConfigManager.getAppType() != 1) {
			// current is not std version
			clearServerConfig();
		}
	}
	
	/**
	 * Each value is committed separately; server fields are written only when a Server is set. The
	 * uuid is saved here, which lets the next loadLoginConfig reuse it instead of computing a new
	 * one.
	 */
	public synchronized void saveLoginConfig() {
		if (mLoginCfg.getServer() != null) {
			mImPref.edit().putString("xmpp_host", mLoginCfg.getServer().getXmppHost()).commit();
			mImPref.edit().putInt("xmpp_port", mLoginCfg.getServer().getXmppPort()).commit();
			mImPref.edit().putString("xmpp_service_name", mLoginCfg.getServer().getXmppServiceName()).commit();

			mSipPref.edit().putString("sip_host", mLoginCfg.getServer().getSipHost()).commit();
			mSipPref.edit().putInt("sip_port", mLoginCfg.getServer().getSipPort()).commit();
			mSipPref.edit().putString("stun_host", mLoginCfg.getServer().getStunHost()).commit();
			mSipPref.edit().putString("sip_domain", mLoginCfg.getServer().getSipDomain()).commit();
			
			mAppSrvPref.edit().putInt("app_srv_port", mLoginCfg.getServer().getAppSrvPort()).commit();
			mAppSrvPref.edit().putString("app_srv_host", mLoginCfg.getServer().getAppSrvHost()).commit();			
		}

		mImPref.edit().putString("username", mLoginCfg.getUsername()).commit();
		mImPref.edit().putString("countrycode", mLoginCfg.getCountryCode()).commit();
		mImPref.edit().putString("countryname", mLoginCfg.getCountryName()).commit();
		mImPref.edit().putString("password", mLoginCfg.getPassword()).commit();
		mImPref.edit().putBoolean("is_online", mLoginCfg.isOnline()).commit();
		mImPref.edit().putString("data_root_path", mLoginCfg.getRootPath()).commit();
		mImPref.edit().putString("asim_app_uuid", mLoginCfg.getUuid()).commit();
	}

	/**
	 * The listener receives the outcome of the upload; uploadLockSwitch uses it to decide whether
	 * to save or reload.
	 */
	public synchronized void uploadSecurityConfig(CommonResultListener listener, String actionModeKey) {
		mSecurityCfg.uploadConfig(listener, actionModeKey);
	}
	
	/**
	 * The passcode goes to mImPref, while the remaining switches, lock mode and pattern code go to
	 * MyPrivateInfoManager, which is where loadSecurityConfig(false) and loadAppLockConfig read
	 * them back.
	 */
	public synchronized void saveSecurityConfig() {
		mImPref.edit().putString("security_cfg_sec_mode_passcode", mSecurityCfg.getSecModePasscode()).commit();
		mImPref.edit();
		MyPrivateInfoManager.getInstance().setPrivacySwitch(mSecurityCfg.isSecModeSwitchHide(), "secModeSwitchHidden");
		MyPrivateInfoManager.getInstance().setPrivacySwitch(mSecurityCfg.isAutoClose(), "securityModeAutoClose");
		MyPrivateInfoManager.getInstance().setPrivacySwitch(mSecurityCfg.isScanABKey(), "autoScanABKey");
		MyPrivateInfoManager.getInstance().setLockMode(mSecurityCfg.getLockMode());
		MyPrivateInfoManager.getInstance().setPatternUnlockCode(mSecurityCfg.getPatternUnlockCode());

        Log.i(TAG, "getUsername() is " + getUsername());
		
	}
	
	/**
	 * Builds a fresh LoginConfig on every call. Missing string keys become null and missing ports
	 * become -1, and the server is marked not effective with an https scheme until a resolver
	 * replaces it.
	 */
	public synchronized void loadLoginConfig() {
		mLoginCfg = new LoginConfig();

		Server srv = new Server();
		srv.setXmppHost(mImPref.getString("xmpp_host", null));
		srv.setXmppPort(mImPref.getInt("xmpp_port", -1));
		srv.setXmppServiceName(mImPref.getString("xmpp_service_name", null));

		srv.setSipHost(mSipPref.getString("sip_host", null));
		srv.setSipPort(mSipPref.getInt("sip_port", -1));
		srv.setSipDomain(mSipPref.getString("sip_domain", null));
		srv.setStunHost(mSipPref.getString("stun_host", null));
		
		srv.setAppSrvHost(mAppSrvPref.getString("app_srv_host", null));
		srv.setAppSrvPort(mAppSrvPref.getInt("app_srv_port", -1));
		srv.setSvrUrltype("https://");//default to https
		srv.setEffective(false);
		
		mLoginCfg.setServer(srv);

		mLoginCfg.setUsername(mImPref.getString("username", null));
		// When nothing was saved, the country code defaults to "86" and the name to the localized
		// china_name string.
		mLoginCfg.setCountryCode(mImPref.getString("countrycode", "86"));
		mLoginCfg.setCountryName(mImPref.getString("countryname", mCntx.getString(R.string.china_name)));
		mLoginCfg.setPassword(mImPref.getString("password", null));
		mLoginCfg.setRootPath(mImPref.getString("data_root_path", null));
		// A saved uuid wins. Otherwise getUUID supplies one, and it is only persisted once
		// saveLoginConfig runs, so if getUUID falls back to a random value, each load before that
		// gets a different id.
		mLoginCfg.setUuid(mImPref.getString("asim_app_uuid", getUUID().toString()));
		mLoginCfg.setDbisInit(mImPref.getBoolean("db_is_init",false));
		mLoginCfg.setCollect_log(mImPref.getString("collect_log",null));
		mLoginCfg.setReSendCollectLogNotice(mImPref.getString("resend_collect_log_notice",null));
		// Both completion flags are reset on every load and are never read from preferences, so
		// sync code must set them again after each load.
		mLoginCfg.setComplete(false);
		mLoginCfg.setContactersComplete(false);
	}
	
	/**
	 * Replaces the privacy object. When isInit is false, eight switches are read by key from
	 * MyPrivateInfoManager. The setters below change only this in-memory object.
	 */
	public synchronized void loadPrivacyConfig(boolean isInit) {
		mPrivacyCfg = null;
		mPrivacyCfg = new PrivacyConfig();

		if(!isInit) {
			mPrivacyCfg.setDestroyReceipts(MyPrivateInfoManager.getInstance().getPrivacySwitch("sendDestroyReceipts"));
			mPrivacyCfg.setRecvAndReadReceipts(MyPrivateInfoManager.getInstance().getPrivacySwitch("sendRecvReadReceipts"));
			mPrivacyCfg.setShowReceipts(MyPrivateInfoManager.getInstance().getPrivacySwitch("showReceiptsLabel"));
			mPrivacyCfg.setMessageNoticeVoice(MyPrivateInfoManager.getInstance().getPrivacySwitch("pushsoundswitch"));
			mPrivacyCfg.setSearchAsimIds(MyPrivateInfoManager.getInstance().getPrivacySwitch("akeyidsearch"));
			mPrivacyCfg.setSearchPhoneNums(MyPrivateInfoManager.getInstance().getPrivacySwitch("phonesearch"));
			mPrivacyCfg.setPublicSwitch(MyPrivateInfoManager.getInstance().getPrivacySwitch("public_switch"));
			mPrivacyCfg.setTouchId(MyPrivateInfoManager.getInstance().getPrivacySwitch("touch_id"));

			Log.i(TAG, "privacy cfg:" + mPrivacyCfg.toString());
		}


		
		
	}

	/**
	 * Not synchronized. Every entry of enterprise_pref is read as a key-to-string map, matching
	 * the JSON strings that saveEnterpriseConfig writes, and EnterpriseConfig parses them.
	 */
	public void loadEnterpriseConfig(){
		mEnterpriseCfg = new EnterpriseConfig();

		@SuppressWarnings("unchecked")
		Map<String, String> enterprises = (Map<String, String>) mEnterprisePref.getAll();

        mEnterpriseCfg.loadEnterprise(enterprises);

	}

	/**
	 * Order matters: server preferences are cleared first (when clearServerConfig's conditions
	 * hold), then the enterprise is added, made current and the whole map is written back.
	 */
	public void chooseOneEnterprise(EnterpriseInfo info) {
		clearServerConfigAndLoginConfig();
		mEnterpriseCfg.addOneEnterpriseInfo(info);
		mEnterpriseCfg.setCurrentEnterprise(info);
		
		saveEnterpriseConfig();
		
	}

	
	public void saveEnterpriseConfig() {
		if(mEnterpriseCfg == null) {
			Log.w(TAG,"enterprise config is null cancel enterprise");
			return;
		}

		ConcurrentHashMap<String, EnterpriseInfo> enterprises = mEnterpriseCfg.getmEnterpriseMap();
		if (enterprises == null) {
			Log.w(TAG, "enterprises is null cancel enterprise");
			return;
		}
		
		Iterator<String> it = enterprises.keySet().iterator();
		
		// One editor clears the file and re-puts every remaining entry, then commits once. Entries
		// with empty keys or null values are dropped, and the current-enterprise choice itself is
		// not written here.
		SharedPreferences.Editor editor = mEnterprisePref.edit();
		editor.clear();
		while(it != null && it.hasNext()) {
			
			String key = it.next();
			EnterpriseInfo value = enterprises.get(key);
			if(StringUtil.isEmptyString(key) || null == value) {
				continue;
			}
			String json = value.toJsonString();
			editor.putString(key, json);
		}
		
		editor.commit();

	}
	
	public void loadPrivacyConfig() {
		loadPrivacyConfig(false);
	}

	/**
	 * When isInit is true, only the passcode is read. When it is false, the hide, auto-close and
	 * auto-scan switches plus the lock settings are pulled from MyPrivateInfoManager as well.
	 */
	public synchronized void loadSecurityConfig(boolean isInit) {
		mSecurityCfg = null;
		mSecurityCfg = new SecurityConfig();

		mSecurityCfg.setSecModePasscode(mImPref.getString("security_cfg_sec_mode_passcode", null));
		
		if(!isInit){
			mSecurityCfg.setSecModePasscode(mImPref.getString("security_cfg_sec_mode_passcode", null));
			boolean isHide = MyPrivateInfoManager.getInstance().getPrivacySwitch("secModeSwitchHidden");
			mSecurityCfg.setSecModeSwitchHide(isHide);
			boolean isAutoClose = MyPrivateInfoManager.getInstance().getPrivacySwitch("securityModeAutoClose");
			mSecurityCfg.setAutoClose(isAutoClose);
			boolean isAutoScan = MyPrivateInfoManager.getInstance().getPrivacySwitch("autoScanABKey");
			// Auto-scan is forced off unless setSupportABKey(true) was called before this reload.
			if(!AppConfigManager.getInstance().isSupportABKey()){
				isAutoScan = false;
			}
			mSecurityCfg.setScanABKey(isAutoScan);
			
			loadAppLockConfig();
		}
		Log.i(TAG, "mSecurityCfg cfg:" + mSecurityCfg.toString());
		
	}
	
	public void loadSecurityConfig() {
		loadSecurityConfig(false);
	}

	/**
	 * Requires mSecurityCfg to exist already; it is called from loadSecurityConfig(false) after
	 * that object is rebuilt.
	 */
	public synchronized void loadAppLockConfig(){
		int lockMode = MyPrivateInfoManager.getInstance().getLockMode();
		mSecurityCfg.setLockMode(lockMode);
		
		String patternUnlockCode = MyPrivateInfoManager.getInstance().getPatternUnlockCode();
		mSecurityCfg.setPatternUnlockCode(patternUnlockCode);
	}
	
	/**
	 * The completion flags live only in memory, unlike the db-init flag below, which is committed
	 * at once.
	 */
	public synchronized void saveIsComplete(boolean iscomplete){
		mLoginCfg.setComplete(iscomplete);
	}
	
	public synchronized boolean isComplete(){
		return mLoginCfg.isComplete();
	}
	
	public synchronized void saveisContactersComplete(boolean iscomplete){
		mLoginCfg.setContactersComplete(iscomplete);
	}
	
	public synchronized boolean isContactersComplete(){
		return mLoginCfg.isContactersComplete();
	}
	
	/**
	 * Committed immediately under db_is_init, which loadLoginConfig reads back on the next load.
	 */
	public synchronized void saveDbisInit(boolean isInit){
		mLoginCfg.setDbisInit(isInit);
		mImPref.edit().putBoolean("db_is_init", mLoginCfg.isDbisInit()).commit();
	}
	
	public synchronized boolean isDbisInit(){
		return mLoginCfg.isDbisInit();
	}
	
	public synchronized void saveCollect_log(String collect_log){
		mLoginCfg.setCollect_log(collect_log);
		mImPref.edit().putString("collect_log",mLoginCfg.getCollect_log()).commit();
	}
	
	public synchronized String getCollect_log(){
		return mLoginCfg.getCollect_log();
	}

	public synchronized void saveReSendCollectLogNotice(String resendnotice){
		mLoginCfg.setReSendCollectLogNotice(resendnotice);
		mImPref.edit().putString("resend_collect_log_notice",resendnotice).commit();
	}
	
	public synchronized String getReSendCollectLogNotice(){
		return mLoginCfg.getReSendCollectLogNotice();
	}
	
	public synchronized String getUsername() {
		return mLoginCfg.getUsername();
	}
	
	public synchronized String getCountryCode(){
		return mLoginCfg.getCountryCode();
	}
	
	public synchronized String getCountryName(){
		return mLoginCfg.getCountryName();
	}
	
	public synchronized String getPassword() {
		return mLoginCfg.getPassword();
	}
	
	public synchronized boolean isOnline() {
		return mLoginCfg.isOnline();
	}
	
	/**
	 * Online state and the setters below change only mLoginCfg; they reach preferences only when
	 * saveLoginConfig runs.
	 */
	public synchronized void setOnline(boolean isOnline) {
		mLoginCfg.setOnline(isOnline);
	}
	
	public synchronized String getRootPath() {
		return mLoginCfg.getRootPath();
	}

	public synchronized Server getServer() {
		return mLoginCfg.getServer();
	}
	
	/**
	 * Joins the manufacturer, device and uuid with dots; for example, maker M, device d and uuid u
	 * give "M.d.u".
	 */
	public synchronized String getResource(){
		String resourcePrefix = Build.MANUFACTURER + "." + Build.DEVICE;
		return resourcePrefix + "." + mLoginCfg.getUuid();
	}
	
	public synchronized String getDeviceID(){
		return mLoginCfg.getUuid();
	}
	
	public synchronized void setUsername(String name) {
		mLoginCfg.setUsername(name);
	}

	public synchronized void setCountryCode(String countrycode) {
		mLoginCfg.setCountryCode(countrycode);
	}

	public synchronized void setCountryName(String countryname) {
		mLoginCfg.setCountryName(countryname);
	}

	public synchronized void setPassword(String pwd) {
		mLoginCfg.setPassword(pwd);
	}

	public synchronized void setRootPath(String path) {
		mLoginCfg.setRootPath(path);
	}
	
	/**
	 * Privacy setters change only the in-memory PrivacyConfig; none of the shown code persists
	 * them.
	 */
	public synchronized void setPrivacyShowSwitch(boolean showReceipts){
		mPrivacyCfg.setShowReceipts(showReceipts);
	}

	public synchronized void setPrivacySearchAsimId(boolean searchAsimId){
		mPrivacyCfg.setSearchAsimIds(searchAsimId);
	}

    public synchronized void setPrivacyMessageNoticeVoice(boolean messageNoticeVoice){
        mPrivacyCfg.setMessageNoticeVoice(messageNoticeVoice);
    }

	public synchronized void setPrivacySearchPhoneNum(boolean searchPhoneNum){
		mPrivacyCfg.setSearchPhoneNums(searchPhoneNum);
	}



	public synchronized void setPrivacyDestroySwitch(boolean destroyReceipts){
		mPrivacyCfg.setDestroyReceipts(destroyReceipts);
	}

	public synchronized void setPrivacyRecvAndReadSwitch(boolean RecvAndReadReceipts){
		mPrivacyCfg.setRecvAndReadReceipts(RecvAndReadReceipts);
	}

	public synchronized boolean getPrivacyDestroySwitch(){
		return mPrivacyCfg.isDestroyReceipts();
	}

	public synchronized boolean getPrivacyRecvAndReadSwitch(){
		return mPrivacyCfg.isRecvAndReadReceipts();
	}

    public synchronized boolean getPrivacyMessageNoticeVoiceSwitch(){
        return  mPrivacyCfg.isMessageNoticeVoice();
    }

	public synchronized boolean getPublicSwitch(){
		return mPrivacyCfg.isPublicSwitch();
	}

    public synchronized boolean getTouchId(){
        return mPrivacyCfg.isTouchId();
    }

	public synchronized void setTouchId(boolean s){
		mPrivacyCfg.setTouchId(s);
	}

	public synchronized void setPublicSwitch(boolean s){
		mPrivacyCfg.setPublicSwitch(s);
	}

	public synchronized boolean getPrivacyShowSwitch(){
		return mPrivacyCfg.isShowReceipts();
	}

	/**
	 * loadPrivacyConfig never sets this flag, so it keeps PrivacyConfig's default.
	 */
	public synchronized boolean getPhoneShowSwitch(){
		return mPrivacyCfg.isShowPhoneNums();
	}

	public synchronized boolean getSearchAsimId(){
		return mPrivacyCfg.isSearchAsimIds();
	}

	public synchronized boolean getSearchPhoneNum(){
		return mPrivacyCfg.isSearchPhoneNums();
	}

	/**
	 * Produces a name-based UUID from the ANDROID_ID bytes, so the same ID yields the same UUID
	 * each time. If the ID is null or equals the excluded constant, the telephony device id is
	 * used instead; if that is also null, the random UUID is returned.
	 */
	private UUID getUUID() {
		// unique id for this device
		UUID uuid = UUID.randomUUID();
		String androidId = Settings.Secure.getString(mCntx.getContentResolver(), Settings.Secure.ANDROID_ID);
		try {
			// UTF-8 is always supported, so the catch below only rethrows in a case that cannot
			// arise in practice.
			if (androidId != null && !"9774d56d682e549c".equals(androidId)) {
				uuid = UUID.nameUUIDFromBytes(androidId.getBytes("UTF-8"));
			} else {
				final String deviceId = ((TelephonyManager) mCntx.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
				if (deviceId != null) {
					uuid = UUID.nameUUIDFromBytes(deviceId.getBytes("UTF-8"));
				}
			}
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
		return uuid;
	}
	
	/**
	 * Tests the FLAG_DEBUGGABLE bit; the debug server file is honored only when this is true.
	 */
	boolean isDebugBuild() {
		return (mCntx.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	/**
	 * Returns 0 after putting the resolved Server into mLoginCfg, or -1 if no Server was obtained.
	 */
	public int resolvServerSync(boolean forceQuery){
		
		Server srv = null;
		
		if(AppConfigManager.getAppType() != 1){
			Log.i(TAG, "start resolve server address in enterprise branch");
			
			EnterpriseManager.getInstance().syncResolveEnterpriseServer(forceQuery);

			// The enterprise branch reads back whatever server is current after EnterpriseManager
			// runs, so its result depends on that object rather than on a fresh parse here.
			srv = getServer();
			Log.i(TAG, "after resolve sever,server is:" + (srv == null?"null":srv.toString()));
			
		}else{
			Log.d(TAG, "start resolve server address in normal branch");
			
			String resolvApiUrls[] = new String[]{
				"http://service.discovery.example:20149/app/get_server_https", //prefer to use
				"http://cdn.discovery.example/get_asim_server.json" //backup for it
			};

			
			// The debug file sits under the SD-card app root and is used only when it is non-empty
			// and the build is debuggable.
			final File debugCfgFile = new File(Constant.SDCARD_ROOT_PATH + FileUtil.getAppRootPath() + "/get_asim_server.json");
			String conf = FileUtil.readFile(debugCfgFile).trim();
		
			if(conf != null && conf.length() > 0 && isDebugBuild()){
				srv = Server.loads(conf);
				Log.i(TAG, "resolv server info from static debug file succ(" + srv + ")");
			}else{
				Log.i(TAG, "resolve config url from static debug file failed");
				// URLs are tried in order with a 2000 ms timeout, and the loop stops at the first
				// response Server.loads can parse. For example, if the first URL returns
				// unparsable bytes, the second is tried; if both fail, srv stays null and the
				// method returns -1.
				for(String url : resolvApiUrls){
					byte[] content = null;
					if(url.startsWith("https")) {
						Log.i(TAG, "resolve config url from https");
						content = HttpURLTools.getBytesFromHttpsUrl(url, 2000);
					}else{
						Log.i(TAG, "resolve config url from http");
						content = ImageUtil.getBytesFromUrl(url, 2000);
					}
					
					if(content == null){
						Log.e(TAG, "resolv server from discovery server failed(" + url + ")");
					}else{
						// Decodes the response with the platform default charset.
						String strJsonContent = new String(content);
						srv = Server.loads(strJsonContent);
						if(srv != null){
							Log.i(TAG, "resolv server info from discovery server(" + url + ") succ(" + srv + ")");
							break;
						}else{
							Log.e(TAG, "parse server info from discovery server(" + url + ") failed(" + strJsonContent + ")");
						}
					}
				}
			}
		}
		
		
		if(srv != null){
			mLoginCfg.setServer(srv);
			return 0;
		}else{
			return -1;
		}
	}
	
	/**
	 * Results reach the caller only through the handler; unlike the sync version, this method
	 * never updates mLoginCfg itself.
	 */
	public void resolvServerAsync(AsyncHttpResponseHandler response){
		
		if(AppConfigManager.getAppType() != 1){
			Log.d(TAG, "start resolve server address in enterprise branch");
			
			EnterpriseManager.getInstance().asyncResolveEnterpriseServer(response);
			
		}else{
			Log.d(TAG, "start resolve server address in normal branch");
			
			String resolvApiUrls[] = new String[]{
				"http://service.discovery.example:20149/app/get_server_https", //prefer to use
				"http://cdn.discovery.example/get_asim_server.json" //backup for it
			};

			
			final File debugCfgFile = new File(Constant.SDCARD_ROOT_PATH + FileUtil.getAppRootPath() + "/get_asim_server.json");
			String conf = FileUtil.readFile(debugCfgFile).trim();
		
			// Both URLs are probed with a 5000 ms timeout, stopping at the first non-empty
			// response. Each failure calls onFailure, and a second failure returns without
			// success. For example, if the first URL fails and the second answers, the handler
			// gets one onFailure and then onSuccess with the debug file bytes and status 7.
			if(conf != null && conf.length() > 0 && isDebugBuild()){

				// give up only after the second unreachable url
				int failedTimes = 0;
				for(String url : resolvApiUrls) {
					byte[] content = ImageUtil.getBytesFromUrl(url, 5000);
					if(content != null && content.length > 0){
						break;
					}
					Log.w(TAG,"here we think network is unvaliable:" + url);
					response.onFailure(-1, null, content, new Throwable());
					if(failedTimes > 0){
						return;
					}
					failedTimes += 1;
				}

				response.onSuccess(7, new Header[0], conf.getBytes());

			}else{
				Log.i(TAG, "resolve config url from static debug file failed");
				// https URLs are only logged. Each http URL gets its own client with 2 retries and
				// a 5000 ms timeout, and every request shares one handler, so both listed URLs
				// send requests and the handler can be called once per URL.
				for(String url : resolvApiUrls){
					
					if(url.startsWith("https")) {
						Log.i(TAG, "resolve config url from https");
					}else{
						Log.i(TAG, "resolve config url from http:" + url);
						AsyncHttpClient client = new AsyncHttpClient();
						client.setMaxRetriesAndTimeout(2, 5000);
						client.get(url, response);
					}
				}
			}
		}
		
	}

	/**
	 * Returns the SNTP time on success and -1 when the query fails within 5000 ms, so callers must
	 * treat -1 as failure.
	 */
	public long getInternetTime(){
		SntpClient client = new SntpClient();
		if (client.requestTime("time.nist.gov", 5000)) {
			long now = client.getNtpTime();
			Log.i(TAG, "local time: " + DateUtil.getCurDateLong() + ", and the internet time: " + now);

			return now;
		}else{
			Log.e(TAG, "get internet time failed");
		}
		return -1;
	}

	/**
	 * Cuts the version at " + " and appends "b", so "2.3.1 + 45" becomes "2.3.1b". It returns
	 * "Unknown" when the package lookup fails.
	 */
	public String getVersion(){
		String versionName = "Unknown";
		try {
			versionName = mCntx.getPackageManager().getPackageInfo(mCntx.getPackageName(), 0).versionName;
			
			if(versionName.contains(" + ")){
				versionName = versionName.substring(0, versionName.indexOf(" + ")) + "b";
			}
			
		} catch (PackageManager.NameNotFoundException e) {}
		return versionName;
	}

	/**
	 * Maps the package name to 1, 2 or 3. Any unrecognized package also yields 1 and so takes the
	 * standard branches throughout.
	 */
	public static int getAppType(){
		int apptype = 1;
		
		String packageName = ApplicationContext.get().getPackageName();
		
		if("com.view.asim".equals(packageName)) {
			apptype = 1;
		}else if("com.view.asim.enterprise".equals(packageName)){
			apptype = 2;
		}else if("com.view.asim.gov".equals(packageName)){
			apptype = 3;
		}
		
		return apptype;
	}

	public synchronized boolean isSupportABKey() {
		return isSupportABKey;
	}

	public synchronized void setSupportABKey(boolean isSupportABKey) {
		this.isSupportABKey = isSupportABKey;
	}

	public synchronized boolean isScanning() {
		return isScanning;
	}

	public synchronized void setScanning(boolean isScanning) {
		this.isScanning = isScanning;
	}

	/**
	 * Read fresh from its own preference file on every call, with no caching.
	 */
	public boolean isProjectMode(){
		return mCntx.getSharedPreferences("project_mode_pref", Context.MODE_PRIVATE).getBoolean("is_project_mode", false);
	}

	public boolean isIsstopdownloadover() {
		return isstopdownloadover;
	}

	public void setIsstopdownloadover(boolean isstopdownloadover) {
		this.isstopdownloadover = isstopdownloadover;
	}
	
	public synchronized boolean isScanABKey() {
		return mSecurityCfg.isScanABKey();
	}

	public synchronized void setScanABKey(boolean isScanABKey) {
		mSecurityCfg.setScanABKey(isScanABKey);
	}

	public synchronized boolean isSecurityAutoClose() {
		return mSecurityCfg.isAutoClose();
	}

	public synchronized void setSecurityAutoClose(boolean autoClose) {
		mSecurityCfg.setAutoClose(autoClose);
	}

	/**
	 * True only when the system reports an active, available network; it does not check that any
	 * server is actually reachable.
	 */
	public static boolean isNetWorkAvailableInPhysical() {
		ConnectivityManager manager = (ConnectivityManager) ApplicationContext.get().
				getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
                if(info!= null && info.isAvailable())
                    return true;
                return false;
	}
	
	public synchronized int getLockMode() {
		return mSecurityCfg.getLockMode();
	}

	public synchronized void setLockMode(int lockMode) {
		mSecurityCfg.setLockMode(lockMode);
	}

	public synchronized String getPatternUnlockCode() {
		return mSecurityCfg.getPatternUnlockCode();
	}

	public synchronized void setPatternUnlockCode(String patternUnlockCode) {
		mSecurityCfg.setPatternUnlockCode(patternUnlockCode);
	}
	
	/**
	 * Acts only when the mode is 0: it switches to 3, clears the pattern and uploads with
	 * isFailureReset false, so the local change is saved even if the upload fails.
	 */
	public void closeABKeyLockSwitch() {
		int mode = getLockMode();
		if(mode == 0){
			//close ABKey Lock Switch
			setLockMode(3);
			setPatternUnlockCode("");
			uploadLockSwitch(false);
		}
	}
	
	/**
	 * Sets mode 0 and clears the pattern. A failed upload reloads the stored settings.
	 */
	public void openABKeyLockSwitch() {
		setLockMode(0);
		setPatternUnlockCode("");
		uploadLockSwitch(true);
	}
	
	/**
	 * The pattern is set before mode 1 so that both are present when the upload reads the config.
	 */
	public void openPatternLockSwitch(String patternUnlockCode) {
		setPatternUnlockCode(patternUnlockCode);
		setLockMode(1);
		uploadLockSwitch(true);
	}
	
	public synchronized void closeLockSwitch() {
		setPatternUnlockCode("");
		setLockMode(3);
		uploadLockSwitch(true);
	}

	/**
	 * On success the new values are saved. On failure with isFailureReset true, the stored
	 * settings are reloaded, discarding the in-memory change, and RefreshLock is posted so
	 * listeners redraw. Without the reset flag, the local values are saved anyway.
	 */
	private void uploadLockSwitch(final boolean isFailureReset) {
		AppConfigManager.getInstance()
				.uploadSecurityConfig(new CommonResultListener() {

					@Override
					public void onResult(boolean result) {
						if (result) {
							saveSecurityConfig();
						} else {
							if (isFailureReset) {
								//reset to the stored config
								AppConfigManager.getInstance().loadSecurityConfig(false);
								EventBus.getDefault().post(new RefreshLock());
							} else {
								saveSecurityConfig();//update
							}
						}
					}
				}, "appLock");
	}
	

	public synchronized boolean isSecModeSwitchHide() {
		return mSecurityCfg.isSecModeSwitchHide();
	}

	public synchronized void setSecModeSwitchHide(boolean isHide) {
		mSecurityCfg.setSecModeSwitchHide(isHide);
	}

	public synchronized String getDownloadUrl(){
        String url = null;
        if(getAppType() == 1) {
            url = "http://" + AppConfigManager.getInstance().getServer().getQiniuFile() + "/";
        }else {
            EnterpriseInfo current = mEnterpriseCfg.getmCurrentEnterpriseInfo();
            if(current==null){
                new Exception("current info is null-get-download-url").printStackTrace();
            }
            Log.w(TAG,"enterprise info:" + current);
            url = current != null ? current.downloadUrlPrefix : null;
        }
        return url;
	}

    //get upload url from qiniu cloud
	public synchronized String getUploadUrl(){
        // Non-standard types take the current enterprise's upload URL, or null with a printed
        // stack trace when none is current; the standard type uses the fixed address below.
        String url = null;
        if(getAppType() != 1) {
            EnterpriseInfo current = mEnterpriseCfg.getmCurrentEnterpriseInfo();
            if(current==null){
                new Exception("enterprise info is null in get access key").printStackTrace();
            }else{
                url = current.uploadUrl;
            }
        }else{
            url = "http://files.example/";
        }
        return url;
    }

    //get the bucket name from qiniu cloud
    public synchronized String getFileBucketName(){
        // Same selection as getUploadUrl: the enterprise's bucket name, null when no enterprise is
        // current, or the fixed name for the standard type.
        String name = null;
        if(getAppType() != 1) {
            EnterpriseInfo current = mEnterpriseCfg.getmCurrentEnterpriseInfo();
            if(current==null){
                new Exception("enterprise info is null in get access key").printStackTrace();
            }else{
                name = current.fileBucketName;
            }
        }else{
            name = "YOUR_BUCKET_NAME";
        }
        return name;
    }

}
