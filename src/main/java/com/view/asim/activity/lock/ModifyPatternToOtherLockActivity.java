/*
 * Pattern lock screen used when the configured lock mode is 1. The user either redraws the stored
 * pattern or opens ValidationPasswordActivity and enters the password. Either success runs
 * confirmed, which applies the pending new mode and closes the screen.
 */
package com.view.asim.activity.lock;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.view.asim.R;
import com.view.asim.dbg.Log;
import com.view.asim.lock.utils.PatternLockUtils;
import com.view.asim.lock.view.PatternView;
import com.view.asim.manager.AppConfigManager;

import java.util.List;

/**
 * activity that modify pattern to other type lock
 */
public class ModifyPatternToOtherLockActivity extends BasePatternActivity implements PatternView.OnPatternListener{

	private static final String TAG = "ModifiedPatternLockActivity";
	
	@Override
	protected void setContentView() {
		View main = generate(R.layout.pl_base_pattern_activity);
		setContentView(main);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Any other lock mode closes the activity before the button text and the pattern listener
		// are set up.
		if (!checkMode()) {
			normalClose();
		}
		else {
			init();
		}
	}
	
	private void init(){
		initView();
		initViewListener();
	}
	
	private void initView(){
		mBottomButton.setText(R.string.forget_pattern_password);
		mMessageText.setText(getString(R.string.pl_draw_pattern));
	}
	
	private void initViewListener(){
		mBottomButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mFragmentManager.startFrame(R.id.lock_front_content, 
						ValidationPasswordActivity.class, 
						ValidationPasswordActivity.TAG, 
						null);
			}
		});
		
		mPatternView.setOnPatternListener(this);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode){
		case ValidationPasswordActivity.REQUESTCODE_VALIDATION_PASSWORD:
			// RESULT_OK arrives from ValidationPasswordActivity after a matching password.
			if(resultCode == RESULT_OK){
				confirmed();
			}
			break;
		default:
			Log.i(TAG, "ther requestCode is " + requestCode);
			break;
		}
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
		// only to compare old pattern
		if(AppConfigManager.getInstance().getPatternUnlockCode().equals(PatternLockUtils.getCode(pattern))){
			this.confirmed();
		}
		else {
			patternErrorHint(R.string.pl_unlock_error);
		}
		mPatternView.clearPattern();
	}

	@Override
	public void onPatternCleared() {
		removeClearPatternRunnable();
	}
	
	/**
	 * A new mode of 3 closes the lock switch and 0 opens the ABKey lock switch. A value of -1 or
	 * any other value changes nothing, and the activity closes in every case.
	 */
	public void confirmed() {
		int nextMode =  getNewMode();
		if(nextMode != -1) {
			switch(nextMode){
			case 3:
				AppConfigManager.getInstance().closeLockSwitch();
				break;
				
			case 0:
				AppConfigManager.getInstance().openABKeyLockSwitch();
				break;
			}
		}
		normalClose();
		Log.i(TAG, "confirmed");
	}

	@Override
	protected boolean checkMode() {
		return AppConfigManager.getInstance().getLockMode() == 1;
	}
}
