package com.view.asim.task;

import android.os.AsyncTask;

import com.view.asim.utils.DateUtil;

/**
 * Fetches the server time together with the local time of the request,
 * retrying once after a short pause if the first attempt returns 0.
 */
public abstract class GetInternetTime extends AsyncTask<Void, Void, Object[]>{
    private static final String TAG = "GetInternetTime";
    
    @Override
    protected Object[] doInBackground(Void... params) {
        long mNowTime = System.currentTimeMillis();
        long mServerTime = DateUtil.getInternetTimeLong();
        // A value of 0 means no server time was obtained. After a 500 ms pause the local time is
        // read again, so the pair comes from the same attempt.
        if (0 == mServerTime) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            mNowTime = System.currentTimeMillis();
            mServerTime = DateUtil.getInternetTimeLong();
        }
        // Order is server time, then local time, both boxed Long. The server time can still be 0
        // after the retry.
        return new Object[] { mServerTime, mNowTime };
    }
    
    @Override
    protected abstract void onPostExecute(Object[] result); 
}
