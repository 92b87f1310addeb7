package com.view.asim.utils;

import android.content.Context;

/**
 * Variant that never reports accessibility as enabled and ignores init.
 */
public class Accessibility3 extends AccessibilityWrapper {
	
	
	public Accessibility3(){
	}

	/**
	 * Accessibility is always reported as disabled.
	 */
	@Override
	public boolean isEnabled() {
		return false;
	}

	@Override
	public void init(Context c) {
	}

}
