/* Stand-in for the outside user-center open SDK's UcSdkUtil, written from the project's callers. */
package com.oppo.usercenter.opensdk.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.oppo.usercenter.opensdk.widget.CustomToast;

import org.apache.commons.codec.digest.DigestUtils;

public class UcSdkUtil {

	/** True when there is no network; the user has then been told. */
	public static boolean showNetWorkError(Context context) {
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		if (info != null && info.isConnected()) {
			return false;
		}
		CustomToast.showToast(context, "Network unavailable");
		return true;
	}

	/** Lower-case hex MD5 of the bytes. */
	public static String getMD5(byte[] data) {
		return DigestUtils.md5Hex(data);
	}
}
