package com.view.asim.worker;

public interface XMPPExecutorInterface {
	/**
	 * implement this to make sure code run normally with xmpp offline handle
	 * 
	 * @return 0 for success,-1 for failed and will execute again,1 for success
	 *         and will avoid code again
	 */
	int execut();
}
