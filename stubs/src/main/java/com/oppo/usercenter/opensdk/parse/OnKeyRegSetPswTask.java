/*
 * Stand-in for the outside user-center open SDK's OnKeyRegSetPswTask, written from the project's callers:
 * submits the password of an account that one-key registration made and that has none yet; the
 * account is read from cipherText (see the MyCoder stand-in).
 */
package com.oppo.usercenter.opensdk.parse;

import android.content.Context;
import android.util.Base64;

import com.oppo.usercenter.opensdk.register.OneKeyRegSetPswListener;
import com.oppo.usercenter.sdk.AccountAgent;

public class OnKeyRegSetPswTask extends UcTask<OnKeyRegSetPswTask.SubmitPswParams, OnKeyRegSetPswTask.SubmitPswResult> {
	private final OneKeyRegSetPswListener mListener;

	public OnKeyRegSetPswTask(Context context, OneKeyRegSetPswListener listener) {
		mListener = listener;
	}

	public static class SubmitPswParams {
		public String userFrom;
		public String password;
		public String cipherText;
	}

	public static class SubmitPswResult {
		public int resultCode;
		public String resultMsg;
	}

	@Override
	protected SubmitPswResult doInBackground(SubmitPswParams... params) {
		String text = new String(Base64.decode(params[0].cipherText, Base64.NO_WRAP));
		String name = text.substring(0, Math.max(0, text.length() - params[0].password.length()));
		SubmitPswResult result = new SubmitPswResult();
		if (text.endsWith(params[0].password) && AccountAgent.ACCOUNTS.containsKey(name) && AccountAgent.ACCOUNTS.get(name) == null) {
			AccountAgent.ACCOUNTS.put(name, params[0].password);
			result.resultCode = 1001;
		} else {
			result.resultCode = 3006;
			result.resultMsg = "no registration waits for a password";
		}
		return result;
	}

	@Override
	protected void onPostExecute(SubmitPswResult result) {
		mListener.onSubmitPswComplete(result);
	}
}
