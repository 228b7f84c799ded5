/*
 * Binds a phone number to the current account in two steps on a single screen. Step one checks the
 * typed number and asks the server for a code, stores the reply in mStepOneResult, and starts a
 * 60-second countdown on the send button. Step two sends the typed code, the verifyCode from step
 * one and the saved number; it will not run until step one has succeeded. Each network call runs
 * on an executor and reports back through a Handler from MessageUtil, which dismisses the loading
 * dialog and shows a toast. Only resultCode "1001" in step two sets result 1001 and finishes.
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
import com.nearme.oauth.model.AccountParams;
import com.nearme.oauth.open.AccountAgent;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class BindNewActivity extends BaseActivity {

	private ImageView mStepOneX;
	private EditText mStepOneInput;
	private TextView mStepOneButton;

	private ImageView mStepTwoX;
	private EditText mStepTwoInput;
	private TextView mStepTwoButton;

	/**
	 * Stays null until a send-code reply carries resultCode "1001"; the step-two button checks it,
	 * and only its verifyCode is read later.
	 */
	private StepOneResult mStepOneResult = null;
	/**
	 * Set when a number passes validation, before the server replies; step two sends it as the
	 * mobile and shows it as the account's new display name.
	 */
	private String mTempPhoneNum;
	/**
	 * Read on the UI thread at click time, then used by the background runnable in
	 * bindVisitorByCode.
	 */
	private String mTempCode;

	private Context mContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mContext = this;

		setContentView(R.layout.nmgc_bind_phone);

		setUpViews();
	}

	private void setUpViews() {
		mStepOneX = (ImageView) findViewById(R.id.nmgc_stepone_x);
		mStepTwoX = (ImageView) findViewById(R.id.nmgc_steptwo_x);

		mStepOneInput = (EditText) findViewById(R.id.nmgc_reg_stepone_input);
		mStepTwoInput = (EditText) findViewById(R.id.nmgc_reg_steptwo_input);

		mStepOneButton = (TextView) findViewById(R.id.nmgc_reg_stepone_button);
		mStepTwoButton = (TextView) findViewById(R.id.nmgc_reg_steptwo_button);

		mStepOneX.setOnClickListener(mOCL);
		mStepTwoX.setOnClickListener(mOCL);
		mStepOneButton.setOnClickListener(mOCL);
		mStepTwoButton.setOnClickListener(mOCL);
	}

	private boolean isValid(CharSequence target) {
		// Accepts exactly 11 digits starting with 1 and a second digit from the class:
		// "13812345678" matches, while "12812345678" and the 10-digit "1381234567" fail.
		String regex = "^[1]{1}[3|4|5|8]{1}[0-9]{9}$";
		String s = target.toString();
		if (s.matches(regex)) {
			return true;
		}
		return false;
	}

	/**
	 * Shared by all four clickable views and dispatches on the view id; the two X images only
	 * clear their own input.
	 */
	private View.OnClickListener mOCL = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.nmgc_stepone_x) {
				mStepOneInput.setText("");
			} else if (v.getId() == R.id.nmgc_steptwo_x) {
				mStepTwoInput.setText("");
			} else if (v.getId() == R.id.nmgc_reg_stepone_button) {
				String content = mStepOneInput.getText().toString();
				// The empty check runs first so an empty field gets its own message instead of the
				// format error.
				if (TextUtils.isEmpty(content)) {
					Util.makeToast(
							getString(R.string.nmgc_reg_empty_phone_number),
							mContext);
					return;
				}
				if (!isValid(content)) {
					Util.makeToast(
							getString(R.string.nmgc_reg_error_phone_number),
							mContext);
					return;
				}
				mTempPhoneNum = content;
				bindVisitorSendCode(content);
			} else if (v.getId() == R.id.nmgc_reg_steptwo_button) {
				if (mStepOneResult == null) {
					Util.makeToast(
							getString(R.string.nmgc_bind_pleasedostepone),
							mContext);
					return;
				}
				// The code is stored before its empty check, so a blank entry still overwrites the
				// previous value.
				mTempCode = mStepTwoInput.getText().toString();
				if (TextUtils.isEmpty(mTempCode)) {
					Util.makeToast(
							getString(R.string.nmgc_reg_pleaseinputcode),
							mContext);
				} else {
					bindVisitorByCode();
				}
			}
		}
	};

	/**
	 * Shows a loading dialog, then calls the server off the UI thread; every result path below
	 * dismisses the dialog.
	 */
	private void bindVisitorByCode() {
		final Dialog ld = ViewUtil.createLoadingDia(this,
				getString(R.string.nmgc_bind_isbinding));
		ld.show();
		final Handler h = MessageUtil
				.getCommonHandler(new MessageUtil.CommonHDCallback() {
					@Override
					public void onSuccess(Bundle b) {
						try {
							JSONObject json = new JSONObject(
									b.getString("result"));
							String code = json.getString("resultCode");
							// On "1001" the dialog stays up until the user-info fetch answers, and
							// either of its callbacks dismisses it.
							if (code.equalsIgnoreCase("1001")) {
								GameCenterSDK.getInstance().doGetUserInfo(
										new ApiCallback() {
											@Override
											public void onSuccess(String s, int i) {
												ld.dismiss();
												// The result must be set before finish() so the
												// caller receives 1001.
												setResult(1001);
												AccountManager.AccountInfo info = mAccountManager
														.getCurrentLoginAccount();
												info.setShowAccountName(mTempPhoneNum);
												mAccountManager
														.refreshCurrentAccountShowName(info);
												sendBroadcast(new Intent(
														"com.nearme.gamecenter.open.refresh_profile"));
												Util.makeToast(
														getString(R.string.nmgc_bind_success),
														mContext);
												// When the screen was opened for an API call (mApiId
												// non-zero), that call is answered before the screen
												// closes.
												if (mApiId != 0) {
													callbackOk();
												}
												finish();
											}

											@Override
											public void onFailure(String s,
													int i) {
												ld.dismiss();
												Util.makeToast(
														getString(R.string.nmgc_bind_failure),
														mContext);
											}
										});
							} else if (code.equalsIgnoreCase("4004")
									|| code.equalsIgnoreCase("2009")) {
								// 验证码错误 openthrid 已存在
								ld.dismiss();
								Util.makeToast(
										getString(R.string.nmgc_reg_verifycode_error),
										mContext);
							} else {
								// Any other result code shows the failure text with the string
								// Util.getStringByCode returns for 1004 appended.
								ld.dismiss();
								Util.makeToast(
										getString(R.string.nmgc_bind_failure)
												+ Util.getStringByCode(1004),
										mContext);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							// A reply that is not valid JSON goes through onFailure so the dialog
							// is still dismissed.
							onFailure(b);
						}
					}

					@Override
					public void onFailure(Bundle b) {
						ld.dismiss();
						Util.makeToast(getString(R.string.nmgc_bind_failure),
								mContext);
					}
				});
		Runnable r = new Runnable() {
			@Override
			public void run() {
				try {
					AccountParams params = new AccountParams();
					params.add("authCode", mTempCode);
					params.add("verifyCode", mStepOneResult.verifyCode);
					params.add("mobile", mTempPhoneNum);
					// Authenticated with a token built from the account manager's request token
					// string.
					String result = AccountAgent.getInstance().bindPhoneNewTwo(
							mContext,
							new AccessToken(mAccountManager
									.getRequestTokenString()), params);
					Util.makeToast(result,mContext);
					Bundle b = new Bundle();
					b.putString("result", result);
					MessageUtil.sendOkToHandler(h, b);
				} catch (NearMeException e) {
					e.printStackTrace();
					// Errors from the call reach the handler's onFailure instead of its onSuccess.
					sendErrorMessageToHandler(h, e);
				}
			}
		};
		runARunnable(r);
	}

	private void bindVisitorSendCode(final String mobile) {
		final Dialog ld = ViewUtil.createLoadingDia(this,
				getString(R.string.nmgc_reg_isgettingcode));
		ld.show();
		final Handler h = MessageUtil
				.getCommonHandler(new MessageUtil.CommonHDCallback() {
					@Override
					public void onFailure(Bundle b) {
						ld.dismiss();
						// A Bundle without this key returns 0, so failures routed here from
						// onSuccess never trigger the 1005 branch.
						int code = b.getInt("error_code");
						
						Util.makeToast(
								getString(R.string.nmgc_reg_getcode_error),
								mContext);
						// Only error code 1005 closes the screen, passing 1005 as its result;
						// other errors leave it open to retry.
						if (code == 1005) {
							setResult(1005);
							finish();
						}
					}

					@Override
					public void onSuccess(Bundle b) {
						ld.dismiss();
						try {
							JSONObject json = new JSONObject(
									b.getString("result"));
							String code = json.getString("resultCode");
							if (code == null) {
								onFailure(b);
								return;
							}
							if (code.equalsIgnoreCase("1001")) {
								// The verifyCode saved here is what bindVisitorByCode later sends
								// with the user's code.
								mStepOneResult = new StepOneResult("",
										json.getString("verifyCode"), "", mobile);
								Util.makeToast(
										getString(R.string.nmgc_bind_getcode_success),
										mContext);
								// The countdown starts only after a successful send, so the button
								// stays usable after errors.
								startTimer();
							} else if (code.equalsIgnoreCase("3004")) {
								// 电话号码已注册
								mStepOneInput.setText("");
								Util.makeToast(
										getString(R.string.nmgc_reg_numberhasreg),
										mContext);
							} else if (code.equalsIgnoreCase("3016")) {
								// 一天内多次获取验证码
								Util.makeToast(
										getString(R.string.nmgc_reg_getcode_duole),
										mContext);
							} else if (code.equalsIgnoreCase("3023")){
								Util.makeToast(getString(R.string.nmgc_reg_getcode_not_support_num), mContext);
							} else {
								// Unknown codes are logged with the full reply and then treated as
								// a failure.
								LogUtil.i("NearMeOauth",
										"bindVisitorSendCode error : "
												+ json);
								onFailure(b);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							onFailure(b);
						}
					}
				});
		Runnable r = new Runnable() {
			@Override
			public void run() {
				try {
					AccountParams params = new AccountParams();
					params.add("mobile", mobile);
					String result = AccountAgent.getInstance().bindPhoneNewOne(
							mContext,
							new AccessToken(mAccountManager
									.getRequestTokenString()), params);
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

	private void runARunnable(Runnable r) {
		// All network work for this screen goes through the shared executor held by mGCInternal.
		mGCInternal.getExecutorService().execute(r);
	}

	/**
	 * Created with the activity on the main thread, so countdown messages from the Timer thread
	 * are handled where the button can be changed; msg.what is the seconds left.
	 */
	final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Messages 60 down to 1 show the number with the button disabled; the next message (0)
			// restores the resend text and cancels the timer, about 61 seconds after start.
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

	/**
	 * Null until the first successful send, and replaced by a new Timer on each later send.
	 */
	private Timer timer;

	private void startTimer() {
		// The first tick comes one second after the send succeeds, then one per second.
		long delay = 1000;
		long period = 1000;
		mStepOneButton.setEnabled(false);
		// counts down from 60 once per second
		timer = new Timer();
		timer.schedule(new TimerTask() {
			int i = 60;

			public void run() {
				Message m = new Message();
				// Post-decrement sends the current count first, so the first message is 60.
				m.what = i--;
				handler.sendMessage(m);
			}
		}, delay, period);

	}

	@Override
	public void onBackPressed() {
		// Leaving with Back answers a pending API call the same way a successful bind does.
		if (mApiId != 0) {
			callbackOk();
		}
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		// A countdown still running when the screen closes stops with it.
		if (timer != null) {
			timer.cancel();
		}
		super.onDestroy();
	}

}
