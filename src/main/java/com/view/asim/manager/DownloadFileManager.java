/*
 * Runs attachment downloads for received chat messages on a shared thread pool, one per tag, and
 * reports progress and outcome to a per-tag DownloadFileHandler as Android Messages. Both the task
 * registry and the handler registry are keyed by the tag's hashCode and guarded by the static
 * mRunningDownload lock. The handler must be registered before the runnable is built, because the
 * runnable looks it up by the message's unique id in its constructor. A finished download
 * optionally decrypts the ".encr" file, persists the message status, sends a final message, then
 * drops both registry entries; cancellation is cooperative and is checked on each progress
 * callback.
 */
package com.view.asim.manager;

import android.app.Activity;
import android.os.Message;
import android.util.SparseArray;

import com.view.asim.dbg.Log;
import com.view.asim.model.ChatMessage;
import com.view.asim.model.DownloadFileHandler;
import com.view.asim.model.DownloadInfo;
import com.view.asim.model.User;
import com.view.asim.utils.DateUtil;
import com.view.asim.utils.FileUtil;
import com.view.asim.utils.ImageUtil;
import com.view.asim.worker.FileDownloadListener;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DownloadFileManager {

    private static final String TAG = "DownloadFileManager";
    /**
     * The cached pool creates threads on demand and reuses idle ones; being static, it is shared
     * by every instance.
     */
    private static final ExecutorService mDownloadExecutorService = Executors.newCachedThreadPool();
    /**
     * Static and keyed by tag.hashCode(), so two tags with equal hash codes count as the same
     * running download.
     */
    private static final SparseArray<DownloadFileRunnable> mRunningDownload = new SparseArray<>();
    /**
     * Per-instance map, but it is guarded by the same static lock as the task registry.
     */
    private SparseArray<DownloadFileHandler> mDownloadFileHandlers = new SparseArray<>();

    public void addDownloadFileRunnable(ChatMessage recvFilemsg, String tag, Activity mActivity, String mChatType, int listViewItemPostion) {

        // A tag that is already running is only logged, so repeated taps do not start a second
        // download.
        if (getRunningDownload(tag) == null) {
            Log.i(TAG, "addDownloadFileRunnable");
            // The runnable is created with the message, while the handler is stored under the tag,
            // so it is found only when the tag equals the message's unique id.
            putmDownloadFileHandler(new DownloadFileHandler(tag, mActivity, mChatType), tag);
            DownloadFileRunnable mDownloadFileRunnable = new DownloadFileRunnable(recvFilemsg, listViewItemPostion);
            synchronized (mRunningDownload) {
                mRunningDownload.put(tag.hashCode(), mDownloadFileRunnable);
            }
            // The returned Future is discarded; stopping relies on the runnable's own flag
            // instead.
            mDownloadExecutorService.submit(mDownloadFileRunnable, tag);
        } else {
            Log.i(TAG, "tag:" + tag + " isRunning");
        }
    }

    private DownloadFileRunnable getRunningDownload(String tag) {
        synchronized (mRunningDownload) {
            return mRunningDownload.get(tag.hashCode());
        }
    }

    private DownloadFileRunnable getRunningDownloadByKey(int key) {
        synchronized (mRunningDownload) {
            return mRunningDownload.get(key);
        }
    }

    private void clearmRunningDownloadByTag(String tag) {
        synchronized (mRunningDownload) {
            mRunningDownload.remove(tag.hashCode());
        }
    }

    private void clearmRunningDownloadAll() {
        synchronized (mRunningDownload) {
            mRunningDownload.clear();
        }
    }

    public boolean isDownloading(String tag) {
        return (getRunningDownload(tag) != null);
    }

    public void stopDownloadingFile(String tag) {
        if (getRunningDownload(tag) != null) {
            Log.i(TAG, "stopDownloadingFile");
            // Only sets the flag; the worker thread notices it at its next progress callback,
            // while both registry entries are removed at once.
            getRunningDownload(tag).cancel(true);
            clearmRunningDownloadByTag(tag);
            removeDownloadFileHandler(tag);
        }
    }

    public void stopallDownloadingFile() {
        // Iterates under the lock, and getRunningDownloadByKey re-enters the same monitor, which
        // Java allows.
        synchronized (mRunningDownload) {
            for (int i = 0; i < mRunningDownload.size(); i++) {
                int key = mRunningDownload.keyAt(i);
                // get the object by the key.
                if (getRunningDownloadByKey(key) != null) {
                    getRunningDownloadByKey(key).cancel(true);
                }
            }
        }
        // The registries are cleared after every task is flagged; those threads keep running until
        // their next progress check.
        removeallDownloadFileHandler();
        clearmRunningDownloadAll();
    }

    public DownloadFileManager() {
        // Because the task registry is static, constructing any instance flags all downloads
        // started through any other instance.
        stopallDownloadingFile();
    }

    /**
     * A non-static inner class, so it can reach the outer instance's handler registry.
     */
    class DownloadFileRunnable implements Runnable {

        ChatMessage recvFilemsg;
        DownloadFileHandler mDownloadFileHandler;
        int listviewPos;
        /**
         * Volatile so that a flag set by the caller's thread is seen by the download thread.
         */
        private volatile boolean isStoped = false;

        public DownloadFileRunnable(ChatMessage msg, int listviewPos) {
            recvFilemsg = msg;
            mDownloadFileHandler = getmDownloadFileHandler(recvFilemsg.getUniqueId());
            this.listviewPos = listviewPos;
        }

        /**
         * Does not interrupt the thread; the flag is read in onRecvProgress.
         */
        public void cancel(boolean mayInterruptIfRunning) {
            isStoped = true;
        }

        @Override
        public void run() {
            // Long.parseLong throws NumberFormatException for a non-numeric size before any
            // download begins. The last argument is the local file name, with ".encr" added for
            // encrypted messages so that the decrypted output can use the plain name.
            ImageUtil.getFileSrcFromUrl(recvFilemsg.getAttachment().getSrcUri(), Long.parseLong(recvFilemsg.getAttachment().getSize()), 15 * 1000,
                    new FileDownloadListener() {

                        @Override
                        public void onRecvResult(boolean result) {
                            if (result) {
                                Log.i(TAG, "download sucess");
                                // The save path is the user file directory plus the attachment
                                // name with directories stripped.
                                String fileSaveNmae = (FileUtil.getUserFilePath()) + attachmentFileName(recvFilemsg);
                                long originLength = Long.parseLong(recvFilemsg.getAttachment().getSize());
                                Log.i(TAG, "fileSaveNmae:" + fileSaveNmae + ",origin size:" + originLength);
                                // getSecurity() must be non-null, otherwise this comparison
                                // throws.
                                if (recvFilemsg.getSecurity().equals("encryption")) {
                                    // notify the handler that decryption starts
                                    Message downloadmsg = new Message();
                                    downloadmsg.what = DownloadInfo.DOWNLOADSTATUS_DECRYP;
                                    // -1 for the current and total byte counts marks a
                                    // decryption-phase message, which carries no progress.
                                    downloadmsg.obj = new DownloadInfo(-1, -1, listviewPos, recvFilemsg.getUniqueId());
                                    mDownloadFileHandler.sendMessage(downloadmsg);

                                    // The "file_decryping" status is persisted so the stored
                                    // record shows decryption in progress.
                                    recvFilemsg.getAttachment().setFileStatus("file_decryping");
                                    MessageManager.getInstance().updateRecvFileSrcUriOrDownloadStatus(recvFilemsg.getUniqueId(), recvFilemsg.getAttachment());

                                    Log.i(TAG, "decrypt audio file start on " + DateUtil.getCurDateStr());
                                    // Keeps the part before '@'; for example, "user1@server/res"
                                    // yields "user1".
                                    String fromName = recvFilemsg.getFrom().split("@")[0];
                                    User u;
                                    // Messages sent from this account use the user's own record
                                    // for the key lookup.
                                    if (AppConfigManager.getInstance().getUsername().equals(fromName)) {
                                        u = ContacterManager.getInstance().getUserMe();
                                    } else {
                                        u = ContacterManager.getInstance().getUserInfoByName(fromName);
                                    }
                                    String beforeDecrypt = fileSaveNmae + ".encr";
                                    try {
                                        // Here result is overwritten with the decryption outcome,
                                        // and either key exception turns it into false.
                                        result = AKeyManager.getInstance().decryptFile(u, originLength,
                                                beforeDecrypt,
                                                fileSaveNmae, recvFilemsg.getAKeyType());
                                    } catch (AKeyManager.NoWorkingAKey e) {
                                        e.printStackTrace();
                                        result = false;
                                    } catch (AKeyManager.NoUser e) {
                                        e.printStackTrace();
                                        result = false;
                                    }
                                    // The encrypted copy is deleted only after decryption succeeds
                                    // and is kept otherwise.
                                    if (result) {
                                        FileUtil.deleteFile(beforeDecrypt);
                                    }

                                    Log.i(TAG, "decrypt  file end on " + DateUtil.getCurDateStr());
                                    Log.i(TAG, "fileSaveNmae decrypt :===============" + fileSaveNmae);
                                }
                                // Runs whenever the download itself succeeded, even if decryption
                                // then failed, whereas the statuses below follow the current value
                                // of result.
                                recvFilemsg.getAttachment().setSrcUri(fileSaveNmae);
                            }

                            // "unstable" chats keep the status on the message through
                            // NewUnStableChatManager; all other chats keep it on the attachment
                            // through MessageManager.
                            if (recvFilemsg.getChatType().equals("unstable")) {
                                recvFilemsg.setStatus(result ? "download" : "undownload");
                                NewUnStableChatManager.getIntance().updateFileMsgStatus(recvFilemsg.getUniqueId(), recvFilemsg.getStatus());
                            } else {
                                recvFilemsg.getAttachment().setFileStatus(result ? "download" : "undownload");
                                //更新数据库中该条的状态.
                                MessageManager.getInstance().updateRecvFileSrcUriOrDownloadStatus(recvFilemsg.getUniqueId(), recvFilemsg.getAttachment());
                            }
                            // On success, the record is saved again so the new srcUri is
                            // persisted; on failure, only the global flag is set.
                            if (result) {
                                //更新数据库中该条的地址信息.
                                MessageManager.getInstance().updateRecvFileSrcUriOrDownloadStatus(recvFilemsg.getUniqueId(), recvFilemsg.getAttachment());
                            } else {
                                AppConfigManager.getInstance().setIsstopdownloadover(true);
                            }
                            // send download over message to the handler
                            Message downloadmsg = new Message();
                            // DOWNLOADED on success and ERR on failure, so the handler can update
                            // the list item at listviewPos.
                            downloadmsg.what = (result ? DownloadInfo.DOWNLOADSTATUS_DOWNLOADED : DownloadInfo.DOWNLOADSTATUS_ERR);
                            downloadmsg.obj = new DownloadInfo(-1, -1, listviewPos, recvFilemsg.getUniqueId());
                            mDownloadFileHandler.sendMessage(downloadmsg);
                            // Cleanup uses the unique id, which removes the entries only when it
                            // matches the tag used to register them.
                            removeDownloadFileHandler(recvFilemsg.getUniqueId());
                            clearmRunningDownloadByTag(recvFilemsg.getUniqueId());
                        }

                        @Override
                        public boolean onRecvProgress(long cur, long total) {
                            boolean iscancle = false;
                            if (!isStoped) {
                                // send progress message to the handler
                                Message downloadmsg = new Message();
                                downloadmsg.what = DownloadInfo.DOWNLOADSTATUS_DOWNLOADING;
                                downloadmsg.obj = new DownloadInfo(cur, total, listviewPos, recvFilemsg.getUniqueId());
                                mDownloadFileHandler.sendMessage(downloadmsg);
                            } else {
                                Log.i(TAG, "has stoped");
                                FileUtil.deleteFile((FileUtil.getUserFilePath()) + attachmentFileName(recvFilemsg));
                                iscancle = true;
                            }
                            return iscancle;
                        }
                    }, recvFilemsg.getSecurity().equals("encryption") ? (attachmentFileName(recvFilemsg) + ".encr") : attachmentFileName(recvFilemsg));
        }
    }

    /**
     * Turns backslashes into slashes and keeps the last segment; "C:\docs\a.pdf" gives "a.pdf". A
     * null name stays null.
     */
    private static String attachmentFileName(ChatMessage msg) {
        String name = msg.getAttachment().getFilename();
        return name == null ? null : new File(name.replace('\\', '/')).getName();
    }

    private void putmDownloadFileHandler(DownloadFileHandler mDownloadFileHandler, String tag) {
        synchronized (mRunningDownload) {
            mDownloadFileHandlers.put(tag.hashCode(), mDownloadFileHandler);
        }
    }

    private DownloadFileHandler getmDownloadFileHandler(String tag) {
        synchronized (mRunningDownload) {
            return mDownloadFileHandlers.get(tag.hashCode());
        }
    }

    private void removeDownloadFileHandler(String tag) {
        synchronized (mRunningDownload) {
            mDownloadFileHandlers.remove(tag.hashCode());
        }
    }

    private void removeallDownloadFileHandler() {
        synchronized (mRunningDownload) {
            mDownloadFileHandlers.clear();
        }
    }

    /**
     * Singleton accessor that uses the same lazy holder idiom as AvatarManager.
     */
    public static DownloadFileManager getIntance() {
        return DownloadFileManager.Loader.INTANCE;
    }

    private static class Loader {
        private static DownloadFileManager INTANCE = new DownloadFileManager();
    }
}
