/*
 * Runs a camera preview that scans QR codes, and also decodes a QR image picked from local storage
 * once the camera is ready. Decoded JSON passes from handleDecode to handleText, which unwraps
 * version-2 payloads before handleOldVersionQRCode accepts only the userinfo and groupinfo types.
 * The lookup runs on a background thread through EventBus: onEventAsync(StartUGSearchEvent) posts
 * a UGSearchFinishEvent with success, empty or failed. onEventMainThread then opens the user or
 * group screen, or shows a toast and restarts the preview. Events carry the posting activity, and
 * handlers drop events from other instances. The camera starts only once a preview surface exists,
 * and onPause tears down the handler and the camera again.
 */
package com.view.asim.qrcode;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.google.zxing.Result;
import com.view.asim.R;
import com.view.asim.activity.ActivitySupport;
import com.view.asim.activity.AsimApplication;
import com.view.asim.activity.ImageGridViewActivity;
import com.view.asim.activity.im.GroupInfoActivity;
import com.view.asim.activity.im.GroupPreviewActivity;
import com.view.asim.activity.im.UserInfoActivity;
import com.view.asim.dbg.Log;
import com.view.asim.event.ParseQRCodeFinishEvent;
import com.view.asim.event.StartParseQRCodeEvent;
import com.view.asim.event.StartUGSearchEvent;
import com.view.asim.event.UGSearchFinishEvent;
import com.view.asim.manager.AppConfigManager;
import com.view.asim.manager.ContacterManager;
import com.view.asim.manager.GroupManager;
import com.view.asim.manager.XmppConnectionManager;
import com.view.asim.model.Group;
import com.view.asim.model.User;
import com.view.asim.utils.Base64;
import com.view.asim.utils.QRCodeUtil;
import com.view.asim.utils.StringUtil;
import com.view.asim.utils.SystemTool;
import com.view.asim.view.AkeyDialog;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Opens the camera and scans QR codes; QR code images picked from local
 * storage are decoded as well. Scanned users or groups are then looked up.
 */
public final class CaptureActivity extends ActivitySupport implements
        SurfaceHolder.Callback
{

    private static final String TAG = CaptureActivity.class.getSimpleName();

    /**
     * Created anew in every onResume and closed in onPause. initCrop reads its resolution, so it
     * must be open first.
     */
    private CameraManager cameraManager;
    /**
     * Null whenever the preview is stopped, which makes restartPreviewAfterDelay a no-op then.
     * handleDecode posts through it.
     */
    private CaptureActivityHandler handler;
    private InactivityTimer inactivityTimer;
    private BeepManager beepManager;

    private ImageView scanLine;

    private TextView mBackTxtBtn;

    private Result lastResult;
    /**
     * Set in surfaceCreated and cleared in surfaceDestroyed. onResume uses it to choose between
     * starting the camera at once and waiting for the surface callback.
     */
    private boolean isHasSurface = false;
    private SurfaceView scanPreview = null;
    private RelativeLayout scanContainer;
    private RelativeLayout scanCropView;
    TranslateAnimation animation;

    private ImageView mSelectQRCode;// 选择本机中的二维码图体进行识别
    /**
     * Delay in milliseconds (1000) before scanning restarts after a failed, unmatched or not-found
     * result.
     */
    private long REPEAT_THRESHOLD = 1 * 1000;
    /**
     * Static, so it is shared across instances. onActivityResult sets it, and initCamera consumes
     * it and clears it once the camera is open.
     */
    protected static Uri mQRCodeUri = null;// 选择识别的图片uri

    /**
     * Scan window in camera-frame coordinates, computed by initCrop. It stays null until the
     * camera has opened once.
     */
    private Rect mCropRect = null;

    public Handler getHandler()
    {
        return handler;
    }

    public CameraManager getCameraManager()
    {
        return cameraManager;
    }

    @Override
    public void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);

        Window window = getWindow();
        // The platform requires window features to be requested before setContentView is called.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.capture);

        // Registering here and unregistering in onDestroy bounds the period in which the onEvent
        // handlers below receive events.
        EventBus.getDefault().register(this);
        init();
    }

    private void init()
    {
        mBackTxtBtn = (TextView) findViewById(R.id.title_back_btn);
        mBackTxtBtn.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View arg0)
            {
                finish();
            }
        });
        scanPreview = (SurfaceView) findViewById(R.id.capture_preview);
        scanContainer = (RelativeLayout) findViewById(R.id.capture_container);
        scanCropView = (RelativeLayout) findViewById(R.id.capture_crop_view);
        scanLine = (ImageView) findViewById(R.id.capture_scan_line);
        mSelectQRCode = (ImageView) findViewById(R.id.select_qr_code_img);

        mSelectQRCode.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(CaptureActivity.this,
                        ImageGridViewActivity.class);
                intent.putExtra("purpose", "select_a_qr_code_img");
                // Request code 17 is matched in onActivityResult to read back the chosen image
                // path.
                CaptureActivity.this.startActivityForResult(intent, 17);
            }
        });

        inactivityTimer = new InactivityTimer(this);
        beepManager = new BeepManager(this);

        // Moves the scan line from the top of its parent down to 90% of the parent's height. Each
        // pass takes 5 s and restarts forever. initCamera starts it and onPause clears it.
        animation = new TranslateAnimation(
                TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
                TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
                TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
                TranslateAnimation.RELATIVE_TO_PARENT, 0.9f);
        animation.setDuration(5000);
        animation.setRepeatCount(Animation.INFINITE);
        animation.setRepeatMode(Animation.RESTART);
    }

    // 计算扫描框区域
    private void initCrop()
    {
        // Width and height are read from the resolution's y and x, swapped, so the camera frame is
        // treated as rotated relative to the views.
        int cameraWidth = cameraManager.getCameraResolution().y;
        int cameraHeight = cameraManager.getCameraResolution().x;

        int[] location = new int[2];
        scanCropView.getLocationInWindow(location);
        int cropLeft = location[0];
        // The status bar height is subtracted from the window position before the offset is
        // scaled.
        int cropTop = location[1] - SystemTool.getStatusBarHeight();

        int cropWidth = scanCropView.getWidth();
        int cropHeight = scanCropView.getHeight();

        int containerWidth = scanContainer.getWidth();
        int containerHeight = scanContainer.getHeight();

        // Each view measure is scaled by camera size over container size, multiplying before
        // dividing to keep integer precision. For example, a crop left of 120 in a 720-wide
        // container with a 1080-wide frame gives x = 120 * 1080 / 720 = 180.
        int x = cropLeft * cameraWidth / containerWidth;
        int y = cropTop * cameraHeight / containerHeight;
        int width = cropWidth * cameraWidth / containerWidth;
        int height = cropHeight * cameraHeight / containerHeight;

        // Right and bottom are the scaled offset plus the scaled size, so the rectangle keeps the
        // crop view's proportions within the frame.
        mCropRect = new Rect(x, y, width + x, height + y);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // A fresh manager is needed because onPause closed the previous driver.
        cameraManager = new CameraManager(getApplication());

        // Cleared so that initCamera builds a new handler, which starts the preview again.
        handler = null;

        if (isHasSurface)
        {
            // The activity was paused but not stopped, so the surface still
            // exists. Therefore
            // surfaceCreated() won't be called, so init the camera here.
            initCamera(scanPreview.getHolder());
        }
        else
        {
            // Install the callback and wait for surfaceCreated() to init the
            // camera.
            scanPreview.getHolder().addCallback(this);
        }

        inactivityTimer.onResume();
    }

    @Override
    protected void onPause()
    {
        // The decode handler is stopped before the camera driver closes. Nulling it marks the
        // preview as stopped for restartPreviewAfterDelay and initCamera.
        if (handler != null)
        {
            handler.quitSynchronously();
            handler = null;
            scanLine.clearAnimation();
        }
        inactivityTimer.onPause();
        beepManager.close();
        cameraManager.closeDriver();

        // While the surface still exists, the callback stays registered so surfaceDestroyed can
        // still clear isHasSurface.
        if (!isHasSurface)
        {
            scanPreview.getHolder().removeCallback(this);
        }
        super.onPause();
    }

    @Override
    protected void onDestroy()
    {
        inactivityTimer.shutdown();
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_BACK:
                // Back with a stored result restarts scanning at once and consumes the key.
                // Otherwise Back falls through to the default handling.
                if (lastResult != null)
                {
                    restartPreviewAfterDelay(0L);
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_FOCUS:
            case KeyEvent.KEYCODE_CAMERA:
                // Handle these events so they don't launch the Camera app
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (resultCode == Activity.RESULT_OK)
        {
            switch (requestCode)
            {
                // 从本机选择的二维码图片
                case 17:
                {
                    // Only the first path in the list is used, because the loop breaks after one
                    // pass. An empty list leaves mQRCodeUri unchanged. The image is not decoded
                    // here: initCamera posts it once the camera is up.
                    ArrayList<String> sdcardPath = data
                            .getStringArrayListExtra("imageUrl");
                    for (String string : sdcardPath)
                    {
                        // 记录图片uri，相机初始化后再解码识别
                        mQRCodeUri = Uri.parse(string.replaceAll("%3A", "/"));
                        Log.i(TAG,
                                "select image from local: "
                                        + mQRCodeUri.toString());
                        break;
                    }

                }
                    break;

            }
        }
    }

    @SuppressWarnings("unused")
    public void onEventAsync(StartParseQRCodeEvent event) {
        // Runs on a background thread. The image file is decoded to text, which must parse as a
        // JSON object.
        String filePath = event.path;
        if(filePath != null){
            String result = QRCodeUtil.handleQRCodeFormPhoto(filePath);

            JSONObject jsonObject = null;
            try {
                // A null parse, or any exception including one from handleDecode, posts
                // scan_failed, which the main-thread handler turns into a toast.
                jsonObject = JSONObject.parseObject(result);
                if (jsonObject != null)
                {
                    handleDecode(jsonObject);
                }
                else
                {
                    EventBus.getDefault().post(new ParseQRCodeFinishEvent("scan_failed"));
                }
            } catch (Exception e) {
                e.printStackTrace();
                EventBus.getDefault().post(new ParseQRCodeFinishEvent("scan_failed"));

            }
        }
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(ParseQRCodeFinishEvent event) {
        String result = event.result;
        // Only scan_failed is acted on; any other result string is ignored.
        if("scan_failed".equals(result))
        {
            recogniseQRCodeFailed();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {
        // A null holder is only logged here, and initCamera then throws IllegalStateException for
        // it.
        if (holder == null)
        {
            Log.e(TAG,
                    "*** WARNING *** surfaceCreated() gave us a null surface!");
        }
        // The flag makes the camera start happen once per surface lifetime, even if this callback
        // repeats.
        if (!isHasSurface)
        {
            isHasSurface = true;
            initCamera(holder);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        isHasSurface = false;

    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height)
    {

    }

    /**
     * A valid QR code has been decoded: give an indication of success and
     * handle its content.
     *
     * @param json The decoded content of the QR code.
     */
    public void handleDecode(final JSONObject json)
    {
        inactivityTimer.onActivity();
        beepManager.playBeepSoundAndVibrate();

        // handleText runs 80 ms later on the handler's looper, after the beep and vibration have
        // been triggered.
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                handleText(json);
            }
        }, 80L);
    }

    private void handleText(JSONObject json)
    {
        // Starts at 1 so that a failed read keeps the old format. Any value other than 2 takes the
        // old-format path.
        int ver = 1;
        try{
            ver = json.getIntValue("ver");
        }catch (Exception e)
        {
            e.printStackTrace();
        }

        if(ver == 2)
        {
            handleNewVersionQRCode(json);
        }
        else
        {
            handleOldVersionQRCode(json);

        }
    }

    // 新版二维码：内容经 base64 编码后以十六进制存放在 bi 字段中
    private void handleNewVersionQRCode(JSONObject json)
    {
        // Trace: field bi holds hex text. hexToString turns it into base64 text, Base64.decode
        // turns that into bytes, and the bytes become a string in the platform default charset.
        // That string must be a JSON object with the old-format fields.
        String data = json.getString("bi");
        String dataHexToBase64 = StringUtil.hexToString(data);
        String base64ToString = null;
        try
        {
            base64ToString = new String(Base64.decode(dataHexToBase64.getBytes("utf-8")));
        }catch (IOException e)
        {
            e.printStackTrace();
        }
        Log.i(TAG,"get qrcode all info:" + json.toString());
        Log.i(TAG,"get qrcode to-base64:" + dataHexToBase64 );
        Log.i(TAG,"get qrcode to-str:" + base64ToString);

        // A payload that does not yield an object shows the type-error toast and resumes scanning
        // after REPEAT_THRESHOLD.
        JSONObject decodedJson = JSONObject.parseObject(base64ToString);
        if (decodedJson == null)
        {
            recogniseQRCodeFailed();
            restartPreviewAfterDelay(REPEAT_THRESHOLD);
            return;
        }
        handleOldVersionQRCode(decodedJson);
    }


    private void handleOldVersionQRCode(JSONObject json)
    {
        // An existing progress dialog is reused. It cannot be cancelled and stays up until a
        // UGSearchFinishEvent reaches the main-thread handler.
        String type = json.getString("type");
        String value = json.getString("info");
         if("userinfo".equals(type) || "groupinfo".equals(type)){
             if (mProgressDialog == null) mProgressDialog = new ProgressDialog(context);
             mProgressDialog.setMessage(getString(R.string.searching_akey_id_is_x));
             mProgressDialog.setCancelable(false);
             mProgressDialog.show();

             // Hands the lookup to onEventAsync(StartUGSearchEvent) on a background thread.
             // Passing this activity lets other instances ignore the event.
             EventBus.getDefault().post(new StartUGSearchEvent(json,this));
             Log.i(TAG, "scan result,type:" + type + ",value:"+ value);
             return ;

            }else{
               // Any other type shows the error toast and rescans after one second.
               showToast(getString(R.string.error_qr_code_type));
               restartPreviewAfterDelay(REPEAT_THRESHOLD);
            }
    }

    /**
     * Initialize the camera.
     *
     * @param surfaceHolder The surface object which the camera will draw preview frames into.
     */
    private void initCamera(SurfaceHolder surfaceHolder)
    {
        if (surfaceHolder == null)
        {
            throw new IllegalStateException("No SurfaceHolder provided");
        }
        // Skips a second open when a late surface callback follows the direct start in onResume.
        if (cameraManager.isOpen())
        {
            Log.w(TAG, "initCa while already open -- late SurfaceView callback?");
            return;
        }
        try
        {
            // Order matters here. The driver must be open before the handler starts the preview,
            // and initCrop needs the resolution of the opened camera.
            cameraManager.openDriver(surfaceHolder);
            // Creating the handler starts the preview, which can also throw a RuntimeException.
            if (handler == null)
            {
                handler = new CaptureActivityHandler(this, cameraManager, 768);
            }

            scanLine.startAnimation(animation);
            initCrop();

            // A picked image is decoded only now, when the handler exists for handleDecode to post
            // through. Clearing the URI ensures it is parsed once.
            if (mQRCodeUri != null)
            {
                EventBus.getDefault().post(new StartParseQRCodeEvent(mQRCodeUri.toString()));
                mQRCodeUri = null;
            }
        }
        catch (Exception e)
        {
            // Any failure during open or preview start ends in a dialog that closes the screen.
            Log.w(TAG, "Unexpected error initializing camera", e);
            displayFrameworkBugMessageAndExit();
        }
    }

    private void displayFrameworkBugMessageAndExit()
    {
        AkeyDialog builder = new AkeyDialog(this);
        builder.setTitle(AsimApplication.getAppName());
        builder.setMessage(getString(R.string.msg_camera_framework_bug));
        // Both OK and dismissal finish the activity, so the screen never stays open without a
        // working camera.
        builder.setPositiveButton(getString(R.string.ok), new View.OnClickListener()
        {
            public void onClick(View v)
            {
                CaptureActivity.this.finish();
            }
        });
        builder.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                CaptureActivity.this.finish();
            }
        });
        builder.show();
    }

    private void recogniseQRCodeFailed(){
        showToast(getString(R.string.error_qr_code_type));
    }

    public void restartPreviewAfterDelay(long delayMS)
    {
        // Sends restart_preview after delayMS only when the handler exists. While paused, or
        // before the camera opens, nothing happens.
        if (handler != null)
        {
            handler.sendEmptyMessageDelayed(R.id.restart_preview, delayMS);
        }
    }

    @SuppressWarnings("unused")
    public void onEventAsync(StartUGSearchEvent event) {
        JSONObject jsonObject = event.json;
        String name = null;
        String type = null;
        String info = null;

        // Every registered instance receives each event, so events posted for another
        // CaptureActivity are dropped here.
        if(this != event.activity)
        {
            Log.w(TAG, "not current activity ignore");
            return;
        }
        // If reading type or info throws, failed is reported at once and no lookup is made.
        try{
            Log.i(TAG, "scan qrcode result:" + jsonObject.toString());
            type = jsonObject.getString("type");
            info = jsonObject.getString("info");
        }catch(Exception e)
        {
            e.printStackTrace();
            EventBus.getDefault().post(new UGSearchFinishEvent(type, info, "failed",this));
            return;
        }

        // name is optional. For users, a missing name skips the contact and name-based server
        // lookups and falls back to info.
        try{
            name = jsonObject.getString("name");
        }catch(Exception e)
        {
            Log.w(TAG,"no user name");
        }

        // Lookup order is local contacts by name, then the server by name, then the server by
        // info. A cached contact succeeds without any server call.
        if("userinfo".equals(type))
        {
            User user = null;

            if (name != null)
            {
                User cacheUser = ContacterManager.getInstance().getContacterByUserName(name);
                if(cacheUser != null)
                {
                    EventBus.getDefault().post(new UGSearchFinishEvent(type, info, "success",name,this));
                    return;
                }
                //联系人中未找到,从服务器中查找
                user  = ContacterManager.getInstance().getOneStrangerFormServer(name);
            }

            if(user == null && info != null)
            {
                user = ContacterManager.getInstance().queryUserFromServer(info);
            }

            // With no user found, the result is empty when the connection is usable and failed
            // otherwise, so the UI can tell "not found" from a network error.
            if(user == null)
            {
                String result;

                if (XmppConnectionManager.getInstance().isEffective()) {
                    result = "empty";
                } else {
                    result = "failed";
                }

                EventBus.getDefault().post(new UGSearchFinishEvent(type, info, result,this));
            }
            else if(user != null)
            {
                String searchUserName = user.getName();

                // A found user is added to the in-memory contacts only when its name is not
                // already there.
                if (!ContacterManager.getInstance().contactersContainsKey(searchUserName))
                {
                    ContacterManager.getInstance().addOneStrangerIntoRam(user);
                }
                EventBus.getDefault().post(new UGSearchFinishEvent(type, info, "success", searchUserName,this));
            }
        }
        else if("groupinfo".equals(type))
        {
            boolean isFailed = false;
            // A locally known group succeeds at once. Otherwise the server is queried only when
            // the connection is usable.
            Group group = GroupManager.getInstance().getGroupbySimplename(name);

            if (group != null) {
                EventBus.getDefault().post(new UGSearchFinishEvent(type, info, "success", group.getSimpleName(),this));
                // 群组已经在联系人列表中，成功
            }
            else
            {
                // 1、首先的判断网络是否连接
                if (XmppConnectionManager.getInstance().isEffective()) {
                    // 2、不在本地先在服务器中查找
                    Object object = GroupManager.getInstance().queryStrangeGroupFromServer(name);

                    // The server answers with either a SparseArray or a String status. The array
                    // is keyed by the hash of the name part before '@', so a name "g1@x" is looked
                    // up under "g1".hashCode().
                    if(object instanceof SparseArray){
                        Group newGroup = (Group) ((SparseArray) object).get(name
                                .split("@")[0].hashCode());
                        if (newGroup != null) { // 服务器查找成功
                            EventBus.getDefault().post(new UGSearchFinishEvent(type, info, "success", newGroup.getSimpleName(),this));
                            return;
                        } else {                // 查找结果为空
                            EventBus.getDefault().post(new UGSearchFinishEvent(type, info, "empty", this));
                        }
                    }
                    else if(object instanceof String){
                        // The String statuses error and empty map to the failed and empty results.
                        if("error".equals(object))
                        {
                            EventBus.getDefault().post(new UGSearchFinishEvent(type, info, "failed", this));
                        }
                        else if("empty".equals(object))
                        {
                            EventBus.getDefault().post(new UGSearchFinishEvent(type, info, "empty", this));
                        }
                    }
                }
                else
                { // 网络异常
                    // Without a connection, the isFailed check below posts a single failed event.
                    isFailed = true;
                }

                if (isFailed) {
                    EventBus.getDefault().post(new UGSearchFinishEvent(type, info, "failed", this));
                }
            }
        }
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(UGSearchFinishEvent event) {

        // The dialog is dismissed for every finished search, even one that the instance check then
        // ignores.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }

        if(event == null)
        {
            return;
        }

        if(this != event.activity)
        {
            Log.w(TAG,"not current activity ignore");
            return ;
        }

        String result = event.result;
        String type = event.type;

        // failed shows the network error and rescans. success closes this screen and opens the
        // profile or group screen. empty shows a not-found toast and rescans.
        if ("failed".equals(result)) {
            showToast(getString(R.string.net_err_op_failed));
            // 扫描用户/群的 时候进行联网操作失败
            restartPreviewAfterDelay(REPEAT_THRESHOLD);
        }
        else if("success".equals(result))
        {
            CaptureActivity.this.finish();
            Intent intent = new Intent();
            String name = event.userName;
            if("userinfo".equals(type))
            {
                // Friend mode applies to contacts and me mode to the logged-in user's own name.
                // Everyone else opens in stranger mode. The user is passed on as a JID built from
                // the name.
                if (ContacterManager.getInstance().contactersContainsKey(name))
                {
                    intent.putExtra("show_mode", UserInfoActivity.FRIEND_MODE);
                }
                else if (AppConfigManager.getInstance().getUsername()
                        .equals(name))
                {
                    intent.putExtra("show_mode", UserInfoActivity.ME_MODE);
                }
                else
                {
                    intent.putExtra("show_mode", UserInfoActivity.STRANGER_MODE);
                }

                intent.putExtra("aim_user",StringUtil.getJidByName(name));
                intent.setClass(CaptureActivity.this, UserInfoActivity.class);
            }
            else if("groupinfo".equals(type))
            {
                // Groups that do not exist locally open the preview screen, and existing ones open
                // the info screen. Both receive the simple name.
                if (!GroupManager.getInstance().isGroupExist(name)) {
                    intent.setClass(CaptureActivity.this,
                            GroupPreviewActivity.class);
                    intent.putExtra("aim_group", name);
                } else {
                    intent.setClass(CaptureActivity.this,
                            GroupInfoActivity.class);
                    intent.putExtra("aim_group", name);
                }
            }

            startActivity(intent);
        }
        else if("empty".equals(result))
        {
            if("userinfo".equals(type))
            {
                showToast(getString(R.string.not_find_user));
            }
            else if("groupinfo".equals(type))
            {
                showToast(getString(R.string.not_find_group));
            }

            restartPreviewAfterDelay(REPEAT_THRESHOLD);
        }
    }
    public Rect getCropRect()
    {
        // Returns null until initCrop has run during initCamera.
        return mCropRect;
    }
}
