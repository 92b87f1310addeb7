/*
 * Shows a grid of chat images whose URIs arrive in the "imageuri" intent extra. Tapping a cell
 * posts a RefreshImageEvent with that cell's position and closes the screen. While the screen is
 * open, a ChatImageGridEvent can replace the shown list. When an unstable chat is active, a
 * call-state broadcast of "callstate_destroy" also closes it. EventBus and the receiver are
 * registered in onCreate and released in onDestroy.
 */
package com.view.asim.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.view.asim.R;
import com.view.asim.comm.Constant;
import com.view.asim.dbg.Log;
import com.view.asim.event.ChatImageGridEvent;
import com.view.asim.event.RefreshImageEvent;
import com.view.asim.manager.NewUnStableChatManager;
import com.view.asim.model.UnStableCallInfo;
import com.view.asim.receiver.UnStableChatStatusReceiver;
import com.view.asim.view.ChatImageAdapter;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class ChatImageGridViewActivity extends ActivitySupport{
	
	private static final String TAG = "ChatImageGridViewActivity" ;
	
	private GridView mGridView;
	private LinearLayout mBackLayout;
	/**
	 * Replaced in dataToView by the list from the launching intent.
	 */
	private List<String> mListDatas = new ArrayList<>();
	private ChatImageAdapter adapter;
	private TextView mTitle;
	/**
	 * Android throws if an unregistered receiver is unregistered, so this flag records whether
	 * registerReceiver actually ran.
	 */
	private boolean mReceiverRegistered;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_chatimagegridview);
		mBackLayout = (LinearLayout) findViewById(R.id.image_back_chatimage);
		mTitle = (TextView) findViewById(R.id.image_title_text) ;
		mGridView = (GridView)findViewById(R.id.image_grid_view_chatimage) ;
		
		initEvent() ;
		dataToView() ;
		
		// Registering after dataToView means the adapter exists before any ChatImageGridEvent can
		// reach onEventMainThread.
		register();
	}

	private void dataToView() {
		mListDatas = getIntent().getStringArrayListExtra("imageuri") ;
		adapter = new ChatImageAdapter(context, mListDatas, R.layout.grid_chat_image) ;
		mGridView.setAdapter(adapter) ;
		
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The grid has no header, so position is the index into mListDatas.
				Log.d(TAG, "id :" + position) ;
				//图片改透明度
				view.setAlpha(0.5f);
				// Posted before finish so the subscriber gets the chosen index while this screen
				// closes.
				EventBus.getDefault().post(new RefreshImageEvent(position));
				finish();
			}
		});
	}

	
	private void initEvent() {
		
		mBackLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish() ;
			}
		});
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregister();
	}

	/**
	 * The receiver is registered only while an unstable chat is active. unregister() unregisters
	 * it only if it was registered.
	 */
	public void register() {
		EventBus.getDefault().register(this);
		// With no active unstable chat ID the receiver is never registered and the flag stays
		// false.
		if (NewUnStableChatManager.getIntance()
				.getmActiveUnstableChatID() != null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction(Constant.UNSTABLECHAT_CALL_STATE);
			registerReceiver(mReceiver, filter);
			mReceiverRegistered = true;
		}
	}

	public void unregister() {
		EventBus.getDefault().unregister(this);
		if (mReceiverRegistered) {
			unregisterReceiver(mReceiver);
			mReceiverRegistered = false;
		}
	}
	
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {              
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Constant.UNSTABLECHAT_CALL_STATE)) {
				UnStableCallInfo callInfo = intent.getParcelableExtra(
						UnStableChatStatusReceiver.CALLSTATEINFO_KEY);
				if (callInfo != null) {
					if (callInfo.getState()
							.equals("callstate_destroy")) {
						finish();
					}
				}
			}
		}

	};
	
	public void onEventMainThread(ChatImageGridEvent event){
		// A null list is ignored and the current images stay shown.
		if(event.getmListDatas() != null){
			mListDatas = event.getmListDatas();
			adapter.setmDatas(mListDatas);
			adapter.notifyDataSetChanged();
		}
	}

}
