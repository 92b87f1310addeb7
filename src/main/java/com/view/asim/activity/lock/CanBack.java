/*
 * Reads and sets a flag saying whether back navigation is allowed.
 */
package com.view.asim.activity.lock;

public interface CanBack {
	public void setCanBack(boolean isCanBcak);

	public boolean isCanBack();
}
