/*
 * Callbacks for an upload: a numbered success with the resulting string, a failure, and byte
 * progress.
 */
package com.view.asim.worker;

/**
 * 上传文件回调
 */
public interface DouploadListener {

	public void onSuccess(String number, String fileKey);

	public void onFailure(Exception ex);

	public void onProcess(long current, long total);

}
