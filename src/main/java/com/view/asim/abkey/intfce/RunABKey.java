/*
 * Single-method task interface whose run takes and returns nothing.
 */
package com.view.asim.abkey.intfce;

public interface RunABKey {
	void run();
}
