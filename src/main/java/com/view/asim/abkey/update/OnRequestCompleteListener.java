/*
 * Callback that receives the request results, one per request, in order.
 */
package com.view.asim.abkey.update;

import java.util.List;

public interface OnRequestCompleteListener {
	public abstract void onRequestComplete(
			List<RequestResults> results);
}
