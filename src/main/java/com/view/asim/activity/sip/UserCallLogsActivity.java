/*
 * Shows one contact's call history, found by the name in the "aim_user" extra, with buttons to
 * call or open a single chat. onCreate finishes at once for an unknown contact; otherwise it binds
 * the SIP service, whose interface is handed to MakeCallsWithChoosen on each call tap. onResume
 * reloads the list and recolors the title bar every time the screen returns, and onStop dismisses
 * any open call-choice dialog.
 */
package com.view.asim.activity.sip;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.view.asim.R;
import com.view.asim.dbg.Log;
import com.view.asim.manager.AKeyManager;
import com.view.asim.manager.CallLogManager;
import com.view.asim.manager.ContacterManager;
import com.view.asim.model.CallLogs;
import com.view.asim.model.User;
import com.view.asim.newui.main.chat.app.SwipeBackActivity;
import com.view.asim.sip.api.ISipService;
import com.view.asim.sip.api.SipManager;
import com.view.asim.utils.AkeyChatUtils;
import com.view.asim.utils.MakeCallsWithChoosen;
import com.view.asim.view.CallLogsAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 一个联系人("aim_user")的通话记录，可回拨或发消息。
 */
public class UserCallLogsActivity extends SwipeBackActivity {
	private static final String TAG = "UserCallLogsActivity";

	private TextView mBackTxt;
	private ListView mListView;
	private View mEmptyView;
	private CallLogsAdapter mAdapter;
	private User mUser;
	private ISipService mService;
	/**
	 * Recreated on every call tap and kept only so onStop can dismiss its dialog.
	 */
	private MakeCallsWithChoosen mcwc;

	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			mService = ISipService.Stub.asInterface(binder);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_call_logs);
		mUser = ContacterManager.getInstance().getUserIncontacters(getIntent().getStringExtra("aim_user"));
		if (mUser == null) {
			Log.w(TAG, "unknown user " + getIntent().getStringExtra("aim_user"));
			finish();
			// Returning here skips the binding, so onDestroy unbinds only when mUser is set, and
			// onResume checks it too.
			return;
		}
		mBackTxt = (TextView) findViewById(R.id.title_back_btn);
		mBackTxt.setText(mUser.getDisplayName());
		mBackTxt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mListView = (ListView) findViewById(R.id.calllogs_list);
		mEmptyView = findViewById(R.id.no_calllogs_txt);
		// context is not declared here; it comes from the superclass. The adapter starts empty and
		// gets its rows in onResume.
		mAdapter = new CallLogsAdapter(context, new ArrayList<CallLogs>());
		mListView.setAdapter(mAdapter);
		findViewById(R.id.call_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// mService is read at tap time, so it is null if the tap comes before the binding
				// connects.
				mcwc = new MakeCallsWithChoosen(mService, context, mUser, TAG);
				mcwc.showDialogandMakeCall();
			}
		});
		findViewById(R.id.send_msg_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AkeyChatUtils.openChatView(UserCallLogsActivity.this, mUser.getJID(), null, "single");
			}
		});
		AkeyChatUtils.bindSipServiceForActivity(new Intent(SipManager.INTENT_SIP_SERVICE).setPackage(getPackageName()), this, mConnection,
				Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mUser == null) {
			return;
		}
		// Reloaded on each resume so calls made from this screen appear on return; a null result
		// shows the empty view just as an empty list does.
		List<CallLogs> logs = CallLogManager.getInstance().getCallLogsByName(mUser.getName());
		mAdapter.refreshList(logs);
		mEmptyView.setVisibility(logs == null || logs.isEmpty() ? View.VISIBLE : View.GONE);
		View titleBar = findViewById(R.id.main_head);
		// Checked on every resume, so a change of security mode made elsewhere shows when the user
		// comes back.
		if (AKeyManager.isSecurity()) {
			titleBar.setBackgroundColor(getResources().getColor(R.color.newmaincolor));
			mBackTxt.setBackgroundResource(R.drawable.title_clickable_background_black);
		} else {
			titleBar.setBackgroundColor(getResources().getColor(R.color.blackish_green));
			mBackTxt.setBackgroundResource(R.drawable.title_clickable_background);
		}
	}

	@Override
	protected void onStop() {
		if (mcwc != null) {
			mcwc.dismissChoosenDialog();
		}
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		if (mUser != null) {
			AkeyChatUtils.unbindSipServiceForActivity(this, mConnection);
		}
		super.onDestroy();
	}
}
