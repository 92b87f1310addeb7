/*
 * Abstract base for fragments that talk to the main activity. On attach it casts the host activity
 * to MainActivityinterface for subclasses to use. onCreateView stores the host as the context
 * behind the toast and broadcast helpers, so those helpers are only usable after onCreateView has
 * run. Subclasses implement the callbacks for user updates, deletions, presence changes, new users
 * and incoming messages.
 */
package com.view.asim.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.view.asim.model.IMMessage;
import com.view.asim.model.User;
import com.view.asim.utils.AkeyChatUtils;

public abstract class FragmentSuport extends BaseFragment {
	
	private final static String TAG = "FragmentSuport";
	
	private Context context;
	
	protected MainActivityinterface mainActivityinterface;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Until this runs, context is null, and showToast or sendBroadcast would fail.
		this.context = this.getActivity();
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// A host activity that does not implement MainActivityinterface makes this cast throw
		// ClassCastException.
		mainActivityinterface = (MainActivityinterface)activity;
	}
	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	protected void createChat(String with, String type) {
		AkeyChatUtils.openChatView(getActivity(), with, null, type);
	}
	
	protected void showToast(String message) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * scalar_dim is passed straight through as the Toast duration, such as Toast.LENGTH_SHORT or
	 * Toast.LENGTH_LONG.
	 */
	protected void showToast(String message, int scalar_dim) {
		Toast.makeText(context, message, scalar_dim).show();
	}
	
	protected void sendBroadcast(Intent intent) {
		context.sendBroadcast(intent);
	}
	
	protected abstract void updateUserReceive();
	
	protected abstract void deleteUserReceive(String account);
	
	protected abstract void changePresenceReceive();
	
	protected abstract void addUserReceive(User user);
	
	protected abstract void msgReceive(IMMessage message);

}
