/*
 * Adapter base letting subclasses disable swiping per row; by default every position can swipe.
 */
package com.view.asim.newui.main.swipelist;

import android.widget.BaseAdapter;

public abstract class BaseSwipListAdapter extends BaseAdapter {

	//根据位置判断是否可以侧滑
	public boolean getSwipEnableByPosition(int position) { 
    	return true;
    }
	
}
