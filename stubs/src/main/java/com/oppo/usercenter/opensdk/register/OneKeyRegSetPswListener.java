/* Stand-in for the outside user-center open SDK's OneKeyRegSetPswListener, written from the project's callers. */
package com.oppo.usercenter.opensdk.register;

import com.oppo.usercenter.opensdk.parse.OnKeyRegSetPswTask;

public interface OneKeyRegSetPswListener {
	void onSubmitPswComplete(OnKeyRegSetPswTask.SubmitPswResult result);
}
