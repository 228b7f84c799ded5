/*
 * Binds the current visitor account to a phone number in two steps: the first button sends the
 * typed number to AccountAgent to request a verification code, and the second checks the typed
 * code and asks AccountAgent to complete the binding. Each network call runs on the shared
 * executor and posts its JSON reply back through a MessageUtil handler, which dismisses the
 * loading dialog and picks a toast or next step from the reply's "result" field. A code request
 * that succeeds stores a StepOneResult and starts a 60-second countdown that locks the first
 * button. Step two refuses to run until that StepOneResult exists. After a successful bind, the
 * user info is reloaded, the account's shown name becomes the phone number, and the screen closes
 * with result 1001.
 */
package com.nearme.gamecenter.open.core;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.nearme.gamecenter.open.R;
import com.nearme.gamecenter.open.api.ApiCallback;
import com.nearme.gamecenter.open.api.GameCenterSDK;
import com.nearme.gamecenter.open.core.framework.AccountManager;
import com.nearme.gamecenter.open.core.model.StepOneResult;
import com.nearme.gamecenter.open.core.util.ViewUtil;
import com.nearme.gamecenter.open.core.util.MessageUtil;
import com.nearme.gamecenter.open.core.util.Util;
import com.nearme.oauth.log.LogUtil;
import com.nearme.oauth.log.NearMeException;
import com.nearme.oauth.model.AccessToken;
import com.nearme.oauth.open.AccountAgent;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class BindActivity extends BaseActivity {
    private EditText mStepOneInput;
    private EditText mStepTwoInput;
    private ImageView mStepOneX;
    private ImageView mStepTwoX;
    private TextView mStepOneButton;
    private TextView mStepTwoButton;

    private Context mContext;

    /**
     * Stays null until a code request succeeds; the step-two button checks this before doing
     * anything else. Its verifyCode is what the typed code is compared against.
     */
    private StepOneResult mStepOneResult = null; // check verifycode

    /**
     * Set from the step-one input just before the code request, then read again when binding and
     * as the new display name. A later step-one press with another number overwrites it.
     */
    private String mTempPhoneNum;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(R.layout.nmgc_bind_phone);
        setUpViews();
    }

    private void setUpViews() {
        mStepOneX = (ImageView) this.findViewById(R.id.nmgc_stepone_x);
        mStepTwoX = (ImageView) this.findViewById(R.id.nmgc_steptwo_x);

        mStepOneInput = (EditText) this.findViewById(R.id.nmgc_reg_stepone_input);
        mStepTwoInput = (EditText) this.findViewById(R.id.nmgc_reg_steptwo_input);
        mStepOneButton = (TextView) this.findViewById(R.id.nmgc_reg_stepone_button);
        mStepTwoButton = (TextView) this.findViewById(R.id.nmgc_reg_steptwo_button);

        mStepOneX.setOnClickListener(mOCL);
        mStepTwoX.setOnClickListener(mOCL);
        mStepOneButton.setOnClickListener(mOCL);
        mStepTwoButton.setOnClickListener(mOCL);
    }

    /**
     * The pattern is anchored at both ends, so any extra character fails the check, such as spaces
     * or a prefix in front of the eleven digits.
     */
    private boolean isValid(CharSequence phoneNumber) {
        if (!phoneNumber.toString().matches("^[1]{1}[3|4|5|8]{1}[0-9]{9}$")) {
            // eleven digits starting with 13, 14, 15 or 18
            return false;
        } else {
            return true;
        }
    }

    private View.OnClickListener mOCL = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Each clickable view shares this one listener and is told apart by its id.
            if (v.getId() == R.id.nmgc_stepone_x) {
                mStepOneInput.setText("");
            } else if (v.getId() == R.id.nmgc_steptwo_x) {
                mStepTwoInput.setText("");
            } else if (v.getId() == R.id.nmgc_reg_stepone_button) {
                String content = mStepOneInput.getText().toString();

                // The empty check runs before the pattern so an empty field gets its own message
                // instead of the format error.
                if (TextUtils.isEmpty(content)) {
                    Util.makeToast(getString(R.string.nmgc_reg_empty_phone_number), mContext);
                    return;
                }

                if (!isValid(content)) {
                    Util.makeToast(getString(R.string.nmgc_reg_error_phone_number), mContext);
                    return;
                }
                mTempPhoneNum = content;
                bindVisitorSendCode(content);

            } else if (v.getId() == R.id.nmgc_reg_steptwo_button) {
                // This enforces the step order: a code typed before any successful code request is
                // rejected without contacting the server.
                if (mStepOneResult == null) {
                    Util.makeToast(getString(R.string.nmgc_bind_pleasedostepone), mContext);
                    return;
                }

                String content = mStepTwoInput.getText().toString();
                if (TextUtils.isEmpty(content)) {
                    Util.makeToast(getString(R.string.nmgc_reg_pleaseinputcode), mContext);
                } else if (!content.equals(mStepOneResult.verifyCode)) {
                    Util.makeToast(getString(R.string.nmgc_reg_verifycode_error), mContext);
                } else {
                    bindVisitorByCode();
                }
            }
        }
    };

    /**
     * Uses the typed code together with mTempPhoneNum and the current request token. The reply's
     * "result" field decides the outcome: "ok" reloads user info and finishes, "3014" shows the
     * code-timeout message, and anything else shows the failure text plus the message
     * Util.getStringByCode gives for 1004.
     */
    private void bindVisitorByCode() {
        final String authCode = mStepTwoInput.getText().toString();
        final Dialog ld = ViewUtil.createLoadingDia(this, getString(R.string.nmgc_bind_isbinding));
        ld.show();
        Handler h = MessageUtil.getCommonHandler(new MessageUtil.CommonHDCallback() {

            @Override
            public void onSuccess(Bundle data) {
                try {
                    JSONObject result = new JSONObject(data.getString("result"));
                    LogUtil.i("NearMeOauth", "bindVisitorByCode return : " + data.getString("result"));
                    String code = result.getString("result");
                    if (code.equalsIgnoreCase("ok")) {
                        // The loading dialog stays up until the user-info reload answers. If that
                        // reload fails, the bind has already been accepted, but the screen stays
                        // open with only a failure toast.
                        GameCenterSDK.getInstance().doGetUserInfo(new ApiCallback() {

                            @Override
                            public void onSuccess(String resultContent, int code) {
                                ld.dismiss();
                                // The result is set before finish so the caller receives 1001.
                                BindActivity.this.setResult(1001);

                                AccountManager.AccountInfo accountInfo = mAccountManager
                                        .getCurrentLoginAccount();
                                // The freshly bound phone number replaces the account's shown
                                // name, and the broadcast lets other screens reload the profile.
                                accountInfo.setShowAccountName(mTempPhoneNum);
                                mAccountManager.refreshCurrentAccountShowName(accountInfo);

                                BindActivity.this.sendBroadcast(
                                        new Intent("com.nearme.gamecenter.open.refresh_profile"));

                                Util.makeToast(getString(R.string.nmgc_bind_success), mContext);

                                // A nonzero mApiId means this screen was opened for an API call
                                // that still expects callbackOk.
                                if (mApiId != 0) {
                                    callbackOk();
                                }

                                BindActivity.this.finish();
                            }

                            @Override
                            public void onFailure(String content, int errorCode) {
                                ld.dismiss();
                                Util.makeToast(getString(R.string.nmgc_bind_failure), mContext);
                            }

                        });

                    } else if (code.equalsIgnoreCase("3014")) {
                        ld.dismiss();
                        Util.makeToast(getString(R.string.nmgc_bind_code_timeout), mContext);

                    } else {
                        ld.dismiss();
                        LogUtil.i("NearMeOauth", "bindVisitorSendCode error : " + data.getString("result"));
                        Util.makeToast(getString(R.string.nmgc_bind_failure) + Util.getStringByCode(1004), mContext);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A reply that is not valid JSON goes through onFailure. Its bundle has no
                    // "error_code", so getInt returns 0 and the user only sees a toast while the
                    // screen stays open.
                    onFailure(data);
                }
            }

            @Override
            public void onFailure(Bundle data) {
                ld.dismiss();
                int code = data.getInt("error_code");
                Util.makeToast(getString(R.string.nmgc_bind_failure), mContext);
                // Error code 1005 is the only case that closes the screen, returning 1005 to the
                // caller.
                if (code == 1005) {
                    setResult(1005);
                    finish();
                }
            }
        });
        Runnable r = new Runnable() {
            @Override
            public void run() {
                try {
                    // Runs on the executor thread; both success and NearMeException end in a
                    // message to h, so the dialog is always dismissed by one of the callbacks.
                    String result = AccountAgent.getInstance().bindVisitorByCode(mContext, new AccessToken(mAccountManager.getRequestTokenString()), mTempPhoneNum,
                            authCode);
                    Util.makeToast(result, mContext);
                    Bundle b = new Bundle();
                    b.putString("result", result);
                    MessageUtil.sendOkToHandler(h, b);
                } catch (NearMeException e) {
                    e.printStackTrace();
                    sendErrorMessageToHandler(h, e);
                }
            }
        };
        runARunnable(r);
    }

    /**
     * Requests a verification code for the given number on the executor and handles the reply on
     * h. Only an "ok" reply stores the StepOneResult and starts the countdown. Codes 3004, 4011
     * and 3023 each get their own toast, and other codes or unreadable JSON fall through to
     * onFailure.
     */
    private void bindVisitorSendCode(final String mobile) {
        final Dialog ld = ViewUtil.createLoadingDia(this, getString(R.string.nmgc_reg_isgettingcode));
        ld.show();
        final Handler h = MessageUtil.getCommonHandler(new MessageUtil.CommonHDCallback() {

            @Override
            public void onSuccess(Bundle data) {
                ld.dismiss();
                try {
                    JSONObject result = new JSONObject(data.getString("result"));
                    String code = result.getString("result");
                    if (code == null) {
                        this.onFailure(data);
                        return;
                    }
                    if (code.equalsIgnoreCase("ok")) {
                        // The mobile captured here is the one the code was sent to, kept alongside
                        // the returned verifyCode.
                        mStepOneResult = new StepOneResult("", result.getString("verifyCode"), "", mobile);
                        Util.makeToast(getString(R.string.nmgc_bind_getcode_success), mContext);
                        BindActivity.this.startTimer();
                    } else if (code.equalsIgnoreCase("3004")) {
                        // For 3004 the input is also cleared so the user types a different number.
                        mStepOneInput.setText("");
                        Util.makeToast(getString(R.string.nmgc_reg_numberhasreg), mContext);
                    } else if (code.equalsIgnoreCase("4011")) {
                        Util.makeToast(getString(R.string.nmgc_reg_getcode_duole), mContext);
                    } else if (code.equalsIgnoreCase("3023")) {
                        Util.makeToast(getString(R.string.nmgc_reg_getcode_not_support_num), mContext);

                    } else {
                        LogUtil.i("NearMeOauth", "bindVisitorSendCode error : " + result);
                        this.onFailure(data);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    this.onFailure(data);
                }
            }

            @Override
            public void onFailure(Bundle data) {
                ld.dismiss();
                int code = data.getInt("error_code");
                Util.makeToast(getString(R.string.nmgc_reg_getcode_error), mContext);
                if (code == 1005) {
                    setResult(1005);
                    finish();
                }
            }
        });
        Runnable r = new Runnable() {
            @Override
            public void run() {
                try {
                    String result = AccountAgent.getInstance().bindVisitorSendCode(mContext, new AccessToken(mAccountManager.getRequestTokenString()), mobile);
                    Bundle b = new Bundle();
                    b.putString("result", result);
                    MessageUtil.sendOkToHandler(h, b);
                } catch (NearMeException e) {
                    e.printStackTrace();
                    // For example, a NearMeException with status 4011 is posted as the string
                    // {"result":"4011"}, which onSuccess matches against "4011".
                    if (e.statusCode == 3004 || e.statusCode == 4011) {
                        // hand these codes to onSuccess as JSON so they get their own messages
                        Bundle b = new Bundle();
                        b.putString("result", "{\"result\":\"" + e.statusCode + "\"}");
                        MessageUtil.sendOkToHandler(h, b);
                    } else {
                        sendErrorMessageToHandler(h, e);
                    }
                }
            }
        };
        runARunnable(r);
    }

    /**
     * Keeps network work off the thread that created the activity, using the executor owned by
     * mGCInternal.
     */
    private void runARunnable(Runnable r) {
        mGCInternal.getExecutorService().execute(r);
    }

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the activity, so
     * the countdown updates the button there rather than on the Timer thread. A positive what is
     * the number of seconds left. Zero re-enables the button with the re-get text and stops the
     * timer.
     */
    final Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what > 0) {
                mStepOneButton.setEnabled(false);
                mStepOneButton.setClickable(false);
                mStepOneButton.setText(msg.what + "");
            } else {
                mStepOneButton.setEnabled(true);
                mStepOneButton.setClickable(true);
                mStepOneButton.setText(getString(R.string.nmgc_reg_regetcode));
                timer.cancel();
            }
        }
    };
    private Timer timer;

    /**
     * The button is disabled at once, and the first tick comes one second later. Example: i starts
     * at 60, so the button shows "60" after 1 s and "1" after 60 s. The tick at 61 s sends 0,
     * which re-enables the button and cancels the timer.
     */
    private void startTimer() {
        mStepOneButton.setEnabled(false);
        timer = new Timer();
        timer.schedule(new TimerTask() {
            int i = 60;

            public void run() {
                Message msg = new Message();
                msg.what = i--;
                BindActivity.this.handler.sendMessage(msg);
            }
        }, 1000, 1000);
    }
    
    @Override
    public void onBackPressed() {
        // Leaving with back still reports callbackOk when an API call is pending, matching the
        // success path.
        if (mApiId != 0) {
            callbackOk();
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Stops the timer so its task stops posting countdown messages once the activity is gone.
        if (timer != null) {
            timer.cancel();
        }
        super.onDestroy();
    }
}
