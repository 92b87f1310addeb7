package com.view.asim.worker;

/**
 * 下载文件回调
 */
public interface FileDownloadListener {
	/**
	 * 接收消息的回调
	 *
	 * @param isRecvSuccess
	 *            true 更新成功 false 更新失败
	 */
	void onRecvResult(boolean isRecvSuccess);

	/**
	 * 接收文件消息的进度
	 *
	 * @param maxSize
	 *            文件最大的大小
	 * @param processSize
	 *            当前进度的大小
	 */
	boolean onRecvProgress(long maxSize, long processSize);

}
