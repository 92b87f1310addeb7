/*
 * Drives the login screen. startLogin checks the enterprise choice when the app type is not 1,
 * copies the user's input into the app config, sets the crash reporter's user id and then tells
 * the view that login has started. endLogin maps the status code to a success or failure redraw.
 */
package com.view.asim.presenter.impl;

import com.tencent.bugly.crashreport.CrashReport;
import com.view.asim.R;
import com.view.asim.event.ToastEvent;
import com.view.asim.manager.AppConfigManager;
import com.view.asim.model.EnterpriseInfo;
import com.view.asim.presenter.ILoginPresenter;
import com.view.asim.utils.EventBusUtils;
import com.view.asim.utils.StringUtil;
import com.view.asim.view.intfer.ILoginView;

public class ILoginPresenterImpl extends BasePresenterImpl implements ILoginPresenter {

    private ILoginView mView;

    public ILoginPresenterImpl(ILoginView iView) {
        this.mView = iView;
    }

    @Override
    public void startLogin() {
        if (AppConfigManager.getAppType() != 1) {
            // 企业版需先选择企业
            EnterpriseInfo info = AppConfigManager.getInstance().getmEnterpriseCfg().getmCurrentEnterpriseInfo();
            // With no enterprise chosen, a toast event is posted and nothing from the view is
            // stored.
            if (info == null) {
                EventBusUtils.sendEvent(new ToastEvent(StringUtil.getStringFromResource(R.string.pls_choose_a_enterprise)));
                return;
            }
        }
        String password = mView.getPasswordFromView();
        String countryCode = mView.getCountryCodeFromView();
        String username = mView.getUsernameFromView();
        // The config is filled before the view is told that login started.
        AppConfigManager.getInstance().setPassword(password);
        AppConfigManager.getInstance().setUsername(username);
        AppConfigManager.getInstance().setCountryCode(countryCode);
        AppConfigManager.getInstance().setCountryName(mView.getCountryNameFromView());
        CrashReport.setUserId(username);  //上报用户名

        mView.refreshViewWhenStartLogin();
    }

    @Override
    public void endLogin(int statusCode) {
        // Only 0 counts as success; any other code goes to the view as it is.
        if (statusCode == 0) {
            mView.refreshViewWhenLoginSuccess();
        } else {
            mView.refreshViewWhenLoginFailed(statusCode);
        }

    }
}
