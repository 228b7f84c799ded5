/*
 * Stand-in for the outside NearMe WAP pay SDK's NearMeRecharge, written from the project's callers. It
 * starts RechargeActivity for request code 1 with the answer already in the intent's "RechargeResult":
 * "1001" when com.nearme.pay.PaySettings lets this recharge be paid, else "4001" (not recharged).
 */
package com.nearme.wappay;

import android.app.Activity;
import android.content.Intent;

import com.nearme.pay.PaySettings;

public class NearMeRecharge {
	private final Activity mActivity;

	public NearMeRecharge(Activity activity) {
		mActivity = activity;
	}

	public void recharge(RechargeRequestModel request, boolean isPortrait) {
		boolean paid = PaySettings.pay(null, request.mAmount, request.mTokenKey);
		Intent intent = new Intent(mActivity, RechargeActivity.class);
		intent.putExtra("RechargeResult", new NearMeRechargeResult(paid ? "1001" : "4001"));
		mActivity.startActivityForResult(intent, 1);
	}
}
