/* Stand-in for the outside user-center open SDK's CustomToast, written from the project's callers. */
package com.oppo.usercenter.opensdk.widget;

import android.content.Context;
import android.widget.Toast;

public class CustomToast {

	public static void showToast(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	public static void showToast(Context context, int resId) {
		Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
	}
}
