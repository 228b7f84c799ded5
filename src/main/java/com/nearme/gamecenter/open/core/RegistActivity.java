/*
 * Runs account registration in two ways: a user name and password page, and a phone number page
 * that needs an SMS verification code. The two pages sit in a ViewPager, and the tabs and
 * underline markers follow the selected page. Button clicks check input on the main thread and
 * queue the network work on the shared executor. Results come back through main-looper Handlers,
 * which either toast an error or switch the screen to the success panel. A successful code request
 * stores its result in a field; phone registration requires that field and takes its phone number
 * from it. Each step appends a marker to the static AnalyticUtil.REGISTER_STEP, which is sent as
 * an event and cleared when a flow ends.
 */
package com.nearme.gamecenter.open.core;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nearme.gamecenter.open.core.framework.AccountManager;
import com.nearme.gamecenter.open.core.model.GetVerifyCodeResult;
import com.nearme.gamecenter.open.core.util.AnalyticUtil;
import com.nearme.gamecenter.open.core.util.GetResource;
import com.nearme.gamecenter.open.core.util.MessageUtil;
import com.nearme.gamecenter.open.core.util.MyCoder;
import com.nearme.gamecenter.open.core.util.Util;
import com.nearme.gamecenter.open.core.view.InputBar;
import com.nearme.oauth.log.LogUtil;
import com.nearme.oauth.log.NearMeException;
import com.nearme.oauth.model.AccessToken;
import com.nearme.oauth.model.AccountParams;
import com.nearme.oauth.open.AccountAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Relies on inherited members for mContext, the loading dialog, getAccessToken, the account
 * manager, the executor, the api manager and callbackOk.
 */
public class RegistActivity extends LogOrRegBaseActivity {
	private ViewPager mViewPager;
	private TextView mRegWithNickName;
	private TextView mRegWithPhoneNum;
	private View mViewNick, mViewPhone;
	private List<View> mViewList;
	private Button mUsrNameRegistBtn;
	private Button mPhoneNumRegistBtn;
	private Button mGetVerifyCodeBtn;

	private InputBar nick;
	/**
	 * Reassigned on each submit to the password field of whichever page was submitted, since both
	 * page layouts use the same id for it.
	 */
	private InputBar PassWord;
	private InputBar mPhoneNum;
	private InputBar mVerifyCode;
	private TextView mPagerTitle;
	private ImageView mTitleBackBar;
	private ImageView mLoginHintBar;
	private TextView mLoginText;
	private ImageView mUsrRegHintLine;
	private ImageView mPhoneNumRegHintLine;
	/**
	 * Null until a code request returns resultCode 1001; it is written from the executor thread,
	 * and the phone registration button refuses to proceed while it is null.
	 */
	private GetVerifyCodeResult mGetVerifyCodeRusult;

	private static final int ACCOUNTLOGIN = 100;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(GetResource.getLayoutResource("register_layout"));
		// The tab labels and hint lines are looked up first so the page-change listener attached
		// in InitViewPager finds them set.
		InitTextView();
		InitViewPager();
	}


	/**
	 * Inflates both page layouts without a parent and wires their three action buttons to the
	 * shared listener OCL. The views are added in order, so index 0 is the user name page and
	 * index 1 is the phone page.
	 */
	private void InitViewPager() {
		mViewPager = (ViewPager) findViewById(GetResource
				.getIdResource("vPager"));
		mViewList = new ArrayList<View>();
		LayoutInflater inflater = getLayoutInflater();
		mViewNick = inflater.inflate(GetResource
				.getLayoutResource("usr_name_reg_layout"), null);
		mViewPhone = inflater.inflate(GetResource
				.getLayoutResource("phone_num_reg_layout"), null);

		mUsrNameRegistBtn = (Button) mViewNick.findViewById(GetResource
				.getIdResource("account_register_usr"));
		mPhoneNumRegistBtn = (Button) mViewPhone.findViewById(GetResource
				.getIdResource("account_register_phone"));
		mGetVerifyCodeBtn = (Button) mViewPhone.findViewById(GetResource
				.getIdResource("get_verify_code"));

		mUsrNameRegistBtn.setOnClickListener(OCL);
		mPhoneNumRegistBtn.setOnClickListener(OCL);
		mGetVerifyCodeBtn.setOnClickListener(OCL);

		mViewList.add(mViewNick);
		mViewList.add(mViewPhone);
		mViewPager.setAdapter(new ViewAdapter(mViewList));
		mViewPager.setCurrentItem(0);
		// The listener is attached after selecting page 0, so the starting underline state comes
		// from the layout, not from onPageSelected.
		mViewPager.setOnPageChangeListener(new PagerChangeListener());
	}

	/**
	 * 初始化标题栏文字
	 */
	private void InitTextView() {
		mRegWithNickName = (TextView) findViewById(GetResource
				.getIdResource("usr_name_reg"));
		mRegWithPhoneNum = (TextView) findViewById(GetResource
				.getIdResource("phone_num_reg"));
		// Tab labels map to pager indexes 0 and 1, matching the order the views are added in
		// InitViewPager.
		mRegWithNickName.setOnClickListener(new MyOnClickListener(0));
		mRegWithPhoneNum.setOnClickListener(new MyOnClickListener(1));

		mLoginHintBar = (ImageView) findViewById(GetResource
				.getIdResource("login_keke_account_bar"));
		mLoginText = (TextView) findViewById(GetResource
				.getIdResource("login_keke_account_text"));

		mUsrRegHintLine = (ImageView) findViewById(GetResource
				.getIdResource("usr_name_reg_hint_line"));
		mPhoneNumRegHintLine = (ImageView) findViewById(GetResource
				.getIdResource("phone_num_reg_hint_line"));
		mPagerTitle = (TextView) findViewById(GetResource
				.getIdResource("account_title_bar_text"));

		mTitleBackBar = (ImageView) findViewById(GetResource
				.getIdResource("account_title_bar_icon"));
		mTitleBackBar.setVisibility(View.GONE);

		// Both the bar and its text reach the same login branch of OCL.
		mLoginHintBar.setOnClickListener(OCL);
		mLoginText.setOnClickListener(OCL);
	}

	/**
	 * 自定义Pageradapter
	 * 
	 * 
	 */
	public class ViewAdapter extends PagerAdapter {
		private List<View> mListViews;

		public ViewAdapter(List<View> mListViews) {
			this.mListViews = mListViews;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removes the same view instance that instantiateItem added, since the list keeps and
			// reuses both views.
			container.removeView(mListViews.get(position));
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(mListViews.get(position), 0);
			// The view itself serves as the page key, which is why isViewFromObject compares by
			// identity.
			return mListViews.get(position);
		}

		@Override
		public int getCount() {
			// Fixed at two, so the list passed in must hold at least two views for get(position)
			// to succeed.
			return 2;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			if (view == object) {
				return true;
			}
			return false;
		}
	}

	/**
	 * 页卡切换监听
	 * 
	 */
	public class PagerChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		@Override
		public void onPageScrollStateChanged(int state) {

		}

		@Override
		public void onPageSelected(int position) {
			// Page 0 shows the user name underline; any other position shows the phone one.
			if (position == 0) {
				mUsrRegHintLine.setVisibility(View.VISIBLE);
				mPhoneNumRegHintLine.setVisibility(View.INVISIBLE);
			} else {
				mUsrRegHintLine.setVisibility(View.INVISIBLE);
				mPhoneNumRegHintLine.setVisibility(View.VISIBLE);
			}
		}
	}

	private class MyOnClickListener implements View.OnClickListener {
		private int index = 0;

		public MyOnClickListener(int i) {
			index = i;
		}

		@Override
		public void onClick(View v) {
			mViewPager.setCurrentItem(index);
		}

	};

	/**
	 * Picks a branch by the clicked view's id, resolved through GetResource on every click: user
	 * name registration, phone registration, code request, or switching to login.
	 */
	private View.OnClickListener OCL = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v.getId() == GetResource
					.getIdResource("account_register_usr")) {
				// The input bars are looked up inside the inflated page view each time the button
				// is pressed.
				nick = (InputBar) mViewNick.findViewById(GetResource
						.getIdResource("account_input_area"));
				PassWord = (InputBar) mViewNick.findViewById(GetResource
						.getIdResource("password_input_area"));

				// A false result from either validator ends the click with no request sent.
				if (!isValidUserName(nick.getInputText())) {
					return;
				}

				if (!isValidPwd(PassWord.getInputText())) {
					return;
				}
				// Step 5 is appended before the request; the callbacks later append 6 or 7 and
				// report the whole string.
				AnalyticUtil.REGISTER_STEP += "-" + "5";
				completeUsrPwdReg(nick.getInputText().toString(), PassWord
						.getInputText().toString());

			} else if (v.getId() == GetResource
					.getIdResource("account_register_phone")) {
				// A successful code request must have come first; without one, the user only gets
				// the toast asking for the code.
				if (mGetVerifyCodeRusult == null) {
					Util.makeToast(
							getString(GetResource
									.getStringResource("nmgc_reg_please_input_verifyCode")),
							mContext);
					return;
				}
				mVerifyCode = (InputBar) mViewPhone.findViewById(GetResource
						.getIdResource("verify_code_input_area"));
				PassWord = (InputBar) mViewPhone.findViewById(GetResource
						.getIdResource("password_input_area"));

				String vc = mVerifyCode.getInputText().toString();
				String psw = PassWord.getInputText().toString();
				if (TextUtils.isEmpty(vc)) {
					Util.makeToast(
							getString(GetResource
									.getStringResource("nmgc_reg_please_input_verifyCode")),mContext);
					return;
				}
				if (!isValidPwd(psw)) {
					return;
				}
				AnalyticUtil.REGISTER_STEP += "-" + "9";
				// Only the typed SMS code comes from this page. The phone number is the one stored
				// with the code result, so editing the phone field after requesting a code does
				// not change the number registered.
				registByPhone(mGetVerifyCodeRusult.verifyCode,
						mGetVerifyCodeRusult.phoneNumber, psw);
			} else if (v.getId() == GetResource
					.getIdResource("get_verify_code")) {

				mPhoneNum = (InputBar) mViewPhone.findViewById(GetResource
						.getIdResource("phone_num_input_area"));
				// An invalid number returns before step 8 is recorded or any request is made.
				if (!isValidPhoneNum(mPhoneNum.getInputText())) {
					return;
				}
				AnalyticUtil.REGISTER_STEP += "-" + "8";
				Util.makeToast(
						getString(GetResource
								.getStringResource("nmgc_reg_is_getting_verifycode")),
						mContext);
				getPhoneVerifyCode(mPhoneNum.getInputText().toString());
			} else if (v.getId() == GetResource
					.getIdResource("login_keke_account_bar")
					|| v.getId() == GetResource
							.getIdResource("login_keke_account_text")) {
				Intent it = new Intent(getApplicationContext(),
						AccountLoginActivity.class);
				// Forwards the int extra api_id, defaulting to 0, under the key apiId, then
				// finishes this screen.
				it.putExtra("apiId", RegistActivity.this.getIntent()
						.getIntExtra("api_id", 0));
				RegistActivity.this.startActivity(it);
				RegistActivity.this.finish();
			}
		}
	};

	/**
	 * 用户名注册
	 * 
	 * @param name
	 * @param pwd
	 */
	protected void completeUsrPwdReg(final String name, final String pwd) {
		// The handler is built on the calling main thread before the work is queued, so its
		// callbacks run there and can touch views.
		final Handler handler = MessageUtil
				.getCommonHandler(new MessageUtil.CommonHDCallback() {

					@Override
					public void onSuccess(Bundle data) {
						dismissLoading();
						// Success appends 6 and failure appends 7. Both send the accumulated
						// string, but only the success path resets it here.
						AnalyticUtil.REGISTER_STEP += "-" + "6";
						AnalyticUtil.onEvent(mContext,
								"GC_SDK_REGISTER_TEST",
								AnalyticUtil.REGISTER_STEP);
						AnalyticUtil.REGISTER_STEP = "";
						onRegistSuccess(name);
					}

					@Override
					public void onFailure(Bundle data) {
						AnalyticUtil.REGISTER_STEP += "-" + "7";
						AnalyticUtil.onEvent(mContext,
								"GC_SDK_REGISTER_TEST",
								AnalyticUtil.REGISTER_STEP);
						dismissLoading();
						// An empty bundle has no errorMsg and falls to the generic network-error
						// toast. errorCode 3002 gets a dedicated string resource instead of the
						// server text.
						if (null != data.getString("errorMsg")) {
							int errorCode = data.getInt("errorCode");
							if (errorCode == 3002) {
								Util.makeToast(
										getString(GetResource
												.getStringResource("nmgc_reg_unpwd_username_exist")),
										mContext);
							} else {
								Util.makeToast(data.getString("errorMsg"),
										mContext);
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

		Runnable r = new Runnable() {

			@Override
			public void run() {
				try {
					// The password is encrypted with the user name as input, and ciphertext is
					// derived from the name plus that result. Only the name, the encrypted
					// password and ciphertext go into the parameters.
					String pwdEnc = MyCoder.encryptPwd(name, pwd);
					String ciphertext = MyCoder
							.encryptCertification(name + pwdEnc);

					AccountParams accountParams = new AccountParams();
					accountParams.add("x_auth_username",
							name);
					accountParams.add("x_auth_password",
							pwdEnc);
					accountParams.add("ciphertext",
							ciphertext);

					String result = AccountAgent.getInstance().regByPwd(
							mContext, getAccessToken(), accountParams);

					// The registration response is parsed straight into an access token, which is
					// then used to fetch the user's profile.
					AccessToken at = new AccessToken(result);
					String userString = AccountAgent.getInstance()
							.getGCUserInfo(mContext, at);

					try {
						// Any failure while building and storing the current account is wrapped in
						// NearMeException so it reaches the handler as a failure.
						AccountManager.AccountInfo accountInfo = new AccountManager.AccountInfo(userString);
						accountInfo.setTokenKey(at.getToken());
						accountInfo.setTokenSecret(at.getSecret());
						mAccountManager.setCurrentLoginAccount(accountInfo,
								true);
						LogUtil.i("NearMeOauth",
								"##用户名注册方式登录成功");
						MessageUtil.sendOkToHandler(handler);
					} catch (Exception e) {
						throw new NearMeException(e);
					}

				} catch (Exception e) {
					e.printStackTrace();
					Bundle b = new Bundle();
					// Only a NearMeException contributes errorCode and errorMsg; any other
					// exception sends an empty bundle.
					if (e instanceof NearMeException) {
						NearMeException exception = (NearMeException) e;
						b.putInt("errorCode", exception.statusCode);
						b.putString("errorMsg", exception.errorMsg);
					}

					MessageUtil.sendFailToHandler(handler, b);
				}
			}
		};
		mGCInternal.getExecutorService().execute(r);
	}

	/**
	 * 获取手机验证码
	 * 
	 */
	protected void getPhoneVerifyCode(final String phoneNum) {
		// Bound to the main looper because both cases touch views. Case 0 shows an error toast,
		// and case 1 confirms the send and starts the countdown.
		final Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				int type = msg.what;
				Bundle b = msg.getData();
				switch (type) {
				case 0:

					if (null != b.getString("errorMsg")) {
						int code = b.getInt("errorCode");
						String errorMsg = b.getString("errorMsg");
						// A message that is a single space counts as nothing to show, so no toast
						// appears.
						if (errorMsg != null && !errorMsg.equalsIgnoreCase(" ")) {
							Util.makeToast(errorMsg, mContext);
						}

					} else {
						Util.makeToast(
								getString(GetResource
										.getStringResource("nmgc_reg_unpwd_net_error")),
								mContext);

					}
					break;
				case 1:
					Util.makeToast(
							getString(GetResource
									.getStringResource("nmgc_reg_already_send_verifycode")),
							mContext);
					// 按钮倒计时60秒，结束前不可再次点击
					postDelayed(new Runnable() {
						// i starts at 60; each tick shows the current value and then decrements.
						// The first tick, one second after success, shows 60 and makes the button
						// unclickable. The sixtieth tick shows 1; the sixty-first sees 0,
						// re-enables the button and stops reposting.
						int i = 60;

						@Override
						public void run() {
							Message m = new Message();
							m.what = i--;
							if (m.what > 0) {
								mGetVerifyCodeBtn.setClickable(false);
								mGetVerifyCodeBtn.setText(m.what + "");
								postDelayed(this, 1000);
							} else {
								mGetVerifyCodeBtn.setClickable(true);
								mGetVerifyCodeBtn
										.setText(getString(GetResource
												.getStringResource("nmgc_reg_get_verifycode_again")));
							}
						}
					}, 1000);
					break;
				}
			}
		};

		Runnable r = new Runnable() {

			@Override
			public void run() {

				try {
					AccountParams params = new AccountParams();
					params.add("mobile", phoneNum);
					String result = AccountAgent.getInstance().regBySendCode(
							mContext, getAccessToken(), params);

					LogUtil.i("NearMeOauth", "##" + result);

					// Bad JSON or a missing key throws JSONException, which lands in the catch as
					// a plain exception and ends as the generic network-error toast.
					JSONObject rlt = new JSONObject(result);

					String code = rlt
							.getString("resultCode");
					// Only resultCode 1001 takes this path, storing the returned verifyCode with
					// the requested number. Any other code forwards resultMsg to the error toast.
					if (code
							.equalsIgnoreCase("1001")) {

						mGetVerifyCodeRusult = new GetVerifyCodeResult("",
								rlt.getString("verifyCode"), "", phoneNum, code);
						MessageUtil.sendOkToHandler(handler);
					} else {
						Bundle b = new Bundle();
						b.putString("errorMsg", rlt.getString("resultMsg"));
						MessageUtil.sendFailToHandler(handler, b);

					}

				} catch (Exception e) {
					e.printStackTrace();
					Bundle b = new Bundle();
					if (e instanceof NearMeException) {
						NearMeException exception = (NearMeException) e;
						// A statusCode of -1 or a null errorMsg both fall back to the
						// network-error string resource.
						if (-1 != exception.statusCode) {

							if (exception.errorMsg != null) {
								b.putInt("errorCode", exception.statusCode);
								b.putString("errorMsg", exception.errorMsg);
							} else {

								b.putInt("errorCode", exception.statusCode);
								b.putString("errorMsg", getString(GetResource
										.getStringResource("nmgc_global_networkerror")));

							}
						} else {
							b.putInt("errorCode", exception.statusCode);
							b.putString("errorMsg", getString(GetResource
									.getStringResource("nmgc_global_networkerror")));

						}
					}
					MessageUtil.sendFailToHandler(handler, b);
				}

			}
		};
		mGCInternal.getExecutorService().execute(r);

	}

	/**
	 * 手机注册接口
	 * 
	 * @param verifyCode
	 * @param phoneNumber
	 * @param psw
	 */
	protected void registByPhone(final String verifyCode,
			final String phoneNumber, final String psw) {
		// Here the loading dialog appears before the handler is built; both happen on the calling
		// thread before the work is queued.
		showLoading(getString(GetResource
				.getStringResource("nmgc_reg_waiting")));
		final Handler handler = MessageUtil
				.getCommonHandler(new MessageUtil.CommonHDCallback() {

					@Override
					public void onSuccess(Bundle data) {
						// Success appends 10 and failure appends 11, each followed by the same
						// report; only success resets the string.
						AnalyticUtil.REGISTER_STEP += "-" + "10";
						AnalyticUtil.onEvent(mContext,
								"GC_SDK_REGISTER_TEST",
								AnalyticUtil.REGISTER_STEP);
						AnalyticUtil.REGISTER_STEP = "";
						dismissLoading();
						onRegistSuccess(phoneNumber);
					}

					@Override
					public void onFailure(Bundle data) {
						AnalyticUtil.REGISTER_STEP += "-" + "11";
						AnalyticUtil.onEvent(mContext,
								"GC_SDK_REGISTER_TEST",
								AnalyticUtil.REGISTER_STEP);
						dismissLoading();
						if (null != data.getString("errorMsg")) {

							int errorCode = data.getInt("errorCode");
							String errorMsg = data.getString("errorMsg");

							if (errorMsg != null && !errorMsg.equalsIgnoreCase(" ")) {
								Util.makeToast(errorMsg, mContext);
							}

						} else {
							Util.makeToast(
									getString(GetResource
											.getStringResource("nmgc_reg_unpwd_net_error")),
									mContext);
						}

					}


				});

		Runnable r = new Runnable() {

			@Override
			public void run() {

				try {
					// Uses the same encryption scheme as name registration, with the phone number
					// in place of the name.
					String pwdEnc = MyCoder.encryptPwd(phoneNumber, psw);
					String ciphertext = MyCoder
							.encryptCertification(phoneNumber + pwdEnc);

					AccountParams params = new AccountParams();
					params.add("mobile", phoneNumber);
					params.add("pwd", pwdEnc);
					params.add("ciphertext",
							ciphertext);

					// The value sent as verifycode is read from the stored result; the single
					// caller passes that same value as the verifyCode argument.
					params.add("verifycode", mGetVerifyCodeRusult.verifyCode);
					params.add("smsCode", mVerifyCode.getInputText().toString());

					String result = AccountAgent.getInstance().checkCodeAndReg(
							mContext, getAccessToken(), params);

					JSONObject rlt = new JSONObject(result);

					String code = rlt.getString("resultCode");
					String errorMsg = rlt.getString("resultMsg");
					// On 1001, a separate xauth token request with the phone number and plain
					// password logs the new account in. Any other code sends resultMsg as the
					// failure text.
					if (code
							.equalsIgnoreCase("1001")) {

						// 注册成功，获取token
						String accessToken = AccountAgent.getInstance()
								.getXauthAccessToken(mContext, phoneNumber,
										psw);
						AccessToken at = new AccessToken(accessToken);
						String userString = AccountAgent.getInstance()
								.getGCUserInfo(mContext, at);
						try {
							AccountManager.AccountInfo accountInfo = new AccountManager.AccountInfo(
									userString);
							accountInfo.setTokenKey(at.getToken());
							accountInfo.setTokenSecret(at.getSecret());
							mAccountManager.setCurrentLoginAccount(accountInfo,
									true);
							LogUtil.i("NearMeOauth",
									"##手机号注册方式登录成功");
							MessageUtil.sendOkToHandler(handler);
						} catch (Exception e) {
							throw new NearMeException(e);
						}

					} else {
						Bundle b = new Bundle();
						b.putString("errorMsg", errorMsg);
						MessageUtil.sendFailToHandler(handler, b);
					}

				} catch (Exception e) {
					e.printStackTrace();
					Bundle b = new Bundle();
					if (e instanceof NearMeException) {
						NearMeException exception = (NearMeException) e;
						if (-1 != exception.statusCode) {

							if (exception.errorMsg != null) {
								b.putInt("errorCode", exception.statusCode);
								b.putString("errorMsg", exception.errorMsg);
							} else {

								b.putInt("errorCode", exception.statusCode);
								// The fallback here is a fixed literal rather than the string
								// resource used in getPhoneVerifyCode.
								b.putString("errorMsg", "网络异常");

							}
						} else {
							b.putInt("errorCode", exception.statusCode);
							b.putString("errorMsg", "网络异常");

						}
					}
					MessageUtil.sendFailToHandler(handler, b);
				}

			}
		};
		mGCInternal.getExecutorService().execute(r);
	}

	/**
	 * 注册成功后进行页面的改变，和跳转事件
	 * 
	 * @param name
	 */
	private void onRegistSuccess(String name) {
		// Reached only from the success callbacks, which run on the main thread.
		View registLayoutRoot = findViewById(GetResource
				.getIdResource("regist_layout_root"));
		View registSuccessHintRoot = findViewById(GetResource
				.getIdResource("success_hint_root"));
		View titleContentRoot = findViewById(GetResource
				.getIdResource("keke_title_content_root"));

		TextView kekeName = (TextView) findViewById(GetResource
				.getIdResource("keke_name"));
		Button startGame = (Button) findViewById(GetResource
				.getIdResource("start_game"));

		// Hides the form and shows the success panel; onBackPressed reads this panel's visibility
		// to choose between callbackOk and failure.
		registLayoutRoot.setVisibility(View.GONE);
		kekeName.setText(getString(GetResource
				.getStringResource("keke_name")) + name);

		startGame.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closes the screen, then reports success through callbackOk.
				RegistActivity.this.finish();

				callbackOk();
			}
		});

		registSuccessHintRoot.setVisibility(View.VISIBLE);
		titleContentRoot.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Appends step 4 and reports the string even after a successful registration, then resets
		// it.
		AnalyticUtil.REGISTER_STEP += "-" + "4";
		AnalyticUtil.onEvent(mContext, "GC_SDK_REGISTER_TEST",
				AnalyticUtil.REGISTER_STEP);
		AnalyticUtil.REGISTER_STEP = "";
		// After a successful registration the account exists and is logged in.
		if (findViewById(GetResource.getIdResource("success_hint_root")).getVisibility() == View.VISIBLE) {
			callbackOk();
			return;
		}
		// Any other exit reports code 1008 to the api manager for mApiId, with its message taken
		// from Util.getStringByCode.
		int code = 1008;
		mApiManager.triggerFailure(mApiId,
				Util.getStringByCode(code),
				code);
	}

}
