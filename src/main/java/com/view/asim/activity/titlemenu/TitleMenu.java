/*
 * Shows a two-item dropdown menu below a header view and runs the action for the tapped item.
 * getTitleMenu keeps one shared instance and builds a new one only when the requesting activity
 * changes; otherwise it just updates the listener, type and anchor. TabsAdapter renders each label
 * as a TextView tagged with its position and routes clicks back to onClick. onClick closes the
 * popup, then either calls the TitleMenuClickInterface method picked by type or opens the QR
 * capture activity. The cancel view also closes the popup.
 */
package com.view.asim.activity.titlemenu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.view.asim.R;
import com.view.asim.dbg.Log;
import com.view.asim.qrcode.CaptureActivity;

/**
 * 描述：对话框
 */
public class TitleMenu implements View.OnClickListener {

	private static final String TAG = "TitleMenuManager";
	/**
	 * Possible values of type; onClick matches type against these to choose the callback, and with
	 * any other value tab 0 only closes the popup.
	 */
	public static final String MAIN_ACTIVITY_IN = "main_activity_in";
	public static final String CHAT_ACTIVITY_IN = "chat_activity_in";
	private ListView mTabsView;
	private String type;
	/**
	 * Shared instance returned by getTitleMenu, replaced when the popup belongs to a different
	 * activity.
	 */
	private static TitleMenu mTileMenu;
	private TabsAdapter mTabsAdapter;
	private PopupWindow mTitleMenu;
	private String[] mTabs;
	private View activityHead;
	private TitleMenuClickInterface mTitleMenuClickInterface;
	
	public void setActivityHead(View activityHead) {
		this.activityHead = activityHead;
	}
	public void setmTitleMenuClickInterface(
			TitleMenuClickInterface mTitleMenuClickInterface) {
		this.mTitleMenuClickInterface = mTitleMenuClickInterface;
	}
	
	public void setType(String type) {
		this.type = type;
	}
	/**
	 * The popup is built on the first call from each activity, so that call's height stays fixed.
	 * Later calls from the same activity only swap the listener, type and anchor, so each screen
	 * must call this before show().
	 */
	public static synchronized TitleMenu getTitleMenu(Activity activity,View activityHead,int hight,TitleMenuClickInterface mTitleMenuClickInterface,String type){
		// The layout is inflated through the activity's own inflater, so a content context that
		// differs from the caller means another activity asked, and a fresh popup is built for it.
		if(mTileMenu ==null || mTileMenu.mTitleMenu.getContentView().getContext() != activity){
			mTileMenu = new TitleMenu(activity,activityHead,hight,mTitleMenuClickInterface,type);
		}else{
			mTileMenu.setmTitleMenuClickInterface(mTitleMenuClickInterface);
			mTileMenu.setType(type);
			mTileMenu.setActivityHead(activityHead);
		}
		return mTileMenu;
	}
	

	public TitleMenu(Activity activity, View activityHead, int hight,TitleMenuClickInterface mTitleMenuClickInterface,String type) {
		this.activityHead = activityHead;
		// Tab 0 starts an ephemeral chat, tab 1 opens the QR code scanner.
		this.mTabs = new String[]{activity.getString(R.string.unstable_chat), activity.getString(R.string.scan_qr_code)};
		this.mTabsAdapter = new TabsAdapter(mTabs,activity);
		this.mTitleMenuClickInterface = mTitleMenuClickInterface;
		this.type = type;
		View layout = activity.getLayoutInflater().inflate(
				R.layout.titlemenu, null);
		mTabsView = (ListView) layout.findViewById(R.id.mtabs);

		// The last argument makes the popup focusable; it spans the full width and uses the
		// caller's height.
		mTitleMenu = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, hight,
				true);
		
		mTitleMenu.setTouchable(true);
		mTitleMenu.setOutsideTouchable(true);
		// Setting a background drawable together with outside-touchable lets a touch outside the
		// popup close it.
		mTitleMenu.setBackgroundDrawable(new BitmapDrawable(activity.getResources()));

		mTabsView.setAdapter(mTabsAdapter);

		// The cancel view shares this listener; onClick tells it apart from the tabs by view id.
		layout.findViewById(R.id.cancletitlemenu).setOnClickListener(
				this);
	}

	

	public void show(){
		// Anchors to the most recent activityHead, which getTitleMenu refreshes on each call.
		mTitleMenu.showAsDropDown(activityHead);
	}
	
	public void dissmiss(){
		mTitleMenu.dismiss();
	}
	
	
	
	
	@Override
		public void onClick(View v) {
			
			// Tab clicks come from TextViews whose tag TabsAdapter set to an Integer position, and
			// that position picks the action.
			if (v.getId() == R.id.tabs_txt){
		
				switch (((Integer) v.getTag()).intValue()) {
				case 0:
					Log.i(TAG, "sleect 0");
					dissmiss();
					if(MAIN_ACTIVITY_IN.equals(type)){
						mTitleMenuClickInterface.mainActivityInterfaceStarUnStableChat();
					}else if(CHAT_ACTIVITY_IN.equals(type)){
						mTitleMenuClickInterface.mChatActivityInterfaceStarUnStableChat();
					}
					break;
				case 1:
					Log.i(TAG, "sleect 1");
					dissmiss();
					// Starts the scanner from the anchor view's context, so no Activity reference
					// has to be stored.
					activityHead.getContext().startActivity(new Intent(activityHead.getContext(), CaptureActivity.class));
					break;
				default:
					break;
				}
		}else if(v.getId() == R.id.cancletitlemenu){
			dissmiss();
		}
	}
	
	
	/**
	 * Adapter over the fixed tab labels; each item id equals its position.
	 */
	class TabsAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		private String[] tabs;

		public TabsAdapter(String[] tabs,Context context) {
			this.tabs = tabs;
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return tabs.length;
		}

		@Override
		public String getItem(int position) {
			return tabs[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolderx holder = null;
			// A recycled row keeps its ViewHolderx in the row's tag, so findViewById runs only
			// when a row is first inflated.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.titlemenuitem, null);
				holder = new ViewHolderx();

				holder.tabTxt = (TextView) convertView
						.findViewById(R.id.tabs_txt);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolderx) convertView.getTag();
			}
			String tab = tabs[position];
			holder.tabTxt.setText(tab);
			// The TextView's own tag holds the position, separate from the row's holder tag, and
			// is reset on every bind because rows are reused.
			holder.tabTxt.setTag(Integer.valueOf(position));
			holder.tabTxt.setOnClickListener(TitleMenu.this);
			return convertView;
		}

		class ViewHolderx {

			public TextView tabTxt;
		}

	}



}
