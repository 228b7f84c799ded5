/*
 * Carries a verification code result as public strings, all set once by the constructor.
 */
package com.nearme.gamecenter.open.core.util;

public class GetVerifyCodeRusult {

	public String authCode;
	public String verifyCode;
	public String deadline;
	public String phoneNumber;
	public String ResultCode;

	public GetVerifyCodeRusult(String authCode, String verifyCode,
			String deadline, String phoneNumber, String resultCode) {
		super();
		this.authCode = authCode;
		this.verifyCode = verifyCode;
		this.deadline = deadline;
		this.phoneNumber = phoneNumber;
		ResultCode = resultCode;
	}

}
