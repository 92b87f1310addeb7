/*
 * Downloads a chat message's audio attachment, running at most one task per attachment key at a
 * time, then saves the updated message to the matching store. The static factory skips messages
 * that already have a local file or have no key. It keeps each started task in a static map keyed
 * by attachment key, and onPostExecute removes that entry when the task finishes.
 */
package com.view.asim.task;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.view.asim.manager.MessageManager;
import com.view.asim.manager.NewUnStableChatManager;
import com.view.asim.model.Attachment;
import com.view.asim.model.ChatMessage;
import com.view.asim.utils.FileUtil;
import com.view.asim.utils.StringUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * This task downloads the audio attachment of a chat message.
 * In order to avoid duplicate download, tasks are tracked by attachment key.
 */
public class DownloadAudioTask extends AsyncTask<Void, Void, Void> {

    private static final String TAG = DownloadAudioTask.class.getSimpleName();

    private Context context;
    private ChatMessage message;
    private Attachment attachment;
    private boolean isTaskSuccess;

    /**
     * Maps each attachment key to its latest task; an entry means a download was started and has
     * not yet finished.
     */
    private static Map<String, DownloadAudioTask> list = new HashMap<String, DownloadAudioTask>();

    /**
     * The default constructor is private to avoid other instantiation.
     */
    private DownloadAudioTask() {
    }
    
    public static void downloadAudio(Context context, ChatMessage message) {
    	if (message == null) {
    		return;
    	}
    	
    	Attachment attachment = message.getAttachment();
    	if (attachment == null) {
    		return;
    	}
    	
    	String key = attachment.getKey();
        String localUri = attachment.getSrcUri();
        
        // A non-empty local path that points to an existing file means the audio is already
        // present, so nothing is downloaded.
        if (!StringUtil.isEmptyString(localUri) && FileUtil.isFileExist(localUri)) {
        	// if audio exist
        	return;
        } else if (StringUtil.isEmptyString(key)) {
        	// if no key
        	return;
        }
        
        Log.d(TAG, "downloadAudio: begin download audio...");
        
        // create task if need
        DownloadAudioTask task = list.get(key);
        // Only a RUNNING task blocks a new one; a PENDING or FINISHED entry is replaced by the put
        // below.
        if (task != null && task.getStatus().equals(AsyncTask.Status.RUNNING)) {
        	Log.w(TAG, "downloadAudio: task was running : " + key);
        	return;
        }
        
        task = new DownloadAudioTask();
        task.setContext(context);
        task.setMessage(message);
        task.execute();
        
        list.put(key, task);
        
        com.view.asim.dbg.Log.i(TAG, "downloadAudio: new task : " + key);
    }

    @Override
    protected Void doInBackground(Void... params) {
        // The attachment is captured here so onPostExecute can read its key and remove the map
        // entry.
        attachment = message.getAttachment();
        FileUtil.downloadAudioAttachment(message);

        // Messages with chat type "unstable" are saved through NewUnStableChatManager; all others
        // through MessageManager.
        if ("unstable".equals(message.getChatType())) {
            NewUnStableChatManager.getIntance().updateUnStableIMMessage(message);
        } else {
            MessageManager.getInstance().updateIMMessage(message);
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        Log.d(TAG, String.format("onPostExecute: task completed:(success: %s) key=%s",
                isTaskSuccess, attachment.getKey()));

        list.remove(attachment.getKey());
    }

    // ======= Setters =======


    public void setContext(Context context) {
        this.context = context;
    }

    public void setMessage(ChatMessage message) {
        this.message = message;
    }
}
