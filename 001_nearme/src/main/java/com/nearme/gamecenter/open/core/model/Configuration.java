/*
 * Gathers constants shared across the package: the SDK version and a digits-only form of it,
 * broadcast action names, keys for stored preference data, package names, handler result flags,
 * two charge display types and numeric result codes.
 */
package com.nearme.gamecenter.open.core.model;

public class Configuration {
	public static final String SDK_VERSION = "1.2";
	/**
	 * Removes every dot from the version, so "1.2" yields "12".
	 */
	public static final String SDK_VERSION_CODE = Configuration.SDK_VERSION.replace(".", "");
	
    public static final String ACTION_HALL_RESPONSE_LOGIN = "com.nearme.gamecenter.open.action.hall_response_sdk_login";
    public static final String ACTION_SDK_REQUEST_LOGIN = "com.nearme.gamecenter.open.action.sdk_request_login";
    public static final String ACTION_PLUGIN_FORCE_LOGIN = "com.nearme.gamecenter.open.action.plugin_force_login";
    public static final String PRE_TAG = "com.nearme.gamecenter.open";
    public static final String PRE_DATA_TAG = "open.data";
    public static final String PRE_DATA_APPCODE = "open.appcode";
    public static final String PRE_DATA_UCTOKEN_TAG = "open.uc_token_timeout";
    /**
     * NativePrefs.save logs the value stored under this key after each write.
     */
    public static final String PRE_DATA_SD_TOKEN = "open.sd_token";
    public static final String PRE_DATA_FIRSTGREET = "open.first_greet";
    public static final String PRE_DATA_BOY_POSITION = "open.boy_position";
    
    public static final String PACKAGE_NAME_PLUGIN = "com.nearme.gamecenter.open.plugin";
	public static final String PACKAGE_NAME_GAMECENTER = "com.nearme.gamecenter";
	
	public static final int GLOBAL_HANDLER_SUCCESS = 1;
	public static final int GLOBAL_HANDLER_FAILURE = 0;

	public static final int CHARGE_SHOW_TYPE_CHARGE = 1;
	public static final int CHARGE_SHOW_TYPE_PAYMENT = 2;
	
	/**
	 * The result codes fall into ranges: 4004 to 4009 for request problems, 5000 for a system
	 * error and 6001 for a token that timed out.
	 */
	public static final int CODE_INVALID_PARAMS = 4004;
	public static final int CODE_INVALID_VERSION = 4005;
	public static final int CODE_MISS_PARAMS = 4006;
	public static final int CODE_INVALID_TIME = 4007;
	public static final int CODE_INVALID_JIAMI = 4008;
	public static final int CODE_INVALID_SIGNATURE = 4009;
	public static final int CODE_SYSTEM_ERROR = 5000;
	public static final int CODE_TOKEN_OVERTIME = 6001;
	
	public static String PAY_CODE = "5456925";
	
}
