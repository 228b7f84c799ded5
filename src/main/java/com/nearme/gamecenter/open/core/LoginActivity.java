/*
 * Login screen with four actions behind one click listener: account/password login, new-account
 * registration routed by SIM support, visitor login, and a password-recovery web page. Each
 * network action shows the base class's loading dialog, runs a Runnable on mGCInternal's executor,
 * and reports back through a Handler from MessageUtil.getCommonHandler. The onSuccess/onFailure
 * callbacks on that Handler dismiss the dialog and then navigate, finish or show a toast. A
 * successful login stores the account through mAccountManager, reports code 1001 via
 * mApiManager.triggerSuccess and finishes the screen; backing out reports 1008 as a failure.
 * Intent extras can prefill the account field and choose a hint message.
 */
package com.nearme.gamecenter.open.core;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.nearme.gamecenter.open.core.framework.AccountManager;
import com.nearme.gamecenter.open.core.util.AnalyticUtil;
import com.nearme.gamecenter.open.core.util.GetResource;
import com.nearme.gamecenter.open.core.util.InternalUtils;
import com.nearme.gamecenter.open.core.util.MessageUtil;
import com.nearme.gamecenter.open.core.util.NetUtil;
import com.nearme.gamecenter.open.core.util.Util;
import com.nearme.gamecenter.open.core.view.InputBar;
import com.nearme.oauth.log.LogUtil;
import com.nearme.oauth.log.NearMeException;
import com.nearme.oauth.model.AccessToken;
import com.nearme.oauth.model.AccountParams;
import com.nearme.oauth.open.AccountAgent;
import com.nearme.oauth.provider.URLProvider;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends LogOrRegBaseActivity {

    /**
     * EXTRA_CODE selects the hint text in showHintByExtraCode, and EXTRA_ACCOUNT prefills the
     * account field.
     */
    public static final String EXTRA_CODE = "extra_code";
    public static final String EXTRA_ACCOUNT = "extra_account";
    public static final String EXTRA_PHONE_NUMBER = "extra_phone_number";
    public static final String EXTRA_EMAIL = "extra_email";

    // 账号输入框
    private InputBar mAccountEditText;
    // 密码输入框
    private InputBar mPasswordEditText;

    // 自动登录checkbox
    private CheckBox mAutoLogin;

    /**
     * Reason code from the launching intent. It is 0 when the extra is absent, and 0 falls to the
     * default case, which hides the hint.
     */
    private int mExtraCode;
    private String mUserName;

    //sim卡支持情况
    private boolean supportSim1 = false;
    private boolean supportSim2 = false;


    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initData and setUpViews, because setUpViews looks up every
        // view by id in it.
        setContentView(GetResource.getLayoutResource("activity_acount_login"));
        // initData must run before setUpViews, which reads mExtraCode and mUserName to choose the
        // hint and fill in the account.
        initData();
        setUpViews();

        // setFinishOnTouchOutside exists only from API 11, hence the guard. Setting it to false
        // stops a touch outside the window from finishing the screen without going through
        // onBackPressed and its failure report.
        if (Build.VERSION.SDK_INT >= 11) {
            this.setFinishOnTouchOutside(false);
        }
    }

    private void setUpViews() {
        showHintByExtraCode();

        mAccountEditText = (InputBar) findViewById(GetResource
                .getIdResource("account_input_area"));
        mPasswordEditText = (InputBar) findViewById(GetResource
                .getIdResource("password_input_area"));
        // 传入账号时自动填充，并将焦点移到密码框
        if (!TextUtils.isEmpty(mUserName)) {
            // Any existing text is cleared before the passed account name is appended. Focus then
            // moves to the password field so the user only has to type the password.
            mAccountEditText.mInputArea.setText("");
            mAccountEditText.mInputArea.append(mUserName);
            mPasswordEditText.mInputArea.requestFocus();
        }
        // All four buttons share OCL, which tells them apart by view id.
        findViewById(GetResource.getIdResource("account_login"))
                .setOnClickListener(OCL);
        findViewById(GetResource.getIdResource("regist_new_account"))
                .setOnClickListener(OCL);
        findViewById(GetResource.getIdResource("regist_visitor"))
                .setOnClickListener(OCL);
        findViewById(GetResource.getIdResource("forget_password"))
                .setOnClickListener(OCL);
        mAutoLogin = (CheckBox) findViewById(GetResource
                .getIdResource("keke_auto_login"));
    }

    private void initData() {
        Intent intent = getIntent();
        if (null != intent) {
            mExtraCode = intent.getIntExtra(EXTRA_CODE, 0);
            mUserName = intent.getStringExtra(EXTRA_ACCOUNT);
        }
    }

    private void showHintByExtraCode() {
        TextView pwdChangedHint = (TextView) findViewById(GetResource
                .getIdResource("account_pwd_has_changed_hint"));
        // The hint is made visible first and hidden only by the default branch. Any code without
        // its own case therefore hides it, including the 0 used when no code was passed.
        pwdChangedHint.setVisibility(View.VISIBLE);
        switch (mExtraCode) {
            // Codes 1, 10003 and 10004 all show the same abnormal-account message.
            case 1:
                pwdChangedHint.setText(GetResource
                        .getStringResource("nmgc_account_abnormal"));
                break;
            case 10000:// 30天未登录
                pwdChangedHint.setText(GetResource
                        .getStringResource("nmgc_thirty_days_not_login"));
                break;
            case 10001:// 密码已修改
                pwdChangedHint.setText(GetResource
                        .getStringResource("nmgc_password_has_changed"));
                break;
            case 10002:// 多设备登录
                pwdChangedHint.setText(GetResource
                        .getStringResource("nmgc_login_on_different_devices"));
                break;
            case 10003:
                pwdChangedHint.setText(GetResource
                        .getStringResource("nmgc_account_abnormal"));
                break;
            case 10004:
                pwdChangedHint.setText(GetResource
                        .getStringResource("nmgc_account_abnormal"));
                break;
            default:
                pwdChangedHint.setVisibility(View.GONE);
                break;
        }
    }

    private View.OnClickListener OCL = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The ids are resolved by name at click time, so they are not compile-time constants
            // and cannot be switch labels; an if-chain compares them instead.
            if (v.getId() == GetResource.getIdResource("account_login")) {
                // 客户端登录
                doXauth();
            } else if (v.getId() == GetResource
                    .getIdResource("regist_new_account")) {// 注册
                // 启动注册
                registNewAccount();
            } else if (v.getId() == GetResource
                    .getIdResource("forget_password")) {// 忘记密码
                // 找回密码
                goForgetPWDWeb();
            } else if (v.getId() == GetResource
                    .getIdResource("regist_visitor")) {// 试玩
                // Visitor login checks the device id and the network before any dialog or request
                // is started.
                tryVisitorReg();
            }

        }

    };

    /**
     * 注册新账号，先判断本机SIM卡支持情况
     */
    private void registNewAccount() {
        // Registration always goes through the SIM check first. PhoneRegActivity is reached only
        // from that check's callbacks.
        dispatchSIMSupportEvent();
    }

    /**
     * 判断本机支持的sim信息
     */
    private void dispatchSIMSupportEvent() {
        // The handler's callbacks are where the loading dialog started below gets dismissed.
        // supportInd 1, 2 and 4 all pass only sim1NumAddr: the accepted number is stored under
        // sim1NumAddr, even for card 2.
        final Handler handle = MessageUtil
                .getCommonHandler(new MessageUtil.CommonHDCallback() {

                    @Override
                    public void onSuccess(Bundle data) {
                        // Every branch below also leaves this screen, either by starting
                        // FastRegActivity and finishing or through goToPhoneReg.
                        dismissLoading();
                        /**
                         * supportInd: 1 只支持卡1，2 只支持卡2，3 卡1和卡2都支持，
                         * 4 单卡设备支持，5 其他
                         */
                        int supportInd = data.getInt("supportInd");
                        //只有一张卡可用，跳转到快速注册页面
                        if (supportInd == 1 || supportInd == 2 || supportInd == 4) {
                            Intent it = new Intent();
                            it.setClass(mContext, FastRegActivity.class);
                            it.putExtra("supportSIM", supportInd);
                            it.putExtra("sim1NumAddr", data.getString("sim1NumAddr"));
                            // mApiId, the id this screen passes to mApiManager, is forwarded as
                            // api_id to the registration screen.
                            it.putExtra("api_id", mApiId);
                            startActivity(it);
                            finish();
                        } else if (supportInd == 3) {
                            Intent it = new Intent();
                            it.setClass(mContext, FastRegActivity.class);
                            it.putExtra("supportSIM", supportInd);
                            it.putExtra("sim1NumAddr", data.getString("sim1NumAddr"));
                            it.putExtra("sim2NumAddr", data.getString("sim2NumAddr"));
                            it.putExtra("api_id", mApiId);
                            startActivity(it);
                            finish();
                        } else {
                            // supportInd 5, meaning no usable card, and any unexpected value fall
                            // back to phone-number registration.
                            goToPhoneReg();
                        }

                    }

                    @Override
                    public void onFailure(Bundle data) {
                        dismissLoading();
                        // A failed lookup, from a network error or a bad answer, also goes to
                        // phone registration rather than staying on this screen.
                        goToPhoneReg();
                    }
                });
        // The dialog is shown before the worker is submitted, so it is already up when a callback
        // dismisses it.
        showLoading(getString(GetResource.getStringResource("nmgc_loading")));
        Runnable r = new Runnable() {

            @Override
            public void run() {
                Bundle bundle = new Bundle();
                // Indicator 1 queries both cards in one request. 2 and 3 query only slot 0 or slot
                // 1, 6 queries the single subscriber id, and any other value goes straight to
                // supportInd 5.
                int imsiSupportIndicator = InternalUtils.initIsDoubleTelephone(mContext);
                if (imsiSupportIndicator == 1) {
                    // Both subscriber ids are joined with "@@" into one imsi parameter; for
                    // example, ids A and B become "A@@B". The answer for each card comes back in
                    // infoNo1 and infoNo2.
                    String imsi = InternalUtils.getSubscriberId(mContext, 0) + "@@" + InternalUtils.getSubscriberId(mContext, 1);
                    AccountParams accountParams = new AccountParams();
                    accountParams.add("imsi", imsi);
                    accountParams.add("gamePackage", mContext.getPackageName());
                    try {
                        String oneKeyCtrRlt = AccountAgent.getInstance().getOneKeyRegCtrInfo(mContext, getAccessToken(), accountParams);
                        try {
                            JSONObject jsonRlt = new JSONObject(oneKeyCtrRlt);
                            String sim1NumAddr = jsonRlt.getString("infoNo1");
                            String sim2NumAddr = jsonRlt.getString("infoNo2");
                            // A card counts as supported when its answer is anything other than
                            // "unmatch" or "close", ignoring case. That same answer is then passed
                            // on as the card's number address.
                            if (!sim1NumAddr.equalsIgnoreCase("unmatch") && !sim1NumAddr.equalsIgnoreCase("close")) {
                                supportSim1 = true;
                            }
                            if (!sim2NumAddr.equalsIgnoreCase("unmatch") && !sim2NumAddr.equalsIgnoreCase("close")) {
                                supportSim2 = true;
                            }
                            // There are four outcomes: both cards give 3 with both addresses, card
                            // 1 alone gives 1, card 2 alone gives 2, and neither gives 5. Each is
                            // sent as success, so onSuccess picks the next screen.
                            if (supportSim1 && supportSim2) {
                                bundle.putInt("supportInd", 3);
                                bundle.putString("sim1NumAddr", sim1NumAddr);
                                bundle.putString("sim2NumAddr", sim2NumAddr);
                                //都支持，跳转到页面选择卡
                                MessageUtil.sendOkToHandler(handle, bundle);
                            } else if (supportSim1 && !supportSim2) {
                                bundle.putInt("supportInd", 1);
                                bundle.putString("sim1NumAddr", sim1NumAddr);
                                //只支持卡1，跳转快速注册页面
                                MessageUtil.sendOkToHandler(handle, bundle);
                            } else if (!supportSim1 && supportSim2) {
                                bundle.putInt("supportInd", 2);
                                bundle.putString("sim1NumAddr", sim2NumAddr);
                                //只支持卡2，跳转快速注册页面
                                MessageUtil.sendOkToHandler(handle, bundle);
                            } else {
                                bundle.putInt("supportInd", 5);
                                MessageUtil.sendOkToHandler(handle, bundle);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // JSONObject.getString throws when a key is missing, so an incomplete
                            // or malformed answer is reported as failure with supportInd 5.
                            bundle.putInt("supportInd", 5);
                            MessageUtil.sendFailToHandler(handle, bundle);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Any other exception, including from the network call, is also sent to
                        // onFailure.
                        bundle.putInt("supportInd", 5);
                        MessageUtil.sendFailToHandler(handle, bundle);
                    }
                } else if (imsiSupportIndicator == 2) {
                    String imsi = InternalUtils.getSubscriberId(mContext, 0);
                    caseOneSIM(imsi, 1, bundle, handle);

                } else if (imsiSupportIndicator == 3) {
                    String imsi = InternalUtils.getSubscriberId(mContext, 1);
                    caseOneSIM(imsi, 2, bundle, handle);

                } else if (imsiSupportIndicator == 6) {
                    String imsi = InternalUtils.getSubscriberId(mContext);
                    caseOneSIM(imsi, 4, bundle, handle);
                } else {
                    bundle.putInt("supportInd", 5);
                    // Devices that give no recognised indicator are sent as success with 5, so
                    // onSuccess routes them to phone registration.
                    MessageUtil.sendOkToHandler(handle, bundle);
                }
            }
        };
        // The server call runs on the shared executor, off the UI thread; its result returns only
        // through handle.
        mGCInternal.getExecutorService().execute(r);
    }

    /**
     * This handles the single-SIM case. The chosen card's result is always read from infoNo1, and
     * which becomes supportInd, using the same 1, 2 or 4 codes as the dual-card path.
     */
    private void caseOneSIM(String imsi, int which, Bundle bundle, Handler handle) {
        // Same request as the dual-card path, but with a single subscriber id.
        AccountParams accountParams = new AccountParams();
        accountParams.add("imsi", imsi);
        accountParams.add("gamePackage", mContext.getPackageName());
        try {
            String oneKeyCtrRlt = AccountAgent.getInstance().getOneKeyRegCtrInfo(mContext, getAccessToken(), accountParams);
            try {
                JSONObject jsonRlt = new JSONObject(oneKeyCtrRlt);
                String sim1NumAddr = jsonRlt.getString("infoNo1");
                if (!sim1NumAddr.equalsIgnoreCase("unmatch") && !sim1NumAddr.equalsIgnoreCase("close")) {
                    bundle.putInt("supportInd", which);
                    bundle.putString("sim1NumAddr", sim1NumAddr);
                    //该卡支持，跳转快速注册页面
                    MessageUtil.sendOkToHandler(handle, bundle);
                } else {
                    bundle.putInt("supportInd", 5);
                    MessageUtil.sendOkToHandler(handle, bundle);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                bundle.putInt("supportInd", 5);
                MessageUtil.sendFailToHandler(handle, bundle);
            }

        } catch (NearMeException e) {
            // A failed request is reported as failure, which in onFailure leads to phone
            // registration.
            e.printStackTrace();
            bundle.putInt("supportInd", 5);
            MessageUtil.sendFailToHandler(handle, bundle);
        }
    }

    private void goToPhoneReg() {
        Intent it = new Intent();
        it.setClass(mContext, PhoneRegActivity.class);
        it.putExtra("api_id", mApiId);
        startActivity(it);
        // This screen is finished, so back from phone registration does not return to login.
        finish();
    }

    private void goForgetPWDWeb() {
        Intent it = new Intent(this, WebViewBarActivity.class);
        // Type 3 is passed along with the recovery URL. Unlike the registration paths, this screen
        // stays open, so back returns to login.
        it.putExtra("type", 3);
        it.putExtra("url", URLProvider.GC_WEB_FINDPWDCHOICE);
        startActivity(it);
    }

    private void doXauth() {
        final CharSequence nick = mAccountEditText.getInputText();
        final CharSequence pwd = mPasswordEditText.getInputText();

        // Both fields must be non-empty. None of the base class's format checks are applied here;
        // the server decides whether the credentials are valid.
        if (nick.length() == 0 || pwd.length() == 0) {
            Util.makeToast(
                    getString(GetResource
                            .getStringResource("nmgc_lg_empty_hint")),
                    mContext);
            return;
        }
        // The dialog is shown before the handler and worker are created; both callbacks dismiss
        // it.
        showLoading(getString(GetResource
                .getStringResource("nmgc_global_islogin")));

        final Handler h = MessageUtil
                .getCommonHandler(new MessageUtil.CommonHDCallback() {

                    @Override
                    public void onSuccess(Bundle data) {
                        dismissLoading();
                        // Success is reported with code 1001 and its text from
                        // Util.getStringByCode, then the screen closes.
                        mApiManager.triggerSuccess(mApiId, Util.getStringByCode(1001), 1001);
                        finish();
                    }

                    @Override
                    public void onFailure(Bundle data) {
                        dismissLoading();

                        String message = data.getString("message");
                        // When the failure carries no message, a generic retry text is shown
                        // instead.
                        if (TextUtils.isEmpty(message)) {
                            Util.makeToast(
                                    mContext.getString(GetResource
                                            .getStringResource("nmgc_global_loginretry")),
                                    mContext);
                        } else {
                            Util.makeToast(message, mContext);
                        }

                    }

                });
        Runnable th = new Runnable() {

            @Override
            public void run() {
                AccountManager.AccountInfo accountInfo;
                try {
                    // Two calls in order: trade the name and password for an access token, then
                    // fetch the user record with that token. Either call can throw
                    // NearMeException.
                    String accessToken = AccountAgent
                            .getInstance()
                            .getXauthAccessToken(mContext, nick.toString(), pwd.toString());

                    AccessToken at = new AccessToken(accessToken);
                    String userString = AccountAgent.getInstance()
                                    .getGCUserInfo(mContext, at);

                    try {
                        // Any failure while building or storing the account is rewrapped as
                        // NearMeException, so the single catch below turns it into a user message.
                        accountInfo = new AccountManager.AccountInfo(userString);
                        accountInfo.setShowAccountName(nick.toString());
                        accountInfo.setTokenKey(at.getToken());
                        accountInfo.setTokenSecret(at.getSecret());
                        // The checkbox state, read on the worker thread when the request finishes,
                        // decides whether the password is remembered.
                        accountInfo.setNeedRemPwd(mAutoLogin.isChecked());
                        // The account is saved before the success message is sent, so by the time
                        // onSuccess runs the current login is already set.
                        mAccountManager.setCurrentLoginAccount(accountInfo, true);
                        MessageUtil.sendOkToHandler(h);
                    } catch (Exception e) {
                        throw new NearMeException(e);
                    }

                } catch (NearMeException e) {
                    e.printStackTrace();
                    String message = "";
                    Bundle b = new Bundle();

                    // Code 1006 keeps the server's own message and adds its status code. Every
                    // other code is turned into a fixed text by Util.getStringByCode.
                    int code = Util.changeCauseToCode(e);

                    if (code == 1006) {
                        message = e.getMessage();
                        b.putString("statusCode", e.statusCode + "");
                    } else {
                        message = Util.getStringByCode(code);
                    }
                    b.putString("message", message);
                    MessageUtil.sendFailToHandler(h, b);
                }
            }
        };
        // The login request runs on the shared executor; the result reaches the UI only through h.
        mGCInternal.getExecutorService().execute(th);

    }


    @Override
    public void onBackPressed() {
        // The default back handling runs first, then the failure is reported with code 1008.
        super.onBackPressed();
        mApiManager.triggerFailure(mApiId, Util.getStringByCode(1008), 1008);
    }

    private void tryVisitorReg() {
        // Each check shows its own toast and returns before any dialog or request starts.
        if (!checkImei()) {
            Util.makeToast(
                    getString(GetResource
                            .getStringResource("nmgc_global_invalid_imei")),
                    mContext);
            return;
        }

        if (!NetUtil.isNetWorkOk(mContext)) {
            Util.makeToast(
                    getString(GetResource
                            .getStringResource("nmgc_global_networkerror")),
                    mContext);
            return;
        }

        final Handler visitorRegHandler = MessageUtil
                .getCommonHandler(new MessageUtil.CommonHDCallback() {

                    @Override
                    public void onSuccess(Bundle data) {
                        dismissLoading();
                        mApiManager.triggerSuccess(mApiId, Util.getStringByCode(1001), 1001);
                        finish();
                    }

                    @Override
                    public void onFailure(Bundle data) {
                        dismissLoading();

                        // user_status "visitor" is sent when the account is no longer in visitor
                        // status. Its name goes into the account field and focus moves to the
                        // password field, so the user can log in normally.
                        if ("visitor".equals(data.getString("user_status"))) {
                            Util.makeToast(
                                    getString(GetResource
                                            .getStringResource("visitor_is_locked")),
                                    mContext);
                            mAccountEditText.mInputArea.setText("");
                            mAccountEditText.mInputArea.append(data
                                    .getString("userName"));
                            mPasswordEditText.mInputArea.requestFocus();
                        } else {
                            // The exception path sends only visitorRegErr and no user_status, so
                            // it lands here with the generic error toast.
                            Util.makeToast(
                                    getString(GetResource
                                            .getStringResource("nmgc_onekey_lg_error")),
                                    mContext);
                        }

                    }

                });

        showLoading(getString(GetResource
                .getStringResource("nmgc_global_islogin")));

        // The visitor-login action is recorded under event code 1000100 before the request starts.
        AnalyticUtil.onUserAction(mContext, 1000100);

        Runnable r = new Runnable() {

            @Override
            public void run() {
                try {
                    LogUtil.i("NearMeOauth", "##开始游客登录");
                    String result = AccountAgent.getInstance().visitorReg(mContext);
                    AccessToken at = new AccessToken(result);
                    String gcUserInfo = AccountAgent.getInstance()
                                    .getGCUserInfo(mContext, at);

                    AccountManager.AccountInfo accountInfo = new AccountManager.AccountInfo(gcUserInfo);

                    // Only an account still in VISITOR status, ignoring case, is logged in, with
                    // password remembering always on. Any other status fails and returns the name
                    // to reuse.
                    if (accountInfo.getStatus().equalsIgnoreCase("VISITOR")) {
                        accountInfo.setTokenKey(at.getToken());
                        accountInfo.setTokenSecret(at.getSecret());
                        accountInfo.setNeedRemPwd(true);
                        mAccountManager.setCurrentLoginAccount(accountInfo, true);
                        MessageUtil.sendOkToHandler(visitorRegHandler);
                    } else {
                        Bundle b = new Bundle();
                        b.putString("user_status", "visitor");
                        // The username is used first, and the nickname only when the username is
                        // null.
                        b.putString("userName", accountInfo.getUsername() == null ? accountInfo
                                .getNickname() : accountInfo.getUsername());
                        MessageUtil.sendFailToHandler(visitorRegHandler, b);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    LogUtil.i("NearMeOauth", "##游客登录失败:" + e.getMessage());
                    Bundle b = new Bundle();
                    b.putString(
                            "visitorRegErr",
                            getResources().getString(
                                    GetResource
                                            .getStringResource("nmgc_onekey_lg_error")));
                    MessageUtil.sendFailToHandler(visitorRegHandler, b);
                }

            }
        };

        // The visitor request runs on the shared executor; visitorRegHandler carries the outcome
        // back to the UI.
        mGCInternal.getExecutorService().execute(r);
    }

}
