/*
 * A single-method contract whose cancel(boolean) matches the shape of Future.cancel.
 */
package com.view.asim.qiniu.utils;

public interface ICancel {
	public boolean cancel(boolean mayInterruptIfRunning);
}
