/* Stand-in for the outside NearMe WAP pay SDK's RequestModel, written from the project's callers. */
package com.nearme.wappay;

import android.content.Context;

public class RequestModel {
	final Product mProduct;
	final PayExtraInfo mExtraInfo;

	public RequestModel(Context context, Product product, PayExtraInfo extraInfo, String channel) {
		mProduct = product;
		mExtraInfo = extraInfo;
	}

	public void setSign(String sign) {
	}
}
