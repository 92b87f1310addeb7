/*
 * Shows a ListView from the abkey_menu_dialog layout and keeps its own position-to-color map. It
 * hands that same map object to the adapter, so colors set before or after setAdapter both reach
 * the rows.
 */
package com.view.asim.abkey.dialog;

import android.app.Dialog;
import android.content.Context;
import android.util.SparseIntArray;
import android.widget.AdapterView;
import android.widget.ListView;

import com.view.asim.R;

/**
 * 菜单对话框：一列由 MenuAdapter 提供的选项，点击交给 setOnItemClickListener 的监听，
 * 对话框不会自行关闭。setItemColor 可在 setAdapter 之前或之后调用。
 */
public class MenuDialog extends Dialog {

	private final ListView mList;
	private final SparseIntArray mItemColors = new SparseIntArray();

	public MenuDialog(Context context) {
		super(context, R.style.CommonDialog);
		setContentView(R.layout.abkey_menu_dialog);
		mList = (ListView) findViewById(R.id.abkey_menu_list);
	}

	/** 第 position 项的文字颜色，colorResId 为颜色资源 */
	public void setItemColor(int position, int colorResId) {
		// The resource is turned into a real color value here because MenuAdapter applies the
		// stored values directly; if no MenuAdapter is set yet, setAdapter passes the map on
		// later.
		mItemColors.put(position, getContext().getResources().getColor(colorResId));
		if (mList.getAdapter() instanceof MenuAdapter) {
			((MenuAdapter) mList.getAdapter()).setItemColors(mItemColors);
		}
	}

	public void setAdapter(MenuAdapter adapter) {
		adapter.setItemColors(mItemColors);
		mList.setAdapter(adapter);
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		mList.setOnItemClickListener(listener);
	}
}
