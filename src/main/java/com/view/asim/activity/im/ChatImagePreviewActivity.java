/*
 * Shows a chat's image messages as a swipeable full-screen pager. The intent supplies the ordered
 * ids of the chat's image messages and the message that was opened. refreshList resolves the ids
 * through MessageManager or, for unstable chats, NewUnStableChatManager; the adapter then builds
 * one PhotoPreview per message, loading it from a local file or a download URL.
 * allImageMessageList, imageUriList, current and count are shared by the pager listener, the
 * buttons, the broadcast receiver and the EventBus handlers. onCreate binds the views before init
 * and register run, and onDestroy unregisters both the EventBus subscription and the receiver.
 */
package com.view.asim.activity.im;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.view.asim.R;
import com.view.asim.activity.ActivitySupport;
import com.view.asim.activity.AsimApplication;
import com.view.asim.activity.ChatImageGridViewActivity;
import com.view.asim.comm.Constant;
import com.view.asim.dbg.Log;
import com.view.asim.event.ChatImageGridEvent;
import com.view.asim.event.ReadMsgEvent;
import com.view.asim.event.RefreshImageAfterImageLoad;
import com.view.asim.event.RefreshImageEvent;
import com.view.asim.manager.AKeyManager;
import com.view.asim.manager.MessageManager;
import com.view.asim.manager.NewUnStableChatManager;
import com.view.asim.model.Attachment;
import com.view.asim.model.ChatMessage;
import com.view.asim.model.UnStableCallInfo;
import com.view.asim.receiver.UnStableChatStatusReceiver;
import com.view.asim.ui.PhotoPreview;
import com.view.asim.utils.AnimationUtil;
import com.view.asim.utils.FileUtil;
import com.view.asim.utils.ImageUtil;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class ChatImagePreviewActivity extends ActivitySupport {
    private static final String TAG = "ChatImagePreviewActivity";

    /**
     * The message the user tapped; its chat type picks the lookup manager and whether saving is
     * offered, and its unique id fixes the starting page.
     */
    private ChatMessage message;

    private RelativeLayout mTopRelativeLayout;
    private RelativeLayout mButtomRelativeLayout;

    private ImageButton mBackBtn;
    private ImageButton mGridPreviewBtn;
    private ImageButton mBeforeBtn;
    private ImageButton mNextBtn;
    private ViewPager mImagePager;
    private TextView mPrecentText;
    private ImageButton mSaveBtn;

    private List<ChatMessage> allImageMessageList = new ArrayList<ChatMessage>();
    /**
     * Unique ids from the intent; their order becomes the page order.
     */
    private List<String> messageId = new ArrayList<String>();
    /**
     * Kept index-aligned with allImageMessageList: each listed message has an attachment, so
     * getImageUri adds exactly one entry per message, and the receiver removes the same index from
     * both lists.
     */
    private List<String> imageUriList = new ArrayList<String>();

    /**
     * Zero-based index of the page on screen; the label shows it one-based.
     */
    protected int current = 0;
    /**
     * Cached list size, used by the page label and the next-button bound.
     */
    protected int count = 0;

    /**
     * head is show
     */
    protected boolean isUp;
    private boolean isExists = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // FLAG_SECURE blocks screenshots of this window for unstable chats or in security mode,
        // but never in a debug build.
        if ((getIntent().getBooleanExtra("unstable_chat", false)
                || AKeyManager.isSecurity())
                && !AsimApplication.isAppDebug()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
        setContentView(R.layout.activity_chatimage_preview);

        mTopRelativeLayout = (RelativeLayout) findViewById(R.id.layout_chatimage_seleted);
        mButtomRelativeLayout = (RelativeLayout) findViewById(R.id.bottum_layout_chatimage);
        mBackBtn = (ImageButton) findViewById(R.id.btn_back_seleted);
        mGridPreviewBtn = (ImageButton) findViewById(R.id.chatimage_btn);
        mBeforeBtn = (ImageButton) findViewById(R.id.chatimage_btn_before);
        mNextBtn = (ImageButton) findViewById(R.id.chatimage_btn_next);
        mSaveBtn = (ImageButton) findViewById(R.id.save_btn_chatmessage);
        mPrecentText = (TextView) findViewById(R.id.tv_percent_chat_image_seleted);
        mImagePager = (ViewPager) findViewById(R.id.viewpager_chat_image);

        init();
        register();

    }

    /**
     * Relies on the views already being bound by onCreate, because the listeners and the adapter
     * use them.
     */
    private void init() {
        /** 获取其它界面传过来的图片id */
        messageId = getIntent().getStringArrayListExtra("message.im.key");
        // The intent must carry this message, because its chat type is read immediately.
        message = getIntent().getParcelableExtra("message.im.key.count");
        // 只有私聊 或群聊才能 保存图片
        String chatType = message.getChatType();
        // The save button is made visible only for single and group chats; other chat types keep
        // the layout's visibility.
        if ("single".equals(chatType)
                || "group".equals(chatType)) {
            mSaveBtn.setVisibility(View.VISIBLE);

        }
        // Must run before count is taken and the adapter is set, because it fills the list and
        // sets current.
        refreshList();
        Log.d(TAG, "current :" + current);
        count = allImageMessageList.size();
        // With current 0 and five images the label reads "1/5".
        mPrecentText.setText(current + 1 + "/" + count);

        mImagePager.setAdapter(adapter);
        mImagePager.setCurrentItem(current);

        mImagePager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int arg0) {
                current = arg0;
                mPrecentText.setText((current + 1) + "/" + count);
                // A received page is marked read only after its source file exists, while it is
                // still unread, and only when it is not burn-after-read; the ReadMsgEvent lets
                // other subscribers update the stored message.
                if (allImageMessageList.get(current).getAttachment().getSrcUri() != null
                        && "recv_message".equals(allImageMessageList
                .get(current).getDir()) && allImageMessageList.get(current).getReadStatus().equals("unread") && !"burn_after_read".equals(allImageMessageList.get(current).getDestroy())) {
                   allImageMessageList.get(current).setReadStatus("read");
                   EventBus.getDefault().post(new ReadMsgEvent(allImageMessageList.get(current)));
                }

            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }
        });
        // Taps on the pages themselves use the same listener, set on each PhotoPreview in
        // instantiateItem.
        mImagePager.setOnClickListener(photoItemClickListener);

        // 点击保存图片
        mSaveBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 保存图片
                String imageSrcPath = allImageMessageList.get(current).getAttachment().getSrcUri();
                Log.d(TAG,"==== Before we saving image src path:" + imageSrcPath);
                // A source path that fails the check means the original has not been downloaded
                // yet, so there is nothing to copy.
                if (!FileUtil.checkPathValid(imageSrcPath)) {
                    showToast(getString(R.string.image_undownload));
                    return;
                } else {
                    // The saved file takes the last path segment, cleaned by the steps below.
                    String imageName = imageSrcPath.substring(imageSrcPath.lastIndexOf("/") + 1,
                            imageSrcPath.length());
                    // For a name starting with "u" that has underscores at indexes 12 and 26,
                    // characters 0 to 26 are dropped and the rest is kept.
                    if (imageName.startsWith("u") && imageName.length() > 26
                            && '_' == imageName.charAt(12)
                            && '_' == imageName.charAt(26)) {
                        imageName = imageName.substring(27, imageName.length());
                    }
                    if(imageName.startsWith("small_")){
                        imageName = imageName.substring(6, imageName.length());
                    }
                    // Steps run in order, so "small_photo.jpg.encr" ends up as "photo.jpg".
                    if (imageName.endsWith(".encr")) {
                        imageName = imageName.substring(0, imageName.length() - 5);
                    }
                    String imageSavePath;
                    boolean isGif = false;
                    // For a ".src" name the last three characters are swapped, so "a.src" becomes
                    // "a.gif" or "a.jpg", depending on ImageUtil.isGifImage.
                    if (imageName.endsWith(".src")) {
                        if (ImageUtil.isGifImage(imageName)) {
                            isGif = true;
                            imageSavePath = FileUtil.getSaveAttachImagePath() + imageName.substring(0, imageName.length() - 3) + "gif";
                        } else {
                            imageSavePath = FileUtil.getSaveAttachImagePath() + imageName.substring(0, imageName.length() - 3) + "jpg";
                        }
                    } else {
                        // Recognised image extensions are kept; any other name gets ".jpg"
                        // appended, so "photo" is saved as "photo.jpg".
                        if (imageName.endsWith(".jpg") || imageName.endsWith(".gif") || imageName.endsWith(".png") || imageName.endsWith(".bmp")) {
                            imageSavePath = FileUtil.getSaveAttachImagePath() + imageName;
                        } else {
                            imageSavePath = FileUtil.getSaveAttachImagePath() + imageName + ".jpg";
                        }
                    }
                    // Creates the save folder on first use so the copy below has a target
                    // directory.
                    File fileRoot = new File(FileUtil.getSaveAttachImagePath());
                    if (!fileRoot.exists()) {
                        Log.d(TAG, "image folder does not exist");
                        fileRoot.mkdirs();
                    }

                    File savedFile = new File(imageSavePath);
                    // An existing file with the same name is treated as already saved; nothing is
                    // overwritten.
                    if (savedFile.exists()) {
                        Log.d(TAG, "this image file has saved");
                        showToast(getString(R.string.image_has_saved));
                        return;
                    } else {
                        Log.d(TAG, "the image file has not saved");
                        File f = new File(imageSrcPath);
                        try {
                            FileUtil.copyFile(f, imageSavePath);
                        } catch (IOException e) {
                            Log.e(TAG,"save image fail");
                            e.printStackTrace();
                            // Deletes any partial copy, so a later attempt is not reported as
                            // already saved.
                            savedFile.delete();
                            showToast("保存图片失败");
                            return;
                        }
                    }
                    Log.d(TAG, "==== After we saving image save path:" + imageSavePath);
                    if (!TextUtils.isEmpty(imageSavePath)) {
                        try {
                            // insertImage copies the file into the media store; a null result
                            // falls back to inserting a row that points at the saved file.
                            String resultUrl = MediaStore.Images.Media.insertImage(context.getContentResolver(),
                                    imageSavePath, null, null);
                            Log.d(TAG,"insert image to ContentResolver,result url is :" + resultUrl);
                            if (resultUrl == null) {
                                Log.e(TAG, "error :FileNotFoundException");
                                File file = new File(imageSavePath);
                                ContentValues values = new ContentValues();
                                ContentResolver resolver = context
                                        .getContentResolver();
                                // DATE_TAKEN is stored in milliseconds, while DATE_ADDED and
                                // DATE_MODIFIED are in seconds, as the MediaStore columns expect.
                                values.put(Images.Media.DATA, imageSavePath);
                                values.put(Images.Media.TITLE, file.getName());
                                values.put(Images.Media.DISPLAY_NAME,
                                        file.getName());
                                values.put(Images.Media.DATE_TAKEN,
                                        System.currentTimeMillis());
                                values.put(Images.Media.DATE_ADDED,
                                        System.currentTimeMillis() / 1000);
                                values.put(Images.Media.DATE_MODIFIED,
                                        System.currentTimeMillis() / 1000);
                                // isGif is set only in the ".src" branch above, so every other
                                // name is labelled "image/jpg".
                                if (isGif) {
                                    values.put(Images.Media.MIME_TYPE,
                                            "image/gif");
                                } else {
                                    values.put(Images.Media.MIME_TYPE,
                                            "image/jpg");
                                }
                                Uri uri = resolver.insert(
                                        Images.Media.EXTERNAL_CONTENT_URI,
                                        values);
                                Log.d(TAG, "uri :" + uri);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.w(TAG,"image save failed");
                            // A failed media-store insert ends here with no toast, although the
                            // copied file remains in the save folder.
                            return;
                        }
                        showToast(getString(R.string.image_save_success) + imageSavePath);
                        // Asks the media scanner to index the new file so gallery apps list it.
                        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri
                                .parse("file://" + imageSavePath)));
                    }
                }
            }
        });

        mBackBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mGridPreviewBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ChatImagePreviewActivity.this,
                        ChatImageGridViewActivity.class);
                // The cast holds because imageUriList is created as an ArrayList and getImageUri
                // only clears and refills it.
                intent.putStringArrayListExtra("imageuri",
                        (ArrayList<String>) imageUriList);
                startActivity(intent);
            }
        });

        mNextBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Moves one page forward; current itself is updated later by onPageSelected.
                if ((current + 1) <= count) {
                    mImagePager.setCurrentItem(current + 1);
                }
            }
        });

        mBeforeBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Stops at the first page, so current never goes below zero.
                if ((current - 1) >= 0) {
                    mImagePager.setCurrentItem(current - 1);
                }
            }
        });
        // Built only after refreshList has filled allImageMessageList, so both lists share the
        // same order.
        getImageUri();

    }

    /**
     * current becomes the position of the opened message in allImageMessageList. Ids that resolve to no
     * message, or to a message without an attachment, are dropped. If nothing is left, the screen
     * shows a toast and closes.
     */
    private void refreshList() {

        /**
         * 获得当前传进来图片的唯一标识
         */
        String currentId = message.getUniqueId();
        // Unstable-chat messages are looked up through their own manager; every other chat type
        // uses MessageManager.
        boolean isUnstableChat = message.getChatType().equals(
                "unstable");
        allImageMessageList.clear();
        for (int i = 0; i < messageId.size(); i++) {
            ChatMessage chatMsg = null;
            if (isUnstableChat) {
                chatMsg = NewUnStableChatManager.getIntance()
                        .getUnstableMessageByUniqueID(messageId.get(i));
            } else {
                chatMsg = MessageManager.getInstance()
                        .getOneMessageByUniqueId(messageId.get(i));
            }
            if (chatMsg != null && chatMsg.getAttachment() != null) {
                // current is set to the list size just before the add, so it indexes the opened
                // message even when earlier ids were dropped.
                if (messageId.get(i).equals(currentId)) {
                    current = allImageMessageList.size();
                }
                allImageMessageList.add(chatMsg);
            }
        }

        if (allImageMessageList.isEmpty()) {
            Toast.makeText(this, "打开图片失败", Toast.LENGTH_SHORT).show();
            finish();
        }

    }

    /**
     * Subscribes the onEventMainThread handlers and listens for remote-destroy commands and
     * unstable-call state changes; unregister must be called once for each call to this.
     */
    public void register() {
        EventBus.getDefault().register(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction(Constant.RECV_DESTROY_MSG_CMD_DEL_ACTION);
        filter.addAction(Constant.UNSTABLECHAT_CALL_STATE);
        registerReceiver(mReceiver, filter);

    }

    public void unregister() {
        EventBus.getDefault().unregister(this);
        unregisterReceiver(mReceiver);
    }

    @Override
    protected void onDestroy() {
        // Unregistering here pairs with the register call in onCreate, so neither the EventBus nor
        // the system keeps a reference to this destroyed activity.
        super.onDestroy();
        unregister();
    }

    /**
     * Only turns off the transition animation; the activity keeps running.
     */
    private void terminateThisInterface() {
        overridePendingTransition(0, 0);
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Removes the message the sender destroyed and keeps current on a sensible page. With
            // three images: if current is 2 and index 2 is destroyed, current becomes 1; if
            // current is 1 and index 1 is destroyed, current stays 1, which then shows the
            // following image; if current is 2 and index 0 is destroyed, current becomes 1, so the
            // same image stays on screen.
            if (Constant.RECV_DESTROY_MSG_CMD_DEL_ACTION.equals(action)) {
                ChatMessage destroiedMsg = intent.getParcelableExtra("message.prop.type.chat");
                if (destroiedMsg != null) {
                    for (int i = 0; i < allImageMessageList.size(); i++) {
                        ChatMessage chatMessage = allImageMessageList.get(i);
                        if (chatMessage.getUniqueId() != null && chatMessage.getUniqueId().equals(destroiedMsg.getUniqueId())) {
                            Log.d(TAG, "receive destory msg cmd:" + destroiedMsg);
                            Toast.makeText(context, getString(R.string.sender_had_destoried_pic), Toast.LENGTH_LONG).show();
                            if (i + 1 == allImageMessageList.size() && current == i) {
                                current = current - 1;
                                mImagePager.setCurrentItem(current);
                            } else {
                                if (i + 1 != allImageMessageList.size() && current == i) {
                                    mImagePager.setCurrentItem(current);
                                } else {
                                    if(current > i) {
                                        current = current - 1;
                                    }
                                }
                            }
                            // Both lists lose the same index, which keeps them aligned.
                            allImageMessageList.remove(i);
                            imageUriList.remove(i);
                            count = allImageMessageList.size();

                            // Closing is the only option once the last image has been destroyed.
                            if (count == 0) {
                                finish();
                                return;
                            }
                            mPrecentText.setText("" + (current + 1) + "/" + count);
                            // Because getItemPosition returns POSITION_NONE, this rebuilds every
                            // page from the shortened list.
                            adapter.notifyDataSetChanged();
                            mImagePager.setCurrentItem(current, false);
                            // Posts the updated URI list so a grid view of the same images can
                            // drop the destroyed one.
                            EventBus.getDefault().post(new ChatImageGridEvent(imageUriList));
                            terminateThisInterface();
                            // Only the first message with a matching unique id is removed.
                            break;
                        }
                    }
                }
            } else if(Constant.UNSTABLECHAT_CALL_STATE.equals(action)) {
                UnStableCallInfo unStableCallInfo = intent.getParcelableExtra(UnStableChatStatusReceiver.CALLSTATEINFO_KEY);
                // A destroyed unstable call closes this screen along with the call.
                if (unStableCallInfo != null && unStableCallInfo.getState().equals("callstate_destroy")) {
                    // 结束所有与当前无痕聊天相关的界面
                    ChatImagePreviewActivity.this.finish();
                }
            }
        }
    };

    private PagerAdapter adapter = new PagerAdapter() {

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // Pages are keyed by the view itself, because instantiateItem returns the PhotoPreview
            // it added.
            return arg0 == arg1;
        }

        @Override
        public int getCount() {
            return allImageMessageList == null ? 0 : allImageMessageList.size();
        }


        @Override
        public View instantiateItem(ViewGroup container,
                                    final int position) {

            // A fresh PhotoPreview is created for every page the pager asks for; nothing is
            // reused.
            PhotoPreview photoPreview = new PhotoPreview(
                    ChatImagePreviewActivity.this, allImageMessageList.get(position));
            ((ViewPager) container).addView(photoPreview);

            ChatMessage message = allImageMessageList.get(position);
            String srcUri = message.getAttachment().getSrcUri();
            // A source path that is non-empty and passes the file check is shown straight from
            // disk; otherwise the image is fetched from its download URL.
            if (!TextUtils.isEmpty(srcUri) && FileUtil.checkPathValid(srcUri)) {
                String loadPath = "file://" + srcUri;
                Log.i(TAG, "start load image from:" + loadPath);
                // 图片路径不为空
                photoPreview.loadImagewithOption(loadPath);
            } else {
                // 图片路径为空,需要从网络上下载
                String loadPath = getImageDownloadUri(allImageMessageList.get(position));
                Log.i(TAG,"need load from network:" + loadPath);
                // Encrypted messages need the loader that takes a Context; both loaders receive
                // the page position.
                if ("encryption".equals(message
                        .getSecurity())) {
                    photoPreview.loadEncynImage(loadPath,
                            context, position);
                } else {
                    photoPreview.loadOriginImage(loadPath, position);
                }
            }


            photoPreview.setOnClickListener(photoItemClickListener); // 设置监听
            return photoPreview;
        }


        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }

        // POSITION_NONE marks every page as stale, so notifyDataSetChanged always recreates them.
        @Override
        public int getItemPosition(Object object) {

            return POSITION_NONE;
        }
    };

    /**
     * Each tap flips isUp, which selects the pair of animations for the top and bottom bars;
     * setFillAfter keeps the bars where their animations end.
     */
    private View.OnClickListener photoItemClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (!isUp) {
                new AnimationUtil(ChatImagePreviewActivity.this.getApplicationContext(), R.anim.translate_up)
                        .setInterpolator(new LinearInterpolator())
                        .setFillAfter(true).startAnimation(mTopRelativeLayout);
                new AnimationUtil(ChatImagePreviewActivity.this.getApplicationContext(),
                        R.anim.translate_down_btn).setInterpolator(
                        new LinearInterpolator()).setFillAfter(true)
                        .startAnimation(mButtomRelativeLayout);
                isUp = true;
            } else {
                new AnimationUtil(ChatImagePreviewActivity.this.getApplicationContext(),
                        R.anim.translate_down_current).setInterpolator(
                        new LinearInterpolator()).setFillAfter(true)
                        .startAnimation(mTopRelativeLayout);
                new AnimationUtil(ChatImagePreviewActivity.this.getApplicationContext(),
                        R.anim.translate_up_current_btn).setInterpolator(
                        new LinearInterpolator()).setFillAfter(true)
                        .startAnimation(mButtomRelativeLayout);
                isUp = false;
            }
        }
    };

    private String getImageSrcUri(ChatMessage message) {
        return message.getAttachment().getSrcUri();
    }

    /**
     * Anti-shot attachments download by their origin key; all others use their plain key.
     * URLEncoder turns a space into "+", which is then replaced with "%20", so the key "a b.jpg"
     * becomes "a%20b.jpg"; a literal "+" is already encoded as "%2B" and is not affected. Returns
     * null only on UnsupportedEncodingException, which Java never throws for UTF-8.
     */
    private String getImageDownloadUri(ChatMessage message) {
        String key;
        try {
            // 未设置防截屏
            if (message.getAttachment().getAntiShot() == 0) {
                key = URLEncoder.encode(message.getAttachment().getKey(), "UTF-8").replaceAll("\\+", "%20");
            }else {
                key = URLEncoder.encode(message.getAttachment().getOriginKey(), "UTF-8").replaceAll("\\+", "%20");
            }
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
            return null;
        }
        String downloadUrlByKey = FileUtil.getDownloadUrlByKey(key);
        Log.i(TAG, "downloading image from url:" + downloadUrlByKey);
        Log.i(TAG, "downloading image thumbnail from url:" + message.getAttachment().getThumbUri());
        return downloadUrlByKey;
    }
    private String getImageThumbUri(ChatMessage message) {
        return message.getAttachment().getThumbUri();
    }

    /**
     * Prefers the local source path and falls back to the thumbnail URI, one entry per message, in
     * list order.
     */
    private void getImageUri() {
        imageUriList.clear();
        for (ChatMessage message : allImageMessageList) {
            Attachment attachment = message.getAttachment();
            // A message without an attachment is skipped; refreshList has already filtered such
            // messages out, so skipping here keeps the two lists aligned.
            if(attachment == null){
                Log.w(TAG,"attachment is null");
                continue;
            }
            if(!TextUtils.isEmpty(attachment.getSrcUri())) {
                imageUriList.add(getImageSrcUri(message));
            }else{
                imageUriList.add(getImageThumbUri(message));
            }
        }

    }

    /**
     * The event's count is used as a page index, and the pager jumps to that page.
     */
    public void onEventMainThread(RefreshImageEvent event) {
        current = event.getCount();
        mImagePager.setCurrentItem(current);
    }

    /**
     * Called after a page's image finishes loading; event.position indexes allImageMessageList and
     * is compared with current.
     */
    public void onEventMainThread(RefreshImageAfterImageLoad event) {
        String src = event.message.getAttachment().getSrcUri();
        // The newly known source path is stored so that saving and the read check in
        // onPageSelected can find the file.
        if (src != null) {
            allImageMessageList.get(event.position).getAttachment().setSrcUri(src);
        }

        // Uses the same conditions as onPageSelected, so an image that finishes loading while it
        // is on screen is marked read without a swipe.
        if (event.position == current && "recv_message".equals(event.message
                .getDir()) && event.message.getReadStatus().equals("unread") && !"burn_after_read".equals(event.message.getDestroy())) {
            event.message.setReadStatus("read");
            EventBus.getDefault().post(new ReadMsgEvent(event.message));
        }
    }
}
