/*
 * Plain holder for the fields of a payment response, which JsonParser.getPayResult fills and
 * Util.isPayOK reads through pay_result.
 */
package com.nearme.gamecenter.open.core.util;

public class PayResult {
	public String product_count;
	public String pay_status;
	public String partner_id;
	public String product_name;
	/** 支付结果 代表是否成功 success or fail */
	public String pay_result;
	public String partner_order;
	/** 订单描述 */
	public String product_describe;
	public String product_totle_fee;
	public String packageName;
	public String notify_url;
	public String sign;
}
