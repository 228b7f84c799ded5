/*
 * Carries four strings set through the constructor and exposed as public, mutable fields with no
 * checks.
 */
package com.nearme.gamecenter.open.core.model;

public class StepOneResult {
	public String authCode;
	public String verifyCode;
	public String deadline;
	public String phoneNumber;
	
	public StepOneResult(String authCode, String verifyCode, String deadline, String phoneNumber) {
		this.authCode = authCode;
		this.verifyCode = verifyCode;
		this.deadline = deadline;
		this.phoneNumber = phoneNumber;
	}

}
