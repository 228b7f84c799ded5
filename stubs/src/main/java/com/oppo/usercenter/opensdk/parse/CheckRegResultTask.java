/*
 * Stand-in for the outside user-center open SDK's CheckRegResultTask, written from the project's callers:
 * asks for the result of an SMS registration. No user-center server here: it answers NO_SERVICE.
 */
package com.oppo.usercenter.opensdk.parse;

import android.content.Context;

import com.oppo.usercenter.opensdk.login.CheckRegListener;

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
		result.resultCode = NO_SERVICE;
		result.resultMsg = "no user center";
		return result;
	}

	@Override
	protected void onPostExecute(CheckRegResult result) {
		mListener.onCheckRegComplete(result);
	}
}
