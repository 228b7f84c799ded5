package com.nearme.gamecenter.open.core.util;

import android.util.Log;

import com.nearme.gamecenter.open.api.GameCenterSettings;

/**
 * Every method logs only when GameCenterSettings.isDebugModel is true, and does nothing otherwise.
 */
public class Logger {
	public static final String TAG = "GameCenterSDK";

	/**
	 * The TAG parameter shadows the class constant, so the caller's tag is used.
	 */
	public static void error(String TAG, String msg, Throwable e) {
		if(!GameCenterSettings.isDebugModel)
			return;
		Log.e(TAG, msg, e);
	}

	public static void error(String TAG, String msg) {
		if(!GameCenterSettings.isDebugModel)
			return;
		Log.e(TAG, msg);
	}

	public static void error(String msg) {
		if(!GameCenterSettings.isDebugModel)
			return;
		Log.e(TAG, msg);
	}

	public static void debug(String TAG, String msg) {
		if(!GameCenterSettings.isDebugModel)
			return;
		Log.d(TAG, msg);
	}

	public static void debug(String msg) {
		if(!GameCenterSettings.isDebugModel)
			return;
		Log.d(TAG, msg);
	}
}
