/*
 * A single text field edits one profile or group value chosen by "mod_type", prefilled from the
 * extra of the same key, and a gender choice joins it for nicknames. onCreate maps the type to
 * mKey and a title, and confirm validates the trimmed input and returns it under mKey. The title
 * button cancels with RESULT_CANCELED.
 */
package com.view.asim.activity.im;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.view.asim.R;
import com.view.asim.activity.ActivitySupport;
import com.view.asim.manager.AKeyManager;

/**
 * 编辑一项资料后把新值返回给调用者。"mod_type" 决定编辑哪一项，结果放在同名的 extra 里：
 * 2 昵称("nickname")和性别("gender"，"Male"/"Female")，6 群名称("group_name")，
 * 7 群描述("group_description")，8 好友备注名("nicknameremark")，25 自己的群名片("group_alias")。
 */
public class UserInfoModActivity extends ActivitySupport {

	private int mModType;
	private String mKey;
	private EditText mInputTxt;
	private RadioButton mMaleBtn;
	private RadioButton mFemaleBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_info_mod);
		// An absent or unknown mod_type reaches the default case and closes the screen before mKey
		// is used.
		mModType = getIntent().getIntExtra("mod_type", -1);
		TextView titleTxt = (TextView) findViewById(R.id.title_back_btn);
		mInputTxt = (EditText) findViewById(R.id.input_txt);
		mMaleBtn = (RadioButton) findViewById(R.id.gender_male_btn);
		mFemaleBtn = (RadioButton) findViewById(R.id.gender_female_btn);
		int title;
		switch (mModType) {
		case 2:
			mKey = "nickname";
			title = R.string.nickname;
			// Only the nickname type shows the gender choice; a gender extra other than Male or
			// Female leaves both buttons unchecked.
			findViewById(R.id.gender_group).setVisibility(View.VISIBLE);
			String gender = getIntent().getStringExtra("gender");
			mMaleBtn.setChecked("Male".equals(gender));
			mFemaleBtn.setChecked("Female".equals(gender));
			break;
		case 6:
			mKey = "group_name";
			title = R.string.group_name_title;
			break;
		case 7:
			mKey = "group_description";
			title = R.string.group_description;
			break;
		case 8:
			mKey = "nicknameremark";
			title = R.string.layoutb_remark_name;
			break;
		case 25:
			mKey = "group_alias";
			title = R.string.layoutb_my_group_nick;
			break;
		default:
			finish();
			return;
		}
		titleTxt.setText(getString(title));
		String value = getIntent().getStringExtra(mKey);
		if (value != null) {
			mInputTxt.setText(value);
			// Places the cursor after the prefilled text.
			mInputTxt.setSelection(value.length());
		}
		titleTxt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		((Button) findViewById(R.id.input_cfm_btn)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirm();
			}
		});
		View titleBar = findViewById(R.id.main_head);
		// Title colours follow the current security mode.
		if (AKeyManager.isSecurity()) {
			titleBar.setBackgroundColor(getResources().getColor(R.color.newmaincolor));
			titleTxt.setBackgroundResource(R.drawable.title_clickable_background_black);
		} else {
			titleBar.setBackgroundColor(getResources().getColor(R.color.blackish_green));
			titleTxt.setBackgroundResource(R.drawable.title_clickable_background);
		}
	}

	/**
	 * 昵称和群名称不能为空；备注名、群描述和群名片可以清空。性别未选时返回空串，调用者不改性别。
	 */
	private void confirm() {
		String value = mInputTxt.getText().toString().trim();
		// Input is trimmed first, e.g. "  Tom " returns "Tom", and spaces alone count as empty,
		// which types 2 and 6 refuse.
		if (value.length() == 0 && (mModType == 2 || mModType == 6)) {
			showToast(getString(R.string.input_can_not_be_empty));
			return;
		}
		Intent data = new Intent();
		data.putExtra(mKey, value);
		if (mModType == 2) {
			// Gender goes in the same result as the nickname, so both change with one confirm.
			data.putExtra("gender", mMaleBtn.isChecked() ? "Male" : mFemaleBtn.isChecked() ? "Female" : "");
		}
		setResult(RESULT_OK, data);
		finish();
	}
}
