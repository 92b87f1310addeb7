/*
 * Shows one user's avatar full screen and lets the viewer pinch to resize it. The user is looked
 * up by the JID in the "aim_user" extra. The original or thumbnail URL is then loaded through
 * Universal Image Loader, with the cached head bitmap or a gender default shown while the download
 * runs. The loaded or default image is kept in the static bitmap field and its size in
 * primaryWidth/primaryHeight. Pinch zoom runs only once those are set, and a quick tap closes the
 * screen.
 */
package com.view.asim.activity.im;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.asim.protobuf.Akeychat;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.view.asim.R;
import com.view.asim.activity.ActivitySupport;
import com.view.asim.dbg.Log;
import com.view.asim.manager.AppConfigManager;
import com.view.asim.manager.ContacterManager;
import com.view.asim.model.User;
import com.view.asim.utils.StringUtil;

public class UserAvatarActivity extends ActivitySupport {
    public final static String TAG = "UserAvatarActivity";
    /**
     * DRAG is set on the first finger down. ZOOM is set only when a second finger lands more than
     * 20 px away. NONE is set when the second finger lifts.
     */
    static final int NONE = 0;
    static final int DRAG = 1;
    static final int ZOOM = 2;

    private User mUser = null;

    private ImageView avatarImg;

    //图片加载器配置
    private ImageLoader imageLoader;
    private DisplayImageOptions imgOptions;

    private ProgressDialog progressDialog;
    /**
     * Static, so it is shared by every instance of this activity. scale() always resamples from
     * it, not from the image currently shown.
     */
    private static Bitmap bitmap = null; // 原位图
    private int primaryWidth;// 原图宽
    private int primaryHeight;// 原图高
    private long lastFingerDownMillis = 0;
    /**
     * Cumulative factors relative to the original size; scale() never lets them fall below 1.
     */
    private double scaleWidth = 1;
    private double scaleHeight = 1;
    private int mode = NONE; // 初始状态

    /**
     * Finger spread measured when the second finger lands. Move events do not update it, so each
     * move is compared with the spread at that first moment.
     */
    float oldDist = 1f;
    private PointF prev = new PointF();
    /**
     * Only the updateView overloads use this matrix; scale() builds its own local one.
     */
    private Matrix matrix = new Matrix();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.user_avatar);

        init();
        displayAvatar();
    }

    private void init() {
        String jid = getIntent().getStringExtra("aim_user");
        Log.d(TAG, "modify user key,jid:" + jid);
        // Lookup order: contacts first, then the own account if the JID equals username@service
        // name, otherwise the stranger record.
        mUser = ContacterManager.getInstance().getUserIncontacters(jid);
        if(mUser == null) {
            String myJid = AppConfigManager.getInstance().getUsername() + "@" + AppConfigManager.getInstance().getServer().getXmppServiceName();
            if(jid.equals(myJid)) {
                mUser = ContacterManager.getInstance().getUserMe();
            } else {
                mUser = ContacterManager.getInstance().getOneStrangerByJid(jid);
            }
        }

        // Images are cached on disc, rotated by EXIF orientation and decoded to the exact target
        // size.
        imgOptions = new DisplayImageOptions.Builder()
                .cacheOnDisc(true).considerExifParams(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .build();

        imageLoader = ImageLoader.getInstance();
        avatarImg = (ImageView) findViewById(R.id.avatar_img_download);
    }

    private void displayAvatar() {
        // With no user, the size fields stay 0, so pinch zoom stays disabled.
        if(mUser == null) {
            avatarImg.setImageResource(R.drawable.default_avatar_male);
            return;
        }

        String headImgThumb = mUser.getHeadImgThumb();
        String headImgOrignal = mUser.getHeadImgOrignal();
        final Bitmap headImg = mUser.getHeadImg();
        if(StringUtil.isEmptyString(headImgThumb) && StringUtil.isEmptyString(headImgOrignal)) { //如果引用地址为空
            showDefaultAvatar();
            return;
        } else {
            // The original image is preferred; the thumbnail is used only when the original URL is
            // empty.
            String avatarUrl = StringUtil.isEmptyString(headImgOrignal) ? headImgThumb : headImgOrignal;

            imageLoader.displayImage(avatarUrl, avatarImg, imgOptions, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    // Placeholder during the download: the user's cached head bitmap if it has
                    // non-zero area, otherwise the gender default, which also sets bitmap and the
                    // size fields.
                    if (headImg != null && headImg.getHeight() * headImg.getWidth() > 0) {
                        avatarImg.setImageBitmap(headImg);
                    } else {
                        showDefaultAvatar();
                    }

                    // Created when loading starts; the failed, complete and cancelled callbacks
                    // dismiss it.
                    progressDialog = new ProgressDialog(getContext());
                    progressDialog.setCancelable(true);
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.show();
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    progressDialog.dismiss();
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    // Only a non-null result replaces the placeholder and becomes the zoom source.
                    if (loadedImage != null) {
                        bitmap = loadedImage;
                        avatarImg.setImageBitmap(bitmap);
                        primaryWidth = bitmap.getWidth();
                        primaryHeight = bitmap.getHeight();

                        progressDialog.dismiss();
                    }
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                    progressDialog.dismiss();
                }
            });
        }
    }

    private void showDefaultAvatar() {
        int avatar;
        // The gender string is compared with the Female enum name; any other value, including
        // null, gives the male default.
        if (Akeychat.Sex.Female.toString().equals(mUser.getGender()))
            avatar = R.drawable.default_avatar_female;
        else avatar = R.drawable.default_avatar_male;
        bitmap = BitmapFactory.decodeResource(getResources(),avatar);

        // decodeResource can return null. In that case the male resource is shown and the size
        // fields are left unchanged.
        if (bitmap == null) {
            avatarImg.setImageResource(R.drawable.default_avatar_male);
        } else {
            avatarImg.setImageBitmap(bitmap);
            primaryWidth = bitmap.getWidth();
            primaryHeight = bitmap.getHeight();
        }
    }

    /**
     * The other two overloads only accumulate a translate or scale into matrix; nothing changes on
     * screen until this one applies it.
     */
    void updateView() {
        avatarImg.setImageMatrix(matrix);
    }

    void updateView(float distanceX, float distanceY) {
        matrix.postTranslate(distanceX, distanceY);
    }

    void updateView(float distanceX, float distanceY, float PointfX, float PointfY) {
        matrix.postScale(distanceX, distanceY, PointfX, PointfY);
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Masking drops the pointer index bits, so a second finger's down and up events match
        // POINTER_DOWN and POINTER_UP.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                lastFingerDownMillis = System.currentTimeMillis();
                prev.set(event.getX(), event.getY());
                mode = DRAG;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                oldDist = spacing(event);
                if (oldDist > 20f) {
                    mode = ZOOM;
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                mode = NONE;
                break;
            case MotionEvent.ACTION_MOVE:
                // Each move event in ZOOM mode takes at most one step, with a 2 px dead band. With
                // oldDist 100, newDist 103 zooms in and 99 does nothing. Because oldDist is fixed,
                // a held spread keeps stepping on every move.
                if(bitmap != null && primaryHeight*primaryWidth > 0 && mode == ZOOM) {
                    float newDist = spacing(event);
                    if (newDist > oldDist + 2f) {
                        scale(1.25, 1.25);
                    }
                    if (newDist < oldDist - 2f) {
                        scale(0.80, 0.80);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                long currentFingerUpMillis = System.currentTimeMillis();
                // Any release within 150 ms of the first finger down closes the screen, however
                // far the finger moved. For example, down at 1000 ms and up at 1120 ms closes it.
                if(currentFingerUpMillis - lastFingerDownMillis < 150) {
                    finish();
                }
                break;
        }
        return true;
    }

    /**
     * Euclidean distance between pointers 0 and 1. It is called only on POINTER_DOWN and on moves
     * in ZOOM mode, when two pointers are down.
     */
    private float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    private void scale(double scale_width, double scale_height) {
        // 如果是放大的话，首先判断放大到宽度是否达到窗口宽度，是，不处理，不是做放大处理
        if (scale_width > 1 && scaleWidth * primaryWidth >= getWindowManager().getDefaultDisplay().getWidth()) {
            // The check uses the factor before it is multiplied, so the last step can overshoot.
            // With primaryWidth 400 and a 720 px display, 1.5625 gives 625 px, which passes, and
            // the next step gives 781 px.
            return;
        }
        // 如果是放大的话，判断放大到高度是否达到窗口高度，是，不处理，不是做放大处理
        if (scale_width > 1 && scaleHeight * primaryHeight >= getWindowManager().getDefaultDisplay().getHeight()) {
            return;
        }
        // 如果不是放大就直接缩放了
        scaleWidth *= scale_width;
        scaleHeight *= scale_height;
        // Shrinking stops at the original size. For example, 1.25 × 0.8 gives 1.0, and a further
        // 0.8 would give 0.8, which is clamped back to 1.
        if (scaleWidth < 1) {
            scaleWidth = 1;
        }
        if (scaleHeight < 1) {
            scaleHeight = 1;
        }
        Matrix matrix = new Matrix();
        matrix.postScale((float) scaleWidth, (float) scaleHeight);
        // Each call resamples the original bitmap with filtering, so repeated steps do not
        // compound quality loss. A new bitmap is created on every zoom step.
        Bitmap newBmp = Bitmap.createBitmap(bitmap, 0, 0, primaryWidth, primaryHeight, matrix, true);
        avatarImg.setImageBitmap(newBmp);
    }
}
