/* Stand-in for the outside NearMe WAP pay SDK's PayExtraInfo, written from the project's callers. */
package com.nearme.wappay;

public class PayExtraInfo {
	final String mToken;

	public PayExtraInfo(String payType, String token, String tokenSecret, String rate, String productName, String total) {
		mToken = token;
	}
}
