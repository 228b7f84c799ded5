/* Stand-in for the outside user-center open SDK's SystemInfoHelper, written from the project's callers. */
package com.oppo.usercenter.opensdk.util;

import android.content.Context;
import android.telephony.TelephonyManager;

public class SystemInfoHelper {

	/** IMSI of the default SIM, or null when there is none or the app may not read it. */
	public static String getSubscriberId(Context context) {
		try {
			return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSubscriberId();
		} catch (SecurityException e) {
			return null;
		}
	}
}
