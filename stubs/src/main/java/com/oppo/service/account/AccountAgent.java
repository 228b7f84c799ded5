/*
 * Stand-in for the outside old vendor account service client AccountAgent, written from the project's
 * callers. No vendor account is logged in on the phone until a test or the example sets a token.
 */
package com.oppo.service.account;

import android.content.Context;

public class AccountAgent {
	private static String sToken = "";

	public static void setToken(String token) {
		sToken = token == null ? "" : token;
	}

	/** Token of the vendor account logged in on the phone, or "" when there is none. */
	public static String getTokenByProvider(Context context) {
		return sToken;
	}
}
