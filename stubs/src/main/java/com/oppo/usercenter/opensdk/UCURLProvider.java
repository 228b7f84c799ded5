/*
 * Stand-in for the outside user-center open SDK's UCURLProvider, written from the project's callers:
 * the base of the user-center document pages, on the server that URLProvider.LOCAL_SERVER names.
 */
package com.oppo.usercenter.opensdk;

import com.nearme.oauth.provider.URLProvider;

public class UCURLProvider {

	public static String getUserCenterDoc() {
		return (URLProvider.LOCAL_SERVER != null ? URLProvider.LOCAL_SERVER : "http://localhost/") + "usercenter/";
	}
}
