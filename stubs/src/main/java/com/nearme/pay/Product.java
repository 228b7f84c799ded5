/* Stand-in for the outside NearMe pay plugin's Product, written from the project's callers. */
package com.nearme.pay;

public class Product {
	final String mOrderId;
	final String mAmount;

	public Product(String orderId, String name, String desc, String amount) {
		mOrderId = orderId;
		mAmount = amount;
	}
}
