/*
 * Wraps android.util.Log so error and debug output appear only while
 * GameCenterSettings.isDebugModel is true, checked on every call; overloads without a tag log
 * under TAG.
 */
package com.nearme.gamecenter.open.core.util;

import android.util.Log;

import com.nearme.gamecenter.open.api.GameCenterSettings;

public class Logger {
	public static final String TAG = "GameCenterSDK";

	public static void error(String tag, String msg, Throwable e) {
		if(!GameCenterSettings.isDebugModel)
			return;
		Log.e(tag, msg, e);
	}

	public static void error(String tag, String msg) {
		if(!GameCenterSettings.isDebugModel)
			return;
		Log.e(tag, msg);
	}

	public static void error(String msg) {
		if(!GameCenterSettings.isDebugModel)
			return;
		Log.e(TAG, msg);
	}

	public static void debug(String tag, String msg) {
		if(!GameCenterSettings.isDebugModel)
			return;
		Log.d(tag, msg);
	}

	public static void debug(String msg) {
		if(!GameCenterSettings.isDebugModel)
			return;
		Log.d(TAG, msg);
	}
}
