/*
 * Stand-in for the outside user-center open SDK's LoginAccountTask, written from the project's callers:
 * logs in to the user center. No user-center server here: it answers NO_SERVICE.
 */
package com.oppo.usercenter.opensdk.parse;

import android.content.Context;

import com.oppo.usercenter.opensdk.login.AccountLoginListener;

public class LoginAccountTask extends UcTask<LoginAccountTask.LoginParams, LoginAccountTask.LoginResult> {
	private final AccountLoginListener mListener;

	public LoginAccountTask(Context context, AccountLoginListener listener) {
		mListener = listener;
	}

	public static class LoginParams {
		public String loginName;
		public String passWord;
		public String appKey;
		public String sign;
		public String isVerifyCode;
		public String verifyCode;
	}

	public static class LoginResult {
		public int resultCode;
		public String resultMsg;
		public String userName;
		public String token;
	}

	@Override
	protected LoginResult doInBackground(LoginParams... params) {
		LoginResult result = new LoginResult();
		result.resultCode = NO_SERVICE;
		result.resultMsg = "no user center";
		return result;
	}

	@Override
	protected void onPostExecute(LoginResult result) {
		mListener.onLoginCompeleted(result);
	}
}
