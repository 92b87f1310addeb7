/*
 * Shows a screen for managing the file attachments of one chat session. onCreate inflates the
 * layout and runs init, which wires the title buttons, reads the chat peer from the intent, finds
 * or generates a session id, and passes these to an AttachFileManageFragment placed in the content
 * area. The right title button and view holder lookups both go through that fragment. Any
 * exception during creation closes the screen.
 */
package com.view.asim.activity.im;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.TextView;

import com.view.asim.R;
import com.view.asim.dbg.Log;
import com.view.asim.manager.AKeyManager;
import com.view.asim.manager.SessionManager;
import com.view.asim.model.SessionExtension;
import com.view.asim.view.AttachFileManageAdapter;
import com.view.asim.view.LayoutChangeListener;

public class AttachManageActivity extends AContacterActivity implements LayoutChangeListener {

	/**
	 * Sent to the fragment under the "MsgType" key.
	 */
	private static final int File_VALUE = 4;
	protected static final String TAG = "AttachManageActivity";
	private TextView mBackTxt = null;
	private TextView mSelectTxt = null;
	/**
	 * 会话双方的IM账号
	 */
	private String with;
	/**
	 * Taken from the stored session for with, or generated when there is none; stays null if the
	 * intent is missing or invalid.
	 */
	private String sessionId;
	private String sessionType;
	private AttachFileManageFragment mAttachFileManageFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A failure anywhere in setup, such as a missing view, logs a warning and finishes the
		// activity instead of crashing it.
		try {
			super.onCreate(savedInstanceState);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.attach_manage_activity);
			init();
		} catch (Exception e) {
			Log.w(TAG, "AttachManageActivity onCreate");
			e.printStackTrace();
			finish();
		}
	}
	
	private void init() {
		mBackTxt = (TextView) findViewById(R.id.title_back_tv);
		mBackTxt.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mSelectTxt = (TextView) findViewById(R.id.select_or_cancel_tv);
		mSelectTxt.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The fragment is created in addFragmentTab during init, so this tap always finds
				// it set.
				mAttachFileManageFragment.onClickRightMenu(v);
			}
		});
		// The intent must be read first, because addFragmentTab copies with, sessionId and
		// sessionType into the fragment arguments.
		initIntentData();
		addFragmentTab();
		refreshViewOnAUKeyStatusChange();
	}
	
	private void initIntentData() {
		Intent intent = getIntent();
		if (intent == null) {
			return;
		}
		sessionType = intent.getStringExtra("session_type");
		// Any other session type leaves with and sessionId null, and the fragment is still created
		// with those nulls.
		if ("session_singlechat".equals(sessionType)) {
			with = intent.getStringExtra("aim_user");
		} else if("session_groupchat".equals(sessionType)) {
			with = intent.getStringExtra("aim_group");
		} else {
			Log.w(TAG, "intent err.");
			return;
		}
		if (TextUtils.isEmpty(with)) {
			Log.w(TAG, "with is null.");
			return;
		}
		SessionExtension session = SessionManager.getInstance().getSession(with);
		if (session != null) {
			sessionId = session.getSessionId();
		}
		// This covers both a missing stored session and a stored session whose id is empty.
		if (TextUtils.isEmpty(sessionId)) {
			sessionId = SessionManager.getInstance().generateSessionID(with);
		}
		Log.i(TAG, "sessionId:" + sessionId);
	}
	
	private void addFragmentTab() {
		mAttachFileManageFragment = new AttachFileManageFragment();
		Bundle bundle = new Bundle();
		bundle.putString("session_type", sessionType);
		bundle.putString("with", with);
		bundle.putString("session_id", sessionId);
		bundle.putInt("MsgType", File_VALUE);
		mAttachFileManageFragment.setArguments(bundle);
		// The commit still goes through if the activity state has already been saved, but the
		// change may be lost on restore.
		getSupportFragmentManager().beginTransaction().replace(R.id.content_layout, mAttachFileManageFragment).commitAllowingStateLoss();
	}
	
	/**
	 * Only valid after init has created the fragment.
	 */
	public AttachFileManageAdapter.ViewHolder getViewHolderByPos(int pos) {
		return mAttachFileManageFragment.getViewHolderByPos(pos);
	}
	
	/**
	 * 界面随AU-Key状态改变
	 */
	private void refreshViewOnAUKeyStatusChange() {
		View titleBar = findViewById(R.id.main_head);
		// This runs only once, from init, so a later key state change does not recolor this title
		// bar.
		if (AKeyManager.isSecurity()) {
			titleBar.setBackgroundColor(getResources().getColor(R.color.newmaincolor));
			mBackTxt.setBackgroundResource(R.drawable.title_clickable_background_black);
			mSelectTxt.setBackgroundResource(R.drawable.title_clickable_background_black);
		} else {
			titleBar.setBackgroundColor(getResources().getColor(R.color.blackish_green));
			mBackTxt.setBackgroundResource(R.drawable.title_clickable_background);
			mSelectTxt.setBackgroundResource(R.drawable.title_clickable_background);
		}
	}
	

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void doChange(int lastIndex, int currentIndex) {
		
	}

}
