/*
 * Base for one internal API call. A subclass puts its work in onExcute, and the caller starts it
 * with executeSelf, which hands it to ApiManager to register and run. Results reported through
 * onSuccess or onFailure go through the manager, which passes them to mCallbackHelper once and
 * then unregisters the call. onCommonBefore holds the shared checks a call makes before doing real
 * work.
 */
package com.nearme.gamecenter.open.core.framework;

import android.app.Activity;
import android.content.Context;

import com.nearme.gamecenter.open.api.ApiCallback;
import com.nearme.gamecenter.open.core.util.GetResource;
import com.nearme.gamecenter.open.core.util.NetUtil;

import java.util.Map;

public abstract class ApiBusiness implements ApiCallback {

	protected ApiCallback mCallbackHelper;

	protected ApiManager mApiManager;
	
	protected Activity mActivity;

	public ApiBusiness(ApiCallback mCallbackHelper, ApiManager mApiManager, Activity activity) {
		super();
		this.mCallbackHelper = mCallbackHelper;
		this.mApiManager = mApiManager;
		this.mActivity = activity;
	}

	@Override
	public void onSuccess(String result, int apiId) {
		mApiManager.triggerSuccess(this, result, apiId);
	}

	@Override
	public void onFailure(String error, int apiId) {
		mApiManager.triggerFailure(this, error, apiId);
	}

	public abstract void onExcute();

	protected GCContext getGCContext() {
		return mApiManager.getGCContext();
	}

	protected Context getContext() {
		return mApiManager.getGCContext().getAndroidContext();
	}

	public final void executeSelf() {
		mApiManager.excuteApi(this);
	}
	
	protected Map<String, String> mDeliverData;
	
	public void setDeliverData(Map<String, String> data) {
		mDeliverData = data;
	}
	
	/**
	 * Checks run in order: a null callback gives 1006, no login gives 1002, no network gives 1003.
	 * Each failure is reported before returning false. It must run from inside onExcute, after
	 * executeSelf has registered the call, or the manager throws on the failure report.
	 */
	protected final boolean onCommonBefore() {
		if (mCallbackHelper == null) {
			// The manager skips a null callback on failure, so this report only unregisters the
			// call.
			onFailure("callback can not be null !", 1006);
			return false;
		}
		
		com.nearme.gamecenter.open.core.account.AccountManager accountManager = (com.nearme.gamecenter.open.core.account.AccountManager) getGCContext()
				.getService(GCContext.ACCOUNT_SERVICE);
		
		if (!accountManager.isLogin()) {
			String msg = getContext().getString(
					GetResource.getStringResource("nmgc_global_errorstring_notlogin"));
			onFailure(msg, 1002);
			return false;
		}
		
		if (!NetUtil.isNetWorkOk(getContext())) {
			onFailure(getContext()
					.getString(GetResource.getStringResource("nmgc_global_networkerror")),
					1003);
			return false;
		}

		return true;
	}

}
