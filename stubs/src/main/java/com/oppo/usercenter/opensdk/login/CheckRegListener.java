/* Stand-in for the outside user-center open SDK's CheckRegListener, written from the project's callers. */
package com.oppo.usercenter.opensdk.login;

import com.oppo.usercenter.opensdk.parse.CheckRegResultTask;

public interface CheckRegListener {
	void onCheckRegComplete(CheckRegResultTask.CheckRegResult result);
}
