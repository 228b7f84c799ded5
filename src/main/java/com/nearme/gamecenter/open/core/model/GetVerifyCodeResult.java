/*
 * Holds the fields of a verification-code result in public strings filled once by the constructor.
 */
package com.nearme.gamecenter.open.core.model;

/**
 * 验证码
 */
public class GetVerifyCodeResult {

	/** 验证码 */
	public String verifyCode ;
	
	/** 授权码 */
	public String authCode;
	
	/** 验证码有效期 */
	public String deadline;
	
	public String phoneNumber;
	
	public String ResultCode;
	
	/**
	 * Parameter order differs from field order: authCode comes before verifyCode.
	 */
	public GetVerifyCodeResult(String authCode, String verifyCode, String deadline,String phoneNumber,String ResultCode) {
		this.authCode = authCode;
		this.verifyCode = verifyCode;
		this.deadline = deadline;
		this.phoneNumber = phoneNumber;
		this.ResultCode = ResultCode;
	}
	
	
	
}
