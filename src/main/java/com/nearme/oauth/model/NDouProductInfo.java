package com.nearme.oauth.model;

/**
 * A product that the game sells for N-dou (amount in N-dou).
 */
public class NDouProductInfo {
	public final int amount;
	public final String productName;
	public final String partnerOrder;
	public final String callBackUrl;

	/**
	 * Values are stored as given; a zero or negative amount and null strings are not rejected.
	 */
	public NDouProductInfo(int amount, String productName, String partnerOrder, String callBackUrl) {
		this.amount = amount;
		this.productName = productName;
		this.partnerOrder = partnerOrder;
		this.callBackUrl = callBackUrl;
	}
}
