/*
 * Starts the rate-based payment flow by opening KebiRatePayActivity with the pay info; no network
 * request is made here.
 */
package com.nearme.gamecenter.open.core.framework.business;

import android.app.Activity;
import android.content.Intent;

import com.nearme.gamecenter.open.api.ApiCallback;
import com.nearme.gamecenter.open.api.RatePayInfo;
import com.nearme.gamecenter.open.core.KebiRatePayActivity;
import com.nearme.gamecenter.open.core.framework.ApiBusiness;
import com.nearme.gamecenter.open.core.framework.ApiManager;

/**
 * 比例充值科比流程入口
 */
public class RateKebiPayment extends ApiBusiness {

	private RatePayInfo payInfo;
	
	public RateKebiPayment(ApiCallback callbackHelper, ApiManager apiManager,
			RatePayInfo payInfo, Activity activity) {
		super(callbackHelper, apiManager, activity);
		this.payInfo = payInfo;
	}

	@Override
	public void onExcute() {
		//跳转到比例充值界面
		Intent it=new Intent();
		it.setClass(getContext(), KebiRatePayActivity.class);
		it.putExtra("TAG_PAY_INFO", payInfo);
		// This object's hashCode goes under the same API-id key the other businesses use when they
		// start activities.
		it.putExtra(ApiManager.TAG_API_ID,hashCode());
		mActivity.startActivity(it);
	}

}
