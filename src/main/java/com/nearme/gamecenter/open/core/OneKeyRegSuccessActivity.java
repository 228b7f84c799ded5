/*
 * Finishes fast registration in two network stages that run in a fixed order. initData reads the
 * mobile number, verify code, selected IMSI and bind flag from the launching intent, and initViews
 * uses them for the title and the shown name. When the user taps start, checkToSetPsw validates
 * the password and runs a background request that sets it. Only a JSON reply whose resultCode is
 * "1001" stores the token key and secret and leads on to startGame. startGame runs a second
 * background task: it fetches the user info with that token, removes the visitor account, saves
 * the new account as the current login, reports code 1001 and finishes. Failures in either stage
 * end in a toast, and back reports code 1008.
 */
package com.nearme.gamecenter.open.core;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.nearme.gamecenter.open.core.framework.AccountManager;
import com.nearme.gamecenter.open.core.util.AnalyticUtil;
import com.nearme.gamecenter.open.core.util.GetResource;
import com.nearme.gamecenter.open.core.util.MessageUtil;
import com.nearme.gamecenter.open.core.util.MyCoder;
import com.nearme.gamecenter.open.core.util.Util;
import com.nearme.gamecenter.open.core.view.InputBar;
import com.nearme.oauth.log.NearMeException;
import com.nearme.oauth.model.AccessToken;
import com.nearme.oauth.model.AccountParams;
import com.nearme.oauth.open.AccountAgent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 快速注册成功页面
 * Final step of fast registration: the user sets a password, then is logged in with the
 * returned token.
 */
public class OneKeyRegSuccessActivity extends LogOrRegBaseActivity {
	private TextView mUserName;
	private TextView mStartGameBtn;
	private InputBar mPsw;
	private String mMobile;
	private String mVerifyCode;
	private String mSelectedImsi;
	/**
	 * mTokenKey and mTokenSecret are written by the first worker task and read by startGame. They
	 * stay null unless the first stage succeeded.
	 */
	private String mTokenKey;
	private String mTokenSecret;
	private TextView mBindVisitorTv;
	/**
	 * Comes from the "bind_to_visitor" extra and defaults to false. When true, the bind success
	 * text is shown and the upgrade title is used instead of the fast-registration title.
	 */
	private boolean mIsToBind;
	private TextView mTitle;
	/**
	 * The password is copied here on the UI thread so the worker task reads a fixed value and not
	 * the live input bar.
	 */
	private String inputPsw = "";

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(GetResource.getLayoutResource("nmgc_fast_reg_success"));
		// This guard works like the one on the registration screen: below API 11 the call is
		// skipped.
		if (Build.VERSION.SDK_INT >= 11) {
			setFinishOnTouchOutside(false);
		}
		// initData has to run first, because initViews reads mIsToBind and mMobile.
		initData();
		initViews();
	}

	private void initViews() {
		mTitle = (TextView) findViewById(GetResource
				.getIdResource("nmgc_regist_title"));
		mBindVisitorTv = (TextView) findViewById(GetResource
				.getIdResource("nmgc_update_account_success"));
		mUserName = (TextView) findViewById(GetResource
				.getIdResource("nmgc_user_name"));
		mStartGameBtn = (TextView) findViewById(GetResource
				.getIdResource("nmgc_start_game"));
		mPsw = (InputBar) findViewById(GetResource
				.getIdResource("nmgc_reset_psw"));
		if (mIsToBind) {
			mBindVisitorTv.setVisibility(View.VISIBLE);
			mTitle.setText(GetResource
					.getStringResource("nmgc_update_account_success_title"));
		} else {
			mBindVisitorTv.setVisibility(View.GONE);
			mTitle.setText(GetResource.getStringResource("nmgc_fast_reg"));
		}
		if (mUserName != null) {
			// A null mobile extra leaves the name view with its layout text.
			if (mMobile != null) {
				mUserName.setText(mMobile);
			}
		}
		mStartGameBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				checkToSetPsw();
			}

		});
	}

	private void initData() {
		Intent intent = getIntent();
		mMobile = intent.getStringExtra("mobile");
		mVerifyCode = intent.getStringExtra("verifyCode");
		mSelectedImsi = intent.getStringExtra("selectedImsi");
		mIsToBind = intent.getBooleanExtra("bind_to_visitor",
				false);
	}


	/**
	 * 开始游戏前，检查是否要设置密码
	 */
	private void checkToSetPsw() {
		inputPsw = mPsw.getInputText().toString();
		if (!isValidPwd(inputPsw)) {
			return;
		}
		// The loading dialog shown here is dismissed by either callback. On success, startGame
		// shows its own dialog for the second stage.
		showLoading(getString(GetResource
				.getStringResource("nmgc_global_islogin")));
		final Handler handler = MessageUtil
				.getCommonHandler(new MessageUtil.CommonHDCallback() {

					@Override
					public void onSuccess(Bundle data) {
						dismissLoading();
						startGame();
					}

					@Override
					public void onFailure(Bundle data) {
						dismissLoading();
						// The toast shows rltMsg as given: the server's resultMsg, the fixed
						// non-JSON text, or the text mapped from an exception.
						if (data != null) {
							data.getString("rltCode");
							String rltMsg = data.getString("rltMsg");
							Toast.makeText(mContext, rltMsg, Toast.LENGTH_LONG)
									.show();
						}
					}
				});
		Runnable runnable = new Runnable() {
			@Override
			public void run() {

				Bundle bundle = new Bundle();

				// Here the password is keyed by the selected IMSI, not the mobile number, and the
				// ciphertext is computed over the IMSI followed by the encrypted password.
				String pwdEnc = MyCoder.encryptPwd(mSelectedImsi, inputPsw);
				String ciphertext = MyCoder
						.encryptCertification(mSelectedImsi + pwdEnc);
				AccountParams accountParams = new AccountParams();
				accountParams.add("verifyCode", mVerifyCode);
				accountParams.add("password", pwdEnc);
				accountParams.add("ciphertext", ciphertext);
				accountParams.add("mobile", mMobile);
				String rlt;
				String rltCode;
				String rltMsg;
				try {
					// The static FastRegActivity.mSelectedInd is passed along with the request, so
					// its current value affects this call.
					rlt = AccountAgent.getInstance().getRegSetNewPwdInfo(
							mContext, getAccessToken(), accountParams,
							FastRegActivity.mSelectedInd);
					try {
						JSONObject jsonRlt = new JSONObject(rlt);
						rltCode = jsonRlt.getString("resultCode");
						rltMsg = jsonRlt.getString("resultMsg");
						// The token fields are set before the OK message is sent, because the
						// success callback calls startGame, which builds its token from them.
						if ("1001".equalsIgnoreCase(rltCode)) {
							bundle.putString("rltCode", rltCode);
							bundle.putString("rltMsg", rltMsg);
							mTokenKey = jsonRlt.getString("token");
							mTokenSecret = jsonRlt.getString("tokenSecret");
							MessageUtil.sendOkToHandler(handler, bundle);

						} else {
							bundle.putString("rltCode", rltCode);
							bundle.putString("rltMsg", rltMsg);
							MessageUtil.sendFailToHandler(handler, bundle);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						bundle.putString("rltMsg", "return type error,not json");
						bundle.putString("rltCode", String
								.valueOf(1009));
						MessageUtil.sendFailToHandler(handler, bundle);
					}
				} catch (NearMeException e) {
					e.printStackTrace();
					String message;
					// If the exception maps to 1006, its own message is shown and its statusCode
					// is kept as well. Any other code shows the standard text for that code.
					// rltCode always carries the exception's status code.
					int code = Util.changeCauseToCode(e);
					if (code == 1006) {
						message = e.getMessage();
						bundle.putString("statusCode", String.valueOf(e.statusCode));
					} else {
						message = Util.getStringByCode(code);
					}
					bundle.putString("rltMsg", message);
					bundle.putString("rltCode", String.valueOf(e
							.getStatusCode()));
					MessageUtil.sendFailToHandler(handler, bundle);
				}
			}
		};
		mGCInternal.getExecutorService().execute(runnable);
	}

	/**
	 * 开始游戏
	 */
	private void startGame() {
		showLoading(getString(GetResource
				.getStringResource("nmgc_global_islogin")));
		final Handler handler = MessageUtil
				.getCommonHandler(new MessageUtil.CommonHDCallback() {

					@Override
					public void onSuccess(Bundle data) {
						dismissLoading();
						mApiManager.triggerSuccess(mApiId,
								Util.getStringByCode(1001), 1001);
						AnalyticUtil.onEvent(mContext, "EVENT_REG_TYPE",
								"EVENT_REG_TYPE_FAST");
						OneKeyRegSuccessActivity.this.finish();
					}

					@Override
					public void onFailure(Bundle data) {
						dismissLoading();
						// If no message comes back, the generic retry-login text is shown.
						String message = data.getString("message");
						if (TextUtils.isEmpty(message))
							Util.makeToast(
									mContext.getString(GetResource
											.getStringResource("nmgc_global_loginretry")),
									mContext);
						else
							Util.makeToast(message, mContext);
					}
				});
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				try {
					// The token is rebuilt from the key and secret stored by the first stage.
					AccessToken at = new AccessToken(mTokenKey, mTokenSecret);
					String userString = AccountAgent.getInstance()
							.getGCUserInfo(mContext, at);
					try { // 对返回的数据 进行解析 - 如果异常，就抛出异常，由外部处理
						// The visitor account is removed before the new account is saved. Any
						// failure from here through saving becomes a NearMeException and is
						// reported through the failure path.
						mAccountManager.removeVisitor();
						AccountManager.AccountInfo accountInfo = new AccountManager.AccountInfo(userString);
						// The mobile number is shown as the account name.
						accountInfo.setShowAccountName(mMobile);
						accountInfo.setTokenKey(at.getToken());
						accountInfo.setTokenSecret(at.getSecret());
						accountInfo.setNeedRemPwd(true); 
						mAccountManager.setCurrentLoginAccount(accountInfo,
								true);
						MessageUtil.sendOkToHandler(handler);

					} catch (Exception e) {
						throw new NearMeException(e);
					}

				} catch (NearMeException e) {
					e.printStackTrace();
					Bundle bundle = new Bundle();
					String message;
					int code = Util.changeCauseToCode(e);
					// Messages are mapped the same way as in the first stage, but here only the
					// text is passed on, under "message".
					if (code == 1006) {
						message = e.getMessage();
						bundle.putString("statusCode", String.valueOf(e.statusCode));
					} else {
						message = Util.getStringByCode(code);
					}
					bundle.putString("message", message);
					MessageUtil.sendFailToHandler(handler, bundle);
				}
			}
		};
		mGCInternal.getExecutorService().execute(runnable);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Leaving with back reports failure code 1008 to the caller, even after a password has
		// been set.
		mApiManager.triggerFailure(mApiId, Util.getStringByCode(1008), 1008);
	}

}
