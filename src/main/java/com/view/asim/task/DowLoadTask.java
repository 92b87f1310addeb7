/*
 * Downloads an upgrade package from a URL to a local file in the background. The hosting
 * activity's progress dialog shows percent progress while it runs. On success it broadcasts
 * "ota.download.complete"; on failure it shows an error toast. Dismissing the dialog, whether from
 * onPostExecute or by the user cancelling it, finishes the hosting activity.
 */
package com.view.asim.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import com.view.asim.R;
import com.view.asim.activity.ActivitySupport;
import com.view.asim.comm.ApplicationContext;
import com.view.asim.model.UpgradeRule;
import com.view.asim.utils.ImageUtil;
import com.view.asim.worker.FileRecvResultListener;

public class DowLoadTask extends AsyncTask<String, Integer, Boolean> {
    private static final String TAG = DowLoadTask.class.getSimpleName();
    private ProgressDialog pd;
    private ActivitySupport activity;
    private Context context;
    private String src;
    private String localname;
	private UpgradeRule mRule;

    public DowLoadTask(ActivitySupport activity, String src, String localname, UpgradeRule rule) {
        this.activity = activity;
        // The dialog and context are taken from the activity, so this task configures a dialog it
        // does not create.
        this.pd = this.activity.getProgressDialog();
        this.context = this.activity.getContext();
        this.localname = localname;
        this.src = src;
		this.mRule = rule;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        pd.setTitle(ApplicationContext.get().getString(R.string.please_wait));
        pd.setMessage(ApplicationContext.get().getString(
                R.string.mixin_new_version)
                + ApplicationContext.get().getString(R.string.downloading));
        // Unlike the other tasks, the back key can cancel this dialog. A cancel also dismisses it,
        // which fires the dismiss listener below and finishes the activity while the download may
        // still be running.
        pd.setCancelable(true);
        pd.setCanceledOnTouchOutside(false);
        pd.show();
        pd.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                activity.finish();
            }
        });
    }

    @Override
    protected Boolean doInBackground(String... params) {
        return download();
    }

    private Boolean download() {
        // The expected size comes from the rule's size string via Long.parseLong, which throws
        // NumberFormatException on non-numeric text.
        return ImageUtil.getOtaSrcFromUrl(src, Long.parseLong(mRule.getSize()),
				15000, new FileRecvResultListener() {
            @Override
            public void onRecvResult(boolean result) {
            }

            @Override
            public void onRecvProgress(long cur, long total) {
                // The percent is computed in float before truncation. For example, cur 512 of
                // total 2048 gives 0.25 * 100 = 25, whereas integer division would give 0 for
                // every chunk before completion.
                publishProgress((int) (((float) cur / total) * 100));
            }
        }, localname);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        // The full message is rebuilt on each update with the percent appended, for example "...
        // (25%)".
        pd.setMessage(ApplicationContext.get().getString(
                R.string.mixin_new_version)
                + ApplicationContext.get().getString(R.string.downloading)
                + " (" + values[0] + "%)");
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // Dismissing here also fires the dismiss listener, so the activity finishes after both
        // success and failure.
        pd.dismiss();
        if (result) {
            Intent ok = new Intent();
            ok.setAction("ota.download.complete");
            context.sendBroadcast(ok);
        } else {
            Toast.makeText(context, context.getString(R.string.downloaderr),Toast.LENGTH_SHORT).show();
        }

        super.onPostExecute(result);
    }
}
