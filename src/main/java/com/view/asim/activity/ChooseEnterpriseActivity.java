/*
 * Screen where the user types an identifier, looks up an enterprise or government unit, sees its
 * name and logo, and then confirms it. The activity is the view half of a presenter pair: onCreate
 * builds ChooseEnterprisePresenterImpl around it and calls init, and the presenter reports results
 * back through the IChooseEnterpriseView callbacks. A query runs in two steps: the confirm button
 * posts a StartQueryEnterpriseEvent through EventBusUtils, and this activity, which is registered
 * on the default EventBus, handles that event in onEventAsync on a background thread and calls the
 * presenter. The confirm button's label doubles as state: once a result is shown, a click confirms
 * the choice, clears local data and the XMPP connection, and finishes.
 */
package com.view.asim.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.view.asim.R;
import com.view.asim.activity.im.InputContentActivity;
import com.view.asim.comm.ApplicationContext;
import com.view.asim.comm.Constant;
import com.view.asim.db.DataBaseHelper;
import com.view.asim.event.SetEnterpriseIPFinishEvent;
import com.view.asim.event.StartQueryEnterpriseEvent;
import com.view.asim.manager.AKeyManager;
import com.view.asim.manager.AppConfigManager;
import com.view.asim.manager.SessionManager;
import com.view.asim.manager.XmppConnectionManager;
import com.view.asim.model.EnterpriseInfo;
import com.view.asim.presenter.IChooseEnterprisePresenter;
import com.view.asim.presenter.impl.ChooseEnterprisePresenterImpl;
import com.view.asim.utils.EventBusUtils;
import com.view.asim.utils.StringUtil;
import com.view.asim.view.intfer.IChooseEnterpriseView;

import de.greenrobot.event.EventBus;

public class ChooseEnterpriseActivity extends ActivitySupport implements IChooseEnterpriseView{
    private static String TAG = "ChooseEnterpriseActivity";

    private TextView        mTitleTxt           = null; // 返回按钮
    private TextView        mTitleTxtView       = null; // 标题
    private EditText        mIDInputTxt         = null; // 输入企业标识
    private Button          mModifyCfm          = null; // 查询/确认选择
    private Button          mChooseAgainBtn     = null; // 重选
    private View            mEnterpriseInfoView;        // 企业信息布局
    private ImageView       mEnterpriseLogo;            // 企业logo
    private TextView        mEnterpriseName;            // 企业名称
    private TextView        mChangeEnterpriseIDTxt;     // 改变企业IP的入口

    /**
     * Created in onCreate; all query, choose and security-colour actions go through it.
     */
    private IChooseEnterprisePresenter mPresenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.choose_enterprise_layout);

        // Registered before the presenter exists and unregistered in onDestroy, so the
        // onEventAsync handlers below can receive events for the whole life of the activity.
        EventBus.getDefault().register(this);
        mPresenter = new ChooseEnterprisePresenterImpl(this);
        mPresenter.init();
    }

    @Override
    public void onBackPressed() {
        // Back ends the screen with RESULT_CANCELED and an empty intent, the same as the title
        // back button in initView.
        Intent intent = new Intent();
        this.setResult(Activity.RESULT_CANCELED, intent);
        this.finish();
    }

    @Override
    protected void onResume() {
        super.onResume();

        IntentFilter filter = new IntentFilter();
        filter.addAction(Constant.AKEY_STATUS_UPDATE);
        // While registered, this receiver asks the presenter to recolour the title bar whenever
        // the security key status changes.
        registerReceiver(receiver, filter);
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(receiver);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void refreshViewBySecurityMode() {
        // mTitleTxt and mTitleTxtView are set in initView, so this must not run before initView.
        View titleBar = findViewById(R.id.main_head_modify);

        if (AKeyManager.isSecurity()) {
            titleBar.setBackgroundColor(getResources().getColor(R.color.newmaincolor));
            mTitleTxt.setBackgroundResource(R.drawable.title_clickable_background_black);
            mTitleTxtView.setBackgroundResource(R.drawable.title_clickable_background_black);
        } else {
            titleBar.setBackgroundColor(getResources().getColor(R.color.blackish_green));
            mTitleTxt.setBackgroundResource(R.drawable.title_clickable_background);
            mTitleTxtView.setBackgroundResource(R.drawable.title_clickable_background_normal);
        }
    }

    /**
     * 设置企业IP完成事件，独立线程接收
     */
    public void onEventAsync(SetEnterpriseIPFinishEvent event) {
    }

    /**
     * 初始化控件
     */
    @Override
    public void initView() {
        mTitleTxt = (TextView) findViewById(R.id.title_back_btn);
        mTitleTxtView = (TextView) findViewById(R.id.choose_enterprise_txt);
        mIDInputTxt = (EditText) findViewById(R.id.modify_enterprise_name_txt);
        mModifyCfm = (Button) findViewById(R.id.modify_enterprise_name_cfm_btn);
        mChooseAgainBtn = (Button) findViewById(R.id.choose_again_btn);
        mEnterpriseInfoView = findViewById(R.id.enterprise_info_layut);
        mEnterpriseLogo = (ImageView) findViewById(R.id.enterprise_logo);
        mEnterpriseName = (TextView) findViewById(R.id.enterprise_name_txt);
        mChangeEnterpriseIDTxt = (TextView) findViewById(R.id.change_enterprise_ip);

        mTitleTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                ChooseEnterpriseActivity.this.setResult(Activity.RESULT_CANCELED, intent);
                ChooseEnterpriseActivity.this.finish();
            }
        });
        int appType = AppConfigManager.getAppType();

        // Type 2 gets enterprise wording and type 3 government wording; any other value keeps the
        // layout's default texts.
        if (appType == 2) {
            mTitleTxtView.setText(getString(R.string.choose_enterprise));
            mIDInputTxt.setHint(getString(R.string.choose_your_enterprise));
            mChooseAgainBtn.setText(getString(R.string.repeat_choose_enterprise));
        } else if (appType == 3) {
            mIDInputTxt.setHint(getString(R.string.choose_your_gov));
            mTitleTxtView.setText(getString(R.string.choose_gov));
            mChooseAgainBtn.setText(getString(R.string.repeat_choose_gov));
        }

        mModifyCfm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button label decides the action: a "choose this" label, set by
                // displayEnterpriseView, confirms the choice, and any other label starts a query.
                String content = mModifyCfm.getText().toString();
                if (getString(R.string.choose_this_enterprise).equals(content) ||
                        getString(R.string.choose_this_gov).equals(content)) {
                    mPresenter.chooseEnterprise();
                    /** 切换到新的企业前清空数据 */
                    DataBaseHelper.getDataBaseHelper().destroy();
                    SessionManager.getInstance().destroy();
                    AppConfigManager.getInstance().getServer().setEffective(false);
                    XmppConnectionManager.getInstance().resetConnection();
                    finish();
                } else {
                    String id = mIDInputTxt.getText().toString();
                    // The id is trimmed before it is checked and sent, e.g. "  abc " sends "abc",
                    // while "   " sends nothing and no query starts.
                    if (!StringUtil.isEmptyString(id) && id.trim().length() > 0) {
                        EventBusUtils.sendEvent(new StartQueryEnterpriseEvent(id.trim()));
                    }
                }
            }
        });

        /** 长按进入输入IP地址界面 */
        mChangeEnterpriseIDTxt.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                Intent intent = new Intent(ChooseEnterpriseActivity.this, InputContentActivity.class);
                intent.putExtra("purpose", "input_enterprise_ip");
                startActivity(intent);
                // Returning false leaves the long click unconsumed.
                return false;
            }
        });

        mChooseAgainBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The presenter decides how to return to input mode, for example through
                // hideEnterpriseView.
                mPresenter.chooseEnterpriseAgain();
            }
        });
    }

    @Override
    public void queryEnterpriseSuccess(EnterpriseInfo info) {
        // The progress dialog shown for the query is closed before the result is displayed.
        dismissQueryDialog();
        displayEnterpriseView(info);
    }

    @Override
    public void queryEnterpriseFail(String des) {
        dismissQueryDialog();
        // The screen goes back to the input state and the label becomes "ensure", so the next
        // click queries again; unlike hideEnterpriseView, this leaves mChooseAgainBtn's visibility
        // as it was.
        mEnterpriseInfoView.setVisibility(View.GONE);
        mIDInputTxt.setVisibility(View.VISIBLE);
        mIDInputTxt.setText(null);
        mModifyCfm.setText(getString(R.string.ensure));
    }

    @Override
    public void showQueryDialog() {
        // The dialog is created once and reused on later queries, with its message reset each
        // time.
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
        }
        mProgressDialog.setMessage(getString(R.string.querying_pls_wait));
        mProgressDialog.show();
    }

    @Override
    public void dismissQueryDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    @Override
    public void displayEnterpriseView(EnterpriseInfo info) {
        mEnterpriseInfoView.setVisibility(View.VISIBLE);
        // Glide loads the logo with the application context, keeps the transformed result in its
        // disk cache and allows its memory cache.
        Glide.with(ApplicationContext.get()).
                load(info.enterpriseLogoUrl).
                diskCacheStrategy(DiskCacheStrategy.RESULT).
                skipMemoryCache(false).
                into(mEnterpriseLogo);
        mEnterpriseName.setText(info.enterpriseName);
        int appType = AppConfigManager.getAppType();
        // If the app type is neither 2 nor 3, the label is not switched, so a click on the confirm
        // button starts a new query instead of confirming.
        if (appType == 2) {
            mModifyCfm.setText(getString(R.string.choose_this_enterprise));
        } else if (appType == 3) {
            mModifyCfm.setText(getString(R.string.choose_this_gov));
        }
        mChooseAgainBtn.setVisibility(View.VISIBLE);
        // The input field is hidden while a result is shown; hideEnterpriseView and
        // queryEnterpriseFail make it visible again.
        mIDInputTxt.setVisibility(View.GONE);

        closeInput();
    }

    @Override
    public void hideEnterpriseView() {
        // Undoes displayEnterpriseView: the input is cleared and shown again and the label returns
        // to "ensure", so the next click queries.
        mEnterpriseInfoView.setVisibility(View.GONE);
        mIDInputTxt.setText(null);
        mIDInputTxt.setVisibility(View.VISIBLE);
        mModifyCfm.setText(getString(R.string.ensure));
        mChooseAgainBtn.setVisibility(View.GONE);
    }

    /**
     * 查询企业标识，在独立线程中执行
     *
     * @param event 查询企业标识事件
     */
    public void onEventAsync(StartQueryEnterpriseEvent event) {
        // EventBus calls onEventAsync on a separate thread, not the main thread, so the
        // presenter's query runs off the UI thread with the trimmed id from the click handler.
        mPresenter.queryEnterprise(event.id);
    }

    private BroadcastReceiver receiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only AKEY_STATUS_UPDATE is registered in onResume; the check guards against any
            // other action.
            if (Constant.AKEY_STATUS_UPDATE.equals(action)) {
                mPresenter.refreshViewBySecurityMode();
            }
        }
    };
}
