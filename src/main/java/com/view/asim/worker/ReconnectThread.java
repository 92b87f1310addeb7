/*
 * Runs one forced XMPP reconnect and records which source asked for it. A static flag lets only
 * one instance run the body at a time: tryStartRunning claims the flag, and the finally block
 * clears it only if this run claimed it. Before reconnecting it gives up if a login is already in
 * progress, if the license check fails, or if there is no physical network. It then resolves the
 * server address synchronously, resets the time recorder when needed and calls reconnectForcely.
 * When that fails, it may ask the connection manager to start another reconnect.
 */
package com.view.asim.worker;

import com.view.asim.activity.AsimApplication;
import com.view.asim.dbg.Log;
import com.view.asim.manager.AppConfigManager;
import com.view.asim.manager.EnterpriseManager;
import com.view.asim.manager.XmppConnectionManager;
import com.view.asim.service.AsimCoreService;
import com.view.asim.utils.AkeyChatUtils;
import com.view.asim.utils.DateUtil;

import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.XMPPError;

public class ReconnectThread implements Runnable{
	public static final String XMPP_RECONNECT = "xmpp_reconnect";
	public static final String NETWORK_ACCESSIBILITY_RECONNECT = "network_accessibility_reconnect";
	public static final String CHECK_LOGIN = "check_login";
	
    private String reconnectSrc;
    private String TAG = ReconnectThread.class.getSimpleName();
    /**
     * Volatile and guarded by synchronized accessors, because other threads read and write it
     * through getRunningFlag and setRunningFlag.
     */
    private static volatile boolean connectThreadIsRunning = false;
	
    public ReconnectThread(String src){
    	this.reconnectSrc = src;
    }
    
	public static synchronized boolean getRunningFlag() {
		return connectThreadIsRunning;
	}
	
	public static synchronized void setRunningFlag(boolean val) {
		connectThreadIsRunning = val;
	}
	
	/**
	 * The check and the set happen under the class lock, so two threads cannot both see false and
	 * both go on.
	 */
	private static synchronized boolean tryStartRunning() {
		if (connectThreadIsRunning) {
			return false;
		}
		connectThreadIsRunning = true;
		return true;
	}
	
	@Override
	public void run() {
		XmppConnectionManager  xmppMgr;
		boolean acquired = false;
		try{
			acquired = tryStartRunning();
			if (!acquired) {
				Log.w(TAG, "reconnect task is running in thread:"
						+Thread.currentThread().getName()
						+",src:"+reconnectSrc);
				return;// 多个线程同时重连时只允许一个执行
			}
			Log.i(TAG, "start reconnect thread and src:"+reconnectSrc+",reconnect thread is :"
					+Thread.currentThread().getName()+",is canceled?"
					);
			// This time is recorded before the early-return checks, so it changes even when this
			// run gives up.
			AsimCoreService.startLoginTime = System.currentTimeMillis();//记录请求登陆的时间
			if (XmppConnectionManager.getInstance().isDoLogin()){
				Log.w(TAG, "is do login ignore reconnect thread");
				return;
			}
		
			// The license check applies only when the app type is not 1.
			if (1 != AppConfigManager.getAppType() && EnterpriseManager.getInstance().isLicenseExpire()){
				Log.w(TAG, "license is expire");
				return;
			}

			if (!AkeyChatUtils.isNetWorkAvaiableInPhysical()){
				//没有真正联网，放弃重连
				Log.w(TAG, "network is unavailable,give up reconnect");
				return;
			}
			Log.i(TAG,"conn thread start reconnect on " + DateUtil.getCurDateStr("yyyy-MM-dd HH:mm:ss SSS")+", Thread: " + Thread.currentThread().getId());
			/**
			 * Login in
			 */
			long t1 = System.currentTimeMillis();
			AppConfigManager.getInstance().resolvServerSync(true);
			long t2 = System.currentTimeMillis();
			Log.i(TAG, "resolve server address time diff:"+ (t2-t1));
			xmppMgr = XmppConnectionManager.getInstance();
			try{
				if (false == DateUtil.isInternetTimeRight()) {
					DateUtil.initTimeRecorder();
				}
				
			    // Set before reconnecting so that login attempts are ignored while the reconnect
			    // runs; this method does not reset it.
			    xmppMgr.setIsDoLogin(true);//避免重连过程中，调用登录方法
				xmppMgr.reconnectForcely();
				Log.i(TAG, "reconnect duty is over");
			}catch(Exception e) {
				e.printStackTrace();
				Log.i(TAG, "ConnThread exit-xmpp-excp");
				// The flag is released here and acquired is cleared, so the finally block does not
				// clear a flag that another run may take during the sleep below.
				setRunningFlag(false);
				acquired = false;
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e2) {
					e2.printStackTrace();
				}
				if (xmppMgr.isEffective()){
					//在延时过程中，可能连接上并且已经把标示置为false,直接退出
					return;
				}
				
				// A retry is considered only when the app is in the foreground.
				boolean runInBackground = AsimApplication.isAppRunBackground;
				Log.i(TAG, "some case we need reconnect,is background:"+runInBackground);
				if (!runInBackground){
					XMPPError error = null;
					if (e instanceof XMPPException) {
						XMPPException xmppExcp = ((XMPPException) e);
						error = xmppExcp.getXMPPError();
					}

					// 如下错误码不触发重连
					int errCode = 0;
					if (error != null){
						errCode = error.getCode();
					}
					if (errCode == 401
							|| errCode == 403
							|| errCode == 900
							|| errCode == 901
							|| errCode == 409
							|| errCode == 902
							) {
						Log.w(TAG, "other case return");
						return;
					}
					Log.i(TAG, "some case we need reconnect---");
					// Passing false hands any further retrying to the connection manager.
					XmppConnectionManager.getInstance().maybeStartReconnect(false);
				}else{
					Log.w(TAG, "run background,do not reconnect");
				}
			} 
		}catch(Exception e) {
			e.printStackTrace();
			Log.i(TAG, "connect thread is running over");
		}
		finally{
			// Cleared on exit by the thread that set it, including the early returns after the flag was set.
			if (acquired) {
				setRunningFlag(false);
			}
		}
	}

}
