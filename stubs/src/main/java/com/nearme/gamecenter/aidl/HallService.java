/*
 * Stand-in for the outside game centre app's side of IRemoteService, written from the project's callers.
 * It holds the game centre's login as query-string arguments (oauth_token, oauth_token_secret, ...):
 * none until a test or the example calls setLogin, or the SDK posts one with "plugin_force_login".
 * "sdk_request_login" answers that login with has_login=true, or has_login=false when there is none.
 */
package com.nearme.gamecenter.aidl;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class HallService extends Service {
	private static volatile String sLogin;

	/** Logs the game centre in with these arguments ("oauth_token=..&oauth_token_secret=.."); null logs it out. */
	public static void setLogin(String login) {
		sLogin = login;
	}

	static String answer(String req) {
		int query = req.indexOf('?');
		String command = query < 0 ? req : req.substring(0, query);
		if (command.equals("sdk_request_login")) {
			return sLogin == null ? "has_login=false" : sLogin + "&has_login=true";
		}
		if (command.equals("plugin_force_login")) {
			StringBuilder login = new StringBuilder();
			for (String arg : req.substring(query + 1).split("&")) {
				if (!arg.startsWith("appKey=") && !arg.startsWith("sdkVersion=")) {
					login.append(login.length() == 0 ? "" : "&").append(arg);
				}
			}
			sLogin = login.toString();
		}
		return "";
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new IRemoteService.Stub() {
			@Override
			public String request(String req) {
				return answer(req);
			}
		};
	}
}
