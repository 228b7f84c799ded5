/*
 * Registers a new account from a username and password typed into two fields. A click on the
 * submit view runs the username check, then the password check, and only when both pass hands the
 * raw strings to completeReg; the two clear icons just empty their fields. completeReg shows a
 * loading state and runs the network work on the executor from mGCInternal. The worker reports
 * back through a handler: on success it sets RESULT_OK and finishes, and on failure it picks a
 * toast from the error code.
 */
package com.nearme.gamecenter.open.core;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.nearme.gamecenter.open.R;
import com.nearme.gamecenter.open.core.framework.AccountManager;
import com.nearme.gamecenter.open.core.util.AnalyticUtil;
import com.nearme.gamecenter.open.core.util.MessageUtil;
import com.nearme.gamecenter.open.core.util.MyCoder;
import com.nearme.gamecenter.open.core.util.Util;
import com.nearme.oauth.log.NearMeException;
import com.nearme.oauth.model.AccessToken;
import com.nearme.oauth.model.AccountParams;
import com.nearme.oauth.open.AccountAgent;

/**
 * 用户名密码注册Activity
 * 
 */
public class RegPwdActivity extends BaseActivity {

    private EditText mLine1Input;
    private EditText mLine2Input;

    private ImageView mLine1X;
    private ImageView mLine2X;
    private TextView mNextButton;

    /** {@inheritDoc} */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.nmgc_reg_new_unpwd);
        setUpViews();
        // Logs an analytics event when the page opens; the same event key is used again, with a
        // different label, after a successful registration.
        AnalyticUtil.onEvent(this, "SDK_NEW_REG_CLICK",
                "\u7528\u6237\u540d\u5bc6\u7801\u6ce8\u518c\u9875\u9762\u6253\u5f00");
    }

    /**
     * 初始化View
     */
    private void setUpViews() {
        mLine1Input = (EditText) findViewById(R.id.nmgc_setting_complete_reg_line1_input);
        mLine2Input = (EditText) findViewById(R.id.nmgc_setting_complete_reg_line2_input);
        // 清空
        mLine1X = (ImageView) findViewById(R.id.nmgc_setting_complete_reg_line1_x);
        mLine2X = (ImageView) findViewById(R.id.nmgc_setting_complete_reg_line2_x);

        // One shared listener serves both clear icons and the submit button, telling them apart by
        // view id.
        mLine1X.setOnClickListener(OCL);
        mLine2X.setOnClickListener(OCL);
        mNextButton = (TextView) findViewById(R.id.nmgc_setting_complete_reg_button_login);
        mNextButton.setOnClickListener(OCL);
    }

    private View.OnClickListener OCL = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.nmgc_setting_complete_reg_button_login) { // 注册
                // Each check shows its own toast on failure, so returning here needs no further
                // message; the password is not checked at all when the username fails.
                if (!inputValidUserName(mLine1Input.getText())) {
                    return;
                }
                if (!isValidPwd(mLine2Input.getText())) {
                    return;
                }
                completeReg(mLine1Input.getText().toString(), mLine2Input
                        .getText().toString());
            } else if (v.getId() == R.id.nmgc_setting_complete_reg_line1_x) { // 清空
                mLine1Input.setText("");
            } else if (v.getId() == R.id.nmgc_setting_complete_reg_line2_x) {
                mLine2Input.setText("");
            }
        }
    };

    /**
     * 用户名密码注册
     */
    private void completeReg(final String name, final String pwd) {
        // The handler is built before the task is submitted so the worker has a target for both
        // outcomes; each of its callbacks clears the loading state first.
        Handler handler = MessageUtil
                .getCommonHandler(new MessageUtil.CommonHDCallback() {
                    @Override
                    public void onSuccess(Bundle data) {
                        AnalyticUtil.onEvent(mContext,
                                "SDK_NEW_REG_CLICK",
                                "\u7528\u6237\u540d\u5bc6\u7801\u6ce8\u518c\u6210\u529f");
                        dismissLoading();
                        setResult(Activity.RESULT_OK);
                        finish();
                    }

                    @Override
                    public void onFailure(Bundle data) {
                        dismissLoading();
                        if (data != null) {
                            int errorCode = data.getInt("errorCode");
                            // 3002 is the only code the worker forwards, and it selects the
                            // name-taken message; a bundle without the key reads as 0 and falls
                            // through to the network message.
                            if (errorCode == 3002) {
                                Util.makeToast(
                                        getString(R.string.nmgc_reg_unpwd_username_exist),
                                        mContext);
                            } else {
                                Util.makeToast(
                                        getString(R.string.nmgc_reg_unpwd_net_error),
                                        mContext);
                            }
                        } else {
                            Util.makeToast(
                                    getString(R.string.nmgc_reg_unpwd_net_error),
                                    mContext);
                        }
                    }
                });
        showLoading(getString(R.string.nmgc_reg_isreg));
        // Worker order matters: the password is encrypted together with the name, the certificate
        // is computed over the name followed by that encrypted password, and registration returns
        // token text. The token built from that text is then needed to fetch the user profile.
        Runnable r = new Runnable() {

            @Override
            public void run() {
                try {
                    // 加密密码
                    String pwdEnc = MyCoder.encryptPwd(name, pwd);
                    // 数字证书
                    String ciphertext = MyCoder
                            .encryptCertification(name + pwdEnc);
                    AccountParams params = new AccountParams();
                    params.add("x_auth_username", name);
                    params.add("x_auth_password", pwdEnc);
                    params.add("ciphertext", ciphertext);
                    String result = AccountAgent.getInstance().regByPwd(
                            mContext, getAccessToken(), params);
                    AccessToken at = new AccessToken(result);
                    String userString = AccountAgent.getInstance()
                            .getGCUserInfo(mContext, at);
                    try {
                        // The account is built from the profile string and given the new token's
                        // key and secret before it becomes the current login, so success is sent
                        // only after the account is stored.
                        AccountManager.AccountInfo accountInfo = new AccountManager.AccountInfo(
                                userString);
                        accountInfo.setTokenKey(at.getToken());
                        accountInfo.setTokenSecret(at.getSecret());
                        mAccountManager.setCurrentLoginAccount(
                                accountInfo, true, true);
                        MessageUtil.sendOkToHandler(handler);
                    } catch (Exception e) {
                        // Wrapping lets the outer catch treat profile-parsing and storage errors
                        // like any other failure and send them to the failure branch.
                        throw new NearMeException(e);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Bundle b = new Bundle();
                    if (e instanceof NearMeException) {
                        NearMeException exception = ((NearMeException) e);
                        // Only a status of 3002 is copied into the bundle; every other failure
                        // sends an empty bundle.
                        if (exception.statusCode == 3002) {
                            b.putInt("errorCode", exception.statusCode);
                        }
                    }
                    MessageUtil.sendFailToHandler(handler, b);
                }

            }
        };
        mGCInternal.getExecutorService().execute(r);
    }

    /**
     * 密码是否合法
     * 
     * @param psw
     *            输入的密码
     * @return true代表合法否则不合法
     */
    private boolean isValidPwd(CharSequence psw) {
        // Empty input and a password rejected by inputValidPassword both show the same combined
        // name-or-password message.
        if (TextUtils.isEmpty(psw)) {
            Util.makeToast(
                    this.getString(R.string.nmgc_complete_visitor_nameorpwd_error),
                    this);
            return false;
        }
        if (!inputValidPassword(psw.toString())) {
            Util.makeToast(
                    this.getString(R.string.nmgc_complete_visitor_nameorpwd_error),
                    this);
            return false;
        }
        return true;
    }

    /**
     * 验证用户名是否合法
     * 
     * @param name
     *            输入的用户名
     * @return true代表合法否则不合法
     */
    private boolean inputValidUserName(CharSequence name) {
        // Three checks run in order, each with its own early return: empty input, the String-form
        // inputValidUserName rule, then names made only of digits, which get a distinct message.
        // For example, "12345" that passes the first two checks still fails the third.
        if (TextUtils.isEmpty(name)) {
            Util.makeToast(
                    this.getString(R.string.nmgc_complete_visitor_nameorpwd_error),
                    this);
            return false;
        }
        if (!inputValidUserName(name.toString())) {
            Util.makeToast(
                    this.getString(R.string.nmgc_complete_visitor_nameorpwd_error),
                    this);
            return false;
        }
        if (Util.isAllNumber(name.toString())) {
            Util.makeToast(
                    getString(R.string.nmgc_reg_unpwd_username_not_all_number),
                    this);
            return false;
        }
        return true;
    }
}
