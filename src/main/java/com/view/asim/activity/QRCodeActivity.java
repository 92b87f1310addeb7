/*
 * Shows a QR code for a user or a group, built from the "type", "info" and "name" intent extras.
 * init packs those extras into a JSON object and hands it to startGenerateQRCode, which looks up
 * an avatar URL and, if there is one, loads it with Glide before calling setAvatarView.
 * setAvatarView sets the avatar view, wraps the JSON as Base64 then hex inside a versioned JSON
 * object, and renders that into mBitmap. A posted GenerateQRCodeFinishEvent then shows mBitmap
 * with a scale-in animation. Title colours follow AKeyManager.isSecurity() and are reapplied on
 * resume and on each AKEY_STATUS_UPDATE broadcast, and a dissolve or kick event for the shown
 * group closes the screen.
 */
package com.view.asim.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.view.asim.R;
import com.view.asim.comm.Constant;
import com.view.asim.dbg.Log;
import com.view.asim.event.GenerateQRCodeFinishEvent;
import com.view.asim.event.GroupEvent;
import com.view.asim.event.StartGenerateQRCodeEvent;
import com.view.asim.manager.AKeyManager;
import com.view.asim.manager.AppConfigManager;
import com.view.asim.manager.ContacterManager;
import com.view.asim.manager.GroupManager;
import com.view.asim.model.Group;
import com.view.asim.model.User;
import com.view.asim.newui.main.chat.app.SwipeBackActivity;
import com.view.asim.utils.Base64;
import com.view.asim.utils.ImageUtil;
import com.view.asim.utils.MD5;
import com.view.asim.utils.QRCodeUtil;
import com.view.asim.utils.StringUtil;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.UnsupportedEncodingException;

public class QRCodeActivity extends SwipeBackActivity {
    public static final String TAG = "QRCodeActivity";

    private ImageView mAvatar;
    private TextView mNickName;
    private ImageView mQRCodeImage;
    private ImageView mSaveQRCodeImage;

    /**
     * Taken from the "info" extra; it goes into the QR payload, and its MD5 hash names the saved
     * image file.
     */
    private String mAkeyId; //不变
    private String mName;
    /**
     * Only "userinfo" and "groupinfo" get a nickname and avatar; refreshView returns early for any
     * other value, so the title colours are not refreshed then either.
     */
    private String mType; //个人信息 或者 群聊二维码

    private TextView mBackTxtBtn;
    private TextView mHintText; //扫码提示

    /**
     * The rendered QR code, shared by generation, saving and display; it stays null until
     * setAvatarView succeeds, and saving does nothing while it is null.
     */
    private Bitmap mBitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE); // 无标题
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qrcode_layout);
        IntentFilter filter = new IntentFilter();
        filter.addAction(Constant.AKEY_STATUS_UPDATE);
        // Both the receiver and the EventBus registration are undone in onDestroy; they must stay
        // paired or the activity would leak or get double registration.
        registerReceiver(receiver, filter);
        EventBus.getDefault().register(this);
        init();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Any instance restored from saved state closes at once, so the QR code is only shown
        // after a fresh launch or onNewIntent.
        finish();
    }

    private void init(){
        mBackTxtBtn = (TextView) findViewById(R.id.title_back_btn);
        mBackTxtBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
               finish();
            }
        });
        mAvatar = (ImageView) findViewById(R.id.avatar_img);
        mNickName = (TextView) findViewById(R.id.nick_name_txt);
        mHintText = (TextView) findViewById(R.id.qr_hint_txt);
        mQRCodeImage = (ImageView) findViewById(R.id.qr_code_img);

        mSaveQRCodeImage = (ImageView) findViewById(R.id.save_qr_code);
        mSaveQRCodeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
               saveQRCodeToAlbum();
            }
        });

        mQRCodeImage.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                saveQRCodeToAlbum();
                return true;
            }
        });

        Intent intent = getIntent();
        if(intent != null){
            // Missing extras leave these fields null, and refreshView then takes its early-return
            // paths.
            mType=intent.getStringExtra("type");
            mAkeyId = intent.getStringExtra("info");
            mName = intent.getStringExtra("name");
            // Only the personal QR code changes the title text; groups keep the layout's default.
            if("userinfo".equals(mType)){
                mBackTxtBtn.setText(getString(R.string.my_qr_code));
            }
            JSONObject json = new JSONObject();
            json.put("type" ,mType);
            json.put("info" ,mAkeyId);
            json.put("name" ,mName);
            // Generation is called directly here; the event object only carries the JSON and is
            // not posted on EventBus.
            startGenerateQRCode(new StartGenerateQRCodeEvent(json));
        }
    }

    private void saveQRCodeToAlbum(){
        try{
            if (mBitmap != null) {
                // Saves into the DCIM/Camera folder under Constant.SDCARD_ROOT_PATH, creating the
                // folder chain first if it is absent.
                String path = Constant.SDCARD_ROOT_PATH+"/"+ Environment.DIRECTORY_DCIM + "/Camera";
                File pa = new File(path);
                if (!pa.exists()) {
                    pa.mkdirs();
                }
                // The same id always maps to the same file name; if MD5Encode returns null, the
                // fixed name "qr_code" is used.
                String fileName = MD5.MD5Encode(mAkeyId);
                if(fileName == null){
                    fileName = "qr_code";
                }
                fileName = pa +"/"+ fileName +".jpg";
                ImageUtil.saveImage(mBitmap, fileName, false);
                // Scanning registers the new file with the media store so it shows up in the
                // gallery.
                MediaScannerConnection.scanFile(context, new String[]{fileName}, null, null);
                showToast(getString(R.string.qr_code_saved_in_x)+fileName);
            }
        }catch (Exception e){
            e.printStackTrace();
            showToast(getString(R.string.qr_code_save_fail));
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    /**
     * Fills the nickname and, for groups, the scan hint from current manager data, then reapplies
     * the title colours. A missing user, a missing group or an unknown type returns before any of
     * this.
     */
    private void refreshView() {
        String nick=null;
        if("userinfo".equals(mType)){
            User user = ContacterManager.getInstance().getUserMe();
            if(user == null){
                Log.w(TAG ,"user me is null");
                return ;
            }else{
                nick = user.getNickName();
            }
        }else if( "groupinfo".equals(mType)){
            Group g = GroupManager.getInstance().getGroupbySimplename(mName);
            if(g == null){
                Log.w(TAG ,"group is null");
                return ;
            }else{
                nick = g.getNickName();
            }
            mHintText.setText(getString(R.string.qr_scan_hint_for_g));
        }else{
            Log.w(TAG ,"other type:"+mType);
            return ;
        }
        // The nickname view keeps its previous text when the user or group has no nickname.
        if(nick != null) mNickName.setText(nick);

        refreshViewOnAUKeyStatusChange();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the nickname and title colours reflect data that changed while
        // the screen was hidden.
        refreshView();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        unregisterReceiver(receiver);
        // Frees the QR bitmap's pixel memory after both listeners are removed; mBitmap must not be
        // drawn after this.
        if(mBitmap != null) mBitmap.recycle();
        super.onDestroy();
    }

    //Akey状态变化时候更新界面
    private void refreshViewOnAUKeyStatusChange(){
        View titleBar = findViewById(R.id.main_head);
        // The secure state uses newmaincolor with the black clickable backgrounds, and any other
        // state uses blackish_green with the default backgrounds.
        if(AKeyManager.isSecurity()){
            titleBar.setBackgroundColor(this.getResources().getColor(R.color.newmaincolor));
            mBackTxtBtn.setBackgroundResource(R.drawable.title_clickable_background_black);
            mSaveQRCodeImage.setBackgroundResource(R.drawable.title_clickable_background_black);
        }else{
            titleBar.setBackgroundColor(this.getResources().getColor(R.color.blackish_green));
            mBackTxtBtn.setBackgroundResource(R.drawable.title_clickable_background);
            mSaveQRCodeImage.setBackgroundResource(R.drawable.title_clickable_background);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent must come before init, because init reads getIntent(); init then rebinds the
        // listeners and generates a new code from the new extras.
        setIntent(intent);
        init();
    }

    /**
     * Closes the activity when the JSON is null or its fields cannot be read. Otherwise it builds
     * the code now without an avatar, or builds it later once Glide returns the avatar or fails.
     */
    public void startGenerateQRCode(StartGenerateQRCodeEvent event){
        final JSONObject obj = event.json;
        if(obj == null){
            finish();
        }else{
            final String type ,name;
            try{
                type = obj.getString("type");
                name = obj.getString("name");
            }catch (Exception e){
                finish();
                return;
            }
            String photoUrl=null;
            if ("userinfo".equals(type)) {
                // A user avatar URL is used only when the requested name equals the signed-in
                // username; any other user gets a code without an avatar, drawn with a default
                // image.
                if (name != null && AppConfigManager.getInstance().getUsername().equals(name)) {
                    User u = ContacterManager.getInstance().getUserMe();
                    if (u != null) {
                        photoUrl = u.getHeadImgThumb();
                    }
                }
            }else if("groupinfo".equals(type)){
                if(name != null){
                    Group g = GroupManager.getInstance().getGroupbySimplename(name);
                    if(g != null){
                        photoUrl = g.getAvatarUrl();
                    }
                }
            }

            // With no URL the code is built at once without an avatar. Otherwise it is built after
            // Glide delivers the bitmap, or without an avatar if loading fails.
            if(TextUtils.isEmpty(photoUrl)){
                setAvatarView(null,name,type,obj);
            }else{
                Glide.with(this).load(photoUrl).asBitmap().into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                        setAvatarView(resource,name,mType,obj);
                    }

                    @Override
                    public void onLoadFailed(Exception e, Drawable errorDrawable) {
                        setAvatarView(null,name,type,obj);
                    }
                });
            }

        }
    }

    /**
     * With no bitmap, a default image is chosen: a female avatar for an unknown user or a "Female"
     * gender, a male avatar otherwise, and a group icon for groups. Other types leave the avatar
     * view unchanged.
     */
    private void setAvatarView(Bitmap avatar ,String name ,String type,JSONObject obj){
        if(avatar == null){
            Log.w(TAG ," bitmap is null");
            if ("userinfo".equals(type)) {
                User u ;
                if(AppConfigManager.getInstance().getUsername().equals(name)){
                    u = ContacterManager.getInstance().getUserMe();
                }else{
                    u = ContacterManager.getInstance().getUserInfoByName(name,false,false);
                }
                if (u == null) {
                    mAvatar.setImageResource(R.drawable.default_avatar_female);
                } else {
                    if ("Female".equals(u.getGender())) {
                        mAvatar.setImageResource(R.drawable.default_avatar_female);
                    } else {
                        mAvatar.setImageResource(R.drawable.default_avatar_male);
                    }
                }
            }else if("groupinfo".equals(type)){
                mAvatar.setImageResource(R.drawable.ic_contact_list_picture_group);
            }
        }else{
            mAvatar.setImageBitmap(avatar);
        }

        // The original JSON becomes UTF-8 bytes, then Base64, then a hex string stored as "bi"
        // next to "ver" 2. Base64 makes 4 characters from every 3 bytes, so a 300-byte JSON
        // becomes 400 characters before hex conversion.
        String oldVersionContent = obj.toString();
        String afterBase64 = null;
        try{
            afterBase64 = Base64.encodeBytes(oldVersionContent.getBytes("utf-8"));
        }catch (UnsupportedEncodingException e){
            e.printStackTrace();
            Log.w(TAG,"what????:"+oldVersionContent);
        }
        String afterHex = StringUtil.stringToHex(afterBase64);
        JSONObject newVersion = new JSONObject();
        newVersion.put("ver",Integer.valueOf(2));
        newVersion.put("bi",afterHex);
        //encode ok..
        String finalContent = newVersion.toString();

        Log.w(TAG ,"get qrcode ,after-base64:"+afterBase64);
        Log.w(TAG ,"get qrcode ,after-hex:"+afterHex);
        // The avatar bitmap, which may be null, is handed to QRCodeUtil along with the payload
        // text.
        mBitmap = QRCodeUtil.encodeAsBitmap(finalContent,avatar);
        if(mBitmap != null){
            // Display is left to the event handler, which EventBus runs on the main thread; a null
            // result closes the screen instead.
            EventBus.getDefault().post(new GenerateQRCodeFinishEvent());
        }else{
            Log.w(TAG ,"bitmap is null ");
            finish();
        }
    }

    public void onEventMainThread(GenerateQRCodeFinishEvent event) {
        if(mBitmap != null){
            mQRCodeImage.setImageBitmap(mBitmap);

            // Scales from 0 to full size on both axes around the view's centre over 700 ms; the
            // scan hint appears only when the animation ends.
            ScaleAnimation scaleAnimation=new ScaleAnimation(0f,1f,0f,1f,Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
            scaleAnimation.setDuration(700);
            scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                             mHintText.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            mQRCodeImage.setAnimation(scaleAnimation);
        }else{
            Log.w(TAG ,"bitmap is null ,not set qrcode");
        }
    }

    public void onEventMainThread(GroupEvent event) {
        String simpleName = event.getmGroupSimpleName();
        int type = event.getmEventType();
        // Only events for the group named by mName act; a dissolve or a kick shows the same
        // "expired" toast and closes the screen, and other event types are ignored.
        if (simpleName != null && mName != null && simpleName.equals(mName)) {
            if (GroupEvent.BE_DISSOLVED == type) {
                showToast(getString(R.string.group_expired));
                finish();
            } else if (GroupEvent.BE_KICKED == type) {
                showToast(getString(R.string.group_expired));
                finish();
            }
        }
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The filter registered in onCreate admits only this action, so each delivery
            // reapplies the title colours for the new key state.
            if (action.equals(Constant.AKEY_STATUS_UPDATE)) {
                refreshViewOnAUKeyStatusChange();
            }
        }
    };
}
