/*
 * Runs each queued UpdateRequest in turn on its own thread, collects every RequestResults into a
 * list and posts that list through a Handler to an OnRequestCompleteListener. Requests should be
 * added, and the handler and listener set, before start(), because run iterates the list. exec can
 * return null, so entries in the list can be null.
 */
package com.view.asim.abkey.update;

import android.os.Handler;

import com.view.asim.dbg.Log;

import java.util.ArrayList;
import java.util.List;

public class GetNewFirmwareInfoThread extends Thread {

	private static final String TAG = "GetNewFirmwareInfoThread";

	public static final int WHAT_GET_INFO_END = 210;

	private Handler handler;

	private OnRequestCompleteListener completeListener;

	private List<UpdateRequest> requestList = new ArrayList<UpdateRequest>();
	private List<RequestResults> resultsList = new ArrayList<RequestResults>();

	public Handler getHandler() {
		return this.handler;
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	public OnRequestCompleteListener getOnCompleteListener() {
		return this.completeListener;
	}

	public void setOnCompleteListener(OnRequestCompleteListener onCompleteListener) {
		this.completeListener = onCompleteListener;
	}

	public GetNewFirmwareInfoThread(UpdateRequest request) {
		super("GetNewFirmwareInfoThread");
		addRequestParams(request);
	}

	public void addRequestParams(UpdateRequest request) {
		requestList.add(request);
	}

	@Override
	public void run() {

		for (UpdateRequest req : requestList)
			resultsList.add(req.exec());

		// Without both a handler and a listener, the results are gathered but nobody is told.
		if (this.completeListener != null && this.handler != null) {

			this.handler.post(new Runnable() {

				@Override
				public void run() {
					GetNewFirmwareInfoThread.this.completeListener.onRequestComplete(resultsList);
				}
			});
		}
	}

	public void destroy() {

		try {
			// Only sets the interrupt flag; run never checks it.
			interrupt();
		} catch (Exception e) {
			Log.w(TAG, ""+e.getMessage());
		}
	}
}
