/*
 * Lists a string array as rows, each a horizontal LinearLayout holding a single TextView with that
 * string.
 */
package com.view.asim.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

public class CityAdapter extends BaseAdapter {

	private Context context;
	private String[] myList;

	public CityAdapter(Context context, String[] myList) {
		this.context = context;
		this.myList = myList;
	}

	@Override
	public int getCount() {
		// A null array counts as zero rows, so the list asks for no positions.
		return myList == null ? 0 : myList.length;
	}

	@Override
	public Object getItem(int position) {
		return myList[position];
	}

	@Override
	public long getItemId(int position) {
		return (long) position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// A fresh row view is built on every call; convertView is not reused.
		String myListItem = myList[position];
		return new CityAdapterView(context, myListItem);

	}

	class CityAdapterView extends LinearLayout {

		public static final String LOG_TAG = "MyAdapterView";

		public CityAdapterView(Context context, String myListItem) {
			super(context);
			this.setOrientation(LinearLayout.HORIZONTAL);
			// The text gets a fixed 200-pixel width and a 1-pixel margin on each side.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(200, LayoutParams.WRAP_CONTENT);
			params.setMargins(1, 1, 1, 1);
			TextView name = new TextView(context);
			name.setText(myListItem);
			this.addView(name, params);
		}
	}
}
