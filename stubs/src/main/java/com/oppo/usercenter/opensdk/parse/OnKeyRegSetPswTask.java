/*
 * Stand-in for the outside user-center open SDK's OnKeyRegSetPswTask, written from the project's callers:
 * submits the password of a new account. No user-center server here: it answers NO_SERVICE.
 */
package com.oppo.usercenter.opensdk.parse;

import android.content.Context;

import com.oppo.usercenter.opensdk.register.OneKeyRegSetPswListener;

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
		SubmitPswResult result = new SubmitPswResult();
		result.resultCode = NO_SERVICE;
		result.resultMsg = "no user center";
		return result;
	}

	@Override
	protected void onPostExecute(SubmitPswResult result) {
		mListener.onSubmitPswComplete(result);
	}
}
