/*
 * Saves a remark nickname for the contact with the given jid through ContacterManager, working off
 * the UI thread with AsyncTask. A modal progress dialog stays up until the save returns.
 * Subclasses receive the boolean result in onPostExecute.
 */
package com.view.asim.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.view.asim.R;
import com.view.asim.manager.ContacterManager;

/**
 * Do add user nickname remark
 */
public abstract class AddUserNicknameRemarkTask extends AsyncTask<Void, Boolean, Boolean> {

    private Context mContext;
    private String jid;
    private String newNickNameRemark;
    private ProgressDialog pd;

    public AddUserNicknameRemarkTask(Context context, final String jid, final String newNickNameRemark) {
        this.mContext = context;
        this.jid = jid;
        this.newNickNameRemark = newNickNameRemark;

        // The dialog is built here with the task's context and is only titled and shown later, in
        // onPreExecute.
        pd = new ProgressDialog(mContext);
        pd.setCancelable(false);
    }

    @Override
    protected void onPreExecute() {
        pd.setTitle(mContext.getResources().getString(R.string.please_wait));
        pd.setMessage(mContext.getResources().getString(R.string.nickname_remark_update));
        pd.show();
        super.onPreExecute();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        boolean res = ContacterManager.getInstance().setUserRemarkNickName(jid, newNickNameRemark);
        // Publishing progress makes onProgressUpdate run on the UI thread and dismiss the dialog
        // before onPostExecute receives the result.
        publishProgress(true);
        return res;
    }

    @Override
    protected void onProgressUpdate(Boolean... values) {
        pd.dismiss();
        super.onProgressUpdate(values);
    }

    /**
     * Subclasses must implement this to act on the save result; by the time it runs, the dialog
     * has already been dismissed.
     */
    @Override
    protected abstract void onPostExecute(Boolean result);
}
