/*
 * Runs a three-step phone registration screen. Step one checks an agreement box and a mobile
 * number, then requests a verification code on a worker thread. Step two compares the typed code
 * with the stored one while a one-second timer holds off a resend. Step three checks a nickname
 * and password, submits the registration, logs in with the new credentials and sets the nickname.
 * Each network call runs on its own thread and reports to a Handler, with what 1 for success and 0
 * for an error carrying a "message" string; mStepOneResult, filled by the code request, is the
 * state the later steps read.
 */
package com.nearme.gamecenter.open.core;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.nearme.gamecenter.open.R;
import com.nearme.gamecenter.open.api.GameCenterSDK;
import com.nearme.gamecenter.open.api.GameCenterSettings;
import com.nearme.gamecenter.open.core.model.StepOneResult;
import com.nearme.gamecenter.open.core.util.AnalyticUtil;
import com.nearme.gamecenter.open.core.util.MyCoder;
import com.nearme.gamecenter.open.core.util.Util;
import com.nearme.gamecenter.open.core.dialog.LoadingDialog;
import com.nearme.gamecenter.open.core.view.MyAlertDialog;
import com.nearme.oauth.log.NearMeException;
import com.nearme.oauth.open.AccountAgent;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends BaseActivity {
    /**
     * Receives the countdown ticks posted by startTimer's TimerTask; ticks arrive off the UI
     * thread, and this Handler applies them on the thread that created the activity.
     */
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // A positive what is the seconds left: the timer posts 60, 59 and so on down to 1,
            // each shown with the countdown string, and the label stays disabled.
            if (msg.what > 0) {
                mStepTwoCountdown.setEnabled(false);
                mStepTwoCountdown.setClickable(false);
                mStepTwoCountdown.setText(getString(R.string.nmgc_reg_countdown, msg.what));
            } else {
                mStepTwoCountdown.setEnabled(true);
                // Re-attaching the listener also makes the view clickable again, undoing
                // setClickable(false) from the earlier ticks.
                mStepTwoCountdown.setOnClickListener(mButtonOCL);
                mStepTwoCountdown
                        .setText(getString(R.string.nmgc_reg_regetcode));
                // Stopping the Timer here stops further ticks; startTimer makes a new Timer for
                // the next countdown.
                timer.cancel();
            }
        }
    };

    /**
     * Base address of the registration agreement pages; the click handler appends a
     * locale-specific page path.
     */
    private static final String REG_README_URL = "http://uc.vendor.example/usercenter/document/";

    private Context mContext;
    /**
     * Single click listener shared by every button, resend label and clear icon on all three
     * steps; it dispatches on the clicked view's id.
     */
    private View.OnClickListener mButtonOCL = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Step one checks run in order (agreement ticked, number not empty, number format),
            // and the first failing check writes its hint and stops the request.
            if (v.getId() == R.id.nmgc_reg_stepone_button) {
                //下一步
                if (!mStepOneCheck.isChecked()) {
                    mStepOneHint.setText(getString(R.string.nmgc_reg_agreement_not_read));
                    return;
                }
                String content = mStepOneInput.getText().toString();
                if (TextUtils.isEmpty(content)) {
                    mStepOneHint.setText(getString(R.string.nmgc_reg_empty_phone_number));
                    return;
                }
                if (!isValid(content)) {
                    mStepOneHint.setText(getString(R.string.nmgc_reg_error_phone_number));
                    return;
                }
                // true sends request errors to the step-one hint instead of a toast.
                doGetVerifyCode(content, true);
            } else if (v.getId() == R.id.nmgc_reg_steptwo_countdown_text) {
                // 重新获取验证码
                String content = mStepOneResult.phoneNumber;
                // Resending reuses the number stored by the first successful request; this label
                // sits on step two, which is shown only after that request has set mStepOneResult.
                doGetVerifyCode(content, false);
            } else if (v.getId() == R.id.nmgc_reg_steptwo_button) {
                // An empty code and a code that differs from the authCode returned with the
                // step-one response both keep the user on step two with an error text.
                String code = mStepTwoInput.getText().toString();
                if (TextUtils.isEmpty(code)) {
                    mStepTwoError.setText(getString(R.string.nmgc_reg_pleaseinputcode));
                    return;
                }
                if (!code.equals(mStepOneResult.authCode)) {
                    mStepTwoError.setText(getString(R.string.nmgc_reg_verifycode_error));
                    return;
                }
                showStep(mViewStep3.getId());
            } else if (v.getId() == R.id.nmgc_reg_stepthree_button) {
                // Both validators run even when the first fails, so the nickname and password
                // hints update together in one press.
                boolean ok = true;
                if (!isValidNickName(mStepThreeInput1.getText())) {
                    ok = false;
                }
                if (!isValidPsw(mStepThreeInput2.getText())) {
                    ok = false;
                }
                if (!ok) {
                    return;
                }
                doCompleteReg(mStepThreeInput1.getText().toString(), mStepThreeInput2.getText().toString());
            } else if (v.getId() == R.id.nmgc_stepone_x) {
                mStepOneInput.setText("");
            } else if (v.getId() == R.id.nmgc_steptwo_x) {
                mStepTwoInput.setText("");
            } else if (v.getId() == R.id.nmgc_x1) {
                mStepThreeInput1.setText("");
            } else if (v.getId() == R.id.nmgc_x2) {
                mStepThreeInput2.setText("");
            } else if (v.getId() == R.id.nmgc_reg_stepone_readhint) {
                // 显示README
                String url = "";
                if (Locale.getDefault().getCountry().equals("CN")) {
                    url = REG_README_URL +"120/register_simple.html";
                } else if (Locale.getDefault().getCountry().equals("TW")) {
                    url = REG_README_URL + "120/register_traditional.html";
                } else if (Locale.getDefault().getCountry().equals("US")) {
                    url = REG_README_URL + "120/register_english.html";
                } else {
                    url = REG_README_URL + "120/register_simple.html";
                }
                // The panel is shown before loading so the WebView is visible while the page
                // loads; showStep also marks the readme as open for onBackPressed.
                showStep(mViewReadme.getId());
                mWebView.loadUrl(url);
            }
        }
    };

    private TextView mStepOneButton, mStepOneHint, mStepTwoHint, mStepTwoCountdown, mStepTwoButton, mStepTwoError, mStepOneReadHint;
    private CheckBox mStepOneCheck, mStepThreeCheck;

    private EditText mStepOneInput, mStepTwoInput, mStepThreeInput1, mStepThreeInput2;

    /**
     * Written on the code-request worker thread before its success message is sent, then read on
     * the UI thread by steps two and three; it stays null until a request returns result 1001.
     */
    private StepOneResult mStepOneResult = null;

    private ImageView mStepOneX, mStepTwoX, mStepThreeX1, mStepThreeX2;

    private WebView mWebView;

    /**
     * True while the agreement page is showing, so the back key returns to step one instead of
     * leaving the screen.
     */
    private boolean isShowReadme = false;

    /**
     * Step three's show-password box switches the password field between plain and masked text.
     */
    private CompoundButton.OnCheckedChangeListener mStepThreeOCCL = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {// 明文
                mStepThreeInput2.setTransformationMethod(HideReturnsTransformationMethod
                        .getInstance());
            } else {// 密文
                mStepThreeInput2.setTransformationMethod(PasswordTransformationMethod
                        .getInstance());
            }
        }
    };

    private TextView mStepThreeButton, mStepThreeHint1, mStepThreeHint2;

    private ViewGroup mViewStep1, mViewStep2, mViewStep3, mViewReadme;
    /**
     * Asks the account service for a verification code for number on a new thread, with a loading
     * dialog shown until the worker reports. isStepOne chooses where an error appears: the
     * step-one hint on the first request, a toast on a resend from step two.
     */
    private void doGetVerifyCode(final String number, final boolean isStepOne) {
        final LoadingDialog ld = new LoadingDialog(mContext, getString(R.string.nmgc_reg_isgettingcode));
        ld.show();
        final Handler handler = new Handler() {
            @Override
            public void dispatchMessage(Message msg) {
                ld.dismiss();
                switch (msg.what) {
                    case 0:
                        String message = msg.getData().getString("message");
                        if (isStepOne) {
                            mStepOneHint.setText(message);
                        } else {
                            Util.makeToast(message, mContext);
                        }
                        break;
                    case 1:
                        // On success, even on a resend, step two is shown with the target number
                        // and a new countdown starts.
                        showStep(mViewStep2.getId());
                        mStepTwoHint.setText(getString(R.string.nmgc_reg_sendcodeto) + number);

                        //启动定时器
                        startTimer();
                        break;
                }
            }
        };
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject o = new JSONObject();
                    o.put("mobile", number);
                    String data = AccountAgent.getInstance().getVerifyCode(RegisterActivity.this, o.toString());
                    JSONObject json = new JSONObject(data);
                    String result = json.getString("result");
                    String resultMsg = json.getString("resultMsg");
                    // Result 1001 is success; the response also carries the authCode that step two
                    // checks, the verifyCode and a deadline, saved with the number for the later
                    // steps.
                    if (result.equals("1001")) {
                        // 得到authCode
                        String authCode = json.getString("authCode");
                        String verifyCode = json.getString("verifyCode");
                        String deadline = json.getString("deadline");
                        mStepOneResult = new StepOneResult(authCode, verifyCode, deadline, number);
                        Bundle b = new Bundle();
                        Message m = getMessage(handler, b, 1);
                        m.sendToTarget();
                    } else {
                        // Known failure codes map to specific messages: 1700 too many requests,
                        // 3004 number already registered, 3023 number not supported; any other
                        // code gets the generic code-request error.
                        if (result.equals("1700")) {
                            resultMsg = getString(R.string.nmgc_reg_getcode_duole);
                        } else if (result.equals("3004")) {
                            resultMsg = getString(R.string.nmgc_reg_numberhasreg);
                        } else if (result.equals("3023")) {
                            resultMsg = getString(R.string.nmgc_reg_getcode_not_support_num);
                        } else {
                            resultMsg = getString(R.string.nmgc_reg_getcode_error);
                        }
                        sendErrorMessageToHandler(handler, resultMsg);
                    }
                } catch (NearMeException e) {
                    e.printStackTrace();
                    sendErrorMessageToHandler(handler, getString(R.string.nmgc_reg_getcode_error));
                } catch (JSONException e) {
                    e.printStackTrace();
                    sendErrorMessageToHandler(handler, getString(R.string.nmgc_reg_getcode_error));
                }
            }
        });
        t.start();
    }

    /**
     * Clears the typed code and stops the countdown; cancel is wrapped because timer is still null
     * if no countdown was ever started, and any exception is swallowed.
     */
    private void clearStepTwoInfo() {
        mStepTwoInput.setText("");
        try{
            timer.cancel();
        } catch (Exception e) {
        }
    }

    /**
     * Submits the registration on a worker thread; on service result 1001 it records the analytics
     * event and moves on to logging in with the new account.
     */
    private void doCompleteReg(final String username, final String password) {
        // The step-two field still holds the code, which step two checked against
        // mStepOneResult.authCode before step three could be shown.
        final String authCode = mStepTwoInput.getText().toString();
        final LoadingDialog ld = new LoadingDialog(mContext, getString(R.string.nmgc_reg_isreg));
        ld.show();
        final Handler handler = new Handler() {
            @Override
            public void dispatchMessage(Message msg) {
                ld.dismiss();
                switch (msg.what) {
                    case 0:
                        String message = msg.getData().getString("message");
                        Util.makeToast(message, RegisterActivity.this);
                        break;
                    case 1:
                        AnalyticUtil.onUserAction(mContext, AnalyticUtil.A_REG_COMPLETE);
                        //注册成功
                        completeRegAndLogin(mStepOneResult.phoneNumber, password, username);
                        break;
                }
            }
        };
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String mobile = mStepOneResult.phoneNumber;
                    // The password is encoded with the mobile number, and the ciphertext field is
                    // built from the mobile number followed by that encoded password.
                    String pwdEnc = MyCoder.encryptPwd(mobile, password);
                    String verifyCode = mStepOneResult.verifyCode;
                    String ciphertext = MyCoder.encryptCertification(mobile + pwdEnc);
                    JSONObject object = new JSONObject();
                    try {
                        object.put("mobile", mobile);
                        object.put("userfrom", "1001");
                        object.put("password", pwdEnc);
                        object.put("ciphertext", ciphertext);
                        object.put("verifyCode", verifyCode);
                        object.put("authCode", authCode);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    String data = AccountAgent.getInstance().completeReg(RegisterActivity.this, object.toString());
                    Util.dout("NearMeOauth", data);
                    JSONObject json = new JSONObject(data);
                    String result = json.getString("result");
                    if (result.equals("1001")) {
                        Bundle b = new Bundle();
                        //注册成功。进行登录
                        Message m = getMessage(handler, b, 1);
                        m.sendToTarget();
                    } else {
                        RegisterActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ld.dismiss();
                                clearStepTwoInfo();
                                showRestartReg();
                            }
                        });
                    }

                } catch (NearMeException e) {
                    e.printStackTrace();
                    sendErrorMessageToHandler(handler, getString(R.string.nmgc_reg_regerror));
                } catch (JSONException e) {
                    e.printStackTrace();
                    sendErrorMessageToHandler(handler, getString(R.string.nmgc_reg_regerror));
                }
            }
        });
        t.start();
    }

    /**
     * Shows a non-cancelable alert whose single button is the only way out; it clears the phone
     * number, sets the step-one hint and returns to step one.
     */
    private void showRestartReg() {
        final MyAlertDialog ad = new MyAlertDialog(RegisterActivity.this, getString(R.string.nmgc_reg_regretry), MyAlertDialog.TYPE_ONE);
        ad.setCancelable(false);
        ad.show();
        final TextView mOK = (TextView) ad.findViewById(R.id.nmgc_alert_middle);
        TextView mTitle = (TextView) ad.findViewById(R.id.nmgc_alert_title);
        mTitle.setText(getString(R.string.nmgc_reg_regfailure));
        mOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ad.dismiss();
                mStepOneInput.setText("");
                mStepOneHint.setText(getString(R.string.nmgc_reg_qingshiyongshoujihaodenglu));
                showStep(mViewStep1.getId());
            }
        });
    }

    /**
     * Logs in with the newly registered phone number and password, stores the access token, then
     * sets the chosen nickname with that token. The loading dialog stays open across both network
     * calls and is dismissed by whichever handler gets the final result.
     */
    private void completeRegAndLogin(final String phoneNumber,
                                     final String password, final String nickName) {
        final LoadingDialog ld = new LoadingDialog(mContext, getString(R.string.nmgc_global_islogin));
        ld.show();
        final Handler h = new Handler() {
            @Override
            public void dispatchMessage(Message msg) {
                int type = msg.what;
                switch (type) {
                    // Login failure closes the dialog, shows the message and finishes the
                    // activity, even though the account now exists.
                    case 0:// Error
                        ld.dismiss();
                        Util.makeToast(msg.getData().getString("message"), mContext);
                        finish();
                        break;
                    case 1:// Success, set token
                        // The token must be stored before the nickname thread starts, because that
                        // thread reads it back through getAccessToken.
                        GameCenterSDK.getInstance().setLoginInfo(
                                msg.getData().getString("message"), true);

                        // 设置昵称

                        final Handler myHandler = getCommonHandler(ld);
                        Runnable r = new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    String gcUserInfo = AccountAgent.getInstance().setUserNickName(
                                            mContext, GameCenterSDK.getInstance().getAccessToken(),
                                            nickName);
                                    Bundle b = new Bundle();
                                    b.putString("data", gcUserInfo);
                                    Message m = getMessage(myHandler, b, 1);
                                    m.sendToTarget();
                                } catch (NearMeException e) {
                                    e.printStackTrace();
                                    sendErrorCodeToHandler(myHandler, e);
                                }
                            }
                        };
                        Thread th = new Thread(r);
                        th.start();
                        break;
                }
            }
        };
        Thread th = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    String accessToken = AccountAgent.getInstance().getXauthAccessToken(mContext, phoneNumber, password);
                    Bundle b = new Bundle();
                    b.putString("message", accessToken);
                    Message m = h.obtainMessage();
                    m.what = 1;
                    m.setData(b);
                    m.sendToTarget();
                } catch (NearMeException e) {
                    e.printStackTrace();
                    String message = "";
                    int code = e.changeCauseToCode();
                    // Code 1006 shows the exception's own message; every other code is turned into
                    // text by Util.getStringByCode.
                    if (code == 1006) {
                        message = e.getMessage();
                    } else {
                        message = Util.getStringByCode(code);
                    }
                    Bundle b = new Bundle();
                    b.putString("message", message);
                    Message m = h.obtainMessage();
                    m.setData(b);
                    m.what = 0;
                    m.sendToTarget();
                }
            }
        });
        th.start();
    }

    /**
     * Builds the handler that ends the flow: it closes the given dialog, then on error shows the
     * message and finishes, and on success finishes and reports code 1001 to the current login
     * callback. The loadingDialog is copied into a field so dispatchMessage can reach it.
     */
    private Handler getCommonHandler(final LoadingDialog loadingDialog) {
        return new Handler() {
            private LoadingDialog ld = loadingDialog;
            @Override
            public void dispatchMessage(Message msg) {
                ld.dismiss();
                int type = msg.what;
                switch (type) {
                    case 0:// Error
                        Util.makeToast(msg.getData().getString("message"), mContext);
                        finish();
                        break;
                    case 1:// Success
                        finish();
                        // Success also closes the current login dialog before the callback runs.
                        GameCenterSDK.getInstance().dismissCurrentLoginDialog();
                        if (GameCenterSDK.getInstance().getmCurrentLoginCallback() != null) {
                            GameCenterSDK.getInstance().getmCurrentLoginCallback()
                                    .onSuccess(Util.getStringByCode(1001),
                                            1001);
                        } else {
                            // With no login callback registered, success is only logged as a stack
                            // trace and nobody is notified.
                            Exception e = new NearMeException(
                                    "getmCurrentLoginCallback null");
                            e.printStackTrace();

                        }
                        break;
                }
            }
        };
    }

    /**
     * Taking the message from the target handler is what lets sendToTarget deliver it to that
     * handler.
     */
    private Message getMessage(Handler handler, Bundle b, int what) {
        Message m = handler.obtainMessage();
        m.setData(b);
        m.what = what;
        return m;
    }

    /**
     * Accepts 11 digits starting with 1, then one of 3, 4, 5 or 8, then nine digits; for example
     * 13812345678 passes, while 12812345678 and a 10-digit number fail.
     */
    private boolean isValid(CharSequence phoneNumber) {
        if (phoneNumber.toString().matches("^[1]{1}[3|4|5|8]{1}[0-9]{9}$")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 输入昵称规则: pattern 昵称密码规则
     */
    private final Pattern ACCOUNTS_PATTERN = Pattern.compile("^[a-zA-Z0-9\\u4e00-\\u9fa5]{2,12}$");
    /**
     * Passwords must be 6 to 16 ASCII letters or digits; for example abc123 passes, while abc12 is
     * too short and abc_123 has a disallowed character.
     */
    private final String ACCOUNTS_PASSWORD = "^[a-zA-Z0-9]{6,16}$";

    /**
     * The pattern is anchored at both ends, so find succeeds only when the whole name is 2 to 12
     * letters, digits or CJK ideographs; ab12 passes, a and ab_c fail.
     */
    private boolean inputValidName(String name) {
        // 再校验用户的合法性
        Matcher matcher = ACCOUNTS_PATTERN.matcher(name);
        if (matcher.find()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Checks in order (empty, bad characters, looks like a phone number) and shows the first
     * failing reason under the nickname field; a valid name clears the hint text but leaves its
     * visibility as it was.
     */
    private boolean isValidNickName(CharSequence name) {
        if (TextUtils.isEmpty(name)) {
            mStepThreeHint1.setText(R.string.nmgc_reg_input_nickname_error_null);
            mStepThreeHint1.setVisibility(View.VISIBLE);
            return false;
        } else {
            // 检验输入字符是否包含不合法字符
            if (!inputValidName(name.toString())) {
                mStepThreeHint1.setText(R.string.nmgc_reg_input_nickname_error);
                mStepThreeHint1.setVisibility(View.VISIBLE);
                return false;
            } else if (Util.isPhoneNumber(name.toString())) {
                // 11位数字是手机号码
                mStepThreeHint1.setText(R.string.nmgc_reg_input_nickname_not_11number);
                mStepThreeHint1.setVisibility(View.VISIBLE);
                return false;
            } else {
                mStepThreeHint1.setText("");
                return true;
            }
        }
    }

    /**
     * Empty input and pattern mismatch each set their own hint under the password field; a match
     * clears the hint text.
     */
    private boolean isValidPsw(CharSequence psw) {
        if (TextUtils.isEmpty(psw)) {
            mStepThreeHint2.setText(R.string.nmgc_reg_input_psw_error_null);
            mStepThreeHint2.setVisibility(View.VISIBLE);
            return false;
        } else {
            if (!psw.toString().matches(ACCOUNTS_PASSWORD)) {
                mStepThreeHint2.setText(R.string.nmgc_reg_input_psw_error);
                mStepThreeHint2.setVisibility(View.VISIBLE);
                return false;
            } else {
                mStepThreeHint2.setText("");
                return true;
            }
        }
    }

    /**
     * need_callback from the launching intent: when true, leaving with the left button reports
     * failure code 1008 to the current login callback.
     */
    private boolean needCallback = false;
    /**
     * Optional nickname from the launching intent, written into the step-three nickname field each
     * time that step is shown.
     */
    private String nickName = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Orientation follows the global settings flag.
        if(GameCenterSettings.isOritationPort){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }else{
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        mContext = this;
        Intent it = getIntent();
        if (it != null) {
            needCallback = it.getBooleanExtra("need_callback", false);
            nickName = it.getStringExtra("nickname");
        }
        setContentView(R.layout.nmgc_reg);
        // Views must be bound before showStep, which sets the visibility of the panel fields.
        setUpViews();
        showStep(R.id.nmgc_reg_stepone_all);
    }

    /**
     * Turns a service exception into its error code and the matching text, and sends it as a
     * what-0 message.
     */
    private void sendErrorCodeToHandler(Handler myHandler, NearMeException e) {
        int error = e.changeCauseToCode();
        Bundle b = new Bundle();
        b.putString("message", Util.getStringByCode(error));
        Message m = getMessage(myHandler, b, 0);
        m.sendToTarget();
    }

    private void sendErrorMessageToHandler(Handler myHandler, String message) {
        Bundle b = new Bundle();
        b.putString("message", message);
        Message m = getMessage(myHandler, b, 0);
        m.sendToTarget();
    }

    /**
     * Binds every view from its step panel, attaches the shared click listener and installs the
     * outer left/right button callback.
     */
    private void setUpViews() {
        mViewStep1 = (ViewGroup) findViewById(R.id.nmgc_reg_stepone_all);
        mViewStep2 = (ViewGroup) findViewById(R.id.nmgc_reg_steptwo_all);
        mViewStep3 = (ViewGroup) findViewById(R.id.nmgc_reg_stepthree_all);

        mStepOneInput = (EditText) mViewStep1.findViewById(R.id.nmgc_reg_stepone_input);
        mStepOneHint = (TextView) mViewStep1.findViewById(R.id.nmgc_reg_stepone_hint);
        mStepOneCheck = (CheckBox) mViewStep1.findViewById(R.id.nmgc_reg_stepone_check);
        mStepOneButton = (TextView) mViewStep1.findViewById(R.id.nmgc_reg_stepone_button);
        mStepOneButton.setOnClickListener(mButtonOCL);
        mStepOneReadHint = (TextView) mViewStep1.findViewById(R.id.nmgc_reg_stepone_readhint);
        mStepOneReadHint.setOnClickListener(mButtonOCL);

        mStepTwoError = (TextView) mViewStep2.findViewById(R.id.nmgc_reg_steptwo_error);
        mStepTwoButton = (TextView) mViewStep2.findViewById(R.id.nmgc_reg_steptwo_button);
        mStepTwoHint = (TextView) mViewStep2.findViewById(R.id.nmgc_reg_steptwo_hint);
        mStepTwoCountdown = (TextView) mViewStep2.findViewById(R.id.nmgc_reg_steptwo_countdown_text);
        mStepTwoInput = (EditText) mViewStep2.findViewById(R.id.nmgc_reg_steptwo_input);
        mStepTwoButton.setOnClickListener(mButtonOCL);
        mStepTwoCountdown.setOnClickListener(mButtonOCL);

        mStepThreeCheck = (CheckBox) mViewStep3.findViewById(R.id.nmgc_reg_stepthree_check);
        mStepThreeCheck.setOnCheckedChangeListener(mStepThreeOCCL);
        mStepThreeInput1 = (EditText) mViewStep3.findViewById(R.id.nmgc_reg_stepthree_input_nickname);
        mStepThreeInput2 = (EditText) mViewStep3.findViewById(R.id.nmgc_reg_stepthree_input_password);
        mStepThreeHint1 = (TextView) mViewStep3.findViewById(R.id.nmgc_reg_stepthree_hint1);
        mStepThreeHint2 = (TextView) mViewStep3.findViewById(R.id.nmgc_reg_stepthree_hint2);
        mStepThreeButton = (TextView) mViewStep3.findViewById(R.id.nmgc_reg_stepthree_button);
        mStepThreeButton.setOnClickListener(mButtonOCL);

        mStepOneX = (ImageView) mViewStep1.findViewById(R.id.nmgc_stepone_x);
        mStepTwoX = (ImageView) mViewStep2.findViewById(R.id.nmgc_steptwo_x);
        mStepThreeX1 = (ImageView) mViewStep3.findViewById(R.id.nmgc_x1);
        mStepThreeX2 = (ImageView) mViewStep3.findViewById(R.id.nmgc_x2);
        mStepOneX.setOnClickListener(mButtonOCL);
        mStepTwoX.setOnClickListener(mButtonOCL);
        mStepThreeX1.setOnClickListener(mButtonOCL);
        mStepThreeX2.setOnClickListener(mButtonOCL);

        mViewReadme = (ViewGroup) findViewById(R.id.nmgc_reg_readme_all);
        mWebView = (WebView) mViewReadme.findViewById(R.id.nmgc_webview);

        mOuterCallback = new OuterCallback() {

            @Override
            public void onRightClick() {
            }

            @Override
            public void onLeftClick() {
                // needCallback is read when the button is pressed, so the value set in onCreate
                // applies.
                if (needCallback) {
                    int code = 1008;
                    GameCenterSDK.getInstance().getmCurrentLoginCallback()
                            .onFailure(Util.getStringByCode(code), code);
                }
                finish();
            }
        };
    }

    /**
     * 每次显示的时候都加载的内容
     *
     * @param stepId
     */
    private void showStep(int stepId) {
        // All four panels are hidden first so exactly one is visible afterwards; an unknown id
        // leaves none shown.
        mViewStep1.setVisibility(View.GONE);
        mViewStep2.setVisibility(View.GONE);
        mViewStep3.setVisibility(View.GONE);
        mViewReadme.setVisibility(View.GONE);
        if (stepId == R.id.nmgc_reg_stepone_all) {
            mViewStep1.setVisibility(View.VISIBLE);
        } else if (stepId == R.id.nmgc_reg_steptwo_all) {
            mViewStep2.setVisibility(View.VISIBLE);
        } else if (stepId == R.id.nmgc_reg_stepthree_all) {
            mViewStep3.setVisibility(View.VISIBLE);
            // Rewriting the field on each visit replaces any edit the user made with the intent's
            // nickname.
            if (nickName != null) {
                mStepThreeInput1.setText(nickName);
            }
        } else if (stepId == R.id.nmgc_reg_readme_all) {
            mViewReadme.setVisibility(View.VISIBLE);
            isShowReadme = true;
        }
    }

    /**
     * Countdown timer for the resend label; a new one is made by each startTimer and stopped by
     * the handler at zero, by clearStepTwoInfo or in onDestroy.
     */
    private Timer timer;

    private void startTimer() {
        mStepTwoCountdown.setEnabled(false);
        timer = new Timer();
        // The first tick comes after one second and then every second; the counter lives in the
        // task, so each new countdown starts again from 60.
        timer.schedule(new TimerTask() {
            int i = 60;

            @Override
            public void run() {
                Message msg = new Message();
                msg.what = i--;
                handler.sendMessage(msg);
            }
        }, 1000, 1000);
    }

    @Override
    public void onBackPressed() {
        // From the agreement page, back returns to step one, which is the only step with a link to
        // it; otherwise the screen is left through out().
        if (isShowReadme) {
            showStep(R.id.nmgc_reg_stepone_all);
            isShowReadme = false;
        } else {
            out();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null check covers a screen closed before any code request; cancelling stops ticks
        // from reaching the handler after the views are gone.
        if (timer != null) {
            timer.cancel();
        }
    }

}
