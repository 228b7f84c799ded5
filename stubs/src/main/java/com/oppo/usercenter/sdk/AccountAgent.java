/*
 * Stand-in for the outside vendor user-center SDK's AccountAgent, written from the project's callers
 * (UcAccountHelper). No account is logged in until a test or the example sets one with setAccount.
 * It also holds the user center's accounts for the open SDK stand-ins (one-key registration and
 * login): the token of an account is its name, which the account server stand-in's UpdateAccessToken
 * takes. A test or the example tells it the phone number of a SIM with NUMBERS.
 */
package com.oppo.usercenter.sdk;

import android.content.Context;
import android.os.Handler;

import com.nearme.aidl.UserEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AccountAgent {
	/** Accounts: name -> hex MD5 of the password (null until it is set). */
	public static final Map<String, String> ACCOUNTS = new HashMap<String, String>();
	/** Phone number of each SIM, by IMSI. */
	public static final Map<String, String> NUMBERS = new HashMap<String, String>();
	/** Registration SMS received: code -> IMSI of the SIM that sent it. */
	public static final Map<String, String> SMS = new HashMap<String, String>();

	private static String sUserName;
	private static String sToken;

	/** Logs an account in to the user center; a null token logs out. */
	public static void setAccount(String userName, String token) {
		sUserName = token == null ? null : userName;
		sToken = token;
	}

	public static void init(Context context, boolean isReqOpenSDK) {
	}

	/** Stands in for the account chooser: answers the logged-in account, or a cancel when there is none. */
	public static void reqTokenForMultiAccount(Context context, Handler handler, String appCode, ArrayList<String> accountNames) {
		reqAutoLogin(context, handler, appCode);
	}

	public static void reqAutoLogin(Context context, Handler handler, String appCode) {
		UserEntity entity = sToken == null ? new UserEntity(30001004, "no account logged in", "", "")
				: new UserEntity(30001001, "login success", sUserName, sToken);
		handler.obtainMessage(0, entity).sendToTarget();
	}

	public static String getUserName(Context context, String appCode) {
		return sUserName == null ? "" : sUserName;
	}

	public static boolean isLogin(Context context, String appCode) {
		return sToken != null;
	}

	public static String getToken(Context context, String appCode) {
		return sToken == null ? "" : sToken;
	}

	public static void reqLogout(Context context) {
		setAccount(null, null);
	}

	/** The user-center settings and function pages are not part of this build: nothing opens. */
	public static void jumpUCSettingPage(Context context) {
	}

	public static void jumpToFuc(Context context, String appCode) {
	}
}
