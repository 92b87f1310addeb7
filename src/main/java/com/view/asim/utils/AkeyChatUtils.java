/*
 * Static helpers for a chat client that move users between screens and services. Friend requests,
 * opening chat screens and sending media all go through `ContacterManager`, `NoticeManager`,
 * `GroupManager` and `MessageManager`; every chat screen is reached through an `Intent` carrying
 * the chat type and the current security mode. Media sending builds the message on an IO thread,
 * then calls `openChatView` on the main thread before the calling activity is finished. The static
 * `context` is shared by most methods and is refreshed only by `addUser`. One static `Canvas` is
 * shared by all bitmap captures and guarded by synchronizing on it.
 */
package com.view.asim.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.SensorEvent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcelable;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.view.asim.R;
import com.view.asim.activity.ActivitySupport;
import com.view.asim.activity.AsimApplication;
import com.view.asim.activity.MainActivity;
import com.view.asim.activity.im.ChatActivity;
import com.view.asim.activity.im.GroupChatActivity;
import com.view.asim.activity.im.NewUnStableChatActivity;
import com.view.asim.activity.im.RecentChatListActivity;
import com.view.asim.activity.im.TipsInputActivity;
import com.view.asim.activity.sip.InCallScreen;
import com.view.asim.comm.ApplicationContext;
import com.view.asim.comm.Constant;
import com.view.asim.dbg.Log;
import com.view.asim.event.ToastEvent;
import com.view.asim.manager.AKeyManager;
import com.view.asim.manager.AppConfigManager;
import com.view.asim.manager.ContacterManager;
import com.view.asim.manager.GroupManager;
import com.view.asim.manager.MessageManager;
import com.view.asim.manager.NewUnStableChatManager;
import com.view.asim.manager.NoticeManager;
import com.view.asim.model.ChatMessage;
import com.view.asim.model.CustomerService;
import com.view.asim.model.EnterpriseInfo;
import com.view.asim.model.Group;
import com.view.asim.model.Notice;
import com.view.asim.model.User;
import com.view.asim.sip.api.ISipService;
import com.view.asim.sip.api.SipCallSession;
import com.view.asim.sip.api.SipManager;
import com.view.asim.sip.service.SipService;
import com.view.asim.view.AkeyDialog;
import com.view.asim.worker.SecurityExitThread;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.jivesoftware.smack.packet.Presence;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class AkeyChatUtils {
    /**
     * Taken from `ApplicationContext.get()` when the class loads and reassigned on each `addUser`
     * call; it supplies strings, toasts, system services and the package for explicit intents.
     */
    private static Context context = ApplicationContext.get();
    private static String TAG = "AkeyChatUtils";
    /**
     * Read once from the system resources, so `dp2Px` uses the density that was in effect when the
     * class loaded.
     */
    private static final float DENSITY = Resources.getSystem().getDisplayMetrics().density;
    /**
     * Reused by every `createBitmapFromView` call instead of allocating a canvas each time, which
     * is why drawing into it happens inside `synchronized (sCanvas)`.
     */
    private static final Canvas sCanvas = new Canvas();
    
    /**
     * Sends a subscription for the user's JID with the display name and request tips, returning 0
     * on success and -1 on any exception; `isFrist` decides whether success shows the added toast
     * and whether failure also removes that user's notices.
     */
    public static int addUser(final User user, String reqTips, boolean isFrist) {
    	// Refreshes the shared static context before it is used for the strings below.
    	context = ApplicationContext.get();
        try {
            ContacterManager.getInstance().createSubscriber(user.getJID(), user.getDisplayName(), reqTips);
            
            // add new user success we will show notice
            if (isFrist) {
                showToast(context.getString(R.string.add_new_user));
            }
            return 0;
        } catch (Exception xe) {
        	
        	
            xe.printStackTrace();
            showToast(context.getString(R.string.add_new_user_failure));
            
            // add new user failure we will delete notice
            if (isFrist) {
            	
                // Only on a failed first-time add are the notices tied to this JID removed, so a
                // retry starts from the no-notice path of `addFriend`.
                NoticeManager.getInstance().delNoticeByWith(user.getJID());
            }
        }
        return -1;
    }
    
    /**
     * Chooses the action by how many notices exist for the user's JID: none opens the request-tips
     * screen for result 50; one is handled by its status; more than one re-sends a subscription
     * and closes the activity.
     */
    public static void addFriend(User user, Activity activity) {
        NoticeManager noticeManager = NoticeManager.getInstance();
        String jid = user.getJID();
        List<Notice> notices = noticeManager.getNoticeByWith(jid);
        // A null list and an empty list are treated the same, as a user never contacted before.
        if (notices == null || notices.size() == 0) {
            
            Log.d(TAG, "add friend request for new user " + jid);
            Intent intent = new Intent();
            intent.setClass(context, TipsInputActivity.class);
            intent.putExtra("aim_user", jid);
            activity.startActivityForResult(intent, 50);
        } else if (notices.size() == 1) {
            Notice notice = notices.get(0);
            // Status "add_request" means the other side asked first, so accepting it completes the
            // friendship at once without another request screen.
            if (notice.getStatus().equals("add_request")) {
                // the request is from him, but you don't accept yet.
                Log.d(TAG, "you want to add " + jid + " to friend list, but its request sent to you.");
                try {
                    // `subscribed` accepts their request and `subscribe` asks for theirs. If
                    // either send throws, a toast event is posted and the method returns before
                    // the notice is touched, so it keeps its "add_request" status.
                    ContacterManager.getInstance().sendSubscribe(Presence.Type.subscribed, jid);
                    ContacterManager.getInstance().sendSubscribe(Presence.Type.subscribe, jid);
                } catch (Exception e) {
                    e.printStackTrace();
                    EventBus.getDefault().post(
                            new ToastEvent(StringUtil.getStringFromResource(R.string.net_err_op_failed)));
                    return;
                }; // accept request at
                   // once
                noticeManager.updateStatusById(notice.getId(), "complete");
                noticeManager.updateDispStatusById(notice.getId(), "display");
                showToast(StringUtil.getStringFromResource(R.string.add_new_user_who_is_requested));
                activity.finish();
            } else if (notice.getStatus().equals("complete")) {
                // the user is already your friend.
                Log.e(TAG, "the user " + jid + " has been your friend.");
                activity.finish();
            } else {
                // you have sent the request, and you are waiting for his confirm.
                Log.e(TAG, "you have waited for the user " + jid + " confirm, do not try to add it again.");
                // For any other status, a notice left by a delete notification is removed and the
                // request screen opens with code 50, as for a new user. Any other pending request
                // keeps its notice and opens the screen with code 51.
                String type = notice.getType();
                if ("be_delete_friend_notify".equals(type)
                        || "delete_friend_notify".equals(type)) {
                    noticeManager.delNoticeById(notice.getId());
                    Intent intent = new Intent();
                    intent.setClass(context, TipsInputActivity.class);
                    intent.putExtra("aim_user", jid);
                    activity.startActivityForResult(intent, 50);
                } else {
                    Intent intent = new Intent();
                    intent.setClass(context, TipsInputActivity.class);
                    intent.putExtra("aim_user", jid);
                    activity.startActivityForResult(intent, 51);
                }
            }
        } else {
            // unknown error.
            Log.e(TAG, "the notice count from user " + jid + " is more than one!");
            // With several notices, a subscription is sent with null name and tips; the activity
            // closes only if that succeeds, otherwise the error goes out as a toast event.
            try {
                ContacterManager.getInstance().createSubscriber(jid, null, null);
                activity.finish();
            } catch (Exception e) {
                e.printStackTrace();
                EventBus.getDefault().post(
                        new ToastEvent(StringUtil.getStringFromResource(R.string.net_err_op_failed)));
            }
        }
    }
    
    /**
     * Resolves the resource through the shared context and delegates to the string overload.
     */
    public static void showToast(int resId) {
        showToast(context.getString(resId));
    }
    
    /**
     * `Toast.makeText` needs a thread with a Looper, so callers on worker threads without one
     * cannot use this directly; `addFriend` posts a `ToastEvent` in its failure paths instead.
     */
    public static void showToast(String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    
    /**
     * 更新通知对应界面
     * 
     * @param name
     *            注意：用户名或群名称
     * @param flag
     *            1单人，2群
     * @param params
     *            第0项为要定位的消息id
     * @param activity
     */
    public static void startAChatActivity(final String name, final int flag, final String[] params,
            final Activity activity) {
        // `params[0]` is read unconditionally, so `params` must be non-null and hold at least one
        // element, even when no message needs positioning.
        Intent intent = new Intent();
        intent.putExtra("will_position_msg_id", params[0]);
        // Flag 1 turns `name` into a user JID for the single-chat screen; flag 2 turns it into a
        // full group name for the group-chat screen.
        if (flag == 1) {
            intent.putExtra("aim_user", StringUtil.getJidByName(name));
            intent.putExtra("message.prop.chattype", "single");
            intent.setClass(context, ChatActivity.class);
        } else if (flag == 2) {
            intent.putExtra("aim_group", StringUtil.getGroupNameBySimpleName(name));
            intent.putExtra("message.prop.chattype", "group");
            intent.setClass(context, GroupChatActivity.class);
        }
        // CLEAR_TOP reuses an existing chat activity in the task and removes the activities above
        // it.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Each chat screen receives the security state as it is at launch time, not a value that
        // updates later.
        intent.putExtra("start_mode_key", AKeyManager.isSecurity());
        activity.startActivity(intent);
    }
    
    /**
     * convert dp to pix int
     * 
     * @param dp
     * @return
     */
    public static int dp2Px(int dp) {
        // Rounds to the nearest pixel: at density 2.0, 15 dp gives 30 px; at density 1.5, 15 dp
        // gives 22.5, which `Math.round` turns into 23.
        return Math.round(dp * DENSITY);
    }
    
    /**
     * For an `ImageView` holding a `BitmapDrawable`, the drawable's own bitmap is returned rather
     * than a copy, so changing it changes what the view shows. Otherwise the view is drawn into a
     * new ARGB_8888 bitmap of its current size, or null is returned if memory runs out twice.
     */
    public static Bitmap createBitmapFromView(View view) {
        Bitmap bitmap;
        if (view instanceof ImageView) {
            Drawable drawable = ((ImageView) view).getDrawable();
            if (drawable != null && drawable instanceof BitmapDrawable) {
                bitmap = ((BitmapDrawable) drawable).getBitmap();
                return bitmap;
            }
        }
        // Clearing focus before drawing means the capture shows the view in its unfocused state.
        view.clearFocus();
        
        // A retry count of 1 allows two allocation attempts. A view not yet laid out has width or
        // height 0, and `Bitmap.createBitmap` then throws `IllegalArgumentException`, which is not
        // caught here.
        bitmap = createBitmapSafely(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888, 1);
        if (bitmap != null) {
            // Binding the bitmap, drawing and unbinding stay inside one lock so that two threads
            // never draw into each other's bitmap through the shared canvas.
            synchronized (sCanvas) {
                Canvas canvas = sCanvas;
                canvas.setBitmap(bitmap);
                view.draw(canvas);
                // Detaching the bitmap leaves the shared canvas holding no reference to the
                // returned bitmap.
                canvas.setBitmap(null);
            }
        }
        return bitmap;
    }
    
    /**
     * Only `OutOfMemoryError` is caught. Each failure with retries left requests garbage
     * collection and recurses with one fewer retry, so `retryCount` n gives at most n+1 attempts
     * before null is returned; other errors propagate.
     */
    public static Bitmap createBitmapSafely(int width, int height, Bitmap.Config config, int retryCount) {
        try {
            return Bitmap.createBitmap(width, height, config);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            if (retryCount > 0) {
                System.gc();
                return createBitmapSafely(width, height, config, retryCount - 1);
            }
        }
        return null;
    }
    
    /**
     * Compares the current thread with the thread owning the main Looper, so the answer holds on
     * any thread.
     */
    public static boolean isMainThread() {
        Thread thread = Thread.currentThread();
        Looper mainLooper = Looper.getMainLooper();
        Thread mainThread = mainLooper.getThread();
        return thread == mainThread;
    }
    
    /**
     * True only when an active network exists and reports itself available; no active network
     * gives false.
     */
    public static boolean isNetWorkAvaiableInPhysical() {
        ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = conn.getActiveNetworkInfo(); // 获取活动网络连接信息
        return info != null && info.isAvailable();
    }
    
    /**
     * 处理正常收到的聊天消息的通知
     * 
     * @param from
     * @param playSound
     * @param isUnStablemsg
     */
    public static void dispatchSingleMsg(String from, boolean isUnStablemsg, boolean playSound) {
        String jid = AsimApplication.getmCurrentChatUser();
        if (jid != null && jid.equals(from)) {
            Log.d(TAG, "new message notice from " + from + " won't dispatch");
        } else {
            Log.d(TAG, "new message notice from " + from + " dispatch,current chat user:" + jid);
            User u = ContacterManager.getInstance().getUserIncontacters(from);
            try {
                Thread.sleep(300);
                NoticeManager.getInstance().dispatchIMMessageNotify(u, false, isUnStablemsg, playSound);
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Raises the SIP wish-cancel flag first and asks for exit confirmation, with different cancel
     * handling depending on whether a call is active. Confirming starts `SecurityExitThread` with
     * argument 1 and shows the progress dialog unless the activity reports itself destroyed;
     * cancelling lowers the flag again.
     */
    public static void handleExitProgress(final ActivitySupport currentActivity, final ProgressDialog mProgressDialog,
            String remindMsg) {
        SipService.setWishCancel_(true);
        try {
            // 检查通话
            SipService sip = SipService.getSingleton();
            ISipService binder = null;
            if (sip != null) {
                binder = sip.getBinder();
            }
            // `isCalling` goes through the service binder and may throw `RemoteException`; a
            // missing service or binder counts as no call.
            if (binder != null && binder.isCalling()) {
                final AkeyDialog dialog = new AkeyDialog(currentActivity);
                dialog.setMessage(remindMsg)
                        .setPositiveButton(context.getString(R.string.confirm), new View.OnClickListener() {
                    
                            @Override
                            public void onClick(View paramView) {
                                dialog.dismiss();
                                new SecurityExitThread(currentActivity, 1).start();
                                if (!currentActivity.isDestroyOldVersion()) {
                                    mProgressDialog.setMessage(context.getString(R.string.exiting_mixin));
                                    mProgressDialog.show();
                                }
                                Log.i(TAG, "exit with calling ");
                            }
                        }).setNegativeButton(currentActivity.getString(R.string.cancel), new View.OnClickListener() {
                            @Override
                            public void onClick(View paramView) {
                                dialog.dismiss();
                                SipService.setWishCancel_(false);
                                // Only when a call session was stored under "callstate" and is in
                                // one of the five listed states is a hangup broadcast sent;
                                // otherwise cancelling just resets the flag.
                                SipCallSession callInfo = InCallScreen.CALLSTATE.get("callstate");
                                if (callInfo != null) {
                                    int callid = callInfo.getCallId();
                                    int state = callInfo.getCallState();
                                    Log.d(TAG, "SecurityExitThread state :" + state + "id:" + callid);
                                    if (state == SipCallSession.STATE_INCOMING || state == SipCallSession.STATE_CALLING
                                            || state == SipCallSession.STATE_CONNECTING ||
                                            state == SipCallSession.STATE_CONFIRMED ||
                                            
                                            state == SipCallSession.STATE_EARLY) {
                                        // The broadcast carries a copy of the session under
                                        // "call_info" with the action "progress_killed_hangup", so
                                        // receivers get a snapshot taken at cancel time.
                                        SipCallSession toSendInfo = new SipCallSession(callInfo);
                                        Intent intent = new Intent("progress_killed_hangup");
                                        intent.putExtra("call_info", toSendInfo);
                                        context.sendBroadcast(intent);
                                    }
                                }
                            }
                        }).setCanceledOnTouchOutside(true).show();
            } else {
                final AkeyDialog dialog = new AkeyDialog(currentActivity);
                dialog.setMessage(remindMsg)
                        .setPositiveButton(currentActivity.getString(R.string.confirm), new View.OnClickListener() {
                    
                            @Override
                            public void onClick(View paramView) {
                                new SecurityExitThread(currentActivity, 1).start();
                                dialog.dismiss();
                                // As in the calling branch, the progress dialog is shown only
                                // while the activity is not marked destroyed, so a dead window is
                                // never used.
                                if (!currentActivity.isDestroyOldVersion()) {
                                    mProgressDialog.setMessage(context.getString(R.string.exiting_mixin));
                                    mProgressDialog.show();
                                }
                                Log.i(TAG, "exit ");
                            }
                        }).setNegativeButton(currentActivity.getString(R.string.cancel), new View.OnClickListener() {
                            @Override
                            public void onClick(View paramView) {
                                dialog.dismiss();
                                SipService.setWishCancel_(false);
                            }
                        }).setCanceledOnTouchOutside(true).show();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Certificates are checked for every app type other than 1, except in debug builds.
     */
    public static boolean isNeedVerifyCertificate() {
        return AppConfigManager.getAppType() != 1 && !AsimApplication.isAppDebug();
    }
    
    /**
     * 获取旧版本的数据库位置，并迁移到当前用户的数据库路径
     * 
     * @param jid
     */
    public static boolean dataMigration(String jid) {
        if (TextUtils.isEmpty(jid)) {
            Log.w(TAG, "jid is empty:" + jid);
            return false;
        }
        // Only the part before "@" is hashed here; for example "alice@host" gives "alice", whose
        // MD5 names both the old directory and the old database file.
        String name = jid.split("@")[0];
        String dirName = MD5.MD5Hash(name);
        String dbName = MD5.MD5Hash(name);
        StringBuilder sb = new StringBuilder();
        String oldDataPath;
        // App types other than 1 keep old data under `.asim_enterprise/data/enterprise-<MD5 of
        // enterprise ID>/<MD5 of name>/database/<MD5 of name>`; type 1 uses `.asim/data/<MD5 of
        // name>/database/<MD5 of name>`, both below `SDCARD_ROOT_PATH`.
        if (AppConfigManager.getAppType() != 1) {
            // The current enterprise info is dereferenced directly, so it must already be loaded
            // for non-type-1 apps.
            EnterpriseInfo info = AppConfigManager.getInstance().getmEnterpriseCfg().getmCurrentEnterpriseInfo();
            String eID = MD5.MD5Hash(info.enterpriseID);
            sb.append(Constant.SDCARD_ROOT_PATH);
            sb.append("/.asim_enterprise");
            sb.append(File.separator);
            sb.append("data");
            sb.append(File.separator);
            sb.append("enterprise-");
            sb.append(eID);
            sb.append(File.separator);
            sb.append(dirName);
            sb.append("/database");
            sb.append(File.separator);
            sb.append(dbName);
            oldDataPath = sb.toString();
        } else {
            sb.append(Constant.SDCARD_ROOT_PATH);
            sb.append("/.asim");
            sb.append(File.separator);
            sb.append("data");
            sb.append(File.separator);
            sb.append(dirName);
            sb.append("/database");
            sb.append(File.separator);
            sb.append(dbName);
            oldDataPath = sb.toString();
        }
        if (!FileUtil.checkPathValid(oldDataPath)) {
            Log.w(TAG, "old database does not exist");
            return true;
        } else {
            File oldDBFile = new File(oldDataPath);
            // The new file name hashes the whole JID, not just the name part, so old and new names
            // differ even for the same user.
            String newDataPath = FileUtil.getUserDBPath() + MD5.MD5Hash(jid);
            Log.i(TAG, "data migration old data path:" + oldDataPath + ",new data path:" + newDataPath);
            try {
                // An existing new database is never overwritten, and the old file is left where it
                // was after copying.
                if (!FileUtil.checkPathValid(newDataPath)) {
                    FileUtil.copyFile(oldDBFile, newDataPath);
                    File newDB = new File(newDataPath);
                    Log.i(TAG, "copy old db to new path:" + newDB.length() + ",name:" + newDB.getName());
                } else {
                    Log.w(TAG, "new database is exist do not need data migrate");
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }
    
    /**
     * 判断是否需要扬声器播放
     * 
     * @param event
     * @param maxminumRange
     * @return
     */
    public static boolean needSpeakerMode(SensorEvent event, float maxminumRange) {
        boolean speakerMode = true;
        float range = event.values[0];
        if (!(maxminumRange == 4 && range == 7)) {
            if (maxminumRange == 4 && range == 3) {
                speakerMode = false;
            } else if (!(range > 0)) {
                speakerMode = false;
            }
        }
        return speakerMode;
    }
    
    /**
     * 打开聊天界面
     * 
     * @param parentActivity
     * @param with
     * @param forwardMsg
     * @param chatType
     */
    public static void openChatView(Activity parentActivity, String with, ChatMessage forwardMsg, String chatType) {
        ContacterManager contacterManager = ContacterManager.getInstance();
        if (contacterManager.contactersContainsKey(with) || contacterManager.isUserMebyJID(with)) {
            if ("single".equals(chatType)) {// when
                                            // we
                                            // forwarding
                                            // the
                                            // msg
                                            // don't
                                            // care
                                            // about
                                            // the
                                            // outside
                                            // activity,the
                                            // chat
                                            // type
                                            // we
                                            // construct
                                            // single
                                            // activity
                                            // is
                                            // enough
                Intent intent = new Intent(context, ChatActivity.class);
                intent.putExtra("message.prop.chattype", "single");
                intent.putExtra("aim_user", with);
                if (forwardMsg != null) {
                    intent.putExtra("message.im.key", forwardMsg);
                    // The assistant check reads the forwarded message's own `with`, not the
                    // target. A file message from that conversation shows a toast and nothing
                    // opens.
                    if (isAkeyAssistant(forwardMsg.getWith()) && "file".equals(forwardMsg.getType())) {
                        Toast.makeText(parentActivity,
                                StringUtil.getStringFromResource(R.string.file_can_not_sendto_customeservice),
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("start_mode_key", AKeyManager.isSecurity());
                parentActivity.startActivity(intent);
                // Zero animation resources suppress the transition animation for the new chat
                // screen.
                parentActivity.overridePendingTransition(0, 0);
            } else if ("unstable".equals(chatType)) {
                // sent from unstable chat
                Intent chatintent = new Intent();
                chatintent.setClass(context, NewUnStableChatActivity.class);
                chatintent.putExtra("message.prop.chattype", "unstable");
                // set the unstable chat room ower for the unstable chat room
                // message.
                chatintent.putExtra("unstable.key", NewUnStableChatManager.getIntance()
                        .getUnstableChatOwner(ContacterManager.getInstance().getUserMe().getJID(), with));
                chatintent.putExtra("aim_user", with);
                // This branch attaches no forwarded message and no security flag, unlike the
                // single and group branches.
                chatintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP); // just
                                                                                                      // like
                                                                                                      // start
                                                                                                      // by
                                                                                                      // launcher
                parentActivity.startActivity(chatintent);
                parentActivity.overridePendingTransition(0, 0);
            } else {
                Log.w(TAG, "other chat type");
            }
        } else {
            GroupManager gManager = GroupManager.getInstance();
            // The group is looked up by simple name, but the intent carries the original `with`,
            // so the group screen gets the full group name.
            String simpleName = gManager.getSimpleNameByGroupname(with);
            if (gManager.groupExistsInGroupmanagerBySimplename(simpleName)) {
                // a group
                Intent intoGroup = new Intent();
                intoGroup.setClass(context, GroupChatActivity.class);
                intoGroup.putExtra("message.prop.chattype", "group");
                intoGroup.putExtra("aim_group", with);
                // The group path has no assistant or file-type check on the forwarded message.
                if (forwardMsg != null) {
                    intoGroup.putExtra("message.im.key", forwardMsg);
                }
                intoGroup.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intoGroup.putExtra("start_mode_key", AKeyManager.isSecurity());
                parentActivity.startActivity(intoGroup);
            } else {
                Log.e(TAG, "create chat with unknow name " + with);
                
            }
        }
    }

    /**
     * 发送媒体类型消息
     * 
     * @param activity
     * @param with
     */
	public static void sendMediaMessage(final ActivitySupport activity, final String with,
			Uri mediaUri, final String chatType) {
		// Turns the content Uri into a file path through `FileUtil.getPath` and delegates to the
		// path overload.
		String filePath = FileUtil.getPath(ApplicationContext.get(), mediaUri);
		sendMediaMessage(activity, with, filePath, chatType);

	}
    /**
     * 发送媒体类型消息 
     * @param activity
     * @param with
     * @param filePath
     * @param chatType
     */
	public static void sendMediaMessage(final ActivitySupport activity, final String with,
			final String filePath, final String chatType) {
		// The message is built on an IO thread, because preparing an image may copy a file, and
		// the result is delivered on the main thread. Both image and file messages are created as
		// "never_burn".
		Observable.create(new Observable.OnSubscribe<ChatMessage>() {

            @Override
            public void call(Subscriber<? super ChatMessage> subscriber) {
                String type = FileUtil.getMIMEType(filePath);
                ChatMessage msg;
                // A null or non-image MIME type falls through to a file message.
                if (type != null && type.contains("image")) {
                    String temp = prepareImageFileBeforeSend(filePath);
                    Log.i(TAG, "we send image path:" + temp);
                    msg = MessageManager.getInstance().generateOneImageMessage(temp, with, chatType, null,
                            "never_burn", 0, null, null);
                } else { // file
                    Log.i(TAG, "we get mime type in file br:" + type);
                    msg = MessageManager.getInstance().generateOneFileMessage(filePath, with, chatType,
                            "never_burn", null, null);
                }
                subscriber.onNext(msg);
                subscriber.onCompleted();
            }
		}).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Subscriber<ChatMessage>() {
					// `onNext` runs before `onCompleted`, so the chat screen is started before the
					// source activity finishes. The error path leaves the activity open.
					@Override
					public void onCompleted() {
						Log.i(TAG, "media send complete");
						if (!activity.isDestroyOldVersion()) {
							activity.finish();
						}
					}

					@Override
					public void onError(Throwable e) {
						if (e != null) {
							e.printStackTrace();
						}
						Log.w(TAG, "send media error");
					}

					@Override
					public void onNext(ChatMessage chatMessage) {
						// Security mode allows any target. Without it, only messages whose `with`
						// is the assistant open a chat; others produce a forbidden-message toast
						// and no chat.
						if (AKeyManager.isSecurity()) {
							openChatView(activity, with, chatMessage, chatType);
						} else {
							if (!isAkeyAssistant(chatMessage.getWith())) {
								EventBus.getDefault().post(
										new ToastEvent(
												StringUtil
														.getStringFromResource(R.string.no_sec_mode_forbidden_send_msg)));
							} else {
								openChatView(activity, with, chatMessage,
										chatType);
							}
						}

					}
				});
	}
    
    /**
     * 聊天对象是否需要加密
     * 
     * @param chatType
     * @param with
     * @return
     */
    public static boolean needEncryption(String chatType, String with) {
        boolean result = false;
        if (TextUtils.isEmpty(chatType) || TextUtils.isEmpty(with)) {
            Log.w(TAG, "illegal params,chat type:" + chatType + ",with:" + with);
        } else if ("group".equals(chatType)) {
            String simpleName = with.split("@")[0];
            // The group found by simple name is dereferenced directly, so it must exist in the
            // group manager.
            Group group = GroupManager.getInstance().getGroupbySimplename(simpleName);
            if (!group.isSecurity() || AKeyManager.getInstance().getSecMode().equals("stop")) {
                return result;
            } else {
                return true;
            }
        } else {
            String name = with.split("@")[0];
            User user = null;
            // Chatting with oneself reads the current user's record; any other name is looked up
            // among contacts, and an unknown name yields false.
            if (AppConfigManager.getInstance().getUsername().equals(name)) {
                user = ContacterManager.getInstance().getUserMe();
            } else {
                user = ContacterManager.getInstance().getContacterByUserName(name);
            }
            if (user == null) {
                Log.w(TAG, "get user is null,name:" + name + ",with:" + with);
                return result;
            }
            String userBindingId = user.getBindingID();
            boolean isAssistant = CustomerService.isCustomerServiceJid(user.getJID());
            if (isAssistant || TextUtils.isEmpty(userBindingId)) {// we can
                                                                  // always send
                                                                  // msg to akey
                                                                  // assistant
                result = false;
            } else if (AKeyManager.isSecurity()) {
                result = true;
            } else {
                result = false;
            }
        }
        return result;
    }
    
    /**
     * `String.matches` checks the whole value: at least one character, a slash, then at least one
     * more. "image/png" and "a/b" pass, "/png" and "png" fail, and the literal "outside_send" also
     * passes.
     */
    public static boolean isOutsideSend(String content) {
        return !TextUtils.isEmpty(content)
                && (content.matches("(.){1,}/(.){1,}") || "outside_send".equals(content));
    }
    
    /** 拼装跳转到MainActivity的Intent */
    public static void startMainActivityIntent(Intent outIntent, Activity activity) {
        Intent intent = new Intent(activity, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction("android.intent.action.MAIN");
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // add intent for enter main activity
        intent.putExtra("enter_main_activity_purpose_key", outIntent);
        activity.startActivity(intent);
    }

    /**
     * Only an intent whose type passes `isOutsideSend` is forwarded, to the recent-chat list,
     * which gets the same type and stream; a null intent and any other type are just logged.
     */
    public static void handleOutsideIntent(Intent outIntent, Activity activity) {
        if (outIntent == null) {
            Log.w(TAG, "out intent is null do not continue");
        } else if (isOutsideSend(outIntent.getType())) {
            Log.i(TAG,"handle outside send file intent,and start recent chat list activity");
            Intent intent = new Intent(activity, RecentChatListActivity.class);
            intent.setType(outIntent.getType());
            intent.putExtra(Intent.EXTRA_STREAM, (Parcelable) outIntent.getParcelableExtra(Intent.EXTRA_STREAM));
            activity.startActivity(intent);
        } else {
            Log.w(TAG,"other intent do not handle it");
        }
    }

    /**
     * Uses a fresh application context rather than the static field. No active network, or any
     * active type other than Wi-Fi, yields false.
     */
    public static boolean isWifiNetwork() {
        ConnectivityManager connectivityManager = (ConnectivityManager) ApplicationContext.get()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        // no active network
        if (activeNetInfo == null) {
            return false;
        }
        int type = activeNetInfo.getType();
        return ConnectivityManager.TYPE_WIFI == type;
    }

    /**
     * Plain substring tests, so the same check works on a full JID or a bare user name; empty or
     * null input yields false.
     */
    public static boolean isAkeyAssistant(String jidOrName) {

        return !TextUtils.isEmpty(jidOrName)
                && (jidOrName.contains("customerservice") || jidOrName.contains("u10000000000"));
    }
    
    /**
     * When the file lies under the external SD card root, it is copied into the global cache under
     * its own file name and that copy is sent. If the root is unknown it becomes "", and every
     * path starts with "", so every image is then copied. A failed copy falls back to the original
     * path.
     */
    public static String prepareImageFileBeforeSend(String filePath) {
        String externalSdcard = FileUtil.getExternalSDCardRootDirectory();
        if (externalSdcard == null) {
            externalSdcard = "";
        }
        String temp = filePath;//some phones the photos were stored in external sdcard .akey folder we have no permission to upload them to server because they are out of user's database dir
        if (filePath.startsWith(externalSdcard)) {
            File originalF = new File(filePath);
            temp = FileUtil.getGlobalCachePath() + originalF.getName();
            try {
                FileUtil.copyFile(originalF, temp);
            } catch (IOException e) {
                e.printStackTrace();
                temp = filePath;
            }
        }
        return temp;
    }

    /**
     * Starts the service only when the intent's action equals `SipManager.INTENT_SIP_SERVICE`; the
     * local named `packageName` holds the action, not a package.
     */
    public static void startSipService(Intent intent) {
        if (intent == null) {
            Log.w(TAG, "start sip service intent is null");
            return;
        }
        String packageName = intent.getAction();
        if (SipManager.INTENT_SIP_SERVICE.equals(packageName)) {
            ApplicationContext.get().startService(intent);
        } else {
            Log.w(TAG, "not start sip");
        }
    }
    
    /**
     * Binds with the caller's connection and flags under the same action check, so a mismatched
     * intent is logged and never bound.
     */
    public static void bindSipServiceForActivity(Intent intent, Activity activity, ServiceConnection connect, int flag) {
        if (intent == null) {
            Log.w(TAG, "start sip service intent is null");
            return;
        }
        String packageName = intent.getAction();
        if (SipManager.INTENT_SIP_SERVICE.equals(packageName)) {
            activity.bindService(intent, connect, flag);
        } else {
            Log.w(TAG, "not start sip");
        }
    }
    
    /**
     * Must follow a successful bind with the same connection; Android throws
     * `IllegalArgumentException` when unbinding a connection that is not bound.
     */
    public static void unbindSipServiceForActivity(Activity activity, ServiceConnection connect) {
        activity.unbindService(connect);
    }
}
