/*
 * Common base for these screens. onCreate sets up a window with no title, optional fullscreen and
 * the orientation from GameCenterSettings, reads the "api_id" extra into mApiId, and fetches the
 * api and account services from the GCInternal singleton. Subclasses then use these fields for
 * access tokens, success callbacks, input checks, a single loading dialog and a two-button exit
 * dialog whose clicks go to mOuterCallback. Subclasses must call super.onCreate before using
 * mApiManager, mAccountManager or mContext, because they are set there.
 */
package com.nearme.gamecenter.open.core;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.nearme.gamecenter.open.R;
import com.nearme.gamecenter.open.api.GameCenterSettings;
import com.nearme.gamecenter.open.core.account.AccountManager;
import com.nearme.gamecenter.open.core.dialog.LoadingDialog;
import com.nearme.gamecenter.open.core.framework.ApiManager;
import com.nearme.gamecenter.open.core.framework.GCInternal;
import com.nearme.gamecenter.open.core.util.GetResource;
import com.nearme.gamecenter.open.core.util.MessageUtil;
import com.nearme.gamecenter.open.core.util.Util;
import com.nearme.gamecenter.open.core.view.MyAlertDialog;
import com.nearme.oauth.log.NearMeException;
import com.nearme.oauth.model.AccessToken;

/**
 * Base Activity
 */
public class BaseActivity extends FragmentActivity {
	protected ApiManager mApiManager;
	protected AccountManager mAccountManager;
	protected GCInternal mGCInternal;
	protected Context mContext;

	protected int mApiId = 0;

	/**
	 * Fullscreen is applied only when GameCenterSettings asks for it and a subclass has set this
	 * to false before calling super.onCreate.
	 */
	protected boolean noFullScreen = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		// requestWindowFeature has to come before setContentView, which subclasses call after
		// super.onCreate returns.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		if(GameCenterSettings.isNeedFullscreen && !noFullScreen) 
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		if(GameCenterSettings.isOritationPort) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}else{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		

		checkApiId();
		initGCContext();
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Reapplies the same orientation choice as onCreate after each configuration change
		// delivered here.
		if(GameCenterSettings.isOritationPort) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}else{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
	}

	private void checkApiId() {
		if (getIntent() != null) {
			// Stays 0 when the extra is missing; insertId forwards whatever value is here.
			mApiId = getIntent().getIntExtra("api_id", 0);
		}
	}

	private void initGCContext() {
		mGCInternal = GCInternal.getInstance();
		// Services are fetched by name and cast, so an entry of another type under these keys
		// throws ClassCastException here.
		mApiManager = (ApiManager) mGCInternal.getService("api_service");
		mAccountManager = (AccountManager) mGCInternal.getService("account_service");
	}

	protected AccessToken getAccessToken() {
		// When not logged in, returns an AccessToken built from two empty strings rather than
		// null, so callers never get null.
		if (mAccountManager.isLogin()) {
			return new AccessToken(mAccountManager.getRequestTokenString());
		} else {
			return new AccessToken("", "");
		}
	}

	protected void callbackOk() {
		// Reads "api_id" from the intent again instead of using mApiId; both default to 0.
		int apiId = getIntent().getIntExtra("api_id", 0);
		mApiManager.triggerSuccess(apiId, Util.getStringByCode(1001), 1001);
	}

	/** Passes this screen's api id on, so the next screen answers the same call. */
	protected void insertId(Intent it) {
		it.putExtra("api_id", mApiId);
	}

	/**
	 * Only one dialog is tracked, and each showLoading call replaces it.
	 */
	private LoadingDialog mLoadingDialog;

	protected void showLoading(String content) {
		dismissLoading();
		mLoadingDialog = new LoadingDialog(this, GetResource.getStyleResource("nmgc_loading_dialog"), content);
		// Not cancelable, so only dismissLoading closes it.
		mLoadingDialog.setCancelable(false);
		mLoadingDialog.show();
	}

	protected void dismissLoading() {
		// Does nothing before the first showLoading; the field keeps the dismissed dialog, so
		// later calls just dismiss it again.
		if (mLoadingDialog != null) {
			mLoadingDialog.dismiss();
		}
	}

	protected Dialog getLoadingDia() {
		return mLoadingDialog;
	}

	protected boolean isValidEmail(String email) {
		// Null or empty input is rejected before the pattern runs, and matches() requires the
		// whole string to be an address.
		return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	protected boolean inputValidPassword(String pwd) {
		return Util.inputValidPassword(pwd);
	}

	protected boolean inputValidUserName(String name) {
		return Util.inputValidUserName(name);
	}

	/** Sends the error's code to the handler as a failure, under "error_code". */
	protected void sendErrorMessageToHandler(Handler h, NearMeException e) {
		Bundle b = new Bundle();
		b.putInt("error_code", e.changeCauseToCode());
		MessageUtil.sendFailToHandler(h, b);
	}

	protected OuterCallback mOuterCallback = null;
	
	protected TextView mAlertLeftBtn;
	protected TextView mAlertRightBtn;
	protected TextView mAlertTitle;
	protected void out() {
		final MyAlertDialog ad = new MyAlertDialog(this, 
				getString(R.string.nmgc_reg_out), 
				MyAlertDialog.TYPE_ALERT_TWO);
		// show() runs before the views are looked up so the dialog's content exists when
		// findViewById is called.
		ad.show();
		mAlertLeftBtn = (TextView) ad.findViewById(R.id.nmgc_alert_left);
		mAlertLeftBtn.setText(getString(R.string.nmgc_reg_shi));
		mAlertRightBtn = (TextView) ad.findViewById(R.id.nmgc_alert_right);
		mAlertRightBtn.setText(getString(R.string.nmgc_reg_fou));
		mAlertTitle = (TextView) ad.findViewById(R.id.nmgc_alert_title);
		mAlertTitle.setText(getString(R.string.nmgc_reg_cancelreg));
		mAlertLeftBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				ad.dismiss();
				// Both buttons close the dialog even when no callback is set; a callback, if
				// present, runs after the dismiss.
				if (mOuterCallback != null) {
					mOuterCallback.onLeftClick();
				}
			}
		});
		mAlertRightBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				ad.dismiss();
				if (mOuterCallback != null) {
					mOuterCallback.onRightClick();
				}
			}
		});
	}
	
	/**
	 * Assign to mOuterCallback before the user taps: the left button calls onLeftClick and the
	 * right button calls onRightClick.
	 */
	public interface OuterCallback {
		void onLeftClick();
		
		void onRightClick();
	}
}
