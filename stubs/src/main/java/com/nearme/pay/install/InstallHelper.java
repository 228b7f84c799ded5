/*
 * Stand-in for the outside NearMe pay plugin's InstallHelper, written from the project's callers: makes
 * sure the pay plugin is installed. The stand-in plugin is part of the build, so it is, unless a test
 * clears installed.
 */
package com.nearme.pay.install;

import android.content.Context;

public class InstallHelper {
	public static boolean installed = true;

	public InstallHelper(Context context) {
	}

	public boolean installApk() {
		return installed;
	}
}
