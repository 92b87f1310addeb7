/*
 * Validates EditText input against phone-number patterns, emptiness and the logged-in number, and
 * on failure shows an error on the field and focuses it. isEmpty and isMyPhoneNumber return true
 * when the input fails, while isMobileNumber and isCountryMobileNumber return true when it passes.
 */
package com.view.asim.utils;

import android.widget.EditText;

import com.view.asim.manager.AppConfigManager;

import java.util.regex.Pattern;

/**
 * 输入框校验(注册、重置密码、绑定手机等)。校验不通过时在输入框上显示提示并让它获得焦点。
 */
public class ValidateUtil {

	/** 中国大陆手机号：1 开头的 11 位数字，第二位 3~9。 */
	private static final Pattern MOBILE = Pattern.compile("1[3-9]\\d{9}");
	/** 其他国家的手机号(不含国家码)：4~15 位数字。 */
	private static final Pattern COUNTRY_MOBILE = Pattern.compile("\\d{4,15}");

	/**
	 * 内容(去掉首尾空白)为空时返回 true，并以 hint 为提示。
	 */
	public static boolean isEmpty(EditText edit, String hint) {
		if (StringUtil.isEmptyString(edit.getText().toString().trim())) {
			showError(edit, hint);
			return true;
		}
		return false;
	}

	public static boolean isMobileNumber(EditText edit) {
		return check(edit, MOBILE, "请输入正确的手机号码");
	}

	public static boolean isCountryMobileNumber(EditText edit) {
		return check(edit, COUNTRY_MOBILE, "请输入正确的手机号码");
	}

	/**
	 * number(国外号码带 00 和国家码)是否就是当前登录账号的手机号；是时提示并返回 true。
	 */
	public static boolean isMyPhoneNumber(EditText edit, String number) {
		// The number is compared as an exact string with the username minus its "u" prefix, so the
		// same number written differently does not match.
		String me = StringUtil.getCellphoneByName(AppConfigManager.getInstance().getUsername());
		if (me != null && me.equals(number)) {
			showError(edit, "不能使用本账号的手机号码");
			return true;
		}
		return false;
	}

	private static boolean check(EditText edit, Pattern p, String error) {
		// Leading and trailing spaces are trimmed, then the whole remaining text must match the
		// pattern.
		if (p.matcher(edit.getText().toString().trim()).matches()) {
			return true;
		}
		showError(edit, error);
		return false;
	}

	private static void showError(EditText edit, String msg) {
		edit.setError(msg);
		edit.requestFocus();
	}
}
