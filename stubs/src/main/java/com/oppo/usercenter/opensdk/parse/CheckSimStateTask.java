/*
 * Stand-in for the outside user-center open SDK's CheckSimStateTask, written from the project's callers:
 * asks whether the SIM(s) can register by SMS. Those whose phone number the user center stand-in
 * (usercenter.sdk.AccountAgent) knows can; the SMS to send is a fresh random code.
 */
package com.oppo.usercenter.opensdk.parse;

import android.content.Context;
import android.text.TextUtils;

import com.oppo.usercenter.sdk.AccountAgent;

import com.oppo.usercenter.opensdk.login.CheckSimListener;

import java.security.SecureRandom;

public class CheckSimStateTask extends UcTask<CheckSimStateTask.CheckSimParams, CheckSimStateTask.CheckSimResult> {
	private final CheckSimListener mListener;

	public CheckSimStateTask(Context context, CheckSimListener listener) {
		mListener = listener;
	}

	public static class CheckSimParams {
		public String appKey;
		public String imsi;
	}

	public static class CheckSimResult {
		public int resultCode;
		public String imsi1;
		public String imsi2;
		public String randCode;

		public boolean imsi1Avail() {
			return !TextUtils.isEmpty(imsi1);
		}

		public boolean imsi2Avail() {
			return !TextUtils.isEmpty(imsi2);
		}
	}

	@Override
	protected CheckSimResult doInBackground(CheckSimParams... params) {
		String[] imsi = String.valueOf(params[0].imsi).split("@");
		CheckSimResult result = new CheckSimResult();
		result.imsi1 = AccountAgent.NUMBERS.containsKey(imsi[0]) ? imsi[0] : null;
		result.imsi2 = imsi.length > 1 && AccountAgent.NUMBERS.containsKey(imsi[1]) ? imsi[1] : null;
		result.resultCode = result.imsi1Avail() || result.imsi2Avail() ? 1001 : NO_SERVICE;
		result.randCode = Long.toHexString(new SecureRandom().nextLong());
		return result;
	}

	@Override
	protected void onPostExecute(CheckSimResult result) {
		mListener.onCheckCompleted(result);
	}
}
