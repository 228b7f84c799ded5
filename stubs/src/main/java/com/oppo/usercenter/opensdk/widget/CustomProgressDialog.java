/* Stand-in for the outside user-center open SDK's CustomProgressDialog, written from the project's callers. */
package com.oppo.usercenter.opensdk.widget;

import android.app.ProgressDialog;
import android.content.Context;

public class CustomProgressDialog extends ProgressDialog {

	private CustomProgressDialog(Context context) {
		super(context);
	}

	public static CustomProgressDialog createDialog(Context context) {
		return new CustomProgressDialog(context);
	}
}
