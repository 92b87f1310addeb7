/*
 * Keeps the user's security settings as plain fields: a passcode, a pattern unlock code, a lock
 * mode and several on/off flags. It can also ask the server to store settings. uploadConfig starts
 * an UploadConfigThread task, whose doInBackground calls ContacterManager.setMyPropertiesToServer
 * with the given key and whose onPostExecute hands the boolean outcome to the listener. The upload
 * never reads this object's fields, so what is sent depends only on key and on ContacterManager.
 */
package com.view.asim.model;

import com.view.asim.manager.ContacterManager;
import com.view.asim.task.ThreadPoolTask;
import com.view.asim.worker.CommonResultListener;

public class SecurityConfig {

    private static final String TAG = SecurityConfig.class.getSimpleName();

    private String secModePasscode;
    private boolean autoClose;
    private boolean isScanABKey;
    private int lockMode;
    private boolean isSecModeSwitchHide;
    private String patternUnlockCode;

    public boolean isSecModeSwitchHide() {
        return isSecModeSwitchHide;
    }

    public void setSecModeSwitchHide(boolean isSecModeSwitchHide) {
        this.isSecModeSwitchHide = isSecModeSwitchHide;
    }

    public String getPatternUnlockCode() {
        return patternUnlockCode;
    }

    public void setPatternUnlockCode(String patternUnlockCode) {
        this.patternUnlockCode = patternUnlockCode;
    }

    public int getLockMode() {
        return lockMode;
    }

    public void setLockMode(int lockMode) {
        this.lockMode = lockMode;
    }

    public boolean isScanABKey() {
        return isScanABKey;
    }

    public void setScanABKey(boolean isScanABKey) {
        this.isScanABKey = isScanABKey;
    }

    public String getSecModePasscode() {
        return secModePasscode;
    }

    public void setSecModePasscode(String secModePasscode) {
        this.secModePasscode = secModePasscode;
    }

    public boolean isAutoClose() {
        return autoClose;
    }

    public void setAutoClose(boolean autoClose) {
        this.autoClose = autoClose;
    }

    @Override
    public String toString() {
        return "SecurityConfig: destroyReceipts = " + secModePasscode + " autoClose is" + (autoClose ? "on" : "off");
    }

    public void uploadConfig(CommonResultListener listener, String key) {
        // Returns as soon as exec is called. The outcome arrives later through listener.onResult,
        // and with a null listener it is dropped.
        new UploadConfigThread(listener, key).exec();
    }

    private class UploadConfigThread extends ThreadPoolTask<String, Void, Boolean> {

        private CommonResultListener mListener;
        private String key;

        public UploadConfigThread(CommonResultListener listener, String key) {
            this.key = key;
            mListener = listener;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            String results = ContacterManager.getInstance().setMyPropertiesToServer(key);
            // Counts as success only when the reply equals "success" exactly. A null reply or any
            // other text, e.g. "fail", gives false.
            return "success".equals(results);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (mListener != null) {
                mListener.onResult(result);
            }
        }
    }

}
