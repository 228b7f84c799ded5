/* Stand-in for the outside NearMe WAP pay SDK's Product, written from the project's callers. */
package com.nearme.wappay;

public class Product {
	final String mOrder;
	final String mAmount;

	public Product(String order, String productName, String productDesc, String amount) {
		mOrder = order;
		mAmount = amount;
	}
}
