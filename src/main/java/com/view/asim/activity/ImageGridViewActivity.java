/*
 * Lets the user pick images from the device's media store in a grid grouped by folder, then
 * returns copies of the chosen files to the caller. onCreate starts a background MediaStore scan
 * that fills the shared image and folder lists. When the scan ends, the main-thread handler builds
 * the grid adapter and the folder popup. Choosing a folder in the popup rescans that album on
 * another thread and posts back to the same handler, and selection changes arrive as EventBus
 * events that update the title and the confirm button. Confirm copies or recompresses each
 * selected file into the cache directory on a worker thread, and a second handler returns the new
 * paths with RESULT_OK.
 */
package com.view.asim.activity;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.view.asim.R;
import com.view.asim.event.ImageChooseEvent;
import com.view.asim.model.ImageFloder;
import com.view.asim.model.PhotoModel;
import com.view.asim.utils.FileUtil;
import com.view.asim.utils.ImageUtil;
import com.view.asim.utils.RegexUtil;
import com.view.asim.view.ListImageDirPopWindow;
import com.view.asim.view.MyImageAdapter;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Receives folder choices through selected(), which the popup calls once initListDirPopupWindw has
 * registered this activity as its listener.
 */
public class ImageGridViewActivity extends ActivitySupport implements
        ListImageDirPopWindow.OnImageDirSelected {


    private static final String TAG = "ImageGridViewActivity";
    /**
     * Read from the "purpose" extra; the value "select_a_qr_code_img" hides the preview button and
     * limits confirm to a single image.
     */
    private String mPurpose;
    private RelativeLayout mBottomLy;
    private TextView mChooseDir;
    private TextView mImageCount;
    /**
     * Sum of the matching image files across every folder found by getImages, shown as the count
     * for the initial all-images grid.
     */
    int totalCount = 0;
    private int mScreenHeight;
    private LinearLayout mBack;
    private TextView mTitle;
    private Button mPreview;
    private Button mConfirm;
    protected String currentName;
    private ProgressDialog mProgressDialog;
    private GridView mGirdView;
    private MyImageAdapter adapter;
    /**
     * Holds full paths after the initial scan, but only bare file names once selected() replaces
     * it, which matches the base directory the adapter is then given.
     */
    private List<String> mImgs = new ArrayList<String>();
    private ProgressDialog mDialog;
    /**
     * After the scan this is the folder with the most pictures, and later the folder picked in the
     * popup; it stays null when the scan finds no folder, which dataToView treats as having no
     * pictures.
     */
    private File mImgDir;
    /**
     * Used only during the scan so that each directory produces one ImageFloder; it is set to null
     * when the scan ends.
     */
    private HashSet<String> mDirPaths = new HashSet<String>();
    private List<ImageFloder> mImageFloders = new ArrayList<ImageFloder>();
    private ListImageDirPopWindow mListImageDirPopWindow;
    /**
     * Highest per-folder count seen so far in the scan, used to decide which folder becomes
     * mImgDir.
     */
    private int mPicsSize;

    private final int SCAN_FILEFOLDER_END = 0;
    private final int SCAN_FILEFOLDER_IMAGE_SELECTED = 2;
    /**
     * Filled by the confirm worker thread with the cache copies and handed back to the caller
     * under the "imageUrl" extra.
     */
    private ArrayList<String> photosPath = new ArrayList<String>();
    /**
     * Created along with the activity, so its messages are handled on the activity's thread, which
     * lets the confirm worker set the result and finish from there.
     */
    private Handler mHandlerForDialog = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Only the value sent at the end of the confirm worker sets the result; any other
            // message is ignored.
            if (msg.what == 272) {
                Intent intent = new Intent();
                intent.putStringArrayListExtra("imageUrl", photosPath);
                setResult(RESULT_OK, intent);
                finish();
            }
        }
    };


    /**
     * Main-thread side of both background scans: the worker threads only fill lists and post a
     * message here, and every view change happens in this handler.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case (SCAN_FILEFOLDER_END): {
                    mProgressDialog.dismiss();
                    // The popup is built only here, once the scan has completed mImageFloders, so
                    // it never shows a partial folder list.
                    dataToView();
                    initListDirPopupWindw();
                    break;
                }
                case (SCAN_FILEFOLDER_IMAGE_SELECTED): {
                    ImageFloder floder = (ImageFloder) msg.obj;
                    // The adapter for a single folder gets mImgDir as its base path and false,
                    // unlike the all-images adapter that dataToView creates with null and true.
                    adapter = new MyImageAdapter(getApplicationContext(), mImgs,
                            R.layout.grid_item, mImgDir.getAbsolutePath(), false);
                    mGirdView.setAdapter(adapter);
                    mImageCount.setText(mImgs.size() + getResources().getString(R.string.x_counts));

                    // Folder names matched by RegexUtil.isImagePhoneNumber are shown masked by
                    // getDisplayTitle instead of as they are.
                    if (RegexUtil.isImagePhoneNumber(floder.getName())) {
                        String name = getDisplayTitle(floder);
                        mChooseDir.setText(name);
                    } else {
                        mChooseDir.setText(floder.getName());
                    }

                    mListImageDirPopWindow.dismiss();
                    break;
                }
            }
        }
    };


    /**
     * Shows every scanned image, and the label uses the total summed over folders rather than
     * mImgs.size().
     */
    private void dataToView() {
        if (mImgDir == null) {
            Toast.makeText(getApplicationContext(),
                    getResources().getString(R.string.no_picture), Toast.LENGTH_SHORT).show();
            return;
        }
        adapter = new MyImageAdapter(getApplicationContext(), mImgs,
                R.layout.grid_item, null, true);
        mGirdView.setAdapter(adapter);
        mImageCount.setText(totalCount + getResources().getString(R.string.x_counts));
    }

    /**
     * The popup fills the width and takes 70% of the screen height, for example 1344 pixels on a
     * screen 1920 pixels high.
     */
    private void initListDirPopupWindw() {
        mListImageDirPopWindow = new ListImageDirPopWindow(
                WindowManager.LayoutParams.MATCH_PARENT, (int) (mScreenHeight * 0.7),
                mImageFloders, LayoutInflater.from(getApplicationContext())
                .inflate(R.layout.popupwindow_list_layout, null));

        mListImageDirPopWindow
                .setOnDismissListener(new PopupWindow.OnDismissListener() {

                    @Override
                    public void onDismiss() {
                        // The mBottomLy click handler dims the window to 0.3 when it shows the
                        // popup; this listener restores full opacity however the popup is closed.
                        WindowManager.LayoutParams lp = getWindow()
                                .getAttributes();
                        lp.alpha = 1.0f;
                        getWindow().setAttributes(lp);

                    }
                });

        mListImageDirPopWindow.setOnImageDirSelected(this);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_imagegridview);
        DisplayMetrics outMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        mScreenHeight = outMetrics.heightPixels;

        final Intent intent = getIntent();
        if (intent != null) {
            mPurpose = intent.getStringExtra("purpose");
        }

        // Shown while confirm processes files and dismissed in onDestroy.
        mDialog = new ProgressDialog(context);
        mDialog.setMessage(getResources().getString(R.string.load_group_ing));

        currentName = getString(R.string.picture_recently);
        // Subscribes here and unsubscribes in onDestroy, which covers the two onEventMainThread
        // handlers.
        register();
        initView();
        // The scan finishes later on mHandler, and that is where adapter and
        // mListImageDirPopWindow get created; the listeners set up in initEvent rely on both.
        getImages();
        initEvent();
    }


    private void initView() {
        mBack = (LinearLayout) findViewById(R.id.image_bv_back_lh);
        mTitle = (TextView) findViewById(R.id.image_tv_title_lh);
        mPreview = (Button) findViewById(R.id.image_btn_right_lh);
        mConfirm = (Button) findViewById(R.id.button_confirm);
        mGirdView = (GridView) findViewById(R.id.image_grid_view);
        mChooseDir = (TextView) findViewById(R.id.textview_choose_dir);
        mImageCount = (TextView) findViewById(R.id.textview_total_count);
        mBottomLy = (RelativeLayout) findViewById(R.id.layout_bottom);

        // In QR mode the preview button is hidden, so only confirm leads out of the screen.
        if ("select_a_qr_code_img".equals(mPurpose)) {
            mPreview.setVisibility(View.GONE);
        }
    }

    private void initEvent() {
        mBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        mPreview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The preview result comes back with request code 0x11 and is handled in
                // onActivityResult.
                final ArrayList<String> path = adapter.getImagePathList();
                if (path.size() == 0) {
                    Toast.makeText(context, getResources().getString(R.string.choose_and_picture_preview), Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent = new Intent(ImageGridViewActivity.this, ImageSelectPreviewActivity.class);
                    intent.putStringArrayListExtra("photodata", path);
                    startActivityForResult(intent, 0x11);

                }
            }
        });
        // Confirm starts disabled and grey; the RefreshBtn handler enables it once the adapter
        // reports a selection.
        mConfirm.setBackgroundResource(R.drawable.btn_gray_rectangle);
        mConfirm.setEnabled(false);
        mConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In QR mode, selecting more than one image only shows a toast and nothing is
                // processed.
                if ("select_a_qr_code_img".equals(mPurpose) && adapter.getImagePathList().size() > 1) {
                    if (null != mDialog && mDialog.isShowing()) {
                        mDialog.dismiss();
                    }
                    showToast(getString(R.string.only_a_qr_img_for_scan));
                } else {
                    mDialog.show();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            photosPath.clear();
                            ArrayList<String> tempPath = adapter.getImagePathList();
                            // Each file has its own try block, so a file that fails to read or
                            // write is left out of photosPath while the remaining files still run.
                            for (String path : tempPath)
                                try {
                                    File file = new File(path);
                                    long size = file.length();
                                    boolean compress = false;
                                    // Only non-GIF files over 1 MB (1048576 bytes) are
                                    // recompressed; every other file is copied unchanged.
                                    if(size > 1024*1024 && !ImageUtil.isGifImage(path)){
                                        compress = true;
                                    }
                                    // JPEG quality drops as the original file gets larger
                                    int radio = 0;
                                    // For example, 1.5 MB gives 90, exactly 2 MB still gives 90,
                                    // 2.5 MB gives 70 and 5 MB gives 50; files up to 1 MB get 30,
                                    // but compress is false for them so that value goes unused.
                                    if (size > 1024 * 1024 && size <= 1024 * 1024 * 2) {
                                        radio = 90;
                                    } else if (size > 1024 * 1024 * 2 && size <= 1024 * 1024 * 3) {
                                        radio = 70;
                                    } else if (size > 1024 * 1024 * 3 && size < 1024 * 1024 * 1024) {
                                        radio = 50;
                                    } else {
                                        radio = 30;
                                    }
                                    if (compress) {
                                        Bitmap bm = ImageUtil.getSmallBitmap(path);
                                        // The output is named "small_" plus the original file name
                                        // and is written to the global cache directory.
                                        File f = new File(FileUtil.getGlobalCachePath(), "small_" + file.getName());
                                        FileOutputStream fos = new FileOutputStream(f);
                                        bm.compress(Bitmap.CompressFormat.JPEG, radio, fos);
                                        fos.close();
                                        photosPath.add(f.getPath());
                                    } else {
                                        String dstPath = FileUtil.getGlobalCachePath() + "small_" + file.getName();
                                        FileUtil.copyFile(file,dstPath);
                                        photosPath.add(dstPath);
                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            // Sent after the loop whatever happened to individual files, so the
                            // caller can receive fewer paths than were selected.
                            mHandlerForDialog.sendEmptyMessage(272);
                        }
                    }).start();
                }
            }
        });

        mBottomLy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListImageDirPopWindow
                        .setAnimationStyle(R.style.anim_popup_dir);
                // Drops the popup from the bottom bar; the window stays dimmed until the dismiss
                // listener restores it.
                mListImageDirPopWindow.showAsDropDown(mBottomLy, 0, 0);

                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.alpha = .3f;
                getWindow().setAttributes(lp);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mDialog.dismiss();
        unregister();
    }

    private void getImages() {
        // The toast only warns; the scan still starts below.
        if (!Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            Toast.makeText(this, getResources().getString(R.string.no_find_storge), Toast.LENGTH_SHORT).show();
        }
        mProgressDialog = ProgressDialog.show(this, null, getResources().getString(R.string.loading_image));
        new Thread(new Runnable() {
            @Override
            public void run() {
                String firstImage = null;
                Uri mImageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                ContentResolver mContentResolver = ImageGridViewActivity.this.getContentResolver();
                // Matches four MIME types with the newest first by DATE_ADDED, so the first path
                // seen in each directory is its most recently added image and becomes that
                // folder's cover.
                Cursor mCursor = mContentResolver.query(mImageUri, null,
                        MediaStore.Images.Media.MIME_TYPE + "=? or "
                                + MediaStore.Images.Media.MIME_TYPE + "=? or "
                                + MediaStore.Images.Media.MIME_TYPE + "=? or "
                                + MediaStore.Images.Media.MIME_TYPE + "=?",
                        new String[]{"image/jpeg", "image/png", "image/bmp", "image/gif"}, MediaStore.Images.Media.DATE_ADDED + " DESC");

                while (mCursor.moveToNext()) {
                    String path = mCursor.getString(mCursor
                            .getColumnIndex(MediaStore.Images.Media.DATA));

                    File file = new File(path);
                    // Rows whose file no longer exists are skipped, so they neither appear in the
                    // grid nor create a folder.
                    if (!file.exists()) continue;
                    if (firstImage == null)
                        firstImage = path;

                    File parentFile = file.getParentFile();
                    if (parentFile == null)
                        continue;
                    mImgs.add(path);
                    String dirPath = parentFile.getAbsolutePath();


                    String name = parentFile.getName();
                    // Each path goes into mImgs before this check, so every existing image appears
                    // in the all-images grid, while only a directory's first image creates an
                    // ImageFloder.
                    if (mDirPaths.contains(dirPath)) {
                        continue;
                    }
                    mDirPaths.add(dirPath);

                    ImageFloder imageFloder = new ImageFloder();
                    imageFloder.setDir(dirPath);
                    imageFloder.setName(name);
                    imageFloder.setFirstImagePath(path);

                    // The count lists the directory on disk by extension, and the match is
                    // case-sensitive: a folder holding a.jpg, b.png and c.txt counts 2, and a file
                    // ending ".JPG" is not counted.
                    if (parentFile.list() == null)
                        continue;
                    int picSize = parentFile.list(new FilenameFilter() {

                        @Override
                        public boolean accept(File dir, String filename) {
                            return filename.endsWith(".jpg")
                                    || filename.endsWith(".png")
                                    || filename.endsWith(".gif")
                                    || filename.endsWith(".jpeg")
                                    || filename.endsWith(".bmp");
                        }
                    }).length;
                    totalCount += picSize;
                    imageFloder.setCount(picSize);
                    mImageFloders.add(imageFloder);
                    // The comparison is strict, so on a tie the folder seen first, the one with
                    // the more recent images, stays as mImgDir.
                    if (picSize > mPicsSize) {
                        mPicsSize = picSize;
                        mImgDir = parentFile;
                    }

                }
                mCursor.close();
                mDirPaths = null;
                Message msg = new Message();
                msg.what = SCAN_FILEFOLDER_END;
                // Hands control to mHandler, which dismisses the progress dialog and builds the
                // grid and the popup.
                mHandler.sendMessage(msg);
            }
        }).start();
    }


    @Override
    public void selected(final ImageFloder floder) {
        if (RegexUtil.isImagePhoneNumber(floder.getName())) {
            currentName = getDisplayTitle(floder);
        } else {
            currentName = floder.getName();
        }
        mTitle.setText(currentName);
        // Set before the worker starts, because run() reads it for the lookup and the handler uses
        // it as the adapter's base path.
        mImgDir = new File(floder.getDir());
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The album is looked up by bucket display name, then only names that exist in
                // the chosen directory are kept.
                List<String> inDir = new ArrayList<String>();
                // Names are checked against this directory on disk because the query matches only
                // the display name, so folders with the same name elsewhere are returned too.
                for (String name : getAlbum(mImgDir.getName())) {
                    if (new File(mImgDir, name).exists() && !inDir.contains(name)) {
                        inDir.add(name);
                    }
                }
                // The whole list is replaced on the worker thread, and the message posted
                // afterwards makes the handler build the adapter over the new list.
                mImgs = inDir;
                Message message = new Message();
                message.what = SCAN_FILEFOLDER_IMAGE_SELECTED;
                message.obj = floder;
                mHandler.sendMessage(message);
            }
        }).start();
    }

    /**
     * Returns display names, not paths, of images in buckets named folderName, newest first and
     * only those over 10 KB; the query sorts ascending by DATE_ADDED and the loop walks from the
     * last row back to the first.
     */
    public List<String> getAlbum(String folderName) {
        List<String> Images = new ArrayList<String>();
        Cursor cursor = getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                        MediaStore.Images.Media.DATA,
                        MediaStore.Images.Media.DATE_ADDED,
                        MediaStore.Images.Media.SIZE,
                        MediaStore.Images.Media.DISPLAY_NAME
                }, MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " = ?",
                new String[]{folderName}, MediaStore.Images.Media.DATE_ADDED);

        if (cursor != null) {
            // moveToNext confirms there is at least one row before jumping to the last one, so an
            // empty result gives an empty list.
            if (cursor.moveToNext()) {
                cursor.moveToLast();
                do {
                    long Size = cursor
                            .getLong(cursor
                                    .getColumnIndex(MediaStore.Images.ImageColumns.SIZE));
                    // Files of 10240 bytes or less are skipped, for example a 9 KB image.
                    if (Size > 10 * 1024) {
                        String title = cursor
                                .getString(cursor
                                        .getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME));
                        Images.add(title);
                    }
                } while (cursor.moveToPrevious());

            }
            cursor.close();
        }
        return Images;
    }

    /**
     * Same backward walk as getAlbum but across all buckets, returning every display name over 10
     * KB, newest first.
     */
    public List<String> getCurrentImage() {
        List<String> Images = new ArrayList<String>();
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                        MediaStore.Images.Media.DATA,
                        MediaStore.Images.Media.DATE_ADDED,
                        MediaStore.Images.Media.SIZE,
                        MediaStore.Images.Media.DISPLAY_NAME
                }, null, null,
                MediaStore.Images.Media.DATE_ADDED);

        if (cursor != null) {
            if (cursor.moveToNext()) {
                cursor.moveToLast();
                do {
                    long Size = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.ImageColumns.SIZE));
                    if (Size > 10 * 1024) {
                        String title = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME));
                        Images.add(title);
                    }
                } while (cursor.moveToPrevious());
            }
        }
        return Images;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A successful preview result is passed straight through as this activity's result, so the
        // caller gets whatever data the preview returned rather than cache copies.
        if (resultCode == RESULT_OK && requestCode == 0x11) {
            setResult(RESULT_OK, data);
            finish();
        }
    }

    public void register() {
        EventBus.getDefault().register(this);
    }

    public void unregister() {
        EventBus.getDefault().unregister(this);
    }


    /**
     * Rebuilds the adapter's selection from the original paths of the checked PhotoModels,
     * replacing the previous selection; this handler updates the title and can disable confirm,
     * but it never enables it.
     */
    public void onEventMainThread(ImageChooseEvent event) {
        final ArrayList<PhotoModel> photos = event.photos;
        ArrayList<String> select = new ArrayList<String>();
        for (int i = 0; i < photos.size(); i++) {
            if (photos.get(i).isChecked()) {
                select.add(photos.get(i).getOriginalPath());
            }
        }
        adapter.setmSelectedImage(select);
        adapter.notifyDataSetChanged();
        if (adapter != null && adapter.getImagePathList().size() == 0) {
            mTitle.setText(currentName);
            mConfirm.setFocusable(false);
            mConfirm.setBackgroundResource(R.drawable.btn_gray_rectangle);
            mConfirm.setEnabled(false);
        } else {
            int count = adapter.getSelectedCount();
            mTitle.setText(getString(R.string.choose_picture_count_before) + count + getString(R.string.choose_picture_count_after));
        }
    }

    /**
     * Keeps the title and confirm in step with the selection: with nothing selected it restores
     * the folder title and greys confirm out, otherwise the title shows the count and confirm
     * turns green and enabled.
     */
    public void onEventMainThread(MyImageAdapter.RefreshBtn event) {

        if (adapter != null && adapter.getImagePathList().size() == 0) {
            mTitle.setText(currentName);
            mConfirm.setFocusable(false);
            mConfirm.setBackgroundResource(R.drawable.btn_gray_rectangle);
            mConfirm.setEnabled(false);
        } else {
            int count = adapter.getSelectedCount();
            mTitle.setText(getString(R.string.choose_picture_count_before) + count + getString(R.string.choose_picture_count_after));
            mConfirm.setFocusable(true);
            mConfirm.setBackgroundResource(R.drawable.btn_green_selector_rectangle);
            mConfirm.setEnabled(true);
        }
    }

    /**
     * Masks a folder name by keeping its first third and its last two characters: the
     * nine-character name "abcdefghi" gives item_len 3 and becomes "abc****hi"; a null name
     * returns null.
     */
    private String getDisplayTitle(ImageFloder floder) {

        String items = null;

        if (floder.getName() == null) {
            items = null;
        } else {
            final int len = floder.getName().length();
            final int item_len = len / 3;
            items = floder.getName().substring(0, item_len) + "****"
                    + floder.getName().substring(len - 2);
        }

        return items;
    }

}
