package com.nearme.oauth.log;

import android.util.Log;

import com.nearme.oauth.util.Constants;

/**
 * Debug log, written only when Constants.DEBUG is set.
 */
public class LogUtil {

	/**
	 * The caller still builds msg even when DEBUG is off.
	 */
	public static void i(String tag, String msg) {
		if (Constants.DEBUG) {
			Log.i(tag, msg);
		}
	}
}
