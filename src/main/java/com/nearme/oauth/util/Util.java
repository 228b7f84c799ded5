package com.nearme.oauth.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Device and channel values that the web pages and pay calls send.
 */
public class Util {

	/** Model, Android version and package of the game, joined by separator. */
	public static String getExtSystemHead(Context context, String separator) {
		return Build.MODEL + separator + Build.VERSION.RELEASE + separator + context.getPackageName();
	}

	/** The "channel" meta-data of the game's manifest, or "" when it has none. */
	public static String getChannel(Context context) {
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			// metaData is null when the manifest has no meta-data at all. A numeric value comes
			// back as a number, hence the toString().
			Object channel = ai.metaData == null ? null : ai.metaData.get("channel");
			return channel == null ? "" : channel.toString();
		} catch (PackageManager.NameNotFoundException e) {
			// The game's own package is looked up, but the checked exception still has to be
			// handled.
			return "";
		}
	}
}
