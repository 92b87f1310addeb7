/*
 * Adapter base requiring subclasses to expose their backing items as a list.
 */
package com.view.asim.newui.main.swipelist;

import android.widget.BaseAdapter;

import java.util.List;

public abstract class BaseAdapterImpl extends BaseAdapter {

	/**
	 * 获取数据
	 */
	public abstract List<Object> getBeans();
	
}
