/* Stand-in for the outside user-center open SDK's AccountLoginListener, written from the project's callers. */
package com.oppo.usercenter.opensdk.login;

import com.oppo.usercenter.opensdk.parse.LoginAccountTask;

public interface AccountLoginListener {
	void onLoginCompeleted(LoginAccountTask.LoginResult loginResult);
}
