/*
 * Stand-in for the outside user-center open SDK's CheckSimStateTask, written from the project's callers:
 * asks whether the SIM(s) can register by SMS. No user-center server here: none can.
 */
package com.oppo.usercenter.opensdk.parse;

import android.content.Context;
import android.text.TextUtils;

import com.oppo.usercenter.opensdk.login.CheckSimListener;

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
		CheckSimResult result = new CheckSimResult();
		result.resultCode = NO_SERVICE;
		return result;
	}

	@Override
	protected void onPostExecute(CheckSimResult result) {
		mListener.onCheckCompleted(result);
	}
}
