/*
 * Shows a login screen for an account name and password, using a portrait or landscape layout and
 * an optional warning line picked by an integer extra from the launching intent. Pressing login
 * checks that both fields are filled, shows a loading dialog, and runs the token request and
 * user-info fetch on the executor from mGCInternal. Results return through a Handler built by
 * MessageUtil, whose callbacks dismiss the dialog and then either report success and finish or
 * show a toast. The back key, the title icon and the title text all report failure code 1008 to
 * the api manager.
 */
package com.nearme.gamecenter.open.core;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nearme.gamecenter.open.api.GameCenterSettings;
import com.nearme.gamecenter.open.core.framework.AccountManager;
import com.nearme.gamecenter.open.core.util.GetResource;
import com.nearme.gamecenter.open.core.util.MessageUtil;
import com.nearme.gamecenter.open.core.util.Util;
import com.nearme.gamecenter.open.core.view.InputBar;
import com.nearme.oauth.log.NearMeException;
import com.nearme.oauth.model.AccessToken;
import com.nearme.oauth.open.AccountAgent;
import com.nearme.oauth.provider.URLProvider;

public class AccountLoginActivity extends LogOrRegBaseActivity {
	private InputBar mAccountEditText;
	private InputBar mPasswordEditText;
	
	private ImageView mBackImage;
	private TextView mPagerTitle;
	private ImageView mLoginHintBar;
	
	private View mTextAndLine;
	
	public static final String EXTRA_CODE = "extra_code";//启动Activity的Intent中注入此参数来区分不同的启动方式
	public static final String EXTRA_ACCOUNT= "extra_account";
	public static final String EXTRA_PHONE_NUMBER="extra_phone_number";
	public static final String EXTRA_EMAIL="extra_email";

	private int mExtraCode;//存放不同的启动方式的数据
	/**
	 * Account name from the EXTRA_ACCOUNT extra; when it is non-empty it fills the account field
	 * and focus moves to the password field.
	 */
	private String mUserName;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(GameCenterSettings.isOritationPort){
			setContentView(GetResource.getLayoutResource("account_login_layout"));
		}else{
			setContentView(GetResource.getLayoutResource("account_login_land"));
		}
		// initData must run first because setUpViews reads mExtraCode and mUserName.
		initData();
		setUpViews();
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
	}

	private void setUpViews() {		
		showHintByExtraCode();
		mAccountEditText = (InputBar) findViewById(GetResource.getIdResource("account_input_area"));
		mPasswordEditText = (InputBar) findViewById(GetResource.getIdResource("password_input_area"));

		mBackImage = (ImageView) findViewById(GetResource.getIdResource("account_title_bar_icon"));
		mPagerTitle = (TextView) findViewById(GetResource.getIdResource("account_title_bar_text"));
		mLoginHintBar=(ImageView)findViewById(GetResource.getIdResource("login_keke_account_bar"));
		mTextAndLine = findViewById(GetResource.getIdResource("text_and_line"));

		mPagerTitle.setText(GetResource.getStringResource("keke_account_login"));
		mLoginHintBar.setVisibility(View.INVISIBLE);
		mTextAndLine.setVisibility(View.INVISIBLE);

		
		if(!TextUtils.isEmpty(mUserName)){
			mAccountEditText.mInputArea.setText("");
			mAccountEditText.mInputArea.append(mUserName);
			mPasswordEditText.mInputArea.requestFocus();
		}
		

		
		findViewById(GetResource.getIdResource("account_login")).setOnClickListener(OCL);
		findViewById(GetResource.getIdResource("forget_password")).setOnClickListener(OCL);
		mPagerTitle.setOnClickListener(OCL);
		mBackImage.setOnClickListener(OCL);
	}

	private void initData(){
		Intent intent = getIntent();
		if(intent != null){
			mExtraCode = intent.getIntExtra(EXTRA_CODE, 0);//如果未传值，赋初始值0
			mUserName = intent.getStringExtra(EXTRA_ACCOUNT);
			
		}
	}
	
	private void showHintByExtraCode(){
		TextView pwdChangedHint = (TextView)findViewById(GetResource.getIdResource("account_pwd_has_changed_hint"));
		// Made visible up front so each listed case only sets text; the default branch hides it
		// again.
		pwdChangedHint.setVisibility(View.VISIBLE);
		// Example: code 10001 shows the password-changed text, while 0 (also the value when the
		// extra is missing) and any unlisted code set the view to GONE, so it takes no layout
		// space.
		switch (mExtraCode) {
		case 10000:// 用户超过1个月未登录
			pwdChangedHint.setText(GetResource.getStringResource("nmgc_thirty_days_not_login"));
			break;
		case 1:// 账号安全风险 原因未知
		case 10003:// 用户账号异常
		case 10004:// 用户短期内大量注册

			pwdChangedHint.setText(GetResource.getStringResource("nmgc_account_abnormal"));
			break;
		case 10001:// 密码已更改
			pwdChangedHint.setText(GetResource.getStringResource("nmgc_password_has_changed"));
			break;
		case 10002:// 用户异地登录
			pwdChangedHint.setText(GetResource.getStringResource("nmgc_login_on_different_devices"));
			break;
		case 0:
		case 10005:// 默认行为，不提示
		default:
			pwdChangedHint.setVisibility(View.GONE);
			break;
		}
	}
	
	/**
	 * One listener serves the login button, forget-password link, title icon and title text, and
	 * tells them apart by view id, resolved by name through GetResource.
	 */
	private View.OnClickListener OCL = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v.getId() == GetResource.getIdResource("account_login")) {
				doXauth();

			} else if (v.getId() == GetResource.getIdResource("forget_password")) {
				goForgetPWDWeb();
			} else if(v.getId() == GetResource.getIdResource("account_title_bar_icon")||
			   v.getId() ==GetResource.getIdResource("account_title_bar_text")){
				// Routing through onBackPressed means the title-bar exits also report failure code
				// 1008.
				onBackPressed();
			}
		};
	};

	/**
	 * 跳转到webview了解忘了密码后的解锁账号流程。
	 */
	private void goForgetPWDWeb() {
		Intent it = new Intent(this, WebViewBarActivity.class);
		it.putExtra("type", 3);
		it.putExtra("url", URLProvider.GC_WEB_FINDPWDCHOICE);
		startActivity(it);
	}

	/**
	 * 使用本地登陆方式登陆
	 */
	private void doXauth() {
		final CharSequence nick = mAccountEditText.getInputText();
		final CharSequence pwd = mPasswordEditText.getInputText();

		// If either field is empty, this stops with a toast before any dialog or background work
		// starts.
		if (nick.length() == 0 || pwd.length() == 0) {
			Util.makeToast(getString(GetResource.getStringResource("nmgc_lg_empty_hint")), mContext);
			return;
		}

		// showLoading dismisses any dialog it showed earlier, and every callback below calls
		// dismissLoading, since the dialog cannot be cancelled by the user.
		showLoading(getString(GetResource.getStringResource("nmgc_global_islogin")));

		// 在UI线程处理登录结果
		final Handler h = MessageUtil.getCommonHandler(new MessageUtil.CommonHDCallback() {

			@Override
			public void onSuccess(Bundle data) {
				dismissLoading();
				// Reads the "apiId" extra (default 0) to tell the api manager which call this
				// login answers, reports code 1001, then closes the screen.
				int apiId = getIntent().getIntExtra("apiId", 0);
				mApiManager.triggerSuccess(apiId, Util.getStringByCode(1001), 1001);
				finish();
			}

			@Override
			public void onFailure(Bundle data) {
				dismissLoading();
				String message = data.getString("message");
				// The message may be null (from getMessage on a 1006 error) or empty; both fall
				// back to the generic retry toast.
				if (TextUtils.isEmpty(message)) {
					Util.makeToast(
							mContext.getString(GetResource.getStringResource("nmgc_global_loginretry")), mContext);
				} else {
					Util.makeToast(message, mContext);
				}
			}

		});

		// 异步请求，请求成功回调，解析数据，失败故意抛异常从而直接回调到UI线程
		Runnable r = new Runnable() {
			@Override
			public void run() {
				// This runs on the executor thread, so no views are touched here and all UI work
				// goes through h.
				try {
					// 刚返回的token没有tokenkey和tokensecret
					String accessToken = AccountAgent.getInstance().getXauthAccessToken(mContext, nick.toString(),
							pwd.toString());

					// 转换为完整的AccessToken方便以后用
					AccessToken at = new AccessToken(accessToken);
					String userString = AccountAgent.getInstance().getGCUserInfo(mContext, at);
					// Errors from parsing the user string or storing the account are wrapped so
					// they join the same failure branch as errors from the network calls.
					try {
						AccountManager.AccountInfo accountInfo = new AccountManager.AccountInfo(userString);
						accountInfo.setShowAccountName(nick.toString());
						// Token key and secret come from the AccessToken built from the raw token
						// string, not from the user info.
						accountInfo.setTokenKey(at.getToken());
						accountInfo.setTokenSecret(at.getSecret());
						accountInfo.setNeedRemPwd(true);
						mAccountManager.setCurrentLoginAccount(accountInfo, true);
						// Success is posted only after the account is stored, so onSuccess can
						// finish the screen at once.
						MessageUtil.sendOkToHandler(h);
					} catch (Exception e) {
						throw new NearMeException(e);
					}

				} catch (NearMeException e) {
					e.printStackTrace();
					Bundle b = new Bundle();
					String message = "";
					int code = Util.changeCauseToCode(e);
					// For code 1006, the exception's own message is kept and its statusCode is
					// added as a string (for example 401 becomes "401"); for any other code, the
					// text comes from Util.getStringByCode.
					if (code == 1006) {
						message = e.getMessage();
						b.putString("statusCode", e.statusCode + "");
					} else {
						message = Util.getStringByCode(code);
					}
					b.putString("message", message);
					MessageUtil.sendFailToHandler(h, b);
				}
			}
		};
		// doXauth returns at once, and the loading dialog stays up until one of the handler
		// callbacks dismisses it.
		mGCInternal.getExecutorService().execute(r);
	}

	@Override
	public void onBackPressed() {
		// super runs first, so the screen starts finishing before failure code 1008 is sent, using
		// the same "apiId" extra as onSuccess.
		super.onBackPressed();
		int apiId = getIntent().getIntExtra("apiId", 0);
		mApiManager.triggerFailure(apiId, Util.getStringByCode(1008), 1008);
	}

}
