/*
 * Drives the enterprise selection screen. init shows the enterprise EnterpriseManager currently
 * holds, or hides the panel if there is none. queryEnterprise looks an enterprise up by ID and
 * reports success or failure to the view, and chooseEnterprise commits whatever mEnterpriseInfo
 * holds, which is the state shared between lookup and choice. queryEnterprise and
 * refreshViewBySecurityMode post their view calls to the main handler, so they can run off the UI
 * thread. init and chooseEnterpriseAgain touch the view directly.
 */
package com.view.asim.presenter.impl;

import com.alibaba.fastjson.JSONObject;
import com.view.asim.R;
import com.view.asim.comm.Constant;
import com.view.asim.event.ChooseEnterpriseEvent;
import com.view.asim.event.ToastEvent;
import com.view.asim.manager.EnterpriseManager;
import com.view.asim.model.EnterpriseInfo;
import com.view.asim.presenter.IChooseEnterprisePresenter;
import com.view.asim.utils.EventBusUtils;
import com.view.asim.utils.FileUtil;
import com.view.asim.utils.StringUtil;
import com.view.asim.view.intfer.IChooseEnterpriseView;

public class ChooseEnterprisePresenterImpl extends BasePresenterImpl implements IChooseEnterprisePresenter {

	private String TAG = ChooseEnterprisePresenterImpl.class.getSimpleName();

	private EnterpriseInfo mEnterpriseInfo = null;
	private IChooseEnterpriseView mView;

	public ChooseEnterprisePresenterImpl(IChooseEnterpriseView view) {
		this.mView = view;
	}

	@Override
	public void init() {

		mView.initView();

		mEnterpriseInfo = EnterpriseManager.getInstance().getmCurrentEnterpriseInfo();
		if (mEnterpriseInfo != null) {
			mView.displayEnterpriseView(mEnterpriseInfo);
		} else {
			mView.hideEnterpriseView();
		}
	}

	@Override
	public void queryEnterprise(final String entID) {
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				mView.showQueryDialog();
			}
		});
		// Blocking lookup; a null result takes the failure path with a null description, and the
		// toast appends the searched ID to a resource string.
		JSONObject result = EnterpriseManager.getInstance().queryEnterpriseInfoByID(entID);
		if (result == null) {
			mMainHandler.post(new Runnable() {
				@Override
				public void run() {
					mView.queryEnterpriseFail(null);
				}
			});
			EventBusUtils.sendEvent(new ToastEvent(StringUtil.getStringFromResource(R.string.can_not_find_enterprise) + entID));
		} else {
			String reutnCode = result.getString("return_code");
			// Only a return_code of exactly "0" counts as success; any other code, or a missing
			// one, fails with the server's description.
			if ("0".equals(reutnCode)) {
				mEnterpriseInfo = EnterpriseManager.getInstance().parseEnterpriseInfo(result, entID);
				mMainHandler.post(new Runnable() {
					@Override
					public void run() {
						mView.showQueryDialog();
						mView.queryEnterpriseSuccess(mEnterpriseInfo);
					}
				});
			} else {
				final String description = result.getString("description");
				mMainHandler.post(new Runnable() {
					@Override
					public void run() {
						mView.queryEnterpriseFail(description);
					}
				});
				EventBusUtils.sendEvent(new ToastEvent(description));
			}
		}
	}

	@Override
	public void refreshViewBySecurityMode() {
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				mView.refreshViewBySecurityMode();
			}
		});
	}

	@Override
	public void chooseEnterprise() {
		// mEnterpriseInfo can still be null here if init found no current enterprise and no query
		// has succeeded since.
		EventBusUtils.sendEvent(new ChooseEnterpriseEvent(mEnterpriseInfo));
		EnterpriseManager.getInstance().chooseEnterprise(mEnterpriseInfo);
		Constant.DataPath.DATA_PATH = FileUtil.getAppDataPath();
	}

	@Override
	public void chooseEnterpriseAgain() {
		mView.hideEnterpriseView();
	}
}
