/*
 * Stand-in for the outside NearMe WAP pay SDK's NearMePay, written from the project's callers. It answers
 * through the Handler with a JSON result: "pay_status" "8888" when com.nearme.pay.PaySettings lets this
 * payment be paid, else "8001" (failed).
 */
package com.nearme.wappay;

import android.content.Context;
import android.os.Handler;

import com.nearme.pay.PaySettings;

public class NearMePay {

	public NearMePay(Context context) {
	}

	public void pay(RequestModel request, boolean isPortrait, Handler handler) {
		Product product = request.mProduct;
		boolean paid = PaySettings.pay(product.mOrder, product.mAmount, request.mExtraInfo.mToken);
		handler.obtainMessage(0, "{\"pay_status\":\"" + (paid ? "8888" : "8001") + "\",\"partner_order\":\""
				+ product.mOrder + "\"}").sendToTarget();
	}
}
