/*
 * Registers an account by username and password and then logs the user in with it. A click on the
 * register button checks the network, validates the name and then the password, and calls
 * completeUsrPwdReg. That method shows a loading dialog and runs the network work on the shared
 * executor. The worker encrypts the password, registers, turns the reply into an access token,
 * fetches the user info and saves it as the current login account. The result goes back through a
 * handler: success reports code 1001 and closes the screen, and failure shows a toast.
 */
package com.nearme.gamecenter.open.core;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.nearme.gamecenter.open.core.framework.AccountManager;
import com.nearme.gamecenter.open.core.util.AnalyticUtil;
import com.nearme.gamecenter.open.core.util.GetResource;
import com.nearme.gamecenter.open.core.util.MessageUtil;
import com.nearme.gamecenter.open.core.util.MyCoder;
import com.nearme.gamecenter.open.core.util.NetUtil;
import com.nearme.gamecenter.open.core.util.Util;
import com.nearme.gamecenter.open.core.view.InputBar;
import com.nearme.oauth.log.LogUtil;
import com.nearme.oauth.log.NearMeException;
import com.nearme.oauth.model.AccessToken;
import com.nearme.oauth.model.AccountParams;
import com.nearme.oauth.open.AccountAgent;

@SuppressLint("NewApi")
public class NormalRegActivity extends LogOrRegBaseActivity {

	private TextView mUsrNameRegistBtn;

	private InputBar nick;
	private InputBar passWord;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(GetResource.getLayoutResource("nmgc_normal_reg"));
		// setFinishOnTouchOutside only exists from API 11, so older devices skip it; on newer ones
		// a touch outside the window does not close the screen.
		if (Build.VERSION.SDK_INT >= 11) {
			setFinishOnTouchOutside(false);
		}
		initViews();
	}

	private void initViews() {

		mUsrNameRegistBtn = (TextView) findViewById(GetResource
				.getIdResource("account_register_usr"));
		nick = (InputBar) findViewById(GetResource
				.getIdResource("account_input_area"));
		passWord = (InputBar) findViewById(GetResource
				.getIdResource("password_input_area"));

		// Both input bars are shown without their labels.
		nick.setLabelVisiblity(false);
		passWord.setLabelVisiblity(false);

		mUsrNameRegistBtn.setOnClickListener(OCL);
	}

	/**
	 * The listener checks the view id, so only the register button starts registration.
	 */
	View.OnClickListener OCL = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v.getId() == GetResource.getIdResource("account_register_usr")) {
				// The network check comes first, so no request is queued while offline; a long
				// toast explains why and nothing else runs.
				if (!NetUtil.isNetWorkOk(mContext)) {
					Toast.makeText(
							mContext,
							GetResource
									.getStringResource("nmgc_global_networkerror"),
							Toast.LENGTH_LONG).show();
					return;
				}

				// Validation stops at the first bad field, with the name checked before the
				// password.
				if (!isValidUserName(nick.getInputText())) {
					return;
				}
				if (!isValidPwd(passWord.getInputText())) {
					return;
				}
				completeUsrPwdReg(nick.getInputText().toString(), passWord
						.getInputText().toString());
			}
		}
	};

	/**
	 * The loading dialog stays up until one of the handler callbacks dismisses it; both of them
	 * do.
	 */
	protected void completeUsrPwdReg(final String name, final String pwd) {
		final Handler handler = MessageUtil
				.getCommonHandler(new MessageUtil.CommonHDCallback() {

					@Override
					public void onSuccess(Bundle data) {
						dismissLoading();
						// The caller is told of success with code 1001 before the screen finishes.
						mApiManager.triggerSuccess(mApiId,
								Util.getStringByCode(1001), 1001);
						LogUtil.i("byl", "NormalRegActivity---regist---seuccess---onEvent");
						AnalyticUtil.onEvent(mContext, "EVENT_REG_TYPE",
								"EVENT_REG_TYPE_NORMAL");
						NormalRegActivity.this.finish();
					}

					@Override
					public void onFailure(Bundle data) {
						dismissLoading();
						if (data.getString("errorMsg") != null) {
							int errorCode = data.getInt("errorCode");
							// 3002 gets a local "username exists" message; any other code shows
							// the server's errorMsg. Without one, the network error text shows.
							if (errorCode == 3002) { // 用户名 已存在
								Util.makeToast(
										getString(GetResource
												.getStringResource("nmgc_reg_unpwd_username_exist")),
										mContext);
							} else {
								String message = data.getString("errorMsg");
								Util.makeToast(message, mContext);
							}
						} else {
							Util.makeToast(
									getString(GetResource
											.getStringResource("nmgc_reg_unpwd_net_error")),
									mContext);
						}
					}
				});

		showLoading(getString(GetResource
				.getStringResource("nmgc_reg_waiting")));

		Runnable regRunnable = new Runnable() {

			@Override
			public void run() {
				try {
					// The password is encrypted together with the name, and the ciphertext is
					// computed over the name followed by the encrypted password, so both depend on
					// the exact name string.
					String pwdEnc = MyCoder.encryptPwd(name, pwd);
					String ciphertext = MyCoder
							.encryptCertification(name + pwdEnc);

					AccountParams accountParams = new AccountParams();
					accountParams.add("x_auth_username", name);
					accountParams.add("x_auth_password", pwdEnc);
					accountParams.add("ciphertext", ciphertext);

					String result = AccountAgent.getInstance().regByPwd(
							mContext, getAccessToken(), accountParams);

					// The registration reply is parsed straight into an AccessToken, and that
					// token is used at once to fetch the user info.
					AccessToken at = new AccessToken(result);
					String userString = AccountAgent.getInstance()
							.getGCUserInfo(mContext, at);
					try { // 对返回的数据 进行解析 - 如果异常，就抛出异常，由外部处理
						AccountManager.AccountInfo accountInfo = new AccountManager.AccountInfo(userString);
						accountInfo.setTokenKey(at.getToken());
						accountInfo.setTokenSecret(at.getSecret());
						// The account is marked to remember its password and saved as the current
						// login.
						accountInfo.setNeedRemPwd(true);
						mAccountManager.setCurrentLoginAccount(accountInfo,
								true);
						LogUtil.i("NearMeOauth", "##用户名注册方式登录成功");
						MessageUtil.sendOkToHandler(handler);

					} catch (Exception e) {
						throw new NearMeException(e);
					}

				} catch (Exception e) {
					e.printStackTrace();
					Bundle bundle = new Bundle();
					// For any other exception the bundle stays empty; onFailure then shows the
					// network error text.
					if (e instanceof NearMeException) {
						NearMeException exception = (NearMeException) e;
						// The code and message come from the exception. If errorMsg is null,
						// onFailure still shows the generic network text even though a code is
						// present.
						bundle.putInt("errorCode", exception.statusCode);
						bundle.putString("errorMsg", exception.errorMsg);
					}
					MessageUtil.sendFailToHandler(handler, bundle);
				}
			}
		};
		// The network calls run on the executor and not in the click handler.
		this.mGCInternal.getExecutorService().execute(regRunnable);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Leaving with back reports failure code 1008 to the caller.
		mApiManager.triggerFailure(mApiId, Util.getStringByCode(1008), 1008);
	}

}
