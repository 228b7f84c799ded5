/*
 * Acts as the SDK's process-wide singleton facade: init stores the host context and builds one
 * GCInternal, whose constructor sets global signing constants and debug flags, creates the
 * account, API and sprite managers, and starts a background fetch of the app code. Most public do*
 * methods wrap a request in a new ApiBusiness subclass that shares mApiManager and then call
 * executeSelf, so results come back through the caller's ApiCallback. Small persistent state lives
 * in one private SharedPreferences file under "open.*" keys: float window status, sprite position,
 * daily notice time, first start time and app code. showTopWebView, clearDialogWebView and the
 * sprite click handler share the floating web view fields and the isShowDWV flag. init must run
 * before getInstance, and the constructor reads mCurrentContext, so the context has to be set
 * first.
 */
package com.nearme.gamecenter.open.core.framework;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.nearme.gamecenter.open.api.ApiCallback;
import com.nearme.gamecenter.open.api.ApiParams;
import com.nearme.gamecenter.open.api.FixedPayInfo;
import com.nearme.gamecenter.open.api.GameCenterSettings;
import com.nearme.gamecenter.open.api.PayInfo;
import com.nearme.gamecenter.open.api.RatePayInfo;
import com.nearme.gamecenter.open.core.WebViewBarActivity;
import com.nearme.gamecenter.open.core.account.RoleInfo;
import com.nearme.gamecenter.open.core.dialog.NewAdDialog;
import com.nearme.gamecenter.open.core.account.UcAccountHelper;
import com.nearme.gamecenter.open.core.framework.business.FixedKebiPayment;
import com.nearme.gamecenter.open.core.framework.business.GetBalanceBusiness;
import com.nearme.gamecenter.open.core.framework.business.GetMsgCountBusiness;
import com.nearme.gamecenter.open.core.framework.business.GetNDouBusiness;
import com.nearme.gamecenter.open.core.framework.business.GetUserInfoBusiness;
import com.nearme.gamecenter.open.core.framework.business.GetVouchersInfoBusiness;
import com.nearme.gamecenter.open.core.framework.business.KebiChargeBusiness;
import com.nearme.gamecenter.open.core.framework.business.KebiPayBusiness;
import com.nearme.gamecenter.open.core.framework.business.LoginBusiness;
import com.nearme.gamecenter.open.core.framework.business.NDOUPaymentBusiness;
import com.nearme.gamecenter.open.core.framework.business.NormalKebiPayment;
import com.nearme.gamecenter.open.core.framework.business.RateKebiPayment;
import com.nearme.gamecenter.open.core.framework.business.ReLoginBusiness;
import com.nearme.gamecenter.open.core.framework.business.SubmitExtendInfoBusiness;
import com.nearme.gamecenter.open.core.model.Configuration;
import com.nearme.gamecenter.open.core.model.FullLoader;
import com.nearme.gamecenter.open.core.smallboy.FloatWebView;
import com.nearme.gamecenter.open.core.smallboy.IBoyAction;
import com.nearme.gamecenter.open.core.smallboy.SmallBoyManager;
import com.nearme.gamecenter.open.core.util.AnalyticUtil;
import com.nearme.gamecenter.open.core.util.GetResource;
import com.nearme.gamecenter.open.core.util.MessageUtil;
import com.nearme.gamecenter.open.core.util.NetUtil;
import com.nearme.gamecenter.open.core.util.PkgUtil;
import com.nearme.gamecenter.open.core.util.SPUtil;
import com.nearme.gamecenter.open.core.util.Util;
import com.nearme.gamecenter.open.core.util.ViewUtil;
import com.nearme.gamecenter.open.oneplus.OnePlusAccountHelper;
import com.nearme.gamecenter.webview.NMActionHandler;
import com.nearme.gamecenter.webview.NMChromeClient;
import com.nearme.gamecenter.webview.NMWebViewClient;
import com.nearme.oauth.log.LogUtil;
import com.nearme.oauth.log.NearMeException;
import com.nearme.oauth.model.NDouProductInfo;
import com.nearme.oauth.open.AccountAgent;
import com.nearme.oauth.provider.URLProvider;
import com.nearme.oauth.util.Constants;
import com.oppo.statistics.open.MobileClickAgent;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class GCInternal extends GCContext {

	/**
	 * Shared by every instance method as the context for preferences, overlays and toasts;
	 * getAndroidContext returns it, so a null value makes every preference helper a no-op.
	 */
	public static volatile Context mCurrentContext;

	/**
	 * Written once, under the class lock in init; getInstance reads it but never creates it.
	 */
	private volatile static GCInternal sInstance;

	private GameCenterSettings mGameCenterSettings;

	private ApiManager mApiManager;

	private com.nearme.gamecenter.open.core.account.AccountManager mAccountManager;

	/**
	 * Window parameters for the floating web view, built lazily in showTopWebView and reset to
	 * null by clearDialogWebView.
	 */
	private WindowManager.LayoutParams mAdLayout;

	/**
	 * The floating web view itself; clearDialogWebView sets it to null, so the next showTopWebView
	 * inflates and loads a fresh one.
	 */
	private FloatWebView mFloatAdView;

	private SmallBoyManager smallBoyManager;

	private IBoyAction mDefaultBoyAction;

	/**
	 * Set to true before the floating view is built, so a second showTopWebView call returns early
	 * and only moves the action handler to the new activity; clearDialogWebView resets it.
	 */
	private volatile boolean isShowDWV;

	/**
	 * Replaces the shared context without rebuilding the instance, so later overlays, toasts and
	 * preference reads use the new context.
	 */
	public static void setmCurrentContext(Context mCurrentContext) {
		GCInternal.mCurrentContext = mCurrentContext;
	}

	/**
	 * Fails fast instead of creating the instance, because the instance needs the settings that
	 * only init receives.
	 */
	public static synchronized GCInternal getInstance() {
		if (sInstance == null) {
			throw new RuntimeException(
					"GameCenterSDK must be init before call getInstance");
		}
		return sInstance;
	}

	public static void init(GameCenterSettings gameCenterSettings, Context context) {

		// Written before taking the lock because the constructor reads mCurrentContext; a later
		// init call still updates the context but keeps the first settings.
		GCInternal.mCurrentContext = context;
		synchronized (GCInternal.class) {
			if (sInstance == null) {
				sInstance = new GCInternal(gameCenterSettings);
			}
		}
	}

	@Override
	public SharedPreferences getSharedPreferences() {
		// Returns null when no context is set; every *PreByTag helper checks for null and then
		// writes nothing, or returns its default (false, null or -1).
		if (getAndroidContext() != null) {
			return getAndroidContext().getSharedPreferences(
					"com.nearme.gamecenter.open", Context.MODE_PRIVATE);
		} else {
			return null;
		}
	}

	public void saveBooleanPreByTag(String tag, boolean status) {
		SharedPreferences sp = getSharedPreferences();
		if (sp != null) {
			SharedPreferences.Editor ed = sp.edit();
			ed.putBoolean(tag, status);
			// commit writes synchronously on the calling thread and blocks until the write
			// finishes.
			ed.commit();
		}
	}

	public boolean getBooleanPreByTag(String tag) {
		boolean status = false;
		SharedPreferences sp = getSharedPreferences();
		if (sp != null) {
			status = sp.getBoolean(tag, false);
		}
		return status;
	}

	private void saveStringPreByTag(String tag, String data) {
		SharedPreferences sp = getSharedPreferences();
		if (sp != null) {
			SharedPreferences.Editor ed = sp.edit();
			ed.putString(tag, data);
			ed.commit();
		}
	}

	public String getStringPreByTag(String tag) {
		String result = null;
		SharedPreferences sp = getSharedPreferences();
		if (sp != null) {
			result = sp.getString(tag, null);
		}
		return result;
	}

	public void saveLongPreByTag(String tag, long data) {
		SharedPreferences sp = getSharedPreferences();
		if (sp != null) {
			SharedPreferences.Editor ed = sp.edit();
			ed.putLong(tag, data);
			ed.commit();
		}
	}

	public long getLongPreByTag(String tag) {
		// -1 stands both for a missing key and for missing preferences, so callers cannot tell
		// these apart from a stored -1.
		long result = -1;
		SharedPreferences sp = getSharedPreferences();
		if (sp != null) {
			result = sp.getLong(tag, -1);
		}
		return result;
	}

	private void removePreByTag(String tag) {
		SharedPreferences sp = getSharedPreferences();
		if (sp != null) {
			SharedPreferences.Editor ed = sp.edit();
			ed.remove(tag);
			ed.commit();
		}
	}

	/**
	 * Drops the "open.uc_token_timeout" entry; a later getLongPreByTag on that key returns -1.
	 */
	public void removeUCTiemOutTag() {
		removePreByTag("open.uc_token_timeout");
	}

	private GCInternal(GameCenterSettings gameCenterSettings) {

		// A null settings object throws before any global state is touched.
		if (gameCenterSettings != null) {
			mGameCenterSettings = gameCenterSettings;
		} else {
			throw new RuntimeException("GameCenterSettings can not be null!");
		}
		SPUtil.init(mCurrentContext.getApplicationContext());

		// Cached for getmPackageName; GetResource.PLUGIN_PACKAGE_NAME gets the same value further
		// down.
		mPackageName = this.mCurrentContext.getPackageName();

		/**
		 * 设置验签参数
		 */
		Constants.APP_CODE = 1001;

		// These are static fields, so the key and secret become process-wide; NMActionHandler
		// reads the same app key for its web requests.
		Constants.APP_KEY = mGameCenterSettings.app_key;

		Constants.APP_SECRET = mGameCenterSettings.app_secret;

		NMActionHandler.APP_KEY = mGameCenterSettings.app_key;

		NMActionHandler.VERSION_CODE = Configuration.SDK_VERSION_CODE;

		// The debug flag is read only here, once; it switches debug mode in the OAuth constants,
		// the wap-pay constants and the statistics agent together.
		if (GameCenterSettings.isDebugModel) {

			Constants.DEBUG = true;

			com.nearme.wappay.util.Constants.Debug = true;

			MobileClickAgent.setDebug(true);

		} else {

			Constants.DEBUG = false;

			com.nearme.wappay.util.Constants.Debug = false;

			MobileClickAgent.setDebug(false);
		}
		URLProvider.init();
		// initService must run before any public do* method, since every business object takes
		// mApiManager and most checks use mAccountManager; mThreadPool already exists because
		// field initializers run before this body.
		initService();
		tryGetAppCode();
		// CheckStartedIn24Hours later looks up package info by this name, so it names the host
		// app's own package.
		GetResource.PLUGIN_PACKAGE_NAME = this.mCurrentContext
				.getPackageName();
		
		 Context context = mCurrentContext.getApplicationContext();
		 
		 OnePlusAccountHelper.hasOpLoginActivity(mCurrentContext);
		 
		 // UcAccountHelper.init gets true exactly when PkgUtil.hasNewOppoUC reports false.
		 if(!PkgUtil.hasNewOppoUC(context)){
			 UcAccountHelper.init(mCurrentContext, true);
		 }else{
			 UcAccountHelper.init(mCurrentContext, false);
		 }
	}

	@SuppressLint("NewApi")
	private void CheckStartedIn24Hours() {
		try {
			PackageInfo packageInfo;
			packageInfo = this.mCurrentContext.getPackageManager()
					.getPackageInfo(GetResource.PLUGIN_PACKAGE_NAME,
							0);
			long packageInstallTime = packageInfo.firstInstallTime;
			long firstStartedTime = getSharedPreferences().getLong(
					"open.game_first_started_time", -1);
			if (-1 == firstStartedTime) {
				saveLongPreByTag("open.game_first_started_time",
						System.currentTimeMillis());
				if (System.currentTimeMillis() - packageInstallTime < 86400000) {
					LogUtil.i("byl", "EVENT_STARTED_IN24HOURS");
					AnalyticUtil.onEvent(this.mCurrentContext,
							"SDK_EVENT_STARTED_IN24HOURS",
							String.valueOf(AnalyticUtil.getAppCode()));
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			LogUtil.i("byl", "cannot get packageInfo");
		}

	}

	private void tryGetAppCode() {

		int code = -1;
		final SharedPreferences sp = getSharedPreferences();
		if (sp != null) {
			code = sp.getInt("open.appcode", -1);
		}

		if (code <= 0) {

			Runnable th = new Runnable() {

				@Override
				public void run() {
					try {

						LogUtil.i("NearMeOauth", "获取system_id线程启动 "
								+ Thread.currentThread().getId() + ":"
								+ Thread.currentThread().getName());
						String reply = AccountAgent.getInstance().getParam(
								mCurrentContext);

						int get_code = -1;
						try {
							JSONObject jsonObject = new JSONObject(reply);
							get_code = jsonObject.getInt("sysId");
						} catch (Exception e) {
							get_code = -1;
						}

						if (get_code > 0) {
							LogUtil.i("NearMeOauth",
									"###### get system code from net : " + get_code);
							SharedPreferences.Editor ed = sp.edit();
							ed.putInt("open.appcode", get_code);
							ed.commit();
						}

					} catch (NearMeException e) {
					}
				}
			};
			// Runs off the calling thread; the constructor returns before the code is known.
			getExecutorService().execute(th);
		}
	}


	
	public void doNewGetBalance(ApiCallback callback, Activity activity) {

		ApiBusiness apiBusiness = new GetBalanceBusiness(callback,
				mApiManager, activity);
		apiBusiness.executeSelf();
	}

	public void doGetNDou(ApiCallback callback, Activity activity) {

		ApiBusiness apiBusiness = new GetNDouBusiness(callback, mApiManager,
				activity);

		apiBusiness.executeSelf();
	}

	public void doNewGetUesrInfo(ApiCallback callback, Activity activity) {

		ApiBusiness apiBusiness = new GetUserInfoBusiness(callback,
				mApiManager, activity);

		apiBusiness.executeSelf();
	}

	/**
	 * Same as the two-argument form, but passes is4CP through to GetUserInfoBusiness.
	 */
	public void doNewGetUesrInfo(ApiCallback apiCallback, Activity ac, boolean is4CP) {
		ApiBusiness apiBusiness = new GetUserInfoBusiness(apiCallback, mApiManager, ac, is4CP);
		apiBusiness.executeSelf();
	}

	public void doNewLogin(ApiCallback callback, Activity activity) {
		ApiBusiness newBusiness = new LoginBusiness(callback,
				mApiManager, activity);

		newBusiness.executeSelf();

	}

	public void doAutoLogin(ApiCallback callback, Activity activity) {

		ApiBusiness newBusiness = new LoginBusiness(callback,
				mApiManager, activity);
		Map<String, String> data = new HashMap<String, String>();
		data.put("need_always_show_account_dia", "false");
		newBusiness.setDeliverData(data);
		newBusiness.executeSelf();

	}

	private boolean needShowDailyNotice() {

		String lastString = getStringPreByTag("open.daily_notice");

		if (lastString == null) {
			return true;
		} else {
			long lastLong = Long.parseLong(lastString);

			Date lastDate = new Date(lastLong);

			Date now = new Date();
			if (lastDate.getYear() != now.getYear() || lastDate.getMonth() != now.getMonth()
					|| lastDate.getDate() != now.getDate()) {
				return true;
			}

			return false;
		}
	}

	private void onFirstNotice() {

		final Handler handler = MessageUtil
				.getCommonHandler(new MessageUtil.CommonHDCallback() {

					@Override
					public void onSuccess(Bundle data) {

						if (GCInternal.this.needShowDailyNotice()) {
							saveStringPreByTag(
									"open.daily_notice",
									System.currentTimeMillis() + "");
							if (mCurrentContext instanceof Activity && !((Activity) mCurrentContext).isFinishing()) {
								new NewAdDialog(mCurrentContext, 0, mAccountManager, data.getString("data")).show();
							}
						}
					}

					@Override
					public void onFailure(Bundle data) {

					}
				});

		Runnable th = new Runnable() {

			@Override
			public void run() {

				try {

					String data = AccountAgent.getInstance().getNotice(
							mCurrentContext,
							new com.nearme.oauth.model.AccessToken(mAccountManager
									.getRequestTokenString()),
							Configuration.SDK_VERSION_CODE);

					JSONObject jsonObject = new JSONObject(data);
					// Both fields are compared with equals against Strings, so numeric JSON values
					// take the failure path.
					if (jsonObject.get("resultCode").equals("1001")
							&& jsonObject.get("result").equals("1")) {

						Bundle b = new Bundle();
						b.putString("data", jsonObject.getString("notUrl"));
						MessageUtil.sendOkToHandler(handler, b);

					} else {
						MessageUtil.sendFailToHandler(handler);
					}

				} catch (Exception e) {
					MessageUtil.sendFailToHandler(handler);
				}
			}
		};
		getExecutorService().execute(th);
	}

	/**
	 * Holds "name=value" pairs searched by getParameter.
	 */
	String responseStr[];
	/**
	 * 从response中获取值
	 * 
	 * @param name
	 * @return
	 */
	public String getParameter(String name) {
		// Returns the text after the first "name=" prefix, or null if no pair matches. Example:
		// pairs {"uid=42","token=ab"} with name "uid" give "42"; "uid2=7" does not match, because
		// the '=' is part of the prefix.
		String value = null;
		for (String pair : responseStr) {
			if (pair.startsWith(name + '=')) {
				value = pair.substring(name.length() + 1, pair.length());
				break;
			}
		}
		return value;
	}

	public void doKebiPay(ApiCallback apiCallback, PayInfo payInfo, Activity ac) {
		KebiPayBusiness kbp = new KebiPayBusiness(apiCallback, mApiManager, payInfo, ac);
		kbp.executeSelf();
	}

	public void doPaymentForNDOU(ApiCallback callback,
			NDouProductInfo productInfo, Activity activity) {

		// setProductInfo returns the business object, so the product is attached before
		// executeSelf runs.
		NDOUPaymentBusiness paymentBusiness = new NDOUPaymentBusiness(
				callback, mApiManager, activity);

		paymentBusiness.setProductInfo(productInfo).executeSelf();

	}

	public void doNormalKebiPayment(ApiCallback callback,
			PayInfo payInfo, Activity activity) {

		NormalKebiPayment nkp = new NormalKebiPayment(callback, mApiManager,
				payInfo, activity);
		nkp.executeSelf();

	}

	public void doRateKebiPayment(ApiCallback callback,
			RatePayInfo payInfo, Activity activity) {

		RateKebiPayment rkp = new RateKebiPayment(callback, mApiManager,
				payInfo, activity);
		rkp.executeSelf();

	}

	/**
	 * 固定价格快币购买
	 */
	public void doFixedKebiPayment(ApiCallback callback,
			FixedPayInfo payInfo, Activity activity) {

		FixedKebiPayment fkp = new FixedKebiPayment(callback, mApiManager,
				payInfo, activity);
		fkp.executeSelf();

	}

	public void doReLogin(ApiCallback callback, Activity activity) {

		ReLoginBusiness reLoginBusiness = new ReLoginBusiness(callback,
				mApiManager, activity);
		// The activity is set again after construction, just before execution.
		reLoginBusiness.setActivity(activity);
		reLoginBusiness.executeSelf();
	}

	public int doGetAccountCount() {

		// A null account list counts as zero accounts.
		List<AccountManager.AccountInfo> accountList = mAccountManager.getAllAccounts();
		if (accountList == null) {
			return 0;
		}
		return accountList.size();
	}

	public void doShowForum(Activity activity) {
		// Logged-out users get a not-login toast and nothing opens; goToForum repeats the same
		// check.
		if (!mAccountManager.isLogin()) {
			Util.makeToast(
					this.mCurrentContext
							.getString(GetResource
									.getStringResource("nmgc_not_login")),
					mCurrentContext);
			return;
		}
		goToForum(activity);
	}

	public void doShowKebiCharge(Activity activity, ApiCallback callback) {
		KebiChargeBusiness kebiChargeBusiness = new KebiChargeBusiness(
				callback, mApiManager, activity);
		kebiChargeBusiness.executeSelf();
	}

	public void doShowGameCenter(ApiCallback callback, Activity activity) {
		if (!mAccountManager.isLogin()) {
			Util.makeToast(
					this.mCurrentContext
							.getString(GetResource
									.getStringResource("nmgc_not_login")),
					mCurrentContext);
			return;
		}
		// The float status is saved as open before showing, so whetherShowTopWebView reopens the
		// panel later.
		saveBooleanPreByTag("open.float_window_status", true);
		showTopWebView(callback, activity);
	}

	public void doShowSprite(final ApiCallback callback, final Activity activity) {

		// Replaced on every call. On click, a logged-in user toggles the panel through
		// "open.float_window_status": false opens it and refreshes the message count, true closes
		// it. onMoveEnd persists the sprite position.
		this.mDefaultBoyAction = new IBoyAction() {

			@Override
			public void onMove() {

			}

			@Override
			public void onClick() {
				if (!GCInternal.this.mAccountManager.isLogin()) {
					Util.makeToast(
							GCInternal.this.mCurrentContext.getString(GetResource
									.getStringResource("nmgc_not_login")),
							mCurrentContext);
					return;
				}

				boolean floatWinStatus = getBooleanPreByTag("open.float_window_status");
				if (!floatWinStatus) {
					GCInternal.this.saveBooleanPreByTag(
							"open.float_window_status", true);
					GCInternal.this.showTopWebView(callback, activity);
					GCInternal.this.smallBoyManager.updateUserMsgCount(activity);
				} else {
					saveBooleanPreByTag("open.float_window_status", false);
					clearDialogWebView();
				}
			}

			@Override
			public void onClose() {
			}

			@Override
			public void onMoveEnd() {
				GCInternal.this.saveBoyPosition();
			}
		};

		this.smallBoyManager.showDefaultBoy(activity, this.mDefaultBoyAction);
	}

	private NMWebViewClient mNMWebViewClient = null;
	private NMActionHandler mActionHandler = null;

	private void clearDialogWebView() {
		// Removes the overlay and drops the view and layout, so the next show rebuilds the page
		// with a fresh token and timestamp; it leaves the persisted float status unchanged.
		ViewUtil.removeViewInTop(mCurrentContext, mFloatAdView);
		mFloatAdView = null;
		mAdLayout = null;
		isShowDWV = false;
	}

	public void showTopWebView(final ApiCallback callback, final Activity activity) {
		// Returns while logged out without touching isShowDWV, so a later call can still show the
		// panel.
		if (!mAccountManager.isLogin())
			return;

		if (isShowDWV) {
			if (mActionHandler != null && activity != null) {
				NMActionHandler.setCurrentContext(activity);
			}
			return;
		} else {
			isShowDWV = true;
		}

		// The view is built only when none is cached; after clearDialogWebView it is always
		// rebuilt.
		if (mFloatAdView == null) {

			LayoutInflater inflater = LayoutInflater
					.from(activity != null ? activity : mCurrentContext);

			mFloatAdView = (FloatWebView) inflater.inflate(
					GetResource.getLayoutResource("nmgc_float_webview"), null);

			final WebView mWebView = (WebView) mFloatAdView.findViewById(GetResource
					.getIdResource("nmgc_float_webview"));

			FullLoader mFullLoader = new FullLoader(
					(ViewGroup) mFloatAdView.findViewById(GetResource
							.getIdResource("inc_loading_full_root")));

			Button switchBtn = (Button) mFloatAdView.findViewById(GetResource
					.getIdResource("nmgc_switch_account_btn"));

			// GameCenterSettings.proInnerSwitcher alone decides whether the switch-account button
			// is visible.
			if (GameCenterSettings.proInnerSwitcher) {
				switchBtn.setVisibility(View.VISIBLE);
			} else {
				switchBtn.setVisibility(View.GONE);
			}

			// Needs a current login account for its token key; the isLogin check above guards
			// this.
			mActionHandler = new NMActionHandler(null, null, this.mAccountManager.getCurrentLoginAccount().getTokenKey())
					.buildClassName(WebViewBarActivity.class
									.getCanonicalName(),
							WebViewBarActivity.class
									.getCanonicalName());
			// Page actions arrive as JSON with an "aciontName" key. "closePage" clears the panel,
			// "kebi_charge" opens charging with toast feedback, and "saveMsgCount" copies
			// "msgCount" into Configuration.msgCount. A missing key throws JSONException, which is
			// caught and only printed.
			mActionHandler.setAction(new NMActionHandler.Action() {

				@Override
				public void onAction(String actionJson) {
					try {
						JSONObject jsonObject = new JSONObject(actionJson);
						if (jsonObject.getString("aciontName") != null) {

							if (jsonObject.getString("aciontName").equals(
									"photoChoice")) {
								String callback = jsonObject.getString("params");
								TextUtils.isEmpty(callback);
							}

							if (jsonObject.getString("aciontName").equals(
									"closePage")) {
								clearDialogWebView();
							}

							if (jsonObject.getString("aciontName").equals(
									"kebi_charge")) {
								doShowKebiCharge(activity,
										new ApiCallback() {

											@Override
											public void onSuccess(String content, int code) {
												Toast.makeText(
														activity,
														GetResource
																.getStringResource("nmgc_kebi_charge_success"),
														Toast.LENGTH_LONG)
														.show();
											}

											@Override
											public void onFailure(
													String content,
													int code) {
												Toast.makeText(
														activity,
														GetResource
																.getStringResource("nmgc_kebi_charge_failure"),
														Toast.LENGTH_LONG)
														.show();
											}
										});
							}

							if (jsonObject.getString("aciontName").equals(
									"saveMsgCount")) {
								String msgCount = jsonObject.getString("msgCount");
								if (msgCount != null) {
									Configuration.msgCount = msgCount;
								} else {
									Configuration.msgCount = "-1";
								}

							}

						}

					} catch (JSONException e) {

						e.printStackTrace();
					}
				}
			});

			// Exposes the handler to the page's JavaScript under the name "android".
			mWebView.addJavascriptInterface(mActionHandler, "android");

			mWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
			mWebView.setHorizontalScrollBarEnabled(false);

			NMChromeClient mNMChromeClient = new NMChromeClient() ;

			mWebView.setWebChromeClient(mNMChromeClient);

			mNMWebViewClient = new NMWebViewClient(mFullLoader,mWebView);

			mWebView.setWebViewClient(mNMWebViewClient);

			// Retry clears the stored error state first, so the reload is not treated as the
			// earlier error page.
			mFullLoader.setErrorHintOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					if (mNMWebViewClient != null) {
						mNMWebViewClient.setHasErrorPage(false);
						mNMWebViewClient.setTempErrorUrl("");
					}

					if (mWebView != null) {
						mWebView.reload();
					}

				}
			});

			// Combines login info derived from the token key, the Ext-System header joined with
			// ";", and the current millis as "time", so each rebuild loads a distinct URL.
			String url = URLProvider.GC_WEB_AD_URL + "?param="
					+ NMActionHandler.getWebNeedLoginInfo(mAccountManager.getCurrentLoginAccount().getTokenKey()) + "&Ext-System="+com.nearme.oauth.util.Util.getExtSystemHead(mCurrentContext, ";")+ "&time="
					+System.currentTimeMillis();
			mWebView.loadUrl(url);
			// Closing saves the status as closed and clears the panel. If a relogin is pending and
			// the switch dialog is not on, it relogs in and resets RELOGIN_STATUS, so this happens
			// only once per pending request.
			mFloatAdView.setCallback(new IBoyAction() {

				@Override
				public void onMove() {

				}

				@Override
				public void onClose() {

					saveBooleanPreByTag("open.float_window_status", false);

					clearDialogWebView();

					if (ApiParams.RELOGIN_STATUS&&!ApiParams.SWITCH_DIA_ON) {

						GCInternal.this.doReLogin(callback, activity);

						ApiParams.RELOGIN_STATUS = false;
					}

				}

				@Override
				public void onClick() {

				}

				@Override
				public void onMoveEnd() {

				}

			});
		}
		// 窗口参数
		if (mAdLayout == null)
			mAdLayout = ViewUtil.getAdLayout(3);

		// 把当前 Activity 交给 actionHandler 使用
		if (mActionHandler != null && activity != null) {
			// Prefers the caller's activity; otherwise it falls back to the shared context when
			// that is an Activity.
			NMActionHandler.setCurrentContext(activity);
		} else if (mCurrentContext instanceof Activity) {
			NMActionHandler.setCurrentContext((Activity) mCurrentContext);
		}

		// The view is removed before it is added, so a reused view is never attached twice.
		ViewUtil.removeViewInTop(mCurrentContext, mFloatAdView);
		ViewUtil.addViewToTop(mCurrentContext, mFloatAdView, mAdLayout);
	}

	private void goProfileSetting(Activity activity) {
		// Type 3 with the profile URL; WebViewBarActivity reads both extras.
		Intent it = new Intent(activity, WebViewBarActivity.class);
		it.putExtra("type", 3);
		it.putExtra("url", URLProvider.GC_WEB_SHOW_RPOFILE);
		activity.startActivity(it);
	}

	private void goToForum(Context activity) {
		if (!mAccountManager.isLogin()) {
			Util.makeToast(this.mCurrentContext.getString(GetResource.getStringResource("nmgc_not_login")),mCurrentContext);
			return;
		}
		// Type 1 with the forum URL; the caller's context starts the activity.
		Intent it = new Intent(activity, WebViewBarActivity.class);
		it.putExtra("type", 1);
		it.putExtra("url", URLProvider.URL_BBS_FORUM);
		activity.startActivity(it);
	}

	public void doDismissSprite(Activity activity) {
		if (this.smallBoyManager != null) {
			// The position is saved while the sprite still exists, because it is read from the
			// sprite's window parameters; the float status stays stored, so the panel can reopen
			// later.
			saveBoyPosition();
			this.smallBoyManager.dimissDefaultBoy(activity);
		}
		clearDialogWebView();
	}

	private void saveBoyPosition() {
		if (this.smallBoyManager != null
				&& this.smallBoyManager.getDefaultBoy() != null) {
			WindowManager.LayoutParams params = this.smallBoyManager
					.getDefaultBoy().getWindowLayoutParams();
			if (params != null) {
				// Stored as "x;y", e.g. x=120 and y=480 give "120;480".
				String boyPosition = params.x + ";" + params.y;
				this.saveStringPreByTag("open.boy_position",
						boyPosition);
			}
		}
	}

	public void doShowProfileSetting(Activity ac) {
		goProfileSetting(ac);
	}

	private int tag = 1;
	/**
	 * Ensures the notice is fetched at most once per instance; the per-day limit comes from
	 * needShowDailyNotice.
	 */
	private volatile boolean hasGetNotice = false;

	public void showWelcome() {
		// With no current account, nothing is shown or reported.
		AccountManager.AccountInfo accountInfo = mAccountManager.getCurrentLoginAccount();
		if (accountInfo == null) {
			return;
		}
		tag++;

		// Uses the username when it is non-empty, otherwise the nickname.
		String showUserName = !TextUtils.isEmpty(accountInfo.getUsername()) ? accountInfo
				.getUsername() : accountInfo.getNickname();

		LayoutInflater inflater = LayoutInflater.from(mCurrentContext);
		final View mWelcomeView = inflater.inflate(
				GetResource.getLayoutResource("nmgc_welcome"), null);
		TextView tv = (TextView) mWelcomeView.findViewById(GetResource
				.getIdResource("main_tab_welcome_title"));
		tv.setText(mCurrentContext.getString(
				GetResource.getStringResource("nmgc_welcome_text"),
				new Object[]{showUserName}));
		ViewUtil.addViewToTop(mCurrentContext, mWelcomeView,
				ViewUtil.getAdLayout(0));
		// The welcome overlay removes itself 2000 ms after being added.
		mWelcomeView.postDelayed(new Runnable() {
			@Override
			public void run() {
				ViewUtil.removeViewInTop(mCurrentContext, mWelcomeView);
			}
		}, 2000);

		AnalyticUtil.onLoginSuccess(mCurrentContext, accountInfo.getUid());

		if (!hasGetNotice) {
			onFirstNotice();
			hasGetNotice = true;
		}
	}

	public void appStart() {
		// Runs only while Configuration.appStartTag is true and clears the flag at the end, so it
		// reports once until the flag is set again.
		if (!Configuration.appStartTag) {
			return;
		}
		AccountManager.AccountInfo accountInfo = mAccountManager.getCurrentLoginAccount();
		String id = null;
		if (accountInfo != null) {
			id = accountInfo.getUid();
		}

		LogUtil.i("byl", id);

		// A null uid and an empty uid are both reported as null.
		if (id != null) {
			if (!TextUtils.isEmpty(id)) {
				AnalyticUtil.onAppStart(mCurrentContext, id);
			} else {
				AnalyticUtil.onAppStart(mCurrentContext, null);
			}
		} else {
			AnalyticUtil.onAppStart(mCurrentContext, null);
		}

		// The first-start check runs only with a working network, so an offline first start
		// postpones recording the first start time.
		if (NetUtil.isNetWorkOk(mCurrentContext)) {
			CheckStartedIn24Hours();
		}

		if (mCurrentContext != null) {
			MobileClickAgent.uploadAll(mCurrentContext);
		}

		Configuration.appStartTag = false;
	}

	public GameCenterSettings getmGameCenterSettings() {
		return mGameCenterSettings;
	}

	private String mPackageName = null;

	public String getmPackageName() {
		return mPackageName;
	}

	public String getAccessToken() {
		// Returns null while logged out; otherwise the raw request token string.
		if (!mAccountManager.isLogin()) {
			return null;
		}
		return mAccountManager.getRequestTokenString();
	}
	
	// 获取token
	public String getAccessToken4CP() {
		if (!mAccountManager.isLogin()) {
			return null;
		}
		// Wraps the token pair as JSON with "oauth_token" and "oauth_token_secret".
		JSONObject jsonObj = new JSONObject();
		
		String tokenKey;
		String tokenSecret;
		// This branch derives the pair from the current UC token and the role id through the
		// helper instead of parsing a string.
		if(Util.isOnePlus()){
			String opToken = mAccountManager.getCurrentUcToken();
			String gameId = mAccountManager.getCurrentLoginRoleInfo().getRoleid();
			com.nearme.oauth.model.AccessToken accessToken = OnePlusAccountHelper.generateOpToken4Cp(opToken, gameId);
			tokenKey = accessToken.getToken();
			tokenSecret = accessToken.getSecret();
		}else{
			String originTokenStr = mAccountManager.getRequestTokenString4CP();
			// Takes the value of the first "&" pair as the key and of the second as the secret;
			// "a=abc&b=xyz" gives "abc" and "xyz". Fewer than two pairs, or a pair without "=",
			// throws ArrayIndexOutOfBoundsException.
			String[] tokenPairs = originTokenStr.split("&");
			tokenKey = tokenPairs[0].split("=")[1];
			tokenSecret = tokenPairs[1].split("=")[1];
		}

		try {
			jsonObj.put("oauth_token", tokenKey);
			jsonObj.put("oauth_token_secret", tokenSecret);
			return jsonObj.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	private void initService() {
		// Both managers get this object as their context, which gives them getService, preferences
		// and the thread pool.
		mAccountManager = new com.nearme.gamecenter.open.core.account.AccountManager(this);

		mApiManager = new ApiManager(this);

		smallBoyManager = new SmallBoyManager();

	}

	@Override
	public android.content.Context getAndroidContext() {
		return this.mCurrentContext;
	}

	@Override
	public Object getService(String name) {
		// Only the account and API names map to services; every other name returns null.
		if (name.equals(ACCOUNT_SERVICE)) {
			return mAccountManager;
		}
		if (name.equals(API_SERVICE)) {
			return mApiManager;
		}
		name.equals(DOWNLOAD_SERVICE);

		return null;
	}

	@Override
	public GameCenterSettings getGameCenterSettings() {
		return mGameCenterSettings;
	}

	/**
	 * One cached pool shared by every background task here; threads are created on demand and
	 * reused.
	 */
	private ExecutorService mThreadPool = Executors.newCachedThreadPool();

	@Override
	public ExecutorService getExecutorService() {
		return this.mThreadPool;
	}

	public SmallBoyManager getSmallBoyManager() {
		return smallBoyManager;

	}

	public com.nearme.gamecenter.open.core.account.AccountManager getAccountManager() {
		return mAccountManager;
	}

	/**
	 * 悬浮窗状态为打开时显示悬浮网页
	 * @param activity
	 */
	public void whetherShowTopWebView(Activity activity) {
		whetherShowTopWebView(null, activity);
	}

	public void whetherShowTopWebView(ApiCallback callback, Activity activity) {
		// Reads through getInstance, which is this same singleton, and shows the panel only when
		// the persisted status says it was left open.
		boolean floatWinStatus = GCInternal.getInstance()
				.getBooleanPreByTag("open.float_window_status");
		if (floatWinStatus) {
			showTopWebView(callback, activity);
		}
	}

	public void doSubmitExtendInfo(ApiCallback callback, String extendInfo, Activity activity) {
		// The extendInfo string goes unchanged to the business object together with the callback.
		ApiBusiness apiBusiness = new SubmitExtendInfoBusiness(callback,
				mApiManager, extendInfo, activity);

		apiBusiness.executeSelf();
	}

	public void doGetVouchersInfo(ApiCallback callback, String extendInfo, Activity activity) {

		ApiBusiness apiBusiness = new GetVouchersInfoBusiness(callback,
				mApiManager, extendInfo, activity);

		apiBusiness.executeSelf();
	}

	public void doGetMsgCount(ApiCallback callback, Activity activity) {

		ApiBusiness apiBusiness = new GetMsgCountBusiness(callback,
				mApiManager, activity);

		apiBusiness.executeSelf();
	}

	public void doGetCurrRoleInfo(ApiCallback apiCallback, Activity ac) {
		// Answers synchronously without a request: role id "12" named "Hero" gives "12_Hero" with
		// code 1001; logged out gives the localized not-login message with code 7000.
		if(mAccountManager.isLogin()){
			RoleInfo roleInfo = mAccountManager.getCurrentLoginRoleInfo();
			apiCallback.onSuccess(roleInfo.getRoleid() + "_" + roleInfo.getRoleName(), 1001);
		}else{
			apiCallback.onFailure(mCurrentContext.getString(GetResource
					.getStringResource("nmgc_global_errorstring_notlogin")), 7000);
		}
	}
}
