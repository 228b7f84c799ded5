/*
 * Drives the SDK's entry splash screen, which picks a login route and ends by finishing with a
 * callback. One second after creation it warns if the configured app key equals the sample value,
 * then checks the stored account count. With stored accounts it starts an auto-login: a dialog
 * lets the user switch away during a 3-second delay, and then the token is checked. With none, it
 * looks up an account by an old stored token or the device uid; failing that, a background call
 * decides between the registration screen and visitor registration. Results come back on the main
 * thread through mHandler, mLoginHandler or apiCallback, and the login routes converge on
 * triggerFinishOK.
 */
package com.nearme.gamecenter.open.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.nearme.gamecenter.open.api.ApiCallback;
import com.nearme.gamecenter.open.api.GameCenterSettings;
import com.nearme.gamecenter.open.core.framework.AccountManager;
import com.nearme.gamecenter.open.core.framework.AccountManager.AccountInfo;
import com.nearme.gamecenter.open.core.framework.GCInternal;
import com.nearme.gamecenter.open.core.framework.business.ReLoginBusiness;
import com.nearme.gamecenter.open.core.framework.business.VisitorAutoLoginBusiness;
import com.nearme.gamecenter.open.core.util.AnalyticUtil;
import com.nearme.gamecenter.open.core.util.GetResource;
import com.nearme.gamecenter.open.core.util.Util;
import com.nearme.gamecenter.open.core.view.AutoLoginDialog;
import com.nearme.gamecenter.open.core.view.AutoLoginDialog.SwitchCB;
import com.nearme.gamecenter.open.core.view.MyAlertDialog;
import com.nearme.oauth.log.NearMeException;
import com.nearme.oauth.model.AccountParams;
import com.nearme.oauth.open.AccountAgent;
import com.nearme.oauth.provider.URLProvider;

import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * sdk入口
 */
@SuppressLint({"HandlerLeak", "DefaultLocale"})
public class LogoActivity extends LogOrRegBaseActivity {
    public final static String T_NEED_ALWAYS_SHOW_ACCOUNT_DIA = "need_always_show_account_dia";

    // Message codes switched on by mHandler; a TRY_GET_ACCOUNT_BY_USER_CENTER message is read for
    // a boolean "result_tag" in its data bundle.
    public static final int SHOW_WARNING_TEST_APPKEY = 0;
    public static final int DO_LOGIN = 1;
    public static final int VISTOR_REGISTER = 2;
    public static final int TRY_GET_ACCOUNT_BY_USER_CENTER = 3;


    // Set by showAutoLoginDialog and reset to null by dismissAutoLoginDialog, so a second dismiss
    // call does nothing.
    private AutoLoginDialog autoDialog;
    // Created anew by each doLogin on the main looper; it both runs the delayed token check and
    // receives its reply, so removing callbacks from it cancels a pending check.
    private Handler mLoginHandler;


    // These four views are looked up each time showDialog opens a dialog, so the text setters must
    // only run after showDialog.
    private TextView mAlertLeftBtn;
    private TextView mAlertRightBtn;
    private TextView mAlertTitle;
    private TextView mAlertContent;
    // Kept so the switch callback and onDestroy can remove the pending 3-second token check from
    // mLoginHandler.
    private Runnable delayLoginRunnable;

    // Built with the no-argument Handler constructor during activity construction, so it is bound
    // to the main thread; the executor task in checkNeedRegVisitor posts to it to get back to the
    // UI thread.
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SHOW_WARNING_TEST_APPKEY:
                    warningTestAppKey();
                    break;


                case VISTOR_REGISTER:
                    visitorReg();
                    break;
                case TRY_GET_ACCOUNT_BY_USER_CENTER:
                    // A missing bundle or a false "result_tag" both mean the lookup by old token
                    // or device uid found nothing, so the flow falls through to the
                    // register-or-visitor decision.
                    if (msg.getData() == null || !msg.getData().getBoolean("result_tag", false)) {
                        checkNeedRegVisitor(null);
                    } else {
                        // Same trace sequence as startGetAccount when accounts exist: append step
                        // 2, report the event, then clear the trace.
                        AnalyticUtil.REGISTER_STEP = AnalyticUtil.REGISTER_STEP + "-" + "2";
                        AnalyticUtil.onEvent(mContext, "GC_SDK_REGISTER_TEST", AnalyticUtil.REGISTER_STEP);
                        AnalyticUtil.REGISTER_STEP = "";
                        triggerFinishOK();
                    }
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before setContentView so the splash layout is laid out fullscreen from the start.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (GameCenterSettings.isOritationPort) {
            setContentView(GetResource.getLayoutResource("nmgc_logo_all"));
        } else {
            setContentView(GetResource.getLayoutResource("nmgc_logo_all_land"));
        }
        show();
    }

    private void show() {
        // The 1000 ms delay runs before warningTestAppKey, so the account flow starts at least one
        // second after onCreate.
        mHandler.sendEmptyMessageDelayed(SHOW_WARNING_TEST_APPKEY, 1000);
    }

    private void warningTestAppKey() {
        // With the sample key, the account flow only continues from the dialog's dismiss listener;
        // any other key starts it right away.
        if (GCInternal.getInstance().getmGameCenterSettings().app_key.equals("YOUR_TEST_APP_KEY")) {
            Dialog dialog = new AlertDialog.Builder(this)
                    .setTitle(getString(GetResource.getStringResource("keke_warning")))
                    .setMessage(getString(GetResource.getStringResource("keke_warning_content")))
                    .setNegativeButton(getString(GetResource.getStringResource("nmgc_global_queding")),
                            null)
                    .create();
            try {
                dialog.setOnDismissListener(new OnDismissListener() {


                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // The negative button has a null listener, so pressing it just dismisses
                        // the dialog, and that also reaches this callback.
                        startGetAccount();
                    }
                });
                dialog.show();
            } catch (Exception e) {

            }
        } else {
            startGetAccount();
        }

    }

    private void startGetAccount() {
        // The trace starts at "1", and later steps append to it, for example "1-2" when stored
        // accounts exist or "1-3" when the registration screen is opened.
        AnalyticUtil.REGISTER_STEP = "1";
        // A nonzero count goes to auto-login; zero goes to the lookup by old token or uid.
        int accountCount = GCInternal.getInstance().doGetAccountCount();
        if (accountCount != 0) {
            AnalyticUtil.REGISTER_STEP = AnalyticUtil.REGISTER_STEP + "-" + "2";
            AnalyticUtil.onEvent(mContext, "GC_SDK_REGISTER_TEST", AnalyticUtil.REGISTER_STEP);
            AnalyticUtil.REGISTER_STEP = "";
            autoLogin();
        } else {
            tryGetAccountByUC();
        }
    }

    private void autoLogin() {
        // Uses the last login user if it has isNeedRemPwd set; otherwise the first account in
        // getAllAccounts that has it. For example, a last user A without it and a list [A, B, C]
        // where B and C have it logs in B.
        AccountInfo user = mAccountManager.getLastLoginUser();
        boolean isLoginAutoAccount = user.isNeedRemPwd();
        if (!isLoginAutoAccount) {
            //如果最后一次登录的账号没有选中自动登录, 则获取所有账号然后测一遍是否还没有自动登录的
            List<AccountInfo> all = mAccountManager.getAllAccounts();
            boolean hasAutoLogin = false;
            for (AccountInfo accountInfo : all) {
                isLoginAutoAccount = accountInfo.isNeedRemPwd();
                if (isLoginAutoAccount) {
                    hasAutoLogin = true;
                    user = accountInfo;
                    doLogin(user);
                    break;
                }
            }
            //如果没有账号没有自动登录的, 才去显示账号选择框
            if (!hasAutoLogin) {
                showAccountChoiceDia();
            }
            return;
        }
        doLogin(user);
    }

    private void doLogin(final AccountInfo user) {

        // A what of 0 shows the reply's checkTokenMsg plus a choose-account hint and opens the
        // account choice dialog; a what of 1 makes the user current and finishes. Any other value
        // is ignored.
        mLoginHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                final int type = msg.what;
                final Bundle data = msg.getData();
                switch (type) {
                    case 0:
                        Toast.makeText(LogoActivity.this,
                                data.getString("checkTokenMsg") + ","
                                        + LogoActivity.this.getResources().getString(GetResource.getStringResource("choice_account")), Toast.LENGTH_LONG)
                                .show();
                        showAccountChoiceDia();
                        break;
                    case 1:
                        mAccountManager.setCurrentLoginAccount(user, true);
                        triggerFinishOK();
                        break;
                    default:
                        break;
                }
            }
        };

        // The dialog is shown before the delay is scheduled, so during those 3 seconds its switch
        // callback can cancel the check.
        showAutoLoginDialog(user);
        runDelay(user);

    }

    private void runDelay(final AccountInfo user) {
        delayLoginRunnable = new Runnable() {
            public void run() {
                // Dismissal comes before the token check; dismissAutoLoginDialog does nothing once
                // the activity is finishing.
                dismissAutoLoginDialog();
                mAccountManager.checkToken(user, mLoginHandler);
            }
        };
        // Posted on mLoginHandler, so the runnable runs on the main thread after 3000 ms and can
        // be cancelled with removeCallbacks.
        mLoginHandler.postDelayed(delayLoginRunnable, 3000);
    }


    /**
     * 尝试从ucsdk获取account
     */
    private void tryGetAccountByUC() {
        // Prefers the token an older version stored; only when that is null is the device uid
        // used, and isUid tells the lookup which kind of value it got.
        String tokenOrUid = mAccountManager.getOldLoginPre();
        boolean isUid = false;
        if (tokenOrUid == null) {
            isUid = true;
            tokenOrUid = Util.getUid(mContext);
        }
        // When both the old token and the uid are null, no lookup is made and the flow goes
        // straight to the registration decision.
        if (tokenOrUid != null) {
            mAccountManager.getLoginFromUCOrOther(mHandler, tokenOrUid, isUid);
        } else {
            checkNeedRegVisitor(null);
        }
    }

    /**
     * 所有可能获取account的途径都失败或者无account，也就是最后需要visitor的前一刻，但是这个需要判断下用户是否有账号正在注册
     */
    private void checkNeedRegVisitor(String nickname) {

        // The sdkSwitchFlag request runs on the GCInternal executor, off the main thread; its
        // outcome either starts an activity or posts VISTOR_REGISTER back to mHandler.
        Runnable r = new Runnable() {

            public void run() {
                try {
                    AccountParams accountParams = new AccountParams();
                    String res = AccountAgent.getInstance().sdkSwitchFlag(mContext, getAccessToken(), accountParams);
                    // Only the string "true", in any case, opens RegistActivity with the same
                    // api_id and finishes this screen; any other reply, or a NearMeException,
                    // leads to visitor registration.
                    if (res.equalsIgnoreCase("true")) {
                        Intent it = new Intent(mContext, RegistActivity.class);
                        it.putExtra("api_id", mApiId);
                        startActivity(it);
                        AnalyticUtil.REGISTER_STEP = AnalyticUtil.REGISTER_STEP + "-" + "3";
                        finish();
                    } else {
                        mHandler.sendEmptyMessage(VISTOR_REGISTER);
                    }
                } catch (NearMeException e) {
                    e.printStackTrace();
                    mHandler.sendEmptyMessage(VISTOR_REGISTER);
                }

            }
        };
        mGCInternal.getExecutorService().execute(r);
    }

    /**
     * 游客注册
     */
    private void visitorReg() {
        // If the IMEI check fails, a toast is shown, LoginActivity is opened with the same api_id
        // and this screen finishes; otherwise visitor login reports through apiCallback.
        if (!checkImei()) {
            Util.makeToast(getString(GetResource.getStringResource("nmgc_global_invalid_imei")), mContext);
            Intent it = new Intent(this, LoginActivity.class);
            it.putExtra("api_id", mApiId);
            startActivity(it);
            finish();
            return;
        }

        VisitorAutoLoginBusiness vAutoLoginBusiness = new VisitorAutoLoginBusiness(apiCallback, mApiManager, this,
                mApiId);
        vAutoLoginBusiness.executeSelf();
    }

    /**
     * 确认登录之后，触发finish给上层
     */
    private void triggerFinishOK() {
        // Only runs the dialogs when the daily gate allows it. A status equal to "VISITOR",
        // ignoring case, gets the complete-info dialog; a status that merely contains VISITOR gets
        // the bind dialog. In both, the right button finishes and calls back OK, and the left one
        // finishes and opens the matching web page.
        if (checkNeedForceBindDialog()) {
            if (mAccountManager.getCurrentLoginAccount().getStatus().equalsIgnoreCase("VISITOR")) {
                showForceCompleteDialog(new LeftRightListener() {
                    @Override
                    public void onRightClick() {
                        finish();
                        callbackOk();
                    }

                    @Override
                    public void onLeftClick() {
                        finish();
                        goCompleteWeb(LogoActivity.this);
                    }
                });
            } else {
                showForceBindDialog(new LeftRightListener() {
                    @Override
                    public void onRightClick() {
                        finish();
                        callbackOk();
                    }

                    @Override
                    public void onLeftClick() {
                        finish();
                        goBindChoiceWeb(LogoActivity.this);
                    }
                });
            }
        } else {
            finish();
            callbackOk();
        }
    }

    /**
     * 检查是否需要强制弹出绑定框
     */
    @SuppressLint("DefaultLocale")
    private boolean checkNeedForceBindDialog() {
        // Requires a logged-in account whose upper-cased status contains VISITOR and an open daily
        // gate. The timestamp is saved when the dialog is allowed, so it appears at most once per
        // calendar day.
        if (mAccountManager.isLogin()
                && mAccountManager.getCurrentLoginAccount().getStatus().toUpperCase().contains("VISITOR")) {
            if (!checkDailyShowBind()) {
                return false;
            }
            saveDailyShowBind();
            return true;
        }
        return false;
    }

    private boolean checkDailyShowBind() {
        SharedPreferences sp = mGCInternal.getSharedPreferences();
        // A stored 0 means no timestamp was saved yet: today is recorded and false is returned, so
        // the very first visitor login gets no prompt.
        long last = sp.getLong("pre.need_show_bind_daily", 0);
        if (last == 0)// 说明是第一次请求
        {
            saveDailyShowBind();
            return false;
        }
        Date lastShow = new Date(last);
        Date now = new Date();
        // Compares year, month and day in the default time zone, so the gate works by calendar
        // date and not by 24 hours. For example, a prompt at 23:50 allows another at 00:10 the
        // next day, but a record made at 10:00 blocks one at 18:00 the same day.
        if (lastShow.getYear() == now.getYear() && lastShow.getMonth() == now.getMonth()
                && lastShow.getDate() == now.getDate()) {
            return false;
        }
        return true;
    }

    private void saveDailyShowBind() {
        SharedPreferences sp = mGCInternal.getSharedPreferences();
        Editor editor = sp.edit();
        long now = System.currentTimeMillis();
        editor.putLong("pre.need_show_bind_daily", now);
        // commit writes synchronously, so the timestamp is stored before the dialog is shown.
        editor.commit();
    }

    /**
     * 登录失败
     */
    private void triggerFailure(int errType) {
        // errType is not used; failure just closes this screen.
        finish();
    }

    protected interface LeftRightListener {
        void onLeftClick();

        void onRightClick();
    }

    // Counts back presses: the first two only show toasts, and the third leaves.
    private AtomicInteger mBackPressCount = new AtomicInteger(0);

    @Override
    public void onBackPressed() {
        if (mBackPressCount.get() == 0) {
            Util.makeToast(getString(GetResource.getStringResource("keke_wait_tips")), this);
            mBackPressCount.incrementAndGet();
        } else if (mBackPressCount.get() == 1) {
            Util.makeToast(getString(GetResource.getStringResource("keke_net_error_tips")), this);
            mBackPressCount.incrementAndGet();
        } else {
            // The third press lets the activity close and reports failure code 1008, with the text
            // Util.getStringByCode gives for it, to mApiManager for this api_id.
            super.onBackPressed();
            int code = 1008;
            mApiManager.triggerFailure(mApiId, Util.getStringByCode(code), code);
        }
    }

    // Shared by visitor registration and the account choice flow, so both end in triggerFinishOK
    // or triggerFailure.
    private final ApiCallback apiCallback = new ApiCallback() {
        @Override
        public void onSuccess(String msg, int code) {
            triggerFinishOK();
        }

        @Override
        public void onFailure(String msg, int code) {
            triggerFailure(code);
        }
    };

    private void showAccountChoiceDia() {
        // The account chooser is titled choice_account, and its result returns through
        // apiCallback.
        ReLoginBusiness apiBusiness = new ReLoginBusiness(apiCallback, mApiManager, this);
        apiBusiness.setActivity(this);
        apiBusiness.setTitleRes(GetResource.getStringResource("choice_account"));
        apiBusiness.executeSelf();
    }

    private void goBindChoiceWeb(Activity activity) {
        Intent it = new Intent(activity, WebViewBarActivity.class);
        // Both web routes open WebViewBarActivity with type 3 and the current api_id; they differ
        // only in the URL passed.
        it.putExtra("type", 3);
        it.putExtra("url", URLProvider.GC_WEB_BINDCHOICE);
        it.putExtra("api_id", mApiId);
        activity.startActivity(it);
    }

    private void goCompleteWeb(Activity activity) {
        Intent it = new Intent(activity, WebViewBarActivity.class);
        it.putExtra("type", 3);
        it.putExtra("url", URLProvider.GC_WEB_COMPETE_INFO);
        it.putExtra("api_id", mApiId);
        activity.startActivity(it);
    }

    /**
     * 弹出自动登录的dialog
     */
    private void showAutoLoginDialog(AccountInfo user) {
        // Skips the dialog when the activity is already finishing, for example after a quick third
        // back press.
        if (isFinishing()) {
            return;
        }
        autoDialog = new AutoLoginDialog(this, 0, user);
        autoDialog.setSwitchCB(mSwitchCB);
        autoDialog.show();
    }

    /**
     * 消除正在自动登录的dialog
     */
    private void dismissAutoLoginDialog() {
        if (isFinishing()) {
            return;
        }
        if (autoDialog != null) {
            autoDialog.dismiss();
            autoDialog = null;
        }
    }

    /**
     * 强制绑定弹框
     */
    private void showForceBindDialog(LeftRightListener listener) {
        if (isFinishing()) {
            return;
        }
        // showDialog must come first, because it fills the view fields that setBindDialogText
        // writes to.
        showDialog(listener);
        setBindDialogText();
    }

    /**
     * 强制资料完善弹框
     */
    private void showForceCompleteDialog(LeftRightListener listener) {
        if (isFinishing()) {
            return;
        }
        showDialog(listener);
        setImprovementDialgText();
    }

    private void showDialog(final LeftRightListener listener) {
        final MyAlertDialog ad = new MyAlertDialog(this, getString(GetResource
                .getStringResource("nmgc_bind_dialog_title")), MyAlertDialog.TYPE_TWO);
        // Not cancelable, so the dialog closes only through a button; each button dismisses it
        // before calling the listener.
        ad.setCancelable(false);
        ad.show();
        mAlertContent = (TextView) ad.findViewById(GetResource.getIdResource("nmgc_dialog_content"));
        // The field named left holds the view with the confirm id, and the field named right holds
        // the view with the cancel id.
        mAlertLeftBtn = (TextView) ad.findViewById(GetResource.getIdResource("nmgc_dialog_btn_confirm"));
        mAlertRightBtn = (TextView) ad.findViewById(GetResource.getIdResource("nmgc_dialog_btn_cancel"));
        mAlertTitle = (TextView) ad.findViewById(GetResource.getIdResource("nmgc_dialog_title"));
        mAlertLeftBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ad.dismiss();
                listener.onLeftClick();
            }
        });
        mAlertRightBtn.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                ad.dismiss();
                listener.onRightClick();
            }
        });
    }

    /**
     * 设置强制移动资料完善框的文字
     */
    private void setImprovementDialgText() {
        mAlertContent.setText(getString(GetResource.getStringResource("improvement_notify_content")));
        mAlertLeftBtn.setText(getString(GetResource.getStringResource("improvement_notify_title")));
        mAlertRightBtn.setText(getString(GetResource.getStringResource("fragment_btn_later")));
        mAlertTitle.setText(getString(GetResource.getStringResource("improvement_notify_title")));
    }

    /**
     * 设置强制移动绑定弹框的文字
     */
    private void setBindDialogText() {
        mAlertContent.setText(getString(GetResource.getStringResource("nmgc_bind_dialog_hint")));
        mAlertLeftBtn.setText(getString(GetResource.getStringResource("nmgc_bind_dialog_title")));
        mAlertRightBtn.setText(getString(GetResource.getStringResource("nmgc_global_cancel")));
        mAlertTitle.setText(getString(GetResource.getStringResource("nmgc_bind_dialog_title")));
    }

    private SwitchCB mSwitchCB = new SwitchCB() {

        @Override
        public void onSwich() {
            //用户取消自动登录，直接转向账号选择
            showAccountChoiceDia();
            if (mLoginHandler != null) {
                mLoginHandler.removeCallbacks(delayLoginRunnable);
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes a still-pending token check so it can't run after the activity is destroyed.
        if (mLoginHandler != null) {
            mLoginHandler.removeCallbacks(delayLoginRunnable);
        }
    }

}
