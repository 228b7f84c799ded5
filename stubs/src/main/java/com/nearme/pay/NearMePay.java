/*
 * Stand-in for the outside NearMe pay plugin's NearMePay, written from the project's callers. It answers
 * through the Handler with a JSON result: "pay_result" "success" when PaySettings lets this payment be
 * paid, else "fail".
 */
package com.nearme.pay;

import android.content.Context;
import android.os.Handler;

public class NearMePay {

	public NearMePay(Context context) {
	}

	public void pay(RequestModel request, Handler handler) {
		Product product = request.mProduct;
		boolean paid = PaySettings.pay(product.mOrderId, product.mAmount, null);
		handler.obtainMessage(0, "{\"pay_result\":\"" + (paid ? "success" : "fail") + "\",\"partner_order\":\""
				+ product.mOrderId + "\"}").sendToTarget();
	}
}
