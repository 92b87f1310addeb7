/*
 * Serves as the launch and splash screen. It starts the core service, checks network and storage,
 * and then either starts an automatic login, opens LoginActivity, or shows the sign-up and login
 * buttons. The flow runs onCreate, then onResume, then checkMemoryCard, then normalOperation. The
 * core service answers through broadcasts that coreReceiver turns into panel changes on the same
 * view fields. A SignUpEvent from the event bus re-enters the automatic-login path. The
 * mFirstEnterApp flag is true from init until the first onPause and changes what normalOperation
 * does for a saved user with no password.
 */
package com.view.asim.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.umeng.analytics.AnalyticsConfig;
import com.umeng.analytics.MobclickAgent;
import com.view.asim.R;
import com.view.asim.comm.ApplicationContext;
import com.view.asim.comm.Constant;
import com.view.asim.dbg.Log;
import com.view.asim.event.SignUpEvent;
import com.view.asim.manager.AKeyManager;
import com.view.asim.manager.AppConfigManager;
import com.view.asim.service.AsimCoreService;
import com.view.asim.utils.AkeyChatUtils;
import com.view.asim.utils.FileUtil;
import com.view.asim.worker.SecurityExitThread;
import com.xiaomi.mipush.sdk.MiPushClient;

import de.greenrobot.event.EventBus;

public class AkeyLaunchActivity extends ActivitySupport {

    private static final String TAG = "AkeyLaunchActivity";
    /**
     * Static handle to the current instance, assigned in init; other code can reach it without a
     * reference to this activity.
     */
    public static Activity mActivity;
    private TextView mIconName;
    private Intent mPurposeIntent;
    private Animation mFadeInScale;
    /**
     * Lets normalOperation jump straight to LoginActivity only on the first visible pass; onPause
     * clears it.
     */
    private boolean mFirstEnterApp;
    private Button signUpBtn = null;
    private Button loginBtn = null;
    private Button leftBtn = null;
    private Button rightBtn = null;
    private View bottomLayout = null;
    private View errorOperLayout = null;
    private View normalOperLayout = null;
    private ImageView loginImg = null;
    private ImageView bottomBackgroundImg = null;
    private TextView errTxt = null;
    private Handler mHandler = new Handler();
    private boolean mNeedStopService = false;
    private boolean showloginlayout = false;
    /**
     * Default registerReceiver delivers onReceive on the main thread, so these branches can touch
     * views directly.
     */
    private BroadcastReceiver coreReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A null intent leaves action null, which matches none of the equals checks below and
            // is only logged.
            String action = null;
            if (intent != null) {
                action = intent.getAction();
            }
            Log.i(TAG, "rcv :" + action);
            if (Constant.CORESERVICE_LOGIN_ERROR_ACCOUNT_PASS.equals(action)
                    || Constant.CORESERVICE_LOGIN_ERROR_ACCOUNT_PASS_WITHLOCALDATA.equals(action)) {
                // Setting the drawable invisible pauses the frame animation that normalOperation
                // or the SignUpEvent handler started; GONE then removes the spinner from the
                // layout.
                loginImg.getBackground().setVisible(false, false);
                loginImg.setVisibility(View.GONE);
                setLoginBtnSignBtnVisible();
            } else if (Constant.ENTERPRISE_IP_UNACCESS.equals(action)) {
                loginImg.getBackground().setVisible(false, false);
                loginImg.setVisibility(View.GONE);
                setLoginBtnSignBtnVisible();
                showToast(getString(R.string.ensure_enterprise_is_right));
            } else if (Constant.CORESERVICE_LOGIN_ERROR_DISKFULL.equals(action)
                    || Constant.CORESERVICE_LOGIN_ERROR_UNKNOWN.equals(action)) {
                loginImg.getBackground().setVisible(false, false);
                loginImg.setVisibility(View.GONE);
                setLoginBtnSignBtnVisible();
            } else if (Constant.CORESERVICE_LOGIN_ERROR_SERVER_UNAVAILABLE_WITHLOCALDATA
                    .equals(action)) {
                loginImg.getBackground().setVisible(false, false);
                loginImg.setVisibility(View.GONE);
                setLoginBtnSignBtnVisible();
            } else if (Constant.CORESERVICE_LOGIN_ERROR_DUPLICATED.equals(action)) {
                loginImg.getBackground().setVisible(false, false);
                loginImg.setVisibility(View.GONE);
                setLoginBtnSignBtnVisible();
            } else if (Constant.CORESERVICE_LOGIN_ERROR_SERVER_UNAVAILABLE.equals(action)) {
                Log.i(TAG, "login fail");
                loginImg.getBackground().setVisible(false, false);
                loginImg.setVisibility(View.GONE);
                // Clearing the saved password except for app type 1 means the next normalOperation
                // takes the manual-login branch instead of broadcasting another automatic login.
                if (AppConfigManager.getAppType() != 1)
                    AppConfigManager.getInstance().setPassword("");
               showErrorInternetView();
            } else if (AsimCoreService.ASIMCORESERVICE_IMRIGHT_ACTION.equals(action)) {
                // Repeats the network and storage checks from onResume before continuing, so a
                // service-ready signal never skips them.
                if (AkeyChatUtils.isNetWorkAvaiableInPhysical()) {
                    if (checkMemoryCard()) {
                        normalOperation();
                    }
                } else {
                    showErrorInternetView();
                }
            } else if (Constant.CORESERVICE_LOGIN_ERROR_DUPLICATED_WITHLOCALDATA.equals(action)) {
                // The buttons are made visible and then, after a one-second pause on this thread,
                // exitAsimApp finishes the activity and asks the service to stop.
                loginImg.getBackground().setVisible(false, false);
                loginImg.setVisibility(View.GONE);
                setLoginBtnSignBtnVisible();
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                exitAsimApp();
            } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
                Log.i(TAG, "ACTION_SCREEN_ON");
                // Each screen-on broadcast asks AKeyManager to wake its start lock.
                AKeyManager.getInstance().wakeUpStartLock();
            }
        }
    };

    /**
     * Registered in onStart and unregistered in onStop, so the "useing_not_true_app" action is
     * handled only while the activity is started.
     */
    private BroadcastReceiver mOtherReceive = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = null;
            if (intent != null) {
                action = intent.getAction();
            }
            Log.i(TAG, "other rcv :" + action);
            if ("useing_not_true_app".equals(action)) {
                loginImg.getBackground().setVisible(false, false);
                loginImg.setVisibility(View.GONE);
                setLoginBtnSignBtnVisible();
                // Starts a SecurityExitThread for this activity with the fixed arguments shown;
                // the spinner and buttons are updated first.
                new SecurityExitThread(AkeyLaunchActivity.this,
                        8, false, true, true).start();
            }
        }
    };

    /**
     * Guards registerReceiver_ and unregisterReceiver_ so repeated calls do nothing; coreReceiver
     * lives from onCreate to onDestroy.
     */
    private boolean isRegisterReceiv = false;
    private LinearLayout mSplashLayout;
    private boolean isFromNotice = false;
    private ImageView mSplashup_bitmap_bg;

    private void registerReceiver_() {
        if (!isRegisterReceiv) {
            IntentFilter intentFilter = new IntentFilter();
            // Actions in this filter that onReceive has no branch for, such as screen off or the
            // key status updates, are only logged when they arrive.
            intentFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
            intentFilter
                    .addAction(Constant.CORESERVICE_LOGIN_ERROR_SERVER_UNAVAILABLE_WITHLOCALDATA);
            intentFilter.addAction(Constant.CORESERVICE_LOGIN_ERROR_DUPLICATED_WITHLOCALDATA);
            intentFilter.addAction(Constant.CORESERVICE_LOGIN_ERROR_ACCOUNT_PASS);
            intentFilter.addAction(Constant.CORESERVICE_LOGIN_ERROR_ACCOUNT_PASS_WITHLOCALDATA);
            intentFilter.addAction(Constant.CORESERVICE_LOGIN_ERROR_DISKFULL);
            intentFilter.addAction(Constant.CORESERVICE_LOGIN_ERROR_SERVER_UNAVAILABLE);
            intentFilter.addAction(Constant.CORESERVICE_LOGIN_ERROR_UNKNOWN);
            intentFilter.addAction(AsimCoreService.ASIMCORESERVICE_IMRIGHT_ACTION);
            intentFilter.addAction(Constant.RECV_STOP_SERVICE_DONE);
            intentFilter.addAction(Constant.ENTERPRISE_IP_UNACCESS);
            intentFilter.addAction(Constant.ABKEY_STATUS_UPDATE);
            intentFilter.addAction(Constant.AKEY_STATUS_UPDATE);
            intentFilter.addAction(Intent.ACTION_SCREEN_ON);
            // Maximum priority only changes ordering for ordered broadcasts; normal broadcasts
            // reach all receivers regardless.
            intentFilter.setPriority(Integer.MAX_VALUE);
            registerReceiver(coreReceiver, intentFilter);
            isRegisterReceiv = true;
        }
    }

    private void unregisterReceiver_() {
        if (isRegisterReceiv) {
            unregisterReceiver(coreReceiver);
            isRegisterReceiv = false;
        }
    }

    private void startAsimCoreService() {
        // startService returns at once; this screen continues when the IMRIGHT action reaches
        // coreReceiver, or on the next onResume.
        Intent startCoreIntent = new Intent(AkeyLaunchActivity.this, AsimCoreService.class);
        startCoreIntent.putExtra("luanchmodekey", "key.callback");

        startService(startCoreIntent);
    }

    private void initSplashlayout() {
        // Must run after setContentView and before any show*View, normalOperation or receiver
        // branch, because those use these fields without null checks.
        errorOperLayout = findViewById(R.id.error_oper_layout);
        normalOperLayout = findViewById(R.id.normal_oper_layout);
        bottomLayout = findViewById(R.id.bottom_layout);
        bottomBackgroundImg = (ImageView) findViewById(R.id.bottom_background_img);
        loginImg = (ImageView) findViewById(R.id.loading_img);
        errTxt = (TextView) findViewById(R.id.error_msg_txt);
        leftBtn = (Button) findViewById(R.id.left_btn);
        rightBtn = (Button) findViewById(R.id.right_btn);
        signUpBtn = (Button) findViewById(R.id.signup_btn);
        loginBtn = (Button) findViewById(R.id.login_btn);
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sign-up runs in its own activity; a SignUpEvent posted on the event bus is what
                // triggers login here.
                Intent signupactivity = new Intent();
                signupactivity.setClass(context, SignUpActivity.class);
                startActivity(signupactivity);
            }
        };
        signUpBtn.setOnClickListener(listener);

        View.OnClickListener listener1 = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same request code 6 path as the manual-login branch of normalOperation.
                intentToLoginActivity();
            }
        };
        loginBtn.setOnClickListener(listener1);
    }

    private void init() {
        mIconName = (TextView) findViewById(R.id.tv_text_view);
        // Loads the fade-in animation once; onResume reuses mFadeInScale on every pass instead of
        // reloading it.
        initAnim();
        mActivity = this;
        mFirstEnterApp = true;
    }

    private void initAnim() {
        mFadeInScale = AnimationUtils.loadAnimation(this, R.anim.guide_welcome_fade_in_scale);
    }

    private boolean checkMemoryCard() {
        // Returns true only when a storage root is known and the saved root is absent (then saved
        // now), equal, or different but still valid. Example: saved "/a", current "/b" and "/a"
        // invalid shows the changed-card panel and returns false; if "/a" is still valid it
        // returns true and "/a" stays saved.
        boolean result = false;
        if (Constant.SDCARD_ROOT_PATH == null) {
            showErrorSDCardView();
        } else {
            // 若空间不足 则提示 退出
            if (!FileUtil.checkSdcardCapability()) {
                showToast(getString(R.string.sdcard_no_enough_space));
                exitAsimApp();
            }
            String oldPath = AppConfigManager.getInstance().getRootPath();
            // First run: no saved root yet, so the current one is recorded and later runs compare
            // against it.
            if (oldPath == null) {
                Log.d(TAG, "save sdcard path: " + Constant.SDCARD_ROOT_PATH);
                AppConfigManager.getInstance().setRootPath(Constant.SDCARD_ROOT_PATH);
            } else {
                if (oldPath.equals(Constant.SDCARD_ROOT_PATH)) {
                    Log.d(TAG, "sdcard path " + Constant.SDCARD_ROOT_PATH + " has been saved.");
                } else {
                    Log.d(TAG, "sdcard path " + Constant.SDCARD_ROOT_PATH
                            + " has changed, the saved path is " + oldPath);
                    if (!FileUtil.checkPathValid(oldPath)) {
                        showSDCardChangedView(Constant.SDCARD_ROOT_PATH);
                        return result;
                    }
                }
            }
            result = true;
        }
        return result;
    }

    private void showErrorInternetView() {
        // Hides the login panel and any open error panel first, then refills the shared error
        // panel; each setOnClickListener replaces the listener a previous error view left on the
        // same button.
        hideLgoinBtn();
        hideErrorView();
        errTxt.setText(getResources().getString(R.string.have_not_accessiable_network));
        leftBtn.setText(getResources().getString(R.string.exit));
        leftBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                exitAsimApp();
            }
        });
        rightBtn.setText(getResources().getString(R.string.settings));
        rightBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The right button opens the system settings screen, and this activity stays in
                // the back stack underneath it.
                Intent intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
                startActivity(intent);
            }
        });
        bottomBackgroundImg.setVisibility(View.VISIBLE);
        errorOperLayout.setVisibility(View.VISIBLE);
        bottomLayout.setVisibility(View.VISIBLE);
    }

    private void showErrorAppView() {
        // Shown from onResume only when isErrAPP is true; the right button only shows a toast and
        // starts nothing.
        hideLgoinBtn();
        hideErrorView();
        errTxt.setText(getResources().getString(R.string.not_true_app_text));
        leftBtn.setText(getResources().getString(R.string.exit));
        leftBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                exitAsimApp();
            }
        });

        rightBtn.setText(getResources().getString(R.string.go_download));
        rightBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showToast(getResources().getString(R.string.go_download_net));
            }
        });
        bottomBackgroundImg.setVisibility(View.VISIBLE);
        errorOperLayout.setVisibility(View.VISIBLE);
        bottomLayout.setVisibility(View.VISIBLE);
    }

    private void hideLgoinBtn() {
        // Hides only when both views are visible; any other combination is left untouched.
        if (normalOperLayout.getVisibility() == View.VISIBLE
                && bottomLayout.getVisibility() == View.VISIBLE) {
            normalOperLayout.setVisibility(View.GONE);
            bottomLayout.setVisibility(View.GONE);
        }
    }

    private void hideErrorView() {
        // Acts only when all three error views are visible, so a partly shown panel is left as is.
        if (bottomBackgroundImg.getVisibility() == View.VISIBLE
                && errorOperLayout.getVisibility() == View.VISIBLE
                && bottomLayout.getVisibility() == View.VISIBLE) {
            bottomBackgroundImg.setVisibility(View.GONE);
            errorOperLayout.setVisibility(View.GONE);
            bottomLayout.setVisibility(View.GONE);
        }
    }

    private void showErrorSDCardView() {
        // Reached from checkMemoryCard when no storage root is known; the right button opens the
        // system memory card settings.
        errTxt.setText(getResources().getString(R.string.have_not_accessiable_sdcard));
        leftBtn.setText(getResources().getString(R.string.exit));
        leftBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                exitAsimApp();
            }
        });
        rightBtn.setText(getResources().getString(R.string.settings));
        rightBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(android.provider.Settings.ACTION_MEMORY_CARD_SETTINGS);
                startActivity(intent);
            }
        });
        bottomBackgroundImg.setVisibility(View.VISIBLE);
        errorOperLayout.setVisibility(View.VISIBLE);
        bottomLayout.setVisibility(View.VISIBLE);
    }

    /**
     * newPath is captured by the listener; choosing the new card saves it both in config and in
     * Constant, then continues with normalOperation without re-running checkMemoryCard.
     */
    private void showSDCardChangedView(final String newPath) {
        errTxt.setText(getResources().getString(R.string.original_sdcard_not_found_and_find_other));
        leftBtn.setText(getResources().getString(R.string.exit));
        leftBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                exitAsimApp();
            }
        });
        rightBtn.setText(getResources().getString(R.string.use_new_sdcard));
        rightBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppConfigManager.getInstance().setRootPath(newPath);
                Constant.SDCARD_ROOT_PATH = newPath;
                normalOperation();
            }
        });
        bottomBackgroundImg.setVisibility(View.VISIBLE);
        errorOperLayout.setVisibility(View.VISIBLE);
        bottomLayout.setVisibility(View.VISIBLE);
    }

    public void normalOperation() {
        // Picks one of three paths from the stored credentials. With a name and a password it
        // broadcasts STARTLOGIN_ACTION. With a name and an empty password, such as "u" and "", it
        // launches LoginActivity on first entry and shows the buttons later. With no name it shows
        // the sign-up and login buttons. A null or zero-length value counts as missing.
        AppConfigManager.getInstance().saveLoginConfig();
        bottomBackgroundImg.setVisibility(View.GONE);
        errorOperLayout.setVisibility(View.GONE);
        normalOperLayout.setVisibility(View.VISIBLE);
        bottomLayout.setVisibility(View.VISIBLE);
        String userName = AppConfigManager.getInstance().getUsername();
        String password = AppConfigManager.getInstance().getPassword();
        boolean userNameIsNull = (userName == null || userName.length() == 0) ? true : false;
        boolean passwordIsNull = (password == null || password.length() == 0) ? true : false;
        if (!userNameIsNull && !passwordIsNull) {
            Log.i(TAG, "start login automatically,userName is :" + userName);
            if (showloginlayout) {
                signUpBtn.setVisibility(View.GONE);
                loginBtn.setVisibility(View.GONE);
            } else {
                // The background of loading_img is cast to AnimationDrawable below, so the layout
                // must give that view a frame-animation background or the cast throws.
                loginImg.setVisibility(View.VISIBLE);
                signUpBtn.setVisibility(View.GONE);
                loginBtn.setVisibility(View.GONE);
                ((AnimationDrawable) loginImg.getBackground()).start();
            }
            // The outcome of this login comes back as one of the core-service actions handled in
            // coreReceiver.
            Intent statlogin = new Intent(Constant.STARTLOGIN_ACTION);
            context.sendBroadcast(statlogin);
        } else if (!userNameIsNull && passwordIsNull) {
            Log.i(TAG, "start login manually,userName is :" + userName);
            if (!mFirstEnterApp) {
                signUpBtn.setVisibility(View.VISIBLE);
                loginBtn.setVisibility(View.VISIBLE);
            } else {
                intentToLoginActivity();
            }
        } else {
            Log.i(TAG, "start splash, no user");
            signUpBtn.setVisibility(View.VISIBLE);
            loginBtn.setVisibility(View.VISIBLE);
        }
    }

    private void intentToLoginActivity() {
        Intent intent = new Intent();
        intent.setClass(context, LoginActivity.class);
        // Request code 6 is passed with the login screen, and the answer arrives through
        // onActivityResult.
        startActivityForResult(intent, 6);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // coreReceiver is registered before the layout is set, which works because broadcasts are
        // delivered on the main thread only after onCreate returns and the view fields are filled.
        super.onCreate(savedInstanceState);
        Log.i(TAG, "main activity onCreate");
        registerReceiver_();
        setContentView(R.layout.contacter_main);
        mSplashLayout = (LinearLayout) findViewById(R.id.splashup_screen);
        mSplashup_bitmap_bg = (ImageView) findViewById(R.id.splashup_bitmap_bg);
        Intent intent_main = getIntent();
        // Both extras default to absent: false for the flag and null for the parcelable, which
        // here are only logged.
        isFromNotice = intent_main.getBooleanExtra("isFromNotice", false);
        mPurposeIntent = (Intent) intent_main
                .getParcelableExtra("enter_main_activity_purpose_key");
        Log.d(TAG, "intent_main :" + intent_main + " mPurposeIntent:" + mPurposeIntent
                + " isFromNotice:" + isFromNotice);
        init();
        initSplashlayout();
        // Already logged in: the spinner drawable is made invisible so no loading animation shows
        // over this screen.
        if (AsimApplication.isAppLogined())
            showLoginedView();
        MiPushClient.clearNotification(context);
        // Configures the analytics library: online config refresh, encrypted reports, and no
        // capture of uncaught exceptions.
        MobclickAgent.updateOnlineConfig(this);
        AnalyticsConfig.enableEncrypt(true);
        MobclickAgent.setCatchUncaughtExceptions(false);
        startAsimCoreService();
        EventBus.getDefault().register(this);
        if (AppConfigManager.getInstance().isSupportABKey()
                && AppConfigManager.getInstance().isScanABKey()) {
            AKeyManager.getInstance().scanABKeyTest();
        }
        // Math.random() lies in [0, 1), so multiplying by 9 and truncating gives an offset from 0
        // to 8; this replaces the field default of 1 before the first onResume.
        mSplashImageOffset = (int) (Math.random() * 9);
    }

    private int mSplashImageOffset = 1;
    // set when the running app is not a genuine build
    private boolean isErrAPP = false;

    @Override
    protected void onStart() {
        super.onStart();
        // Register filter
        IntentFilter filter = new IntentFilter();
        // Paired with the unregister in onStop, so the registration lasts only while the activity
        // is started.
        filter.addAction("useing_not_true_app");
        registerReceiver(mOtherReceive, filter);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // An online and complete session skips the splash and checks entirely and only sends the
        // key scan message.
        boolean isOnLine = AppConfigManager.getInstance().isOnline();
        boolean isComplete = AppConfigManager.getInstance().isComplete();
        if (isOnLine && isComplete) {
            AKeyManager.getInstance().noWorkAKeySendScanMessage();
            Log.i(TAG, "onResume no relogin,isComplete:" + isComplete
                    + ",is-online:"
                    + isOnLine);
        } else {

            // isErrAPP is reset in onDestroy, so the error-app panel persists only for the
            // lifetime of this instance.
            if (isErrAPP) {
                showErrorAppView();
            } else {
                // first of the consecutive splash background drawables
                mSplashup_bitmap_bg.setBackgroundResource(R.drawable.splashup_bitmap_bg_0
                        + mSplashImageOffset);
                // With offset 3 the background is the resource three after splashup_bitmap_bg_0.
                // Fill-after keeps the last frame of the fade-in scale on screen once it ends
                // instead of snapping back.
                mFadeInScale.setFillAfter(true);
                mFadeInScale.setFillBefore(false);
                mFadeInScale.setFillEnabled(true);
                mSplashup_bitmap_bg.setAnimation(mFadeInScale);
                if (AkeyChatUtils.isNetWorkAvaiableInPhysical()) {
                    if (checkMemoryCard()) {
                        // normalOperation runs here only while contacts are not complete;
                        // otherwise the splash is shown with no bottom panel change.
                        if (!AppConfigManager.getInstance().isContactersComplete()) {
                            normalOperation();
                        }
                    }
                } else {
                    showErrorInternetView();

                }
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Unregistering a receiver that is not registered throws IllegalArgumentException, so the
        // failure is caught and logged instead of crashing onStop.
        try {
            unregisterReceiver(mOtherReceive);

        } catch (Exception e) {
            e.printStackTrace();
            Log.w(TAG, "unregister receiver excp");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // After the first pause, for example returning from LoginActivity with a saved name but no
        // password, normalOperation shows the buttons instead of reopening the login screen.
        mFirstEnterApp = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disconnects through the superclass, then removes coreReceiver, matching its registration
        // in onCreate.
        sipDisconnect(false);
        unregisterReceiver_();
        isErrAPP = false;
        if (mNeedStopService) {
            ApplicationContext.sendStopService(false, false, true);
        }
        // Matches the register call in onCreate, so a destroyed instance no longer receives
        // SignUpEvent.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed and exits the whole app, stopping the service, rather than just closing
        // this screen; other keys get default handling.
        boolean result = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Log.i("TAG", "key code back");
            exitAsimApp();
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    /**
     * Used by most coreReceiver error branches so the user can retry by signing up or logging in.
     */
    public void setLoginBtnSignBtnVisible() {
        signUpBtn.setVisibility(View.VISIBLE);
        loginBtn.setVisibility(View.VISIBLE);
    }

    private void showLoginedView() {
        // Only makes the drawable invisible; the spinner view's own visibility is left unchanged.
        loginImg.getBackground().setVisible(false, false);
    }

    private void exitAsimApp() {
        ((AsimApplication) getApplication()).doPreparedWorkBeforeExit(2, null);
        // Finishes the activity before asking the service to stop, after the application's
        // pre-exit work with the arguments shown.
        finish();
        ApplicationContext.sendStopService(false, false, true);
    }

    // ///////////////////////// Event Bus /////////////////////////
    public void onEventMainThread(SignUpEvent event) {
        // The event bus calls onEventMainThread on the main thread, and it repeats the
        // automatic-login branch of normalOperation: hide the buttons, start the spinner,
        // broadcast the login request.
        signUpBtn.setVisibility(View.GONE);
        loginBtn.setVisibility(View.GONE);
        loginImg.setVisibility(View.VISIBLE);
        ((AnimationDrawable) loginImg.getBackground()).start();
        Intent statlogin = new Intent(Constant.STARTLOGIN_ACTION);
        context.sendBroadcast(statlogin);
    }

}
