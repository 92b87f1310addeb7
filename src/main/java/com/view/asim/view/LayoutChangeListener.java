/*
 * Callback contract that reports a height change, passing both the old and the new height.
 */
package com.view.asim.view;

public interface LayoutChangeListener
{
	void doChange(int oldHeight,int nowHeight);
}
