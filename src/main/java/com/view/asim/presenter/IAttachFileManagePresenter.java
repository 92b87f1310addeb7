/*
 * Presenter contract for a paged, keyword-searchable attachment list, with per-position selection
 * and download, plus delete and transmit.
 */
package com.view.asim.presenter;

public interface IAttachFileManagePresenter {
	void queryAttachFile(String keyword, int requestId);
	void loadNextPage();
	void cancelQuery();
	void destroy();
	void handleSelectAttachFile(int position);
	void handleClickAttachFileToDownload(int position);
	void deleteAttachFile();
	void transmitAttachFile();
}
