/* Stand-in for the outside user-center open SDK's StringUtil, written from the project's callers. */
package com.oppo.usercenter.opensdk.util;

import android.content.Context;

import com.oppo.usercenter.opensdk.widget.CustomToast;

public class StringUtil {

	/** A password is 6 to 16 visible ASCII characters; otherwise the user is told and false returned. */
	public static boolean isPswFormat(String psw, Context context) {
		if (psw != null && psw.matches("[\\x21-\\x7e]{6,16}")) {
			return true;
		}
		CustomToast.showToast(context, "Password must be 6 to 16 letters, digits or symbols");
		return false;
	}
}
