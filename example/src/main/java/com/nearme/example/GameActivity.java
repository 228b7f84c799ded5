/*
 * Starts the game-center SDK with the game's key and secret when the activity is created, then
 * logs in, and once login succeeds asks for the user's info. Each callback's outcome is logged
 * under TAG with the call's name, code and content.
 */
package com.nearme.example;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.nearme.gamecenter.open.api.ApiCallback;
import com.nearme.gamecenter.open.api.GameCenterSDK;
import com.nearme.gamecenter.open.api.GameCenterSettings;

/** A game's part: its settings with its keys, GameCenterSDK.init, then doLogin and doGetUserInfo, each result logged. */
public class GameActivity extends Activity {
	/**
	 * RunExample reads the logs under this tag to tell when doGetUserInfo has answered.
	 */
	static final String TAG = "Game";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GameCenterSDK.init(new GameCenterSettings("example_app_key", "example_app_secret") {
			@Override
			public void onForceReLogin() {
				Log.i(TAG, "onForceReLogin: log in again");
			}
		}, this);
		GameCenterSDK.getInstance().doLogin(new Result("doLogin"));
	}

	private class Result implements ApiCallback {
		private final String call;

		Result(String call) {
			this.call = call;
		}

		public void onSuccess(String content, int code) {
			Log.i(TAG, call + " onSuccess " + code + " " + content);
			// Only the login result chains a further call, so the user-info request runs after a
			// successful login and its own result ends the chain.
			if (call.equals("doLogin")) {
				GameCenterSDK.getInstance().doGetUserInfo(new Result("doGetUserInfo"));
			}
		}

		public void onFailure(String content, int code) {
			Log.i(TAG, call + " onFailure " + code + " " + content);
		}
	}
}
