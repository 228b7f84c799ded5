/*
 * Shows a half-resolution logo full screen and, one second later, runs the login flow: an optional
 * test-key warning, a loading dialog, then a user-center token request. A saved last-login account
 * is tried first, otherwise the user-center token, otherwise a fast-login dialog. Network calls
 * run on GCInternal's executor, and their results come back as Messages to main-thread handlers.
 * mHandler's LOGIN_RESULT_IND case reports success or failure through mApiManager and finishes the
 * activity. The static mIsUcLogin, delayR and autoDialog are shared between these steps.
 */
package com.nearme.gamecenter.open.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.nearme.aidl.UserEntity;
import com.nearme.gamecenter.open.api.ApiCallback;
import com.nearme.gamecenter.open.api.GameCenterSettings;
import com.nearme.gamecenter.open.core.account.RoleInfo;
import com.nearme.gamecenter.open.core.account.UcAccountHelper;
import com.nearme.gamecenter.open.core.dialog.AccountListDia;
import com.nearme.gamecenter.open.core.dialog.AutoLoginDialog;
import com.nearme.gamecenter.open.core.dialog.FastLoginDia;
import com.nearme.gamecenter.open.core.dialog.ShowSwitchRoleDialog;
import com.nearme.gamecenter.open.core.framework.AccountManager;
import com.nearme.gamecenter.open.core.framework.GCInternal;
import com.nearme.gamecenter.open.core.framework.business.NewReloginBusiness;
import com.nearme.gamecenter.open.core.util.GetResource;
import com.nearme.gamecenter.open.core.util.Logger;
import com.nearme.gamecenter.open.core.util.PkgUtil;
import com.nearme.gamecenter.open.core.util.Util;
import com.nearme.oauth.log.NearMeException;
import com.nearme.oauth.model.AccessToken;
import com.nearme.oauth.open.AccountAgent;
import com.oppo.usercenter.sdk.UCReqHandler;

import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

public class OppoLogoActivity extends BaseActivity {

	/**
	 * Decoded at half size in onCreate and shown in the logo ImageView.
	 */
	private Bitmap mLogoBitmap;
	
	/**
	 * The pending auto-login step posted by showLoginDia, kept so the switch callback can cancel
	 * it with removeCallbacks.
	 */
	private Runnable delayR;
	
	/**
	 * Set to true by setUcToken whenever any user-center token is found, and checked by
	 * checkUCAccount. Being static, it outlives this activity instance, and nothing in this class
	 * sets it back to false.
	 */
	public static boolean mIsUcLogin = false;

	public static boolean upgradeVisitorClickedOnUCLogin = false;
	
	/**
	 * These are the what codes that mHandler switches on. LOGIN_RESULT_IND is also used on
	 * whatever handler is passed to loginByGCToken or resolveNearMeExceptionOnLogin.
	 */
	public static final int SHOW_WARNING_TEST_APPKEY = 0;

	public static final int LOGIN_RESULT_IND = 1;
	
	public static final int SHOW_AUTO_LOGIN_DIA = 2;
	 
	public static final int DEFAULT_REQ_LOGIN = 3;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		BitmapFactory.Options opts = new BitmapFactory.Options();
		// A sample size of 2 halves each dimension, so a 1080x1920 drawable decodes to 540x960, a
		// quarter of the pixels.
		opts.inSampleSize = 2;
		// Orientation picks the layout and the port or land logo, and the device manufacturer
		// picks which of two logo drawables is used.
		if (GameCenterSettings.isOritationPort) {
			setContentView(GetResource
					.getLayoutResource("nmgc_logo_all"));
			ImageView logoImage = (ImageView) findViewById(GetResource
					.getIdResource("nmgc_logo_ad_imageview"));
			if (Build.MANUFACTURER.equalsIgnoreCase("ONEPLUS")) {
				mLogoBitmap = BitmapFactory.decodeResource(getResources(),
						GetResource.getDrawableResource("nmgc_oneplus_logo_port"),
						opts);
			} else {
				mLogoBitmap = BitmapFactory.decodeResource(getResources(),
						GetResource.getDrawableResource("nmgc_kebi_logo"),
						opts);
			}
			logoImage.setImageBitmap(mLogoBitmap);
		} else {
			setContentView(GetResource
					.getLayoutResource("nmgc_logo_all_land"));
			ImageView logoImage = (ImageView) findViewById(GetResource
					.getIdResource("nmgc_logo_ad_imageview"));
			if (Build.MANUFACTURER.equalsIgnoreCase("ONEPLUS")) {
				mLogoBitmap = BitmapFactory.decodeResource(getResources(),
						GetResource.getDrawableResource("nmgc_oneplus_logo_land"),
						opts);
			} else {
				mLogoBitmap = BitmapFactory.decodeResource(getResources(),
						GetResource.getDrawableResource("nmgc_kebi_logo_land"),
						opts);
			}

			logoImage.setImageBitmap(mLogoBitmap);
		}
		this.show();
	}
	
	
	private void show(){
		// The login flow starts about one second after the logo is shown.
		mHandler.sendEmptyMessageDelayed(SHOW_WARNING_TEST_APPKEY, 1000);
	}
	
	
	private void warningTestAppKey(){
		// If the configured key is the placeholder, a warning dialog appears and login continues
		// only from its dismiss listener. Otherwise login starts at once.
		if( GCInternal.getInstance().getmGameCenterSettings().app_key.equals("YOUR_TEST_APP_KEY") ){
			Dialog dialog = new AlertDialog.Builder(this).setTitle(getString(GetResource.getStringResource("keke_warning"))).setMessage(getString(GetResource.getStringResource("keke_warning_content")))
				.setNegativeButton(getString(GetResource.getStringResource("nmgc_global_queding")), null).create();
			try{
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					
					@Override
					public void onDismiss(DialogInterface dialog) {
						startLoginNow();
					}
				});
				dialog.show();
			}catch(Exception e1){
				
			}
		}else{
			startLoginNow();
		}
	}
	
	
	
	
	private void startLoginNow(){
		// The loading dialog is shown before the asynchronous token request. It is dismissed in
		// the LOGIN_RESULT_IND case of mHandler.
		showLoading(getString(GetResource.getStringResource("nmgc_auto_login_tips")));
		checkUcLogin();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The flag is cleared before the request so that a later resume does not send it again.
		// The token reply goes to requestTokenHandler.
		if(ShowSwitchRoleDialog.isSwitcherClickedOnUcLogin){
			ShowSwitchRoleDialog.isSwitcherClickedOnUcLogin = false;
			UcAccountHelper.reqTokenForMultiAccount(this.mContext, requestTokenHandler, mAccountManager);
		}
	}
	
	/**
	 * A stored last-login account is rebuilt into an AccessToken from its key and secret and
	 * checked through prepare2ShowLoginDia. Without one, the flow falls back to the user-center
	 * token.
	 */
	private void checkLocalAccount() {
		
		AccountManager.AccountInfo lastLoginAccount = this.mAccountManager.getLastLoginUser();
		if (lastLoginAccount != null) {
			AccessToken lastLoginAccessToken = new AccessToken(
					lastLoginAccount.getTokenKey(),
					lastLoginAccount.getTokenSecret());
			prepare2ShowLoginDia(lastLoginAccessToken);
		} else {
			checkUCAccount();
		}
	}

	private void checkUcLogin() {
		Handler isLoginHandler = new UCReqHandler(this) {

			@Override
			public void handleMessage(Message msg) {
				
				super.handleMessage(msg);
				// Token sources are tried in order: a valid auto-token reply, then the token
				// UcAccountHelper has stored, then the older token from Util. The first non-empty
				// one is stored. checkLocalAccount runs even when none is found.
				UserEntity userEntiry = (UserEntity) msg.obj;
				// 30001001: the user center session is valid
				if (userEntiry != null && userEntiry.getResult() == 30001001) {
					setUcToken(userEntiry.getAuthToken());
				} else {
					String ucToken = UcAccountHelper.getToken(OppoLogoActivity.this.mContext);
					if(!TextUtils.isEmpty(ucToken)){
						setUcToken(ucToken);
					}else{
						String oldUcToken = Util.getOldUcToken(OppoLogoActivity.this);
						if(!TextUtils.isEmpty(oldUcToken)){
							setUcToken(oldUcToken);
						}
					}
				}
				checkLocalAccount();
			}

		};
		// The reply arrives as a UserEntity in isLoginHandler's message.
		UcAccountHelper.reqAutoToken(this, isLoginHandler);
	}
	
	private void setUcToken(String ucToken){
		mIsUcLogin = true;
		mAccountManager.setCurrentUcToken(ucToken);
	}
	
	/**
	 * The dialog stays up for 3000 ms and then logs in with the given account. Tapping switch
	 * within that time cancels this. userInfo is passed on so that loginByGCToken does not fetch
	 * it again.
	 */
	private void showLoginDia(final String userInfo, final AccessToken accessToken) {
		showAutoLoginDialog(OppoLogoActivity.this, userInfo, accessToken);
		delayR =new Runnable() {				
			@Override
			public void run() {
				dismissAutoLoginDialog();
				loginByGCToken(mHandler, OppoLogoActivity.this, userInfo, accessToken, null);
			}
		};
		mHandler.postDelayed(delayR, 3000);
	}
	

	private AutoLoginDialog autoDialog;
	
	private void showAutoLoginDialog(final Activity activity, final String userInfo, final AccessToken accessToken) {
		// Skipped while the activity is finishing. The caller still posts delayR afterwards.
		if(isFinishing())return;
		autoDialog = new AutoLoginDialog(activity, 0, userInfo);
		autoDialog.setSwitchCB(new AutoLoginDialog.SwitchCB() {

			@Override
			public void onSwich() {
				// removeCallbacks stops the timed auto-login, so choosing a role and the timer
				// cannot both log in.
				showNewRoleDia(activity, accessToken, userInfo);
				if(mHandler != null){
					mHandler.removeCallbacks(delayR);
				}
			}
		});
		autoDialog.show();
	} 
	
	private void dismissAutoLoginDialog(){
		if(isFinishing())return;
		if( autoDialog!=null){
			autoDialog.dismiss();
			autoDialog = null;
		}
	}

	/**
	 * Given to NewReloginBusiness. Success finishes the activity and calls callbackOk, and failure
	 * is forwarded to mApiManager under mApiId.
	 */
	private final ApiCallback apiCallback = new ApiCallback() {
		
		@Override
		public void onSuccess(String content, int code) {
			finish();
			callbackOk();
			
		}
		
		@Override
		public void onFailure(String content, int code) {
			mApiManager.triggerFailure(mApiId, content, code);
		}
	};

	private void showNewRoleDia(final Activity activity, final AccessToken accessToken, final String userInfo) {
		
		NewReloginBusiness newReloginBusiness = new NewReloginBusiness(apiCallback, mApiManager, activity, accessToken, userInfo);
		
		// Picking a role logs in with that RoleInfo. Switching account is handled by
		// mSwitchAccountCB.
		newReloginBusiness.setSwitchRoleCB(new ShowSwitchRoleDialog.SwitchRoleCallback() {
			@Override
			public void startGame(RoleInfo roleInfo) {
				loginByGCToken(mHandler, activity,userInfo,accessToken,roleInfo);
			}
		});
		newReloginBusiness.setSwitchAccountCB(mSwitchAccountCB);
		newReloginBusiness.executeSelf();
	}
	

	
	private void checkUCAccount(){
		// The stored user-center token is used only when a token was found during checkUcLogin and
		// it is non-empty. Otherwise FastLoginDia asks the user, and its result is delivered to
		// requestTokenHandler.
		if( mIsUcLogin && !TextUtils.isEmpty(mAccountManager.getCurrentUcToken()) ){
			updateToken2Login(mHandler, this, mAccountManager.getCurrentUcToken());
		}else{
			FastLoginDia fastLoginDia = new FastLoginDia(this, 0, requestTokenHandler);
			fastLoginDia.show();
		}
	}
	
	/**
	 * startGame checks the chosen saved account again, as at startup. onSwitchAccount asks the
	 * user center for a new token. onBack behaves like the back key, including the 1008 failure
	 * report.
	 */
	private AccountListDia.SwitchAccountCB mSwitchAccountCB = new AccountListDia.SwitchAccountCB() {
		@Override
		public void startGame(AccountManager.AccountInfo accountInfo) {
			prepare2ShowLoginDia( new AccessToken(accountInfo.getTokenKey(), accountInfo.getTokenSecret()));
		}

		@Override
		public void onSwitchAccount() {
			UcAccountHelper.reqTokenForMultiAccount(OppoLogoActivity.this, requestTokenHandler, mAccountManager);
		}

		@Override
		public void onBack() {
			OppoLogoActivity.this.onBackPressed();
		}
	};
	
	private void preToShowAccountListDia(){
		AccountListDia accountListDia = new AccountListDia(this, 0);
		accountListDia.setSwitchCB(mSwitchAccountCB);
		accountListDia.show();
	}
	
	private Handler requestTokenHandler = new UCReqHandler(this) {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// A valid reply (30001001) stores the token and logs in directly, without the
			// auto-login dialog. A null entity is reported as a network error with code 1111.
			final UserEntity userEntiry = (UserEntity) msg.obj;
			if (userEntiry != null && userEntiry.getResult() == 30001001) {
				mAccountManager.setCurrentUcToken(userEntiry.getAuthToken());
				loginByUCToken(mHandler, OppoLogoActivity.this, userEntiry.getAuthToken(),null);
			} else if (userEntiry != null){
				// The toast shows the message followed directly by the result code, for example
				// the message text followed by 30003042.
				Toast.makeText(OppoLogoActivity.this, userEntiry.getResultMsg()+userEntiry.getResult(), Toast.LENGTH_LONG).show();
				// This condition reduces to "plugin in use or code is not 30003042". So without
				// the plugin, a 30003042 result leaves the activity open and reports nothing.
				if(PkgUtil.isToUsePluginUC  || (!PkgUtil.isToUsePluginUC && userEntiry.getResult() != 30003042 )){
					mApiManager.triggerFailure(mApiId,userEntiry.getResultMsg(),userEntiry.getResult());
					finish();				
				}
			} else {
				String errordesc = getResources().getString(com.oppo.usercenter.opensdk.util.GetResource.getStringResource(OppoLogoActivity.this, "nmgc_global_networkerror"));
				mApiManager.triggerFailure(mApiId,errordesc,1111);
				finish();
			}
		}

	};
	
	/**
	 * Runs on the executor and swaps the user-center token for a game token. Success is sent to
	 * mHandler as SHOW_AUTO_LOGIN_DIA, not to h, so the main thread then calls
	 * prepare2ShowLoginDia. Failure goes to h.
	 */
	private void updateToken2Login(final Handler h, final Activity activity, final String ucToken) {
		Runnable run = new Runnable() {

			@Override
			public void run() {
				String gameToken;
				try {
					gameToken = AccountAgent.getInstance().updateToken(activity, ucToken);
					AccessToken accessToken = new AccessToken(gameToken);
					Message msg = mHandler.obtainMessage(SHOW_AUTO_LOGIN_DIA, accessToken);
					msg.sendToTarget();
				} catch (NearMeException e) {
					e.printStackTrace();
					resolveNearMeExceptionOnLogin(e, h, activity);
				}
			}

		};
		GCInternal.getInstance().getExecutorService().execute(run);
	}
	
	
	
	
	public void prepare2ShowLoginDia( final AccessToken accessToken){
		// new Handler() binds to the calling thread's looper, so this method must be called from a
		// thread that has one.
		final Handler h = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				Bundle b = msg.getData();
				// what 1 shows the auto-login dialog. Any failure toasts the message and opens the
				// account list so another account can be chosen.
				if(msg.what == 1){
					String userInfo = b.getString("userInfo");
					showLoginDia(userInfo, accessToken);
				}else{
					Toast.makeText(OppoLogoActivity.this, b.getString("rltMsg"),
							Toast.LENGTH_LONG).show();
					preToShowAccountListDia();
				}

			}

		};
		
		Runnable r = new Runnable() {

			@Override
			public void run() {
				Bundle b = new Bundle();
				Message msg = h.obtainMessage();
				try {
					String userInfo = AccountAgent.getInstance().getGCUserInfo(
							mContext, accessToken);
					b.putString("userInfo", userInfo);
					msg.what = 1;
				} catch (NearMeException e) {
					e.printStackTrace();
					msg.what = 0;
					// The server message is used only when statusCode is not -1 and errorMsg is
					// non-null. Otherwise the network-error string is used, but the status code is
					// still stored.
					if (e.statusCode != -1
							&& e.errorMsg != null) {
						b.putInt("rltCode", e.statusCode);
						b.putString("rltMsg", e.errorMsg);
					} else {
						b.putInt("rltCode", e.statusCode);
						b.putString("rltMsg",mContext.getString(GetResource.getStringResource("nmgc_global_networkerror")));
					}
				} finally {
					// Sending in finally delivers a message on both the success path and the
					// NearMeException path.
					msg.setData(b);
					msg.sendToTarget();
				}
			}
		};
		
		GCInternal.getInstance().getExecutorService().execute(r);
	}
	
	
	/**
	 * The token is swapped on the executor, then loginByGCToken is called with null userInfo. That
	 * queues a second task, which fetches the user info.
	 */
	private void loginByUCToken(final Handler h, final Activity activity, final String ucToken,final RoleInfo userRoleInfo) {
		Runnable run = new Runnable() {

			@Override
			public void run() {
				String gameToken;
				try {
					gameToken = AccountAgent.getInstance().updateToken(activity, ucToken);
					AccessToken accessToken = new AccessToken(gameToken);
					loginByGCToken(h, activity, null,accessToken,userRoleInfo);
				} catch (NearMeException e) {
					e.printStackTrace();
					resolveNearMeExceptionOnLogin(e, h, activity);
				}
			}

		};
		GCInternal.getInstance().getExecutorService().execute(run);
	}
	
	/**
	 * The account is built from the user-info string, given the token key and secret, marked to
	 * remember the password, and stamped with the current time. The current role, token and login
	 * account are then set. userRoleInfo may be null when no role was picked. Every path ends in a
	 * LOGIN_RESULT_IND message on handler.
	 */
	private void loginByGCToken(final Handler handler, final Activity activity, final String userInfoStr, 
			final AccessToken accessToken,final RoleInfo userRoleInfo) {
		Runnable r = new Runnable() {

			@Override
			public void run() {
				try {
					String userInfoString;
					// A null userInfoStr means the caller does not have the user info yet, so it
					// is fetched with the token. A NearMeException there goes to the outer catch.
					if (userInfoStr == null) {
						userInfoString = AccountAgent.getInstance().getGCUserInfo(activity, accessToken);
					} else {
						userInfoString = userInfoStr;
					}
					Bundle b = new Bundle();
					Message m = handler.obtainMessage();
					m.what = LOGIN_RESULT_IND;
					try {
						AccountManager.AccountInfo accountInfo = new AccountManager.AccountInfo(userInfoString);

						accountInfo.setTokenKey(accessToken.getToken());
						accountInfo.setTokenSecret(accessToken.getSecret());

						Logger.error("userInfoString = " + userInfoString);

						accountInfo.setNeedRemPwd(true);
						accountInfo.setLastLoginDate(new Date());
						
						mAccountManager.getGameRoleInfoListAndSet2Curr(userInfoString);
						RoleInfo roleInfo = mAccountManager.getCurrRoleInfo(accountInfo, userRoleInfo);
						mAccountManager.setCurrentAccessToken(accessToken);
						mAccountManager.setCurrentLoginAccount(accountInfo, roleInfo, true);
						b.putBoolean("result_tag", true);
					} catch (Exception e) {
						e.printStackTrace();
						b.putBoolean("result_tag", false);
						b.putInt("rltCode", 9999);
						b.putString("rltMsg",
								mContext.getString(GetResource
										.getStringResource("nmgc_global_networkerror")));
					}
					m.setData(b);
					m.sendToTarget();

				} catch (NearMeException e) {
					e.printStackTrace();
					resolveNearMeExceptionOnLogin(e, handler, activity);
				}
			}
		};
		GCInternal.getInstance().getExecutorService().execute(r);
	}

	
	/**
	 * Called from executor threads. sendToTarget hands the failure to the handler's own looper.
	 * The code and message are chosen the same way as in prepare2ShowLoginDia: a statusCode of -1
	 * gives rltCode -1 with the network-error text.
	 */
	private void resolveNearMeExceptionOnLogin(NearMeException e, final Handler handler, Activity activity) {
		Bundle b = new Bundle();
		b.putBoolean("result_tag", false);
		Message msg = handler.obtainMessage();
		msg.what = LOGIN_RESULT_IND;
		if (e instanceof NearMeException) {
			if (e.statusCode != -1
					&& e.errorMsg != null) {
				b.putInt("rltCode", e.statusCode);
				b.putString("rltMsg", e.errorMsg);
			} else {
				b.putInt("rltCode", e.statusCode);
				b.putString(
						"rltMsg",
						activity.getString(GetResource
								.getStringResource("nmgc_global_networkerror")));
			}
		}
		msg.setData(b);
		msg.sendToTarget();

	}

	
	private AtomicInteger mAtomicInteger = new AtomicInteger(0);
	
	@Override
	public void onBackPressed() {
		// After the default back handling, failure code 1008 is reported with its text from
		// Util.getStringByCode.
		if (getLoadingDia() != null && mAtomicInteger.get()==1) {
			dismissLoading();
		}
		super.onBackPressed();
		int code = 1008;
		mApiManager.triggerFailure(mApiId,Util.getStringByCode(code),code);
	}
	
	/**
	 * Bound to the main looper, so executor tasks can post to it and every case runs on the UI
	 * thread.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper()) {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case LOGIN_RESULT_IND:
				dismissLoading();
				// A missing result_tag reads as false and is handled as a failure. Success reports
				// code 1001.
				if (msg.getData().getBoolean("result_tag",false) == true) {
					mApiManager.triggerSuccess(mApiId, Util.getStringByCode(1001), 1001);
					finish();
				} else if (msg.getData().getBoolean("result_tag",false) == false) {
					Bundle b = msg.getData();
					String rltMsg = b.getString("rltMsg");
					int rltCode = b.getInt("rltCode");
					mApiManager.triggerFailure(mApiId, rltMsg, rltCode);
					finish();
				}
				break;
			case SHOW_WARNING_TEST_APPKEY:
				warningTestAppKey();
				break;
			case SHOW_AUTO_LOGIN_DIA:
				// obj holds the AccessToken produced by updateToken2Login.
				AccessToken accessToken = (AccessToken)msg.obj;
				prepare2ShowLoginDia(accessToken);
				break;
			}
		}
	};

}
