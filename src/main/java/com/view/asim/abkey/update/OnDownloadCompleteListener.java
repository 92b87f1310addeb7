/*
 * Callback that receives whether the final download attempt succeeded.
 */
package com.view.asim.abkey.update;

public interface OnDownloadCompleteListener {

	public abstract void onDownloadComplete(boolean isSuccess);
}
