/*
 * Lets the user change the account password by typing the old one, or reset it in two steps that
 * swap their own views into the same root container. The forget link asks the server to send a
 * code, then shows the first reset view with the account's mobile number and a 60-second resend
 * countdown. The next button checks the typed code. On success the second view collects the new
 * password, which is sent with the verifyCode string the check returned. Each request shows a
 * loading dialog, runs its AccountAgent call on a new thread and passes the raw reply to a
 * MessageUtil handler, whose callbacks read the JSON resultCode and either toast or move on.
 */
package com.nearme.gamecenter.open.core;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.nearme.gamecenter.open.R;
import com.nearme.gamecenter.open.api.GameCenterSDK;
import com.nearme.gamecenter.open.core.util.MessageUtil;
import com.nearme.gamecenter.open.core.util.Util;
import com.nearme.gamecenter.open.core.dialog.LoadingDialog;
import com.nearme.oauth.log.NearMeException;
import com.nearme.oauth.model.AccessToken;
import com.nearme.oauth.open.AccountAgent;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 找回密码修改页面
 * 
 */

public class ChangePwdActivity extends BaseActivity {
    /**
     * Forget-password text on the change form; tapping it starts the reset path through
     * doRequestFindPwd(true).
     */
    private TextView mFindHint;

    /**
     * Set to this activity in onCreate; the callbacks use it for toasts and loading dialogs.
     */
    private Context mContext;

    // 找回密码，第二步
    private TextView mFind1Next;

    /**
     * Resend button on the first reset view; while the countdown runs, its text shows the seconds
     * left.
     */
    private TextView mFind1GetCode;

    /**
     * Code input on the first reset view; text shorter than 4 characters is rejected before any
     * request is sent.
     */
    private EditText mFind1Input;

    // 找回密码，第三步
    private TextView mFind2OK;

    private EditText mFind2Line1Input;

    private EditText mFind2Line2Input;

    // 第二步的提示电话
    private String mPhoneNumber;

    /**
     * Filled with the mobile number from the send-code reply.
     */
    private TextView mFind1Hint;

    private ImageView mFind1x;

    /**
     * Inflated without a parent in setUpViews, so it only shows once it is added to mRoot.
     */
    private ViewGroup mFindPwd1Root;

    private ViewGroup mFindPwd2Root;

    private ImageView mFind2Line1X;

    private ImageView mFind2Line2X;

    private TextView mChangeOk;

    private TextView mTitle;

    /**
     * A new Timer is made on each startTimer call; it is cancelled when the count reaches 0 or in
     * onDestroy.
     */
    private Timer timer;

    private EditText mLine1Input; // 旧密码

    private EditText mLine2Input; // 新密码

    private EditText mLine3Input;// 确认密码

    /**
     * Holds the change form from the layout; the reset steps replace its children with
     * mFindPwd1Root or mFindPwd2Root.
     */
    private ViewGroup mRoot;

    private boolean isShowFind = false;

    /**
     * Taken from the check-code reply, not from the typed code, and sent by doChangePwdByCode.
     */
    private String mVerifyCode;

    private ImageView mChangeLine1X;

    private ImageView mChangeLine2X;

    private ImageView mChangeLine3X;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        // The layout must be set before setUpViews, because every findViewById there searches it.
        setContentView(R.layout.nmgc_change_password);
        setUpViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The timer exists only after a send-code reply of 1001, so it can still be null here;
        // cancelling it stops ticks from reaching the handler after the activity is gone.
        if (timer != null) {
            timer.cancel();
        }
    }

    /**
     * Created while the activity is being built on the main thread, so handleMessage runs there
     * and may touch the views that the timer thread cannot.
     */
    final Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            // msg.what is the number of seconds left: from 60 down to 1 the button stays disabled
            // and shows that number; at 0 it is enabled again with the re-get text.
            if (msg.what > 0) {
                mFind1GetCode.setEnabled(false);
                mFind1GetCode.setClickable(false);
                mFind1GetCode.setText(msg.what + "");
            } else {
                mFind1GetCode.setEnabled(true);
                mFind1GetCode.setClickable(true);
                mFind1GetCode.setText(getString(R.string.nmgc_reg_regetcode));
                // Only the timer sends to this handler, so timer is set by the time a 0 arrives.
                timer.cancel();
            }
        };
    };

    /**
     * 倒计时 60 秒
     */
    private void startTimer() {
        mFind1GetCode.setEnabled(false);
        timer = new Timer();
        timer.schedule(new TimerTask() {
            // Kept in the task, so each run continues the count from the previous one.
            int i = 60;

            @Override
            public void run() {
                Message msg = new Message();
                // Post-decrement sends 60 on the first tick and 0 on the 61st, which is the tick
                // that resets the button.
                msg.what = i--;
                handler.sendMessage(msg);
            }
        }, 1000, 1000);
    }

    private void setUpViews() {
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        mTitle = (TextView) findViewById(R.id.nmgc_changepwd_title);
        // 找回密码的view
        // 找回密码的第一步
        mFindPwd1Root = (ViewGroup) layoutInflater.inflate(R.layout.nmgc_findpwd_stepone, null);
        mFind1Input = (EditText) mFindPwd1Root.findViewById(R.id.nmgc_reg_steptwo_input);
        mFind1GetCode = (TextView) mFindPwd1Root.findViewById(R.id.nmgc_reg_stepone_button);
        mFind1Next = (TextView) mFindPwd1Root.findViewById(R.id.nmgc_reg_steptwo_button);
        mFind1x = (ImageView) mFindPwd1Root.findViewById(R.id.nmgc_steptwo_x);
        mFind1Hint = (TextView) mFindPwd1Root.findViewById(R.id.nmgc_reg_steptwo_hint);
        // The resend and next buttons share OCL_FIND_PWD, which branches on the view id.
        mFind1GetCode.setOnClickListener(OCL_FIND_PWD);
        mFind1Next.setOnClickListener(OCL_FIND_PWD);

        // 找回密码的第二步
        mFindPwd2Root = (ViewGroup) layoutInflater.inflate(R.layout.nmgc_findpwd_steptwo, null);
        mFind2Line1Input = (EditText) mFindPwd2Root.findViewById(R.id.nmgc_findpwd2_line1_input);
        mFind2Line2Input = (EditText) mFindPwd2Root.findViewById(R.id.nmgc_findpwd2_line2_input);
        mFind2Line1X = (ImageView) mFindPwd2Root.findViewById(R.id.nmgc_findpwd2_line1_x);
        mFind2Line2X = (ImageView) mFindPwd2Root.findViewById(R.id.nmgc_findpwd2_line2_x);

        mFind2OK = (TextView) mFindPwd2Root.findViewById(R.id.nmgc_findpwd2_ok_button);
        mFind2OK.setOnClickListener(OCL_FIND_PWD);

        mRoot = (ViewGroup) findViewById(R.id.nmgc_changepwd_root);

        mLine1Input = (EditText) findViewById(R.id.nmgc_changepwd_line1_input);
        mLine2Input = (EditText) findViewById(R.id.nmgc_changepwd_line2_input);
        mLine3Input = (EditText) findViewById(R.id.nmgc_changepwd_line3_input);

        mFindHint = (TextView) findViewById(R.id.nmgc_changepwd_forgetpwd_text);
        mFindHint.setOnClickListener(OCL_CHANGE_PWD);

        mChangeOk = (TextView) findViewById(R.id.nmgc_changepwd_button);
        mChangeOk.setOnClickListener(OCL_CHANGE_PWD);

        mChangeLine1X = (ImageView) findViewById(R.id.nmgc_changepwd_line1_x);
        mChangeLine2X = (ImageView) findViewById(R.id.nmgc_changepwd_line2_x);
        mChangeLine3X = (ImageView) findViewById(R.id.nmgc_changepwd_line3_x);

        // All six clear icons share OCL_X, which empties the input that matches each icon's id.
        mChangeLine1X.setOnClickListener(OCL_X);
        mChangeLine2X.setOnClickListener(OCL_X);
        mChangeLine3X.setOnClickListener(OCL_X);

        mFind1x = (ImageView) mFindPwd1Root.findViewById(R.id.nmgc_steptwo_x);
        mFind2Line1X = (ImageView) mFindPwd2Root.findViewById(R.id.nmgc_findpwd2_line1_x);
        mFind2Line2X = (ImageView) mFindPwd2Root.findViewById(R.id.nmgc_findpwd2_line2_x);
        mFind1x.setOnClickListener(OCL_X);
        mFind2Line1X.setOnClickListener(OCL_X);
        mFind2Line2X.setOnClickListener(OCL_X);
    }

    private OnClickListener OCL_CHANGE_PWD = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // The forget link always shows the first reset view, because needShow is true.
            if (v.getId() == R.id.nmgc_changepwd_forgetpwd_text) {
                // 找回密码
                doRequestFindPwd(true);
            } else if (v.getId() == R.id.nmgc_changepwd_button) {
                String oldPwd = mLine1Input.getText().toString();
                String newPwd1 = mLine2Input.getText().toString();
                String newPwd2 = mLine3Input.getText().toString();
                // All three inputs must pass Util.inputValidPassword first, so a bad format gets
                // the format toast even if the two new passwords also differ.
                if (Util.inputValidPassword(oldPwd) && Util.inputValidPassword(newPwd1)
                        && Util.inputValidPassword(newPwd2)) {
                    if (!newPwd1.equals(newPwd2)) {
                        Util.makeToast(getString(R.string.nmgc_changepwd_pwdnoequal), mContext);
                    } else {
                        doChangePwdByOld(oldPwd, newPwd1);
                    }
                } else {
                    Util.makeToast(getString(R.string.nmgc_changepwd_pwderror), mContext);
                }
            }
        }
    };

    private OnClickListener OCL_X = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // Each clear icon id maps to exactly one input; an id that matches none does nothing.
            if (v.getId() == R.id.nmgc_steptwo_x) {
                mFind1Input.setText("");
            } else if (v.getId() == R.id.nmgc_findpwd2_line1_x) {
                mFind2Line1Input.setText("");
            } else if (v.getId() == R.id.nmgc_findpwd2_line2_x) {
                mFind2Line2Input.setText("");
            } else if (v.getId() == R.id.nmgc_changepwd_line1_x) {
                mLine1Input.setText("");
            } else if (v.getId() == R.id.nmgc_changepwd_line2_x) {
                mLine2Input.setText("");
            } else if (v.getId() == R.id.nmgc_changepwd_line3_x) {
                mLine3Input.setText("");
            }
        }
    };

    /**
     * Sends the typed code for checking. On 1001 it moves to the second reset view and stores the
     * returned verifyCode, on 2009 it clears the input so the code can be typed again, and on any
     * other code or a reply that is not valid JSON it shows the check-error toast.
     */
    private void doRequestCheckCode(final String code) {
        final LoadingDialog ld = new LoadingDialog(this, getString(R.string.nmgc_global_handing));
        ld.show();
        Handler h = MessageUtil.getCommonHandler(new MessageUtil.CommonHDCallback() {

            @Override
            public void onSuccess(Bundle data) {
                ld.dismiss();
                String content = data.getString("result");
                try {
                    JSONObject json = new JSONObject(content);
                    String code = json.getString("resultCode");
                    if (code.equalsIgnoreCase("1001")) {
                        // Removing the step-one view and adding step two switches the screen
                        // without starting a new activity.
                        mRoot.removeAllViews();
                        mRoot.addView(mFindPwd2Root);
                        mTitle.setText(R.string.nmgc_setting_changepwd);
                        mVerifyCode = json.getString("verifyCode");
                    } else if (code.equalsIgnoreCase("2009")) {
                        Util.makeToast(getString(R.string.nmgc_reg_verifycode_error), mContext);
                        mFind1Input.setText("");
                    } else {
                        onFailure(data);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    onFailure(data);
                }
            }

            @Override
            public void onFailure(Bundle data) {
                ld.dismiss();
                Util.makeToast(getString(R.string.nmgc_changepwd_checkerror), mContext);
            }
        });

        // The AccountAgent call runs off the main thread; a NearMeException turns into a fail
        // message, so the dialog is still dismissed.
        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
                AccessToken at = GameCenterSDK.getInstance().getAccessToken();
                try {
                    String content = AccountAgent.getInstance().requestFindPwdCheckCode(mContext, at,
                            code);
                    Bundle b = new Bundle();
                    b.putString("result", content);
                    MessageUtil.sendOkToHandler(h, b);
                } catch (NearMeException e) {
                    e.printStackTrace();
                    MessageUtil.sendFailToHandler(h);
                }
            }
        });
        th.start();
    }

    /**
     * 去网络索要验证码
     */
    private void doRequestFindPwd(final boolean needShow) {
        final LoadingDialog ld = new LoadingDialog(this, getString(R.string.nmgc_global_handing));
        // The dialog cannot be dismissed by the user, so it stays up until onSuccess or onFailure
        // dismisses it.
        ld.setCancelable(false);
        ld.show();
        Handler h = MessageUtil.getCommonHandler(new MessageUtil.CommonHDCallback() {

            @Override
            public void onSuccess(Bundle data) {
                ld.dismiss();
                String result = data.getString("result");
                try {
                    JSONObject json = new JSONObject(result);
                    String code = json.getString("resultCode");
                    if (code.equalsIgnoreCase("1001")) {
                        // Runs on every 1001 reply, including resends, so the countdown restarts
                        // each time a code goes out.
                        startTimer();
                        if (needShow) {
                            isShowFind = true;
                            mRoot.removeAllViews();
                            mRoot.addView(mFindPwd1Root);
                            mTitle.setText(R.string.nmgc_setting_findpwd);
                        }
                        // The mobile number from the reply fills the step-one hint, for example
                        // "…%s…" formatted with the number.
                        mPhoneNumber = json.getString("mobile");
                        mFind1Hint.setText(getString(R.string.nmgc_changepwd_find1hint,
                                mPhoneNumber));
                        Util.makeToast(getString(R.string.nmgc_changepwd_sendcode_success), mContext);
                    } else if (code.equalsIgnoreCase("1700") || code.equalsIgnoreCase("3016")) {
                        Util.makeToast(getString(R.string.nmgc_reg_getcode_duole), mContext);
                    } else if (code.equalsIgnoreCase("3007")) {
                        Util.makeToast(getString(R.string.nmgc_changepwd_youxianghint), mContext);
                    } else {
                        onFailure(data);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    onFailure(data);
                }
            }

            @Override
            public void onFailure(Bundle data) {
                ld.dismiss();
                Util.makeToast(getString(R.string.nmgc_reg_getcode_error), mContext);
            }
        });

        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
                AccessToken at = GameCenterSDK.getInstance().getAccessToken();
                try {
                    String content = AccountAgent.getInstance().requestFindPwd(mContext, at);
                    Bundle b = new Bundle();
                    b.putString("result", content);
                    MessageUtil.sendOkToHandler(h, b);
                } catch (NearMeException e) {
                    e.printStackTrace();
                    MessageUtil.sendFailToHandler(h);
                }
            }
        });
        th.start();
    }

    /**
     * 修改密码
     * 
     * @param pwd
     */
    private void doChangePwdByCode(final String pwd) {
        // mContext is this activity, so this dialog is the same as the ones built with this.
        final LoadingDialog ld = new LoadingDialog(mContext, getString(R.string.nmgc_global_handing));
        ld.setCancelable(false);
        ld.show();
        Handler h = MessageUtil.getCommonHandler(new MessageUtil.CommonHDCallback() {

            @Override
            public void onSuccess(Bundle data) {
                ld.dismiss();
                String result = data.getString("result");
                try {
                    JSONObject json = new JSONObject(result);
                    String code = json.getString("resultCode");
                    if (code.equalsIgnoreCase("1001")) {
                        Util.makeToast(getString(R.string.nmgc_changepwd_changesuccess), mContext);
                        finish();
                    } else {
                        onFailure(data);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    onFailure(data);
                }
            }

            @Override
            public void onFailure(Bundle data) {
                ld.dismiss();
                Util.makeToast(getString(R.string.nmgc_changepwd_changeerror), mContext);
            }
        });

        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
                AccessToken accessToken = GameCenterSDK.getInstance().getAccessToken();
                try {
                    // mVerifyCode is read on the background thread when the request is built; it
                    // can only be set after the check step, because the OK button lives in the
                    // second reset view.
                    String content = AccountAgent.getInstance().requestFindPwdChange(mContext,
                            accessToken, mVerifyCode, pwd);
                    Bundle b = new Bundle();
                    b.putString("result", content);
                    MessageUtil.sendOkToHandler(h, b);
                } catch (NearMeException e) {
                    e.printStackTrace();
                    MessageUtil.sendFailToHandler(h);
                }
            }
        });
        th.start();
    }

    /**
     * 修改密码
     * 
     * @param oldPwd
     * @param newPwd
     */
    private void doChangePwdByOld(final String oldPwd, final String newPwd) {
        final LoadingDialog ld = new LoadingDialog(mContext, getString(R.string.nmgc_global_handing));
        ld.setCancelable(false);
        ld.show();
        Handler h = MessageUtil.getCommonHandler(new MessageUtil.CommonHDCallback() {

            @Override
            public void onSuccess(Bundle data) {
                ld.dismiss();
                String result = data.getString("result");
                try {
                    JSONObject json = new JSONObject(result);
                    String code = json.getString("resultCode");
                    if (code.equalsIgnoreCase("1001")) {
                        Util.makeToast(getString(R.string.nmgc_changepwd_changesuccess), mContext);
                        finish();
                    } else if (code.equalsIgnoreCase("3008")) {
                        Util.makeToast(getString(R.string.nmgc_changepwd_pwd_error), mContext);
                    } else {
                        onFailure(data);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    onFailure(data);
                }
            }

            @Override
            public void onFailure(Bundle data) {
                ld.dismiss();
                Util.makeToast(getString(R.string.nmgc_changepwd_changeerror), mContext);
            }
        });

        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
                AccessToken accessToken = GameCenterSDK.getInstance().getAccessToken();
                try {
                    String content = AccountAgent.getInstance().requestFindPwdChangeByOld(mContext,
                            accessToken, oldPwd, newPwd);
                    Bundle b = new Bundle();
                    b.putString("result", content);
                    MessageUtil.sendOkToHandler(h, b);
                } catch (NearMeException e) {
                    e.printStackTrace();
                    MessageUtil.sendFailToHandler(h);
                }
            }
        });
        th.start();
    }

    /**
     * Handles the three reset buttons: resend, next and OK.
     */
    private OnClickListener OCL_FIND_PWD = new OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.nmgc_reg_stepone_button) {// 点击获取验证码
                doRequestFindPwd(false);
            } else if (v.getId() == R.id.nmgc_reg_steptwo_button) {// 点击下一步,去验证这个验证码的有效性
                String code = mFind1Input.getText().toString();
                // A code of "123" or an empty field gets the code-error toast right away; four or
                // more characters go to doRequestCheckCode.
                if (TextUtils.isEmpty(code) || code.length() < 4) {
                    Util.makeToast(getString(R.string.nmgc_reg_verifycode_error), mContext);
                } else {
                    doRequestCheckCode(code);
                }
            } else if (v.getId() == R.id.nmgc_findpwd2_ok_button) {// 重新设置密码
                String pwd1 = mFind2Line1Input.getText().toString();
                String pwd2 = mFind2Line2Input.getText().toString();
                // Both fields must pass Util.inputValidPassword before they are compared, so a bad
                // format gets the format toast even if the two fields also differ.
                if (Util.inputValidPassword(pwd1) && Util.inputValidPassword(pwd2)) {
                    if (!pwd1.equals(pwd2)) {
                        Util.makeToast(getString(R.string.nmgc_changepwd_pwdnoequal), mContext);
                    } else {
                        doChangePwdByCode(pwd1);
                    }
                } else {
                    Util.makeToast(getString(R.string.nmgc_changepwd_pwderror), mContext);
                }
            }
        }
    };
}
