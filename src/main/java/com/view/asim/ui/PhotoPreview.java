/*
 * Shows one photo in a preview screen, using a zoomable GestureImageView for still images and a
 * plain ImageView that Glide fills for GIFs, with exactly one of the two made visible per display.
 * Local paths and URLs load through Universal Image Loader in loadImage and loadImagewithOption.
 * Chat attachments go through loadEncynImage, which downloads the bytes on a pool thread, decrypts
 * them when needed and passes the local file to loadOriginImage. loadOriginImage then saves and
 * displays the bitmap, updates the stored message and posts refresh events. The message field, set
 * only by the ChatMessage constructor, must be non-null before loadEncynImage or the non-GIF
 * completion of loadOriginImage runs, since both read its attachment.
 */
package com.view.asim.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.view.asim.R;
import com.view.asim.comm.ApplicationContext;
import com.view.asim.dbg.Log;
import com.view.asim.event.RefreshImageAfterImageLoad;
import com.view.asim.event.RefreshMessageEvent;
import com.view.asim.manager.AKeyManager;
import com.view.asim.manager.AppConfigManager;
import com.view.asim.manager.ContacterManager;
import com.view.asim.manager.MessageManager;
import com.view.asim.manager.NewUnStableChatManager;
import com.view.asim.model.Attachment;
import com.view.asim.model.ChatMessage;
import com.view.asim.model.PhotoModel;
import com.view.asim.model.User;
import com.view.asim.polites.GestureImageView;
import com.view.asim.task.ThreadPoolTask;
import com.view.asim.utils.DateUtil;
import com.view.asim.utils.FileUtil;
import com.view.asim.utils.ImageUtil;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;

public class PhotoPreview extends LinearLayout implements View.OnClickListener {
    private Context mContext;

    private ProgressBar pbLoading;
    /**
     * Zoomable view for still images; it is the only child whose clicks this class listens to.
     */
    public GestureImageView ivContent;
    /**
     * Plain view that receives GIF animations from Glide.
     */
    public ImageView imageView;
    /**
     * Chat message whose attachment is shown; loadEncynImage and loadOriginImage read its
     * attachment, sender and chat type.
     */
    private ChatMessage message;
    private static final String TAG = "PhotoPreview";
    /**
     * Rebuilt on each non-GIF load in loadImagewithOption and loadOriginImage, so no earlier
     * options carry over.
     */
    private DisplayImageOptions options;
    /**
     * Listener stored by the overridden setOnClickListener and called only for taps on ivContent.
     */
    private View.OnClickListener clickListener;
    /**
     * Percent text updated by the download progress callback and hidden with the progress bar
     * whenever a load finishes.
     */
    private TextView mPrecent;

    /**
     * Every constructor ends up here: it inflates the layout into this view, looks up the children
     * and registers this view as ivContent's click handler.
     */
    public PhotoPreview(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.view_photopreview, this,
                true);
        mContext = context;
        pbLoading = (ProgressBar) findViewById(R.id.pb_loading_vpp);
        mPrecent = (TextView) findViewById(R.id.precent_text);
        ivContent = (GestureImageView) findViewById(R.id.iv_content_vpp);
        imageView = (ImageView) findViewById(R.id.iv_content_img);
        ivContent.setOnClickListener(this);
    }

    /**
     * The attributes and style are ignored; only the inflating constructor runs.
     */
    public PhotoPreview(Context context, AttributeSet attrs, int defStyle) {
        this(context);
    }

    public PhotoPreview(Context context, AttributeSet attrs) {
        this(context);
    }

    public PhotoPreview(Context context, ChatMessage message) {
        this(context);
        this.message = message;
    }

    public void loadImage(PhotoModel photoModel) {
        loadImage("file://" + photoModel.getOriginalPath());
    }

    /**
     * Loads with the loader's default options and no GIF check, and sets the bitmap straight on
     * ivContent without changing which view is visible.
     */
    public void loadImage(String path) {
        ImageLoader.getInstance().loadImage(path,
                new SimpleImageLoadingListener() {

                    @Override
                    public void onLoadingComplete(String imageUri, View view,
                            Bitmap loadedImage) {
                        ivContent.setImageBitmap(loadedImage);
                        pbLoading.setVisibility(View.GONE);
                        mPrecent.setVisibility(View.GONE);
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view,
                            FailReason failReason) {
                        ivContent.setImageDrawable(getResources().getDrawable(
                                R.drawable.ic_picture_loadfailed));
                        pbLoading.setVisibility(View.GONE);
                        mPrecent.setVisibility(View.GONE);
                    }
                });
    }

    /**
     * Shows the GIF view and hides the zoomable one; the null checks keep this from throwing if a
     * view id was not found in the layout.
     */
    public void prepareForDisplayGif() {
        if (imageView != null) {
            imageView.setVisibility(View.VISIBLE);
        }
        if (ivContent != null) {
            ivContent.setVisibility(View.GONE);
        }
    }

    public void prepareForDisplayNoGif() {
        if (imageView != null) {
            imageView.setVisibility(View.GONE);
        }
        if (ivContent != null) {
            ivContent.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Picks the display path by file type: GIFs go to Glide with a plain file path, and other
     * images are decoded to a bitmap first.
     */
    public void loadImagewithOption(final String path) {
        if (ImageUtil.isGifImage(path)) {
            String tempPath = path;
            if (path.startsWith("file://")) {
                tempPath = path.substring("file://".length());
            }
            // No bitmap is needed because the GIF branch of displayImage loads from the path
            // itself and also hides the progress views.
            displayImage(null, tempPath);
        } else {
            // RGB_565 takes two bytes per pixel instead of four, which halves bitmap memory;
            // EXACTLY scales to the target size and considerExifParams applies the photo's EXIF
            // orientation.
            options = new DisplayImageOptions.Builder()
                    .resetViewBeforeLoading(true).cacheOnDisc(true)
                    .imageScaleType(ImageScaleType.EXACTLY)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .considerExifParams(true)
                    .displayer(new FadeInBitmapDisplayer(300)).build();
            ImageLoader.getInstance().loadImage(path, options,
                    new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {

                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view,
                                FailReason failReason) {
                            Log.d(TAG,
                                    "image load with option failed: "
                                            + failReason.getType());
                            ivContent.setImageDrawable(getResources()
                                    .getDrawable(R.drawable.ic_picture_loadfailed));
                            pbLoading.setVisibility(View.GONE);
                            mPrecent.setVisibility(View.GONE);
                        }

                        @Override
                        public void onLoadingComplete(String imageUri,
                                View view, Bitmap bitmap) {
                            // The path is known not to be a GIF here, so displayImage takes its
                            // bitmap branch and switches to ivContent.
                            displayImage(bitmap, path);
                            pbLoading.setVisibility(View.GONE);
                            mPrecent.setVisibility(View.GONE);
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri,
                                View view) {

                        }
                    });

        }

    }

    /**
     * The listener is only stored, not attached to this layout, so taps on the layout itself reach
     * no one; onClick forwards only taps on ivContent.
     */
    @Override
    public void setOnClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;

    }

    @Override
    public void onClick(View v) {
        // Only ivContent is registered with this handler, so the switch has one real case; the
        // forwarded view is ivContent rather than this layout.
        switch (v.getId()) {
        case R.id.iv_content_vpp:
            if (clickListener != null) {
                clickListener.onClick(ivContent);
            }
            break;

        default:
            break;
        }
    }

    /**
     * Chooses the view from the path alone, so callers must pass a path whose name shows whether
     * the image is a GIF, even when the decoded bitmap is already in hand.
     */
    public void displayImage(Bitmap loadedImage, String path) {
        if (ImageUtil.isGifImage(path)) {
            prepareForDisplayGif();
            // The error drawable is decoded from the same file before Glide starts, so if GIF
            // decoding fails a still frame of the file is shown; DiskCacheStrategy.NONE keeps
            // Glide from writing cache copies.
            Glide.with(mContext)
                    .load(path)
                    .asGif()
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .error(ImageUtil.bitmapToDrawable(FileUtil
                            .readBitmapFromLocalFile(path))).into(imageView);
            pbLoading.setVisibility(View.GONE);
            mPrecent.setVisibility(View.GONE);
        } else {
            // The bitmap branch leaves the progress views alone; the load callbacks that call
            // displayImage hide them right after.
            prepareForDisplayNoGif();
            ivContent.setImageBitmap(loadedImage);
        }
    }

    @SuppressWarnings("deprecation")
    public void loadOriginImage(final String downloadUrl, final int position) {
        Log.i(TAG, "load origin image from " + downloadUrl);
        String path = downloadUrl;
        String prefix = "file://";
        if (path.startsWith(prefix)) {
            path = path.substring(prefix.length());
        }
        if (ImageUtil.isGifImage(path)) {
            prepareForDisplayGif();
            // Uses the application context instead of mContext for this Glide request.
            Glide.with(ApplicationContext.get())
                    .load(path)
                    .asGif()
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .error(ImageUtil.bitmapToDrawable(FileUtil
                            .readBitmapFromLocalFile(path))).into(imageView);
            pbLoading.setVisibility(View.GONE);
            mPrecent.setVisibility(View.GONE);
        } else {
            Log.i(TAG, "start load image not gif image:" + path);
            options = new DisplayImageOptions.Builder()
                    .resetViewBeforeLoading(true).cacheOnDisc(true)
                    .imageScaleType(ImageScaleType.EXACTLY)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .considerExifParams(true)
                    .displayer(new FadeInBitmapDisplayer(300)).build();
            // The null target size lets the loader pick its default size; the last listener feeds
            // the percent text.
            ImageLoader.getInstance().loadImage(downloadUrl, null, options,
                    new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view,
                                FailReason failReason) {
                            Log.d(TAG,
                                    "image load failed: "
                                            + failReason.getType());
                            ivContent.setImageDrawable(getResources()
                                    .getDrawable(R.drawable.ic_picture_loadfailed));
                            pbLoading.setVisibility(View.GONE);
                            mPrecent.setVisibility(View.GONE);
                        }

                        @Override
                        public void onLoadingComplete(String imageUri,
                                View view, Bitmap loadedImage) {
                            // Anti-screenshot attachments (antiShot == 1) are saved under their
                            // origin key, all others under their plain key, so both paths in this
                            // class pick the key the same way.
                            Attachment attachment = message.getAttachment();
                            String key;
                            if (attachment.getAntiShot() == 1) {
                                key = attachment.getOriginKey();
                            } else {
                                key = attachment.getKey();
                            }
                            String imageDir = FileUtil
                                    .getImagePathByWith(message.getWith());
                            String saveName = imageDir
                                    + ImageUtil.getLocalSrcImageNameByKey(key);
                            try {
                                // Writes only when the saved name resolves inside the chat's image
                                // directory and FileUtil.checkPathValid returns false; a failed
                                // save is logged and the image is still displayed.
                                if (isInsideDir(imageDir, saveName)
                                        && !FileUtil.checkPathValid(saveName)) {
                                    ImageUtil.saveImage(loadedImage, saveName);
                                }
                            } catch (Exception e) {
                                Log.w(TAG, "save failed");
                                e.printStackTrace();
                            }
                            // The saved name, not the download URL, decides the GIF check inside
                            // displayImage.
                            displayImage(loadedImage, saveName);
                            pbLoading.setVisibility(View.GONE);
                            mPrecent.setVisibility(View.GONE);

                            // Single and group messages are written back and a message refresh is
                            // posted; unstable chats update only if the message still exists
                            // there, and return early otherwise, so no image refresh is posted;
                            // any other chat type skips the update but still posts the image
                            // refresh.
                            if ("single".equals(message.getChatType())
                                    || "group".equals(message.getChatType())) {
                                MessageManager.getInstance().updateIMMessage(
                                        message);
                                EventBus.getDefault()
                                        .post(new RefreshMessageEvent(message,
                                                false, false));
                            } else if ("unstable".equals(message
                                    .getChatType())) {
                                if (NewUnStableChatManager
                                        .getIntance()
                                        .getUnstableMessageByUniqueID(
                                                message.getUniqueId()) == null)
                                    return;
                                NewUnStableChatManager.getIntance()
                                        .updateUnStableIMMessage(message);
                            }
                            EventBus.getDefault().post(
                                    new RefreshImageAfterImageLoad(message,
                                            position));
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri,
                                View view) {
                        }
                    }, new ImageLoadingProgressListener() {
                        @Override
                        public void onProgressUpdate(String imageUri,
                                View view, int current, int total) {
                            // A non-positive total, such as an unknown content length, would make
                            // the division below fail, so the update is dropped.
                            if (total <= 0) {
                                Log.w(TAG, "illegal total:" + total);
                                return;
                            }
                            // For example, 3500 of 10000 gives 35 and is skipped, while 4000 gives
                            // 40 and is shown, so the text changes at most every ten percent.
                            // The product is computed as a long so large downloads do not overflow.
                            int ratio = (int) ((current * 100L) / total);
                            if (ratio % 10 == 0) {
                                mPrecent.setText(ratio + "%");
                            }
                        }
                    });
        }

    }

    /**
     * Runs the download and decryption on a ThreadPoolTask and calls loadOriginImage with the
     * resulting local file; any failure returns null, which is only logged, so nothing is
     * displayed.
     */
    public void loadEncynImage(final String downloadUrl, final Context context,
            final int position) {
        new ThreadPoolTask<String, Integer, String>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected String doInBackground(String... params) {
                String downloadUrl = params[0];
                Attachment attachment = message.getAttachment();
                // The attachment size string must parse as a long or this throws
                // NumberFormatException; the value is the original length handed to decryptFile.
                long originLength = Long.parseLong(attachment.getSize());
                String fileSavePath = FileUtil.getImagePathByWith(message
                        .getWith());
                String saveName;
                if (attachment.getAntiShot() == 1) {
                    saveName = fileSavePath + attachment.getOriginKey();
                } else {
                    saveName = fileSavePath + attachment.getKey();
                }
                // A key that resolves outside the directory, for example "../x", fails the
                // canonical-path check and the task returns null before anything is written.
                if (!isInsideDir(fileSavePath, saveName)) {
                    Log.w(TAG, "invalid attachment key");
                    return null;
                }
                File dir = new File(fileSavePath);

                FileUtil.createDir(dir);

                // The second argument is 60 * 1000 * 10 = 600000; a null result leaves saveName
                // null, which ends the load.
                byte[] thumbBm = ImageUtil.getBytesFromUrl(downloadUrl,
                        60 * 1000 * 10);
                if (null == thumbBm) {
                    saveName = null;
                } else {
                    // Encrypted messages are stored with a .encr suffix first and decrypted to the
                    // name without it; plain messages are saved under their key as they are.
                    if ("encryption".equals(message.getSecurity())) {
                        try {

                            if (!saveName.endsWith(".encr")) {
                                saveName += ".encr";
                            }
                            ImageUtil.saveFile(context, thumbBm, saveName);

                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        String decryptFileName = saveName;
                        // Decryption runs only when the key type is set and does not contain the
                        // text "null"; otherwise the .encr file's path is returned as it is.
                        if (message.getAKeyType() != null
                                && (message.getAKeyType() == null || !message
                                        .getAKeyType().contains("null"))) {
                            Log.i(TAG, "decrypt file " + saveName
                                    + " start on " + DateUtil.getCurDateStr());
                            // Strips the suffix to get the output name, for example "abc.jpg.encr"
                            // becomes "abc.jpg".
                            if (decryptFileName.endsWith(".encr"))
                                decryptFileName = decryptFileName
                                        .substring(
                                                0,
                                                decryptFileName.length()
                                                        - ".encr".length());
                            User user;
                            String userNameStr = message.getFrom();
                            // The sender's user name is the part before '@', so "name@host" gives
                            // "name"; the local user's own record is used when it matches the
                            // configured username, otherwise the contact record.
                            String srcName = userNameStr.split("@")[0];
                            if (AppConfigManager
                                    .getInstance()
                                    .getUsername()
                                    .equals(srcName)) {
                                user = ContacterManager.getInstance()
                                        .getUserMe();
                            } else {
                                user = ContacterManager.getInstance()
                                        .getUserInfoByName(srcName, false, true);
                            }
                            if (user == null) {
                                Log.w(TAG, "user is not exist");
                                saveName = null;
                            } else {
                                // decryptFile reads the .encr file and writes decryptFileName; if
                                // no working key or no user is found the task returns null and the
                                // encrypted file stays on disk.
                                try {
                                    AKeyManager.getInstance().decryptFile(user,
                                            originLength, saveName,
                                            decryptFileName,
                                            message.getAKeyType());
                                } catch (AKeyManager.NoWorkingAKey e) {
                                    e.printStackTrace();

                                    return null;
                                } catch (AKeyManager.NoUser e) {
                                    e.printStackTrace();
                                    return null;
                                }

                                // After a successful decryption the encrypted copy is deleted and
                                // the decrypted file becomes the result.
                                if (!TextUtils.isEmpty(saveName)) {
                                    File saveFile = new File(saveName);
                                    if (null != saveFile && saveFile.exists()) {
                                        saveFile.delete();
                                    }
                                }
                                Log.i(TAG, "decrypt file " + saveName
                                        + " end on " + DateUtil.getCurDateStr()
                                        + ",decrypt:" + decryptFileName);
                                saveName = decryptFileName;
                            }
                        }
                    } else {
                        // An IOException here is only printed, so the path is still returned even
                        // if the file was not written.
                        try {
                            ImageUtil.saveFile(context, thumbBm, saveName);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                return saveName;
            }

            @Override
            protected void onProgressUpdate(Integer... values) {

            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                if (result != null) {
                    loadOriginImage("file://" + result, position);
                } else {
                    Log.d(TAG, "result is null,loadOriginImage error.");
                }
            }

        }.execute(downloadUrl);

    }

    /**
     * Canonical paths resolve ".." and symbolic links before the prefix test, and the trailing
     * separator keeps "/a/img" from matching "/a/img2/x"; any IOException counts as outside.
     */
    private static boolean isInsideDir(String dir, String path) {
        try {
            String base = new File(dir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.startsWith(base.endsWith(File.separator) ? base
                    : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

}
