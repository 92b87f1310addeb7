/*
 * Maps a SIP response status code to a message from the app's string resources, for showing why a
 * call ended or failed.
 */
package com.view.asim.utils;

import android.content.Context;

import com.view.asim.R;
import com.view.asim.comm.ApplicationContext;
import com.view.asim.dbg.Log;

public class CallUtil {

	private static final String TAG = "CallUtil";

	/* 将 SIP 状态码转换为对应的提示字符串 */
	public static String getStringByStatusCode(int statusCode, boolean isCurrent) {

		String ret = "";

		Context ctx = ApplicationContext.get();

		Log.i(TAG, "code=" + statusCode);

		// Code 200 gives the "call ended" text when isCurrent is true and the plain "normal call"
		// text otherwise; 404 and 477 share the offline text.
		switch (statusCode) {
		case 200:
			if (isCurrent) {
				ret = ctx.getResources().getString(R.string.normal_call_end);
			} else {
				ret = ctx.getResources().getString(R.string.normal_call);
			}
			break;
		case 404:
		case 477:
			ret = ctx.getResources().getString(R.string.opposite_side_off_line);
			break;
		case 486:
			ret = ctx.getResources().getString(R.string.opposite_in_call);
			break;
		case 487:
			ret = ctx.getResources().getString(R.string.initiative_cancel);
			break;
		case 408:
			ret = ctx.getResources().getString(R.string.no_response);
			break;
		case 603:
			ret = ctx.getResources().getString(R.string.refuse);
			break;
		case 999:
			ret = ctx.getResources().getString(R.string.secret_state_changed);
			break;
		// Any code not listed, such as 500, falls back to the line error message.
		default:
			ret = ctx.getResources().getString(R.string.line_error);
			break;
		}

		return ret;
	}
}
