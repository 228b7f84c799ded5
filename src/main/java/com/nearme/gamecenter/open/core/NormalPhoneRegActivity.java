/*
 * Registers a new account in one of two ways: with a user name and password, or with a phone
 * number, an SMS code and a password. A ViewPager holds the name form and the phone form, and two
 * tab labels switch pages and show which one is selected. The phone flow has three steps.
 * Requesting a code stores the server's result in mGetVerifyCodeRusult and starts a 60-second
 * countdown on the button. The register-phone button then swaps the pager for a set-password
 * panel, and the start-game button sends the registration. Each network request runs on
 * mGCInternal's executor and posts its outcome to a Handler; success reports code 1001 to
 * mApiManager and finishes the activity.
 */
package com.nearme.gamecenter.open.core;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Build;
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nearme.gamecenter.open.core.framework.AccountManager;
import com.nearme.gamecenter.open.core.model.GetVerifyCodeResult;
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

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class NormalPhoneRegActivity extends LogOrRegBaseActivity {

	/**
	 * Tab labels: clicking one moves the pager to its page, and onPageSelected recolors both to
	 * mark the current one.
	 */
	private TextView mNormalRegInd;
	private TextView mPhoneRegInd;
	private ViewPager mViewPager;
	private List<View> mViewList;
	private InputBar nick;
	private InputBar passWord;
	private InputBar mPhoneNum;
	private InputBar mVerifyCode;
	/**
	 * These two roots are shown one at a time: the pager for entering details, or the set-password
	 * panel for the last phone step.
	 */
	private View mViewSetPswRoot;
	private View mViewPagerRoot;
	private InputBar mSetPsw;
	private TextView mUsrNameRegistBtn;
	private TextView mPhoneNumRegistBtn;
	private TextView mStartGameBtn;
	private TextView mUsrName;
	private TextView mRegTypeTitle;
	private Button mGetVerifyCodeBtn;
	private View mViewNick;
	private View mViewPhone;
	/**
	 * Written on the executor thread only when a code request returns resultCode 1001, and read on
	 * the UI thread; null until then, and a later successful request replaces it. Its phoneNumber
	 * is the number the code went to.
	 */
	private GetVerifyCodeResult mGetVerifyCodeRusult;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before initViews and initViewPager can find any views.
		setContentView(GetResource.getLayoutResource("normal_phone_reg_layout"));
		// setFinishOnTouchOutside exists only from Honeycomb on, hence the guard and the NewApi
		// suppression; it stops a touch outside the window from finishing the activity.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			setFinishOnTouchOutside(false);
		}
		initViews();
		initViewPager();
	}

	/**
	 * Starts with the pager panel visible and the set-password panel hidden, and wires the tabs to
	 * page indices 0 and 1, which must match the order the pages are added to mViewList.
	 */
	private void initViews() {
		mNormalRegInd = (TextView) findViewById(GetResource.getIdResource("usr_name_reg"));
		mPhoneRegInd = (TextView) findViewById(GetResource.getIdResource("phone_num_reg"));
		mViewSetPswRoot = (LinearLayout) findViewById(GetResource.getIdResource("set_psw_pager_root"));
		mViewPagerRoot = (LinearLayout) findViewById(GetResource.getIdResource("reg_view_pager_root"));
		mViewPagerRoot.setVisibility(View.VISIBLE);
		mViewSetPswRoot.setVisibility(View.GONE);
		mNormalRegInd.setOnClickListener(new MyOnClickListener(0));
		mPhoneRegInd.setOnClickListener(new MyOnClickListener(1));
		mStartGameBtn = (TextView) findViewById(GetResource.getIdResource("nmgc_start_game"));
		mStartGameBtn.setOnClickListener(OCL);
		mUsrName = (TextView) findViewById(GetResource.getIdResource("nmgc_user_name"));
		mRegTypeTitle = (TextView) findViewById(GetResource.getIdResource("nmgc_regist_title"));
		mRegTypeTitle.setText(GetResource.getStringResource("nmgc_phone_regist"));
	}

	/**
	 * The pages are inflated with no parent because the adapter adds and removes them itself. Page
	 * 0 is the name form and page 1 the phone form, and that add order fixes the indices used by
	 * the tabs and by onPageSelected. mSetPsw is looked up in the activity layout, not in a page.
	 */
	private void initViewPager() {
		mViewPager = (ViewPager) findViewById(GetResource.getIdResource("vPager"));
		mViewList = new ArrayList<View>();
		LayoutInflater inflater = getLayoutInflater();
		mViewNick = inflater.inflate(GetResource.getLayoutResource("normal_reg_viewpager_layout"), null);
		mViewPhone = inflater.inflate(GetResource.getLayoutResource("phone_reg_viewpager_layout"), null);
		mUsrNameRegistBtn = (TextView) mViewNick.findViewById(GetResource.getIdResource("account_register_usr"));
		mPhoneNumRegistBtn = (TextView) mViewPhone.findViewById(GetResource.getIdResource("account_register_phone"));
		mGetVerifyCodeBtn = (Button) mViewPhone.findViewById(GetResource.getIdResource("get_verify_code"));
		mUsrNameRegistBtn.setOnClickListener(OCL);
		mPhoneNumRegistBtn.setOnClickListener(OCL);
		mGetVerifyCodeBtn.setOnClickListener(OCL);

		nick = (InputBar) mViewNick.findViewById(GetResource.getIdResource("account_input_area"));
		passWord = (InputBar) mViewNick.findViewById(GetResource.getIdResource("password_input_area"));
		mPhoneNum = (InputBar) mViewPhone.findViewById(GetResource.getIdResource("phone_num_input_area"));
		mVerifyCode = (InputBar) mViewPhone.findViewById(GetResource.getIdResource("verify_code_input_area"));
		mSetPsw = (InputBar) findViewById(GetResource.getIdResource("set_password_input_area"));

		mSetPsw.setLabelVisiblity(false);
		nick.setLabelVisiblity(false);
		passWord.setLabelVisiblity(false);
		mPhoneNum.setLabelVisiblity(false);
		mVerifyCode.setLabelVisiblity(false);

		mViewList.add(mViewNick);
		mViewList.add(mViewPhone);

		mViewPager.setAdapter(new ViewAdapter(mViewList));
		mViewPager.setCurrentItem(0);
		// The listener is attached after setCurrentItem(0), so the initial selection does not
		// reach onPageSelected and the tabs keep their layout colors until the first page change.
		mViewPager.setOnPageChangeListener(new PagerChangeListener());
	}

	/**
	 * One listener for four buttons, chosen by view id. Each branch runs its checks in order and
	 * returns at the first one that fails, so no request starts on invalid input.
	 */
	View.OnClickListener OCL = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getId() == GetResource.getIdResource("account_register_usr")) {
				if (!isValidUserName(nick.getInputText())) {
					return;
				}
				if (!isValidPwd(passWord.getInputText())) {
					return;
				}
				// Only the name flow checks connectivity before starting; the phone flows learn
				// about network failures from the request itself.
				if (!NetUtil.isNetWorkOk(mContext)) {
					Util.makeToast(getString(GetResource.getStringResource("nmgc_reg_unpwd_net_error")), mContext);
					return;
				}
				completeUsrPwdReg(nick.getInputText().toString(), passWord.getInputText().toString());
			} else if (v.getId() == GetResource.getIdResource("get_verify_code")) {
				if (!isValidPhoneNum(mPhoneNum.getInputText())) {
					return;
				}
				Util.makeToast(getString(GetResource.getStringResource("nmgc_reg_is_getting_verifycode")), mContext);
				getPhoneVerifyCode(mPhoneNum.getInputText().toString());
			} else if (v.getId() == GetResource.getIdResource("account_register_phone")) {
				if (!isValidPhoneNum(mPhoneNum.getInputText())) {
					return;
				}
				// Both are required: the typed code, and a stored result, which exists only after
				// a code was actually sent to some number.
				if (TextUtils.isEmpty(mVerifyCode.getInputText()) || null == mGetVerifyCodeRusult) {
					Util.makeToast(getString(GetResource.getStringResource("nmgc_reg_please_input_verifyCode")), mContext);
					return;
				}
				// The number the code went to is the one registered, whatever is typed since.
				mUsrName.setText(mGetVerifyCodeRusult.phoneNumber);
				mViewPagerRoot.setVisibility(View.GONE);
				mViewSetPswRoot.setVisibility(View.VISIBLE);
			} else if (v.getId() == GetResource.getIdResource("nmgc_start_game")) {
				// Repeats the register-phone checks, then validates the new password. Registration
				// uses the number stored with the code, not the text now in the phone field.
				if (!isValidPhoneNum(mPhoneNum.getInputText())) {
					return;
				}
				if (TextUtils.isEmpty(mVerifyCode.getInputText()) || null == mGetVerifyCodeRusult) {
					Util.makeToast(getString(GetResource.getStringResource("nmgc_reg_please_input_verifyCode")), mContext);
					return;
				}
				if (!isValidPwd(mSetPsw.getInputText())) {
					return;
				}
				registByPhone(mGetVerifyCodeRusult.verifyCode, mGetVerifyCodeRusult.phoneNumber, mSetPsw.getInputText()
						.toString());
			}
		}
	};

	/**
	 * Serves the two prebuilt page views instead of creating new ones. instantiateItem returns the
	 * view itself as the page key, so isViewFromObject is an identity test. getCount is fixed at
	 * 2, matching the two pages added in initViewPager.
	 */
	public class ViewAdapter extends PagerAdapter {
		private List<View> mListViews;

		public ViewAdapter(List<View> mListViews) {
			this.mListViews = mListViews;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {

			// The view is removed so that it has no parent when the pager asks for this position
			// again and it is re-added.
			container.removeView(mListViews.get(position));
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {

			container.addView(mListViews.get(position), 0);

			return mListViews.get(position);
		}

		@Override
		public int getCount() {
			return 2;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			if (view == object) {
				return true;
			} else {
				return false;
			}
		}

	}

	/**
	 * Only page selection matters here: the selected tab turns orange (255, 102, 0) and the other
	 * turns gray (88, 88, 88).
	 */
	public class PagerChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		@Override
		public void onPageSelected(int position) {
			if (position == 0) {
				mNormalRegInd.setTextColor(Color.rgb(255, 102, 0));
				mPhoneRegInd.setTextColor(Color.rgb(88, 88, 88));
			} else {
				mPhoneRegInd.setTextColor(Color.rgb(255, 102, 0));
				mNormalRegInd.setTextColor(Color.rgb(88, 88, 88));
			}
		}

	}

	/**
	 * index is the page to show; the pager's own change event then recolors the tabs.
	 */
	private class MyOnClickListener implements View.OnClickListener {
		private int index = 0;

		public MyOnClickListener(int i) {
			index = i;
		}

		@Override
		public void onClick(View v) {
			mViewPager.setCurrentItem(index);

		}

	}

	/**
	 * On the executor it encrypts the password with the name, builds a ciphertext from the name
	 * plus the encrypted password, and registers. It then turns the returned text into an
	 * AccessToken, fetches the user info with it, and stores the result as the current login
	 * account with the password remembered.
	 */
	protected void completeUsrPwdReg(final String name, final String pwd) {
		final Handler handler = MessageUtil.getCommonHandler(new MessageUtil.CommonHDCallback() {

			@Override
			public void onSuccess(Bundle data) {
				dismissLoading();
				mApiManager.triggerSuccess(mApiId, Util.getStringByCode(1001), 1001);
				AnalyticUtil.onEvent(mContext, "EVENT_REG_TYPE", "EVENT_REG_TYPE_NORMAL");
				finish();
			}

			@Override
			public void onFailure(Bundle data) {
				dismissLoading();
				// With a message, code 3002 gets the local username-exists text and any other code
				// shows the server's message; without one, as after a non-NearMe exception, the
				// network error text is shown.
				if (null != data.getString("errorMsg")) {
					int errorCode = data.getInt("errorCode");
					if (errorCode == 3002) {
						Util.makeToast(getString(GetResource.getStringResource("nmgc_reg_unpwd_username_exist")), mContext);
					} else {
						Util.makeToast(data.getString("errorMsg"), mContext);
					}
				} else {
					Util.makeToast(getString(GetResource.getStringResource("nmgc_reg_unpwd_net_error")), mContext);
				}
			}
		});
		// The loading view is shown before the work is queued, and both callbacks dismiss it.
		showLoading(getString(GetResource.getStringResource("nmgc_reg_waiting")));
		Runnable r = new Runnable() {
			public void run() {
				try {
					String pwdEnc = MyCoder.encryptPwd(name, pwd);
					String ciphertext = MyCoder.encryptCertification(name + pwdEnc);
					AccountParams accountParams = new AccountParams();
					accountParams.add("x_auth_username", name);
					accountParams.add("x_auth_password", pwdEnc);
					accountParams.add("ciphertext", ciphertext);
					String result = AccountAgent.getInstance().regByPwd(mContext, getAccessToken(), accountParams);
					AccessToken at = new AccessToken(result);
					String userString = AccountAgent.getInstance().getGCUserInfo(mContext, at);
					try {
						AccountManager.AccountInfo accountInfo = new AccountManager.AccountInfo(userString);
						accountInfo.setTokenKey(at.getToken());
						accountInfo.setTokenSecret(at.getSecret());
						accountInfo.setNeedRemPwd(true);
						mAccountManager.setCurrentLoginAccount(accountInfo, true);
						LogUtil.i("NearMeOauth", "##用户名注册方式登录成功");
						MessageUtil.sendOkToHandler(handler);

					} catch (Exception e) {
						// Rethrown so the outer catch reports parsing or storing failures through
						// the same failure bundle as request errors.
						throw new NearMeException(e);
					}

				} catch (Exception e) {
					e.printStackTrace();
					Bundle b = new Bundle();
					// Only NearMeException carries a status and message. Any other exception sends
					// an empty bundle, and onFailure shows the network error text for it.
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

	protected void getPhoneVerifyCode(final String phoneNum) {
		// Built on the main looper because both outcomes touch views, and the countdown also posts
		// through this handler.
		final Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(android.os.Message msg) {

				int type = msg.what;
				Bundle b = msg.getData();
				switch (type) {
				case 0:
					if (b.getString("errorMsg") != null) {
						String errorMsg = b.getString("errorMsg");
						// A message that is a single space gives no toast at all, while a missing
						// message falls to the generic network error text.
						if (errorMsg != null && !errorMsg.equalsIgnoreCase(" ")) {
							Util.makeToast(errorMsg, mContext);
						}
					}else{
						Util.makeToast(getString(GetResource.getStringResource("nmgc_reg_unpwd_net_error")), mContext);
					}
					break;
				case 1:
					
					Util.makeToast(getString(GetResource.getStringResource("nmgc_reg_already_send_verifycode")),mContext);
					// 倒计时
					postDelayed(new Runnable() {
						int i = 60;

						@Override
						public void run() {
							Message msg = new Message();
							msg.what = i--;
							if (msg.what > 0) {
								mGetVerifyCodeBtn.setClickable(false);
								mGetVerifyCodeBtn.setText("" + msg.what);
								postDelayed(this, 1000);
							} else {
								mGetVerifyCodeBtn.setClickable(true);
								mGetVerifyCodeBtn.setText(getString(GetResource.getStringResource("nmgc_reg_get_verifycode_again")));
							}
						}
					}, 1000);

					break;
				default:
					break;
				}
			}
		};
		Runnable r = new Runnable() {
			public void run() {
				try {

					AccountParams accountParams = new AccountParams();
					accountParams.add("mobile", phoneNum);
					String result = AccountAgent.getInstance().regBySendCode(mContext, getAccessToken(), accountParams);
					LogUtil.i("NearMeOauth", "##" + result);
					JSONObject rlt = new JSONObject(result);
					String code = rlt.getString("resultCode");
					// Only 1001 counts as sent. The stored result keeps the number from this
					// request, which later binds registration to it.
					if (code.equalsIgnoreCase("1001")) {
						mGetVerifyCodeRusult = new GetVerifyCodeResult("", rlt.getString("verifyCode"), "", phoneNum,
								code);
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
						// Status -1 or a missing message is replaced by the global network error
						// text. Other exceptions send an empty bundle, which the handler shows as
						// the net error text.
						if (exception.statusCode == -1 || exception.errorMsg == null) {
							b.putInt("errorCode", exception.statusCode);
							b.putString("errorMsg",
									getString(GetResource.getStringResource("nmgc_global_networkerror")));
						} else {
							b.putInt("errorCode", exception.statusCode);
							b.putString("errorMsg", exception.errorMsg);
						}
					}
					MessageUtil.sendFailToHandler(handler, b);
				}
			}
		};

		mGCInternal.getExecutorService().execute(r);
	}

	/**
	 * Loading is shown first, then the request runs on the executor. The password is encrypted as
	 * in the name flow but keyed by phone number, and both the stored server verifyCode and the
	 * typed SMS code are sent. On 1001 it logs in by xAuth with the phone number and plain
	 * password, fetches the user info and stores the account.
	 */
	private void registByPhone(final String verifyCode, final String phoneNumber, final String psw) {
		showLoading(getString(GetResource.getStringResource("nmgc_reg_waiting")));
		final Handler handler = MessageUtil.getCommonHandler(new MessageUtil.CommonHDCallback() {

			@Override
			public void onSuccess(Bundle data) {
				dismissLoading();
				mApiManager.triggerSuccess(mApiId, Util.getStringByCode(1001), 1001);
				AnalyticUtil.onEvent(mContext, "EVENT_REG_TYPE", "EVENT_REG_TYPE_PHONE");
				finish();
			}

			@Override
			public void onFailure(Bundle data) {
				dismissLoading();
				if (null != data.getString("errorMsg")) {
					int errorCode = data.getInt("errorCode");
					String errorMsg = data.getString("errorMsg");
					// A message that is a single space gives no toast here.
					if (errorMsg != null && !errorMsg.equalsIgnoreCase(" ")) {
						Util.makeToast(errorMsg, mContext);
					}
					// For this code the view also goes back from the set-password panel to the
					// pager, so the phone step can be done again.
					if (2009 == errorCode) {
						Util.makeToast(errorMsg, mContext);
						mViewSetPswRoot.setVisibility(View.GONE);
						mViewPagerRoot.setVisibility(View.VISIBLE);
					}

				}else{
					Util.makeToast(getString(GetResource.getStringResource("nmgc_reg_unpwd_net_error")), mContext);
				}
			}
		});
		Runnable r = new Runnable() {
			public void run() {
				try {

					String pwdEnc = MyCoder.encryptPwd(phoneNumber, psw);
					String ciphertext = MyCoder.encryptCertification(phoneNumber + pwdEnc);
					AccountParams accountParams = new AccountParams();
					accountParams.add("mobile", phoneNumber);
					accountParams.add("pwd", pwdEnc);
					accountParams.add("ciphertext", ciphertext);
					accountParams.add("verifycode", mGetVerifyCodeRusult.verifyCode);
					accountParams.add("smsCode", mVerifyCode.getInputText().toString());

					String result = AccountAgent.getInstance().checkCodeAndReg(mContext, getAccessToken(), accountParams);
					JSONObject rlt = new JSONObject(result);
					String code = rlt.getString("resultCode");
					String errorMsg = rlt.getString("resultMsg");
					if (code.equalsIgnoreCase("1001")) {

						// 注册后立即登录，返回xAuth accessToken
						String accessToken = AccountAgent.getInstance().getXauthAccessToken(mContext, phoneNumber, psw);

						AccessToken at = new AccessToken(accessToken);
						// 用用户信息接口获取用户信息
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
							throw new NearMeException(e);
						}

					} else {
						Bundle b = new Bundle();
						// A resultCode that is not numeric makes parseInt throw; the outer catch
						// then sends an empty bundle, and the handler shows the net error text.
						b.putInt("errorCode", Integer.parseInt(code));
						b.putString("errorMsg", errorMsg);
						MessageUtil.sendFailToHandler(handler, b);
					}
				} catch (Exception e) {
					e.printStackTrace();
					Bundle b = new Bundle();

					if (e instanceof NearMeException) {
						NearMeException exception = (NearMeException) e;
						if (exception.statusCode == -1 || exception.errorMsg == null) {
							b.putInt("errorCode", exception.statusCode);
							// A fixed fallback message replaces a status of -1 or a missing
							// message.
							b.putString("errorMsg", "网络异常");
						} else {
							b.putInt("errorCode", exception.statusCode);
							b.putString("errorMsg", exception.errorMsg);
						}
					}
					MessageUtil.sendFailToHandler(handler, b);
				}
			}
		};

		mGCInternal.getExecutorService().execute(r);
	}
	
	/**
	 * After the default back handling, reports failure code 1008 to mApiManager for this API call.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		mApiManager.triggerFailure(mApiId, Util.getStringByCode(1008), 1008);
	}

}
