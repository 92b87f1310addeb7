/*
 * Callback with a single method that takes no arguments, used to notify a caller.
 */
package com.view.asim.callback;

public interface MyCallBack {
	void mycallback();
}
