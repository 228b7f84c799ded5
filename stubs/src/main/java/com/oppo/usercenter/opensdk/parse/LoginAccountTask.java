/*
 * Stand-in for the outside user-center open SDK's LoginAccountTask, written from the project's callers:
 * logs in to the user center stand-in with name and MD5 of the password; the account is then the
 * logged-in one and its token is its name.
 */
package com.oppo.usercenter.opensdk.parse;

import android.content.Context;

import com.oppo.usercenter.opensdk.login.AccountLoginListener;
import com.oppo.usercenter.opensdk.util.UcSdkUtil;
import com.oppo.usercenter.sdk.AccountAgent;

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
		LoginParams p = params[0];
		String password = AccountAgent.ACCOUNTS.get(p.loginName);
		LoginResult result = new LoginResult();
		if (password != null && password.equals(UcSdkUtil.getMD5((p.loginName + p.passWord).getBytes()))) {
			result.resultCode = 1001;
			result.userName = result.token = p.loginName;
			AccountAgent.setAccount(p.loginName, p.loginName);
		} else {
			result.resultCode = 3008;
			result.resultMsg = "wrong name or password";
		}
		return result;
	}

	@Override
	protected void onPostExecute(LoginResult result) {
		mListener.onLoginCompeleted(result);
	}
}
