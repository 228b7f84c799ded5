/*
 * Stand-in for the outside user-center AIDL data object UserEntity, written from the project's callers:
 * the result of a user-center login (30001001 = success).
 */
package com.nearme.aidl;

public class UserEntity {
	private final int mResult;
	private final String mResultMsg;
	private final String mAuthToken;

	public UserEntity(int result, String resultMsg, String userName, String authToken) {
		mResult = result;
		mResultMsg = resultMsg;
		mAuthToken = authToken;
	}

	public int getResult() {
		return mResult;
	}

	public String getResultMsg() {
		return mResultMsg;
	}

	public String getAuthToken() {
		return mAuthToken;
	}
}
