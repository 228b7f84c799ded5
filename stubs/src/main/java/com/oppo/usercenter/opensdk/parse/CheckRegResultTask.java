/*
 * Stand-in for the outside user-center open SDK's CheckRegResultTask, written from the project's callers:
 * asks for the result of an SMS registration from the user center stand-in: a new account named by the
 * phone number of the SIM that sent the code (1001, its password is set next), 3004 with its token when
 * that account has a password already, else not yet (the caller asks again).
 */
package com.oppo.usercenter.opensdk.parse;

import android.content.Context;

import com.oppo.usercenter.opensdk.login.CheckRegListener;
import com.oppo.usercenter.sdk.AccountAgent;

public class CheckRegResultTask extends UcTask<CheckRegResultTask.CheckRegParams, CheckRegResultTask.CheckRegResult> {
	private final CheckRegListener mListener;

	public CheckRegResultTask(Context context, CheckRegListener listener) {
		mListener = listener;
	}

	public static class CheckRegParams {
		public String appKey;
		public String sendMsg;
	}

	public static class CheckRegResult {
		public int resultCode;
		public String resultMsg;
		public String userName;
		public String token;
		public String mobile;
	}

	@Override
	protected CheckRegResult doInBackground(CheckRegParams... params) {
		CheckRegResult result = new CheckRegResult();
		String imsi = AccountAgent.SMS.get(params[0].sendMsg);
		result.mobile = imsi == null ? null : AccountAgent.NUMBERS.get(imsi);
		if (result.mobile == null) {
			result.resultCode = 1002;
			result.resultMsg = "no SMS yet";
		} else if (AccountAgent.ACCOUNTS.get(result.mobile) != null) {
			result.resultCode = 3004;
			result.resultMsg = "registered already";
			result.userName = result.token = result.mobile;
		} else {
			AccountAgent.ACCOUNTS.put(result.mobile, null);
			result.resultCode = 1001;
			result.resultMsg = "registered";
			result.userName = result.mobile;
		}
		return result;
	}

	@Override
	protected void onPostExecute(CheckRegResult result) {
		mListener.onCheckRegComplete(result);
	}
}
