/*
 * Base for pattern lock screens. After the parent's creation it sets the layout through an
 * overridable setContentView() and looks up the message text, pattern view, button container and
 * bottom button. Subclasses can schedule the drawn pattern to be cleared two seconds later, or
 * cancel that, and can show errors as red, shaking message text.
 */
package com.view.asim.activity.lock;

import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.view.asim.R;
import com.view.asim.lock.animation.ShakeAnimation;
import com.view.asim.lock.view.PatternView;

public abstract class BasePatternActivity extends BaseLockActivity {
	// ClearPatternRunnable
	private static final int CLEAR_PATTERN_DELAY_MILLI = 2000;

	// layout
	protected TextView mMessageText = null; // layout 中的提示字段
	protected PatternView mPatternView = null; // 图案绘制界面
	protected LinearLayout mButtonContainer = null; // 按钮组
	protected Button mBottomButton = null;

	// tools
	private final Runnable clearPatternRunnable = new Runnable() {
		@Override
		public void run() {
			mPatternView.clearPattern();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		mMessageText = (TextView) findViewById(R.id.pl_message_text);
		mPatternView = (PatternView) findViewById(R.id.pl_pattern);
		mButtonContainer = (LinearLayout) findViewById(R.id.pl_button_container);
		mBottomButton = (Button) findViewById(R.id.pl_canle_button);
	}

	/**
	 * Subclasses may override this to supply another layout, but it must still contain the pl_ ids
	 * looked up in onCreate, or those fields stay null.
	 */
	protected void setContentView() {
		setContentView(R.layout.pl_base_pattern_activity);
	}

	// 去除在 {CLEAR_PATTERN_DELAY_MILLI} 毫秒后清空图案的任务
	protected void removeClearPatternRunnable() {
		mPatternView.removeCallbacks(clearPatternRunnable);
	}

	// 设置在 {CLEAR_PATTERN_DELAY_MILLI} 毫秒后清空图案的任务
	protected void postClearPatternRunnable() {
		// 先取消任务再启动
		removeClearPatternRunnable();
		// Keeps at most one clear pending, so each new call restarts the full 2000 ms wait.
		mPatternView.postDelayed(clearPatternRunnable, CLEAR_PATTERN_DELAY_MILLI);
	}

	/**
	 * 设置绘制图案出错提示
	 */
	protected void patternErrorHint(String text) {
		mMessageText.setText(text);
		mMessageText.setTextColor(getResources().getColor(R.color.lightred));
		ShakeAnimation err = new ShakeAnimation(mMessageText);
		err.setDuration(180);
		err.setNumOfShakes(2);
		err.animate();
	}

	/**
	 * 设置绘制图案出错提示
	 */
	protected void patternErrorHint(int stringId) {
		patternErrorHint(getText(stringId).toString());

	}

}
