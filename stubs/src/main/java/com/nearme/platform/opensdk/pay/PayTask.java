/*
 * Stand-in for the outside NearMe platform pay open-SDK's PayTask (the Kebi pay app), written from the
 * project's callers. It answers with the broadcast "nearme.pay.response" to the host package, extra
 * "response": code 1001 when com.nearme.pay.PaySettings lets this payment be paid, else 4001.
 */
package com.nearme.platform.opensdk.pay;

import android.app.Activity;
import android.content.Intent;

import com.nearme.pay.PaySettings;

public class PayTask {
	private final Activity mActivity;
	private final PayRequest mRequest;

	public PayTask(Activity activity, PayRequest request, int requestCode) {
		mActivity = activity;
		mRequest = request;
	}

	public void pay() {
		boolean paid = PaySettings.pay(mRequest.mPartnerOrder, String.valueOf(mRequest.mAmount), mRequest.mToken);
		Intent intent = new Intent("nearme.pay.response");
		intent.setPackage(mActivity.getPackageName());
		intent.putExtra("response", paid ? "{\"code\":1001,\"msg\":\"paid\"}" : "{\"code\":4001,\"msg\":\"not paid\"}");
		mActivity.sendBroadcast(intent);
	}
}
