/*
 * Receives download progress messages on an Android Handler and updates the list row of the screen
 * that started the download. Each Message carries a DownloadInfo in obj and a status code in what.
 * Messages whose uniID differs from this handler's tag are dropped, so each handler updates only
 * its own download. On the attachment manager screen the row comes from AttachFileManageAdapter;
 * on chat screens the chat type string decides which activity's getViewHolderByPos is called.
 * Progress is shown as a percentage, while the downloaded, decrypting and failed states change the
 * status text and hide the progress widgets.
 */
package com.view.asim.model;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.view.asim.R;
import com.view.asim.activity.im.AttachManageActivity;
import com.view.asim.activity.im.ChatActivity;
import com.view.asim.activity.im.GroupChatActivity;
import com.view.asim.activity.im.NewUnStableChatActivity;
import com.view.asim.dbg.Log;
import com.view.asim.view.AttachFileManageAdapter;
import com.view.asim.view.MessageListAdapter;

public class DownloadFileHandler extends Handler {
    private final static String TAG = "DownloadFileHandler";
    private Activity mActivity;
    /**
     * Expected to be "single", "unstable" or "group"; any other value is only logged. It is read
     * only when the activity is not an AttachManageActivity.
     */
    private String mChatType;
    /**
     * Compared with DownloadInfo.getUniID on every message to decide whether the message belongs
     * to this handler.
     */
    String tag;
    public DownloadFileHandler(String tag,Activity  activity,String type){
        
        this.tag=tag;
        mActivity=activity;
        mChatType=type;
        
    }
    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        DownloadInfo mDownloadInfo=(DownloadInfo) msg.obj;
        
        // A message with no DownloadInfo is dropped in the same way as one with a foreign uniID.
        if(null==mDownloadInfo||!tag.equals(mDownloadInfo.getUniID())){
            // 两次点击下载产生线程的值不一样，中的请求就不执行
            return;
        }
        MessageListAdapter.ViewHolderFileProgressShow viewHolderFile=null;
        
        if(mActivity instanceof AttachManageActivity) {
            
            AttachFileManageAdapter.ViewHolder mViewHolderFile=((AttachManageActivity) mActivity) .getViewHolderByPos(mDownloadInfo.getPos());
    
            // A null holder means there is no row for that position to update, and the message is
            // ignored.
            if (null == mViewHolderFile) {
                return;
            }

            if (DownloadInfo.DOWNLOADSTATUS_DOWNLOADING == msg.what) {
                mViewHolderFile.getProgressBar().setVisibility(View.VISIBLE);
                mViewHolderFile.getProgressShow().setVisibility(View.VISIBLE);
                // The ratio is taken in float and then truncated. For example, 512 of 2048 gives
                // 25%, and 1023 of 2048 gives 49.95, which becomes 49%.
                int progress = (int)((float)mDownloadInfo.getCurrentProgerss()/(float)mDownloadInfo.getTotal() *100);
              
                mViewHolderFile.getProgressBar().setProgress(progress);
                mViewHolderFile.getProgressShow().setText(progress+"%");
                mViewHolderFile.getFileDownloadState().setText(mActivity
                        .getString(R.string.downloading));
                mViewHolderFile.getFileDownloadState().setTextColor(mActivity
                        .getResources().getColor(R.color.main_green));

            } else if (DownloadInfo.DOWNLOADSTATUS_DOWNLOADED == msg.what) {
                mViewHolderFile.getProgressBar().setVisibility(View.GONE);
                mViewHolderFile.getProgressShow().setVisibility(View.GONE);
                mViewHolderFile.getFileDownloadState().setText(mActivity
                        .getString(R.string.file_downloaded));
                mViewHolderFile.getFileDownloadState().setTextColor(mActivity
                        .getResources().getColor(R.color.main_green));
            } else if (DownloadInfo.DOWNLOADSTATUS_ERR == msg.what) {
                mViewHolderFile.getProgressBar().setVisibility(View.GONE);
                mViewHolderFile.getProgressShow().setVisibility(View.GONE);
                mViewHolderFile.getFileDownloadState().setText(mActivity
                        .getString(R.string.file_undownload)); 
                mViewHolderFile.getFileDownloadState().setTextColor(mActivity
                        .getResources().getColor(R.color.red));
            }
            
        }else {
            // Each cast assumes the activity passed to the constructor is the class that matches
            // mChatType.
            if ("single".equals(mChatType)) {
                viewHolderFile=   ((ChatActivity) mActivity) .getViewHolderByPos(mDownloadInfo.getPos());
            } else if ("unstable".equals(mChatType)) {

                // 随机聊天界面
                viewHolderFile=    ((NewUnStableChatActivity) mActivity).getViewHolderByPos(mDownloadInfo.getPos());
            } else if ("group".equals(mChatType)) {
                viewHolderFile=   ((GroupChatActivity) mActivity)
                        .getViewHolderByPos(mDownloadInfo.getPos());
            } else{
                Log.i(TAG, "unkown chat type");
            }
            
            if (null!=viewHolderFile) {
                if (DownloadInfo.DOWNLOADSTATUS_DOWNLOADING==msg.what) {
                    viewHolderFile.getmProgressBar().setVisibility(View.VISIBLE);
                    viewHolderFile.getmTextView().setVisibility(View.VISIBLE);
                     viewHolderFile.getmFilestate().setText(mActivity.getString(R.string.downloading));
                     // Same percentage as in the attachment branch: current divided by total,
                     // times 100, truncated to an int.
                     int progress = (int)((float)mDownloadInfo.getCurrentProgerss()/(float)mDownloadInfo.getTotal() *100);
                     
                     viewHolderFile.getmProgressBar().setProgress(progress);
                     viewHolderFile.getmTextView().setText(progress+ "%");
                 }else if(DownloadInfo.DOWNLOADSTATUS_DOWNLOADED==msg.what){
                     viewHolderFile.getmProgressBar().setVisibility(View.GONE);
                     viewHolderFile.getmTextView().setVisibility(View.GONE);
                     viewHolderFile.getmFilestate().setText(mActivity.getString(R.string.file_downloaded));
                 }else if (DownloadInfo.DOWNLOADSTATUS_DECRYP == msg.what) {
                     // Only the status text changes; the progress bar and percentage keep whatever
                     // state they last had.
                     viewHolderFile.getmFilestate().setText(mActivity.getString(R.string.decrypting));
                 }else if(DownloadInfo.DOWNLOADSTATUS_ERR==msg.what){

                     viewHolderFile.getmProgressBar().setVisibility(View.GONE);
                     viewHolderFile.getmTextView().setVisibility(View.GONE);
                     viewHolderFile.getmFilestate().setText(mActivity.getString(R.string.file_undownload));
                    
                 }
                 
            }else{
                Log.i(TAG, "do not to show progress" );
            }
        }
          
    }
    
}
