/*
 * Fragment that asks for the app password and reports success to its host activity as an activity
 * result with request code REQUESTCODE_VALIDATION_PASSWORD, which the lock activities handle in
 * onActivityResult. While it is visible, it tints the title bar by the key's security mode and
 * refreshes the tint on AKEY_STATUS_UPDATE broadcasts, registered in onResume and removed in
 * onPause. For its lifetime it turns the host's back handling on, then restores the previous
 * state. The host must implement both ActivityFragmentSupport and CanBack, because it is cast to
 * each.
 */
package com.view.asim.activity.lock;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.view.asim.R;
import com.view.asim.activity.ActivityFragmentSupport;
import com.view.asim.activity.BaseFragment;
import com.view.asim.comm.Constant;
import com.view.asim.dbg.Log;
import com.view.asim.manager.AKeyManager;
import com.view.asim.manager.AppConfigManager;

public class ValidationPasswordActivity extends BaseFragment {

	/** 验证密码的请求码 */
	public static final int REQUESTCODE_VALIDATION_PASSWORD = 150;

	public static final String DATA_KEY = "";

	public static final String TAG = "ValidationPasswordActivity";

	private Button mConfirmBtn;

	private EditText mOldPasswordText;

	private TextView mBackTxtBtn;

	// 标题栏布局
	private View mTitleBar;

	private boolean mIsActivityCanBack;
	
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
	public void onResume() {
		super.onResume();
		refreshViewOnAUKeyStatusChange();
		IntentFilter filter = new IntentFilter();
		filter.addAction(Constant.AKEY_STATUS_UPDATE);
		getActivity().registerReceiver(receiver, filter);
	}

	@Override
	public void onPause() {
		super.onPause();
		getActivity().unregisterReceiver(receiver);
	}
	
	private void refreshViewOnAUKeyStatusChange() {
		// 根据安全模式来判断标题栏背景颜色
		String secMode = AKeyManager.getInstance().getSecMode();
		// Only the exact string "running_switch_on" selects the newmaincolor title and the black
		// button background. Any other value, including null, selects the green variant.
		if ("running_switch_on".equals(secMode)) {
			// 安全模式 黑色背景
			mTitleBar.setBackgroundColor(getResources().getColor(R.color.newmaincolor));
			mBackTxtBtn.setBackgroundResource(R.drawable.title_clickable_background_black);
		} else {
			// 非安全模式 绿色背景
			mTitleBar.setBackgroundColor(getResources().getColor(R.color.blackish_green));
			mBackTxtBtn.setBackgroundResource(R.drawable.title_clickable_background);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The earlier back state is read before it is overwritten, so that onDestroyView can put
		// it back.
		mIsActivityCanBack = isActivityCanBack();
		setActivityCanBack(true);
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.validation_password, null);
		init(view);
		// 输入法弹出时调整界面大小
		getActivity().getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		return view;
	}

	@Override
	public void onDestroyView() {
		// The host's back state saved in onCreateView is restored, and the soft keyboard is hidden
		// before the view goes away.
		setActivityCanBack(mIsActivityCanBack);
		getActivityFragmentSupport().closeInput();
		super.onDestroyView();
	}

	private void init(View view) {
		view.setClickable(true);
		mTitleBar = view.findViewById(R.id.main_head);
		mBackTxtBtn = (TextView) view.findViewById(R.id.title_back_btn);
		mBackTxtBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				stop();
			}
		});
		mConfirmBtn = (Button) view.findViewById(R.id.confirm_btn);
		mConfirmBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// On success this listener only sends the result; it does not close the fragment
				// itself.
				if (checkPassword()) {
					Log.d(TAG, "password ok!");
					setResult(Activity.RESULT_OK);
				}
			}
		});
		mOldPasswordText = (EditText) view.findViewById(R.id.old_password_input_txt);
	}

	private boolean checkPassword() {
		// Leading and trailing whitespace is trimmed before the checks. An empty entry and a wrong
		// entry show different toasts, and both return false.
		String pwd = mOldPasswordText.getText().toString().trim();
		if (pwd.isEmpty()) {
			getActivityFragmentSupport().showToast(getResources().getString(R.string.pwd_error_hint_2));
			return false;
		} else if (!pwd.equals(AppConfigManager.getInstance().getPassword())) {
			getActivityFragmentSupport().showToast(getResources().getString(R.string.pwd_error_hint_1));
			return false;
		}
		return true;
	}

	/**
	 * Wraps this fragment's manager in a LockFragmentManager and asks it to remove this fragment.
	 */
	public void stop() {
		LockFragmentManager manager = new LockFragmentManager(getFragmentManager());
		manager.stopFrame(this);
	}

	/** 获取activity支持类 */
	private ActivityFragmentSupport getActivityFragmentSupport() {
		return (ActivityFragmentSupport) getActivity();
	}

	/** 设置activity后退可用状态 */
	private void setActivityCanBack(boolean is) {
		getCanBack().setCanBack(is);
	}

	/** 判断activity后退是否可用 */
	private boolean isActivityCanBack() {
		return getCanBack().isCanBack();
	}

	private CanBack getCanBack() {
		return (CanBack)getActivity();
	}

	/**
	 * createPendingResult builds a one-shot PendingIntent, and sending it delivers result as the
	 * result code, with request code 150, to the host activity's onActivityResult. A cancelled
	 * intent is only printed.
	 */
	public void setResult(int result) {
		PendingIntent pendingIntent = getActivity()
				.createPendingResult(ValidationPasswordActivity.REQUESTCODE_VALIDATION_PASSWORD,
						new Intent(),
						PendingIntent.FLAG_ONE_SHOT);
		try {
			pendingIntent.send(result);
		} catch (PendingIntent.CanceledException e) {
			e.printStackTrace();
		}

	}
}
