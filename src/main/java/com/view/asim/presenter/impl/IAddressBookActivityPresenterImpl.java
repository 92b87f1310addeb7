/*
 * Turns on the user's public privacy switch through an RxJava pipeline. The work runs on the io
 * scheduler, and its String result is delivered on the main thread to a subscriber that updates
 * the view. Only one request is live at a time, because each call, and destroy, first ends the
 * previous subscriber held in mSub.
 */
package com.view.asim.presenter.impl;

import android.text.TextUtils;

import com.view.asim.R;
import com.view.asim.dbg.Log;
import com.view.asim.manager.AppConfigManager;
import com.view.asim.manager.ContacterManager;
import com.view.asim.manager.MyPrivateInfoManager;
import com.view.asim.presenter.IAddressBookActivityPresenter;
import com.view.asim.utils.StringUtil;
import com.view.asim.view.intfer.IAddressBookActivityView;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class IAddressBookActivityPresenterImpl implements IAddressBookActivityPresenter{

	public static final String TAG = IAddressBookActivityPresenterImpl.class.getSimpleName();
	private IAddressBookActivityView mView;
	private Subscriber mSub;
	public IAddressBookActivityPresenterImpl(IAddressBookActivityView iAddressBookActivityView) {
		this.mView = iAddressBookActivityView;

	}

	@Override
	public void openPrivatePrivacySwitch(final String key) {
		unSubscriber();
		// A result of "success" switches the view; anything else is shown as a message, and an
		// empty one becomes a generic failure toast.
		mSub = new Subscriber<String>() {
			@Override
			public void onCompleted() {
			}

			@Override
			public void onError(Throwable throwable) {
				Log.w(TAG, "");
			}

			@Override
			public void onNext(final String result) {
				if ("success".equals(result)) {
					mView.switchView();
				} else {
					if (TextUtils.isEmpty(result)) {
						mView.showToastMessage(StringUtil.getStringFromResource(R.string.unknow_error_open_failed));
					} else {
						mView.showToastMessage(result);
					}
				}
			}
		};
		Observable.create(new Observable.OnSubscribe<String>() {
			@Override
			public void call(Subscriber<? super String> subscriber) {
				//直接通知服务器
				boolean isPub = AppConfigManager.getInstance().getPublicSwitch();
				if (isPub) { //当前一公开，不用再次开通.直接返回
					subscriber.onNext("success");
					subscriber.onCompleted();
				} else {
					// Set before the server call; only a "success" reply also records the privacy
					// switch with MyPrivateInfoManager.
					AppConfigManager.getInstance().setPublicSwitch(true);
					String result = ContacterManager.getInstance().setMyPropertiesToServer(key);
					if ("success".equals(result)) {
						MyPrivateInfoManager.getInstance().setPrivacySwitch(true,
								"public_switch");
					} else { //如果服务器通知失败，本地重新设置为原来状态
						AppConfigManager.getInstance().setPublicSwitch(false);
					}
					subscriber.onNext(result);
					subscriber.onCompleted();
				}
			}
		}).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
		.subscribe(mSub);
	}

	@Override
	public void destroy() {
		mView.dimissHintDialog();
		unSubscriber();
	}

	@Override
	public void unSubscriber() {
		// Calls onCompleted before unsubscribing; once mSub is unsubscribed, later calls do
		// nothing.
		if (mSub!=null&&!mSub.isUnsubscribed()) {
			mSub.onCompleted();
			mSub.unsubscribe();
		}
	}
}
