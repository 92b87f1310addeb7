/*
 * Callback that reports whether a log file was sent, with its file name and path.
 */
package com.view.asim.worker;

public interface LogFileSentResultListener {
	void onSentResult(boolean success, String fileName, String path);
}
