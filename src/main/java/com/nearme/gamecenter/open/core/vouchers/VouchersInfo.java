/*
 * Holds one voucher: its price and minimum spend in fen, its type as COUPONS or CREDIT_VOUCHERS,
 * and its id.
 */
package com.nearme.gamecenter.open.core.vouchers;

public class VouchersInfo {

	public int price;//单位:分
	public int type;
	public int amountCondition;//单位:分
	public int vouchersId;
	public static int COUPONS = 1;
	public static int CREDIT_VOUCHERS = 2;//代金券
	
	/**
	 * 构造函数
	 */
	public VouchersInfo(int price, int type, int amountCondition, int voucherId){
		this.price = price;
		this.type = type;
		this.amountCondition = amountCondition;
		this.vouchersId = voucherId;
	}
}
