/*
 * Runs a BaseHandler's execute() on a background thread while a progress dialog titled
 * please_wait, which cannot be dismissed, shows the message with resource id res_id. The caller
 * can supply its own dialog, or onPreExecute creates one for the activity. When the work returns,
 * the dialog is dismissed, and if isFinish is set the activity is finished unless it is a
 * MainActivity.
 */
package com.view.asim.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.view.asim.R;
import com.view.asim.activity.MainActivity;
import com.view.asim.comm.ApplicationContext;
import com.view.asim.worker.BaseHandler;

public class OperationAsyncTask extends AsyncTask<String, Integer, Void> {
    private Activity activity;
    private BaseHandler doHandler;
    private int res_id;
    private boolean isFinish;

    private ProgressDialog pd;

    public OperationAsyncTask(Activity activity,
            BaseHandler doHandler, int res_id, boolean isFinish) {
        this.activity = activity;
        this.doHandler = doHandler;
        this.res_id = res_id;
        this.isFinish = isFinish;
    }

    public OperationAsyncTask(Activity activity,
            BaseHandler doHandler, int res_id, boolean isFinish,ProgressDialog pd) {
        this.activity = activity;
        this.doHandler = doHandler;
        this.res_id = res_id;
        this.isFinish = isFinish;
        this.pd = pd;
    }

    @Override
    protected void onPreExecute() {
        // A dialog passed to the second constructor is reused, and its title, message and cancel
        // settings are overwritten here.
        if (pd == null) {
            pd = new ProgressDialog(activity);
        }
        pd.setCancelable(false);
        pd.setCanceledOnTouchOutside(false);
        pd.setTitle(ApplicationContext.get().getString(
                R.string.please_wait));
        pd.setMessage(ApplicationContext.get().getString(res_id));
        pd.show();
        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(String... params) {
        doHandler.execute();
        return null;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        // Errors from dismiss are caught and printed so that the finish step below still runs.
        try {
            pd.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A MainActivity is never finished, even when isFinish is true.
        if (!(activity instanceof MainActivity)) {
            if (isFinish) {
                activity.finish();
            }
        }
    }
}
