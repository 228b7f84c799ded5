/*
 * Starts a recharge through NearMeRecharge as soon as the activity is created and turns the result
 * delivered to onActivityResult into a success or failure report. A static flag set in
 * callKebiCharge and cleared when a request-code-1 result arrives keeps a second recharge from
 * launching while one is pending. Back presses and failed results report fixed failure codes
 * through mApiManager.
 */
package com.nearme.gamecenter.open.core;

import android.content.Intent;
import android.os.Bundle;

import com.nearme.gamecenter.open.api.GameCenterSettings;
import com.nearme.gamecenter.open.core.framework.GCInternal;
import com.nearme.gamecenter.open.core.util.Util;
import com.nearme.wappay.AppInfo;
import com.nearme.wappay.NearMeRecharge;
import com.nearme.wappay.NearMeRechargeResult;
import com.nearme.wappay.RechargeRequestModel;
import com.oppo.common.EnvConstants;

/**
 * 充值Activity
 */
public class KebiChargeActivity extends BaseActivity {
	/**
	 * Static, so it is shared by every instance and subclass; if no request-code-1 result ever
	 * arrives it stays true and later callKebiCharge calls return without launching.
	 */
	protected static boolean sHasShowKebiCharge = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		callKebiCharge();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == 1) {
			// Cleared before resultCode is checked, so a cancelled recharge also allows a new
			// launch.
			sHasShowKebiCharge = false;
		}
		if(resultCode == RESULT_OK) {
			// Only request code 1 is handled; any non-OK result code leaves the activity open.
			if(requestCode == 1) {
				try {
					// A null data Intent throws here; the catch turns that into a failure.
					NearMeRechargeResult nmrr = data.getParcelableExtra("RechargeResult");
					if(nmrr == null) {
						triggerFailure();
					} else {
						// A null result code would throw and also end in triggerFailure.
						if (nmrr.getResultCode().equals("1001")) {
							triggerOK();
						} else {
							triggerFailure();
						}
					}
				} catch (Exception e) {
					triggerFailure();
				}
				finish();
			}
		}
		
	}
	
	protected void triggerOK() {
		callbackOk();
	}
	
	/**
	 * 调用kebi充值
	 */
	protected void callKebiCharge() {
		if(sHasShowKebiCharge) {
			return;
		}
		sHasShowKebiCharge = true;
		// These are static fields on AppInfo, set globally before each recharge.
		AppInfo.NOTIFY_URL = "";
		// debug 与 release 使用不同的商户号和私钥
		if (EnvConstants.DEBUG) {
			AppInfo.PARTNER_ID = "YOUR_DEBUG_PARTNER_ID";
			AppInfo.RSA_PRIVATE_KEY = "YOUR_DEBUG_RSA_PRIVATE_KEY";
		} else {
			AppInfo.PARTNER_ID = "YOUR_RELEASE_PARTNER_ID";
			AppInfo.RSA_PRIVATE_KEY = "YOUR_RELEASE_RSA_PRIVATE_KEY";
		}
		String appKey = GCInternal.getInstance().getmGameCenterSettings().app_key;
		RechargeRequestModel re = new RechargeRequestModel(
				mAccountManager.getCurrentLoginAccount().getTokenKey(),
				mAccountManager.getCurrentLoginAccount().getTokenSecret(), "-1", appKey);
	
		NearMeRecharge nmr = new NearMeRecharge(this);
		nmr.recharge(re, GameCenterSettings.isOritationPort);
	}
	
	protected void triggerFailure() {
		int code = 4001;
		mApiManager.triggerFailure(mApiId, Util.getStringByCode(code), code);
		finish();
	}
	
	@Override
	public void onBackPressed() {
		// The superclass call runs first, then failure code 1008 is reported.
		super.onBackPressed();
		int code = 1008;
		mApiManager.triggerFailure(mApiId, Util.getStringByCode(code), code);
	}
	
}
