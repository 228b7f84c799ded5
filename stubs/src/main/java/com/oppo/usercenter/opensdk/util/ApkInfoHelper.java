/*
 * Stand-in for the outside user-center open SDK's ApkInfoHelper, written from the project's callers:
 * reads the host app's user-center key and secret from its manifest meta-data "AppKey" and "AppSecret".
 */
package com.oppo.usercenter.opensdk.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class ApkInfoHelper {

	public static String getAppKey(Context context) {
		return getMetaData(context, "AppKey");
	}

	public static String getAppSecret(Context context) {
		return getMetaData(context, "AppSecret");
	}

	private static String getMetaData(Context context, String name) {
		try {
			Bundle data = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA).metaData;
			Object value = data == null ? null : data.get(name);
			return value == null ? null : value.toString();
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}
}
