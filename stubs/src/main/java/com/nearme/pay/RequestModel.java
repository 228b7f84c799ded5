/* Stand-in for the outside NearMe pay plugin's RequestModel, written from the project's callers. */
package com.nearme.pay;

import android.content.Context;

public class RequestModel {
	final Product mProduct;

	public RequestModel(Context context, Product product) {
		mProduct = product;
	}

	public void setPayChannel(String payChannel) {
	}

	public void setSign(String sign) {
	}
}
