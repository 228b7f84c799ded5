/*
 * Starts the login flow by launching LogoActivity. When the network check fails, it first reports
 * failure 1003 with the localized network-error text and returns.
 */
package com.nearme.gamecenter.open.core.framework.business;

import android.app.Activity;
import android.content.Intent;

import com.nearme.gamecenter.open.api.ApiCallback;
import com.nearme.gamecenter.open.core.LogoActivity;
import com.nearme.gamecenter.open.core.framework.ApiBusiness;
import com.nearme.gamecenter.open.core.framework.ApiManager;
import com.nearme.gamecenter.open.core.util.GetResource;
import com.nearme.gamecenter.open.core.util.NetUtil;

public class LoginBusiness extends ApiBusiness {

	public LoginBusiness(ApiCallback mCallbackHelper, ApiManager manager,
			Activity activity) {
		super(mCallbackHelper, manager, activity);
	}

	@Override
	public void onExcute() {
		if (!NetUtil.isNetWorkOk(getContext())) {
			onFailure(getContext().getString(
					GetResource.getStringResource("nmgc_global_networkerror")),
					1003);
			return;
		}
		Intent it = new Intent(getContext(), LogoActivity.class);
		it.putExtra(ApiManager.TAG_API_ID, hashCode());
		// Any entries in mDeliverData are copied onto the intent key by key. With none, only the
		// API id is sent.
		if (mDeliverData != null) {
			for (String key : mDeliverData.keySet()) {
				it.putExtra(key, mDeliverData.get(key));
			}
		}
		mActivity.startActivity(it);
	}

}
