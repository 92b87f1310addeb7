/*
 * Callback interface with one method that passes an integer error code to its implementer.
 */
package com.view.asim.listener;

public interface UserPublicInfoErrorCodeListener {
	public void setErrorCode(int code);
}
