/*
 * Deletes the single-chat messages whose unique ids arrive in a JSON array from a contact.
 * Attached files are deleted, or their downloads stopped, before each row is removed. When the
 * contact is in the contact list, it lowers the session unread count, sets the current-message
 * flags, clears the contact's notification and posts a SingleSessionDestroyEvent. In every
 * non-null case it removes the stored notices and broadcasts a receipt. The receipt lists the
 * deleted ids with the first requested id, the packet id, a status and the protocol version.
 */
package com.view.asim.worker;

import android.content.Intent;

import com.view.asim.comm.ApplicationContext;
import com.view.asim.comm.Constant;
import com.view.asim.dbg.Log;
import com.view.asim.event.SingleSessionDestroyEvent;
import com.view.asim.manager.ContacterManager;
import com.view.asim.manager.DownloadFileManager;
import com.view.asim.manager.MessageManager;
import com.view.asim.manager.NoticeManager;
import com.view.asim.manager.SessionManager;
import com.view.asim.model.ChatMessage;
import com.view.asim.model.SessionExtension;
import com.view.asim.model.User;
import com.view.asim.utils.FileUtil;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class RecvSingleSessionDestroyHandler implements BaseHandler {
    private final String TAG;
    /**
     * Four current-message flags in the order isCurrentMsg, isCurrentMsgSecurity,
     * isCurrentMultiMsg, isCurrentMultiMsgSecurity, filled by judgeSessionState.
     */
    private boolean[] sessionStateList;
    private int reduceCount;

    private final String mWith;
    /**
     * Array of message unique ids to delete.
     */
    private final JSONArray mJobj;
    private final int version;

    private User withUser;

    private final String packetID;

    public RecvSingleSessionDestroyHandler(JSONArray jobj, String with, int version, String packetID) {
        TAG = this.getClass().getName();
        sessionStateList = new boolean[] { false, false, false, false };
        this.mJobj = jobj;
        this.mWith = with;
        this.version = version;
        this.packetID = packetID;
    }

    @Override
    public void execute() {
        Log.d(TAG, "Handler execute");
        Log.e(TAG, "receive bulk destroy values::version:"+version);

        // With no array, nothing is deleted and no receipt or event is sent.
        if (null == mJobj) {
            Log.d(TAG, "mJob is null ,so return");
            return;
        }

        // May be null for a contact outside the contact list, which skips the session update,
        // notification clearing and event but still sends the receipt.
        withUser = ContacterManager.getInstance().getUserIncontacters(mWith);

        int jobjSize = mJobj.length();
        String firstInList = null;
        ArrayList<String> idList = new ArrayList<String>();
        Log.d(TAG, "before execute remote destroy ,with is:" + mWith);
        // mWith sits at index 0 so the receipt status can be computed from the list size.
        idList.add(mWith);
        for (int i = 0; i < jobjSize; i++) {
            try {
                String id = mJobj.getString(i);

                // firstInList is element 0 even if its delete fails, and stays null for an empty
                // array.
                if (i == 0) {
                    firstInList = id;
                }

                Log.d(TAG, "remote destroy single chat message unique is:" + id);
                ChatMessage msg = MessageManager.getInstance().getOneMessageByUniqueId(id);

                // The null check covers only the attachment branch.
                if (null != msg && "file".equals(msg.getType())) { // 如果该消息为文件，则删除

                    if (DownloadFileManager.getIntance().isDownloading(id)) {
                        // 终止
                        Log.i(TAG, "stopDownloadingFile");
                        DownloadFileManager.getIntance().stopDownloadingFile(id);
                    } else {
                        Log.i(TAG, "deleteFile");
                        FileUtil.deleteFile(FileUtil.getUserFilePath()
                                + msg.getAttachment().getFilename());
                    }
                }

                int ret = MessageManager.getInstance().delMessageByUniqueId(id);
                // Every deleted message is checked for session flags, but only those at or after
                // the premier time lower the unread count.
                if (1 == ret) {
                    idList.add(id);
                    long premier = Long.parseLong(msg.getTimestamp());
                    if (premier >= SessionManager.getInstance().getPremierTime(mWith)) {
                        reduceCount += 1;
                    }
                    judgeSessionState(id);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (null != withUser) {
            updateSessionState(sessionStateList, reduceCount);
            NoticeManager.getInstance().clearIMMessageNotify(withUser); // 清除掉通知
            EventBus.getDefault().post(
                    new SingleSessionDestroyEvent(withUser.getJID(), reduceCount, mJobj));
        }

        // Runs even when withUser is null.
        NoticeManager.getInstance().delNoticeByWith(mWith);
        Intent mIntent = new Intent(Constant.SESSION_DELETE_RECEIPT_ACTION);
        mIntent.putStringArrayListExtra("session_delete_receipt_action_key", idList);
        mIntent.putExtra("FIRST_IN_LIST", firstInList);
        mIntent.putExtra("packetID", packetID);
        // idList counts mWith plus deleted ids, so the status is 0 only once every requested id
        // was deleted.
        if (idList.size() < (jobjSize + 1)) {
            // For example, three ids with two deleted give an idList size of 3, below 4, so the
            // status is 1.
            mIntent.putExtra("delete_receipt_statue", 1);
        } else {
            mIntent.putExtra("delete_receipt_statue", 0);
        }
        mIntent.putExtra("remote_destroy_version", version);
        ApplicationContext.get().sendBroadcast(mIntent);
        Log.i(TAG,"send bulk receipts");

    }

    /**
     * The session is looked up by mWith, while the current-message checks use withUser's JID.
     */
    private void judgeSessionState(String packetId) {
        if (null != withUser) {
            SessionExtension session = SessionManager.getInstance().getSession(mWith);
            if (null != session) {
                if (SessionManager.getInstance().isCurrentMsg(withUser.getJID(), packetId)) {
                    sessionStateList[0] = true;
                }
                if (SessionManager.getInstance().isCurrentMsgSecurity(withUser.getJID(), packetId)) {
                    sessionStateList[1] = true;
                }
                if (SessionManager.getInstance().isCurrentMultiMsg(withUser.getJID(), packetId)) {
                    sessionStateList[2] = true;
                }
                if (SessionManager.getInstance().isCurrentMultiMsgSecurity(withUser.getJID(),
                        packetId)) {
                    sessionStateList[3] = true;
                }
            }
        }
    }

    /**
     * Dereferences withUser, so it is only called after the null check in execute.
     */
    private void updateSessionState(boolean[] booleans, int reduceCount) {
        SessionManager.getInstance().updateSessionUnreadCountReduce(withUser.getJID(), reduceCount,
                booleans[0], booleans[1], booleans[2], booleans[3]);
    }

}
