/*
 * Passes the context and names unchanged to CityAdapter and adds nothing of its own.
 */
package com.view.asim.view;

import android.content.Context;

/**
 * 选地区界面(省、市、区三级列表)的 adapter：每行一个地名，即 CityAdapter。
 */
public class LocationAdapter extends CityAdapter {

	public LocationAdapter(Context context, String[] names) {
		super(context, names);
	}
}
