package com.nearme.oauth.util;

/**
 * Settings of the oauth layer, filled in when the SDK starts.
 */
public class Constants {
	/**
	 * These stay null until set. HeaderFactory sends APP_KEY as oauth_consumer_key.
	 */
	public static String APP_KEY;
	public static String APP_SECRET;
	public static int APP_CODE;
	public static boolean DEBUG = false;
}
