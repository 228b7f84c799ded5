/*
 * Runs a two-page phone-number registration: the first page asks the server to text a verification
 * code to the entered number, and the second collects a password and submits the registration.
 * Network calls run on the executor from mGCInternal and report back through handlers that show
 * toasts, switch pages or finish the activity. The result of a successful code request, kept in
 * mGetVerifyCodeRusult, is the state shared by the later steps, so "next step" and "start game"
 * will not proceed until a code request has succeeded. On success the new account becomes the
 * current login and mApiManager is told; pressing back reports failure with code 1008.
 */
package com.nearme.gamecenter.open.core;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nearme.gamecenter.open.core.framework.AccountManager;
import com.nearme.gamecenter.open.core.model.GetVerifyCodeResult;
import com.nearme.gamecenter.open.core.util.AnalyticUtil;
import com.nearme.gamecenter.open.core.util.GetResource;
import com.nearme.gamecenter.open.core.util.MessageUtil;
import com.nearme.gamecenter.open.core.util.MyCoder;
import com.nearme.gamecenter.open.core.util.Util;
import com.nearme.gamecenter.open.core.view.AccountExistAlertDialog;
import com.nearme.gamecenter.open.core.view.InputBar;
import com.nearme.oauth.log.LogUtil;
import com.nearme.oauth.log.NearMeException;
import com.nearme.oauth.model.AccessToken;
import com.nearme.oauth.model.AccountParams;
import com.nearme.oauth.open.AccountAgent;

import org.json.JSONObject;

/**
 * 手机号码注册
 */
public class PhoneRegActivity extends LogOrRegBaseActivity {
	
	/**
	 * Root of the phone and code page; it and mViewSetPswRoot are toggled so only one page shows
	 * at a time.
	 */
	private LinearLayout mViewPhoneRegRoot;
	private LinearLayout mViewSetPswRoot;
	private InputBar mPhoneNum,mVerifyCode,mSetPsw;
	private Button mGetVerifyCodeBtn;
	private TextView mUsrName,mNextStepBtn,mStartGameBtn,mRegTypeTitle;
	private RelativeLayout mChangeRegType;
	/**
	 * Stays null until the server answers a code request with resultCode "1001". It is written
	 * from the worker thread in getPhoneVerifyCode.
	 */
	private GetVerifyCodeResult mGetVerifyCodeRusult = null;
	
	private AccountExistAlertDialog mAccountExistDialog;

	@SuppressLint("NewApi")
	protected void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(GetResource.getLayoutResource("nmgc_phone_regist"));
        // setFinishOnTouchOutside only exists from API 11, so older devices skip it; false keeps a
        // touch outside the window from closing the activity.
        if (Build.VERSION.SDK_INT >= 11) {
        	 setFinishOnTouchOutside(false);
        }
        initViews();
	};
	
	/**
	 * Looks views up by ids resolved at runtime through GetResource, opens on the phone page with
	 * the password page hidden, and routes all four clickable views to OCL.
	 */
	private void initViews() {
		mGetVerifyCodeBtn = (Button)findViewById(GetResource.getIdResource("get_verify_code"));
		mNextStepBtn = (TextView) findViewById(GetResource.getIdResource("nmgc_next_step"));
		mChangeRegType = (RelativeLayout)findViewById(GetResource.getIdResource("nmgc_regist_another_way"));
		
		mPhoneNum = (InputBar) findViewById(GetResource.getIdResource("phone_num_input_area"));
		mVerifyCode = (InputBar) findViewById(GetResource.getIdResource("verify_code_input_area"));
		mSetPsw = (InputBar) findViewById(GetResource.getIdResource("set_password_input_area"));
		
		mStartGameBtn = (TextView) findViewById(GetResource.getIdResource("nmgc_start_game"));
		mUsrName = (TextView) findViewById(GetResource.getIdResource("nmgc_user_name"));
		
		mViewSetPswRoot =(LinearLayout)findViewById(GetResource.getIdResource("set_psw_pager_root"));
		mViewPhoneRegRoot =(LinearLayout)findViewById(GetResource.getIdResource("phone_reg_pager_root"));
		mViewPhoneRegRoot.setVisibility(View.VISIBLE);
		mViewSetPswRoot.setVisibility(View.GONE);
		
		mRegTypeTitle = (TextView)findViewById(GetResource.getIdResource("nmgc_regist_title"));
		
		//默认展示手机号
		mRegTypeTitle.setText(GetResource.getStringResource("nmgc_phone_regist"));
		
		mPhoneNum.setLabelVisiblity(false);
		mVerifyCode.setLabelVisiblity(false);
		mSetPsw.setLabelVisiblity(false);
		mGetVerifyCodeBtn.setOnClickListener(OCL);
		mNextStepBtn.setOnClickListener(OCL);
		mChangeRegType.setOnClickListener(OCL);
		mStartGameBtn.setOnClickListener(OCL);
		
	}
	
	/**
	 * Tells clicks apart by comparing the view id with ids resolved at runtime, so it only works
	 * for views registered in initViews.
	 */
	View.OnClickListener OCL = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v.getId() == GetResource.getIdResource("get_verify_code")) {
				if (!isValidPhoneNum(mPhoneNum.getInputText()))
					return;
				Util.makeToast(getString(GetResource.getStringResource("nmgc_reg_is_getting_verifycode")),mContext);
				getPhoneVerifyCode(mPhoneNum.getInputText().toString());
			}else if (v.getId() == GetResource.getIdResource("nmgc_next_step")) {
				if (!isValidPhoneNum(mPhoneNum.getInputText()))
					return;
				// The typed code is not compared with the stored one here; it is sent to the
				// server later as smsCode, and only its presence is checked.
				if(TextUtils.isEmpty(mVerifyCode.getInputText()) || mGetVerifyCodeRusult == null){
					Util.makeToast(getString(GetResource.getStringResource("nmgc_reg_please_input_verifyCode")),mContext);
					return;
				}
				// The number the code went to is the one registered, whatever is typed since.
				mUsrName.setText(mGetVerifyCodeRusult.phoneNumber);
				mViewPhoneRegRoot.setVisibility(View.GONE);
				mViewSetPswRoot.setVisibility(View.VISIBLE);
			}else if (v.getId() == GetResource.getIdResource("nmgc_start_game")) {
				if (!isValidPhoneNum(mPhoneNum.getInputText()))
					return;
				if(TextUtils.isEmpty(mVerifyCode.getInputText()) || mGetVerifyCodeRusult == null){
					Util.makeToast(getString(GetResource.getStringResource("nmgc_reg_please_input_verifyCode")),mContext);
					return;
				}
				if (!isValidPwd(mSetPsw.getInputText()))
					return;
				// Registers the number the code was sent to, not the current text of the phone
				// field; the typed SMS code is read later on the worker thread.
				registByPhone(mGetVerifyCodeRusult.verifyCode,mGetVerifyCodeRusult.phoneNumber,mSetPsw.getInputText().toString());
			}else if (v.getId() == GetResource.getIdResource("nmgc_regist_another_way"))//跳转到普通注册页面
			{
				// Forwards mApiId so the other registration page reports to the same caller, and
				// finishes this page so back does not return to it.
				Intent it = new Intent();
				it.setClass(mContext, NormalRegActivity.class);
				it.putExtra("api_id", mApiId);
				startActivity(it);
		        finish();
			}
		}
	};

	private void showAccountExistDialog() {
		// Does nothing while the activity is finishing, because its window is going away.
		if (isFinishing())
			return;
		mAccountExistDialog = new AccountExistAlertDialog(mContext,
				0);
		mAccountExistDialog.setSelectCB(new AccountExistAlertDialog.SelectCB() {

			@Override
			public void onSelected() {
				dismissAccountExistDialog();
			}
		});
		mAccountExistDialog.show();
	}
	
	private void dismissAccountExistDialog() {
		if (isFinishing())
			return;
		if (mAccountExistDialog != null) {
			mAccountExistDialog.dismiss();
			// Clearing the field makes a repeated dismiss call do nothing.
			mAccountExistDialog = null;
		}
	}
	
	/**
	 * Requests a code for phoneNum on the executor and returns at once; the handler on the main
	 * looper turns the outcome into toasts and the resend countdown.
	 */
	protected void getPhoneVerifyCode(final String phoneNum) {

		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {

				int type = msg.what;
				Bundle b = msg.getData();

				switch (type) {

				// Failure branch: shows the message carried in the bundle.
				case 0:

					// A bundle without errorMsg, as the worker sends for exceptions other than
					// NearMeException, falls back to a generic network error toast.
					if (b.getString("errorMsg") != null) {
						int errorCode = b.getInt("errorCode");
						String errorMsg = b.getString("errorMsg");
						// A message that is a single space counts as no message, so nothing is
						// shown.
						if (errorMsg != null && !errorMsg.equalsIgnoreCase(" ")) {
							Util.makeToast(errorMsg,mContext);
						}

					} else {
						Util.makeToast(getString(GetResource.getStringResource("nmgc_reg_unpwd_net_error")),mContext);
					}
					break;

				case 1:
					Util.makeToast(getString(GetResource.getStringResource("nmgc_reg_already_send_verifycode")),mContext);
					
					//60秒倒计时后可重新获取
					postDelayed(new Runnable() {
						int i = 60;
						public void run() {
							Message msg = new Message();
							// The Message only carries the number; the post-decrement shows i and
							// then lowers it for the next tick.
							msg.what = i--;
							if (msg.what > 0) {
									mGetVerifyCodeBtn.setClickable(false);
									mGetVerifyCodeBtn.setText(msg.what+"");
									postDelayed(this, 1000);
							}else {
							      mGetVerifyCodeBtn.setClickable(true);
							      mGetVerifyCodeBtn.setText(getString(GetResource.getStringResource("nmgc_reg_get_verifycode_again")));
							}
						}
					}, 1000);
					break;
				}
			}
		};

		// Worker side: only resultCode "1001" counts as success, and any other code sends the
		// server's resultMsg to the failure branch.
		Runnable r = new Runnable() {
			@Override
			public void run() {
				try {
		            AccountParams accountParams = new AccountParams();
		            accountParams.add("mobile", phoneNum);
		           
					String result = AccountAgent.getInstance().regBySendCode(
					      mContext, getAccessToken(),
					      accountParams);

					LogUtil.i("NearMeOauth", "##" + result);
					JSONObject rlt = new JSONObject(result);
					String code = rlt.getString("resultCode");

					if (code.equalsIgnoreCase("1001")) {
						// Keeps the server's verifyCode together with the number this request was
						// sent for, so later edits to the phone field cannot change which number
						// is registered.
						mGetVerifyCodeRusult = new GetVerifyCodeResult("", rlt.getString("verifyCode"), "",phoneNum, code);
						MessageUtil.sendOkToHandler(handler);
					} else {
						Bundle b = new Bundle();
						b.putString("errorMsg", rlt.getString("resultMsg"));
						MessageUtil.sendFailToHandler(handler, b);
					}
					return;
				} catch (Exception e) {
					e.printStackTrace();
					Bundle b = new Bundle();
					// Only NearMeException fills the bundle; for example a JSONException from a
					// malformed reply sends an empty bundle.
					if (e instanceof NearMeException) {
						NearMeException exception = (NearMeException) e;
						// A statusCode of -1 or a null message is replaced by the localized
						// network error string.
						if (exception.statusCode != -1&& exception.errorMsg != null) {
							b.putInt("errorCode", exception.statusCode);
							b.putString("errorMsg", exception.errorMsg);

						} else {
							b.putInt("errorCode", exception.statusCode);
							b.putString("errorMsg",getString(GetResource.getStringResource("nmgc_global_networkerror")));
						}
					}
					MessageUtil.sendFailToHandler(handler, b);
				}
			}

		};
		mGCInternal.getExecutorService().execute(r);
	}
	
	/**
	 * Shows a loading indicator that both callbacks dismiss first, then registers and logs in on
	 * the executor.
	 */
	private void registByPhone(final String verifyCode,final String phoneNumber,final String psw) {
		showLoading(getString(GetResource.getStringResource("nmgc_reg_waiting")));
		Handler handler = MessageUtil.getCommonHandler(new MessageUtil.CommonHDCallback() {

			@Override
			public void onSuccess(Bundle data) {
				dismissLoading();
				// Reports success with code 1001 to the caller stored under mApiId before closing
				// the page.
				mApiManager.triggerSuccess(mApiId, Util.getStringByCode(1001), 1001);
				AnalyticUtil.onEvent(mContext, "EVENT_REG_TYPE", "EVENT_REG_TYPE_PHONE");
				finish();
			}

			@Override
			public void onFailure(Bundle data) {
				dismissLoading();
				if (data.getString("errorMsg") != null) {
					int errorCode = data.getInt("errorCode");
					String errorMsg = data.getString("errorMsg");
					if (errorMsg != null && !errorMsg.equalsIgnoreCase(" ")) {
						Util.makeToast(errorMsg,mContext);
					}
					
					// Code 2009 returns the user to the phone page so a new code can be requested;
					// 3004 opens the account-exists dialog; other codes only show the toast.
					if (2009 == errorCode) {
						Util.makeToast(errorMsg,mContext);
						
						mViewSetPswRoot.setVisibility(View.GONE);
						mViewPhoneRegRoot.setVisibility(View.VISIBLE);
						
					} else if (3004 == errorCode) {
						showAccountExistDialog();
					}

				} else {
					Util.makeToast(getString(GetResource.getStringResource("nmgc_reg_unpwd_net_error")),mContext);
				}
			}
		});

		Runnable r = new Runnable() {

			@Override
			public void run() {
				try {

					// The password is encrypted together with the phone number, and ciphertext is
					// built over the number plus that encrypted password; both go out with the
					// server's verifycode and the typed SMS code.
					String pwdEnc = MyCoder.encryptPwd(phoneNumber, psw);
					String ciphertext = MyCoder.encryptCertification(phoneNumber
							+ pwdEnc);
					AccountParams accountParams = new AccountParams();
		            accountParams.add("mobile", phoneNumber);
		            accountParams.add("pwd", pwdEnc);
		            accountParams.add("ciphertext", ciphertext);
					accountParams.add("verifycode", mGetVerifyCodeRusult.verifyCode);
					accountParams.add("smsCode", mVerifyCode.getInputText().toString());
		            
		            String result = AccountAgent.getInstance().checkCodeAndReg(mContext,
		            		getAccessToken(), accountParams);
		            
					JSONObject rlt = new JSONObject(result);
					String code = rlt.getString("resultCode");
					String errorMsg = rlt.getString("resultMsg");
					// On "1001" the new account is logged in at once: a token is fetched using the
					// number and plain password, then user info, then it is stored as the current
					// login with remember-password on.
					if (code.equalsIgnoreCase("1001")) {
						String accessToken = AccountAgent.getInstance().getXauthAccessToken(mContext, phoneNumber, psw);
						AccessToken at = new AccessToken(accessToken);
						String userString = AccountAgent.getInstance().getGCUserInfo(mContext, at);
						try {
							AccountManager.AccountInfo accountInfo = new AccountManager.AccountInfo(userString);
							accountInfo.setTokenKey(at.getToken());
							accountInfo.setTokenSecret(at.getSecret());
							accountInfo.setNeedRemPwd(true);
							mAccountManager.setCurrentLoginAccount(accountInfo, true);
							LogUtil.i("NearMeOauth", "##手机号注册方式登录成功");
							MessageUtil.sendOkToHandler(handler);
						} catch (Exception e) {
							// Rethrown as NearMeException so the outer catch builds the failure
							// bundle.
							throw new NearMeException(e);
						}
					} else {
						Bundle b = new Bundle();
						// A resultCode that is not numeric makes parseInt throw; the catch below
						// then sends an empty bundle, which shows the generic error toast.
						b.putInt("errorCode", Integer.parseInt(code));
						b.putString("errorMsg", errorMsg);
						MessageUtil.sendFailToHandler(handler, b);
					}
					return;
				} catch (Exception e) {
					e.printStackTrace();
					Bundle b = new Bundle();
					if (e instanceof NearMeException) {
						NearMeException exception = (NearMeException) e;
						if (exception.statusCode != -1
								&& exception.errorMsg != null) {
							
							b.putInt("errorCode", exception.statusCode);
							b.putString("errorMsg", exception.errorMsg);
						} else {
							b.putInt("errorCode", exception.statusCode);
							// This fallback is a fixed literal, not the resource string that
							// getPhoneVerifyCode uses.
							b.putString("errorMsg", "网络异常");
						}
						
					}
					MessageUtil.sendFailToHandler(handler, b);
				}
			}
		};
		mGCInternal.getExecutorService().execute(r);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		mApiManager.triggerFailure(mApiId, Util.getStringByCode(1008),
				1008);
		dismissAccountExistDialog();
	}
	
}
