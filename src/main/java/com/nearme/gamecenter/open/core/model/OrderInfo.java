package com.nearme.gamecenter.open.core.model;

/**
 * A paid order to refund: its amount, product, partner order, notify id, callback url and the
 * refund sign.
 */
public class OrderInfo {

	private double amount;
	private String productName;
	private String partnerOrder;
	private String notifyId;
	private String callBackUrl;
	private String sign;

	/**
	 * Every field is set once here and has only a getter, so an instance never changes after
	 * construction.
	 */
	public OrderInfo(double amount, String productName, String partnerOrder, String notifyId,
			String callBackUrl, String sign) {
		this.amount = amount;
		this.productName = productName;
		this.partnerOrder = partnerOrder;
		this.notifyId = notifyId;
		this.callBackUrl = callBackUrl;
		this.sign = sign;
	}

	public double getAmount() {
		return amount;
	}

	public String getProductName() {
		return productName;
	}

	public String getPartnerOrder() {
		return partnerOrder;
	}

	public String getNotifyId() {
		return notifyId;
	}

	public String getCallBackUrl() {
		return callBackUrl;
	}

	public String getSign() {
		return sign;
	}
}
