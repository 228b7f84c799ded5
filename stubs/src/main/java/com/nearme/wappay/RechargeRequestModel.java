/* Stand-in for the outside NearMe WAP pay SDK's RechargeRequestModel (a Kebi recharge), written from the project's callers. */
package com.nearme.wappay;

public class RechargeRequestModel {
	final String mTokenKey;
	final String mAmount;

	/** A recharge whose amount the payer chooses. */
	public RechargeRequestModel(String tokenKey, String tokenSecret, String type, String appKey) {
		this(tokenKey, tokenSecret, "-1", type, appKey);
	}

	public RechargeRequestModel(String tokenKey, String tokenSecret, String amount, String type, String appKey) {
		mTokenKey = tokenKey;
		mAmount = amount;
	}
}
