/*
 * Lets a user who has just been created by one-key registration choose a password, then logs them
 * in with it. Submitting checks the agreement box and password, encrypts the password with the
 * mobile number and runs OnKeyRegSetPswTask. On result code 1001 it runs LoginAccountTask with an
 * MD5 of the same password, and the login result goes back as a UserEntity through a Messenger
 * wrapping the constructor's handler. The cancel path reports through that Messenger too. mPsw,
 * set at submit, is shared by both tasks, and a progress dialog spans from submit until login ends
 * or submit fails.
 */
package com.nearme.gamecenter.open.core.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.nearme.aidl.UserEntity;
import com.nearme.gamecenter.open.core.util.GetResource;
import com.oppo.usercenter.opensdk.login.AccountLoginListener;
import com.oppo.usercenter.opensdk.parse.CheckRegResultTask;
import com.oppo.usercenter.opensdk.parse.LoginAccountTask;
import com.oppo.usercenter.opensdk.parse.OnKeyRegSetPswTask;
import com.oppo.usercenter.opensdk.register.OneKeyRegSetPswListener;
import com.oppo.usercenter.opensdk.security.MyCoder;
import com.oppo.usercenter.opensdk.util.ApkInfoHelper;
import com.oppo.usercenter.opensdk.util.HmacHelper;
import com.oppo.usercenter.opensdk.util.StringUtil;
import com.oppo.usercenter.opensdk.util.UcSdkUtil;
import com.oppo.usercenter.opensdk.widget.CustomAlertDialog;
import com.oppo.usercenter.opensdk.widget.CustomProgressDialog;
import com.oppo.usercenter.opensdk.widget.CustomToast;
import com.oppo.usercenter.opensdk.widget.InputView;

/**
 * 一机一码,一键注册后直接设置密码
 */
public class OnKeyRegSetPswDia extends BaseDialog implements
		View.OnClickListener, OneKeyRegSetPswListener, AccountLoginListener {
	/**
	 * Created on first use and reused for later submits.
	 */
	private CustomProgressDialog mProgressDialog;
	/**
	 * Wraps ucLoginHandler; every outcome is sent through it as what 0 with a UserEntity as obj.
	 */
	private Messenger mOutMessenger;
	Handler mUcLoginHandler;
	private CheckRegResultTask.CheckRegResult mCheckRegResult;
	private String mPsw;
	private InputView mInputView;
	private CheckBox mCheckBox;

	/**
	 * Neither cancelable nor closable by an outside touch. The back key leads to the cancel
	 * confirmation, and only that confirmation or a successful login closes this dialog.
	 */
	public OnKeyRegSetPswDia(Context context, int theme,
			Handler ucLoginHandler, CheckRegResultTask.CheckRegResult checkRegResult) {
		super(
				context,
				GetResource
						.getStyleResource("nmgc_auto_login_dialog_center"));
		setCancelable(false);
		setCanceledOnTouchOutside(false);
		this.mUcLoginHandler = ucLoginHandler;
		mOutMessenger = new Messenger(ucLoginHandler);
		this.mCheckRegResult = checkRegResult;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(GetResource
				.getLayoutResource("nmgc_one_key_reg_set_psw_dia_layout"));
		initView();
	}

	private void initView() {
		TextView userName = (TextView) findViewById(GetResource
				.getIdResource("text_reg_success_account"));
		// Without a mobile number the account line is hidden; otherwise the number fills the
		// string resource, which is parsed as HTML.
		if (!TextUtils.isEmpty(mCheckRegResult.mobile)) {
			userName.setText(Html.fromHtml(mContext.getString(
					GetResource
							.getStringResource("fragment_register_account_name"),
					mCheckRegResult.mobile)));
		} else {
			userName.setVisibility(View.GONE);
		}

		mCheckBox = (CheckBox) findViewById(GetResource
				.getIdResource("register_attention_matter_agree"));
		TextView registerHint = (TextView) findViewById(GetResource
				.getIdResource("register_clause"));
		registerHint.setOnClickListener(this);

		mInputView = (InputView) findViewById(GetResource
				.getIdResource("register_password_input_view"));
		// Caps password input at 16 characters.
		mInputView.setMaxLenght(16);

		findViewById(GetResource.getIdResource("submit_psw"))
				.setOnClickListener(this);
	}

	/**
	 * Back asks for confirmation instead of closing, so the caller always receives either a cancel
	 * or a login entity.
	 */
	@Override
	public void onBackPressed() {
		showCancelAlterDialog();
	}

	private void sendCancleCallback() {
		UserEntity userEntity = new UserEntity(30001004,
				"register cancle", "", "");
		sendLoginCallback(userEntity);
	}

	/**
	 * If sending throws RemoteException, the trace is printed and the dialog carries on without
	 * retrying.
	 */
	private void sendLoginCallback(UserEntity userEntity) {
		if (mOutMessenger != null) {
			Message msg = Message.obtain(null, 0, userEntity);
			try {
				mOutMessenger.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 提交密码
	 * */
	private void submitPsw() {
		// Checks run in order: agreement box, empty password, password format, then network. Each
		// failure returns before any request starts.
		String psw = mInputView.getInputContent();
		if (!mCheckBox.isChecked()) {
			CustomToast.showToast(
					mContext,
					mContext.getString(GetResource
							.getStringResource("toast_register_mobile_not_read")));
			return;
		} else if (TextUtils.isEmpty(psw)) {
			mInputView.inputFocus();
			CustomToast
					.showToast(
							mContext,
							GetResource
									.getStringResource("toast_register_password_empty"));
			return;
		} else if (!StringUtil.isPswFormat(psw, mContext)) {
			mInputView.inputFocus();
			return;
		} else {
			// The task starts only when UcSdkUtil.showNetWorkError returns false.
			if (!UcSdkUtil.showNetWorkError(mContext)) {
				startSubmitPswTask(psw);
			}
		}
	}

	/**
	 * 跳到条款
	 * */
	private void jumpToRegClauseActivity() {
		RegWarningClauseDia dia = new RegWarningClauseDia(
				mContext, 0);
		dia.show();
	}

	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		if (viewId == GetResource.getIdResource("register_clause")) {
			jumpToRegClauseActivity();
			return;
		} else if (viewId == GetResource.getIdResource("submit_psw")) {
			submitPsw();
			return;
		}
	}

	/**
	 * 提交密码
	 * */
	private void startSubmitPswTask(String password) {
		// Re-reads the input into mPsw, which tryAutoLogin hashes later. The encrypted password
		// comes from the mobile and plain password, and cipherText from the mobile followed by
		// that encrypted value.
		showProgressDialog();
		mPsw = mInputView.getInputContent();
		String psw = MyCoder.encryptPwd(
				mCheckRegResult.mobile, mPsw);
		String cipherText = MyCoder
				.encryptCertification(mCheckRegResult.mobile + psw);

		OnKeyRegSetPswTask.SubmitPswParams params = new OnKeyRegSetPswTask.SubmitPswParams();
		params.userFrom = "3012";
		params.password = psw;
		params.cipherText = cipherText;
		OnKeyRegSetPswTask submitPswTask = new OnKeyRegSetPswTask(
				mContext, this);
		submitPswTask.executeCompat(params);
	}

	@Override
	public void onSubmitPswComplete(OnKeyRegSetPswTask.SubmitPswResult result) {
		// The completion toast shows for every result. Only 1001 goes on to login with the
		// progress dialog still up; other codes hide it and show resultMsg or a generic failure
		// text.
		CustomToast.showToast(mContext,
				GetResource.getStringResource("submit_psw_completed"));
		if (result.resultCode == 1001) {
			tryAutoLogin();
		} else {
			if (result.resultMsg != null) {
				CustomToast.showToast(mContext, result.resultMsg);
				hideProgressDialog();
			} else {
				CustomToast.showToast(mContext,
						GetResource.getStringResource("one_key_reg_set_psw_fail"));
				hideProgressDialog();
			}
		}
	}

	/**
	 * 自动登录
	 * */
	public void tryAutoLogin() {
		LoginAccountTask.LoginParams params = new LoginAccountTask.LoginParams();
		// 获取appKey
		String appKey = ApkInfoHelper.getAppKey(mContext);
		String sign = ApkInfoHelper.getAppSecret(mContext);

		String psw = UcSdkUtil.getMD5(mPsw.getBytes());
		params.loginName = mCheckRegResult.mobile;
		params.passWord = psw;
		params.appKey = appKey;
		params.sign = HmacHelper.signMD5(appKey + mCheckRegResult.mobile
				+ psw, sign);

		// 1.表示请求验证码,2表示不请求验证码
		params.isVerifyCode = "2";
		params.verifyCode = "";
		LoginAccountTask loginAccountTask = new LoginAccountTask(
				mContext, OnKeyRegSetPswDia.this);
		loginAccountTask.executeCompat(params);
	}

	@Override
	public void onLoginCompeleted(LoginAccountTask.LoginResult loginResult) {
		// Code 1001 sends the success entity with user name and token, then closes. Other codes
		// and a null result only show a toast, leaving this dialog open for another try.
		hideProgressDialog();
		if (loginResult != null) {
			switch (loginResult.resultCode) {
			case 1001:
				// 登录成功
				UserEntity userEntity = new UserEntity(30001001,
						"regitser and login success", loginResult.userName,
						loginResult.token);
				sendLoginCallback(userEntity);
				dismiss();
				break;
			default:
				int statusCode = loginResult.resultCode;
				String errorStr = loginResult.resultMsg;
				if (errorStr != null) {
					CustomToast.showToast(mContext, errorStr);
				} else {
					CustomToast.showToast(mContext,
							mContext.getString(GetResource
									.getStringResource("error_unknown")));
				}
				break;
			}
		} else {
			CustomToast
					.showToast(
							mContext,
							GetResource
									.getStringResource("toast_login_error"));
		}
	}

	/**
	 * 提示取消注册
	 */
	protected void showCancelAlterDialog() {
		// The positive button sends the cancel entity and closes the outer dialog, since dismiss()
		// there resolves to OnKeyRegSetPswDia; the negative button closes only the alert.
		CustomAlertDialog dialog = new CustomAlertDialog.Builder(
				mContext)
				.setTitle(
						GetResource
								.getStringResource("dialog_register_title"))
				.setMessage(
						GetResource
								.getStringResource("dialog_register_message"))
				.setPositiveButton(
						GetResource
								.getStringResource("dialog_positive_btn_text"),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								sendCancleCallback();
								dismiss();
							}

						})
				.setNegativeButton(
						GetResource
								.getStringResource("dialog_negative_btn_text"),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();

							}
						}).create();

		dialog.show();
	}

	/**
	 * Does nothing when this dialog is not on screen, and never shows the same progress dialog
	 * twice.
	 */
	public void showProgressDialog() {
		if (!isShowing()) {
			return;
		}
		if (mProgressDialog == null) {
			mProgressDialog = CustomProgressDialog
					.createDialog(mContext);
		}
		if (!mProgressDialog.isShowing()) {
			mProgressDialog.show();
		}
	}

	/**
	 * Does nothing when no progress dialog was created or it is already hidden.
	 */
	public void hideProgressDialog() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}

}
