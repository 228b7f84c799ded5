package com.nearme.gamecenter.open.core;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Window;
import android.view.WindowManager;

import com.nearme.gamecenter.open.api.GameCenterSettings;
import com.nearme.gamecenter.open.core.account.AccountManager;
import com.nearme.gamecenter.open.core.framework.ApiManager;
import com.nearme.gamecenter.open.core.framework.GCInternal;
import com.nearme.gamecenter.open.core.util.Util;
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

	protected boolean noFullScreen = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		// requestWindowFeature must run before any subclass calls setContentView, which is why it
		// sits in this base onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Full screen needs both the global setting and a subclass that has cleared noFullScreen;
		// by default it stays off.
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
		// The orientation is forced again after every configuration change, so it always follows
		// GameCenterSettings.
		if(GameCenterSettings.isOritationPort) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}else{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
	}

	private void checkApiId() {
		if (getIntent() != null) {
			// Missing extra leaves the id as 0.
			mApiId = getIntent().getIntExtra("api_id", 0);
		}
	}

	private void initGCContext() {
		mGCInternal = GCInternal.getInstance();
		mApiManager = (ApiManager) mGCInternal.getService("api_service");
		mAccountManager = (AccountManager) mGCInternal.getService("account_service");
	}

	protected AccessToken getAccessToken() {
		if (mAccountManager.isLogin()) {
			return new AccessToken(mAccountManager.getRequestTokenString());
		} else {
			// When not logged in, an empty token pair is returned instead of null, so callers
			// always get an object.
			return new AccessToken("", "");
		}
	}

	protected void callbackOk() {
		int apiId = getIntent().getIntExtra("api_id", 0);
		mApiManager.triggerSuccess(apiId, Util.getStringByCode(1001), 1001);
	}
}
