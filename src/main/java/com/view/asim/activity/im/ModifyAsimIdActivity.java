/*
 * Lets the user set an ID either for their own account or for a group, chosen by the
 * "set_akey_id_type_key" extra (0 = own, 1 = group). Typed text is filtered as it changes,
 * confirmed in a dialog and length-checked. An own ID goes through SetAsimIdTask, whose listener
 * returns the new ID to the caller. A group ID is posted on EventBus to this same activity's
 * onEventAsync, which calls the server off the UI thread and posts a finish event back to
 * onEventMainThread. EventBus registration lasts from init to onDestroy; the status receiver is
 * registered in onResume and unregistered in onStop.
 */
package com.view.asim.activity.im;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.view.asim.R;
import com.view.asim.comm.Constant;
import com.view.asim.event.SetGroupAkeyIdFinishEvent;
import com.view.asim.event.StartSetGroupAkeyIdEvent;
import com.view.asim.manager.AKeyManager;
import com.view.asim.manager.ContacterManager;
import com.view.asim.manager.GroupManager;
import com.view.asim.model.Group;
import com.view.asim.newui.main.chat.app.SwipeBackActivity;
import com.view.asim.task.SetAsimIdTask;
import com.view.asim.utils.StringUtil;
import com.view.asim.utils.ValidateUtil;
import com.view.asim.worker.SetAsimIdListener;

import de.greenrobot.event.EventBus;

public class ModifyAsimIdActivity extends SwipeBackActivity {

	private TextView mTitleTxt;
	private TextView mTitleTxtView;
	private EditText mModifyAsimIdTxt;
	private Button mModifyCfm;
	/**
	 * Last confirmed text from the input box, kept so the own-ID path can hand it to the task.
	 */
	private String asim_id;
	/**
	 * Own JID in mode 0 or the group key from the intent in mode 1; any other mode leaves it null.
	 */
	private String mWillBeSetJid;
	/**
	 * Falls back to 0 (own ID) when the extra is absent.
	 */
	private int mSetAkeyIdType;
	private static String TAG = "ModifyAsimIdActivity";

	public ModifyAsimIdActivity() {
		mTitleTxt = null;
		mTitleTxtView = null;
		mModifyAsimIdTxt = null;
		mModifyCfm = null;
		asim_id = null;
		mWillBeSetJid = null;
		mSetAkeyIdType = 0;
	}

	/**
	 * Re-applies the title colours whenever the security status broadcast arrives while the
	 * activity is between onResume and onStop.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (Constant.AKEY_STATUS_UPDATE.equals(action)) {
				refreshViewOnAUKeyStatusChange();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must run before setContentView, since Android refuses window features once content has
		// been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.modify_asimid_layout);
		init();
	}

	private void init() {
		EventBus.getDefault().register(this);
		Intent intent = this.getIntent();
		if (intent != null) {
			mSetAkeyIdType = intent.getIntExtra("set_akey_id_type_key", 0);
		}

		// 0: own ID, 1: group ID
		if (mSetAkeyIdType == 0) {
			mWillBeSetJid = ContacterManager.getInstance().getUserMe().getJID();
		} else if (mSetAkeyIdType == 1) {
			// This value is later used as the group's simple name for lookup in onEventAsync.
			mWillBeSetJid = intent.getStringExtra("set_akey_id_group_key");
		}

		mTitleTxt = (TextView) this.findViewById(R.id.title_back_me_btn);
		if (mSetAkeyIdType == 1) {
			mTitleTxt.setText(getString(R.string.groupchat));
		}

		mTitleTxtView = (TextView) this.findViewById(R.id.title_asim_id_text);
		mModifyAsimIdTxt = (EditText) this.findViewById(R.id.modify_asim_id_txt);
		mModifyCfm = (Button) this.findViewById(R.id.modify_asim_cfm_btn);
		mTitleTxt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				ModifyAsimIdActivity.this.setResult(RESULT_CANCELED, intent);
				ModifyAsimIdActivity.this.finish();
			}
		});
		mModifyCfm.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Hides the keyboard first so it does not sit over the confirmation dialog.
				View view = getCurrentFocus();
				if (view != null) {
					HideSoftInput(view.getWindowToken());
				}
				if (!ValidateUtil.isEmpty(mModifyAsimIdTxt, getResources().getString(R.string.asimid))) {
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setMessage(getResources().getString(R.string.set_asimId_tips));
					builder.setPositiveButton(getResources().getString(R.string.confirm),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									asim_id = mModifyAsimIdTxt.getText().toString();
									// A failed length check shows a toast and stops here; nothing
									// is sent.
									if (checkAsimId(asim_id)) {

										// Group mode shows a non-cancelable progress dialog, which
										// stays until onEventMainThread dismisses it on failure or
										// the activity finishes on success.
										if (mSetAkeyIdType == 1) {
											mProgressDialog = new ProgressDialog(context);
											String string = getString(R.string.setting_akey_id);
											mProgressDialog.setTitle("" + string);
											mProgressDialog.setCancelable(false);
											mProgressDialog.show();
											EventBus.getDefault().post(
													new StartSetGroupAkeyIdEvent(mWillBeSetJid, asim_id));
										} else {
											checkAsimIdOnlyOne(asim_id);
										}

									}
								}
							});
					builder.setNegativeButton(getResources().getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									return;
								}
							});
					builder.create().show();
				}
			}
		});
		mModifyAsimIdTxt.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// setText below fires this listener again; the equals check stops the loop once
				// the text survives the filter unchanged.
				String editable = mModifyAsimIdTxt.getText().toString();
				String str = StringUtil.stringFilter(editable.toString(), StringUtil.PASSWORD);
				if (!editable.equals(str)) {
					mModifyAsimIdTxt.setText(str);
					// 设置新的光标所在位置
					mModifyAsimIdTxt.setSelection(str.length());
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}

		});
	}

	/**
	 * Accepts 4 to 20 characters inclusive: "abc" (3) is rejected with a toast, "abcd" (4) passes,
	 * and a 21-character ID is rejected.
	 */
	private boolean checkAsimId(String asim_id) {
		boolean flag = false;
		if (asim_id.length() < 4 || asim_id.length() > 20) {
			showToast(getResources().getString(R.string.modify_asim_id_invaild));
		} else {
			flag = true;
		}
		return flag;
	}

	/**
	 * Back returns RESULT_CANCELED, matching the title back button.
	 */
	@Override
	public void onBackPressed() {
		Intent intent = new Intent();
		setResult(RESULT_CANCELED, intent);
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		IntentFilter filter = new IntentFilter();
		filter.addAction(Constant.AKEY_STATUS_UPDATE);
		registerReceiver(receiver, filter);
		// Refreshing here catches status changes broadcast while the receiver was unregistered
		// after onStop.
		refreshViewOnAUKeyStatusChange();
	}

	@Override
	protected void onStop() {
		super.onStop();
		unregisterReceiver(receiver);
	}

	/**
	 * Only the mode string "running_switch_on" selects the dark theme; every other mode, including
	 * null, gets the green one.
	 */
	private void refreshViewOnAUKeyStatusChange() {
		View titleBar = findViewById(R.id.main_head_modify);
		String securityState = AKeyManager.getInstance().getSecMode();
		if ("running_switch_on".equals(securityState) || "running_switch_on".equals(securityState)) {
			titleBar.setBackgroundColor(getResources().getColor(R.color.newmaincolor));
			mTitleTxt.setBackgroundResource(R.drawable.title_clickable_background_black);
			mTitleTxtView.setBackgroundResource(R.drawable.title_clickable_background_black);
		} else {
			titleBar.setBackgroundColor(getResources().getColor(R.color.blackish_green));
			mTitleTxt.setBackgroundResource(R.drawable.title_clickable_background);
			mTitleTxtView.setBackgroundResource(R.drawable.title_clickable_background_normal);
		}
	}

	/**
	 * On success the dialog's two buttons both return RESULT_OK with "modify_asim_id"; only the
	 * confirm button adds "share_asim_id" = true. On failure, 400 and 500 each show their own
	 * toast, and any other code, including 0, shows nothing.
	 */
	private void checkAsimIdOnlyOne(final String asim_id) {
		SetAsimIdTask setAsimIdTask = new SetAsimIdTask(mWillBeSetJid, asim_id, context, new SetAsimIdListener() {

			@Override
			public void success() {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setMessage(getResources().getString(R.string.asimid_modify_success_and_send));
				builder.setPositiveButton(getResources().getString(R.string.confirm),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								Intent intent = new Intent();
								intent.putExtra("modify_asim_id", asim_id);
								intent.putExtra("share_asim_id", true);
								setResult(RESULT_OK, intent);
								finish();
							}
						});
				builder.setNegativeButton(getResources().getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();

								Intent intent = new Intent();
								intent.putExtra("modify_asim_id", asim_id);
								setResult(RESULT_OK, intent);
								finish();
							}
						});
				builder.create().show();
			}

			@Override
			public void fail(int errcode) {
				if (errcode != 0) {
					if (errcode == 400) {
						Toast.makeText(context, getResources().getString(R.string.asimId_used),
								Toast.LENGTH_SHORT).show();
					}

					if (errcode == 500) {
						Toast.makeText(context,
								context.getResources().getString(R.string.search_asimid_exist),
								Toast.LENGTH_SHORT).show();
					}
				}
			}

		});
		setAsimIdTask.execute();

	}

	/**
	 * EventBus runs this on a background thread, so the blocking server update stays off the UI
	 * thread; the result string, ID and group name go back in a finish event.
	 */
	public void onEventAsync(StartSetGroupAkeyIdEvent event) {
		Group group = GroupManager.getInstance().getGroupbySimplename(event.mSimpleName);
		String ret = GroupManager.getInstance().updateGroupInfoToServer(group, new String[] { "akeyid" },
				new String[] { event.mAkeyId });
		EventBus.getDefault().post(new SetGroupAkeyIdFinishEvent(ret, event.mAkeyId, event.mSimpleName));
	}

	/**
	 * Delivered on the main thread. Any result other than "success" dismisses the progress dialog
	 * and shows the result text only if it is longer than 4 characters: "error" (5) is shown,
	 * "fail" (4) and null are not.
	 */
	public void onEventMainThread(SetGroupAkeyIdFinishEvent event) {
		String result = event.mResult;
		if ("success".equals(result)) {
			finish();
		} else {
			dismissmDialog();
			if (result != null && result.length() > 4) {
				showToast(event.mResult);
			}
		}
	}

	@Override
	protected void onDestroy() {
		// The dialog is dismissed before the activity goes away, so no window outlives it.
		dismissmDialog();
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}

	/**
	 * A null window token means no focused window, so there is nothing to hide.
	 */
	private void HideSoftInput(IBinder from) {
		if (from != null) {
			InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(from, InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

}
