/*
 * Stand-in for the outside user-center open SDK's SmsSendHelper, written from the project's callers:
 * sends the registration SMS to the user-center gateway, here the user center stand-in, which gets it
 * at once; no receiver is ever registered.
 */
package com.oppo.usercenter.opensdk.util;

import android.app.Activity;

import com.oppo.usercenter.sdk.AccountAgent;

public class SmsSendHelper {
	private final ISendSMSCallback mCallback;

	public interface ISendSMSCallback {
		void onSuccess();

		void onFail(int err_code);

		void onCancle();
	}

	public SmsSendHelper(Activity activity, ISendSMSCallback callback) {
		mCallback = callback;
	}

	public void sendSMSMessage(boolean isDouble, int simPosition, String imsi, String msg) {
		AccountAgent.SMS.put(msg, imsi);
		mCallback.onSuccess();
	}

	public void cancleSendSMS() {
	}

	public void unRegisterReceiver() {
	}
}
