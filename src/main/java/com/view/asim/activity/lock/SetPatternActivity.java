/*
 * Records a new unlock pattern in two passes. The first drawn pattern is stored as a code, and the
 * second must produce the same code. confirmed then saves the code through openPatternLockSwitch
 * and closes, while the cancel button finishes without saving anything.
 */
package com.view.asim.activity.lock;

import android.os.Bundle;
import android.view.View;

import com.view.asim.R;
import com.view.asim.dbg.Log;
import com.view.asim.lock.utils.PatternLockUtils;
import com.view.asim.lock.view.PatternView;
import com.view.asim.manager.AppConfigManager;

import java.util.List;

/**
 * activity that set pattern
 */
public class SetPatternActivity extends BasePatternActivity implements PatternView.OnPatternListener {
	
	private static final String TAG = "SetPatternActivity";

	private String mFirstUnlockCode = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		init();
	}

	private void init() {
		initView();
		initViewListener();
	}
	
	private void initView(){
		mBottomButton.setText(R.string.pl_cancel);
		mMessageText.setText(getString(R.string.pl_hint_new));
	}

	private void initViewListener() {
		mPatternView.setOnPatternListener(this);
		mBottomButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancel();
			}
		});
	}

	/*
	 * onPatternListener
	 */

	@Override
	public void onPatternStart() {
		removeClearPatternRunnable();
	}

	@Override
	public void onPatternCellAdded(List<PatternView.Cell> pattern) {
	}

	@Override
	public void onPatternDetected(List<PatternView.Cell> pattern) {
		// An empty mFirstUnlockCode marks the first pass. A mismatch on the second pass shows an
		// error but keeps the first code, so the user retries the confirmation rather than
		// starting over.
		if (mFirstUnlockCode.isEmpty()) {
			mFirstUnlockCode = PatternLockUtils.getCode(pattern);
			mMessageText.setText(R.string.pl_confirm_pattern);
			Log.i(TAG, "first pattern recorded");
		} else {
			if (mFirstUnlockCode.equals(PatternLockUtils.getCode(pattern))) {
				confirmed();
			} else {
				patternErrorHint(R.string.pl_confirm_error);
			}
		}
		// The pattern is cleared after every pass, so each drawing starts from an empty grid.
		mPatternView.clearPattern();
	}

	@Override
	public void onPatternCleared() {
		removeClearPatternRunnable();
	}

	protected void onSetPattern(List<PatternView.Cell> pattern) {
	}

	public void confirmed() {
		// At this point mFirstUnlockCode equals the code of the confirming pattern.
		AppConfigManager.getInstance().openPatternLockSwitch(mFirstUnlockCode);
		normalClose();
	}

	public void cancel() {
		finish();
	}

	@Override
	protected boolean checkMode() {
		return false;
	}

}
