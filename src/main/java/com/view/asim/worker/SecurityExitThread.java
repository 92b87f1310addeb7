/*
 * Runs an app exit on a background thread. It first has the application drop its XMPP and push
 * links and prepare for the given exit type. It then polls up to five times, one second apart, for
 * the activities to be destroyed. After one more second it finishes the passed activity and asks
 * ApplicationContext to stop the service.
 */
package com.view.asim.worker;

import android.app.Activity;

import com.view.asim.activity.AsimApplication;
import com.view.asim.activity.settings.ChatSettingActivity;
import com.view.asim.comm.ApplicationContext;
import com.view.asim.dbg.Log;

import java.util.List;

public class SecurityExitThread extends Thread {
    private String TAG = SecurityExitThread.class.getSimpleName();

    private final Activity mActivity;
    private final int mExitType;
    /**
     * The three flags default to true and are passed unchanged to sendStopService; only the
     * five-argument constructor sets them.
     */
    private boolean mNeedClearName = true;
    private boolean mNeedClearPwd = true;
    private boolean mNeedKillProc = true;

    public SecurityExitThread(Activity activity, int exitType) {
        mActivity = activity;
        mExitType = exitType;
    }

    public SecurityExitThread(Activity activity, int exitType, boolean needClearName, boolean needClearPwd, boolean needKillProc) {
        mActivity = activity;
        mExitType = exitType;
        mNeedClearName = needClearName;
        mNeedClearPwd = needClearPwd;
        mNeedKillProc = needKillProc;
    }

    @Override
    public void run() {
        Log.i(TAG, "start Security-Exit-Thread");
        ((AsimApplication) (mActivity.getApplication())).disconnectXmppRelatedAndMiPush();
        ((AsimApplication) (mActivity.getApplication())).doPreparedWorkBeforeExit(mExitType, mActivity);
        int tryTimes = 5;
        boolean done = false;
        // Exit types 1, 8 and 9 each choose a different destroyed-activity check. Any other type
        // leaves done false, so all five rounds run, about five seconds, and the warning path
        // follows.
        for (int i = 0; i < tryTimes; i++) {
            if (1 == mExitType) {
                done = ((AsimApplication)mActivity.getApplication()).isActivitysDestroyedExceptForActiviy(mActivity);
            } else if (8 == mExitType) {
                done = ((AsimApplication)mActivity.getApplication()).isActivitysDestroyedAdditionMainActiviy();
            } else if (9 == mExitType) {
                done = ((AsimApplication)mActivity.getApplication()).isActivitysDestroyedAdditionLoginActiviy();
            }
            if (done) {
                break;
            } else {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    Log.i(TAG, "waiting ActivitysDestroyed InterruptedException");
                    // An interrupt ends the wait early with done still false.
                    break;
                }
            }
        }

        if (!done) {
            Log.w(TAG, "not all activities destroyed!");
        } else {
            Log.i(TAG, "all activities destroyed!");
            // The listing only logs, and any exception it throws is swallowed so the exit goes on.
            try {
                List<Activity> list = ((AsimApplication) (mActivity.getApplication())).getActivityList();
                Log.i(TAG, "list:" + list);
                Log.i(TAG, "list:" + list.size());
                for (int i = 0; i < list.size(); i++) {
                    Log.i(TAG, "list:" + i + ",local name:" + list.get(i).getLocalClassName());
                }
            } catch (Exception e) {

            }
        }
        // From here the exit proceeds whether or not the activities were destroyed.
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        /*close  activity*/
        mActivity.finish();
        /*stopService*/
        boolean needClearData = false;
        if (mActivity instanceof ChatSettingActivity) {
            // Only an exit started from ChatSettingActivity asks the stop to clear data as well.
            needClearData = true;
        }
        ApplicationContext.sendStopService(mNeedClearName, mNeedClearPwd, mNeedKillProc, needClearData);
    }
}
